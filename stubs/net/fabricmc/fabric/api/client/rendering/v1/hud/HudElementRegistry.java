// Stand-in for Fabric API's HudElementRegistry: keeps the HUD layers in drawing order; the vanilla
// layers draw nothing here. The host draws elements() each frame.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import static net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements.*;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.class_2960;

public final class HudElementRegistry {
    private record Layer(class_2960 id, HudElement element) {}

    private static final List<Layer> layers = new ArrayList<>();

    static {
        // Each vanilla layer is an empty lambda, so it draws nothing, unlike Fabric API, where
        // these ids draw the game's own HUD parts. A replacer given one of them therefore wraps a
        // no-op.
        for (class_2960 id : List.of(CROSSHAIR, SPECTATOR_MENU, HOTBAR, ARMOR_BAR, HEALTH_BAR, FOOD_BAR, AIR_BAR,
                MOUNT_HEALTH, INFO_BAR, EXPERIENCE_LEVEL, HELD_ITEM_TOOLTIP, SPECTATOR_TOOLTIP, STATUS_EFFECTS,
                BOSS_BAR, SCOREBOARD, OVERLAY_MESSAGE, TITLE_AND_SUBTITLE, CHAT, PLAYER_LIST, SUBTITLES))
            layers.add(new Layer(id, (context, tickCounter) -> {}));
    }

    public static void attachElementBefore(class_2960 beforeThis, class_2960 id, HudElement element) {
        layers.add(indexOf(beforeThis), new Layer(id, element));
    }

    public static void replaceElement(class_2960 id, Function<HudElement, HudElement> replacer) {
        int i = indexOf(id);
        layers.set(i, new Layer(id, replacer.apply(layers.get(i).element())));
    }

    /** The layers in drawing order, for the host. */
    public static List<HudElement> elements() {
        return layers.stream().map(Layer::element).toList();
    }

    private static int indexOf(class_2960 id) {
        for (int i = 0; i < layers.size(); i++) if (layers.get(i).id().equals(id)) return i;
        throw new IllegalArgumentException("Layer with identifier " + id + " not found");
    }
}
