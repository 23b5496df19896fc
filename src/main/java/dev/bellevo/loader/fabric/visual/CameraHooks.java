/*
 * Lets installed camera controllers steer the client camera: absorbing turns, supplying a pose,
 * and flags for head view, passing walls and lowered hands. Controllers sit in an immutable list
 * that is replaced on install or close and capped at eight, with an identity sequence and nesting
 * depth separate from VisualHooks. Every query runs through dispatch on the owner thread; an
 * outermost failure is reported to ModuleHost.callbackFailed and the query falls back to false,
 * null or 0. Installing or closing while a query runs is refused.
 */
package dev.bellevo.loader.fabric.visual;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.joml.Vector3fc;

import dev.bellevo.loader.fabric.ModuleHost;

/** Camera controller hooks, dispatched on the client thread. */
public final class CameraHooks {
	public record CameraPose(float yaw, float pitch, class_243 position, boolean hideBody) {
	}

	public interface CameraController {
		boolean active();

		boolean turn(double yaw, double pitch);

		CameraPose position(class_1937 level, class_1297 entity, class_243 pivot, class_243 home,
			float yaw, float pitch, Vector3fc forwards);

		boolean inHead();

		boolean passesWalls();

		float handsDown();
	}

	private CameraHooks() {
	}

	/**
	 * Always an immutable list, replaced as a whole and only touched on the owner thread.
	 */
	private static List<Entry> controllers = List.of();
	private static long sequence;
	private static int depth;

	private static void owner() {
		if (!class_310.method_1551().method_18854()) throw new IllegalStateException("Camera owner thread");
	}

	public static int subscribers() {
		owner();
		return controllers.size();
	}

	/**
	 * Throws during a dispatch or when eight controllers are present. Controllers keep
	 * installation order, and the returned handle removes this one by identity, doing nothing if
	 * it is already gone.
	 */
	public static AutoCloseable install(final CameraController controller) {
		owner();
		if (depth != 0 || controllers.size() >= 8) throw new IllegalStateException("Camera mutation or capacity");
		final long identity = ++sequence;
		final List<Entry> next = new ArrayList<>(controllers);
		next.add(new Entry(identity, Objects.requireNonNull(controller)));
		controllers = List.copyOf(next);
		return () -> {
			owner();
			if (depth != 0) throw new IllegalStateException("Camera mutation during dispatch");
			controllers = controllers.stream().filter(entry -> entry.identity() != identity).toList();
		};
	}

	/**
	 * Same failure handling as VisualHooks.dispatch but with this class's own depth, so a nested
	 * camera query rethrows and only the outermost one reports and returns the fallback.
	 */
	private static <T> T dispatch(final Supplier<T> call, final T fallback) {
		owner();
		depth++;
		try {
			return call.get();
		} catch (final Exception | LinkageError | AssertionError failure) {
			if (depth > 1) throw failure;
			depth--;
			ModuleHost.callbackFailed(failure);
			depth++;
			return fallback;
		} finally {
			depth--;
		}
	}

	public static boolean turn(final double yaw, final double pitch) {
		return dispatch(() -> {
			// The first controller that returns true ends the loop; later controllers are not
			// asked.
			for (Entry entry : controllers) if (entry.controller().turn(yaw, pitch)) return true;
			return false;
		}, false);
	}

	/** At most one controller may return a pose per frame, and that pose must be finite. */
	public static CameraPose position(final class_1937 level, final class_1297 entity, final class_243 pivot,
		final class_243 home, final float yaw, final float pitch, final Vector3fc forwards) {
		return dispatch(() -> {
			CameraPose selected = null;
			for (Entry entry : controllers) {
				// Every controller is asked, even after one has returned a pose; a second non-null
				// pose throws, and the outermost dispatch then returns null for the whole frame.
				CameraPose pose = entry.controller().position(level, entity, pivot, home, yaw, pitch, forwards);
				if (pose == null) continue;
				// position is tested for null before its three double fields are read, so a null
				// position gives this exception rather than a NullPointerException.
				if (!Float.isFinite(pose.yaw()) || !Float.isFinite(pose.pitch()) || pose.position() == null
					|| !Double.isFinite(pose.position().field_1352) || !Double.isFinite(pose.position().field_1351)
					|| !Double.isFinite(pose.position().field_1350)) {
					throw new IllegalStateException("Invalid camera output");
				}
				if (selected != null) throw new IllegalStateException("Two camera controllers acquired one frame");
				selected = pose;
			}
			return selected;
		}, null);
	}

	/**
	 * anyMatch stops at the first true; unlike handsDown, these flags do not consult active().
	 */
	public static boolean inHead() {
		return dispatch(() -> controllers.stream().anyMatch(entry -> entry.controller().inHead()), false);
	}

	public static boolean passesWalls() {
		return dispatch(() -> controllers.stream().anyMatch(entry -> entry.controller().passesWalls()), false);
	}

	public static boolean active() {
		return dispatch(() -> controllers.stream().anyMatch(entry -> entry.controller().active()), false);
	}

	/** Strongest hand-lowering weight among active controllers; must lie in [0, 1]. */
	public static float handsDown() {
		return dispatch(() -> {
			float value = 0.0F;
			for (Entry entry : controllers) {
				// Only active controllers count, so with none the result stays 0; values 0.4 and
				// 0.9 give 0.9, while NaN or a value outside 0 to 1 throws and the caller gets 0.
				if (entry.controller().active()) value = Math.max(value, entry.controller().handsDown());
			}
			if (!Float.isFinite(value) || value < 0.0F || value > 1.0F) {
				throw new IllegalStateException("Invalid camera hand blend");
			}
			return value;
		}, 0.0F);
	}

	/**
	 * identity is the key that the install handle filters on.
	 */
	private record Entry(long identity, CameraController controller) {
	}
}
