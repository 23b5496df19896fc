/*
 * Simulates two particle effects around the player. Pulses travel along one axis at a time between
 * block centers, turning at walls or at random. Shards rise and spin until they expire. update is
 * given the elapsed time each frame; it advances and culls both static lists, then spawns new
 * entries from budgets that grow only while the player moves, and burst adds pulses at a point.
 * Spawning and movement check the world through isPassable and findSurfaceY, and trail turns a
 * pulse's recorded turn points into three points for drawing. Integer settings come from
 * decodeConstant, which reads the table the static initializer fills before any method runs.
 */
package dev.bellevo.features.cyberspace;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_638;

/**
 * Pulses that run along the block grid around the player, plus small drifting shards.
 */
final class CyberspaceParticles {
    static final int topBlockId;
    static final int leafBlockId;
    private static final int fluidBlockId;
    private static final int solidBlockId;
    private static final double maxShardDistance = 3.0;
    private static final double maxParticleDistance = 28.0;
    private static final double maxSpawnBudget = 50.0;
    private static final float trailScale = 0.55f;
    private static final float maxTrailLength = 11.0f;

    /**
     * Live pulses, shared by update, burst and whoever draws them through trail; nothing here
     * synchronizes access.
     */
    static final List<Particle> particles;
    static final List<Shard> shards;
    /**
     * Fractional spawn allowance: update adds to it each frame and spends one unit per spawn, so
     * low frame times still produce spawns over several frames.
     */
    private static float particleBudget;
    private static float shardBudget;
    /**
     * One mutable block position that isPassable reuses for every query, so its contents are only
     * meaningful until the next call.
     */
    private static final class_2338.class_2339 cursor;
    /**
     * Masked constants in slot order; decodeConstant unmasks one slot on demand.
     */
    private static final long[] encodedData;
    /**
     * Lazily filled results of decodeConstant, one per slot, sized to match encodedData.
     */
    private static final Integer[] decodeCache;

    static {
        long key = 27499311722275L;
        // Holds one long per 8-byte chunk; decodeCache uses the same slot count.
        long[] values = new long[17];
        int count = 0;
        try {
            // Each 8-byte chunk of the packed strings is one masked constant.
            for (String packed : new String[]{"", ""}) {
                int pos = 0;
                do {
                    // Each chunk's bytes are packed big-endian into a long and XORed with key
                    // before being stored.
                    byte[] bytes = packed.substring(pos, pos + 8).getBytes("");
                    pos += 8;
                    long value = 0L;
                    for (int b = 0; b < 8; b++) {
                        value = value << 8 | (bytes[b] & 0xffL);
                    }
                    values[count++] = value ^ key;
                } while (pos < packed.length());
            }
        } catch (UnsupportedEncodingException e) {
            // Rethrows the checked encoding exception unchanged without declaring it on the
            // initializer.
            throw sneakyThrow(e);
        }
        // The table must be assigned before the decodeConstant calls below, which read it.
        encodedData = values;
        decodeCache = new Integer[17];
        topBlockId = decodeConstant(11646, key ^ 0x12e1b6ee9dfe526fL);
        fluidBlockId = decodeConstant(8487, key ^ 0x44a0c519b0f15e3aL);
        solidBlockId = decodeConstant(23721, key ^ 0x3620452f122623b1L);
        leafBlockId = decodeConstant(467, key ^ 0x2160ab00e087ecdL);
        particles = new ArrayList<>();
        shards = new ArrayList<>();
        cursor = new class_2338.class_2339();
    }

    private CyberspaceParticles() {}

    /**
     * Empties both lists but leaves the spawn budgets as they are; update resets those whenever
     * the player stops.
     */
    static void clear() {
        particles.clear();
        shards.clear();
    }

    static void update(class_638 world, double playerX, double playerY, double playerZ, float heading, float deltaTime, boolean moving) {
        // Iterating from the end lets remove(i) run without skipping the element that shifts into
        // slot i.
        for (int i = particles.size() - 1; i >= 0; i--) {
            Particle particle = particles.get(i);
            // A pulse is dropped when tickParticle reports it finished fading, or when it is more
            // than 50 blocks from the player (2500 is 50 squared).
            if (!tickParticle(world, particle, deltaTime) || distanceSq(particle.posX, particle.posY, particle.posZ, playerX, playerY, playerZ) > 2500.0) {
                particles.remove(i);
            }
        }
        for (int i = shards.size() - 1; i >= 0; i--) {
            Shard shard = shards.get(i);
            shard.age += deltaTime;
            // A positive fallSpeed increases posY, so shards move upward over time.
            shard.posY += shard.fallSpeed * deltaTime;
            shard.angle += shard.angularSpeed * deltaTime;
            if (shard.age >= shard.maxAge || distanceSq(shard.posX, shard.posY, shard.posZ, playerX, playerY, playerZ) > 2500.0) {
                shards.remove(i);
            }
        }
        if (!moving) {
            // Zeroing the budgets while still means movement starts again from an empty allowance
            // instead of releasing a saved-up batch.
            particleBudget = 0.0f;
            shardBudget = 0.0f;
            return;
        }

        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Example: at deltaTime 0.05 the budget grows by 0.8, so a pulse spawns about every 1.25
        // frames; the cap of 3 limits a single long frame to three spawns.
        particleBudget = Math.min(particleBudget + deltaTime * 16.0f, 3.0f);
        // Spawning stops at 50 pulses even if budget remains, and the leftover budget carries to
        // the next frame.
        while (particleBudget >= 1.0f && particles.size() < 50) {
            particleBudget -= 1.0f;
            spawnParticle(world, playerX, playerY, playerZ, heading, random);
        }
        // Shards follow the same budget scheme at 18 per time unit, capped at 46 live shards.
        shardBudget = Math.min(shardBudget + deltaTime * 18.0f, 3.0f);
        while (shardBudget >= 1.0f && shards.size() < 46) {
            shardBudget -= 1.0f;
            spawnShard(world, playerX, playerY, playerZ, random);
        }
    }

    static void burst(class_638 world, double x, double y, double z) {
        ThreadLocalRandom random = ThreadLocalRandom.current();
        int baseX = (int) Math.floor(x);
        int baseY = (int) Math.floor(y);
        int baseZ = (int) Math.floor(z);
        int[][] dirs = {};
        for (int[] d : dirs) {
            // Adds at most two pulses per direction, and never while the list already holds 64.
            for (int i = 0; i < 2 && particles.size() < 64; i++) {
                int px = d[0] == 0 ? random.nextInt(-2, 3) : 0;
                int pz = d[2] == 0 ? random.nextInt(-2, 3) : 0;
                int py = d[1] == 0 ? random.nextInt(0, 3) : 0;
                int tx = baseX + px + d[0];
                int ty = baseY + py + d[1];
                int tz = baseZ + pz + d[2];
                if (isPassable(world, tx, ty, tz)) {
                    // The pulse starts at the center of the chosen open cell.
                    Particle particle = createParticle(tx + 0.5, ty + 0.5, tz + 0.5, d[0], d[1], d[2], random);
                    particle.speed = 20.0f + random.nextFloat() * 8.0f;
                    particle.lifetime = 18.0 + random.nextDouble() * 24.0;
                    particles.add(particle);
                }
            }
        }
    }

    private static void spawnParticle(class_638 world, double playerX, double playerY, double playerZ, float heading, ThreadLocalRandom random) {
        long key = 133413712158096L ^ 0x520fdcbe0e44L;
        // Tries up to four sample columns and stops after the first pulse it adds; if all four
        // fail, nothing spawns this call.
        for (int i = 0; i < 4; i++) {
            // Mostly spawn roughly ahead of the heading, sometimes in any direction.
            double angle;
            if (random.nextInt(4) != 0) {
                // Three times in four the angle falls within 1.1 radians either side of the
                // heading.
                angle = heading + (random.nextDouble() - 0.5) * 2.2;
            } else {
                angle = random.nextDouble() * Math.PI * 2.0;
            }
            // The sample lies 3 to 28 blocks away; the square root spreads samples evenly over the
            // ring's area rather than bunching them near the player.
            double distance = 3.0 + 25.0 * Math.sqrt(random.nextDouble());
            int sampleX = (int) Math.floor(playerX + Math.cos(angle) * distance);
            int sampleZ = (int) Math.floor(playerZ + Math.sin(angle) * distance);
            int top = findSurfaceY(world, sampleX, (int) Math.floor(playerY) + decodeConstant(19477, 0x6bcd8893a3b0ff8L ^ key), sampleZ,
                decodeConstant(26149, 0x306a69877ae925c4L ^ key));
            int notFound = decodeConstant(26502, 0x335bf0a0626a246eL ^ key);
            // When no surface is found, the pulse height falls back to the player's own block row.
            int y = top == notFound ? (int) Math.floor(playerY) : top + 1;
            if (top != notFound
                && random.nextInt(decodeConstant(14451, 0x19a52f932f197b84L ^ key)) == 0
                && isPassable(world, sampleX, y + 1, sampleZ)) {
                // This branch makes a pulse that rises straight up from the surface: it moves
                // faster (26 to 40), lasts longer (60 to 100) and is drawn 1.25 times larger.
                Particle particle = createParticle(sampleX + 0.5, y + 0.5, sampleZ + 0.5, 0, 1, 0, random);
                particle.speed = 26.0f + random.nextFloat() * 14.0f;
                particle.lifetime = 60.0 + random.nextDouble() * 40.0;
                particle.scale *= 1.25f;
                particles.add(particle);
                return;
            }
            int offsetCount = decodeConstant(17208, 0x3cbcc5a3b3d800dbL ^ key);
            int[] offsets = new int[offsetCount];
            // Heights 0 and 1 each fill two slots, so they are picked more often than 2 or 3 above
            // the surface row.
            offsets[0] = 0;
            offsets[1] = 0;
            offsets[2] = 1;
            offsets[3] = 1;
            offsets[4] = 2;
            offsets[5] = 3;
            offsets[decodeConstant(18199, 0x28ec7fd08db604f5L ^ key)] = 5;
            offsets[decodeConstant(16928, 0x2d0fa37e876501cbL ^ key)] = offsetCount;
            int startY = y + offsets[random.nextInt(offsets.length)];
            // The start cell must be open; otherwise this attempt is abandoned and the next column
            // is tried.
            if (!isPassable(world, sampleX, startY, sampleZ)) {
                continue;
            }
            // Pick a random axis direction for the new pulse.
            int dirX = 0;
            int dirY = 0;
            int dirZ = 0;
            int roll = random.nextInt(decodeConstant(29662, 0x5ac6864fbb22b039L ^ key));
            // Rolls below 4 go along x, rolls below offsetCount go along z, and the rest go
            // vertical, upward only when the roll equals offsetCount.
            if (roll < 4) {
                dirX = random.nextBoolean() ? 1 : -1;
            } else if (roll < offsetCount) {
                dirZ = random.nextBoolean() ? 1 : -1;
            } else {
                dirY = roll == offsetCount ? 1 : -1;
            }
            // The first step must also be open, so a new pulse never starts facing a wall.
            if (!isPassable(world, sampleX + dirX, startY + dirY, sampleZ + dirZ)) {
                continue;
            }
            particles.add(createParticle(sampleX + 0.5, startY + 0.5, sampleZ + 0.5, dirX, dirY, dirZ, random));
            return;
        }
    }

    /**
     * Builds a pulse with random defaults; callers overwrite speed, lifetime or scale for special
     * cases. Lifetime is spent per unit of distance travelled, so 14 to 54 is a range of path
     * lengths.
     */
    private static Particle createParticle(double x, double y, double z, int dirX, int faceY, int dirZ, ThreadLocalRandom random) {
        long key = 51932752688103L ^ 0x3fa199882454L;
        Particle particle = new Particle();
        particle.posX = x;
        particle.posY = y;
        particle.posZ = z;
        particle.dirX = dirX;
        particle.dirY = faceY;
        particle.dirZ = dirZ;
        particle.speed = 6.0f + random.nextFloat() * 10.0f;
        particle.lifetime = 14.0 + random.nextDouble() * 40.0;
        particle.scale = 0.08f + random.nextFloat() * 0.05f;
        // glowing is stored as 1.0 or 0.0 rather than a boolean.
        particle.glowing = random.nextInt(decodeConstant(7038, 0xbe4089bdb519cfcL ^ key)) == 0 ? 1.0f : 0.0f;
        // The spawn point is the first trail point, so a pulse that never turns draws back to
        // where it started.
        particle.trailPoints[0] = x;
        particle.trailPoints[1] = y;
        particle.trailPoints[2] = z;
        particle.trailLength = 1;
        return particle;
    }

    /**
     * Advances one pulse by speed times deltaTime. It returns false only when a fading pulse has
     * finished; every other path returns true, and culling by distance happens in update.
     */
    private static boolean tickParticle(class_638 world, Particle particle, float deltaTime) {
        long key = 133413712158096L ^ 0x66ce3ee669faL;
        particle.age += deltaTime;
        double distance = particle.speed * deltaTime;
        // Example: speed 10 gives a target trail of 5.5, while speed 26 would give 14.3 and is
        // capped at 11.
        float targetTrail = Math.min(particle.speed * trailScale, maxTrailLength);
        if (particle.delay < 0.0f) {
            // While travelling, the trail grows toward its target at the pulse's own speed.
            particle.trailDistance = Math.min(targetTrail, particle.trailDistance + particle.speed * deltaTime);
        } else {
            // Fading out: the head stays put while the trail shrinks.
            particle.delay += deltaTime;
            particle.trailDistance = Math.max(0.0f, particle.trailDistance - particle.speed * deltaTime);
            // The early return keeps the head from moving. A pulse is kept for at least 0.15 time
            // units of fading even after its trail reaches zero.
            return particle.trailDistance > 0.0f || particle.delay < 0.15f;
        }
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Steps from block-center plane to block-center plane so that turns happen only at
        // centers; the guard limits how many planes one tick can cross.
        for (int guard = 0; distance > 1.0e-6 && guard < decodeConstant(3418, 0x318f430aa8eda904L ^ key); guard++) {
            double plane;
            if (particle.dirX != 0) {
                plane = particle.posX;
            } else if (particle.dirY != 0) {
                plane = particle.posY;
            } else {
                plane = particle.posZ;
            }
            // Next block-center plane along the direction of travel.
            int dirSum = particle.dirX + particle.dirY + particle.dirZ;
            // Example moving +x: posX 3.7 gives floor(3.2)+1.5 = 4.5, and posX exactly 3.5 also
            // gives 4.5. The epsilon makes a pulse sitting on a center aim for the next one
            // instead of a zero-length step. Moving -x from 3.5 gives ceil(3.0-1e-6)-0.5 = 2.5.
            double nextPlane = dirSum > 0
                ? Math.floor(plane - 0.5 + 1.0e-6) + 1.5
                : Math.ceil(plane - 0.5 - 1.0e-6) - 0.5;
            double toPlane = Math.abs(nextPlane - plane);
            // If the remaining distance stops short of the next center, the pulse just moves and
            // no turn check happens this tick.
            if (toPlane > distance) {
                move(particle, distance);
                particle.lifetime -= distance;
                return true;
            }
            move(particle, toPlane);
            particle.lifetime -= toPlane;
            distance -= toPlane;
            // Running out of lifetime at a center switches the pulse into its fade phase.
            if (particle.lifetime <= 0.0) {
                particle.delay = 0.0f;
                return true;
            }

            int cellX = (int) Math.floor(particle.posX);
            int cellY = (int) Math.floor(particle.posY);
            int cellZ = (int) Math.floor(particle.posZ);
            // Uses the cell the pulse now sits at the center of and checks the neighbour one step
            // along its direction.
            boolean blockedAhead = !isPassable(world, cellX + particle.dirX, cellY + particle.dirY, cellZ + particle.dirZ);
            if (blockedAhead) {
                // A blocked pulse with no open perpendicular exit starts to fade where it is.
                if (!chooseDirection(world, particle, cellX, cellY, cellZ, random)) {
                    particle.delay = 0.0f;
                    return true;
                }
            } else if (random.nextFloat() < 0.14f) {
                chooseDirection(world, particle, cellX, cellY, cellZ, random);
            }
        }
        return true;
    }

    /**
     * Direction components are -1, 0 or 1 with exactly one nonzero, so this moves along a single
     * axis.
     */
    private static void move(Particle particle, double amount) {
        particle.posX += particle.dirX * amount;
        particle.posY += particle.dirY * amount;
        particle.posZ += particle.dirZ * amount;
    }

    /**
     * Picks a random open direction perpendicular to the current one. It returns false and leaves
     * the pulse unchanged when none qualifies.
     */
    private static boolean chooseDirection(class_638 world, Particle particle, int blockX, int blockY, int blockZ, ThreadLocalRandom random) {
        long key = 133413712158096L ^ 0x66ce3ee669faL ^ 0xb7430d3c20dL;
        int[][] candidates = new int[4][];
        int count = 0;
        int[][] directions = new int[decodeConstant(1045, 0x58264ffbf14de24aL ^ key)][];
        directions[0] = new int[]{1, 0, 0};
        directions[1] = new int[]{-1, 0, 0};
        directions[2] = new int[]{0, 0, 1};
        directions[3] = new int[]{0, 0, -1};
        directions[4] = new int[]{0, 1, 0};
        directions[5] = new int[]{0, -1, 0};
        for (int[] direction : directions) {
            // Only turn onto perpendicular axes; vertical turns are allowed one time in three.
            boolean perpendicular = direction[0] * particle.dirX + direction[1] * particle.dirY + direction[2] * particle.dirZ == 0;
            if (!perpendicular) {
                continue;
            }
            // Up and down are each kept only when nextInt(3) returns 0, so vertical turns happen
            // less often than horizontal ones.
            if (direction[1] != 0 && random.nextInt(3) != 0) {
                continue;
            }
            // At most four candidates are kept, which matches the candidates array.
            if (isPassable(world, blockX + direction[0], blockY + direction[1], blockZ + direction[2]) && count < 4) {
                candidates[count++] = direction;
            }
        }
        if (count == 0) {
            return false;
        }
        int[] direction = candidates[random.nextInt(count)];
        particle.dirX = direction[0];
        particle.dirY = direction[1];
        particle.dirZ = direction[2];
        // Shifts the stored turn points one slot (three doubles) toward the back so the new turn
        // point goes first, newest to oldest.
        System.arraycopy(particle.trailPoints, 0, particle.trailPoints, 3, decodeConstant(1045, 0x58264ffbf14de24aL ^ key));
        particle.trailPoints[0] = blockX + 0.5;
        particle.trailPoints[1] = blockY + 0.5;
        particle.trailPoints[2] = blockZ + 0.5;
        // trailPoints holds three xyz points, so the count stops at 3 and the oldest point drops
        // off.
        particle.trailLength = Math.min(particle.trailLength + 1, 3);
        return true;
    }

    /**
     * Makes up to three attempts and adds at most one shard; a column with no surface is skipped.
     */
    private static void spawnShard(class_638 world, double playerX, double playerY, double playerZ, ThreadLocalRandom random) {
        long key = 133413712158096L ^ 0x38b3729bc519L;
        for (int i = 0; i < 3; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0;
            // Distance ranges from 1.5 to 17.5 blocks, spread evenly over the ring's area.
            double distance = 1.5 + 16.0 * Math.sqrt(random.nextDouble());
            int sampleX = (int) Math.floor(playerX + Math.cos(angle) * distance);
            int sampleZ = (int) Math.floor(playerZ + Math.sin(angle) * distance);
            int topY = findSurfaceY(world, sampleX, (int) Math.floor(playerY) + 4, sampleZ, decodeConstant(12612, 0x7e6397b0fb61b9fdL ^ key));
            if (topY == decodeConstant(16583, 0x49a1193bbaa1c874L ^ key)) {
                continue;
            }
            Shard shard = new Shard();
            shard.posX = sampleX + 0.1 + random.nextDouble() * 0.8;
            // The shard starts 1.02 to 1.32 above the surface block's row, which puts it just over
            // the open cell on top.
            shard.posY = topY + 1.02 + random.nextDouble() * 0.30;
            shard.posZ = sampleZ + 0.1 + random.nextDouble() * 0.8;
            shard.fallSpeed = 0.25f + random.nextFloat() * 0.55f;
            shard.wobble = 0.035f + random.nextFloat() * 0.045f;
            shard.angle = random.nextFloat() * 6.28f;
            float spin = random.nextBoolean() ? 1.0f : -1.0f;
            shard.angularSpeed = spin * (0.8f + random.nextFloat() * 1.6f);
            // Shards live 2.2 to 5.0 time units, compared against age in update.
            shard.maxAge = 2.2f + random.nextFloat() * 2.8f;
            shard.glowing = random.nextInt(5) == 0 ? 1.0f : 0.0f;
            shards.add(shard);
            return;
        }
    }

    /** Scans downward for a blocking cell with an open cell above it. */
    private static int findSurfaceY(class_638 world, int x, int yStart, int z, int depth) {
        long key = 133413712158096L ^ 0x38b3729bc519L ^ 0x1d847cd60769L;
        // Checks at most depth cells, going down from yStart. It returns the first blocking cell
        // whose cell above is open, so overhangs count as surfaces.
        for (int offset = 0; offset < depth; offset++) {
            int yCursor = yStart - offset;
            if (!isPassable(world, x, yCursor, z) && isPassable(world, x, yCursor + 1, z)) {
                return yCursor;
            }
        }
        // Returns a sentinel when no surface is found; callers compare the result against their
        // own decoded not-found value.
        return decodeConstant(26502, 0x335b8798b099e85aL ^ key);
    }

    /** True when the position is loaded and holds air, or a block without collision and fluid. */
    private static boolean isPassable(class_638 world, int x, int y, int z) {
        cursor.method_10103(x, y, z);
        // Unloaded positions count as blocked, so pulses and shards never enter or spawn in them.
        if (!world.method_8477(cursor)) {
            return false;
        }
        class_2680 state = world.method_8320(cursor);
        if (state.method_26215()) {
            return true;
        }
        if (!state.method_26220(world, cursor).method_1110()) {
            return false;
        }
        return state.method_26227().method_15769();
    }

    /** Unmasks an encoded int constant; the key picks its slot and result is cached. */
    private static int decodeConstant(int raw, long key) {
        // The slot comes from raw XOR the low 15 bits of key XOR 0x1033, and the value is the low
        // 32 bits of the stored long XOR key. The cache is indexed by slot alone.
        int slot = (raw ^ (int) (key & 0x7FFF)) ^ 0x1033;
        if (decodeCache[slot] == null) {
            decodeCache[slot] = (int) (encodedData[slot] ^ key);
        }
        return decodeCache[slot];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static double distanceSq(double ax, double ay, double az, double bx, double by, double bz) {
        return (ax - bx) * (ax - bx) + (ay - by) * (ay - by) + (az - bz) * (az - bz);
    }

    /**
     * Fills points with three xyz points starting at the head and walking back through the stored
     * turn points, until trailDistance is used up. points must hold at least nine doubles.
     */
    static void trail(Particle particle, double[] points) {
        points[0] = particle.posX;
        points[1] = particle.posY;
        points[2] = particle.posZ;
        int written = 1;
        double remaining = particle.trailDistance;
        double cursorX = particle.posX;
        double cursorY = particle.posY;
        double cursorZ = particle.posZ;
        for (int i = 0; i < particle.trailLength && written < 3 && remaining > 0.0; i++) {
            double blockX = particle.trailPoints[i * 3];
            double blockY = particle.trailPoints[i * 3 + 1];
            double blockZ = particle.trailPoints[i * 3 + 2];
            double segment = Math.sqrt(distanceSq(blockX, blockY, blockZ, cursorX, cursorY, cursorZ));
            // Example: trailDistance 5, with a turn point 3 behind the head and the next point 4
            // further back. The cursor reaches the turn point with 2 left, then stops halfway
            // (ratio 0.5) along the next segment.
            if (segment >= remaining) {
                double ratio = remaining / segment;
                cursorX += (blockX - cursorX) * ratio;
                cursorY += (blockY - cursorY) * ratio;
                cursorZ += (blockZ - cursorZ) * ratio;
                remaining = 0.0;
            } else {
                cursorX = blockX;
                cursorY = blockY;
                cursorZ = blockZ;
                remaining -= segment;
            }
            points[written * 3] = cursorX;
            points[written * 3 + 1] = cursorY;
            points[written * 3 + 2] = cursorZ;
            written++;
        }
        // Unused slots repeat the last point written, so a short or zero-length trail collapses
        // into repeated points and the output always holds three.
        while (written < 3) {
            points[written * 3] = points[(written - 1) * 3];
            points[written * 3 + 1] = points[(written - 1) * 3 + 1];
            points[written * 3 + 2] = points[(written - 1) * 3 + 2];
            written++;
        }
    }

    static final class Particle {
        double posX;
        double posY;
        double posZ;
        int dirX;
        int dirY;
        int dirZ;
        float speed;
        /**
         * Remaining path length; tickParticle subtracts each distance moved.
         */
        double lifetime;
        /**
         * Up to three xyz turn points, newest first; only the first trailLength are valid.
         */
        final double[] trailPoints = new double[9];
        int trailLength;
        float age;
        /** Negative while travelling; counts up once the particle starts fading out. */
        float delay = -1.0f;
        float scale;
        float glowing;
        /**
         * Current length of the drawn trail. It grows toward a speed-based target while travelling
         * and shrinks to zero while fading.
         */
        float trailDistance;
    }

    static final class Shard {
        double posX;
        double posY;
        double posZ;
        float fallSpeed;
        /**
         * Set when a shard spawns; update does not read it.
         */
        float wobble;
        float angle;
        float angularSpeed;
        /**
         * Increases by deltaTime each update; the shard is removed once it reaches maxAge.
         */
        float age;
        float maxAge;
        float glowing;
    }
}
