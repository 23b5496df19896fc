/*
 * Gathers live HUD statistics in static state. It keeps per-button click timestamps for clicks per
 * second, a ring of recent frame times with a smoothed FPS figure, smoothed horizontal and
 * vertical player speed, and the time since entering a world. onClick, frame and tick write this
 * state, and the remaining methods only read what those calls leave behind.
 */
package dev.bellevo.hud;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;

import net.minecraft.class_310;
import net.minecraft.class_746;

public final class EntityTrail {
	private static final long SECOND = 1_000_000_000L;
	/**
	 * There is one queue per button index, 0 and 1. onClick ignores other indices, and cps expects
	 * one of these two.
	 */
	private static final LongArrayFIFOQueue[] CLICKS = {new LongArrayFIFOQueue(), new LongArrayFIFOQueue()};

	public static final float[] FRAME_TIMES = new float[96];
	private static int frameIndex;
	private static float fps = 60f;
	private static float fpsTimer;
	private static int fpsFrames;
	private static float fpsAccumulated;

	private static double lastX;
	private static double lastZ;
	private static double lastY;
	private static boolean hasLast;
	private static float speed;
	private static float verticalSpeed;

	private static long sessionStart;
	private static boolean inWorld;

	private EntityTrail() {
	}

	public static void onClick(int button) {
		if (button >= 0 && button < CLICKS.length) {
			CLICKS[button].enqueue(System.nanoTime());
		}
	}

	// Clicks of the given button within the last second.
	public static int cps(int button) {
		LongArrayFIFOQueue queue = CLICKS[button];
		long cutoff = System.nanoTime() - SECOND;
		// The queue is in enqueue order, so stale timestamps are dropped from the head as it is
		// read. For example, clicks at 0.2s, 0.9s and 1.5s read at 1.6s leave a count of two.
		while (!queue.isEmpty() && queue.firstLong() < cutoff) {
			queue.dequeueLong();
		}
		return queue.size();
	}

	public static void frame(float dt) {
		FRAME_TIMES[frameIndex] = dt;
		frameIndex = (frameIndex + 1) % FRAME_TIMES.length;
		fpsTimer += dt;
		fpsFrames++;
		fpsAccumulated += dt;
		// FPS is recomputed once a quarter second has accumulated, as frames divided by summed
		// time. For example, 15 frames over 0.25s gives 60. The max guards against dividing by
		// zero.
		if (fpsTimer >= 0.25f) {
			fps = fpsFrames / Math.max(0.0001f, fpsAccumulated);
			fpsTimer = 0;
			fpsFrames = 0;
			fpsAccumulated = 0;
		}
	}

	public static int fps() {
		return Math.round(fps);
	}

	public static float frameTime(int age) {
		// Age 0 is the slot written most recently. floorMod wraps negatives, so with frameIndex 0
		// and age 0 this reads slot 95.
		return FRAME_TIMES[Math.floorMod(frameIndex - 1 - age, FRAME_TIMES.length)];
	}

	public static void tick(class_310 mc) {
		class_746 player = mc.field_1724;
		boolean world = player != null && mc.field_1687 != null;
		// Entering a world restarts the session clock and forgets the last position, so no speed
		// is computed across the gap.
		if (world && !inWorld) {
			sessionStart = System.currentTimeMillis();
			hasLast = false;
		}
		inWorld = world;
		if (!world) {
			hasLast = false;
			speed = verticalSpeed = 0;
			return;
		}

		double x = player.method_23317();
		double y = player.method_23318();
		double z = player.method_23321();
		if (hasLast) {
			double dx = x - lastX;
			double dz = z - lastZ;
			// Each tick's displacement is scaled by 20 to get a per-second value. Each reading
			// then moves halfway toward the new sample; for example, speed 4 with instant 8
			// becomes 6.
			float instant = (float) Math.sqrt(dx * dx + dz * dz) * 20f;
			speed += (instant - speed) * 0.5f;
			verticalSpeed += ((float) (y - lastY) * 20f - verticalSpeed) * 0.5f;
		}
		lastX = x;
		lastY = y;
		lastZ = z;
		hasLast = true;
	}

	public static float speed() {
		return speed;
	}

	public static float verticalSpeed() {
		return verticalSpeed;
	}

	public static long sessionMillis() {
		return inWorld ? System.currentTimeMillis() - sessionStart : 0L;
	}
}
