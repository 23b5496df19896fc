/*
 * Renders a posed player avatar into an offscreen target with its own pipeline and paints that
 * target into the GUI as an image. draw checks its inputs and texture views and sizes the target
 * from the painter's transform. It then fills one shared CPU vertex buffer: mesh writes the body
 * parts and cape appends after them, both through part, box, face and vertex. Those share the PART
 * matrix, the CORNERS array and the normal N. camera fills the static matrices that draw packs
 * into the uniform buffer. All GPU resources and scratch state are static and reused, so calls
 * must not overlap.
 */
package dev.bellevo.profile;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.Std140Builder;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;
import com.mojang.blaze3d.systems.CommandEncoder;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.loader.fabric.visual.PlayerModels;
import dev.bellevo.loader.fabric.visual.VisualManager;
import dev.bellevo.theme.AccentTheme;

import java.nio.ByteBuffer;
import java.util.OptionalDouble;
import java.util.OptionalInt;

import net.minecraft.class_10789;
import net.minecraft.class_12079;
import net.minecraft.class_12137;
import net.minecraft.class_290;
import net.minecraft.class_6367;
import net.minecraft.class_7920;
import net.minecraft.class_8685;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;
import org.lwjgl.system.MemoryUtil;

public final class ProfileAvatarRenderer {
	/**
	 * Buffer sizes are counted in this many bytes per vertex, while vertex writes 28 bytes per
	 * vertex, so the two must agree.
	 */
	private static final int STRIDE = class_290.field_1577.getVertexSize();
	/**
	 * Room for the std140 block draw packs: two 64-byte matrices plus two 16-byte vectors, 160
	 * bytes in all.
	 */
	private static final int UNIFORM_BYTES = 160;
	/**
	 * Capacity of both vertex buffers; mesh and cape write with no bound check of their own, so a
	 * longer mesh makes putFloat throw BufferOverflowException, which draw catches and logs.
	 */
	private static final int MAX_VERTICES = 480468;
	public static final float HEIGHT = 32.5f;

	/**
	 * Depth test and write are on and culling is off, so box faces draw whatever their winding;
	 * without blending the target holds opaque pixels ordered by depth.
	 */
	private static final RenderPipeline PIPELINE = RenderPipeline.builder()
	                                                             .withLocation(VisualManager.id("pipeline/profile_avatar"))
	                                                             .withVertexShader(VisualManager.id("core/profile_avatar"))
	                                                             .withFragmentShader(VisualManager.id("core/profile_avatar"))
	                                                             .withUniform("ProfileAvatar", class_10789.field_60031)
	                                                             .withUniform("BellevoTheme", class_10789.field_60031)
	                                                             .withSampler("Sampler0")
	                                                             .withDepthTestFunction(DepthTestFunction.LEQUAL_DEPTH_TEST)
	                                                             .withDepthWrite(true)
	                                                             .withCull(false)
	                                                             .withoutBlend()
	                                                             .withVertexFormat(class_290.field_1577, VertexFormat.class_5596.field_27379)
	                                                             .build();

	/**
	 * Created lazily by ensureResources on the first draw and kept afterwards; only target is ever
	 * resized.
	 */
	private static @Nullable class_6367 target;
	private static @Nullable GpuBuffer vertexBuffer;
	private static @Nullable GpuBuffer uniforms;
	private static @Nullable ByteBuffer vertices;
	private static @Nullable ByteBuffer staging;
	/**
	 * Text of the last caught exception, so a failure that repeats every frame is logged once; a
	 * successful draw clears it.
	 */
	private static @Nullable String lastError;

	/**
	 * Scratch state reused on every call: camera fills the first three, each part sets PART from
	 * ROOT, and box writes CORNERS, which face and vertex read back.
	 */
	private static final Matrix4f PROJECTION = new Matrix4f();
	private static final Matrix4f VIEW = new Matrix4f();
	private static final Matrix4f VIEW_PROJECTION = new Matrix4f();
	private static final Matrix4f ROOT = new Matrix4f();
	private static final Matrix4f PART = new Matrix4f();
	private static final Vector3f P = new Vector3f();
	private static final Vector3f N = new Vector3f();
	private static final float[] CORNERS = new float[24];

	private ProfileAvatarRenderer() {
	}

	/** The avatar's pose for one frame. */
	public static final class Pose {
		public float yaw;         // radians, turning the whole body
		public float headYaw;     // radians
		public float headPitch;   // radians
		public float time;        // seconds, drives the idle motion
		/**
		 * Passed through smooth before use, so values outside 0..1 are clamped.
		 */
		public float wave;        // 0..1 how far up the waving arm is
		public float lift;        // raises the whole model
		public float capeLean = 6;  // degrees the cape tilts back
	}

	/** Returns whether the avatar was rendered and painted. */
	public static boolean draw(GuiPainter c, class_8685 skin, Pose pose, float x, float y1, float w, float h, float scale, float floor, float build, float hover, float time) {
		// Nothing is drawn for a frame at most one unit wide or high, a non-positive scale, or a
		// painter alpha at or below 0.004.
		if (w <= 1 || h <= 1 || scale <= 0 || c.alpha() <= 0.004f)
			return false;
		// A skin whose body texture has no view is skipped entirely; a missing cape view only
		// drops the cape.
		GpuTextureView body = SkinHead.view(skin.comp_1626().comp_3627());
		if (body == null)
			return false;
		class_12079.@Nullable class_12081 capeAsset = skin.comp_1627();
		@Nullable GpuTextureView cape = capeAsset == null ? null : SkinHead.view(capeAsset.comp_3627());

		try {
			GpuDevice device = RenderSystem.getDevice();
			if (!device.precompilePipeline(PIPELINE).isValid())
				return false;
			// Lengths of the transformed x and y axes, so a scaled GUI still gets a target at its
			// real screen density.
			float sx = (float) Math.hypot(c.transform().m00(), c.transform().m01());
			float sy = (float) Math.hypot(c.transform().m10(), c.transform().m11());
			float limit = Math.min(4096, device.getMaxTextureSize());
			// Target pixels per GUI unit: twice the screen density, at least 0.5, capped so
			// neither side passes min(4096, max texture size). E.g. pixelScale 2, unit transform,
			// w 100, h 200: min(4, min(40.96, 20.48)) = 4, giving a 400×800 target.
			float density = Math.min(Math.max(.5f, 2.0f * c.pixelScale() * Math.max(sx, sy)), Math.min(limit / w, limit / h));
			int pixelsWide = Math.max(1, Math.round(w * density));
			int pixelsHigh = Math.max(1, Math.round(h * density));

			// Must run before any buffer or target field is read, since the first call creates
			// them.
			ensureResources(pixelsWide, pixelsHigh);
			ByteBuffer out = vertices;
			out.clear();
			// Body vertices come first and cape vertices follow, so the cape draw starts at offset
			// bodyVertices.
			int bodyVertices = mesh(out, pose, skin.comp_1629() == class_7920.field_41122, PlayerModels.layers(skin));
			int capeVertices = cape != null ? cape(out, pose) : 0;
			// After flip, remaining() is the number of bytes written, so only that slice is
			// uploaded.
			out.flip();
			CommandEncoder encoder = device.createCommandEncoder();
			encoder.writeToBuffer(vertexBuffer.slice(0, out.remaining()), out);
			// Fills VIEW and VIEW_PROJECTION, which the uniform block below reads.
			camera(w, h, scale, floor);
			// Sweep value for the shader, linear in build: build 0 gives -3 and build 0.5 gives
			// 16.25; at 0.999 or more it jumps to 1000.
			float scan = build >= .999f ? 1000f : -3f + build * 38.5f;
			int rim = AccentTheme.tint(0xFFBD80FF);
			// The puts follow the order of the shader's ProfileAvatar block; reordering them
			// changes what the shader reads.
			Std140Builder params = Std140Builder.intoBuffer(staging.clear())
			                                    .putMat4f(VIEW_PROJECTION)
			                                    .putMat4f(VIEW)
			                                    .putVec4(scan, 3.2f, time, hover)
			                                    .putVec4(.74f * Colors.red(rim) / 189f, .5f * Colors.green(rim) / 128f, 1f * Colors.blue(rim) / 255f, .5f);
			encoder.writeToBuffer(uniforms.slice(), params.get());
			GpuBuffer theme = AccentTheme.uniforms();
			class_12137 sampler = SkinHead.pixels();
			// Colour is cleared to 0 and depth to 1 each frame, so nothing from an earlier avatar
			// remains.
			try (RenderPass pass = encoder.createRenderPass(() -> "Bellevo profile avatar", target.method_71639(), OptionalInt.of(0), target.method_71640(), OptionalDouble.of(1))) {
				pass.setPipeline(PIPELINE);
				pass.setUniform("ProfileAvatar", uniforms);
				pass.setUniform("BellevoTheme", theme);
				pass.setVertexBuffer(0, vertexBuffer);
				pass.bindTexture("Sampler0", body, sampler);
				pass.draw(0, bodyVertices);
				if (capeVertices > 0) {
					// Sampler0 is rebound to the cape texture, and the cape range is drawn with
					// the cape's own sampler.
					pass.bindTexture("Sampler0", cape, SkinHead.capeSampler(skin));
					pass.draw(bodyVertices, capeVertices);
				}
			}
			c.image(target.method_71639(), RenderSystem.getSamplerCache().method_75294(FilterMode.LINEAR), true, x, y1, w, h, 0, 1, 1, 0, 0, -1);
			// Clears lastError and always returns true.
			return (lastError = null) == null;
		} catch (RuntimeException error) {
			// A failure is logged only when its text differs from the previous one.
			if (!error.toString().equals(lastError))
				VisualManager.LOGGER.error("Bellevo profile avatar could not render", error);
			lastError = error.toString();
			return false;
		}
	}

	private static void camera(float w, float h, float scale, float floor) {
		// narrow lens, placed so the model's visible height fills the frame
		float fov = (float) Math.toRadians(16);
		// Distance at which a 16° view spans visible model units: h 200 and scale 4 give visible
		// 50 and distance 50 / (2·tan 8°) ≈ 177.9.
		float visible = h / scale;
		float distance = visible / (2 * (float) Math.tan(fov / 2));
		// Look-at height: the frame's bottom edge lands at -floor/scale, so world height 0 sits
		// about floor GUI units above the bottom.
		float target = (h / 2 - floor) / scale;
		float elevation = (float) Math.toRadians(7);
		// Near and far planes sit 60 units either side of the target distance, with the near plane
		// at least 1.
		PROJECTION.setPerspective(fov, w / h, Math.max(1, distance - 60), distance + 60);
		// The eye sits 7° above the target on a circle of radius distance and looks back along -z.
		VIEW.setLookAt(0, target + distance * (float) Math.sin(elevation), distance * (float) Math.cos(elevation),
				0, target, 0,
				0, 1, 0);
		PROJECTION.mul(VIEW, VIEW_PROJECTION);
	}

	/**
	 * Writes the parts under joint indices 0 to 5, which pick the pivot, the build call and the
	 * outer layer, and returns the vertex count. Without a full voxel model the 64×64 skin boxes
	 * are drawn at PIVOT; otherwise only voxel triangles are drawn at the voxel pivots.
	 */
	private static int mesh(ByteBuffer out, Pose pose, boolean slim, PlayerModels.@Nullable BodyLayout voxels) {
		float tall = PlayerModels.yourHeight();
		// Raises the model by 24·tall plus lift and flips y and z, so downward skin-space y
		// becomes upward world y; every part starts from ROOT.
		ROOT.identity().translate(0, 24 * tall + pose.lift, 0).rotateY(pose.yaw).scale(tall, -tall, -tall);
		float ticks = pose.time * 20;
		// bob ranges from 0 to 0.1 radians; ticks counts 20 per second of pose time.
		float bob = (float) Math.cos(ticks * .09f) * .05f + .05f;
		// idle arm sway
		float sway = (float) Math.sin(ticks * .067f) * .05f;
		// At wave 0 the right arm keeps its idle sway and bob; at wave 1 it pitches -0.25 and
		// rolls around 2.55 ± 0.32.
		float wave = smooth(pose.wave);
		float waveZ = 2.55f + .32f * (float) Math.sin(pose.time * 9.5f);

		int n = 0;
		boolean base = voxels == null || !voxels.fullModel();
		float[][] joints = base ? PlayerModels.PIVOT : voxels.pivots();
		// A rigid head ignores headPitch and headYaw.
		boolean rigidHead = voxels != null && voxels.rigidHead();

		part(joints[0][0], joints[0][1], joints[0][2], rigidHead ? 0 : pose.headPitch, rigidHead ? 0 : pose.headYaw, 0);
		PlayerModels.build(PART, 0);
		if (base)
			n += box(out, -4, -8, -4, 8, 8, 8, 0, 0, 0, 64, 64, 0);
		n += outer(out, voxels, 0, -4, -8, -4, 8, 8, 8, 32, 0, .5f);

		// The body pivots at the root origin.
		part(0, 0, 0, 0, 0, 0);
		PlayerModels.build(PART, 1);
		if (base)
			n += box(out, -4, 0, -2, 8, 12, 4, 16, 16, 0, 64, 64, 0);
		n += outer(out, voxels, 1, -4, 0, -2, 8, 12, 4, 16, 32, .25f);

		float armW = slim ? 3 : 4;
		// right arm, raised while waving
		part(joints[2][0] * PlayerModels.armSpread(), joints[2][1], joints[2][2], lerp(sway, -.25f, wave), 0, lerp(bob, waveZ, wave));
		PlayerModels.build(PART, 2);
		if (base)
			n += box(out, slim ? -2 : -3, -2, -2, armW, 12, 4, 40, 16, 0, 64, 64, 0);
		n += outer(out, voxels, 2, slim ? -2 : -3, -2, -2, armW, 12, 4, 40, 32, .25f);

		// left arm
		part(joints[3][0] * PlayerModels.armSpread(), joints[3][1], joints[3][2], -sway, 0, -bob);
		PlayerModels.build(PART, 3);
		if (base)
			n += box(out, -1, -2, -2, armW, 12, 4, 32, 48, 0, 64, 64, 0);
		n += outer(out, voxels, 3, -1, -2, -2, armW, 12, 4, 48, 48, .25f);

		part(joints[4][0] * PlayerModels.bodyWidth(), joints[4][1], joints[4][2], 0, 0, 0);
		PlayerModels.build(PART, 4);
		if (base)
			n += box(out, -2, 0, -2, 4, 12, 4, 0, 16, 0, 64, 64, 0);
		n += outer(out, voxels, 4, -2, 0, -2, 4, 12, 4, 0, 32, .25f);

		part(joints[5][0] * PlayerModels.bodyWidth(), joints[5][1], joints[5][2], 0, 0, 0);
		PlayerModels.build(PART, 5);
		if (base)
			n += box(out, -2, 0, -2, 4, 12, 4, 16, 48, 0, 64, 64, 0);
		n += outer(out, voxels, 5, -2, 0, -2, 4, 12, 4, 0, 48, .25f);

		return n;
	}

	/** The outer layer: the voxel triangles when given, else an inflated box. */
	private static int outer(ByteBuffer out, PlayerModels.@Nullable BodyLayout voxels, int part, float x0, float y0, float z0, float w, float h, float d, int u1, int v, float inflate) {
		// Layer 1 sets the vertex alpha byte to 255 where the base boxes write 0.
		if (voxels == null)
			return box(out, x0, y0, z0, w, h, d, u1, v, inflate, 64, 64, 1);
		return PlayerModels.triangles(out, voxels, part, PART);
	}

	/** The cape: a thin slab hung from the back of the body, tilted by the pose's lean. */
	private static int cape(ByteBuffer out, Pose pose) {
		// Starts from the body's transform so the cape follows yaw; it moves to z 2, the far side
		// of the body box, then leans and turns half around.
		PART.set(ROOT);
		PlayerModels.build(PART, 1);
		PART.translate(0, 0, 2).rotateX((float) Math.toRadians(pose.capeLean)).rotateY((float) Math.PI);
		// UVs are divided by a 64×32 texture and written on layer 0.
		return box(out, -5, 0, -1, 10, 16, 1, 0, 0, 0, 64, 32, 0);
	}

	private static void part(float x, float y, float z, float xRot, float yRot, float zRot) {
		// Overwrites PART, so a part's PlayerModels.build call must come after this.
		PART.set(ROOT).translate(x, y, z).rotateZYX(zRot, yRot, xRot);
	}

	/**
	 * Unwraps the box into six faces cut from a cross-shaped region at (u1, v). E.g. the head at
	 * (0, 0), 8×8×8, gives columns 0, 8, 16, 24, 24, 32 and rows 0, 8, 16; inflate grows the
	 * geometry but never the UVs.
	 */
	private static int box(ByteBuffer out, float x0, float y0, float z0, float w, float h, float d, int u1, int v, float inflate, float texW, float texH, int layer) {
		float x = x0 - inflate;
		float y = y0 - inflate;
		float z = z0 - inflate;
		float s = x0 + w + inflate;
		float t = y0 + h + inflate;
		float q = z0 + d + inflate;
		// Corners 0 to 3 lie on the z face nearest the origin and 4 to 7 on the far one, each
		// three floats.
		float[] k = CORNERS;
		set(k, 0, x, y, z);
		set(k, 1, s, y, z);
		set(k, 2, s, t, z);
		set(k, 3, x, t, z);
		set(k, 4, x, y, q);
		set(k, 5, s, y, q);
		set(k, 6, s, t, q);
		set(k, 7, x, t, q);

		float c0 = u1;
		float c1 = u1 + d;
		float c2 = u1 + d + w;
		float c3 = u1 + d + w + w;
		float c4 = u1 + d + w + d;
		float c5 = u1 + d + w + d + w;
		float r0 = v;
		float r1 = v + d;
		float r2 = v + d + h;
		int n = 0;
		// Faces -y, +y, -x, -z, +x, +z; the +y face runs v from r1 back to r0.
		n += face(out, 5, 4, 0, 1, c1, r0, c2, r1, 0, -1, 0, texW, texH, layer);
		n += face(out, 2, 3, 7, 6, c2, r1, c3, r0, 0, 1, 0, texW, texH, layer);
		n += face(out, 0, 4, 7, 3, c0, r1, c1, r2, -1, 0, 0, texW, texH, layer);
		n += face(out, 1, 0, 3, 2, c1, r1, c2, r2, 0, 0, -1, texW, texH, layer);
		n += face(out, 5, 1, 2, 6, c2, r1, c4, r2, 1, 0, 0, texW, texH, layer);
		n += face(out, 4, 5, 6, 7, c4, r1, c5, r2, 0, 0, 1, texW, texH, layer);
		return n;
	}

	private static int face(ByteBuffer out, int a, int b, int c, int d, float u0, float v0, float u1, float v1, float nx, float ny, float nz, float texW, float texH, int layer) {
		// The normal goes through PART once and is reused for all six vertices.
		PART.transformDirection(N.set(nx, ny, nz)).normalize();
		// Each quad becomes two triangles, a-b-c and a-c-d, and UVs are divided by the texture
		// size.
		vertex(out, a, u1 / texW, v0 / texH, layer);
		vertex(out, b, u0 / texW, v0 / texH, layer);
		vertex(out, c, u0 / texW, v1 / texH, layer);
		vertex(out, a, u1 / texW, v0 / texH, layer);
		vertex(out, c, u0 / texW, v1 / texH, layer);
		vertex(out, d, u1 / texW, v1 / texH, layer);
		return 6;
	}

	private static void vertex(ByteBuffer out, int corner, float u, float v, int layer) {
		PART.transformPosition(P.set(CORNERS[corner * 3], CORNERS[corner * 3 + 1], CORNERS[corner * 3 + 2]));
		out.putFloat(P.x).putFloat(P.y).putFloat(P.z);
		out.putFloat(u).putFloat(v);
		// White colour, with alpha 0 for layer 0 and 255 otherwise.
		out.put((byte) -1).put((byte) -1).put((byte) -1).put((byte) (layer == 0 ? 0 : 255));
		// The unit normal is scaled to signed bytes, ±127, followed by one zero pad byte.
		out.put((byte) Math.round(N.x * 127)).put((byte) Math.round(N.y * 127)).put((byte) Math.round(N.z * 127)).put((byte) 0);
	}

	private static void set(float[] k, int i, float x, float y, float z) {
		k[i * 3] = x;
		k[i * 3 + 1] = y;
		k[i * 3 + 2] = z;
	}

	private static void ensureResources(int width, int height) {
		GpuDevice device = RenderSystem.getDevice();
		// The target is created at the first size and resized whenever the pixel size changes.
		if (target == null)
			target = new class_6367("Bellevo profile avatar", width, height, true);
		else if (target.field_1482 != width || target.field_1481 != height)
			target.method_1234(width, height);
		if (uniforms == null) {
			uniforms = device.createBuffer(() -> "Bellevo profile avatar camera", GpuBuffer.USAGE_UNIFORM | GpuBuffer.USAGE_COPY_DST, UNIFORM_BYTES);
			// staging and vertices are off-heap memAlloc blocks; this class never frees them.
			staging = MemoryUtil.memAlloc(UNIFORM_BYTES);
		}
		if (vertices == null) {
			vertices = MemoryUtil.memAlloc(MAX_VERTICES * STRIDE);
			vertexBuffer = device.createBuffer(() -> "Bellevo profile avatar mesh", GpuBuffer.USAGE_VERTEX | GpuBuffer.USAGE_COPY_DST, MAX_VERTICES * STRIDE);
		}
	}

	private static float smooth(float t) {
		// Smoothstep on t clamped to 0..1: 0.5 gives 0.5 and 0.25 gives 0.15625.
		t = t < 0 ? 0 : Math.min(t, 1);
		return t * t * (3 - 2 * t);
	}

	private static float lerp(float a, float b, float t) {
		return a + (b - a) * t;
	}
}
