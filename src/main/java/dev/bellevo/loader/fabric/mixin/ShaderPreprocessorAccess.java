/*
 * Invoker exposing the static method_62950 of class_10151, which builds a class_5913 from a
 * resource map and a class_2960 config id.
 */
package dev.bellevo.loader.fabric.mixin;

import java.util.Map;

import net.minecraft.class_10151;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_5913;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_10151.class)
public interface ShaderPreprocessorAccess {
	@Invoker("method_62950")
	static class_5913 bellevo$preprocessor(Map<class_2960, class_3298> resources, class_2960 configId) {
		// This body runs only if the mixin was never applied. Once applied, the invoker replaces
		// it with a direct call to the target method.
		throw new AssertionError("Mixin not applied");
	}
}
