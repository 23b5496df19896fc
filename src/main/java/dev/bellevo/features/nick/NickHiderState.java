package dev.bellevo.features.nick;

import com.mojang.authlib.GameProfile;

import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ReplacementListSetting;
import dev.bellevo.loader.fabric.visual.NickContract;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5224;
import net.minecraft.class_5225;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_634;
import net.minecraft.class_640;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_9296;

import org.jspecify.annotations.Nullable;

public final class NickHiderState {
    static final String ownerTag;
    static final String cacheTag;
    private static final String profileTag;
    private static final Pattern realNamePattern;
    private static final int cacheLimit;

    private static volatile boolean enabled;
    private static volatile NickSnapshot snapshot;
    private static volatile boolean dirty;

    private static volatile int generation;

    private static final Map<UUID, NickEntry> nicksById;
    private static final Set<UUID> nickedIds;
    private static final Map<String, Integer> nameCounts;
    private static int nextSerial;
    private static int lastRevision;
    private static NickHiderModule module;
    private static final Map<NickContract.NickSuggestion, SuggestionSegmenter> segmentCache;

    private static final String[] stringTable;
    private static final String[] stringCache;
    private static final long[] keyTable;
    private static final Integer[] intCache;

    static {
        try {
            long seedKey = 58500003639308L;
            // each pass reads length-prefixed chunks and unmasks them with a 7-byte key
            int[] xor = {92, 82, 116, 117, 1, 78, 44};
            String[] decoded = new String[10];
            int count = 0;
            for (int pass = 0; pass < 2; pass++) {
                String blob = "";
                int blobLength = "".length();
                char chunkLength = '\u0006';
                int pos = -1;
                do {
                    pos++;
                    char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
                    int i = 0;
                    do {
                        chars[i] = (char) (chars[i] ^ xor[i % 7]);
                    } while (++i < chars.length);
                    decoded[count++] = new String(chars).intern();
                    pos += chunkLength;
                    if (pos < blobLength) {
                        chunkLength = blob.charAt(pos);
                    }
                } while (pos < blobLength);
            }
            stringTable = decoded;
            stringCache = new String[10];
            ownerTag = decodeString(-1745892063, -1745882228, (int) seedKey);
            profileTag = decodeString(-1745892061, -1745889133, (int) seedKey);
            cacheTag = decodeString(-1745892064, 1745892461, (int) seedKey);
            long[] keys = new long[2];
            int keyCount = 0;
            String keyBlob = "";
            int keyBlobLength = "".length();
            int offset = 0;
            do {
                int start = offset;
                offset += 8;
                byte[] bytes = keyBlob.substring(start, offset).getBytes("");
                keys[keyCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ seedKey;
            } while (offset < keyBlobLength);
            keyTable = keys;
            intCache = new Integer[2];
            cacheLimit = decodeInt(13299, seedKey ^ 0x2d9aa6732091bed2L);
            realNamePattern = Pattern.compile(decodeString(-1745852400 + -(char) -25877,
                    1745852400 + (char) -16746, (int) seedKey));
            snapshot = NickSnapshot.EMPTY;
            dirty = true;
            nicksById = new LinkedHashMap<>();
            nickedIds = ConcurrentHashMap.newKeySet();
            nameCounts = new ConcurrentHashMap<>();
            nextSerial = 1;
            segmentCache = Collections.synchronizedMap(new WeakHashMap<>());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private NickHiderState() {}
    public static void init() {
        throw new IllegalStateException(decodeString(-1152629580 - 28059, 1152629580 + (char) -25818, (int) 42158246308407L));
    }
    static void setEnabled(boolean state) {
        enabled = state;
        dirty = true;
        generation++;
    }

    public static boolean active() {
        return enabled && snapshot(0x1fbaebf7895L ^ 0x59a8c02aec5L).table != null;
    }

    static @Nullable NameMatcher table() {
        return enabled ? snapshot(0x3136d9b1d842L ^ 0x3557fb0c0e12L).table : null;
    }

    public static int generation() {
        if (enabled) snapshot(0x65747d711520L ^ 0x61155fccc370L);
        return generation;
    }
    public static void meet(@Nullable GameProfile profile) {
        long key = 99281366819549L;
        long rememberKey = key ^ 0x8160a067667L;
        long refreshKey = key ^ 0x2a59fd85c7b0L;
        long localKey = key ^ 0x6dbecf64ea0bL;
        var client = class_310.method_1551();
        if (profile == null || client == null || !isRealPlayer(profile) || isLocal(client, profile, localKey)) return;
        remember(profile, rememberKey);
        if (needsRefresh(refreshKey)) dirty = true;
    }

    public static void playersChanged() {
        if (needsRefresh(0x57383b891582L ^ 0x272a7896f0efL)) dirty = true;
    }
    private static boolean needsRefresh(long key) {
        boolean bypass = StyledString.inverted;
        boolean result = enabled;
        boolean skip = bypass;
        if (key > 0L) {
            if (!skip) {
                if (!result) {
                    return false;
                }
                result = module.hideOthers.enabled();
            }
            skip = bypass;
        }
        if (skip) {
            return result;
        }
        if (result) {
            return true;
        }
        return false;
    }
    public static List<String> knownNames() {
        var names = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        var connection = class_310.method_1551().method_1562();
        if (connection != null)
            for (class_640 entry : connection.method_2880()) {
                if (isRealPlayer(entry.method_2966())) names.add(entry.method_2966().name());
            }
        for (var entry : nicksById.values()) names.add(entry.name());
        return new ArrayList<>(names);
    }

    public static boolean hideSkin(@Nullable GameProfile profile) {
        return profile != null && shouldHide(profile.id(), 0x86d0228703bL ^ 0x5a7a6d238c36L, profile.name());
    }
    public static boolean hideSkin(class_9296 component) {
        long key = 0x3deb2ca18190L ^ 0x6ffc43aa7d9dL;
        var profile = component.method_73313();
        return shouldHide(profile.id(), key, component.method_73317().orElse(profile.name()));
    }

    private static boolean shouldHide(@Nullable UUID uuid, long key, String name) {
        long snapshotKey = key ^ 0x56764db62a5dL;
        boolean bypass = StyledString.inverted;
        boolean result = enabled;
        if (!bypass) {
            if (result) {
                NickSnapshot current = snapshot(snapshotKey);
                NickSnapshot target = current;
                boolean skip = bypass;
                if (key >= 1L) {
                    if (!skip) {
                        boolean self = target.isSelf(uuid, name);
                        if (key < 0L) {
                            return self;
                        }
                        if (self) {
                            return current.selfEnabled;
                        }
                        target = current;
                    }
                    skip = bypass;
                }
                if (!skip) {
                    if (!target.otherEnabled) {
                        return false;
                    }
                    target = current;
                }
                boolean other = target.isOther(uuid, name);
                if (bypass) {
                    return other;
                }
                if (other) {
                    return true;
                }
                return false;
            }
            result = false;
        }
        return result;
    }
    private static NickSnapshot snapshot(long key) {
        long rebuildKey = key ^ 0x7040ea81e28eL;
        boolean bypass = StyledString.inverted;
        NickSnapshot current = snapshot;
        boolean skip = bypass;
        boolean refresh = dirty;
        NickSnapshot result;
        check: {
            if (!skip) {
                if (refresh) {
                    break check;
                }
                result = current;
                if (skip) {
                    return result;
                }
                refresh = result.stale();
            }
            if (!refresh) {
                return current;
            }
        }
        class_310 client = class_310.method_1551();
        class_310 target = client;
        boolean skipCheck = skip;
        if (key >= 1L) {
            if (!skipCheck) {
                if (target == null) {
                    return current;
                }
                target = client;
            }
            skipCheck = skip;
        }
        if (!skipCheck) {
            // only rebuild on the client thread
            if (target.method_18854()) {
                target = client;
                current = rebuildSnapshot(rebuildKey, target);
            }
        } else {
            current = rebuildSnapshot(rebuildKey, target);
        }
        result = current;
        return result;
    }

    static void tick(class_310 client) {
        int revision = enabled ? snapshot(0x7aa3fbcbb0aaL ^ 0x7ec2d97666faL).stateHash : 0;
        if (revision == lastRevision) return;
        lastRevision = revision;
        client.field_1705.method_1743().method_1817();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static NickSnapshot rebuildSnapshot(long key, class_310 client) {
        long idTermKey = key ^ 0x202f55730bb5L;
        long rememberKey = key ^ 0x267c7ca06064L;
        long idKey = key ^ 0x3edc2628aa5fL;
        long standInKey = key ^ 0x5a124acea665L;
        long standInHigh = standInKey >>> 16;
        int standInLow = (int) (standInKey << 48 >>> 48);
        int bypass = StyledString.inverted ? 1 : 0;
        dirty = false;
        if (bypass == 0) {
            if (enabled) {
                NickHiderModule mod = module;
                class_746 local = client.field_1724;
                class_634 connection = client.method_1562();
                Set<UUID> localIds = new HashSet<>();
                Set<String> localNames = new HashSet<>();
                localIds.add(client.method_1548().method_44717());
                localNames.add(client.method_1548().method_1676());
                class_634 handler = connection;
                GameProfile profile;
                if (bypass == 0) {
                    if (handler != null) {
                        handler = connection;
                        profile = handler.method_2879();
                        localIds.add(profile.id());
                        localNames.add(profile.name());
                    }
                } else {
                    profile = handler.method_2879();
                    localIds.add(profile.id());
                    localNames.add(profile.name());
                }
                if (local != null) {
                    localIds.add(local.method_7334().id());
                    localNames.add(local.method_7334().name());
                }
                class_634 listHandler = connection;
                players: {
                    tabList: {
                        if (bypass == 0) {
                            if (listHandler == null) {
                                break tabList;
                            }
                            listHandler = connection;
                        }
                        for (class_640 entry : listHandler.method_2880()) {
                            int flag = bypass;
                            if (key > 0L) {
                                if (flag != 0) {
                                    break players;
                                }
                                flag = localIds.contains(entry.method_2966().id()) ? 1 : 0;
                            }
                            tabEntry: {
                                class_640 candidate;
                                if (bypass == 0) {
                                    if (flag != 0) {
                                        break tabEntry;
                                    }
                                    candidate = entry;
                                    if (bypass != 0) {
                                        remember(candidate.method_2966(), rememberKey);
                                        break tabEntry;
                                    }
                                    flag = isRealPlayer(candidate.method_2966()) ? 1 : 0;
                                }
                                if (flag != 0) {
                                    candidate = entry;
                                    remember(candidate.method_2966(), rememberKey);
                                }
                            }
                            if (bypass != 0) {
                                break;
                            }
                        }
                    }
                    if (key > 1L) {
                        class_310 worldClient = client;
                        if (bypass == 0) {
                            if (worldClient.field_1687 == null) {
                                break players;
                            }
                            worldClient = client;
                        }
                        Iterator<class_742> worldPlayers = worldClient.field_1687.method_18456().iterator();
                        do {
                            if (!worldPlayers.hasNext()) {
                                break;
                            }
                            class_742 player = worldPlayers.next();
                            boolean known = localIds.contains(player.method_5667());
                            class_742 candidate;
                            worldEntry: {
                                if (bypass == 0) {
                                    if (known) {
                                        continue;
                                    }
                                    candidate = player;
                                    if (bypass != 0) {
                                        break worldEntry;
                                    }
                                    known = isRealPlayer(candidate.method_7334());
                                }
                                if (!known) {
                                    continue;
                                }
                                candidate = player;
                            }
                            remember(candidate.method_7334(), rememberKey);
                        } while (bypass == 0);
                    }
                }
                var builder = new NameMatcher.Builder();
                var sizeReport = 0;
                Iterator<ReplacementListSetting.Replacement> replacements = mod.replacements.get().iterator();
                Set seen;
                terms: while (true) {
                    othersBlock: {
                        Object source;
                        othersSource: {
                            int flag;
                            othersFlag: {
                                selfSkipped: {
                                    selfBlock: {
                                        if (replacements.hasNext()) {
                                            ReplacementListSetting.Replacement replacement = replacements.next();
                                            if (bypass != 0) {
                                                break selfBlock;
                                            }
                                            var from = replacement.from().strip();
                                            var to = StyledString.parse(replacement.to());
                                            int check = from.length();
                                            int minLength = bypass;
                                            int outcome;
                                            replacementCheck: {
                                                StyledString target;
                                                toCheck: {
                                                    lengthCheck: {
                                                        if (key > 0L) {
                                                            if (minLength != 0) {
                                                                break lengthCheck;
                                                            }
                                                            minLength = 2;
                                                        }
                                                        if (check < minLength) {
                                                            outcome = bypass;
                                                            break replacementCheck;
                                                        }
                                                        target = to;
                                                        if (bypass != 0) {
                                                            break toCheck;
                                                        }
                                                        check = target.isEmpty() ? 1 : 0;
                                                    }
                                                    if (check != 0) {
                                                        outcome = bypass;
                                                        break replacementCheck;
                                                    }
                                                    target = to;
                                                }
                                                outcome = target.visibleText.isBlank() ? 1 : 0;
                                                if (key >= 1L) {
                                                    if (outcome == 0) {
                                                        builder.add(from, NameMatcher.Term.of(from, to, 3));
                                                        builder.add(to.visibleText, NameMatcher.Term.of(to.visibleText, null, 4));
                                                        sizeReport++;
                                                    }
                                                    outcome = bypass;
                                                }
                                            }
                                            if (outcome == 0) {
                                                continue;
                                            }
                                        }
                                        if (key >= 0L) {
                                            source = mod;
                                            flag = bypass;
                                            if (key < 0L) {
                                                break othersFlag;
                                            }
                                            if (flag != 0) {
                                                break selfSkipped;
                                            }
                                            Object selfSource = ((NickHiderModule) source).hideSelf;
                                            if (key > 0L) {
                                                if (!((BooleanSetting) selfSource).enabled()) {
                                                    break selfBlock;
                                                }
                                                selfSource = mod.selfName.get();
                                            }
                                            StyledString selfStandIn = resolveStandIn(standInHigh, (char) standInLow, (String) selfSource,
                                                    decodeString(-935577660 - -4658, 935577660 + 6990, (int) key));
                                            Iterator<String> names = localNames.iterator();
                                            String extra;
                                            int separatorSeed;
                                            while (true) {
                                                namesDone: {
                                                    if (names.hasNext()) {
                                                        extra = names.next();
                                                        separatorSeed = bypass;
                                                        if (key <= 1L) {
                                                            break;
                                                        }
                                                        if (separatorSeed != 0) {
                                                            break namesDone;
                                                        }
                                                        String name = extra;
                                                        String checked = name;
                                                        int length;
                                                        nameCheck: {
                                                            if (bypass == 0) {
                                                                if (checked == null) {
                                                                    length = bypass;
                                                                    break nameCheck;
                                                                }
                                                                checked = name;
                                                            }
                                                            length = checked.length();
                                                            if (key > 0L) {
                                                                if (length >= 2) {
                                                                    builder.add(name, NameMatcher.Term.of(name, selfStandIn, 2));
                                                                    sizeReport++;
                                                                }
                                                                length = bypass;
                                                            }
                                                        }
                                                        if (length == 0) {
                                                            continue;
                                                        }
                                                    }
                                                    if (key <= 0L) {
                                                        break selfBlock;
                                                    }
                                                    extra = mod.extraNames.get();
                                                }
                                                separatorSeed = -935577660 - -4656;
                                                break;
                                            }
                                            String[] parts = extra.split(decodeString(separatorSeed, 935577660 - 18050, (int) key));
                                            int partCount = parts.length;
                                            int index = 0;
                                            while (index < partCount) {
                                                String part = parts[index];
                                                if (bypass != 0) {
                                                    break selfBlock;
                                                }
                                                String stripped = part.strip();
                                                int stop = bypass;
                                                if (key >= 0L) {
                                                    if (stop == 0) {
                                                        if (stripped.length() >= 2) {
                                                            builder.add(stripped, NameMatcher.Term.of(stripped, selfStandIn, 2));
                                                            sizeReport++;
                                                        }
                                                        index++;
                                                    }
                                                    stop = bypass;
                                                }
                                                if (stop != 0) {
                                                    break;
                                                }
                                            }
                                            source = localIds;
                                            if (key <= 1L) {
                                                break othersSource;
                                            }
                                            for (Iterator<?> ids = ((Set<?>) source).iterator(); ids.hasNext();) {
                                                UUID uuid = (UUID) ids.next();
                                                if (key >= 0L) {
                                                    if (bypass != 0) {
                                                        break selfBlock;
                                                    }
                                                    sizeReport += addIds(builder, idKey, uuid);
                                                }
                                                if (bypass != 0) {
                                                    break;
                                                }
                                            }
                                            if (key >= 0L) {
                                                builder.add(selfStandIn.visibleText, NameMatcher.Term.of(selfStandIn.visibleText, null, 4));
                                            }
                                        }
                                    }
                                    source = mod;
                                }
                                flag = bypass;
                            }
                            if (flag == 0) {
                                if (!((NickHiderModule) source).hideOthers.enabled()) {
                                    break othersBlock;
                                }
                                source = mod.othersName.get();
                            }
                        }
                        var bareRaw = resolveStandIn(standInHigh, (char) standInLow, (String) source,
                                decodeString(-935577660 - -4666, 935577660 - 1065, (int) key)).raw.strip();
                        Iterator<Map.Entry<UUID, NickEntry>> entries = nicksById.entrySet().iterator();
                        entryLoop: while (true) {
                            int pending = entries.hasNext() ? 1 : 0;
                            while (pending != 0) {
                                Map.Entry<UUID, NickEntry> entry = entries.next();
                                NickEntry value = entry.getValue();
                                var nick = value.name();
                                seen = localIds;
                                int gate = bypass;
                                if (key > 0L) {
                                    if (gate != 0) {
                                        break terms;
                                    }
                                    gate = bypass;
                                }
                                if (gate == 0) {
                                    pending = seen.contains(entry.getKey()) ? 1 : 0;
                                    if (key < 1L) {
                                        continue;
                                    }
                                    if (pending != 0) {
                                        continue entryLoop;
                                    }
                                    seen = localNames;
                                }
                                pending = seen.contains(nick) ? 1 : 0;
                                localCheck: {
                                    if (key >= 1L) {
                                        if (pending == 0) {
                                            break localCheck;
                                        }
                                        pending = bypass;
                                    }
                                    if (key < 1L) {
                                        continue;
                                    }
                                    if (pending == 0) {
                                        continue entryLoop;
                                    }
                                }
                                var standIn = value.standIn(bareRaw);
                                builder.add(nick, NameMatcher.Term.of(nick, standIn, 0));
                                builder.add(standIn.visibleText, NameMatcher.Term.of(standIn.visibleText, null, 4));
                                sizeReport += 1 + addIdTerms(builder, entry.getKey(), value, idTermKey);
                                if (bypass != 0) {
                                    break;
                                }
                                continue entryLoop;
                            }
                            break;
                        }
                    }
                    seen = new HashSet<>();
                    break;
                }
                Set nickedLower = seen;
                Iterator<String> localNameIterator = localNames.iterator();
                while (true) {
                    if (localNameIterator.hasNext()) {
                        String name = localNameIterator.next();
                        if (bypass != 0) {
                            break;
                        }
                        if (name != null) {
                            nickedLower.add(name.toLowerCase(Locale.ROOT));
                        }
                        if (bypass == 0) {
                            continue;
                        }
                    }
                    if (key >= 0L) {
                        generation++;
                    }
                    break;
                }

                snapshot = new NickSnapshot(sizeReport > 0 ? builder.build() : null, mod, local, connection, localIds, nickedLower);
                return snapshot;
            }
            snapshot = NickSnapshot.EMPTY;
        }
        return snapshot;
    }
    private static void remember(GameProfile profile, long key) {
        long forgetKey = key ^ 0x2d5488158702L;
        int high = (int) (forgetKey >>> 48);
        int middle = (int) (forgetKey << 16 >>> 48);
        int low = (int) (forgetKey << 32 >>> 32);
        boolean bypass = StyledString.inverted;
        NickEntry known = nicksById.get(profile.id());
        boolean skip = bypass;
        NickEntry current = known;
        if (!skip) {
            if (current == null) {
                Map<UUID, NickEntry> entries = nicksById;
                if (!skip) {
                    int size = entries.size();
                    if (key > 0L) {
                        // drop the oldest entry once the limit is reached
                        if (size >= decodeInt(27445, 0x5f58e67a9ed82a3L ^ key)) {
                            Iterator<Map.Entry<UUID, NickEntry>> oldest = nicksById.entrySet().iterator();
                            Map.Entry<UUID, NickEntry> evicted = oldest.next();
                            oldest.remove();
                            nickedIds.remove(evicted.getKey());
                            forget(evicted.getValue().name(), (char) high, (short) middle, low);
                        }
                        nicksById.put(profile.id(), new NickEntry(profile.name(), nextSerial++));
                        nickedIds.add(profile.id());
                    }
                    nameCounts.merge(profile.name().toLowerCase(Locale.ROOT), 1, Integer::sum);
                }
                if (!skip) {
                    return;
                }
            }
            current = known;
        }
        if (!skip) {
            String previous = current.name();
            if (key > 0L) {
                if (previous.equals(profile.name())) {
                    return;
                }
                nicksById.put(profile.id(), new NickEntry(profile.name(), known.number()));
                previous = known.name();
            }
            forget(previous, (char) high, (short) middle, low);
            nameCounts.merge(profile.name().toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
    }

    private static void forget(String name, char high, short middle, int low) {
        long key = ((long) high << 48 | (long) middle << 48 >>> 16 | (long) low << 32 >>> 32) ^ 0x6aad3567b76bL;
        nameCounts.computeIfPresent(name.toLowerCase(Locale.ROOT), (lowerName, count) -> {
            boolean bypass = StyledString.inverted;
            Integer result = count;
            if (key >= 1L) {
                int value = result;
                if (!bypass) {
                    int step = 1;
                    if (key >= 0L) {
                        if (value <= step) {
                            return null;
                        }
                        value = count;
                        step = 1;
                    }
                    value -= step;
                }
                result = value;
            }
            return result;
        });
    }
    private static boolean isLocal(class_310 client, GameProfile profile, long key) {
        boolean bypass = StyledString.inverted;
        UUID uuid = profile.id();
        boolean skip = bypass;
        var connection = client.method_1562();
        boolean local = uuid.equals(client.method_1548().method_44717());
        if (!skip) {
            check: {
                if (!local) {
                    if (connection != null) {
                        local = uuid.equals(connection.method_2879().id());
                        if (skip) {
                            return local;
                        }
                        if (local) {
                            break check;
                        }
                    }
                    if (client.field_1724 == null) {
                        return false;
                    }
                    local = uuid.equals(client.field_1724.method_5667());
                    if (skip) {
                        return local;
                    }
                    if (!local) {
                        return false;
                    }
                }
            }
            local = true;
        }
        return local;
    }

    private static StyledString resolveStandIn(long key, char mask, String standIn, String fallback) {
        long aperture = key << 16 | (long) mask << 48 >>> 48;
        boolean bypass = StyledString.inverted;
        StyledString parsed = StyledString.parse(standIn);
        boolean skip = bypass;
        StyledString result = parsed;
        if (!skip) {
            String text;
            if (!result.isEmpty()) {
                result = parsed;
                if (skip) {
                    return result;
                }
                text = result.visibleText;
                if (mask >= '\0') {
                    if (!text.isBlank()) {
                        return parsed;
                    }
                    text = fallback;
                }
            } else {
                text = fallback;
            }
            result = StyledString.parse(text);
        }
        return result;
    }

    private static int addIds(NameMatcher.Builder builder, long key, UUID uuid) {
        return addIdTerms(builder, uuid, null, key ^ 0x1ef3735ba1eaL);
    }

    private static int addIdTerms(NameMatcher.Builder builder, @Nullable UUID uuid, @Nullable NickEntry entry, long key) {
        int bypass = StyledString.inverted ? 1 : 0;
        UUID id = uuid;
        int result;
        if (bypass == 0) {
            if (id == null) {
                return 0;
            }
            id = uuid;
        }
        long bits = id.getMostSignificantBits();
        long zero = 0L;
        // skip the nil UUID
        nilCheck: {
            if (bypass == 0) {
                if (bits != zero) {
                    break nilCheck;
                }
                bits = uuid.getLeastSignificantBits();
                zero = 0L;
            }
            result = bits < zero ? -1 : bits == zero ? 0 : 1;
            if (bypass != 0) {
                return result;
            }
            if (result == 0) {
                return 0;
            }
        }
        NickEntry cached = entry;
        int flag = bypass;
        String idStamp;
        idLookup: {
            if (key > 0L) {
                if (flag == 0) {
                    if (cached == null) {
                        idStamp = uuid.toString();
                        break idLookup;
                    }
                    cached = entry;
                }
                flag = bypass;
            }
            if (flag == 0) {
                if (cached.uuidText == null) {
                    idStamp = uuid.toString();
                } else {
                    cached = entry;
                    idStamp = cached.uuidText;
                }
            } else {
                idStamp = cached.uuidText;
            }
        }
        NickEntry stored = entry;
        String labelStamp;
        labelLookup: {
            String text;
            if (bypass == 0) {
                if (stored == null) {
                    text = idStamp;
                    labelStamp = text.replace("", "");
                    break labelLookup;
                }
                stored = entry;
            }
            text = stored.displayName;
            if (bypass != 0) {
                labelStamp = text.replace("", "");
            } else if (text != null) {
                labelStamp = entry.displayName;
            } else {
                text = idStamp;
                labelStamp = text.replace("", "");
            }
        }
        int added = bypass;
        if (key > 1L) {
            if (added == 0) {
                NickEntry target = entry;
                if (key > 0L) {
                    if (target != null) {
                        entry.uuidText = idStamp;
                        target = entry;
                        target.displayName = labelStamp;
                    }
                } else {
                    target.displayName = labelStamp;
                }
                builder.add(idStamp, NameMatcher.Term.of(idStamp,
                        StyledString.plain(decodeString(-1655807310 - -(char) -8306, 1655807310 - (char) -20002, (int) key)), 1));
                builder.add(labelStamp, NameMatcher.Term.of(labelStamp,
                        StyledString.plain(decodeString(-1655807310 - -(char) -8296, 1655676240 + (char) -7186, (int) key).replace("", "")), 1));
            }
            added = 2;
        }
        return added;
    }

    public static boolean isRealPlayer(@Nullable GameProfile profile) {
        return profile != null && profile.id() != null && profile.id().version() != 2 && profile.name() != null
                && realNamePattern.matcher(profile.name()).matches();
    }


    public static void devMeet(UUID uuid, String name) {
        if (!nicksById.containsKey(uuid)) {
            nicksById.put(uuid, new NickEntry(name, nextSerial++));
            nickedIds.add(uuid);
            nameCounts.merge(name.toLowerCase(Locale.ROOT), 1, Integer::sum);
        }
        dirty = true;
    }

    private static final class NickEntry {
        final String nickName; final int serial; private @Nullable String lastSource; private @Nullable StyledString standInCache; private @Nullable String uuidText, displayName;

        NickEntry(String nickName, int serial) {
            this.nickName = nickName;
            this.serial = serial;
        }

        String name() {
            return nickName;
        }

        int number() {
            return serial;
        }

        StyledString standIn(String source) {
            if (standInCache == null || !source.equals(lastSource)) {
                standInCache = StyledString.parse(source + " " + serial);
                lastSource = source;
            }
            return standInCache;
        }
    }

    private static final class NickSnapshot {
        static final NickSnapshot EMPTY;

        final @Nullable NameMatcher table; final boolean selfEnabled, otherEnabled;
        final int stateHash; private final Object @Nullable [] capturedValues;

        private final @Nullable Object localPlayer, connection;

        private final Set<UUID> selfIds; private final Set<String> selfNames;

        private static final long[] keyTable;
        private static final Integer[] intCache;

        static {
            try {
                long seedKey = 66932031986647L;
                long[] keys = new long[3];
                int keyCount = 0;
                String keyBlob = "";
                int keyBlobLength = "".length();
                int offset = 0;
                do {
                    int start = offset;
                    offset += 8;
                    byte[] bytes = keyBlob.substring(start, offset).getBytes("");
                    keys[keyCount++] = ((bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
                            | (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                            | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL) ^ seedKey;
                } while (offset < keyBlobLength);
                keyTable = keys;
                intCache = new Integer[3];
                EMPTY = new NickSnapshot();
            } catch (Throwable thrown) {
                throw rethrow(thrown);
            }
        }

        private NickSnapshot() {
            this.table = null;
            this.selfEnabled = false;
            this.otherEnabled = false;
            this.stateHash = 0;
            this.capturedValues = null;
            this.localPlayer = null;
            this.connection = null;
            this.selfIds = Set.of();
            this.selfNames = Set.of();
        }

        NickSnapshot(@Nullable NameMatcher table, NickHiderModule module, @Nullable Object localPlayer, @Nullable Object connection, Set<UUID> localIds, Set<String> localNames) {
            long key = 0x2781011198fL ^ 0x22c595747254L;
            int high = (int) (key >>> 48);
            int middle = (int) (key << 16 >>> 32);
            int low = (int) (key << 48 >>> 48);
            this.table = table;
            this.capturedValues = captureState((char) high, module, middle, (char) low);
            this.selfEnabled = module.hideSelfSkin.enabled();
            this.otherEnabled = module.hideOthersSkin.enabled();
            this.stateHash = Objects.hash(true, module.hideSelf.get(), module.selfName.get(), module.extraNames.get(),
                    module.hideOthers.get(), module.othersName.get(), module.replacements.get());
            this.localPlayer = localPlayer;
            this.connection = connection;
            this.selfIds = localIds;
            this.selfNames = localNames;
        }

        private static Object[] captureState(char high, NickHiderModule module, int middle, char low) {
            long key = (long) high << 48 | (long) middle << 32 >>> 16 | (long) low << 48 >>> 48;

            var state = new Object[decodeInt(16652, 0x63853f6003c1915cL ^ key)];
            state[0] = module.hideSelf.get();
            state[1] = module.selfName.get();
            state[2] = module.extraNames.get();
            state[3] = module.hideSelfSkin.get();
            state[4] = module.hideOthers.get();
            state[5] = module.othersName.get();
            state[decodeInt(8487, 0x6a95c966cafd7174L ^ key)] = module.hideOthersSkin.get();
            state[decodeInt(10453, 0x751d1f345b8af887L ^ key)] = module.replacements.get();
            return state;
        }

        boolean stale() {
            if (capturedValues == null) return enabled;
            var client = class_310.method_1551();
            if (client != null && client.field_1724 == localPlayer && client.method_1562() == connection) {
                var module = NickHiderState.module;
                var bank = capturedValues;
                return module.hideSelf.get() != bank[0] || module.selfName.get() != bank[1]
                        || module.extraNames.get() != bank[2] || module.hideSelfSkin.get() != bank[3]
                        || module.hideOthers.get() != bank[4] || module.othersName.get() != bank[5]
                        || module.hideOthersSkin.get() != bank[6] || module.replacements.get() != bank[7];
            }
            return true;
        }

        boolean isSelf(@Nullable UUID uuid, @Nullable String name) {
            return uuid != null && selfIds.contains(uuid) || name != null && selfNames.contains(name.toLowerCase(Locale.ROOT));
        }

        boolean isOther(@Nullable UUID uuid, @Nullable String name) {
            return uuid != null && nickedIds.contains(uuid) || name != null && nameCounts.containsKey(name.toLowerCase(Locale.ROOT));
        }

        private static int decodeInt(int index, long key) {
            int slot = index ^ (int) (key & 0x7fffL) ^ 0x3b89;
            if (intCache[slot] == null) {
                intCache[slot] = (int) (keyTable[slot] ^ key);
            }
            return intCache[slot];
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
    static void install(NickHiderModule module) {
        NickHiderState.module = module;
    }

    static void release() {
        setEnabled(false);
        snapshot = NickSnapshot.EMPTY;
        nicksById.clear();
        nickedIds.clear();
        nameCounts.clear();
        segmentCache.clear();
        module = null;
        class_310.method_1551().field_1705.method_1743().method_1817();
    }

    static NickContract.NickHandler handler() {
        return new NickContract.NickHandler() {
            @Override public boolean active() { return NickHiderState.active(); }
            @Override public int generation() { return NickHiderState.generation(); }
            @Override public void meet(GameProfile profile) { NickHiderState.meet(profile); }
            @Override public void playersChanged() { NickHiderState.playersChanged(); }
            @Override public List<String> knownNames() { return NickHiderState.knownNames(); }
            @Override public boolean hideSkin(GameProfile profile) { return NickHiderState.hideSkin(profile); }
            @Override public boolean hideSkin(class_9296 component) { return NickHiderState.hideSkin(component); }
            @Override public boolean accept(class_5481 sequence, class_5224 visitor) {
                return TextStyler.sequence(sequence).accept(visitor);
            }
            @Override public class_5348 text(class_5348 text) { return TextStyler.exportText(text); }
            @Override public float width(String text, class_5225.class_5231 measurer) {
                return TextStyler.width(text, measurer);
            }
            @Override public float width(class_5348 text, class_5225.class_5231 measurer) {
                return TextStyler.width(text, measurer);
            }
            @Override public boolean iterate(String text, class_2583 style, class_5224 visitor) {
                return TextStyler.iterate(text, style, visitor);
            }
            @Override public String plain(String name) { return TextStyler.plain(name); }
            @Override public class_5481 segment(NickContract.NickSuggestion suggestion, class_5481 fallback,
                    int charOffset) {
                var entry = segmentCache.computeIfAbsent(suggestion,
                        s -> SuggestionSegmenter.of(s.value(), s.suggestion()));
                return entry == null ? fallback : NickContract.snapshot(entry.segment(fallback, charOffset));
            }
        };
    }

    private static String decodeString(int seed, int mask, int key) {
        int index = (seed ^ key ^ 0x7d28) & 0xffff;
        if (stringCache[index] == null) {
            var chars = stringTable[index].toCharArray();
            // starting byte is chosen by the first character
            int[] bases = {
                    232, 79, 189, 142, 84, 149, 242, 10, 48, 40,
                    137, 210, 107, 217, 49, 213, 94, 236, 118, 207,
                    31, 154, 131, 241, 22, 121, 204, 124, 159, 76,
                    156, 175, 23, 202, 42, 101, 59, 128, 222, 36,
                    56, 152, 171, 168, 150, 228, 184, 13, 181, 166,
                    147, 52, 29, 239, 155, 4, 172, 81, 58, 219,
                    2, 72, 218, 248, 139, 167, 201, 244, 27, 21,
                    177, 143, 198, 231, 44, 206, 71, 9, 116, 132,
                    75, 33, 32, 68, 165, 223, 141, 46, 15, 190,
                    250, 8, 193, 212, 226, 30, 255, 208, 54, 77,
                    135, 66, 91, 211, 158, 245, 220, 93, 19, 11,
                    138, 109, 106, 103, 235, 104, 69, 157, 70, 14,
                    249, 78, 110, 64, 35, 136, 105, 96, 80, 12,
                    254, 192, 164, 95, 229, 134, 37, 133, 41, 180,
                    203, 26, 153, 25, 86, 186, 3, 148, 119, 237,
                    51, 62, 123, 17, 83, 196, 120, 230, 160, 63,
                    216, 252, 169, 178, 238, 145, 129, 233, 253, 43,
                    5, 163, 127, 112, 173, 45, 47, 28, 246, 140,
                    197, 98, 170, 89, 221, 55, 113, 20, 24, 126,
                    187, 16, 161, 224, 53, 85, 195, 205, 162, 82,
                    117, 50, 234, 74, 122, 7, 99, 92, 200, 67,
                    225, 215, 240, 251, 18, 176, 199, 182, 227, 151,
                    108, 34, 57, 191, 179, 130, 0, 102, 146, 185,
                    88, 39, 6, 97, 38, 87, 194, 243, 115, 214,
                    1, 209, 183, 61, 114, 100, 60, 174, 90, 144,
                    111, 188, 247, 125, 73, 65
            };
            int base = bases[chars[0] & 0xff];
            int mixed = mask ^ key;
            int even = (mixed & 0xff) - base;
            if (even < 0) {
                even += 256;
            }
            int odd = ((mixed & 0xffff) >>> 8) - base;
            if (odd < 0) {
                odd += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ even);
                    even = ((even >>> 3 | even << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ odd);
                    odd = ((odd >>> 3 | odd << 5) ^ chars[i]) & 0xff;
                }
            }
            stringCache[index] = new String(chars).intern();
        }
        return stringCache[index];
    }

    private static int decodeInt(int index, long key) {
        int slot = index ^ (int) (key & 0x7fffL) ^ 0x3d2c;
        if (intCache[slot] == null) intCache[slot] = (int) (keyTable[slot] ^ key);
        return intCache[slot];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
