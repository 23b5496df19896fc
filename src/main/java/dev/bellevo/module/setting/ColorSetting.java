/*
 * An ARGB colour. A themed colour may follow the accent: while following, argb is the colour
 * AccentTheme.follow makes of the default, and it is stored as "accent"; any set colour stops the
 * following. Without alpha, the alpha byte is always full. Stored as "#AARRGGBB" or "accent", the
 * forms SettingValues keeps for a ColorSetting.
 */
package dev.bellevo.module.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import dev.bellevo.theme.AccentTheme;

import java.util.Locale;

public final class ColorSetting extends Setting<Integer> {
    private final boolean alpha;
    private final boolean themed;
    private boolean following;

    public ColorSetting(String id, String name, String description, int value, boolean alpha) {
        this(id, name, description, value, alpha, false);
    }

    /** A themed colour starts out following the accent. */
    public ColorSetting(String id, String name, String description, int value, boolean alpha, boolean themed) {
        super(id, name, description, alpha ? value : value | 0xFF000000);
        this.alpha = alpha;
        this.themed = themed;
        this.following = themed;
    }

    @Override
    public void set(Integer argb) {
        value = alpha ? argb : argb | 0xFF000000;
        following = false;
    }

    public int argb() {
        return following ? AccentTheme.follow(defaultValue()) : value;
    }

    public boolean allowsAlpha() {
        return alpha;
    }

    public boolean themed() {
        return themed;
    }

    public boolean following() {
        return following;
    }

    /** Only a themed colour can follow; for others this does nothing. */
    public void follow() {
        following = themed;
    }

    /** "#RRGGBB", or "#AARRGGBB" when alpha is allowed. */
    public String hex() {
        return alpha ? String.format(Locale.ROOT, "#%08X", argb()) : String.format(Locale.ROOT, "#%06X", argb() & 0xFFFFFF);
    }

    @Override
    public boolean isDefault() {
        return following == themed && (following || value.equals(defaultValue()));
    }

    @Override
    public void reset() {
        super.reset();
        following = themed;
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(following ? "accent" : String.format(Locale.ROOT, "#%08X", value));
    }

    @Override
    public void load(JsonElement json) {
        String text = json.getAsString();
        if (text.equals("accent") && themed) {
            following = true;
            return;
        }
        if (!text.matches("#?(?:[0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) throw new IllegalArgumentException("Colour setting");
        String digits = text.startsWith("#") ? text.substring(1) : text;
        set((int) Long.parseLong(digits, 16) | (digits.length() == 6 ? 0xFF000000 : 0));
    }
}
