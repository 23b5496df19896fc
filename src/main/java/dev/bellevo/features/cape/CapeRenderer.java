/*
 * Simulates a cape as a chain of bending segments and draws it each frame from submit. submit
 * first advances the angles in simulateWave, then turns them into joint positions and normals in
 * computeSegmentPositions, and then hands renderCapeLayer to the collector twice, once per texture
 * layer, so both layers share one geometry. All state is static, so every call shares one chain
 * and one clock. Segment counts come from cachedLookup, which reads a table the static initializer
 * fills once.
 */
package dev.bellevo.features.cape;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_572;
import net.minecraft.class_7833;

/**
 * Simulates the cape as a chain of damped segments and emits its quads every frame.
 */
public final class CapeRenderer {
	private CapeRenderer() {}

	private static final Integer[] cache = new Integer[5];
	private static final long[] lookupKeys;

	// Decodes a table value on first use and caches it.
	private static int cachedLookup(int index, long key) {
		int slot = index ^ (int) (key & 0x7FFF) ^ 1274;
		if (cache[slot] == null) cache[slot] = (int) (lookupKeys[slot] ^ key);
		return cache[slot];
	}

	private static final float spacing = 2.0f;          // length of one segment
	private static final float timeStep = 0.004166667f; // fixed simulation step
	private static final int segmentLimit;

	private static final float[] angles = new float[8];     // per-segment bend angle (rad)
	private static final float[] velocities = new float[8]; // per-segment angular velocity
	private static final float[] xPositions = new float[9]; // joint offsets, cosine part
	private static final float[] yPositions = new float[9]; // joint offsets, sine part
	/**
	 * Per-joint unit normal, perpendicular to the segment direction (cos, sin); emitVertex offsets
	 * vertices along it by the radius to give the cape thickness.
	 */
	private static final float[] normalX = new float[9];
	private static final float[] normalZ = new float[9];

	/**
	 * nanoTime of the last accepted update; zero means none yet, which gives the first update a dt
	 * of zero.
	 */
	private static long lastTime;
	private static float phase;
	/**
	 * Stays false until the first snap; while false, updates snap instead of integrating.
	 */
	private static boolean settled;

	static {
		try {
			long seed = 94966692534088L;
			long[] decoded = new long[5];
			int count = 0;
			// The packed table is stored in two string parts.
			String data = "";
			int dataLength = "".length();
			int offset = 0;
			boolean lastPart = false;
			while (true) {
				int begin = offset;
				offset += 8;
				byte[] chunk = data.substring(begin, offset).getBytes("");
				long packed = 0L;
				for (int j = 0; j < 8; j++) packed = packed << 8 | chunk[j] & 0xFFL;
				decoded[count++] = packed ^ seed;
				if (offset >= dataLength) {
					if (lastPart) break;
					data = "";
					dataLength = "".length();
					offset = 0;
					lastPart = true;
				}
			}
			lookupKeys = decoded;
			segmentLimit = cachedLookup(5567, seed ^ 0x521ffbe5ac60460cL);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public static boolean active() {
		return CapeDesignRenderer.capeModule.flowing();
	}

	public static void submit(
			class_572<class_10055> model,
			class_10055 state,
			class_4587 poseStack,
			class_11659 submitNodeCollector,
			int light,
			int overlay
	) {
		long k = 23954421094631L;
		long simulateKey = k ^ 0x7624bca63e56L;
		long layoutKey = k ^ 0x62df605db15cL;
		long capeKey = k ^ 0x1099ac0c93cdL;
		long swatchKey = k ^ 0x560881738596L;
		simulateWave(simulateKey, state);
		computeSegmentPositions(layoutKey);

		model.method_17087(state);
		poseStack.method_22903();
		model.method_63512().method_22703(poseStack);
		model.field_3391.method_22703(poseStack);
		poseStack.method_46416(0.0f, 0.0f, 0.125f);
		// Half of field_53538, taken as degrees, is applied about two axes with opposite signs;
		// for example 20 gives about 0.1745 rad each way.
		float ang = (float) Math.toRadians(state.field_53538 / 2.0f);
		poseStack.method_22907(class_7833.field_40718.rotation(ang));
		poseStack.method_22907(class_7833.field_40716.rotation(-ang));

		// Both layers run the same renderCapeLayer geometry and differ only in render type and
		// texture.
		submitNodeCollector.method_73483(poseStack, class_12249.method_75982(CapeDesignRenderer.CAPE_TEXTURE_ID),
				(pose, consumer) -> renderCapeLayer(pose, capeKey ^ 0x77DDC743B713L, consumer, light));
		submitNodeCollector.method_73483(poseStack, class_12249.method_76014(CapeDesignRenderer.CAPE_SWATCH_ID),
				(pose, consumer) -> renderCapeLayer(pose, swatchKey ^ 0x314CEA3CA148L, consumer, light));
		poseStack.method_22909();
	}

	/**
	 * Moves every segment angle toward a target taken from the state, by damped-spring steps or by
	 * snapping. Each segment springs toward a blend of the overall target and the angle of the
	 * segment above, so bends pass down the chain.
	 */
	private static void simulateWave(long k, class_10055 state) {
		final int j2 = CapeModule.suspended ? 1 : 0;
		long now = System.nanoTime();
		// Seconds since the previous update.
		float dt;
		if (j2 == 0 && k > 1L) {
			dt = lastTime == 0L ? 0.0f : (now - lastTime) / 1e9f;
		} else {
			dt = lastTime / 1e9f;
		}
		if (j2 == 0 && k > 0L) {
			// Skip updates that come too soon after the previous one.
			if (lastTime != 0L && dt < 0.0005f) return;
			lastTime = now;
		}
		// With both fields at zero this is 6 degrees, about 0.105 rad; field_53537 = 20 and
		// field_53536 = 10 give 26 degrees, about 0.454 rad.
		float targetAngle = (float) Math.toRadians(6.0f + state.field_53537 / 2.0f + state.field_53536);

		int start = settled ? 1 : 0;
		if (j2 == 0) {
			// Integration runs only once settled and with a gap of at most 0.5 s; longer gaps fall
			// through to the snap, so a long pause resets the chain.
			if (start != 0 && !(dt > 0.5f)) {
				// A target of 0.105 rad gives a negative ratio clamped to 0; 1.0 rad gives (1.0 -
				// 0.15) / 0.9, about 0.944.
				float amp = Math.clamp((targetAngle - 0.15f) / 0.9f, 0.0f, 1.0f);
				// Integrate in fixed steps, at most 0.1 s per update.
				float remaining = Math.min(dt, 0.1f);
				// For example dt = 0.016 s runs four steps: three of 1/240 s and one of about
				// 0.0035 s; remaining drops by the full timeStep each time, so the loop ends after
				// the short step.
				while (remaining > 1e-5f) {
					float h = Math.min(timeStep, remaining);
					phase += h;
					for (int i = 0; i < cachedLookup(32463, 0x255c510fc4515c84L ^ k); i++) {
						float tp = i / 7.0f;
						// tp goes from 0 at the top segment to 1 at index 7, so the top gets no
						// wave; breathe travels down 0.85 rad behind per segment, ctrl fades out
						// as amp nears 1.
						float breathe = (0.012f + 0.070f * amp) * (float) Math.sin(phase * (4.2f + 5.0f * amp) - i * 0.85f) * tp;
						float ctrl = 0.018f * (float) Math.sin(phase * 1.3f + i * 0.4f) * (1f - amp) * tp;
						float force = (0.96f + 0.28f * tp * amp) * targetAngle;
						float target = 0.45f * force + 0.55f * (i == 0 ? targetAngle : angles[i - 1]) + (breathe + ctrl);
						// Stiffness is omega squared, omega falling from 22 to 10 down the chain;
						// damping 1.44 * omega is a damping ratio of 0.72, so segments settle with
						// little overshoot.
						float omega = 22.0f - 12.0f * tp;
						float accel = omega * omega * (target - angles[i]) - 1.44f * omega * velocities[i];
						velocities[i] += accel * h;
						if (k > 1L) {
							angles[i] += velocities[i] * h;
							// Each angle may be at most 0.30 rad below the one above it, and then
							// is held within -0.15 to 1.5 rad.
							if (i > 0) angles[i] = Math.max(angles[i], angles[i - 1] - 0.30f);
							angles[i] = Math.clamp(angles[i], -0.15f, 1.5f);
						}
					}
					if (k >= 1L) remaining -= timeStep;
				}
				return;
			}
			start = 0;
		}

		// Snap the segments to the target angle and clear their velocity.
		for (int i = start; i < cachedLookup(32463, 0x255c510fc4515c84L ^ k); i++) {
			angles[i] = targetAngle;
			if (j2 != 0) return;
			velocities[i] = 0f;
		}
		if (k > 0L) settled = true;
	}

	/**
	 * Joint 0 sits at the origin and each next joint lies spacing units along its segment, e.g. a
	 * 0 rad segment adds (2, 0).
	 */
	private static void computeSegmentPositions(long k) {
		final int j2 = CapeModule.suspended ? 1 : 0;
		xPositions[0] = 0.0f;
		yPositions[0] = 0.0f;
		for (int i = 0; i < cachedLookup(21616, 0x6b648d28bf41f933L ^ k); i++) {
			xPositions[i + 1] = xPositions[i] + spacing * (float) Math.cos(angles[i]);
			if (j2 != 0) break;
			yPositions[i + 1] = yPositions[i] + spacing * (float) Math.sin(angles[i]);
		}
		int last = cachedLookup(32463, 0x255c45f418aad38eL ^ k);
		for (int i = 0; i <= last; i++) {
			float angle;
			// Inner joints use the mean of the two angles meeting there, so normals change
			// smoothly; the end joints use a single segment's angle.
			if (j2 == 0 && i == 0) {
				angle = angles[0];
			} else if (i == last) {
				angle = angles[cachedLookup(19710, 0x35d441ca596861bbL ^ k)];
			} else {
				angle = (angles[i - 1] + angles[i]) / 2.0f;
			}
			normalX[i] = -(float) Math.sin(angle);
			normalZ[i] = (float) Math.cos(angle);
			if (j2 != 0) return;
		}
	}

	/** Emits one side quad spanning the joints seg and next. */
	private static void addSideFace(class_4587.class_4665 pose, class_4588 consumer, int light, int seg, int next, float radius, float edgeA, float uA, float edgeB, float uB, float v, float normalSign) {
		float vNext = v + 2.0f;
		emitVertex(pose, consumer, light, edgeA, seg, radius, uA, v, 0.0f, normalX[seg] * normalSign, normalZ[seg] * normalSign);
		emitVertex(pose, consumer, light, edgeB, seg, radius, uB, v, 0.0f, normalX[seg] * normalSign, normalZ[seg] * normalSign);
		emitVertex(pose, consumer, light, edgeB, next, radius, uB, vNext, 0.0f, normalX[next] * normalSign, normalZ[next] * normalSign);
		emitVertex(pose, consumer, light, edgeA, next, radius, uA, vNext, 0.0f, normalX[next] * normalSign, normalZ[next] * normalSign);
	}

	/**
	 * Emits the thin strip at one width edge between two joints, spanning radiusA to radiusB
	 * across the thickness, with its normal along x set by nx.
	 */
	private static void addPanelFace(class_4587.class_4665 pose, class_4588 consumer, int light, int seg, int next, float edge, float radiusA, float uA, float radiusB, float uB, float v0, float v1, float nx) {
		emitVertex(pose, consumer, light, edge, seg, radiusA, uA, v0, nx, 0.0f, 0.0f);
		emitVertex(pose, consumer, light, edge, seg, radiusB, uB, v0, nx, 0.0f, 0.0f);
		emitVertex(pose, consumer, light, edge, next, radiusB, uB, v1, nx, 0.0f, 0.0f);
		emitVertex(pose, consumer, light, edge, next, radiusA, uA, v1, nx, 0.0f, 0.0f);
	}

	/**
	 * Emits a cap across the full width and thickness at joint seg, its normal along the segment
	 * direction there times normalSign; seg is clamped before indexing angles, which has one entry
	 * fewer than the joint arrays.
	 */
	private static void addEdgeFace(class_4587.class_4665 pose, class_4588 consumer, int light, int seg, float uLeft, float uRight, long k, float vOuter, float vInner, float normalSign) {
		int clamped = Math.min(seg, cachedLookup(17148, 0x826de1437dff6cdL ^ k));
		final int j2 = CapeModule.suspended ? 1 : 0;
		float ny = (float) Math.cos(angles[clamped]) * normalSign;
		float nz = (float) Math.sin(angles[clamped]) * normalSign;
		if (k >= 0L && j2 != 0) {
			emitVertex(pose, consumer, light, -5.0f, seg, 0.0f, uLeft, vInner, 0.0f, ny, nz);
			return;
		}
		// Faces pointing the other way get their vertices in reverse order.
		if (k > 0L && normalSign < 0.0f) {
			emitVertex(pose, consumer, light, -5.0f, seg, 0.0f, uLeft, vInner, 0.0f, ny, nz);
			emitVertex(pose, consumer, light, 5.0f, seg, 0.0f, uRight, vInner, 0.0f, ny, nz);
			emitVertex(pose, consumer, light, 5.0f, seg, 1.0f, uRight, vOuter, 0.0f, ny, nz);
			emitVertex(pose, consumer, light, -5.0f, seg, 1.0f, uLeft, vOuter, 0.0f, ny, nz);
			return;
		}
		emitVertex(pose, consumer, light, -5.0f, seg, 1.0f, uLeft, vOuter, 0.0f, ny, nz);
		emitVertex(pose, consumer, light, 5.0f, seg, 1.0f, uRight, vOuter, 0.0f, ny, nz);
		emitVertex(pose, consumer, light, 5.0f, seg, 0.0f, uRight, vInner, 0.0f, ny, nz);
		emitVertex(pose, consumer, light, -5.0f, seg, 0.0f, uLeft, vInner, 0.0f, ny, nz);
	}

	/**
	 * Places a vertex edge units across and radius units along the joint normal, scaling positions
	 * by 1/16 and texture coordinates by 1/64 and 1/32; e.g. edge 5, radius 1, normal (0, 1) at
	 * joint 0 gives (0.3125, 0, 0.0625).
	 */
	private static void emitVertex(class_4587.class_4665 pose, class_4588 consumer, int light, float edge, int seg, float radius, float u, float v, float nx, float ny, float nz) {
		consumer.method_56824(pose, edge / 16.0f, (xPositions[seg] + radius * normalX[seg]) / 16.0f, (yPositions[seg] + radius * normalZ[seg]) / 16.0f)
				.method_39415(-1)
				.method_22913(u / 64.0f, v / 32.0f)
				.method_22922(class_4608.field_21444)
				.method_60803(light)
				.method_60831(pose, nx, ny, nz);
	}

	/**
	 * Emits four quads per segment, the front at radius 1, the back at radius 0 and two side
	 * strips, then caps at joint 0 and the last joint. While suspended it stops after the first
	 * segment and emits no caps.
	 */
	private static void renderCapeLayer(class_4587.class_4665 pose, long k, class_4588 consumer, int light) {
		long kx = k ^ 0x70D2098C8CF1L;
		boolean halt = CapeModule.suspended;
		for (int seg = 0; seg < cachedLookup(32463, 0x255c406f13b8460cL ^ k); seg++) {
			int next = seg + 1;
			float v0 = 1.0f + seg * 2.0f;
			float v1 = 1.0f + next * 2.0f;
			if (k >= 0L) {
				// Front and back each span ten texture units of u, matching the -5 to 5 width.
				addSideFace(pose, consumer, light, seg, next, 1.0f, -5.0f, 11.0f, 5.0f, 1.0f, v0, 1.0f);
				addSideFace(pose, consumer, light, seg, next, 0.0f, 5.0f, 22.0f, -5.0f, 12.0f, v0, -1.0f);
				addPanelFace(pose, consumer, light, seg, next, 5.0f, 1.0f, 1.0f, 0.0f, 0.0f, v0, v1, 1.0f);
				addPanelFace(pose, consumer, light, seg, next, -5.0f, 0.0f, 12.0f, 1.0f, 11.0f, v0, v1, -1.0f);
				if (halt) return;
			}
		}
		if (k >= 1L) {
			addEdgeFace(pose, consumer, light, 0, 11.0f, 1.0f, kx, 1.0f, 0.0f, -1.0f);
			addEdgeFace(pose, consumer, light, cachedLookup(32463, 0x255c406f13b8460cL ^ k), 21.0f, 11.0f, kx, 1.0f, 0.0f, 1.0f);
		}
	}

	/**
	 * T is inferred as an unchecked type at the call site, so any Throwable escapes undeclared; it
	 * never returns, and the return type only lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
