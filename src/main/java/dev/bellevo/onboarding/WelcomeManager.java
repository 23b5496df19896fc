/*
 * A client tick listener waits, once per launch, until account info is ready, both checks on mc
 * pass, and the client is either on a class_442 screen or has had 50 consecutive in-world ticks.
 * It then opens WelcomeScreen unless the stored done flag is set. The static shown flag ends the
 * checks after that first decision either way. replay and dev open the welcome on demand without
 * looking at shown or the flag, and dev can also clear the flag.
 */
package dev.bellevo.onboarding;

import dev.bellevo.loader.fabric.AccountInfo;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.photo.IdentityStore;
import dev.bellevo.photo.ProfilePhoto;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;
import net.minecraft.class_442;

/**
 * Decides when the welcome flow runs.
 *
 * <p>Once per launch, when the title screen is open or after a while in a
 * world with no screen open, the welcome opens unless it was already
 * completed. {@link #markDone()} stores the completed flag.
 */
public final class WelcomeManager {

    /** Shown this session already — opens at most once per launch. */
    private static boolean shown;
    /**
     * Consecutive ticks with field_1687 and field_1724 set and no screen in field_1755; resets to
     * 0 on any other tick.
     */
    private static int inWorld;

    private WelcomeManager() {
    }

    public static void init() {
        ProfilePhoto.init();
        // Each call registers one more listener, so init should run only once.
        ClientTickEvents.END_CLIENT_TICK.register(WelcomeManager::tick);
    }

    private static void tick(class_310 mc) {
        if (!AccountInfo.ready() || shown) return;
        // These returns skip the counter entirely, so inWorld keeps its value rather than
        // resetting.
        if (!mc.method_53466() || mc.method_18506() != null) return;

        // Counts consecutive ticks in a world with a player and no screen open.
        boolean inGame = mc.field_1687 != null && mc.field_1724 != null && mc.field_1755 == null;
        if (inGame) inWorld++;
        else inWorld = 0;
        // Wait for the title screen or 50 ticks in a world.
        if (!(mc.field_1755 instanceof class_442) && inWorld < 50) return;

        // shown is set before the done flag is checked, so a welcome already completed is looked
        // up only once per launch.
        shown = true;
        if (IdentityStore.welcomeDone() || scripted()) return;
        VisualManager.LOGGER.info("First start of Bellevo: showing the welcome");
        mc.method_1507(new WelcomeScreen(mc.field_1755));
    }

    // Whether this run is scripted; never the case here.
    private static boolean scripted() {
        return false;
    }

    static void markDone() {
        // Stored in IdentityStore, so later launches skip the automatic welcome.
        IdentityStore.setWelcomeDone(true);
    }

    /** Opens the welcome immediately. */
    public static void replay() {
        class_310 mc = class_310.method_1551();
        mc.method_1507(new WelcomeScreen(mc.field_1755));
    }

    /**
     * Developer actions in the form {@code <action>[;<arg>]}: {@code open}
     * (open now), {@code photo} (open via {@link WelcomeScreen#photo}),
     * {@code reset} (forget {@code welcomeDone}); any other action is passed
     * to the open welcome screen.
     */
    public static void dev(class_310 mc, String arg) {
        // Limit 2 keeps any further ';' in the argument: "foo;a;b" gives action "foo" and argument
        // "a;b", and with no ';' the argument becomes "".
        String[] parts = arg.split(";", 2);
        switch (parts[0]) {
            case "open" -> mc.method_1507(new WelcomeScreen(mc.field_1755));
            case "photo" -> mc.method_1507(WelcomeScreen.photo(mc.field_1755));
            case "reset" -> IdentityStore.setWelcomeDone(false);
            default -> {
                if (mc.field_1755 instanceof WelcomeScreen screen) {
                    screen.devAction(parts[0], parts.length > 1 ? parts[1] : "");
                } else {
                    VisualManager.LOGGER.warn("welcome={} needs an open welcome", arg);
                }
            }
        }
    }
}
