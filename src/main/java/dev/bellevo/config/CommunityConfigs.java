/*
 * Keeps the public list of shared configurations and uploads this profile's own shared ones to the
 * server. kick picks the next job in a fixed order: reconcile with the server's list of this
 * account's configurations, then a due unpublish, then the first unsynced entry that was not
 * refused. push chooses between create, update, photo upload and photo delete, and run marks the
 * work busy until the answer lands. run then either backs off on an unreachable server or calls
 * kick again, so jobs chain one after another until nothing is pending. refresh fills COMMUNITY
 * and BY_CODE, and every server answer is applied through main.
 */
package dev.bellevo.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.minecraft.class_310;

import dev.bellevo.loader.fabric.visual.VisualManager;

import org.jspecify.annotations.Nullable;

/**
 * Keeps the community list and sends this profile's shared configurations to the server,
 * one request at a time.
 */
final class CommunityConfigs {

    /**
     * IDLE until the first refresh; LOADING only while the first list loads; READY after a good
     * list; OFFLINE after a failed listing when nothing is shown yet or the server could not be
     * reached.
     */
    enum LoadState { IDLE, LOADING, READY, OFFLINE }

    /**
     * Per-entry upload state as computed by status: refused for its current signature, already
     * online, in flight or queued, or queued behind a backoff.
     */
    enum SyncState { ONLINE, SENDING, WAITING, REFUSED }

    /**
     * An unforced refresh is skipped when the last listing started or finished less than 30 s ago.
     */
    private static final long REFRESH_MS = 30_000L;

    /** The wait between tries while the server cannot be reached. */
    private static final long[] BACKOFF = {3_000L, 8_000L, 20_000L, 45_000L, 90_000L};

    /**
     * One daemon thread that only waits out delays; the work it wakes is handed back through main.
     */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Bellevo Configs");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Entries in the order the server listed them, without duplicate codes.
     */
    private static final List<Config> COMMUNITY = new ArrayList<>();
    /**
     * The same Config object is kept per code across refreshes, so screens holding an entry see it
     * updated in place.
     */
    private static final Map<String, Config> BY_CODE = new HashMap<>();

    private static LoadState state = LoadState.IDLE;
    /**
     * listing is true while a list request is in flight; listedAt is stamped when it starts and
     * again when it ends.
     */
    private static boolean listing;
    private static long listedAt;

    /**
     * busy blocks kick from starting a second request; working holds the entry id in flight, or
     * null for reconcile and unpublish.
     */
    private static boolean busy;
    private static @Nullable String working;
    /**
     * failures counts unreachable answers in a row; retryAt is the earliest time kick may send
     * again, 0 when there is no wait.
     */
    private static int failures;
    private static long retryAt;
    /**
     * Guards against more than one pending wake-up on TIMER.
     */
    private static boolean timerSet;
    /** When the pending wake-up on TIMER is due, valid while timerSet is true. */
    private static long timerAt;

    /** Signatures the server refused, per configuration, so the same version is not sent again. */
    private static final Map<String, String> REFUSED = new HashMap<>();

    /**
     * Oldest first; once six notices are waiting, new ones are dropped until the screen polls.
     */
    private static final Deque<String[]> NOTICES = new ArrayDeque<>();
    private static final int MAX_NOTICES = 6;

    private CommunityConfigs() {}

    /**
     * Server answers come back on the future's completion thread; routing them through this
     * executor keeps the static fields from being changed directly there.
     */
    private static void main(Runnable task) {
        class_310.method_1551().execute(task);
    }

    /** News for the screen: {icon, message}, if there is any. */
    static String @Nullable [] notice() {
        // Returns null when there is nothing to show.
        return NOTICES.poll();
    }

    private static void tell(String icon, String text) {
        if (NOTICES.size() < MAX_NOTICES) NOTICES.add(new String[]{icon, text});
    }

    static SyncState status(Config entry) {
        // A refusal only counts while the entry still has the signature that was refused; any
        // later edit or photo change lifts it.
        if (REFUSED.containsKey(entry.id) && REFUSED.get(entry.id).equals(signature(entry))) {
            return SyncState.REFUSED;
        }
        if (!entry.unsynced()) return SyncState.ONLINE;
        if (busy && entry.id.equals(working)) return SyncState.SENDING;
        // Queued but not in flight: waiting if the server was unreachable lately, otherwise shown
        // as sending.
        return failures > 0 ? SyncState.WAITING : SyncState.SENDING;
    }

    /** True while the server could not be reached lately. */
    static boolean unreachable() {
        return failures > 0 || state == LoadState.OFFLINE;
    }

    private static String signature(Config entry) {
        // Edit time plus photo; a null photo becomes the text "null", so 1000 with no photo gives
        // "1000|null".
        return entry.edited + "|" + entry.photo;
    }

    /** Asks the server, one question at a time, about whatever has not arrived yet. */
    static void kick() {
        // Only one request at a time; the answer handler in run calls kick again.
        if (busy) return;
        long now = System.currentTimeMillis();
        // Still inside a backoff window: wake again when it ends instead of sending now.
        if (now < retryAt) {
            later(retryAt - now);
            return;
        }
        List<Config> shared = ConfigStore.shared();
        String unpublish = ConfigStore.nextUnpublish();
        boolean pending = unpublish != null;
        for (Config entry : shared) {
            pending |= entry.unsynced() && !refused(entry);
        }
        // Nothing to send: if an unpublish is scheduled, wake at its due time; Long.MAX_VALUE
        // means none is scheduled.
        if (!pending) {
            long due = ConfigStore.unpublishDue();
            if (due != Long.MAX_VALUE) later(due - now);
            return;
        }
        // Pending work always waits for one reconcile first, both at the start and after a
        // slots_full refusal resets the flag.
        if (!reconciled) {
            reconcile();
            return;
        }
        // Unpublishing goes before any upload.
        if (unpublish != null) {
            unpublish(unpublish);
            return;
        }
        // Sends the first eligible entry in shared order; the rest follow one by one as each
        // answer calls kick.
        for (Config entry : shared) {
            if (entry.unsynced() && !refused(entry)) {
                push(entry);
                return;
            }
        }
    }

    private static boolean refused(Config entry) {
        return signature(entry).equals(REFUSED.get(entry.id));
    }

    private static void later(long delay) {
        long at = System.currentTimeMillis() + Math.max(50L, delay);
        // A wake-up no later than this one is already scheduled; it will call kick, which works
        // out the wait again.
        if (timerSet && timerAt <= at) return;
        timerSet = true;
        timerAt = at;
        // Delays are at least 50 ms, so a past or zero due time still goes through the timer.
        TIMER.schedule(() -> main(() -> {
            // An earlier wake-up has replaced this one.
            if (!timerSet || timerAt != at) return;
            // Cleared before kick so that kick can schedule the next wake-up.
            timerSet = false;
            kick();
        }), Math.max(50L, delay), TimeUnit.MILLISECONDS);
    }

    /** One conversation with the server, marked busy until the answer lands. */
    private static void run(@Nullable String id, CompletableFuture<JsonObject> call,
                            BiConsumer<JsonObject, Throwable> done) {
        // Set before the call starts and cleared only on the answer, on the same executor as kick.
        busy = true;
        working = id;
        call.whenComplete((json, error) -> main(() -> {
            busy = false;
            working = null;
            // Only an unreachable server counts toward backoff and skips the handler; refusals go
            // to done.
            if (error != null && ConfigServer.unreachable(error)) {
                failures++;
                // The wait grows with each failure and stays at the last step: the 1st waits 3 s,
                // the 3rd 20 s, the 6th and later 90 s.
                retryAt = System.currentTimeMillis() + BACKOFF[Math.min(BACKOFF.length - 1, failures - 1)];
                later(retryAt - System.currentTimeMillis());
                return;
            }
            // Any answer, even a refusal, proves the server is reachable and ends the backoff.
            failures = 0;
            retryAt = 0;
            // A bad answer for one must never stop the others
            try {
                done.accept(json, error);
            } catch (RuntimeException e) {
                VisualManager.LOGGER.error("Configs: could not take in the server's answer", e);
            }
            // Continues the chain with the next pending job.
            kick();
        }));
    }

    /**
     * False at start and after a slots_full refusal; set once the reconcile answer arrives.
     */
    private static boolean reconciled;

    /**
     * Compares the shared configurations of this profile with the ones the server lists
     * as this account's own.
     */
    private static void reconcile() {
        run(null, ConfigServer.call("GET", "/api/configs/mine", null, ConfigLibrary.token()), (json, error) -> {
            if (error != null) {
                // Set even on failure so kick can go on to sending instead of asking again.
                reconciled = true;
                return;
            }
            reconciled = true;
            Set<String> online = new HashSet<>();
            // Codes the server lists as this account's own.
            for (var view : array(json, "configs")) online.add(view.getAsJsonObject().get("code").getAsString());

            Set<String> known = new HashSet<>();
            for (Config entry : ConfigStore.mine()) if (entry.code != null) known.add(entry.code);

            // Synced before but missing from the server: no longer online
            for (Config entry : new ArrayList<>(ConfigStore.shared())) {
                // synced > 0 means it was uploaded before; entries never uploaded are not reported
                // as lost.
                if (entry.code != null && entry.synced > 0 && !online.contains(entry.code)) {
                    ConfigStore.lost(entry);
                    tell("cloud-off", "“" + entry.name + "” is no longer online");
                }
            }
            // On the server but unknown to this profile
            for (String code : online) if (!known.contains(code)) ConfigStore.forget(code);
        });
    }

    private static void unpublish(String code) {
        // unpublished is called on success and on a refusal alike; an unreachable server is
        // retried by run before this handler runs.
        run(null, ConfigServer.call("DELETE", "/api/configs/" + code, null, ConfigLibrary.token()),
                (json, error) -> ConfigStore.unpublished(code));
    }

    private static void push(Config entry) {
        // Captured before the call, so an edit made while the request is in flight leaves synced
        // behind edited and the entry goes up again.
        long edited = entry.edited;
        String photo = entry.photo;
        String token = ConfigLibrary.token();

        // No code yet means never created: POST. Otherwise an out-of-date edit is sent with PUT,
        // then the photo is uploaded or, when photo is null, deleted.
        if (entry.code == null) {
            run(entry.id, ConfigServer.call("POST", "/api/configs", payload(entry), token), (json, error) -> {
                if (error != null) {
                    refusedBy(entry, error);
                    return;
                }
                JsonObject view = json.getAsJsonObject("config");
                entry.code = view.get("code").getAsString();
                entry.synced = edited;
                // Whatever photo is there now still has to go up after that
                entry.syncedPhoto = null;
                entry.likes = view.get("likes").getAsInt();
                entry.downloads = view.get("downloads").getAsInt();
                ConfigStore.persist();
            });
        } else if (entry.synced != edited) {
            run(entry.id, ConfigServer.call("PUT", "/api/configs/" + entry.code, payload(entry), token), (json, error) -> {
                if (error != null) {
                    refusedBy(entry, error);
                    return;
                }
                entry.synced = edited;
                ConfigStore.persist();
            });
        } else if (photo != null) {
            byte[] jpeg = Photo.read(entry);
            // The photo file cannot be read: drop the photo instead of trying to send it
            if (jpeg == null) {
                entry.photo = null;
                // Returns without a request, so busy stays false.
                ConfigStore.changed(entry);
                return;
            }
            run(entry.id, ConfigServer.photo(entry.code, jpeg, token), (json, error) -> {
                if (error != null) {
                    refusedBy(entry, error);
                    return;
                }
                entry.syncedPhoto = photo;
                ConfigStore.persist();
            });
        } else {
            // Reached with a code, settings up to date and no photo: the server's copy of the
            // photo is removed.
            run(entry.id, ConfigServer.call("DELETE", "/api/configs/" + entry.code + "/photo", null, token),
                    (json, error) -> {
                if (error != null) {
                    refusedBy(entry, error);
                    return;
                }
                entry.syncedPhoto = null;
                ConfigStore.persist();
            });
        }
    }

    private static void refusedBy(Config entry, Throwable error) {
        // May be null when the error carries no refusal code.
        String code = ConfigServer.refusal(error);
        // Off the server and off the slot
        if ("not_found".equals(code) && entry.code != null) {
            ConfigStore.lost(entry);
            tell("cloud-off", "“" + entry.name + "” is no longer online");
            return;
        }
        // No free slots: only acted on right after a reconcile with the server
        if ("slots_full".equals(code)) {
            // Before a reconcile this refusal is ignored and the entry stays pending; kick
            // reconciles first and the retry is then acted on.
            if (!reconciled) return;
            // Clearing the flag makes the next send start with a fresh reconcile.
            reconciled = false;
            REFUSED.put(entry.id, signature(entry));
            ConfigStore.unshare(entry);
            tell("circle-alert", "All your online slots are taken: “" + entry.name + "” stays offline");
            return;
        }
        // Any other refusal: this version is not sent again
        REFUSED.put(entry.id, signature(entry));
        // A null code falls through to the default message.
        String why = switch (code == null ? "" : code) {
            case "too_large" -> "too large to share";
            case "not_jpeg", "photo_size" -> "its photo could not be sent";
            default -> "the server would not take it";
        };
        VisualManager.LOGGER.warn("Configs: the server refused {} ({})", entry.name, code);
        tell("circle-alert", "“" + entry.name + "” is not online: " + why);
    }

    private static JsonObject payload(Config entry) {
        JsonObject json = ConfigStore.body(entry);
        // The "v" field is removed before upload; tags are derived from the modules and settings
        // is always present, empty if the body had none.
        json.remove("v");
        JsonArray tags = new JsonArray();
        for (String tag : ModuleTags.of(entry.modules)) tags.add(tag);
        json.add("tags", tags);
        if (!json.has("settings")) json.add("settings", new JsonObject());
        return json;
    }

    // -- the community list ---------------------------------------------------------------

    static LoadState state() {
        return state;
    }

    static List<Config> community() {
        // A read-only view that still reflects later refreshes.
        return Collections.unmodifiableList(COMMUNITY);
    }

    static void refresh(boolean force) {
        long now = System.currentTimeMillis();
        // Example: 20 s after the last listing an unforced call is skipped, a forced one goes
        // ahead; a forced call 1 s after is skipped.
        if (listing || (!force && now - listedAt < REFRESH_MS)) return;
        // Forced refreshes are throttled too
        if (force && now - listedAt < 1_500L) return;
        listing = true;
        listedAt = now;
        // With entries already shown, the old list stays visible while loading.
        if (COMMUNITY.isEmpty()) state = LoadState.LOADING;
        ConfigServer.call("GET", "/api/configs", null, ConfigLibrary.token()).whenComplete((json, error) ->
                main(() -> {
            listing = false;
            listedAt = System.currentTimeMillis();
            if (error != null) {
                // A refusal with a list already shown keeps the old state and list.
                if (COMMUNITY.isEmpty() || ConfigServer.unreachable(error)) state = LoadState.OFFLINE;
                return;
            }
            take(json);
            state = LoadState.READY;
            // The server answered: reset the backoff and carry on sending
            failures = 0;
            retryAt = 0;
            kick();
        }));
    }

    private static void take(JsonObject json) {
        Set<String> featured = new HashSet<>();
        for (var code : array(json, "featured")) featured.add(code.getAsString());

        List<Config> list = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (var element : array(json, "configs")) {
            JsonObject view = element.getAsJsonObject();
            String code = view.get("code").getAsString();
            // A code listed twice is taken once
            if (!seen.add(code)) continue;
            // New codes get a placeholder that update fills in at once.
            Config entry = BY_CODE.computeIfAbsent(code, c -> fresh(view));
            update(entry, view);
            entry.featured = featured.contains(code);
            list.add(entry);
        }
        // Drop whatever the new list no longer has
        BY_CODE.keySet().retainAll(seen);
        COMMUNITY.clear();
        COMMUNITY.addAll(list);

        // Copy likes and downloads onto this profile's own configurations
        for (Config mine : ConfigStore.mine()) {
            Config online = mine.code == null ? null : BY_CODE.get(mine.code);
            // Only entries the server marks as this account's own pass their counts on.
            if (online == null || !online.own) continue;
            mine.likes = online.likes;
            mine.downloads = online.downloads;
        }
    }

    private static Config fresh(JsonObject view) {
        // Text, modules and tags start empty and are filled by update; created comes from
        // createdAt, or the current time if absent.
        return new Config(view.get("code").getAsString(), "", "", "", List.<String>of(), new String[0],
                Config.ConfigSource.COMMUNITY, view.has("createdAt") ? view.get("createdAt").getAsLong()
                : System.currentTimeMillis(), 0.5F);
    }

    private static void update(Config e, JsonObject v) {
        e.code = v.get("code").getAsString();
        e.name = ConfigStore.clean(text(v, "name"));
        e.author = text(v, "author");
        e.description = text(v, "description");
        // Clamped to 0..1, so 1.7 becomes 1.0; 0.5 when absent.
        e.hue = v.has("hue") ? Math.max(0, Math.min(1, v.get("hue").getAsFloat())) : 0.5F;

        Set<String> modules = new LinkedHashSet<>();
        for (var id : array(v, "modules")) modules.add(id.getAsString());
        // Only rebuild when the modules actually changed
        if (!modules.equals(e.modules)) {
            e.modules.clear();
            e.modules.addAll(modules);
            e.modulesChanged();
        }
        List<String> tags = new ArrayList<>();
        for (var tag : array(v, "tags")) tags.add(tag.getAsString());
        e.tags = tags.toArray(String[]::new);

        // The photo is known only by its hash; anything but an object means no photo.
        e.photo = v.get("photo") instanceof JsonObject photo ? photo.get("hash").getAsString() : null;
        e.likes = v.has("likes") ? v.get("likes").getAsInt() : 0;
        e.downloads = v.has("downloads") ? v.get("downloads").getAsInt() : 0;
        e.liked = v.has("liked") && v.get("liked").getAsBoolean();
        e.own = v.has("mine") && v.get("mine").getAsBoolean();
        // Added if the server says so or if this profile added it
        e.added = (v.has("added") && v.get("added").getAsBoolean()) || ConfigStore.addedFrom(e.code);
        // Falls back to the creation time
        e.edited = v.has("updatedAt") ? v.get("updatedAt").getAsLong() : e.created;
        // Without a settings object the earlier settings are kept.
        if (v.get("settings") instanceof JsonObject settings) e.settings = settings;
    }

    static void get(String code, Config.ConfigSource source, BiConsumer<@Nullable Config, @Nullable String> done) {
        // The code is sent upper-case, so typed lower-case codes match.
        ConfigServer.call("POST", "/api/configs/" + code.toUpperCase(Locale.ROOT) + "/get", null,
                ConfigLibrary.token()).whenComplete((json, error) -> main(() -> {
            if (error != null) {
                done.accept(null, ConfigServer.unreachable(error)
                        ? "offline" : Objects.requireNonNullElse(ConfigServer.refusal(error), "error"));
                return;
            }
            JsonObject view = json.getAsJsonObject("config");
            // Reuses the listed entry when there is one, so the list and the added copy stay in
            // step.
            Config online = BY_CODE.get(view.get("code").getAsString());
            if (online == null) online = fresh(view);
            update(online, view);
            online.added = true;
            done.accept(ConfigStore.adopt(online, source), null);
        }));
    }

    static void like(Config entry, Consumer<String> refused) {
        if (entry.code == null) return;
        // The press shows at once; the answer below corrects or undoes it.
        boolean liked = !entry.liked;
        entry.liked = liked;
        // Count never drops below 0.
        entry.likes = Math.max(0, entry.likes + (liked ? 1 : -1));

        JsonObject body = new JsonObject();
        body.addProperty("liked", liked);
        ConfigServer.call("POST", "/api/configs/" + entry.code + "/like", body, ConfigLibrary.token())
                .whenComplete((json, error) -> main(() -> {
            if (error != null) {
                // Undo the early change only if no later press has changed it since
                if (entry.liked == liked) {
                    entry.liked = !liked;
                    entry.likes = Math.max(0, entry.likes + (liked ? -1 : 1));
                }
                // Tell the caller why the server refused
                String code = ConfigServer.refusal(error);
                if (code != null) refused.accept(code);
                return;
            }
            JsonObject view = json.getAsJsonObject("config");
            // The server's counts replace the local guess.
            entry.likes = view.get("likes").getAsInt();
            entry.liked = view.get("liked").getAsBoolean();
        }));
    }

    static void report(Config entry, BiConsumer<Boolean, @Nullable String> done) {
        if (entry.code == null) return;
        // done gets true on success, otherwise false and the refusal code, which may be null.
        ConfigServer.call("POST", "/api/configs/" + entry.code + "/report", null, ConfigLibrary.token())
                .whenComplete((json, error) -> main(() -> done.accept(error == null,
                        error == null ? null : ConfigServer.refusal(error))));
    }

    private static JsonArray array(JsonObject json, String key) {
        // A missing or non-array value reads as empty.
        return json.get(key) instanceof JsonArray array ? array : new JsonArray();
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // Missing, null, object or array values read as an empty string.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    public static void deleteOwn(Config entry, BiConsumer<Boolean, String> done) {
        // Only own entries whose code matches the PRX pattern are sent; anything else reports
        // "not_owner" without a request.
        if (!entry.own || entry.code == null || !entry.code.matches("PRX-[A-Z2-9]{4}-[A-Z2-9]{4}")) {
            done.accept(false, "not_owner");
            return;
        }
        String code = entry.code;
        ConfigServer.call("DELETE", "/api/configs/" + code, null, ConfigLibrary.token())
                .whenComplete((json, error) -> main(() -> {
            // `not_found` means the server no longer has it, which is the point anyway
            if (error != null && !"not_found".equals(ConfigServer.refusal(error))) {
                done.accept(false, ConfigServer.unreachable(error)
                        ? "offline" : ConfigServer.refusal(error));
                return;
            }
            // Removed from the list, the lookup and this profile's own entries, so the entry
            // disappears everywhere.
            COMMUNITY.removeIf(e -> code.equals(e.code));
            BY_CODE.remove(code);
            // Also drop it from this profile
            for (Config local : new ArrayList<>(ConfigStore.mine())) {
                if (code.equals(local.code)) ConfigStore.lost(local);
            }
            done.accept(true, null);
        }));
    }
}
