/*
 * Simulates a pool of up to 2400 ambient particles stored as parallel arrays, where one index
 * across every array is one particle and slots 0 to count-1 are live. populate brings the live set
 * toward a wanted profile kind and count by marking surplus or wrong-kind particles dormant and
 * appending new slots; update then walks the pool each frame, respawning settled particles at
 * random open points inside an ellipsoid around the context center, moving flying ones, and timing
 * out grounded ones. All methods share one random state, one mutable scratch block position and
 * the avoid fields, so calls on one instance must not overlap.
 */
package dev.bellevo.features.ambience;

import java.io.UnsupportedEncodingException;

import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2902;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_638;

final class AmbienceSwarm {
	static final int KIND_MOTH;
	/**
	 * Settled particles are invisible and wait on idleTimer to respawn; flying particles move each
	 * frame; launch and stepFalling use the literal states 2 and 3 for the two grounded states, 3
	 * being the one that rides a fluid surface.
	 */
	static final byte STATE_SETTLED = 0;
	static final byte STATE_FLYING = 1;
	/**
	 * STATE_LANDED, STATE_FLOATING and KIND_MOTH get their values from decodeInt in the static
	 * initializer, so they are not compile-time constants.
	 */
	static final byte STATE_LANDED;
	static final byte STATE_FLOATING;

	/**
	 * Full turn in radians, used for random angles and to wrap turnAngle.
	 */
	private static final float TAU = (float) (Math.PI * 2.0D);
	/**
	 * Minimum spawn distance from the center: trySpawn scales its sample radius from it and also
	 * rejects points closer than it.
	 */
	private static final float SPAWN_SPREAD = 2.6F;

	/**
	 * Half-size of the box prefilter and radius of the sphere within which pushFromEntities acts.
	 */
	private static final float REPEL_RADIUS = 1.8F;
	private static final float CLIMB_RANGE = 3.0F;
	/**
	 * Only particles whose wetness, drawn once at spawn, is below this take part in the orbit
	 * around the target.
	 */
	private static final float SETTLE_THRESHOLD = 0.08F;
	/**
	 * Horizontal distance from the target beyond which pushAwayFromTarget has no effect.
	 */
	private static final float SIGHT_RANGE = 12.0F;
	private static final float WOBBLE_STRENGTH = 0.05F;

	/**
	 * Positions are doubles because they are world coordinates; the float velocities are extra
	 * impulses that stepFlying damps and adds on top of the wobble motion.
	 */
	final double[] positionX = new double[2400];
	final double[] positionY = new double[2400];
	final double[] positionZ = new double[2400];

	final float[] velocityX = new float[2400];
	final float[] velocityY = new float[2400];
	final float[] velocityZ = new float[2400];

	/**
	 * kind is the index into ParticleProfile.PROFILES that selects each particle's profile.
	 */
	final byte[] state = new byte[2400];
	final byte[] kind = new byte[2400];
	/**
	 * Dormant particles are no longer wanted; update fades them out and removes them, but they
	 * keep their slot until then.
	 */
	private final boolean[] dormant = new boolean[2400];
	/**
	 * Set by populate and scatter so the next spawn draws a random starting age and restarts the
	 * fade-in, keeping a fresh batch from moving in lockstep.
	 */
	private final boolean[] needsInit = new boolean[2400];

	final float[] age = new float[2400];
	final float[] lifespan = new float[2400];
	/**
	 * launchTimer counts down the time left in a grounded state; flightSpeed keeps its starting
	 * value so computeBrightness can fade relative to it.
	 */
	final float[] launchTimer = new float[2400];
	final float[] flightSpeed = new float[2400];
	private final float[] idleTimer = new float[2400];
	/**
	 * fadeLevel runs from 0 to 1 for fade-in and fade-out; smoothAlpha is the light-driven alpha
	 * eased toward computeTargetAlpha.
	 */
	private final float[] fadeLevel = new float[2400];
	private final float[] smoothAlpha = new float[2400];

	final float[] brightness = new float[2400];
	final float[] sizeScale = new float[2400];
	final float[] brightnessBias = new float[2400];
	final float[] phase = new float[2400];
	final float[] wetness = new float[2400];

	/**
	 * heading, wobbleRate, turnAngle and turnRate are drawn at spawn; heading and wobbleRate shape
	 * the wobble forces, turnAngle spins only for motion modes 1 and 3.
	 */
	final float[] heading = new float[2400];
	final float[] wobbleRate = new float[2400];
	final float[] turnAngle = new float[2400];
	final float[] turnRate = new float[2400];

	/**
	 * Light levels from two light types sampled in refreshSurface, scaled from 0–15 to 0–1; only
	 * ambientLight feeds the alpha.
	 */
	final float[] ambientLight = new float[2400];
	final float[] lightSample = new float[2400];

	/**
	 * Orientation quaternion for motion mode 2, kept at unit length by rotateTo; the angular
	 * velocity magnitude equals the absolute turnRate.
	 */
	final float[] quatW = new float[2400];
	final float[] quatX = new float[2400];
	final float[] quatY = new float[2400];
	final float[] quatZ = new float[2400];
	private final float[] angVelX = new float[2400];
	private final float[] angVelY = new float[2400];
	private final float[] angVelZ = new float[2400];

	/**
	 * Packed block position of the last sample; refreshSurface skips the world lookup while a
	 * particle stays in that block, and trySpawn and collideWithWorld overwrite it with a
	 * decodeLong table value after moving a particle.
	 */
	private final long[] lastBlockPos = new long[2400];
	/**
	 * Lowest and highest Y of the solid shape or fluid in the particle's current block, or NaN
	 * when that block has neither.
	 */
	private final float[] floorY = new float[2400];
	private final float[] ceilingY = new float[2400];
	private final boolean[] onSurface = new boolean[2400];

	/**
	 * targetSpeed, steerTarget and flutter hold the X, Y and Z wobble velocities, recomputed when
	 * cooldown runs out.
	 */
	private final float[] targetSpeed = new float[2400];
	private final float[] steerTarget = new float[2400];
	private final float[] flutter = new float[2400];
	private final float[] cooldown = new float[2400];

	/**
	 * Live slots are 0 to count-1, and dormant particles still count until removeAt drops them.
	 */
	int count;

	/**
	 * Shared generator state advanced by every nextRandom call, so call order changes every later
	 * draw.
	 */
	private long rngState = 0x9e3779b97f4a7c15L;
	private final class_2338.class_2339 scratchPos = new class_2338.class_2339();

	/**
	 * Output of pushAwayFromTarget, read by stepFlying straight after the call.
	 */
	private float avoidX, avoidY, avoidZ;

	private static final long[] keysLong;
	private static final Integer[] cacheInts;
	private static final long[] keysLongB;
	private static final Long[] cacheLongs;

	// Encoded constant tables
	static {
		// Fills keysLong from 8-character blocks of two data strings, then derives three constants
		// through decodeInt, then fills keysLongB the same way; each block is read as a long and
		// XORed with key, the caches start empty and fill on first lookup, and any failure is
		// rethrown unchanged through sneakyThrow.
		try {
			long key = 10239447295661L;
			long[] ints = new long[7];
			int index = 0;
			String data = "";
			int length = "".length();
			int offset = 0;
			boolean secondChunk = false;
			// Reads the first string in 8-character steps, then switches once to the second string
			// and stops when that one is used up too.
			while (true) {
				ints[index++] = readBlock(data, offset) ^ key;
				offset += 8;
				if (offset >= length) {
					if (secondChunk) {
						break;
					}
					secondChunk = true;
					data = "";
					length = "".length();
					offset = 0;
				}
			}
			keysLong = ints;
			cacheInts = new Integer[7];
			STATE_LANDED = (byte) decodeInt(24082, key ^ 0x6601624c063a8befL);
			KIND_MOTH = decodeInt(25346, key ^ 0x7b30c40b79abb6fbL);
			STATE_FLOATING = (byte) decodeInt(2673, key ^ 0x1e5347b55bf15f8bL);
			long[] longs = new long[2];
			int longIndex = 0;
			String longData = "";
			int longLength = "".length();
			int longOffset = 0;
			do {
				longs[longIndex++] = readBlock(longData, longOffset) ^ key;
				longOffset += 8;
			} while (longOffset < longLength);
			keysLongB = longs;
			cacheLongs = new Long[2];
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Per-frame inputs filled by the caller: the simulation ellipsoid, wind, lighting, the orbit
	 * target and up to 8 nearby entities, of which only the first entityCount are read.
	 */
	static final class SimContext {
		static final int SEED;
		class_638 world;
		double centerX, centerY, centerZ;
		float radiusH, radiusV;
		float windSpeed, timeScale, turbulence;
		float lightFactor, ambientFloor;
		float gustX, gustZ;
		boolean raining;
		float density;
		double targetX, targetY, targetZ;
		int entityCount;
		final double[] entityX = new double[8];
		final double[] entityY = new double[8];
		final double[] entityZ = new double[8];
		final float[] entityHeight = new float[8];
		final float[] entityVelX = new float[8];
		final float[] entityVelY = new float[8];
		final float[] entityVelZ = new float[8];

		static {
			SEED = (int) (0x45892737b2d5704eL ^ 0x7350b2d57046L);
		}
	}

	/**
	 * Packs 8 bytes big-endian into one long; offset + 8 must not exceed the string length or
	 * substring throws.
	 */
	private static long readBlock(String data, int offset) throws UnsupportedEncodingException {
		byte[] bytes = data.substring(offset, offset + 8).getBytes("");
		return (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
			| (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
			| (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
	}

	/**
	 * Maps id and the low 15 bits of mask to a slot, which must fall in 0–6 for the 7-entry
	 * tables, and returns that slot's XOR-decoded value, cached after the first call.
	 */
	private static int decodeInt(int id, long mask) {
		int v = id ^ (int) (mask & 0x7FFFL) ^ 0x3356;
		if (cacheInts[v] == null) {
			cacheInts[v] = (int) (keysLong[v] ^ mask);
		}
		return cacheInts[v];
	}

	/**
	 * Same scheme as decodeInt for the two-entry long table, masking the slot index to 15 bits.
	 */
	private static long decodeLong(int id, long mask) {
		int idx = (id ^ (int) mask ^ 0x194f) & 0x7FFF;
		if (cacheLongs[idx] == null) {
			cacheLongs[idx] = keysLongB[idx] ^ mask;
		}
		return cacheLongs[idx];
	}

	/**
	 * The cast to T is erased, so a checked Throwable leaves without being declared; the return
	 * type lets callers write throw sneakyThrow(x) so the compiler sees the branch end.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Only resets count; old array contents stay until populate and trySpawn overwrite them.
	 */
	void clear() {
		this.count = 0;
	}

	/**
	 * Every live particle becomes settled with a zero idle timer, so each tries to respawn on the
	 * next update and draws a fresh random age.
	 */
	void scatter() {
		for (int i = 0; i < this.count; i++) {
			if (!this.dormant[i]) {
				this.state[i] = STATE_SETTLED;
				this.idleTimer[i] = 0.0F;
				this.needsInit[i] = true;
			}
		}
	}

	/**
	 * Three passes: retire wrong-kind particles, retire the newest surplus ones, then append fresh
	 * slots until the active count reaches the target.
	 */
	void populate(ParticleProfile desired, int desiredCount) {
		byte d = (byte) desired.index();
		int activeCount = 0;

		for (int i = 0; i < this.count; i++) {
			if (!this.dormant[i] && this.kind[i] != d) this.dormant[i] = true;
			if (!this.dormant[i]) activeCount++;
		}

		int target = Math.min(desiredCount, 2400);
		// Walks from the end so the newest particles retire first; for example 6 active with a
		// target of 4 retires the 2 highest-index active slots.
		for (int i = this.count - 1; i >= 0 && activeCount > target; i--) {
			if (!this.dormant[i]) {
				this.dormant[i] = true;
				activeCount--;
			}
		}

		// New slots are limited by capacity, so while dormant particles still hold slots a full
		// pool adds none until update removes them.
		while (activeCount < target && this.count < 2400) {
			int i = this.count++;
			this.kind[i] = d;
			this.state[i] = STATE_SETTLED;
			this.dormant[i] = false;
			this.needsInit[i] = true;
			this.idleTimer[i] = 0.0F;
			this.fadeLevel[i] = 0.0F;
			activeCount++;
		}
	}

	// Moves the last particle into the freed slot
	private void removeAt(int i) {
		int last = --this.count;
		if (i == last) {
			return;
		}
		this.positionX[i] = this.positionX[last];
		this.positionY[i] = this.positionY[last];
		this.positionZ[i] = this.positionZ[last];
		this.velocityX[i] = this.velocityX[last];
		this.velocityY[i] = this.velocityY[last];
		this.velocityZ[i] = this.velocityZ[last];
		this.state[i] = this.state[last];
		this.kind[i] = this.kind[last];
		this.dormant[i] = this.dormant[last];
		this.needsInit[i] = this.needsInit[last];
		this.age[i] = this.age[last];
		this.lifespan[i] = this.lifespan[last];
		this.launchTimer[i] = this.launchTimer[last];
		this.flightSpeed[i] = this.flightSpeed[last];
		this.idleTimer[i] = this.idleTimer[last];
		this.fadeLevel[i] = this.fadeLevel[last];
		this.smoothAlpha[i] = this.smoothAlpha[last];
		this.brightness[i] = this.brightness[last];
		this.sizeScale[i] = this.sizeScale[last];
		this.brightnessBias[i] = this.brightnessBias[last];
		this.phase[i] = this.phase[last];
		this.wetness[i] = this.wetness[last];
		this.heading[i] = this.heading[last];
		this.wobbleRate[i] = this.wobbleRate[last];
		this.turnAngle[i] = this.turnAngle[last];
		this.turnRate[i] = this.turnRate[last];
		this.ambientLight[i] = this.ambientLight[last];
		this.lightSample[i] = this.lightSample[last];
		this.quatW[i] = this.quatW[last];
		this.quatX[i] = this.quatX[last];
		this.quatY[i] = this.quatY[last];
		this.quatZ[i] = this.quatZ[last];
		this.angVelX[i] = this.angVelX[last];
		this.angVelY[i] = this.angVelY[last];
		this.angVelZ[i] = this.angVelZ[last];
		this.lastBlockPos[i] = this.lastBlockPos[last];
		this.floorY[i] = this.floorY[last];
		this.ceilingY[i] = this.ceilingY[last];
		this.onSurface[i] = this.onSurface[last];
		this.targetSpeed[i] = this.targetSpeed[last];
		this.steerTarget[i] = this.steerTarget[last];
		this.flutter[i] = this.flutter[last];
		this.cooldown[i] = this.cooldown[last];
	}

	void update(SimContext ctx, float tickDelta) {
		long key = 80508558751499L;
		long spawnKey = key ^ 0x45e86b3ff39fL;
		long flyKey = key ^ 0x253035326d69L;
		long fallKey = key ^ 0x31f93c96f17eL;
		long boundsKey = key ^ 0x4c3bf48c730cL;
		long idleKey = key ^ 0x4927685c8672L;
		// Rates are turned into per-step factors with exp so behaviour does not depend on frame
		// length; for tickDelta 0.05, linDamp is exp(-0.08) ≈ 0.923.
		float linDamp = (float) Math.exp(-tickDelta * 1.6);
		float fadeInRate = tickDelta / 0.7F;
		float fadeOutRate = tickDelta / 0.8F;
		float lightResp = 1.0F - (float) Math.exp(-tickDelta * 2.5);
		float angDamp = 1.0F - (float) Math.exp(-tickDelta * 9.0);
		// Iterating downward lets removeAt move an already-processed particle into slot i without
		// it being stepped twice this frame.
		for (int i = this.count - 1; i >= 0; i--) {
			if (this.dormant[i]) {
				this.fadeLevel[i] -= fadeOutRate;
				// A dormant particle that is still flying keeps moving while it fades, and is
				// dropped once faded or settled.
				if (this.fadeLevel[i] <= 0.0F || this.state[i] == STATE_SETTLED) {
					removeAt(i);
					continue;
				}
			} else if (this.fadeLevel[i] < 1.0F) {
				// Fade-in lasts 0.7 time units; with tickDelta 0.05 a particle reaches full
				// strength after 14 steps.
				this.fadeLevel[i] = Math.min(1.0F, this.fadeLevel[i] + fadeInRate);
			}
			ParticleProfile profile = ParticleProfile.PROFILES.get(this.kind[i]);
			switch (this.state[i]) {
				case STATE_SETTLED -> {
					this.brightness[i] = 0.0F;
					this.idleTimer[i] -= tickDelta;
					// A failed spawn attempt retries after 0.4 plus a random extra delay instead
					// of every frame.
					if (this.idleTimer[i] <= 0.0F && !trySpawn(spawnKey, i, profile, ctx)) {
						this.idleTimer[i] = 0.4F + nextRandom(idleKey);
					}
					// Settled particles skip collision and brightness entirely.
					continue;
				}
				case STATE_FLYING -> stepFlying(i, profile, ctx, tickDelta, linDamp, flyKey);
				case 2, 3 -> stepFalling(i, profile, ctx, tickDelta, fallKey, angDamp);
				default -> {
				}
			}
			// The step above may have reset the particle to settled, so it is checked again before
			// collision.
			if (this.state[i] == STATE_SETTLED) {
				this.brightness[i] = 0.0F;
			} else if (!collideWithWorld(boundsKey, i, ctx)) {
				this.brightness[i] = 0.0F;
			} else {
				this.brightness[i] = computeBrightness(i, profile, ctx, lightResp);
			}
		}
	}

	/**
	 * Advances one flying particle: ends its life when age passes lifespan, builds a velocity from
	 * cached wobble, wind, target orbit and entity pushes, moves it, then resolves block
	 * collisions.
	 */
	private void stepFlying(int i, ParticleProfile p, SimContext ctx, float tickDelta, float linDamp, long seed) {
		long idleKey = seed ^ 0x29d1f1e214e5L;
		long collideKey = seed ^ 0x5ec558e80c0dL;
		this.age[i] += tickDelta;
		if (this.age[i] >= this.lifespan[i]) {
			resetToIdle(idleKey, i);
			return;
		}
		float t = ctx.windSpeed;
		float timeScale = ctx.timeScale;
		this.cooldown[i] -= tickDelta;
		// The wobble fields are costly, so they are recomputed at most once per 0.05 time units
		// and cached.
		if (this.cooldown[i] <= 0.0F) {
			this.cooldown[i] = 0.05F;
			float h = this.heading[i];
			float w = this.wobbleRate[i];
			double px = this.positionX[i];
			double py = this.positionY[i];
			double pz = this.positionZ[i];
			// Each field is a sum of sines and cosines of position and windSpeed, so its magnitude
			// stays within 0.5 + 0.5 + 0.22 + 0.22 = 1.44.
			float asymWobble = 0.5F * class_3532.method_15374(pz * 0.23 + t * 0.05)
				+ 0.5F * class_3532.method_15362(py * 0.23 - t * 0.043)
				+ 0.22F * class_3532.method_15374(pz * 0.57 - t * 0.091)
				+ 0.22F * class_3532.method_15362(py * 0.57 + t * 0.077);
			float asymWobble2 = 0.5F * class_3532.method_15374(px * 0.23 + t * 0.061)
				+ 0.5F * class_3532.method_15362(pz * 0.23 + t * 0.037)
				+ 0.22F * class_3532.method_15374(px * 0.57 + t * 0.083)
				+ 0.22F * class_3532.method_15362(pz * 0.57 - t * 0.069);
			float cosWobble = 0.5F * class_3532.method_15374(py * 0.23 - t * 0.047)
				+ 0.5F * class_3532.method_15362(px * 0.23 + t * 0.055)
				+ 0.22F * class_3532.method_15374(py * 0.57 + t * 0.073)
				+ 0.22F * class_3532.method_15362(px * 0.57 - t * 0.087);
			float pushStrength = p.brightness * (0.6F + 0.8F * this.phase[i]);
			this.targetSpeed[i] = asymWobble * p.speed + pushStrength * class_3532.method_15374(h + t * w * 0.7F);
			this.steerTarget[i] = asymWobble2 * p.speed * (p.sheltered ? 0.35F : 0.6F)
				+ pushStrength * 0.5F * class_3532.method_15374(h * 0.7F + t * w * 0.9F);
			this.flutter[i] = cosWobble * p.speed
				+ pushStrength * class_3532.method_15362(h * 1.3F + t * w * 0.6F);
		}
		float horizontalVel = this.targetSpeed[i] + ctx.gustX * p.drag;
		float gustBlend = this.steerTarget[i];
		float diveAmount = this.flutter[i] + ctx.gustZ * p.drag;
		// A non-negative windResponse adds lift; a negative one becomes a downward pull that grows
		// with turbulence, e.g. windResponse −1, phase 0.5 and turbulence 0 give pullForce 1.0.
		if (p.windResponse >= 0.0F) {
			gustBlend = gustBlend + p.windResponse * (0.6F + 0.8F * this.phase[i]);
		} else {
			float pullForce = -p.windResponse * (0.75F + 0.5F * this.phase[i]) * (1.0F + ctx.turbulence * 0.6F);
			// For motion mode 2 the tilt from the quaternion turns part of the pull into
			// horizontal glide; the pull is scaled by 0.75 when the normal term is ±1 and by 1.2
			// when it is 0.
			if (p.motionMode == 2) {
				float tx = 2.0F * (this.quatW[i] * this.quatY[i] + this.quatZ[i] * this.quatX[i]);
				float normal = 1.0F - 2.0F * (this.quatW[i] * this.quatW[i] + this.quatX[i] * this.quatX[i]);
				float ty = 2.0F * (this.quatX[i] * this.quatY[i] - this.quatZ[i] * this.quatW[i]);

				pullForce *= 1.2F - 0.45F * Math.abs(normal);

				float liftAccel = Math.signum(normal) * 0.35F * pullForce;
				horizontalVel += tx * liftAccel;
				diveAmount += ty * liftAccel;

				rotateBy(i, tickDelta * timeScale);
			}
			gustBlend -= pullForce;
		}
		// Java's % keeps the sign, so turnAngle stays strictly between −TAU and TAU.
		if (p.motionMode == 1 || p.motionMode == 3) {
			this.turnAngle[i] = (this.turnAngle[i] + this.turnRate[i] * tickDelta * timeScale) % TAU;
		}
		// Dry particles drift along a curved path around the target
		if (!p.sheltered && ctx.density > 0.0F && this.wetness[i] < SETTLE_THRESHOLD) {
			float rainPush = pushAwayFromTarget(i, ctx);
			if (rainPush > 0.0F) {
				// The velocity is blended toward the orbit velocity by density, so density 1
				// replaces it fully; age is pulled back by the same share, which at density 1
				// stops aging while the particle orbits.
				horizontalVel += (this.avoidX - horizontalVel) * rainPush;
				gustBlend += (this.avoidY - gustBlend) * rainPush;
				diveAmount += (this.avoidZ - diveAmount) * rainPush;
				this.age[i] -= tickDelta * rainPush;
			}
		}
		if (ctx.raining) {
			pushFromEntities(i, ctx, tickDelta);
		}
		// Impulse velocities decay each step and are added on top of the wobble motion before
		// scaling by tickDelta.
		float dampX = this.velocityX[i] *= linDamp;
		float dampY = this.velocityY[i] *= linDamp;
		float dampZ = this.velocityZ[i] *= linDamp;
		float rawDx = (horizontalVel * timeScale + dampX) * tickDelta;
		float rawDy = (gustBlend * timeScale + dampY) * tickDelta;
		float rawDz = (diveAmount * timeScale + dampZ) * tickDelta;
		this.positionX[i] += rawDx;
		this.positionY[i] += rawDy;
		this.positionZ[i] += rawDz;
		// Position is moved before the collision check because moveAndCollide recovers the
		// previous Y from the raw step.
		moveAndCollide(collideKey, i, p, ctx.world, rawDx, rawDy, rawDz);
	}

	/**
	 * Outside the horizontal sight range returns 0; otherwise fills avoid with a velocity that
	 * circles the target at radius 2.3–3.4, turning one way or the other by phase, plus a pull
	 * toward a point on that circle, clamped to length 0.9, and returns ctx.density as the blend
	 * weight.
	 */
	private float pushAwayFromTarget(int i, SimContext ctx) {
		double dx = this.positionX[i] - ctx.targetX;
		double dz = this.positionZ[i] - ctx.targetZ;
		if (dx * dx + dz * dz > SIGHT_RANGE * SIGHT_RANGE) {
			return 0.0F;
		}
		float side = this.phase[i] < 0.5F ? -0.22F : 0.22F;
		float curveAngle = this.heading[i] + ctx.windSpeed * side;
		float avoidRadius = 2.3F + 1.1F * this.phase[i];
		float cx = class_3532.method_15362(curveAngle);
		float sz = class_3532.method_15374(curveAngle);
		double tx = ctx.targetX + avoidRadius * cx - this.positionX[i];
		double ty = ctx.targetY + 1.0 + 0.9 * this.phase[i]
			+ 0.25 * class_3532.method_15374(ctx.windSpeed * 0.7F + this.heading[i])
			- this.positionY[i];
		double tz = ctx.targetZ + avoidRadius * sz - this.positionZ[i];
		float vx = -avoidRadius * side * sz + (float) tx * 0.5F;
		float vy = (float) ty * 0.5F;
		float vz = avoidRadius * side * cx + (float) tz * 0.5F;
		float len = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
		float scale = len > 0.9F ? 0.9F / len : 1.0F;
		this.avoidX = vx * scale;
		this.avoidY = vy * scale;
		this.avoidZ = vz * scale;
		return ctx.density;
	}

	/**
	 * Adds repulsion, entity drag and a sideways swirl from each nearby entity, weighted by
	 * quadratic falloff; at distance 0.9 the falloff is 0.5 and the weight 0.25. The total
	 * velocity is then capped at length 3.
	 */
	private void pushFromEntities(int i, SimContext ctx, float tickDelta) {
		for (int ei = 0; ei < ctx.entityCount; ei++) {
			double dx = this.positionX[i] - ctx.entityX[ei];
			double dz = this.positionZ[i] - ctx.entityZ[ei];
			if (Math.abs(dx) > REPEL_RADIUS || Math.abs(dz) > REPEL_RADIUS) {
				continue;
			}
			double bottom = ctx.entityY[ei];
			double top = bottom + ctx.entityHeight[ei];
			// Closest point on the entity's vertical extent
			double nearestY = Math.min(Math.max(this.positionY[i], Math.min(bottom + 0.2, top)), top);
			double dy = this.positionY[i] - nearestY;
			double distSq = dx * dx + dy * dy + dz * dz;
			// Skips particles outside the sphere and ones almost exactly on the segment, where
			// dividing by dist would blow up.
			if (distSq >= REPEL_RADIUS * REPEL_RADIUS || distSq < 1.0E-6) {
				continue;
			}
			float dist = (float) Math.sqrt(distSq);
			float falloff = 1.0F - dist / REPEL_RADIUS;
			float weight = falloff * falloff;
			float evx = ctx.entityVelX[ei];
			float evy = ctx.entityVelY[ei];
			float evz = ctx.entityVelZ[ei];
			float entitySpeed = (float) Math.sqrt(evx * evx + evy * evy + evz * evz);
			float repel = (0.8F + 2.6F * entitySpeed) * weight * tickDelta / dist;
			float drag = 1.4F * weight * tickDelta;
			float swirl = (this.phase[i] < 0.5F ? -0.9F : 0.9F) * entitySpeed * weight * tickDelta / dist;
			this.velocityX[i] += (float) dx * repel + evx * drag - (float) dz * swirl;
			this.velocityY[i] += (float) dy * repel * 0.6F + evy * drag * 0.5F;
			this.velocityZ[i] += (float) dz * repel + evz * drag + (float) dx * swirl;
		}
		float speedSq = this.velocityX[i] * this.velocityX[i]
			+ this.velocityY[i] * this.velocityY[i]
			+ this.velocityZ[i] * this.velocityZ[i];
		// The negated test also returns when speedSq is NaN.
		if (!(speedSq > 9.0F)) {
			return;
		}
		float scale = 3.0F / (float) Math.sqrt(speedSq);
		this.velocityX[i] *= scale;
		this.velocityY[i] *= scale;
		this.velocityZ[i] *= scale;
	}

	/**
	 * Acts only when the particle ended inside its block's solid or fluid span: arriving from
	 * above launches a sheltered particle into a grounded state or bumps others up, arriving from
	 * below puts it just under the floor, and a sideways entry undoes the horizontal move and
	 * idles it if it is still inside after resampling.
	 */
	private void moveAndCollide(long seed, int i, ParticleProfile p, class_638 world, float rawDx, float rawDy, float rawDz) {
		long launchKey = seed ^ 0x15d2e6f5d2d4L;
		long idleKey = seed ^ 0x7714a90a18e8L;
		refreshSurface(i, world);
		float fy = this.floorY[i];
		float cy = this.ceilingY[i];
		if (Float.isNaN(fy)) {
			return;
		}
		if (this.positionY[i] < fy) {
			return;
		}
		if (this.positionY[i] >= cy) return;
		double previousY = this.positionY[i] - rawDy;
		if (previousY >= cy - 0.001) {
			// Entered from above: land on top
			if (p.sheltered) {
				launch(i, p, launchKey, cy);
				return;
			}
			this.positionY[i] = cy + 0.02;
			this.velocityY[i] = Math.max(this.velocityY[i], 0.08F);
			return;
		}
		if (previousY < fy) {
			this.positionY[i] = fy - 0.02;
			this.velocityY[i] = Math.min(this.velocityY[i], 0.0F);
			return;
		}
		this.positionX[i] -= rawDx;
		this.positionZ[i] -= rawDz;
		this.velocityX[i] = 0.0F;
		this.velocityZ[i] = 0.0F;
		refreshSurface(i, world);
		if (Float.isNaN(this.floorY[i])) {
			return;
		}
		if (this.positionY[i] >= this.floorY[i] && this.positionY[i] < this.ceilingY[i]) resetToIdle(idleKey, i);
	}

	/**
	 * Places the particle just above dropHeight, with a smaller offset for motion mode 2, and
	 * draws a grounded duration between minLaunch and maxLaunch; a mode 2 particle on a fluid
	 * surface goes to state 3 with 2 extra time units.
	 */
	private void launch(int i, ParticleProfile p, long seed, float dropHeight) {
		long randomSeed = seed ^ 0x2700e37335c2L;
		boolean attachedToWall = this.onSurface[i];
		this.positionY[i] = dropHeight + (p.motionMode == 2 ? 0.012 : this.sizeScale[i] * 0.6);
		this.velocityX[i] = 0.0F;
		this.velocityY[i] = 0.0F;
		this.velocityZ[i] = 0.0F;
		float launchImpulse = p.minLaunch + (p.maxLaunch - p.minLaunch) * nextRandom(randomSeed);
		if (attachedToWall && p.motionMode == 2) {
			this.state[i] = 3;
			launchImpulse += 2.0F;
		} else {
			this.state[i] = 2;
		}
		this.launchTimer[i] = launchImpulse;
		this.flightSpeed[i] = launchImpulse;
	}

	/**
	 * Counts down the grounded time; beyond that only motion mode 2 does more: state 3 drifts on
	 * fluid until it leaves the surface, and state 2 in rain can be kicked back into flight by a
	 * fast entity.
	 */
	private void stepFalling(int i, ParticleProfile p, SimContext ctx, float tickDelta, long seed, float angDamp) {
		long idleKey = seed ^ 0x3d18f84688f2L;
		long randomKey = seed ^ 0x78de54ca770cL;
		this.launchTimer[i] -= tickDelta;
		if (this.launchTimer[i] <= 0.0F) {
			resetToIdle(idleKey, i);
			return;
		}
		if (p.motionMode != 2) {
			return;
		}
		settleOrientation(i, angDamp);
		if (this.state[i] == 3) {
			// Drifts with the wind on a fluid surface
			this.positionX[i] += ctx.gustX * 0.12F * ctx.timeScale * tickDelta;
			this.positionZ[i] += ctx.gustZ * 0.12F * ctx.timeScale * tickDelta;
			refreshSurface(i, ctx.world);
			if (!this.onSurface[i]) {
				this.state[i] = 2;
				return;
			}
			this.positionY[i] = this.ceilingY[i] + 0.012;
			return;
		}
		if (!ctx.raining) {
			return;
		}
		for (int ei = 0; ei < ctx.entityCount; ei++) {
			double dx = this.positionX[i] - ctx.entityX[ei];
			double dz = this.positionZ[i] - ctx.entityZ[ei];
			double dy = this.positionY[i] - ctx.entityY[ei];
			float entitySpeed = (float) Math.sqrt(ctx.entityVelX[ei] * ctx.entityVelX[ei] + ctx.entityVelZ[ei] * ctx.entityVelZ[ei]);
			double distSq = dx * dx + dz * dz;
			// The entity must move faster than 1.2 horizontally and be within about 0.89
			// horizontally and 0.7 vertically; age is capped at half the lifespan so the revived
			// flight still has time left.
			if (entitySpeed > 1.2F && distSq < 0.8 && Math.abs(dy) < 0.7) {
				float distXZ = (float) Math.sqrt(Math.max(distSq, 0.0001));
				this.state[i] = STATE_FLYING;
				this.cooldown[i] = 0.0F;
				this.age[i] = Math.min(this.age[i], this.lifespan[i] * 0.5F);
				this.velocityX[i] = (float) dx / distXZ * 0.9F + ctx.entityVelX[ei] * 0.35F;
				this.velocityY[i] = 1.2F + 0.8F * nextRandom(randomKey);
				this.velocityZ[i] = (float) dz / distXZ * 0.9F + ctx.entityVelZ[ei] * 0.35F;
				this.positionY[i] += 0.05;
				return;
			}
		}
	}

	/**
	 * Measures distance in ellipsoid-normalised units; inside the ellipsoid passes, and a flying
	 * particle up to 1.5 radii out wraps to the opposite side if that point is open, while
	 * anything else is idled.
	 */
	private boolean collideWithWorld(long seed, int i, SimContext ctx) {
		long idleKey = seed ^ 0x40da305c0a80L;
		double nx = (this.positionX[i] - ctx.centerX) / ctx.radiusH;
		double ny = (this.positionY[i] - ctx.centerY) / ctx.radiusV;
		double nz = (this.positionZ[i] - ctx.centerZ) / ctx.radiusH;
		double distSq = nx * nx + ny * ny + nz * nz;
		if (distSq <= 1.0) {
			return true;
		}
		if (this.state[i] != STATE_FLYING || distSq >= 2.25) {
			resetToIdle(idleKey, i);
			return false;
		}
		// Wrap a flying particle to the opposite side of the volume
		double scale = -0.97 / Math.sqrt(distSq);
		double wrapX = ctx.centerX + nx * scale * ctx.radiusH;
		double wrapY = ctx.centerY + ny * scale * ctx.radiusV;
		double wrapZ = ctx.centerZ + nz * scale * ctx.radiusH;
		if (isOpenSpace(ctx.world, wrapX, wrapY, wrapZ, ParticleProfile.PROFILES.get(this.kind[i]).sheltered)) {
			this.positionX[i] = wrapX;
			this.positionY[i] = wrapY;
			this.positionZ[i] = wrapZ;
			this.lastBlockPos[i] = decodeLong(27857, 0x48fa9ee9e633b198L ^ seed);
			return true;
		}
		resetToIdle(idleKey, i);
		return false;
	}

	/**
	 * Combines the lifecycle fade, an edge fade and the eased light alpha; grounded particles fade
	 * over the last min(1.5, 0.6 × flightSpeed) of launchTimer, so a flightSpeed of 5 fades over
	 * the final 1.5.
	 */
	private float computeBrightness(int i, ParticleProfile p, SimContext ctx, float lightResp) {
		float a = this.fadeLevel[i];
		if (this.state[i] != STATE_FLYING) {
			a = a * Math.min(1.0F, this.launchTimer[i] / Math.min(1.5F, this.flightSpeed[i] * 0.6F));
		} else {
			float life = this.lifespan[i];
			a *= smoothstep(0.0F, p.fadeInRange, this.age[i]) * (1.0F - smoothstep(life - p.fadeOutRange, life, this.age[i]));
		}
		double dx = this.positionX[i] - ctx.centerX;
		double dy = this.positionY[i] - ctx.centerY;
		double dz = this.positionZ[i] - ctx.centerZ;
		double dxN = dx / ctx.radiusH;
		double dyN = dy / ctx.radiusV;
		double dzN = dz / ctx.radiusH;
		float distH = (float) Math.sqrt(dxN * dxN + dyN * dyN + dzN * dzN);
		float radialDist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
		// Fades out between 72% and 100% of the ellipsoid radius and also within 0.7–1.7 blocks of
		// the center, so particles vanish both at the edge and right at the center.
		float rangeFactor = (1.0F - smoothstep(0.72F, 1.0F, distH)) * smoothstep(0.7F, 1.7F, radialDist);
		this.smoothAlpha[i] += (computeTargetAlpha(i, ctx) - this.smoothAlpha[i]) * lightResp;
		return a * rangeFactor * this.smoothAlpha[i];
	}

	/**
	 * Darker surroundings raise the alpha and wetness lowers it; the steep slope maps darkness 0
	 * to 0.5, and darkness 0.06 or −0.06 saturates to 1 or 0.
	 */
	private float computeTargetAlpha(int i, SimContext ctx) {
		float darkness = 1.0F - ctx.lightFactor * this.ambientLight[i] * (1.0F - ctx.ambientFloor);
		darkness -= this.wetness[i];
		return Math.clamp(darkness / 0.12F + 0.5F, 0.0F, 1.0F);
	}

	/**
	 * Idle time is 0.2 plus 1.2 times one random draw.
	 */
	private void resetToIdle(long seed, int i) {
		long randomKey = seed ^ 0x45c6ac8cfffeL;
		this.state[i] = STATE_SETTLED;
		this.idleTimer[i] = 0.2F + 1.2F * nextRandom(randomKey);
	}

	/**
	 * Samples a direction from a uniform cosine and angle and a radius between SPAWN_SPREAD and
	 * the ellipsoid edge, then rejects points too close to the center or not open; on success it
	 * draws every per-particle random attribute and starts the particle flying.
	 */
	private boolean trySpawn(long seed, int i, ParticleProfile p, SimContext ctx) {
		long orientationKey = seed ^ 0x4cad51518070L;
		long norm = seed ^ 0xccf036375edL;
		float yCos = nextRandom(norm) * 2.0F - 1.0F;
		float phi = nextRandom(norm) * TAU;
		float ySin = (float) Math.sqrt(1.0F - yCos * yCos);
		float minScale = SPAWN_SPREAD / ctx.radiusH;
		float distScale = minScale + (1.0F - minScale) * nextRandom(norm);
		double testX = ctx.centerX + ySin * class_3532.method_15362(phi) * distScale * ctx.radiusH;
		double testY = ctx.centerY + yCos * distScale * ctx.radiusV;
		double testZ = ctx.centerZ + ySin * class_3532.method_15374(phi) * distScale * ctx.radiusH;
		double dx = testX - ctx.centerX;
		double dy = testY - ctx.centerY;
		double dz = testZ - ctx.centerZ;
		double normDist = dx * dx + dy * dy + dz * dz;
		// The rejection is needed because the vertical radius may be smaller: with radiusH 10 and
		// radiusV 2, a straight-up sample at distScale 0.5 is only 1 block from the center.
		if (normDist < SPAWN_SPREAD * SPAWN_SPREAD) {
			return false;
		}
		if (!isOpenSpace(ctx.world, testX, testY, testZ, p.sheltered)) {
			return false;
		}
		this.positionX[i] = testX;
		this.positionY[i] = testY;
		this.positionZ[i] = testZ;
		this.velocityX[i] = 0.0F;
		this.velocityY[i] = 0.0F;
		this.velocityZ[i] = 0.0F;
		this.lifespan[i] = p.minLife + (p.maxLife - p.minLife) * nextRandom(norm);
		// On the first spawn after populate or scatter the age starts anywhere up to 80% of the
		// lifespan.
		this.age[i] = this.needsInit[i] ? nextRandom(norm) * this.lifespan[i] * 0.8F : 0.0F;
		if (this.needsInit[i]) {
			this.fadeLevel[i] = 0.0F;
			this.needsInit[i] = false;
		}
		// Motion mode 0 gets an 8% chance of 1.5× size, and squaring sizeWeight biases sizes
		// toward minSize.
		float sizeBoost = p.motionMode == 0 && nextRandom(norm) < 0.08F ? 1.5F : 1.0F;
		float sizeWeight = nextRandom(norm);
		this.sizeScale[i] = (p.minSize + (p.maxSize - p.minSize) * sizeWeight * sizeWeight) * sizeBoost;
		this.brightnessBias[i] = (float) Math.pow(nextRandom(norm), 1.35);
		this.phase[i] = nextRandom(norm);
		this.wetness[i] = nextRandom(norm);
		this.heading[i] = nextRandom(norm) * TAU;
		this.wobbleRate[i] = 0.5F + 0.9F * nextRandom(norm);
		this.turnAngle[i] = nextRandom(norm) * TAU;
		this.turnRate[i] = (p.minSpin + (p.maxSpin - p.minSpin) * nextRandom(norm))
			* (nextRandom(norm) < 0.5F ? -1.0F : 1.0F);
		if (p.motionMode == 2) {
			randomOrientation(orientationKey, i);
			float ax = nextRandom(norm) * 2.0F - 1.0F;
			float ay = (nextRandom(norm) * 2.0F - 1.0F) * 0.45F;
			float az = nextRandom(norm) * 2.0F - 1.0F;
			// The spin axis has its Y part reduced by 0.45 and is rescaled so its length equals
			// the absolute turnRate.
			float turnScale = Math.abs(this.turnRate[i]) / Math.max(0.0001F, (float) Math.sqrt(ax * ax + ay * ay + az * az));
			this.angVelX[i] = ax * turnScale;
			this.angVelY[i] = ay * turnScale;
			this.angVelZ[i] = az * turnScale;
		}
		this.state[i] = STATE_FLYING;
		this.cooldown[i] = 0.0F;
		this.lastBlockPos[i] = decodeLong(20524, 0x5f0fb08188b18df7L ^ seed);
		refreshSurface(i, ctx.world);
		// smoothAlpha starts at its target so a respawned particle does not ease in from its old
		// value.
		this.smoothAlpha[i] = computeTargetAlpha(i, ctx);
		return true;
	}

	/**
	 * A point is open unless a sheltered particle is below the heightmap top of its column, the
	 * block holds fluid, or y falls within the collision shape's vertical span; only that Y span
	 * is checked, not the shape's X or Z extent.
	 */
	private boolean isOpenSpace(class_638 world, double x, double y, double z, boolean sheltered) {
		class_2338.class_2339 pos = this.scratchPos.method_10102(x, y, z);
		if (sheltered) {
			double surface = world.method_8624(class_2902.class_2903.field_13197, pos.method_10263(), pos.method_10260());
			if (y < surface) {
				return false;
			}
		}
		class_2680 blockState = world.method_8320(pos);
		if (!blockState.method_26227().method_15769()) {
			return false;
		}
		class_265 shape = blockState.method_26220(world, pos);
		if (!shape.method_1110()) {
			double bottom = pos.method_10264() + shape.method_1091(class_2350.class_2351.field_11052);
			if (y >= bottom) {
				double top = pos.method_10264() + shape.method_1105(class_2350.class_2351.field_11052);
				if (y < top) {
					return false;
				}
			}
		}
		return true;
	}

	// Samples the block or fluid at the particle, skipped while it stays in the same block
	private void refreshSurface(int i, class_638 world) {
		// Floor and ceiling come from the shape's min and max Y, or from the block bottom and
		// fluid height for fluid; light is sampled here too, so it only updates when the particle
		// changes block.
		class_2338.class_2339 pos = this.scratchPos.method_10102(this.positionX[i], this.positionY[i], this.positionZ[i]);
		long packedPos = pos.method_10063();
		if (packedPos == this.lastBlockPos[i]) {
			return;
		}
		this.lastBlockPos[i] = packedPos;
		class_2680 blockState = world.method_8320(pos);
		class_265 shape = blockState.method_26220(world, pos);
		class_3610 fluid = blockState.method_26227();
		if (!shape.method_1110()) {
			this.floorY[i] = (float) (pos.method_10264() + shape.method_1091(class_2350.class_2351.field_11052));
			this.ceilingY[i] = (float) (pos.method_10264() + shape.method_1105(class_2350.class_2351.field_11052));
			this.onSurface[i] = false;
		} else if (!fluid.method_15769()) {
			this.floorY[i] = pos.method_10264();
			this.ceilingY[i] = pos.method_10264() + fluid.method_15763(world, pos);
			this.onSurface[i] = true;
		} else {
			this.floorY[i] = Float.NaN;
			this.ceilingY[i] = Float.NaN;
			this.onSurface[i] = false;
		}
		this.ambientLight[i] = world.method_8314(class_1944.field_9284, pos) / 15.0F;
		this.lightSample[i] = world.method_8314(class_1944.field_9282, pos) / 15.0F;
	}

	/**
	 * Builds the four components from one uniform draw and two angles; since radiusA² + radiusB² =
	 * 1, the result is a unit quaternion.
	 */
	private void randomOrientation(long vi, int i) {
		long randomKey = vi ^ 0x40625232f59dL;
		float u = this.nextRandom(randomKey);
		float angleA = this.nextRandom(randomKey) * TAU;
		float angleB = this.nextRandom(randomKey) * TAU;
		float radiusA = (float) Math.sqrt(1.0F - u);
		float radiusB = (float) Math.sqrt(u);
		this.quatW[i] = radiusA * class_3532.method_15374(angleA);
		this.quatX[i] = radiusA * class_3532.method_15362(angleA);
		this.quatY[i] = radiusB * class_3532.method_15374(angleB);
		this.quatZ[i] = radiusB * class_3532.method_15362(angleB);
	}

	/**
	 * Adds a first-order increment built from half the angular velocity times amount, then
	 * renormalises through rotateTo.
	 */
	private void rotateBy(int i, float amount) {
		float qw = this.quatW[i];
		float qx = this.quatX[i];
		float qy = this.quatY[i];
		float qz = this.quatZ[i];
		float hx = this.angVelX[i] * 0.5F * amount;
		float hy = this.angVelY[i] * 0.5F * amount;
		float hz = this.angVelZ[i] * 0.5F * amount;
		this.rotateTo(i, qw + qz * hx + (hy * qy - hz * qx), qx + qz * hy + (hz * qw - hx * qy),
			qy + qz * hz + (hx * qx - hy * qw), qz - (hx * qw + hy * qx + hz * qy));
	}

	// Eases the orientation toward a resting pose
	private void settleOrientation(int i, float amount) {
		// The resting pose depends on phase; the target is negated when the dot product is
		// negative so the blend takes the shorter way, and blending stops once the two poses
		// nearly match.
		float angle = this.phase[i] * 3.1415927F;
		float half = 0.70710677F;
		float cos = class_3532.method_15362(angle);
		float sin = class_3532.method_15374(angle);
		float tw = -half * cos;
		float tx = half * sin;
		float ty = half * sin;
		float tz = half * cos;
		float dot = tw * this.quatW[i] + tx * this.quatX[i] + ty * this.quatY[i] + tz * this.quatZ[i];
		if (dot < 0.0F) {
			tw = -tw;
			tx = -tx;
			ty = -ty;
			tz = -tz;
		}
		if (Math.abs(dot) > 0.999999F) {
			return;
		}
		this.rotateTo(i, this.quatW[i] + (tw - this.quatW[i]) * amount, this.quatX[i] + (tx - this.quatX[i]) * amount,
			this.quatY[i] + (ty - this.quatY[i]) * amount, this.quatZ[i] + (tz - this.quatZ[i]) * amount);
	}

	/**
	 * The input must not be the zero vector, or the inverse length is infinite.
	 */
	private void rotateTo(int i, float w, float x, float y, float z) {
		float invLength = (float) (1.0D / Math.sqrt(w * w + x * x + y * y + z * z));
		this.quatW[i] = w * invLength;
		this.quatX[i] = x * invLength;
		this.quatY[i] = y * invLength;
		this.quatZ[i] = z * invLength;
	}

	/**
	 * Cubic ease between the edges, clamped to 0–1; x halfway between them gives 0.5.
	 */
	static float smoothstep(float edge0, float edge1, float x) {
		float t = Math.clamp((x - edge0) / (edge1 - edge0), 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	// Xorshift generator, result in [0, 1)
	private float nextRandom(long key) {
		// The shift amounts for each step and the final shift come from decodeInt lookups, and the
		// shifted state is scaled by 5.9604645E-8.
		long value = this.rngState;
		value ^= value << decodeInt(3867, 0x729b04a8a6c0d30L ^ key);
		value ^= value >>> decodeInt(25751, 0x17799dc5ddc2e6bdL ^ key);
		value ^= value << decodeInt(15350, 0x3f85ed78e0a39d9L ^ key);
		this.rngState = value;
		return (value >>> decodeInt(14664, 0x56d60bcd43bbbb64L ^ key)) * 5.9604645E-8F;
	}
}
