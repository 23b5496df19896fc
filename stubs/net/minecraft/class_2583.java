// Stand-in for Minecraft's class_2583 (intermediary name, a text style): members the mod calls, plain defaults.
// A plain value: a colour and five flags, each unset (null) unless given; unset parts are taken from
// the parent when a text is visited. Formattings set a colour or a flag; the reset formatting gives
// the empty style. The font is always the default one.
package net.minecraft;

import java.util.Objects;

public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null, null, null, null);

    private final class_5251 color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private class_2583(class_5251 color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
            Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    public class_5251 method_10973() {
        return color;
    }

    public boolean method_10984() {
        return bold == Boolean.TRUE;
    }

    public boolean method_10965() {
        return underlined == Boolean.TRUE;
    }

    public boolean method_10986() {
        return strikethrough == Boolean.TRUE;
    }

    public boolean method_10987() {
        return obfuscated == Boolean.TRUE;
    }

    public class_11719 method_27708() {
        return class_11719.field_61972;
    }

    public class_2583 method_27703(class_5251 color) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_10982(Boolean bold) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_10978(Boolean italic) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_30938(Boolean underlined) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_36140(Boolean strikethrough) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    public class_2583 method_36141(Boolean obfuscated) {
        return new class_2583(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    /** Adds the formatting; a colour keeps the flags. */
    public class_2583 method_10977(class_124 formatting) {
        return format(formatting, false);
    }

    /** Adds the formatting; a colour also clears the flags. */
    public class_2583 method_27706(class_124 formatting) {
        return format(formatting, true);
    }

    private class_2583 format(class_124 formatting, boolean exclusive) {
        if (formatting == class_124.field_1070) return field_24360;
        if (formatting.method_543()) {
            class_5251 value = class_5251.method_27717(formatting.color);
            return exclusive ? new class_2583(value, false, false, false, false, false) : method_27703(value);
        }
        return switch (formatting) {
            case field_1067 -> method_10982(true);
            case field_1056 -> method_10978(true);
            case field_1073 -> method_30938(true);
            case field_1055 -> method_36140(true);
            default -> method_36141(true);
        };
    }

    /** This style with its unset parts taken from the parent. */
    class_2583 method_27702(class_2583 parent) {
        return new class_2583(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                italic != null ? italic : parent.italic, underlined != null ? underlined : parent.underlined,
                strikethrough != null ? strikethrough : parent.strikethrough,
                obfuscated != null ? obfuscated : parent.obfuscated);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2583 style && Objects.equals(color, style.color) && Objects.equals(bold, style.bold)
                && Objects.equals(italic, style.italic) && Objects.equals(underlined, style.underlined)
                && Objects.equals(strikethrough, style.strikethrough) && Objects.equals(obfuscated, style.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }
}
