/*
 * Keeps one channel per CombatChannel kind, all created in the static block. A module can install
 * a supplier of class_1309 for a kind, and others read it through current, which passes null as
 * invoke's second argument.
 */
package dev.bellevo.loader.fabric.modules;

import dev.bellevo.loader.fabric.visual.VisualHooks;

import java.util.EnumMap;
import java.util.function.Supplier;

import net.minecraft.class_1309;

/**
 * Combat target queries shared between modules, one channel per kind.
 */
public final class CombatChannels {
    public enum CombatChannel { MACE, LANCE, AURA }

    private static final EnumMap<CombatChannel, VisualHooks.EventBus<Supplier<class_1309>>> channels =
            new EnumMap<>(CombatChannel.class);
    static {
        for (var kind : CombatChannel.values()) channels.put(kind, VisualHooks.EventBus.create());
    }

    private CombatChannels() {
    }

    /**
     * Unlike the hook classes, no subscriber check is made here before subscribe.
     */
    public static AutoCloseable install(CombatChannel kind, Supplier<class_1309> query) {
        return channels.get(kind).subscribe(0, query);
    }

    public static class_1309 current(CombatChannel kind) {
        return channels.get(kind).invoke(Supplier::get, null);
    }
}
