/*
 * The "session_time" HUD element: time since entering the current world, as m:ss or h:mm:ss.
 */
package dev.bellevo.hud;

import dev.bellevo.hud.element.ValueElement;

import java.util.Locale;

public final class SessionTimeElement extends ValueElement {
    public SessionTimeElement() {
        super("session_time", "Session time", "How long you have been in this world", "timer", 0, 0.24);
    }

    @Override
    protected String value(HudContext ctx) {
        long s = EntityTrail.sessionMillis() / 1000;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    @Override
    protected String sample() {
        return "0:00";
    }
}
