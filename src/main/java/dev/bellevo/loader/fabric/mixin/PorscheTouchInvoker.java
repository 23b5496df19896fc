/*
 * Exposes three methods of class_310 through invokers: method_1536 returning a boolean,
 * method_1590 taking a pressed flag, and method_1583. Callers reach them by casting a class_310
 * instance to this interface.
 */
package dev.bellevo.loader.fabric.mixin;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_310.class)
public interface PorscheTouchInvoker {
    @Invoker("method_1536")
    boolean bellevo$startAttack();

    @Invoker("method_1590")
    void bellevo$continueAttack(boolean pressed);

    @Invoker("method_1583")
    void bellevo$startUseItem();
}
