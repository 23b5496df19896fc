/*
 * Freelook: while its key is held (or from one press to the next, in toggle mode) the mouse turns
 * the camera around you instead of turning you, and letting go looks ahead again. Running, it is
 * the camera controller the Freelook mixins ask: turns go into the camera's own angles, which start
 * from the view's, the camera keeps the view's distance from your eyes, and your hands sink the
 * further the view turns away from where you face, gone at 60 degrees.
 */
package dev.bellevo.features.freelook;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.CameraHooks;
import dev.bellevo.module.setting.ModeSetting;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4184;

import org.joml.Vector3fc;

public final class FreelookModule extends FabricModule {
    final ModeSetting mode = mode("mode", "Key", "Hold the key to look around, or press it to start and stop", "Hold", "Hold", "Toggle");
    private boolean looking;
    /** The camera's angles while looking, taken from the view's as the key is pressed. */
    private float yaw;
    private float pitch;
    /** How far the view is turned from where you face, 0 to 1. */
    private float away;

    public FreelookModule() {
        super("freelook", "Freelook", "Look around without turning", "scan-eye");
    }

    @Override
    public boolean keybindToggles() {
        return false;
    }

    @Override
    protected void attach(ModuleContext context) {
        look(false);
        context.own(GameHooks.onKey((key, scancode, action) -> {
            // 2 is a held key repeating.
            if (key == NO_KEY || key != key() || action == 2) return;
            if (mode.is("Hold")) look(action == 1);
            else if (action == 1) look(!looking);
        }));
        context.own(CameraHooks.install(new CameraHooks.CameraController() {
            @Override
            public boolean active() {
                return looking;
            }

            /** Vanilla turns the player by 0.15 degrees a unit; the camera does the same. */
            @Override
            public boolean turn(double yaw, double pitch) {
                if (!looking) return false;
                FreelookModule.this.yaw += (float) yaw * 0.15F;
                FreelookModule.this.pitch = Math.clamp(FreelookModule.this.pitch + (float) pitch * 0.15F, -90F, 90F);
                return true;
            }

            @Override
            public CameraHooks.CameraPose position(class_1937 level, class_1297 entity, class_243 pivot, class_243 home,
                    float yaw, float pitch, Vector3fc forwards) {
                if (!looking) return null;
                away = Math.min(1F, (Math.abs(class_3532.method_15393(FreelookModule.this.yaw - yaw))
                        + Math.abs(FreelookModule.this.pitch - pitch)) / 60F);
                class_243 back = class_243.method_1030(FreelookModule.this.pitch, FreelookModule.this.yaw).method_1021(home.method_1022(pivot));
                return new CameraHooks.CameraPose(FreelookModule.this.yaw, FreelookModule.this.pitch, pivot.method_1020(back), false);
            }

            @Override
            public boolean inHead() {
                return false;
            }

            @Override
            public boolean passesWalls() {
                return false;
            }

            @Override
            public float handsDown() {
                return away;
            }
        }));
    }

    private void look(boolean value) {
        looking = value;
        class_4184 view = class_310.method_1551().field_1773.method_19418();
        yaw = view.method_19330();
        pitch = view.method_19329();
        away = 0;
    }
}
