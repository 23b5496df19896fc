/*
 * The island's forest for one seed: trees on the map's spawn points, each a trunk of logs under a
 * crown of leaf cells of its kind, with fallen leaves and grass around its foot. The name mixes
 * into the choice of kinds, so another name grows another forest on the same seed. Trees grow in
 * from the middle of the island outwards over growTime: a tree appears at growAt, its cells one
 * after another from the ground up (Cell.light holds each cell's time), and its crown bursts at
 * shedAt. Times count from the start of the growth. plant adds one more tree at a clicked spot.
 */
package dev.bellevo.features.home;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SplittableRandom;

import org.jspecify.annotations.Nullable;

final class Forest {
    private static final int TREE_LIMIT = 56;

    final long seed;
    final String name;
    final float growTime = 3.2f;
    final List<Tree> trees = new ArrayList<>();
    final List<Region> regions = new ArrayList<>();
    final Map<Long, Cell> cells = new HashMap<>();
    final List<Cell> decorations = new ArrayList<>();
    private final SplittableRandom random;

    Forest(TerrainMap map, long seed, String name) {
        this.seed = seed;
        this.name = name;
        this.random = new SplittableRandom(seed ^ name.hashCode());
        for (int[] point : map.spawnPoints) {
            if (trees.size() >= TREE_LIMIT) break;
            if (random.nextFloat() > 0.45f || crowded(point[0], point[1])) continue;
            float distance = (float) Math.sqrt(point[0] * point[0] + point[1] * point[1]);
            grow(map, point[0], point[1], growTime * 0.8f * distance / 58.0f + random.nextFloat() * 0.25f);
        }
    }

    static long pack(int x, int y, int z) {
        return (long) (x & 0xFFFF) << 32 | (long) (y & 0xFFFF) << 16 | z & 0xFFFF;
    }

    /** Null when the spot is too close to another tree. */
    @Nullable Tree plant(TerrainMap map, int x, int z, float at) {
        return crowded(x, z) ? null : grow(map, x, z, at);
    }

    private boolean crowded(int x, int z) {
        for (Tree tree : trees) {
            if (Math.abs(tree.x - x) < 4 && Math.abs(tree.z - z) < 4) return true;
        }
        return false;
    }

    private Tree grow(TerrainMap map, int x, int z, float at) {
        TreeType[] types = TreeType.values();
        TreeType type = types[random.nextInt(types.length)];
        int y = map.heightAt(x, z) + 1;
        int trunk = (type == TreeType.SPRUCE ? 6 : 4) + random.nextInt(3);
        Region region = new Region(type);
        Tree tree = new Tree(type, x, y, z, at, at + 0.35f + trunk * 0.05f, 0.8f + random.nextFloat() * 0.4f, y + trunk - 0.5f);
        for (int level = 0; level < trunk; level++) add(region, x, y + level, z, 0, at + level * 0.05f);
        if (type == TreeType.UNTINTED) {
            // Cherry trees spread two short branches under their crown.
            add(region, x + 1, y + trunk - 2, z, 1, at + trunk * 0.05f);
            add(region, x, y + trunk - 2, z - 1, 2, at + trunk * 0.05f);
        }
        int top = y + trunk;
        for (int dy = -2; dy <= 1; dy++) {
            int reach = type == TreeType.SPRUCE ? (dy == -2 ? 2 : dy == 1 ? 0 : 1) : dy < 0 ? 2 : 1;
            for (int dx = -reach; dx <= reach; dx++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    boolean corner = Math.abs(dx) == reach && Math.abs(dz) == reach;
                    if (corner && (reach > 1 || random.nextFloat() < 0.5f)) continue;
                    add(region, x + dx, top + dy, z + dz, 3, tree.shedAt + (dy + 2) * 0.04f);
                }
            }
        }
        for (int i = 0; i < 3; i++) {
            int dx = random.nextInt(7) - 3;
            int dz = random.nextInt(7) - 3;
            int ground = map.heightAt(x + dx, z + dz) + 1;
            if (map.water(x + dx, z + dz) || cells.containsKey(pack(x + dx, ground, z + dz))) continue;
            Cell cell = new Cell(x + dx, ground, z + dz, 5 + random.nextInt(3), tree.shedAt + 0.2f);
            cells.put(pack(cell.x, cell.y, cell.z), cell);
            decorations.add(cell);
        }
        regions.add(region);
        trees.add(tree);
        return tree;
    }

    private void add(Region region, int x, int y, int z, int kind, float at) {
        Cell cell = new Cell(x, y, z, kind, at);
        if (cells.putIfAbsent(pack(x, y, z), cell) == null) region.cells.add(cell);
    }

    /** Leaves of UNTINTED are not tinted by the foliage colour: the cherry. */
    enum TreeType { OAK, BIRCH, BIRCH_VARIANT, SPRUCE, UNTINTED }

    /** The cells of one tree. */
    static final class Region {
        final TreeType type;
        final List<Cell> cells = new ArrayList<>();

        Region(TreeType type) {
            this.type = type;
        }
    }

    /**
     * One block of the forest: kind 0, 1 and 2 are logs along y, x and z, 3 leaves; on the ground,
     * 5 and 6 are fallen leaves and 7 grass. light is the growth time at which the cell appears.
     */
    static final class Cell {
        final int x;
        final int y;
        final int z;
        final int kind;
        final float light;

        Cell(int x, int y, int z, int kind, float light) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.kind = kind;
            this.light = light;
        }

        boolean log() {
            return kind <= 2;
        }
    }

    static final class Tree {
        final TreeType type;
        final int x;
        final int y;
        final int z;
        final float growAt;
        final float shedAt;
        /** Size of the crown's burst. */
        final float scale;
        final float blossomX;
        final float blossomY;
        final float blossomZ;

        Tree(TreeType type, int x, int y, int z, float growAt, float shedAt, float scale, float crownY) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.z = z;
            this.growAt = growAt;
            this.shedAt = shedAt;
            this.scale = scale;
            blossomX = x + 0.5f;
            blossomY = crownY;
            blossomZ = z + 0.5f;
        }

        boolean cherry() {
            return type == TreeType.UNTINTED;
        }
    }
}
