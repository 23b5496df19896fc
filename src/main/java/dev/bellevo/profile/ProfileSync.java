/*
 * Keeps the backend's copy of the profile in step with the sync switch: a check runs every 20th
 * end-of-tick callback and either uploads the profile with a PUT or withdraws it with a DELETE.
 * All state lives in static fields that change only on the client thread, because each request's
 * completion is passed back through mc.execute. busy allows at most one request in flight, and
 * nextAt holds the next attempt. When the switch flips, nextAt resets so the change takes effect
 * at once. init must run once to hook both the tick and the stopping callbacks; stopping makes one
 * blocking upload as the game closes.
 */
package dev.bellevo.profile;

import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import dev.bellevo.account.AccountLink;
import dev.bellevo.account.UploadPolicy;
import dev.bellevo.config.ConfigServer;
import dev.bellevo.friends.Friends;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Modules;
import dev.bellevo.photo.ProfilePhoto;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

/**
 * Keeps the public profile page current: while profile sync is on, the profile is uploaded to the
 * backend every {@link #EVERY} milliseconds; once sync is off, the page is withdrawn.
 */
public final class ProfileSync {

    /**
     * Three minutes (180,000 ms) between scheduled uploads while they keep succeeding.
     */
    private static final long EVERY = 3 * 60_000L;
    /**
     * One-minute wait after a failed upload that is still wanted, or after a DELETE has been sent.
     */
    private static final long BACK_OFF = 60_000L;

    /**
     * Wall-clock milliseconds of the next allowed attempt; 0 means due at the next check.
     */
    private static long nextAt;
    /**
     * When the last upload started, not when it finished; tick and stopping both use it for their
     * 15-second guards.
     */
    private static long lastUpload;
    private static boolean busy;
    /**
     * Last seen value of the sync switch, kept to detect when it flips.
     */
    private static boolean wanted;
    /**
     * Whether field_1687 was non-null at the previous check.
     */
    private static boolean inWorld;
    private static int ticks;

    private ProfileSync() {}

    /**
     * Each registration adds a callback, so calling this twice would advance ticks twice per tick
     * and double the check rate.
     */
    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(ProfileSync::tick);
        ClientLifecycleEvents.CLIENT_STOPPING.register(ProfileSync::stopping);
    }

    /** Brings the next upload forward to within five seconds. */
    static void soon() {
        // min means this can only bring an attempt forward: a nextAt of 0 stays 0, and one due in
        // 170 seconds becomes due in 5.
        nextAt = Math.min(nextAt, System.currentTimeMillis() + 5_000L);
    }

    private static void tick(class_310 mc) {
        // Checks run once per 20 callbacks, which keeps the switch read and clock read off every
        // tick.
        if (++ticks % 20 != 0) return;
        long now = System.currentTimeMillis();

        boolean on = Modules.PROFILE.sync.enabled();
        // On a flip, nextAt drops to 0 so an enable uploads, or a disable withdraws, at the next
        // check instead of waiting out the old schedule.
        if (wanted != on) {
            wanted = on;
            nextAt = 0L;
        }
        // Leaving a world triggers an early upload.
        if (inWorld && mc.field_1687 == null && now - lastUpload >= 15_000L) soon();
        // Updated after the leave check so that check compares the previous state with the current
        // one; it also runs while busy, so a world change is never missed.
        inWorld = mc.field_1687 != null;

        if (busy) return;

        if (!on) {
            // Withdraws only when the page is marked as shown and any back-off has passed; forget
            // pushes nextAt a minute ahead, so a failed DELETE is retried then.
            if (AccountLink.profileShown() && now >= nextAt) forget(mc, now);
            return;
        }
        if (!AccountLink.linked() || !UploadPolicy.allows() || !Profiles.available()) return;
        if (Profiles.demo()) return;
        if (now < nextAt) return;
        send(mc, now);
    }

    /** Runs on the ticker; the upload itself completes asynchronously. */
    private static void send(class_310 mc, long now) {
        // With no token the schedule is left alone, so the next check 20 callbacks later tries
        // again.
        String token = token();
        if (token == null) return;
        busy = true;
        // Set before the request so a success keeps the three-minute slot; a failure replaces it
        // with the back-off.
        nextAt = now + EVERY;
        lastUpload = now;
        upload(token).whenComplete((json, error) -> mc.execute(() -> {
            busy = false;
            if (error == null) {
                AccountLink.profileShown(true);
            } else {
                // If sync was turned off meanwhile, tick has already set nextAt to 0, so leaving
                // it untouched lets the withdrawal go out at the next check.
                if (wanted) nextAt = System.currentTimeMillis() + BACK_OFF;
                // The sweep retries on its own, so this is not logged as an error.
                VisualManager.LOGGER.info("Profile: not shown on the website yet ({})",
                        String.valueOf(ConfigServer.refusal(error)));
            }
        }));
    }

    /**
     * Sends the saved profile, without its "journey" and "live" entries, together with the
     * machine details and, when enabled, the website portrait.
     */
    private static CompletableFuture<JsonObject> upload(String token) {
        JsonObject profile = Profiles.data().save();
        // Both entries are stripped from the object that is sent.
        profile.remove("journey");
        profile.remove("live");
        // With portraits off, the completed "" becomes JSON null, which clears the portrait; a
        // null result leaves the key out entirely.
        CompletableFuture<String> portrait = Modules.PROFILE.photoPortrait()
                ? ProfilePhoto.websitePortrait()
                : CompletableFuture.completedFuture("");
        // The machine details are fetched on the common pool alongside the portrait; the profile
        // is nested under "profile" in the object they return.
        return portrait.thenCombine(CompletableFuture.supplyAsync(AccountLink::machine), (photo, body) -> {
            if (photo != null) {
                // An empty portrait is sent as JSON null.
                if (photo.isEmpty()) profile.add("portrait", JsonNull.INSTANCE);
                else profile.addProperty("portrait", photo);
            }
            body.add("profile", profile);
            return body;
        }).thenCompose(body -> ConfigServer.call("PUT", "/api/client/profile", body, token));
    }

    /**
     * Last upload as the game closes, waiting at most two seconds; a failed final upload
     * is retried on the next start.
     */
    private static void stopping(class_310 mc) {
        // Same gates as tick, but the switch is read directly because wanted may be stale at
        // shutdown.
        if (busy || !Modules.PROFILE.sync.enabled()
            || !AccountLink.linked() || !UploadPolicy.allows() || !Profiles.available())
            return;
        if (Profiles.demo()) return;
        // Skipped if an upload started within the last 15 seconds.
        if (System.currentTimeMillis() - lastUpload < 15_000L) return;
        String token = token();
        if (token == null) return;
        try {
            // Blocks the stopping callback for at most two seconds; the page is marked shown only
            // when the PUT succeeds.
            upload(token).get(2, TimeUnit.SECONDS);
            AccountLink.profileShown(true);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get cleared.
            Thread.currentThread().interrupt();
        } catch (TimeoutException | ExecutionException e) {
            VisualManager.LOGGER.debug("Profile: final update deferred until next start");
        }
    }

    /**
     * On success the page is marked withdrawn and nextAt goes back to 0; on failure nextAt stays
     * one minute ahead, so tick retries then.
     */
    private static void forget(class_310 mc, long now) {
        String token = token();
        if (token == null) return;
        busy = true;
        nextAt = now + BACK_OFF;
        ConfigServer.call("DELETE", "/api/client/profile", null, token)
            .whenComplete((json, error) -> mc.execute(() -> {
                busy = false;
                if (error == null) {
                    AccountLink.profileShown(false);
                    nextAt = 0L;
                }
            }));
    }

    /**
     * An IOException becomes null, and every caller treats null as "skip this attempt".
     */
    private static String token() {
        try {
            return Friends.secret();
        } catch (IOException e) {
            return null;
        }
    }
}
