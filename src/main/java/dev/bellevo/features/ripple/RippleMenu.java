/*
 * Runs a per-module overlay made of three parts: a bottom bar of buttons, a row of timeline
 * markers above the bar, and a short-lived tip chip near the top. While the overlay is open it
 * also steers RippleCamera. Menus are cached per module, and the static `active` field marks the
 * one being shown. A static clock, advanced from render through advance, times marker playback,
 * actions queued by later, and the settle and replay delays. setOpen(true) resets per-opening
 * state, each render lays out bounds that the mouse handlers then hit-test, and the static tick
 * method moves a closed menu to dismissed once the camera is no longer active.
 */
package dev.bellevo.features.ripple;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.Font;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.module.setting.Setting;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.gui.cards.OverlayPanel;
import dev.bellevo.l.ui.UiContext;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

/**
 * Overlay with a bottom action bar that plays a module's ripple timeline.
 */
public final class RippleMenu implements OverlayPanel {
    /* ---------------- Geometry ---------------- */

    private static final float BAR_HEIGHT = 34.0F;
    private static final float CHIP_HEIGHT = 24.0F;
    private static final long cipherSeed;
    /**
     * Extra seconds past the timeline duration before a looping replay starts while reversed is
     * on. For example, a duration of 1.0 restarts at 1.9 seconds elapsed.
     */
    private static final float FOCUS_BONUS = 0.9F;
    /**
     * Seconds the camera must have been settled (counted from openedAt) before the single
     * automatic play of an opening.
     */
    private static final float SETTLE_DELAY = 0.25F;
    /**
     * Seconds the settings hash must stay unchanged before advance replays the timeline.
     */
    private static final float HOLD_TIME = 0.55F;

    /**
     * Keyed by object identity, so two distinct module objects get separate menus even if they
     * compare equal; closeOwned empties it.
     */
    private static final Map<FabricModule, RippleMenu> INSTANCES;
    /**
     * At most one menu is active. Opening another menu dismisses this one immediately, and a
     * closed menu stays here until dismiss clears it.
     */
    private static @Nullable RippleMenu active;
    /**
     * Actions queued by later run against the player once clock passes their time. Closing any
     * menu clears all of them, including those queued for other menus.
     */
    private static final List<Scheduled> pending;
    /**
     * Seconds on the class's own timeline. Only advance moves it, so it stands still while no menu
     * renders, and every timestamp field in this class is measured on it.
     */
    private static double clock;
    /**
     * Zero means there is no previous frame, so the first advance adds no time.
     */
    private static long lastFrameNanos;

    /* ---------------- Instance state ---------------- */

    private final FabricModule module;
    private final RippleSource source;
    /**
     * open follows setOpen; shown stays true after closing until dismiss runs, which lets the
     * camera finish its close animation first.
     */
    private boolean open;
    private boolean shown;
    /**
     * Set by the close button and read-and-cleared by consumeCloseRequest, so one click yields
     * exactly one close request.
     */
    private boolean closeRequested;
    /**
     * Becomes true once the automatic play for the current opening has been handled, even if that
     * handling started nothing.
     */
    private boolean sent;
    /**
     * Clock time of the first frame at which the camera reported settled after opening; -1 until
     * then. The settle delay and the tip window count from it.
     */
    private double openedAt = -1.0;
    // Hash of the module's saved settings
    private int index;
    // When the settings hash last changed
    private double changedAt = -1.0;

    /* ---------------- Timeline ---------------- */

    private List<RippleSource.Marker> timeline = List.of();
    /**
     * Negative means no timeline is running. Otherwise markers fire once clock minus this value
     * reaches their time.
     */
    private double startedAt = -1.0;
    /**
     * playCue keeps this at 0.5 seconds or more.
     */
    private float duration = 1.0F;
    /**
     * Index of the next marker to fire; markers before it have already run in this play.
     */
    private int cursor;
    /**
     * Clock time at which each marker index last fired, used for the dot flash. Markers past its
     * length still fire but get no flash.
     */
    private final double[] markTimes;
    /**
     * When set, the timeline restarts FOCUS_BONUS seconds after its end while the menu is open; it
     * is flipped by the toggle button and the L key.
     */
    private boolean reversed;

    /* ---------------- Buttons ---------------- */

    private final Button homeButton;
    private final Button toggleButton;
    private final Button resetButton;
    private Button closeButton;
    /**
     * One button per source item, in source order, placed between the toggle and reset buttons.
     */
    private final List<Button> entries = new ArrayList<>();

    /* ---------------- Layout ---------------- */

    private final float[] bounds = new float[4];
    /**
     * x, y, width, height of the marker chip from the last render.
     */
    private final float[] barBounds = new float[4];
    /**
     * When true, entry buttons draw only their icon at 28 pixels wide, to fit a narrow window.
     */
    private boolean compact;
    private final Spring panelSpring = Spring.smooth(0.0F);
    /**
     * Animates the marker chip's width; renderTimeline snaps it on first use because its starting
     * value is 0.
     */
    private final Spring widthSpring = new Spring(0.0F, 420.0F, 41.0F);
    private final Spring alphaSpring = Spring.smooth(0.0F);
    private final Spring hoverSpring = Spring.smooth(0.0F);
    private float windowWidth;
    private float canvasWidth;
    private float canvasHeight;

    /* ---------------- Interaction ---------------- */

    private boolean dragging;
    private float dragX;
    private float dragY;
    /**
     * Time of the last press outside the bar, used for the 320 ms double click. A drag resets it
     * to 0 so that a drag followed by a click is not a double click.
     */
    private long lastClickTime;
    // The camera was dragged or zoomed since the menu opened
    private boolean dirty;
    /**
     * Identity object passed to context.claim so the move cursor is tied to this menu while
     * dragging.
     */
    private final Object claimKey = new Object();
    public static boolean bypassed;
    private static final String[] decodedStrings;
    private static final String[] internedStrings;
    private static final long[] cipherWords;
    private static final Integer[] intCache;

    // Decodes the string and number tables used by decodeString and decodeInt
    static {
        try {
            String[] decodedParts = new String[27];
            int decodedCount = 0;
            String data = "";
            int dataLength = "".length();
            int blockLength = 9;
            int position = -1;
            boolean secondData = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + blockLength).toCharArray();
                int i = 0;
                do {
                    int mask;
                    switch (i % 7) {
                        case 0: mask = 0x05; break;
                        case 1: mask = 0x68; break;
                        case 2: mask = 0x40; break;
                        case 3: mask = 0x55; break;
                        case 4: mask = 0x48; break;
                        case 5: mask = 0x64; break;
                        default: mask = 0x38; break;
                    }
                    chars[i] ^= mask;
                    i++;
                } while (i < chars.length);
                decodedParts[decodedCount++] = new String(chars).intern();
                if ((position += blockLength) < dataLength) {
                    blockLength = data.charAt(position);
                    continue;
                }
                if (secondData) {
                    break;
                }
                data = "";
                dataLength = "".length();
                blockLength = 8;
                position = -1;
                secondData = true;
            }
            // internedStrings is filled lazily by decodeString, one slot per entry of
            // decodedStrings.
            decodedStrings = decodedParts;
            internedStrings = new String[27];
            long wordKey = 55348445649016L;
            long[] words = new long[18];
            int wordCount = 0;
            String wordData = "";
            int wordDataLength = "".length();
            int offset = 0;
            boolean secondWords = false;
            while (true) {
                byte[] bytes = wordData.substring(offset, offset + 8).getBytes("");
                offset += 8;
                long word = (bytes[0] & 0xffL) << 56
                    | (bytes[1] & 0xffL) << 48
                    | (bytes[2] & 0xffL) << 40
                    | (bytes[3] & 0xffL) << 32
                    | (bytes[4] & 0xffL) << 24
                    | (bytes[5] & 0xffL) << 16
                    | (bytes[6] & 0xffL) << 8
                    | bytes[7] & 0xffL;
                words[wordCount++] = word ^ wordKey;
                if (offset >= wordDataLength) {
                    if (secondWords) {
                        break;
                    }
                    wordData = "";
                    wordDataLength = "".length();
                    offset = 0;
                    secondWords = true;
                }
            }
            // cipherWords and intCache are parallel, and decodeInt fills each cache slot from the
            // matching word on first use.
            cipherWords = words;
            intCache = new Integer[18];
            cipherSeed = 0x3256d0711938L ^ wordKey;
            // Both collections are created inside the try, so a failure before this point leaves
            // the class unusable.
            INSTANCES = new IdentityHashMap<>();
            pending = new ArrayList<>();
        } catch (Throwable thrown) {
            // rethrow passes any Throwable on unchanged, checked or not, so class initialization
            // fails with the original error.
            throw rethrow(thrown);
        }
    }

    /**
     * Each key is the seed XORed with a constant and is captured by the button lambdas. A cue key
     * is split into its high 32 bits, bits 16–31 and bits 0–15, and playCue joins the three parts
     * back into one long.
     */
    private RippleMenu(long seed, FabricModule module, RippleSource source) {
        long toggleKey = seed ^ 0x2badc0cf0e4fL;
        long cueKey = seed ^ 0x13a6f8381eaL;
        int cueHigh = (int) (cueKey >>> 32);
        int cueMid = (int) (cueKey << 32 >>> 48);
        int cueLow = (int) (cueKey << 48 >>> 48);
        long itemKey = seed ^ 0x379f59bc9babL;
        long resetKey = seed ^ 0x6835cc8c7c78L;
        long closeKey = seed ^ 0x1c15e7bacc57L;
        // Sizes markTimes from a table value, which caps how many markers can flash.
        this.markTimes = new double[decodeInt(13032, 0x7de8d9a2bac4a2fdL ^ seed)];
        this.module = module;
        this.source = source;
        // The home button starts the timeline from the beginning through playCue.
        this.homeButton = new Button(
            decodeString(824823510 - 2211, -824823510 - -1437, (int) seed),
            decodeString(824823510 - 2214, 824823510 + 7108, (int) seed),
            () -> playCue(cueHigh, (short) cueMid, (short) cueLow)
        );
        // Flips reversed and plays one of two sounds depending on the new state.
        this.toggleButton = new Button(
            decodeString(824823510 - 2200, -824823510 - -7832, (int) seed),
            decodeString(824823510 - 2223, 824823510 - 7619, (int) seed),
            () -> {
                long loopKey = toggleKey ^ 0x2a97af4c8fa5L;
                int loopHigh = (int) (loopKey >>> 32);
                int loopMid = (int) (loopKey << 32 >>> 48);
                int loopLow = (int) (loopKey << 48 >>> 48);
                this.reversed = !this.reversed;
                UiSoundPolicy.play(
                    this.reversed
                        ? decodeString(-236581350 - -(char) -17821, -236581350 - -(char) -26625, (int) toggleKey)
                        : decodeString(-236581350 - -(char) -17845, 236581350 - (char) -16764, (int) toggleKey)
                );
                // Turning looping on while nothing is running starts playback at once, so the loop
                // does not wait for a manual start.
                if (this.reversed && this.startedAt < 0.0) {
                    this.playCue(loopHigh, (short) loopMid, (short) loopLow);
                }
            }
        );
        for (RippleSource.Item item : source.items) {
            // Each item gets its own button, and its action goes through runItem, which checks the
            // source note first.
            this.entries.add(new Button(item.label(), item.icon(), () -> runItem(item, itemKey ^ 0x37d8de8170e9L)));
        }
        // An empty label makes this an icon-only 28-pixel button. It only reacts when
        // RippleCamera.moved() is true, in renderBar and in mouseDown alike.
        this.resetButton = new Button(
            "",
            decodeString(824823510 - 2226, -824823510 - 557, (int) seed),
            () -> {
                RippleCamera.resetView();
                UiSoundPolicy.play(decodeString(-39452070 - 18454, 39452070 + 30045, (int) resetKey), 1.1F);
            }
        );
        this.closeButton = new Button(
            decodeString(824823510 - 2201, -824823510 - 268, (int) seed),
            decodeString(824823510 - 2210, -824823510 - 1142, (int) seed),
            () -> {
                // Only records the request; the overlay owner picks it up through
                // consumeCloseRequest and does the actual closing.
                this.closeRequested = true;
                UiSoundPolicy.play(decodeString(-695064210 - -(char) -7929, 695064210 - (char) -512, (int) closeKey));
            }
        );
    }

    /* ---------------- Public shape ---------------- */

    public static @Nullable RippleMenu of(FabricModule module) {
        // Returns the cached menu, or builds one when RippleSource.of yields a source. A null
        // source is not cached, so later calls ask again.
        long seed = 0x72e9f7f7f13cL ^ 0x14113921b106L;
        RippleMenu menu = INSTANCES.get(module);
        if (menu == null) {
            RippleSource source = RippleSource.of(module);
            if (source == null) {
                return null;
            }
            menu = new RippleMenu(seed, module, source);
            INSTANCES.put(module, menu);
        }
        return menu;
    }

    /** True while the menu is shown for the given module. */
    static boolean showing(FabricModule module) {
        // Reads the static once, so the checks in the return line all use the same menu.
        RippleMenu menu = active;
        return menu != null && menu.module == module && menu.shown;
    }

    static void later(float delay, Consumer<class_746> action) {
        // The delay is in clock seconds. Because clock only advances while a menu renders, and
        // advance returns early without a player, the action can fire later than the delay
        // suggests.
        pending.add(new Scheduled(clock + delay, action));
    }

    /* ---------------- Overlay contract ---------------- */

    @Override
    public String title() {
        // The title, subtitle, icon and action texts each come from decodeString with fixed
        // arguments, so each call returns the same cached string.
        return decodeString(-1109376480 + -(char) -1967, 1109507550 - (char) -1758, (int) 97024420663252L);
    }

    @Override
    public String subtitle() {
        return decodeString(1804047480 - 14209, 1804047480 - 27703, (int) 31476011293422L);
    }

    @Override
    public String icon() {
        return decodeString(1227732690 - 10633, -1227732690 - -6489, (int) 112041584102232L);
    }

    @Override
    public String action() {
        return decodeString(309980550 - (char) -28989, 309980550 - (char) -25207, (int) 48743273912526L);
    }

    @Override
    public boolean available() {
        class_310 client = class_310.method_1551();
        // Needs client.field_1687 and client.field_1724 to be non-null, field_1724 to pass
        // method_5805 and fail method_7325, and no other menu to be shown.
        return client.field_1687 != null
            && client.field_1724 != null
            && client.field_1724.method_5805()
            && !client.field_1724.method_7325()
            // Only one menu is shown at a time
            && (active == null || active == this || !active.shown);
    }

    @Override
    public DockSide dock() {
        return DockSide.RIGHT;
    }

    @Override
    public boolean keepsWorldRunning() {
        // True, so the game world keeps running under this overlay.
        return true;
    }

    @Override
    public void setOpen(boolean value) {
        long seed = 137876466356640L;
        long dismissKey = seed ^ 0x623bc549769fL;
        long hashKey = seed ^ 0x6643130b8be6L;
        class_310 client = class_310.method_1551();
        // Repeated calls with the same value do nothing, so resets below happen only on an actual
        // change.
        if (value == this.open) {
            return;
        }
        this.open = value;
        this.dragging = false;
        if (value) {
            if (active != null && active != this) {
                // Forces the previously active menu closed at once, so two menus never drive the
                // camera together.
                active.dismiss(true, dismissKey);
            }
            active = this;
            if (!this.shown) {
                this.shown = true;
            }
            RippleCamera.open();
            this.sent = false;
            this.openedAt = -1.0;
            // Takes the current settings hash as the baseline, so only edits made after opening
            // count as a change in advance.
            this.index = hashSettings(hashKey);
            this.changedAt = -1.0;
            this.dirty = false;
            // Snapping the panel and tip springs to zero makes both fade in again on every
            // opening.
            this.panelSpring.snap(0.0F);
            this.alphaSpring.snap(0.0F);
            this.clearTimeline();
        } else {
            this.clearTimeline();
            // Clears the shared queue, so actions queued by any menu are dropped.
            pending.clear();
            this.reversed = false;
            // Passes whether no module page still owns the screen, which lets the camera treat a
            // full exit differently from a page switch.
            RippleCamera.close(ModulePages.currentOwner() == null);
            if (client.field_1724 != null) {
                this.source.closed(client.field_1724);
            }
        }
    }

    @Override
    public boolean consumeCloseRequest() {
        boolean requested = this.closeRequested;
        this.closeRequested = false;
        return requested;
    }

    /* ---------------- Lifecycle ---------------- */

    private void dismiss(boolean immediate, long seed) {
        // A non-immediate dismiss is ignored while the menu is open. An immediate one closes it
        // here, resets the camera instead of closing it, and then hides the menu.
        if (this.open && !immediate) {
            return;
        }
        if (immediate && this.open) {
            this.open = false;
            this.clearTimeline();
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                this.source.closed(client.field_1724);
            }
            RippleCamera.reset();
        }
        if (this.shown) {
            this.shown = false;
        }
        if (active == this) {
            active = null;
        }
    }

    static void tick(class_310 client) {
        // Runs on client ticks. With a world and player present it moves the active menu toward
        // dismissal once no page owns it; otherwise it dismisses at once.
        long seed = 0x426ee45e81c3L ^ 0x5d30fcdb26fcL;
        RippleMenu menu = active;
        if (menu == null) {
            return;
        }
        if (client.field_1687 != null && client.field_1724 != null) {
            // Closes the menu when its page is no longer the current owner.
            if (menu.open && ModulePages.currentOwner() == null) {
                menu.setOpen(false);
            }
            if (!menu.open && RippleCamera.active() && ModulePages.currentOwner() == null) {
                // The camera is still animating out while no page owns the screen, so it is asked
                // to finish faster.
                RippleCamera.hurry();
            }
            if (!menu.open && !RippleCamera.active()) {
                // The menu is closed and the camera is idle, so it can stop being shown and give
                // up active.
                menu.dismiss(false, seed);
            }
            return;
        }
        menu.dismiss(true, seed);
    }

    /** Starts the module's timeline from the beginning, or plays an error sound if it cannot run. */
    private void playCue(int keyHigh, short keyMid, short keyLow) {
        // Joins the three key parts into one long. (long) keyMid << 48 >>> 32 drops the sign
        // extension of the short and puts its 16 bits at bits 16–31, and keyLow fills bits 0–15.
        long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
        class_310 client = class_310.method_1551();
        String sound;
        if (client.field_1724 != null) {
            // A non-null note means the source cannot run right now; the note text is then shown
            // in place of the markers, and an error sound plays here.
            sound = this.source.note();
            if (sound == null) {
                // Keeps a copy of the timeline reference, so the play continues with the markers
                // that existed when it started.
                this.timeline = this.source.timeline();
                // A source length below half a second is raised to 0.5. For example, 0.2 gives a
                // duration of 0.5, which keeps the progress fill and the end checks from finishing
                // at once.
                this.duration = Math.max(0.5F, this.source.length());
                this.startedAt = clock;
                this.cursor = 0;
                UiSoundPolicy.play(decodeString(1588175190 + (char) -22907, -1588175190 + -(char) -20130, (int) key), 1.05F, 0.7F);
                return;
            }
            sound = decodeString(1588175190 + (char) -22916, 1588175190 + (char) -30943, (int) key);
        } else {
            sound = decodeString(1588175190 + (char) -22916, 1588175190 + (char) -30943, (int) key);
        }
        UiSoundPolicy.play(sound);
    }

    /**
     * Runs the item's action against the player only when the source has no note; otherwise it
     * plays the same error sound as playCue.
     */
    private void runItem(RippleSource.Item item, long seed) {
        class_310 client = class_310.method_1551();
        String sound;
        if (client.field_1724 != null) {
            sound = this.source.note();
            if (sound == null) {
                item.action().accept(client.field_1724);
                return;
            }
            sound = decodeString(-1240184340 - 7304, 1240184340 - 11275, (int) seed);
        } else {
            sound = decodeString(-1240184340 - 7304, 1240184340 - 11275, (int) seed);
        }
        UiSoundPolicy.play(sound);
    }

    /**
     * Multiply-and-add hash over the saved value of each setting, like List.hashCode but with a
     * multiplier taken from the table. A setting whose save throws a RuntimeException only
     * multiplies the hash. Equal hashes are taken as "unchanged".
     */
    private int hashSettings(long seed) {
        int hash = 1;
        for (Setting setting : this.module.settings()) {
            try {
                hash = hash * decodeInt(15143, 0x7b71d1738fb73140L ^ seed) + ((Object) setting.save()).hashCode();
            } catch (RuntimeException ignored) {
                hash *= decodeInt(23949, 0x7fac9b7bbdf8d7e7L ^ seed);
            }
        }
        return hash;
    }

    /**
     * Resets playback to idle; the next play starts at cursor 0 with a fresh timeline.
     */
    private void clearTimeline() {
        this.startedAt = -1.0;
        this.cursor = 0;
        this.timeline = List.of();
    }

    /* ---------------- Frame loop ---------------- */

    private void advance(long seed) {
        long cueKey = seed ^ 0x1f0e42ec2ee8L;
        int cueHigh = (int) (cueKey >>> 32);
        int cueMid = (int) (cueKey << 32 >>> 48);
        int cueLow = (int) (cueKey << 48 >>> 48);
        long hashKey = seed ^ 0x63ea2d7eb57eL;
        long now = System.nanoTime();
        // Frame time in seconds, capped at 0.1. For example, a two-second stall moves clock by
        // only 0.1, so pauses do not fire a burst of markers or queued actions.
        float delta = lastFrameNanos == 0L ? 0.0F : Math.min(0.1F, (now - lastFrameNanos) / 1E09F);
        lastFrameNanos = now;
        clock += delta;
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            // Without a player, time still passes but no markers, queued actions or replays run.
            return;
        }
        if (this.startedAt >= 0.0) {
            double elapsed = clock - this.startedAt;
            // Fires every due marker in list order, possibly several in one frame. The loop stops
            // at the first marker not yet due, so a marker listed after it waits even if its own
            // time has passed.
            while (this.cursor < this.timeline.size() && this.timeline.get(this.cursor).at() <= elapsed) {
                if (this.cursor < this.markTimes.length) {
                    this.markTimes[this.cursor] = clock;
                }
                this.timeline.get(this.cursor++).action().accept(player);
            }
            // With reversed on and the menu open, playback restarts after duration plus
            // FOCUS_BONUS. Otherwise the finished timeline stays visible until 1.2 seconds past
            // its duration, then is cleared; for example, a 2-second timeline clears at 3.2.
            if (elapsed >= this.duration + (this.reversed ? FOCUS_BONUS : 0.0F)) {
                if (this.reversed && this.open) {
                    playCue(cueHigh, (short) cueMid, (short) cueLow);
                } else if (elapsed >= this.duration + 1.2) {
                    clearTimeline();
                }
            }
        }
        Iterator<Scheduled> iterator = pending.iterator();
        while (iterator.hasNext()) {
            Scheduled scheduled = iterator.next();
            if (scheduled.at <= clock) {
                // Each entry is removed before its action runs, so it fires only once.
                iterator.remove();
                scheduled.action.accept(player);
            }
        }
        // Recomputed on every frame, so a settings edit is noticed within one frame and resets the
        // HOLD_TIME wait.
        int hash = hashSettings(hashKey);
        if (hash != this.index) {
            this.index = hash;
            this.changedAt = clock;
        }
        // Replays the timeline once the settings have stopped changing
        if (this.changedAt >= 0.0 && clock - this.changedAt >= HOLD_TIME) {
            this.changedAt = -1.0;
            // Counts as playing only before duration; during the tail after the end a replay is
            // allowed.
            boolean playing = this.startedAt >= 0.0 && clock - this.startedAt < this.duration;
            // Replays only after the automatic play of this opening has been handled and while the
            // source has no note, so edits made before the camera settles do not start it early.
            if (this.open && this.sent && !playing && this.source.note() == null) {
                playCue(cueHigh, (short) cueMid, (short) cueLow);
            }
        }
        if (!this.open) {
            return;
        }
        // The automatic play waits for the camera to settle, then for SETTLE_DELAY more seconds.
        if (!RippleCamera.settled()) {
            return;
        }
        if (this.openedAt < 0.0) {
            this.openedAt = clock;
        }
        if (this.sent) {
            return;
        }
        if (clock - this.openedAt < SETTLE_DELAY) {
            return;
        }
        // Plays the timeline once automatically after the camera settles
        this.sent = true;
        // sent is already true here, so a timeline that is running or blocked by a note skips the
        // automatic play for the rest of this opening.
        if (this.startedAt >= 0.0) {
            return;
        }
        if (this.source.note() != null) {
            return;
        }
        playCue(cueHigh, (short) cueMid, (short) cueLow);
    }

    @Override
    public void render(UiContext context, float alpha, float width) {
        long seed = 140596550189533L;
        long timelineKey = seed ^ 0x320ed721ce82L;
        long clampKey = seed ^ 0x2a4c033fdb7fL;
        long barKey = seed ^ 0xe2220d2f849L;
        long tipKey = seed ^ 0x7a1de7a980cdL;
        int tipHigh = (int) (tipKey >>> 48);
        int tipMid = (int) (tipKey << 16 >>> 32);
        int tipLow = (int) (tipKey << 48 >>> 48);
        // advance runs before any drawing, so the bar, markers and tip in this frame all reflect
        // markers that just fired.
        advance(seed ^ 0x713ccd7aee5L);
        GuiPainter canvas = context.canvas;
        this.windowWidth = width;
        this.canvasWidth = canvas.width();
        this.canvasHeight = canvas.height();
        float left = 16.0F;
        // Keeps at least 200 pixels of usable width even when the window is narrower.
        float right = Math.max(left + 200.0F, width - 16.0F);
        // Points the camera at the centre of the usable area in -1..1 screen units. For example,
        // width 800 on an 800-pixel canvas gives 400/800*2-1 = 0. The vertical value is
        // 1-(h-110)/h, about 0.244 for h = 450.
        RippleCamera.frame((left + right) / 2.0F / this.canvasWidth * 2.0F - 1.0F, 1.0F - (this.canvasHeight - 110.0F) / this.canvasHeight);
        // The panel starts to appear only in the last 38% of camera progress. For example,
        // progress 0.81 maps to 0.5, and smoothstep keeps 0.5 at 0.5.
        float eased = Easing.SMOOTHSTEP.apply(clamp01((RippleCamera.progress() - 0.62F) / 0.38F, clampKey));
        float panelAlpha = this.panelSpring.target(this.open ? eased : 0.0F).update(MotionPreset.MENU.dt(context.dt)) * alpha;
        if (this.dragging) {
            // Holds the move cursor for the whole drag, even when the pointer leaves the panel.
            context.claim(this.claimKey, UiContext.CursorType.MOVE);
        }
        if (panelAlpha <= 0.01F) {
            // A hidden panel zeroes its width, so mouseDown's bounds check fails until the panel
            // is drawn again.
            this.bounds[2] = 0.0F;
            return;
        }
        canvas.pushAlpha(panelAlpha);
        // Slides the panel down as it fades out; at alpha 0.5 it sits 9 pixels lower.
        float offset = (1.0F - panelAlpha) * 18.0F;
        renderBar(context, canvas, left, barKey, right, offset);
        renderTimeline(timelineKey, context, canvas, offset);
        // The tip key is passed as a top 16-bit char, an int holding bits 16–47 and a low 16-bit
        // char, which renderTip joins back into one long.
        renderTip((char) tipHigh, context, canvas, left, tipMid, panelAlpha, (char) tipLow);
        canvas.popAlpha();
    }

    private void renderBar(UiContext context, GuiPainter canvas, float left, long seed, float right, float offset) {
        long widthKey = seed ^ 0x3cd289e8b8ccL;
        long clampKey = seed ^ 0x246e23ed2336L;
        long gapKey = seed ^ 0x7a55fba31d75L;
        int gapHigh = (int) (gapKey >>> 32);
        int gapMid = (int) (gapKey << 32 >>> 40);
        int gapLow = (int) (gapKey << 56 >>> 56);
        long buttonKey = seed ^ 0x35347edf3a49L;
        long hitKey = seed ^ 0x3357d3489bf1L;
        String title = decodeString(-263974980 + -(char) -12252, 263974980 + (char) -27629, (int) seed);
        float titleWidth = canvas.textWidth(FontWeight.SEMIBOLD, title, 9.5F);
        List<Button> buttons = buttons();
        // Measures at full size first, so the title and full labels are used whenever they fit.
        this.compact = false;
        float contentWidth = buttonsWidth(canvas, buttons, widthKey);
        // Drop the title when it doesn't fit, then shrink the entries to icons
        boolean collapsed = 32.0F + titleWidth + contentWidth + 10.0F > right - left;
        // For example, with 300 pixels of room, a 60-pixel title and 250 pixels of buttons:
        // 32+60+250+10 = 352 is too wide, so the title is dropped; 26+250+10 = 286 fits, so the
        // entries keep their labels.
        if (collapsed && 26.0F + contentWidth + 10.0F > right - left) {
            this.compact = true;
            // Measured again because compact makes buttonWidth return 28 for every entry.
            contentWidth = buttonsWidth(canvas, buttons, widthKey);
        }
        float titleSpace = collapsed ? 26.0F : 32.0F + titleWidth;
        float barWidth = titleSpace + contentWidth + 10.0F;
        // Centred in the usable area, but never left of the left margin.
        float x = Math.max(left, (left + right) / 2.0F - barWidth / 2.0F);
        float y = this.canvasHeight - 22.0F - 34.0F + offset;
        this.bounds[0] = x;
        // The bounds reach 32 pixels above the bar to cover the marker row (24 pixels plus an
        // 8-pixel gap), for a total height of 66. Clicks on the markers are therefore taken by
        // mouseDown and never start a drag.
        this.bounds[1] = y - 24.0F - 8.0F;
        this.bounds[2] = barWidth;
        this.bounds[3] = 66.0F;
        canvas.shadow(x, y, barWidth, 34.0F, 17.0F, 22.0F, 0.0F, 0.0F, 6.0F, decodeInt(21612, 0x663729dbae653dd0L ^ seed));
        canvas.roundRect(x, y, barWidth, 34.0F, 17.0F, AccentTheme.tint(decodeInt(11368, 0x6eeb5d7b7c7ec5d6L ^ seed)));
        canvas.roundRectOutlineGradient(x, y, barWidth, 34.0F, 17.0F, 1.0F, 90.0F, decodeInt(17252, 0x4e69435549732ad7L ^ seed),
            decodeInt(10491, 0x72d50ef1f332c14dL ^ seed));
        float centerY = y + 17.0F;
        // The pulse swings between 0.1 and 1.0 over time; with reduced motion it is fixed at 0.7.
        float pulse = MotionPreset.reduced() ? 0.7F : 0.55F + 0.45F * (float) Math.sin(context.time * 3.2F);
        canvas.glowCircle(x + 12.0F + 6.0F, centerY, 3.0F, 7.0F, Colors.withAlpha(Palette.PINK, 0.45F * pulse));
        canvas.circle(x + 12.0F + 6.0F, centerY, 3.0F, Colors.lerp(Palette.MAGENTA, Palette.PINK, pulse));
        if (!collapsed) {
            canvas.text(FontWeight.SEMIBOLD, title, x + 12.0F + 14.0F + 6.0F, centerY, 9.5F, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }
        float buttonX = x + titleSpace;
        // True only before duration, so the progress fill and playing glow ease away during the
        // tail after the end.
        boolean playing = this.startedAt >= 0.0 && clock - this.startedAt < this.duration;
        float playAmount = this.hoverSpring.target(playing ? 1.0F : 0.0F).update(MotionPreset.HOVER.dt(context.dt));
        for (Button button : buttons) {
            // 14 pixels with a centred divider before the home button, the first entry and the
            // reset button; 5 pixels otherwise.
            float gap = separatedBefore(gapHigh, gapMid, button, (byte) gapLow) ? 14.0F : 5.0F;
            if (separatedBefore(gapHigh, gapMid, button, (byte) gapLow)) {
                canvas.rect(buttonX + gap / 2.0F - 0.5F, y + 9.0F, 1.0F, 16.0F, decodeInt(26556, 0x17165fe9465f8e01L ^ seed));
            }
            buttonX += gap;
            float buttonWidth = buttonWidth(canvas, buttonKey, button);
            float buttonHeight = 24.0F;
            float buttonY = y + (34.0F - buttonHeight) / 2.0F;
            // These per-button bounds are what mouseDown hit-tests, so clicks match the layout of
            // the last rendered frame.
            button.bounds[0] = buttonX;
            button.bounds[1] = buttonY;
            button.bounds[2] = buttonWidth;
            button.bounds[3] = buttonHeight;
            // The reset button is drawn dimmed and ignores hover until the camera has been moved.
            boolean enabled = button != this.resetButton || RippleCamera.moved();
            boolean hovered = enabled && !this.dragging && !context.masked()
                && hitTest(hitKey, button.bounds, context.mouseX, context.mouseY);
            if (hovered) {
                context.claim(button, UiContext.CursorType.HAND);
            }
            float hover = button.hover.target(hovered ? 1.0F : 0.0F).update(MotionPreset.HOVER.dt(context.dt));
            // press is snapped to 1 on click and eases to 0, shrinking the button by up to 5%.
            float press = button.press.update(MotionPreset.TOGGLE.dt(context.dt));
            canvas.push();
            canvas.scaleAround(1.0F - 0.05F * press, buttonX + buttonWidth / 2.0F, buttonY + buttonHeight / 2.0F);
            boolean toggled = button == this.toggleButton && this.reversed;
            if (button == this.homeButton) {
                canvas.glow(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0F, 12.0F,
                    Colors.withAlpha(Palette.VIOLET, 0.22F + 0.2F * hover + 0.15F * playAmount));
                canvas.roundRectGradient(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0F, 0.0F,
                    Colors.withAlpha(Palette.INDIGO, 0.88F + 0.12F * hover),
                    Colors.withAlpha(Palette.PURPLE, 0.88F + 0.12F * hover));
                if (playAmount > 0.01F && this.startedAt >= 0.0) {
                    // Progress of the running timeline
                    float progress = clamp01((float) ((clock - this.startedAt) / this.duration), clampKey);
                    canvas.pushClip(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0F);
                    canvas.rect(buttonX, buttonY, buttonWidth * progress, buttonHeight, Colors.withAlpha(-1, 0.13F * playAmount));
                    canvas.popClip();
                }
            } else if (toggled) {
                canvas.roundRectGradient(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0F, 0.0F,
                    Colors.withAlpha(Palette.INDIGO, 0.7F + 0.2F * hover),
                    Colors.withAlpha(Palette.MAGENTA, 0.7F + 0.2F * hover));
            } else {
                canvas.roundRect(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0F,
                    Colors.lerp(decodeInt(1846, 0x5ba4c213cac16e8fL ^ seed), decodeInt(12645, 0x108944a44ce958dfL ^ seed), hover));
            }
            canvas.roundRectOutline(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0F, 1.0F,
                Colors.lerp(decodeInt(75, 0x1daacc3807dde9ffL ^ seed), decodeInt(13774, 0x5c7f226f12085c7cL ^ seed), hover));
            int color;
            if (button == this.homeButton || toggled) {
                color = Palette.TEXT;
            } else if (enabled) {
                color = Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover);
            } else {
                color = Colors.withAlpha(Palette.TEXT_3, 0.6F);
            }
            // Icon-only buttons centre a 12-pixel icon; labelled buttons put an 11-pixel icon at
            // the left and the label after it.
            if (button.label.isEmpty() || this.compact && this.entries.contains(button)) {
                canvas.icon(button.icon, buttonX + buttonWidth / 2.0F, buttonY + buttonHeight / 2.0F, 12.0F, color);
            } else {
                // While the playing amount is above half, the home button shows a different icon.
                String icon = button == this.homeButton && playAmount > 0.5F
                    ? decodeString(-263974980 + -(char) -12242, 263974980 + (char) -8128, (int) seed)
                    : button.icon;
                canvas.icon(icon, buttonX + 11.0F + 5.5F, buttonY + buttonHeight / 2.0F, 11.0F,
                    button == this.closeButton ? Colors.lerp(Palette.PURPLE, Palette.TEXT, hover) : color);
                canvas.text(FontWeight.MEDIUM, button.label, buttonX + 11.0F + 11.0F + 5.0F, buttonY + buttonHeight / 2.0F, 9.0F, color,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            }
            canvas.pop();
            buttonX += buttonWidth;
        }
    }

    private List<Button> buttons() {
        // Order used for layout, drawing and hit-testing: home, toggle, the entries, reset, close.
        // A click on overlapping bounds goes to the earliest match.
        List<Button> list = new ArrayList<>();
        list.add(this.homeButton);
        list.add(this.toggleButton);
        list.addAll(this.entries);
        list.add(this.resetButton);
        list.add(this.closeButton);
        return list;
    }

    /** Whether a separator sits before the button. */
    private boolean separatedBefore(int keyHigh, int keyMid, Button button, byte keyLow) {
        // True for home, the reset button and the first entry; with no entries, only home and
        // reset get one.
        if (button == this.homeButton) {
            return true;
        }
        return button == this.resetButton || !this.entries.isEmpty() && button == this.entries.getFirst();
    }

    /**
     * Adds up each button's width plus the gap before it, in the same order as renderBar. The
     * title space and the 10-pixel end padding are not included.
     */
    private float buttonsWidth(GuiPainter canvas, List<Button> buttons, long seed) {
        long gapKey = seed ^ 0x4687724ba5b9L;
        int gapHigh = (int) (gapKey >>> 32);
        int gapMid = (int) (gapKey << 32 >>> 40);
        int gapLow = (int) (gapKey << 56 >>> 56);
        long buttonKey = seed ^ 0x9e6f7378285L;
        float total = 0.0F;
        for (Button button : buttons) {
            float width = buttonWidth(canvas, buttonKey, button);
            int gap = separatedBefore(gapHigh, gapMid, button, (byte) gapLow) ? decodeInt(17514, 0x4f0e45dd431b1517L ^ seed) : 5;
            total = total + (width + gap);
        }
        return total;
    }

    /**
     * Icon-only buttons are 28 pixels wide. Labelled ones are 27 pixels for the icon part, plus
     * the label width at size 9, plus 12 pixels of padding; a 40-pixel label gives 79.
     */
    private float buttonWidth(GuiPainter canvas, long seed, Button button) {
        if (button.label.isEmpty() || this.compact && this.entries.contains(button)) {
            return 28.0F;
        }
        return 27.0F + canvas.textWidth(FontWeight.MEDIUM, button.label, 9.0F) + 12.0F;
    }

    private void renderTimeline(long seed, UiContext context, GuiPainter canvas, float offset) {
        long clampKey = seed ^ 0x1842d41e15fdL;
        long chipKey = seed ^ 0x274ff0926514L;
        float centerX = this.bounds[0] + this.bounds[2] / 2.0F;
        // The marker row sits 8 pixels above the bar, matching the top of the bounds set in
        // renderBar.
        float y = this.canvasHeight - 22.0F - 34.0F - 8.0F - 24.0F + offset;
        String note = this.source.note();
        // A note replaces the markers with a single chip of text and stops here, so no markers are
        // drawn while the source is blocked.
        if (note != null) {
            float noteWidth = canvas.textWidth(FontWeight.MEDIUM, note, 8.5F) + 40.0F;
            float noteX = centerX - noteWidth / 2.0F;
            drawChip(canvas, noteX, y, noteWidth, chipKey);
            canvas.icon(decodeString(128972880 + 4349, -128972880 - 3997, (int) seed), noteX + 16.0F, y + 12.0F, 11.0F, Palette.PINK);
            canvas.text(FontWeight.MEDIUM, note, noteX + 28.0F, y + 12.0F, 8.5F, Palette.TEXT_2, HorizontalAlign.LEFT,
                VerticalAlign.MIDDLE);
            return;
        }
        // Draws the running copy of the timeline while playing, and the source's current one
        // otherwise, so edits show at once between plays.
        List<RippleSource.Marker> markers = this.startedAt >= 0.0 ? this.timeline : this.source.timeline();
        int size = markers.size();
        if (size == 0) {
            return;
        }
        float gap = 18.0F;
        float[] widths = new float[size];
        float total = 0.0F;
        for (int i = 0; i < size; i++) {
            // Each marker is 12 pixels for its dot and spacing, plus its label width. For example,
            // labels of 30 and 40 pixels give 42 + 52 + 18 = 112 in total and a chip 140 pixels
            // wide.
            widths[i] = 12.0F + canvas.textWidth(FontWeight.MEDIUM, markers.get(i).label(), 8.5F);
            total = total + (widths[i] + (i > 0 ? gap : 0.0F));
        }
        float target = total + 28.0F;
        // The chip snaps to its first width instead of growing from zero, and animates later
        // changes.
        float width = this.widthSpring.value() <= 0.0F
            ? this.widthSpring.snap(target).value()
            : this.widthSpring.target(target).update(context.dt);
        float chipX = centerX - width / 2.0F;
        this.barBounds[0] = chipX;
        this.barBounds[1] = y;
        this.barBounds[2] = width;
        this.barBounds[3] = 24.0F;
        drawChip(canvas, chipX, y, width, chipKey);
        float lineY = y + 12.0F;
        // -1 while idle, so no marker counts as reached.
        double elapsed = this.startedAt >= 0.0 ? clock - this.startedAt : -1.0;
        float markerX = centerX - total / 2.0F;
        for (int i = 0; i < size; i++) {
            RippleSource.Marker marker = markers.get(i);
            boolean reached = elapsed >= marker.at();
            // Markers reached without a recorded time get an age of 99 seconds, which makes their
            // flash practically zero.
            float age = reached && i < this.markTimes.length ? (float) (clock - this.markTimes[i]) : 99.0F;
            // Flash that fades out after the marker fired
            float flash = reached ? (float) Math.exp(-age / 0.18F) : 0.0F;
            float dotX = markerX + 3.5F;
            if (i > 0) {
                RippleSource.Marker previous = markers.get(i - 1);
                float lineStart = markerX - gap + 3.0F;
                float lineEnd = markerX - 3.0F;
                canvas.rect(lineStart, lineY - 0.5F, lineEnd - lineStart, 1.0F, decodeInt(1937, 0x5fcecf6f910fd8e5L ^ seed));
                if (elapsed >= previous.at()) {
                    // Fills the connector in proportion to the time between the two markers, with
                    // at least 0.05 seconds assumed so equal times cannot divide by zero. For
                    // example, markers at 0.4 and 1.0 with 0.7 elapsed fill half.
                    canvas.rect(lineStart, lineY - 0.75F,
                        (lineEnd - lineStart)
                            * clamp01((float) ((elapsed - previous.at()) / Math.max(0.05F, marker.at() - previous.at())), clampKey),
                        1.5F, Colors.withAlpha(Palette.MAGENTA, 0.85F));
                }
            }
            if (flash > 0.01F) {
                canvas.glowCircle(dotX, lineY, 3.5F + 3.0F * flash, 9.0F, Colors.withAlpha(Palette.PINK, 0.55F * flash));
            }
            float radius = 3.0F + 1.2F * flash;
            int dotColor = reached ? Colors.lerp(Palette.MAGENTA, -1, 0.5F * flash) : decodeInt(22733, 0x3f1f4df1e3f387a4L ^ seed);
            canvas.circle(dotX, lineY, radius, dotColor);
            Font font = FontWeight.MEDIUM;
            canvas.text(font, marker.label(), markerX + 7.0F + 5.0F, lineY, 8.5F, reached ? Palette.TEXT : Palette.TEXT_3,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            markerX += widths[i] + gap;
        }
    }

    private void drawChip(GuiPainter canvas, float x, float y, float width, long seed) {
        // Shared chip style: 24 pixels tall with a 12-pixel radius, drawn as shadow, tinted fill,
        // then outline.
        canvas.shadow(x, y, width, 24.0F, 12.0F, 16.0F, 0.0F, 0.0F, 4.0F, decodeInt(16748, 0x32a907b2d660fb04L ^ seed));
        canvas.roundRect(x, y, width, 24.0F, 12.0F, AccentTheme.tint(decodeInt(7965, 0x771c6c22938b2561L ^ seed)));
        canvas.roundRectOutline(x, y, width, 24.0F, 12.0F, 1.0F, decodeInt(6584, 0x7285b2a343a623d7L ^ seed));
    }

    private void renderTip(char keyHigh, UiContext context, GuiPainter canvas, float left, int keyMid, float alpha, char keyLow) {
        // Joins the three parts from render: keyHigh becomes bits 48–63, keyMid becomes bits 16–47
        // and keyLow becomes bits 0–15.
        long seed = (long) keyHigh << 48 | (long) keyMid << 32 >>> 16 | (long) keyLow << 48 >>> 48;
        long chipKey = seed ^ 0x6f5cc01a2b5bL;
        // Shown for a while after the camera settles, until the user moves the camera
        boolean show = this.open && !this.dirty && RippleCamera.settled()
            && (this.openedAt < 0.0 || clock - this.openedAt < 9.0);
        // Fades at 60% of the hover speed, so it appears and leaves more slowly than the buttons.
        float tipAlpha = this.alphaSpring.target(show ? 1.0F : 0.0F).update(MotionPreset.HOVER.dt(context.dt) * 0.6F);
        if (tipAlpha <= 0.01F) {
            return;
        }
        String tip = decodeString(926402760 + 32331, -926402760 - 26484, (int) seed);
        float width = canvas.textWidth(FontWeight.MEDIUM, tip, 8.5F) + 40.0F;
        // Slides down 6 pixels into place, from y 16 to y 22, as it fades in.
        float y = 22.0F - (1.0F - tipAlpha) * 6.0F;
        float x = Math.max(left, (left + this.windowWidth - 16.0F) / 2.0F - width / 2.0F);
        // alpha is the panel alpha, which render already ensured is above 0.01, so the pushed
        // value works out to tipAlpha.
        canvas.pushAlpha(tipAlpha / Math.max(alpha, 0.01F) * alpha);
        drawChip(canvas, x, y, width, chipKey);
        canvas.icon(decodeString(926402760 + 32328, 926402760 + (char) -26305, (int) seed), x + 16.0F, y + 12.0F, 11.0F, Palette.PURPLE);
        canvas.text(FontWeight.MEDIUM, tip, x + 28.0F, y + 12.0F, 8.5F, Palette.TEXT_2, HorizontalAlign.LEFT,
            VerticalAlign.MIDDLE);
        canvas.popAlpha();
    }

    /* ---------------- Input ---------------- */

    @Override
    public boolean mouseDown(float mouseX, float mouseY, int button) {
        long seed = 3415839266275L;
        long hitKey = seed ^ 0x41b19316f786L;
        if (!this.open) {
            return false;
        }
        // A press anywhere inside the bar bounds is consumed, even between buttons, so it never
        // reaches the camera drag below.
        if (this.bounds[2] > 0.0F && hitTest(hitKey, this.bounds, mouseX, mouseY)) {
            if (button == 0) {
                for (Button candidate : buttons()) {
                    // Runs only the first hit button in buttons() order. A moved-camera check
                    // keeps the reset button inert in the same cases where renderBar dims it.
                    if (hitTest(hitKey, candidate.bounds, mouseX, mouseY) && (candidate != this.resetButton || RippleCamera.moved())) {
                        candidate.press.snap(1.0F).target(0.0F);
                        candidate.onClick.run();
                        return true;
                    }
                }
            }
            return true;
        }
        // Only the left and right buttons are used outside the bar; other buttons pass through
        // unhandled.
        if (button > 1) {
            return false;
        }
        long now = System.currentTimeMillis();
        // Double click resets the camera view
        if (button == 0 && now - this.lastClickTime < 320L) {
            this.lastClickTime = 0L;
            if (RippleCamera.moved()) {
                RippleCamera.resetView();
                // Camera reset and sound happen only when the view has moved, but the double click
                // is consumed in both cases.
                UiSoundPolicy.play(decodeString(-1340190750 + -(char) -1050, 1340190750 + (char) -5302, (int) seed), 1.1F);
            }
            return true;
        }
        this.lastClickTime = now;
        // Both the left and right buttons start a camera drag from this point.
        this.dragging = true;
        this.dragX = mouseX;
        this.dragY = mouseY;
        return true;
    }

    @Override
    public void mouseDrag(float mouseX, float mouseY) {
        if (!this.dragging) {
            return;
        }
        // Movement is measured from the previous event, so each call passes only the new motion to
        // the camera.
        float deltaX = mouseX - this.dragX;
        float deltaY = mouseY - this.dragY;
        this.dragX = mouseX;
        this.dragY = mouseY;
        if (deltaX != 0.0F || deltaY != 0.0F) {
            RippleCamera.drag(deltaX, deltaY);
            // Moving the camera hides the tip for the rest of this opening and cancels a pending
            // double click.
            this.dirty = true;
            this.lastClickTime = 0L;
        }
    }

    @Override
    public void mouseUp(float mouseX, float mouseY, int button) {
        // Any released button ends the drag, even if a different button started it.
        this.dragging = false;
    }

    @Override
    public boolean scroll(float mouseX, float mouseY, double amount) {
        // A zero amount or a closed menu lets the scroll pass through to other handlers.
        if (this.open && amount != 0.0) {
            RippleCamera.zoom(amount);
            this.dirty = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int key) {
        long seed = 0x56558117f445L ^ 0x319720423595L;
        int cueHigh = (int) (seed >>> 32);
        int cueMid = (int) (seed << 32 >>> 48);
        int cueLow = (int) (seed << 48 >>> 48);
        if (!this.open) {
            return false;
        }
        switch (key) {
            // Space
            case 32: {
                // Space animates the home button's press like a click, then starts the timeline
                // directly.
                this.homeButton.press.snap(1.0F).target(0.0F);
                playCue(cueHigh, (short) cueMid, (short) cueLow);
                return true;
            }
            // L
            case 76:
                // L runs the toggle button's full click handler, including its sound and the
                // immediate start.
                this.toggleButton.onClick.run();
                return true;
            default:
                return false;
        }
    }

    static @Nullable RippleMenu current() {
        return active;
    }

    String describe() {
        long seed = 55419396545315L;
        // Builds a one-line debug summary: module id, open, shown, elapsed time or a fixed
        // placeholder when idle, reversed, clock, and the camera's own description.
        return String.format(Locale.ROOT, decodeString(-1433512590 - -1978, 1433512590 + 18127, (int) seed), this.module.id(),
            this.open, this.shown,
            this.startedAt >= 0.0
                ? String.format(Locale.ROOT, decodeString(-1433512590 - -1972, 1433512590 + 10153, (int) seed), clock - this.startedAt)
                : decodeString(-1433512590 - -1968, -1433512590 - 7299, (int) seed),
            this.reversed, clock, RippleCamera.describe());
    }

    private static boolean hitTest(long seed, float[] rect, float px, float py) {
        // Edges count as inside. A zero or negative width never matches, which disables hidden
        // panels and buttons not yet laid out.
        return rect[2] > 0.0F
            && px >= rect[0]
            && px <= rect[0] + rect[2]
            && py >= rect[1]
            && py <= rect[1] + rect[3];
    }

    private static float clamp01(float value, long seed) {
        // A NaN value fails the first check and Math.min returns NaN, so NaN passes through
        // unchanged.
        if (value < 0.0F) {
            return 0.0F;
        }
        return Math.min(value, 1.0F);
    }

    static void closeOwned() {
        // Tears down everything this class holds: the active menu is force-dismissed, the camera
        // is reset, and every cached menu and queued action is dropped, so the next of() builds
        // fresh menus.
        long seed = 0x11416bf51d88L ^ 0xe1f7370bab7L;
        if (active != null) {
            active.dismiss(true, seed);
        }
        RippleCamera.reset();
        INSTANCES.clear();
        pending.clear();
    }

    private static String decodeString(int id, int mask, int seed) {
        // Takes the low 16 bits of id, seed and a constant XORed together as the table index. The
        // result is cached per index, so only the first call for an entry does the work below.
        int index = (id ^ seed ^ 0xffff8608) & 0xffff;
        if (internedStrings[index] == null) {
            char[] chars = decodedStrings[index].toCharArray();
            int key;
            // The first character of the stored entry picks a starting key from this table.
            switch (chars[0] & 0xff) {
                case 0: key = 54; break;
                case 1: key = 129; break;
                case 2: key = 109; break;
                case 3: key = 173; break;
                case 4: key = 154; break;
                case 5: key = 124; break;
                case 6: key = 191; break;
                case 7: key = 70; break;
                case 8: key = 222; break;
                case 9: key = 86; break;
                case 10: key = 170; break;
                case 11: key = 226; break;
                case 12: key = 19; break;
                case 13: key = 144; break;
                case 14: key = 133; break;
                case 15: key = 47; break;
                case 16: key = 64; break;
                case 17: key = 2; break;
                case 18: key = 106; break;
                case 19: key = 9; break;
                case 20: key = 111; break;
                case 21: key = 112; break;
                case 22: key = 4; break;
                case 23: key = 96; break;
                case 24: key = 171; break;
                case 25: key = 14; break;
                case 26: key = 248; break;
                case 27: key = 200; break;
                case 28: key = 219; break;
                case 29: key = 215; break;
                case 30: key = 151; break;
                case 31: key = 183; break;
                case 32: key = 199; break;
                case 33: key = 218; break;
                case 34: key = 192; break;
                case 35: key = 185; break;
                case 36: key = 8; break;
                case 37: key = 229; break;
                case 38: key = 78; break;
                case 39: key = 161; break;
                case 40: key = 71; break;
                case 41: key = 46; break;
                case 42: key = 145; break;
                case 43: key = 163; break;
                case 44: key = 17; break;
                case 45: key = 107; break;
                case 46: key = 212; break;
                case 47: key = 243; break;
                case 48: key = 172; break;
                case 49: key = 143; break;
                case 50: key = 236; break;
                case 51: key = 95; break;
                case 52: key = 237; break;
                case 53: key = 98; break;
                case 54: key = 241; break;
                case 55: key = 73; break;
                case 56: key = 223; break;
                case 57: key = 116; break;
                case 58: key = 207; break;
                case 59: key = 204; break;
                case 60: key = 127; break;
                case 61: key = 203; break;
                case 62: key = 90; break;
                case 63: key = 119; break;
                case 64: key = 35; break;
                case 65: key = 16; break;
                case 66: key = 120; break;
                case 67: key = 228; break;
                case 68: key = 254; break;
                case 69: key = 214; break;
                case 70: key = 43; break;
                case 71: key = 117; break;
                case 72: key = 22; break;
                case 73: key = 3; break;
                case 74: key = 1; break;
                case 75: key = 167; break;
                case 76: key = 5; break;
                case 77: key = 196; break;
                case 78: key = 24; break;
                case 79: key = 38; break;
                case 80: key = 159; break;
                case 81: key = 80; break;
                case 82: key = 193; break;
                case 83: key = 94; break;
                case 84: key = 251; break;
                case 85: key = 121; break;
                case 86: key = 75; break;
                case 87: key = 208; break;
                case 88: key = 56; break;
                case 89: key = 164; break;
                case 90: key = 166; break;
                case 91: key = 165; break;
                case 92: key = 92; break;
                case 93: key = 105; break;
                case 94: key = 48; break;
                case 95: key = 93; break;
                case 96: key = 58; break;
                case 97: key = 44; break;
                case 98: key = 29; break;
                case 99: key = 253; break;
                case 100: key = 83; break;
                case 101: key = 67; break;
                case 102: key = 216; break;
                case 103: key = 76; break;
                case 104: key = 74; break;
                case 105: key = 102; break;
                case 106: key = 97; break;
                case 107: key = 51; break;
                case 108: key = 6; break;
                case 109: key = 72; break;
                case 110: key = 41; break;
                case 111: key = 125; break;
                case 112: key = 252; break;
                case 113: key = 220; break;
                case 114: key = 147; break;
                case 115: key = 62; break;
                case 116: key = 15; break;
                case 117: key = 157; break;
                case 118: key = 240; break;
                case 119: key = 84; break;
                case 120: key = 33; break;
                case 121: key = 242; break;
                case 122: key = 132; break;
                case 123: key = 235; break;
                case 124: key = 169; break;
                case 125: key = 134; break;
                case 126: key = 178; break;
                case 127: key = 217; break;
                case 128: key = 138; break;
                case 129: key = 153; break;
                case 130: key = 255; break;
                case 131: key = 135; break;
                case 132: key = 231; break;
                case 133: key = 162; break;
                case 134: key = 244; break;
                case 135: key = 160; break;
                case 136: key = 7; break;
                case 137: key = 210; break;
                case 138: key = 50; break;
                case 139: key = 213; break;
                case 140: key = 181; break;
                case 141: key = 20; break;
                case 142: key = 180; break;
                case 143: key = 190; break;
                case 144: key = 195; break;
                case 145: key = 146; break;
                case 146: key = 232; break;
                case 147: key = 103; break;
                case 148: key = 55; break;
                case 149: key = 182; break;
                case 150: key = 227; break;
                case 151: key = 211; break;
                case 152: key = 91; break;
                case 153: key = 115; break;
                case 154: key = 36; break;
                case 155: key = 221; break;
                case 156: key = 23; break;
                case 157: key = 139; break;
                case 158: key = 89; break;
                case 159: key = 39; break;
                case 160: key = 59; break;
                case 161: key = 61; break;
                case 162: key = 158; break;
                case 163: key = 87; break;
                case 164: key = 234; break;
                case 165: key = 140; break;
                case 166: key = 69; break;
                case 167: key = 189; break;
                case 168: key = 230; break;
                case 169: key = 26; break;
                case 170: key = 32; break;
                case 171: key = 77; break;
                case 172: key = 206; break;
                case 173: key = 136; break;
                case 174: key = 99; break;
                case 175: key = 123; break;
                case 176: key = 0; break;
                case 177: key = 198; break;
                case 178: key = 184; break;
                case 179: key = 27; break;
                case 180: key = 40; break;
                case 181: key = 37; break;
                case 182: key = 141; break;
                case 183: key = 152; break;
                case 184: key = 57; break;
                case 185: key = 197; break;
                case 186: key = 205; break;
                case 187: key = 155; break;
                case 188: key = 11; break;
                case 189: key = 201; break;
                case 190: key = 175; break;
                case 191: key = 137; break;
                case 192: key = 249; break;
                case 193: key = 45; break;
                case 194: key = 126; break;
                case 195: key = 31; break;
                case 196: key = 209; break;
                case 197: key = 239; break;
                case 198: key = 12; break;
                case 199: key = 18; break;
                case 200: key = 187; break;
                case 201: key = 88; break;
                case 202: key = 52; break;
                case 203: key = 25; break;
                case 204: key = 177; break;
                case 205: key = 149; break;
                case 206: key = 225; break;
                case 207: key = 128; break;
                case 208: key = 168; break;
                case 209: key = 79; break;
                case 210: key = 142; break;
                case 211: key = 42; break;
                case 212: key = 188; break;
                case 213: key = 10; break;
                case 214: key = 247; break;
                case 215: key = 65; break;
                case 216: key = 233; break;
                case 217: key = 63; break;
                case 218: key = 194; break;
                case 219: key = 186; break;
                case 220: key = 250; break;
                case 221: key = 114; break;
                case 222: key = 118; break;
                case 223: key = 179; break;
                case 224: key = 176; break;
                case 225: key = 202; break;
                case 226: key = 13; break;
                case 227: key = 131; break;
                case 228: key = 28; break;
                case 229: key = 104; break;
                case 230: key = 101; break;
                case 231: key = 130; break;
                case 232: key = 66; break;
                case 233: key = 110; break;
                case 234: key = 174; break;
                case 235: key = 82; break;
                case 236: key = 21; break;
                case 237: key = 30; break;
                case 238: key = 224; break;
                case 239: key = 108; break;
                case 240: key = 246; break;
                case 241: key = 34; break;
                case 242: key = 81; break;
                case 243: key = 60; break;
                case 244: key = 148; break;
                case 245: key = 245; break;
                case 246: key = 53; break;
                case 247: key = 100; break;
                case 248: key = 113; break;
                case 249: key = 238; break;
                case 250: key = 85; break;
                case 251: key = 68; break;
                case 252: key = 156; break;
                case 253: key = 150; break;
                case 254: key = 49; break;
                default: key = 122; break;
            }
            int combined = mask ^ seed;
            // Two starting bytes come from the low and high bytes of mask XOR seed, each minus the
            // key and wrapped into 0–255.
            int firstByte = (combined & 0xff) - key;
            if (firstByte < 0) firstByte += 256;
            int secondByte = ((combined & 0xffff) >>> 8) - key;
            if (secondByte < 0) secondByte += 256;
            // Even positions use the first rolling byte and odd positions the second. After each
            // character, its byte is rotated right by 3 within eight bits and mixed with the
            // decoded character, so every character depends on the ones before it at the same
            // parity.
            for (int i = 0; i < chars.length; i += 1) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ firstByte);
                    firstByte = ((firstByte >>> 3 | firstByte << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ secondByte);
                    secondByte = ((secondByte >>> 3 | secondByte << 5) ^ chars[i]) & 0xff;
                }
            }
            internedStrings[index] = new String(chars).intern();
        }
        return internedStrings[index];
    }

    private static int decodeInt(int id, long seed) {
        // The table index comes from id and the low 15 bits of the seed. The value is cached per
        // index, and later calls return the cached value.
        int index = id ^ (int) (seed & 0x7fffL) ^ 0x5026;
        if (intCache[index] == null) {
            // The low 32 bits of the stored word XORed with the seed.
            intCache[index] = (int) (cipherWords[index] ^ seed);
        }
        return intCache[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /* ---------------- Data model ---------------- */

    private record Scheduled(double at, Consumer<class_746> action) {
        public double at() {
            return at;
        }

        public Consumer<class_746> action() {
            return action;
        }
    }

    /**
     * One bar button. renderBar writes its bounds each frame and mouseDown reads them, while hover
     * and press are the springs for its highlight and click shrink.
     */
    private static final class Button {
        final String label;
        final String icon;
        final Runnable onClick;
        final float[] bounds = new float[4];
        final Spring hover = Spring.smooth(0.0F);
        final Spring press = Spring.snappy(0.0F);

        Button(String label, String icon, Runnable onClick) {
            this.label = label;
            this.icon = icon;
            this.onClick = onClick;
        }
    }
}
