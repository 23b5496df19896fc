/*
 * Block outline: the targeted block's selection outline drawn as rounded frames on each face of
 * its shape, in a chosen colour, with a light fill. While you mine it the fill grows from the
 * middle of each face with the break progress, and a block you break or use flashes. Running, it
 * listens on VisualHooks.OUTLINE, takes each frame's target from the outline render state, draws
 * the faces as GuiRenderer sheets tested against the scene depth and replaces the vanilla outline.
 */
package dev.bellevo.features.outline;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.gfx.GuiRenderer;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.mixin.OutlineMiningAccess;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;
import dev.bellevo.module.setting.NumberSetting;

import net.minecraft.class_12074;
import net.minecraft.class_1269;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;

import org.joml.Matrix4f;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.DECIMAL;
import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

/**
 * Replaces the targeted block's outline with framed, lightly filled faces. The VIEW hook stores
 * each frame's projection and view-projection. The OUTLINE listener records the target and
 * timestamps successful breaks and uses. At render time, draw reads the block's shape, adds mining
 * progress and flash strength, and emits every face of every shape box as its own GuiRenderer
 * sheet.
 */
public final class OutlineModule extends FabricModule {
    /** Sheet units per block. */
    private static final float UNITS = 64F;
    /** How far the frames stand off the faces, so the block does not hide them. */
    private static final float LIFT = 0.002F;

    final ColorSetting color = color("color", "Colour", null, 0xCCFFFFFF, true);
    final NumberSetting thickness = number("thickness", "Thickness", null, 1.5, 0.5, 4, 0.25, DECIMAL);
    final NumberSetting fill = number("fill", "Fill", "How strongly the faces are tinted", 0.08, 0, 0.5, 0.02, PERCENT);
    final BooleanSetting progress = bool("progress", "Mining progress", "The fill grows as the block breaks", true);
    final BooleanSetting flash = bool("flash", "Flash", "Flash the block you break or use", true);

    /**
     * Projection times view, refreshed by the VIEW hook; draw works on a copy so this matrix is
     * never altered.
     */
    private final Matrix4f viewProjection = new Matrix4f();
    private final Matrix4f projection = new Matrix4f();
    private class_2338 target;
    /**
     * Nanosecond time of the last successful break or use; the flash fades over the 0.25 s after
     * it.
     */
    private long flashed;

    public OutlineModule() {
        super("outline", "Block Outline", "A cleaner outline around the block you look at", "square-dashed");
    }

    @Override
    protected void attach(ModuleContext context) {
        context.own(VisualHooks.VIEW.subscribe(0, (camera, view, frameProjection, fog) -> {
            projection.set(frameProjection);
            viewProjection.set(frameProjection).mul(view);
        }));
        context.own(VisualHooks.OUTLINE.subscribe(0, new VisualHooks.OutlineListener() {
            @Override
            public void extract(class_12074 state) {
                // A null state clears the target, which turns off rendering for that frame.
                target = state == null ? null : state.comp_4932();
            }

            @Override
            public boolean render(boolean translucent, class_243 camera) {
                if (target == null) return false;
                // Both passes are claimed while there is a target, but only the non-translucent
                // pass draws, so the faces appear once.
                if (!translucent) draw(camera);
                return true;
            }

            @Override
            public void beforeBreak(class_2338 pos) {
            }

            @Override
            public void afterBreak(class_2338 pos, boolean broken) {
                if (broken) flashed = System.nanoTime();
            }

            @Override
            public void beforeUse(class_3965 hit) {
            }

            @Override
            public void afterUse(class_3965 hit, class_1269 result) {
                if (result != null && result.method_23665()) flashed = System.nanoTime();
            }
        }));
    }

    private void draw(class_243 camera) {
        class_310 client = class_310.method_1551();
        // The block's outline shape in block-local coordinates; without shape data nothing is
        // drawn.
        ShapeData shape = ShapeData.of(client.field_1687.method_8320(target).method_26218(client.field_1687, target));
        if (shape == null) return;
        OutlineMiningAccess mining = (OutlineMiningAccess) (Object) client.field_1761;
        // Progress only counts while the block being mined is the target; otherwise the growing
        // fill stays at 0.
        float mined = progress.enabled() && target.equals(mining.bellevo$destroyBlockPos()) ? mining.bellevo$destroyProgress() : 0F;
        // Fades linearly over 2.5E8 ns: 0.1 s after a break the strength is 1 - 0.4 = 0.6, and
        // from 0.25 s on it is 0.
        float flashing = flash.enabled() ? Math.max(0F, 1F - (System.nanoTime() - flashed) / 2.5E8F) : 0F;
        Matrix4f world = new Matrix4f(viewProjection).translate((float) (target.method_10263() - camera.field_1352),
                (float) (target.method_10264() - camera.field_1351), (float) (target.method_10260() - camera.field_1350));
        // Six floats per box: the minimum x, y, z, then the maximum x, y, z.
        float[] b = shape.boxes;
        for (int i = 0; i < shape.boxCount(); i++) {
            float x0 = b[i * 6] - LIFT, y0 = b[i * 6 + 1] - LIFT, z0 = b[i * 6 + 2] - LIFT;
            float x1 = b[i * 6 + 3] + LIFT, y1 = b[i * 6 + 4] + LIFT, z1 = b[i * 6 + 5] + LIFT;
            // The top and bottom faces span x and z, the next two span x and y at each z end, and
            // the last two span z and y at each x end.
            face(world, x0, y0, z0, x1 - x0, 0, 0, 0, 0, z1 - z0, mined, flashing);
            face(world, x0, y1, z0, x1 - x0, 0, 0, 0, 0, z1 - z0, mined, flashing);
            face(world, x0, y0, z0, x1 - x0, 0, 0, 0, y1 - y0, 0, mined, flashing);
            face(world, x0, y0, z1, x1 - x0, 0, 0, 0, y1 - y0, 0, mined, flashing);
            face(world, x0, y0, z0, 0, 0, z1 - z0, 0, y1 - y0, 0, mined, flashing);
            face(world, x1, y0, z0, 0, 0, z1 - z0, 0, y1 - y0, 0, mined, flashing);
        }
    }

    /** One face from a corner along two edges, as a framed sheet. */
    private void face(Matrix4f world, float x, float y, float z, float ux, float uy, float uz, float vx, float vy, float vz,
                      float mined, float flashing) {
        // Edge length in sheet units, never below 1; a full edge of 1.004 gives about 64.3.
        float width = Math.max(1F, (Math.abs(ux) + Math.abs(uy) + Math.abs(uz)) * UNITS);
        float height = Math.max(1F, (Math.abs(vx) + Math.abs(vy) + Math.abs(vz)) * UNITS);
        // JOML fills these column by column: sheet x steps along u/width, sheet y along v/height,
        // sheet z is dropped, and the last column places the corner, so the point (width, height)
        // lands at corner + u + v.
        Matrix4f plane = new Matrix4f(ux / width, uy / width, uz / width, 0F, vx / height, vy / height, vz / height, 0F,
                0F, 0F, 0F, 0F, x, y, z, 1F);
        GuiRenderer renderer = GuiRenderer.get();
        GuiPainter painter = renderer.beginSheet(new Matrix4f(world).mul(plane), width, height, 1F, projection, 0F);
        int argb = color.argb();
        // 12 percent of the shorter side, about 7.7 units on a full face.
        float radius = Math.min(width, height) * 0.12F;
        // The fill strength is the setting plus half the flash, so the default 0.08 rises to 0.58
        // just after a break.
        painter.roundRect(0F, 0F, width, height, radius, Colors.fade(argb, fill.floatValue() + 0.5F * flashing));
        if (mined > 0F) {
            // A centred inner plate sized by the mined fraction: at 0.5 on a 64-wide face the
            // inset is 16 and the plate is 32 wide.
            float insetX = width * (1F - mined) / 2F, insetY = height * (1F - mined) / 2F;
            painter.roundRect(insetX, insetY, width - insetX * 2F, height - insetY * 2F, radius * mined, Colors.fade(argb, 0.35F));
        }
        painter.roundRectOutline(0F, 0F, width, height, radius, thickness.floatValue(), argb);
        renderer.flushSheet();
    }
}
