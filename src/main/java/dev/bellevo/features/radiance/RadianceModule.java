/*
 * Radiance: a glow around players, mobs and your hand in a chosen colour. Running, it owns
 * WorldVisuals: extraction picks the entities to glow, their draws go through a MarkingWrapper
 * that gives them the glow colour as their outline colour (and the hand's draws too when chosen),
 * and the outline pass then draws them lit in that colour. The soft radiance passes of
 * blur.RenderPipelines (mask, flood, refine, composite) have no shaders in this tree, so
 * maskBuffer leaves the outline buffer to vanilla and the mask and composite calls do nothing.
 */
package dev.bellevo.features.radiance;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.WorldVisuals;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ColorSetting;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_310;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

public final class RadianceModule extends FabricModule {
    /** While set, the wrappers leave draws unmarked. */
    static boolean suspended = true;

    final ColorSetting color = color("color", "Colour", null, 0xFFB48CFF, false);
    final BooleanSetting players = bool("players", "Players", null, true);
    final BooleanSetting mobs = bool("mobs", "Mobs", null, false);
    final BooleanSetting self = bool("self", "Yourself", "Your own body in third person", false);
    final BooleanSetting hand = bool("hand", "Hand", "Your hand and held item", false);

    private final Set<class_10017> glowing = Collections.newSetFromMap(new IdentityHashMap<>());

    public RadianceModule() {
        super("radiance", "Radiance", "A soft glow around players and mobs", "sparkles");
    }

    @Override
    protected void attach(ModuleContext context) {
        MarkingWrapper.MarkerHooks marker = () -> color.argb() & 0xFFFFFF | 0xFF000000;
        context.own(WorldVisuals.install(new WorldVisuals.Handler() {
            @Override
            public void beginFrame(Matrix4f view, Matrix4f projection) {
                glowing.clear();
            }

            @Override
            public void endLevel() {
            }

            @Override
            public void extract(class_1297 entity, class_10017 state) {
                boolean own = entity == class_310.method_1551().field_1724;
                if (own ? self.enabled() : entity instanceof class_1657 ? players.enabled() : entity instanceof class_1309 && mobs.enabled())
                    glowing.add(state);
            }

            @Override
            public class_11659 collector(class_10017 state, class_11659 base) {
                return glowing.contains(state) ? new MarkingWrapper(base, base, marker) : base;
            }

            @Override
            public void onDamage(class_1297 entity, int typeId, int directEntityId) {
            }

            @Override
            public class_4588 maskBuffer(int color, class_1921 renderType) {
                return null;
            }

            @Override
            public void drawWorldMask() {
            }

            @Override
            public void hudProjection(int width, int height, float fov) {
            }

            @Override
            public float handLight(float[] rgb) {
                return 0F;
            }

            @Override
            public class_11659 handCollector(class_11659 base) {
                return hand.enabled() ? new MarkingWrapper(base, base, marker) : base;
            }

            @Override
            public void submittingItem(class_1799 stack) {
            }

            @Override
            public void drawHandMask() {
            }

            @Override
            public void composite() {
            }
        }));
        suspended = false;
    }

    @Override
    protected void onDisable() {
        suspended = true;
        glowing.clear();
    }
}
