/*
 * Reads account ids and asks who a Minecraft name belongs to. parse takes the dashed form and the
 * 32-digit form the name service writes, and gives null for anything else. ask stands for the name
 * service, which this offline build cannot reach: every answer is FAILED, which says nothing about
 * the name, so Friends asks again a minute later and settles the entry once an online-mode profile
 * with that name is seen in the tab list.
 */
package dev.bellevo.friends;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/** Account ids in text, and the name-to-account look-up. */
public final class UuidUtil {
    /** What the look-up said about a name: FOUND with the account's id and exact name, or why not. */
    public record Answer(Friend.Lookup lookup, @Nullable UUID uuid, @Nullable String name) {}

    private UuidUtil() {}

    public static @Nullable UUID parse(String text) {
        try {
            return UUID.fromString(text.length() == 32 ? text.replaceFirst("(.{8})(.{4})(.{4})(.{4})", "$1-$2-$3-$4-") : text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static CompletableFuture<Answer> ask(String minecraftName) {
        return CompletableFuture.completedFuture(new Answer(Friend.Lookup.FAILED, null, null));
    }
}
