/*
 * Names the vanilla HUD parts an external module can ask to suppress by passing a set of them to
 * ModuleContext.hideHudLayers. That default method throws, so suppression depends on the host
 * overriding it.
 */
package dev.bellevo.loader.api;

/**
 * The vanilla HUD layers an external module may suppress.
 */
public enum HudLayer {
    SCOREBOARD,
    /** The title and subtitle overlay. */
    TITLES,
    ACTION_BAR,
    /** All active boss bars. */
    BOSS_BARS,
    /** The tab (player info) list. */
    PLAYER_LIST,
    /** The hotbar itself. */
    HOTBAR,
    HEALTH,
    ARMOR,
    HUNGER,
    AIR,
    MOUNT_HEALTH,
    INFO_BAR,
    ITEM_NAME,
    CROSSHAIR,
    /** Status effect icons. */
    STATUS_EFFECTS,
    CHAT,
    /** The sound subtitle captions. */
    SOUND_SUBTITLES,
}
