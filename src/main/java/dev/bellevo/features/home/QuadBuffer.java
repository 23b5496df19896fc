package dev.bellevo.features.home;

import java.nio.ByteBuffer;

import org.lwjgl.system.MemoryUtil;

/**
 * Growable vertex buffer in native memory, filled vertex by vertex or quad by quad.
 */
final class QuadBuffer {

	/** Per vertex: position (3 floats), UV (2 floats), RGB tint plus one extra byte, then four trailing floats. */
	static final int VERTEX_BYTES = 40;
	static final int UV_OFFSET = 12;
	static final int COLOR_OFFSET = 20;
	static final int ALPHA_OFFSET = 23;
	static final int LIGHT_OFFSET = 24;

	/** Neighbour offset per face index. */
	private static final int[][] FACE_OFFSETS = {};

	/** Corner offsets (0 or 1 per axis) per face index, four corners each. */
	private static final int[][][] CORNER_OFFSETS = {};

	private static final float[][] UV_CORNERS = {{0f, 0f}, {0f, 1f}, {1f, 1f}, {1f, 0f}};

	private ByteBuffer buffer;
	private int vertexCount;

	QuadBuffer(int capacityHint) {
		this.buffer = MemoryUtil.memAlloc(Math.max(64, capacityHint) * VERTEX_BYTES * 4);
	}

	void reset() {
		this.vertexCount = 0;
	}

	int vertices() {
		return this.vertexCount;
	}

	int quads() {
		return this.vertexCount / 4;
	}

	ByteBuffer data() {
		return this.buffer.slice(0, this.vertexCount * VERTEX_BYTES);
	}

	void free() {
		if (this.buffer != null) {
			MemoryUtil.memFree(this.buffer);
			this.buffer = null;
		}
	}

	private void ensureCapacity(int vertices) {
		if (Config.exactGrowth) {
			this.buffer = MemoryUtil.memRealloc(
				this.buffer,
				(this.vertexCount + vertices) * VERTEX_BYTES
			);
			return;
		}
		int required = (this.vertexCount + vertices) * VERTEX_BYTES;
		if (required <= this.buffer.capacity()) return;
		int grown = this.buffer.capacity();
		while (grown < required) grown *= 2;
		this.buffer = MemoryUtil.memRealloc(this.buffer, grown);
	}

	/** Appends one vertex. */
	void vertex(float x, float y, float z, float u, float v, int tint, int animAlpha, float vx, float vy, float vz, float slot) {
		ensureCapacity(1);
		int offset = this.vertexCount * VERTEX_BYTES;
		this.buffer.putFloat(offset, x).putFloat(offset + 4, y).putFloat(offset + 8, z);
		this.buffer.putFloat(offset + UV_OFFSET, u).putFloat(offset + UV_OFFSET + 4, v);
		this.buffer.put(offset + COLOR_OFFSET, (byte) (tint >> 16))
			.put(offset + COLOR_OFFSET + 1, (byte) (tint >> 8))
			.put(offset + COLOR_OFFSET + 2, (byte) tint)
			.put(offset + ALPHA_OFFSET, (byte) animAlpha);
		this.buffer.putFloat(offset + LIGHT_OFFSET, vx).putFloat(offset + LIGHT_OFFSET + 4, vy)
			.putFloat(offset + LIGHT_OFFSET + 8, vz).putFloat(offset + LIGHT_OFFSET + 12, slot);
		this.vertexCount++;
	}

	/** Solid-cell lookup used for ambient occlusion. */
	interface SolidCheck {
		boolean at(int x, int y, int z);
	}

	/**
	 * Emits the four vertices of one voxel face, with per-corner ambient occlusion folded into the tint.
	 */
	void face(int lx, int ly, int lz, int faceIndex, float[] uv, int tint, boolean flip, SolidCheck solid, int animAlpha, float ux, float uy, float uz, float texSize) {
		int[] normal = FACE_OFFSETS[faceIndex];
		int nx = lx + normal[0];
		int ny = ly + normal[1];
		int nz = lz + normal[2];
		float[] corner = new float[4];
		int[] ao = new int[4];
		for (int i = 0; i < 4; i++) {
			int[] c = CORNER_OFFSETS[faceIndex][i];
			int a1x, a1y, a1z, a2x, a2y, a2z;
			if (normal[1] != 0) { // y-facing: x and z corner offsets
				a1x = c[0] * 2 - 1;
				a1y = 0;
				a1z = 0;
				a2x = 0;
				a2y = 0;
				a2z = c[2] * 2 - 1;
			} else if (normal[2] != 0) { // z-facing: x and y corner offsets
				a1x = c[0] * 2 - 1;
				a1y = 0;
				a1z = 0;
				a2x = 0;
				a2y = c[1] * 2 - 1;
				a2z = 0;
			} else { // x-facing: z and y corner offsets
				a1x = 0;
				a1y = 0;
				a1z = c[2] * 2 - 1;
				a2x = 0;
				a2y = c[1] * 2 - 1;
				a2z = 0;
			}
			boolean edge1 = solid.at(nx + a1x, ny + a1y, nz + a1z);
			boolean edge2 = solid.at(nx + a2x, ny + a2y, nz + a2z);
			boolean diagonal = solid.at(nx + a1x + a2x, ny + a1y + a2y, nz + a1z + a2z);
			int occlusion = edge1 && edge2 ? 0 : 3 - ((edge1 ? 1 : 0) + (edge2 ? 1 : 0) + (diagonal ? 1 : 0));
			ao[i] = occlusion;
			corner[i] = AO_SHADE[occlusion] * FACE_SHADE[faceIndex];
		}
		// Rotate the corner order so the quad's diagonal follows the AO values.
		int flip2 = ao[0] + ao[2] < ao[1] + ao[3] ? 1 : 0;
		ensureCapacity(4);
		for (int j = 0; j < 4; j++) {
			int i = (flip2 + j) & 3;
			int[] c = CORNER_OFFSETS[faceIndex][i];
			float[] cornerUv = UV_CORNERS[i];
			float cu = cornerUv[0];
			float cv = cornerUv[1];
			if (flip) {
				float swap = cu;
				cu = cv;
				cv = 1f - swap;
			}
			vertex(lx + c[0], ly + c[1], lz + c[2], lerp(uv[0], uv[2], cu), lerp(uv[1], uv[3], cv), scale(tint, corner[i]), animAlpha, ux, uy, uz, texSize);
		}
	}

	/** Cross-billboard: two intersecting quads. */
	void cross(float x, float y, float z, float height, float[] uv, int tint, int animAlpha, float vz) {
		cross(x, y, z, height, uv, tint, animAlpha, vz, y);
	}

	/** Cross-billboard with an explicit centre y written to every vertex. */
	void cross(float x, float y, float z, float height, float[] uv, int tint, int animAlpha, float vz, float originY) {
		float inset = 0.06f;
		float far = 1f - inset;
		float cx = x + 0.5f;
		float cz = z + 0.5f;
		ensureCapacity(8);
		emitQuad(x + inset, y, z + inset, x + far, y + height, z + far, uv, tint, animAlpha, cx, originY, cz, vz);
		emitQuad(x + inset, y, z + far, x + far, y + height, z + inset, uv, tint, animAlpha, cx, originY, cz, vz);
	}

	private void emitQuad(float x0, float y0, float z0, float x1, float y1, float z1, float[] uv, int tint, int animAlpha, float ux, float uy, float uz, float texSize) {
		vertex(x0, y1, z0, uv[0], uv[1], tint, animAlpha, ux, uy, uz, texSize);
		vertex(x0, y0, z0, uv[0], uv[3], tint, animAlpha, ux, uy, uz, texSize);
		vertex(x1, y0, z1, uv[2], uv[3], tint, animAlpha, ux, uy, uz, texSize);
		vertex(x1, y1, z1, uv[2], uv[1], tint, animAlpha, ux, uy, uz, texSize);
	}

	/** Horizontal unit quad at height {@code y}, its UVs rotated by {@code uvRotation} quarter turns. */
	void flat(float x, float y, float z, float[] uv, int tint, int uvRotation, int animAlpha, float vz) {
		float u0 = 0f;
		float v0 = 0f;
		float v1 = 1f;
		float u2 = 1f;
		float v2 = 1f;
		float u3 = 1f;
		float v3 = 0f;
		float[][] corners = {{u0, v0}, {u0, v1}, {u2, v2}, {u3, v3}};
		float[][] face = {{uv[0], uv[1]}, {uv[0], uv[3]}, {uv[2], uv[3]}, {uv[2], uv[1]}};
		ensureCapacity(4);
		float cx = x + 0.5f;
		float cz = z + 0.5f;
		for (int c = 0; c < 4; c++) {
			float[] uvPair = corners[c];
			float[] sample = face[(c + uvRotation) & 3];
			vertex(x + uvPair[0], y, z + uvPair[1], sample[0], sample[1], tint, animAlpha, cx, y, cz, vz);
		}
	}

	/** Axis-aligned box from {@code (minX,minY,minZ)} to {@code (maxX,maxY,maxZ)}; {@code sides} is a bitmask of faces to emit. */
	void box(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, int sides, int tint) {
		float[][] corner = {{minX, minY, minZ}, {maxX, maxY, maxZ}};
		for (int f = 0; f < 6; f++) {
			if ((sides & (1 << f)) == 0) continue;
			int color = scale(0xFFFFFF, 0.7f + FACE_SHADE[f] * 0.3f);
			ensureCapacity(4);
			for (int i = 0; i < 4; i++) {
				int[] c = CORNER_OFFSETS[f][i];
				vertex(corner[c[0]][0], corner[c[1]][1], corner[c[2]][2], 0f, 0f, color, tint, 0f, 0f, 0f, 0f);
			}
		}
	}

	/** Brightness per corner AO level, from 0 (enclosed) to 3 (open). */
	private static final float[] AO_SHADE = {0.56f, 0.71f, 0.85f, 1f};

	/** Brightness per face index. */
	static final float[] FACE_SHADE = {0.5f, 1.0f, 0.8f, 0.8f, 0.6f, 0.6f};

	static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}

	static int scale(int tint, float factor) {
		int r = Math.min(255, Math.round(((tint >> 16) & 0xFF) * factor));
		int g = Math.min(255, Math.round(((tint >> 8) & 0xFF) * factor));
		int b = Math.min(255, Math.round((tint & 0xFF) * factor));
		return (r << 16) | (g << 8) | b;
	}

}
