package dev.bellevo.features.skins3d;

import java.util.random.RandomGenerator;

/**
 * Decides when a habit fires: at low intensity every 600-1000 ticks (the first one after 30-60),
 * otherwise after a random gap between two decoded bounds; two fires are never closer than 400
 * ticks.
 */
final class RandomEventTimer {
	static final int minIntervalTicks;
	static final int maxIntervalTicks;

	private final RandomGenerator random;

	private long tickCount;
	private long nextFireTick = -1;
	private long lastFireTick = -400;
	private boolean wasLowIntensity;

	private static final long[] encodedKeys;
	private static final Integer[] decodeCache;

	static {
		try {
			long key = 1159029084742L;
			long[] values = new long[4];
			int count = 0;
			String data = "";
			int length = "".length();
			int offset = 0;
			outer: while (true) {
				int start = offset;
				offset += 8;
				byte[] bytes = data.substring(start, offset).getBytes("");
				long[] target = values;
				int slot = count;
				count++;
				long block = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48 | (bytes[2] & 0xffL) << 40
						| (bytes[3] & 0xffL) << 32 | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
						| (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
				int step = -1;
				while (true) {
					long decoded = block ^ key;
					switch (step) {
						case 0:
							target[slot] = decoded;
							if (offset >= length) {
								encodedKeys = values;
								decodeCache = new Integer[4];
								maxIntervalTicks = decodeValue(579, key ^ 0x4143dea2d11f9faL);
								minIntervalTicks = decodeValue(3265, key ^ 0x29d4c2dbb9ee7779L);
								break outer;
							}
							break;
						default:
							target[slot] = decoded;
							if (offset >= length) {
								data = "";
								length = ""
										.length();
								offset = 0;
								break;
							}
							continue outer;
					}
					int nextStart = offset;
					offset += 8;
					byte[] nextBytes = data.substring(nextStart, offset).getBytes("");
					target = values;
					slot = count;
					count++;
					block = (nextBytes[0] & 0xffL) << 56 | (nextBytes[1] & 0xffL) << 48 | (nextBytes[2] & 0xffL) << 40
							| (nextBytes[3] & 0xffL) << 32 | (nextBytes[4] & 0xffL) << 24 | (nextBytes[5] & 0xffL) << 16
							| (nextBytes[6] & 0xffL) << 8 | nextBytes[7] & 0xffL;
					step = 0;
				}
			}
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	RandomEventTimer(RandomGenerator random) {
		this.random = random;
	}

	/**
	 * Advances one tick with the current intensity; returns true when a fire is due.
	 */
	boolean tick(final int intensity) {
		long key = 0x53f5de3520fcL ^ 0x66c37bc7ce77L;
		++tickCount;
		final boolean low = intensity <= 6;
		if (nextFireTick < 0) {
			wasLowIntensity = low;
			nextFireTick = tickCount + (low ? nextRandomInt(+0x1e, +0x3c) : randomGapTicks(key));
		} else if (low != wasLowIntensity) {
			// Entering low intensity may bring the next fire forward; leaving it reschedules.
			wasLowIntensity = low;
			nextFireTick = low ? Math.min(nextFireTick, tickCount + nextRandomInt(+0x1e, +0x3c))
					: tickCount + randomGapTicks(key);
		}

		if (tickCount < nextFireTick) return false;
		// A fire is due; enforce a hard minimum spacing between fires.
		if (tickCount - lastFireTick < +0x190) return false;
		lastFireTick = tickCount;
		nextFireTick = tickCount + (low ? nextRandomInt(+0x258, +0x3E8) : randomGapTicks(key));

		return true;
	}

	/**
	 * Reset every bit of state back to "we haven't fired anything yet".
	 */
	void reset() {
		tickCount = 0;
		nextFireTick = -1;
		lastFireTick = -400;
		wasLowIntensity = false;
	}

	/**
	 * A random gap between the two decoded bounds.
	 */
	private int randomGapTicks(final long key) {
		return nextRandomInt(decodeValue(31469, 0x6147cd1dcbae3d9bL ^ key), decodeValue(18660, 0x12f97cca04d68f93L ^ key));
	}

	/**
	 * Pick a random integer between two bounds (inclusive).
	 */
	private int nextRandomInt(final int minInclusive, final int maxInclusive) {
		return random.nextInt(minInclusive, maxInclusive + 1);
	}

	private static int decodeValue(int seed, long comboKey) {
		int bucketIndex = seed ^ (int) (comboKey & 0x7fffL) ^ 0x29ff;
		if (decodeCache[bucketIndex] == null) decodeCache[bucketIndex] = (int) (encodedKeys[bucketIndex] ^ comboKey);
		return decodeCache[bucketIndex];
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
