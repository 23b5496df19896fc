/*
 * A mesh the sculpted presets draw, read by ModelLoader from JSON: {"parts": [part, ...]}, a part
 * being a list of quads and a quad four corners [x, y, z, u, v] in model pixels and texture
 * fractions. A part is painted in place of a model part's boxes (Skins3DRenderer.set).
 */
package dev.bellevo.features.skins3d;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.joml.Matrix4f;
import org.joml.Vector3f;

final class SkinModel {
    private SkinModel() {
    }

    static Loaded parse(JsonObject json) {
        JsonArray parts = json.getAsJsonArray("parts");
        Part[] loaded = new Part[parts.size()];
        for (int part = 0; part < loaded.length; part++) {
            JsonArray quads = parts.get(part).getAsJsonArray();
            class_630.class_593[] faces = new class_630.class_593[quads.size()];
            for (int quad = 0; quad < faces.length; quad++) {
                class_630.class_618[] corners = new class_630.class_618[4];
                for (int corner = 0; corner < 4; corner++) {
                    JsonArray at = quads.get(quad).getAsJsonArray().get(corner).getAsJsonArray();
                    corners[corner] = new class_630.class_618(at.get(0).getAsFloat(), at.get(1).getAsFloat(), at.get(2).getAsFloat(), at.get(3).getAsFloat(), at.get(4).getAsFloat());
                }
                // The face normal from its first three corners, in their winding order.
                Vector3f edge = new Vector3f(corners[1].comp_4804() - corners[0].comp_4804(), corners[1].comp_4805() - corners[0].comp_4805(), corners[1].comp_4806() - corners[0].comp_4806());
                Vector3f normal = edge.cross(corners[2].comp_4804() - corners[1].comp_4804(), corners[2].comp_4805() - corners[1].comp_4805(), corners[2].comp_4806() - corners[1].comp_4806()).normalize();
                faces[quad] = new class_630.class_593(corners, normal);
            }
            loaded[part] = new Part(faces);
        }
        return new Loaded(loaded);
    }

    static final class Loaded {
        final Part[] parts;

        private Loaded(Part[] parts) {
            this.parts = parts;
        }
    }

    static final class Part {
        private final class_630.class_593[] faces;
        private final Vector3f position = new Vector3f();
        private final Vector3f normal = new Vector3f();

        private Part(class_630.class_593[] faces) {
            this.faces = faces;
        }

        /** Writes the faces under the part's pose, as the game writes a part's boxes. */
        void emit(class_4587.class_4665 pose, class_4588 out, int light, int overlay, int color) {
            Matrix4f matrix = pose.method_23761();
            for (class_630.class_593 face : faces) {
                pose.method_56821(face.comp_3185(), normal);
                for (class_630.class_618 corner : face.comp_3184()) {
                    matrix.transformPosition(corner.comp_4804() / 16.0F, corner.comp_4805() / 16.0F, corner.comp_4806() / 16.0F, position);
                    out.method_23919(position.x, position.y, position.z, color, corner.comp_3187(), corner.comp_3188(), overlay, light, normal.x, normal.y, normal.z);
                }
            }
        }
    }
}
