/*
 * The wings on the local player: whether a render state wears them (the module runs and the state
 * is the local player's), the design shown, the mesh built for a state each time it is drawn, and
 * the metrics the layer reports. At rest the wings stand open as far as the spread setting says
 * and rise and fall slowly, as if breathing.
 */
package dev.bellevo.features.wings;

import dev.bellevo.loader.api.ModuleContext;

import net.minecraft.class_10055;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.joml.Vector3f;

final class Toggles {
    /** Never set, so it reads false; WingGeometry branches on it. */
    static boolean bypass;
    static WingsModule module;
    static ModuleContext context;
    /** Made on the first update, since WingMesh only loads once its tables do. */
    private static WingGeometry.WingMesh mesh;
    private static final WingPose pose = new WingPose();
    private static final Vector3f shoulder = new Vector3f();
    private static int count;

    private Toggles() {
    }

    static boolean wears(class_10055 state) {
        class_746 player = class_310.method_1551().field_1724;
        return module != null && module.enabled() && player != null && state.field_53528 == player.method_5628();
    }

    static WingDesign shown() {
        return module == null ? WingDesign.ANGEL : WingDesign.values()[module.design.index()];
    }

    static WingGeometry.WingMesh update(class_10055 state) {
        if (mesh == null) mesh = new WingGeometry.WingMesh();
        float time = System.nanoTime() / 1.0E9F % 3600F;
        pose.pitch = module.spread.floatValue() + 0.04F * (float) Math.sin(time * 1.6F);
        pose.roll = 0.35F;
        pose.offsetX = 0.15F;
        pose.offsetY = 0.1F;
        pose.glow = 0.3F;
        mesh.clear();
        shoulder.set(1.7F, 2.6F, 2.2F);
        WingGeometry.build(mesh, pose, true, shoulder, shown(), 0, 1F, time);
        WingGeometry.build(mesh, pose, false, shoulder, shown(), 0, 1F, time);
        return mesh;
    }

    static void metric(String name) {
        if (context != null) context.metric(name, ++count);
    }
}
