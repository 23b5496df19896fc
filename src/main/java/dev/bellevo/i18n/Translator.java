/*
 * Translates the interface's English strings into the chosen language as they are drawn. display
 * runs on every drawn and measured string, so the whole UI follows the language without callers
 * asking; pause and resume (nested) protect names and typed text from it. tr translates on demand
 * and ignores pauses, for strings assembled from parts. The language is read once per frame.
 * A string with no entry in the table is shown as written.
 */
package dev.bellevo.i18n;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The interface language at draw time. */
public final class Translator {
    private static final Locale RUSSIAN = Locale.of("ru");

    private static boolean russian;
    private static int paused;

    private Translator() {
    }

    /** Reads the interface language for the frame about to be drawn. */
    public static void frame() {
        russian = Localization.russian();
    }

    public static boolean russian() {
        return russian;
    }

    public static Locale locale() {
        return russian ? RUSSIAN : Locale.ENGLISH;
    }

    /** {@code text} in the interface language, paused or not. */
    public static String tr(String text) {
        return russian ? translate(text) : text;
    }

    /** What a drawn {@code text} shows: translated, unless translation is paused. */
    public static CharSequence display(CharSequence text) {
        return russian && paused == 0 ? translate(text.toString()) : text;
    }

    /** The string {@link #display} would show, to fetch before a pause. */
    public static String shown(String text) {
        return display(text).toString();
    }

    /** Leaves drawn text as written until the matching {@link #resume}. */
    public static void pause() {
        paused++;
    }

    public static void resume() {
        paused--;
    }

    /** {@code one} or {@code many} for a count of {@code n}, in the interface language. */
    public static String plural(int n, String one, String many) {
        String forms = russian ? Localization.russian(many) : null;
        if (forms == null) return tr(n == 1 ? one : many);
        return form(forms, Integer.toString(n));
    }

    private static String translate(String text) {
        String hit = Localization.russian(text);
        if (hit != null) return form(hit, null);
        // Numbers stand as '#' in the table's keys and go back in the order they came.
        StringBuilder key = new StringBuilder(text.length());
        List<String> numbers = new ArrayList<>();
        for (int i = 0; i < text.length(); ) {
            int end = i;
            while (end < text.length() && (Character.isDigit(text.charAt(end))
                    || end > i && end + 1 < text.length() && (text.charAt(end) == '.' || text.charAt(end) == ',')
                    && Character.isDigit(text.charAt(end + 1)))) end++;
            if (end > i) {
                numbers.add(text.substring(i, end));
                key.append('#');
                i = end;
            } else {
                key.append(text.charAt(i++));
            }
        }
        if (numbers.isEmpty() || (hit = Localization.russian(key.toString())) == null) return text;
        hit = form(hit, numbers.get(0));
        StringBuilder out = new StringBuilder(hit.length() + 8);
        int next = 0;
        for (int i = 0; i < hit.length(); i++) {
            char c = hit.charAt(i);
            if (c == '#' && next < numbers.size()) out.append(numbers.get(next++));
            else out.append(c);
        }
        return out.toString();
    }

    /**
     * The plural form of a "one|few|many" value for {@code number}: the many form without a number,
     * the few form for a fraction. A value without forms comes back as it is.
     */
    private static String form(String value, String number) {
        String[] forms = value.split("\\|");
        if (forms.length < 3) return value;
        if (number == null) return forms[2];
        if (number.indexOf('.') >= 0) return forms[1];
        String digits = number.replace(",", "");
        int n = Integer.parseInt(digits.substring(Math.max(0, digits.length() - 2)));
        if (n % 10 == 1 && n != 11) return forms[0];
        return n % 10 >= 2 && n % 10 <= 4 && (n < 10 || n >= 20) ? forms[1] : forms[2];
    }
}
