/*
 * Fits text into a pixel width using a Font, either by cutting it and adding an ellipsis or by
 * breaking it into lines. Each public method first converts the text to its shown form. It then
 * pauses the translator while measuring, and resumes it in a finally block so that an exception
 * cannot leave it paused. The private helpers do all their measuring through Font.width.
 */
package dev.bellevo.font;

import dev.bellevo.i18n.Translator;

import java.util.ArrayList;
import java.util.List;

/**
 * Translation-aware text shaping: truncation and wrapping that measure what is
 * <em>shown</em> rather than what was issued.
 *
 * <p>Both operations work on {@link Translator#shown} text and pause the translation layer while
 * they measure, resuming it afterwards.
 */
public final class TextWrapper {

    /** The single-character ellipsis. */
    private static final String ELLIPSIS = "\u2026";

    private TextWrapper() {
    }

    /**
     * {@code text} (its {@linkplain Translator#shown shown} form) truncated to at most
     * {@code maxWidth} pixels at {@code size}, ending in {@value #ELLIPSIS} when it had to be cut.
     * A string that already fits comes back untouched.
     */
    public static String ellipsize(Font font, String text, float size, float maxWidth, float tracking) {
        text = Translator.shown(text);
        Translator.pause();
        try {
            return cut(font, text, size, maxWidth, tracking);
        } finally {
            Translator.resume();
        }
    }

    private static String cut(Font font, String text, float size, float maxWidth, float tracking) {
        // Text that already fits is returned unchanged, with no ellipsis.
        if (font.width(text, size, tracking) <= maxWidth) return text;

        float ellipsisWidth = font.width(ELLIPSIS, size, tracking);
        // Binary search for the longest prefix that fits together with the ellipsis; mid rounds up
        // so that lo = mid always makes progress (lo 3 and hi 4 give mid 4, not 3).
        int lo = 0, hi = text.length();
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (font.width(text.substring(0, mid), size, tracking) + ellipsisWidth <= maxWidth) lo = mid;
            else hi = mid - 1;
        }
        // fit can be 0, in which case the result is the ellipsis alone.
        int fit = lo;

        String head = text.substring(0, fit);
        // never split a surrogate pair across the cut
        if (!head.isEmpty() && Character.isHighSurrogate(head.charAt(head.length() - 1))) {
            head = head.substring(0, head.length() - 1);
        }
        // Trailing whitespace is removed so the ellipsis follows the last visible character
        // directly.
        return head.stripTrailing() + ELLIPSIS;
    }

    /**
     * {@code text} (its shown form) broken into lines no wider than {@code maxWidth} at {@code size}:
     * words first, then hard breaks for words wider than a whole line. Never empty &mdash; every
     * paragraph yields at least one line.
     */
    public static List<String> wrap(Font font, String text, float size, float maxWidth, float tracking) {
        text = Translator.shown(text);
        Translator.pause();
        try {
            return lines(font, text, size, maxWidth, tracking);
        } finally {
            Translator.resume();
        }
    }

    private static List<String> lines(Font font, String text, float size, float maxWidth, float tracking) {
        List<String> out = new ArrayList<>();
        // The limit of -1 keeps trailing empty paragraphs, so "a\n" yields two lines, the second
        // one empty.
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                // Consecutive spaces split into empty pieces, which are skipped, so a run of
                // spaces collapses to one.
                if (word.isEmpty()) continue;
                String candidate = line.isEmpty() ? word : line + " " + word;
                if (font.width(candidate, size, tracking) <= maxWidth) {
                    line.setLength(0);
                    line.append(candidate);
                    continue;
                }
                if (!line.isEmpty()) {
                    out.add(line.toString());
                    line.setLength(0);
                }
                // the word alone is too wide: break it into pieces that fit
                while (font.width(word, size, tracking) > maxWidth && word.length() > 1) {
                    int cut = word.length() - 1;
                    while (cut > 1 && font.width(word.substring(0, cut), size, tracking) > maxWidth) cut--;
                    out.add(word.substring(0, cut));
                    word = word.substring(cut);
                }
                // The last, fitting piece of a broken word starts the next line.
                line.append(word);
            }
            out.add(line.toString());
        }
        return out;
    }
}
