/*
 * Keeps the player's saved configs in memory, loads them from ConfigLibrary on first use once
 * modules exist, and writes the whole library back through persist after each change. Configs can
 * be switched to, captured from live settings through ConfigCodec, duplicated, deleted and
 * restored; records such as Undo, Created and Removed carry what an action replaced so it can be
 * taken back. Up to five configs hold share slots, and leaving a slot queues the config's online
 * code for unpublishing after a short undo window, which callers drain with nextUnpublish,
 * unpublishDue and unpublished. Configs also travel as deflated Base64 share strings or JSON
 * files, handled by encode, decode, export and importFiles.
 */
package dev.bellevo.config;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Modules;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

/** The local config library and its shared slots. */
public final class ConfigStore {
    /**
     * Caps SHARED; load, share and restore all refuse to go past it, so a sixth config is never
     * given a slot.
     */
    public static final int SHARE_SLOTS = 5;

    /**
     * Prefix that marks a share string; encode always prepends it, and decode checks for it before
     * treating the rest as URL-safe Base64 of deflated JSON.
     */
    static final String CODE = "bellevo-config:";
    /**
     * Names are cut to this length by clean, after control characters are removed.
     */
    private static final int MAX_NAME = 32;
    /**
     * decode cuts imported descriptions to this length.
     */
    private static final int MAX_DESCRIPTION = 140;
    /** An online share code, such as PRX-AB12-CD34. */
    static final Pattern ONLINE_CODE =
            Pattern.compile("(?i)^\\s*(PRX-[0-9A-Z]{4}-[0-9A-Z]{4})\\s*$");
    // How long an unshared config's code waits before it is unpublished.
    private static final long UNDO_MS = 7000L;

    /**
     * The library in display order; new, pasted, adopted and imported configs go to the front, and
     * duplicates go right after their source.
     */
    private static final List<Config> MINE = new ArrayList<>();
    /**
     * Configs holding share slots, in slot order; delete removes the slot along with the library
     * entry.
     */
    private static final List<Config> SHARED = new ArrayList<>();
    /** Online codes waiting to be unpublished; saved with the library. */
    private static final Map<String, Long> UNPUBLISH_AT = new HashMap<>();
    /**
     * Ordered queue of codes to unpublish; nextUnpublish walks it front to back, and a code with
     * no UNPUBLISH_AT entry counts as due at once.
     */
    private static final List<String> UNPUBLISH = new ArrayList<>();
    /** Codes confirmed unpublished. */
    private static final Set<String> GONE = new HashSet<>();
    /**
     * The config the live settings were last switched to or saved into; cleared when it is deleted
     * or when an undo points at one no longer in MINE.
     */
    private static @Nullable Config active;
    /**
     * Set once load has run; persist checks it, so an empty library is never written over the
     * saved one before loading.
     */
    private static boolean loaded;
    /**
     * When set, toClipboard and clipboard use dryClipboard instead of the game.
     */
    static boolean dry;
    private static String dryClipboard = "";
    /** Cached count of settings that differ from the active config. */
    private static int unsaved;
    /**
     * Time of the last diff in unsavedChanges; setting it to zero forces the next call to
     * recompute, since any current time is more than 400 ms past zero.
     */
    private static long changedCheckedAt;

    private ConfigStore() {}

    /**
     * Fills the library once from ConfigLibrary. Saved share ids are resolved against MINE, and
     * unknown ids, duplicates and any beyond SHARE_SLOTS are skipped; seven saved ids keep at most
     * the first five that resolve.
     */
    private static void load() {
        // Stay unloaded until the modules exist.
        if (loaded || Modules.all().isEmpty()) return;
        // Set before reading, so the load never repeats, even when the saved library is empty.
        loaded = true;
        ConfigLibrary.LibrarySnapshot saved = ConfigLibrary.load();
        MINE.addAll(saved.configs());
        for (String id : saved.shared()) {
            Config entry = find(id);
            if (entry == null || SHARED.contains(entry) || SHARED.size() >= SHARE_SLOTS) continue;
            SHARED.add(entry);
        }
        // A code without a share slot is queued for unpublishing.
        for (Config entry : MINE) {
            if (entry.code == null || SHARED.contains(entry)) continue;
            UNPUBLISH.add(entry.code);
            // The config forgets the code; only the queue still holds it.
            entry.code = null;
        }
        // Codes queued in an earlier session are appended after these, skipping duplicates, and
        // have no due time, so nextUnpublish treats them as ready.
        for (String code : saved.unpublish()) {
            if (!UNPUBLISH.contains(code)) UNPUBLISH.add(code);
        }
        // An active id that no longer matches a library entry leaves active null.
        active = find(saved.active());
        Photo.tidy(MINE);
        CommunityConfigs.kick();
    }

    /**
     * Linear lookup by id in MINE only; a null or unknown id gives null.
     */
    private static @Nullable Config find(@Nullable String id) {
        if (id == null) return null;
        for (Config entry : MINE) if (entry.id.equals(id)) return entry;
        return null;
    }

    /** Save the library; does nothing before it has loaded. */
    static void persist() {
        if (!loaded) return;
        // The library, the slot list, the active config and the unpublish queue are written
        // together on every call.
        ConfigLibrary.save(MINE, SHARED, active, UNPUBLISH);
    }

    /** The local player's name, used as the default author. */
    static String you() {
        // Display names are cut to 24 characters; a blank name or any runtime error from the
        // profile falls through to the session name.
        try {
            String name = Modules.PROFILE.displayName().strip();
            if (!name.isEmpty()) return name.length() > 24 ? name.substring(0, 24) : name;
        } catch (RuntimeException ignored) {
            // Falls back to the game's session name.
        }
        return class_310.method_1551().method_1548().method_1676();
    }

    /** See {@link ConfigCodec#liveModules()}. */
    static List<String> liveModules() {
        return ConfigCodec.liveModules();
    }

    /** Read-only view of the library. */
    public static List<Config> mine() {
        load();
        return Collections.unmodifiableList(MINE);
    }

    /** Read-only counterpart to {@link #mine}. */
    public static List<Config> shared() {
        load();
        return Collections.unmodifiableList(SHARED);
    }

    /**
     * Unlike mine and shared, this does not call load.
     */
    public static List<Config> community() {
        return CommunityConfigs.community();
    }

    /**
     * Neither this nor isActive calls load, so before the library has loaded they find nothing
     * shared or active.
     */
    public static boolean isShared(Config entry) { return SHARED.contains(entry); }

    /** The config in use. */
    public static @Nullable Config active() {
        load();
        return active;
    }

    public static boolean isActive(Config entry) { return active == entry; }

    /** Reset the drift cache so the next check diffs the live settings fresh. */
    public static void liveSaved() {
        changedCheckedAt = 0L;
    }

    /** Whether live settings differ from the active config's saved copy. */
    static boolean changedSinceSaved() { return unsavedChanges() > 0; }

    /** How many settings differ from the active config, recomputed at most every 400 ms. */
    static int unsavedChanges() {
        load();
        if (active == null) return 0;
        long now = System.currentTimeMillis();
        // The diff is cached: two calls 300 ms apart return the same count, while a call 500 ms
        // after the last diff captures and compares again.
        if (now - changedCheckedAt > 400L) {
            changedCheckedAt = now;
            unsaved = ConfigCodec.differences(active, ConfigCodec.capture());
        }
        return unsaved;
    }

    /** Fold live edits into the config and make it the active one. */
    static void update(Config entry) {
        load();
        take(entry, ConfigCodec.capture());
        active = entry;
        changedCheckedAt = 0L;
        changed(entry);
    }

    /** Snap live settings back to the active config's saved copy. */
    static @Nullable Undo revert() {
        load();
        // Returns the Undo from apply, so the revert itself can be taken back.
        return active == null ? null : apply(active);
    }

    /** Store a capture into an entry, notifying it only when the module list changed. */
    private static void take(Config entry, ConfigCodec.Snapshot now) {
        // Comparing first means modulesChanged fires only on a real change in the module list, not
        // on every save.
        if (!entry.modules.equals(now.modules())) {
            entry.modules.clear();
            entry.modules.addAll(now.modules());
            entry.modulesChanged();
        }
        // Settings are replaced wholesale by the capture, not merged.
        entry.settings = now.settings();
    }

    // A default name the library has not taken.

    static String newName() {
        // unique appends a number when the translated default is taken, e.g. My config 2.
        load();
        return unique(Translator.tr("My config"));
    }

    /** A freshly created config plus the undo that takes the creation back. */
    record Created(Config entry, Undo undo) {}

    /** Create a new config from the live settings, or a blank (all-defaults) config when {@code blank}. */
    static Created create(String name, boolean blank) {
        load();
        // The Undo is captured before blank resets the settings, so uncreate returns the settings
        // from before both the reset and the creation.
        Undo undo = new Undo(ConfigCodec.capture(), active);
        if (blank) ConfigCodec.blank();
        ConfigCodec.Snapshot now = ConfigCodec.capture();
        String clean = clean(name);
        // A name that cleans to empty gets the translated default; either way unique keeps it
        // distinct.
        Config entry = Config.create(unique(clean.isEmpty() ? Translator.tr("My config") : clean),
                you(), "", now.modules(), Config.ConfigSource.SAVED);
        entry.settings = now.settings();
        MINE.addFirst(entry);
        active = entry;
        changedCheckedAt = 0L;
        persist();
        return new Created(entry, undo);
    }

    /** A {@link Created} taken back — the entry leaves the library and the settings before it
     * are restored. */
    static void uncreate(Created created) {
        // The entry is dropped first, so undo can restore only the previously active config, and
        // only if that one is still in the library.
        MINE.remove(created.entry());
        undo(created.undo());
    }

    /** What an {@link #apply} replaced. */
    record Undo(ConfigCodec.Snapshot before, @Nullable Config active) {}

    /** Switch to a config; it becomes the active one. */
    static Undo apply(Config entry) {
        load();
        Undo undo = new Undo(ConfigCodec.capture(), active);
        // Live settings are overwritten from the entry's stored module list and settings; the
        // capture above is what undo puts back.
        ConfigCodec.apply(entry.modules, entry.settings);
        active = entry;
        changedCheckedAt = 0L;
        persist();
        return undo;
    }

    /** Take a switch back — the settings as they were, the config that was active. */
    static void undo(Undo undo) {
        ConfigCodec.apply(undo.before().modules(), undo.before().settings());
        // An Undo can outlive a deletion, so a previously active config that has since left MINE
        // is not revived; active becomes null instead.
        active = undo.active() != null && MINE.contains(undo.active()) ? undo.active() : null;
        changedCheckedAt = 0L;
        persist();
    }

    /**
     * Names that clean to empty or are unchanged are ignored, so no edit time is bumped and
     * nothing is saved for them.
     */
    static void rename(Config entry, String name) {
        String clean = clean(name);
        if (!clean.isEmpty() && !clean.equals(entry.name)) {
            entry.name = clean;
            changed(entry);
        }
    }

    /** Bump and persist after an edit. */
    static void changed(Config entry) {
        // The edit time is bumped before saving so the stored copy carries it.
        entry.edited = System.currentTimeMillis();
        persist();
        CommunityConfigs.kick();
    }

    /**
     * The copy gets a fresh id and the name plus " copy", numbered by unique when taken, e.g. Raid
     * copy 2. Settings are deep-copied so edits to one don't reach the other, and the copy is not
     * added to SHARED.
     */
    static Config duplicate(Config entry) {
        Config copy = new Config(UUID.randomUUID().toString(),
                unique(entry.name + " copy"), entry.author, entry.description, entry.modules,
                entry.tags, Config.ConfigSource.SAVED, System.currentTimeMillis(), entry.hue);
        copy.settings = entry.settings == null ? null : entry.settings.deepCopy();
        copy.photo = entry.photo;
        int at = MINE.indexOf(entry);
        // Inserted right after the source, or at the front when the source isn't in MINE and
        // indexOf gives -1.
        MINE.add(at < 0 ? 0 : at + 1, copy);
        persist();
        return copy;
    }

    /** A deleted config plus where it sat, so {@link #restore} can put it back. */
    record Removed(Config entry, int index, int slot, boolean wasActive) {}

    /**
     * Records the library position, the slot position (-1 when unshared) and the active state
     * before removing, so restore can put all three back; a freed slot goes through offline and
     * starts its undo window.
     */
    static Removed delete(Config entry) {
        Removed removed = new Removed(entry, MINE.indexOf(entry), SHARED.indexOf(entry),
                active == entry);
        MINE.remove(entry);
        if (SHARED.remove(entry)) offline(entry);
        if (active == entry) active = null;
        persist();
        return removed;
    }

    static void restore(Removed removed) {
        Config entry = removed.entry();
        // A config already back in the library is left alone, so restoring twice does nothing.
        if (MINE.contains(entry)) return;
        // The saved index is clamped to the current size, since other entries may have gone
        // meanwhile; index 7 in a list of 4 inserts at the end.
        MINE.add(Math.max(0, Math.min(MINE.size(), removed.index())), entry);
        // The slot comes back only if one is free; online within the undo window cancels the
        // pending unpublish and keeps the code.
        if (removed.slot() >= 0 && SHARED.size() < SHARE_SLOTS) {
            SHARED.add(Math.min(SHARED.size(), removed.slot()), entry);
            online(entry);
        }
        if (removed.wasActive()) active = entry;
        persist();
        CommunityConfigs.kick();
    }

    /** Attach a config to a share slot. */
    static boolean share(Config entry) {
        // Already shared counts as success; when all slots are full the call gives false and
        // changes nothing.
        if (SHARED.contains(entry)) return true;
        if (SHARED.size() >= SHARE_SLOTS) return false;
        SHARED.add(entry);
        online(entry);
        persist();
        CommunityConfigs.kick();
        return true;
    }

    /** Free a share slot. */
    static void unshare(Config entry) {
        // Only a config that actually held a slot is taken offline and saved.
        if (SHARED.remove(entry)) {
            offline(entry);
            persist();
            CommunityConfigs.kick();
        }
    }

    // Queue the code for unpublishing once the undo window has passed.
    private static void offline(Config entry) {
        // The due time is now plus UNDO_MS, so a code unshared at t=0 is not returned by
        // nextUnpublish before t=7000; a code already queued keeps its existing due time.
        if (entry.code != null && !UNPUBLISH.contains(entry.code)) {
            UNPUBLISH.add(entry.code);
            UNPUBLISH_AT.put(entry.code, System.currentTimeMillis() + UNDO_MS);
        }
    }

    // Re-sharing before the withdrawal fired cancels it and keeps the code.
    private static void online(Config entry) {
        // remove gives true only when the code was still queued; a code already unpublished falls
        // through to the GONE check below.
        if (entry.code != null && UNPUBLISH.remove(entry.code)) {
            UNPUBLISH_AT.remove(entry.code);
            return;
        }
        // A code confirmed gone is never reused.
        if (entry.code != null && GONE.contains(entry.code)) entry.code = null;
    }

    /** Queue a code for unpublishing without an undo window. */
    static void forget(String code) {
        // With no UNPUBLISH_AT entry the code is due at once; a code already queued is left alone
        // and nothing is saved.
        if (!UNPUBLISH.contains(code)) {
            UNPUBLISH.add(code);
            persist();
        }
    }

    /** The first queued code ready to be unpublished, or {@code null} — one still inside its
     * undo window waits. */
    static @Nullable String nextUnpublish() {
        long now = System.currentTimeMillis();
        // Codes come out in queue order, skipping any still in their window: with A due at
        // now+5000 and B with no due time, B is returned first.
        for (String code : UNPUBLISH) {
            if (UNPUBLISH_AT.getOrDefault(code, 0L) <= now) return code;
        }
        return null;
    }

    /** When the next queued code comes due, or {@link Long#MAX_VALUE} when none is queued. */
    static long unpublishDue() {
        // A queued code with no due time gives 0, meaning due now; an empty queue leaves
        // Long.MAX_VALUE.
        long due = Long.MAX_VALUE;
        for (String code : UNPUBLISH) {
            due = Math.min(due, UNPUBLISH_AT.getOrDefault(code, 0L));
        }
        return due;
    }

    /** A queued code has been unpublished — it is released from every unshared config. */
    static void unpublished(String code) {
        UNPUBLISH.remove(code);
        UNPUBLISH_AT.remove(code);
        // Adding the code to GONE makes online drop it instead of reusing it; unshared configs
        // carrying it lose it, while shared ones keep theirs.
        GONE.add(code);
        for (Config entry : MINE) {
            if (code.equals(entry.code) && !SHARED.contains(entry)) entry.code = null;
        }
        persist();
    }

    /** A shared config that is no longer online: drop its slot and its sync state. */
    static void lost(Config entry) {
        // Unlike unshare, the code is not queued: it is cleared outright together with the sync
        // time and photo marker.
        SHARED.remove(entry);
        entry.code = null;
        entry.synced = 0L;
        entry.syncedPhoto = null;
        persist();
    }

    // A local, unshared copy of an online config, remembering the code it came from.
    static Config adopt(Config online, Config.ConfigSource source) {
        load();
        // Fresh id and unique name; author, description, modules, tags and hue come from the
        // online config.
        Config copy = new Config(UUID.randomUUID().toString(), unique(online.name),
                online.author, online.description, online.modules, online.tags,
                source, System.currentTimeMillis(), online.hue);
        // Filter the settings the same way an import does.
        copy.settings = ConfigCodec.shareable(online.settings);
        // origin is what addedFrom checks, so a community code already taken into the library can
        // be recognised.
        copy.origin = online.code;
        MINE.addFirst(copy);
        persist();
        // The photo is copied through Photo only after the library is saved.
        if (online.photo != null) Photo.adopt(online, copy);
        return copy;
    }

    /** Whether a config from this community code is already in the library. */
    static boolean addedFrom(String code) {
        // code.equals copes with entries whose origin is null; the comparison is case-sensitive.
        for (Config entry : MINE) if (code.equals(entry.origin)) return true;
        return false;
    }

    /** Search: name, author, code, tags. Never the saved settings. */
    static boolean matches(Config entry, String query) {
        if (query.isBlank()) return true;
        // The query is trimmed and lower-cased once, and each field is checked as a
        // case-insensitive substring, so "pvp" finds a tag "PvP Main".
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (entry.name.toLowerCase(Locale.ROOT).contains(q)
                || entry.author.toLowerCase(Locale.ROOT).contains(q)) return true;
        if (entry.code != null && entry.code.toLowerCase(Locale.ROOT).contains(q)) return true;
        for (String tag : entry.tags) {
            if (tag.toLowerCase(Locale.ROOT).contains(q)) return true;
        }
        return false;
    }

    static void photo(Config entry, @Nullable String file) {
        // Objects.equals lets either side be null; setting the same file again saves nothing.
        if (!Objects.equals(entry.photo, file)) {
            entry.photo = file;
            changed(entry);
        }
    }

    static void copy(Config entry) {
        // Copies the share string, not the file export, so photo and tags stay behind.
        toClipboard(encode(entry));
    }

    static void toClipboard(String text) {
        // In dry mode the text stays in memory for clipboard to return; otherwise it goes to the
        // OS clipboard through class_310.
        if (dry) dryClipboard = text;
        else class_310.method_1551().field_1774.method_1455(text);
    }

    static String clipboard() {
        return dry ? dryClipboard : class_310.method_1551().field_1774.method_1460();
    }

    /**
     * A clipboard string as a config, or {@code null} when there is none. Nothing is added —
     * the caller does that. Accepts a share code or a JSON export, including the older v1 layout.
     */
    static @Nullable Config read(@Nullable String text) {
        load();
        // Pasted configs fall back to the translated "Imported config" name.
        return decode(text, Config.ConfigSource.PASTED, Translator.tr("Imported config"));
    }

    /** Add an already-read config to the front of the library under a unique name, and save. */
    static Config add(Config entry) {
        load();
        // An entry already in the library is returned untouched, so adding it twice neither
        // renames nor duplicates it.
        if (!MINE.contains(entry)) {
            entry.name = unique(entry.name);
            MINE.addFirst(entry);
            persist();
        }
        return entry;
    }

    /** Read a clipboard string and add it. {@code null} when it does not parse. */
    static @Nullable Config paste(String text) {
        Config entry = read(text);
        return entry == null ? null : add(entry);
    }

    /** The online code in a clipboard string, upper-cased, or {@code null} when it is not one. */
    static @Nullable String onlineCode(@Nullable String text) {
        if (text == null) return null;
        Matcher m = ONLINE_CODE.matcher(text);
        // Surrounding whitespace and any letter case are accepted; group 1 comes back upper-cased,
        // so " prx-ab12-cd34 " gives PRX-AB12-CD34.
        return m.matches() ? m.group(1).toUpperCase(Locale.ROOT) : null;
    }

    /** Route the clipboard to memory so no test touches an OS selection. */
    static void dryClipboard(String text) {
        // dry stays on for the rest of the run; nothing here turns it off.
        dry = true;
        dryClipboard = text;
    }

    /** Write a copy to disk. */
    static @Nullable Path export(Config entry) {
        try {
            Path dir = folder();
            Files.createDirectories(dir);
            // Characters that file systems reject in names are removed, and an empty result
            // becomes "config"; Files.writeString overwrites an existing file of the same name.
            String base = entry.name.replaceAll("[\\\\/:*?\"<>|]", "").strip();
            Path file = dir.resolve((base.isEmpty() ? "config" : base) + ".json");
            JsonObject json = body(entry);
            // The file also carries the photo as standard Base64 and the share code; decode reads
            // neither field.
            byte[] photo = Photo.read(entry);
            if (photo != null) {
                json.addProperty("photo", Base64.getEncoder().encodeToString(photo));
            }
            json.addProperty("code", encode(entry));
            Files.writeString(file, new GsonBuilder().setPrettyPrinting()
                    .disableHtmlEscaping().create().toJson(json), StandardCharsets.UTF_8);
            return file;
        } catch (Exception e) {
            // Any failure, from creating the folder to writing the file, is logged and reported as
            // null.
            VisualManager.LOGGER.warn("Could not export config {}", entry.name, e);
            return null;
        }
    }

    /** The config's content as a JSON object - what a file on disk and the code both carry. */
    static JsonObject body(Config entry) {
        var json = new JsonObject();
        // decode tells v1 from v2 by the shape of modules, not by this field.
        json.addProperty("v", 2);
        json.addProperty("name", entry.name);
        json.addProperty("author", entry.author);
        json.addProperty("description", entry.description);
        json.addProperty("hue", entry.hue);
        var modules = new JsonArray();
        entry.modules.forEach(modules::add);
        json.add("modules", modules);
        if (entry.settings != null) {
            // Settings pass through ConfigCodec.shareable, the same filter that decode and adopt
            // apply.
            json.add("settings", ConfigCodec.shareable(entry.settings));
        }
        return json;
    }

    /**
     * The config folded into one share string: the body deflated and URL-safe Base64 encoded.
     * Photo and tags stay local.
     */
    static String encode(Config entry) {
        // The body JSON becomes UTF-8 bytes, is deflated at best compression, then written as
        // URL-safe Base64 without padding after CODE.
        byte[] raw = body(entry).toString().getBytes(StandardCharsets.UTF_8);
        var deflater = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION);
        deflater.setInput(raw);
        deflater.finish();
        var out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        // end releases the Deflater's native state.
        deflater.end();
        return CODE + Base64.getUrlEncoder().withoutPadding().encodeToString(out.toByteArray());
    }

    /**
     * The config a share string or export holds - v1 documents included, read leniently.
     *
     * <p>Anything that fails to parse yields {@code null} rather than an exception.
     */
    static @Nullable Config decode(@Nullable String text, Config.ConfigSource source,
                                   String fallbackName) {
        if (text == null) return null;
        text = text.strip();
        try {
            JsonObject json;
            if (text.startsWith(CODE)) {
                // Bound the inflate — a crafted code expanding to gigabytes must not exhaust memory.
                byte[] packed = Base64.getUrlDecoder().decode(
                        text.substring(CODE.length()).strip());
                var inflater = new java.util.zip.Inflater();
                inflater.setInput(packed);
                var out = new java.io.ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // Output is capped near 4 MiB; reaching the cap, or a stream that needs more input
                // or a dictionary, ends the loop with whatever was inflated so far.
                try {
                    while (!inflater.finished() && out.size() < 4 * 1024 * 1024) {
                        int n = inflater.inflate(buf);
                        if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                        out.write(buf, 0, n);
                    }
                } finally {
                    inflater.end();
                }
                json = JsonParser.parseString(out.toString(StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (text.startsWith("{")) {
                // Plain JSON, such as an exported file, is read as is; any other text is not a
                // config.
                json = JsonParser.parseString(text).getAsJsonObject();
            } else return null;

            List<String> modules = new ArrayList<>();
            // A settings value that is not an object is treated as absent.
            JsonObject settings = json.get("settings") instanceof JsonObject s ? s : null;
            JsonElement listed = json.get("modules");
            if (listed != null && listed.isJsonArray()) {
                // v2 layout: modules is a list of ids; a non-string element throws and the whole
                // decode gives null.
                for (JsonElement id : listed.getAsJsonArray()) modules.add(id.getAsString());
            } else if (listed != null && listed.isJsonObject()) {
                // A v1 export: modules[id] = {enabled, settings}.
                settings = new JsonObject();
                for (var mod : listed.getAsJsonObject().entrySet()) {
                    if (!mod.getValue().isJsonObject()) continue;
                    JsonObject m = mod.getValue().getAsJsonObject();
                    // A v1 module counts as enabled only when enabled is true; its settings are
                    // kept either way, keyed by module id.
                    if (m.has("enabled") && m.get("enabled").getAsBoolean()) modules.add(mod.getKey());
                    if (m.get("settings") instanceof JsonObject values) {
                        settings.add(mod.getKey(), values);
                    }
                }
                // The v1 settings and, below, the module list both pass through ConfigCodec's
                // carried filters before use.
                settings = ConfigCodec.carried(settings);
            } else return null;
            modules = ConfigCodec.carriedModules(modules);

            // A missing name uses fallbackName; a name that cleans to empty also falls back when
            // the entry is created.
            String name = clean(json.has("name") ? json.get("name").getAsString() : fallbackName);
            // The author is cleaned the way the name is, so control characters do not ride in.
            String author = json.has("author") ? clean(json.get("author").getAsString()) : you();
            // The description is stripped, then cut to MAX_DESCRIPTION characters.
            String description = json.has("description") ? json.get("description").getAsString().strip() : "";
            if (description.length() > MAX_DESCRIPTION) description = description.substring(0, MAX_DESCRIPTION);
            Config entry = Config.create(name.isEmpty() ? clean(fallbackName) : name,
                    author.isEmpty() ? you() : author, description, modules, source);
            // Hue is clamped to 0..1, so 1.7 becomes 1 and -0.2 becomes 0.
            if (json.has("hue")) entry.hue = Math.max(0f, Math.min(1f, json.get("hue").getAsFloat()));

            entry.settings = ConfigCodec.shareable(settings);
            return entry;
        } catch (RuntimeException | java.util.zip.DataFormatException e) {
            return null;
        }
    }

    /**
     * Files dropped onto the window -> configs. Per-file isolated: a bad one is warned and
     * skipped, never aborting the rest of the drop. Only regular files up to 8 MiB are read.
     */
    static java.util.List<Config> importFiles(java.util.List<Path> paths) {
        load();
        java.util.List<Config> added = new java.util.ArrayList<>();
        for (Path path : paths) {
            try {
                // Directories, missing paths and files over 8 MiB are skipped without a warning.
                if (!Files.isRegularFile(path) || Files.size(path) > 8L * 1024 * 1024) continue;
                String file = path.getFileName().toString();
                // The fallback name is the file name minus its last extension: "pvp.v2.json" gives
                // "pvp.v2".
                String name = file.contains(".")
                        ? file.substring(0, file.lastIndexOf('.')) : file;
                // A file named bellevo, in any case and with any extension, gets the translated
                // "Imported setup" name instead.
                if (name.equalsIgnoreCase("bellevo")) {
                    name = Translator.tr("Imported setup");
                }
                String text = Files.readString(path, StandardCharsets.UTF_8);
                Config entry = decode(text, Config.ConfigSource.FILE, name);
                if (entry == null) continue;
                // The entry joins the library before its photo is handled, so a failure in the
                // photo step is logged but leaves the config in place.
                entry.name = unique(entry.name.isEmpty() ? clean(name) : entry.name);
                MINE.addFirst(entry);
                added.add(entry);
                // An export may carry its picture; hand it to the photo gallery.
                if (text.startsWith("{") && JsonParser.parseString(text).getAsJsonObject()
                        .get("photo") instanceof JsonElement photo && photo.isJsonPrimitive()) {
                    Photo.importBytes(entry,
                            Base64.getDecoder().decode(photo.getAsString()), (made, problem) -> {
                        // The callback saves again once the gallery produces a file; a null result
                        // leaves the entry without a photo.
                        if (made != null) {
                            entry.photo = made;
                            persist();
                        }
                    });
                }
            } catch (Exception e) {
                VisualManager.LOGGER.warn("Could not read dropped config {}", path, e);
            }
        }
        // One save covers the whole drop.
        if (!added.isEmpty()) persist();
        return added;
    }

    static Path folder() {
        // Exports go to bellevo/configs under the loader's config directory.
        return FabricLoader.getInstance().getConfigDir().resolve("bellevo").resolve("configs");
    }

    static String clean(String name) {
        // Control characters are removed before trimming, and the cut to MAX_NAME is trimmed again
        // so a space left at the cut point is dropped.
        String clean = name.replaceAll("[\\p{Cntrl}]", "").strip();
        return clean.length() > MAX_NAME ? clean.substring(0, MAX_NAME).strip() : clean;
    }

    /**
     * A free cleaned name is kept. Otherwise a trailing number of up to four digits is continued:
     * when "Preset 3" is taken the search tries "Preset 4", then "Preset 5", while a taken
     * "Preset" starts at "Preset 2".
     */
    private static String unique(String name) {
        String base = clean(name);
        if (!taken(base)) return base;
        Matcher numbered = Pattern.compile("^(.*\\S) (\\d{1,4})$").matcher(base);
        int n = 2;
        if (numbered.matches()) {
            base = numbered.group(1);
            n = Integer.parseInt(numbered.group(2)) + 1;
        }
        while (taken(base + " " + n)) n++;
        return base + " " + n;
    }

    private static boolean taken(String name) {
        // Case-insensitive, so "my config" and "My Config" collide.
        for (Config entry : MINE) if (entry.name.equalsIgnoreCase(name)) return true;
        return false;
    }

    /** Wipe the library and forget the active config — leaves live settings as they are. */
    static void clear() {
        load();
        // Iterates over a copy because unshare removes from SHARED; each shared code is queued
        // with its undo window.
        for (Config entry : new ArrayList<>(SHARED)) unshare(entry);
        MINE.clear();
        active = null;
        persist();
    }
}
