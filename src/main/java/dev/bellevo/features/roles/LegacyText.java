package dev.bellevo.features.roles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

import org.jspecify.annotations.Nullable;

final class LegacyText {

    private LegacyText() {
    }

    /**
     * Parses a string using legacy {@code &x} / {@code §x} color codes (and {@code &#RRGGBB}
     * hex colors). {@code base} is the style applied to all plain text; color codes
     * reset to it first, as in Minecraft.
     */
    static class_5250 legacy(String string, class_2583 base) {
        class_5250 out = class_2561.method_43473();
        StringBuilder buffer = new StringBuilder();
        class_2583 style = base;
        for (int i = 0; i < string.length(); i++) {
            char ch = string.charAt(i);
            if ((ch == '&' || ch == '§') && i + 1 < string.length()) {
                char code = Character.toLowerCase(string.charAt(i + 1));
                class_2583 next = null;
                int skip = 1;
                if (code == '#' && i + 8 <= string.length() && isHexColorAt(string, i + 2)) {
                    next = base.method_27703(class_5251.method_27717(Integer.parseInt(string, i + 2, i + 8, 16)));
                    skip = 7;
                } else {
                    class_124 format = class_124.method_544(code);
                    if (format == class_124.field_1070) {
                        next = base;
                    } else if (format != null && format.method_543()) {
                        next = base.method_10977(format);
                    } else if (format != null) {
                        next = style.method_27706(format);
                    }
                }
                if (next != null) {
                    flush(out, buffer, style);
                    style = next;
                    i += skip;
                    continue;
                }
            }
            buffer.append(ch);
        }
        flush(out, buffer, style);
        return out;
    }

    private static void flush(class_5250 out, StringBuilder buffer, class_2583 style) {
        if (buffer.isEmpty()) return;
        out.method_10852(class_2561.method_43470(buffer.toString()).method_10862(style));
        buffer.setLength(0);
    }

    private static boolean isHexColorAt(String string, int start) {
        for (int i = start; i < start + 6; i++) {
            if (Character.digit(string.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /** Strips legacy color codes from a string, returning its plain text. */
    static String plain(String string) {
        return legacy(string, class_2583.field_24360).getString();
    }

    /**
     * Extracts the part of {@code component} from where {@code name} starts (whole-word match)
     * to its end, keeping its original styling — or {@code null} if absent. Legacy codes in the
     * cut-off part of the first piece are carried over so the copied span opens with them.
     */
    static @Nullable class_5250 fromName(class_2561 component, String name) {
        List<class_2583> styles = new ArrayList<>();
        List<String> texts = new ArrayList<>();
        StringBuilder full = new StringBuilder();
        component.method_27658((style, text) -> {
            styles.add(style);
            texts.add(text);
            full.append(text);
            return Optional.empty();
        }, class_2583.field_24360);

        int start = find(full, name);
        if (start < 0) return null;

        class_5250 out = class_2561.method_43473();
        int offset = 0;
        for (int i = 0; i < texts.size(); i++) {
            String text = texts.get(i);
            int len = text.length();
            if (offset + len <= start) {
                offset += len;
                continue;
            }
            int local = Math.max(0, start - offset);
            if (offset >= start) {
                out.method_10852(class_2561.method_43470(text).method_10862(styles.get(i)));
            } else {
                String keep = colorPrefix(text, local) + text.substring(local);
                out.method_10852(class_2561.method_43470(keep).method_10862(styles.get(i)));
            }
            offset += len;
        }
        return out;
    }

    /**
     * Finds {@code name} in {@code full} (case-insensitive) as a standalone token: the match must
     * not be glued to word characters, except to the code character of a preceding {@code §}
     * code or to a following {@code §}.
     */
    static int find(CharSequence full, String name) {
        if (name.isEmpty()) return -1;
        String haystack = full.toString().toLowerCase(Locale.ROOT);
        String needle = name.toLowerCase(Locale.ROOT);
        int index = haystack.indexOf(needle);
        while (index >= 0) {
            int end = index + needle.length();
            boolean leftBoundary = index == 0
                    || !isWordChar(haystack.charAt(index - 1))
                    || (index >= 2 && haystack.charAt(index - 2) == '§');
            boolean rightBoundary = end >= haystack.length()
                    || !isWordChar(haystack.charAt(end))
                    || haystack.charAt(end) == '§';
            if (leftBoundary && rightBoundary) {
                return index;
            }
            index = haystack.indexOf(needle, index + 1);
        }
        return -1;
    }

    private static boolean isWordChar(char ch) {
        return Character.isLetterOrDigit(ch) || ch == '§';
    }

    /** Collects the {@code §} codes active before {@code local}; a color or reset drops earlier ones. */
    private static String colorPrefix(String text, int local) {
        StringBuilder prefix = new StringBuilder();
        for (int j = 0; j + 1 < local; j++) {
            if (text.charAt(j) != '§') continue;
            class_124 format = class_124.method_544(text.charAt(j + 1));
            if (format != null) {
                if (format.method_543() || format == class_124.field_1070) prefix.setLength(0);
                prefix.append('§').append(format.method_36145());
            }
            j++;
        }
        return prefix.toString();
    }
}
