/*
 * Intercepts method_22702 on each class_630 to replace its vertex output. PaintVisuals.paint gets
 * the first chance; if it declines and ArmBend is active, ArmBend.compile emits the shadowed
 * field_3663 list instead.
 */
package dev.bellevo.loader.fabric.mixin;

import dev.bellevo.bend.ArmBend;
import dev.bellevo.loader.fabric.visual.PaintVisuals;

import java.util.List;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_630;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_630.class)
public abstract class Skins3DPartMixin {
	@Shadow
	@Final
	private List<class_630.class_628> field_3663;

	/**
	 * When paint returns true, ArmBend is never consulted for that part. Either path cancels the
	 * original, so the part is emitted once. With neither, the original method_22702 runs as
	 * normal.
	 */
	@Inject(method = "method_22702", at = @At("HEAD"), cancellable = true)
	private void bellevo$compile(class_4587.class_4665 pose, class_4588 out, int light, int overlay, int color,
			CallbackInfo callback) {
		if (PaintVisuals.paint((class_630) (Object) this, pose, out, light, overlay, color)) {
			callback.cancel();
		} else if (ArmBend.active()) {
			ArmBend.compile(this.field_3663, pose, out, light, overlay, color);
			callback.cancel();
		}
	}
}
