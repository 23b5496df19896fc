/*
 * Hand movement: first-person swings in a style of your choice (Vanilla, Smooth, Chop, Slash,
 * Punch), at a chosen speed and strength, blending smoothly when a swing starts before the last
 * one ended. Another module may pick the style per hand through HandAnimationContract. Running, it
 * owns the HandVisuals contract; the menu shows the style preview.
 */
package dev.bellevo.features.hand;

import dev.bellevo.loader.api.ModuleContext;
import dev.bellevo.loader.fabric.PreviewHost;
import dev.bellevo.loader.fabric.modules.FabricModule;
import dev.bellevo.loader.fabric.visual.HandAnimationContract;
import dev.bellevo.loader.fabric.visual.HandVisuals;
import dev.bellevo.module.setting.BooleanSetting;
import dev.bellevo.module.setting.ModeSetting;
import dev.bellevo.module.setting.NumberSetting;

import java.util.Locale;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_4587;
import net.minecraft.class_746;
import net.minecraft.class_7833;

import org.joml.Matrix4f;

import static dev.bellevo.module.setting.NumberSetting.NumberFormat.PERCENT;

/**
 * Holds the swing settings and, while running, installs a Motion as the HandVisuals handler,
 * handing it to the context to own. Motion keeps its own clock in seconds, which moves only in
 * frame(). onSwing records each styled swing in the swung hand's SwingHistory, and swingItem and
 * armPose later evaluate that history at the clock into one shared Pose that turns the pose stack.
 * style(hand) decides for each call whether the module's swing applies, letting
 * HandAnimationContract replace the chosen style. Sway, equip and placement hooks pass vanilla's
 * values through or do nothing.
 */
public final class HandMovementModule extends FabricModule {
    /**
     * Vanilla is option 0 and the rest follow SwingStyle's order, and style() upper-cases the
     * selected name, so "Smooth" reaches SwingStyle.valueOf as "SMOOTH".
     */
    final ModeSetting style = mode("style", "Swing", null, "Smooth", "Vanilla", "Smooth", "Chop", "Slash", "Punch");
    /**
     * onSwing divides each swing's duration by this, so 2 halves a swing's length and 0.5 doubles
     * it.
     */
    final NumberSetting speed = number("speed", "Speed", null, 1, 0.5, 2, 0.05, PERCENT);
    final NumberSetting strength = number("strength", "Strength", "How far a swing reaches", 1, 0.5, 1.5, 0.05, PERCENT);
    final BooleanSetting instantSwitch = bool("instant_switch", "Instant switch", "Show a new item at once instead of raising it", false);
    final BooleanSetting cooldownDip = bool("cooldown_dip", "Cooldown dip", "Lower the item while the attack recharges", true);
    final BooleanSetting emptyHand = bool("empty_hand", "Empty hand", "Show your hand when it holds nothing", true);

    public HandMovementModule() {
        super("hand_movement", "Hand Movement", "Swing your hands your way", "hand");
    }

    /** The style for this hand, or null for vanilla's swing. */
    SwingStyle style(class_1268 hand) {
        // The contract's answer is used rather than the setting, so another module can pick a
        // different style for this hand; any name other than "VANILLA" must match a SwingStyle
        // constant or valueOf throws IllegalArgumentException.
        String name = HandAnimationContract.select(hand, style.get().toUpperCase(Locale.ROOT));
        return name.equals("VANILLA") ? null : SwingStyle.valueOf(name);
    }

    @Override
    protected void attach(ModuleContext context) {
        context.own(HandVisuals.install(new Motion()));
    }

    @Override
    protected PreviewHost.PreviewWidget createPreview() {
        return new HandMovementPanel(this);
    }

    /** The swings of both hands, on a clock of frame time. */
    private final class Motion implements HandVisuals.Handler {
        /**
         * Each hand has its own history, so a swing of one hand never blends into the other's.
         */
        private final SwingHistory main = new SwingHistory();
        private final SwingHistory off = new SwingHistory();
        private final SwingStyle.Pose pose = new SwingStyle.Pose();
        /**
         * The clock counts from the moment this Motion was built.
         */
        private final long started = System.nanoTime();
        private double clock;
        /**
         * field_5808 is the hand whose swings go to the main history.
         */
        private class_1268 lastSwung = class_1268.field_5808;

        private SwingHistory history(class_1268 hand) {
            return hand == class_1268.field_5808 ? main : off;
        }

        @Override
        public boolean active() {
            return true;
        }

        @Override
        public boolean swingsOwned() {
            // Follows the style of the hand swung last, so with Vanilla selected and no override
            // this is false.
            return style(lastSwung) != null;
        }

        @Override
        public double clock() {
            return clock;
        }

        @Override
        public void frame() {
            // Nanoseconds to seconds; swing starts and evaluations all read this value, so they
            // only advance as frame is called.
            clock = (System.nanoTime() - started) / 1e9;
        }

        @Override
        public void onSwing(class_1268 hand, int sourceTicks) {
            lastSwung = hand;
            SwingStyle chosen = style(hand);
            // Ticks become seconds at 20 per second, then shrink with speed: a 6-tick swing at
            // speed 1.5 lasts 6 / 20 / 1.5 = 0.2 s. Vanilla swings are not pushed, so a history
            // holds only styled swings.
            if (chosen != null) history(hand).push(clock, sourceTicks / 20.0F / speed.floatValue(), chosen, strength.floatValue());
        }

        @Override
        public boolean swingingWithin(class_1268 hand, float seconds) {
            return history(hand).within(clock, seconds);
        }

        @Override
        public class_1268 lastSwung() {
            return lastSwung;
        }

        @Override
        public float swingSeconds(class_1268 hand) {
            // Seconds since the hand's latest recorded swing began, on the same clock.
            return (float) (clock - history(hand).lastStart());
        }

        @Override
        public void beginHands(class_4587 matrices, float partialTick, class_746 player) {
        }

        @Override
        public float swayPitch(float snapshot) {
            return snapshot;
        }

        @Override
        public float swayYaw(float snapshot) {
            return snapshot;
        }

        @Override
        public void place(class_4587 matrices, class_1268 hand, int arm) {
        }

        @Override
        public Matrix4f placement(class_1268 hand, int arm, float lowered, Matrix4f out) {
            // No extra placement: out is reset to identity and returned.
            return out.identity();
        }

        @Override
        public float equip(class_1268 hand, float vanilla) {
            return vanilla;
        }

        @Override
        public boolean instantSwitch() {
            return instantSwitch.enabled();
        }

        @Override
        public boolean cooldownDip() {
            return cooldownDip.enabled();
        }

        @Override
        public boolean emptyHandShown() {
            return emptyHand.enabled();
        }

        @Override
        public boolean swingItem(class_4587 matrices, class_1268 hand, int arm) {
            // Returning false leaves a vanilla-styled hand's item to the caller.
            if (style(hand) == null) return false;
            // Evaluated with false here and true in armPose; the shared pose is overwritten each
            // call, so it holds only the current hand's result.
            history(hand).evaluate(clock, false, pose);
            pose.apply(matrices, arm);
            // The pose turns by side * yaw and this by arm * -45, so a pose resting at yaw 45 ends
            // with no net yaw.
            SwingStyle.Pose.turn(matrices, class_7833.field_40716, arm * -45.0F);
            return true;
        }

        /** Vanilla's first-person arm, with the swing taken from the pose. */
        @Override
        public void armPose(class_4587 matrices, class_1268 hand, int arm, float equip) {
            // Unlike swingItem, this does not check the style and evaluates the history for any
            // hand.
            history(hand).evaluate(clock, true, pose);
            // arm is 1 or -1, mirroring every x offset and turn for the other side; equip 1 lowers
            // the arm by a further 0.6.
            matrices.method_46416(arm * 0.64F, -0.6F - equip * 0.6F, -0.72F);
            pose.apply(matrices, arm);
            // These steps must stay in this order after the pose, since each translation and turn
            // acts in the frame the previous ones left.
            matrices.method_46416(arm * -1.0F, 3.6F, 3.5F);
            SwingStyle.Pose.turn(matrices, class_7833.field_40718, arm * 120.0F);
            SwingStyle.Pose.turn(matrices, class_7833.field_40714, 200.0F);
            SwingStyle.Pose.turn(matrices, class_7833.field_40716, arm * -135.0F);
            matrices.method_46416(arm * 5.6F, 0.0F, 0.0F);
        }

        @Override
        public class_1799 preview(class_1268 hand) {
            return null;
        }

        @Override
        public float studioLowered(class_1799 item) {
            return 0.0F;
        }

        @Override
        public void traceLowered(float lowered) {
        }
    }
}
