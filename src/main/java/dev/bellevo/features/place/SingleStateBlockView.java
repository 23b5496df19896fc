/*
 * Wraps a parent view so that one position reads as a chosen state, while every other lookup still
 * goes to the parent.
 */
package dev.bellevo.features.place;

import net.minecraft.class_11791;
import net.minecraft.class_1920;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_2680;
import net.minecraft.class_3610;
import net.minecraft.class_6539;

import org.jspecify.annotations.Nullable;

/**
 * Block view that reports the given state at one position and delegates
 * every other lookup to the parent view.
 */
final class SingleStateBlockView extends class_11791 {

    SingleStateBlockView(class_2338 origin, class_2680 state, class_1920 parent) {
        this.field_62246 = origin;
        // Both position fields hold the same origin instance.
        this.field_62245 = this.field_62246;
        this.field_62247 = state;
        this.field_62249 = parent;
        // field_62248 is filled only when the parent is a class_1937, and is otherwise left unset.
        if (parent instanceof class_1937 world) {
            this.field_62248 = world.method_23753(this.field_62246);
        }
    }

    public class_2680 method_8320(class_2338 pos) {
        return pos.equals(this.field_62246) ? this.field_62247 : this.field_62249.method_8320(pos);
    }

    public class_3610 method_8316(class_2338 pos) {
        // Built from this view's own method_8320, so the origin reports the override state's value
        // here too.
        return this.method_8320(pos).method_26227();
    }

    /**
     * This lookup and method_8321 always use the parent, even at the origin.
     */
    public int method_23752(class_2338 pos, class_6539 type) {
        return this.field_62249.method_23752(pos, type);
    }

    public @Nullable class_2586 method_8321(class_2338 pos) {
        return this.field_62249.method_8321(pos);
    }
}
