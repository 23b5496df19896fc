/*
 * Drives a per-module overlay that flies a peek camera out, then shows a bottom pill of buttons, a
 * marker timeline chip above it and a hint chip at the top. The host opens and closes it through
 * setOpen, calls render each frame, forwards mouse, scroll and key input, and calls tick each
 * client tick. Render first runs update3, which advances a shared static clock, fires timeline
 * markers and deferred actions, and starts the timeline once the camera has settled. Only one menu
 * is active at a time: opening one force-dismisses the previous one, and tick dismisses a closed
 * menu once the camera peek is no longer active. Layout worked out in render is stored in bounds
 * arrays that the mouse handlers hit-test, so input follows the last drawn frame.
 */
package dev.bellevo.features.auras;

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

/** Overlay menu for a module: a pill of playback and action buttons, a marker timeline and a free camera peek. */
public final class AuraMenu implements OverlayPanel {
	
	/**
	 * Pill height in pixels. The pill sits 22px above the canvas bottom, and buttons are centred
	 * in it, (34 - 24) / 2 = 5px from its top.
	 */
	private static final float PILL_HEIGHT = 34.0F;
	private static final float BUTTON_SIZE = 24.0F;
	private static final long DOUBLE_CLICK_MILLIS;
	
	/**
	 * Extra seconds after the timeline's end before a looped replay starts: with length 2.0, a
	 * looping timeline restarts at elapsed 2.9.
	 */
	private static final float OPEN_OFFSET = 0.9F;
	/**
	 * Seconds the camera must stay settled before the timeline starts by itself; with openedAt 5.0
	 * it starts at clock 5.25.
	 */
	private static final float HOLD_TIME = 0.25F;
	/**
	 * Quiet period after the last seen setting change before the timeline replays. Edits at clock
	 * 10.0 and 10.3 give one replay at 10.85, since each edit restarts the wait.
	 */
	private static final float PULSE_DELAY = 0.55F;
	
	/** One menu per module, keyed by identity. */
	private static final Map<FabricModule, AuraMenu> instances;
	/**
	 * The single menu that owns the peek camera. setOpen(true) sets it and only dismiss clears it,
	 * so it can stay set for a closed menu while the camera flies back.
	 */
	private static @Nullable AuraMenu activeMenu;
	
	/** Actions scheduled on the menu clock. */
	private static final List<ScheduledAction> deferredActions;
	
	/** Menu clock in seconds, advanced once per rendered frame. */
	private static double clock;
	/** Wall-clock time of the previous frame, used to measure the clock step. */
	private static long lastNanos;
	
	private final FabricModule module;
	private final AuraData data;
	
	/**
	 * Whether the host has the menu open. setOpen ignores calls that don't change it, so the open
	 * and close side effects each run once per change.
	 */
	private boolean open;
	/** The menu is on screen; cleared when it is dismissed. */
	private boolean shown;
	/**
	 * Set by the close button; consumeCloseRequest reports it once and clears it.
	 */
	private boolean closeRequested;
	/** The timeline has been started automatically since the menu opened. */
	private boolean autoStarted;
	/** Clock time the camera peek settled ({@code < 0} = not yet). */
	private double openedAt = -1.0;
	/** Hash of every saved setting, used to notice edits while open. */
	private int settingsHash;
	/** Last clock time a setting change was seen ({@code < 0} = none pending). */
	private double lastChangeTime = -1.0;
	
	/**
	 * The list data.timeline() returned when play started; reset empties it, and markers fire from
	 * it by cursor index.
	 */
	private List<AuraData.AuraMarker> timeline = List.of();
	/**
	 * Clock time the running timeline started. Any negative value means nothing is running, which
	 * the checks test as timelineStart >= 0.
	 */
	private double timelineStart = -1.0;
	/** Length of the running timeline in seconds. */
	private float timelineLength = 1.0F;
	/** Next marker to fire. */
	private int cursor;
	/** Clock time each marker fired. */
	private final double[] markerTimes;
	/** Replay the timeline when it ends. */
	private boolean toggled;
	
	private final ActionButton playButton;
	private final ActionButton toggleButton;
	private final ActionButton resetButton;
	private ActionButton closeButton;
	private final List<ActionButton> actionButtons = new ArrayList<>();
	
	/**
	 * Pill hit box as x, y, width, height. A width of 0 marks the menu as hidden, so mouseDown and
	 * contains ignore it.
	 */
	private final float[] pillBounds = new float[4];
	/** Hit box of the timeline chip. */
	private final float[] chipBounds = new float[4];
	/** True while action buttons show only their icons. */
	private boolean compact;
	
	/**
	 * Blends the whole menu in. Its target follows the camera's settle progress while open and is
	 * 0 while closed.
	 */
	private final Spring openAnim = Spring.smooth(0.0F);
	/** Animates the timeline chip's width. */
	private final Spring chipWidthAnim = new Spring(0.0F, 420.0F, 41.0F);
	/**
	 * Fades the top hint chip; it is snapped to 0 on each open, so the hint fades in again.
	 */
	private final Spring toastAnim = Spring.smooth(0.0F);
	/**
	 * Rises toward 1 while a timeline plays and drives the play button's glow, progress fill and
	 * glyph swap.
	 */
	private final Spring hintAnim = Spring.smooth(0.0F);
	/**
	 * Sizes from the latest render; the pill layout, the camera framing and the toast centring
	 * read them.
	 */
	private float screenWidth;
	private float canvasWidth;
	private float canvasHeight;
	/**
	 * True from a press outside the pill until the next mouseUp; mouseDrag pans the camera only
	 * while it is set.
	 */
	private boolean dragging;
	private float dragStartX;
	private float dragStartY;
	/**
	 * Time of the last press that could start a double click. It is zeroed once a double click
	 * fires or a drag moves, so neither counts toward the next one.
	 */
	private long lastClickMillis;
	/**
	 * Set once the view is dragged or zoomed after opening; it hides the hint chip until the next
	 * open.
	 */
	private boolean moved;
	
	/**
	 * Identity key for the move-cursor claim held while dragging, apart from the buttons, which
	 * claim under their own identity.
	 */
	private final Object claimToken = new Object();
	
	public static int styleFlags;
	
	private static final String[] STRINGS;
	private static final String[] INTERN_CACHE;
	private static final long[] KEY_BLOCKS;
	private static final Integer[] INT_CACHE;
	
	static {
		try {
			String[] strings = new String[27];
			int count = 0;
			String[] segments = {"", ""};
			int[] firstChunks = {7, 4};
			for (int segment = 0; segment < segments.length; segment++) {
				String data = segments[segment];
				int length = data.length();
				int chunk = firstChunks[segment];
				int pos = -1;
				do {
					pos++;
					char[] chars = data.substring(pos, pos + chunk).toCharArray();
					int index = 0;
					do {
						int mask;
						switch (index % 7) {
						case 0:
							mask = 122;
							break;
						case 1:
							mask = 115;
							break;
						case 2:
							mask = 34;
							break;
						case 3:
							mask = 106;
							break;
						case 4:
							mask = 61;
							break;
						case 5:
							mask = 74;
							break;
						default:
							mask = 78;
							break;
						}
						chars[index] = (char) (chars[index] ^ mask);
						index++;
					} while (index < chars.length);
					strings[count++] = new String(chars).intern();
					pos += chunk;
					if (pos < length)
						chunk = data.charAt(pos);
				} while (pos < length);
			}
			STRINGS = strings;
			INTERN_CACHE = new String[27];
			
			long longKey = 99853865321858L;
			long[] values = new long[18];
			int valueCount = 0;
			for (String data : new String[] {"", ""}) {
				int length = data.length();
				int pos = 0;
				do {
					byte[] bytes = data.substring(pos, pos + 8).getBytes("");
					pos += 8;
					long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
						| (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
						| (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
						| (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
					values[valueCount++] = packed ^ longKey;
				} while (pos < length);
			}
			KEY_BLOCKS = values;
			INT_CACHE = new Integer[18];
			DOUBLE_CLICK_MILLIS = 0x5ad10a2c04c2L ^ longKey;
			instances = new IdentityHashMap<>();
			deferredActions = new ArrayList<>();
		} catch (Throwable failure) {
			// Any failure is rethrown here without wrapping; the class then fails to initialise,
			// and later uses of it fail as well.
			throw rethrow(failure);
		}
	}
	
	/**
	 * Builds the buttons around the module's data. The three key parts are joined into one long,
	 * and each button's lookup key is derived from it by XOR; per-item buttons follow the order of
	 * data.items.
	 */
	private AuraMenu(int keyHigh, FabricModule module, short keyMid, short keyLow, AuraData data) {
		// keyHigh fills the top 32 bits, keyMid bits 16 to 31 and keyLow bits 0 to 15; the shift
		// pairs drop the sign extension of the shorts.
		long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
		long actionKey = key ^ 0x228ebf4311efL;
		long resetKey = key ^ 0x235b292b0319L;
		byte resetTop = (byte) (resetKey >>> 56);
		int resetMid = (int) (resetKey << 8 >>> 32);
		int resetLow = (int) (resetKey << 40 >>> 40);
		long toggleKey = key ^ 0x1941f13a4ac0L;
		long closeKey = key ^ 0x73d32ce67dcL;
		long playKey = key ^ 0x32c12d57bb53L;
		
		// One firing time per marker index. Markers beyond its length still fire but get no pop
		// animation in drawTimeline.
		markerTimes = new double[decodeInt(8862, 0x5af7648a39861fc6L ^ key)];
		this.module = module;
		this.data = data;
		playButton = new ActionButton(decodeString(1233368700 + 30477, 1233368700 + 21787, (int) key),
			decodeString(1233368700 + 30478, -1233368700 - 19346, (int) key), () -> playCue(playKey));
		// Loop toggle: flips toggled and plays an on or off cue. When switched on with nothing
		// running it starts a run at once; while a run is going, update3 replays it at its end
		// instead.
		toggleButton = new ActionButton(decodeString(1233368700 + 30471, 1233368700 + (char) -26607, (int) key),
			decodeString(1233368700 + 30490, -1233368700 + -(char) -23294, (int) key), () -> {
				long loopKey = toggleKey ^ 0x2b80dc6df193L;
				toggled = !toggled;
				String cueId = toggled ? decodeString(-1195489470 - -8210, 1195489470 - 9693, (int) toggleKey)
					: decodeString(-1195489470 - -8207, -1195489470 - -11438, (int) toggleKey);
				UiSoundPolicy.play(cueId);
				if (!toggled)
					return;
				if (timelineStart >= 0.0)
					return;
				playCue(loopKey);
			});
		// One action button per data item, in item order. Entries are cast, so data.items must
		// hold only AuraItem values.
		for (Object entry : data.items) {
			AuraData.AuraItem item = (AuraData.AuraItem) entry;
			actionButtons.add(new ActionButton(item.label(), item.icon(),
				() -> runAction(item, actionKey ^ 0x559a87653161L)));
		}
		// Reset has an empty label, so buttonWidth gives it 28px and drawPill draws it as an icon;
		// it is enabled only once the camera has been moved.
		resetButton = new ActionButton("", decodeString(1233368700 + 30479, 1233368700 + (char) -32554, (int) key), () -> {
			long soundKey = (long) resetTop << 56 | (long) resetMid << 32 >>> 8 | (long) resetLow << 40 >>> 40;
			CameraPeek.resetView();
			UiSoundPolicy.play(decodeString(1622122320 - 28874, 1622122320 - 32196, (int) soundKey), 1.1F);
		});
		// Close does not call setOpen itself. It raises closeRequested, which consumeCloseRequest
		// returns once, and plays a cue.
		closeButton = new ActionButton(decodeString(1233368700 + 30489, -1233368700 + -(char) -28704, (int) key),
			decodeString(1233368700 + 30481, 1233368700 + (char) -20283, (int) key), () -> {
				closeRequested = true;
				UiSoundPolicy.play(decodeString(2068415670 + (char) -14952, -2068415670 + -(char) -4190, (int) closeKey));
			});
	}
	
	/** The menu for a module, created on first use and kept. {@code null} if the module has no aura data. */
	public static @Nullable AuraMenu of(FabricModule module) {
		long key = 0x5c8eb9a1b206L ^ 0x7d55f0259ca4L;
		int keyHigh = (int) (key >>> 32);
		int keyMid = (int) (key << 32 >>> 48);
		int keyLow = (int) (key << 48 >>> 48);
		AuraMenu menu = instances.get(module);
		if (menu == null) {
			AuraData data = AuraData.of(module);
			if (data == null)
				return null;
			menu = new AuraMenu(keyHigh, module, (short) keyMid, (short) keyLow, data);
			instances.put(module, menu);
		}
		return menu;
	}
	
	/** True while this module's menu is shown. */
	static boolean showing(FabricModule module) {
		AuraMenu menu = activeMenu;
		return menu != null && menu.module == module && menu.shown;
	}
	
	/** Runs an action on the player after {@code delay} seconds of menu clock. */
	static void later(float delay, Consumer<class_746> action) {
		deferredActions.add(new ScheduledAction(clock + delay, action));
	}
	
	@Override
	public String title() {
		return decodeString(1266660480 + 3341, 1266660480 - 2722, (int) 123627605312161L);
	}
	
	@Override
	public String subtitle() {
		return decodeString(2006026350 - 27555, -2006026350 - -28361, (int) 112757782421492L);
	}
	
	@Override
	public String icon() {
		return decodeString(250999050 + 8788, -250999050 - 32754, (int) 29657000185954L);
	}
	
	@Override
	public String action() {
		return decodeString(930859140 + 6219, -930859140 - 10805, (int) 123910737355767L);
	}
	
	@Override
	public boolean available() {
		class_310 client = class_310.method_1551();
		return client.field_1687 != null && client.field_1724 != null && client.field_1724.method_5805()
			&& !client.field_1724.method_7325() && (activeMenu == null || activeMenu == this || !activeMenu.shown);
	}
	
	@Override
	public DockSide dock() {
		return DockSide.RIGHT;
	}
	
	@Override
	public boolean keepsWorldRunning() {
		return true;
	}
	
	@Override
	public void setOpen(boolean value) {
		long key = 71174639822158L;
		long hashKey = key ^ 0x22f64374a92aL;
		long dismissKey = key ^ 0x3b39eef819b5L;
		class_310 client = class_310.method_1551();
		// Repeated calls with the same value return here, so the open-side resets and close-side
		// cleanup each run once.
		if (value == this.open)
			return;
		this.open = value;
		// A drag in progress never survives an open or a close.
		this.dragging = false;
		if (value) {
			// Only one menu may hold the camera. Another active menu is force-dismissed, which
			// closes it and resets the camera, before this one claims it.
			if (activeMenu != null && activeMenu != this)
				activeMenu.dismiss(dismissKey, true);
			activeMenu = this;
			if (!shown)
				shown = true;
			CameraPeek.open();
			// Per-open state starts fresh: auto-start may run again, the settle time is learned
			// again, the current settings become the baseline so opening does not count as an
			// edit, and the blend and hint restart from 0.
			autoStarted = false;
			openedAt = -1.0;
			settingsHash = computeSettingsHash(hashKey);
			lastChangeTime = -1.0;
			moved = false;
			openAnim.snap(0.0F);
			toastAnim.snap(0.0F);
			reset();
		} else {
			// Closing stops the timeline, turns looping off and drops every scheduled action. The
			// list is shared, so this includes actions scheduled through other menus.
			reset();
			deferredActions.clear();
			toggled = false;
			// The argument is true when no module page owns the screen; data.closed below runs
			// only when a player exists.
			CameraPeek.close(ModulePages.currentOwner() == null);
			if (client.field_1724 != null)
				data.closed(client.field_1724);
		}
	}
	
	@Override
	public boolean consumeCloseRequest() {
		// Returns the flag and clears it, so each press of the close button is reported once.
		boolean oldValue = closeRequested;
		closeRequested = false;
		return oldValue;
	}
	
	/**
	 * Takes the menu off screen. Without force an open menu is left untouched. With force it is
	 * closed here rather than through setOpen, so scheduled actions and the loop flag stay, and
	 * the camera is reset rather than closed.
	 */
	private void dismiss(long key, boolean force) {
		if (open) {
			if (!force)
				return;
			open = false;
			reset();
			class_310 client = class_310.method_1551();
			if (client.field_1724 != null)
				data.closed(client.field_1724);
			CameraPeek.reset();
		}
		// A menu that is not open ends up unshown and released as the active menu, which lets
		// available() offer other menus again.
		if (shown)
			shown = false;
		if (activeMenu == this)
			activeMenu = null;
	}
	
	/**
	 * Acts on the active menu only. It closes the menu when no module page owns the screen,
	 * hurries the camera home while a closed menu waits, and dismisses the menu once the camera is
	 * no longer active. Losing the world or the player force-dismisses it.
	 */
	static void tick(class_310 client) {
		long key = 0x697c1b42fd7bL ^ 0x12fe56a54180L;
		AuraMenu menu = activeMenu;
		if (menu == null)
			return;
		if (client.field_1687 != null && client.field_1724 != null) {
			if (menu.open && ModulePages.currentOwner() == null)
				menu.setOpen(false);
			if (!menu.open && CameraPeek.active() && ModulePages.currentOwner() == null)
				CameraPeek.hurry();
			if (!menu.open && !CameraPeek.active())
				menu.dismiss(key, false);
			return;
		}
		menu.dismiss(key, true);
	}
	
	/** Starts the timeline, or plays a refusal sound while there is no player or the data has a note. */
	private void playCue(long key) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 != null && data.note() == null) {
			timeline = data.timeline();
			timelineLength = Math.max(0.5F, data.length());
			timelineStart = clock;
			this.cursor = 0;
			UiSoundPolicy.play(decodeString(1691589420 - 1122, 1691589420 + 5297, (int) key), 1.05F, 0.7F);
			return;
		}
		UiSoundPolicy.play(decodeString(1691589420 - 1115, 1691589420 - 2681, (int) key));
	}
	
	/**
	 * Runs the item's action on the player at once, under the same player and note conditions as
	 * playCue; otherwise it plays a refusal cue.
	 */
	private void runAction(AuraData.AuraItem item, long key) {
		class_310 client = class_310.method_1551();
		if (client.field_1724 != null && data.note() == null) {
			item.action().accept(client.field_1724);
			return;
		}
		UiSoundPolicy.play(decodeString(1906413150 + 32443, -1906413150 + -(char) -19377, (int) key));
	}
	
	/**
	 * Folds each setting's saved form into a running hash in settings order, so an edit to a saved
	 * value gives a different hash in most cases. A setting whose save throws a RuntimeException
	 * multiplies the hash instead of adding to it, and the scan goes on.
	 */
	private int computeSettingsHash(long key) {
		int hash = 1;
		for (Object entry : module.settings()) {
			Setting setting = (Setting) entry;
			try {
				hash = hash * decodeInt(5283, 0x2d3586fdf79b8b3bL ^ key) + setting.save().hashCode();
			} catch (RuntimeException ignored) {
				hash *= decodeInt(27489, 0x1a19f81e2adc74e6L ^ key);
			}
		}
		return hash;
	}
	
	/**
	 * Stops the timeline: the start goes negative, the cursor goes back to 0 and the list empties.
	 * drawTimeline then falls back to data.timeline(), and update3 fires nothing.
	 */
	private void reset() {
		timelineStart = -1.0;
		cursor = 0;
		this.timeline = List.of();
	}
	
	/** Advances the menu clock, fires due timeline markers and scheduled actions, replays the
	 *  timeline after a setting change, and starts it once the camera peek has settled. */
	private void update3(long key) {
		long hashKey = key ^ 0x471de439468cL;
		long playKey = key ^ 0x364a6081df19L;
		
		// The step is the real frame time capped at 0.1s, so a stall cannot fire a burst of
		// markers: a 250ms hitch counts as 0.1s. The first frame, with lastNanos at 0, steps 0.
		long now = System.nanoTime();
		float step = lastNanos == 0L ? 0.0F : Math.min(0.1F, (now - lastNanos) / 1E09F);
		lastNanos = now;
		clock += step;
		
		// Without a player the clock still advances, but no marker, scheduled action, replay or
		// auto-start runs this frame.
		class_746 player = class_310.method_1551().field_1724;
		if (player == null)
			return;
		if (timelineStart >= 0.0) {
			double elapsed = clock - timelineStart;
			// Fires every marker whose time has passed, in list order, and cursor keeps the next
			// unfired one. Markers are expected in ascending at() order, because the loop stops at
			// the first marker still in the future and holds back any after it.
			while (cursor < timeline.size() && timeline.get(cursor).at() <= elapsed) {
				if (cursor < markerTimes.length)
					markerTimes[cursor] = clock;
				timeline.get(cursor++).action().accept(player);
			}
			// Traced for length 2.0: unlooped, this first holds at elapsed 2.0, but reset waits
			// until 3.2 so the last dots stay lit; looped and open, playCue restarts the run at
			// 2.9.
			if (elapsed >= timelineLength + (toggled ? OPEN_OFFSET : 0.0F)) {
				if (toggled && open)
					playCue(playKey);
				else if (elapsed >= timelineLength + 1.2)
					reset();
			}
		}
		
		// A due action is removed before its callback runs, so it fires at most once; actions not
		// yet due stay for later frames.
		Iterator<ScheduledAction> iterator = deferredActions.iterator();
		while (iterator.hasNext()) {
			ScheduledAction scheduled = iterator.next();
			if (scheduled.time <= clock) {
				iterator.remove();
				scheduled.callback.accept(player);
			}
		}
		
		// Settings are hashed again every frame, and each change restarts the PULSE_DELAY wait.
		int hash = computeSettingsHash(hashKey);
		if (hash != settingsHash) {
			settingsHash = hash;
			lastChangeTime = clock;
		}
		if (lastChangeTime >= 0.0 && clock - lastChangeTime >= PULSE_DELAY) {
			lastChangeTime = -1.0;
			// A replay after an edit is skipped while a run is still inside its length, and before
			// the first auto-start.
			boolean playing = timelineStart >= 0.0 && clock - timelineStart < timelineLength;
			if (open && autoStarted && !playing && data.note() == null)
				playCue(playKey);
		}
		
		// The remaining steps apply only while open and once the camera reports it has settled.
		if (!open)
			return;
		if (!CameraPeek.settled())
			return;
		// openedAt records the first frame the camera was seen settled; the toast's 9s window and
		// the HOLD_TIME delay both count from it.
		if (openedAt < 0.0)
			openedAt = clock;
		if (autoStarted)
			return;
		if (clock - openedAt < HOLD_TIME)
			return;
		// autoStarted is set even when the start is then skipped for a running timeline or a note,
		// so auto-start happens at most once per open.
		autoStarted = true;
		if (timelineStart >= 0.0)
			return;
		if (data.note() != null)
			return;
		playCue(playKey);
	}
	
	@Override
	public void render(UiContext ctx, float alpha, float usableWidth) {
		long key = 58039516408871L;
		long pillKey = key ^ 0x6b72b452e93bL;
		long clampKey = key ^ 0x29a1cf3adaadL;
		long timelineKey = key ^ 0x55f5fefc5bcfL;
		long clockKey = key ^ 0x1199649066cfL;
		long toastKey = key ^ 0x7ca1766203cbL;
		
		update3(clockKey);
		GuiPainter canvas = ctx.canvas;
		screenWidth = usableWidth;
		canvasWidth = canvas.width();
		canvasHeight = canvas.height();
		float left = 16.0F;
		// The usable row is inset 16px from each side but stays at least 200px wide, even on a
		// narrow screen.
		float right = Math.max(left + 200.0F, usableWidth - 16.0F);
		/* Keep the camera framed on the pill's centre, 110px up from the bottom. */
		CameraPeek.frame((left + right) / 2.0F / canvasWidth * 2.0F - 1.0F, 1.0F - (canvasHeight - 110.0F) / canvasHeight);
		/* Content fades in over the last part of the camera's flight. */
		float settled = Easing.SMOOTHSTEP.apply(clamp01(clampKey, (CameraPeek.progress() - 0.62F) / 0.38F));
		// The blend also carries the caller's alpha, so the host's own fade scales everything
		// drawn below.
		float openBlend = openAnim.target(open ? settled : 0.0F).update(MotionPreset.MENU.dt(ctx.dt)) * alpha;
		// The move cursor is claimed whenever a drag is held, even while the menu fades out.
		if (dragging) {
			ctx.claim(claimToken, UiContext.CursorType.MOVE);
		}
		// Below a 1% blend nothing is drawn, and the pill's width is zeroed, which turns off pill
		// hit testing in mouseDown.
		if (openBlend <= 0.01F) {
			this.pillBounds[2] = 0.0F;
			return;
		}
		canvas.pushAlpha(openBlend);
		// While blending in, everything sits up to 18px lower and rises into place.
		float slide = (1.0F - openBlend) * 18.0F;
		drawPill(ctx, canvas, left, right, pillKey, slide);
		drawTimeline(ctx, timelineKey, canvas, slide);
		drawToast(ctx, canvas, left, openBlend, toastKey);
		canvas.popAlpha();
	}
	
	private void drawPill(UiContext ctx, GuiPainter canvas, float leftX, float rightX, long key, float slide) {
		long hitKey = key ^ 0xaa396742279L;
		long widthKey = key ^ 0x6bc7ca61f1eL;
		long clampKey = key ^ 0x42d37b683396L;
		long totalKey = key ^ 0x6d2a38cbcf43L;
		long dividerKey = key ^ 0x60b02dfc6fb7L;
		int dividerHigh = (int) (dividerKey >>> 32);
		int dividerMid = (int) (dividerKey << 32 >>> 56);
		int dividerLow = (int) (dividerKey << 40 >>> 40);
		
		String title = decodeString(-728749200 - -(char) -25914, 728749200 - (char) -27232, (int) key);
		float titleWidth = canvas.textWidth(FontWeight.SEMIBOLD, title, 9.5F);
		List<ActionButton> cluster = buttons();
		// Measures with labels on first; compact is reset every frame, so a wider window brings
		// the labels back.
		compact = false;
		float actionsWidth = totalWidth(totalKey, canvas, cluster);
		// Three layouts, widest first: title with labelled buttons; heart dot alone with labelled
		// buttons; heart dot with icon-only action buttons. With a 400px row, a 60px title and
		// 320px of buttons, 422 > 400 drops the title, and 356 fits, so compact stays off.
		boolean icons = 32.0F + titleWidth + actionsWidth + 10.0F > rightX - leftX;
		if (icons && 26.0F + actionsWidth + 10.0F > rightX - leftX) {
			compact = true;
			actionsWidth = totalWidth(totalKey, canvas, cluster);
		}
		
		// 26px holds the heart dot alone; 32px plus the title width also fits the title, which
		// starts at pillX + 32. The 10px added to the pill width is right padding.
		float labelWidth = icons ? 26.0F : 32.0F + titleWidth;
		float pillWidth = labelWidth + actionsWidth + 10.0F;
		// Centred in the row but never left of its start, so a pill wider than the row runs off to
		// the right.
		float pillX = Math.max(leftX, (leftX + rightX) / 2.0F - pillWidth / 2.0F);
		float pillY = canvasHeight - 22.0F - PILL_HEIGHT + slide;
		pillBounds[0] = pillX;
		// The hit box reaches 32px above the pill (the 24px chip plus its 8px gap), so clicks on
		// the chip row within the pill's width are consumed too; height 66 = 32 + 34.
		pillBounds[1] = pillY - 24.0F - 8.0F;
		pillBounds[2] = pillWidth;
		pillBounds[3] = 66.0F;
		
		canvas.shadow(pillX, pillY, pillWidth, PILL_HEIGHT, 17.0F, 22.0F, 0.0F, 0.0F, 6.0F,
			decodeInt(2674, 0x6dba372abaec5c95L ^ key));
		canvas.roundRect(pillX, pillY, pillWidth, PILL_HEIGHT, 17.0F, AccentTheme.tint(decodeInt(456, 0x9abed531a225736L ^ key)));
		canvas.roundRectOutlineGradient(pillX, pillY, pillWidth, PILL_HEIGHT, 17.0F, 1.0F, 90.0F,
			decodeInt(7459, 0x49c2380b540fcbc1L ^ key), decodeInt(22768, 0x62cc98c32cd98e1dL ^ key));
		
		float rowY = pillY + 17.0F;
		// The heart dot pulses between 0.1 and 1.0 at 3.2 rad/s, or holds 0.7 under reduced
		// motion.
		float heartBeat = MotionPreset.reduced() ? 0.7F : 0.55F + 0.45F * (float) Math.sin(ctx.time * 3.2F);
		canvas.glowCircle(pillX + 12.0F + 6.0F, rowY, 3.0F, 7.0F, Colors.withAlpha(Palette.PINK, 0.45F * heartBeat));
		canvas.circle(pillX + 12.0F + 6.0F, rowY, 3.0F, Colors.lerp(Palette.MAGENTA, Palette.PINK, heartBeat));
		if (!icons) {
			canvas.text(FontWeight.SEMIBOLD, title, pillX + 12.0F + 14.0F + 6.0F, rowY, 9.5F, Palette.TEXT,
				HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
		}
		
		float slotX = pillX + labelWidth;
		// Live only inside the run's length, so the progress glow fades during the hold after the
		// end, even before reset.
		boolean sheetLive = timelineStart >= 0.0 && clock - timelineStart < timelineLength;
		float timelineOpen = hintAnim.target(sheetLive ? 1.0F : 0.0F).update(MotionPreset.HOVER.dt(ctx.dt));
		for (ActionButton button : cluster) {
			// Play, the first action button and reset get a 14px gap with a divider centred in it;
			// every other button gets 5px.
			float slotWidth = isButtonVisible(button, dividerHigh, (byte) dividerMid, dividerLow) ? 14.0F : 5.0F;
			if (isButtonVisible(button, dividerHigh, (byte) dividerMid, dividerLow)) {
				canvas.rect(slotX + slotWidth / 2.0F - 0.5F, pillY + 9.0F, 1.0F, 16.0F,
					decodeInt(28645, 0x1cf74145290b90eL ^ key));
			}
			slotX += slotWidth;
			// The bounds written here are what mouseDown hit-tests next, so clicks act on the last
			// drawn layout.
			float width = buttonWidth(canvas, button, widthKey);
			float height = 24.0F;
			float y = pillY + (PILL_HEIGHT - height) / 2.0F;
			button.bounds[0] = slotX;
			button.bounds[1] = y;
			button.bounds[2] = width;
			button.bounds[3] = height;
			
			// Reset stays greyed and cannot be hovered until the camera has moved; mouseDown
			// checks the same condition.
			boolean enabled = button != resetButton || CameraPeek.moved();
			boolean hovered = enabled && !dragging && !ctx.masked()
				&& contains(button.bounds, ctx.mouseX, ctx.mouseY, hitKey);
			if (hovered)
				ctx.claim(button, UiContext.CursorType.HAND);
			float hover = button.hoverAnim.target(hovered ? 1.0F : 0.0F).update(MotionPreset.HOVER.dt(ctx.dt));
			// press springs back toward 0 after mouseDown or keyPressed snaps it to 1, so a
			// pressed button shrinks by up to 5% around its centre and then recovers.
			float press = button.toggleAnim.update(MotionPreset.TOGGLE.dt(ctx.dt));
			canvas.push();
			canvas.scaleAround(1.0F - 0.05F * press, slotX + width / 2.0F, y + height / 2.0F);
			boolean active = button == toggleButton && toggled;
			if (button == playButton) {
				canvas.glow(slotX, y, width, height, height / 2.0F, 12.0F,
					Colors.withAlpha(Palette.VIOLET, 0.22F + 0.2F * hover + 0.15F * timelineOpen));
				canvas.roundRectGradient(slotX, y, width, height, height / 2.0F, 0.0F,
					Colors.withAlpha(Palette.INDIGO, 0.88F + 0.12F * hover),
					Colors.withAlpha(Palette.PURPLE, 0.88F + 0.12F * hover));
				// The fill fraction is elapsed time over length: one second into a 2.0s run, the
				// left half is brightened, clipped to the rounded shape.
				if (timelineOpen > 0.01F && timelineStart >= 0.0) {
					/* Progress of the running timeline, filled across the play button. */
					float fill = clamp01(clampKey, (float) ((clock - timelineStart) / timelineLength));
					canvas.pushClip(slotX, y, width, height, height / 2.0F);
					canvas.rect(slotX, y, width * fill, height, Colors.withAlpha(-1, 0.13F * timelineOpen));
					canvas.popClip();
				}
			} else if (active) {
				canvas.roundRectGradient(slotX, y, width, height, height / 2.0F, 0.0F,
					Colors.withAlpha(Palette.INDIGO, 0.7F + 0.2F * hover),
					Colors.withAlpha(Palette.MAGENTA, 0.7F + 0.2F * hover));
			} else {
				canvas.roundRect(slotX, y, width, height, height / 2.0F,
					Colors.lerp(decodeInt(6523, 0xb67dac74f734f98L ^ key), decodeInt(25972, 0x48d9d05e1fbeb39aL ^ key), hover));
			}
			canvas.roundRectOutline(slotX, y, width, height, height / 2.0F, 1.0F,
				Colors.lerp(decodeInt(7757, 0x1353eff24f3c8a7L ^ key), decodeInt(17941, 0x4edbb65e02e990fcL ^ key), hover));
			
			int textColor;
			if (button == playButton || active)
				textColor = Palette.TEXT;
			else if (enabled)
				textColor = Colors.lerp(Palette.TEXT_2, Palette.TEXT, hover);
			else
				textColor = Colors.withAlpha(Palette.TEXT_3, 0.6F);
			
			// Icon only when the label is empty, or in compact mode for per-item buttons. Other
			// buttons get a leading icon at +16.5px and text at +27px, which matches the 27px lead
			// in buttonWidth.
			if (button.label.isEmpty() || compact && actionButtons.contains(button)) {
				canvas.icon(button.icon, slotX + width / 2.0F, y + height / 2.0F, 12.0F, textColor);
			} else {
				// Once the progress animation is past halfway, the play button shows a different
				// glyph.
				String glyph = button == playButton && timelineOpen > 0.5F
					? decodeString(-728749200 - -(char) -25934, 728749200 - 29644, (int) key)
					: button.icon;
				canvas.icon(glyph, slotX + 11.0F + 5.5F, y + height / 2.0F, 11.0F,
					button == closeButton ? Colors.lerp(Palette.PURPLE, Palette.TEXT, hover) : textColor);
				canvas.text(FontWeight.MEDIUM, button.label, slotX + 11.0F + 11.0F + 5.0F, y + height / 2.0F, 9.0F,
					textColor, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
			}
			
			canvas.pop();
			slotX += width;
		}
	}
	
	/** The pill's controls: play, loop toggle, per-item actions, reset view, close. */
	private List<ActionButton> buttons() {
		List<ActionButton> list = new ArrayList<>();
		list.add(playButton);
		list.add(toggleButton);
		list.addAll(actionButtons);
		list.add(resetButton);
		list.add(closeButton);
		return list;
	}
	
	/** Buttons that get a divider and a wider gap before them. */
	private boolean isButtonVisible(ActionButton button, int keyHigh, byte keyMid, int keyLow) {
		if (button == playButton)
			return true;
		// With no action buttons, only play and reset qualify.
		return button == resetButton || !actionButtons.isEmpty() && button == actionButtons.getFirst();
	}
	
	/**
	 * Sums each button's width plus the gap before it, in the order drawPill walks them. The
	 * result depends on compact, which buttonWidth reads, so drawPill measures again after
	 * changing it.
	 */
	private float totalWidth(long key, GuiPainter canvas, List<ActionButton> buttons) {
		long widthKey = key ^ 0x6b96446dd05dL;
		long dividerKey = key ^ 0xd9a1537a0f4L;
		int dividerHigh = (int) (dividerKey >>> 32);
		int dividerMid = (int) (dividerKey << 32 >>> 56);
		int dividerLow = (int) (dividerKey << 40 >>> 40);
		float width = 0.0F;
		for (ActionButton button : buttons) {
			float buttonWidth = buttonWidth(canvas, button, widthKey);
			int gap = isButtonVisible(button, dividerHigh, (byte) dividerMid, dividerLow)
				? decodeInt(21957, 0x58408aa8070bcc69L ^ key) : 5;
			width = width + (buttonWidth + gap);
		}
		return width;
	}
	
	/**
	 * A labelled button is a 27px lead for padding and icon, plus its text, plus 12px right
	 * padding, so a 30px label gives 69px. Empty labels, and per-item buttons in compact mode, are
	 * a fixed 28px.
	 */
	private float buttonWidth(GuiPainter canvas, ActionButton button, long key) {
		if (button.label.isEmpty()) {
			return 28.0F;
		}
		if (!compact) {
			return 27.0F + canvas.textWidth(FontWeight.MEDIUM, button.label, 9.0F) + 12.0F;
		}
		if (actionButtons.contains(button)) {
			return 28.0F;
		}
		return 27.0F + canvas.textWidth(FontWeight.MEDIUM, button.label, 9.0F) + 12.0F;
	}
	
	/** The timeline chip -- dots light up as markers fire -- or the data's note in its place. */
	private void drawTimeline(UiContext ctx, long key, GuiPainter canvas, float slide) {
		long chipKey = key ^ 0x525045daa27aL;
		int chipHigh = (int) (chipKey >>> 32);
		int chipMid = (int) (chipKey << 32 >>> 48);
		int chipLow = (int) (chipKey << 48 >>> 48);
		long clampKey = key ^ 0x7c5431c68162L;
		
		float centreX = pillBounds[0] + pillBounds[2] / 2.0F;
		// The chip's top is the 24px chip height plus 8px above the pill, the same as the upper
		// edge of the pill hit box.
		float top = canvasHeight - 22.0F - PILL_HEIGHT - 8.0F - 24.0F + slide;
		String note = data.note();
		// A note replaces the timeline entirely; playCue and runAction also refuse while it is
		// set.
		if (note != null) {
			float noteWidth = canvas.textWidth(FontWeight.MEDIUM, note, 8.5F) + 40.0F;
			float chipLeft = centreX - noteWidth / 2.0F;
			drawChip(chipHigh, canvas, chipLeft, (char) chipMid, top, noteWidth, chipLow);
			canvas.icon(decodeString(-1640078910 - -4880, -1640078910 - 21558, (int) key), chipLeft + 16.0F, top + 12.0F,
				11.0F, Palette.PINK);
			canvas.text(FontWeight.MEDIUM, note, chipLeft + 28.0F, top + 12.0F, 8.5F, Palette.TEXT_2,
				HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
			return;
		}
		// Shows the running timeline while playing; otherwise the data's current one is shown as a
		// preview with nothing reached.
		List<AuraData.AuraMarker> list = timelineStart >= 0.0 ? timeline : data.timeline();
		int count = list.size();
		// With no markers the chip is not drawn, and chipBounds keeps its last values.
		if (count == 0)
			return;
		float gap = 18.0F;
		float[] width = new float[count];
		float total = 0.0F;
		// Item width is 12px for the dot and spacing plus the label. Labels of 30 and 40px give
		// widths 42 and 52, a total of 42 + 18 + 52 = 112, and a chip target of 140 with 14px
		// padding on each side.
		for (int i = 0; i < count; i++) {
			width[i] = 12.0F + canvas.textWidth(FontWeight.MEDIUM, list.get(i).label(), 8.5F);
			total = total + (width[i] + (i > 0 ? gap : 0.0F));
		}
		float targetWidth = total + 28.0F;
		float chipWidth;
		// The first frame snaps to the target so the chip does not grow from zero; later width
		// changes, such as a different marker list, spring.
		if (chipWidthAnim.value() <= 0.0F)
			chipWidth = chipWidthAnim.snap(targetWidth).value();
		else
			chipWidth = chipWidthAnim.target(targetWidth).update(ctx.dt);
		float chipLeft = centreX - chipWidth / 2.0F;
		chipBounds[0] = chipLeft;
		chipBounds[1] = top;
		chipBounds[2] = chipWidth;
		chipBounds[3] = 24.0F;
		drawChip(chipHigh, canvas, chipLeft, (char) chipMid, top, chipWidth, chipLow);
		
		float rowY = top + 12.0F;
		// Elapsed run time, or -1 when idle, so markers at time 0 or later show as not reached.
		double currentTime = timelineStart >= 0.0 ? clock - timelineStart : -1.0;
		float drawX = centreX - total / 2.0F;
		for (int idx = 0; idx < count; idx++) {
			AuraData.AuraMarker marker = list.get(idx);
			boolean reached = currentTime >= marker.at();
			// Pop decays as exp(-age/0.18): 1 when the marker fires and about 0.37 after 0.18s.
			// Unfired markers, and those past markerTimes, use age 99, which makes it effectively
			// 0.
			float age = reached && idx < markerTimes.length ? (float) (clock - markerTimes[idx]) : 99.0F;
			float pop = reached ? (float) Math.exp(-age / 0.18F) : 0.0F;
			float dotX = drawX + 3.5F;
			if (idx > 0) {
				AuraData.AuraMarker previous = list.get(idx - 1);
				// The connector runs from 3px after the previous item to 3px before this dot, 12px
				// long with the 18px gap.
				float segmentStart = drawX - gap + 3.0F;
				float segmentEnd = drawX - 3.0F;
				canvas.rect(segmentStart, rowY - 0.5F, segmentEnd - segmentStart, 1.0F,
					decodeInt(21174, 0x5933f6209ae936aaL ^ key));
				if (currentTime >= previous.at()) {
					// Fill is the time since the previous marker over the interval, with a 0.05s
					// floor: previous at 1.0, this at 2.0, time 1.5 fills half. Equal times fill
					// at once instead of dividing by zero.
					double segmentClock = currentTime - previous.at();
					float segmentLength = Math.max(0.05F, marker.at() - previous.at());
					canvas.rect(segmentStart, rowY - 0.75F,
						(segmentEnd - segmentStart) * clamp01(clampKey, (float) (segmentClock / segmentLength)), 1.5F,
						Colors.withAlpha(Palette.MAGENTA, 0.85F));
				}
			}
			if (pop > 0.01F) {
				canvas.glowCircle(dotX, rowY, 3.5F + 3.0F * pop, 9.0F, Colors.withAlpha(Palette.PINK, 0.55F * pop));
			}
			float dotSize = 3.0F + 1.2F * pop;
			int dotColor = reached ? Colors.lerp(Palette.MAGENTA, -1, 0.5F * pop)
				: decodeInt(23532, 0x68f554d2910fbff9L ^ key);
			canvas.circle(dotX, rowY, dotSize, dotColor);
			canvas.text(FontWeight.MEDIUM, marker.label(), drawX + 7.0F + 5.0F, rowY, 8.5F,
				reached ? Palette.TEXT : Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
			drawX += width[idx] + gap;
		}
	}
	
	/** Background of a small chip. */
	private void drawChip(int keyHigh, GuiPainter canvas, float chipLeft, char keyMid, float top, float chipWidth, int keyLow) {
		long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
		// Every chip is 24px tall with a 12px radius, so it is fully rounded; callers centre text
		// on top + 12.
		canvas.shadow(chipLeft, top, chipWidth, 24.0F, 12.0F, 16.0F, 0.0F, 0.0F, 4.0F,
			decodeInt(21234, 0x28fcc9eff2e19490L ^ key));
		canvas.roundRect(chipLeft, top, chipWidth, 24.0F, 12.0F, AccentTheme.tint(decodeInt(1432, 0x5f59ce01d92e43f2L ^ key)));
		canvas.roundRectOutline(chipLeft, top, chipWidth, 24.0F, 12.0F, 1.0F, decodeInt(32711, 0x1ddf1a714b7439acL ^ key));
	}
	
	/** Hint chip at the top, shown for a while after the camera settles until the view is moved. */
	private void drawToast(UiContext ctx, GuiPainter canvas, float leftX, float alpha, long key) {
		long chipKey = key ^ 0x7b04cd44fa7eL;
		int chipHigh = (int) (chipKey >>> 32);
		int chipMid = (int) (chipKey << 32 >>> 48);
		int chipLow = (int) (chipKey << 48 >>> 48);
		
		// Shown while open, unmoved and settled, for 9s of clock after the settle; an openedAt
		// below 0 also counts as inside the window.
		boolean shouldShow = open && !moved && CameraPeek.settled() && (openedAt < 0.0 || clock - openedAt < 9.0);
		// Fades at 60% of the hover speed, slower than the other hover animations.
		float toastShow = toastAnim.target(shouldShow ? 1.0F : 0.0F).update(MotionPreset.HOVER.dt(ctx.dt) * 0.6F);
		if (toastShow <= 0.01F)
			return;
		String toastText = decodeString(379578720 + 17269, -379578720 - 23857, (int) key);
		float cardWidth = canvas.textWidth(FontWeight.MEDIUM, toastText, 8.5F) + 40.0F;
		// Slides from 16px down to 22px from the top as it fades in.
		float cardTop = 22.0F - (1.0F - toastShow) * 6.0F;
		// Centred over the padded usable width, but never left of leftX.
		float cardLeft = Math.max(leftX, (leftX + screenWidth - 16.0F) / 2.0F - cardWidth / 2.0F);
		// render draws only when the blend exceeds 0.01, so the divide and the multiply cancel and
		// this value equals toastShow.
		canvas.pushAlpha(toastShow / Math.max(alpha, 0.01F) * alpha);
		drawChip(chipHigh, canvas, cardLeft, (char) chipMid, cardTop, cardWidth, chipLow);
		canvas.icon(decodeString(379578720 + 17277, 379578720 + 15814, (int) key), cardLeft + 16.0F, cardTop + 12.0F,
			11.0F, Palette.PURPLE);
		canvas.text(FontWeight.MEDIUM, toastText, cardLeft + 28.0F, cardTop + 12.0F, 8.5F, Palette.TEXT_2,
			HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
		canvas.popAlpha();
	}
	
	@Override
	public boolean mouseDown(float x, float y, int button) {
		long key = 59274778847399L;
		long hitKey = key ^ 0x60f0bec7cfc2L;
		if (!open)
			return false;
		// Any press inside the pill area, including the chip row above it, is consumed even when
		// it misses every button.
		if (pillBounds[2] > 0.0F && contains(pillBounds, x, y, hitKey)) {
			if (button == 0) {
				for (ActionButton item : buttons()) {
					// A left click runs the first button under the cursor, and reset counts only
					// once the camera has moved. The press animation starts before the action
					// runs.
					if (contains(item.bounds, x, y, hitKey) && (item != resetButton || CameraPeek.moved())) {
						item.toggleAnim.snap(1.0F).target(0.0F);
						item.action.run();
						return true;
					}
				}
			}
			return true;
		}
		// Outside the pill only buttons 0 and 1 are taken; higher buttons pass through to the
		// host.
		if (button > 1)
			return false;
		long time = System.currentTimeMillis();
		// Two left presses within 320ms make a double click, which resets a moved view. Zeroing
		// the time keeps a third press from pairing with the second.
		if (button == 0 && time - lastClickMillis < 320L) {
			lastClickMillis = 0L;
			if (CameraPeek.moved()) {
				CameraPeek.resetView();
				UiSoundPolicy.play(decodeString(-64748580 + -(char) -10169, -64748580 + -(char) -11068, (int) key), 1.1F);
			}
			return true;
		}
		// Any other left or right press starts a camera drag from this point.
		lastClickMillis = time;
		dragging = true;
		dragStartX = x;
		dragStartY = y;
		return true;
	}
	
	@Override
	public void mouseDrag(float mouseX, float mouseY) {
		if (!dragging)
			return;
		float dx = mouseX - dragStartX;
		float dy = mouseY - dragStartY;
		dragStartX = mouseX;
		dragStartY = mouseY;
		if (dx != 0.0F || dy != 0.0F) {
			CameraPeek.drag(dx, dy);
			moved = true;
			lastClickMillis = 0L;
		}
	}
	
	@Override
	public void mouseUp(float mouseX, float mouseY, int button) {
		// Ends a drag for any button.
		dragging = false;
	}
	
	@Override
	public boolean scroll(float mouseX, float mouseY, double amount) {
		// Consumed only while open and for a non-zero amount; zooming counts as moving the view,
		// so the hint chip hides.
		if (open && amount != 0.0) {
			CameraPeek.zoom(amount);
			moved = true;
			return true;
		}
		return false;
	}
	
	@Override
	public boolean keyPressed(int keyCode) {
		long key = 0x1e824476c062L ^ 0xd9820a55593L;
		if (!open)
			return false;
		// Space plays with the play button's press animation and restarts a running timeline. L
		// runs the loop toggle's action directly, with no press animation.
		switch (keyCode) {
		case 32: // SPACE
			playButton.toggleAnim.snap(1.0F).target(0.0F);
			playCue(key);
			return true;
		case 76: // L
			toggleButton.action.run();
			return true;
		default:
			return false;
		}
	}
	
	/** The menu currently hosting the peek camera, or {@code null}. */
	static @Nullable AuraMenu current() {
		return activeMenu;
	}
	
	/**
	 * Builds a status line from the module id, the open and shown flags, the elapsed run time
	 * (formatted by its own pattern, or a fixed string when idle), the loop flag, the clock and
	 * the camera's own description.
	 */
	String describe() {
		long key = 81802532061640L;
		return String.format(Locale.ROOT, decodeString(584965410 - 23101, -584965410 - -23289, (int) key), module.id(),
			open, shown,
			timelineStart >= 0.0
				? String.format(Locale.ROOT, decodeString(584965410 - 23096, 584965410 - 10416, (int) key),
					clock - timelineStart)
				: decodeString(584965410 - 23100, 584965410 - 9876, (int) key),
			toggled, clock, CameraPeek.describe());
	}
	
	/**
	 * Edges count as inside. A box whose width is 0 or less never contains a point, which is how a
	 * hidden pill and buttons not yet laid out are skipped.
	 */
	private static boolean contains(float[] box, float x, float y, long key) {
		return box[2] > 0.0F && x >= box[0] && x <= box[0] + box[2] && y >= box[1] && y <= box[1] + box[3];
	}
	
	private static float clamp01(long key, float value) {
		if (value < 0.0F)
			return 0.0F;
		return Math.min(value, 1.0F);
	}
	
	/** Dismisses the active menu and clears all menus and scheduled actions. */
	static void closeOwned() {
		long key = 0x59ba61c5905eL ^ 0x22382c222ca5L;
		if (activeMenu != null)
			activeMenu.dismiss(key, true);
		CameraPeek.reset();
		// With the cache cleared, the next of() call builds new menus with fresh button state and
		// reads each module's data again.
		instances.clear();
		deferredActions.clear();
	}
	
	/**
	 * Resolves a table string once. The index is the low 16 bits of id, key and a constant; the
	 * decoded text is interned into INTERN_CACHE, and later calls that reach the same index return
	 * the cached value whatever the salt.
	 */
	private static String decodeString(int id, int salt, int key) {
		int cacheIndex = (id ^ key ^ 0x338) & 0xffff;
		if (INTERN_CACHE[cacheIndex] == null) {
			char[] chars = STRINGS[cacheIndex].toCharArray();
			int shift;
			switch (chars[0] & 0xff) {
			case 0: shift = 236; break;
			case 1: shift = 6; break;
			case 2: shift = 37; break;
			case 3: shift = 165; break;
			case 4: shift = 252; break;
			case 5: shift = 188; break;
			case 6: shift = 8; break;
			case 7: shift = 235; break;
			case 8: shift = 111; break;
			case 9: shift = 25; break;
			case 10: shift = 248; break;
			case 11: shift = 87; break;
			case 12: shift = 206; break;
			case 13: shift = 179; break;
			case 14: shift = 16; break;
			case 15: shift = 115; break;
			case 16: shift = 223; break;
			case 17: shift = 221; break;
			case 18: shift = 132; break;
			case 19: shift = 240; break;
			case 20: shift = 214; break;
			case 21: shift = 63; break;
			case 22: shift = 85; break;
			case 23: shift = 28; break;
			case 24: shift = 219; break;
			case 25: shift = 217; break;
			case 26: shift = 228; break;
			case 27: shift = 149; break;
			case 28: shift = 45; break;
			case 29: shift = 73; break;
			case 30: shift = 224; break;
			case 31: shift = 57; break;
			case 32: shift = 2; break;
			case 33: shift = 167; break;
			case 34: shift = 172; break;
			case 35: shift = 65; break;
			case 36: shift = 225; break;
			case 37: shift = 29; break;
			case 38: shift = 67; break;
			case 39: shift = 166; break;
			case 40: shift = 232; break;
			case 41: shift = 222; break;
			case 42: shift = 177; break;
			case 43: shift = 184; break;
			case 44: shift = 112; break;
			case 45: shift = 159; break;
			case 46: shift = 175; break;
			case 47: shift = 243; break;
			case 48: shift = 216; break;
			case 49: shift = 201; break;
			case 50: shift = 156; break;
			case 51: shift = 62; break;
			case 52: shift = 74; break;
			case 53: shift = 77; break;
			case 54: shift = 147; break;
			case 55: shift = 203; break;
			case 56: shift = 238; break;
			case 57: shift = 71; break;
			case 58: shift = 187; break;
			case 59: shift = 220; break;
			case 60: shift = 244; break;
			case 61: shift = 38; break;
			case 62: shift = 129; break;
			case 63: shift = 99; break;
			case 64: shift = 92; break;
			case 65: shift = 78; break;
			case 66: shift = 145; break;
			case 67: shift = 13; break;
			case 68: shift = 118; break;
			case 69: shift = 143; break;
			case 70: shift = 164; break;
			case 71: shift = 133; break;
			case 72: shift = 72; break;
			case 73: shift = 193; break;
			case 74: shift = 22; break;
			case 75: shift = 141; break;
			case 76: shift = 23; break;
			case 77: shift = 142; break;
			case 78: shift = 254; break;
			case 79: shift = 183; break;
			case 80: shift = 27; break;
			case 81: shift = 227; break;
			case 82: shift = 108; break;
			case 83: shift = 124; break;
			case 84: shift = 182; break;
			case 85: shift = 80; break;
			case 86: shift = 91; break;
			case 87: shift = 100; break;
			case 88: shift = 117; break;
			case 89: shift = 168; break;
			case 90: shift = 35; break;
			case 91: shift = 215; break;
			case 92: shift = 103; break;
			case 93: shift = 146; break;
			case 94: shift = 185; break;
			case 95: shift = 208; break;
			case 96: shift = 189; break;
			case 97: shift = 161; break;
			case 98: shift = 104; break;
			case 99: shift = 131; break;
			case 100: shift = 241; break;
			case 101: shift = 197; break;
			case 102: shift = 97; break;
			case 103: shift = 123; break;
			case 104: shift = 218; break;
			case 105: shift = 84; break;
			case 106: shift = 102; break;
			case 107: shift = 56; break;
			case 108: shift = 250; break;
			case 109: shift = 169; break;
			case 110: shift = 66; break;
			case 111: shift = 126; break;
			case 112: shift = 33; break;
			case 113: shift = 76; break;
			case 114: shift = 121; break;
			case 115: shift = 237; break;
			case 116: shift = 17; break;
			case 117: shift = 11; break;
			case 118: shift = 50; break;
			case 119: shift = 151; break;
			case 120: shift = 36; break;
			case 121: shift = 148; break;
			case 122: shift = 30; break;
			case 123: shift = 140; break;
			case 124: shift = 249; break;
			case 125: shift = 207; break;
			case 126: shift = 93; break;
			case 127: shift = 155; break;
			case 128: shift = 158; break;
			case 129: shift = 15; break;
			case 130: shift = 52; break;
			case 131: shift = 157; break;
			case 132: shift = 170; break;
			case 133: shift = 127; break;
			case 134: shift = 54; break;
			case 135: shift = 226; break;
			case 136: shift = 42; break;
			case 137: shift = 173; break;
			case 138: shift = 137; break;
			case 139: shift = 242; break;
			case 140: shift = 1; break;
			case 141: shift = 152; break;
			case 142: shift = 58; break;
			case 143: shift = 106; break;
			case 144: shift = 196; break;
			case 145: shift = 41; break;
			case 146: shift = 211; break;
			case 147: shift = 44; break;
			case 148: shift = 89; break;
			case 149: shift = 48; break;
			case 150: shift = 20; break;
			case 151: shift = 130; break;
			case 152: shift = 251; break;
			case 153: shift = 31; break;
			case 154: shift = 234; break;
			case 155: shift = 0; break;
			case 156: shift = 198; break;
			case 157: shift = 24; break;
			case 158: shift = 122; break;
			case 159: shift = 231; break;
			case 160: shift = 75; break;
			case 161: shift = 255; break;
			case 162: shift = 68; break;
			case 163: shift = 194; break;
			case 164: shift = 200; break;
			case 165: shift = 209; break;
			case 166: shift = 95; break;
			case 167: shift = 163; break;
			case 168: shift = 192; break;
			case 169: shift = 96; break;
			case 170: shift = 82; break;
			case 171: shift = 5; break;
			case 172: shift = 90; break;
			case 173: shift = 86; break;
			case 174: shift = 239; break;
			case 175: shift = 162; break;
			case 176: shift = 18; break;
			case 177: shift = 70; break;
			case 178: shift = 125; break;
			case 179: shift = 43; break;
			case 180: shift = 136; break;
			case 181: shift = 4; break;
			case 182: shift = 51; break;
			case 183: shift = 210; break;
			case 184: shift = 60; break;
			case 185: shift = 39; break;
			case 186: shift = 40; break;
			case 187: shift = 205; break;
			case 188: shift = 10; break;
			case 189: shift = 81; break;
			case 190: shift = 116; break;
			case 191: shift = 191; break;
			case 192: shift = 212; break;
			case 193: shift = 230; break;
			case 194: shift = 195; break;
			case 195: shift = 14; break;
			case 196: shift = 120; break;
			case 197: shift = 83; break;
			case 198: shift = 190; break;
			case 199: shift = 144; break;
			case 200: shift = 19; break;
			case 201: shift = 213; break;
			case 202: shift = 32; break;
			case 203: shift = 109; break;
			case 204: shift = 204; break;
			case 205: shift = 253; break;
			case 206: shift = 202; break;
			case 207: shift = 107; break;
			case 208: shift = 128; break;
			case 209: shift = 247; break;
			case 210: shift = 233; break;
			case 211: shift = 229; break;
			case 212: shift = 53; break;
			case 213: shift = 7; break;
			case 214: shift = 178; break;
			case 215: shift = 245; break;
			case 216: shift = 61; break;
			case 217: shift = 21; break;
			case 218: shift = 59; break;
			case 219: shift = 171; break;
			case 220: shift = 94; break;
			case 221: shift = 101; break;
			case 222: shift = 9; break;
			case 223: shift = 113; break;
			case 224: shift = 139; break;
			case 225: shift = 150; break;
			case 226: shift = 246; break;
			case 227: shift = 47; break;
			case 228: shift = 180; break;
			case 229: shift = 160; break;
			case 230: shift = 55; break;
			case 231: shift = 46; break;
			case 232: shift = 199; break;
			case 233: shift = 134; break;
			case 234: shift = 79; break;
			case 235: shift = 88; break;
			case 236: shift = 114; break;
			case 237: shift = 154; break;
			case 238: shift = 135; break;
			case 239: shift = 119; break;
			case 240: shift = 138; break;
			case 241: shift = 26; break;
			case 242: shift = 176; break;
			case 243: shift = 110; break;
			case 244: shift = 98; break;
			case 245: shift = 12; break;
			case 246: shift = 49; break;
			case 247: shift = 34; break;
			case 248: shift = 153; break;
			case 249: shift = 186; break;
			case 250: shift = 64; break;
			case 251: shift = 174; break;
			case 252: shift = 69; break;
			case 253: shift = 3; break;
			case 254: shift = 105; break;
			default: shift = 181; break;
			}
			// Two byte seeds, one for even and one for odd positions, come from salt XOR key minus
			// a per-string offset, wrapped into 0..255; each seed then rotates and mixes in the
			// character just produced.
			int mixed = salt ^ key;
			int seedA = (mixed & 0xff) - shift;
			if (seedA < 0)
				seedA += 256;
			int seedB = ((mixed & 0xffff) >>> 8) - shift;
			if (seedB < 0)
				seedB += 256;
			
			for (int idx = 0; idx < chars.length; idx++) {
				char c = chars[idx];
				if (idx % 2 == 0) {
					chars[idx] = (char) (c ^ seedA);
					seedA = ((seedA >>> 3 | seedA << 5) ^ chars[idx]) & 0xff;
				} else {
					chars[idx] = (char) (c ^ seedB);
					seedB = ((seedB >>> 3 | seedB << 5) ^ chars[idx]) & 0xff;
				}
			}
			INTERN_CACHE[cacheIndex] = new String(chars).intern();
		}
		return INTERN_CACHE[cacheIndex];
	}
	
	/**
	 * Resolves a table value once per index and caches it boxed. The index mixes id with the key's
	 * low 15 bits and a constant, and the value is the stored block XOR the full key, cut to an
	 * int.
	 */
	private static int decodeInt(int id, long key) {
		int keyIndex = id ^ (int) (key & 0x7fffL) ^ 0x13f3;
		if (INT_CACHE[keyIndex] == null) {
			INT_CACHE[keyIndex] = (int) (KEY_BLOCKS[keyIndex] ^ key);
		}
		return INT_CACHE[keyIndex];
	}
	
	/**
	 * The cast to T is erased, so the throwable is thrown as it is, checked or not. The
	 * RuntimeException return type lets callers write throw rethrow(t) where the compiler needs a
	 * throw statement.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}
	
	/**
	 * A deferred action with the absolute clock time at which it becomes due; at() and action()
	 * give the same components under marker-style names.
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
	 * A pill button. Its label, icon and action are fixed; its bounds are rewritten on each
	 * drawPill frame, and its two springs carry hover and press state between frames.
	 */
	private static final class ActionButton {
		
		final String label;
		final String icon;
		final Runnable action;
		/**
		 * x, y, width, height from the last drawPill. All are zero until the button is first
		 * drawn, so contains rejects it.
		 */
		final float[] bounds = new float[4];
		final Spring hoverAnim = Spring.smooth(0.0F);
		final Spring toggleAnim = Spring.snappy(0.0F);
		
		ActionButton(String label, String icon, Runnable action) {
			this.label = label;
			this.icon = icon;
			this.action = action;
		}
		
	}
}
