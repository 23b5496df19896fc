package dev.bellevo.features.home;

import java.io.InputStream;
import java.util.Arrays;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

/**
 * The sky layer: one box per mask cell whose pixel alpha is above 127, on one plane. The mesh is
 * rebuilt only when the camera's tile window moves.
 */
final class CloudMesh {

	private static final String TEXTURE_PATH = decode("");

	private static final int MAP_SIZE = 256;

	/** World units per cloud cell. */
	private static final int TILE_SIZE = 12;

	static final float SHADE_FACTOR = 0.6f;

	private final boolean[] solidGrid = new boolean[MAP_SIZE * MAP_SIZE];
	private boolean loaded;

	/** Tile column window the current mesh was built for; clouds rebuild as it advances. */
	private int lastWindow = Integer.MIN_VALUE;

	/** Reverses the XOR encoding of an embedded string. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 5;
					break;
				case 1:
					key = 45;
					break;
				case 2:
					key = 92;
					break;
				case 3:
					key = 82;
					break;
				case 4:
					key = 62;
					break;
				case 5:
					key = 70;
					break;
				default:
					key = 5;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	void load() {
		this.loaded = false;
		// Force a build on the next rebuild check.
		this.lastWindow = Integer.MIN_VALUE;
		class_310 client = class_310.method_1551();
		try (InputStream stream = client.method_1478().open(class_2960.method_60656(TEXTURE_PATH));
			 class_1011 image = class_1011.method_4309(stream)) {
			int width = image.method_4307();
			int height = image.method_4323();
			for (int y = 0; y < MAP_SIZE; y++) {
				for (int x = 0; x < MAP_SIZE; x++) {
					int sampleX = x * width / MAP_SIZE;
					int sampleY = y * height / MAP_SIZE;
					int argb = image.method_61940(sampleX, sampleY);
					this.solidGrid[x + y * MAP_SIZE] = (argb >>> 24) > 127;
				}
			}
			this.loaded = true;
		} catch (Exception e) {
			Arrays.fill(this.solidGrid, false);
		}
	}

	private boolean isSolidCell(int x, int z) {
		return this.solidGrid[Math.floorMod(x, MAP_SIZE) + Math.floorMod(z, MAP_SIZE) * MAP_SIZE];
	}

	/** Half width, in tiles, of the window the mesh follows the camera through (see {@link #build}). */
	private static final int WINDOW_HALF = 26;
	private static final int CLOUD_SPAN = WINDOW_HALF * 2;

	/** Maps a camera x to the tile-column window {@link #build} meshes. */
	static int windowFor(float cameraX) {
		return (int) Math.floor(cameraX / TILE_SIZE) - WINDOW_HALF;
	}

	/** Rebuild only once the camera leaves the window the cached mesh was built for. */
	boolean needsBuild(float cameraX) {
		return this.loaded && windowFor(cameraX) != this.lastWindow;
	}

	/** Only cells inside the camera window are meshed. */
	@Nullable QuadBuffer build(float cameraX, float planeY) {
		if (!this.loaded) return null;
		int first = windowFor(cameraX);
		this.lastWindow = first;
		QuadBuffer buffer = new QuadBuffer(600 * 5 / 2);
		for (int y = -WINDOW_HALF; y <= WINDOW_HALF; y++) {
			for (int x = first; x <= first + CLOUD_SPAN; x++) {
				if (!isSolidCell(x, y)) continue;
				int sides = 0b000011; // faces 0 and 1 always
				// remaining faces only toward a clear neighbour cell
				if (!isSolidCell(x, y - 1)) sides |= 1 << 2;
				if (!isSolidCell(x, y + 1)) sides |= 1 << 3;
				if (!isSolidCell(x - 1, y)) sides |= 1 << 4;
				if (!isSolidCell(x + 1, y)) sides |= 1 << 5;
				float x0 = x * TILE_SIZE;
				float z0 = y * TILE_SIZE;
				buffer.box(x0, planeY, z0, x0 + TILE_SIZE, planeY + 4.0f, z0 + TILE_SIZE, sides, 247);
			}
		}
		return buffer;
	}

}
