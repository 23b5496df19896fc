package dev.bellevo.loader.fabric;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.management.HotSpotDiagnosticMXBean;

import dev.bellevo.loader.auth.AccessDeniedException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryFlag;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;

final class SecureRuntimeRestart {
    private static final String[] stringTable;
    private static final String[] stringCache;
    static final int cipherSalt;
    private static final AtomicBoolean terminating;
    private static final String keyText;
    private static final String aliasText;
    private static final Integer[] intCache;
    private static final long[] intTable;
    private static final Long[] longCache;
    private static final long[] longTable;
    private static final Map<Process, Path> processFiles;

    static {
        try {
            long key = 61104292179504L;
            String[] decoded = new String[96];
            int count = 0;
            String packed = "";
            int packedLength = "".length();
            char chunkLength = '\f';
            int offset = -1;
            boolean secondBlock = false;
            // Each chunk is prefixed by its length; the chunks of two packed blocks are xor-decoded
            while (true) {
                offset++;
                char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
                int index = 0;
                do {
                    int mask = switch (index % 7) {
                        case 0 -> 91;
                        case 1 -> 65;
                        case 2 -> 57;
                        case 3 -> 70;
                        case 4 -> 15;
                        case 5 -> 51;
                        default -> 112;
                    };
                    chars[index] = (char) (chars[index] ^ mask);
                    index++;
                } while (index < chars.length);
                decoded[count++] = new String(chars).intern();
                if ((offset += chunkLength) < packedLength) {
                    chunkLength = packed.charAt(offset);
                    continue;
                }
                if (secondBlock) {
                    break;
                }
                packed = "";
                packedLength = "".length();
                chunkLength = '\u0007';
                offset = -1;
                secondBlock = true;
            }
            stringTable = decoded;
            stringCache = new String[96];
            keyText = decodeString(207549386, -207538700, (int) key);
            aliasText = decodeString(207549360, 207525268, (int) key);

            long[] ints = new long[4];
            int intCount = 0;
            String packedInts = "";
            int packedIntsLength = "".length();
            int position = 0;
            boolean secondIntBlock = false;
            while (true) {
                int start = position;
                position += 8;
                byte[] bytes = packedInts.substring(start, position).getBytes("");
                ints[intCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
                if (position >= packedIntsLength) {
                    if (secondIntBlock) {
                        break;
                    }
                    packedInts = "";
                    packedIntsLength = "".length();
                    position = 0;
                    secondIntBlock = true;
                }
            }
            intTable = ints;
            intCache = new Integer[4];
            cipherSalt = decodeInt(14240, key ^ 0x4a87f4f128bc6dcdL);

            long[] longs = new long[3];
            int longCount = 0;
            String packedLongs = "";
            int packedLongsLength = "".length();
            int longPosition = 0;
            do {
                int start = longPosition;
                longPosition += 8;
                byte[] bytes = packedLongs.substring(start, longPosition).getBytes("");
                longs[longCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ key;
            } while (longPosition < packedLongsLength);
            longTable = longs;
            longCache = new Long[3];
            terminating = new AtomicBoolean();
            processFiles = new ConcurrentHashMap<>();
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private static void haltProcess(long key) {
        try {
            Kernel32 kernel32 = Kernel32.INSTANCE;
            kernel32.TerminateProcess(kernel32.GetCurrentProcess(), decodeInt(3017, 0x10d2b46c9020cb08L ^ key));
        } catch (LinkageError | RuntimeException unused) {
        }
        Runtime.getRuntime().halt(decodeInt(32198, 0x6639b5c801a03d05L ^ key));
    }

    public static void stopForAuthorization(AccessDeniedException accessDeniedException) {
        long key = 92061423584923L;
        long haltKey = key ^ 0x199a00bef204L;
        if (accessDeniedException.terminal()) {
            if (!terminating.compareAndSet(false, true)) {
                haltProcess(haltKey);
                return;
            }
            long timerKey = key ^ 0x235efe9d4e2aL;
            Thread thread = new Thread(() -> {
                long delayedHaltKey = timerKey ^ 0x3ac4fe23bc2eL;
                LockSupport.parkNanos(decodeLong(2010, 0x7a631f09add8f998L ^ timerKey));
                haltProcess(delayedHaltKey);
            }, decodeString(1200339060 + (char) -7457, 1200470130 - (char) -10837, (int) key));
            thread.setDaemon(true);
            thread.start();
            try {
                System.err.println(decodeString(1200339060 + (char) -7515, -1200470130 - -(char) -3292, (int) key) + accessDeniedException.reason().name() + decodeString(1200339060 + (char) -7444, -1200339060 + -(char) -8539, (int) key) + System.currentTimeMillis());
            } finally {
                haltProcess(haltKey);
            }
        }
    }

    private static boolean isInstrumentationArgument(String str, long key) {
        int guard = StartupAccessWindow.flowGuard;
        boolean startsWith = str.startsWith(decodeString(-878824350 - -27969, 878824350 - 31367, (int) key));
        if (guard == 0) {
            if (!startsWith) {
                startsWith = str.startsWith(decodeString(-878824350 - -27971, -878824350 - -22259, (int) key));
                if (guard == 0) {
                    if (!startsWith) {
                        startsWith = str.startsWith(decodeString(-878824350 - -27966, 878824350 - (char) -22032, (int) key));
                        if (guard == 0) {
                            if (!startsWith) {
                                startsWith = str.startsWith(decodeString(-878824350 - -27975, -878824350 - -(char) -31092, (int) key));
                                if (guard == 0) {
                                    if (!startsWith) {
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            startsWith = true;
        }
        return startsWith;
    }

    static boolean protectedJvm() {
        long key = 44034892419228L;
        long argumentKey = 44034892419228L ^ 0x57e9ca9bf701L;
        try {
            HotSpotDiagnosticMXBean platformMXBean = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
            return platformMXBean != null && platformMXBean.getVMOption(decodeString(1407298590 - (char) -24926, 1407298590 - 23491, (int) key)).getValue().equals(decodeString(1407298590 - (char) -24876, -1407298590 - -(char) -22318, (int) key)) && platformMXBean.getVMOption(decodeString(1407298590 - (char) -24804, 1407298590 - (char) -24796, (int) key)).getValue().equals(decodeString(1407298590 - (char) -24890, 1407298590 - (char) -21690, (int) key)) && platformMXBean.getVMOption(decodeString(1407298590 - (char) -24802, 1407298590 - 18145, (int) key)).getValue().equals(decodeString(1407298590 - (char) -24872, 1407298590 - (char) -24151, (int) key)) && ManagementFactory.getRuntimeMXBean().getInputArguments().stream().noneMatch(str -> {
                long checkKey = argumentKey ^ 0x236f52e45bb0L;
                int guard = StartupAccessWindow.flowGuard;
                boolean isInstrumentationArgument = isInstrumentationArgument(str, checkKey);
                if (guard == 0) {
                    if (!isInstrumentationArgument) {
                        isInstrumentationArgument = str.startsWith(decodeString(-1720031610 - -(char) -27713, 1720031610 - 25996, (int) argumentKey));
                        if (guard == 0) {
                            if (!isInstrumentationArgument) {
                                return false;
                            }
                        }
                    }
                    isInstrumentationArgument = true;
                }
                return isInstrumentationArgument;
            });
        } catch (LinkageError | RuntimeException unused) {
            return false;
        }
    }

    static List<String> protectedArguments(List<String> list) {
        long key = 103751401863381L ^ 0x2d6b51284f8L;
        ArrayList arrayList = new ArrayList();
        for (String str : list) {
            if (!isInstrumentationArgument(str, key) && !str.startsWith(decodeString(2123071860 + (char) -23576, 2123071860 + (char) -28345, (int) 103751401863381L)) && !str.startsWith(decodeString(2123071860 + (char) -23607, 2123071860 + (char) -10019, (int) 103751401863381L)) && !str.startsWith(decodeString(2123071860 + (char) -23649, -2123071860 + -(char) -7005, (int) 103751401863381L)) && !str.startsWith(decodeString(2123071860 + (char) -23626, -2123071860 + -(char) -4554, (int) 103751401863381L)) && !str.matches(decodeString(2123071860 + (char) -23600, 2123071860 + (char) -31839, (int) 103751401863381L)) && !str.startsWith(decodeString(2123071860 + (char) -23644, -2123071860 + -(char) -7919, (int) 103751401863381L)) && !str.startsWith(decodeString(2123071860 + (char) -23625, 2123071860 + (char) -11414, (int) 103751401863381L))) {
                arrayList.add(str);
            }
        }
        arrayList.add(decodeString(2123071860 + (char) -23661, -2123071860 + -(char) -26510, (int) 103751401863381L));
        arrayList.add(decodeString(2123071860 + (char) -23648, -2123071860 + -(char) -11707, (int) 103751401863381L));
        arrayList.add(decodeString(2123071860 + (char) -23640, -2123071860 + -(char) -9669, (int) 103751401863381L));
        arrayList.add(decodeString(2123071860 + (char) -23608, 2123071860 + (char) -2562, (int) 103751401863381L));
        return arrayList;
    }

    private static Path resolveConfigSubdir(short high, short middle, int low) {
        return FabricLoader.getInstance().getConfigDir().resolve(decodeString(-1702206090 - 15818, -1702206090 - 22700, (int) ((long) high << 48 | (long) middle << 48 >>> 16 | (long) low << 32 >>> 32))).toAbsolutePath().normalize();
    }

    static void acknowledge() throws IOException {
        long key = 47066386728701L;
        long configKey = key ^ 0x3c8e1a36fcc1L;
        int high = (int) (configKey >>> 48);
        int middle = (int) (configKey << 16 >>> 48);
        int low = (int) (configKey << 32 >>> 32);
        String property = System.getProperty(decodeString(-2135130300 - -23500, -2135130300 - -28394, (int) 47066386728701L));
        if (property == null) {
            return;
        }
        Path normalize = Path.of(property, new String[0]).toAbsolutePath().normalize();
        Path resolve = resolveConfigSubdir((short) high, (short) middle, low).resolve(decodeString(-2135130300 - -23594, -2135130300 - -24530, (int) 47066386728701L));
        if (!normalize.getParent().equals(resolve) || !normalize.getFileName().toString().matches(decodeString(-2135130300 - -23503, -2135130300 - -16690, (int) 47066386728701L)) || Files.isSymbolicLink(normalize) || !Files.isRegularFile(normalize, new LinkOption[]{LinkOption.NOFOLLOW_LINKS})) {
            throw new IOException(decodeString(-2135130300 - -23598, 2135130300 - 31708, (int) 47066386728701L));
        }
        Files.createFile(normalize.resolveSibling(normalize.getFileName() + decodeString(-2135130300 - -23538, -2135130300 - -26630, (int) 47066386728701L)));
    }

    private static void restrictDirectory(Path path, int high, int middle, byte low) throws IOException {
        long key = (long) high << 32 | (long) middle << 40 >>> 32 | (long) low << 56 >>> 56;
        int guard = StartupAccessWindow.flowGuard;
        Path createDirectories = Files.createDirectories(path);
        if (guard == 0) {
            if (Files.isSymbolicLink(path)) {
                throw new IOException(decodeString(-1864732890 - -15609, 1864732890 - 13144, (int) key));
            }
            createDirectories = path;
        }
        AclFileAttributeView fileAttributeView = Files.getFileAttributeView(createDirectories, AclFileAttributeView.class, new LinkOption[]{LinkOption.NOFOLLOW_LINKS});
        if (guard == 0) {
            if (high >= 0) {
                if (fileAttributeView == null) {
                    throw new IOException(decodeString(-1864732890 - -15596, 1864732890 - 21414, (int) key));
                }
            }
            fileAttributeView.setAcl(List.of(AclEntry.newBuilder().setType(AclEntryType.ALLOW).setPrincipal(fileAttributeView.getOwner()).setPermissions(EnumSet.allOf(AclEntryPermission.class)).setFlags(new AclEntryFlag[]{AclEntryFlag.FILE_INHERIT, AclEntryFlag.DIRECTORY_INHERIT}).build()));
        }
    }

    private static String hashFile(long key, Path path) throws Exception {
        int guard = StartupAccessWindow.flowGuard;
        int optionCount = guard;
        if (key < 0L || optionCount == 0) {
            if (key >= 0L) {
                optionCount = 1;
            }
            LinkOption[] linkOptionArr = new LinkOption[optionCount];
            linkOptionArr[0] = LinkOption.NOFOLLOW_LINKS;
            if (!Files.isRegularFile(path, linkOptionArr)) {
                throw new IOException(decodeString(-505930200 + -(char) -19988, -505930200 + -(char) -9471, (int) key));
            }
        }
        long size = Files.size(path);
        long sizeLimit = decodeLong(11154, 0x26d188a8f72e6cabL ^ key);
        int comparison = size < sizeLimit ? -1 : size == sizeLimit ? 0 : 1;
        if (key >= 0L) {
            if (comparison > 0) {
                throw new IOException(decodeString(-505930200 + -(char) -19988, -505930200 + -(char) -9471, (int) key));
            }
            comparison = -505930200 + -(char) -20000;
        }
        MessageDigest instance = MessageDigest.getInstance(decodeString(comparison, 505930200 + (char) -18628, (int) key));
        InputStream newInputStream = Files.newInputStream(path, LinkOption.NOFOLLOW_LINKS);
        boolean closeStream = true;
        try {
            byte[] bArr = new byte[decodeInt(26802, 0x6b8fd2721af7ad24L ^ key)];
            while (true) {
                int read = newInputStream.read(bArr);
                if (read == -1) {
                    // below a key of one the end of the stream is never accepted
                    if (key < 1L) {
                        continue;
                    }
                    break;
                }
                instance.update(bArr, 0, read);
                if (guard != 0) {
                    closeStream = key <= 1L;
                    break;
                }
            }
        } catch (Throwable th) {
            if (guard == 0) {
                try {
                    newInputStream.close();
                } catch (Throwable th2) {
                    th.addSuppressed(th2);
                }
            }
            throw th;
        }
        if (closeStream) {
            newInputStream.close();
        }
        return HexFormat.of().formatHex(instance.digest());
    }

    static Process prepareOrRestart(JsonObject policy, Path path, StartupAccessWindow startupAccessWindow) throws Exception {
        long key = 126106950963410L;
        long watchBits = key ^ 0x144297c03b11L;
        int watchHighBits = (int) (watchBits >>> 48);
        int watchMiddleBits = (int) (watchBits << 16 >>> 48);
        int watchLow = (int) (watchBits << 32 >>> 32);
        long hashKey = key ^ 0xe038e2ca11bL;
        long configBits = key ^ 0x64f1f571eaeeL;
        int configHigh = (int) (configBits >>> 48);
        int configMiddle = (int) (configBits << 16 >>> 48);
        int configLow = (int) (configBits << 32 >>> 32);
        long aclBits = key ^ 0x76adff216121L;
        int aclHigh = (int) (aclBits >>> 32);
        int aclMiddle = (int) (aclBits << 32 >>> 40);
        int aclLow = (int) (aclBits << 56 >>> 56);
        boolean supported = true;
        try {
            SupportedRuntime.require(policy.getAsJsonObject(decodeString(1878757380 + 15636, -1878757380 - 1586, (int) key)));
        } catch (SupportedRuntime.Refused unused) {
            supported = false;
        }
        if (supported && protectedJvm()) {
            System.out.println(decodeString(1878757380 + 15660, -1878757380 - 25382, (int) key));
            return null;
        }
        if (Boolean.getBoolean(decodeString(1878757380 + 15627, 1878757380 - 2700, (int) key))) {
            throw new SecurityException(decodeString(1878757380 + 15630, -1878757380 - 27806, (int) key));
        }
        if (startupAccessWindow != null) {
            startupAccessWindow.show(decodeString(1878757380 + 15689, -1878757380 - -229, (int) key), decodeString(1878757380 + 15650, -1878757380 - 23088, (int) key), false);
        }
        JsonObject manifest;
        try (InputStream resourceAsStream = SecureRuntimeRestart.class.getResourceAsStream(decodeString(1878757380 + 15633, 1878757380 + 15835, (int) key))) {
            if (resourceAsStream == null) {
                throw new IOException(decodeString(1878757380 + 15691, 1878757380 + 10194, (int) key));
            }
            byte[] readNBytes = resourceAsStream.readNBytes(1048577);
            if (readNBytes.length > 1048576) {
                throw new IOException(decodeString(1878757380 + 15645, -1878757380 - 28238, (int) key));
            }
            manifest = JsonParser.parseString(new String(readNBytes, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        if (manifest.get(decodeString(1878757380 + 15664, -1878757380 - 4392, (int) key)).getAsInt() != 1 || !manifest.get(decodeString(1878757380 + 15629, -1878757380 - 24871, (int) key)).getAsString().equals(decodeString(1878757380 + 15649, -1878757380 - 12556, (int) key)) || manifest.getAsJsonArray(decodeString(1878757380 + 15640, -1878757380 - 20327, (int) key)).size() != 16) {
            throw new IOException(decodeString(1878757380 + 15684, -1878757380 - 10115, (int) key));
        }
        restrictDirectory(resolveConfigSubdir((short) configHigh, (short) configMiddle, configLow), aclHigh, aclMiddle, (byte) aclLow);
        Path libraryRoot = resolveConfigSubdir((short) configHigh, (short) configMiddle, configLow).resolve(decodeString(1878757380 + 15697, -1878757380 - 24999, (int) key));
        restrictDirectory(libraryRoot, aclHigh, aclMiddle, (byte) aclLow);
        HashMap byName = new HashMap();
        LinkedHashSet libraries = new LinkedHashSet();
        HashMap hashesById = new HashMap();
        Iterator it = manifest.getAsJsonArray(decodeString(1878757380 + 15617, -1878757380 - -1638, (int) key)).iterator();
        while (it.hasNext()) {
            JsonObject entry = ((JsonElement) it.next()).getAsJsonObject();
            String resourceName = entry.get(decodeString(1878757380 + 15682, -1878757380 - 17884, (int) key)).getAsString();
            String expectedHash = entry.get(decodeString(1878757380 + 15706, -1878757380 - 5110, (int) key)).getAsString();
            String libraryName = entry.get(decodeString(1878757380 + 15666, -1878757380 - 21910, (int) key)).getAsString();
            String libraryId = entry.get(decodeString(1878757380 + 15625, 1878757380 + 26473, (int) key)).getAsString();
            if (resourceName.matches(decodeString(1878757380 + 15667, 1878757380 + 17320, (int) key)) && !resourceName.contains(decodeString(1878757380 + 15646, -1878757380 - 5767, (int) key)) && expectedHash.matches(decodeString(1878757380 + 15619, 1878757380 + 6612, (int) key)) && libraryName.matches(decodeString(1878757380 + 15654, -1878757380 - 23177, (int) key)) && policy.getAsJsonObject(decodeString(1878757380 + 15687, 1878757380 - 1681, (int) key)).getAsJsonObject(decodeString(1878757380 + 15617, -1878757380 - -1638, (int) key)).has(libraryId) && policy.getAsJsonObject(decodeString(1878757380 + 15687, 1878757380 - 1681, (int) key)).getAsJsonObject(decodeString(1878757380 + 15617, -1878757380 - -1638, (int) key)).get(libraryId).getAsString().equals(expectedHash) && hashesById.put(libraryId, expectedHash) == null) {
                Path libraryPath = libraryRoot.resolve(resourceName).normalize();
                if (!libraryPath.startsWith(libraryRoot)) {
                    throw new IOException(decodeString(1878757380 + 15641, 1878757380 + 4899, (int) key));
                }
                Files.createDirectories(libraryPath.getParent());
                if (!libraryPath.getParent().toRealPath(new LinkOption[0]).startsWith(libraryRoot.toRealPath(new LinkOption[0]))) {
                    throw new IOException(decodeString(1878757380 + 15659, 1878757380 + 22682, (int) key));
                }
                if (!Files.isRegularFile(libraryPath, new LinkOption[]{LinkOption.NOFOLLOW_LINKS}) || !hashFile(hashKey, libraryPath).equals(expectedHash)) {
                    Path tempFile = Files.createTempFile(libraryPath.getParent(), decodeString(1878757380 + 15635, -1878757380 - 11883, (int) key), decodeString(1878757380 + 15680, -1878757380 - 19059, (int) key));
                    try {
                        try (InputStream resourceAsStream = SecureRuntimeRestart.class.getResourceAsStream(decodeString(1878757380 + 15648, -1878757380 - 19514, (int) key) + resourceName); OutputStream newOutputStream = Files.newOutputStream(tempFile)) {
                            if (resourceAsStream == null) {
                                throw new IOException(decodeString(1878757380 + 15661, -1878757380 - 10954, (int) key));
                            }
                            byte[] bArr = new byte[65536];
                            long total = 0L;
                            int read;
                            while ((read = resourceAsStream.read(bArr)) != -1) {
                                if ((total += (long) read) > 33554432L) {
                                    throw new IOException(decodeString(1878757380 + 15624, -1878757380 - 3540, (int) key));
                                }
                                newOutputStream.write(bArr, 0, read);
                            }
                        }
                        if (!hashFile(hashKey, tempFile).equals(expectedHash)) {
                            throw new GeneralSecurityException(decodeString(1878757380 + 15701, 1878757380 + 23710, (int) key));
                        }
                        Files.move(tempFile, libraryPath, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                    } finally {
                        Files.deleteIfExists(tempFile);
                    }
                }
                if (!libraries.add(libraryPath) || byName.put(libraryName, libraryPath) != null) {
                    throw new IOException(decodeString(1878757380 + 15615, -1878757380 - 2436, (int) key));
                }
                byName.put(libraryPath.getFileName().toString(), libraryPath);
            } else {
                throw new IOException(decodeString(1878757380 + 15668, 1878757380 + 16421, (int) key));
            }
        }
        LinkedHashSet classPath = new LinkedHashSet();
        libraries.forEach(library -> {
            classPath.add(library.toString());
        });
        String[] split = System.getProperty(decodeString(1878757380 + 15614, 1878757380 + 14952, (int) key)).split(Pattern.quote(File.pathSeparator));
        for (String entry : split) {
            Path normalize = Path.of(entry, new String[0]).toAbsolutePath().normalize();
            if (!byName.containsKey(normalize.getFileName().toString())) {
                classPath.add(normalize.toString());
            }
        }
        if (classPath.size() > 256) {
            throw new IOException(decodeString(1878757380 + 15681, 1878757380 + 27587, (int) key));
        }
        Path restartDir = resolveConfigSubdir((short) configHigh, (short) configMiddle, configLow).resolve(decodeString(1878757380 + 15683, -1878757380 - 11250, (int) key));
        restrictDirectory(restartDir, aclHigh, aclMiddle, (byte) aclLow);
        Path argumentsFile = restartDir.resolve(UUID.randomUUID() + decodeString(1878757380 + 15699, -1878757380 - -85, (int) key));
        ArrayList arrayList = new ArrayList(protectedArguments(ManagementFactory.getRuntimeMXBean().getInputArguments()));
        arrayList.add(decodeString(1878757380 + 15693, -1878757380 - 4412, (int) key));
        arrayList.add(decodeString(1878757380 + 15665, -1878757380 - 9863, (int) key) + String.valueOf(argumentsFile));
        arrayList.add(decodeString(1878757380 + 15685, -1878757380 - 6578, (int) key));
        arrayList.add(String.join(File.pathSeparator, classPath));
        arrayList.add(decodeString(1878757380 + 15618, -1878757380 - 12294, (int) key));
        arrayList.addAll(List.of(FabricLoader.getInstance().getLaunchArguments(false)));
        String encodeArguments = encodeArguments(arrayList);
        if (encodeArguments.length() > 1048576) {
            throw new IOException(decodeString(1878757380 + 15676, 1878757380 + 10031, (int) key));
        }
        Files.writeString(argumentsFile, encodeArguments, StandardCharsets.UTF_8, StandardOpenOption.CREATE_NEW);
        LogManager.shutdown();
        Process start;
        try {
            ProcessBuilder directory = new ProcessBuilder(Path.of(System.getProperty(decodeString(1878757380 + 15613, -1878757380 - 1744, (int) key)), decodeString(1878757380 + 15696, -1878757380 - 17867, (int) key), decodeString(1878757380 + 15655, -1878757380 - -3233, (int) key)).toString(), argumentsFile.toString()).directory(FabricLoader.getInstance().getGameDir().toFile());
            directory.inheritIO();
            for (String variable : List.of(decodeString(1878757380 + 15700, -1878757380 - 23972, (int) key), decodeString(1878757380 + 15673, 1878757380 + 20801, (int) key), decodeString(1878757380 + 15658, 1878757380 + 22039, (int) key))) {
                directory.environment().remove(variable);
            }
            start = directory.start();
        } catch (Exception e) {
            Files.deleteIfExists(argumentsFile);
            throw e;
        }
        processFiles.put(start, argumentsFile);
        short watchHigh = (short) watchHighBits;
        char watchMiddle = (char) watchMiddleBits;
        // Removes the argument file once the child process acknowledged it or exited
        Thread thread = new Thread(() -> {
            long watchKey = (long) watchHigh << 48 | (long) watchMiddle << 48 >>> 16 | (long) watchLow << 32 >>> 32;
            int watchGuard = StartupAccessWindow.flowGuard;
            Path acknowledgement = argumentsFile.resolveSibling(argumentsFile.getFileName() + decodeString(-130283580 - 4547, 130283580 + 10515, (int) watchKey));
            try {
                watch:
                while (true) {
                    Path watched = null;
                    boolean ended = true;
                    if (start.isAlive()) {
                        watched = acknowledgement;
                        ended = false;
                    }
                    while (true) {
                        if (ended) {
                            watched = argumentsFile;
                            if (watchHigh < 0) {
                                ended = false;
                                continue;
                            }
                            try {
                                Files.deleteIfExists(watched);
                            } catch (IOException ignored) {
                                return;
                            }
                            watched = acknowledgement;
                            break;
                        }
                        int optionCount = watchGuard;
                        if (watchLow >= 0) {
                            if (optionCount != 0) {
                                break;
                            }
                            optionCount = watchGuard;
                        }
                        if (watchLow > 0) {
                            if (optionCount != 0) {
                                break;
                            }
                            optionCount = 0;
                        }
                        boolean exists = Files.exists(watched, new LinkOption[optionCount]);
                        if (watchLow >= 0) {
                            if (!exists) {
                                Thread.sleep(decodeLong(5880, 0x51675aaaf56ecbcaL ^ watchKey));
                                if (watchGuard == 0) {
                                    continue watch;
                                }
                            }
                            ended = true;
                            continue;
                        }
                        watched = acknowledgement;
                        break;
                    }
                    try {
                        Files.deleteIfExists(watched);
                    } catch (IOException ignored) {
                    }
                    return;
                }
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                try {
                    Files.deleteIfExists(argumentsFile);
                    Files.deleteIfExists(acknowledgement);
                } catch (IOException ignored) {
                }
            } catch (Throwable th) {
                try {
                    Files.deleteIfExists(argumentsFile);
                    Files.deleteIfExists(acknowledgement);
                } catch (IOException ignored) {
                }
                throw th;
            }
        }, decodeString(1878757380 + 15686, -1878757380 - 3475, (int) key));
        thread.setDaemon(true);
        thread.start();
        System.out.println(decodeString(1878757380 + 15644, -1878757380 - 26569, (int) key));
        return start;
    }

    static int finish(Process process) throws InterruptedException {
        long key = 103580387061553L ^ 0x141408e09baeL;
        try {
            int waitFor = process.waitFor();
            if (waitFor == 78) {
                haltProcess(key);
            }
            return waitFor;
        } finally {
            Path remove = processFiles.remove(process);
            if (remove != null) {
                try {
                    Files.deleteIfExists(remove);
                    Files.deleteIfExists(remove.resolveSibling(remove.getFileName() + decodeString(1339273260 - (char) -17102, 1339273260 - (char) -7770, (int) 103580387061553L)));
                } catch (IOException e) {
                }
            }
        }
    }

    static String encodeArguments(List<String> list) {
        StringBuilder sb = new StringBuilder();
        for (String str : list) {
            if (str.indexOf(0) >= 0) {
                throw new IllegalArgumentException(decodeString(1231402650 - (char) -19323, -1231402650 - -(char) -25575, (int) 91219579035646L));
            }
            sb.append('\"').append(str.replace("", decodeString(1231402650 - (char) -19352, 1231402650 - 24185, (int) 91219579035646L)).replace("", decodeString(1231402650 - (char) -19341, -1231402650 - -(char) -21348, (int) 91219579035646L)).replace("\r", decodeString(1231402650 - (char) -19339, 1231402650 - (char) -20823, (int) 91219579035646L)).replace("\n", decodeString(1231402650 - (char) -19336, 1231402650 - 21777, (int) 91219579035646L))).append(decodeString(1231402650 - (char) -19317, 1231402650 - (char) -24921, (int) 91219579035646L));
        }
        return sb.toString();
    }

    private static String decodeString(int id, int seed, int key) {
        int slot = (id ^ key ^ 0xffffddcd) & 0xffff;
        if (stringCache[slot] == null) {
            char[] chars = stringTable[slot].toCharArray();
            // substitution for the first character selects the starting offsets
            int[] substitution = {
                    58, 59, 84, 198, 190, 137, 96, 245, 81, 162,
                    101, 153, 131, 22, 41, 34, 112, 195, 86, 73,
                    200, 109, 8, 105, 211, 163, 124, 93, 65, 23,
                    48, 25, 126, 46, 63, 38, 125, 110, 216, 248,
                    193, 82, 247, 182, 129, 191, 171, 121, 42, 43,
                    55, 37, 167, 53, 221, 159, 27, 9, 217, 4,
                    40, 123, 212, 114, 158, 156, 161, 136, 132, 154,
                    10, 51, 60, 98, 145, 196, 187, 208, 239, 251,
                    103, 2, 127, 240, 209, 249, 186, 94, 24, 120,
                    164, 72, 165, 197, 117, 100, 242, 226, 203, 52,
                    255, 99, 149, 244, 7, 139, 49, 180, 185, 205,
                    155, 147, 170, 225, 77, 254, 76, 169, 199, 78,
                    238, 111, 61, 215, 50, 236, 213, 79, 181, 206,
                    243, 0, 150, 148, 74, 233, 134, 118, 31, 44,
                    184, 107, 231, 19, 80, 138, 122, 69, 253, 214,
                    173, 189, 188, 115, 219, 30, 92, 144, 201, 57,
                    62, 177, 32, 54, 66, 202, 241, 176, 5, 192,
                    234, 135, 56, 222, 36, 151, 140, 18, 33, 141,
                    14, 113, 26, 11, 128, 179, 20, 87, 71, 116,
                    3, 6, 83, 47, 12, 250, 207, 119, 102, 246,
                    104, 174, 175, 88, 17, 237, 204, 89, 90, 15,
                    16, 143, 224, 172, 108, 70, 230, 13, 64, 97,
                    218, 232, 142, 85, 235, 45, 152, 68, 75, 160,
                    168, 146, 39, 91, 166, 95, 220, 227, 194, 1,
                    228, 178, 28, 35, 229, 157, 223, 21, 210, 130,
                    183, 252, 29, 67, 106, 133
            };
            int shift = substitution[chars[0] & 0xff];
            int mixed = seed ^ key;
            int evenKey = (mixed & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((mixed & 0xffff) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int position = 0; position < chars.length; position++) {
                if (position % 2 == 0) {
                    chars[position] = (char) (chars[position] ^ evenKey);
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[position]) & 0xff;
                } else {
                    chars[position] = (char) (chars[position] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[position]) & 0xff;
                }
            }
            stringCache[slot] = new String(chars).intern();
        }
        return stringCache[slot];
    }

    private static int decodeInt(int id, long key) {
        int slot = id ^ (int) (key & 0x7fffL) ^ 0x745d;
        if (intCache[slot] == null) {
            intCache[slot] = (int) (intTable[slot] ^ key);
        }
        return intCache[slot];
    }

    private static long decodeLong(int id, long key) {
        int slot = (id ^ (int) key ^ 0x76f1) & 0x7fff;
        if (longCache[slot] == null) {
            longCache[slot] = longTable[slot] ^ key;
        }
        return longCache[slot];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
