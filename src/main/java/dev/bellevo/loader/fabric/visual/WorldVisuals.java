/*
 * Forwards each world-pass rendering call to the one installed Handler through a shared channel.
 * Every static method passes its arguments unchanged to the handler method of the same name. The
 * void forwarders wrap the call in a lambda that returns null, because invoke always expects a
 * result. The forwarders that return a value give invoke a fallback as its second argument.
 * install is the only way in, and it refuses a second handler while the channel has any
 * subscriber.
 */
package dev.bellevo.loader.fabric.visual;

import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_1297;
import net.minecraft.class_1799;
import net.minecraft.class_1921;
import net.minecraft.class_4588;

import org.joml.Matrix4f;

/** World-pass visual contract; only one handler may own it at a time. */
public final class WorldVisuals {
	public interface Handler {
		void beginFrame(Matrix4f view, Matrix4f projection);

		void endLevel();

		void extract(class_1297 entity, class_10017 state);

		class_11659 collector(class_10017 state, class_11659 base);

		void onDamage(class_1297 entity, int typeId, int directEntityId);

		class_4588 maskBuffer(int color, class_1921 renderType);

		void drawWorldMask();

		void hudProjection(int width, int height, float fov);

		float handLight(float[] rgb);

		class_11659 handCollector(class_11659 base);

		void submittingItem(class_1799 stack);

		void drawHandMask();

		void composite();
	}

	/**
	 * Single channel shared by every forwarder in this class. Ownership is enforced only by the
	 * subscriber count check in install, not by the channel itself.
	 */
	private static final VisualHooks.EventBus<Handler> listeners = VisualHooks.EventBus.create();

	/**
	 * Throws IllegalStateException as soon as the channel reports any subscriber, so a second
	 * owner fails until the first is removed. Otherwise it subscribes the handler and returns the
	 * AutoCloseable that subscribe produced.
	 */
	public static AutoCloseable install(Handler handler) {
		if (listeners.subscribers() != 0) {
			throw new IllegalStateException("Visual contract already owned");
		}
		return listeners.subscribe(0, handler);
	}

	public static void beginFrame(Matrix4f viewRotation, Matrix4f projection) {
		listeners.invoke(handler -> {
			handler.beginFrame(viewRotation, projection);
			return null;
		}, null);
	}

	public static void endLevel() {
		listeners.invoke(handler -> {
			handler.endLevel();
			return null;
		}, null);
	}

	public static void extract(class_1297 entity, class_10017 state) {
		listeners.invoke(handler -> {
			handler.extract(entity, state);
			return null;
		}, null);
	}

	public static class_11659 collector(class_10017 state, class_11659 base) {
		// The fallback is base itself, the collector the caller already had, rather than null.
		return listeners.invoke(handler -> handler.collector(state, base), base);
	}

	public static void onDamage(class_1297 entity, int typeId, int directEntityId) {
		listeners.invoke(handler -> {
			handler.onDamage(entity, typeId, directEntityId);
			return null;
		}, null);
	}

	public static class_4588 maskBuffer(int color, class_1921 renderType) {
		// The fallback here is null, so a caller may get no buffer back and has to cope with that.
		return listeners.invoke(handler -> handler.maskBuffer(color, renderType), null);
	}

	public static void drawWorldMask() {
		listeners.invoke(handler -> {
			handler.drawWorldMask();
			return null;
		}, null);
	}

	public static void hudProjection(int width, int height, float fov) {
		listeners.invoke(handler -> {
			handler.hudProjection(width, height, fov);
			return null;
		}, null);
	}

	public static float handLight(float[] out) {
		// The caller's array goes to the handler as is, so anything the handler writes into it
		// lands in the caller's array. The fallback is 0f.
		return listeners.invoke(handler -> handler.handLight(out), 0f);
	}

	public static class_11659 handCollector(class_11659 bufferSource) {
		// The fallback is the bufferSource that was passed in, mirroring collector above.
		return listeners.invoke(handler -> handler.handCollector(bufferSource), bufferSource);
	}

	public static void submittingItem(class_1799 stack) {
		listeners.invoke(handler -> {
			handler.submittingItem(stack);
			return null;
		}, null);
	}

	public static void drawHandMask() {
		listeners.invoke(handler -> {
			handler.drawHandMask();
			return null;
		}, null);
	}

	public static void composite() {
		listeners.invoke(handler -> {
			handler.composite();
			return null;
		}, null);
	}
}
