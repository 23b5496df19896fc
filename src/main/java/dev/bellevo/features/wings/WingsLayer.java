/*
 * Adds wings to a rendered player model by queuing the shared wing mesh in its textured render
 * layers. When the state wears wings and textures are ready, the mesh is refreshed from the state,
 * and empty meshes are skipped. The matrix stack is pushed and transformed by two model parts. The
 * main layer is queued with the tint, and a glow layer is added only when the mesh is dirty. The
 * stack is then popped and a metric is recorded.
 */
package dev.bellevo.features.wings;

import net.minecraft.class_10055;
import net.minecraft.class_11659;
import net.minecraft.class_12249;
import net.minecraft.class_1921;
import net.minecraft.class_4587;
import net.minecraft.class_591;
import net.minecraft.class_922;

public final class WingsLayer {
    /**
     * Both layer factories are called once at class load; altGlowLayer pairs the glow factory with
     * the main texture.
     */
    private static final class_1921 mainLayer = class_12249.method_75998(WingTextures.TEXTURE);
    private static final class_1921 glowLayer = class_12249.method_76014(WingTextures.GLOW_TEXTURE);
    private static final String layerName = decode("");
    private static final class_1921 altGlowLayer = class_12249.method_76014(WingTextures.TEXTURE);

    public static void draw(class_591 model, class_4587 matrices, class_11659 queue, int light, class_10055 state, float felineAmount, float leftPantsRotation) {
        if (Toggles.wears(state) && WingTextures.ready()) {
            WingGeometry.WingMesh mesh = Toggles.update(state);
            // Returning here, before the push, leaves the matrix stack untouched.
            if (mesh.vertexCount == 0) {
                return;
            }

            int tint = class_922.method_23622(state, 0F);
            // Push and the pop below must stay paired, so nothing between them may return early.
            matrices.method_22903();
            model.method_63512().method_22703(matrices);
            model.field_3391.method_22703(matrices);
            queue.method_73483(matrices, mainLayer, (entry, consumer) -> mesh.emit(entry, consumer, light, tint));
            if (mesh.dirty) {
                // The glow texture choice follows the shown design's glowUsesTexture flag.
                queue.method_73483(matrices, Toggles.shown().glowUsesTexture ? altGlowLayer : glowLayer, (entry, consumer) -> mesh.emitLight(entry, consumer, light));
            }

            matrices.method_22909();
            Toggles.metric(layerName);
        }
    }

    // XORs each character with a repeating seven-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 7) {
                case 0:
                    key = 96;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 8;
                    break;
                case 3:
                    key = 3;
                    break;
                case 4:
                    key = 29;
                    break;
                case 5:
                    key = 79;
                    break;
                default:
                    key = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Example key choice: index 9 gives 9 % 7 = 2 and key 8. XOR undoes itself, so decoding
        // twice returns the input; the result is interned.
        return new String(chars).intern();
    }
}
