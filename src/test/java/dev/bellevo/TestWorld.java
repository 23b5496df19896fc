package dev.bellevo;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1656;
import net.minecraft.class_1937;
import net.minecraft.class_2960;
import net.minecraft.class_5321;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_746;

/**
 * Test support: a loaded world and its players with the plain values the stand-ins leave null (the
 * dimension key, a player's profile, place and abilities). Put one in the client's field_1687 and
 * field_1724 to be in a world.
 */
public final class TestWorld extends class_638 {
    public String dimension = "minecraft:overworld";
    public final List<class_742> players = new ArrayList<>();

    @Override
    public class_5321<class_1937> method_27983() {
        return new class_5321<>() {
            @Override
            public class_2960 method_29177() {
                return class_2960.method_12829(dimension);
            }
        };
    }

    @Override
    public List<class_742> method_18456() {
        return players;
    }

    public static final class Player extends class_746 {
        public final GameProfile profile;
        public double x, y, z;
        private final class_1656 abilities = new class_1656();

        /** An online-mode player: a random (version 4) id. */
        public Player(String name) {
            profile = new GameProfile(UUID.randomUUID(), name);
        }

        @Override public GameProfile method_7334() { return profile; }
        @Override public UUID method_5667() { return profile.id(); }
        @Override public class_1656 method_31549() { return abilities; }
        @Override public double method_23317() { return x; }
        @Override public double method_23318() { return y; }
        @Override public double method_23321() { return z; }
        @Override public float method_5739(class_1297 other) {
            return (float) Math.sqrt(Math.pow(x - other.method_23317(), 2) + Math.pow(y - other.method_23318(), 2) + Math.pow(z - other.method_23321(), 2));
        }
    }
}
