/*
 * Loads the font weights, then checks measuring, wrapping, glyph coverage and icon lookup. Width
 * grows in proportion to size, the wrapper breaks only at spaces so joining its lines with single
 * spaces gives back the paragraph, and no line is wider than 120 at size 10.
 */
package dev.bellevo.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FontTest {
    @Test
    void fontLoadsMeasuresAndWrapsAParagraphAndIconsResolveByName() {
        FontWeight.load();
        Font font = FontWeight.REGULAR;
        assertEquals(2 * font.width("Bellevo HUD", 10), font.width("Bellevo HUD", 20), 1e-3);

        String paragraph = "Frosted panels behind every element of the interface, drawn crisp at any size";
        List<String> lines = TextWrapper.wrap(font, paragraph, 10, 120, 0);
        assertTrue(lines.size() > 1);
        for (String line : lines) assertTrue(font.width(line, 10) <= 120);
        assertEquals(paragraph, String.join(" ", lines));
        // The Russian interface and the marks the code draws have glyphs of their own.
        assertTrue("Отмена ёЁ «»…·→—".codePoints().allMatch(font::hasGlyph));

        int bell = IconCodepoints.codepoint("bell");
        assertTrue(bell > 0 && FontWeight.ICONS.hasGlyph(bell));
        // An unknown icon name gives -1 rather than throwing.
        assertEquals(-1, IconCodepoints.codepoint("no-such-icon"));
    }
}
