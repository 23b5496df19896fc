/*
 * A number between min and max. set clamps and, when step is above 0, snaps to the nearest step
 * counted from min, the same way SettingValues normalises a stored number, so a loaded value
 * equals the stored one. format decides how display writes the value.
 */
package dev.bellevo.module.setting;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;

public final class NumberSetting extends Setting<Number> {
    public enum NumberFormat {
        /** 0.5 shows as "50%". */
        PERCENT,
        /** Up to two decimals, trailing zeros dropped: 1.25 shows as "1.25", 2.0 as "2". */
        DECIMAL,
        /** Rounded to a whole number. */
        INTEGER
    }

    public enum Slots {
        HOTBAR,
        INVENTORY
    }

    private final double min;
    private final double max;
    private final double step;
    private final NumberFormat format;

    public NumberSetting(String id, String name, String description, double value, double min, double max, double step, NumberFormat format) {
        super(id, name, description, value);
        this.min = min;
        this.max = max;
        this.step = step;
        this.format = format;
    }

    @Override
    public void set(Number number) {
        double v = Math.max(min, Math.min(max, number.doubleValue()));
        if (step > 0) {
            v = Math.max(min, Math.min(max, min + Math.round((v - min) / step) * step));
            v = Math.round(v * 1_000_000.0) / 1_000_000.0;
        }
        value = v;
    }

    public double min() {
        return min;
    }

    public double max() {
        return max;
    }

    public float floatValue() {
        return value.floatValue();
    }

    public int intValue() {
        return (int) Math.round(value.doubleValue());
    }

    /** 0 at min, 1 at max. */
    public double normalized() {
        return max > min ? (value.doubleValue() - min) / (max - min) : 0;
    }

    public void setNormalized(double t) {
        set(min + t * (max - min));
    }

    public String display() {
        return display(value.doubleValue());
    }

    public String display(double v) {
        return switch (format) {
            case PERCENT -> Math.round(v * 100) + "%";
            case DECIMAL -> BigDecimal.valueOf(Math.round(v * 100) / 100.0).stripTrailingZeros().toPlainString();
            case INTEGER -> Long.toString(Math.round(v));
        };
    }

    /** Null for an ordinary slider. */
    public Slots slots() {
        return null;
    }

    /** Whether the zero-based slot gets a dot in the grid. */
    public boolean marked(int slot) {
        return false;
    }

    @Override
    public JsonElement save() {
        return new JsonPrimitive(value.doubleValue());
    }

    @Override
    public void load(JsonElement json) {
        double v = Double.parseDouble(json.getAsString());
        if (!Double.isFinite(v)) throw new IllegalArgumentException("Number setting");
        set(v);
    }
}
