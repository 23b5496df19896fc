/*
 * The names of the players in the current server's tab list, sorted without regard to case; empty
 * when not connected.
 */
package dev.bellevo.loader.fabric;

import java.util.List;
import java.util.TreeSet;

import net.minecraft.class_310;
import net.minecraft.class_634;
import net.minecraft.class_640;

public final class OnlinePlayerNames {
    private OnlinePlayerNames() {}

    public static List<String> knownNames() {
        class_634 connection = class_310.method_1551().method_1562();
        if (connection == null) return List.of();
        TreeSet<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (class_640 entry : connection.method_2880()) names.add(entry.method_2966().name());
        return List.copyOf(names);
    }
}
