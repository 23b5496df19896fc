/*
 * Base class for the pages of the welcome guide. The screen calls enter and leave as pages come
 * and go, and render with content-local coordinates. Mouse, scroll, key and character input reach
 * the hooks below; by default these consume nothing and return false. The only shared state is
 * enteredAt: enter writes it and in() reads it to time each piece's reveal. enter therefore has to
 * run before a page draws, or its cascade replays from a stale origin.
 */
package dev.bellevo.onboarding;

import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.l.ui.UiContext;

/** One page of the guide. Coordinates are content-local (x, y, width); a step draws anywhere it likes inside the
 * area it is given.
 * <p>
 * Every step owns an {@link #in entry animation} that replays whenever the page is shown, so content slides and
 * fades in a cascade. */
abstract class OnboardingStep {
    /** The screen this step belongs to. */
    final WelcomeScreen screen;
    /**
     * Heading texts passed up by each subclass; the title is read through title() so a step can
     * compute it instead.
     */
    final String eyebrow;
    final String title;
    final String subtitle;
    /** Time the step last became visible, the origin of its entry cascade. Set by {@link #enter}. */
    float enteredAt;

    OnboardingStep(WelcomeScreen screen, String eyebrow, String title, String subtitle) {
        this.screen = screen;
        this.eyebrow = eyebrow;
        this.title = title;
        this.subtitle = subtitle;
    }

    /** Called by the screen whenever this page is shown (including on revisiting). Restarts the choreographed entry. */
    void enter(float time) {
        enteredAt = time;
    }

    /** Called when the page stops being shown. */
    void leave() {
    }

    /** Entry-cascade progress for a piece of content, in 0..1. {@code order} is the zero-based position of the piece
     * in the step's own cascade; each successive piece starts a little behind the last via
     * {@link MotionPreset#stagger}, so the page reveals in a wave rather than all at once. Driven by elapsed time and
     * on a fixed {@link Easing#EMPHASIZED emphasized} curve, so the eased value depends only on the elapsed time,
     * never on how the frames were spaced. */
    float in(float time, int order) {
        // The delay grows linearly with order, so piece 3 waits three stagger units after
        // enteredAt; until then t is negative and clamps to 0.
        float delay = MotionPreset.stagger(0.055F) * order;
        // Dividing by 0.55 sets the base duration: at a CASCADE speed of 1, a piece runs from 0 to
        // 1 over 0.55 seconds after its delay, and later times clamp at 1.
        float t = (time - enteredAt - delay) * MotionPreset.CASCADE.speed() / 0.55F;
        return Easing.EMPHASIZED.apply(Painter.clamp01(t));
    }

    /** A full-bleed step that draws across the whole screen rather than inside the content column. */
    boolean full() {
        return false;
    }

    /** The heading text, overridable for a step that names the player in it. */
    String title() {
        return title;
    }

    /** Label of the primary (Continue) button for this step. */
    String nextLabel() {
        return "Continue";
    }

    /** Whether the step is satisfied and may be advanced, gating Continue. */
    boolean ready() {
        return true;
    }

    /** Height needed to render the step's body within {@code width}. */
    float height(float width) {
        // Zero means the step reserves no body space unless it overrides this.
        return 0.0F;
    }

    /** Renders the body for {@code width} pixels starting at the content-local origin. {@code interactive} is false
     * while the step must not take hover or click input. */
    abstract void render(UiContext ui, float x, float y, float width, boolean interactive);

    /**
     * Input hooks return true when they consume the event.
     */
    boolean mouseDown(float mx, float my, int button) {
        return false;
    }

    void mouseDrag(float mx, float my) {
    }

    void mouseUp(float mx, float my) {
    }

    boolean scroll(float mx, float my, double amount) {
        return false;
    }

    boolean keyPressed(int key) {
        return false;
    }

    boolean charTyped(int codepoint) {
        return false;
    }

    /** True while the step swallows key input, including the forward-navigation keys. */
    boolean capturesKeys() {
        return false;
    }
}
