/*
 * The avatar hooks of Skins 3D. It dresses the local player in the module's preset (wear), has
 * SkinPoser pose a sculpted body (shape first takes back the vanilla crouch where SkinPoser moves
 * the body), moves the first-person arm for the spider (handPose), sizes the body to the preset,
 * and paints a mesh set on a model part (the spider SpiderSkinHandler puts in the hand) in place of
 * the part's boxes. It also notes when the preset last changed, after which the calm preset plays
 * its stretch.
 */
package dev.bellevo.features.skins3d;

import dev.bellevo.loader.fabric.visual.AvatarModelVisuals;
import dev.bellevo.loader.fabric.visual.PlayerModels;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_10055;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_8685;

import org.jspecify.annotations.Nullable;

final class Skins3DRenderer implements AvatarModelVisuals.Handler {
    static Skins3DModule moduleInstance;
    private static final Map<class_630, SkinModel.Part> meshes = new WeakHashMap<>();
    private static @Nullable class_8685 undressed;
    private static @Nullable class_8685 dressed;
    private static @Nullable SkinPreset lastPreset;
    private static long pickedAt = -1;

    /** The local player's own skin, not the preset they are dressed in. */
    static class_8685 own() {
        class_8685 skin = PlayerModels.ownSkin();
        return skin != null && skin == dressed ? undressed : skin;
    }

    static void set(class_630 part, SkinModel.Part mesh) {
        meshes.put(part, mesh);
    }

    /** Seconds since the preset was last changed, or -1 before any change. */
    static float sincePlayed() {
        return pickedAt < 0 ? -1.0F : (System.nanoTime() - pickedAt) / 1.0E9F;
    }

    static boolean paint(class_630 part, class_4587.class_4665 pose, class_4588 out, int light, int overlay, int color) {
        SkinModel.Part mesh = meshes.get(part);
        if (mesh == null) return false;
        mesh.emit(pose, out, light, overlay, color);
        return true;
    }

    @Override
    public void pose(class_591 model, class_10055 state) {
        // A mesh set on the hat is for this body only; the model is shared by every player.
        meshes.remove(model.field_3394);
        SkinPoser.pose(model, state, ModelRegistry.of(model));
    }

    @Override
    public void hand(class_591 model, class_2960 texture, class_630 arm) {
    }

    @Override
    public void handPose(class_630 arm) {
        SpiderSkinHandler.handPose(arm);
    }

    @Override
    public void hideArmor(Object model, class_10055 state) {
    }

    @Override
    public class_8685 wear(class_742 player, class_8685 snapshot) {
        SkinPreset preset = moduleInstance.preset();
        if (player != class_310.method_1551().field_1724 || !moduleInstance.enabled() || preset == SkinPreset.OWN) return snapshot;
        if (snapshot != undressed) {
            undressed = snapshot;
            dressed = preset.dress(snapshot);
        }
        return dressed;
    }

    @Override
    public void size(Object model, class_10055 state) {
        class_310 client = class_310.method_1551();
        if (moduleInstance.presetScale.enabled() && client.field_1724 != null && state.field_53528 == client.field_1724.method_5628()) {
            state.field_53453 *= moduleInstance.preset().modelScale;
        }
    }

    @Override
    public void shape(class_591 model, class_10055 state) {
        if (state.field_53410 && SkinPoser.moves(state)) SkinPoser.uncrouch(model);
    }

    @Override
    public void frame() {
        SkinPreset preset = moduleInstance.preset();
        if (lastPreset != null && preset != lastPreset) {
            pickedAt = System.nanoTime();
            dressed = undressed = null;
        }
        lastPreset = preset;
    }

    @Override
    public void reloaded() {
        ModelLoader.clear();
    }
}
