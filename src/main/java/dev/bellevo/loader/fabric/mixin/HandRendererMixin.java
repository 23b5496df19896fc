/*
 * Reshapes how method_22976 of class_759 draws held hands. At its head, HandVisuals and HandSweeps
 * are told a hand pass begins, and the two rotationDegrees angles are replaced by sway values.
 * Each method_3228 call is wrapped so HandVisuals can substitute a preview item, adjust equip
 * progress, skip empty hands and place the pose stack; HandContract may then draw the hand, with
 * vanilla as the fallback. Inside method_3228 the swing and arm draws can be taken over, and in
 * method_3220 the cooldown value and the instant-replace check can be overridden.
 */
package dev.bellevo.loader.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.HandContract;
import dev.bellevo.loader.fabric.visual.HandSweeps;
import dev.bellevo.loader.fabric.visual.HandVisuals;

import net.minecraft.class_1007;
import net.minecraft.class_11659;
import net.minecraft.class_1268;
import net.minecraft.class_1306;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_742;
import net.minecraft.class_746;
import net.minecraft.class_759;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_759.class)
public abstract class HandRendererMixin {
    private static final String RENDER_ARM_WITH_ITEM =
        "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderArmWithItem(Lnet/minecraft/client/player/AbstractClientPlayer;FFLnet/minecraft/world/InteractionHand;FLnet/minecraft/world/item/ItemStack;FLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;I)V";
    private static final String SWING_ARM =
        "Lnet/minecraft/client/renderer/ItemInHandRenderer;swingArm(FLcom/mojang/blaze3d/vertex/PoseStack;ILnet/minecraft/world/entity/HumanoidArm;)V";
    private static final String RENDER_PLAYER_ARM =
        "Lnet/minecraft/client/renderer/ItemInHandRenderer;renderPlayerArm(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;IFFLnet/minecraft/world/entity/HumanoidArm;)V";
    private static final String ROTATION_DEGREES =
        "Lcom/mojang/math/Axis;rotationDegrees(F)Lorg/joml/Quaternionf;";
    private static final String ITEM_SWAP_SCALE =
        "Lnet/minecraft/client/player/LocalPlayer;getItemSwapScale(F)F";
    private static final String INSTANT_REPLACE =
        "Lnet/minecraft/client/renderer/ItemInHandRenderer;shouldInstantlyReplaceVisibleItem(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z";

    /**
     * Shadowed class_898 of class_759. It is passed to HandContract.render and used in bellevo$arm
     * to look up the local player's renderer.
     */
    @Shadow
    @Final
    private class_898 field_4046;

    /**
     * Fires once per method_22976 call, before any wrapped method_3228 call in it. The per-pass
     * state HandVisuals and HandSweeps set here is therefore in place for every hand drawn below.
     */
    @Inject(method = "method_22976", at = @At("HEAD"))
    private void bellevo$handsBegin(float deltaTick, class_4587 poseStack, class_11659 submitNodeStorage,
                                   class_746 player, int combinedLight, CallbackInfo ci) {
        HandVisuals.beginHands(poseStack, deltaTick, player);
        // HandSweeps receives the combined light and whether "hand-studio" is claimed, read once
        // for the whole pass. bellevo$hand reads the claim again for each hand.
        HandSweeps.beginHands(combinedLight, GameHooks.claimed("hand-studio"));
    }

    /**
     * ordinal 0 selects the first rotationDegrees call in method_22976. The angle vanilla computed
     * is passed through HandVisuals.swayPitch and the result is used instead.
     */
    @ModifyArg(method = "method_22976", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7833;rotationDegrees(F)Lorg/joml/Quaternionf;", ordinal = 0))
    private float bellevo$swayPitch(float pitch) {
        return HandVisuals.swayPitch(pitch);
    }

    /**
     * ordinal 1 is the second rotationDegrees call. Both hooks depend on the order of those calls
     * in method_22976; if it changed, the pitch and yaw hooks would land on the wrong rotations.
     */
    @ModifyArg(method = "method_22976", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_7833;rotationDegrees(F)Lorg/joml/Quaternionf;", ordinal = 1))
    private float bellevo$swayYaw(float yaw) {
        return HandVisuals.swayYaw(yaw);
    }

    /**
     * Replaces each method_3228 call with a pass that may alter the item and equip progress,
     * pushes and places the pose, and tries HandContract before vanilla. When the hand is skipped
     * or finished, the pose stack is left as it was.
     */
    @WrapOperation(method = "method_22976", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_759;method_3228(Lnet/minecraft/class_742;FFLnet/minecraft/class_1268;FLnet/minecraft/class_1799;FLnet/minecraft/class_4587;Lnet/minecraft/class_11659;I)V"))
    private void bellevo$hand(
            class_759 handRenderer,
            class_742 entity,
            float partialTick,
            float pitch,
            class_1268 hand,
            float swingProgress,
            class_1799 item,
            float equippedProgress,
            class_4587 poseStack,
            class_11659 submitNodeStorage,
            int combinedLight,
            Operation<Void> original) {
        // drawnItem and drawnEquip start as vanilla's values and are overwritten in order:
        // preview, then studio lowering, then HandVisuals.equip. Only the final values reach
        // HandContract or vanilla.
        class_1799 drawnItem = item;
        float drawnEquip = equippedProgress;
        // A slot preview replaces the shown item and is drawn fully raised.
        class_1799 preview = HandVisuals.preview(hand);
        // A null preview leaves vanilla's item and equip progress in place.
        if (preview != null) {
            drawnItem = preview;
            drawnEquip = 0.0F;
        }
        // With Hand Studio claimed, the main hand's lowering comes from the studio.
        if (hand == class_1268.field_5808 && GameHooks.claimed("hand-studio")) {
            // This runs after the preview step, so studioLowered receives the preview item when
            // one is shown. Its result replaces the 0.0 the preview set. For example, a previewed
            // main-hand item with the claim held ends with studioLowered's value, not 0.0.
            drawnEquip = HandVisuals.studioLowered(drawnItem);
        }
        // traceLowered sees the main hand's value after the preview and studio steps but before
        // HandVisuals.equip. The other hand is never traced.
        if (hand == class_1268.field_5808) {
            HandVisuals.traceLowered(drawnEquip);
        }
        // An empty item is drawn only when HandVisuals.emptyHandShown is true. Returning here
        // happens before the push, the collector swap and endHand, so no begin and end pair is
        // left open for the skipped hand.
        if (drawnItem.method_7960() && !HandVisuals.emptyHandShown()) {
            return;
        }
        // The last equip adjustment applies to either hand, and only to hands that will actually
        // be drawn.
        drawnEquip = HandVisuals.equip(hand, drawnEquip);

        // class_1268.field_5808 takes its arm from method_6068, and any other hand takes
        // method_6068's method_5928. side is 1 when the chosen arm is class_1306.field_6183 and -1
        // otherwise. For example, if method_6068 returns field_6183, the field_5808 hand gets side
        // 1.
        class_1306 humanoidArm = hand == class_1268.field_5808 ? entity.method_6068() : entity.method_6068().method_5928();
        int side = humanoidArm == class_1306.field_6183 ? 1 : -1;

        // The push scopes HandVisuals.place's transform to this hand alone; the matching pop is in
        // the finally block.
        poseStack.method_22903();
        HandVisuals.place(poseStack, hand, side);

        // HandSweeps may return a different collector for this hand. Both HandContract and the
        // vanilla call draw into it instead of submitNodeStorage.
        class_11659 handCollector = HandSweeps.collector(hand, submitNodeStorage);
        try {
            // Falls back to vanilla when the custom renderer does not draw this hand.
            if (!HandContract.render(entity, hand, drawnItem, swingProgress, drawnEquip, poseStack, handCollector, combinedLight, this.field_4046)) {
                // Vanilla receives the possibly replaced item, equip progress and collector. Every
                // other argument passes through as received.
                original.call(handRenderer, entity, partialTick, pitch, hand, swingProgress, drawnItem, drawnEquip, poseStack, handCollector, combinedLight);
            }
        } finally {
            // The finally block runs whether drawing returns or throws. This keeps endHand paired
            // with the collector call and pops the pose pushed above, so the stack is balanced for
            // the next hand.
            HandSweeps.endHand();
            poseStack.method_22909();
        }
    }

    /**
     * Runs the vanilla swing only when the custom swing does not handle this hand.
     */
    @WrapOperation(method = "method_3228", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_759;method_65816(FLnet/minecraft/class_4587;ILnet/minecraft/class_1306;)V"))
    private void bellevo$swing(
            class_759 instance,
            float swingProgress,
            class_4587 poseStack,
            int sign,
            class_1306 humanoidArm,
            Operation<Void> original,
            @Local(argsOnly = true) class_1268 interactionHand) {
        // The hand is not an argument of the wrapped swing call, so it is read from method_3228's
        // own arguments through @Local. sign passes to swingItem unchanged.
        if (!HandVisuals.swingItem(poseStack, interactionHand, sign)) {
            original.call(instance, swingProgress, poseStack, sign, humanoidArm);
        }
    }

    /**
     * When HandVisuals owns swings and a local player exists, the arm is posed by
     * HandVisuals.armPose and drawn through the player's renderer in place of method_3219.
     * Otherwise the call goes to vanilla untouched.
     */
    @WrapOperation(method = "method_3228", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_759;method_3219(Lnet/minecraft/class_4587;Lnet/minecraft/class_11659;IFFLnet/minecraft/class_1306;)V"))
    private void bellevo$arm(
            class_759 instance,
            class_4587 poseStack,
            class_11659 submitNodeStorage,
            int combinedLight,
            float equippedProgress,
            float swingProgress,
            class_1306 humanoidArm,
            Operation<Void> original,
            @Local(argsOnly = true) class_1268 interactionHand) {
        // The player is read from the class_310 instance rather than from the method's arguments,
        // so a null field_1724 falls through to vanilla.
        class_746 player = class_310.method_1551().field_1724;
        if (HandVisuals.swingsOwned() && player != null) {
            // right picks both the sign passed to armPose (1 or -1) and the draw call. For
            // class_1306.field_6183 it is method_4220 with class_1664.field_7570; otherwise it is
            // method_4221 with field_7568.
            boolean right = humanoidArm == class_1306.field_6183;
            HandVisuals.armPose(poseStack, interactionHand, right ? 1 : -1, equippedProgress);
            // The renderer is looked up from the shadowed class_898 for the local player. The skin
            // id comes from method_52814, then comp_1626, then comp_3627.
            class_1007<class_742> playerRenderer = this.field_4046.method_74405((class_742) player);
            class_2960 skin = player.method_52814().comp_1626().comp_3627();
            if (right) {
                playerRenderer.method_4220(poseStack, submitNodeStorage, combinedLight, skin, player.method_74091(class_1664.field_7570));
            } else {
                playerRenderer.method_4221(poseStack, submitNodeStorage, combinedLight, skin, player.method_74091(class_1664.field_7568));
            }
            // Returning skips original.call, so on this path vanilla never draws a second arm.
            return;
        }
        original.call(instance, poseStack, submitNodeStorage, combinedLight, equippedProgress, swingProgress, humanoidArm);
    }

    /**
     * When HandVisuals.cooldownDip is false, method_3220 sees 1.0F and method_75194 is never
     * called. When it is true, the real value passes through.
     */
    @WrapOperation(method = "method_3220", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_746;method_75194(F)F"))
    private float bellevo$cooldownDip(class_746 instance, float partialTick, Operation<Float> original) {
        return HandVisuals.cooldownDip() ? original.call(instance, partialTick) : 1.0F;
    }

    @WrapOperation(method = "method_3220", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_759;method_65910(Lnet/minecraft/class_1799;Lnet/minecraft/class_1799;)Z"))
    private boolean bellevo$instantSwitch(class_759 instance, class_1799 currentItem, class_1799 newItem, Operation<Boolean> original) {
        // The || short-circuits. When instantSwitch is true, method_65910 is not called and
        // method_3220 sees true; otherwise vanilla's answer for the two stacks is used.
        return HandVisuals.instantSwitch() || original.call(instance, currentItem, newItem);
    }

}
