/*
 * Passes the entity packets of class_634 on to the hooks that watch combat. Each injection sits at
 * TAIL, so vanilla handling is done and the client thread is running it: a damage packet goes to
 * VisualHooks, the dissolve, ripple, radiance and profile contracts and GameHooks, an entity event
 * to VisualHooks, WorldHooks and GameEvents, and an entity animation to WorldHooks. The int handed
 * to the two-argument damage hooks is the id of the entity that caused the damage.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.DissolveVisuals;
import dev.bellevo.loader.fabric.visual.GameEvents;
import dev.bellevo.loader.fabric.visual.VisualHooks;
import dev.bellevo.loader.fabric.visual.WorldHooks;
import dev.bellevo.loader.fabric.visual.WorldVisuals;

import net.minecraft.class_1297;
import net.minecraft.class_2616;
import net.minecraft.class_2663;
import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_8143;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public abstract class CombatPacketMixin {
    @Inject(method = "method_49034", at = @At("TAIL"))
    private void bellevo$damage(class_8143 packet, CallbackInfo ci) {
        // The victim may be null when it is not loaded; every hook receives it as it is.
        class_1297 victim = class_310.method_1551().field_1687.method_8469(packet.comp_1267());
        VisualHooks.damage(victim, packet.comp_1268(), packet.comp_1269(), packet.comp_1270(), packet.comp_1271());
        DissolveVisuals.onDamage(victim, packet.comp_1269());
        WorldHooks.onDamage(victim, packet.comp_1269(), packet.comp_1270(), packet.comp_1271());
        WorldVisuals.onDamage(victim, packet.comp_1269(), packet.comp_1270());
        GameEvents.onDamage(victim, packet.comp_1269());
        GameHooks.damage(victim, packet.comp_1269());
    }

    @Inject(method = "method_11148", at = @At("TAIL"))
    private void bellevo$entityEvent(class_2663 packet, CallbackInfo ci) {
        class_1297 entity = packet.method_11469(class_310.method_1551().field_1687);
        VisualHooks.entityEvent(entity, packet.method_11470());
        WorldHooks.onEntityEvent(entity, packet.method_11470());
        GameEvents.onEntityEvent(entity, packet.method_11470());
    }

    @Inject(method = "method_11160", at = @At("TAIL"))
    private void bellevo$animate(class_2616 packet, CallbackInfo ci) {
        WorldHooks.onAnimate(class_310.method_1551().field_1687.method_8469(packet.method_11269()), packet.method_11267());
    }
}
