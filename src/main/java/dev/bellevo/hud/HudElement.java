/*
 * Base for HUD elements that are also loadable modules. Each element owns size, background,
 * opacity and hidden position settings, kept either on itself or on an owner module under a key
 * prefix. Subclasses supply measure and render. x and y hold the laid-out position written by
 * moveTo, while springs animate the drawn position, scale, fade and docking, so what is drawn can
 * trail the layout. start loads stored settings, installs the element into Hud and hands every
 * cleanup to the module context.
 */
package dev.bellevo.hud;

import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.font.Font;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.api.ModuleEntrypoint;
import dev.bellevo.loader.fabric.MenuViews;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Category;
import dev.bellevo.module.Module;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.NumberSetting;
import dev.bellevo.module.setting.Setting;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;

import org.jspecify.annotations.Nullable;

public abstract class HudElement extends Module implements ModuleEntrypoint {
	public static final float MARGIN = 6f;
	protected static final float RADIUS = 7f;

	public final NumberSetting size;
	public final BooleanSetting background;
	public final NumberSetting opacity;
	final NumberSetting posX;
	final NumberSetting posY;
	final BooleanSetting placed;

	float x;
	float y;

	float width;
	float height;
	boolean laidOut;

	/**
	 * Reusable output buffer sized for what measure writes.
	 */
	final float[] measure = new float[2];

	boolean pinned;
	float pinScale = 1f;
	/**
	 * Reusable three-slot output buffer for pin.
	 */
	final float[] pin = new float[3];

	private final @Nullable Module owner;

	final Spring presence = Spring.smooth(0);

	/**
	 * localX, localY, renderWidth and editBounds read these animated values, not x and y, so
	 * pointer mapping follows what is actually drawn.
	 */
	final Spring renderX = new Spring(0, 420, 42);
	final Spring renderY = new Spring(0, 420, 42);
	final Spring renderScale = new Spring(1, 420, 42);
	boolean positioned;

	float pinFlight = 1f;
	float pinFromX;
	float pinFromY;
	float pinFromScale;

	boolean wanted;

	@Nullable HudGroup group;

	@Nullable HudGroup dockedTo;
	/**
	 * -1 means the element holds no dock slot.
	 */
	int dockedSlot = -1;

	final Spring dockX = new Spring(0, 300, 35);
	final Spring dockY = new Spring(0, 300, 35);
	final Spring dockScale = new Spring(0, 300, 35);

	protected HudElement(String id, String name, String description, String icon, double defaultX, double defaultY) {
		this(id, name, description, icon, defaultX, defaultY, null, "", 0.6);
	}

	protected HudElement(
			String id,
			String name,
			String description,
			String icon,
			double defaultX,
			double defaultY,
			@Nullable Module owner,
			String prefix,
			double defaultOpacity
	) {
		super(id, name, description, icon, Category.HUD);
		this.owner = owner;
		// When an owner is given, the settings are created on it instead, and the prefix keeps
		// their ids distinct within that module.
		Module settings = owner != null ? owner : this;

		size = settings.number(prefix + "size", "Size", "Or scroll on it while the HUD editor is open",
				1, 0.5, 2, 0.05, NumberSetting.NumberFormat.PERCENT);
		background = settings.bool(prefix + "background", "Background", "A frosted panel behind the element", true);
		opacity = settings.number(prefix + "opacity", "Background opacity", null,
				defaultOpacity, 0, 1, 0.05, NumberSetting.NumberFormat.PERCENT);
		opacity.visibleWhen(background::enabled);

		// Positions are fractions from 0 to 1, written by moveTo. They are hidden from the
		// settings view by visibility rules that are always false.
		posX = settings.number(prefix + "x", "X", null, defaultX, 0, 1, 0, NumberSetting.NumberFormat.DECIMAL);
		posY = settings.number(prefix + "y", "Y", null, defaultY, 0, 1, 0, NumberSetting.NumberFormat.DECIMAL);
		placed = settings.bool(prefix + "placed", "Placed", null, false);
		posX.visibleWhen(() -> false);
		posY.visibleWhen(() -> false);
		placed.visibleWhen(() -> false);
	}

	protected abstract void measure(HudContext ctx, float[] out);

	protected abstract void render(GuiPainter painter, HudContext ctx);

	protected void renderVanilla(IconRenderer draw, HudContext ctx) {
	}

	protected boolean hasContent(HudContext ctx) {
		return true;
	}

	protected boolean shown() {
		return enabled();
	}

	protected boolean pin(HudContext ctx, float[] out) {
		return false;
	}

	protected final boolean pinned() {
		return pinned;
	}

	final boolean arranged() {
		// Pinned or grouped elements are excluded, which in turn makes editBounds return null for
		// them.
		return laidOut && !pinned && group == null;
	}

	protected boolean mergeable() {
		return false;
	}

	protected float cornerRadius() {
		return RADIUS;
	}

	protected void renderMiniature(GuiPainter painter, HudContext ctx) {
		render(painter, ctx);
	}

	public final @Nullable HudGroup group() {
		return group;
	}

	public final boolean onScreen() {
		return laidOut && presence.value() > 0.5f;
	}

	public final Module settingsModule() {
		return owner != null ? owner : this;
	}

	protected boolean pointerDown(float x, float y, int button) {
		return false;
	}

	protected void pointerDrag(float x, float y) {
	}

	protected void pointerUp(float x, float y) {
	}

	protected boolean pointerScroll(float x, float y, double amount) {
		return false;
	}

	protected @Nullable String editorHint(float x, float y) {
		return null;
	}

	protected final float pointerX() {
		// NaN stands for no pointer outside the editor; any comparison against NaN is false.
		return HudEditor.active() ? localX(HudEditor.pointerX()) : Float.NaN;
	}

	protected final float pointerY() {
		return HudEditor.active() ? localY(HudEditor.pointerY()) : Float.NaN;
	}

	final float localX(float hudX) {
		// This inverts the drawn transform by subtracting the drawn origin and dividing by the
		// drawn scale. The scale is clamped at 0.001 so a spring near zero cannot divide by zero.
		// For example, hudX 150, renderX 100 and scale 2 give 25.
		return (hudX - renderX.value()) / Math.max(0.001f, renderScale.value());
	}

	final float localY(float hudY) {
		return (hudY - renderY.value()) / Math.max(0.001f, renderScale.value());
	}

	public final float scale() {
		// Group membership overrides the element's own size setting.
		return group != null ? group.size.floatValue() : size.floatValue();
	}

	protected final float contentWidth() {
		return width;
	}

	protected final float contentHeight() {
		return height;
	}

	public final float screenWidth() {
		return width * scale();
	}

	public final float screenHeight() {
		return height * scale();
	}

	final float renderWidth() {
		return width * renderScale.value();
	}

	final float renderHeight() {
		return height * renderScale.value();
	}

	public final float screenX() {
		return x;
	}

	public final float screenY() {
		return y;
	}

	protected final boolean rightSide(HudContext ctx) {
		// This compares the element's centre with the screen centre. For example, x 300 and width
		// 100 on a 640-wide screen gives 350 > 320, so the element counts as on the right side.
		return x + screenWidth() / 2f > ctx.width / 2f;
	}

	protected final boolean bottomSide(HudContext ctx) {
		return y + screenHeight() / 2f > ctx.height / 2f;
	}

	// The position is stored as a fraction of the free space inside the margins.
	void moveTo(float x, float y, float screenW, float screenH) {
		// Example: screen 400 wide, element 100 wide. freeW is 400 - 12 - 100 = 288, and x 150
		// stores (150 - 6) / 288 = 0.5. When the element does not fit, the fraction becomes 0.5
		// and MARGIN + freeW / 2 centres it.
		float freeW = screenW - MARGIN * 2 - screenWidth();
		float freeH = screenH - MARGIN * 2 - screenHeight();
		posX.set(freeW > 0 ? Math.max(0, Math.min(1, (x - MARGIN) / freeW)) : 0.5);
		posY.set(freeH > 0 ? Math.max(0, Math.min(1, (y - MARGIN) / freeH)) : 0.5);
		// x and y are rebuilt from the clamped stored fraction, so the live position always
		// matches what is saved.
		this.x = MARGIN + (freeW > 0 ? posX.floatValue() * freeW : freeW / 2f);
		this.y = MARGIN + (freeH > 0 ? posY.floatValue() * freeH : freeH / 2f);
	}

	protected final void panel(GuiPainter painter, float w, float h) {
		panel(painter, 0, 0, w, h, RADIUS);
	}

	protected final void panel(GuiPainter painter, float x, float y, float w, float h, float r) {
		// Grouped elements draw no panel of their own, and an opacity of 0.01 or less skips the
		// panel entirely.
		if (group != null || !background.enabled()) return;
		float opacityValue = opacity.floatValue();
		if (opacityValue <= 0.01f) return;

		// Every layer below scales its alpha by opacity, so the whole panel fades together.
		painter.shadow(x, y, w, h, r, 10, 0, 0, 2, Colors.withAlpha(0xFF000000, 0.22f * opacityValue));
		if (VisualManager.hudLook().glass()) {
			painter.glass(x, y, w, h, r, Colors.withAlpha(AccentTheme.tint(0xFF0A0814), 0.55f), opacityValue, 1.15f, 0.012f);
		} else {
			painter.roundRect(x, y, w, h, r, Colors.withAlpha(AccentTheme.tint(0xFF0B0915), 0.78f * opacityValue));
		}
		painter.roundRectCorners(x, y, w, h, r,
				Colors.fade(0x14FFFFFF, opacityValue), Colors.fade(0x0AFFFFFF, opacityValue),
				0x00FFFFFF, 0x00FFFFFF);
		painter.roundRectOutlineGradient(x, y, w, h, r, 1f, 90,
				Colors.fade(0x26FFFFFF, opacityValue), Colors.fade(0x08FFFFFF, opacityValue));
	}

	protected final boolean needsShadow() {
		// A grouped element follows its group's background settings. A shadow is needed when there
		// is no background or the opacity is below 0.35; for example, 0.3 adds one.
		HudElement look = group != null ? group : this;
		return !look.background.enabled() || look.opacity.floatValue() < 0.35f;
	}

	protected final float text(GuiPainter painter, Font font, String text, float x, float y, float size, int color,
			HorizontalAlign align, VerticalAlign anchor) {
		if (needsShadow()) {
			// The glow sits 7% of the size lower and takes 0.75 of the text colour's alpha, so an
			// opaque colour gives 0.75 and a half-transparent one about 0.37.
			painter.textGlow(font, text, x, y + size * 0.07f, size,
					Colors.withAlpha(0xFF000000, 0.75f * Colors.alpha(color) / 255f), align, anchor,
					0, 0.6f, 1.6f);
		}
		return painter.text(font, text, x, y, size, color, align, anchor);
	}

	protected final void icon(GuiPainter painter, String icon, float cx, float cy, float size, int color) {
		if (needsShadow()) {
			painter.softCircle(cx, cy, size * 0.35f, size * 0.9f, 0x55000000);
		}
		painter.icon(icon, cx, cy, size, color);
	}

	protected static int accent() {
		return Palette.PURPLE;
	}

	void updatePresence(boolean visible, float dt) {
		// presence eases toward 1 or 0. onScreen requires more than 0.5, while editBounds accepts
		// anything above 0.01.
		presence.target(visible ? 1 : 0).update(dev.bellevo.anim.MotionPreset.HOVER.dt(dt));
	}

	@Override
	public final AutoCloseable start(ModuleContext context) throws Exception {
		// Stored values are strings keyed by setting id, and a setting with no stored value keeps
		// its default. This runs before Hud.install, so the element is installed with its stored
		// values.
		for (Setting<?> setting : settingsModule().settings()) {
			String value = context.settings().get(setting.id());
			if (value == null) continue;
			MenuViews.loadValue(setting, value);
		}

		context.own(VisualManager.acquire(id()));
		context.own(Hud.install(this));
		// opened runs before setEnabled(true), and a failure there stops start before the element
		// is enabled.
		opened(context);
		setEnabled(true);
		context.own(PreviewHost.install(this, createPreview()));
		context.onHudLayout(event -> Hud.layout());
		context.onHud(event -> {
			Hud.renderLayer();
			context.metric("drawn", 1.0);
		});
		// Cleanup disables the element, then calls closeContent. The finally block guarantees
		// Hud.invalidate runs even if closeContent throws.
		return () -> {
			setEnabled(false);
			try {
				closeContent();
			} finally {
				Hud.invalidate();
			}
		};
	}

	protected void opened(ModuleContext context) throws Exception {
	}

	protected PreviewHost.PreviewWidget createPreview() {
		return null;
	}

	protected void closeContent() throws Exception {
	}

	protected HudElement(
			String id,
			String name,
			String description,
			String icon,
			double x,
			double y,
			FabricModule owner,
			String prefix,
			double opacity
	) {
		// The cast selects the Module-typed constructor; without it, this constructor would be
		// chosen again and call itself.
		this(id, name, description, icon, x, y, (Module) owner, prefix, opacity);
	}

	@Override
	protected final HudElement section(String title) {
		super.section(title);
		return this;
	}

	final String editId() {
		return settingsModule().id();
	}

	final HudManager.Bounds editBounds() {
		// Returns null for elements that are not arranged or have faded to 0.01 or below.
		return arranged() && presence.value() > 0.01f ? new HudManager.Bounds(
				renderX.value(), renderY.value(), renderWidth(), renderHeight()) : null;
	}

	final void editPosition(float x, float y) {
		// After moving and marking the element as placed, the springs are snapped so the drawn
		// position jumps to the new spot instead of animating while it is dragged.
		moveTo(x, y, GuiRenderer.get().hudCanvas().width(), GuiRenderer.get().hudCanvas().height());
		placed.set(true);
		renderX.snap(this.x);
		renderY.snap(this.y);
	}
}
