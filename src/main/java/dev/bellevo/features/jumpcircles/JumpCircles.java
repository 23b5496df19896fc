/*
 * Shows a docked overlay panel for a module and plays a timed round of steps from its ModelState
 * while JumpCircleCamera frames the view, with a button pill, a step timeline and a hint. Panels
 * are built lazily per module through of(), and at most one is active at a time. setOpen switches
 * a panel, tick() closes or dismisses it when the client state or the page owner goes away, and
 * render() drives everything else each frame by calling advance() first. A static clock, moved
 * only inside advance(), times rounds, actions queued with later(), the settings-change wait and
 * the automatic first start. Labels, sounds and several numbers are looked up at use through
 * decrypt and decryptInt from tables that the static initializer fills.
 */
package dev.bellevo.features.jumpcircles;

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
import org.lwjgl.glfw.GLFW;

public final class JumpCircles implements OverlayPanel {

    /**
     * Height of the bottom pill. drawPanel, drawTimeline and the panelBounds height all derive
     * their vertical positions from it, so they must change together.
     */
    private static final float PILL_H = 34f;
    private static final float BTN_H = 24f;

    /** Two clicks closer than this reset the view. */
    private static final long DOUBLE_CLICK_MS = 320L;

    /** Pause after a finished round before it loops again. */
    private static final float LEAD = 0.9f;
    /** Seconds the camera must rest before the first round starts on its own. */
    private static final float SETTLE = 0.25f;
    /** Seconds a settings change must hold before the round restarts. */
    private static final float HOLD = 0.55f;

    /**
     * Holds one panel per module, keyed by identity and filled lazily by of(). closeOwned()
     * empties it, so later of() calls build fresh panels.
     */
    private static final Map<FabricModule, JumpCircles> INSTANCES = new IdentityHashMap<>();
    /**
     * The single panel that may be shown. setOpen(true) force-dismisses any other panel before
     * taking this slot, and dismiss() clears it.
     */
    private static @Nullable JumpCircles active;

    /**
     * Actions queued by later() with an absolute clock time. advance() runs and removes the due
     * ones, and closing or closeOwned() drops all of them.
     */
    private static final List<ScheduledAction> scheduled = new ArrayList<>();
    /**
     * Seconds of panel time shared by all panels. It only moves inside advance(), so it stands
     * still while nothing renders.
     */
    private static double clock;
    /**
     * Zero until the first advance(), so that first frame adds no time to clock.
     */
    private static long lastFrameNanos;

    private final FabricModule module;
    private final ModelState model;

    /**
     * setOpen ignores calls that would not change this flag.
     */
    private boolean open;
    /** Set while this panel is the one being shown, cleared when it is dismissed. */
    private boolean shown;
    /**
     * Set by the close button and handed out once by consumeCloseRequest().
     */
    private boolean closeRequested;
    /** True once a round has been started on its own after the camera settled. */
    private boolean ended;

    /** Clock time at which the camera settled, or -1. */
    private double ringStart = -1;
    /**
     * Last hash of the module's saved settings, which advance() compares against every frame.
     */
    private int settingsHash;
    /**
     * Clock time of the latest settings change still waiting out HOLD, or -1 when none is pending.
     */
    private double lastChange = -1;
    /**
     * Steps captured when the current round started; empty while idle.
     */
    private List<ModelState.Step> timeline = List.of();
    /**
     * Clock time the current round started, or -1 when idle. Every running or idle check tests
     * startedAt >= 0.
     */
    private double startedAt = -1;
    /** Length of the current round in seconds. */
    private float songLength = 1f;
    /**
     * Index of the next timeline step to fire; the steps before it have already run this round.
     */
    private int nextHit;
    /** Clock time at which each timeline step fired. */
    private final double[] hitTimes;

    /** When set, a finished round starts again after a short pause. */
    private boolean boosted;

    /**
     * drawPanel, mouseDown and isPrimary identify the fixed buttons by reference, so these
     * instances must stay the same.
     */
    private final Button playButton;
    private final Button toggleButton;
    /**
     * Enabled only while JumpCircleCamera.moved() is true. Otherwise drawPanel dims it and
     * mouseDown skips it.
     */
    private Button resetButton;
    private final Button closeButton;
    /**
     * One button per model hit, in the model's order. Together they form their own group between
     * the toggle and reset buttons.
     */
    private final List<Button> extraButtons = new ArrayList<>();

    /**
     * Holds x, y, width and height of the whole bottom area, including the timeline pill. A width
     * of 0 makes contains() false, which is how a faded-out panel stops catching clicks.
     */
    private final float[] panelBounds = new float[4];
    /**
     * Holds x, y, width and height of the step pill, refreshed each time drawTimeline lays out
     * steps.
     */
    private final float[] hintBounds = new float[4];
    /** True when the row is too narrow even without the title; extra buttons then show only their icons. */
    private boolean showLabel;

    /**
     * Springs toward the eased camera progress while open and toward 0 when closed. Its value
     * times the frame alpha fades the whole panel.
     */
    private final Spring openAnim = Spring.smooth(0f);
    /**
     * Animates the timeline pill width, so the pill resizes smoothly when the step labels change.
     */
    private final Spring scrubAnim = new Spring(0f, 420f, 41f);
    /**
     * Fades the hint pill in and out.
     */
    private final Spring dimAnim = Spring.smooth(0f);
    /**
     * Moves to 1 while a round runs and back to 0 after it ends. It drives the play button's glow,
     * its fill and its icon swap.
     */
    private final Spring ringAnim = Spring.smooth(0f);

    /**
     * Screen and canvas sizes captured at the start of each render for the layout code and
     * drawHint.
     */
    private float screenW;
    private float winW;
    private float winH;
    /**
     * True from a press outside the panel until any mouse release. Drag deltas pan the camera only
     * while it is set.
     */
    private boolean dragging;
    /**
     * Last pointer position during a drag, so each mouseDrag reports only the change since the
     * previous call.
     */
    private float mx;
    private float my;
    /**
     * Wall-clock millis of the last press outside the panel, or 0 after a double click or a real
     * drag, so neither can pair with the next press.
     */
    private long lastClick;
    /** True once the user has dragged or zoomed the view; hides the hint. */
    private boolean panned;

    /**
     * Identity key used to claim the move cursor while dragging.
     */
    private final Object claimKey = new Object();

    /**
     * Encoded string table filled by the static initializer. STRINGS caches each entry after its
     * first decrypt().
     */
    private static final String[] ENCRYPTED_STRINGS;
    private static final String[] STRINGS;
    /**
     * Encoded int table. INTS caches each entry after its first decryptInt().
     */
    private static final long[] ENCRYPTED_INTS;
    private static final Integer[] INTS;

    static {
        // Reads the string data as chunks. The first chunk has length 6, and each later length is
        // the char stored right after the previous chunk. When the first data string runs out, a
        // second one is read into the same array before the loop ends.
        try {
            String[] strings = new String[27];
            int count = 0;
            String data = "";
            int dataLength = data.length();
            int chunkLength = 6;
            int pos = -1;
            boolean lastPart = false;
            while (true) {
                pos++;
                // Each chunk is unmasked and interned before it is stored.
                strings[count++] = unmask(data.substring(pos, pos + chunkLength));
                pos += chunkLength;
                if (pos < dataLength) {
                    chunkLength = data.charAt(pos);
                } else if (!lastPart) {
                    data = "";
                    dataLength = data.length();
                    chunkLength = 6;
                    pos = -1;
                    lastPart = true;
                } else {
                    break;
                }
            }

            // Int constants are read in 8-character groups. Each group becomes a big-endian long
            // from its bytes and is XORed with intKey. As with the strings, a second data string
            // is read after the first.
            long intKey = 115408426256259L;
            long[] ints = new long[18];
            int intCount = 0;
            String intData = "";
            int intDataLength = intData.length();
            int offset = 0;
            boolean lastIntPart = false;
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = intData.substring(start, offset).getBytes("");
                long value = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                ints[intCount++] = value ^ intKey;
                if (offset < intDataLength) continue;
                if (lastIntPart) break;
                intData = "";
                intDataLength = intData.length();
                offset = 0;
                lastIntPart = true;
            }

            // The plain caches start empty and are filled lazily by decrypt and decryptInt.
            ENCRYPTED_STRINGS = strings;
            STRINGS = new String[27];
            ENCRYPTED_INTS = ints;
            INTS = new Integer[18];
        } catch (Throwable thrown) {
            // sneakyThrow lets a checked exception from getBytes leave the static block without a
            // throws clause or a wrapper here.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * True only if this module's panel is the active one and still marked shown. A panel that has
     * closed but is not yet dismissed still counts.
     */
    static boolean showing(FabricModule module) {
        JumpCircles panel = active;
        return panel != null && panel.module == module && panel.shown;
    }

    /**
     * Queues action to run with the current player once clock has moved delay seconds on. Because
     * clock only advances during render, nothing fires while no panel renders, and setOpen(false)
     * drops the queue.
     */
    static void later(float delay, Consumer<class_746> action) {
        scheduled.add(new ScheduledAction(clock + delay, action));
    }

    /**
     * Returns the cached panel or builds one. When ModelState.of yields null, nothing is cached
     * and the next call tries again.
     */
    public static @Nullable JumpCircles of(FabricModule module) {
        long key = 0x12381065a812L ^ 0x4826bdd9ead1L;
        JumpCircles panel = INSTANCES.get(module);
        if (panel == null) {
            ModelState state = ModelState.of(module);
            if (state == null) return null;
            panel = new JumpCircles(module, key, state);
            INSTANCES.put(module, panel);
        }
        return panel;
    }

    /**
     * Builds the fixed buttons and one button per model hit. The derived keys only feed constant
     * lookups for labels, icons and sounds, and the length of hitTimes comes from a decoded
     * constant.
     */
    private JumpCircles(FabricModule module, long key, ModelState model) {
        long closeKey = key ^ 0x218b3cd4244dL;
        long resetKey = key ^ 0x71825e9af770L;
        long playKey = key ^ 0x22362b9479a0L;
        long toggleKey = key ^ 0x45b16fab5917L;
        long actionKey = key ^ 0x2761d15e449aL ^ 0x14e1c5a42607L;
        hitTimes = new double[decryptInt(12859, 0x44b5ca591221670fL ^ key)];
        this.module = module;
        this.model = model;
        playButton = new Button(decrypt(-1380167100 - -9976, -1380167100 - 19407, (int) key),
                decrypt(-1380167100 - -9971, 1380167100 + 8718, (int) key), () -> startRound(playKey));
        toggleButton = new Button(decrypt(-1380167100 - -9979, 1380167100 + 9141, (int) key),
                decrypt(-1380167100 - -9958, 1380167100 + 16705, (int) key), () -> {
            // Flips looping. When looping is switched on with no round started, a round starts
            // right away.
            boosted = !boosted;
            UiSoundPolicy.play(boosted
                    ? decrypt(-1038729750 - -(char) -7612, 1038598680 + (char) -1462, (int) toggleKey)
                    : decrypt(-1038729750 - -(char) -7604, -1038729750 - -(char) -5486, (int) toggleKey));
            if (boosted && startedAt < 0) startRound(toggleKey ^ 0x6787443f20b7L);
        });
        for (ModelState.Hit hit : model.hits) {
            // Each extra button goes through runAction, which refuses while there is no player or
            // the model reports a note.
            extraButtons.add(new Button(hit.label(), hit.icon(), () -> runAction(actionKey, hit)));
        }
        resetButton = new Button("", decrypt(-1380167100 - -9951, -1380167100 - 12489, (int) key), () -> {
            // mouseDown only runs this while the camera has moved.
            JumpCircleCamera.resetView();
            UiSoundPolicy.play(decrypt(-215610150 - -(char) -32408, 215610150 - (char) -4943, (int) resetKey), 1.1f);
        });
        closeButton = new Button(decrypt(-1380167100 - -9978, -1380167100 - 4518, (int) key),
                decrypt(-1380167100 - -9950, 1380167100 - 3137, (int) key), () -> {
            // The host reads this through consumeCloseRequest() and does the actual closing.
            closeRequested = true;
            UiSoundPolicy.play(decrypt(-1855426920 - 4399, 1855426920 + 4275, (int) closeKey));
        });
    }

    /**
     * title, subtitle, icon and action each look their text up in the string table with a fixed
     * key.
     */
    @Override public String title() {
        return decrypt(-1605607500 - -19142, 1605607500 - 25838, (int) 109086268756355L);
    }

    @Override public String subtitle() {
        return decrypt(-1629724380 - -(char) -10530, -1629593310 + -(char) -469, (int) 55828650198001L);
    }

    @Override public String icon() {
        return decrypt(982631790 - (char) -645, -982631790 - -(char) -1363, (int) 11816437611528L);
    }

    @Override public String action() {
        return decrypt(949077870 + 30822, -949077870 - 29373, (int) 105824648299580L);
    }

    /**
     * Offered only when client.field_1687 and field_1724 are present, the player passes both
     * method checks, and no other panel is currently shown.
     */
    @Override public boolean available() {
        class_310 client = class_310.method_1551();
        return client.field_1687 != null && client.field_1724 != null && client.field_1724.method_5805()
                && !client.field_1724.method_7325()
                && (active == null || active == this || !active.shown);
    }

    @Override public DockSide dock() { return DockSide.RIGHT; }

    @Override public boolean keepsWorldRunning() { return true; }

    @Override
    public void setOpen(boolean next) {
        long key = 3955695549956L;
        long hashKey = key ^ 0x68234d34d690L;
        class_310 client = class_310.method_1551();
        // Repeated calls with the same value do nothing, so per-open state is never reset twice.
        if (next == open) return;
        open = next;
        dragging = false;
        if (next) {
            // Only one panel may be shown, so any other active panel is force-dismissed first.
            if (active != null && active != this) active.dismiss(true);
            active = this;
            if (!shown) shown = true;
            JumpCircleCamera.open();
            ended = false;
            ringStart = -1;
            // Takes the current settings as the baseline, so opening itself does not count as a
            // change.
            settingsHash = computeSettingsHash(hashKey);
            lastChange = -1;
            panned = false;
            // Snapping both animations to 0 makes the panel and the hint fade in from nothing on
            // every open.
            openAnim.snap(0f);
            dimAnim.snap(0f);
            resetRound();
        } else {
            resetRound();
            scheduled.clear();
            boosted = false;
            JumpCircleCamera.close(ModulePages.currentOwner() == null);
            // model.closed is called only when a player exists.
            if (client.field_1724 != null) model.closed(client.field_1724);
        }
    }

    @Override public boolean consumeCloseRequest() {
        // Returns the request and clears it, so each close click is reported once.
        boolean v = closeRequested;
        closeRequested = false;
        return v;
    }

    /** Stops showing this panel; an open panel is only closed when {@code force} is set. */
    private void dismiss(boolean force) {
        // Without force, an open panel is left entirely untouched, including shown and active.
        // tick() calls dismiss(false) only after the panel has closed and the camera has gone
        // inactive.
        if (open) {
            if (!force) return;
            open = false;
            resetRound();
            class_310 dismissClient = class_310.method_1551();
            if (dismissClient.field_1724 != null) model.closed(dismissClient.field_1724);
            // Unlike setOpen(false), this resets the camera at once instead of closing it.
            JumpCircleCamera.reset();
        }
        if (shown) shown = false;
        if (active == this) active = null;
    }

    /**
     * Runs once per client tick. It force-dismisses when field_1687 or field_1724 is null and
     * closes the panel when no module page owns the screen. Because open is rechecked, the same
     * tick then hurries the closing camera. The panel is dismissed only once the camera reports it
     * is no longer active.
     */
    static void tick(class_310 client) {
        JumpCircles panel = active;
        if (panel == null) return;
        if (client.field_1687 == null || client.field_1724 == null) {
            panel.dismiss(true);
            return;
        }
        if (panel.open && ModulePages.currentOwner() == null) panel.setOpen(false);
        if (!panel.open && JumpCircleCamera.active() && ModulePages.currentOwner() == null) {
            JumpCircleCamera.hurry();
        }
        if (!panel.open && !JumpCircleCamera.active()) panel.dismiss(false);
    }

    /**
     * Refuses with a sound when there is no player or the model has a note. Otherwise it snapshots
     * the model's timeline and length and restarts timing from now, so a running round ignores
     * later model changes. Calling it during a round restarts that round.
     */
    private void startRound(long seed) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            UiSoundPolicy.play(decrypt(-2044167720 - 31058, 2044167720 + 5056, (int) seed));
            return;
        }
        if (model.note() != null) {
            UiSoundPolicy.play(decrypt(-2044167720 - 31058, 2044167720 + 5056, (int) seed));
            return;
        }
        timeline = model.timeline();
        // Length is floored at 0.5 s, so a model length of 0.2 still gives a 0.5 s round. The
        // floor also keeps the play-fill division away from zero.
        songLength = Math.max(0.5f, model.length());
        startedAt = clock;
        nextHit = 0;
        UiSoundPolicy.play(decrypt(-2044167720 - 31045, 2044167720 + 13695, (int) seed), 1.05f, 0.7f);
    }

    /**
     * Uses the same refusals as startRound. Otherwise it runs the hit directly on the player,
     * outside any round.
     */
    private void runAction(long seed, ModelState.Hit hit) {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null) {
            UiSoundPolicy.play(decrypt(-1186576710 - 11034, -1186576710 - -1341, (int) seed));
            return;
        }
        if (model.note() != null) {
            UiSoundPolicy.play(decrypt(-1186576710 - 11034, -1186576710 - -1341, (int) seed));
            return;
        }
        hit.action().accept(client.field_1724);
    }

    /**
     * Folds each setting's saved value into a running hash, in settings order. A setting whose
     * save() throws a RuntimeException only applies the multiplier step, so changes to that
     * setting go unseen.
     */
    private int computeSettingsHash(long seed) {
        int h = 1;
        for (Setting setting : module.settings()) {
            try {
                h = h * decryptInt(8919, 0x710c7efc77959db6L ^ seed) + ((Object) setting.save()).hashCode();
            } catch (RuntimeException ignored) {
                h *= decryptInt(24443, 0x71b0b2a5dde46015L ^ seed);
            }
        }
        return h;
    }

    /**
     * Returns the panel to idle; startedAt -1 is what every running check tests.
     */
    private void resetRound() {
        startedAt = -1;
        nextHit = 0;
        timeline = List.of();
    }

    /**
     * Moves the clock, fires due steps, loops or ends the round, runs queued actions, waits out
     * settings changes, and starts the first round once the camera has rested. The seed only
     * derives keys for startRound and the settings hash.
     */
    private void advance(long seed) {
        long startKey = seed ^ 0x4feafeff6af7L;
        long hashKey = seed ^ 0x5c7834307900L;
        long now = System.nanoTime();
        // Frame time is capped at 0.1 s so a stall does not skip ahead. For example, a 250 ms gap
        // adds only 0.1 to clock.
        float fdt = lastFrameNanos == 0 ? 0f : Math.min(0.1f, (now - lastFrameNanos) / 1e9f);
        lastFrameNanos = now;
        clock += fdt;

        class_746 player = class_310.method_1551().field_1724;
        // Without a player the clock still moves but nothing else runs, so queued actions keep
        // waiting.
        if (player == null) return;

        if (startedAt >= 0) {
            double t = clock - startedAt;
            // Fires every step whose time has passed, in order, so one long frame can run several
            // steps. hitTimes records when each fired, for the timeline flash, and indexes beyond
            // its length are not recorded.
            while (nextHit < timeline.size() && timeline.get(nextHit).at() <= t) {
                if (nextHit < hitTimes.length) hitTimes[nextHit] = clock;
                timeline.get(nextHit++).action().accept(player);
            }
            // Looping rounds restart LEAD seconds after the end, while others go idle 1.2 s after
            // it. With a 2 s round, looping restarts at 2.9 s; otherwise the round goes idle at
            // 3.2 s. A looping round whose panel has closed also falls through to the idle reset.
            if (t >= songLength + (boosted ? LEAD : 0f)) {
                if (boosted && open) startRound(startKey);
                else if (t >= songLength + 1.2) resetRound();
            }
        }

        // Due actions are removed before their callback runs.
        Iterator<ScheduledAction> it = scheduled.iterator();
        while (it.hasNext()) {
            ScheduledAction action = it.next();
            if (action.time() <= clock) {
                it.remove();
                action.callback().accept(player);
            }
        }

        /* A settings change restarts an idle round once it has held for a moment. */
        int hash = computeSettingsHash(hashKey);
        // Every new change restarts the HOLD wait, so continuous edits only trigger once they stop
        // for 0.55 s.
        if (hash != settingsHash) {
            settingsHash = hash;
            lastChange = clock;
        }
        if (lastChange >= 0 && clock - lastChange >= HOLD) {
            lastChange = -1;
            // A round still inside its length is left alone. A finished round that is waiting for
            // its idle reset counts as not running.
            boolean running = startedAt >= 0 && clock - startedAt < songLength;
            // Restarts only after the automatic first start has happened, so a change made before
            // the camera settles does not start an extra round.
            if (open && ended && !running && model.note() == null) startRound(startKey);
        }

        // The auto start waits for an open panel and a settled camera. ringStart marks the first
        // settled frame, and ended makes the start happen once per open.
        if (!open || !JumpCircleCamera.settled()) return;
        if (ringStart < 0) ringStart = clock;
        if (ended || clock - ringStart < SETTLE) return;
        ended = true;
        // If a round was already started by hand, ended is still set and the auto start is
        // skipped.
        if (startedAt < 0 && model.note() == null) startRound(startKey);
    }

    @Override
    public void render(UiContext ctx, float alpha, float screenW) {
        long key = 57841039920762L;
        // advance runs before layout, so this frame draws the state it just produced.
        advance(key ^ 0x35952741feeL);

        GuiPainter p = ctx.canvas;
        this.screenW = screenW;
        this.winW = p.width();
        this.winH = p.height();
        float left = 16f;
        float right = Math.max(left + 200f, screenW - 16f);
        // Passes the layout band's horizontal center in -1..1 coordinates, and 110 units as a
        // fraction of the height (0.2 for a 550-high canvas).
        JumpCircleCamera.frame(((left + right) / 2f) / winW * 2f - 1f,
                1f - ((winH - 110f) / winH));

        // Only the last 38% of the camera's progress fades the panel in. Progress 0.81 maps to 0.5
        // before smoothstep, and anything below 0.62 gives 0.
        float cameraUnified = Easing.SMOOTHSTEP.apply(
                clamp01((JumpCircleCamera.progress() - 0.62f) / 0.38f));
        float presented = openAnim.target(open ? cameraUnified : 0f)
                .update(MotionPreset.MENU.dt(ctx.dt)) * alpha;
        // The move cursor is claimed during a drag even when the panel is faded out.
        if (dragging) ctx.claim(claimKey, UiContext.CursorType.MOVE);
        if (presented <= 0.01f) {
            // A zero width disables the panel's hit area, so presses reach the view drag instead.
            panelBounds[2] = 0;
            return;
        }

        p.pushAlpha(presented);
        // The panel rises into place by up to 18 units as it fades in.
        float rise = (1f - presented) * 18f;
        drawPanel(ctx, key ^ 0x269c1fd6198dL, p, left, right, rise);
        drawTimeline(key ^ 0x79de59d7cb81L, ctx, p, rise);
        drawHint(ctx, p, left, presented, key ^ 0x284491a8b2f6L);
        p.popAlpha();
    }

    /**
     * Lays out and draws the bottom pill: a pulsing dot, the title when it fits, and the button
     * groups. It stores each button's bounds for mouseDown and the whole area in panelBounds.
     */
    private void drawPanel(UiContext ctx, long seed, GuiPainter p,
                           float left, float right, float rise) {
        long widthSeed = seed ^ 0x47a8c3dff459L;
        String label = decrypt(896912010 - 24182, -896912010 - -30315, (int) seed);
        float labelW = p.textWidth(FontWeight.SEMIBOLD, label, 9.5f);
        List<Button> buttons = buttons();
        // Reset before measuring, so the first pass uses full button widths.
        showLabel = false;
        float buttonsW = totalButtonWidth(p, widthSeed, buttons);
        /* Too wide: drop the title first, then the extra buttons' labels. */
        boolean tooWide = 32f + labelW + buttonsW + 10f > right - left;
        // Worked case with 400 available, labelW 60 and buttonsW 340: the row needs 442, so the
        // title is dropped. 26 + 340 + 10 = 376 fits, so labels stay. Only when even that fails do
        // the extra buttons shrink to icons, and the row is measured again.
        if (tooWide && 26f + buttonsW + 10f > right - left) {
            showLabel = true;
            buttonsW = totalButtonWidth(p, widthSeed, buttons);
        }
        float lead = tooWide ? 26f : 32f + labelW;
        float w = lead + buttonsW + 10f;
        // Centered in the band, but never left of its left edge.
        float centerX = Math.max(left, (left + right) / 2f - w / 2f);
        float y = winH - 22f - PILL_H + rise;
        // The hit area starts BTN_H + 8 above the pill, so it also covers the timeline pill; 66 =
        // 24 + 8 + 34.
        panelBounds[0] = centerX; panelBounds[1] = y - BTN_H - 8f; panelBounds[2] = w; panelBounds[3] = 66f;

        p.shadow(centerX, y, w, PILL_H, PILL_H / 2, 22f, 0, 0, 6f, decryptInt(13146, 0x7fadfbdf7bef351L ^ seed));
        p.roundRect(centerX, y, w, PILL_H, PILL_H / 2, AccentTheme.tint(decryptInt(1052, 0x4774e5f3a1e7c412L ^ seed)));
        p.roundRectOutlineGradient(centerX, y, w, PILL_H, PILL_H / 2, 1f, 90f,
                decryptInt(18447, 0x239aadf5b55c0800L ^ seed), decryptInt(32263, 0x3a488177bacabe01L ^ seed));

        float x = centerX + 12;
        float cy = y + PILL_H / 2;
        // Reduced motion keeps the dot at a steady 0.7 instead of pulsing between 0.1 and 1.0.
        float pulse = MotionPreset.reduced() ? 0.7f : 0.55f + 0.45f * (float) Math.sin(ctx.time * 3.2f);
        p.glowCircle(x + 6, cy, 3f, 7f, Colors.withAlpha(Palette.PINK, 0.45f * pulse));
        p.circle(x + 6, cy, 3f, Colors.lerp(Palette.MAGENTA, Palette.PINK, pulse));
        if (!tooWide) p.text(FontWeight.SEMIBOLD, label, x + 14 + 6, cy, 9.5f, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        x = centerX + lead;

        boolean running = startedAt >= 0 && clock - startedAt < songLength;
        float ringProgress = ringAnim.target(running ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));

        for (Button button : buttons) {
            // Group leaders get a wider gap with a divider centered in it.
            float gap = isPrimary(button) ? 14f : 5f;
            if (isPrimary(button)) {
                p.rect(x + gap / 2f - 0.5f, y + 9f, 1f, 16f, decryptInt(8667, 0x5a6e30dc4bb061d7L ^ seed));
            }
            x += gap;

            float w2 = buttonWidth(p, button);
            float h2 = BTN_H;
            float y2 = y + (PILL_H - h2) / 2;
            button.bounds[0] = x; button.bounds[1] = y2; button.bounds[2] = w2; button.bounds[3] = h2;

            // Only the reset button can be disabled. A disabled button neither hovers nor claims
            // the hand cursor.
            boolean enabled = button != resetButton || JumpCircleCamera.moved();
            boolean hovered = enabled && !dragging && !ctx.masked() && contains(button.bounds, ctx.mouseX, ctx.mouseY);
            if (hovered) ctx.claim(button, UiContext.CursorType.HAND);

            float hv = button.hoverAnim.target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt));
            // toggleAnim is snapped to 1 on press and springs back to 0, shrinking the button by
            // up to 5%.
            float pv = button.toggleAnim.update(MotionPreset.TOGGLE.dt(ctx.dt));
            p.push();
            p.scaleAround(1f - 0.05f * pv, x + w2 / 2f, y2 + h2 / 2f);

            boolean boosting = button == toggleButton && boosted;
            if (button == playButton) {
                p.glow(x, y2, w2, h2, h2 / 2, 12f,
                        Colors.withAlpha(Palette.VIOLET, 0.22f + 0.2f * hv + 0.15f * ringProgress));
                p.roundRectGradient(x, y2, w2, h2, h2 / 2, 0f,
                        Colors.withAlpha(Palette.INDIGO, 0.88f + 0.12f * hv),
                        Colors.withAlpha(Palette.PURPLE, 0.88f + 0.12f * hv));
                /* The play button fills up as the round runs. */
                if (ringProgress > 0.01f && startedAt >= 0) {
                    // Fill width follows elapsed time over the round length; 1 s into a 2 s round
                    // fills half. Clamping keeps it full during the pause after the end.
                    float progress = clamp01((float) ((clock - startedAt) / songLength));
                    p.pushClip(x, y2, w2, h2, h2 / 2);
                    p.rect(x, y2, w2 * progress, h2, Colors.withAlpha(-1, 0.13f * ringProgress));
                    p.popClip();
                }
            } else if (boosting) {
                p.roundRectGradient(x, y2, w2, h2, h2 / 2, 0f,
                        Colors.withAlpha(Palette.INDIGO, 0.7f + 0.2f * hv),
                        Colors.withAlpha(Palette.MAGENTA, 0.7f + 0.2f * hv));
            } else {
                p.roundRect(x, y2, w2, h2, h2 / 2, Colors.lerp(decryptInt(28939, 0x1d967b30967eb108L ^ seed),
                        decryptInt(9719, 0x76278cda78ede5edL ^ seed), hv));
            }
            int stroke = Colors.lerp(decryptInt(27045, 0x3ecab0c606c029acL ^ seed),
                    decryptInt(30103, 0x59d9830cfebd3596L ^ seed), hv);
            p.roundRectOutline(x, y2, w2, h2, h2 / 2, 1f, stroke);

            int ink;
            if (button == playButton) ink = Palette.TEXT;
            else if (boosting) ink = Palette.TEXT;
            else if (enabled) ink = Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv);
            else ink = Colors.withAlpha(Palette.TEXT_3, 0.6f);

            // A button is icon-only when it has no label, or when the row is so narrow that the
            // extra buttons lost their labels.
            boolean iconOnly = button.label.isEmpty() || (showLabel && extraButtons.contains(button));
            if (iconOnly) p.icon(button.icon, x + w2 / 2, y2 + h2 / 2, 12f, ink);
            else {
                // The play button shows a different icon while its ring animation is past halfway.
                String icon = button == playButton && ringProgress > 0.5f
                        ? decrypt(896912010 - 24187, -896912010 - -22460, (int) seed)
                        : button.icon;
                p.icon(icon, x + 11 + 5.5f, y2 + h2 / 2, 11f,
                        button == closeButton ? Colors.lerp(Palette.PURPLE, Palette.TEXT, hv) : ink);
                p.text(FontWeight.MEDIUM, button.label, x + 11 + 11 + 5, y2 + h2 / 2, 9f, ink, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            }
            p.pop();
            x += w2;
        }
    }

    /**
     * Builds the row in draw order: play, toggle, extras, reset, close. drawPanel,
     * totalButtonWidth and mouseDown all walk this same order.
     */
    private List<Button> buttons() {
        List<Button> buttons = new ArrayList<>();
        buttons.add(playButton);
        buttons.add(toggleButton);
        buttons.addAll(extraButtons);
        buttons.add(resetButton);
        buttons.add(closeButton);
        return buttons;
    }

    /** Buttons that start a group and get a divider before them. */
    private boolean isPrimary(Button button) {
        // With no hit buttons, only play and reset start a group.
        return button == playButton || button == resetButton
                || (!extraButtons.isEmpty() && button == extraButtons.getFirst());
    }

    /**
     * Sums each button's width plus its leading gap, with a larger gap for group leaders.
     * drawPanel sizes the pill from this total.
     */
    private float totalButtonWidth(GuiPainter p, long seed, List<Button> buttons) {
        float width = 0;
        for (Button button : buttons) width += buttonWidth(p, button)
                + (isPrimary(button) ? decryptInt(22932, 0x7fb72da995ebedc8L ^ seed) : 5);
        return width;
    }

    /**
     * Icon-only buttons are a fixed 28 wide. Labeled ones add 27 for icon and padding plus 12 on
     * the right, so a 40-wide label gives 79.
     */
    private float buttonWidth(GuiPainter p, Button button) {
        if (button.label.isEmpty()) return 28f;
        if (showLabel && extraButtons.contains(button)) return 28f;
        return 27f + p.textWidth(FontWeight.MEDIUM, button.label, 9f) + 12f;
    }

    /**
     * Draws the step pill above the buttons, or the model's note in its place. A step lights once
     * the round's elapsed time reaches it and flashes when it fires. The connector before it fills
     * as time moves on from the previous step.
     */
    private void drawTimeline(long seed, UiContext ctx, GuiPainter p, float rise) {
        long pillSeed = seed ^ 0x2e409cc67b49L;
        float centerX = panelBounds[0] + panelBounds[2] / 2f;
        float ty = winH - 22f - PILL_H - 8f - BTN_H + rise;

        String saved = model.note();
        // A note replaces the timeline, and startRound and runAction refuse while it is set.
        if (saved != null) {
            float w = p.textWidth(FontWeight.MEDIUM, saved, 8.5f) + 40;
            float x = centerX - w / 2f;
            drawPill(p, pillSeed, x, ty, w);
            p.icon(decrypt(1937083530 - (char) -12676, 1937083530 - (char) -29344, (int) seed),
                    x + 16, ty + 12f, 11f, Palette.PINK);
            p.text(FontWeight.MEDIUM, saved, x + 28, ty + 12f, 8.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            return;
        }

        // An idle panel shows the model's current steps; a running round shows the steps it
        // captured at start.
        List<ModelState.Step> canonical = startedAt < 0 ? model.timeline() : timeline;
        int n = canonical.size();
        if (n == 0) return;
        float gap = 18;
        float[] widths = new float[n];
        float covered = 0;
        for (int i = 0; i < n; i++) {
            widths[i] = 12 + p.textWidth(FontWeight.MEDIUM, canonical.get(i).label(), 8.5f);
            // Two labels 30 and 40 wide give widths 42 and 52, so covered = 42 + 18 + 52 = 112 and
            // the pill is 140 wide.
            covered += widths[i] + (i > 0 ? gap : 0);
        }

        float targetW = covered + 28f;
        // The first draw snaps to the target, so the pill does not grow from zero.
        float w = scrubAnim.value() <= 0 ? scrubAnim.snap(targetW).value() : scrubAnim.target(targetW).update(ctx.dt);
        float x = centerX - w / 2f;
        hintBounds[0] = x; hintBounds[1] = ty; hintBounds[2] = w; hintBounds[3] = BTN_H;
        drawPill(p, pillSeed, x, ty, w);

        float cy = ty + 12f;
        // -1 while idle, so steps at time 0 or later stay unlit.
        double t = startedAt >= 0 ? clock - startedAt : -1.0;
        float sweep = centerX - covered / 2f;
        for (int i = 0; i < n; i++) {
            ModelState.Step it = canonical.get(i);
            boolean lit = t >= it.at();
            // Unlit steps get an age of 99, which drives exp(-age/0.18) to nothing. A lit step's
            // glow is e^-1, about 0.37, at age 0.18 s and halves roughly every 0.125 s.
            float age = lit && i < hitTimes.length ? (float) (clock - hitTimes[i]) : 99f;
            /* A step that just fired flashes and fades out. */
            float glow = lit ? (float) Math.exp(-age / 0.18f) : 0f;
            float cx = sweep + 3.5f;
            if (i > 0) {
                ModelState.Step prev = canonical.get(i - 1);
                float connectorX = sweep - gap + 3f;
                float until = sweep - 3f;
                p.rect(connectorX, cy - 0.5f, until - connectorX, 1f, decryptInt(7599, 0x43f0b4dd05b70fb8L ^ seed));
                if (t >= prev.at()) {
                    // Fraction of the way from the previous step to this one, with the span
                    // floored at 0.05 s. Steps at 1.0 and 1.4 with elapsed 1.1 fill a quarter.
                    double frac = (t - prev.at()) / Math.max(0.05f, it.at() - prev.at());
                    p.rect(connectorX, cy - 0.75f, (until - connectorX) * clamp01((float) frac), 1.5f,
                            Colors.withAlpha(Palette.MAGENTA, 0.85f));
                }
            }
            if (glow > 0.01f) p.glowCircle(cx, cy, 3.5f + 3f * glow, 9f, Colors.withAlpha(Palette.PINK, 0.55f * glow));
            int dotColor = lit ? Colors.lerp(Palette.MAGENTA, -1, 0.5f * glow)
                    : decryptInt(7920, 0x4e06d64026e80cf6L ^ seed);
            p.circle(cx, cy, 3f + 1.2f * glow, dotColor);
            p.text(FontWeight.MEDIUM, it.label(), sweep + 7 + 5, cy, 8.5f, lit ? Palette.TEXT : Palette.TEXT_3,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            // The next step starts after this one's width plus the gap, the same sum as covered.
            sweep += widths[i] + gap;
        }
    }

    /**
     * A shared 24-high rounded pill with shadow, fill and outline, used for the timeline, the note
     * and the hint.
     */
    private void drawPill(GuiPainter p, long seed, float x, float y, float w) {
        p.shadow(x, y, w, 24f, 12f, 16f, 0, 0, 4f, decryptInt(18153, 0x7d9d9d46f19aafabL ^ seed));
        p.roundRect(x, y, w, 24f, 12f, AccentTheme.tint(decryptInt(24102, 0x577da2dba6376bL ^ seed)));
        p.roundRectOutline(x, y, w, 24f, 12f, 1f, decryptInt(26159, 0x5892ed5db0a60f6eL ^ seed));
    }

    /**
     * Draws the hint pill near the top, centered in the same band as the panel.
     */
    private void drawHint(UiContext ctx, GuiPainter p, float left, float alpha, long seed) {
        long pillSeed = seed ^ 0x7fda54b9023eL;
        /* Shown until the user moves the view, for a while after the camera settles. */
        boolean visible = open && !panned && JumpCircleCamera.settled()
                && (ringStart < 0 || clock - ringStart < 9);
        // The hint fades at 60% of the hover speed.
        float eased = dimAnim.target(visible ? 1f : 0f).update(MotionPreset.HOVER.dt(ctx.dt) * 0.6f);
        if (eased <= 0.01f) return;

        String hint = decrypt(-1156823820 - 32142, 1156823820 + (char) -21734, (int) seed);
        float w = p.textWidth(FontWeight.MEDIUM, hint, 8.5f) + 40;
        // The hint slides down 6 units as it fades in.
        float y = 22f - (1f - eased) * 6f;
        float x = Math.max(left, (left + screenW - 16f) / 2f - w / 2f);
        p.pushAlpha(eased / Math.max(alpha, 0.01f) * alpha);
        drawPill(p, pillSeed, x, y, w);
        p.icon(decrypt(-1156823820 - 32138, 1156823820 + (char) -22341, (int) seed), x + 16, y + 12f, 11f, Palette.PURPLE);
        p.text(FontWeight.MEDIUM, hint, x + 28, y + 12f, 8.5f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        p.popAlpha();
    }

    @Override
    public boolean mouseDown(float lx, float ly, int button) {
        long seed = 43325593023976L;
        if (!open) return false;

        if (panelBounds[2] > 0 && contains(panelBounds, lx, ly)) {
            if (button == 0) {
                for (Button b : buttons()) {
                    // Bounds come from the last drawPanel, so presses test against what was drawn.
                    if (contains(b.bounds, lx, ly) && (b != resetButton || JumpCircleCamera.moved())) {
                        b.toggleAnim.snap(1f).target(0f);
                        b.onClick.run();
                        return true;
                    }
                }
            }
            return true;
        }
        if (button > 1) return false;
        long now = System.currentTimeMillis();
        if (button == 0 && now - lastClick < DOUBLE_CLICK_MS) {
            // Clearing lastClick stops a third quick press from counting as another double click.
            lastClick = 0;
            if (JumpCircleCamera.moved()) {
                JumpCircleCamera.resetView();
                UiSoundPolicy.play(decrypt(-2037089940 - -21683, 2037089940 - 8112, (int) seed), 1.1f);
            }
            return true;
        }
        lastClick = now;
        // Right-button presses also start a drag and also set lastClick.
        dragging = true;
        mx = lx;
        my = ly;
        return true;
    }

    @Override
    public void mouseDrag(float lx, float ly) {
        if (!dragging) return;
        float dx = lx - mx, dy = ly - my;
        mx = lx; my = ly;
        // Zero-length moves are ignored, so a press without motion does not mark the view as
        // panned.
        if (dx == 0 && dy == 0) return;
        JumpCircleCamera.drag(dx, dy);
        panned = true;
        // After a real drag, the next press cannot complete a double click.
        lastClick = 0;
    }

    /**
     * Any button release ends the drag.
     */
    @Override
    public void mouseUp(float lx, float ly, int button) { dragging = false; }

    @Override
    public boolean scroll(float lx, float ly, double v) {
        // Zooming also hides the hint through panned.
        if (!open || v == 0) return false;
        JumpCircleCamera.zoom(v);
        panned = true;
        return true;
    }

    /**
     * While open, Space starts or restarts a round and L toggles looping.
     */
    @Override
    public boolean keyPressed(int key) {
        long seed = 0x232604b1ebe1L ^ 0x5b0e8299d082L;
        if (!open) return false;
        /* Same press feedback as clicking the button. */
        if (key == GLFW.GLFW_KEY_SPACE) {
            playButton.toggleAnim.snap(1f).target(0f);
            startRound(seed);
            return true;
        }
        if (key == GLFW.GLFW_KEY_L) {
            toggleButton.onClick.run();
            return true;
        }
        return false;
    }

    /**
     * Returns the active panel, which may already be closed while still shown.
     */
    static @Nullable JumpCircles current() { return active; }

    /** One-line state summary for debugging. */
    String describe() {
        // The format string and the idle text come from the string table. Elapsed seconds are
        // shown only while a round exists.
        long seed = 72893424959369L;
        return String.format(Locale.ROOT, decrypt(-759943860 + -(char) -5939, 759943860 + (char) -3254, (int) seed),
                module.id(), open, shown,
                startedAt >= 0
                        ? String.format(Locale.ROOT, decrypt(-759943860 + -(char) -5921, 759943860 + (char) -7649, (int) seed),
                        clock - startedAt)
                        : decrypt(-759943860 + -(char) -5935, 760074930 - (char) -6115, (int) seed),
                boosted, clock, JumpCircleCamera.describe());
    }

    /**
     * Inclusive on all edges. A zero width never matches, which excludes faded-out panels and
     * buttons not yet laid out.
     */
    private static boolean contains(float[] b, float x, float y) {
        return b[2] > 0 && x >= b[0] && x <= b[0] + b[2]
                && y >= b[1] && y <= b[1] + b[3];
    }

    private static float clamp01(float v) {
        return v < 0f ? 0f : Math.min(v, 1f);
    }

    /**
     * Full teardown: force-dismisses the active panel, resets the camera and drops every cached
     * panel and queued action, so of() builds new panels afterwards.
     */
    static void closeOwned() {
        if (active != null) active.dismiss(true);
        JumpCircleCamera.reset();
        INSTANCES.clear();
        scheduled.clear();
    }

    /**
     * XORs each char with a mask that repeats every 7 positions, then interns the result.
     */
    private static String unmask(String chunk) {
        char[] chars = chunk.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int mask = switch (i % 7) {
                case 0 -> 25;
                case 1 -> 68;
                case 2 -> 79;
                case 3 -> 60;
                case 4 -> 97;
                case 5 -> 16;
                default -> 124;
            };
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }

    /** Resolves an encoded string constant. */
    private static String decrypt(int id, int salt, int key) {
        // The low 16 bits of id ^ key ^ a fixed value pick the slot. The first call decodes that
        // slot and later calls return the cached string.
        int index = (id ^ key ^ 0x3bf0) & 0xffff;
        if (STRINGS[index] == null) {
            char[] chars = ENCRYPTED_STRINGS[index].toCharArray();
            // A byte table maps the low byte of the first char to a shift that offsets both
            // starting keys.
            int shift = switch (chars[0] & 0xff) {
                case 0 -> 72; case 1 -> 134; case 2 -> 237; case 3 -> 204; case 4 -> 224; case 5 -> 106; case 6 -> 37; case 7 -> 152;
                case 8 -> 75; case 9 -> 66; case 10 -> 214; case 11 -> 253; case 12 -> 251; case 13 -> 191; case 14 -> 222; case 15 -> 60;
                case 16 -> 88; case 17 -> 211; case 18 -> 115; case 19 -> 240; case 20 -> 44; case 21 -> 40; case 22 -> 254; case 23 -> 155;
                case 24 -> 126; case 25 -> 195; case 26 -> 131; case 27 -> 105; case 28 -> 70; case 29 -> 231; case 30 -> 141; case 31 -> 26;
                case 32 -> 228; case 33 -> 95; case 34 -> 78; case 35 -> 67; case 36 -> 1; case 37 -> 159; case 38 -> 215; case 39 -> 12;
                case 40 -> 42; case 41 -> 205; case 42 -> 73; case 43 -> 64; case 44 -> 216; case 45 -> 133; case 46 -> 113; case 47 -> 161;
                case 48 -> 109; case 49 -> 63; case 50 -> 56; case 51 -> 103; case 52 -> 162; case 53 -> 137; case 54 -> 235; case 55 -> 177;
                case 56 -> 217; case 57 -> 28; case 58 -> 55; case 59 -> 87; case 60 -> 90; case 61 -> 114; case 62 -> 18; case 63 -> 84;
                case 64 -> 110; case 65 -> 183; case 66 -> 71; case 67 -> 74; case 68 -> 39; case 69 -> 111; case 70 -> 200; case 71 -> 149;
                case 72 -> 225; case 73 -> 145; case 74 -> 164; case 75 -> 9; case 76 -> 208; case 77 -> 24; case 78 -> 179; case 79 -> 250;
                case 80 -> 151; case 81 -> 156; case 82 -> 6; case 83 -> 132; case 84 -> 187; case 85 -> 203; case 86 -> 100; case 87 -> 92;
                case 88 -> 210; case 89 -> 32; case 90 -> 163; case 91 -> 174; case 92 -> 48; case 93 -> 242; case 94 -> 206; case 95 -> 180;
                case 96 -> 59; case 97 -> 50; case 98 -> 91; case 99 -> 199; case 100 -> 173; case 101 -> 150; case 102 -> 239; case 103 -> 144;
                case 104 -> 43; case 105 -> 108; case 106 -> 218; case 107 -> 76; case 108 -> 0; case 109 -> 54; case 110 -> 175; case 111 -> 229;
                case 112 -> 99; case 113 -> 241; case 114 -> 190; case 115 -> 89; case 116 -> 19; case 117 -> 51; case 118 -> 102; case 119 -> 30;
                case 120 -> 154; case 121 -> 85; case 122 -> 184; case 123 -> 3; case 124 -> 58; case 125 -> 252; case 126 -> 82; case 127 -> 29;
                case 128 -> 46; case 129 -> 52; case 130 -> 176; case 131 -> 201; case 132 -> 120; case 133 -> 193; case 134 -> 97; case 135 -> 129;
                case 136 -> 202; case 137 -> 119; case 138 -> 143; case 139 -> 81; case 140 -> 238; case 141 -> 169; case 142 -> 86; case 143 -> 69;
                case 144 -> 15; case 145 -> 11; case 146 -> 68; case 147 -> 196; case 148 -> 245; case 149 -> 14; case 150 -> 62; case 151 -> 116;
                case 152 -> 213; case 153 -> 101; case 154 -> 247; case 155 -> 121; case 156 -> 16; case 157 -> 171; case 158 -> 53; case 159 -> 160;
                case 160 -> 112; case 161 -> 41; case 162 -> 22; case 163 -> 36; case 164 -> 158; case 165 -> 125; case 166 -> 227; case 167 -> 182;
                case 168 -> 17; case 169 -> 135; case 170 -> 249; case 171 -> 65; case 172 -> 230; case 173 -> 189; case 174 -> 220; case 175 -> 47;
                case 176 -> 136; case 177 -> 148; case 178 -> 185; case 179 -> 23; case 180 -> 25; case 181 -> 10; case 182 -> 96; case 183 -> 147;
                case 184 -> 167; case 185 -> 172; case 186 -> 178; case 187 -> 166; case 188 -> 194; case 189 -> 197; case 190 -> 198; case 191 -> 98;
                case 192 -> 20; case 193 -> 139; case 194 -> 4; case 195 -> 8; case 196 -> 34; case 197 -> 79; case 198 -> 130; case 199 -> 142;
                case 200 -> 107; case 201 -> 226; case 202 -> 83; case 203 -> 255; case 204 -> 77; case 205 -> 234; case 206 -> 117; case 207 -> 138;
                case 208 -> 233; case 209 -> 157; case 210 -> 128; case 211 -> 192; case 212 -> 122; case 213 -> 146; case 214 -> 94; case 215 -> 165;
                case 216 -> 124; case 217 -> 80; case 218 -> 7; case 219 -> 140; case 220 -> 93; case 221 -> 31; case 222 -> 57; case 223 -> 232;
                case 224 -> 49; case 225 -> 186; case 226 -> 123; case 227 -> 181; case 228 -> 221; case 229 -> 170; case 230 -> 209; case 231 -> 35;
                case 232 -> 13; case 233 -> 243; case 234 -> 236; case 235 -> 244; case 236 -> 61; case 237 -> 2; case 238 -> 246; case 239 -> 27;
                case 240 -> 212; case 241 -> 45; case 242 -> 38; case 243 -> 127; case 244 -> 33; case 245 -> 248; case 246 -> 168; case 247 -> 188;
                case 248 -> 207; case 249 -> 223; case 250 -> 153; case 251 -> 5; case 252 -> 21; case 253 -> 118; case 254 -> 219;
                default -> 104;
            };
            // Even and odd positions each start from one byte of salt ^ key minus the shift,
            // wrapped back into 0..255.
            int mixed = salt ^ key;
            int evenKey = (mixed & 0xff) - shift;
            if (evenKey < 0) evenKey += 256;
            int oddKey = ((mixed & 0xffff) >>> 8) - shift;
            if (oddKey < 0) oddKey += 256;
            for (int i = 0; i < chars.length; i++) {
                if (i % 2 == 0) {
                    chars[i] = (char) (chars[i] ^ evenKey);
                    // After each char its key is rotated right by 3 within a byte and mixed with
                    // the decoded char. Each char therefore depends on the earlier chars at the
                    // same parity.
                    evenKey = ((evenKey >>> 3 | evenKey << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[i] = (char) (chars[i] ^ oddKey);
                    oddKey = ((oddKey >>> 3 | oddKey << 5) ^ chars[i]) & 0xff;
                }
            }
            STRINGS[index] = new String(chars).intern();
        }
        return STRINGS[index];
    }

    /** Resolves an encoded int constant. */
    private static int decryptInt(int id, long key) {
        // The slot is id ^ the low 15 bits of key ^ a fixed value. The value is the table entry
        // XOR key, truncated to int and cached after first use.
        int index = id ^ (int) (key & 0x7fffL) ^ 0x17fc;
        if (INTS[index] == null) {
            INTS[index] = (int) (ENCRYPTED_INTS[index] ^ key);
        }
        return INTS[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * at() and action() are aliases for the time and callback components.
     */
    private record ScheduledAction(double time, Consumer<class_746> callback) {
        public double at() {
            return time;
        }

        public Consumer<class_746> action() {
            return callback;
        }
    }

    /** A header action. */
    private static final class Button {
        final String label;
        final String icon;
        final Runnable onClick;
        /**
         * Layout rectangle from the last drawPanel. It stays all zero until then, so contains()
         * skips it.
         */
        final float[] bounds = new float[4];
        /**
         * hoverAnim fades the hover styling, and toggleAnim below is the press pulse that
         * drawPanel turns into a slight shrink.
         */
        final Spring hoverAnim = Spring.smooth(0f);
        final Spring toggleAnim = Spring.snappy(0f);
        Button(String label, String icon, Runnable onClick) {
            this.label = label;
            this.icon = icon;
            this.onClick = onClick;
        }
    }
}
