/*
 * Keeps the player's profile photo in step with a folder under the game directory and draws it as
 * a framed square or disc. A single daemon IO thread lists the folder and picks the newest picture
 * other than the current one. It decodes that picture and parks the pixels in READY. On the render
 * thread, update() picks them up and turns them into the texture, so decoding never stalls
 * drawing. The chosen file key, zoom and centre live in IdentityStore, which window(), pan(),
 * zoom() and keepInside() read and write to decide which part of the photo is shown. Imports,
 * removals and website portraits are queued on the same IO thread, so they run one at a time in
 * submission order.
 */
package dev.bellevo.photo;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.theme.Palette;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1011;
import net.minecraft.class_156;

import org.jspecify.annotations.Nullable;

/**
 * The person's own photo, as the app keeps it.
 *
 * <p>The photo is a FILE, and a file is the source of truth. The
 * {@code bellevo/photo/} folder in the game directory is scanned regularly: the
 * newest picture there is adopted as the photo, and every OTHER picture that is
 * readable moves, under the same name, into {@code photo/previous/}. So to change
 * the photo you put your new photo in. A file the app cannot read (WebP, HEIC,
 * AVIF, TIFF, SVG…) is not moved, so those can stay in {@code photo/} without the
 * scan ever taking them away.
 */
public final class ProfilePhoto {
    /** What the app can read and keep. Anything else stays put in {@code photo/}. */
    private static final Set<String> READABLE =
            Set.of("png", "jpg", "jpeg", "jfif", "bmp", "gif", "tga");
    /**
     * Formats that are listed and offered as pictures but always refused by read(). Listing them
     * lets such a file report a problem instead of being ignored. scan() never moves them, because
     * only READABLE files go to previous/.
     */
    private static final Set<String> UNREADABLE =
            Set.of("webp", "heic", "heif", "avif", "tif", "tiff", "svg");

    /** Passed to the decoder to bound the size a photo is decoded at. */
    private static final int SHORT_SIDE = 640;
    /** Refuse anything larger than this. */
    private static final long MAX_BYTES = 60L * 1024 * 1024;
    /**
     * Upper bound for IdentityStore.zoom in zoom(). The lower bound is 1, where the shown square
     * is the photo's full short side.
     */
    private static final float MAX_ZOOM = 4f;

    /**
     * One thread runs every scan, import, removal and portrait in submission order, so two of them
     * never work on the folder at the same moment. It is a daemon, so it does not keep the process
     * alive, and it runs one step below normal priority.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Bellevo Photo");
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /**
     * Created and closed only in apply() and remove(); null means no photo is shown and draw()
     * returns false.
     */
    private static @Nullable ImageTexture texture;
    /**
     * Width and height start at 1, not 0, so aspect(), window() and keepInside() never divide by
     * zero before a photo arrives. They keep the last photo's size when the photo is cleared.
     */
    private static int width = 1;
    private static int height = 1;
    private static float changedAt = -100f;
    /**
     * System.nanoTime() of the last scan request; update() asks for another once more than a
     * second has passed since it.
     */
    private static long lastScan;

    /** A decode that has finished, waiting to become the texture on the render thread. */
    private static final AtomicReference<Loaded> READY = new AtomicReference<>();
    /**
     * Set before a scan or import is queued and cleared when it finishes, so update() does not
     * pile up further scans while one is pending.
     */
    private static volatile boolean scanning;
    private static volatile boolean reading;
    /**
     * Written by the IO thread and by importFiles(), read by the UI through problem(); a
     * successful read clears it.
     */
    private static volatile @Nullable String problem;
    /** Photos we already failed to read, so a broken file is not re-read every poll. */
    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();
    /** What is currently handed to the renderer, so a picture that is already
     *  displayed is not decoded again on every scan. */
    private static String handed = "";
    /** True once the folder has been looked at at least once. */
    private static boolean scannedOnce;

    private ProfilePhoto() {}

    /** An image from the scan, decoded off the render thread and handed over. */
    private record Loaded(String key, @Nullable class_1011 image, boolean fresh) {}

    /**
     * Not created here: openFolder(), importFiles() and moveToPrevious() create folders, and
     * list() returns nothing while this one does not exist.
     */
    public static Path folder() {
        return FabricLoader.getInstance().getGameDir().resolve("bellevo").resolve("photo");
    }

    /**
     * Loads the stored choice and frame first, since the first scan compares folder keys against
     * IdentityStore.photo.
     */
    public static void init() {
        IdentityStore.load();
        requestScan();
    }

    /**
     * Turns an image handed over by the scan into the texture, on the render
     * thread, and rescans the folder about once a second. The scan is what makes
     * a photo dropped into the folder while the game is open appear.
     */
    public static void update() {
        // getAndSet takes the pending decode and empties the slot in one step, so a result the IO
        // thread hands over at that moment waits for the next call instead of being lost.
        Loaded loaded = READY.getAndSet(null);
        if (loaded != null) apply(loaded);
        // The scanning flag keeps this from queueing a second scan while one is still waiting or
        // running.
        if (!scanning && System.nanoTime() - lastScan > 1_000_000_000L) requestScan();
    }

    public static boolean present() {
        // Runs update() first, so a decode that finished since the last frame already counts as
        // present.
        update();
        return texture != null;
    }

    /** When the photo last changed, in renderer time. */
    public static float changedAt() {
        return changedAt;
    }

    /** True while a photo is being decoded. */
    public static boolean busy() {
        return reading;
    }

    /** Why the last photo could not be read, or null. */
    public static @Nullable String problem() {
        return problem;
    }

    /** Width over height of the photo. */
    public static float aspect() {
        return (float) width / (float) height;
    }

    // ---------------------------------------------------------------------
    // The choice
    // ---------------------------------------------------------------------

    private static void requestScan() {
        // The timer restarts when the scan is requested, not when it ends, so the next request
        // comes about a second after this one.
        lastScan = System.nanoTime();
        scanning = true;
        IO.execute(() -> {
            // The finally clears the flag even when the scan throws; otherwise update() would
            // never request another scan.
            try { scan(); }
            catch (RuntimeException e) { VisualManager.LOGGER.error("Could not look for a profile photo", e); }
            finally { scanning = false; }
        });
    }

    private static void apply(Loaded loaded) {
        // The old texture is closed even when the new result has no image, which is how an empty
        // hand-over clears the photo.
        if (texture != null) {
            texture.close();
            texture = null;
        }
        if (loaded.image() != null) {
            // The size read here drives aspect() and the frame maths; for an empty result the
            // previous size is kept.
            width = loaded.image().method_4307();
            height = loaded.image().method_4323();
            texture = ImageTexture.of("profile photo", loaded.image());
            // A new picture opens with the default frame. A photo the player
            // already framed keeps their crop: the scan only re-hands it the
            // texture, it is not a new photo.
            if (loaded.fresh() || !IdentityStore.framed) resetFrame();
        }
        // Stamped and saved on every hand-over, the empty one included, so the stored choice
        // follows what the scan decided.
        changedAt = GuiRenderer.get().time();
        IdentityStore.save();
    }

    /**
     * Looks into the folder, chooses the newest picture and reads its pixels.
     * Decoding runs on the {@code IO} thread, never on the render thread. The
     * finished pixels are handed over in {@link #READY}; the texture is created
     * on the render thread.
     */
    private static void scan() {
        // Keys join name, size and modification time, so an edited file counts as a different
        // picture from the one chosen before.
        List<Picture> pictures = list(folder());
        String chosen = IdentityStore.photo;

        // The newest picture other than the current one, so that putting a new
        // photo into the folder is enough.
        Picture newest = null;
        Picture current = null;
        for (Picture pic : pictures) {
            // Found first so the next loop can skip it; otherwise the current file, still the
            // newest, would be adopted as fresh on every scan and its crop reset.
            if (pic.key().equals(chosen)) current = pic;
        }
        for (Picture pic : pictures) {
            // Only one candidate is tried per scan, and failed keys are skipped. After a failure,
            // the next-newest picture gets its turn on a later scan. Example: current a.png plus a
            // newer b.webp gives newest b.webp. read() refuses it and marks it failed, the branch
            // below keeps a.png, and the following scan ignores b.webp.
            if (pic == current || FAILED.contains(pic.key())) continue;
            if (newest == null || pic.added() > newest.added()) newest = pic;
        }

        if (newest != null) {
            // Pictures in unreadable formats reach read() too; it refuses them and records why.
            class_1011 img = read(newest);
            if (img != null) {
                IdentityStore.photo = newest.key();
                // The new photo is the one shown now, so the other readable
                // pictures move to previous/.
                handed = newest.key();
                hand(new Loaded(newest.key(), img, true));
                for (Picture pic : pictures) {
                    // Every other readable file leaves photo/ now, the old current photo included,
                    // so it cannot win a later scan. Files in formats the app cannot read stay
                    // where they are.
                    if (pic != newest && READABLE.contains(pic.extension())) moveToPrevious(pic.path());
                }
                scannedOnce = true;
                return;
            }
        }

        // No new picture could be read: keep the current one, or none.
        if (current == null) {
            // Neither a new nor the stored photo is usable, so the stored choice is cleared.
            IdentityStore.photo = "";
            // Hand over the empty result only once, or on the first scan.
            if (!handed.isEmpty() || !scannedOnce) {
                handed = "";
                // An empty Loaded makes apply() close the texture. Handing it only on a change
                // avoids a new changedAt and a save every second while the folder is empty.
                hand(new Loaded("", null, false));
            }
        } else if (!current.key().equals(handed)) {
            // Read the current photo again only when it is not the one already
            // handed over.
            class_1011 img = read(current);
            if (img != null) {
                handed = current.key();
                // fresh is false because the same photo is coming back, for example after
                // start-up, so apply() keeps a frame the player already set.
                hand(new Loaded(current.key(), img, false));
            }
        }
        // Marks the first scan done whichever branch ran, so the empty hand-over above happens at
        // most once while no photo is found.
        scannedOnce = true;
    }

    /** Hands pixels to the render thread and frees any that were still waiting. */
    private static void hand(Loaded loaded) {
        // If the render thread has not taken the previous result yet, it is replaced and its
        // pixels closed. Only the latest decision is applied and no waiting image is left open.
        Loaded old = READY.getAndSet(loaded);
        if (old != null && old.image() != null) old.image().close();
    }

    /**
     * Decodes the picture at a bounded size into an image. A picture that cannot
     * be read is remembered in {@link #FAILED} and the reason is kept as the
     * problem.
     */
    private static @Nullable class_1011 read(Picture pic) {
        // Checks the extension before touching the file, so formats in UNREADABLE fail at once
        // without any read.
        if (!READABLE.contains(pic.extension())) {
            FAILED.add(pic.key());
            problem = "This kind of picture is not supported. Use a PNG or a JPG.";
            return null;
        }
        // Set only after the extension check, so busy() is true just while the size check and
        // decode run; the finally clears it on every path.
        reading = true;
        try {
            // The size is checked before readAllBytes, so an oversized file is never loaded into
            // memory; the limit is 60 × 1024 × 1024 = 62,914,560 bytes.
            if (Files.size(pic.path()) > MAX_BYTES) {
                FAILED.add(pic.key());
                problem = "That picture is too large. Use one under 60 MB.";
                return null;
            }
            ImageDecoder.DecodedImage decoded = ImageDecoder.decode(Files.readAllBytes(pic.path()), SHORT_SIDE);
            class_1011 image = new class_1011(decoded.width(), decoded.height(), false);
            int[] pixels = decoded.argb();
            // Copies the values one by one from the row-major argb array, where (x, y) sits at
            // index y × width + x. In a 4 × 3 image, (1, 2) is index 9.
            for (int y = 0; y < decoded.height(); y++) {
                for (int x = 0; x < decoded.width(); x++) image.method_61941(x, y, pixels[y * decoded.width() + x]);
            }
            // A successful read clears a problem left by an earlier failed picture.
            problem = null;
            return image;
        } catch (IOException | RuntimeException e) {
            // Any read or decode failure marks this key, so the newest-picture search skips this
            // exact file version; changing the file gives it a new key.
            FAILED.add(pic.key());
            problem = "That picture could not be read. Try another PNG or JPG.";
            VisualManager.LOGGER.warn("Could not read the picture {}: {}", pic.path(), e.getMessage());
            return null;
        } finally {
            reading = false;
        }
    }

    private static List<Picture> list(Path folder) {
        List<Picture> pictures = new ArrayList<>();
        // A missing folder is treated like an empty one, which leads the scan to clear the choice.
        if (!Files.isDirectory(folder)) return pictures;
        try (Stream<Path> entries = Files.list(folder)) {
            // The stream is walked inside try-with-resources so the directory handle is closed.
            // Files.list does not descend into sub-folders, and previous/ itself fails the
            // regular-file test below.
            for (Path entry : (Iterable<Path>) entries::iterator) {
                String name = entry.getFileName().toString();
                // Hidden files and Office's owner files are not pictures.
                if (name.startsWith(".") || name.startsWith("~$")) continue;
                try {
                    BasicFileAttributes attrs = Files.readAttributes(entry, BasicFileAttributes.class);
                    if (!attrs.isRegularFile() || attrs.size() == 0L) continue;
                    // The key is name, size and modification millis joined by '|'. A 52311-byte
                    // me.png gives 'me.png|52311|' followed by its millis. added takes the later
                    // of creation and modification time.
                    Picture pic = new Picture(entry, name,
                            name + "|" + attrs.size() + "|" + attrs.lastModifiedTime().toMillis(),
                            Math.max(attrs.creationTime().toMillis(), attrs.lastModifiedTime().toMillis()));
                    // Files with any other extension, or none, are left out entirely, so scan()
                    // neither tries nor moves them.
                    if (READABLE.contains(pic.extension()) || UNREADABLE.contains(pic.extension())) pictures.add(pic);
                } catch (IOException ignored) {
                    // One unreadable file must not hide the rest.
                }
            }
        } catch (IOException e) {
            VisualManager.LOGGER.warn("Could not look into {}: {}", folder, e.getMessage());
        }
        return pictures;
    }

    private static void moveToPrevious(Path pic) {
        try {
            // createDirectories returns the folder whether it was made now or existed already.
            Path previous = Files.createDirectories(pic.resolveSibling("previous"));
            // unique() picks a free name, so an older picture of the same name in previous/ is
            // never overwritten.
            Files.move(pic, unique(previous, pic.getFileName().toString()));
        } catch (IOException e) {
            VisualManager.LOGGER.warn("Could not move {} to previous: {}", pic, e.getMessage());
        }
    }

    /**
     * Example: with photo.png taken it tries 'photo (2).png', then 'photo (3).png' and so on. Only
     * the last dot splits, so 'a.b.png' becomes 'a.b (2).png', and a name without a dot gets the
     * suffix at its end.
     */
    private static Path unique(Path folder, String file) {
        Path target = folder.resolve(file);
        if (!Files.exists(target)) return target;
        int dot = file.lastIndexOf('.');
        String name = dot < 0 ? file : file.substring(0, dot);
        String ext = dot < 0 ? "" : file.substring(dot);
        for (int n = 2; ; n++) {
            target = folder.resolve(name + " (" + n + ")" + ext);
            if (!Files.exists(target)) return target;
        }
    }

    /** Opens the folder where the picture goes, creating it if needed, and rescans soon. */
    public static void openFolder() {
        Path dir = folder();
        // Creating it first gives the opener a folder to show even before any photo was placed.
        try { Files.createDirectories(dir); }
        catch (IOException e) { VisualManager.LOGGER.warn("Could not make {}: {}", dir, e.getMessage()); }
        class_156.method_668().method_60932(dir);
        // Resets the scan timer, so update() now measures the second against zero instead of the
        // last request.
        lastScan = 0L;
    }

    /**
     * Copies the first dropped picture into the folder, or says why there was
     * none. The copy and the rescan that follows it run off the render thread.
     *
     * @return whether a picture was found among the dropped files.
     */
    public static boolean importFiles(List<Path> dropped) {
        Path picture = null;
        // Takes the first dropped regular file with a known picture extension and ignores the
        // rest. The extension is lower-cased like Picture.extension(), so 'ME.PNG' counts.
        for (Path file : dropped) {
            String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
            int dot = name.lastIndexOf('.');
            String ext = dot < 0 ? "" : name.substring(dot + 1);
            if (Files.isRegularFile(file) && (READABLE.contains(ext) || UNREADABLE.contains(ext))) {
                picture = file;
                break;
            }
        }
        if (picture == null) {
            problem = "That is not a picture. Use a PNG or a JPG.";
            return false;
        }
        Path source = picture;
        // Set before queueing, so update() does not start its own scan while the copy waits; the
        // task's own scan() picks the copy up.
        scanning = true;
        IO.execute(() -> {
            try {
                Path folder = Files.createDirectories(folder());
                // A free name keeps a picture of the same name already in photo/.
                Path copy = unique(folder, source.getFileName().toString());
                Files.copy(source, copy);
                // The copy gets the current time, so the scan sees it as the newest.
                Files.setLastModifiedTime(copy, FileTime.from(Instant.now()));
                // scan() runs directly on this IO thread, not through requestScan(), so it sees
                // the copy straight after it lands.
                scan();
            } catch (IOException | RuntimeException e) {
                problem = "That picture could not be copied.";
                VisualManager.LOGGER.warn("Could not copy {} to the photo folder: {}", source, e.getMessage());
            } finally {
                scanning = false;
                // Restarting the timer here leaves about a second before update() asks for the
                // next scan.
                lastScan = System.nanoTime();
            }
        });
        return true;
    }

    /**
     * Takes the photo off the card. It is a file, so it is moved away rather than
     * deleted — into the same {@code photo/previous/} the scan uses.
     */
    public static void remove() {
        // The key is read now, before the IO task runs, and the task moves only the file with that
        // exact key.
        String removed = IdentityStore.photo;
        // A picture that has already been read may be on its way to the render
        // thread. If it were allowed to arrive it would put the photo straight back
        // onto the card this removal has just taken it off.
        Loaded pending = READY.getAndSet(null);
        if (pending != null && pending.image() != null) pending.image().close();
        if (texture != null) {
            texture.close();
            texture = null;
        }
        // The texture is gone and the time stamped at once, on this thread, while the file moves
        // later on the IO thread.
        changedAt = GuiRenderer.get().time();
        problem = null;
        IO.execute(() -> {
            for (Picture pic : list(folder())) {
                // Moved, not deleted, so the picture can still be found in previous/.
                if (pic.key().equals(removed)) moveToPrevious(pic.path());
            }
            IdentityStore.photo = "";
            // With handed empty and scannedOnce already set, a later scan that finds nothing hands
            // over no further empty result.
            handed = "";
            // A scan that was already running may have handed the removed picture over; an empty
            // result replaces it, or closes its texture if it was already applied.
            hand(new Loaded("", null, false));
            IdentityStore.save();
        });
    }

    // ---------------------------------------------------------------------
    // The frame — where the drawn part of the photo sits
    // ---------------------------------------------------------------------

    /**
     * The part of the photo the card shows, as u0, v0, u1, v1: a square of the
     * short side divided by the zoom, kept inside the photo.
     */
    private static float[] window() {
        // Example: 800 × 600 at zoom 2 gives side 300, hu 0.1875 and hv 0.25. A centre of (0.5,
        // 0.5) yields u 0.3125–0.6875 and v 0.25–0.75, a 300-pixel square in the middle. The
        // centre is clamped here, not stored, so a saved centre outside the range still shows a
        // window inside the photo.
        float side = Math.min(width, height) / IdentityStore.zoom;
        float hu = side / 2f / width;
        float hv = side / 2f / height;
        float cx = clamp(IdentityStore.centreX, hu, 1f - hu);
        float cy = clamp(IdentityStore.centreY, hv, 1f - hv);
        return new float[]{cx - hu, cy - hv, cx + hu, cy + hv};
    }

    /**
     * Slides the photo behind the disc. {@code dx} and {@code dy} are fractions of
     * the shown square, and the window moves the other way.
     */
    public static void pan(float dx, float dy) {
        float side = Math.min(width, height) / IdentityStore.zoom;
        // Subtracting moves the window opposite to the drag. Example: a 1000 × 1000 photo at zoom
        // 2 shows a 500-pixel square, so dx 0.1 lowers centreX by 0.05.
        IdentityStore.centreX -= dx * side / width;
        IdentityStore.centreY -= dy * side / height;
        IdentityStore.framed = true;
        keepInside();
    }

    /**
     * Zooms about a point given relative to the centre of the shown square, so the
     * point under the pointer stays under it.
     */
    public static void zoom(float factor, float fx, float fy) {
        float side = Math.min(width, height) / IdentityStore.zoom;
        // px, py is the photo point under the pointer, in 0–1 photo coordinates, taken before the
        // zoom changes.
        float px = IdentityStore.centreX + fx * side / width;
        float py = IdentityStore.centreY + fy * side / height;

        // If the clamp leaves the zoom unchanged at 1 or MAX_ZOOM, the lines below give back the
        // same centre, apart from keepInside().
        IdentityStore.zoom = clamp(IdentityStore.zoom * factor, 1f, MAX_ZOOM);
        float next = Math.min(width, height) / IdentityStore.zoom;
        // Puts the same point back at offset fx, fy of the new square. Example: 1000 × 1000 at
        // zoom 1 with fx 0.25 gives px 0.75. Doubling the zoom makes the square 500, so centreX
        // becomes 0.75 − 0.125 = 0.625, and 0.625 + 0.125 is still 0.75.
        IdentityStore.centreX = px - fx * next / width;
        IdentityStore.centreY = py - fy * next / height;
        IdentityStore.framed = true;
        keepInside();
    }

    public static float zoomLevel() {
        return IdentityStore.zoom;
    }

    /** The default frame: no zoom, centred. */
    public static void resetFrame() {
        IdentityStore.zoom = 1f;
        IdentityStore.centreX = 0.5f;
        // A tall picture is framed a little above the middle.
        IdentityStore.centreY = height > width * 1.05f ? 0.42f : 0.5f;
        // With framed false, the next hand-over of this photo resets the frame again in apply().
        IdentityStore.framed = false;
        keepInside();
    }

    /** Whether the player has framed this photo themselves. */
    public static boolean framedByHand() {
        return IdentityStore.framed;
    }

    /** Saves the current frame. */
    public static void saveFrame() {
        // pan() and zoom() only change IdentityStore; the frame is saved here or when apply()
        // saves.
        IdentityStore.save();
    }

    // ---------------------------------------------------------------------
    // The portrait for the website
    // ---------------------------------------------------------------------

    /**
     * Renders what the card shows — the window, zoom included — as a small square
     * JPEG, off the render thread, and hands back base64: empty when there is no
     * photo, null when the portrait could not be made.
     */
    public static CompletableFuture<String> websitePortrait() {
        // The key and frame are copied on the caller's thread, so framing changes made while the
        // task waits in the queue do not alter this portrait.
        String key = IdentityStore.photo;
        float centreX = IdentityStore.centreX;
        float centreY = IdentityStore.centreY;
        float zoom = IdentityStore.zoom;
        // Runs on the IO executor, so it queues behind any scan or import already submitted.
        return CompletableFuture.supplyAsync(() -> {
            if (key.isEmpty()) return "";
            try {
                for (Picture pic : list(folder())) {
                    if (!pic.key().equals(key)) continue;
                    return croppedJpeg(pic, centreX, centreY, zoom);
                }
                // A stored key that matches no listed file, for example after the file was edited
                // or moved, also gives an empty string.
                return "";
            } catch (IOException | RuntimeException e) {
                return null;
            }
        }, IO);
    }

    /** Cuts the card's window out and renders it to a small JPEG, or null if it is too large. */
    private static @Nullable String croppedJpeg(Picture pic, float cx, float cy, float zoom) throws IOException {
        byte[] bytes;
        try (InputStream input = Files.newInputStream(pic.path())) {
            // Reading at most one byte past the limit is enough to tell an oversized file apart
            // without loading all of it.
            bytes = input.readNBytes((int) MAX_BYTES + 1);
        }
        if (bytes.length > MAX_BYTES) return null;

        ImageDecoder.DecodedImage photo = ImageDecoder.decode(bytes, SHORT_SIDE);
        int w = photo.width();
        int h = photo.height();

        // The shown square, in pixels of the decoded photo.
        int side = Math.max(1, Math.round(Math.min(w, h) / Math.max(1f, zoom)));
        // Example: a decoded 800 × 600 photo at zoom 2 and centre (0.5, 0.5) gives side 300, left
        // round(400 − 150) = 250 and top 150, inside the ranges 0–500 and 0–300.
        int left = Math.clamp(Math.round(cx * w - side / 2f), 0, w - side);
        int top = Math.clamp(Math.round(cy * h - side / 2f), 0, h - side);

        BufferedImage window = new BufferedImage(side, side, BufferedImage.TYPE_INT_ARGB);
        // The offset top × w + left and scan width w let setRGB copy the square's rows straight
        // out of the full photo array.
        window.setRGB(0, 0, side, side, photo.argb(), top * w + left, w);

        int size = 160;
        // An RGB canvas without alpha, since ImageIO's JPEG writer does not take images with an
        // alpha channel; the window is scaled into it bilinearly.
        BufferedImage portrait = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = portrait.createGraphics();
        try {
            paint.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            paint.drawImage(window, 0, 0, size, size, null);
        } finally {
            paint.dispose();
        }

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // write returns false when no writer takes the image, and results over 32,768 bytes are
        // refused; both give null.
        if (!ImageIO.write(portrait, "jpeg", jpeg) || jpeg.size() > 32768) return null;
        return Base64.getEncoder().encodeToString(jpeg.toByteArray());
    }

    /**
     * Applies window()'s limits to the stored centre itself, so after a pan, zoom or reset the
     * saved centre keeps the window inside the photo.
     */
    private static void keepInside() {
        float side = Math.min(width, height) / IdentityStore.zoom;
        float hu = side / 2f / width;
        float hv = side / 2f / height;
        IdentityStore.centreX = clamp(IdentityStore.centreX, hu, 1f - hu);
        IdentityStore.centreY = clamp(IdentityStore.centreY, hv, 1f - hv);
    }

    private static float clamp(float v, float min, float max) {
        // When the range is empty, with max below min, the midpoint is returned; otherwise v is
        // limited to min..max.
        return max < min ? (min + max) / 2f : v < min ? min : Math.min(v, max);
    }

    // ---------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------

    /**
     * Draws the photo in a square starting at (x,y) of the given size, with the
     * given corner radius.
     *
     * @return false when there is no photo, so the caller can draw something else instead
     */
    public static boolean draw(GuiPainter painter, float x, float y, float size, float radius, int tint) {
        // update() runs here so a freshly decoded photo appears on the same frame that draws it.
        update();
        if (texture == null) return false;
        float[] uv = window();
        painter.image(texture.view(), texture.sampler(), true, x, y, size, size,
                uv[0], uv[1], uv[2], uv[3], radius, tint);
        return true;
    }

    /**
     * The photo at (cx,cy) of the given size, clipped to a disc, or — without one
     * — the initial plate.
     */
    public static void drawOrInitial(GuiPainter painter, float cx, float cy, float size, String name) {
        float x = cx - size / 2f;
        float y = cy - size / 2f;
        // A radius of half the size turns the rounded square into a disc; the letter plate is
        // drawn only when draw() finds no texture.
        if (!draw(painter, x, y, size, size / 2f, -1)) initial(painter, cx, cy, size, name);
    }

    /**
     * The plate drawn when there is no photo: the first letter or digit of the
     * name on an indigo-to-magenta gradient, or a user icon when there is none.
     */
    public static void initial(GuiPainter painter, float cx, float cy, float size, String name) {
        float half = size / 2f;
        painter.roundRectGradient(cx - half, cy - half, size, size, half, 135f, Palette.INDIGO, Palette.MAGENTA);
        painter.roundRectCorners(cx - half, cy - half, size, size, half,
                0x30FFFFFF, 0x14FFFFFF, 0x00FFFFFF, 0x00FFFFFF);

        String letter = initialOf(name);
        if (letter.isEmpty()) {
            painter.icon("user-round", cx, cy, size * 0.44f, Colors.withAlpha(Palette.TEXT, 0.92f));
            return;
        }
        Translator.pause();
        painter.text(FontWeight.SEMIBOLD, letter, cx, cy + size * 0.02f, size * 0.44f,
                Palette.TEXT, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        Translator.resume();
    }

    /** The avatar's letter: the first letter or digit of the name, uppercase. */
    public static String initialOf(String name) {
        // Walks by code point, so characters outside the basic plane stay whole; spaces,
        // punctuation and emoji are skipped. Example: '  _élan' gives 'É', and a name with no
        // letter or digit gives '', so initial() draws the user icon.
        for (int i = 0; i < name.length(); ) {
            int cp = name.codePointAt(i);
            if (Character.isLetterOrDigit(cp)) return new String(Character.toChars(cp)).toUpperCase(Locale.ROOT);
            i += Character.charCount(cp);
        }
        return "";
    }

    /**
     * added, in milliseconds, is what scan() compares to find the newest picture; key is what
     * IdentityStore.photo and FAILED hold.
     */
    private record Picture(Path path, String name, String key, long added) {
        String extension() {
            int dot = name.lastIndexOf('.');
            // The lower-cased text after the last dot, or '' when there is none; 'Me.JPEG' gives
            // 'jpeg'.
            return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        }
    }
}
