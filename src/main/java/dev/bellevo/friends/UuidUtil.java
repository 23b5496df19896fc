/*
 * Reads account ids and asks who a Minecraft name belongs to. parse takes the dashed form and the
 * 32-digit form the name service writes, and gives null for anything else. ask sends the name
 * service's profile-by-name request (GET <base>/users/profiles/minecraft/<name>, base from the
 * system property bellevo.nameService, by default the public service) off the client thread: a
 * profile {"id","name"} is FOUND, "no such name" (204 or 404) is UNKNOWN, and any network or
 * server error is FAILED, which says nothing about the name, so Friends asks again a minute later.
 */
package dev.bellevo.friends;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/** Account ids in text, and the name-to-account look-up. */
public final class UuidUtil {
    /** What the look-up said about a name: FOUND with the account's id and exact name, or why not. */
    public record Answer(Friend.Lookup lookup, @Nullable UUID uuid, @Nullable String name) {}

    private static final HttpClient HTTP = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(Duration.ofMillis(2500))
            .build();

    private UuidUtil() {}

    public static @Nullable UUID parse(String text) {
        try {
            return UUID.fromString(text.length() == 32 ? text.replaceFirst("(.{8})(.{4})(.{4})(.{4})", "$1-$2-$3-$4-") : text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public static CompletableFuture<Answer> ask(String minecraftName) {
        HttpRequest request = HttpRequest.newBuilder(URI.create(System.getProperty("bellevo.nameService", "https://api.mojang.com")
                        + "/users/profiles/minecraft/" + URLEncoder.encode(minecraftName, StandardCharsets.UTF_8)))
                .timeout(Duration.ofSeconds(10))
                .build();
        return HTTP.sendAsync(request, HttpResponse.BodyHandlers.ofString()).handle((res, error) -> {
            if (error == null && (res.statusCode() == 204 || res.statusCode() == 404)) return new Answer(Friend.Lookup.UNKNOWN, null, null);
            if (error != null || res.statusCode() != 200) return new Answer(Friend.Lookup.FAILED, null, null);
            // A reply that is not a profile throws here, and the caller reads the failed future as FAILED.
            JsonObject profile = JsonParser.parseString(res.body()).getAsJsonObject();
            return new Answer(Friend.Lookup.FOUND, parse(profile.get("id").getAsString()), profile.get("name").getAsString());
        });
    }
}
