// Stand-in for Minecraft's class_4587 (intermediary name, the pose stack): real push/pop and transforms over JOML.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionfc;
import org.joml.Vector3f;
import org.joml.Vector3fc;

public class class_4587 {
    private final Deque<class_4665> stack = new ArrayDeque<>();

    public class_4587() {
        stack.add(new class_4665(new Matrix4f(), new Matrix3f()));
    }

    /** Push: copies the top entry. */
    public void method_22903() {
        class_4665 top = stack.getLast();
        stack.addLast(new class_4665(new Matrix4f(top.position), new Matrix3f(top.normal)));
    }

    /** Pop. */
    public void method_22909() {
        stack.removeLast();
    }

    /** Peek: the top entry. */
    public class_4665 method_23760() {
        return stack.getLast();
    }

    /** Translate. */
    public void method_46416(float x, float y, float z) {
        stack.getLast().position.translate(x, y, z);
    }

    /** Scale; a non-uniform scale scales normals by the inverse. */
    public void method_22905(float x, float y, float z) {
        class_4665 top = stack.getLast();
        top.position.scale(x, y, z);
        if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
            top.normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
        } else {
            top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
        }
    }

    /** Multiply by a rotation. */
    public void method_22907(Quaternionfc rotation) {
        class_4665 top = stack.getLast();
        top.position.rotate(rotation);
        top.normal.rotate(rotation);
    }

    /** One pose: position and normal matrices. */
    public static class class_4665 {
        final Matrix4f position;
        final Matrix3f normal;

        class_4665(Matrix4f position, Matrix3f normal) {
            this.position = position;
            this.normal = normal;
        }

        /** Position matrix. */
        public Matrix4f method_23761() {
            return position;
        }

        /** Transforms a normal into dest, normalised. */
        public Vector3f method_56820(float x, float y, float z, Vector3f dest) {
            return normal.transform(x, y, z, dest).normalize();
        }

        /** Transforms a normal into dest, normalised. */
        public Vector3f method_56821(Vector3fc vector, Vector3f dest) {
            return method_56820(vector.x(), vector.y(), vector.z(), dest);
        }
    }
}
