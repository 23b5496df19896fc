/*
 * Contract for a panel shown over the screen: its title, subtitle and icon, optional defaults for
 * action label, availability, dock side and keeping the world running, plus open state, rendering
 * at x and width, and input callbacks.
 */
package dev.bellevo.gui.cards;

import dev.bellevo.l.ui.UiContext;

public interface OverlayPanel
{
    enum DockSide
    {
        TOP_LEFT,
        TOP_RIGHT,
        RIGHT;

        /**
         * Both TOP_RIGHT and RIGHT count as right-side docks.
         */
        public boolean right() { return this != TOP_LEFT; }
    }

    String title();

    String subtitle();

    String icon();

    default String action() { return "Open studio"; }

    default boolean available() { return true; }

    default DockSide dock() { return DockSide.TOP_LEFT; }

    default boolean keepsWorldRunning() { return false; }

    void setOpen(boolean value);

    void render(UiContext ctx, float x, float width);

    boolean mouseDown(float mx, float my, int button);

    void mouseDrag(float mx, float my);

    void mouseUp(float mx, float my, int button);

    boolean scroll(float mx, float my, double delta);

    boolean keyPressed(int key);

    boolean consumeCloseRequest();
}
