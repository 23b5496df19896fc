/*
 * Lets any number of Drawer callbacks draw over a screen. Unlike the single-owner contracts in
 * this package, install here does no subscriber check and simply subscribes. draw hands the same
 * screen and DrawStage to the drawers through the channel's invoke, with a null result that is
 * never used.
 */
package dev.bellevo.loader.fabric.visual;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.class_437;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;

/** Screen overlay drawers; any number of drawers may be installed. */
public final class ScreenOverlay {
	private ScreenOverlay() {
	}

	/**
	 * Scene data passed to every drawer for one draw call. Its members cover the matrices, the
	 * camera basis vectors and the depth texture, plus the queries trace and ground.
	 */
	public interface DrawStage {
		Matrix4fc viewProj();

		Matrix4fc projection();

		Vector3fc eye();

		Vector3fc right();

		Vector3fc up();

		Vector3fc forward();

		GpuTextureView depth();

		float trace(float fromX, float fromY, float toX, float toY, int[] out);

		float ground(float xPx, float yPx);

		float dark();

		boolean settled();
	}

	@FunctionalInterface
	public interface Drawer {
		void draw(class_437 screen, DrawStage stage);
	}

	/**
	 * Public int codes 0, 1 and 2; all three are distinct.
	 */
	public static final int GROUND = 0;

	public static final int WATER = 1;

	public static final int TREE = 2;

	private static final VisualHooks.EventBus<Drawer> draws = VisualHooks.EventBus.create();

	/**
	 * Performs no ownership check, so repeated installs all subscribe; returns the handle from
	 * subscribe.
	 */
	public static AutoCloseable install(Drawer draw) {
		return draws.subscribe(0, draw);
	}

	public static void draw(class_437 screen, DrawStage stage) {
		draws.invoke(it -> {
			it.draw(screen, stage);
			return null;
		}, null);
	}
}
