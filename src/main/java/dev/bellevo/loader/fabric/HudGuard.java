/*
 * Wraps vanilla HUD elements through Fabric's HudElementRegistry, and each wrapper decides on
 * every render whether the original draws. install pairs each HudLayer with one or more vanilla
 * element ids, and guard registers a separate wrapper for each id, so HOTBAR, INFO_BAR and
 * ITEM_NAME each govern two elements. The wrappers read ModuleHost.active at draw time, so hiding
 * follows the router's current state without registering again.
 */
package dev.bellevo.loader.fabric;

import dev.bellevo.loader.api.HudLayer;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_408;

/** Wraps vanilla HUD elements so each layer can be hidden or drawn in place of the original. */
final class HudGuard {
    private HudGuard() {}
    static void install() {
        guard(HudLayer.SCOREBOARD, VanillaHudElements.SCOREBOARD);
        guard(HudLayer.TITLES, VanillaHudElements.TITLE_AND_SUBTITLE);
        guard(HudLayer.ACTION_BAR, VanillaHudElements.OVERLAY_MESSAGE);
        guard(HudLayer.BOSS_BARS, VanillaHudElements.BOSS_BAR);
        guard(HudLayer.PLAYER_LIST, VanillaHudElements.PLAYER_LIST);
        guard(HudLayer.HOTBAR, VanillaHudElements.HOTBAR, VanillaHudElements.SPECTATOR_MENU);
        guard(HudLayer.HEALTH, VanillaHudElements.HEALTH_BAR);
        guard(HudLayer.ARMOR, VanillaHudElements.ARMOR_BAR);
        guard(HudLayer.HUNGER, VanillaHudElements.FOOD_BAR);
        guard(HudLayer.AIR, VanillaHudElements.AIR_BAR);
        guard(HudLayer.MOUNT_HEALTH, VanillaHudElements.MOUNT_HEALTH);
        guard(HudLayer.INFO_BAR, VanillaHudElements.INFO_BAR, VanillaHudElements.EXPERIENCE_LEVEL);
        guard(HudLayer.ITEM_NAME, VanillaHudElements.HELD_ITEM_TOOLTIP, VanillaHudElements.SPECTATOR_TOOLTIP);
        guard(HudLayer.CROSSHAIR, VanillaHudElements.CROSSHAIR);
        guard(HudLayer.STATUS_EFFECTS, VanillaHudElements.STATUS_EFFECTS);
        guard(HudLayer.CHAT, VanillaHudElements.CHAT);
        guard(HudLayer.SOUND_SUBTITLES, VanillaHudElements.SUBTITLES);
    }
    private static void guard(HudLayer layer, class_2960... ids) {
        for (class_2960 id : ids) HudElementRegistry.replaceElement(id, original -> (context, delta) -> {
            ModuleHost hooks = ModuleHost.active; class_310 client = class_310.method_1551();
            // Draws normally when no host is active, when the router does not hide this layer, or
            // when the layer is CHAT while the open screen is a class_408, which keeps the chat
            // visible on that screen even when the layer is hidden.
            if (hooks == null || !hooks.router.hidesHud(layer) || (layer == HudLayer.CHAT && client.field_1755 instanceof class_408)) {
                // A true result from extractHud means the layer was handled there, so the original
                // is skipped.
                if (!dev.bellevo.loader.fabric.modules.GameHooks.extractHud(layer)) original.render(context, delta);
            } else if (layer == HudLayer.PLAYER_LIST) client.field_1705.method_1750().method_1921(false);
        });
    }
}
