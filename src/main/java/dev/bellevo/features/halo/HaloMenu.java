/*
 * Runs a per-module preview panel: a docked pill of buttons that plays the module's script
 * timeline, loops it, runs its actions, and pans, zooms and resets the shared HaloCamera view.
 * Menus are cached per module in a static registry, and only one of them holds the static active
 * slot at a time. render first calls updateFrame, which advances the shared clock and fires due
 * cues, scheduled actions, settings-change replays and the one automatic run after opening. It
 * then lays out and draws the pill, timeline and hint, recording hit boxes that mouseDown reads
 * next. tick, driven each client tick, closes the menu once no module page owns the screen and
 * releases the slot when the camera hand-off ends.
 */
package dev.bellevo.features.halo;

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
 * The Halo panel for one module: a glass pill docked at the bottom of the viewport that carries
 * a play button, a loop toggle, the module's Halo actions, a view reset and a close button. A cue
 * timeline (or the script's note) sits above the pill, and a hint chip fades in at the top while
 * the view has not been moved.
 *
 * <p>A quick double-click resets the {@link HaloCamera} view; dragging pans it and scrolling zooms.
 */
public final class HaloMenu implements OverlayPanel {

    // ---- layouts ------------------------------------------------------------------------------

    private static final float PILL_HEIGHT = 34f;
    /**
     * The pill's height minus this leaves 5 on each side, so buttons sit centred; it also sets the
     * timeline's offset above the pill.
     */
    private static final float BUTTON_HEIGHT = 24f;
    private static final float PILL_BOTTOM = 22f;   // gap below the pill to the screen edge
    private static final float TIMELINE_GAP = 8f;   // gap between the pill and the timeline
    /**
     * A left press within this many milliseconds of the previous recorded press outside the pill
     * counts as a double-click.
     */
    private static final long DOUBLE_CLICK_MS = 320L;
    /**
     * With loop on, a take of duration 2 s restarts at 2.9 s rather than at 2 s.
     */
    private static final float HOLD_BONUS = .9f;     // extra seconds a looping take holds before it repeats
    /**
     * Measured from openedAt, the first frame on which the camera reports settled, not from
     * setOpen.
     */
    private static final float OPEN_DELAY = .25f;    // settled seconds before the first automatic run
    /**
     * Each further settings change restarts this wait, so a burst of edits yields one replay.
     */
    private static final float SWEEP_THRESHOLD = .55f; // quiet seconds after a settings change before it replays

    /**
     * Filled once by the static initializer below; decryptString and decryptInt index these arrays
     * and fill the matching cache slots lazily.
     */
    private static final String[] ENCRYPTED_STRINGS;
    private static final String[] STRING_CACHE;
    private static final long[] ENCRYPTED_INTS;
    private static final Integer[] INT_CACHE;

    // ---- registry -----------------------------------------------------------------------------

    private static final Map<FabricModule, HaloMenu> INSTANCES = new IdentityHashMap<>();
    /**
     * The menu currently holding the single active slot; cleared only by tryClose. While it is set
     * with everShown true, every other menu's available() returns false.
     */
    private static @Nullable HaloMenu active;

    // ---- scheduled, module-owned work --------------------------------------------------------

    private static final List<ScheduledAction> scheduled = new ArrayList<>();
    /**
     * Shared by all menus and only advanced by updateFrame, so scheduled actions, takes and
     * flashes do not progress while no menu renders.
     */
    private static double clock;                           // seconds advanced by rendered frames; drives scheduled
    /**
     * The first frame after start adds no time, so a long gap before the first render is never
     * counted.
     */
    private static long lastFrameNanos;                    // real frame timestamp; 0 = first frame

    static {
        // Builds the string table in two passes over length-prefixed segments: the first segment
        // is 4 chars long, and after each segment the next char gives the next segment's length.
        // Each char is XORed with a 7-entry cycling mask and the result interned.
        try {
            String[] strings = new String[27];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            int segmentLength = 4;
            int position = -1;
            boolean secondPart = false;
            while (true) {
                position++;
                char[] chars = data.substring(position, position + segmentLength).toCharArray();
                int index = 0;
                do {
                    int mask = switch (index % 7) {
                        case 0 -> 33;
                        case 1 -> 83;
                        case 2 -> 61;
                        case 3 -> 50;
                        case 4 -> 117;
                        case 5 -> 7;
                        default -> 103;
                    };
                    chars[index] = (char) (chars[index] ^ mask);
                    index++;
                } while (index < chars.length);
                // Entries are stored in the order they are read, which is the order
                // decryptString's index arithmetic relies on.
                strings[count++] = new String(chars).intern();
                position += segmentLength;
                if (position < dataLength) {
                    // The length prefix is read as a char value, so each segment may be up to
                    // 65535 chars long.
                    segmentLength = data.charAt(position);
                    continue;
                }
                if (secondPart) {
                    break;
                }
                // The second pass restarts with a 10-char first segment; after it finishes, the
                // loop exits.
                data = "";
                dataLength = data.length();
                segmentLength = 10;
                position = -1;
                secondPart = true;
            }
            ENCRYPTED_STRINGS = strings;
            STRING_CACHE = new String[27];

            // Integer entries are 8-byte big-endian chunks, each XORed with this key; decryptInt
            // later XORs in a second key and truncates the result to int.
            long intKey = 94282823580520L;
            long[] values = new long[18];
            int valueCount = 0;
            String intData = "";
            int intDataLength = intData.length();
            int offset = 0;
            boolean secondInts = false;
            while (true) {
                byte[] bytes = intData.substring(offset, offset + 8).getBytes("");
                offset += 8;
                // Assembles the eight bytes most significant first; masking with 0xff keeps
                // negative bytes from sign-extending into the higher bits.
                long value = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                values[valueCount++] = value ^ intKey;
                if (offset >= intDataLength) {
                    if (secondInts) {
                        break;
                    }
                    intData = "";
                    intDataLength = intData.length();
                    offset = 0;
                    secondInts = true;
                }
            }
            ENCRYPTED_INTS = values;
            INT_CACHE = new Integer[18];
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, including checked ones, so class initialization
            // fails with the original cause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Returns the cached menu for this module instance; the map compares modules by identity. When
     * HaloScript.of gives null nothing is cached, so a later call asks again.
     */
    public static @Nullable HaloMenu of(FabricModule module) {
        var p = INSTANCES.get(module);
        if (p == null) {
            var script = HaloScript.of(module);
            if (script == null) return null;
            // The second argument is the key from which the constructor derives every lookup key
            // it uses.
            p = new HaloMenu(module, 0x303783c0120aL ^ 0x384a349a0664L, script);
            INSTANCES.put(module, p);
        }
        return p;
    }

    /**
     * True only for the active menu, only when it belongs to this module, and only while it has
     * not been released by tryClose.
     */
    static boolean showing(FabricModule module) {
        var a = active;
        return a != null && a.owner == module && a.everShown;
    }

    /** Module-owned work scheduled with {@link #later}, due once {@link #clock} reaches {@code at}. */
    private record ScheduledAction(double at, Consumer<class_746> action) {}

    /**
     * Runs {@code action} on the local player once the panel clock has advanced by {@code delay}
     * seconds. Pending actions are dropped when the panel closes or the owned state is cleared.
     */
    static void later(float delay, Consumer<class_746> action) {
        // Due times are absolute clock values; with the clock at 12.0, a delay of 0.5 makes the
        // action due once clock reaches 12.5.
        scheduled.add(new ScheduledAction(clock + delay, action));
    }

    /**
     * These text accessors each return one fixed table entry selected and unmasked by
     * decryptString from constant arguments; changing any argument selects or unmasks a different
     * entry.
     */
    @Override public String title() {
        return decryptString(2054915460 - (char) -29990, -2054915460 - -(char) -23801, (int) 61544641239048L);
    }

    @Override public String subtitle() {
        return decryptString(557440710 - 18239, 557440710 - 21849, (int) 11360745944363L);
    }

    @Override public String icon() {
        return decryptString(-1686739830 + -(char) -17044, -1686739830 - 26558, (int) 72926857905594L);
    }

    @Override public String action() {
        return decryptString(1896713970 + 1686, 1896713970 + 25901, (int) 98717425071907L);
    }

    /**
     * Needs a world and a player for which method_5805 holds and method_7325 does not. It also
     * needs the active slot to be free, to be this menu, or to hold a menu that has been released.
     */
    @Override public boolean available() {
        class_310 client = class_310.method_1551();
        return client.field_1687 != null && client.field_1724 != null && client.field_1724.method_5805()
                && !client.field_1724.method_7325() && (active == null || active == this || !active.everShown);
    }

    /**
     * Docks on the right and keeps the world running while shown, so cues and scheduled actions
     * act on a live player.
     */
    @Override public OverlayPanel.DockSide dock() { return OverlayPanel.DockSide.RIGHT; }

    @Override public boolean keepsWorldRunning() { return true; }

    /**
     * The module this menu belongs to; its settings feed computeSettingsHash and its id appears in
     * describe.
     */
    private final FabricModule owner;
    private final HaloScript script;
    /**
     * open follows setOpen; everShown stays true after closing until tryClose, so the camera
     * hand-off keeps the slot reserved.
     */
    private boolean open;
    private boolean everShown;
    /**
     * Set by the close button and handed out exactly once through consumeCloseRequest.
     */
    private boolean closeRequested;            // the window should close the screen
    private boolean hintShown;                 // the automatic run after opening has been attempted

    /** Clock time of the first settled frame since opening; -1 before it. */
    private double openedAt = -1d;

    /** Hash of the module's settings; a change replays the take. */
    private int settingsHash;
    /** Clock time a setting last changed; -1 = quiet. */
    private double lastHoverTime = -1d;
    /**
     * The cues of the take being played; set to the script's timeline when a take starts and
     * emptied by reset.
     */
    private List<HaloScript.Cue> timeline = List.of();
    /**
     * Clock time the current take started; -1 means no take.
     */
    private double startedAt = -1d;
    /**
     * Take length in seconds; playFeedback keeps it at 0.5 or more.
     */
    private float duration = 1f;
    /**
     * Index of the next cue to fire in timeline.
     */
    private int stepIndex;
    /**
     * Indexed like timeline; a cue at an index past this array's length still fires but is neither
     * recorded nor flashed.
     */
    private final double[] stepTimes;          // clock time each cue fired
    private boolean pulsing;                   // loop toggle: the take repeats until toggled off

    /**
     * Play and loop never change; reset and close are built once in the constructor and rendered
     * after the action buttons.
     */
    private final MenuItem playButton, loopButton;
    private MenuItem resetButton, closeButton;
    private final List<MenuItem> actions = new ArrayList<>();

    /**
     * Pill hit box as x, y, width, height; a width of 0 makes hitTest miss it, which render uses
     * to disable clicks while hidden.
     */
    private final float[] pillBounds = new float[4];
    private final float[] noteBounds = new float[4];
    private boolean compact;                   // action buttons collapse to bare icons to fit

    // ---- animations -----------------------------------------------------------------------

    private final Spring panelAnim = Spring.smooth(0f);
    /**
     * Drives the timeline chip's width so it grows or shrinks when the cue list changes.
     */
    private final Spring noteAnim = new Spring(0f, 420f, 41f);
    private final Spring hintAnim = Spring.smooth(0f);
    private final Spring playAnim = Spring.smooth(0f);

    // ---- window state -----------------------------------------------------------------------

    private float screenRight, canvasWidth, canvasHeight;

    // ---- behaviour -----------------------------------------------------------------------

    private boolean dragging;
    /**
     * Last pointer position seen while dragging; mouseDrag sends only the step since this point to
     * the camera.
     */
    private float dragStartX, dragStartY;
    /**
     * Time of the last press outside the pill that started a drag; 0 means there is no pending
     * first click.
     */
    private long lastClickTime;
    /**
     * Set by any drag step or zoom; once set, the hint chip fades out for the rest of this
     * opening.
     */
    private boolean panned;
    /**
     * Identity token for the move cursor claim, kept apart from the buttons, which claim the hand
     * cursor with themselves.
     */
    private final Object cursorOwner = new Object();

    /**
     * Derives one lookup key per button from the menu key by XOR. The lambdas capture these keys,
     * so each button's sounds resolve to the same table entries every time.
     */
    private HaloMenu(FabricModule module, long key, HaloScript script) {
        long playKey = key ^ 0x3fa5accbc86bL;
        long actionKey = key ^ 0x61e10aa41bd6L;
        long closeKey = key ^ 0x5571d48d5abdL;
        long loopKey = key ^ 0x58850b7c6da1L;
        long resetKey = key ^ 0x5526f4078406L;
        // stepTimes is sized once from a table value and does not follow the script's cue count.
        stepTimes = new double[decryptInt(6779, 0xd4d4da1b07db0d3L ^ key)];
        this.owner = module;
        this.script = script;
        playButton = new MenuItem(decryptString(-1218819930 - -11805, -1218819930 - -11585, (int) key),
                decryptString(-1218819930 - -11829, 1218819930 - 10343, (int) key), () -> playFeedback(playKey));
        loopButton = new MenuItem(decryptString(-1218819930 - -11811, -1218819930 - -12803, (int) key),
                decryptString(-1218819930 - -11809, -1218819930 - -4583, (int) key), () -> {
            // Flipping pulsing alone does not stop a running take; updateFrame reads it when the
            // take reaches its end.
            pulsing = !pulsing;
            UiSoundPolicy.play(pulsing
                    ? decryptString(-1138342950 - 10352, -1138342950 - -5164, (int) loopKey)
                    : decryptString(-1138342950 - 10345, 1138342950 + 10364, (int) loopKey));
            // Turning loop on while nothing plays starts a take at once; turning it on mid-take
            // waits for the current one.
            if (pulsing && startedAt < 0.0) playFeedback(loopKey ^ 0x6720a7b7a5caL);
        });
        // One button per script action, in declaration order.
        for (var a : script.actions) {
            // Each button passes its own Action to runAction, which only runs it when a player
            // exists and the script shows no note.
            actions.add(new MenuItem(a.label(), a.icon(), () -> runAction(a, actionKey ^ 0x3989b395c4adL)));
        }
        // Resets only the camera view; the module keeps its state.
        resetButton = new MenuItem("", decryptString(-1218819930 - -11821, -1218819930 - -1751, (int) key), () -> {
            HaloCamera.resetView();
            UiSoundPolicy.play(decryptString(1130216610 + 13884, -1130216610 - 11673, (int) resetKey), 1.1f);
        });
        closeButton = new MenuItem(decryptString(-1218819930 - -11832, -1218819930 - 5578, (int) key),
                decryptString(-1218819930 - -11827, 1218819930 + 5308, (int) key), () -> {
            // Only flags the request; the screen reads it through consumeCloseRequest, and
            // setOpen(false) does the teardown.
            closeRequested = true;
            UiSoundPolicy.play(decryptString(1675074600 - 28588, -1675074600 - -(char) -32503, (int) closeKey));
        });
    }

    // ---- lifecycle -----------------------------------------------------------------------

    @Override
    public void setOpen(boolean open) {
        // Repeated calls with the same state return early, so the reset below runs only on a real
        // change.
        long hashKey = 127336339001441L ^ 0x5bb6901d1c22L;
        class_310 client = class_310.method_1551();
        if (open == this.open) return;
        this.open = open;
        // Clears any drag in progress so a release that arrives after the toggle cannot leave the
        // camera dragging.
        dragging = false;
        if (open) {
            // Only one Halo is active at a time; opening another tears the previous one down.
            if (active != null && active != this) active.tryClose(true);
            // Taking the slot here makes available() false for every other menu until this one is
            // released.
            active = this;
            if (!everShown) everShown = true;
            HaloCamera.open();
            hintShown = false;
            openedAt = -1d;           // the clock starts at the first settled frame
            // Recording the current hash as the baseline keeps opening itself from counting as a
            // settings change and triggering a replay.
            settingsHash = computeSettingsHash(hashKey);
            lastHoverTime = -1d;
            panned = false;
            // Snapping both to 0 makes the panel and the hint fade in from nothing on every
            // opening.
            panelAnim.snap(0f);
            hintAnim.snap(0f);
            // Clears any take left from before, so the automatic run in updateFrame sees nothing
            // playing.
            reset();
        } else {
            reset();
            // Scheduled work belongs to the open preview; clearing it keeps actions from firing on
            // the player after closing.
            scheduled.clear();
            pulsing = false;
            // everShown and active are left alone here; tick releases them once
            // HaloCamera.active() turns false.
            HaloCamera.close(ModulePages.currentOwner() == null);
            if (client.field_1724 != null) script.closed(client.field_1724);
        }
    }

    @Override
    public boolean consumeCloseRequest() {
        var c = closeRequested;
        closeRequested = false;
        return c;
    }

    /**
     * Tears the menu down. Without {@code force} this does nothing while the menu is still open;
     * with it an open menu is closed, its script and camera reset. Either way the menu stops
     * showing and releases the active slot.
     */
    private void tryClose(boolean force) {
        // A plain call on an open menu is a no-op, so tick cannot release a menu that the user
        // still has open.
        if (open && !force) return;
        // The forced path repeats setOpen(false)'s teardown but calls HaloCamera.reset instead of
        // HaloCamera.close.
        if (force && open) {
            open = false;
            reset();
            scheduled.clear();
            pulsing = false;
            class_310 client = class_310.method_1551();
            if (client.field_1724 != null) script.closed(client.field_1724);
            HaloCamera.reset();
        }
        // Releasing everShown and the slot is what lets another module's menu report available()
        // again.
        if (everShown) everShown = false;
        if (active == this) active = null;
    }

    /**
     * Runs every client tick: keeps the active menu in sync with the window and the camera
     * hand-off, and tears it down once the world is gone or the hand-off has finished.
     */
    static void tick(class_310 client) {
        // Works on the active menu only; a menu that has been released gets no tick.
        var a = active;
        if (a == null) return;
        // With a world and a player present, closing is driven by whether a module page still owns
        // the screen.
        if (client.field_1687 != null && client.field_1724 != null) {
            if (a.open && ModulePages.currentOwner() == null) {
                a.setOpen(false);
            }
            // While closing with no page left, the camera is pushed through its exit before the
            // slot is released.
            if (!a.open && HaloCamera.active() && ModulePages.currentOwner() == null) {
                HaloCamera.hurry();
            }
            // Checked after the steps above, so a menu closed earlier in this same tick can be
            // released in the same call once the camera is inactive.
            if (!a.open && !HaloCamera.active()) {
                a.tryClose(false);
            }
            return;
        }
        a.tryClose(true);                     // the world is gone
    }

    // ---- playback ---------------------------------------------------------------------------

    /** Starts one run of the module's script timeline, or plays the refusal sound. */
    private void playFeedback(long key) {
        // A take starts only with a player present and no note from the script; otherwise the
        // refusal sound plays and the state stays as it was.
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && script.note() == null) {
            timeline = script.timeline();
            // A script length of 0.3 gives a duration of 0.5, so the progress sweep and the loop
            // hold always have a nonzero span.
            duration = Math.max(0.5f, script.length());
            startedAt = clock;
            // Starting over rewinds to the first cue even if a take was mid-way, which is how the
            // loop and replays restart.
            stepIndex = 0;
            UiSoundPolicy.play(decryptString(462546030 - 9663, 462546030 - 11647, (int) key), 1.05f, .7f);
            return;
        }
        UiSoundPolicy.play(decryptString(462546030 - 9661, -462546030 - 3101, (int) key));
    }

    /**
     * Uses the same gate as playFeedback: the action runs on the local player only when there is
     * no script note, and otherwise the refusal sound plays.
     */
    private void runAction(HaloScript.Action action, long key) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && script.note() == null) {
            action.action().accept(client.field_1724);
            return;
        }
        UiSoundPolicy.play(decryptString(241955220 - 18410, -241955220 - -15182, (int) key));
    }

    // ---- settings hash ----------------------------------------------------------------------

    /** A hash over the module's saved settings; a change means a setting was edited. */
    private int computeSettingsHash(long key) {
        // Folds each setting's saved form into a running value, h = h * m + hash. Both the order
        // of settings and each value count, so reordering settings also changes the result.
        int h = 1;
        for (var s : this.owner.settings()) {
            try {
                h = h * decryptInt(11715, 0x4ecaecac3c1d5f4aL ^ key) + s.save().hashCode();
            } catch (RuntimeException e) {
                // Multiplying by a second factor still changes h when save throws, so a failing
                // setting keeps its place in the sequence.
                h *= decryptInt(32592, 0x4bd8173b1e3e8dc2L ^ key); // an unreadable setting still perturbs it
            }
        }
        return h;
    }

    // ---- per-frame work -----------------------------------------------------------------------

    private void reset() {
        // Back to idle: no take, first cue next, and the timeline preview falls back to the
        // script's own cues.
        startedAt = -1d;
        stepIndex = 0;
        timeline = List.of();
    }

    /**
     * Per-frame housekeeping independent of what is drawn: the clock, the script timeline,
     * scheduled actions, settings-change replays and the automatic run after opening.
     */
    private void updateFrame(long key) {
        // Both keys are derived from the key render passes in, so replays and the settings hash
        // use fixed table entries.
        long playKey = key ^ 0x3b63d27359ceL;
        long hashKey = key ^ 0x24c294bf4988L;
        long now = System.nanoTime();
        // Each frame adds at most 0.1 s, so a 250 ms stall advances the clock by only 0.1 and cues
        // fire late instead of all at once.
        float wall = lastFrameNanos == 0L ? 0f : Math.min(.1f, (now - lastFrameNanos) / 1E09F);
        lastFrameNanos = now;
        clock += wall;

        class_746 player = class_310.method_1551().field_1724;
        // Without a player, nothing below can run: cues, scheduled actions and replays all wait,
        // though the clock above has already advanced.
        if (player == null) return;

        if (startedAt >= 0.0) {
            // Elapsed seconds within the current take.
            double t = clock - startedAt;
            // Fire each due cue once, in order.
            while (stepIndex < timeline.size()) {
                var cue = timeline.get(stepIndex);
                // The negated test also stops on a NaN time, so such a cue and the ones after it
                // never fire.
                if (!(cue.at() <= t)) break;
                if (stepIndex < stepTimes.length) stepTimes[stepIndex] = clock;
                timeline.get(stepIndex++).action().accept(player);
            }
            // With loop on, the take holds HOLD_BONUS past its end before restarting. Without it,
            // the take stays set after its end: playing turns false, so the progress sweep fades
            // while the cue dots stay lit.
            if (t >= duration + (pulsing ? HOLD_BONUS : 0f)) {
                if (pulsing && this.open) {
                    playFeedback(playKey);         // loop: run the take again
                } else if (t >= duration + 1.2) {
                    reset();
                }
            }
        }

        // Each action is removed before it runs, so it fires exactly once even if it fails.
        Iterator<ScheduledAction> it = scheduled.iterator();
        while (it.hasNext()) {
            var f = it.next();
            if (f.at() <= clock) {
                it.remove();
                f.action().accept(player);
            }
        }

        // Hashed every frame, so an edit made anywhere, open or not, restarts the replay wait.
        int newHash = computeSettingsHash(hashKey);
        if (newHash != settingsHash) {
            settingsHash = newHash;
            lastHoverTime = clock;
        }
        // Edits at 10.0 and 10.3 on the clock replay the take once, at the first frame where the
        // clock reaches 10.85.
        if (lastHoverTime >= 0.0 && clock - lastHoverTime >= SWEEP_THRESHOLD) {
            lastHoverTime = -1d;
            boolean playing = startedAt >= 0.0 && clock - startedAt < duration;
            // No replay before the automatic opening run has been tried, none while a take is
            // still inside its duration, and none while the script shows a note.
            if (this.open && hintShown && !playing && script.note() == null) {
                playFeedback(playKey);
            }
        }

        if (!this.open) return;
        // The opening timer starts only once the camera has settled, so the 0.25 s wait does not
        // overlap the camera's approach.
        if (!HaloCamera.settled()) return;
        if (openedAt < 0.0) {
            openedAt = clock;
        }
        if (hintShown) return;
        if (!(clock - openedAt >= OPEN_DELAY)) return;
        // Marked as attempted before the checks below, so there is at most one automatic run per
        // opening even when it is skipped.
        hintShown = true;
        if (!(startedAt < 0.0)) return;
        if (script.note() != null) return;
        playFeedback(playKey);
    }

    // ---- rendering -----------------------------------------------------------------------------

    @Override
    public void render(UiContext ui, float mouseX, float mouseY) {
        // All rendering keys come from this constant, one per part of the panel.
        long key = 89791259112357L;
        long pillKey = key ^ 0x58d7275626e5L;
        long hintKey = key ^ 0x466d589ce34cL;
        long timelineKey = key ^ 0x67961b58ed37L;
        // Frame work runs first, so the pill and timeline draw the state of this frame's clock.
        updateFrame(key ^ 0x5d11e1f8f66eL);
        var canvas = ui.canvas;
        screenRight = mouseY;
        canvasWidth = canvas.width();
        canvasHeight = canvas.height();
        float left = 16f;
        // Keeps the usable span at least 200 wide past the left margin.
        float right = Math.max(left + 200f, mouseY - 16f);
        // Sends the camera the horizontal centre of the span mapped to -1..1, plus a vertical
        // term. A centre of 400 on an 800-wide canvas gives 0; a 500-tall canvas gives 1 - 390/500
        // = 0.22.
        HaloCamera.frame((left + right) / 2f / canvasWidth * 2f - 1f, 1f - (canvasHeight - 110f) / canvasHeight);
        // The panel only fades in over the last 38% of the camera's progress: 0.62 gives 0, 0.81
        // gives 0.5 before easing, and 1 gives 1.
        float reveal = Easing.SMOOTHSTEP.apply(clamp01((HaloCamera.progress() - 0.62f) / 0.38f));
        float panelAlpha = panelAnim.target(open ? reveal : 0f).update(MotionPreset.MENU.dt(ui.dt)) * mouseX;
        // The move cursor is claimed even when the panel is invisible, so it stays during a drag.
        if (dragging) {
            ui.claim(cursorOwner, UiContext.CursorType.MOVE);
        }
        if (panelAlpha <= 0.01f) {
            // A zero width disables the pill hit box, so mouseDown treats clicks as view drags
            // while the panel is faded out.
            pillBounds[2] = 0f;
            return;
        }

        canvas.pushAlpha(panelAlpha);
        // The panel rises into place as it fades in: at alpha 0.5 it sits 9 lower.
        float slide = (1f - panelAlpha) * 18f;
        renderPill(ui, canvas, left, right, slide, pillKey);
        renderTimeline(ui, canvas, slide, timelineKey);
        renderHint(ui, canvas, hintKey, left, panelAlpha);
        canvas.popAlpha();
    }

    /**
     * Lays out the pill from its label and buttons, stores the hit boxes that mouseDown tests, and
     * then draws each button in order.
     */
    private void renderPill(UiContext ui, GuiPainter canvas, float left, float right, float slide, long key) {
        long widthKey = key ^ 0xfdd4fa76aa8L;
        String label = decryptString(256635060 + 18226, 256635060 + 23924, (int) key);
        float labelWidth = canvas.textWidth(FontWeight.SEMIBOLD, label, 9.5f);
        List<MenuItem> buttons = buildItems();
        // Layout starts uncompact each frame, so the action buttons regain their labels as soon as
        // the space allows.
        compact = false;
        float widths = totalWidth(canvas, widthKey, buttons);
        // Too narrow for the label: drop it; still too narrow: collapse the action buttons too.
        boolean narrow = 32f + labelWidth + widths + 10f > right - left;
        // Example with a 400-wide span, label 60 and buttons 320: 32 + 60 + 320 + 10 = 402 > 400
        // drops the label, and 26 + 320 + 10 = 356 fits, so the actions keep their labels.
        if (narrow && 26f + widths + 10f > right - left) {
            compact = true;
            widths = totalWidth(canvas, widthKey, buttons);
        }

        float head = narrow ? 26f : 32f + labelWidth;
        float pillWidth = head + widths + 10f;
        // Centred in the span but never left of its left edge: span 16..416 with a 300-wide pill
        // gives x = 66.
        float pillX = Math.max(left, (left + right) / 2f - pillWidth / 2f);
        float pillY = canvasHeight - PILL_BOTTOM - PILL_HEIGHT + slide;
        pillBounds[0] = pillX;
        // The hit box starts 32 above the pill, over the timeline row, and its 66 height ends at
        // the pill's bottom edge, so clicks on the timeline are consumed too.
        pillBounds[1] = pillY - BUTTON_HEIGHT - TIMELINE_GAP;
        pillBounds[2] = pillWidth;
        pillBounds[3] = 66f;

        canvas.shadow(pillX, pillY, pillWidth, PILL_HEIGHT, PILL_HEIGHT / 2, 22f,
                0f, 0f, 6f, decryptInt(19002, 0x61836230a339a1b1L ^ key));
        canvas.roundRect(pillX, pillY, pillWidth, PILL_HEIGHT, PILL_HEIGHT / 2,
                AccentTheme.tint(decryptInt(22904, 0x12a3d89b6d5eb2f4L ^ key)));
        canvas.roundRectOutlineGradient(pillX, pillY, pillWidth, PILL_HEIGHT, PILL_HEIGHT / 2,
                1f, 90f, decryptInt(25495, 0x64d5a5582a7c0818L ^ key), decryptInt(3415, 0x5a770124940666d3L ^ key));

        float midline = pillY + PILL_HEIGHT / 2;
        // The status dot breathes between 0.1 and 1.0 in strength; with reduced motion it holds at
        // 0.7.
        float pulse = MotionPreset.reduced() ? 0.7f : 0.55f + 0.45f * (float) Math.sin(ui.time * 3.2f);
        canvas.glowCircle(pillX + 12f + 6f, midline, 3f, 7f, Colors.withAlpha(Palette.PINK, 0.45f * pulse));
        canvas.circle(pillX + 12f + 6f, midline, 3f, Colors.lerp(Palette.MAGENTA, Palette.PINK, pulse));
        if (!narrow) {
            canvas.text(FontWeight.SEMIBOLD, label, pillX + 12f + 14f + 6f, midline, 9.5f, Palette.TEXT,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        }

        // Buttons are placed left to right from the end of the head; each one's gap is added
        // before it.
        float cursor = pillX + head;
        // True only inside the take's duration, so the press glow and icon swap end when the take
        // ends, not when reset clears it.
        boolean playing = startedAt >= 0.0 && clock - startedAt < duration;
        float progressAlpha = playAnim.target(playing ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
        for (MenuItem item : buttons) {
            float gap = isFixed(item) ? 14f : 5f;
            if (isFixed(item)) {
                // Dividers sit in the middle of the 14-wide gap in front of play, the first action
                // and reset.
                canvas.rect(cursor + gap / 2f - 0.5f, pillY + 9f, 1f, 16f, decryptInt(24393, 0x551c736eded5b4ccL ^ key));
            }
            cursor += gap;
            float itemW = itemWidth(canvas, item);
            float itemH = BUTTON_HEIGHT;
            float itemY = pillY + (PILL_HEIGHT - BUTTON_HEIGHT) / 2;
            // Stored every frame, so the hit boxes always match what was drawn last; mouseDown
            // reads them.
            item.bounds[0] = cursor;
            item.bounds[1] = itemY;
            item.bounds[2] = itemW;
            item.bounds[3] = itemH;
            // The reset button is only live once the view has actually moved.
            boolean enabled = item != resetButton || HaloCamera.moved();
            // Disabled buttons and presses during a drag get no hover and no hand cursor; the same
            // rule gates clicks on reset in mouseDown.
            boolean hovered = enabled && !dragging && !ui.masked() && hitTest(item.bounds, ui.mouseX, ui.mouseY);
            if (hovered) ui.claim(item, UiContext.CursorType.HAND);
            float hover = item.hoverAnim.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
            float press = item.toggleAnim.update(MotionPreset.TOGGLE.dt(ui.dt));
            canvas.push();
            // A fresh press springs from 1 to 0, so the button shrinks to 95% and settles back.
            canvas.scaleAround(1f - 0.05f * press, cursor + itemW / 2f, itemY + itemH / 2f);
            boolean loopOn = item == loopButton && pulsing;

            if (item == playButton) {
                canvas.glow(cursor, itemY, itemW, itemH, itemH / 2f, 12f,
                        Colors.withAlpha(Palette.VIOLET, 0.22f + 0.2f * hover + 0.15f * progressAlpha));
                canvas.roundRectGradient(cursor, itemY, itemW, itemH, itemH / 2f, 0f,
                        Colors.withAlpha(Palette.INDIGO, 0.88f + 0.12f * hover),
                        Colors.withAlpha(Palette.PURPLE, 0.88f + 0.12f * hover));
                // Progress sweep across the play button while a take runs.
                if (progressAlpha > 0.01f && startedAt >= 0.0) {
                    // The sweep fills with elapsed time: 1 s into a 2 s take covers half the
                    // button, and it clamps at full once the take ends.
                    float fraction = clamp01((float) ((clock - startedAt) / duration));
                    canvas.pushClip(cursor, itemY, itemW, itemH, itemH / 2f);
                    canvas.rect(cursor, itemY, itemW * fraction, itemH, Colors.withAlpha(-1, 0.13f * progressAlpha));
                    canvas.popClip();
                }
            } else if (loopOn) {
                canvas.roundRectGradient(cursor, itemY, itemW, itemH, itemH / 2f, 0f,
                        Colors.withAlpha(Palette.INDIGO, 0.7f + 0.2f * hover),
                        Colors.withAlpha(Palette.MAGENTA, 0.7f + 0.2f * hover));
            } else {
                canvas.roundRect(cursor, itemY, itemW, itemH, itemH / 2f,
                        Colors.lerp(decryptInt(12662, 0x7e9a81a68008daf6L ^ key),
                                decryptInt(1494, 0x5587f519086e6e58L ^ key), hover));
            }
            canvas.roundRectOutline(cursor, itemY, itemW, itemH, itemH / 2f, 1f,
                    Colors.lerp(decryptInt(15961, 0x4a17e452325d5c9L ^ key),
                            decryptInt(2863, 0x4c12b3e38062e0acL ^ key), hover));

            int color;
            // Play and an active loop sit on a coloured fill, so their foreground stays at full
            // text colour.
            if (item == playButton || loopOn) {
                color = Palette.TEXT;
            } else if (enabled) {
                color = Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover);
            } else {
                color = Colors.withAlpha(Palette.TEXT_3, 0.6f);
            }

            // Icon-only buttons and compacted actions draw a centred 12-size icon; labelled ones
            // draw an 11-size icon at the left edge and then the label.
            if (item.label.isEmpty() || (compact && actions.contains(item))) {
                canvas.icon(item.icon, cursor + itemW / 2f, itemY + itemH / 2f, 12f, color);
            } else {
                // While a take is showing progress, the play button swaps to a second icon.
                String icon = item == playButton && progressAlpha > 0.5f
                        ? decryptString(256635060 + 18238, 256635060 + 11775, (int) key)
                        : item.icon;
                canvas.icon(icon, cursor + 11f + 5.5f, itemY + itemH / 2f, 11f,
                        item == closeButton ? Colors.lerp(Palette.PURPLE, Palette.TEXT, hover) : color);
                canvas.text(FontWeight.MEDIUM, item.label, cursor + 11f + 11f + 5f, itemY + itemH / 2f, 9f, color,
                        HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            }
            canvas.pop();
            cursor += itemW;
        }
    }

    /**
     * Builds a fresh list every call in pill order; renderPill, totalWidth and mouseDown all rely
     * on this order matching.
     */
    private List<MenuItem> buildItems() {
        var out = new ArrayList<MenuItem>();
        out.add(playButton);
        out.add(loopButton);
        out.addAll(actions);
        out.add(resetButton);
        out.add(closeButton);
        return out;
    }

    /** Whether a divider and a wider gap come before this item: play, the first action and reset. */
    private boolean isFixed(MenuItem b) {
        if (b == playButton) return true;
        // getFirst needs a non-empty list, hence the isEmpty guard.
        return b == resetButton || (!actions.isEmpty() && b == actions.getFirst());
    }

    /**
     * Sums each button's width plus the gap placed before it, the same walk renderPill makes when
     * positioning buttons.
     */
    private float totalWidth(GuiPainter c, long key, List<MenuItem> items) {
        float off = 0f;
        for (MenuItem item : items) {
            float width = itemWidth(c, item);
            int gap = isFixed(item) ? decryptInt(18481, 0x4ce998be1339c918L ^ key) : 5;
            off = off + (width + gap);
        }
        return off;
    }

    /** A button's width: a bare icon circle without a label (or a compact action), else icon + label. */
    private float itemWidth(GuiPainter c, MenuItem b) {
        // A button with a label of 40 wide gives 27 + 40 + 12 = 79; an icon-only or compacted
        // action is 28.
        if (b.label.isEmpty()) return 28f;
        if (!compact) return 27f + c.textWidth(FontWeight.MEDIUM, b.label, 9f) + 12f;
        if (actions.contains(b)) return 28f;
        return 27f + c.textWidth(FontWeight.MEDIUM, b.label, 9f) + 12f;
    }

    /**
     * Draws either the script's note chip or a row of cue dots joined by progress lines, centred
     * on the pill.
     */
    private void renderTimeline(UiContext ui, GuiPainter canvas, float slide, long key) {
        long chipKey = key ^ 0xfa10e24a61cL;
        float cx = pillBounds[0] + pillBounds[2] / 2f;
        // Equals the pill's top minus 32, the same row the pill hit box reaches up to.
        float top = canvasHeight - PILL_BOTTOM - PILL_HEIGHT - TIMELINE_GAP - 24f + slide;

        // The script's note replaces the timeline entirely.
        var note = script.note();
        if (note != null) {
            float noteWidth = canvas.textWidth(FontWeight.MEDIUM, note, 8.5f) + 40f;
            float noteX = cx - noteWidth / 2f;
            drawChip(canvas, chipKey, noteX, top, noteWidth);
            canvas.icon(decryptString(860081340 - (char) -12149, -859950270 + -(char) -9470, (int) key),
                    noteX + 16f, top + 12f, 11f, Palette.PINK);
            canvas.text(FontWeight.MEDIUM, note, noteX + 28f, top + 12f, 8.5f, Palette.TEXT_2,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            return;
        }

        // During a take, the row shows the cues being played; otherwise it previews the script's
        // timeline.
        List<HaloScript.Cue> cues = startedAt >= 0.0 ? timeline : script.timeline();
        int count = cues.size();
        if (count == 0) return;
        float gap = 18f;
        float[] widths = new float[count];
        float total = 0f;
        for (int i = 0; i < count; i++) {
            // Two cues with text 30 and 40 wide give widths of 42 and 52 and a total of 42 + 18 +
            // 52 = 112, so the chip is 140.
            widths[i] = 12f + canvas.textWidth(FontWeight.MEDIUM, cues.get(i).label(), 8.5f);
            total = total + (widths[i] + (i > 0 ? gap : 0f));
        }
        float chipWidth = total + 28f;
        float animatedWidth;
        // On first show the width snaps to its target so the chip does not grow from zero; after
        // that it springs toward each new width.
        if (!(noteAnim.value() <= 0f)) {
            animatedWidth = noteAnim.target(chipWidth).update(ui.dt);
        } else {
            animatedWidth = noteAnim.snap(chipWidth).value();
        }
        float chipX = cx - animatedWidth / 2f;
        noteBounds[0] = chipX;
        noteBounds[1] = top;
        noteBounds[2] = animatedWidth;
        noteBounds[3] = 24f;
        drawChip(canvas, chipKey, chipX, top, animatedWidth);

        float midY = top + 12f;
        // When idle, t is -1, so a cue at time zero or later never reads as reached.
        double t = startedAt >= 0.0 ? clock - startedAt : -1.0;
        float x = cx - total / 2f;
        for (int i = 0; i < count; i++) {
            var cue = cues.get(i);
            boolean reached = t >= cue.at();
            // since is 99 for unreached cues or unrecorded ones, which makes the flash effectively
            // zero.
            float since = reached && i < stepTimes.length ? (float) (clock - stepTimes[i]) : 99f;
            // A freshly fired cue flashes, decaying over a fraction of a second.
            float flash = reached ? (float) Math.exp(-since / 0.18f) : 0f;
            float dotX = x + 3.5f;
            if (i > 0) {
                var prev = cues.get(i - 1);
                float lineStart = x - gap + 3f;
                float lineEnd = x - 3f;
                canvas.rect(lineStart, midY - 0.5f, lineEnd - lineStart, 1f, decryptInt(12906, 0x78e9763f43a1230L ^ key));
                // The link into cue i fills in proportion to the time between the two cues. With a
                // previous cue at 1.0, this one at 2.0 and t at 1.5, half of it is lit; the 0.05
                // floor avoids dividing by zero for cues at the same time.
                if (t >= prev.at()) {
                    canvas.rect(lineStart, midY - 0.75f,
                            (lineEnd - lineStart) * clamp01((float) ((t - prev.at()) / Math.max(0.05f, cue.at() - prev.at()))),
                            1.5f, Colors.withAlpha(Palette.MAGENTA, 0.85f));
                }
            }
            if (flash > 0.01f) {
                canvas.glowCircle(dotX, midY, 3.5f + 3f * flash, 9f, Colors.withAlpha(Palette.PINK, 0.55f * flash));
            }
            float radius = 3f + 1.2f * flash;
            int dotColor = reached ? Colors.lerp(Palette.MAGENTA, -1, 0.5f * flash)
                    : decryptInt(14538, 0x41d48eb05eda989fL ^ key);
            canvas.circle(dotX, midY, radius, dotColor);
            canvas.text(FontWeight.MEDIUM, cue.label(), x + 7f + 5f, midY, 8.5f, reached ? Palette.TEXT : Palette.TEXT_3,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            x += widths[i] + gap;
        }
    }

    /**
     * Shared background for the note, timeline and hint chips: a shadow, a tinted fill and an
     * outline, all 24 tall with radius 12.
     */
    private void drawChip(GuiPainter canvas, long key, float x, float y, float width) {
        canvas.shadow(x, y, width, 24f, 12f, 16f, 0f, 0f, 4f, decryptInt(2352, 0x1356a342972b0f73L ^ key));
        canvas.roundRect(x, y, width, 24f, 12f, AccentTheme.tint(decryptInt(14467, 0x74f983100f423ec4L ^ key)));
        canvas.roundRectOutline(x, y, width, 24f, 12f, 1f, decryptInt(11415, 0x6e593a4927192adbL ^ key));
    }

    private void renderHint(UiContext ui, GuiPainter canvas, long key, float left, float alpha) {
        long chipKey = key ^ 0x2e5a4de0a867L;
        // Shown while open, settled and not yet panned, for the first nine seconds.
        boolean show = open && !panned && HaloCamera.settled() && (openedAt < 0.0 || clock - openedAt < 9.0);
        // Runs at 60% of the hover speed, so the hint fades in and out more gently than the
        // buttons.
        float hint = hintAnim.target(show ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt) * 0.6f);
        if (hint <= 0.01f) return;
        String text = decryptString(1887932280 - (char) -25295, 1887932280 - (char) -3798, (int) key);
        float width = canvas.textWidth(FontWeight.MEDIUM, text, 8.5f) + 40f;
        // The chip slides down into place: at hint 0 it sits at y 16, at hint 1 at y 22.
        float y = 22f - (1f - hint) * 6f;
        float x = Math.max(left, (left + screenRight - 16f) / 2f - width / 2f);
        // render only calls this with alpha above 0.01, so the value works out to hint.
        canvas.pushAlpha(hint / Math.max(alpha, 0.01f) * alpha);
        drawChip(canvas, chipKey, x, y, width);
        canvas.icon(decryptString(1887932280 - (char) -25289, -1887932280 - -(char) -22257, (int) key),
                x + 16f, y + 12f, 11f, Palette.PURPLE);
        canvas.text(FontWeight.MEDIUM, text, x + 28f, y + 12f, 8.5f, Palette.TEXT_2,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        canvas.popAlpha();
    }

    // ---- input ---------------------------------------------------------------------------------

    @Override
    public boolean mouseDown(float x, float y, int button) {
        // Used only to select the view-reset sound for the double-click.
        long key = 65589094995016L;
        if (!open) {
            return false;
        }
        // Inside the pill, every button press is consumed, even on empty pill area or with other
        // mouse buttons, so it never starts a drag.
        if (pillBounds[2] > 0f && hitTest(pillBounds, x, y)) {
            if (button == 0) {
                for (MenuItem item : buildItems()) {
                    // Reset is skipped until the view has moved, matching its disabled look in
                    // renderPill.
                    if (hitTest(item.bounds, x, y) && (item != resetButton || HaloCamera.moved())) {
                        // Starts the press animation at full and lets it spring back to zero.
                        item.toggleAnim.snap(1f).target(0f);
                        item.action.run();
                        return true;
                    }
                }
            }
            return true;
        }
        // Only left and right presses pan; other buttons are passed on.
        if (button > 1) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A double-click outside the pill resets the view.
        if (button == 0 && now - lastClickTime < DOUBLE_CLICK_MS) {
            // Clearing the timestamp keeps a third fast click from counting as a second
            // double-click.
            lastClickTime = 0L;
            // The click is consumed either way; the reset and its sound only happen if the view
            // has moved.
            if (HaloCamera.moved()) {
                HaloCamera.resetView();
                UiSoundPolicy.play(decryptString(649451850 - (char) -23983, -649451850 - -(char) -32447, (int) key), 1.1f);
            }
            return true;
        }
        lastClickTime = now;
        // Both left and right presses start a drag from this point.
        dragging = true;
        dragStartX = x;
        dragStartY = y;
        return true;
    }

    @Override
    public void mouseDrag(float x, float y) {
        // Moves arrive as positions; the camera receives only the step since the previous one.
        if (!dragging) {
            return;
        }
        float dx = x - dragStartX;
        float dy = y - dragStartY;
        dragStartX = x;
        dragStartY = y;
        if (dx != 0f || dy != 0f) {
            HaloCamera.drag(dx, dy);
            panned = true;
            // Any real movement cancels a pending double-click, so a drag followed by a click does
            // not reset the view.
            lastClickTime = 0L;
        }
    }

    @Override
    public void mouseUp(float x, float y, int button) {
        // Any release ends the drag, whatever button or position.
        dragging = false;
    }

    @Override
    public boolean scroll(float x, float y, double amount) {
        // A zero amount is passed on unconsumed; any other amount zooms and hides the hint like a
        // pan does.
        if (open && amount != 0.0) {
            HaloCamera.zoom(amount);
            panned = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean keyPressed(int keyCode) {
        // The key for the play sounds is fixed here, so the space key uses the same sound entries
        // each time.
        long playKey = 0x65eda3e51352L ^ 0x5235b874cf57L;
        if (!open) {
            return false;
        }
        switch (keyCode) {
            case 32: // space: run the take
                // Shows the same press animation a click on play would, then starts the take
                // without a hit test.
                playButton.toggleAnim.snap(1f).target(0f);
                playFeedback(playKey);
                return true;
            case 76: // L: toggle loop
                // Goes through the loop button's own action so the sound and the automatic start
                // behave the same as a click.
                loopButton.action.run();
                return true;
            default:
                return false;
        }
    }

    /**
     * Gives other code read access to the active menu, which may be one that is closed but not yet
     * released.
     */
    static @Nullable HaloMenu current() {
        return active;
    }

    /**
     * Formats a one-line state string from owner id, open, everShown, elapsed take time (or a
     * fixed text when idle), pulsing, clock and the camera's own description, using patterns
     * looked up by decryptString.
     */
    String describe() {
        long key = 42521478959595L;
        return String.format(Locale.ROOT, decryptString(1302704730 + (char) -16144, 1302704730 + (char) -16869, (int) key),
                owner.id(), open, everShown,
                startedAt >= 0.0
                        ? String.format(Locale.ROOT, decryptString(1302704730 + (char) -16130, 1302704730 + 24178, (int) key),
                                clock - startedAt)
                        : decryptString(1302704730 + (char) -16143, -1302704730 - 25006, (int) key),
                pulsing, clock, HaloCamera.describe());
    }

    private static boolean hitTest(float[] bounds, float x, float y) {
        // Edges count as inside: bounds [10, 20, 30, 24] hit x = 40 but not 40.1, and a zero width
        // never hits.
        return bounds[2] > 0f && x >= bounds[0] && x <= bounds[0] + bounds[2]
                && y >= bounds[1] && y <= bounds[1] + bounds[3];
    }

    private static float clamp01(float value) {
        // NaN fails this test and Math.min returns NaN, so NaN passes through unchanged.
        if (value < 0f) {
            return 0f;
        }
        return Math.min(value, 1f);
    }

    /**
     * Full teardown: forces the active menu closed, resets the camera and forgets every cached
     * menu, so the next of() call builds a new one.
     */
    static void closeOwned() {
        if (active != null) {
            active.tryClose(true);
        }
        HaloCamera.reset();
        INSTANCES.clear();
        scheduled.clear();
    }

    private static String decryptString(int id, int seed, int key) {
        // The id, key and a constant select an entry; the result is decoded once and then served
        // from STRING_CACHE, so repeated calls return the same interned instance.
        int index = (id ^ key ^ 0x62a7) & 0xffff;
        if (STRING_CACHE[index] == null) {
            char[] chars = ENCRYPTED_STRINGS[index].toCharArray();
            // The low byte of the entry's first char selects a shift from a fixed 256-entry table.
            int shift = switch (chars[0] & 0xff) {
                case 0 -> 181; case 1 -> 81; case 2 -> 55; case 3 -> 130; case 4 -> 227; case 5 -> 74; case 6 -> 5; case 7 -> 189;
                case 8 -> 121; case 9 -> 77; case 10 -> 114; case 11 -> 89; case 12 -> 117; case 13 -> 123; case 14 -> 73; case 15 -> 240;
                case 16 -> 206; case 17 -> 219; case 18 -> 60; case 19 -> 150; case 20 -> 45; case 21 -> 164; case 22 -> 19; case 23 -> 6;
                case 24 -> 40; case 25 -> 149; case 26 -> 173; case 27 -> 202; case 28 -> 155; case 29 -> 243; case 30 -> 249; case 31 -> 68;
                case 32 -> 0; case 33 -> 37; case 34 -> 245; case 35 -> 64; case 36 -> 236; case 37 -> 28; case 38 -> 51; case 39 -> 253;
                case 40 -> 200; case 41 -> 250; case 42 -> 135; case 43 -> 197; case 44 -> 79; case 45 -> 215; case 46 -> 69; case 47 -> 17;
                case 48 -> 142; case 49 -> 141; case 50 -> 238; case 51 -> 50; case 52 -> 78; case 53 -> 222; case 54 -> 242; case 55 -> 41;
                case 56 -> 57; case 57 -> 71; case 58 -> 214; case 59 -> 56; case 60 -> 100; case 61 -> 46; case 62 -> 86; case 63 -> 44;
                case 64 -> 148; case 65 -> 137; case 66 -> 65; case 67 -> 216; case 68 -> 29; case 69 -> 218; case 70 -> 108; case 71 -> 111;
                case 72 -> 83; case 73 -> 72; case 74 -> 66; case 75 -> 226; case 76 -> 53; case 77 -> 166; case 78 -> 91; case 79 -> 58;
                case 80 -> 20; case 81 -> 255; case 82 -> 254; case 83 -> 247; case 84 -> 246; case 85 -> 208; case 86 -> 15; case 87 -> 125;
                case 88 -> 109; case 89 -> 156; case 90 -> 143; case 91 -> 76; case 92 -> 235; case 93 -> 31; case 94 -> 196; case 95 -> 151;
                case 96 -> 158; case 97 -> 251; case 98 -> 126; case 99 -> 9; case 100 -> 186; case 101 -> 146; case 102 -> 4; case 103 -> 132;
                case 104 -> 220; case 105 -> 8; case 106 -> 22; case 107 -> 175; case 108 -> 25; case 109 -> 52; case 110 -> 43; case 111 -> 133;
                case 112 -> 195; case 113 -> 99; case 114 -> 162; case 115 -> 85; case 116 -> 16; case 117 -> 11; case 118 -> 115; case 119 -> 84;
                case 120 -> 134; case 121 -> 194; case 122 -> 231; case 123 -> 165; case 124 -> 80; case 125 -> 110; case 126 -> 105; case 127 -> 171;
                case 128 -> 33; case 129 -> 18; case 130 -> 54; case 131 -> 232; case 132 -> 169; case 133 -> 191; case 134 -> 36; case 135 -> 47;
                case 136 -> 26; case 137 -> 2; case 138 -> 107; case 139 -> 34; case 140 -> 201; case 141 -> 152; case 142 -> 62; case 143 -> 61;
                case 144 -> 49; case 145 -> 112; case 146 -> 97; case 147 -> 193; case 148 -> 178; case 149 -> 124; case 150 -> 177; case 151 -> 127;
                case 152 -> 223; case 153 -> 161; case 154 -> 21; case 155 -> 203; case 156 -> 224; case 157 -> 23; case 158 -> 70; case 159 -> 106;
                case 160 -> 187; case 161 -> 119; case 162 -> 192; case 163 -> 32; case 164 -> 42; case 165 -> 113; case 166 -> 92; case 167 -> 183;
                case 168 -> 204; case 169 -> 207; case 170 -> 7; case 171 -> 185; case 172 -> 229; case 173 -> 248; case 174 -> 230; case 175 -> 82;
                case 176 -> 154; case 177 -> 122; case 178 -> 1; case 179 -> 184; case 180 -> 75; case 181 -> 94; case 182 -> 179; case 183 -> 90;
                case 184 -> 210; case 185 -> 138; case 186 -> 128; case 187 -> 188; case 188 -> 13; case 189 -> 237; case 190 -> 88; case 191 -> 252;
                case 192 -> 96; case 193 -> 174; case 194 -> 101; case 195 -> 95; case 196 -> 35; case 197 -> 190; case 198 -> 221; case 199 -> 145;
                case 200 -> 67; case 201 -> 211; case 202 -> 233; case 203 -> 93; case 204 -> 213; case 205 -> 159; case 206 -> 217; case 207 -> 225;
                case 208 -> 140; case 209 -> 234; case 210 -> 136; case 211 -> 172; case 212 -> 209; case 213 -> 198; case 214 -> 63; case 215 -> 160;
                case 216 -> 129; case 217 -> 116; case 218 -> 39; case 219 -> 239; case 220 -> 59; case 221 -> 139; case 222 -> 98; case 223 -> 153;
                case 224 -> 228; case 225 -> 24; case 226 -> 170; case 227 -> 120; case 228 -> 12; case 229 -> 157; case 230 -> 199; case 231 -> 104;
                case 232 -> 241; case 233 -> 38; case 234 -> 102; case 235 -> 10; case 236 -> 147; case 237 -> 118; case 238 -> 176; case 239 -> 14;
                case 240 -> 163; case 241 -> 244; case 242 -> 131; case 243 -> 205; case 244 -> 30; case 245 -> 87; case 246 -> 180; case 247 -> 27;
                case 248 -> 103; case 249 -> 212; case 250 -> 167; case 251 -> 144; case 252 -> 48; case 253 -> 168; case 254 -> 182;
                default -> 3;
            };
            int mixed = seed ^ key;
            // Two byte-sized running keys start from the low and second bytes of seed ^ key, minus
            // the shift, wrapped into 0..255. For example, 16 - 40 = -24 becomes 232.
            int even = (mixed & 0xff) - shift;
            if (even < 0) {
                even += 256;
            }
            int odd = ((mixed & 0xffff) >>> 8) - shift;
            if (odd < 0) {
                odd += 256;
            }
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ even);
                    // After each char the running key is rotated right by 3 within 8 bits and
                    // mixed with the decoded char: a key of 1 becomes 32 before the XOR.
                    even = ((even >>> 3 | even << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ odd);
                    odd = ((odd >>> 3 | odd << 5) ^ chars[i]) & 0xff;
                }
            }
            STRING_CACHE[index] = new String(chars).intern();
        }
        return STRING_CACHE[index];
    }

    private static int decryptInt(int id, long key) {
        // Picks the entry from the id and the key's low 15 bits; the full 64-bit key is then XORed
        // into the stored value and truncated to int.
        int index = id ^ (int) (key & 0x7fffL) ^ 0x3ec1;
        if (INT_CACHE[index] == null) {
            // Cached as an Integer, so later calls with the same index return the stored value
            // whatever key they pass.
            INT_CACHE[index] = (int) (ENCRYPTED_INTS[index] ^ key);
        }
        return INT_CACHE[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One pill button: fixed label, icon and click action, plus the hit box renderPill writes each
     * frame and mouseDown reads. Until the first render the box is all zeros, so hitTest misses
     * it.
     */
    private static final class MenuItem {
        final String label;
        final String icon;
        final Runnable action;
        final float[] bounds = new float[4];
        final Spring hoverAnim = Spring.smooth(0f);
        final Spring toggleAnim = Spring.snappy(0f);

        /**
         * An empty label makes the button icon-only in itemWidth and renderPill.
         */
        MenuItem(String label, String icon, Runnable action) {
            this.label = label;
            this.icon = icon;
            this.action = action;
        }
    }
}
