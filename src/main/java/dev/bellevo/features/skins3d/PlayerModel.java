/*
 * A player figure for the preset picker, drawn by ProfileAvatarRenderer from a skin texture: the
 * picker's pose turns, sways and bobs it (scaled by the module's liveliness) and its tint glows
 * behind it. The per-preset meshes the models were named after, and the proportions the pose
 * carries, are not in this tree, so every model draws the plain body; ProfileAvatarRenderer keeps
 * the GPU resources, so there is nothing of a model's own to release.
 */
package dev.bellevo.features.skins3d;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.profile.ProfileAvatarRenderer;

import net.minecraft.class_12079;
import net.minecraft.class_2960;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

import org.jspecify.annotations.Nullable;

final class PlayerModel {
    private final ProfileAvatarRenderer.Pose avatar = new ProfileAvatarRenderer.Pose();

    PlayerModel(String name) {
    }

    boolean draw(GuiPainter g, class_2960 texture, boolean cape, @Nullable class_2960 capeTexture, boolean capeWorn, PoseState pose,
                 TintState tint, float intensity, float x, float y, float width, float height, float scale, float floor) {
        if (tint.amount > 0 && tint.glowRadius > 0) {
            g.glowCircle(x + width / 2, y + height - floor - 16 * scale, tint.glowRadius, tint.glowSpread, Colors.withAlpha(tint.color, tint.glowAlpha * tint.amount));
        }
        avatar.yaw = pose.yaw + pose.sway * intensity;
        avatar.headYaw = pose.tilt;
        avatar.headPitch = (float) Math.toRadians(pose.pitch);
        avatar.time = pose.phase;
        avatar.wave = pose.armLift * intensity;
        avatar.lift = 16 * pose.bob * intensity * (0.5F + 0.5F * (float) Math.sin(pose.phase * 2));
        class_8685 skin = new class_8685(new class_12079.class_10726(texture, texture),
                cape && capeTexture != null ? new class_12079.class_10726(capeTexture, capeTexture) : null, null, class_7920.field_41123, false);
        return ProfileAvatarRenderer.draw(g, skin, avatar, x, y, width, height, scale, floor, 1, tint.amount, pose.phase);
    }

    void release() {
    }

    static void releaseMeshes() {
    }

    /** How the picker holds a figure: turn, motion clock, sway, bob, raised arms, head tilt and nod, and proportions. */
    static final class PoseState {
        float yaw;
        float phase;
        float sway;
        float bob;
        float armLift;
        float tilt;
        float pitch;
        float headWidth = 1;
        float headHeight = 1;
        float headDepth = 1;
        float bodyWidth = 1;
        float bodyDepth = 1;
        float legWidth = 1;
        float legDepth = 1;

        void build(SkinPreset.Dimensions dimensions) {
            headWidth = dimensions.headWidth();
            headHeight = dimensions.headHeight();
            headDepth = dimensions.headDepth();
            bodyWidth = dimensions.bodyWidth();
            bodyDepth = dimensions.bodyDepth();
            legWidth = dimensions.legWidth();
            legDepth = dimensions.legDepth();
        }
    }

    /** The glow behind a figure: its colour, how far it shows, and its size and strength. */
    static final class TintState {
        int color;
        float amount;
        float glowRadius;
        float glowSpread;
        float glowAlpha;
    }
}
