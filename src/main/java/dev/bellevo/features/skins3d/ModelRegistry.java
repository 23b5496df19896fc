/*
 * One ModelInstance per player model: the seven parts SkinPoser poses (head, body, arms, legs and
 * the root) and the model's scale, so SkinPoser can measure each model once.
 */
package dev.bellevo.features.skins3d;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_591;
import net.minecraft.class_630;

final class ModelRegistry {
    private static final Map<class_591, WeakReference<ModelInstance>> instances = new WeakHashMap<>();

    private ModelRegistry() {
    }

    static ModelInstance of(class_591 model) {
        WeakReference<ModelInstance> ref = instances.get(model);
        ModelInstance instance = ref == null ? null : ref.get();
        if (instance == null) {
            instance = new ModelInstance(model);
            instances.put(model, new WeakReference<>(instance));
        }
        return instance;
    }

    static final class ModelInstance {
        final class_591 model;
        final class_630[] parts;
        /** Model units per box pixel; player models are drawn at their own size. */
        final float scale = 1.0F;

        private ModelInstance(class_591 model) {
            this.model = model;
            this.parts = new class_630[]{model.field_3398, model.field_3391, model.field_3401, model.field_27433, model.field_3392, model.field_3397, model.method_63512()};
        }
    }
}
