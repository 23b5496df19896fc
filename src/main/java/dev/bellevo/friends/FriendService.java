/*
 * Talks to the friends endpoints of the config server and folds replies back into local state.
 * Interactive calls go through signed, which attaches the identity token and turns transport
 * failures into a LookupResult. failed both maps refusals and arms the shared offline back-off
 * that offline and tick honour. tick runs from the client loop with at most one request at a time,
 * guarded by busy: it first reports the local account, and otherwise refreshes a stale Bellevo
 * contact.
 */
package dev.bellevo.friends;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import dev.bellevo.config.ConfigServer;
import dev.bellevo.loader.fabric.visual.VisualManager;

import net.minecraft.class_310;
import net.minecraft.class_320;

import org.jspecify.annotations.Nullable;

/**
 * The Bellevo friends service as the client reaches it.
 *
 * <p>Every call is signed with the local identity token and its result is
 * turned into a {@link Status} here, so the rest of the feature works in local
 * terms. Reachability is remembered once for the whole service.</p>
 */
public final class FriendService {
	/** Minimum gap between refreshes of one Bellevo contact's accounts. */
	private static final long REFRESH = 10 * 60_000L;

	/** How long a dead host suppresses background traffic. */
	private static final long RETRY = 2 * 60_000L;

	/** Outcome of a single request, already in the user's terms. */
	public enum Status { OK, TAKEN, INVALID, NOT_FOUND, LIMITED, LOCKED, OFFLINE }

	/** @param username the username named in a successful reply */
	public record LookupResult(Status status, @Nullable String username, List<Friend.Account> accounts) {
		static LookupResult of(Status status) {
			return new LookupResult(status, null, List.of());
		}
	}

	/**
	 * Last refresh time per Bellevo contact id. A contact missing from the map counts as refreshed
	 * at 0 and is due at once.
	 */
	private static final Map<String, Long> refreshedAt = new HashMap<>();
	private static long offlineUntil;
	/** When our account was last reported; reports are at least RETRY apart. */
	private static long reportedAt = -RETRY;
	/**
	 * Set when tick starts a request and cleared inside the completion it hands to client.execute;
	 * interactive calls neither check nor set it.
	 */
	private static boolean busy;

	private FriendService() {
	}

	public static boolean offline() {
		return System.currentTimeMillis() < offlineUntil;
	}

	// --- interactive calls -------------------------------------------------------

	public static CompletableFuture<LookupResult> lookup(String username) {
		return signed("GET", "/api/friends/users/" + username, null);
	}

	public static CompletableFuture<LookupResult> claim(String username) {
		JsonObject body = new JsonObject();
		body.addProperty("username", username);
		body.add("account", account(class_310.method_1551().method_1548()));
		return signed("PUT", "/api/friends/me", body).thenApply(result -> {
			if (result.status() == Status.OK && result.username() != null) {
				FriendStore.LocalUser me = Friends.me();
				me.username = result.username();
				// Recording the reported string here means tick sees no change and skips an
				// immediate account report.
				me.reported = reported(class_310.method_1551().method_1548());
				Friends.meChanged();
			}
			return result;
		});
	}

	public static CompletableFuture<LookupResult> release() {
		return signed("DELETE", "/api/friends/me", null).thenApply(result -> {
			// NOT_FOUND means no username is held, so it is treated as a successful release and
			// reported as OK.
			if (result.status() == Status.OK || result.status() == Status.NOT_FOUND) {
				FriendStore.LocalUser me = Friends.me();
				me.username = null;
				me.reported = null;
				Friends.meChanged();
				return LookupResult.of(Status.OK);
			}
			return result;
		});
	}

	// --- requests ------------------------------------------------------------------

	/** Sends a signed request; failures come back as a result, not as an exception. */
	private static CompletableFuture<LookupResult> signed(String method, String path, @Nullable JsonObject body) {
		String token;
		try {
			// Without a readable or writable key, no request is made and the result is OFFLINE,
			// without arming the back-off.
			token = Friends.token();
		} catch (IOException e) {
			VisualManager.LOGGER.warn("Friends: no identity key: {}", e.getMessage());
			return CompletableFuture.completedFuture(LookupResult.of(Status.OFFLINE));
		}
		// Any reply that arrives clears the back-off before its body is read.
		return ConfigServer.call(method, path, body, token).handle((json, error) -> {
			if (error != null) return failed(error);
			reached();
			return answer(json);
		});
	}

	/** Reads a successful reply: the username and the valid linked accounts. */
	private static LookupResult answer(JsonObject json) {
		// username is null when absent or JSON null; a successful reply is always OK whatever its
		// body holds.
		String username = json.has("username") && !json.get("username").isJsonNull() ? json.get("username").getAsString() : null;
		List<Friend.Account> accounts = new ArrayList<>();
		if (json.get("accounts") instanceof JsonArray list) {
			for (JsonElement element : list) {
				JsonObject account = element.getAsJsonObject();
				UUID uuid = UuidUtil.parse(account.get("uuid").getAsString());
				String name = account.get("name").getAsString();
				if (uuid != null && NameRules.minecraft(name)) {
					accounts.add(new Friend.Account(uuid, name));
				}
			}
		}
		return new LookupResult(Status.OK, username, accounts);
	}

	/** Maps a failed request to a Status; an unreachable host also starts the offline back-off. */
	private static LookupResult failed(Throwable error) {
		if (ConfigServer.unreachable(error)) {
			String code = ConfigServer.refusal(error);
			// A slow_down refusal here is reported as LIMITED without starting the back-off; any
			// other error on this path sets offlineUntil 120,000 ms ahead.
			if ("slow_down".equals(code)) return LookupResult.of(Status.LIMITED);
			offlineUntil = System.currentTimeMillis() + RETRY;
			return LookupResult.of(Status.OFFLINE);
		}
		String code = ConfigServer.refusal(error);
		return LookupResult.of(switch (code == null ? "" : code) {
			case "link_required", "no_token" -> Status.LOCKED;
			case "username_taken" -> Status.TAKEN;
			case "not_found", "no_username" -> Status.NOT_FOUND;
			default -> Status.INVALID;
		});
	}

	private static void reached() {
		offlineUntil = 0;
	}

	// --- background reconciliation -------------------------------------------------

	/**
	 * One background step from the client tick: a single request, never more, and
	 * at most one in flight. Our own account is reported when it changes; Bellevo
	 * contacts are refreshed one at a time, the first stale one in list order. A
	 * dead host backs off for {@link #RETRY} instead of retrying every tick.
	 */
	static void tick(class_310 client, long now) {
		if (busy || now < offlineUntil) return;

		FriendStore.LocalUser me = Friends.me();
		class_320 user = client.method_1548();
		// Reports only while a username is claimed, the session's uuid:name differs from the last
		// value the server accepted, and more than RETRY has passed since the last attempt.
		// reportedAt starts at -RETRY so the first check passes.
		if (me.username != null && !reported(user).equals(me.reported) && now - reportedAt > RETRY) {
			// Stamped before sending, so a failed report also waits two minutes before the next
			// try.
			reportedAt = now;
			busy = true;
			String token;
			try {
				token = Friends.token();
			} catch (IOException e) {
				busy = false;
				return;
			}
			// Captured now so that a session change during the request is not recorded as already
			// reported.
			String told = reported(user);
			ConfigServer.call("POST", "/api/friends/me/account", account(user), token)
					.whenComplete((json, error) -> client.execute(() -> {
						busy = false;
						if (error == null) {
							reached();
							me.reported = told;
							Friends.meChanged();
						} else if (ConfigServer.unreachable(error)) {
							offlineUntil = System.currentTimeMillis() + RETRY;
						} else if ("no_username".equals(ConfigServer.refusal(error))) {
							me.username = null;
							me.reported = null;
							Friends.meChanged();
						}
					}));
			return;
		}

		for (Friend friend : Friends.list()) {
			// Picks the first Bellevo contact in list order whose last refresh is at least REFRESH
			// old. The stamp is set before the request, so a slow or failed lookup is not repeated
			// on the next tick.
			if (friend.kind == Friend.Kind.BELLEVO && now - refreshedAt.getOrDefault(friend.id, 0L) >= REFRESH) {
				refreshedAt.put(friend.id, now);
				busy = true;
				String asked = friend.name;
				lookup(asked).whenComplete((result, error) -> client.execute(() -> {
					busy = false;
					// A null result, or a rename since the request, discards the reply, so
					// accounts fetched for the old name never attach to the new one. Statuses
					// other than OK and NOT_FOUND change nothing.
					if (result == null || !friend.name.equals(asked)) return;
					if (result.status() == Status.OK) {
						Friends.accounts(friend, result.accounts());
					} else if (result.status() == Status.NOT_FOUND) {
						Friends.gone(friend);
					}
				}));
				return;
			}
		}
	}

	/** Bring the next background check forward. */
	public static void refreshSoon() {
		long expired = System.currentTimeMillis() - REFRESH;
		// Caps each stamp at now - REFRESH + 3000 ms, so every known contact falls due within
		// about three seconds. For example, a stamp one minute old becomes now - 597,000 and is
		// due 3 s later.
		refreshedAt.replaceAll((id, at) -> Math.min(at, expired + 3_000));
	}

	// --- helpers ---------------------------------------------------------------------

	private static JsonObject account(class_320 user) {
		JsonObject account = new JsonObject();
		account.addProperty("uuid", user.method_44717().toString());
		account.addProperty("name", user.method_1676());
		return account;
	}

	/** uuid + name, so a rename is still reported as a change. */
	private static String reported(class_320 user) {
		return user.method_44717() + ":" + user.method_1676();
	}

}
