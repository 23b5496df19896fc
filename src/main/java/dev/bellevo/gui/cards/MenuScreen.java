/*
 * Runs a full-screen menu. An orbit of categories opens into a category view: the module card
 * grid, the profile page or the configs page. A module settings panel, an optional docked studio
 * overlay and a search palette sit on top of that view. Two springs drive the motion: `menu`
 * animates opening and closing, and `view` animates between orbit and category. Each frame, render
 * advances both springs, runs deferred actions (`pendingOpen`, `pendingPanel`, `pendingStudio`)
 * once their animations pass set thresholds, and paints the layers back to front. Input handlers
 * convert coordinates to canvas pixels and send each event to the topmost active layer.
 */
package dev.bellevo.gui.cards;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.config.ConfigsScreen;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;
import dev.bellevo.hud.HudEditorScreen;
import dev.bellevo.loader.fabric.KeyBindings;
import dev.bellevo.loader.fabric.MenuViews;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Category;
import dev.bellevo.module.Module;
import dev.bellevo.module.Modules;
import dev.bellevo.profile.ProfilePage;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.session.SessionState;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import net.minecraft.class_11876;
import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jspecify.annotations.Nullable;

public final class MenuScreen extends class_437 {
	/**
	 * Shared by every instance; only the first construction loads the two brand textures, and
	 * later screens reuse them.
	 */
	private static @Nullable ImageTexture mark;
	private static @Nullable ImageTexture wordmark;

	private final @Nullable class_437 parent;
	private final UiContext frame = new UiContext();
	private final StarfieldBackground backdrop = new StarfieldBackground();
	private final OrbitMenu orbit;
	private final ModuleCardGrid grid = new ModuleCardGrid();
	private final SearchPalette search = new SearchPalette();
	private final ProfilePage profile = new ProfilePage();
	private final ConfigsScreen configs = new ConfigsScreen();
	/**
	 * Null while no settings panel is open; set by openPanel or openProfileSettings and cleared in
	 * render once the panel reports finished().
	 */
	private @Nullable ModulePanel panel;

	/**
	 * 0 is fully closed and 1 fully open; the constructor targets 1, close() targets 0, and render
	 * switches to the parent once a closing menu drops below 0.02.
	 */
	private final Spring menu = new Spring(0.0f, 150.0f, 24.0f);
	/**
	 * 0 shows the orbit and 1 shows a category view; inCategory reads this spring's target, not
	 * its current value, so input routing follows the destination as soon as a transition starts.
	 */
	private final Spring view = new Spring(0.0f, 140.0f, 23.5f);
	private final Spring searchButtonHover = Spring.smooth(0.0f);
	/**
	 * Identity object used only as the hover key for the search pill.
	 */
	private final Object searchButtonKey = new Object();
	private Category category;
	private boolean closing;
	private boolean pointerDown;
	/**
	 * Collects fractional wheel input on the orbit; whole steps become rotations and the remainder
	 * carries over.
	 */
	private float wheel;
	/**
	 * Lets the hover sound play only when the hovered target changes, not on every frame it stays
	 * hovered.
	 */
	private @Nullable Object lastHover;

	/**
	 * Negative until the first frame, which snaps the scale spring instead of animating it from 1.
	 */
	private float appliedScale = -1.0f;
	private final Spring scale = Spring.smooth(1.0f);

	private @Nullable Module pendingPanel;
	private @Nullable Category pendingOpen;
	/**
	 * Bounds of the search pill, rewritten every frame by searchButton; pointerPressed hit-tests
	 * against the values from the last painted frame.
	 */
	private float searchX;
	private float searchY;
	private float searchW;
	private float searchH;
	private boolean pendingStudio;
	/**
	 * Non-null from the first init until removal; closing it releases what VisualManager.acquire
	 * handed out.
	 */
	private AutoCloseable rendererLease;
	/**
	 * True when the studio overlay accepted the last press, so later drags and the release go to
	 * the studio instead of the panel.
	 */
	private boolean studioPressed;
	/**
	 * NaN means the real mouse position is used; devAction "move" or "click" sets these, and they
	 * stay in force for every later frame.
	 */
	private float devMouseX = Float.NaN;
	private float devMouseY = Float.NaN;
	/**
	 * Stored on release because pointerReleased takes no button, yet studio.mouseUp needs one.
	 */
	private int lastButton;

	public MenuScreen(@Nullable class_437 parent) {
		super(class_2561.method_43470("Bellevo"));
		this.parent = parent;
		// Both textures load together, so checking `mark` alone covers `wordmark` too.
		if (mark == null) {
			mark = ImageTexture.load("textures/brand/mark.png");
			wordmark = ImageTexture.load("textures/brand/wordmark.png");
		}
		// Start where the user last left off — the orbit spins to the tab
		// they had open instead of always resetting to Render.
		this.category = Modules.shown(SessionState.lastCategory)
				? SessionState.lastCategory
				: Category.RENDER;
		this.orbit = new OrbitMenu(this.category, mark, wordmark);
		this.menu.target(1.0f);
	}

	// Deep-link: open the menu straight on `module`'s settings panel, with the
	// intro animations skipped.
	public MenuScreen(@Nullable class_437 parent, Module module) {
		// Module.id() is re-resolved through Modules.byId, and requireNonNull throws when no
		// registered module has that id.
		this(parent);
		module = Objects.requireNonNull(Modules.byId(module.id()));
		this.category = module.category();
		SessionState.lastCategory = this.category;
		this.orbit.snapTo(this.category);
		// Snapping the orbit and view, and showing grid and profile with zero delay, skips the
		// intro. pendingPanel then opens the panel in render once the grid has laid out the
		// module's card.
		this.view.snap(1.0f);
		this.grid.show(this.category, GuiRenderer.get().time(), 0, 0.0f);
		this.showProfile(this.category, 0, 0.0f);
		this.pendingPanel = module;
	}

	// Deep-link to a module's whole-UI studio mode.
	public static MenuScreen studio(@Nullable class_437 parent, Module module) {
		// The studio cannot open until a panel exists, so this only sets a flag; render opens it
		// once the panel animation passes 0.85.
		MenuScreen screen = new MenuScreen(parent, module);
		screen.pendingStudio = true;
		return screen;
	}

	@Override
	protected void method_25426() {
		// The lease check makes acquiring the lease and playing the open sound happen once until
		// removal releases it; a checked failure from acquire is rethrown unchecked.
		if (this.rendererLease == null) {
			try {
				this.rendererLease = VisualManager.acquire("menu-screen");
				SoundPlayer.play(UiSound.OPEN);
			} catch (Exception cause) {
				throw new IllegalStateException(cause);
			}
		}
	}

	@Override
	public boolean method_25421() {
		// Pauses only when the interface look asks for it, and never while the open panel's studio
		// says it keeps the world running.
		OverlayPanel studio = this.panel != null ? this.panel.studio() : null;
		return VisualManager.interfaceLook().pause() && (studio == null || !studio.keepsWorldRunning());
	}

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		// Paints the inherited background only when field_22787.field_1687 is null; otherwise this
		// method draws nothing.
		if (this.field_22787.field_1687 == null) {
			this.method_57728(graphics, partialTick);
		}
	}

	@Override
	public void method_25432() {
		// The studio is closed before the session is saved, so whatever closeStudio changes is
		// included in the save.
		if (this.panel != null) {
			this.panel.closeStudio();
		}
		// Persist the session whenever the screen is removed.
		SessionState.save();
		// A failure while closing the lease is ignored. The field is still cleared, so a later
		// init acquires a fresh lease and a second removal does not close it twice.
		if (this.rendererLease != null) {
			try {
				this.rendererLease.close();
			} catch (Exception ignored) {
			}
			this.rendererLease = null;
		}
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
	GuiRenderer renderer = GuiRenderer.get();
	float dt = renderer.delta();
	// The first frame snaps to the configured scale. While the pointer is held, the target stays
	// where it was, so the layout does not rescale under a press.
	if (this.appliedScale < 0.0f)
		this.scale.snap(VisualManager.interfaceLook().scale());
	if (!this.pointerDown)
		this.scale.target(VisualManager.interfaceLook().scale());
	this.appliedScale = this.scale.update(MotionPreset.MENU.dt(dt));
	renderer.setUserScale(this.appliedScale);
	GuiPainter canvas = renderer.canvas();
	float time = renderer.time();
	// Dev overrides replace the real pointer for hover and painting, but not for framework input
	// events.
	float mx = Float.isNaN(this.devMouseX) ? renderer.mouseX() : this.devMouseX;
	float my = Float.isNaN(this.devMouseY) ? renderer.mouseY() : this.devMouseY;
	UiContext ctx = this.frame;
	ctx.begin(canvas, time, dt, mx, my, this.pointerDown);

	float menuAmount = this.menu.update(MotionPreset.MENU.dt(dt));
	float viewAmount = this.view.update(MotionPreset.MENU.dt(dt));
	// During closing, the parent screen takes over once the menu is almost fully faded, and this
	// frame paints nothing.
	if (this.closing && menuAmount < 0.02f) {
		this.field_22787.method_1507(this.parent);
		return;
	}

	float open = clamp01(menuAmount);
	float viewOpen = clamp01(viewAmount);

	// An openCategory request waits here until the orbit has finished turning to that category.
	if (this.pendingOpen != null && this.orbit.settled())
		this.openCategory(this.pendingOpen);
	// The card counts as laid out once its width is positive. Until then the request is retried
	// every frame; if the grid has no card for the module at all, the request is dropped.
	if (this.pendingPanel != null && viewOpen > 0.9f) {
		ModuleCard card = this.grid.card(this.pendingPanel);
		if (card != null && card.width > 0.0f) {
			this.openPanel(card);
			this.pendingPanel = null;
		} else if (card == null)
			this.pendingPanel = null;
	}
	if (this.pendingStudio && this.panel != null && this.panel.progress() > 0.85f) {
		this.pendingStudio = false;
		this.panel.openStudio();
	}

	// How far the studio is docked fades the backdrop and main layers; for example, docked 0.25
	// paints them at alpha 0.75, and above 0.999 they are skipped entirely.
	float studio = this.panel != null ? this.panel.docked() : 0.0f;
	this.backdrop.render(ctx, open * (1.0f - studio));
	canvas.captureBackdrop();

	boolean overlay = this.panel != null || this.search.visible();
	boolean locked = !MenuViews.allowed();
	// Each mask call is made from the conditions of the layers above the next one painted, so the
	// masks loosen toward the top: the search palette is masked only while closing.
	ctx.mask(overlay || this.closing || this.configs.modal() || locked);
	if (studio < 0.999f) {
		canvas.pushAlpha(1.0f - studio);
		this.orbit.render(ctx, open, viewOpen, this.category);
		// The last argument is true while the view is heading back to the orbit, even while the
		// category layers are still visible.
		this.grid.render(ctx, viewOpen, open, this.view.target() < 0.5f);
		this.profile.render(ctx, viewOpen, open, this.view.target() < 0.5f);
		this.configs.render(ctx, viewOpen, open, this.view.target() < 0.5f);
		this.searchButton(ctx, canvas, open);
		this.orbit.renderTooltips(ctx, open, this.category);
		canvas.popAlpha();
	}
	this.configs.renderOverlay(ctx, open, this.search.visible() || this.closing || locked);

	if (this.panel != null) {
		OverlayPanel docked = this.panel.studio();
		if (docked != null || studio > 0.001f) {
			OverlayPanel shown = this.panel.module.studio();
			if (shown != null) {
				// The studio is also masked while the pointer is over the panel, so the panel
				// keeps hover there.
				ctx.mask(this.search.active() || this.closing || locked || this.panel.contains(ctx.mouseX, ctx.mouseY));
				// A studio docked to the right is given the panel's left edge; any other dock gets
				// the panel's right edge.
				shown.render(ctx, studio, shown.dock().right() ? this.panel.left() : this.panel.right());
				if (docked != null && docked.consumeCloseRequest()) this.panel.closeStudio();
			}
		}
		ctx.mask(this.search.active() || this.closing || locked);
		this.panel.render(ctx);
		if (this.panel.finished()) {
			// Called with null once the panel finishes, undoing the hide(card) call that openPanel
			// made.
			this.grid.hide(null);
			this.panel = null;
		}
	}
	ctx.mask(this.closing || locked);
	this.search.render(ctx);
	ctx.mask(this.closing);

	Object hover = ctx.hoverTarget();
	// No hover sounds while the orbit is being dragged, since dragging sweeps across many targets.
	if (hover != null && hover != this.lastHover && !this.orbit.dragging())
		SoundPlayer.play(UiSound.HOVER);
	this.lastHover = hover;

	switch (ctx.cursor()) {
		case HAND -> graphics.method_74037(class_11876.field_62455);
		case TEXT -> graphics.method_74037(class_11876.field_62453);
		case MOVE -> graphics.method_74037(class_11876.field_62458);
		default -> {
		}
	}
}
// ---------------------------------------------------------------------------
// "Search" pill in the top-right corner. Hover brightens the fill and the
// outline, and fades the icon and label from gray to white.
private void searchButton(UiContext ctx, GuiPainter canvas, float open) {
	float width = canvas.width();
	String label = "Search";
	float labelW = canvas.textWidth(FontWeight.MEDIUM, label, 12.5f);
	float rowH = 36.0f;
	// The width is the icon area (14 + 16 + 8), the label, a 10 px gap, the 24 px keycap and 8 px
	// right padding; a 40 px label gives 136.
	float rowW = 38.0f + labelW + 10.0f + 24.0f + 8.0f;
	// The margin is 4.5% of the width, clamped to 32–72: width 1000 gives 45, and width 2000 gives
	// 90, clamped to 72.
	float gap = Math.max(32.0f, Math.min(72.0f, width * 0.045f));
	this.searchX = width - gap - rowW;
	this.searchY = 40.0f - rowH * 0.5f;
	this.searchW = rowW;
	this.searchH = rowH;
	boolean hovered = ctx.hover(this.searchButtonKey, this.searchX, this.searchY, rowW, rowH, UiContext.CursorType.HAND);
	// h runs from 0 to 1 and drives every colour blend below, so fill, outline, icon and label all
	// fade together.
	float h = this.searchButtonHover.target(hovered ? 1.0f : 0.0f).update(MotionPreset.HOVER.dt(ctx.dt));
	canvas.pushAlpha(open);
	canvas.roundRect(this.searchX, this.searchY, rowW, rowH, rowH * 0.5f, Colors.lerp(285212671, 486539263, h));
	canvas.roundRectOutline(this.searchX, this.searchY, rowW, rowH, rowH * 0.5f, 1.0f,
			Colors.lerp(452984831, 872415231, h));
	float rowCy = this.searchY + rowH * 0.5f;
	float iconCx = this.searchX + 14.0f + 8.0f;
	canvas.icon("search", iconCx, rowCy, 15.0f, Colors.lerp(Palette.TEXT_2, Palette.TEXT, h));
	float labelX = this.searchX + 14.0f + 16.0f + 8.0f;
	canvas.text(FontWeight.MEDIUM, label, labelX, rowCy, 12.5f,
			Colors.lerp(Palette.TEXT_2, Palette.TEXT, h), HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
	// Keycap hint for the "/" shortcut.
	float kw = 24.0f;
	// The keycap is right-aligned 8 px inside the pill, which is the space that rowW reserves for
	// it.
	float kx = this.searchX + rowW - 8.0f - kw;
	Widgets.keyCap(canvas, "/", kx, rowCy, 10.0f, Palette.TEXT_3);
	canvas.popAlpha();
}
private float now() {
	return GuiRenderer.get().time();
}

private boolean inCategory() {
	return this.view.target() > 0.5f;
}

private void openCategory(Category category) {
	// From the orbit, a category that is not already in front and settled is only focused, and the
	// request waits in pendingOpen. render calls this method again once the orbit settles, and
	// that second call takes the else branch.
	if (!this.inCategory() && (this.orbit.front() != category || !this.orbit.settled())) {
		this.orbit.focus(category);
		this.pendingOpen = category;
	} else {
		this.pendingOpen = null;
		this.category = category;
		SessionState.lastCategory = category;
		this.orbit.focus(category);
		this.view.target(1.0f);
		this.grid.show(category, this.now(), 0, 0.20f);
		this.showProfile(category, 0, 0.20f);
		SoundPlayer.play(UiSound.SELECT);
	}
}

private void switchCategory(Category category) {
	if (category == this.category)
		return;
	// The slide direction follows the ordinal order: going from ordinal 2 to 5 gives 1, and from 5
	// to 2 gives -1.
	int direction = Integer.signum(category.ordinal() - this.category.ordinal());
	this.category = category;
	SessionState.lastCategory = category;
	this.orbit.focus(category);
	this.grid.show(category, this.now(), direction, 0.04f);
	this.showProfile(category, direction, 0.04f);
	SoundPlayer.play(UiSound.TAB);
}

private void backToOrbit() {
	if (this.inCategory()) {
		this.view.target(0.0f);
		SoundPlayer.play(UiSound.COLLAPSE);
	}
}

private void openPanel(ModuleCard card) {
	// Only one panel at a time; a second request while one is open is ignored.
	if (this.panel != null)
		return;
	this.panel = new ModulePanel(card.module, card);
	this.grid.hide(card);
	SoundPlayer.play(UiSound.EXPAND);
}

private void showProfile(Category category, int direction, float delay) {
	// Profile and configs are shown only for their own category and hidden otherwise, so a switch
	// hides the outgoing page with the same direction.
	if (category == Category.PROFILE)
		this.profile.show(this.now(), direction, delay);
	else
		this.profile.hide(this.now(), direction);
	if (category == Category.CONFIGS)
		this.configs.show(this.now(), direction, delay);
	else
		this.configs.hide(this.now(), direction);
}

private void openProfileSettings() {
	if (this.panel != null)
		return;
	// The settings origin is read as x, y and width; the synthetic card gets a fixed 112 px height
	// so the panel has a rectangle to expand from.
	float[] origin = this.profile.settingsOrigin();
	ModuleCard card = new ModuleCard(Modules.PROFILE);
	card.x = origin[0];
	card.y = origin[1];
	card.width = origin[2];
	card.h = 112.0f;
	this.panel = new ModulePanel(Modules.PROFILE, card);
	SoundPlayer.play(UiSound.EXPAND);
}

private void openModule(Module module) {
	// The category is brought up first, by switching tabs or opening from the orbit; render opens
	// the panel later through pendingPanel.
	if (!this.inCategory() || this.category != module.category()) {
		if (this.inCategory())
			this.switchCategory(module.category());
		else
			this.openCategory(module.category());
	}
	this.pendingPanel = module;
}

private void close() {
	// Repeated calls are ignored, so the close sound plays once and the search palette is hidden
	// only once.
	if (!this.closing) {
		this.closing = true;
		this.menu.target(0.0f);
		this.search.hide();
		SoundPlayer.play(UiSound.CLOSE);
	}
}

private void handle(SearchPalette.SearchResult result) {
	// Search results with no settings target need no action here.
	if (result.openSettings() != null)
		this.openModule(result.openSettings());
}
// Framework inputs arrive in scaled-GUI coordinates; the canvas paints in
// pixels, so convert them here.
private float toCanvas(double gui) {
	return GuiRenderer.get().fromGui(gui);
}

public boolean creamyPreviewHovered() {
	// Checks the real pointer, ignoring the dev overrides.
	return !this.closing && !this.search.active() && this.panel != null
			&& this.panel.creamyPreviewAt(GuiRenderer.get().mouseX(), GuiRenderer.get().mouseY());
}

@Override
public boolean method_25402(class_11909 event, boolean doubleClick) {
	return this.pointerPressed(this.toCanvas(event.comp_4798()), this.toCanvas(event.comp_4799()), event.method_74245());
}

@Override
public boolean method_25406(class_11909 event) {
	// Kept so that release can report the button to the studio.
	this.lastButton = event.method_74245();
	return this.pointerReleased(this.toCanvas(event.comp_4798()), this.toCanvas(event.comp_4799()));
}

@Override
public boolean method_25403(class_11909 event, double dx, double dy) {
	float mx = this.toCanvas(event.comp_4798());
	float my = this.toCanvas(event.comp_4799());
	// While views are not allowed, drags are consumed without effect; otherwise the orbit receives
	// every drag.
	if (!MenuViews.allowed())
		return true;
	this.orbit.mouseDrag(mx);
	if (this.panel == null) {
		this.profile.mouseDrag(mx, my);
		this.configs.mouseDrag(mx, my);
	}
	if (this.panel != null) {
		this.panel.mouseDrag(mx, my);
		OverlayPanel studio = this.panel.studio();
		if (studio != null && this.studioPressed)
			studio.mouseDrag(mx, my);
	}
	return true;
}

private boolean pointerPressed(float mx, float my, int button) {
	// pointerDown is set before any early return, so the scale freeze and the UI context see the
	// press even while closing or locked.
	this.pointerDown = true;
	if (this.closing)
		return true;
	if (!MenuViews.allowed())
		return true;
	if (this.search.active()) {
		this.handle(this.search.mouseDown(mx, my, button));
		return true;
	}
	// While a panel exists, every press is consumed. Presses outside the panel go to the studio if
	// one is open, and nothing is forwarded while the panel is closing.
	if (this.panel != null) {
		if (!this.panel.closing()) {
			OverlayPanel studio = this.panel.studio();
			if (studio != null && !this.panel.contains(mx, my))
				this.studioPressed = studio.mouseDown(mx, my, button);
			else
				this.panel.mouseDown(mx, my, button);
		}
		return true;
	}
	if (this.inCategory() && this.category == Category.CONFIGS && this.configs.modal()) {
		this.configs.mouseDown(mx, my, button, this.now());
		return true;
	}
	// Uses the pill bounds stored by the last searchButton call.
	if (mx >= this.searchX && mx <= this.searchX + this.searchW
			&& my >= this.searchY && my <= this.searchY + this.searchH) {
		this.search.show(this.now());
		return true;
	}
	// The orbit sees every press that reaches here, so tabs and the home control work in both
	// orbit and category modes.
	OrbitMenu.Press hit = this.orbit.mouseDown(mx, my);
	if (this.inCategory()) {
		switch (hit) {
			case TAB -> this.switchCategory(this.orbit.hitCategory());
			case HOME -> this.backToOrbit();
			default -> {
				if (this.category == Category.CONFIGS) {
					this.configs.mouseDown(mx, my, button, this.now());
					return true;
				}
				if (this.category == Category.PROFILE) {
					ProfilePage.ClickResult page = this.profile.mouseDown(mx, my, button, this.now());
					if (page == ProfilePage.ClickResult.SETTINGS)
						this.openProfileSettings();
					// A profile click that hits anything consumes the press; only NONE lets it
					// fall through to the card grid.
					if (page != ProfilePage.ClickResult.NONE)
						return true;
				}
				ModuleCardGrid.ClickResult action = this.grid.mouseDown(mx, my, button);
				if (action == ModuleCardGrid.ClickResult.OPEN_PANEL && this.grid.target() != null)
					this.openPanel(this.grid.target());
				else if (action == ModuleCardGrid.ClickResult.EDIT_HUD) {
					SoundPlayer.play(UiSound.EXPAND);
					this.field_22787.method_1507(new HudEditorScreen(this));
				}
			}
		}
	} else {
		switch (hit) {
			case OPEN_FRONT -> this.openCategory(this.orbit.front());
			case FOCUS -> {
				this.orbit.focus(this.orbit.hitCategory());
				SoundPlayer.play(UiSound.CLICK);
			}
			default -> {
			}
		}
	}
	return true;
}

private boolean pointerReleased(float mx, float my) {
	// The pointer state and the orbit drag are cleared before the lock check, so a drag never
	// stays stuck after a release.
	this.pointerDown = false;
	this.orbit.mouseUp();
	if (!MenuViews.allowed())
		return true;
	if (this.panel != null) {
		OverlayPanel studio = this.panel.studio();
		if (studio != null && this.studioPressed)
			studio.mouseUp(mx, my, this.lastButton);
		this.studioPressed = false;
		this.panel.mouseUp();
	} else if (!this.closing) {
		this.grid.mouseUp(mx, my, this.now());
		this.configs.mouseUp(mx, my, this.now());
	}
	this.profile.mouseUp(mx, my, this.now());
	return true;
}

@Override
public boolean method_25401(double x, double y, double scrollX, double scrollY) {
	if (this.closing || this.search.active() || !MenuViews.allowed())
		return true;
	if (this.panel != null) {
		OverlayPanel studio = this.panel.studio();
		float mx = this.toCanvas(x);
		float my = this.toCanvas(y);
		// With a panel open, the studio gets the scroll only when the pointer is outside the
		// panel; if the studio does not consume it, the panel scrolls instead.
		if (studio == null || this.panel.contains(mx, my) || !studio.scroll(mx, my, scrollY))
			this.panel.scroll(scrollY);
		return true;
	}
	if (this.inCategory()) {
		if (this.category == Category.PROFILE)
			this.profile.scroll(scrollY);
		else if (this.category == Category.CONFIGS)
			this.configs.scroll(this.toCanvas(x), this.toCanvas(y), scrollY);
		else
			this.grid.scroll(scrollY);
		return true;
	}
	// Fractional wheel input builds up until it reaches a whole step. For example, three 0.4
	// scrolls give 1.2, which is one rotation by -1 with 0.2 left over; positive wheel rotates
	// backward.
	this.wheel += (float) scrollY;
	while (Math.abs(this.wheel) >= 1.0f) {
		int step = this.wheel > 0.0f ? -1 : 1;
		this.orbit.rotate(step);
		this.wheel += step;
	}
	return true;
}

@Override
public boolean method_25404(class_11908 event) {
	int key = event.comp_4795();
	if (this.closing)
		return true;
	// While views are not allowed, only key 256 or the menu binding does anything, and both close
	// the menu.
	if (!MenuViews.allowed()) {
		if (key == 256 || KeyBindings.menuMatches(event))
			this.close();
		return true;
	}
	if (this.search.active()) {
		this.handle(this.search.keyPressed(key, event.method_74239(), event.method_74240(), this.now()));
		return true;
	}
	if (this.panel != null) {
		OverlayPanel studio = this.panel.studio();
		if (studio == null || !studio.keyPressed(key))
			this.panel.keyPressed(key);
		return true;
	}
	// The configs and profile pages get first refusal on keys, so their text input can use keys
	// that would otherwise navigate.
	if (this.inCategory() && this.category == Category.CONFIGS
			&& this.configs.keyPressed(key, event.method_74240(), event.method_74239(), this.now()))
		return true;
	if (this.inCategory() && this.category == Category.PROFILE
			&& this.profile.keyPressed(key, event.method_74240(), event.method_74239(), this.now()))
		return true;
	if (KeyBindings.menuMatches(event)) {
		this.close();
		return true;
	}
	// In a category, 263 and 262 switch tabs by -1 and +1; on the orbit they rotate it. 257, 335
	// and 32 open the front category, and 256 steps back one level before closing.
	switch (key) {
		case 70:
			if (event.method_74240())
				this.search.show(this.now());
			break;
		case 263:
			if (this.inCategory())
				this.switchCategory(OrbitMenu.next(this.category, -1));
			else
				this.orbit.rotate(-1);
			break;
		case 262:
			if (this.inCategory())
				this.switchCategory(OrbitMenu.next(this.category, 1));
			else
				this.orbit.rotate(1);
			break;
		case 257, 335, 32:
			if (!this.inCategory())
				this.openCategory(this.orbit.front());
			break;
		case 256:
			if (this.inCategory())
				this.backToOrbit();
			else
				this.close();
			break;
	}
	return true;
}

@Override
public boolean method_25400(class_11905 event) {
	int cp = event.comp_4793();
	if (!MenuViews.allowed())
		return true;
	if (this.closing)
		return true;
	if (this.panel != null) {
		this.panel.charTyped(cp);
		return true;
	}
	if (!this.search.active() && this.inCategory() && this.category == Category.CONFIGS
			&& this.configs.charTyped(cp, this.now()))
		return true;
	if (!this.search.active() && this.inCategory() && this.category == Category.PROFILE
			&& this.profile.charTyped(cp, this.now()))
		return true;
	// With no search open, typing any visible character that no page consumed opens search and
	// feeds it that character. Code point 47 only opens search and is not typed into the query.
	if (!this.search.active()) {
		if (Character.isWhitespace(cp) || Character.isISOControl(cp))
			return true;
		this.search.show(this.now());
		if (cp == 47)
			return true;
	}
	this.handle(this.search.charTyped(cp, this.now()));
	return true;
}

@Override
public void method_29638(List<Path> paths) {
	// Dropped files are ignored while closing, while a panel is open, or while views are locked.
	// Otherwise the menu moves to the configs page and hands the paths over with the canvas
	// pointer position.
	if (this.closing || this.panel != null || !MenuViews.allowed())
		return;
	this.search.hide();
	if (!this.inCategory())
		this.openCategory(Category.CONFIGS);
	else if (this.category != Category.CONFIGS)
		this.switchCategory(Category.CONFIGS);
	GuiRenderer renderer = GuiRenderer.get();
	this.configs.drop(paths, renderer.mouseX(), renderer.mouseY(), this.now());
}

/**
 * Applies a named dev command. Unknown actions throw IllegalArgumentException, and bad category
 * names or numbers fail through valueOf or the parse methods.
 */
public void devAction(String action, String argument) {
	switch (action) {
		case "open" -> this.openCategory(this.orbit.front());
		case "category" -> this.openCategory(Category.valueOf(argument.toUpperCase(Locale.ROOT)));
		case "rotate" -> this.orbit.rotate(Integer.parseInt(argument));
		case "toggle" -> {
			Module module = Modules.byId(argument);
			if (module != null)
				module.toggle();
		}
		case "panel" -> {
			Module module = Modules.byId(argument);
			if (module != null)
				this.openModule(module);
		}
		case "closepanel" -> {
			if (this.panel != null)
				this.panel.close();
		}
		case "tab" -> this.switchCategory(Category.valueOf(argument.toUpperCase(Locale.ROOT)));
		case "back" -> this.backToOrbit();
		case "search" -> {
			this.search.show(this.now());
			argument.codePoints().forEach(cp -> this.search.charTyped(cp, this.now()));
		}
		case "scroll" -> {
			if (this.panel != null)
				this.panel.scroll(Double.parseDouble(argument));
		}
		case "move" -> {
			String[] xy = argument.split(";");
			this.devMouseX = Float.parseFloat(xy[0]);
			this.devMouseY = Float.parseFloat(xy[1]);
		}
		case "click" -> {
			String[] xy = argument.split(";");
			float x = Float.parseFloat(xy[0]);
			float y = Float.parseFloat(xy[1]);
			this.devMouseX = x;
			this.devMouseY = y;
			// The press and release are both sent at the same point with button 0, so a click
			// completes within this single call.
			this.pointerPressed(x, y, 0);
			this.pointerReleased(x, y);
		}
		case "edithud" -> this.field_22787.method_1507(new HudEditorScreen(this));
		case "close" -> this.close();
		default -> throw new IllegalArgumentException("Unknown menu action");
	}
}

private static float clamp01(float v) {
	// Keeps spring overshoot within range: -0.1 becomes 0, and 1.08 becomes 1.
	return v < 0.0f ? 0.0f : Math.min(v, 1.0f);
}
}
