package dev.bellevo.module.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

/** Free text of at most maxLength characters; longer text is cut. */
public final class TextSetting extends Setting<String> {
    private final int maxLength;

    public TextSetting(String id, String name, String description, String value, int maxLength) {
        super(id, name, description, value);
        this.maxLength = maxLength;
    }

    @Override
    public void set(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    public int maxLength() {
        return maxLength;
    }

    public String placeholder() {
        return "";
    }

    /** Whether the field hides what is typed. */
    public boolean isMasked() {
        return false;
    }

    /** Whether the field shows &-colour codes in colour. */
    public boolean hasColorCodes() {
        return false;
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(value);
    }

    @Override
    public void load(JsonElement json) {
        set(json.getAsString());
    }
}
