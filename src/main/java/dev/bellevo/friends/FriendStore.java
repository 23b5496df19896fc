/*
 * Converts the friends list and the local user record to and from a versioned JSON document, and
 * manages the files behind them. read and write are pure string conversions. load wraps read with
 * missing-file and corrupt-file fallbacks, save replaces a file through a temporary sibling, and
 * token keeps a random identity key on disk. Fields left at their defaults are omitted on write
 * and rebuilt from the same defaults on read, so the two stay symmetric.
 */
package dev.bellevo.friends;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** Versioned storage schema. Serialisation only; see {@link Friends} for runtime state. */
public final class FriendStore {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
	/**
	 * Written on every save; read does not consult it.
	 */
	private static final int VERSION = 1;

	/** Username we claimed on the server and the account last reported for it; null when unknown. */
	public static final class LocalUser {
		public @Nullable String username;
		public @Nullable String reported;
	}

	public record FriendsFile(List<Friend> friends, LocalUser me) {}

	private FriendStore() {}

	public static FriendsFile read(String json) {
		List<Friend> friends = new ArrayList<>();
		LocalUser me = new LocalUser();
		// A root that is not a JSON object throws here, which load turns into the corrupt-file
		// path.
		JsonObject root = JsonParser.parseString(json).getAsJsonObject();
		if (root.get("friends") instanceof JsonArray list) {
			for (JsonElement element : list) {
				// Each entry is decoded on its own, so one malformed entry, including a non-object
				// element in its accounts, drops only that friend.
				try {
					Friend friend = friend(element.getAsJsonObject());
					if (friend != null) friends.add(friend);
				} catch (RuntimeException ignored) {
				}
			}
		}
		if (root.get("me") instanceof JsonObject mine) {
			me.username = string(mine, "username");
			me.reported = string(mine, "reported");
		}
		return new FriendsFile(friends, me);
	}

	private static @Nullable Friend friend(JsonObject json) {
		String name = string(json, "name");
		if (name == null) return null;
		Friend.Kind kind = "bellevo".equals(string(json, "kind")) ? Friend.Kind.BELLEVO : Friend.Kind.PLAYER;
		String id = string(json, "id");
		// An entry without an added time is stamped with the current time when it is read.
		long added = json.has("added") ? json.get("added").getAsLong() : System.currentTimeMillis();
		Friend friend = new Friend(id == null ? newId() : id, kind, name, added);
		friend.uuid = uuid(string(json, "uuid"));
		if (json.get("accounts") instanceof JsonArray accounts) {
			for (JsonElement element : accounts) {
				JsonObject account = element.getAsJsonObject();
				UUID uuid = uuid(string(account, "uuid"));
				String accountName = string(account, "name");
				if (uuid != null && accountName != null) friend.accounts.add(new Friend.Account(uuid, accountName));
			}
		}
		// Only UNKNOWN is stored, so FAILED and PENDING both reload as PENDING for a player
		// without a uuid, and any stored uuid means FOUND. gone is read only for Bellevo contacts.
		if (kind == Friend.Kind.PLAYER) {
			friend.lookup = friend.uuid != null ? Friend.Lookup.FOUND
				: json.has("unknown") && json.get("unknown").getAsBoolean() ? Friend.Lookup.UNKNOWN : Friend.Lookup.PENDING;
		} else {
			friend.lookup = Friend.Lookup.FOUND;
			friend.gone = json.has("gone") && json.get("gone").getAsBoolean();
		}
		friend.seen = json.has("seen") ? json.get("seen").getAsLong() : 0;
		friend.place = string(json, "place");
		return friend;
	}

	public static String write(List<Friend> friends, LocalUser me) {
		JsonObject root = new JsonObject();
		root.addProperty("version", VERSION);
		JsonArray list = new JsonArray();
		for (Friend friend : friends) list.add(json(friend));
		root.add("friends", list);
		JsonObject mine = new JsonObject();
		if (me.username != null) mine.addProperty("username", me.username);
		if (me.reported != null) mine.addProperty("reported", me.reported);
		root.add("me", mine);
		return GSON.toJson(root);
	}

	private static JsonObject json(Friend friend) {
		JsonObject json = new JsonObject();
		json.addProperty("id", friend.id);
		json.addProperty("kind", friend.kind == Friend.Kind.BELLEVO ? "bellevo" : "player");
		json.addProperty("name", friend.name);
		if (friend.uuid != null) json.addProperty("uuid", friend.uuid.toString());
		// accounts is written only when non-empty; read treats a missing array as no accounts.
		if (!friend.accounts.isEmpty()) {
			JsonArray accounts = new JsonArray();
			for (Friend.Account account : friend.accounts) {
				JsonObject entry = new JsonObject();
				entry.addProperty("uuid", account.uuid().toString());
				entry.addProperty("name", account.name());
				accounts.add(entry);
			}
			json.add("accounts", accounts);
		}
		if (friend.lookup == Friend.Lookup.UNKNOWN) json.addProperty("unknown", true);
		if (friend.gone) json.addProperty("gone", true);
		json.addProperty("added", friend.added);
		// seen is omitted at zero, matching read's default of 0.
		if (friend.seen > 0) json.addProperty("seen", friend.seen);
		if (friend.place != null) json.addProperty("place", friend.place);
		return json;
	}

	/**
	 * Read the file. A missing file is empty; a corrupt one is copied to
	 * <code>friends.unreadable.json</code> and read as empty.
	 */
	public static FriendsFile load(Path file) {
		// Both fallbacks return fresh mutable lists, just as read does.
		if (!Files.isRegularFile(file)) return new FriendsFile(new ArrayList<>(), new LocalUser());
		try {
			return read(Files.readString(file, StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			try {
				// Keeps a copy of the unreadable content beside the file, replacing any earlier
				// copy. The original stays in place until the next save overwrites it, and a
				// failed copy is ignored.
				Files.copy(file, file.resolveSibling("friends.unreadable.json"), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException ignored) {
			}
			return new FriendsFile(new ArrayList<>(), new LocalUser());
		}
	}

	/** Writes a temp file, then renames it over the target, atomically where supported. */
	public static void save(Path file, String text) throws IOException {
		Files.createDirectories(file.getParent());
		// The temp name is the target's file name plus .tmp in the same directory, so the move
		// never leaves that directory.
		Path temp = file.resolveSibling(file.getFileName() + ".tmp");
		Files.writeString(temp, text, StandardCharsets.UTF_8);
		try {
			// If writing succeeds but the move never happens, only the .tmp file is left, and the
			// next save overwrites it.
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** Load the local client identity key, creating it on first use. */
	public static String token(Path file) throws IOException {
		if (Files.isRegularFile(file)) {
			String stored = Files.readString(file, StandardCharsets.US_ASCII).strip();
			// Only 32 to 128 word characters or hyphens are accepted; any other content is
			// replaced with a newly generated key.
			if (stored.matches("[\\w-]{32,128}")) return stored;
		}
		byte[] bytes = new byte[32];
		new SecureRandom().nextBytes(bytes);
		// 32 random bytes encode to 43 URL-safe characters without padding, which passes the check
		// above on the next read.
		String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
		save(file, token);
		return token;
	}

	static String newId() {
		byte[] bytes = new byte[6];
		new SecureRandom().nextBytes(bytes);
		// 6 bytes encode to exactly 8 URL-safe characters.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	private static @Nullable String string(JsonObject json, String key) {
		JsonElement value = json.get(key);
		// Returns null for an absent key, a JSON null, an array or an object; numbers and booleans
		// come back as their text.
		return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
	}

	private static @Nullable UUID uuid(@Nullable String text) {
		if (text == null) return null;
		try {
			// Malformed text yields null instead of failing the whole entry.
			return UUID.fromString(text);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
