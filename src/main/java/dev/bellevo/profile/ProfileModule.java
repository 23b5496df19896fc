/*
 * The profile settings: the name shown on the profile, whether statistics are kept, whether the
 * profile is shown on the website, whether the photo is the portrait, and middle-click to add
 * friends. The profile page, sync and friends read these through the menu's profile view. Running,
 * it holds the profile kept in config/bellevo/profile.json and hands LocalProfile its snapshot.
 * While statistics are on it counts, a session at a time (from entering a world to leaving it),
 * from the client tick and GameEvents: play time per day and place, distance by way of moving, top
 * speed over a second, blocks broken and placed, hits, kills, deaths, chat and the journey; the
 * first time, it takes the vanilla statistics of the world saves as the baseline. Its first start
 * also starts the friends list and profile sync, whose game events stay registered for good.
 */
package dev.bellevo.profile;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bellevo.friends.FriendStore;
import dev.bellevo.friends.Friends;
import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.base.SettingsModule;
import dev.bellevo.loader.fabric.modules.GameHooks;
import dev.bellevo.loader.fabric.visual.GameEvents;
import dev.bellevo.loader.fabric.visual.LocalProfile;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.module.Modules;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.TextSetting;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_310;
import net.minecraft.class_746;

import org.jspecify.annotations.Nullable;

public final class ProfileModule extends SettingsModule implements LocalProfile.ProfileSnapshotSource, GameEvents.Handler {
    /** Friends and sync register game events that can't be taken back, so they start once. */
    private static boolean joined;

    private final BooleanSetting track;
    private Profile profile = new Profile();
    /** The session being played; null outside a world. It and the places below outlast a restart for new settings. */
    private static Profile.@Nullable Session session;
    private static double x, y, z, second;
    private static @Nullable String dimension;
    /** The journey's last point; a null dimension means none yet. */
    private static double pointX, pointZ;
    private static @Nullable String pointDimension;
    private int ticks;
    /** Entities you damaged, by id, with when: one dying within ten seconds is your kill. */
    private final Map<Integer, Long> struck = new HashMap<>();

    public ProfileModule() {
        super("profile", "Profile", "Your name, statistics and photo", "user");
        add(new TextSetting("name", "Name", "Shown on your profile instead of your account name", "", 24));
        track = bool("track", "Profile statistics", "Count your playtime, distance and more; it never leaves your computer", true);
        bool("sync", "Show on website", "Keep your profile on the Bellevo website up to date", false);
        bool("photo", "Photo portrait", "Show your photo instead of your 3D model", true);
        bool("middle_click", "Middle-click friends", "Middle-click a player in game to add or remove a friend", true);
    }

    @Override
    protected AutoCloseable apply(ModuleContext context) throws Exception {
        if (!joined) {
            joined = true;
            Friends.init();
            ProfileSync.init();
        }
        profile = load();
        profile.name = Modules.PROFILE.displayName();
        AutoCloseable owned = LocalProfile.install(this);
        if (!track.enabled()) {
            end();
            return owned;
        }
        if (profile.since == null) profile.since = LocalDate.now();
        if (!profile.imported) {
            ProfileStats.ScanResult scan = ProfileStats.scan(FabricLoader.getInstance().getGameDir().resolve("saves"),
                    class_310.method_1551().method_1548().method_44717());
            profile.baseline.add(scan.totals());
            profile.importedWorlds = scan.worlds();
            profile.imported = true;
            save();
        }
        AutoCloseable tick = GameHooks.onTick(this::tick);
        AutoCloseable events = GameEvents.install(this);
        return () -> {
            events.close();
            tick.close();
            // A restart for new settings goes on with the session; switched off or stopped, the module ends it.
            if (Modules.PROFILE.switchedOn()) save();
            else end();
            owned.close();
        };
    }

    @Override
    public String snapshot() {
        JsonObject root = profile.save();
        if (session != null) {
            JsonObject live = session.totals.save();
            live.addProperty("start", session.start);
            live.addProperty("place", session.place);
            root.add("live", live);
        }
        return root.toString();
    }

    private void tick(class_310 mc) {
        class_746 player = mc.field_1724;
        if (player == null || mc.field_1687 == null) {
            end();
            return;
        }
        long now = System.currentTimeMillis();
        String here = mc.field_1687.method_27983().method_29177().toString();
        double dx = player.method_23317() - x, dy = player.method_23318() - y, dz = player.method_23321() - z;
        x = player.method_23317();
        y = player.method_23318();
        z = player.method_23321();
        // A teleport or a new dimension is no movement.
        boolean moved = here.equals(dimension) && dx * dx + dy * dy + dz * dz < 100;
        dimension = here;
        if (session == null) {
            String name = Friends.place(mc);
            session = new Profile.Session(now, name, new PlayerStats());
            profile.journey = new Journey(now, name);
            pointDimension = null;
        }
        if (mc.method_1493()) return;
        Profile.Place place = profile.place(session.place.toLowerCase(Locale.ROOT), session.place);
        place.play += 0.05;
        place.last = now;
        count(s -> s.play += 0.05);
        if (moved) {
            double flat = Math.sqrt(dx * dx + dz * dz), full = Math.sqrt(dx * dx + dy * dy + dz * dz);
            second += flat;
            if (player.method_5765()) count(s -> s.ride += flat);
            else if (player.method_6128()) count(s -> s.glide += full);
            else if (player.method_31549().field_7479) count(s -> s.fly += full);
            else if (player.method_5681()) count(s -> s.swim += full);
            else if (player.method_5624()) count(s -> s.sprint += flat);
            else count(s -> s.foot += flat);
        }
        if (++ticks % 20 != 0) return;
        profile.topSpeed = Math.max(profile.topSpeed, second);
        second = 0;
        // A point a second once you have moved a block; a gap over 64 blocks (a teleport or a
        // respawn) starts a new segment.
        double gap = Math.hypot(x - pointX, z - pointZ);
        if (gap >= 1 || !here.equals(pointDimension)) {
            profile.journey.add(here, (float) x, (float) z, (int) ((now - session.start) / 1000), gap > 64);
            pointX = x;
            pointZ = z;
            pointDimension = here;
        }
        if (ticks % 1200 == 0) save();
    }

    @Override
    public void onBlockBroken() {
        count(s -> s.broken++);
    }

    @Override
    public void onBlockPlaced() {
        count(s -> s.placed++);
    }

    /** The int is the id of the entity that caused the damage. */
    @Override
    public void onDamage(class_1297 entity, int damageTypeId) {
        class_746 player = class_310.method_1551().field_1724;
        if (entity == null || player == null || entity == player || damageTypeId != player.method_5628()) return;
        count(s -> s.hits++);
        struck.put(entity.method_5628(), System.currentTimeMillis());
    }

    /** Event 3 is a living entity's death. */
    @Override
    public void onEntityEvent(class_1297 entity, byte event) {
        Long hit = entity == null || event != 3 ? null : struck.remove(entity.method_5628());
        if (hit == null || System.currentTimeMillis() - hit > 10_000) return;
        count(entity instanceof class_1657 ? s -> s.kills++ : s -> s.mobKills++);
        mark(Journey.Mark.KILL, entity);
    }

    @Override
    public void onDeath() {
        count(s -> s.deaths++);
        mark(Journey.Mark.DEATH, class_310.method_1551().field_1724);
    }

    @Override
    public void onChat() {
        count(s -> s.chat++);
    }

    /** Counts into the session and today. */
    private void count(Consumer<PlayerStats> change) {
        if (session == null) return;
        change.accept(session.totals);
        change.accept(profile.day(LocalDate.now()));
    }

    private void mark(String type, class_1297 at) {
        if (session == null) return;
        profile.journey.mark(type, dimension, (float) at.method_23317(), (float) at.method_23321(),
                (int) ((System.currentTimeMillis() - session.start) / 1000));
    }

    /** Closes the session into the log and saves. */
    private void end() {
        if (session == null) return;
        profile.addSession(session);
        session = null;
        struck.clear();
        save();
    }

    private static Path file() {
        return FabricLoader.getInstance().getConfigDir().resolve("bellevo").resolve("profile.json");
    }

    /** A missing file is a new profile; an unreadable one is copied to profile.unreadable.json first. */
    private static Profile load() {
        try {
            return Profile.load(JsonParser.parseString(Files.readString(file())).getAsJsonObject());
        } catch (IOException | RuntimeException e) {
            try {
                Files.copy(file(), file().resolveSibling("profile.unreadable.json"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ignored) {
            }
            return new Profile();
        }
    }

    private void save() {
        try {
            FriendStore.save(file(), profile.save().toString());
        } catch (IOException e) {
            VisualManager.LOGGER.error("Could not save the profile", e);
        }
    }
}
