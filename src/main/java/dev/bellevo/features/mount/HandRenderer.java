/*
 * Builds first-person arm geometry for the mounted player and draws it as textured triangles
 * sampled from the player's skin texture. render fades the arms in near the end of boarding and
 * calls drawHand once per side. drawHand picks a grip target, either a point on the steering rim
 * or a grip rotated with the steering, depending on the vehicle kind and
 * SpecRegistry.RenderSettings.enabled. It then lays out shoulder, elbow, knuckle and palm points
 * and emits box segments through drawBar, drawQuad and addVertex into three shared static layer
 * buffers. render clears those buffers first and flushes each non-empty layer with its own alpha
 * scaled by a light-based brightness.
 */
package dev.bellevo.features.mount;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Arrays;

import net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderContext;
import net.minecraft.class_12137;
import net.minecraft.class_12206;
import net.minecraft.class_1664;
import net.minecraft.class_1944;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class HandRenderer {
	/**
	 * Alpha multiplier per layer buffer, indexed like vertices, uvs and vertexCounts, so faces
	 * sent to layers 1 and 2 draw progressively fainter than layer 0.
	 */
	private static final float[] layerAlpha = {1.0F, 0.8F, 0.6F};
	private static final int slot;

	/**
	 * Each layer row holds 360 vertices at three floats each; uvs holds two floats per vertex for
	 * the same rows.
	 */
	private static final float[][] vertices = new float[3][360 * 3];
	private static final float[][] uvs = new float[3][360 * 2];
	private static final int[] vertexCounts = new int[3];
	/**
	 * Divisor for the v coordinate, reset on every render; u is always divided by 64.
	 */
	private static float uvScale = 64.0F;

	private HandRenderer() {}

	static void render(WorldRenderContext context, SpecRegistry.RenderSettings settings, MountPose pose, float partialTicks, Matrix4f matrix) {
		final long seed = 115876448186847L;
		final long lightSeed = seed ^ 0x2da881d983a9L;
		final long handSeed = seed ^ 0x546e3c3de5f2L;
		final class_310 client = class_310.method_1551();
		// The arms are skipped while the mirror is capturing, and also when either client field is
		// null or method_5767 reports true.
		if (client.field_1724 == null || client.field_1687 == null || client.field_1724.method_5767() || MirrorRenderer.capturing()) return;

		final float boarding = MountController.boarding(partialTicks);
		// Only the last 34% of boarding animates the arms. For example, boarding 0.83 gives u =
		// 0.17 / 0.34 = 0.5.
		final float u = Math.clamp((boarding - 0.66F) / 0.34F, 0.0F, 1.0F);
		if (u <= 0.0F) return;
		// Smoothstep easing: u = 0.25 gives 0.0625 * 2.5 = 0.15625, while u = 0.5 stays 0.5, so
		// motion starts and ends gently.
		final float t = u * u * (3.0F - 2.0F * u);

		final class_8685 instance = client.field_1724.method_52814();
		final GpuTextureView atlas = client.method_1531().method_4619(instance.comp_1626().comp_3627()).method_71659();
		if (atlas == null) return;

		// A texture twice as wide as it is tall (e.g. 64x32) is treated as the short layout: v is
		// then normalised by 32, and the outer sleeve pass is left out.
		final boolean full = atlas.getHeight(0) * 2 == atlas.getWidth(0);
		uvScale = full ? 32.0F : 64.0F;
		final boolean slim = instance.comp_1629() == class_7920.field_41122;
		// The buffers are static and shared between hands, so they must be cleared before both
		// drawHand calls append to them.
		Arrays.fill(vertexCounts, 0);

		drawHand(client, settings, pose, 1, t, full, handSeed, slim);
		drawHand(client, settings, pose, -1, t, full, handSeed, slim);

		final float brightness = brightness(client, partialTicks, lightSeed);
		// Nearest filtering keeps the skin's individual texels sharp instead of blurring them.
		final class_12137 sampler = RenderSystem.getSamplerCache().method_75294(FilterMode.NEAREST);
		for (int i = 0; i < 3; i++) {
			final int count = vertexCounts[i];
			if (count == 0) continue;
			// Only the filled prefix of each layer is copied, so stale data from earlier frames is
			// never drawn.
			MirrorDrawer.drawTriangles(
				context, atlas, sampler, matrix,
				Arrays.copyOf(vertices[i], count * 3),
				Arrays.copyOf(uvs[i], count * 2),
				brightness * layerAlpha[i]
			);
		}
	}

	/**
	 * side is +1 or -1. It mirrors the shoulder offset and selects the grip and texture regions
	 * for that arm.
	 */
	private static void drawHand(class_310 client, SpecRegistry.RenderSettings settings, MountPose pose, int side, float t, boolean full, long baseSeed, boolean slim) {
		final long shoulderSeed = baseSeed ^ 0x164a7db32586L;
		final long handSeed = baseSeed ^ 0x283852aee0bcL;
		final long boneSeed = baseSeed ^ 0x592a4a1ff8daL;

		final boolean guard = SpecRegistry.RenderSettings.enabled;
		// A null target, meaning no grip point or no steering part for the rim, leaves this arm
		// undrawn.
		final Vector3f type = guard ? gripPosition(settings, shoulderSeed, pose, side) : settings.kind() == SpecRegistry.VehicleKind.MOWER ? rimGrip(settings, pose, handSeed, side) : gripPosition(settings, shoulderSeed, pose, side);
		if (type == null) return;

		final boolean mower = settings.kind() == SpecRegistry.VehicleKind.MOWER;
		final Vector3f eye = settings.eye();
		// The shoulder sits beside and below the eye, with a narrower, lower placement for mowers
		// (0.20 sideways, 0.36 down) than otherwise (0.24, 0.30).
		final Vector3f shoulder = new Vector3f(eye.x() + side * (mower ? 0.20F : 0.24F), eye.y() - (mower ? 0.36F : 0.30F), eye.z() + (mower ? -0.02F : 0.02F));
		// With t = 0 the wrist sits at the shoulder; with t = 1 it reaches the grip, so the arm
		// extends as boarding finishes.
		final Vector3f wrist = new Vector3f(shoulder).lerp(type, t);
		final Vector3f elbowAnchor = new Vector3f(shoulder).lerp(wrist, 0.5F);
		float elbowSide = side;
		float elbowDrop;
		// When the enabled flag is false and baseSeed is at least 1, the elbow is pushed side *
		// 0.05 outward and lowered by 0.1, or by 0.13 for mowers.
		if (baseSeed >= 1L) {
			elbowDrop = 0.05F;
			if (!guard) {
				elbowSide *= elbowDrop;
				elbowDrop = mower ? -0.13F : -0.1F;
			}
		} else {
			elbowDrop = mower ? -0.13F : -0.1F;
		}
		final Vector3f elbow = elbowAnchor.add(elbowSide, elbowDrop, 0.0F);
		final Vector3f forearm = new Vector3f(wrist).sub(elbow).normalize();
		// The knuckle sits 0.055 back from the wrist along the forearm and the palm 0.03 beyond
		// it, so the hand box straddles the grip point.
		final Vector3f knuckle = new Vector3f(wrist).sub(new Vector3f(forearm).mul(0.055F));
		final Vector3f palm = new Vector3f(wrist).add(new Vector3f(forearm).mul(0.03F));

		// Arm width in skin pixels: slim models are one pixel narrower
		int shade = slim ? 1 : 0;
		if (!guard) {
			// With the enabled flag false, the face width becomes 3 for slim arms and 4 otherwise.
			shade = shade != 0 ? 3 : 4;
		}

		int skin = side;
		boolean skinGuard = guard;
		skinSelect: {
			if (baseSeed >= 0L) {
				if (!skinGuard) {
					if (skin <= 0) {
						skin = decode(6671, 0xb4b00af48456e4L ^ baseSeed);
						break skinSelect;
					}
					skin = full ? 1 : 0;
				}
				skinGuard = guard;
			}
			if (!skinGuard) {
				if (skin == 0) {
					skin = decode(18236, 0x165b80963df20bd9L ^ baseSeed);
				} else {
					skin = decode(6671, 0xb4b00af48456e4L ^ baseSeed);
				}
			}
		}

		int sleeve = side;
		boolean sleeveGuard = guard;
		sleeveSelect: {
			if (baseSeed > 1L) {
				if (!sleeveGuard) {
					if (sleeve <= 0) {
						sleeve = decode(1255, 0x76743e3e2f1dc805L ^ baseSeed);
						break sleeveSelect;
					}
					sleeve = full ? 1 : 0;
				}
				sleeveGuard = guard;
			}
			if (!sleeveGuard) {
				if (sleeve == 0) {
					sleeve = decode(16895, 0x6d5a2fa0a688d11L ^ baseSeed);
				} else {
					sleeve = decode(1255, 0x76743e3e2f1dc805L ^ baseSeed);
				}
			}
		}

		final float radius = 0.03F;
		// Upper arm, forearm and hand are drawn as three boxes whose thickness is scaled 1.15, 1.0
		// and 1.3 times the base radius.
		drawBar(boneSeed, shoulder, elbow, radius * 1.15F, skin, sleeve, shade, 0, 5, side);
		drawBar(boneSeed, elbow, knuckle, radius, skin, sleeve, shade, 5, decode(9618, 0x2f3f949814dce972L ^ baseSeed), side);
		drawBar(boneSeed, knuckle, palm, radius * 1.3F, skin, sleeve, shade, decode(32720, 0x2d858ba0c1e13331L ^ baseSeed), decode(9435, 0x7198f48c9b9ae836L ^ baseSeed), side);

		if (!full) {
			// Outer sleeve layer, only drawn when the skin part is shown
			int sleeveBase = client.field_1724.method_74091(side > 0 ? class_1664.field_7568 : class_1664.field_7570) ? 1 : 0;
			boolean sleeveLayerGuard = guard;
			if (baseSeed >= 1L) {
				if (!sleeveLayerGuard) {
					if (sleeveBase == 0) {
						// If the part check fails, nothing is added for the sleeve overlay of this
						// arm.
						return;
					}
					sleeveBase = side;
				}
				sleeveLayerGuard = guard;
			}
			if (!sleeveLayerGuard) {
				sleeveBase = sleeveBase > 0 ? decode(24085, 0x4c98bf28ffa812ffL ^ baseSeed) : decode(2658, 0x6a34e8dc1fdfc68eL ^ baseSeed);
			}
			int sleeveBaseV = side;
			if (!guard) {
				sleeveBaseV = sleeveBaseV > 0 ? decode(24085, 0x4c98bf28ffa812ffL ^ baseSeed) : decode(19197, 0x7e41776a8909861eL ^ baseSeed);
			}
			// Sleeve boxes are 0.004 thicker than the arm boxes, so they enclose them without
			// fighting over depth.
			drawBar(boneSeed, shoulder, elbow, radius * 1.15F + 0.004F, sleeveBase, sleeveBaseV, shade, 0, 5, side);
			drawBar(boneSeed, elbow, knuckle, radius + 0.004F, sleeveBase, sleeveBaseV, shade, 5, decode(32720, 0x2d858ba0c1e13331L ^ baseSeed), side);
		}
	}

	/**
	 * Places the hand on the steering rim. up is world up projected into the wheel plane and right
	 * is normal × up. The point is pivot + (cos(angle)·up + sin(angle)·right)·rimRadius. With no
	 * steering, side +1 sits 1.42 rad from up. Steering contributes at most ±0.9 rad.
	 */
	private static Vector3f rimGrip(SpecRegistry.RenderSettings settings, MountPose pose, long seed, int side) {
		final SpecRegistry.Part wheel = settings.steer();
		if (wheel == null) return null;
		final Vector3f normal = new Vector3f(wheel.axis()).normalize();
		final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F).sub(new Vector3f(normal).mul(normal.y())).normalize();
		final Vector3f right = new Vector3f(normal).cross(up);
		final float angle = side * 1.42F + Math.clamp(pose.steerAngle * wheel.ratio(), -0.9F, 0.9F);
		final float up2 = class_3532.method_15362(angle) * settings.rimRadius();
		final float right2 = class_3532.method_15374(angle) * settings.rimRadius();
		return new Vector3f(wheel.pivot()).add(up.x() * up2 + right.x() * right2, up.y() * up2 + right.y() * right2, up.z() * up2 + right.z() * right2);
	}

	/**
	 * Returns a new vector, so callers can keep or modify the result without touching the
	 * settings' grip vectors.
	 */
	private static Vector3f gripPosition(SpecRegistry.RenderSettings settings, long seed, MountPose pose, int side) {
		final Vector3f type = side > 0 ? settings.gripLeft() : settings.gripRight();
		if (type == null) return null;
		final SpecRegistry.Part steer = settings.steer();
		if (steer == null) return new Vector3f(type);
		final float angle = (settings.bike() ? pose.steerAngle : pose.steerAngle) * steer.ratio();
		final Vector3f pivot = steer.pivot();
		final Vector3f axis = steer.axis();
		// The translate, rotate and translate-back sequence turns the grip about the steering
		// pivot rather than about the origin.
		final Matrix4f rotation = new Matrix4f().translate(pivot).rotate(angle, axis.x(), axis.y(), axis.z()).translate(-pivot.x(), -pivot.y(), -pivot.z());
		return rotation.transformPosition(new Vector3f(type));
	}

	// Emits a textured box running from start to end
	private static void drawBar(long seedXor, Vector3f start, Vector3f end, float size, int skin, int sleeve, int shade, int vStart, int vEnd, int side) {
		// The seed is split into a 16-bit high part, a 16-bit middle part and a 32-bit low part.
		// These travel through drawQuad, which rebuilds a 64-bit value from them.
		final long key = seedXor ^ 0x2ad189df8e89L;
		final int keyHigh = (int) (key >>> 48);
		final int keyMid = (int) (key << 16 >>> 48);
		final int keyLow = (int) (key << 32 >>> 32);
		final boolean guard = SpecRegistry.RenderSettings.enabled;
		final Vector3f direction = new Vector3f(end).sub(start).normalize();
		// x is perpendicular to the segment and to world up. With the enabled flag false, a nearly
		// vertical segment whose cross product almost vanishes falls back to +X before
		// normalising.
		final Vector3f x = new Vector3f(direction).cross(0.0F, 1.0F, 0.0F);
		if (!guard && seedXor > 0L) {
			if (x.lengthSquared() < 1.0E-6F) {
				x.set(1.0F, 0.0F, 0.0F);
			}
			x.normalize();
		}
		// y completes a frame with x and the segment direction, and the eight corners lie at ±size
		// along x and y around each end.
		final Vector3f y = new Vector3f(x).cross(direction).normalize();
		final Vector3f startLeftTop = cornerOffset(start, x, y, -size, size);
		final Vector3f startRightTop = cornerOffset(start, x, y, size, size);
		final Vector3f startRightBottom = cornerOffset(start, x, y, size, -size);
		final Vector3f startLeftBottom = cornerOffset(start, x, y, -size, -size);
		final Vector3f endLeftTop = cornerOffset(end, x, y, -size, size);
		final Vector3f endRightTop = cornerOffset(end, x, y, size, size);
		final Vector3f endRightBottom = cornerOffset(end, x, y, size, -size);
		final Vector3f endLeftBottom = cornerOffset(end, x, y, -size, -size);
		// v runs from vStart to vEnd along the segment, offset by sleeve + 4. The end caps use the
		// band from sleeve to sleeve + 4.
		final float underV0 = sleeve + 4 + vStart;
		final float underV1 = sleeve + 4 + vEnd;
		final float leftU = skin;
		final float frontU = skin + 4;
		final float rightU = skin + 4 + shade;
		final float backU = skin + decode(18072, 0xc118d8c6ddaf2adL ^ seedXor) + shade;

		int layer = 0;
		Vector3f faceA = startLeftTop;
		Vector3f faceB = startRightTop;
		Vector3f faceC = endRightTop;
		Vector3f faceD = endLeftTop;
		float faceU = backU;
		if (!guard) {
			drawQuad(layer, faceA, faceB, (short) keyHigh, faceC, faceD, (short) keyMid, faceU, keyLow, underV0, backU + shade, underV1);
			drawQuad(2, startLeftBottom, startRightBottom, (short) keyHigh, endRightBottom, endLeftBottom, (short) keyMid, frontU, keyLow, underV0, frontU + shade, underV1);
			layer = 1;
			faceA = startRightTop;
			faceB = startRightBottom;
			faceC = endRightBottom;
			faceD = endRightTop;
			faceU = side > 0 ? rightU : leftU;
		}
		// Outer faces take the right or left texture column depending on side, which mirrors the
		// skin between the two arms.
		drawQuad(layer, faceA, faceB, (short) keyHigh, faceC, faceD, (short) keyMid, faceU, keyLow, underV0, (side > 0 ? rightU : leftU) + 4.0F, underV1);
		drawQuad(1, startLeftTop, startLeftBottom, (short) keyHigh, endLeftBottom, endLeftTop, (short) keyMid, side > 0 ? leftU : rightU, keyLow, underV0, (side > 0 ? leftU : rightU) + 4.0F, underV1);
		drawQuad(1, startLeftTop, startRightTop, (short) keyHigh, startRightBottom, startLeftBottom, (short) keyMid, skin + 4, keyLow, sleeve, skin + 4 + shade, sleeve + 4);
		drawQuad(1, endLeftTop, endRightTop, (short) keyHigh, endRightBottom, endLeftBottom, (short) keyMid, skin + 4 + shade, keyLow, sleeve, skin + 4 + 2 * shade, sleeve + 4);
	}

	private static Vector3f cornerOffset(Vector3f base, Vector3f side, Vector3f up, float right, float top) {
		return new Vector3f(base.x() + side.x() * right + up.x() * top, base.y() + side.y() * right + up.y() * top, base.z() + side.z() * right + up.z() * top);
	}

	// Adds a quad as two triangles
	private static void drawQuad(int layer, Vector3f a, Vector3f b, short keyHigh, Vector3f c, Vector3f d, short keyMid, float u0, int keyLow, float v0, float u1, float v1) {
		// Rebuilds the key from its three parts, XORs it with a constant, and splits it again for
		// addVertex. Corners map to (u0,v0), (u1,v0), (u1,v1) and (u0,v1), forming triangles a-b-c
		// and a-c-d.
		final long key = ((long) keyHigh << 48 | (long) keyMid << 48 >>> 16 | (long) keyLow << 32 >>> 32) ^ 0xc9d2fe84493L;
		final int vertexKey = (int) (key >>> 32);
		final int vertexKeyMid = (int) (key << 32 >>> 48);
		final int vertexKeyLow = (int) (key << 48 >>> 48);
		addVertex(layer, vertexKey, a, (char) vertexKeyMid, (char) vertexKeyLow, u0, v0);
		addVertex(layer, vertexKey, b, (char) vertexKeyMid, (char) vertexKeyLow, u1, v0);
		addVertex(layer, vertexKey, c, (char) vertexKeyMid, (char) vertexKeyLow, u1, v1);
		addVertex(layer, vertexKey, a, (char) vertexKeyMid, (char) vertexKeyLow, u0, v0);
		addVertex(layer, vertexKey, c, (char) vertexKeyMid, (char) vertexKeyLow, u1, v1);
		addVertex(layer, vertexKey, d, (char) vertexKeyMid, (char) vertexKeyLow, u0, v1);
	}

	/**
	 * Appends one vertex to a layer's buffers. It writes only when
	 * SpecRegistry.RenderSettings.enabled is false and the layer is below the count limit from
	 * decode. Past that limit, further vertices are dropped silently.
	 */
	private static void addVertex(int layer, int keyHigh, Vector3f position, char keyMid, char keyLow, float u, float v) {
		final long key = (long) keyHigh << 32 | (long) keyMid << 48 >>> 32 | (long) keyLow << 48 >>> 48;
		final boolean guard = SpecRegistry.RenderSettings.enabled;
		final int vertexCount = vertexCounts[layer];
		if (!guard) {
			if (vertexCount >= decode(24795, 0x4e9f30b4512b9ef3L ^ key)) {
				return;
			}
			vertices[layer][vertexCount * 3] = position.x();
			vertices[layer][vertexCount * 3 + 1] = position.y();
			vertices[layer][vertexCount * 3 + 2] = position.z();
			// Converts skin texel units to normalized coordinates. For example, v = 20 becomes 20
			// / 32 = 0.625 on a 64x32 texture.
			uvs[layer][vertexCount * 2] = u / 64.0F;
			uvs[layer][vertexCount * 2 + 1] = v / uvScale;
			vertexCounts[layer] = vertexCount + 1;
		}
	}

	private static float brightness(class_310 client, float partial, long seed) {
		final class_243 camera = MountController.renderPosition(partial);
		// Light is sampled one block above the render position.
		final class_2338 head = class_2338.method_49638(camera.method_1031(0.0, 1.0, 0.0));
		final int skyLight = client.field_1687.method_8314(class_1944.field_9284, head);
		final float brightness = skyLight / 15.0F;
		final float blockLight = client.field_1687.method_8314(class_1944.field_9282, head) / 15.0F;
		// Converts the sampled angle from degrees to radians.
		final float sunAngle = (Float) client.field_1773.method_19418().method_75756().method_75689(class_12206.field_64340, partial) * 0.017453292F;
		// The cosine is scaled by 3 and offset by 0.25, then clamped, so the boost reaches full
		// strength well before the angle peaks. It stays 0 unless comp_642 is true.
		final float sunBoost = client.field_1687.method_8597().comp_642() ? Math.clamp(class_3532.method_15362(sunAngle) * 3.0F + 0.25F, 0.0F, 1.0F) : 0.0F;
		// Sky light 15 with full sun boost gives 0.3 + 0.71 = 1.01, which is clamped to 1.0. Total
		// darkness stays at the 0.3 floor.
		return Math.clamp(0.3F + brightness * (0.13F + 0.58F * sunBoost) + blockLight * 0.65F, 0.3F, 1.0F);
	}

	private static final long[] dataWords;
	private static final Integer[] memo;

	// Unpacks the constant table from 8-byte chunks of two data strings
	static {
		// Any failure during unpacking is rethrown unchecked, so the class fails to initialise
		// instead of running with a partial table.
		try {
			final long key = 62840278886944L;
			final long[] words = new long[13];
			int index = 0;
			String data = "";
			int length = "".length();
			int offset = 0;
			boolean secondPart = false;
			for (;;) {
				final int chunkStart = offset;
				offset += 8;
				final byte[] bytes = data.substring(chunkStart, offset).getBytes("");
				// Each 8-byte chunk becomes one long in big-endian order and is XORed with key
				// before storage.
				final long word = (bytes[0] & 0xFFL) << 56 | (bytes[1] & 0xFFL) << 48 | (bytes[2] & 0xFFL) << 40
						| (bytes[3] & 0xFFL) << 32 | (bytes[4] & 0xFFL) << 24 | (bytes[5] & 0xFFL) << 16
						| (bytes[6] & 0xFFL) << 8 | bytes[7] & 0xFFL;
				words[index++] = word ^ key;
				// When the current string is used up, reading switches to the second string. The
				// loop ends after that string is used up too.
				if (offset >= length) {
					if (secondPart) {
						break;
					}
					data = "";
					length = "".length();
					offset = 0;
					secondPart = true;
				}
			}
			dataWords = words;
			memo = new Integer[13];
			slot = decode(27290, key ^ 0xaf6d04d7f5cd87eL);
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	// Looks up a constant from the unpacked table, caching the result
	private static int decode(int index, long seed) {
		// The table slot is chosen by XORing the index with the low 15 bits of the seed and a
		// constant. The result is cached, so each slot is computed once.
		final int entry = index ^ (int) (seed & 0x7FFFL) ^ 0x18C4;
		if (memo[entry] == null) {
			memo[entry] = (int) (dataWords[entry] ^ seed);
		}
		return memo[entry];
	}

	/**
	 * Casts the throwable to an unchecked type parameter, so checked exceptions escape without
	 * being declared or wrapped.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
