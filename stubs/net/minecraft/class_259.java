// Stand-in for Minecraft's class_259 (voxel shape helpers): the box callback type the mod passes.
package net.minecraft;

public class class_259 {
    @FunctionalInterface
    public interface class_251 {
        void consume(double minX, double minY, double minZ, double maxX, double maxY, double maxZ);
    }
}
