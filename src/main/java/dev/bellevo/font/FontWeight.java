/*
 * The shared faces every painter draws with: four weights of Manrope (Latin and Cyrillic) and the
 * Lucide icon font, all feeding one GlyphAtlas and rasterized on one worker thread. load runs on
 * every VisualManager.acquire, so it loads once and then returns at once; a failure surfaces as an
 * unchecked exception and leaves the faces unset, so a later acquire retries.
 */
package dev.bellevo.font;

import dev.bellevo.loader.fabric.visual.VisualManager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.Executor;

/** The text and icon faces and their atlas. */
public final class FontWeight {
    public static GlyphAtlas ATLAS;
    public static Font REGULAR;
    public static Font MEDIUM;
    public static Font SEMIBOLD;
    public static Font BOLD;
    public static Font ICONS;

    private FontWeight() {
    }

    public static void load() {
        if (ATLAS != null) return;
        GlyphAtlas atlas = new GlyphAtlas();
        Executor workers = VisualManager.visualExecutor("Bellevo Glyphs");
        try {
            REGULAR = new Font("Regular", "assets/bellevo/fonts/manrope-regular.ttf", atlas, workers);
            MEDIUM = new Font("Medium", "assets/bellevo/fonts/manrope-medium.ttf", atlas, workers);
            SEMIBOLD = new Font("SemiBold", "assets/bellevo/fonts/manrope-semibold.ttf", atlas, workers);
            BOLD = new Font("Bold", "assets/bellevo/fonts/manrope-bold.ttf", atlas, workers);
            ICONS = new Font("Icons", "assets/bellevo/fonts/lucide.ttf", atlas, workers);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        IconCodepoints.load();
        // Set last: it is what marks the faces as loaded.
        ATLAS = atlas;
    }
}
