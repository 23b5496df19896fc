/*
 * Fans rendering, entity and interaction events out to listeners that modules subscribe, one
 * EventBus channel per event. Each channel keeps an immutable list of rows that is replaced with a
 * fresh sorted copy on every subscribe or unsubscribe, so the static dispatchers can loop over it
 * directly. Every dispatcher runs on the owner thread inside dispatch, which counts nesting in the
 * shared depth field. Listener results are combined per event: the first true wins, values are
 * chained or folded, or every listener simply runs. A failure at the outermost level is reported
 * to ModuleHost.callbackFailed and the fallback is returned, and changing subscriptions while any
 * dispatch is running is refused.
 */
package dev.bellevo.loader.fabric.visual;

import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.ToDoubleFunction;

import net.minecraft.class_12074;
import net.minecraft.class_12076;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_6880;
import net.minecraft.class_8110;
import net.minecraft.class_9909;
import net.minecraft.class_9960;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;

import dev.bellevo.loader.fabric.ModuleHost;

public final class VisualHooks {
	/**
	 * Consumed by the sky dispatchers below: replace and cloudsHidden stop at the first listener
	 * that returns true, fog and clouds receive the previous listener's color and return the next
	 * one, and presence is folded into a maximum that must end in the range 0 to 1.
	 */
	public interface SkyListener {
		void extract(class_638 level, class_12076 state);

		void projection(Matrix4f projection);

		void steady(Matrix4f projection, Matrix4f pose);

		boolean replace();

		void overlay();

		boolean cloudsHidden();

		int fog(class_638 level, int color);

		int clouds(int color);

		float presence();
	}

	@FunctionalInterface
	public interface ParticleListener {
		void render(class_9909 graph, class_9960 targets, GpuBufferSlice fog);
	}

	@FunctionalInterface
	public interface ViewListener {
		void frame(class_4184 camera, Matrix4fc view, Matrix4fc projection, GpuBufferSlice fog);
	}

	/**
	 * want is sent to every listener, while draw is asked in row order and the first non-null
	 * texture is used, so listeners after that one are not asked to draw.
	 */
	public interface HandMaskListener {
		void want();

		GpuTextureView draw();
	}

	@FunctionalInterface
	public interface LandListener {
		void land(class_1297 entity, double distance);
	}

	@FunctionalInterface
	public interface BlastListener {
		void blast(class_243 center, float radius);
	}

	/**
	 * The render results are ORed without short-circuit, so every listener still draws after one
	 * has returned true; the break and use callbacks are plain notifications with no combined
	 * result.
	 */
	public interface OutlineListener {
		void extract(class_12074 state);

		boolean render(boolean translucent, class_243 camera);

		void beforeBreak(class_2338 pos);

		void afterBreak(class_2338 pos, boolean broken);

		void beforeUse(class_3965 hit);

		void afterUse(class_3965 hit, class_1269 result);
	}

	@FunctionalInterface
	public interface DamageListener {
		void damage(class_1297 victim, class_6880<class_8110> type, int cause, int direct,
			Optional<class_243> source);
	}

	@FunctionalInterface
	public interface EntityEventListener {
		void event(class_1297 entity, byte event);
	}

	/**
	 * follow receives the same bounds array from each listener in turn, so a value written by one
	 * listener is what the next one reads; the combined result is true if any listener returned
	 * true.
	 */
	@FunctionalInterface
	public interface BlockBoundsListener {
		boolean follow(class_2338 pos, double[] bounds);
	}

	/** Listener channel; rows are ordered by priority, then by subscription order. */
	public static final class EventBus<T> {
		/**
		 * Always an immutable list that is swapped for a new copy on every change and never
		 * modified in place, so a loop over it sees a fixed snapshot.
		 */
		private volatile List<Row<T>> rows = List.of();
		/**
		 * Only subscribe, its close handle and invokeReadOnly take this lock, so a change to rows
		 * waits until running read-only passes finish; the other dispatch paths do not lock.
		 */
		private final java.util.concurrent.locks.ReentrantReadWriteLock readOnlyLock = new java.util.concurrent.locks.ReentrantReadWriteLock();

		private EventBus() {
		}

		/**
		 * Unlike the private constructor, also appends the channel to channels, so
		 * VisualHooks.subscribers() counts its rows.
		 */
		public static <T> EventBus<T> create() {
			final EventBus<T> channel = new EventBus<>();
			channels.add(channel);
			return channel;
		}

		public int subscribers() {
			owner();
			return rows.size();
		}

		/**
		 * Runs through dispatch, so the owner check and depth counting apply; every listener is
		 * called and the last one's value is returned, so with one listener its result wins and
		 * with none the fallback comes back, as it also does after a reported outermost failure.
		 */
		public <R> R invoke(Function<T, R> call, R fallback) {
			return dispatch(() -> {
				R out = fallback;
				for (Row<T> row : rows) out = call.apply(row.listener());
				return out;
			}, fallback);
		}

		/** Runs the listeners under the read lock; any failure is rethrown as an IllegalStateException. */
		public <R> R invokeReadOnly(Function<T, R> call, R fallback) {
			// Does not call owner() or change depth, so the owner-thread rule does not apply here;
			// subscribe and close refuse a change while this thread holds the read lock. The result
			// is the last listener's value, or fallback with no rows.
			java.util.concurrent.locks.ReentrantReadWriteLock.ReadLock lock = this.readOnlyLock.readLock();
			lock.lock();
			try {
				R out = fallback;
				for (Row<T> row : this.rows) out = call.apply(row.listener());
				return out;
			} catch (final Exception | LinkageError | AssertionError failure) {
				throw new IllegalStateException("Read-only visual transform failed");
			} finally {
				lock.unlock();
			}
		}

		/**
		 * Lower priorities run earlier. Example: an existing row with priority 5 and identity 1,
		 * then a subscription at priority 0 that gets identity 2, gives the order identity 2,
		 * identity 1.
		 */
		public AutoCloseable subscribe(int priority, T listener) {
			owner();
			// depth is shared by all VisualHooks channels, so subscribing from inside any
			// channel's dispatch is refused, not only this channel's.
			if (depth != 0 || this.readOnlyLock.getReadHoldCount() != 0) throw new IllegalStateException("Visual hook mutation during dispatch");
			// At most 128 rows per channel; the 129th subscribe throws before anything changes.
			if (this.rows.size() >= 128) throw new IllegalStateException("Visual hook limit");
			java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock write = this.readOnlyLock.writeLock();
			write.lock();
			try {
				// sequence is static and shared by all channels, so each identity is unique and
				// serves both as tie-breaker for equal priorities and as the key the returned
				// handle removes.
				final long identity = ++sequence;
				final List<Row<T>> next = new ArrayList<>(this.rows);
				next.add(new Row<>(identity, priority, Objects.requireNonNull(listener)));
				next.sort(Comparator.comparingInt(Row<T>::priority).thenComparingLong(Row<T>::identity));
				this.rows = List.copyOf(next);
				// The handle has the same owner and depth checks as subscribe and removes only the
				// row with this identity, so closing it a second time finds nothing and leaves
				// rows as they are.
				return () -> {
					owner();
					if (depth != 0 || this.readOnlyLock.getReadHoldCount() != 0) throw new IllegalStateException("Visual hook mutation during dispatch");
					final java.util.concurrent.locks.ReentrantReadWriteLock.WriteLock exclusive = this.readOnlyLock.writeLock();
					exclusive.lock();
					try {
						// Filtering keeps the remaining rows in their sorted order, so no re-sort
						// is needed.
						this.rows = this.rows.stream().filter(row -> row.identity() != identity).toList();
					} finally {
						exclusive.unlock();
					}
				};
			} finally {
				write.unlock();
			}
		}
	}

	private record Row<T>(long identity, int priority, T listener) {
	}

	/**
	 * These channels are built with the constructor, not create, so each one is listed in channels
	 * below by hand.
	 */
	public static final EventBus<SkyListener> SKY = new EventBus<>();
	public static final EventBus<ParticleListener> PARTICLES = new EventBus<>();
	public static final EventBus<ViewListener> VIEW = new EventBus<>();
	public static final EventBus<Consumer<Boolean>> DEPTH = new EventBus<>();
	public static final EventBus<Runnable> AFTER_WORLD = new EventBus<>();
	public static final EventBus<HandMaskListener> HAND_MASK = new EventBus<>();
	public static final EventBus<LandListener> LAND = new EventBus<>();
	public static final EventBus<BlastListener> BLAST = new EventBus<>();
	public static final EventBus<Consumer<class_1297>> STEP = new EventBus<>();
	public static final EventBus<Consumer<class_1309>> JUMP = new EventBus<>();
	public static final EventBus<ToDoubleFunction<Object>> BODY_HEIGHT = new EventBus<>();
	public static final EventBus<OutlineListener> OUTLINE = new EventBus<>();
	public static final EventBus<DamageListener> DAMAGE = new EventBus<>();
	public static final EventBus<EntityEventListener> ENTITY_EVENT = new EventBus<>();
	public static final EventBus<BlockBoundsListener> BLOCK_BOUNDS = new EventBus<>();
	public static final EventBus<Runnable> HAND_COMPOSITE = new EventBus<>();
	public static final EventBus<Consumer<class_1297>> ENTITY_LOAD = new EventBus<>();
	public static final EventBus<Runnable> FRAME_END = new EventBus<>();

	/**
	 * Kept mutable so that create can append channels made later.
	 */
	private static final List<EventBus<?>> channels = new ArrayList<>(List.of(SKY, PARTICLES, VIEW, DEPTH,
		AFTER_WORLD, HAND_MASK, LAND, BLAST, STEP, JUMP, BODY_HEIGHT, OUTLINE, DAMAGE, ENTITY_EVENT, BLOCK_BOUNDS,
		HAND_COMPOSITE, ENTITY_LOAD, FRAME_END));
	/**
	 * Nesting count of dispatch calls across all VisualHooks channels; nonzero means a dispatch is
	 * running.
	 */
	private static int depth;
	private static long sequence;

	private VisualHooks() {
	}

	/**
	 * Throws unless class_310.method_1551().method_18854() is true; every subscription change and
	 * every dispatcher passes through this check.
	 */
	private static void owner() {
		if (!class_310.method_1551().method_18854()) {
			throw new IllegalStateException("Visual hooks require owner thread");
		}
	}

	/**
	 * The supplier's value is returned, or the fallback after an outermost failure. Only
	 * Exception, LinkageError and AssertionError are caught; other errors pass straight through,
	 * and finally still restores depth.
	 */
	private static <T> T dispatch(Supplier<T> call, T fallback) {
		owner();
		depth++;
		try {
			return call.get();
		} catch (final Exception | LinkageError | AssertionError failure) {
			// A nested dispatch, reached when a listener calls another hook, rethrows so that only
			// the outermost call reports the failure and returns its fallback.
			if (depth > 1) throw failure;
			// depth drops back to its outer value while callbackFailed runs, so code reached from
			// there can subscribe or close handles without tripping the dispatch check; the
			// increment after it keeps the finally decrement balanced.
			depth--;
			ModuleHost.callbackFailed(failure);
			depth++;
			return fallback;
		} finally {
			depth--;
		}
	}

	/** Total number of subscribers across all channels. */
	public static int subscribers() {
		owner();
		return channels.stream().mapToInt(channel -> channel.rows.size()).sum();
	}

	public static void extract(final class_638 level, final class_12076 state) {
		dispatch(() -> {
			for (Row<SkyListener> row : SKY.rows) row.listener().extract(level, state);
			return null;
		}, null);
	}

	public static void projection(final Matrix4f projection) {
		dispatch(() -> {
			for (Row<SkyListener> row : SKY.rows) row.listener().projection(projection);
			return null;
		}, null);
	}

	public static void steady(final Matrix4f projection, final Matrix4f pose) {
		dispatch(() -> {
			for (Row<SkyListener> row : SKY.rows) row.listener().steady(projection, pose);
			return null;
		}, null);
	}

	/**
	 * Stops at the first listener that returns true; replace is not called on later listeners.
	 */
	public static boolean replaceSky() {
		return dispatch(() -> {
			for (Row<SkyListener> row : SKY.rows) if (row.listener().replace()) return true;
			return false;
		}, false);
	}

	public static void skyOverlay() {
		dispatch(() -> {
			for (Row<SkyListener> row : SKY.rows) row.listener().overlay();
			return null;
		}, null);
	}

	public static boolean hideClouds() {
		return dispatch(() -> {
			for (Row<SkyListener> row : SKY.rows) if (row.listener().cloudsHidden()) return true;
			return false;
		}, false);
	}

	/**
	 * Chains the color so each listener receives the previous result. Example: original 10, the
	 * first listener returns 20, the second returns 20 plus 5, and the caller gets 25. After a
	 * failure the original value is returned, not a partial result.
	 */
	public static int fogColor(final class_638 level, final int original) {
		return dispatch(() -> {
			int value = original;
			for (Row<SkyListener> row : SKY.rows) value = row.listener().fog(level, value);
			return value;
		}, original);
	}

	public static int cloudColor(final int original) {
		return dispatch(() -> {
			int value = original;
			for (Row<SkyListener> row : SKY.rows) value = row.listener().clouds(value);
			return value;
		}, original);
	}

	public static float skyPresence() {
		return dispatch(() -> {
			float value = 0.0F;
			// Starts at 0 and keeps the largest value, so with no listeners the result is 0, and
			// presences 0.3 and 0.8 give 0.8.
			for (Row<SkyListener> row : SKY.rows) value = Math.max(value, row.listener().presence());
			// A NaN from any listener survives Math.max and fails isFinite; a value such as 1.5
			// also throws, and the outermost dispatch then reports it and returns 0.
			if (!Float.isFinite(value) || value < 0.0F || value > 1.0F) throw new IllegalStateException("Invalid sky presence");
			return value;
		}, 0.0F);
	}

	public static void particles(final class_9909 graph, final class_9960 targets, final GpuBufferSlice fog) {
		dispatch(() -> {
			for (Row<ParticleListener> row : PARTICLES.rows) row.listener().render(graph, targets, fog);
			return null;
		}, null);
	}

	public static void view(final class_4184 camera, final Matrix4fc view, final Matrix4fc projection,
		final GpuBufferSlice fog) {
		dispatch(() -> {
			for (Row<ViewListener> row : VIEW.rows) row.listener().frame(camera, view, projection, fog);
			return null;
		}, null);
	}

	public static void keepDepth(final boolean opaque) {
		dispatch(() -> {
			for (Row<Consumer<Boolean>> row : DEPTH.rows) row.listener().accept(opaque);
			return null;
		}, null);
	}

	public static void afterWorld() {
		dispatch(() -> {
			for (Row<Runnable> row : AFTER_WORLD.rows) row.listener().run();
			return null;
		}, null);
	}

	public static void wantHandMask() {
		dispatch(() -> {
			for (Row<HandMaskListener> row : HAND_MASK.rows) row.listener().want();
			return null;
		}, null);
	}

	public static GpuTextureView handMask() {
		return dispatch(() -> {
			for (Row<HandMaskListener> row : HAND_MASK.rows) {
				GpuTextureView texture = row.listener().draw();
				// The first non-null texture is returned at once, so listeners after it are not
				// asked to draw.
				if (texture != null) return texture;
			}
			return null;
		}, null);
	}

	public static void land(final class_1297 entity, final double distance) {
		// Off the owner thread these entity hooks return quietly instead of reaching the check in
		// dispatch, which would throw.
		if (!class_310.method_1551().method_18854()) return;
		dispatch(() -> {
			for (Row<LandListener> row : LAND.rows) row.listener().land(entity, distance);
			return null;
		}, null);
	}

	public static void step(final class_1297 entity) {
		if (!class_310.method_1551().method_18854()) return;
		dispatch(() -> {
			for (Row<Consumer<class_1297>> row : STEP.rows) row.listener().accept(entity);
			return null;
		}, null);
	}

	public static void jump(final class_1309 entity) {
		if (!class_310.method_1551().method_18854()) return;
		dispatch(() -> {
			for (Row<Consumer<class_1309>> row : JUMP.rows) row.listener().accept(entity);
			return null;
		}, null);
	}

	public static void blast(final class_243 center, final float radius) {
		dispatch(() -> {
			for (Row<BlastListener> row : BLAST.rows) row.listener().blast(center, radius);
			return null;
		}, null);
	}

	public static float bodyHeight(final Object entity) {
		return dispatch(() -> {
			double scale = 1.0D;
			// Multiplies all factors, starting from 1, so with no listeners the scale is 1, and
			// factors 0.5 and 3 give 1.5.
			for (Row<ToDoubleFunction<Object>> row : BODY_HEIGHT.rows) scale *= row.listener().applyAsDouble(entity);
			// A product of 0 or less, above 100, or not finite throws, and the caller then
			// receives 1.0 after the failure is reported.
			if (!Double.isFinite(scale) || scale <= 0.0D || scale > 100.0D) throw new IllegalStateException("Invalid body scale");
			return (float) scale;
		}, 1.0F);
	}

	public static void extractOutline(final class_12074 state) {
		dispatch(() -> {
			for (Row<OutlineListener> row : OUTLINE.rows) row.listener().extract(state);
			return null;
		}, null);
	}

	public static boolean renderOutline(final boolean translucent, final class_243 camera) {
		return dispatch(() -> {
			boolean replaced = false;
			// The non-short-circuit |= still calls every listener after one has returned true.
			for (Row<OutlineListener> row : OUTLINE.rows) replaced |= row.listener().render(translucent, camera);
			return replaced;
		}, false);
	}

	public static void beforeBreak(final class_2338 pos) {
		dispatch(() -> {
			for (Row<OutlineListener> row : OUTLINE.rows) row.listener().beforeBreak(pos);
			return null;
		}, null);
	}

	public static void afterBreak(final class_2338 pos, final boolean broken) {
		dispatch(() -> {
			for (Row<OutlineListener> row : OUTLINE.rows) row.listener().afterBreak(pos, broken);
			return null;
		}, null);
	}

	public static void beforeUse(final class_3965 hit) {
		dispatch(() -> {
			for (Row<OutlineListener> row : OUTLINE.rows) row.listener().beforeUse(hit);
			return null;
		}, null);
	}

	public static void afterUse(final class_3965 hit, final class_1269 result) {
		dispatch(() -> {
			for (Row<OutlineListener> row : OUTLINE.rows) row.listener().afterUse(hit, result);
			return null;
		}, null);
	}

	public static void damage(final class_1297 victim, final class_6880<class_8110> type, final int cause,
		final int direct, final Optional<class_243> source) {
		dispatch(() -> {
			for (Row<DamageListener> row : DAMAGE.rows) row.listener().damage(victim, type, cause, direct, source);
			return null;
		}, null);
	}

	public static void entityEvent(final class_1297 entity, final byte event) {
		dispatch(() -> {
			for (Row<EntityEventListener> row : ENTITY_EVENT.rows) row.listener().event(entity, event);
			return null;
		}, null);
	}

	public static boolean blockBounds(final class_2338 pos, final double[] bounds) {
		return dispatch(() -> {
			boolean followed = false;
			for (Row<BlockBoundsListener> row : BLOCK_BOUNDS.rows) followed |= row.listener().follow(pos, bounds);
			return followed;
		}, false);
	}

	public static void handComposite() {
		dispatch(() -> {
			for (Row<Runnable> row : HAND_COMPOSITE.rows) row.listener().run();
			return null;
		}, null);
	}

	public static void entityLoaded(final class_1297 entity) {
		dispatch(() -> {
			for (Row<Consumer<class_1297>> row : ENTITY_LOAD.rows) row.listener().accept(entity);
			return null;
		}, null);
	}

	public static void frameEnded() {
		dispatch(() -> {
			for (Row<Runnable> row : FRAME_END.rows) row.listener().run();
			return null;
		}, null);
	}
}
