package dev.bellevo.features.afterglow;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import dev.bellevo.blur.RenderPipelines;
import dev.bellevo.loader.fabric.mixin.ModelPartAccessor;
import dev.bellevo.loader.fabric.mixin.RenderSetupAccessor;
import dev.bellevo.loader.fabric.mixin.RenderTypeAccessor;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_10017;
import net.minecraft.class_12247;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_3879;
import net.minecraft.class_4587;
import net.minecraft.class_5819;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/** One dissolving body: its timing, the faces of its model as last drawn, and the particle plan
 *  that sends sparks off those faces as the burn reaches them. */
final class AfterglowState {

    private static final int MAX_FACES = 1024;
    /** The afterglow copy of each entity layer; null for layers with no texture to burn. */
    private static final Map<class_1921, class_1921> ghosts = new WeakHashMap<>();

    final class_1309 entity;
    final AfterglowPreset glowColor;
    private final int seed;
    @Nullable class_10017 renderState;
    boolean dissolving;
    boolean preview;
    float age;
    float duration;
    float fadeLevel;
    float alpha;
    float edgeSoftness;
    float glow;
    /** The dissolve progress last seen by a swap; above 0.45 carried blocks and items are gone. */
    float lastClickTime;

    /** Faces captured this frame: four corners each, relative to the entity's feet. */
    int count;
    private final float[] corners = new float[MAX_FACES * 12];
    private final float[] normals = new float[MAX_FACES * 3];
    private final float[] areas = new float[MAX_FACES];
    private long capturedFrame = -1;
    /** Total area of the captured faces. */
    float sizeFactor;

    /** The plan: particle count, then (face, u, v, burn threshold) per particle by threshold. */
    float @Nullable [] samples;
    int particles;
    int cursor;

    double originX, originY, originZ;
    float submitX, submitY, submitZ;
    float pitch, scale, yaw, flipAngle;

    AfterglowState(class_1309 entity, int seed, AfterglowPreset preset) {
        this.entity = entity;
        this.seed = seed;
        this.glowColor = preset;
    }

    boolean finished() {
        return fadeLevel >= 1.0F;
    }

    /** Plans {@code n} particles on the captured faces, weighted by area and ordered by the burn
     *  threshold of their point: the noise field in body space, which burns from the head down. */
    void plan(int n, class_5819 random) {
        if (count == 0 || n <= 0) {
            return;
        }
        float[] plan = new float[n * 4];
        long[] order = new long[n];
        float[] body = new float[3];
        Vector3f at = new Vector3f();
        for (int k = 0; k < n; k++) {
            float pick = random.method_43057() * sizeFactor;
            int face = 0;
            while (face < count - 1 && (pick -= areas[face]) > 0.0F) {
                face++;
            }
            float u = random.method_43057();
            float v = random.method_43057();
            point(face, u, v, at);
            NoiseUtil.toBody(at.x, at.y, at.z, yaw, flipAngle, body);
            float threshold = NoiseUtil.field(body[0], body[1], body[2], 0.0F, scale, seed ^ AfterglowPreset.SEED);
            order[k] = (long) Float.floatToIntBits(threshold) << 32 | k;
            plan[k * 4] = face;
            plan[k * 4 + 1] = u;
            plan[k * 4 + 2] = v;
            plan[k * 4 + 3] = threshold;
        }
        Arrays.sort(order);
        float[] sorted = new float[n * 4];
        for (int k = 0; k < n; k++) {
            System.arraycopy(plan, (int) order[k] * 4, sorted, k * 4, 4);
        }
        samples = sorted;
        particles = n;
        cursor = 0;
    }

    /** The point at (u, v) on face i, relative to the entity's feet. */
    void point(int i, float u, float v, Vector3f out) {
        int c = i * 12;
        for (int axis = 0; axis < 3; axis++) {
            float near = corners[c + axis] + (corners[c + 3 + axis] - corners[c + axis]) * u;
            float far = corners[c + 9 + axis] + (corners[c + 6 + axis] - corners[c + 9 + axis]) * u;
            out.setComponent(axis, near + (far - near) * v);
        }
    }

    float normal(int i, int axis) {
        return normals[i * 3 + axis];
    }

    /** The shadow fades out with the first half of the burn. */
    List<class_10017.class_11680> shadow(List<class_10017.class_11680> pieces) {
        return fadeLevel < 0.5F ? pieces : List.of();
    }

    /** The afterglow layer drawing what {@code layer} draws, or null when it cannot burn. */
    @Nullable class_1921 swap(class_1921 layer) {
        lastClickTime = fadeLevel;
        return ghosts.computeIfAbsent(layer, AfterglowState::ghost);
    }

    private static @Nullable class_1921 ghost(class_1921 layer) {
        Map<String, Object> textures = ((RenderSetupAccessor) (Object) ((RenderTypeAccessor) (Object) layer).bellevo$setup()).bellevo$textures();
        if (!textures.containsKey("Sampler0")) {
            return null;
        }
        // Translucent layers keep blending, unlit ones (no light map) glow, the rest stay lit.
        RenderPipeline pipeline = layer.method_24295() ? RenderPipelines.AFTERGLOW_TRANSLUCENT
                : textures.containsKey("Sampler2") ? RenderPipelines.AFTERGLOW : RenderPipelines.AFTERGLOW_EMISSIVE;
        class_12247 setup = class_12247.method_75927(pipeline).method_75938();
        ((RenderSetupAccessor) (Object) setup).bellevo$textures().putAll(textures);
        return class_1921.method_75940("bellevo_afterglow", setup);
    }

    /** Records the faces of the posed model; the first capture of a frame starts the list anew. */
    <S> void capture(class_3879<? super S> model, S state, class_4587 pose, long frame) {
        if (frame != capturedFrame) {
            capturedFrame = frame;
            count = 0;
            sizeFactor = 0.0F;
        }
        model.method_2819(state);
        class_630 root = model.method_63512();
        if (root != null) {
            pose.method_22903();
            capturePart(root, pose);
            pose.method_22909();
        }
    }

    private void capturePart(class_630 part, class_4587 pose) {
        if (!part.field_3665) {
            return;
        }
        pose.method_22903();
        part.method_22703(pose);
        if (!part.field_38456) {
            class_4587.class_4665 entry = pose.method_23760();
            Matrix4f matrix = entry.method_23761();
            Vector3f corner = new Vector3f();
            Vector3f normal = new Vector3f();
            for (class_630.class_628 cube : ((ModelPartAccessor) part).bellevo$cubes()) {
                for (class_630.class_593 face : cube.field_3649) {
                    if (count == MAX_FACES || face.comp_3184().length < 4) {
                        break;
                    }
                    int c = count * 12;
                    for (int k = 0; k < 4; k++) {
                        class_630.class_618 vertex = face.comp_3184()[k];
                        matrix.transformPosition(vertex.method_74250(), vertex.method_74251(), vertex.method_74252(), corner);
                        corners[c + k * 3] = corner.x - submitX;
                        corners[c + k * 3 + 1] = corner.y - submitY;
                        corners[c + k * 3 + 2] = corner.z - submitZ;
                    }
                    entry.method_56821(face.comp_3185(), normal);
                    normals[count * 3] = normal.x;
                    normals[count * 3 + 1] = normal.y;
                    normals[count * 3 + 2] = normal.z;
                    Vector3f edgeU = new Vector3f(corners[c + 3] - corners[c], corners[c + 4] - corners[c + 1], corners[c + 5] - corners[c + 2]);
                    Vector3f edgeV = new Vector3f(corners[c + 9] - corners[c], corners[c + 10] - corners[c + 1], corners[c + 11] - corners[c + 2]);
                    areas[count] = edgeU.cross(edgeV).length();
                    sizeFactor += areas[count];
                    count++;
                }
            }
        }
        for (class_630 child : ((ModelPartAccessor) part).bellevo$children().values()) {
            capturePart(child, pose);
        }
        pose.method_22909();
    }
}
