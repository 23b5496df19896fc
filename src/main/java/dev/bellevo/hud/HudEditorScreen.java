/*
 * Hosts the HUD editor as a screen: method_25426 takes a renderer lease from VisualManager and
 * registers itself with HudEditor, and method_25432 ends the editor session and releases that
 * lease. Each frame it draws the HUD layer and then the editor overlay. Pointer, drag, release and
 * scroll events are converted from GUI to HUD coordinates before they reach HudEditor.
 * method_25419 hands control back to the stored parent screen.
 */
package dev.bellevo.hud;

import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.jspecify.annotations.Nullable;

public final class HudEditorScreen extends class_437 {
	private final @Nullable class_437 parent;
	private AutoCloseable rendererLease;

	public HudEditorScreen(@Nullable class_437 parent) {
		super(class_2561.method_43470("HUD editor"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// The null check keeps a single lease across repeated calls. A failing acquire is rethrown
		// unchecked because this override cannot declare checked exceptions.
		if (rendererLease == null) {
			try {
				rendererLease = VisualManager.acquire("hud-editor-screen");
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		HudEditor.beginScreen(this);
	}

	@Override
	public void method_25432() {
		// The editor session ends before the lease is released. Close failures are swallowed and
		// the field is cleared, so a later method_25426 takes a fresh lease.
		HudEditor.endScreen();
		if (rendererLease != null) {
			try {
				rendererLease.close();
			} catch (Exception ignored) {
			}
			rendererLease = null;
		}
	}

	@Override
	public void method_25419() {
		field_22787.method_1507(parent);
	}

	@Override
	public boolean method_25421() {
		return false;
	}

	@Override
	public void method_25420(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		// A backdrop is drawn through method_57728 only while field_1687 is null.
		if (field_22787.field_1687 == null) method_57728(graphics, partialTick);
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		// With field_1687 null, Hud.extract is called here before renderLayer. The overlay is
		// drawn last so it sits above the HUD.
		if (field_22787.field_1687 == null) Hud.extract(graphics, field_22787.method_61966());
		Hud.renderLayer();
		HudEditor.renderOverlay(graphics, this);
	}

	/**
	 * Every pointer coordinate passes through the shared GuiRenderer, so HudEditor always receives
	 * HUD-space values.
	 */
	private static float hud(double gui) {
		return GuiRenderer.get().hudFromGui(gui);
	}

	@Override
	public boolean method_25402(class_11909 event, boolean doubleClick) {
		return HudEditor.mouseClicked(hud(event.comp_4798()), hud(event.comp_4799()), event.method_74245());
	}

	@Override
	public boolean method_25403(class_11909 event, double deltaX, double deltaY) {
		return HudEditor.mouseDragged(hud(event.comp_4798()), hud(event.comp_4799()));
	}

	@Override
	public boolean method_25406(class_11909 event) {
		return HudEditor.mouseReleased(hud(event.comp_4798()), hud(event.comp_4799()));
	}

	@Override
	public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
		return HudEditor.mouseScrolled(hud(mouseX), hud(mouseY), vertical);
	}

	@Override
	public boolean method_25404(class_11908 event) {
		// HudEditor sees the key first, and the superclass handles it only when HudEditor returns
		// false.
		return HudEditor.keyPressed(event.comp_4795()) || super.method_25404(event);
	}

}
