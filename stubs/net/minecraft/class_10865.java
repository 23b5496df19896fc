// Stand-in for Minecraft's class_10865 (intermediary name, the OpenGL device): a device like any other here.
package net.minecraft;

import com.mojang.blaze3d.systems.GpuDevice;

public class class_10865 implements GpuDevice {
}
