/*
 * Shows a WardrobeView in a scaled, centred area above a row of two or three buttons. Before it
 * leaves for the settings page, the live preview or the menu, it saves the module's values. Each
 * render recomputes scale, left and top from the canvas, and pointerX/pointerY use those same
 * fields to map mouse positions into the wardrobe's unscaled space, so input lands where the last
 * frame drew. A mouse-down that the wardrobe accepts sets dragging. While it is set, drags and the
 * release go to the wardrobe until the release clears it.
 */
package dev.bellevo.loader.fabric;

import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.CameraContract;

import java.io.IOException;
import java.util.function.Supplier;

import net.minecraft.class_11909;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_437;

public class ModuleSettingsScreen extends class_437 {
    /**
     * Content is drawn in a fixed-width coordinate space. The value mouseDown returns decides
     * whether later drags and the release are sent to this view.
     */
    public interface WardrobeView {
        float height();
        void render(UiContext frame, float width);
        boolean mouseDown(float x, float y, int button);
        default void mouseDrag(float x, float y) {}
        default void mouseUp() {}
    }

    private final FabricModule module;
    private final WardrobeView wardrobe;
    private final Supplier<class_437> preview;
    private final UiContext frame = new UiContext();
    private float left;
    private float top;
    private float scale = 1F;
    private boolean dragging;
    /**
     * Message drawn above the buttons after a failed save. Only save() assigns it, so it stays
     * once set, and nothing is drawn while it is empty.
     */
    private String error = "";

    protected ModuleSettingsScreen(FabricModule module, WardrobeView wardrobe, Supplier<class_437> preview) {
        super(class_2561.method_43470(module.name()));
        this.module = module;
        this.wardrobe = wardrobe;
        this.preview = preview;
    }

    @Override
    protected void method_25426() {
        // Each button is 100 wide with 4 of spacing, so the row starts 52 per button left of
        // centre. With 3 buttons and width 400, the row starts at 200 - 156 = 44, and the buttons
        // sit at 44, 148 and 252.
        int count = preview == null ? 2 : 3;
        int first = field_22789 / 2 - count * 52;
        method_37063(ButtonFactory.builder(class_2561.method_43470("Settings"), button -> { if (save()) ModulePages.settings(module.id()); })
                .method_46434(first, field_22790 - 26, 100, 20)
                .method_46431());
        if (preview != null) method_37063(ButtonFactory.builder(class_2561.method_43470("Live preview"), button ->
                { if (save()) { CameraContract.resetAll(); field_22787.method_1507(preview.get()); } })
                .method_46434(first + 104, field_22790 - 26, 100, 20).method_46431());
        // Done always takes the last slot, 104 × (count - 1) to the right of the first.
        method_37063(ButtonFactory.builder(class_2561.method_43470("Done"), button -> method_25419())
                .method_46434(first + 104 * (count - 1), field_22790 - 26, 100, 20)
                .method_46431());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        GuiRenderer renderer = GuiRenderer.get();
        GuiPainter canvas = renderer.menuCanvas();
        float contentWidth = 864F;
        // Fit the wardrobe into the canvas, leaving room for the button row
        scale = Math.max(.1F, Math.min((canvas.width() - 24F) / contentWidth, (canvas.height() - renderer.fromGui(35D) - 18F) / wardrobe.height()));
        left = (canvas.width() - contentWidth * scale) / 2F;
        top = 10F;
        // The mouse is converted with the left, top and scale just computed, so the frame sees
        // coordinates in the wardrobe's own space.
        frame.begin(canvas, renderer.time(), renderer.delta(), pointerX(mouseX), pointerY(mouseY), dragging);
        canvas.push();
        // The pop runs in finally, so a wardrobe render that throws cannot leave the translation
        // and scale on the canvas stack.
        try {
            canvas.translate(left, top);
            canvas.scale(scale);
            wardrobe.render(frame, contentWidth);
        } finally {
            canvas.pop();
        }
        // The superclass render runs after the wardrobe, and the error text after both.
        super.method_25394(graphics, mouseX, mouseY, delta);
        if (!error.isEmpty()) graphics.method_25300(field_22793, error, field_22789 / 2, field_22790 - 39, 0xFFFFA3B6);
    }

    /**
     * This inverts the translate-then-scale used for drawing. With left 18 and scale 0.5, a point
     * that fromGui maps to 118 becomes (118 - 18) / 0.5 = 200.
     */
    private float pointerX(double value) { return (GuiRenderer.get().fromGui(value) - left) / scale; }
    private float pointerY(double value) { return (GuiRenderer.get().fromGui(value) - top) / scale; }

    @Override
    public boolean method_25402(class_11909 click, boolean repeated) {
        // The superclass handles the click first. Only a click it does not claim reaches the
        // wardrobe.
        if (super.method_25402(click, repeated)) return true;
        dragging = wardrobe.mouseDown(pointerX(click.comp_4798()), pointerY(click.comp_4799()), click.method_74245());
        return dragging;
    }

    @Override
    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        // Without an accepted mouse-down, drags keep their default handling.
        if (!dragging) return super.method_25403(click, deltaX, deltaY);
        wardrobe.mouseDrag(pointerX(click.comp_4798()), pointerY(click.comp_4799()));
        return true;
    }

    @Override
    public boolean method_25406(class_11909 click) {
        if (!dragging) return super.method_25406(click);
        wardrobe.mouseUp();
        dragging = false;
        return true;
    }

    /**
     * Only IOException and IllegalArgumentException are turned into the error message. Any other
     * exception still propagates out of the button handlers and method_25419.
     */
    private boolean save() {
        try {
            ModulePages.storeSettings(module.id(), module.values());
            return true;
        } catch (IOException | IllegalArgumentException failure) {
            error = "Could not save cosmetic selection.";
            return false;
        }
    }

    @Override
    public void method_25419() {
        // A failed save keeps this screen open with the error showing.
        if (save()) field_22787.method_1507(ModulePages.menu());
    }

    @Override
    public void method_25432() {
        // Ends any drag still in progress, so the wardrobe is not left waiting for a release that
        // will never arrive.
        wardrobe.mouseUp();
        dragging = false;
    }

    @Override
    public boolean method_25421() {
        return false;
    }
}
