/*
 * The "cps" HUD element: clicks in the last second for the left and the right mouse button.
 */
package dev.bellevo.hud;

import dev.bellevo.hud.element.ValueElement;

public final class CpsElement extends ValueElement {
    public CpsElement() {
        super("cps", "CPS", "Clicks per second for each mouse button", "mouse-pointer-click", 0, 0.08);
    }

    @Override
    protected String value(HudContext ctx) {
        return EntityTrail.cps(0) + " | " + EntityTrail.cps(1);
    }

    @Override
    protected String sample() {
        return "0 | 0";
    }

    @Override
    protected String label(HudContext ctx) {
        return "CPS";
    }
}
