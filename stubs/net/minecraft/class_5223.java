// Stand-in for Minecraft's class_5223 (intermediary name, text visiting): members the mod calls, plain defaults.
// Both visits pass each code point with its index in its string and its style, stopping when the
// visitor returns false; formatting codes in strings are passed on as plain characters.
package net.minecraft;

import java.util.Optional;

public final class class_5223 {
    public static boolean method_27479(String text, class_2583 style, class_5224 visitor) {
        for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i)))
            if (!visitor.accept(i, style, text.codePointAt(i))) return false;
        return true;
    }

    public static boolean method_27476(class_5348 text, class_2583 style, class_5224 visitor) {
        return text.method_27658((partStyle, part) -> method_27479(part, partStyle, visitor)
                ? Optional.empty() : Optional.of(Boolean.FALSE), style).isEmpty();
    }
}
