/*
 * Turns configs into short share codes and back through ConfigServer, and remembers the codes made
 * in this session. create posts the config body with tags built from its modules and keeps the
 * returned code per config id, stamped with the edit it was made from. known hands a code back
 * only while that stamp still matches and more than a minute is left. fetch turns a code into a
 * pasted Config, and both calls answer through their callback with a result or an error key.
 */
package dev.bellevo.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

import dev.bellevo.i18n.Translator;

final class ShareCodes {
    private ShareCodes() {}

    /**
     * Exactly five digits, with optional whitespace around them; " 01234 " yields "01234".
     */
    private static final Pattern CODE = Pattern.compile("^\\s*(\\d{5})\\s*$");

    /**
     * expiresAt is compared with System.currentTimeMillis, so it is in epoch milliseconds.
     */
    record ShareCode(String code, long expiresAt, long edited) {}

    /**
     * Keyed by config id; each successful create replaces that id's earlier code.
     */
    private static final Map<String, ShareCode> MADE = new HashMap<>();

    static @Nullable String code(@Nullable String text) {
        if (text == null) return null;
        Matcher m = CODE.matcher(text);
        return m.matches() ? m.group(1) : null;
    }

    // Live code for this entry's current edit, if we made one and it has time left.
    static @Nullable ShareCode known(Config entry) {
        ShareCode code = MADE.get(entry.id);
        // A later edit, or 60 seconds or less before expiry, makes the stored code count as gone
        // and null is returned.
        return code != null && code.edited() == entry.edited && code.expiresAt() > System.currentTimeMillis() + 60_000
                ? code : null;
    }

    static void create(Config entry, BiConsumer<@Nullable ShareCode, @Nullable String> done) {
        // The edit stamp is read before the request, so the stored code matches what was sent even
        // if the entry changes meanwhile.
        long edited = entry.edited;
        JsonObject body = ConfigStore.body(entry);
        body.remove("v");
        JsonArray tags = new JsonArray();
        for (String tag : ModuleTags.of(entry.modules)) tags.add(tag);
        body.add("tags", tags);
        // Always send a settings object, even an empty one.
        if (!body.has("settings")) body.add("settings", new JsonObject());
        // The handler runs through main, so MADE and the callback are only touched inside that
        // execute call.
        ConfigServer.call("POST", "/api/share", body, ConfigLibrary.token()).whenComplete((json, error) -> main(() -> {
            if (error != null) {
                done.accept(null, problem(error));
                return;
            }
            // A missing or malformed code or expiresAt throws and is reported as "error".
            try {
                ShareCode code = new ShareCode(
                        json.get("code").getAsString(), json.get("expiresAt").getAsLong(), edited);
                MADE.put(entry.id, code);
                done.accept(code, null);
            } catch (RuntimeException broken) {
                done.accept(null, "error");
            }
        }));
    }

    static void fetch(String code, BiConsumer<@Nullable Config, @Nullable String> done) {
        ConfigServer.call("GET", "/api/share/" + code, null, null).whenComplete((json, error) -> main(() -> {
            if (error != null) {
                done.accept(null, problem(error));
                return;
            }
            JsonElement configElement = json.get("config");
            // A missing or non-object config field yields null, as does a failed decode, and
            // either is reported as "error".
            Config entry = configElement instanceof JsonObject config
                    ? ConfigStore.decode(config.toString(), Config.ConfigSource.PASTED, Translator.tr("Shared config"))
                    : null;
            done.accept(entry, entry == null ? "error" : null);
        }));
    }

    private static String problem(Throwable error) {
        // An unreachable server maps to "offline"; otherwise the server's refusal, or "error" when
        // it gives none.
        return ConfigServer.unreachable(error) ? "offline" : Objects.requireNonNullElse(ConfigServer.refusal(error), "error");
    }

    private static void main(Runnable task) {
        class_310.method_1551().execute(task);
    }
}
