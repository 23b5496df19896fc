/*
 * Cleans typed names and checks them against two patterns: a Minecraft name, and a Bellevo
 * username. The *Problem methods return the first message that applies and null when the name
 * passes.
 */
package dev.bellevo.friends;

import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/** What a Minecraft name and a Bellevo username are allowed to be, and what to say when one is not. */
public final class NameRules {
    /**
     * This pattern allows one optional leading '.' or '*' before 2 to 16 word characters. That
     * could reach 17 characters, which minecraft() caps separately at 16.
     */
    private static final Pattern MINECRAFT = Pattern.compile("[.*]?[A-Za-z0-9_]{2,16}");
    private static final Pattern USERNAME = Pattern.compile("[A-Za-z0-9_]{3,16}");

    private NameRules() {}

    /** What you typed, with the spaces off it and the `@` taken back off a Bellevo one. */
    public static String clean(String typed, boolean username) {
        // Only surrounding whitespace and, for usernames, one leading '@' are removed. Inner
        // spaces stay and then fail the patterns.
        String clean = typed.strip();
        if (username && clean.startsWith("@")) clean = clean.substring(1).strip();
        return clean;
    }

    /** Whether this can be a Minecraft name. */
    public static boolean minecraft(String name) { return name.length() <= 16 && MINECRAFT.matcher(name).matches(); }

    public static boolean username(String name) { return USERNAME.matcher(name).matches(); }

    /** The words for what is wrong with it, or nothing if it can be asked for. */
    public static @Nullable String minecraftProblem(String name) {
        if (name.isEmpty()) return "Type a Minecraft name first";
        if (name.length() < 2) return "Minecraft names are at least 2 characters";
        if (name.length() > 16) return "Minecraft names are at most 16 characters";
        return minecraft(name) ? null : "Minecraft names are letters, digits and _ only";
    }

    public static @Nullable String usernameProblem(String name) {
        if (name.isEmpty()) return "Type a username first";
        // Example: "ab" fails here on length, while "a-bc" passes the length check and fails on
        // the pattern.
        if (name.length() < 3 || name.length() > 16) return "Usernames are 3 to 16 characters";
        return username(name) ? null : "Usernames are letters, digits and _ only";
    }
}
