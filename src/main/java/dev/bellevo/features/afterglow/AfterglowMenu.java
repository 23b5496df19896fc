/*
 * Runs a per-module overlay panel that replays a module's preview cues, shown as a pill of buttons
 * with a row of cues above it. Menus are cached one per module and made through of(). One static
 * active menu and one shared clock connect everything. render calls advanceTimeline, which moves
 * the clock, fires cues and scheduled callbacks on the player, and starts replays after the view
 * settles or the settings change. It then lays out and draws the panel, the cue row and a hint.
 * Mouse drags, scrolling and double-clicks go to Afterglow's view. tick hides the menu once it is
 * closed and Afterglow has finished.
 */
package dev.bellevo.features.afterglow;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.gui.cards.OverlayPanel;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.ModulePages;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.module.setting.Setting;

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
 * Instances come only from of(), so each module object has at most one menu. The static fields are
 * shared by every menu, and at most one menu is active at a time.
 */
public final class AfterglowMenu implements OverlayPanel {
    private static final float PILL_HEIGHT = 34.0f;
    private static final float BUTTON_HEIGHT = 24.0f;
    private static final long hashSeed;
    /**
     * Extra seconds a pinned replay waits after its duration before it restarts. For example, with
     * a duration of 2.0 a pinned, open menu restarts at an elapsed time of 2.9.
     */
    private static final float EXTRA_REACH = 0.9f;
    /**
     * Seconds of settled view, counted from the first settled frame while open, before autoClosing
     * is set and the first automatic replay starts.
     */
    private static final float SETTLE_THRESHOLD = 0.25f;
    /**
     * Debounce for settings edits. Because every new change restamps changedAt, the replay fires
     * only once the settings have stayed the same for this many seconds of clock.
     */
    private static final float HOVER_DELAY = 0.55f;
    /**
     * Keyed by identity, not equals, so two equal modules still get separate menus. closeOwned is
     * the only method that clears it.
     */
    private static final Map<FabricModule, AfterglowMenu> INSTANCES = new IdentityHashMap<>();
    /**
     * The menu currently claiming the screen. setOpen(true) force-closes any other active menu
     * before taking this slot.
     */
    private static @Nullable AfterglowMenu active;
    /**
     * Callbacks queued by later() for all menus. They run in advanceTimeline and are dropped
     * whenever a menu closes or closeOwned runs.
     */
    private static final List<ScheduledAction> scheduled = new ArrayList<>();
    /**
     * Seconds of render time, advanced only inside advanceTimeline. It therefore stands still
     * while no menu renders, and every delay measured against it counts rendered time only.
     */
    private static double clock;
    /**
     * Zero until the first frame, so the first delta computed is 0 rather than the time since JVM
     * start.
     */
    private static long lastFrameNanos;

    private final FabricModule module;
    private final ReplaySource store;
    private boolean open;
    private boolean visible;
    private boolean closeRequested;
    private boolean autoClosing;
    /**
     * Clock time of the first settled frame after opening. -1 means not yet stamped. It drives
     * both the auto-replay delay and the hint's 9-second window.
     */
    private double lastAction = -1.0;
    /**
     * Last value from computeSettingsHash. advanceTimeline compares each frame's hash against it
     * to detect edits.
     */
    private int settingsHash;
    /**
     * Clock time of the most recent detected settings change, or -1 when no replay is pending for
     * one.
     */
    private double changedAt = -1.0;
    /**
     * Cues of the run in progress, copied from the store when playback starts. The list is empty
     * while idle.
     */
    private List<ReplaySource.Cue> timeline = List.of();
    /**
     * Clock time the current run started. Any negative value means nothing is playing, and several
     * methods test this with >= 0.
     */
    private double startTime = -1.0;
    /**
     * Run length in seconds, at least 0.5, taken from the store at start.
     */
    private float duration = 1.0f;
    /**
     * Position of the next cue to fire in timeline. It only moves forward within a run.
     */
    private int index;
    /**
     * Clock time at which each cue index last fired, used for the flash in renderTimeline. Cues at
     * indexes past its length still fire but never flash.
     */
    private final double[] hitTimes;
    private boolean pinned;
    private final MenuButton playButton;
    private final MenuButton pinButton;
    private final MenuButton resetButton;
    private MenuButton closeButton;
    private final List<MenuButton> sourceButtons = new ArrayList<>();
    /**
     * Panel x, y, width and height, covering the pill and the cue row above it. A width of 0 means
     * hidden, and hitTest then rejects every point.
     */
    private final float[] panelBounds = new float[4];
    /**
     * Bounds of the cue row pill as last drawn, in the same x, y, width, height order.
     */
    private final float[] entryBounds = new float[4];
    /**
     * Set during layout when even the title-less pill does not fit. It makes shortcut buttons
     * icon-only at 28 pixels wide.
     */
    private boolean compact;

    private final Spring openAnim = Spring.smooth(0.0f);
    /**
     * Animates the cue row pill's width toward its measured target.
     */
    private final Spring scrubAnim = new Spring(0.0f, 420.0f, 41.0f);
    private final Spring hintAnim = Spring.smooth(0.0f);
    /**
     * Rises toward 1 while a run is within its duration. It drives the play button's glow,
     * progress fill and icon swap.
     */
    private final Spring timelineAnim = Spring.smooth(0.0f);

    private float availableWidth;
    private float screenWidth;
    private float screenHeight;
    /**
     * True between a mouse press outside the panel and mouseUp. Moves are forwarded to
     * Afterglow.drag only while this is set.
     */
    private boolean dragging;
    private float dragStartX;
    private float dragStartY;
    /**
     * Time of the last press outside the panel, in milliseconds, used to detect double-clicks. 0
     * means none is pending.
     */
    private long lastClickTime;
    /**
     * Set by any drag or zoom. It hides the hint until the menu opens again.
     */
    private boolean dirty;
    /**
     * Identity object used to claim the move cursor while dragging, kept separate from the
     * per-button claims.
     */
    private final Object claimToken = new Object();
    public static boolean guard;
    private static final String[] encryptedStrings;
    private static final String[] stringCache;
    private static final long[] keys;
    private static final Integer[] intCache;

    // Decodes the string table and the constant table used by decodeString and decodeInt.
    static {
        try {
            // Sized for exactly 27 entries. More chunks would overflow the array, and fewer leave
            // null slots.
            String[] decoded = new String[27];
            int count = 0;
            String blob = "";
            int blobLength = "".length();
            // The first chunk has a fixed length. Each later chunk's length comes from the
            // character that follows the previous chunk.
            int chunkLength = 4;
            int pos = -1;
            boolean lastBlob = false;
            while (true) {
                pos++;
                // pos starts at -1 and is incremented first, so the first chunk begins at index 0
                // and each later one begins just after its length character.
                char[] chars = blob.substring(pos, pos + chunkLength).toCharArray();
                for (int k = 0; k < chars.length; k++) {
                    // Each character is XORed with one of seven masks, chosen by its position
                    // within the chunk modulo 7.
                    int mask = switch (k % 7) {
                        case 0 -> 28;
                        case 1 -> 97;
                        case 2 -> 14;
                        case 3 -> 69;
                        case 4 -> 15;
                        case 5 -> 35;
                        default -> 72;
                    };
                    chars[k] = (char) (chars[k] ^ mask);
                }
                decoded[count++] = new String(chars).intern();
                // Moves past the chunk. If text remains, the character there is the next chunk's
                // length and pos is left on it, so the pre-increment steps over it.
                if ((pos += chunkLength) < blobLength) {
                    chunkLength = blob.charAt(pos);
                    continue;
                }
                // Two blobs are processed in turn. lastBlob marks that the second one is being
                // read, so its end stops the loop.
                if (lastBlob) {
                    break;
                }
                blob = "";
                blobLength = "".length();
                chunkLength = 4;
                pos = -1;
                lastBlob = true;
            }
            encryptedStrings = decoded;
            stringCache = new String[27];
            long xorKey = 106775208560187L;
            long[] values = new long[18];
            int valueCount = 0;
            String data = "";
            int dataLength = "".length();
            int offset = 0;
            boolean lastData = false;
            while (true) {
                // Reads eight characters at a time as bytes and packs them big-endian into one
                // long.
                byte[] bytes = data.substring(offset, offset + 8).getBytes("");
                offset += 8;
                long raw = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                // Each packed long is XORed with xorKey before it is stored. decodeInt later XORs
                // it again with the caller's key and keeps the low 32 bits.
                values[valueCount++] = raw ^ xorKey;
                if (offset < dataLength) {
                    continue;
                }
                // As with the strings, a second data block is read after the first, and its end
                // stops the loop.
                if (lastData) {
                    break;
                }
                data = "";
                dataLength = "".length();
                offset = 0;
                lastData = true;
            }
            keys = values;
            intCache = new Integer[18];
            hashSeed = 0x611c8a60877bL ^ xorKey;
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged, so the class fails to initialize
            // instead of running with partial tables.
            throw rethrow(thrown);
        }
    }

    /**
     * Each j-derived key is passed to the method that a button's action calls. The source buttons
     * follow the shortcut order of the replay source, and the store supplies the cue timeline and
     * note that gate playback.
     */
    private AfterglowMenu(FabricModule module, long j, ReplaySource replaySource) {
        long j2 = j ^ 0x7083119e5ceeL;
        long j3 = j ^ 0x4232d5801571L;
        long j4 = j ^ 0x750373e23d33L;
        long j5 = j ^ 0x69b43c53523bL;
        long j6 = j ^ 0x6bcafbbab4d9L;
        // The array length is read from the constant table, which caps how many cue indexes can
        // record a fire time.
        this.hitTimes = new double[decodeInt(3245, 0x5f95882a641242a6L ^ j)];
        this.module = module;
        this.store = replaySource;
        this.playButton = new MenuButton(decodeString(619567890 - (char) -8854, 619436820 + (char) -3815, (int) j),
                decodeString(619567890 - (char) -8870, 619436820 + (char) -4517, (int) j), () -> {
            startPlayback(j5);
        });
        this.pinButton = new MenuButton(decodeString(619567890 - (char) -8875, -619436820 + -(char) -21934, (int) j),
                decodeString(619567890 - (char) -8853, -619567890 - -(char) -6042, (int) j), () -> {
            long j7 = j6 ^ 0x27ec7e9e6e2L;
            // Each call flips the pin state and plays one of two sounds, depending on the new
            // state.
            this.pinned = !this.pinned;
            UiSoundPolicy.play(this.pinned
                    ? decodeString(-548003670 - -10428, 548003670 + 3111, (int) j6)
                    : decodeString(-548003670 - -10430, 548003670 - 4653, (int) j6));
            // Pinning while idle starts a run at once. Pinning during a run lets that run loop
            // when it ends, in advanceTimeline.
            if (this.pinned && this.startTime < 0.0) {
                startPlayback(j7);
            }
        });
        // Each shortcut gets a labelled button whose action calls activate. That runs the shortcut
        // on the player only when playback is allowed.
        for (ReplaySource.Shortcut shortcut : replaySource.shortcuts) {
            this.sourceButtons.add(new MenuButton(shortcut.label(), shortcut.icon(), () -> {
                activate(shortcut, j3 ^ 0x464b38449417L);
            }));
        }
        // The empty label makes this button icon-only, so measureButton returns 28. It only reacts
        // after the view has been moved.
        this.resetButton = new MenuButton("", decodeString(619567890 - (char) -8876, 619436820 + (char) -12188, (int) j), () -> {
            Afterglow.resetView();
            UiSoundPolicy.play(decodeString(896649870 + (char) -10564, -896649870 + -(char) -14739, (int) j2), 1.1f);
        });
        this.closeButton = new MenuButton(decodeString(619567890 - (char) -8848, 619436820 + (char) -17029, (int) j),
                decodeString(619567890 - (char) -8846, -619436820 + -(char) -12508, (int) j), () -> {
            // Only sets a flag. The request is handed out once through consumeCloseRequest.
            this.closeRequested = true;
            UiSoundPolicy.play(decodeString(1460644080 - (char) -6032, -1460644080 - -(char) -16737, (int) j4));
        });
    }

    /**
     * Builds and caches a menu on first request. When the module has no replay source, it returns
     * null without caching, so a later call tries again.
     */
    public static @Nullable AfterglowMenu of(FabricModule fabricModule) {
        long j = 0x3774654c191cL ^ 0x33c8be5f3a54L;
        AfterglowMenu afterglowMenu = INSTANCES.get(fabricModule);
        if (afterglowMenu == null) {
            ReplaySource replaySource = ReplaySource.of(fabricModule);
            if (replaySource == null) {
                return null;
            }
            afterglowMenu = new AfterglowMenu(fabricModule, j, replaySource);
            INSTANCES.put(fabricModule, afterglowMenu);
        }
        return afterglowMenu;
    }

    static boolean showing(FabricModule fabricModule) {
        AfterglowMenu afterglowMenu = active;
        // True only when this module's menu is the active one and still visible. A menu that is
        // closing but has not yet hidden still counts.
        return afterglowMenu != null && afterglowMenu.module == fabricModule && afterglowMenu.visible;
    }

    static void later(float delay, Consumer<class_746> consumer) {
        // The delay is in seconds of the shared clock. The callback receives the player from
        // advanceTimeline, so it cannot run while no player exists or no menu renders.
        scheduled.add(new ScheduledAction(clock + delay, consumer));
    }

    @Override
    public String title() {
        return decodeString(-1414900650 + -(char) -29526, 1414900650 + 31979, (int) 10390940817746L);
    }

    @Override
    public String subtitle() {
        return decodeString(-848940390 - -3562, 848940390 + 5401, (int) 134433325293162L);
    }

    @Override
    public String icon() {
        return decodeString(-909101520 - -(char) -15160, 909101520 - (char) -27474, (int) 63819828110362L);
    }

    @Override
    public String action() {
        return decodeString(-239464890 + -(char) -5185, -239464890 + -(char) -25658, (int) 118433962720373L);
    }

    @Override
    public boolean available() {
        class_310 client = class_310.method_1551();
        // Requires a world and a player. method_5805 must return true and method_7325 false.
        // Another menu that is active and visible also blocks it.
        return client.field_1687 != null && client.field_1724 != null && client.field_1724.method_5805()
                && !client.field_1724.method_7325() && (active == null || active == this || !active.visible);
    }

    @Override
    public OverlayPanel.DockSide dock() {
        return OverlayPanel.DockSide.RIGHT;
    }

    @Override
    public boolean keepsWorldRunning() {
        return true;
    }

    /**
     * Opening claims the active slot, resets the auto-replay state, takes a fresh settings
     * baseline and replays the entry animations. Closing stops playback, drops every scheduled
     * callback and tells Afterglow and the store. A repeated value returns early, so none of this
     * runs twice.
     */
    @Override
    public void setOpen(boolean value) {
        long j = 5999236004155L;
        long j2 = j ^ 0x40aaa1648065L;
        long j3 = j ^ 0x5b249872e4b1L;
        class_310 client = class_310.method_1551();
        if (value == this.open) {
            return;
        }
        this.open = value;
        this.dragging = false;
        if (value) {
            // A forced close clears the other menu's state and visibility and resets Afterglow.
            // That happens before Afterglow.open runs for this menu.
            if (active != null && active != this) {
                active.tryClose(j2, true);
            }
            active = this;
            if (!this.visible) {
                this.visible = true;
            }
            Afterglow.open();
            this.autoClosing = false;
            this.lastAction = -1.0;
            // Baseline taken at open, so the settings as they are now do not count as a change and
            // do not trigger a replay.
            this.settingsHash = computeSettingsHash(j3);
            this.changedAt = -1.0;
            this.dirty = false;
            // Snapping to 0 makes the panel and hint fade in from nothing on every open, even if
            // the springs still held earlier values.
            this.openAnim.snap(0.0f);
            this.hintAnim.snap(0.0f);
            resetTimeline();
        } else {
            resetTimeline();
            // The queue is shared, so this also discards callbacks that other menus queued.
            scheduled.clear();
            this.pinned = false;
            // Passes true only when no module page owns the screen, so Afterglow learns whether
            // the whole module UI is gone.
            Afterglow.close(ModulePages.currentOwner() == null);
            if (client.field_1724 != null) {
                this.store.closed(client.field_1724);
            }
        }
    }

    @Override
    public boolean consumeCloseRequest() {
        // Read-and-clear, so each request from the close button is reported once.
        boolean requested = this.closeRequested;
        this.closeRequested = false;
        return requested;
    }

    /**
     * Unless forced, an open menu is left alone, so only a menu already closed gets hidden. A
     * forced close also stops playback, notifies the store and resets Afterglow.
     */
    private void tryClose(long j, boolean force) {
        if (this.open && !force) {
            return;
        }
        if (this.open) {
            this.open = false;
            resetTimeline();
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) {
                this.store.closed(client.field_1724);
            }
            Afterglow.reset();
        }
        if (this.visible) {
            this.visible = false;
        }
        if (active == this) {
            active = null;
        }
    }

    /**
     * Runs once per client tick on the active menu. A missing world or player forces a close.
     * Otherwise an open menu closes when no module page owns the screen, Afterglow is hurried
     * while it winds down, and the menu is hidden once Afterglow stops.
     */
    static void tick(class_310 client) {
        long j = 0x762ba626b820L ^ 0x33f5c916817eL;
        AfterglowMenu afterglowMenu = active;
        if (afterglowMenu == null) {
            return;
        }
        if (client.field_1687 == null || client.field_1724 == null) {
            afterglowMenu.tryClose(j, true);
            return;
        }
        if (afterglowMenu.open && ModulePages.currentOwner() == null) {
            afterglowMenu.setOpen(false);
        }
        // With the menu closed and no page open, the Afterglow effect is told to hurry so the menu
        // can hide sooner.
        if (!afterglowMenu.open && Afterglow.active() && ModulePages.currentOwner() == null) {
            Afterglow.hurry();
        }
        // Non-forced close. This runs only after the open check above, so it just hides a menu
        // that is already closed.
        if (!afterglowMenu.open && !Afterglow.active()) {
            afterglowMenu.tryClose(j, false);
        }
    }

    /**
     * A run starts only when a player exists and the store has no note. Otherwise only a failure
     * sound plays. For example, a store length of 0.2 gives a duration of 0.5.
     */
    private void startPlayback(long j) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && this.store.note() == null) {
            this.timeline = this.store.timeline();
            this.duration = Math.max(0.5f, this.store.length());
            this.startTime = clock;
            // Restarting rewinds to the first cue. hitTimes keeps old values, and they are
            // overwritten as cues fire again.
            this.index = 0;
            UiSoundPolicy.play(decodeString(415229760 - 14246, 415229760 - 5677, (int) j), 1.05f, 0.7f);
            return;
        }
        UiSoundPolicy.play(decodeString(415229760 - 14256, -415229760 - 4852, (int) j));
    }

    /**
     * Uses the same gate as playback, a player and no note, so shortcuts stay inert while the
     * store shows a note.
     */
    private void activate(ReplaySource.Shortcut entry, long j) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && this.store.note() == null) {
            entry.action().accept(client.field_1724);
            return;
        }
        UiSoundPolicy.play(decodeString(-920111400 - -17922, -920111400 - 7577, (int) j));
    }

    /**
     * Folds each setting's saved form into a polynomial hash, in settings order. When save()
     * throws, the running hash is still multiplied, so later settings keep their positions.
     */
    private int computeSettingsHash(long j) {
        int hash = 1;
        for (Setting<?> setting : this.module.settings()) {
            try {
                hash = hash * decodeInt(17383, 0x11e4abc87a697325L ^ j) + setting.save().hashCode();
            } catch (RuntimeException e) {
                hash *= decodeInt(2840, 0x7a7715ea15ffbbc4L ^ j);
            }
        }
        return hash;
    }

    private void resetTimeline() {
        this.startTime = -1.0;
        this.index = 0;
        this.timeline = List.of();
    }

    /**
     * Called once per rendered frame. It advances the clock, fires due cues and scheduled
     * callbacks, debounces settings edits into a replay, and starts the first automatic run once
     * the view has settled. Steps after the player check are skipped while no player exists, but
     * the clock still advances.
     */
    private void advanceTimeline(long j) {
        long j2 = j ^ 0x34f69a2450dfL;
        long j3 = j ^ 0x7ae2b427c26L;
        long nanoTime = System.nanoTime();
        // The delta is capped at 0.1 s. A 250 ms stall therefore adds only 0.1 to the clock, and
        // cues and delays do not jump ahead after a hitch.
        float delta = lastFrameNanos == 0L ? 0.0f : Math.min(0.1f, (nanoTime - lastFrameNanos) / 1.0E9f);
        lastFrameNanos = nanoTime;
        clock += delta;
        class_746 player = class_310.method_1551().field_1724;
        if (player == null) {
            return;
        }
        if (this.startTime >= 0.0) {
            double elapsed = clock - this.startTime;
            // Fires every cue whose time has passed, in order, so a long frame catches up without
            // skipping any cue. Each cue's fire time is stored before its action runs.
            while (this.index < this.timeline.size() && this.timeline.get(this.index).at() <= elapsed) {
                if (this.index < this.hitTimes.length) {
                    this.hitTimes[this.index] = clock;
                }
                this.timeline.get(this.index++).action().accept(player);
            }
            // Example with a duration of 2.0: a pinned, open menu restarts at 2.9. Otherwise the
            // run is cleared at 3.2, which leaves the final fill and flash visible briefly.
            if (elapsed >= this.duration + (this.pinned ? EXTRA_REACH : 0.0f)) {
                if (this.pinned && this.open) {
                    startPlayback(j2);
                } else if (elapsed >= this.duration + 1.2) {
                    resetTimeline();
                }
            }
        }
        Iterator<ScheduledAction> it = scheduled.iterator();
        while (it.hasNext()) {
            ScheduledAction next = it.next();
            // Each due callback is removed from the queue before it runs, so it fires only once.
            if (next.time <= clock) {
                it.remove();
                next.callback.accept(player);
            }
        }
        // Rehashed every frame. Each difference restamps changedAt, which restarts the debounce
        // window.
        int hash = computeSettingsHash(j3);
        if (hash != this.settingsHash) {
            this.settingsHash = hash;
            this.changedAt = clock;
        }
        if (this.changedAt >= 0.0 && clock - this.changedAt >= HOVER_DELAY) {
            this.changedAt = -1.0;
            // A settings change triggers a replay only after the first automatic run has been
            // armed (autoClosing), when no run is in progress and no note is shown.
            boolean playing = this.startTime >= 0.0 && clock - this.startTime < this.duration;
            if (this.open && this.autoClosing && !playing && this.store.note() == null) {
                startPlayback(j2);
            }
        }
        // The settle logic below runs only while open and while Afterglow reports settled.
        if (!this.open || !Afterglow.settled()) {
            return;
        }
        if (this.lastAction < 0.0) {
            this.lastAction = clock;
        }
        // autoClosing is set once per open. After that this path returns early, so it starts at
        // most one automatic run.
        if (this.autoClosing || clock - this.lastAction < SETTLE_THRESHOLD) {
            return;
        }
        this.autoClosing = true;
        if (this.startTime < 0.0 && this.store.note() == null) {
            startPlayback(j2);
        }
    }

    /**
     * Each frame advances the timeline first, records the sizes, and tells Afterglow where the
     * panel's centre sits in -1..1 screen units. It then draws the panel, the cue row and the
     * hint, all under one fade.
     */
    @Override
    public void render(UiContext uiContext, float alpha, float usableWidth) {
        long j = 37320541543783L;
        long j2 = j ^ 0x780f20fb3ccbL;
        long j3 = j ^ 0x616af141f358L;
        long j4 = j ^ 0x647b4ca6eddcL;
        long j5 = j ^ 0x14fd8b157039L;
        long j6 = j ^ 0x3f9724020a99L;
        advanceTimeline(j2);
        GuiPainter guiPainter = uiContext.canvas;
        this.availableWidth = usableWidth;
        this.screenWidth = guiPainter.width();
        this.screenHeight = guiPainter.height();
        float left = 16.0f;
        // The panel spans 16 pixels in from each side of the usable width, and is never narrower
        // than 200.
        float right = Math.max(left + 200.0f, usableWidth - 16.0f);
        // Example: on an 800 by 600 screen with usableWidth 600, the centre x is 300, giving
        // 300/800*2-1 = -0.25. The y value is 1-(490/600), about 0.18.
        Afterglow.frame((left + right) / 2.0f / this.screenWidth * 2.0f - 1.0f, 1.0f - (this.screenHeight - 110.0f) / this.screenHeight);
        // Maps Afterglow progress 0.62..1 onto 0..1 before easing. For example, progress 0.81
        // gives 0.5, so the panel only appears late in the effect's opening.
        float openTarget = Easing.SMOOTHSTEP.apply(clamp01((Afterglow.progress() - 0.62f) / 0.38f, j3));
        float openness = this.openAnim.target(this.open ? openTarget : 0.0f).update(MotionPreset.MENU.dt(uiContext.dt)) * alpha;
        if (this.dragging) {
            // The move cursor is claimed even while the panel is fading, so a drag keeps its
            // cursor.
            uiContext.claim(this.claimToken, UiContext.CursorType.MOVE);
        }
        // Zeroing the width makes hitTest reject clicks while the panel is effectively invisible.
        if (openness <= 0.01f) {
            this.panelBounds[2] = 0.0f;
            return;
        }
        guiPainter.pushAlpha(openness);
        // Slides the panel up to 18 pixels down as it fades out.
        float slide = (1.0f - openness) * 18.0f;
        renderPanel(uiContext, guiPainter, left, right, j4, slide);
        renderTimeline(j6, uiContext, guiPainter, slide);
        renderHint(j5, uiContext, guiPainter, left, openness);
        guiPainter.popAlpha();
    }

    /**
     * First measures the title and buttons to pick one of three layouts: the full pill, no title,
     * or no title with icon-only shortcuts. It then centres the pill, records panelBounds, draws
     * the pill, and draws each button at x positions that add up the same way as in
     * totalButtonWidth.
     */
    private void renderPanel(UiContext uiContext, GuiPainter guiPainter, float left, float right, long j, float slide) {
        long j2 = j ^ 0x5e2d64e9c022L;
        long j3 = j ^ 0x497ddab1e88L;
        long j4 = j ^ 0x7c4cab54c98cL;
        long j5 = j ^ 0x511bde71e84L;
        long j6 = j ^ 0x15ee082c9bf4L;
        String title = decodeString(-289009350 - -7436, -289009350 - -2422, (int) j);
        float textWidth = guiPainter.textWidth(FontWeight.SEMIBOLD, title, 9.5f);
        List<MenuButton> buttons = buttons();
        this.compact = false;
        // compact is cleared first so this measures the full-label widths. The second call below,
        // after compact is set, gives the narrower total.
        float totalButtonWidth = totalButtonWidth(guiPainter, j3, buttons);
        // The full layout needs 32 pixels of lead-in plus the title, the buttons and 10 pixels of
        // padding. If that fails, the 26-pixel title-less layout is tried before falling back to
        // compact.
        boolean tooWide = 32.0f + textWidth + totalButtonWidth + 10.0f > right - left;
        if (tooWide && 26.0f + totalButtonWidth + 10.0f > right - left) {
            this.compact = true;
            totalButtonWidth = totalButtonWidth(guiPainter, j3, buttons);
        }
        float buttonsOffset = tooWide ? 26.0f : 32.0f + textWidth;
        float panelWidth = buttonsOffset + totalButtonWidth + 10.0f;
        // Centred within left..right, but never starting left of left. A pill wider than the space
        // overflows on the right.
        float panelX = Math.max(left, (left + right) / 2.0f - panelWidth / 2.0f);
        float pillY = this.screenHeight - 22.0f - PILL_HEIGHT + slide;
        this.panelBounds[0] = panelX;
        // The recorded bounds start BUTTON_HEIGHT plus 8 above the pill, covering the cue row. The
        // height of 66 is 24 + 8 + 34, so clicks on the cue row count as panel clicks.
        this.panelBounds[1] = pillY - BUTTON_HEIGHT - 8.0f;
        this.panelBounds[2] = panelWidth;
        this.panelBounds[3] = 66.0f;
        guiPainter.shadow(panelX, pillY, panelWidth, PILL_HEIGHT, 17.0f, 22.0f, 0.0f, 0.0f, 6.0f, decodeInt(16207, 0x8664927813122b4L ^ j));
        guiPainter.roundRect(panelX, pillY, panelWidth, PILL_HEIGHT, 17.0f, AccentTheme.tint(decodeInt(14694, 0x3f5bc5ab7511a49fL ^ j)));
        guiPainter.roundRectOutlineGradient(panelX, pillY, panelWidth, PILL_HEIGHT, 17.0f, 1.0f, 90.0f,
                decodeInt(2966, 0x449a6e6d4fd3167aL ^ j), decodeInt(27775, 0x2cc0e5c5b13c718fL ^ j));
        float centerY = pillY + 17.0f;
        // A fixed pulse of 0.7 under reduced motion. Otherwise a sine between 0.1 and 1.0.
        float pulse = MotionPreset.reduced() ? 0.7f : 0.55f + 0.45f * (float) Math.sin(uiContext.time * 3.2f);
        guiPainter.glowCircle(panelX + 12.0f + 6.0f, centerY, 3.0f, 7.0f, Colors.withAlpha(Palette.PINK, 0.45f * pulse));
        guiPainter.circle(panelX + 12.0f + 6.0f, centerY, 3.0f, Colors.lerp(Palette.MAGENTA, Palette.PINK, pulse));
        if (!tooWide) {
            guiPainter.text(FontWeight.SEMIBOLD, title, panelX + 12.0f + 14.0f + 6.0f, centerY, 9.5f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }
        float buttonX = panelX + buttonsOffset;
        boolean playing = this.startTime >= 0.0 && clock - this.startTime < this.duration;
        float playAnim = this.timelineAnim.target(playing ? 1.0f : 0.0f).update(MotionPreset.HOVER.dt(uiContext.dt));
        for (MenuButton menuButton : buttons) {
            // Labelled buttons get a wider gap, with a 1-pixel divider drawn at its middle.
            float spacing = showsLabel(j6, menuButton) ? 14.0f : 5.0f;
            if (showsLabel(j6, menuButton)) {
                guiPainter.rect(buttonX + spacing / 2.0f - 0.5f, pillY + 9.0f, 1.0f, 16.0f, decodeInt(5057, 0x1bb6d617b78e37L ^ j));
            }
            buttonX += spacing;
            float buttonWidth = measureButton(guiPainter, j2, menuButton);
            float buttonHeight = BUTTON_HEIGHT;
            float buttonY = pillY + (PILL_HEIGHT - buttonHeight) / 2.0f;
            menuButton.bounds[0] = buttonX;
            menuButton.bounds[1] = buttonY;
            menuButton.bounds[2] = buttonWidth;
            menuButton.bounds[3] = buttonHeight;
            // The reset button only reacts once the view has been moved.
            boolean enabled = menuButton != this.resetButton || Afterglow.moved();
            // Disabled buttons never hover. Hovering is also blocked while dragging or when the
            // context is masked.
            boolean hovered = enabled && !this.dragging && !uiContext.masked()
                    && hitTest(menuButton.bounds, uiContext.mouseX, uiContext.mouseY, j4);
            if (hovered) {
                uiContext.claim(menuButton, UiContext.CursorType.HAND);
            }
            float hover = menuButton.hoverAnim.target(hovered ? 1.0f : 0.0f).update(MotionPreset.HOVER.dt(uiContext.dt));
            // The press spring is snapped to 1 on a click and relaxes to 0. The button shrinks by
            // up to 5% around its centre.
            float press = menuButton.toggleAnim.update(MotionPreset.TOGGLE.dt(uiContext.dt));
            guiPainter.push();
            guiPainter.scaleAround(1.0f - 0.05f * press, buttonX + buttonWidth / 2.0f, buttonY + buttonHeight / 2.0f);
            boolean pinnedOn = menuButton == this.pinButton && this.pinned;
            if (menuButton == this.playButton) {
                guiPainter.glow(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0f, 12.0f,
                        Colors.withAlpha(Palette.VIOLET, 0.22f + 0.2f * hover + 0.15f * playAnim));
                guiPainter.roundRectGradient(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0f, 0.0f,
                        Colors.withAlpha(Palette.INDIGO, 0.88f + 0.12f * hover),
                        Colors.withAlpha(Palette.PURPLE, 0.88f + 0.12f * hover));
                // Shades the played fraction of the button, clipped to the rounded shape, as long
                // as a run is in progress or fading.
                if (playAnim > 0.01f && this.startTime >= 0.0) {
                    float progress = clamp01((float) ((clock - this.startTime) / this.duration), j5);
                    guiPainter.pushClip(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0f);
                    guiPainter.rect(buttonX, buttonY, buttonWidth * progress, buttonHeight, Colors.withAlpha(-1, 0.13f * playAnim));
                    guiPainter.popClip();
                }
            } else if (pinnedOn) {
                guiPainter.roundRectGradient(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0f, 0.0f,
                        Colors.withAlpha(Palette.INDIGO, 0.7f + 0.2f * hover),
                        Colors.withAlpha(Palette.MAGENTA, 0.7f + 0.2f * hover));
            } else {
                guiPainter.roundRect(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0f,
                        Colors.lerp(decodeInt(20513, 0x5d9ea3d0206fcddcL ^ j), decodeInt(8367, 0xcb998b22cbd5bL ^ j), hover));
            }
            guiPainter.roundRectOutline(buttonX, buttonY, buttonWidth, buttonHeight, buttonHeight / 2.0f, 1.0f,
                    Colors.lerp(decodeInt(1974, 0xb53761f8be09a48L ^ j), decodeInt(16376, 0x5bbbc36b7920a20fL ^ j), hover));
            int color = menuButton == this.playButton || pinnedOn
                    ? Palette.TEXT
                    : enabled ? Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover) : Colors.withAlpha(Palette.TEXT_3, 0.6f);
            // Icon-only buttons centre their icon. Labelled ones put an icon at the left and the
            // text after it.
            if (menuButton.label.isEmpty() || (this.compact && this.sourceButtons.contains(menuButton))) {
                guiPainter.icon(menuButton.icon, buttonX + buttonWidth / 2.0f, buttonY + buttonHeight / 2.0f, 12.0f, color);
            } else {
                // While playAnim is past halfway, the play button shows a different icon.
                String icon = menuButton == this.playButton && playAnim > 0.5f
                        ? decodeString(-289009350 - -7433, -289009350 - -10966, (int) j)
                        : menuButton.icon;
                guiPainter.icon(icon, buttonX + 11.0f + 5.5f, buttonY + buttonHeight / 2.0f, 11.0f,
                        menuButton == this.closeButton ? Colors.lerp(Palette.PURPLE, Palette.TEXT, hover) : color);
                guiPainter.text(FontWeight.MEDIUM, menuButton.label, buttonX + 11.0f + 11.0f + 5.0f, buttonY + buttonHeight / 2.0f, 9.0f, color,
                        HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            }
            guiPainter.pop();
            buttonX += buttonWidth;
        }
    }

    /**
     * Order here sets the left-to-right layout and which button wins in mouseDown. It must stay
     * the same in renderPanel and totalButtonWidth.
     */
    private List<MenuButton> buttons() {
        List<MenuButton> list = new ArrayList<>();
        list.add(this.playButton);
        list.add(this.pinButton);
        list.addAll(this.sourceButtons);
        list.add(this.resetButton);
        list.add(this.closeButton);
        return list;
    }

    /**
     * True for the play button, the reset button and the first shortcut. These get the wider gap
     * and a divider before them.
     */
    private boolean showsLabel(long j, MenuButton menuButton) {
        return menuButton == this.playButton || menuButton == this.resetButton
                || (!this.sourceButtons.isEmpty() && menuButton == this.sourceButtons.getFirst());
    }

    /**
     * Adds each button's width plus its leading gap. It must use the same rules as the loop in
     * renderPanel, or the drawn buttons will not fit the pill.
     */
    private float totalButtonWidth(GuiPainter guiPainter, long j, List<MenuButton> list) {
        long j2 = j ^ 0x5abab942deaaL;
        long j3 = j ^ 0x1179d587857cL;
        float total = 0.0f;
        for (MenuButton menuButton : list) {
            float width = measureButton(guiPainter, j2, menuButton);
            int gap = showsLabel(j3, menuButton) ? decodeInt(8733, 0x7f5218e9c59216fL ^ j) : 5;
            total += width + gap;
        }
        return total;
    }

    /**
     * Icon-only buttons are 28 wide. A labelled one is 27 + text width + 12, so a 30-pixel label
     * gives 69.
     */
    private float measureButton(GuiPainter guiPainter, long j, MenuButton menuButton) {
        if (menuButton.label.isEmpty()) {
            return 28.0f;
        }
        if (this.compact && this.sourceButtons.contains(menuButton)) {
            return 28.0f;
        }
        return 27.0f + guiPainter.textWidth(FontWeight.MEDIUM, menuButton.label, 9.0f) + 12.0f;
    }

    /**
     * Draws the row above the pill, at the top edge of panelBounds. When the store has a note, the
     * note pill replaces the cues. Otherwise it draws the live run's cues, or the store's cues
     * while idle, with connectors filling as time passes.
     */
    private void renderTimeline(long j, UiContext uiContext, GuiPainter guiPainter, float slide) {
        long j2 = j ^ 0x5efdd543f9c1L;
        long j3 = j ^ 0x5a898f795ad5L;
        float centerX = this.panelBounds[0] + this.panelBounds[2] / 2.0f;
        float rowY = this.screenHeight - 22.0f - PILL_HEIGHT - 8.0f - BUTTON_HEIGHT + slide;
        String note = this.store.note();
        if (note != null) {
            float textWidth = guiPainter.textWidth(FontWeight.MEDIUM, note, 8.5f) + 40.0f;
            float noteX = centerX - textWidth / 2.0f;
            renderPill(guiPainter, noteX, j3, rowY, textWidth);
            guiPainter.icon(decodeString(-2040366690 - -20326, -2040366690 - -13912, (int) j), noteX + 16.0f, rowY + 12.0f, 11.0f, Palette.PINK);
            guiPainter.text(FontWeight.MEDIUM, note, noteX + 28.0f, rowY + 12.0f, 8.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            return;
        }
        // During a run the copied timeline is shown, so it stays the same even if the store's
        // timeline changes mid-run.
        List<ReplaySource.Cue> list = this.startTime >= 0.0 ? this.timeline : this.store.timeline();
        int size = list.size();
        if (size == 0) {
            return;
        }
        float gap = 18.0f;
        float[] widths = new float[size];
        float total = 0.0f;
        for (int i = 0; i < size; i++) {
            widths[i] = 12.0f + guiPainter.textWidth(FontWeight.MEDIUM, list.get(i).label(), 8.5f);
            total += widths[i] + (i > 0 ? gap : 0.0f);
        }
        float target = total + 28.0f;
        // A spring still at 0 snaps straight to the target, so the first appearance does not grow
        // from zero width. After that, width changes animate.
        float width = this.scrubAnim.value() <= 0.0f
                ? this.scrubAnim.snap(target).value()
                : this.scrubAnim.target(target).update(uiContext.dt);
        float pillX = centerX - width / 2.0f;
        this.entryBounds[0] = pillX;
        this.entryBounds[1] = rowY;
        this.entryBounds[2] = width;
        this.entryBounds[3] = BUTTON_HEIGHT;
        renderPill(guiPainter, pillX, j3, rowY, width);
        float midY = rowY + 12.0f;
        // Idle uses -1, so any cue at time 0 or later is drawn as not reached.
        double elapsed = this.startTime >= 0.0 ? clock - this.startTime : -1.0;
        float labelX = centerX - total / 2.0f;
        for (int i = 0; i < size; i++) {
            ReplaySource.Cue cue = list.get(i);
            boolean reached = elapsed >= cue.at();
            // A since of 99 makes the flash effectively 0 for cues without a recorded fire time.
            float since = reached && i < this.hitTimes.length ? (float) (clock - this.hitTimes[i]) : 99.0f;
            // Brief flash right after a cue fires.
            float flash = reached ? (float) Math.exp(-since / 0.18f) : 0.0f;
            float dotX = labelX + 3.5f;
            if (i > 0) {
                ReplaySource.Cue previous = list.get(i - 1);
                // Each connector spans the gap before this label, inset 3 pixels at each end. It
                // fills by elapsed/(interval between cues). For example, cues at 1.0 and 2.0 with
                // elapsed 1.5 give half. The 0.05 s floor avoids dividing by zero when two cues
                // share a time.
                float start = labelX - gap + 3.0f;
                float end = labelX - 3.0f;
                guiPainter.rect(start, midY - 0.5f, end - start, 1.0f, decodeInt(624, 0x1c02a527725d78c7L ^ j));
                if (elapsed >= previous.at()) {
                    guiPainter.rect(start, midY - 0.75f,
                            (end - start) * clamp01((float) ((elapsed - previous.at()) / Math.max(0.05f, cue.at() - previous.at())), j2),
                            1.5f, Colors.withAlpha(Palette.MAGENTA, 0.85f));
                }
            }
            if (flash > 0.01f) {
                guiPainter.glowCircle(dotX, midY, 3.5f + 3.0f * flash, 9.0f, Colors.withAlpha(Palette.PINK, 0.55f * flash));
            }
            guiPainter.circle(dotX, midY, 3.0f + 1.2f * flash,
                    reached ? Colors.lerp(Palette.MAGENTA, -1, 0.5f * flash) : decodeInt(29836, 0x37b6a73147728e35L ^ j));
            guiPainter.text(FontWeight.MEDIUM, cue.label(), labelX + 7.0f + 5.0f, midY, 8.5f, reached ? Palette.TEXT : Palette.TEXT_3,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            labelX += widths[i] + gap;
        }
    }

    /**
     * Shared pill background for the cue row, the note and the hint. Its height is always
     * BUTTON_HEIGHT, and it is rounded to a 12-pixel radius.
     */
    private void renderPill(GuiPainter guiPainter, float x, long j, float y, float width) {
        guiPainter.shadow(x, y, width, BUTTON_HEIGHT, 12.0f, 16.0f, 0.0f, 0.0f, 4.0f, decodeInt(28463, 0xfb6fbdc006ecf4eL ^ j));
        guiPainter.roundRect(x, y, width, BUTTON_HEIGHT, 12.0f, AccentTheme.tint(decodeInt(1238, 0x65ac461d2cb024b3L ^ j)));
        guiPainter.roundRectOutline(x, y, width, BUTTON_HEIGHT, 12.0f, 1.0f, decodeInt(8974, 0x3fdea92c59620361L ^ j));
    }

    /**
     * Shows the hint while open, before any drag or zoom, once settled, and for 9 seconds after
     * the first settled frame. It fades in from 6 pixels above its resting y of 22.
     */
    private void renderHint(long j, UiContext uiContext, GuiPainter guiPainter, float left, float alpha) {
        long j2 = j ^ 0x71e3206e2075L;
        boolean show = this.open && !this.dirty && Afterglow.settled()
                && (this.lastAction < 0.0 || clock - this.lastAction < 9.0);
        float shown = this.hintAnim.target(show ? 1.0f : 0.0f).update(MotionPreset.HOVER.dt(uiContext.dt) * 0.6f);
        if (shown <= 0.01f) {
            return;
        }
        String hint = decodeString(695588490 - 8936, 695588490 + 10512, (int) j);
        float textWidth = guiPainter.textWidth(FontWeight.MEDIUM, hint, 8.5f) + 40.0f;
        float hintY = 22.0f - (1.0f - shown) * 6.0f;
        float hintX = Math.max(left, (left + this.availableWidth - 16.0f) / 2.0f - textWidth / 2.0f);
        guiPainter.pushAlpha(shown / Math.max(alpha, 0.01f) * alpha);
        renderPill(guiPainter, hintX, j2, hintY, textWidth);
        guiPainter.icon(decodeString(695588490 - 8923, 695588490 - 6126, (int) j), hintX + 16.0f, hintY + 12.0f, 11.0f, Palette.PURPLE);
        guiPainter.text(FontWeight.MEDIUM, hint, hintX + 28.0f, hintY + 12.0f, 8.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        guiPainter.popAlpha();
    }

    /**
     * Clicks inside the panel are always consumed. A left click runs the first hit button in
     * buttons() order, skipping reset until the view has moved. Outside the panel, buttons above 1
     * are ignored, a second left press within 320 ms resets a moved view, and any other press
     * starts a drag.
     */
    @Override
    public boolean mouseDown(float mx, float my, int button) {
        long j = 59059070193980L;
        long j2 = j ^ 0xc70788b680bL;
        if (!this.open) {
            return false;
        }
        if (this.panelBounds[2] > 0.0f && hitTest(this.panelBounds, mx, my, j2)) {
            if (button == 0) {
                for (MenuButton menuButton : buttons()) {
                    if (hitTest(menuButton.bounds, mx, my, j2) && (menuButton != this.resetButton || Afterglow.moved())) {
                        menuButton.toggleAnim.snap(1.0f).target(0.0f);
                        menuButton.action.run();
                        return true;
                    }
                }
            }
            return true;
        }
        if (button > 1) {
            return false;
        }
        long now = System.currentTimeMillis();
        if (button == 0 && now - this.lastClickTime < 320L) {
            // Clearing the timestamp stops a third quick click from counting as another
            // double-click.
            this.lastClickTime = 0L;
            if (Afterglow.moved()) {
                Afterglow.resetView();
                UiSoundPolicy.play(decodeString(1025098470 - 13091, -1025098470 - -15243, (int) j), 1.1f);
            }
            return true;
        }
        this.lastClickTime = now;
        this.dragging = true;
        this.dragStartX = mx;
        this.dragStartY = my;
        return true;
    }

    /**
     * Sends movement since the last event, not since the press, by moving the anchor each call.
     * Only real movement marks the view dirty.
     */
    @Override
    public void mouseDrag(float mx, float my) {
        if (!this.dragging) {
            return;
        }
        float dx = mx - this.dragStartX;
        float dy = my - this.dragStartY;
        this.dragStartX = mx;
        this.dragStartY = my;
        if (dx != 0.0f || dy != 0.0f) {
            Afterglow.drag(dx, dy);
            this.dirty = true;
            // A drag cancels a pending double-click, so drag-then-click does not reset the view.
            this.lastClickTime = 0L;
        }
    }

    @Override
    public void mouseUp(float mx, float my, int button) {
        this.dragging = false;
    }

    /**
     * Zoom needs an open menu and a nonzero delta. Zooming marks the view dirty, which hides the
     * hint.
     */
    @Override
    public boolean scroll(float mx, float my, double delta) {
        if (!this.open || delta == 0.0d) {
            return false;
        }
        Afterglow.zoom(delta);
        this.dirty = true;
        return true;
    }

    @Override
    public boolean keyPressed(int key) {
        long j = 0x292f8a1453dbL ^ 0x44276d5422a8L;
        if (!this.open) {
            return false;
        }
        // Key 32 starts playback directly and replays the play button's press animation. Key 76
        // runs the pin action, the same as clicking it. Other keys are not consumed.
        switch (key) {
            case 32:
                this.playButton.toggleAnim.snap(1.0f).target(0.0f);
                startPlayback(j);
                return true;
            case 76:
                this.pinButton.action.run();
                return true;
            default:
                return false;
        }
    }

    static @Nullable AfterglowMenu current() {
        return active;
    }

    /**
     * Builds a one-line status: module id, open and visible flags, elapsed time or a fallback
     * text, pinned, clock and Afterglow's own description.
     */
    String describe() {
        long j = 79865801694520L;
        return String.format(Locale.ROOT, decodeString(-884853570 - -20247, 884853570 - (char) -21663, (int) j),
                this.module.id(), Boolean.valueOf(this.open), Boolean.valueOf(this.visible),
                this.startTime >= 0.0
                        ? String.format(Locale.ROOT, decodeString(-884853570 - -20245, 884853570 - 29638, (int) j),
                                Double.valueOf(clock - this.startTime))
                        : decodeString(-884853570 - -20237, 884853570 - (char) -19930, (int) j),
                Boolean.valueOf(this.pinned), Double.valueOf(clock), Afterglow.describe());
    }

    /**
     * Edges are inclusive. A zero or negative width never hits, which is how hidden panels and
     * not-yet-laid-out buttons reject clicks.
     */
    private static boolean hitTest(float[] bounds, float x, float y, long j) {
        return bounds[2] > 0.0f && x >= bounds[0] && x <= bounds[0] + bounds[2] && y >= bounds[1] && y <= bounds[1] + bounds[3];
    }

    /**
     * NaN fails the < 0 test and Math.min passes NaN through, so NaN comes back unchanged.
     */
    private static float clamp01(float value, long j) {
        if (value < 0.0f) {
            return 0.0f;
        }
        return Math.min(value, 1.0f);
    }

    /**
     * Closes the active menu, resets Afterglow and drops every cached menu and pending callback.
     * The next of() call then builds a fresh menu.
     */
    static void closeOwned() {
        long j = 0x7d1a7469abcfL ^ 0x38c41b599291L;
        if (active != null) {
            active.tryClose(j, true);
        }
        Afterglow.reset();
        INSTANCES.clear();
        scheduled.clear();
    }

    /**
     * The slot comes from the first and third arguments, and each slot is decoded once and cached.
     * The first character selects a shift from the table. Two running keys, one for even and one
     * for odd positions, start from the low and high bytes of i2^i3 minus that shift, wrapped into
     * 0..255.
     */
    private static String decodeString(int i, int i2, int i3) {
        int slot = (i ^ i3 ^ 0xffffdefa) & 0xffff;
        if (stringCache[slot] == null) {
            char[] chars = encryptedStrings[slot].toCharArray();
            int shift = switch (chars[0] & 0xff) {
                case 0 -> 253;
                case 1 -> 107;
                case 2 -> 54;
                case 3 -> 108;
                case 4 -> 206;
                case 5 -> 9;
                case 6 -> 222;
                case 7 -> 214;
                case 8 -> 156;
                case 9 -> 101;
                case 10 -> 94;
                case 11 -> 129;
                case 12 -> 88;
                case 13 -> 174;
                case 14 -> 36;
                case 15 -> 139;
                case 16 -> 223;
                case 17 -> 115;
                case 18 -> 208;
                case 19 -> 140;
                case 20 -> 121;
                case 21 -> 207;
                case 22 -> 40;
                case 23 -> 15;
                case 24 -> 89;
                case 25 -> 152;
                case 26 -> 82;
                case 27 -> 84;
                case 28 -> 57;
                case 29 -> 68;
                case 30 -> 177;
                case 31 -> 120;
                case 32 -> 63;
                case 33 -> 231;
                case 34 -> 5;
                case 35 -> 72;
                case 36 -> 216;
                case 37 -> 33;
                case 38 -> 66;
                case 39 -> 17;
                case 40 -> 230;
                case 41 -> 20;
                case 42 -> 243;
                case 43 -> 145;
                case 44 -> 1;
                case 45 -> 113;
                case 46 -> 165;
                case 47 -> 170;
                case 48 -> 150;
                case 49 -> 74;
                case 50 -> 218;
                case 51 -> 221;
                case 52 -> 186;
                case 53 -> 96;
                case 54 -> 27;
                case 55 -> 154;
                case 56 -> 233;
                case 57 -> 229;
                case 58 -> 114;
                case 59 -> 77;
                case 60 -> 79;
                case 61 -> 215;
                case 62 -> 167;
                case 63 -> 225;
                case 64 -> 250;
                case 65 -> 100;
                case 66 -> 91;
                case 67 -> 237;
                case 68 -> 39;
                case 69 -> 56;
                case 70 -> 241;
                case 71 -> 126;
                case 72 -> 21;
                case 73 -> 200;
                case 74 -> 249;
                case 75 -> 235;
                case 76 -> 65;
                case 77 -> 239;
                case 78 -> 86;
                case 79 -> 28;
                case 80 -> 90;
                case 81 -> 128;
                case 82 -> 176;
                case 83 -> 6;
                case 84 -> 31;
                case 85 -> 116;
                case 86 -> 122;
                case 87 -> 137;
                case 88 -> 42;
                case 89 -> 10;
                case 90 -> 131;
                case 91 -> 30;
                case 92 -> 147;
                case 93 -> 43;
                case 94 -> 187;
                case 95 -> 50;
                case 96 -> 197;
                case 97 -> 212;
                case 98 -> 80;
                case 99 -> 161;
                case 100 -> 105;
                case 101 -> 38;
                case 102 -> 53;
                case 103 -> 12;
                case 104 -> 220;
                case 105 -> 146;
                case 106 -> 153;
                case 107 -> 3;
                case 108 -> 136;
                case 109 -> 219;
                case 110 -> 255;
                case 111 -> 143;
                case 112 -> 7;
                case 113 -> 112;
                case 114 -> 18;
                case 115 -> 204;
                case 116 -> 198;
                case 117 -> 164;
                case 118 -> 117;
                case 119 -> 102;
                case 120 -> 151;
                case 121 -> 203;
                case 122 -> 180;
                case 123 -> 240;
                case 124 -> 224;
                case 125 -> 217;
                case 126 -> 95;
                case 127 -> 48;
                case 128 -> 160;
                case 129 -> 193;
                case 130 -> 238;
                case 131 -> 182;
                case 132 -> 0;
                case 133 -> 103;
                case 134 -> 93;
                case 135 -> 175;
                case 136 -> 85;
                case 137 -> 46;
                case 138 -> 236;
                case 139 -> 64;
                case 140 -> 168;
                case 141 -> 67;
                case 142 -> 55;
                case 143 -> 70;
                case 144 -> 185;
                case 145 -> 130;
                case 146 -> 157;
                case 147 -> 119;
                case 148 -> 118;
                case 149 -> 244;
                case 150 -> 189;
                case 151 -> 211;
                case 152 -> 196;
                case 153 -> 184;
                case 154 -> 252;
                case 155 -> 2;
                case 156 -> 155;
                case 157 -> 210;
                case 158 -> 132;
                case 159 -> 148;
                case 160 -> 158;
                case 161 -> 133;
                case 162 -> 123;
                case 163 -> 51;
                case 164 -> 194;
                case 165 -> 178;
                case 166 -> 159;
                case 167 -> 127;
                case 168 -> 202;
                case 169 -> 81;
                case 170 -> 26;
                case 171 -> 92;
                case 172 -> 44;
                case 173 -> 24;
                case 174 -> 191;
                case 175 -> 29;
                case 176 -> 16;
                case 177 -> 195;
                case 178 -> 98;
                case 179 -> 25;
                case 180 -> 110;
                case 181 -> 245;
                case 182 -> 213;
                case 183 -> 242;
                case 184 -> 169;
                case 185 -> 166;
                case 186 -> 179;
                case 187 -> 35;
                case 188 -> 251;
                case 189 -> 8;
                case 190 -> 59;
                case 191 -> 22;
                case 192 -> 87;
                case 193 -> 226;
                case 194 -> 83;
                case 195 -> 37;
                case 196 -> 209;
                case 197 -> 13;
                case 198 -> 34;
                case 199 -> 19;
                case 200 -> 73;
                case 201 -> 205;
                case 202 -> 190;
                case 203 -> 227;
                case 204 -> 171;
                case 205 -> 71;
                case 206 -> 104;
                case 207 -> 125;
                case 208 -> 76;
                case 209 -> 183;
                case 210 -> 52;
                case 211 -> 135;
                case 212 -> 228;
                case 213 -> 97;
                case 214 -> 61;
                case 215 -> 14;
                case 216 -> 247;
                case 217 -> 78;
                case 218 -> 60;
                case 219 -> 142;
                case 220 -> 199;
                case 221 -> 45;
                case 222 -> 188;
                case 223 -> 172;
                case 224 -> 192;
                case 225 -> 232;
                case 226 -> 99;
                case 227 -> 23;
                case 228 -> 141;
                case 229 -> 162;
                case 230 -> 254;
                case 231 -> 181;
                case 232 -> 47;
                case 233 -> 69;
                case 234 -> 234;
                case 235 -> 111;
                case 236 -> 134;
                case 237 -> 106;
                case 238 -> 41;
                case 239 -> 49;
                case 240 -> 163;
                case 241 -> 75;
                case 242 -> 248;
                case 243 -> 124;
                case 244 -> 138;
                case 245 -> 144;
                case 246 -> 201;
                case 247 -> 109;
                case 248 -> 173;
                case 249 -> 62;
                case 250 -> 58;
                case 251 -> 4;
                case 252 -> 246;
                case 253 -> 11;
                case 254 -> 149;
                default -> 32;
            };
            int mixed = i2 ^ i3;
            int evenKey = (mixed & 0xff) - shift;
            if (evenKey < 0) {
                evenKey += 256;
            }
            int oddKey = ((mixed & 0xffff) >>> 8) - shift;
            if (oddKey < 0) {
                oddKey += 256;
            }
            for (int k = 0; k < chars.length; k++) {
                if (k % 2 == 0) {
                    chars[k] = (char) (chars[k] ^ evenKey);
                    // Each key is rotated right by 3 within 8 bits and XORed with the character
                    // just decoded, so every output depends on all earlier characters at the same
                    // parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[k]) & 0xff;
                } else {
                    chars[k] = (char) (chars[k] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[k]) & 0xff;
                }
            }
            stringCache[slot] = new String(chars).intern();
        }
        return stringCache[slot];
    }

    private static int decodeInt(int i, long j) {
        // The index comes from i and the low 15 bits of j. The first j used for an index decides
        // the cached value, which later calls return as is.
        int i2 = i ^ ((int) (j & 0x7fffL)) ^ 0x6d46;
        if (intCache[i2] == null) {
            intCache[i2] = (int) (keys[i2] ^ j);
        }
        return intCache[i2];
    }

    /**
     * Throws any throwable without declaring it. The RuntimeException return type lets callers
     * write throw rethrow(e), so the compiler sees that the branch ends.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A pending callback and the clock time at or after which advanceTimeline runs it.
     */
    private record ScheduledAction(double time, Consumer<class_746> callback) {
        public double at() {
            return time;
        }

        public Consumer<class_746> action() {
            return callback;
        }
    }

    /**
     * bounds is rewritten by renderPanel every frame and read by mouseDown. Before the first
     * layout it is all zeros, so the button cannot be hit.
     */
    private static final class MenuButton {
        final String label;
        final String icon;
        final Runnable action;
        final float[] bounds = new float[4];
        final Spring hoverAnim = Spring.smooth(0.0f);
        final Spring toggleAnim = Spring.snappy(0.0f);

        MenuButton(String label, String icon, Runnable action) {
            this.label = label;
            this.icon = icon;
            this.action = action;
        }
    }
}
