/*
 * The knife models KnifeModelFactory builds and caches, one per knife and finish. A model keeps
 * its mesh and the mesh's bounds, which are measured the first time they are asked for.
 */
package dev.bellevo.features.knife;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

final class KnifeModels {
    private KnifeModels() {
    }

    static final class Model {
        final KnifeMesh mesh;
        private @Nullable Vector3f min;
        private @Nullable Vector3f max;

        Model(KnifeMesh mesh, @Nullable Vector3f min, @Nullable Vector3f max) {
            this.mesh = mesh;
            this.min = min;
            this.max = max;
        }

        Vector3f min() {
            measure();
            return min;
        }

        Vector3f max() {
            measure();
            return max;
        }

        private void measure() {
            if (min != null) return;
            min = new Vector3f(Float.POSITIVE_INFINITY);
            max = new Vector3f(Float.NEGATIVE_INFINITY);
            for (int i = 0; i < mesh.vertexCount(); i++) {
                min.min(new Vector3f(mesh.x(i), mesh.y(i), mesh.z(i)));
                max.max(new Vector3f(mesh.x(i), mesh.y(i), mesh.z(i)));
            }
        }
    }
}
