/*
 * Turns a halo design and a Style into points in a HaloGeometry batch. build() derives shared
 * colours, intensity and stroke width from the Style, then hands off to one draw method per
 * design. Each draw method combines full or partial rings (strokeArc), bounded arcs (strokeLine,
 * strokeWave) and single flares (drawFlare). Those place points in the Basis frame with setPoint
 * and write them with emitPoint between batch.begin() and batch.end(). The helpers read instance
 * fields that only build() sets, so build() must run first. Style.density is a reveal amount:
 * below full, rings shrink to an arc around π and horizonMask fades anything outside it.
 */
package dev.bellevo.features.halo;

/**
 * Builds the procedural halo forms for the chosen design, writing them into the
 * {@link HaloGeometry} batch. Every form is laid out in the plane of the current {@link Basis}.
 */
final class HaloRenderer {
	/**
	 * Full turn, 2π, as a float; angles throughout are in radians.
	 */
	private static final float tau = 6.2831855f;

	/**
	 * Local frame for all geometry: origin, three axis vectors, a uniform scale and an angular
	 * phase; the defaults form the identity frame.
	 */
	static final class Basis {
		float originX, originY, originZ;
		float xAxisX = 1f, xAxisY, xAxisZ;
		float yAxisX, yAxisY = 1f, yAxisZ;
		float zAxisX, zAxisY, zAxisZ = 1f;
		float scale = 1f;
		float phase;
		/**
		 * Sets only the nine axis components, used as given; origin, scale and phase are assigned
		 * through the fields directly.
		 */
		void basis(float xAxisX, float xAxisY, float xAxisZ,
				   float yAxisX, float yAxisY, float yAxisZ,
				   float zAxisX, float zAxisY, float zAxisZ) {
			this.xAxisX = xAxisX; this.xAxisY = xAxisY; this.xAxisZ = xAxisZ;
			this.yAxisX = yAxisX; this.yAxisY = yAxisY; this.yAxisZ = yAxisZ;
			this.zAxisX = zAxisX; this.zAxisY = zAxisY; this.zAxisZ = zAxisZ;
		}
	}

	/**
	 * Inputs for one build: argb tints every colour, saturation and spin feed intensity and width,
	 * brightness scales radii and thicknesses, drift is the animation clock, density is the reveal
	 * amount and ripple sets the strength of the ripple band.
	 */
	static final class Style {
		int argb = 0xFFBF8FF7;
		float saturation = 0.7f;
		float brightness = 1f;
		float drift;
		float density = 1f;
		float spin;
		float ripple;
	}

	/** Base halo radius, multiplied by the style brightness. */
	static final float scale = 5.2f;
	/**
	 * Base stroke length, multiplied into width in build().
	 */
	private static final float spread = 2.6f;

	// Decoded at load time; not read by the renderer.
	private static final int reservedFirst;
	private static final int reservedSecond;
	private static final int reservedThird;

	/**
	 * Both arrays hold 25 slots; decodedCache fills lazily with the int form of the matching
	 * encodedTable entry.
	 */
	private static final long[] encodedTable;
	private static final Integer[] decodedCache;

	static {
		try {
			// Each 8-character chunk is packed big-endian into a long and XORed with this key
			// before it is stored.
			var key = 132056885195126L;
			var table = new long[25];
			var count = 0;
			// Each data block is read in 8-byte chunks; at least one chunk is read per block.
			for (var data : new String[]{"", ""}) {
				var length = data.length();
				var pos = 0;
				do {
					var bytes = data.substring(pos, pos + 8).getBytes("");
					pos += 8;
					var value = 0L;
					for (int index = 0; index < 8; index++) {
						// Shift then OR, so after eight passes the first byte sits in the top 8
						// bits.
						value = value << 8 | bytes[index] & 0xffL;
					}
					table[count++] = value ^ key;
				} while (pos < length);
			}
			encodedTable = table;
			decodedCache = new Integer[25];
			// Each call also fills decodedCache at the index it resolves to.
			reservedFirst = constant(32422, key ^ 0x20cb55dd0571fa65L);
			reservedSecond = constant(30723, key ^ 0x424d322021b57cc7L);
			reservedThird = constant(23109, key ^ 0x45595231f40ade91L);
		} catch (Throwable thrown) {
			// sneakyThrow rethrows the original throwable unwrapped; the throw keyword only
			// satisfies definite assignment of the final fields.
			throw sneakyThrow(thrown);
		}
	}

	/**
	 * Replaced on every build() and read by every helper below.
	 */
	private HaloGeometry batch;
	private Basis basis;
	private Style style;

	// Per-build derived state, set once in build() and read by the emit helpers.
	private int colorCore;
	private int colorEdge;
	private int colorWarm;
	private int colorGlow;
	private int colorBase;
	private float intensity;
	private float width;
	private float energy;

	// Current vertex under construction (setPoint -> setVertex -> emitVertex).
	private float posX;
	private float posY;
	private float posZ;
	private float fade;
	private float size;
	/**
	 * These slots hold setVertex arguments in order: lengthC gets length, lengthA axis, lengthB
	 * particle, tint hotspot, alphaBase view, kind softness, blendMode blend.
	 */
	private float lengthC;
	private float lengthA;
	private float lengthB;
	private float tint;
	private float alphaBase;
	private int kind;
	private int blendMode;

	/** Builds the full part arrangement for the given form into the batch. */
	void build(HaloGeometry batch, HaloDesign design, Basis basis, Style style) {
		// Keys for the encoded constant table.
		var key = 24564481230309L;
		this.batch = batch;
		this.basis = basis;
		this.style = style;
		// Clearing before the density check means a near-zero density leaves an empty batch, not
		// the previous build's points.
		batch.clear();
		if (style.density <= 0.002f) return;

		// Alpha is forced opaque so the colour blends below do not inherit the style's alpha.
		var argb = style.argb | 0xff000000;
		this.colorCore = ColorUtil.lerp(argb, 0xFFFFF7EC, 0.52f);
		this.colorEdge = ColorUtil.lerp(ColorUtil.saturate(argb, 0.12f), 0xFFFFF7EC, 0.12f);
		this.colorWarm = ColorUtil.lerp(ColorUtil.hue(argb, 0.075f), 0xFFFFF7EC, 0.45f);
		this.colorGlow = ColorUtil.lerp(argb, 0xFFFFB287, 0.55f);
		this.colorBase = ColorUtil.lerp(0xFF0D0A16, argb, 0.13f);
		// Energy is spin squared: spin 0.5 gives 0.25, so intensity gains a factor of 1.1125 and
		// width 1.0625.
		this.energy = style.spin * style.spin;
		// With the default saturation 0.7 and no spin, intensity is 0.32 + 0.476 = 0.796 and width
		// is 2.6 × 0.91 = 2.366.
		this.intensity = (0.32f + 0.68f * style.saturation) * (1f + 0.45f * energy);
		this.width = spread * (0.42f + 0.7f * style.saturation) * (1f + 0.25f * energy);
		// Despite its name, this is the base radius passed to every design: 5.2 at brightness 1.
		var brightness = scale * style.brightness;

		switch (design) {
			case CORE -> drawCore(key ^ 0x249e0fa7f16bL, brightness);
			case SPOKES -> drawSpokes(key ^ 0x2d98918b9e4dL, brightness);
			case PETALS -> drawPetals(key ^ 0x549d25ebdb9cL, brightness);
			case SWIRL -> drawSwirl(key ^ 0xf7d5d4c47bL, brightness);
			case DUAL_RING -> drawDualRing(key ^ 0x2aca3c70d25dL, brightness);
			case TRIAD -> drawTriad(key ^ 0x73df6a8ccaaL, brightness);
			// Any other design leaves the batch cleared.
			default -> { }
		}
	}

	// ── geometry synthesis ──────────────────────────────────────────────

	/**
	 * Core — a single flickering ring with two travelling highlights and a warm tint.
	 */
	private void drawCore(long key, float radius) {
		var drift = style.drift;
		// The flicker factor swings between 0.86 and 1.0.
		var flicker = 0.93f + 0.07f * (float) Math.sin(drift * 1.25f);
		var thickness = 0.3f * style.brightness;
		strokeArc(radius, 0f, constant(22801, 0xb9665bbf6dfd82eL ^ key), (angle, glow) -> {
			// One highlight moves forward at 1.05 × drift, a second runs backward at 0.66 × drift,
			// offset by 2.2 rad at 55% weight; glow adds brightening at the ends of a partly
			// revealed arc.
			var ripple = gaussian(angle, drift * 1.05f) + 0.55f * gaussian(angle, -drift * 0.66f + 2.2f)
					+ ripple(angle) + glow;
			var bright = 0.5f + 0.5f * (float) Math.sin(angle + drift * 0.35f);
			// bright stays in 0..1, so the core colour is at most 28% warm.
			var color = ColorUtil.lerp(colorCore, colorWarm, 0.28f * bright);
			setVertex(thickness * (1f + 0.12f * ripple), width * (1f + 0.3f * ripple),
					0.95f + 0.45f * ripple,
					intensity * 0.62f * flicker * (0.9f + 0.6f * ripple),
					1f, 0.55f + 0.35f * Math.min(ripple, 1f),
					color,
					ColorUtil.lerp(colorEdge, colorWarm, 0.3f * bright));
		});
	}

	/**
	 * Spokes — an inner ring, four rotating spoke arcs and a pulsing flare after each spoke.
	 */
	private void drawSpokes(long key, float radius) {
		var drift = style.drift;
		var brightness = style.brightness;

		// Inner ring.
		strokeArc(radius * 0.74f, 0f, constant(1867, 0x9e9f29640f76959L ^ key), (angle, glow) -> {
			var ripple = gaussian(angle, -drift * 1.4f) + ripple(angle) + glow;
			setVertex(0.17f * brightness * (1f + 0.2f * ripple), width * 0.75f * (1f + 0.4f * ripple),
					0.82f + 0.5f * ripple, intensity * 0.42f * (0.75f + 0.8f * ripple),
					1f, 0.45f + 0.4f * Math.min(ripple, 1f), colorCore, colorEdge);
		});

		var rotation = drift * 0.32f;
		for (int line = 0; line < 4; line++) {
			// Four spokes a quarter turn apart, all rotating together at 0.32 × drift.
			var spin = line * tau / 4f + rotation;
			// The phase is shifted by a quarter turn per spoke, so the spokes brighten in
			// sequence.
			var brightnessBoost = 0.5f + 0.5f * (float) Math.sin(drift * 1.7f - line * tau / 4f);
			// Each spoke arc spans ±0.56 rad around its centre angle.
			var crossWidth = 0.56f;
			var warmMix = 0.18f * (line % 2);
			strokeLine(radius, 0f, spin - crossWidth, spin + crossWidth,
					constant(26108, 0x3967d27e12b00be8L ^ key), (angle, progress) -> {
						// Tapers the spoke ends: 0.45 at either end, rising to 1 once progress is
						// 0.2 from both ends.
						var wet = 0.45f + 0.55f * smooth(0f, 0.2f, Math.min(progress, 1f - progress));
						var ripple = ripple(angle)
								+ 0.6f * gaussian(angle, spin + (brightnessBoost - 0.5f) * 0.6f) * brightnessBoost;
						setVertex(0.27f * brightness * wet * (1f + 0.15f * ripple), width * (1f + 0.35f * ripple),
								(0.88f + 0.32f * brightnessBoost + 0.4f * ripple) * (0.75f + 0.25f * wet),
								intensity * 0.6f * (0.8f + 0.45f * brightnessBoost + 0.6f * ripple),
								1f, 0.5f + 0.3f * brightnessBoost,
								ColorUtil.lerp(colorCore, colorWarm, warmMix), colorEdge);
					});

			// Flare an eighth turn past the spoke.
			var kingAngle = spin + 0.7853982f;
			// The fourth power of a 0..1 sine keeps kingSize near 0 most of the time, with short
			// peaks to 1.
			var kingSize = (float) Math.pow(0.5 + 0.5 * Math.sin(drift * 2.2f - line * tau / 4f - 0.7853982f), 4.0);
			// The mask is taken at the world angle (phase added), because the revealed arc is
			// fixed around π in world space.
			var mask = horizonMask(kingAngle + basis.phase);
			if (mask > 0.01f) {
				drawFlare(radius, 0f, kingAngle,
						0.3f * brightness * (0.8f + 0.4f * kingSize),
						width * 0.8f * (1f + kingSize),
						(1f + 0.8f * kingSize) * mask,
						intensity * 0.7f * (0.6f + kingSize) * mask,
						0.75f + 0.25f * kingSize,
						colorCore, colorEdge, 0.35f + 0.55f * kingSize);
			}
		}
	}

	/**
	 * Petals — a pulsing ring with radial petals; every other petal ends in a flare.
	 */
	private void drawPetals(long key, float radius) {
		var drift = style.drift;
		var brightness = style.brightness;

		// Ring whose highlight is a narrow cosine pulse travelling with drift.
		strokeArc(radius, 0f, constant(23931, 0x4628733e4c976a5L ^ key), (angle, glow) -> {
			var ripple = 0.6f * pulse(angle, drift) + ripple(angle) + glow;
			setVertex(0.28f * brightness * (1f + 0.12f * ripple), width * (1f + 0.4f * ripple),
					0.92f + 0.5f * ripple, intensity * 0.55f * (0.85f + 0.8f * ripple),
					1f, 0.5f + 0.35f * Math.min(ripple, 1f), colorCore, colorEdge);
		});

		// The petal count comes from the table, and petals are spread evenly around the turn.
		var petals = constant(15317, 0x70830f234dd9012L ^ key);
		for (int petal = 0; petal < petals; petal++) {
			var direction = petal * tau / petals;
			var mask = horizonMask(direction + basis.phase);
			if (mask <= 0.01f) continue;
			var featured = petal % 2 == 0;
			// Even petals are 2.6 × brightness long, odd ones 1.55; smooth(0, 1, mask) shortens
			// petals that sit near the horizon edge.
			var petalLength = (featured ? 2.6f : 1.55f) * brightness * smooth(0f, 1f, mask);
			var dilation = pulse(direction, drift);
			var preference = (0.85f + 0.6f * dilation + ripple(direction)) * mask;
			// A refused begin ends the whole petal loop, not just this petal.
			if (!batch.begin(0, false, 0f)) return;
			// Five samples along the petal, at across = 0, 0.25, 0.5, 0.75 and 1.
			for (int sample = 0; sample <= 4; sample++) {
				var across = sample / 4f;
				// The petal bows outward quadratically, reaching radius + 0.25 × brightness at its
				// tip.
				var along = radius + 0.25f * brightness * across * across;
				// View falls 35% toward the tip, plus a narrow bump centred at across 0.85.
				var view = preference * (1f - 0.35f * across)
						+ 0.5f * dilation * (float) Math.exp(-(across - 0.85f) * (across - 0.85f) / 0.04f) * mask;
				// Height grows with across, so each petal rises along the basis y axis.
				setPoint(along, petalLength * across, direction + basis.phase);
				// Written directly with emitPoint, so strokeWave's mask scaling does not apply;
				// the mask enters through view and petalLength instead.
				emitPoint(0.3f * brightness * (1f - 0.9f * (float) Math.pow(across, 0.9f)),
						width * 0.75f * (0.7f + 0.5f * dilation), view,
						intensity * 0.7f * view, 1f, 0.55f + 0.35f * dilation,
						ColorUtil.lerp(colorCore, colorWarm, 0.25f * across), colorEdge);
			}
			batch.end();
			if (featured) {
				// The flare sits at the petal tip, just above its end height.
				drawFlare(radius + 0.25f * brightness, petalLength + 0.15f * brightness, direction,
						0.15f * brightness * (0.7f + 0.6f * dilation), width * 0.45f,
						(0.6f + 0.8f * dilation) * mask, intensity * 0.45f * (0.4f + dilation) * mask,
						0.6f, colorCore, colorEdge, 0.15f + 0.6f * dilation);
			}
		}
	}

	/**
	 * Swirl — a dim ring with hashed drifting motes around it.
	 */
	private void drawSwirl(long key, float radius) {
		var hashKey = key ^ 0x49ea04534ec9L;
		var drift = style.drift;
		var brightness = style.brightness;
		strokeArc(radius, 0f, constant(14792, 0x3ab9bb593b4d0de1L ^ key), (angle, glow) -> {
			var ripple = 0.5f * gaussian(angle, drift * 0.5f) + ripple(angle) + glow;
			setVertex(0.12f * brightness * (1f + 0.3f * ripple), width * 0.8f * (1f + 0.4f * ripple),
					0.55f + 0.45f * ripple, intensity * 0.34f * (0.8f + 0.8f * ripple),
					0.8f, 0.4f + 0.3f * Math.min(ripple, 1f), colorCore, colorEdge);
		});

		var swirl = constant(15188, 0x3ab0ec154310f7aL ^ key);
		for (int particle = 0; particle < swirl; particle++) {
			// Each mote gets a hashed base angle, a hashed speed of 0.16 to 0.46 × drift and the
			// basis phase.
			var angle = hash(particle, hashKey, 1) * tau + drift * (0.16f + 0.3f * hash(particle, hashKey, 2)) + basis.phase;
			var mask = horizonMask(angle);
			if (mask <= 0.01f) continue;
			// Distance ranges from 0.88 to 1.12 × radius, and lift from −0.75 to +0.75 ×
			// brightness.
			var distance = radius * (0.88f + 0.24f * hash(particle, hashKey, 3));
			var lift = (hash(particle, hashKey, 4) - 0.5f) * 1.5f * brightness;
			// Life is a cubed 0..1 sine with a hashed rate and offset, so each mote blinks on its
			// own schedule.
			var life = (float) Math.pow(0.5 + 0.5 * Math.sin(drift * (1.1f + 2.4f * hash(particle, hashKey, 5))
					+ hash(particle, hashKey, constant(2028, 0x4eb61f3ef6d33cbL ^ key)) * tau), 3.0);
			// Every mote whose index is a multiple of the table value is featured: 35% longer,
			// brighter and with more spin.
			var featured = particle % constant(12635, 0x37e3c8bd44568561L ^ key) == 0;
			var length = (0.15f + 0.22f * hash(particle, hashKey, constant(1775, 0x1ce7e9d36339b2d7L ^ key)))
					* brightness * (featured ? 1.35f : 1f);
			var alpha = (0.55f + 0.85f * life + (featured ? 0.35f : 0f) + ripple(angle)) * mask;
			var accent = hash(particle, hashKey, constant(31009, 0x2d2b767ae8d1cd00L ^ key)) > 0.5f
					? colorWarm : constant(25543, 0xc3dd035e62d57e4L ^ key);
			// The phase is subtracted because drawFlare adds it back.
			drawFlare(distance, lift, angle - basis.phase,
					length * (0.75f + 0.45f * life), width * 0.55f * (0.7f + 0.6f * life),
					alpha, intensity * 0.45f * alpha, 0.8f, ColorUtil.lerp(colorCore, accent, 0.35f),
					colorEdge, featured ? 0.25f + 0.75f * life : 0.3f * life);
		}
	}

	/**
	 * Dual Ring — two bright rings either side of a dim middle band.
	 */
	private void drawDualRing(long key, float radius) {
		var colorKey = key ^ 0x35ec80a57dd9L;
		var drift = style.drift;
		var brightness = style.brightness;
		// Used as the height of the inner and outer rings; the middle band stays at height 0.
		var gap = 0.12f * brightness;
		strokeArc(radius - 0.44f * brightness, gap, constant(14792, 0x3ab99164d2e91bc7L ^ key), (angle, glow) -> {
			// Two highlights exactly π apart, moving at 0.4 × drift.
			var ripple = 0.6f * (gaussian(angle, drift * 0.4f + 1.2f) + gaussian(angle, drift * 0.4f + 1.2f + (float) Math.PI))
					+ ripple(angle) + glow;
			setVertex(0.07f * brightness, width * 0.6f * (1f + 0.4f * ripple),
					0.6f + 0.6f * ripple, intensity * 0.3f * (0.7f + ripple), 0.9f, 0.5f, colorCore, colorEdge);
		});
		strokeArc(radius, 0f, constant(14792, 0x3ab99164d2e91bc7L ^ key), (angle, glow) -> {
			var ripple = ripple(angle) + glow;
			// Alpha scales with ripple plus glow, so with no ripple and a full reveal the middle
			// band is invisible.
			setVertex(0.5f * brightness, width * 0.5f, 1f, intensity * 0.12f * ripple,
					1f, 0f, ColorUtil.lerp(colorBase, colorCore, 0.12f * ripple), colorEdge);
		});
		// The outer ring gets the same paired highlights at full weight and the strongest alpha.
		strokeArc(radius + 0.44f * brightness, gap, constant(22801, 0xb966befc508fb18L ^ key), (angle, glow) -> {
			var ripple = gaussian(angle, drift * 0.4f + 1.2f) + gaussian(angle, drift * 0.4f + 1.2f + (float) Math.PI)
					+ ripple(angle) + glow;
			setVertex(0.11f * brightness * (1f + 0.25f * ripple), width * 1.25f * (1f + 0.6f * ripple),
					0.9f + 0.8f * ripple, intensity * 0.8f * (0.75f + 1.1f * ripple), 1f,
					0.6f + 0.3f * Math.min(ripple, 1f),
					ColorUtil.lerp(colorCore, constant(9359, 0x7d0216fd71cbfb5aL ^ colorKey), 0.2f), colorEdge);
		});
	}

	/**
	 * Triad — three bending arcs, then two travelling sparks per arc.
	 */
	private void drawTriad(long key, float radius) {
		var colorKey = key ^ 0x69164599c322L;
		var drift = style.drift;
		var brightness = style.brightness;
		for (int pod = 0; pod < 3; pod++) {
			// Phases 2.09 rad apart, close to a third of a turn, so the arcs pulse in turn.
			var pulse = 0.5f + 0.5f * (float) Math.sin(drift * 0.75f + pod * 2.09f);
			var reach = 0.4f * brightness * pulse;
			// The bend height ranges from −0.30 to +0.06 × brightness.
			var bend = (0.18f * (float) Math.sin(drift * 0.6f + pod * 1.7f) - 0.12f) * brightness;
			var wave = 0.08f * (float) Math.sin(drift * 0.5f + pod * 2.6f);
			// Each of the three arcs covers a third of the turn, less 0.1 rad at each end, leaving
			// gaps between them.
			var start = pod * tau / 3f + 0.1f;
			var end = (pod + 1) * tau / 3f - 0.1f;
			var center = (start + end) / 2f;
			strokeWave(radius + reach, bend, start, end, constant(16280, 0x6f68800be3f20376L ^ key), (angle, progress) -> {
				var edgeDistance = Math.min(progress, 1f - progress);
				// bright is 1 at the arc ends and drops to 0 once 0.12 of progress in from either
				// end.
				var bright = 1f - smooth(0f, 0.12f, edgeDistance);
				var ripple = ripple(angle)
						+ 0.35f * gaussian(angle, center + 0.6f * (float) Math.sin(drift * 0.4f));
				var hue2 = ColorUtil.lerp(colorCore,
						ColorUtil.lerp(colorGlow, constant(25543, 0xc3dbee980c89c17L ^ colorKey), 0.3f), bright);
				setVertex(0.3f * brightness * (0.75f + 0.25f * smooth(0f, 0.06f, edgeDistance)),
						width * (1f + 0.35f * bright + 0.3f * ripple),
						0.88f + 0.42f * bright + 0.4f * ripple,
						intensity * 0.55f * (0.8f + 0.7f * bright + 0.6f * ripple),
						1f, 0.35f + 0.3f * bright, hue2, ColorUtil.lerp(colorEdge, colorGlow, 0.6f * bright));
			}, (angle, progress) -> wave * (progress - 0.5f) * 2f * brightness);
		}

		for (int pod = 0; pod < 3; pod++) {
			var axis = pod * tau / 3f;
			var podMask = horizonMask(axis + basis.phase);
			for (int star = 0; star < 2; star++) {
				// along repeats 0..1 every 1.8 units of drift; the two sparks in a pod are half a
				// cycle apart, and pods are offset by 0.23.
				var along = fract(drift / 1.8f + star * 0.5f + pod * 0.23f);
				// Ramps in over the first 0.12 and then decays; at along 0.5 this gives 1 ×
				// 0.5^1.5 ≈ 0.354 before the pod mask.
				var fadeOut = smooth(0f, 0.12f, along) * (float) Math.pow(1f - along, 1.5) * podMask;
				if (fadeOut <= 0.01f) continue;
				// A sideways offset converted to radians by dividing the arc length by the radius.
				var east = (float) Math.sin(along * 5f + pod + star * 2) * 0.35f * brightness;
				// The spark drifts outward by up to 0.3 and rises from 0.2 to 1.7 × brightness
				// while it shrinks.
				drawFlare(radius + 0.3f * brightness * along, (0.2f + 1.5f * along) * brightness, axis + east / radius,
						0.13f * brightness * (1f - 0.6f * along), width * 0.35f,
						0.95f * fadeOut, intensity * 0.4f * fadeOut, 0.7f,
						ColorUtil.lerp(colorGlow, constant(25543, 0xc3dd7ffc5515f35L ^ key), 0.35f), colorGlow,
						0.15f * fadeOut);
			}
		}
	}

	// ── batch primitives ────────────────────────────────────────────────

	/** Returns the height offset for an angle and the progress along the stroke. */
	private interface Sampler { float at(float angle, float progress); }

	/**
	 * Strokes a ring. While the halo is only partly revealed, an arc centred at π is drawn
	 * instead, with a glow weight that peaks at its two ends.
	 */
	private void strokeArc(float radius, float height, int segments, Emitter emitter) {
		// Cubic ease: a density of 0.5 gives a reveal of 1 − 0.125 = 0.875.
		var reveal = easeOut(style.density);
		// A full reveal draws a closed strip with exactly segments points and no repeated end
		// point.
		if (reveal >= 0.999f) {
			if (!batch.begin(0, true, 0f)) return;
			for (int index = 0; index < segments; index++) {
				var angle = index * tau / segments;
				setPoint(radius, height, angle);
				// Points sit at raw angles, but the emitter sees the angle minus the phase, so
				// only the highlights rotate with the phase.
				emitter.at(angle - basis.phase, 0f);
				emitVertex();
			}
			batch.end();
			return;
		}
		// Half-width of the visible arc: a reveal of 0.875 gives about 2.749 rad on either side of
		// π.
		var span = (float) Math.PI * reveal;
		// The open arc needs its own sample count; for example, 40 segments at reveal 0.5 give
		// round(20) + 1 = 21 steps, and it is never fewer than 2.
		var subdiv = Math.max(2, Math.round(segments * reveal) + 1);
		if (!batch.begin(0, false, 0f)) return;
		for (int index = 0; index <= subdiv; index++) {
			var progress = (float) index / subdiv;
			var angle = (float) Math.PI - span + 2f * span * progress;
			// Angular distance from the nearer end of the arc.
			var edge = Math.min(progress, 1f - progress) * 2f * span;
			// Glow is 1.4 at each end; 0.1 rad in, it is 1.4 × e^−0.2 ≈ 1.15.
			var glow = 1.4f * (float) Math.exp(-edge * edge / 0.05f);
			setPoint(radius, height, angle);
			emitter.at(angle - basis.phase, glow);
			emitVertex();
		}
		batch.end();
	}

	/** Strokes an arc between two angles at a fixed height. */
	private void strokeLine(float radius, float height, float begin, float end, int segments, PointEmitter emitter) {
		strokeWave(radius, height, begin, end, segments, emitter, null);
	}

	/**
	 * Strokes an arc between two angles, optionally offsetting the height per point. The strip
	 * is broken wherever the horizon mask hides it.
	 */
	private void strokeWave(float radius, float height, float begin, float end, int segments,
							PointEmitter emitter, Sampler sampler) {
		// Placement and masking use the phased angle, while the emitter sees the unphased angle.
		var phase = basis.phase;
		if (!batch.begin(0, false, 0f)) return;
		var drawn = false;
		for (int index = 0; index <= segments; index++) {
			var progress = (float) index / segments;
			var angle = begin + (end - begin) * progress;
			var mask = horizonMask(angle + phase);
			// A hidden point closes any open part and starts a new one, so visible stretches on
			// either side of a gap are not joined.
			if (mask <= 0.02f) {
				if (drawn) {
					batch.end();
					if (!batch.begin(0, false, 0f)) return;
					drawn = false;
				}
				continue;
			}
			var offset = sampler == null ? 0f : sampler.at(angle, progress);
			setPoint(radius, height + offset, angle + phase);
			emitter.at(angle, progress);
			// Runs after the emitter has set the vertex, so the mask fades axis and particle and
			// shrinks size to no less than 40%.
			scaleVertex(mask);
			emitVertex();
			drawn = true;
		}
		// Closes the last part, which may hold no points if the tail was hidden.
		batch.end();
	}

	/** Emits a single flare point as its own batch part. */
	private void drawFlare(float distance, float height, float angle,
						   float streakLength, float edge, float particle, float alpha,
						   float hotspot, int softness, int blend, float spin) {
		// Flares are part type 1; spin is clamped to 0..1 and passed to begin.
		if (!batch.begin(1, false, Math.clamp(spin, 0f, 1f))) return;
		setPoint(distance, height, angle + basis.phase);
		// Hotspot stays at the caller's value, but view is fixed at 0.75.
		emitPoint(streakLength, edge, particle, alpha, hotspot, 0.75f, softness, blend);
		batch.end();
	}

	// ── vertex helpers ──────────────────────────────────────────────────

	/** Places the next vertex on the design circle in the basis plane. */
	private void setPoint(float distance, float height, float angle) {
		// Angle 0 lies along the basis x axis and π/2 along its z axis; height runs along y.
		var localX = distance * (float) Math.cos(angle);
		var localZ = distance * (float) Math.sin(angle);
		var b = basis;
		var basisScale = b.scale;
		// The scale applies after rotation, so the origin itself is not scaled.
		posX = b.originX + (localX * b.xAxisX + height * b.yAxisX + localZ * b.zAxisX) * basisScale;
		posY = b.originY + (localX * b.xAxisY + height * b.yAxisY + localZ * b.zAxisY) * basisScale;
		posZ = b.originZ + (localX * b.xAxisZ + height * b.yAxisZ + localZ * b.zAxisZ) * basisScale;
	}

	/** Sets the pending vertex's shape and marks it ready to emit. */
	private void setVertex(float size, float length, float axis, float particle, float hotspot, float view,
						   int softness, int blend) {
		this.size = size;
		this.lengthC = length;
		this.lengthA = axis;
		this.lengthB = particle;
		this.tint = hotspot;
		this.alphaBase = view;
		this.kind = softness;
		this.blendMode = blend;
		this.fade = 1f;
	}

	/** Scales the pending vertex's strength and size by a mask factor. */
	private void scaleVertex(float factor) {
		lengthA *= factor;
		lengthB *= factor;
		// Size keeps a 40% floor: a factor of 0.5 gives 0.7.
		size *= 0.4f + 0.6f * factor;
	}

	/** Writes the pending vertex once. */
	private void emitVertex() {
		// An emitter that skips setVertex produces no point, and a second emitVertex without a new
		// setVertex writes nothing.
		if (fade > 0f) {
			fade = 0f;
			emitPoint(size, lengthC, lengthA, lengthB, tint, alphaBase, kind, blendMode);
		}
	}

	/** Writes the vertex to the batch, scaled by the basis scale and spin energy. */
	private void emitPoint(float size, float length, float axis, float particle, float hotspot, float view,
						   int softness, int blend) {
		var basisScale = basis.scale;
		// Spin energy lengthens the axis by up to 20% and raises view by 0.25 × energy, capped at
		// 1.
		batch.point(posX, posY, posZ, size * basisScale, length * basisScale, axis * (1f + 0.2f * energy),
				particle, hotspot, Math.min(1f, view + 0.25f * energy), softness, blend);
	}

	/** Fades out geometry outside the revealed arc around π. */
	private float horizonMask(float angle) {
		// Uses the same easing as strokeArc, so masked strokes and partial rings end at the same
		// angle.
		var exposure = easeOut(style.density);
		if (exposure >= 0.999f) return 1f;
		var exposed = Math.abs(wrap(angle - (float) Math.PI));
		var edge = (float) Math.PI * exposure;
		// For an exposure of 0.5 the edge is about 1.571 rad: fully visible up to 1.521 from π,
		// gone beyond 1.771.
		return 1f - smooth(edge - 0.05f, edge + 0.2f, exposed);
	}

	/** Bright band whose distance from π shrinks as the ripple strength grows. */
	private float ripple(float angle) {
		var strength = style.ripple;
		if (strength <= 0.001f) return 0f;
		// Strength 1 centres the band at π; strength 0.5 moves it to about 1.806 rad on each side.
		var reach = (1f - strength) * (float) Math.PI * 1.15f;
		var distance = Math.abs(wrap(angle + basis.phase - (float) Math.PI)) - reach;
		// The peak is 1.6 × strength, and the band is about 0.35 rad wide.
		return 1.6f * strength * (float) Math.exp(-distance * distance / 0.06f);
	}

	private static float gaussian(float fx, float peak) {
		// Wrapping makes the bump periodic; it is 1 at the peak and about 0.37 at 0.3 rad away.
		var center = wrap(fx - peak);
		return (float) Math.exp(-center * center / 0.09f);
	}

	/** Returns a sharp cosine pulse travelling with the given drift. */
	private static float pulse(float fx, float peak) {
		// The peak moves at 1.6 × drift, and the fifth power narrows the cosine lobe.
		return (float) Math.pow(0.5 + 0.5 * Math.cos(fx - peak * 1.6f), 5.0);
	}

	/**
	 * Cubic ease-out on the clamped input.
	 */
	private static float easeOut(float fb) { var c = clamp01(fb); return 1f - (1f - c) * (1f - c) * (1f - c); }

	/** Clamps a value to 0–1. */
	private static float clamp01(float fb) { return Math.clamp(fb, 0f, 1f); }

	/** Wraps an angle into the [−π, π) range. */
	static float wrap(float fx) {
		// Java's % keeps the sign of the dividend, so negative results are shifted up by one turn.
		var axial = (fx + (float) Math.PI) % tau;
		if (axial < 0f) axial += tau;
		return axial - (float) Math.PI;
	}

	/** Smoothstep curve within the given edge range. */
	static float smooth(float left, float right, float probe) {
		// Requires left < right; the result is 0 at or below left and 1 at or above right.
		var phase = Math.clamp((probe - left) / (right - left), 0f, 1f);
		return phase * phase * (3f - 2f * phase);
	}

	private static float fract(float fx) { return fx - (float) Math.floor(fx); }

	/** Integer hash of an index and salt, returned as a value in 0–1. */
	private static float hash(int index, long key, int salt) {
		// Multiply and xor-shift rounds using table values; int overflow wraps, which the mixing
		// relies on.
		var mixed = index * constant(31680, 0x4cf2bd3ef2130134L ^ key) + salt * constant(15587, 0x324996624f83c614L ^ key);
		mixed = (mixed ^ mixed >>> constant(28815, 0x3f4142e274b48a74L ^ key)) * constant(24711, 0x6a5711ca17749a6bL ^ key);
		mixed = (mixed ^ mixed >>> constant(19433, 0xbef67c454f311bL ^ key)) * constant(16418, 0x1a4be82f2fa93ac3L ^ key);
		// The low bits are selected by the table mask and divided by 65535.
		return ((mixed ^ mixed >>> constant(26933, 0x1427ac72730e93daL ^ key)) & constant(21678, 0x2a751db6ecf12e4aL ^ key))
				/ 65535.0f;
	}

	/** Looks up and caches an int from the encoded table. */
	private static int constant(int id, long key) {
		// The index mixes id with the low 15 bits of key and must land within the 25 slots.
		var index = id ^ (int) (key & 0x7fffL) ^ 0x75b4;
		// The first lookup XORs the stored long with key and keeps its low 32 bits; later lookups
		// of the same index return the cached int.
		if (decodedCache[index] == null) {
			decodedCache[index] = (int) (encodedTable[index] ^ key);
		}
		return decodedCache[index];
	}

	/**
	 * Erasure turns the cast into a no-op, so the original throwable propagates even when checked;
	 * the return type only lets callers write throw.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/** Minimal linear-interpolated color helpers. */
	static final class ColorUtil {
		private ColorUtil() {}

		static int lerp(int left, int right, float fb) {
			// The factor is clamped, so lerp never extrapolates past either colour.
			var axis = clamp01(fb);
			return channel(left, right, 24, axis) << 24
					| channel(left, right, 16, axis) << 16
					| channel(left, right, 8, axis) << 8
					| channel(left, right, 0, axis);
		}

		private static int channel(int left, int right, int bits, float axis) {
			// Each channel is rounded separately: 0x00 to 0xFF at 0.5 gives 127.5, which rounds to
			// 128.
			return Math.round(((left >>> bits) & 0xFF) + (((right >>> bits) & 0xFF) - ((left >>> bits) & 0xFF)) * axis);
		}

		/** Rotates the hue of an ARGB color by the given delta (0–1 range). */
		static int hue(int fx, float fy) {
			var base = hsv(fx);
			// The double modulo wraps any delta: a hue of 0.95 plus 0.075 becomes 0.025.
			var hue = (base[0] + fy % 1f + 1f) % 1f;
			return rgb(fx >>> 24, hue, base[1], base[2]);
		}

		/** Decomposes to HSV, then recomposes with modified saturation. */
		static int saturate(int fx, float fy) {
			var base = hsv(fx);
			return rgb(fx >>> 24, base[0], Math.clamp(base[1] + fy, 0f, 1f), base[2]);
		}

		/** HSV representation of an ARGB color. */
		static float[] hsv(int fx) {
			// Alpha is ignored here; callers carry it separately.
			var r = ((fx >>> 16) & 0xFF) / 255f;
			var g = ((fx >>> 8) & 0xFF) / 255f;
			var b = (fx & 0xFF) / 255f;
			var top = Math.max(r, Math.max(g, b));
			var spread = top - Math.min(r, Math.min(g, b));
			var hue = 0f;
			if (spread > 0.00001f) {
				// The red branch can go negative, which the +1 below corrects.
				if (top == r) hue = (g - b) / spread % 6f;
				else if (top == g) hue = (b - r) / spread + 2f;
				else hue = (r - g) / spread + 4f;
				hue /= 6f;
				if (hue < 0f) hue += 1f;
			}
			// Value is the largest channel, and saturation is the spread over value, 0 for black.
			return new float[]{hue, top <= 0f ? 0f : spread / top, top};
		}

		/** Converts HSV channels back to RGB with the given alpha. */
		static int rgb(int fx, float fy, float fz, float fw) {
			// Chroma is value × saturation; scale picks the 60° sector of the hue.
			var chroma = fw * fz;
			var scale = fy * 6f;
			var mid = chroma * (1f - Math.abs(scale % 2f - 1f));
			// Each sector assigns chroma, mid or 0 to each channel.
			var r2 = scale < 1f ? chroma : (scale < 2f ? mid : (scale < 3f ? 0f : (scale < 4f ? 0f : (scale < 5f ? mid : chroma))));
			var g2 = scale < 1f ? mid : (scale < 2f ? chroma : (scale < 3f ? chroma : (scale < 4f ? mid : (scale < 5f ? 0f : 0f))));
			var b2 = scale < 1f ? 0f : (scale < 2f ? 0f : (scale < 3f ? mid : (scale < 4f ? chroma : (scale < 5f ? chroma : mid))));
			// Adding value − chroma to every channel restores the brightness.
			var lift = fw - chroma;
			// Only the low 8 bits of fx are used as alpha, which is why callers pass the colour
			// shifted right by 24.
			return ((fx & 0xFF) << 24)
					| (Math.round((r2 + lift) * 255f) << 16)
					| (Math.round((g2 + lift) * 255f) << 8)
					| Math.round((b2 + lift) * 255f);
		}
	}

	/**
	 * glow is 0 for full rings and peaks at the ends of partial arcs.
	 */
	private interface Emitter { void at(float angle, float glow); }
	/**
	 * progress runs from 0 at the start angle to 1 at the end angle.
	 */
	private interface PointEmitter { void at(float angle, float progress); }
}
