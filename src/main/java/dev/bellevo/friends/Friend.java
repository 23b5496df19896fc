/*
 * Holds one contact. A PLAYER is a Minecraft account named by name and identified by uuid, while a
 * BELLEVO contact names a Bellevo username and carries its linked Minecraft accounts. Name, uuid,
 * accounts and status fields are mutable only within the package, and the public accessors are
 * read-only views. The minecraft helpers pick the single account that face lookups use.
 */
package dev.bellevo.friends;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.jspecify.annotations.Nullable;

/** One contact in the friends list. */
public final class Friend {
	public enum Kind { PLAYER, BELLEVO }

	/** Resolution state for player contacts; a BELLEVO contact is always FOUND. */
	public enum Lookup { PENDING, FOUND, UNKNOWN, FAILED }

	public record Account(UUID uuid, String name) {
	}

	public final String id;
	public final Kind kind;
	public final long added;
	String name;
	@Nullable UUID uuid;
	final List<Account> accounts = new ArrayList<>();
	Lookup lookup = Lookup.PENDING;
	boolean gone;
	long seen;
	@Nullable String place;

	Friend(String id, Kind kind, String name, long added) {
		this.id = id;
		this.kind = kind;
		this.name = name;
		this.added = added;
	}

	public String name() {
		return this.name;
	}

	/** Name shown in the list; a Bellevo username carries its @ prefix. */
	public String label() {
		return this.kind == Kind.BELLEVO ? "@" + this.name : this.name;
	}

	/** Profile identity of the contact, or null when not known. */
	public @Nullable UUID uuid() {
		return this.uuid;
	}

	public List<Account> accounts() {
		// Returns an unmodifiable copy, so callers cannot change the contact's accounts through
		// it.
		return List.copyOf(this.accounts);
	}

	public Lookup lookup() {
		return this.lookup;
	}

	public boolean gone() {
		return this.gone;
	}

	public long seen() {
		return this.seen;
	}

	public @Nullable String place() {
		return this.place;
	}

	/** The account id of this contact matching a Minecraft name, or null. */
	@Nullable UUID accountOf(String minecraftName) {
		if (this.kind == Kind.PLAYER) {
			// For a player the name must match case-insensitively, and the result can still be
			// null while the uuid is unresolved.
			return this.name.equalsIgnoreCase(minecraftName) ? this.uuid : null;
		}
		for (Account account : this.accounts) {
			if (account.name().equalsIgnoreCase(minecraftName)) return account.uuid();
		}
		return null;
	}

	/** The Minecraft account to watch online: a player contact itself, or the first mapping. */
	public @Nullable String minecraftName() {
		if (this.kind == Kind.PLAYER) return this.name;
		// With several linked accounts, only the first in stored order is used.
		return this.accounts.isEmpty() ? null : this.accounts.getFirst().name();
	}

	public @Nullable UUID minecraftId() {
		if (this.kind == Kind.PLAYER) return this.uuid;
		return this.accounts.isEmpty() ? null : this.accounts.getFirst().uuid();
	}

	/** Case-insensitive key for a name. */
	static String key(String name) {
		// Locale.ROOT keeps the key independent of the default locale.
		return name.toLowerCase(Locale.ROOT);
	}

	@Override
	public String toString() {
		return label() + (this.uuid != null ? " (" + this.uuid + ")" : "");
	}
}
