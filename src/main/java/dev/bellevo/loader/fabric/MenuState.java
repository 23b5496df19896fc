/*
 * Holds the main menu's static state and drives three flows: authorizing the session, linking an
 * account by a short code, and switching catalog modules on and off. Slow server and integrity
 * calls run on the account's worker executor. Every completion is posted back through execute on
 * class_310.method_1551(), so the static fields are only changed from there. A terminal denial
 * from any flow is parked in pendingDenial and made permanent by the next tick(). tick() must be
 * called repeatedly: it also drains the startup queue one module per call and polls the pending
 * link code.
 */
package dev.bellevo.loader.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.bellevo.hud.Toasts;
import dev.bellevo.loader.auth.AccessDeniedException;
import dev.bellevo.loader.auth.IntegritySession;
import dev.bellevo.loader.auth.ServerAccount;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;

import net.minecraft.class_128;
import net.minecraft.class_156;
import net.minecraft.class_310;

import org.slf4j.LoggerFactory;

/** Shared main-menu state: licence authorization, account linking and module requests. */
final class MenuState {
    /**
     * Every flow overwrites this with its latest outcome; the menu shows only the most recent
     * message.
     */
    static String status = "Deze build is nog niet beschikbaar.";
    static ServerAccount account;
    static IntegritySession admission;
    static boolean authorized;
    /**
     * Each entry is read as a JSON object with an "id" string; enable() also reads its "build"
     * string.
     */
    static JsonArray catalog = new JsonArray();
    /**
     * In-flight enable futures keyed by module id. The map's size caps parallel loads at 4 (see
     * canLoad and tick). A completion only counts while its own future is still mapped.
     */
    private static final Map<String, CompletableFuture<Void>> requests = new HashMap<>();
    /**
     * Entries waiting to be enabled after the first authorization, in load order; queuedStartup
     * mirrors their ids and must change together with this deque.
     */
    private static final ArrayDeque<JsonObject> startupQueue = new ArrayDeque<>();
    private static final Set<String> queuedStartup = new HashSet<>();
    /**
     * Non-null only while a link code is being polled; expires is compared against
     * System.currentTimeMillis().
     */
    static String code;
    private static long nextPoll;
    private static long expires;
    /**
     * Ensures only one authorize, link or poll call is outstanding; each completion clears it
     * before any other check.
     */
    private static boolean busy;
    /**
     * Set by denied() and consumed once by tick(), which moves its reason into rejectedReason;
     * that field is never cleared afterwards.
     */
    private static AccessDeniedException pendingDenial;
    private static AccessDeniedException.Reason rejectedReason;
    /**
     * Keeps the startup queue from being rebuilt on a later re-authorization.
     */
    private static boolean startupLoaded;

    /** The menu stays usable until an access denial has been recorded. */
    static boolean menuAllowed() {
        return pendingDenial == null && rejectedReason == null;
    }

    static AccessDeniedException.Reason rejectionReason() {
        return rejectedReason;
    }

    /** True while the module is queued for startup or requested from the module host. */
    static boolean requested(String id) {
        // Because && binds tighter than ||, this reads as queued OR (host present AND host reports
        // the id as requested).
        return queuedStartup.contains(id) || ModuleHost.active != null && ModuleHost.active.modules.isRequested(id);
    }

    /** Terminal denials stop the runtime and are handled on the next tick; others only update the status. */
    static void denied(AccessDeniedException denial) {
        // The runtime is stopped on every terminal denial, even one arriving after a denial is
        // already recorded; the next check only keeps the first recorded denial and its status.
        if (denial.terminal()) SecureRuntimeRestart.stopForAuthorization(denial);
        if (rejectedReason != null || pendingDenial != null) return;
        if (denial.terminal()) {
            authorized = false;
            pendingDenial = denial;
        } else if (denial.reason() == AccessDeniedException.Reason.LINK_REQUIRED) {
            // Unlike a terminal denial this leaves the menu usable, so the user can link and
            // authorize again.
            authorized = false;
            status = "Koppel je account op de website om de client te gebruiken.";
        } else status = "Toegang geweigerd. Controleer je account of probeer opnieuw.";
    }

    private static AccessDeniedException accessFailure(Throwable failure) {
        // Peels wrapper layers while a cause exists, e.g.
        // CompletionException(ExecutionException(AccessDeniedException)) yields the inner denial;
        // any other root yields null and callers treat it as a reachability failure.
        Throwable cause = failure;
        while ((cause instanceof CompletionException || cause instanceof ExecutionException) && cause.getCause() != null)
            cause = cause.getCause();
        return cause instanceof AccessDeniedException access ? access : null;
    }

    /** Performs slow integrity work off-thread and touches Minecraft state only on the client thread. */
    static void authorize() {
        // A no-op without both an account and an admission session, while another call is running,
        // or after a denial.
        if (account == null || admission == null || busy || !menuAllowed()) return;
        busy = true;
        status = "Je licentie en client worden gecontroleerd…";
        CompletableFuture.runAsync(() -> {
            // Checked failures are wrapped so whenComplete receives them; accessFailure unwraps
            // them again.
            try { admission.session(); } catch (Exception failure) { throw new CompletionException(failure); }
        }, account.worker).whenComplete((ignored, failure) -> class_310.method_1551().execute(() -> {
            busy = false;
            // A denial recorded while the check was running takes precedence, so its status is not
            // overwritten.
            if (!menuAllowed()) return;
            if (failure != null) {
                AccessDeniedException access = accessFailure(failure);
                if (access != null) denied(access);
                else status = "Licentiecontrole niet bereikbaar. Probeer opnieuw; modules blijven gesloten.";
                return;
            }
            authorized = true;
            status = "Licentie geldig. Je kunt je modules gebruiken.";
            if (!startupLoaded) {
                startupLoaded = true;
                ArrayList<JsonElement> ordered = new ArrayList<>(catalog.asList());
                List<String> priority = List.of(
                        "sound", "interface", "motion", "keybinds", "profile", "main_menu");
                // Listed ids sort by their position and all others get 6, e.g. "profile" (4) comes
                // before an unlisted id (6); the sort is stable, so unlisted entries keep catalog
                // order.
                ordered.sort(Comparator.comparingInt(element -> {
                    int index = priority.indexOf(element.getAsJsonObject().get("id").getAsString());
                    return index < 0 ? priority.size() : index;
                }));
                for (JsonElement value : ordered) {
                    JsonObject entry = value.getAsJsonObject();
                    // Only entries ModuleStateStore.enabled reports as on are queued; a false return
                    // from add skips duplicate ids.
                    if (ModuleStateStore.enabled(entry) && queuedStartup.add(entry.get("id").getAsString())) startupQueue.addLast(entry);
                }
            }
        }));
    }

    /** Starts an account link. Module access remains closed until the session has been explicitly authorized. */
    static void link() {
        if (account == null || busy || !menuAllowed()) return;
        // tick() closes the account on a rejection, so a shut-down worker cannot be reused here.
        if (account.worker.isShutdown()) {
            status = "Herstart de client om opnieuw te verbinden.";
            return;
        }
        busy = true;
        status = "Accountkoppeling voorbereiden…";
        CompletableFuture.supplyAsync(() -> {
            try { return account.call("POST", "/api/client/link", account.machine()); }
            catch (Exception ex) { throw new CompletionException(ex); }
        }, account.worker).whenComplete((reply, failure) -> class_310.method_1551().execute(() -> {
            busy = false;
            if (!menuAllowed()) return;
            if (failure != null) { status = "Koppelen is niet gelukt. Probeer het opnieuw."; return; }
            code = reply.get("code").getAsString();
            expires = reply.get("expiresAt").getAsLong();
            // Zero makes the next tick poll at once.
            nextPoll = 0L;
            // Accepts two groups of four from A–Z and 2–9, e.g. "AB2C-9XYZ"; anything else is
            // dropped before it reaches the status or the link URL.
            if (!code.matches("[A-Z2-9]{4}-[A-Z2-9]{4}")) { code = null; status = "Koppelen is niet gelukt."; return; }
            status = "Bevestig code " + code + " op de website.";
            class_156.method_668().method_670(account.origin.resolve("/link/?code=" + code).toString());
        }));
    }

    static void tick() {
        // Runs once per denial: after rejectedReason is set, denied() returns early and this
        // condition stays false.
        if (pendingDenial != null && rejectedReason == null) {
            AccessDeniedException denial = pendingDenial;
            pendingDenial = null;
            rejectedReason = denial.reason();
            authorized = false;
            code = null;
            requests.clear();
            startupQueue.clear();
            queuedStartup.clear();
            // Close failures are swallowed so the account is still closed and the crash report
            // still raised.
            if (ModuleHost.active != null) try { ModuleHost.active.close(); } catch (Exception ignored) {}
            if (account != null) account.close();
            String message = switch (denial.reason()) {
                case LICENCE_REQUIRED -> "Geen geldige licentie. Open je account op account.example.";
                case DEVICE_CHANGED -> "Dit apparaat is niet meer gekoppeld. Koppel het opnieuw op de website.";
                case RELEASE_REJECTED -> "Deze clientversie is niet goedgekeurd. Download de actuele loader.";
                case SECURITY_HOLD -> "Toegang tijdelijk geblokkeerd. Neem contact op via de website.";
                default -> "Clientcontrole geweigerd. Herstel de originele loader en herstart.";
            };
            status = message;
            // The report wraps a LoaderStartupFailure carrying the reason and is handed to
            // method_1494.
            class_128 report = class_128.method_560(new LoaderStartupFailure(rejectedReason), "Bellevo loader authorization");
            class_310.method_1551().method_1494(report);
            LoggerFactory.getLogger("BellevoLoader").error("BELLEVO STARTUP ABORTED: {}; module host detached; fatal crash requested", rejectedReason);
        }
        // After a rejection, tick neither loads modules nor polls.
        if (rejectedReason != null) return;
        // One startup entry per tick, only while authorized, method_18506() is null, the module
        // host exists and fewer than 4 loads are in flight.
        if (authorized && class_310.method_1551().method_18506() == null && ModuleHost.active != null && requests.size() < 4 && !startupQueue.isEmpty()) {
            JsonObject entry = startupQueue.removeFirst();
            String id = entry.get("id").getAsString();
            queuedStartup.remove(id);
            // Skipped when the module was already requested another way, e.g. enabled by the user
            // in the meantime.
            if (!ModuleHost.active.modules.isRequested(id)) enable(entry);
        }
        if (code == null || busy || System.currentTimeMillis() < nextPoll) return;
        // An expired code is dropped here before any request is sent.
        if (System.currentTimeMillis() >= expires) { code = null; status = "De koppelcode is verlopen."; return; }
        // The captured code lets the completion ignore a reply once the code has changed or been
        // cleared.
        String requested = code;
        busy = true;
        // Set when the request starts, so polls are at least 3 s apart: a request at 10 000 ms
        // allows the next at 13 000 ms, once busy is cleared.
        nextPoll = System.currentTimeMillis() + 3_000L;
        CompletableFuture.supplyAsync(() -> {
            try { return account.call("GET", "/api/client/link/" + requested, null); }
            catch (Exception ex) { throw new CompletionException(ex); }
        }, account.worker).whenComplete((reply, failure) -> class_310.method_1551().execute(() -> {
            busy = false;
            if (!menuAllowed() || !requested.equals(code)) return;
            if (failure != null) { status = "Verbinding onderbroken. We proberen het opnieuw."; return; }
            // busy is already false here, so authorize() is not blocked; any state other than
            // these two keeps the code and polling continues.
            if ("linked".equals(reply.get("state").getAsString())) { code = null; authorize(); }
            else if ("cancelled".equals(reply.get("state").getAsString())) { code = null; status = "Accountkoppeling geannuleerd."; }
        }));
    }

    static void toggle(JsonObject entry) {
        if (ModuleHost.active == null || !menuAllowed()) return;
        // While unauthorized, a click starts authorization instead of toggling.
        if (!authorized) { authorize(); return; }
        if (!ModuleStateStore.toggleable(entry)) return;
        String id = entry.get("id").getAsString();
        // A module still waiting in the startup queue is only dequeued; the host was never asked
        // for it, so nothing is disabled and no toast is shown.
        if (queuedStartup.remove(id)) {
            startupQueue.removeIf(queued -> queued.get("id").getAsString().equals(id));
            status = "Module uitgezet.";
            remember(entry, false);
        } else if (ModuleHost.active.modules.isRequested(id)) {
            // Dropping the future first turns its later completion in enable() into a no-op, so it
            // cannot report success after the disable.
            requests.remove(id);
            // A failing module cleanup stops the host like any module callback.
            try { ModuleHost.active.modules.disable(id); }
            catch (RuntimeException | LinkageError failure) { ModuleHost.callbackFailed(failure); return; }
            status = "Module uitgezet.";
            remember(entry, false);
            notify(entry, false);
        } else {
            enable(entry);
            remember(entry, true);
        }
    }

    static void reconfigure(JsonObject entry) {
        ModuleHost hooks = ModuleHost.active;
        // Only re-sends enable, with freshly read settings, for a module the host already reports
        // as requested.
        if (!authorized || !menuAllowed() || hooks == null || !hooks.modules.isRequested(entry.get("id").getAsString())) return;
        enable(entry);
    }

    static boolean canLoad() { return requests.size() < 4; }

    private static void enable(JsonObject entry) {
        String id = entry.get("id").getAsString();
        Map<String, String> settings = ModuleSettingsStore.read(entry);
        status = "Module laden…";
        // The settings come from ModuleSettingsStore.read and are sent with the entry's id and build.
        CompletableFuture<Void> request = ModuleHost.active.modules.enable(id, entry.get("build").getAsString(), settings);
        // A newer request for the same id replaces the older future, whose completion then fails
        // remove(id, request) and is ignored.
        requests.put(id, request);
        request.whenComplete((ignored, failure) -> class_310.method_1551().execute(() -> {
            if (!requests.remove(id, request)) return;
            if (failure != null) {
                AccessDeniedException access = accessFailure(failure);
                if (access != null) denied(access);
                else status = "Laden is niet gelukt. Controleer je account en verbinding.";
            } else {
                status = "Module ingeschakeld.";
                notify(entry, true);
            }
        }));
    }

    /** Shows a toast about the change when the notifications module is active. */
    private static void notify(JsonObject entry, boolean enabled) {
        if (ModuleHost.active != null && ModuleHost.active.runtime.isActive("notifications"))
            Toasts.push(ModulesScreen.name(entry), enabled ? "Enabled" : "Disabled", "bell", enabled);
    }

    /** Persists the user's on/off choice for the module. */
    private static void remember(JsonObject entry, boolean enabled) {
        // A save failure keeps the change in effect and only reports it in the status.
        try { ModuleStateStore.enabled(entry, enabled); }
        catch (IOException failure) { status = "Module gewijzigd, maar je keuze kon niet worden opgeslagen."; }
    }
}
