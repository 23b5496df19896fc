/*
 * Holds a private copy of sky and block light values, stored at matching indexes of three parallel
 * arrays, and answers lookups by packed position with a linear scan.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_1944;
import net.minecraft.class_2338;

/** Copied sky and block light values for a set of packed block positions. */
public final class SectionLightSnapshot {
	private final long[] positions;
	private final byte[] sky;
	private final byte[] block;

	public SectionLightSnapshot(long[] positions, byte[] sky, byte[] block) {
		// Requires at most 32_768 entries and equal lengths for all three arrays. Null arrays fail
		// earlier with NullPointerException on .length. Empty arrays are accepted, and then every
		// lookup returns -1.
		if (positions.length > 32_768 || positions.length != sky.length || sky.length != block.length) {
			throw new IllegalArgumentException("Invalid section light snapshot");
		}
		// The arrays are cloned, so later changes to the caller's arrays do not affect this
		// snapshot.
		this.positions = positions.clone();
		this.sky = sky.clone();
		this.block = block.clone();
	}

	/** Returns the stored light value, or -1 when the position is not in this snapshot. */
	public int at(class_1944 layer, class_2338 position) {
		// This packed key is compared with ==, and the first matching index wins if positions
		// holds duplicates.
		long key = position.method_10063();
		for (int i = 0; i < positions.length; i++) {
			if (positions[i] == key) {
				// Picks sky[i] only for field_9284; every other layer reads block[i]. The byte
				// widens to int with its sign, so 15 returns 15. For example, with positions {a,
				// b} and sky {15, 3}, a sky lookup of b returns 3.
				return layer == class_1944.field_9284 ? sky[i] : block[i];
			}
		}
		return -1;
	}
}
