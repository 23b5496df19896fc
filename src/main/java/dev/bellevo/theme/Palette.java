/*
 * Holds the palette colours other code reads, as mutable statics that start at their designed
 * values and are rewritten by follow whenever AccentTheme's accent moves or snaps. follow tints
 * each designed value through AccentTheme.tint, whose cache AccentTheme empties first. STROKE and
 * STROKE_HI are final and never recoloured.
 */
package dev.bellevo.theme;

public final class Palette {

    /**
     * The fixed designed values; the mutable fields below start from them.
     */
    public static final class PaletteColours {

        private PaletteColours() {}

        public static final int INDIGO = 0xFF5F04EB;
        public static final int VIOLET = 0xFF880FF9;
        public static final int PURPLE = 0xFFB51FF4;
        public static final int MAGENTA = 0xFFD129F5;
        public static final int PINK = 0xFFFF5AD9;

        public static final int BG_0 = 0xFF05040A;
        public static final int BG_1 = 0xFF0B0915;
        public static final int BG_2 = 0xFF131024;

        public static final int SURFACE = 0xFF19152D;
        public static final int SURFACE_HI = 0xFF221C3C;

        public static final int TEXT = 0xFFF6F3FF;
        public static final int TEXT_2 = 0xFFB4ACD2;
        public static final int TEXT_3 = 0xFF7C7599;

        public static final int GLASS_TINT = 0xA00E0B1C;
    }

    /**
     * Non-final so follow can replace them; each read yields the latest tint.
     */
    public static int INDIGO = PaletteColours.INDIGO;
    public static int VIOLET = PaletteColours.VIOLET;
    public static int PURPLE = PaletteColours.PURPLE;
    public static int MAGENTA = PaletteColours.MAGENTA;
    public static int PINK = PaletteColours.PINK;

    public static int BG_0 = PaletteColours.BG_0;
    public static int BG_1 = PaletteColours.BG_1;
    public static int BG_2 = PaletteColours.BG_2;

    public static int SURFACE = PaletteColours.SURFACE;
    public static int SURFACE_HI = PaletteColours.SURFACE_HI;

    public static int TEXT = PaletteColours.TEXT;
    public static int TEXT_2 = PaletteColours.TEXT_2;
    public static int TEXT_3 = PaletteColours.TEXT_3;

    public static int GLASS_TINT = PaletteColours.GLASS_TINT;
    public static final int STROKE = 0x1EFFFFFF;
    public static final int STROKE_HI = 0x33FFFFFF;

    private Palette() {
    }

    /** Recolour every palette entry from its designed value through the accent's turn. */
    static void follow() {
        // These literals repeat the PaletteColours values and must stay equal to them, since each
        // entry is re-derived from its designed value on every call, never from its previous tint.
        INDIGO = AccentTheme.tint(0xFF5F04EB);
        VIOLET = AccentTheme.tint(0xFF880FF9);
        PURPLE = AccentTheme.tint(0xFFB51FF4);
        MAGENTA = AccentTheme.tint(0xFFD129F5);
        PINK = AccentTheme.tint(0xFFFF5AD9);
        BG_0 = AccentTheme.tint(0xFF05040A);
        BG_1 = AccentTheme.tint(0xFF0B0915);
        BG_2 = AccentTheme.tint(0xFF131024);
        SURFACE = AccentTheme.tint(0xFF19152D);
        SURFACE_HI = AccentTheme.tint(0xFF221C3C);
        TEXT = AccentTheme.tint(0xFFF6F3FF);
        TEXT_2 = AccentTheme.tint(0xFFB4ACD2);
        TEXT_3 = AccentTheme.tint(0xFF7C7599);
        // tint keeps the 0xA0 alpha and recolours only the RGB.
        GLASS_TINT = AccentTheme.tint(0xA00E0B1C);
    }

}
