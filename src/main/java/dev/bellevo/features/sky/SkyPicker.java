package dev.bellevo.features.sky;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;

public final class SkyPicker {
    private static final int highlightColor;
    private static final float cardGap = 9f;
    private static final float headerHeight = 38f;
    private static final float cardHeight = 82f;
    private static final int[] accents;
    private static final int rowCount;
    public static final float totalHeight;
    private static final String[] labels;

    private final SkyModule module;
    private final Spring[] hoverAnims = new Spring[accents.length];
    private final SkyColourSmoother[] pictures = new SkyColourSmoother[accents.length];
    private float originX, originY, width;
    private float phase;
    private boolean visible;
    private boolean started;

    private static final String[] encodedStrings;
    private static final String[] stringCache;
    private static final long[] longCache;
    private static final Integer[] intCache;

    static {
        try {
            long key = 71060394342810L;
            String[] decoded = new String[12];
            int decodedCount = 0;
            String source = "";
            int sourceLength = ""
                    .length();
            int partLength = '.';
            int position = -1;
            boolean secondSource = false;
            // each source holds parts, every part after the first preceded by its length
            while (true) {
                position++;
                char[] chars = source.substring(position, position + partLength).toCharArray();
                int index = 0;
                do {
                    int mask;
                    switch (index % 7) {
                        case 0:
                            mask = 90;
                            break;
                        case 1:
                            mask = 4;
                            break;
                        case 2:
                            mask = 105;
                            break;
                        case 3:
                            mask = 115;
                            break;
                        case 4:
                            mask = 123;
                            break;
                        case 5:
                            mask = 99;
                            break;
                        default:
                            mask = 40;
                            break;
                    }
                    chars[index] = (char) (chars[index] ^ mask);
                    index++;
                } while (index < chars.length);
                decoded[decodedCount++] = new String(chars).intern();
                if ((position += partLength) < sourceLength) {
                    partLength = source.charAt(position);
                    continue;
                }
                if (secondSource) {
                    break;
                }
                source = "";
                sourceLength = ""
                        .length();
                partLength = '\u0006';
                position = -1;
                secondSource = true;
            }
            encodedStrings = decoded;
            stringCache = new String[12];

            long[] values = new long[79];
            int valueCount = 0;
            String data = "";
            int dataLength = ""
                    .length();
            int offset = 0;
            boolean secondData = false;
            // eight bytes per value, big-endian, masked with the key
            while (true) {
                int start = offset;
                offset += 8;
                byte[] bytes = data.substring(start, offset).getBytes("");
                long packed = (bytes[0] & 0xffL) << 56 | (bytes[1] & 0xffL) << 48
                        | (bytes[2] & 0xffL) << 40 | (bytes[3] & 0xffL) << 32
                        | (bytes[4] & 0xffL) << 24 | (bytes[5] & 0xffL) << 16
                        | (bytes[6] & 0xffL) << 8 | bytes[7] & 0xffL;
                values[valueCount++] = packed ^ key;
                if (offset >= dataLength) {
                    if (secondData) {
                        break;
                    }
                    data = "";
                    dataLength = ""
                            .length();
                    offset = 0;
                    secondData = true;
                }
            }
            longCache = values;
            intCache = new Integer[79];

            highlightColor = decodeInt(2420, key ^ 0xb32f7e0e643a18eL);
            accents = new int[]{};
            rowCount = (accents.length + 3 - 1) / 3;
            totalHeight = headerHeight + rowCount * cardHeight + (rowCount - 1) * cardGap + 33f;
            labels = new String[]{decodeString(-160429680 - -14789, -160429680 - -26157, (int) key),
                    decodeString(-160429680 - -14784, -160429680 - -21072, (int) key),
                    decodeString(-160429680 - -14797, 160429680 - 13102, (int) key),
                    decodeString(-160429680 - -14791, -160429680 - -3316, (int) key),
                    decodeString(-160429680 - -14785, -160429680 - -715, (int) key),
                    decodeString(-160429680 - -14790, -160429680 - -27934, (int) key),
                    decodeString(-160429680 - -14798, 160429680 - 7717, (int) key),
                    decodeString(-160429680 - -14786, -160429680 - -8105, (int) key)};
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public SkyPicker(SkyModule module) {
        this.module = module;
        for (int i = 0; i < hoverAnims.length; i++) hoverAnims[i] = Spring.smooth(0f);
        for (int i = 0; i < pictures.length; i++) pictures[i] = new SkyColourSmoother();
    }

    static int accent(int index) { return accents[index]; }

    public void render(UiContext ui, float x, float y, float width, boolean active) {
        long key = 17331956451481L;
        originX = x;
        originY = y;
        this.width = width;
        visible = active && module.mode.visible();
        phase += MotionPreset.HOVER.dt(Math.min(ui.dt, 0.1f)) * 0.42f * module.speed.floatValue();
        float blend = started ? 1f - (float) Math.exp(-Math.min(ui.dt, 0.1f) * 7f) : 1f;
        started = true;
        for (int i = 0; i < pictures.length; i++)
            pictures[i].followPicture(module, SkyPicture.values()[i], blend);
        GuiPainter canvas = ui.canvas;
        float mh = totalHeight;
        canvas.text(FontWeight.MEDIUM, decodeString(-1763415780 - 14021, 1763415780 - 1037, (int) key), x, y + 13f, 13.5f, Palette.TEXT);
        canvas.text(FontWeight.REGULAR, hoverAnims.length + decodeString(-1763415780 - 14016, 1763415780 - 4760, (int) key), x + width, y + 15f, 10.5f, Palette.TEXT_3, HorizontalAlign.RIGHT, VerticalAlign.TOP);
        float cw = cardWidth();
        int selected = module.mode.index();
        for (int i = 0; i < hoverAnims.length; i++) {
            float cardX = cardX(i), cardY = cardY(i);
            int picColor = pictures[i].carry(accents[i]);
            boolean hovered = visible && ui.hover(hoverAnims[i], cardX, cardY, cw, cardHeight, UiContext.CursorType.HAND);
            float h = hoverAnims[i].target(hovered ? 1f : 0f).update(MotionPreset.HOVER.dt(ui.dt));
            boolean isSelected = i == selected;
            canvas.roundRect(cardX, cardY, cw, cardHeight, 11f, Colors.lerp(AccentTheme.tint(-15725031), picColor, (isSelected ? 0.1f : 0.025f) + h * 0.04f));
            canvas.pushClip(cardX + 3f, cardY + 3f, cw - 6f, 50f, 8f);
            paint(canvas, i, cardX + 3f, cardY + 3f, cw - 6f, 50f, phase, pictures[i]);
            canvas.popClip();
            canvas.roundRectOutline(cardX, cardY, cw, cardHeight, 11f, isSelected ? 1.3f : 1f, Colors.withAlpha(picColor, isSelected ? 0.76f : 0.12f + h * 0.21f));
            if (isSelected) {
                canvas.circle(cardX + cw - 13f, cardY + 13f, 6f, AccentTheme.tint(-552595943));
                canvas.icon(decodeString(-1763415780 - 14013, 1763415780 + 18652, (int) key), cardX + cw - 13f, cardY + 13f, 9f, picColor);
            }
            canvas.text(FontWeight.SEMIBOLD, (CharSequence) module.mode.modes().get(i), cardX + cw / 2f, cardY + 66f, 11.5f, isSelected ? picColor : Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        }
        canvas.circle(x + 3f, y + mh - 19f, 2.5f, pictures[selected].carry(accents[selected]));
        canvas.textEllipsized(FontWeight.REGULAR, labels[selected], x + 14f, y + mh - 19f, 10.5f, width - 14f, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
    }

    static void paint(GuiPainter painter, int index, float x, float y, float width, float height, float time, SkyColourSmoother pictures) {
        long seed = 132874430116203L;
        long snowKey = seed ^ 0x38efb87d33f1L;
        long raysKey = seed ^ 0x86f43ca6bf4L;
        long sunriseKey = seed ^ 0x2d9fc8b4072bL;
        long rainKey = seed ^ 0x6d94d8c9f657L;
        long wavesKey = seed ^ 0x6a3fa5c906e8L;
        int wavesHigh = (int) (wavesKey >>> 56);
        int wavesMiddle = (int) (wavesKey << 8 >>> 32);
        int wavesLow = (int) (wavesKey << 40 >>> 40);
        long starfieldKey = seed ^ 0x11346579c12dL;
        long horizonKey = seed ^ 0x7f04f0533a77L;
        long embersKey = seed ^ 0x5cdfb3fedfc4L;
        switch (index) {
            case 0 -> drawSunrise(sunriseKey, painter, x, y, width, height, time, pictures);
            case 1 -> drawRays(painter, raysKey, x, y, width, height, time, pictures);
            case 2 -> drawHorizonGlow(painter, horizonKey, x, y, width, height, time, pictures);
            case 3 -> drawRain(painter, x, y, width, height, time, rainKey, pictures);
            case 4 -> drawWaves((byte) wavesHigh, painter, x, wavesMiddle, y, wavesLow, width, height, time, pictures);
            case 5 -> drawSnow(painter, x, y, width, height, time, pictures, snowKey);
            case 6 -> drawStarfield(painter, x, y, width, height, time, starfieldKey, pictures);
            case 7 -> drawEmbers(painter, x, y, width, height, time, embersKey, pictures);
            default -> {
            }
        }
    }

    private static void drawSunrise(long k, GuiPainter p, float x, float y, float w, float h, float t, SkyColourSmoother pic) {
        p.roundRectGradient(x, y, w, h, 0, 125, pic.carry(decodeInt(16771, 0x6f25808f57ce6c3L ^ k)), pic.carry(decodeInt(23833, 0x494d719cb3d17a37L ^ k)));
        for (int i = 0; i < 5; i++) {
            float u = i / 4f;
            int c = i % 2 == 0 ? pic.carry(decodeInt(22153, 0x3604e3f063d1f19bL ^ k)) : pic.carry(decodeInt(28373, 0x58fa9c833f0949cdL ^ k));
            p.softCircle(x + w * u, y + h * (0.72f - 0.46f * u + 0.08f * sine(t + i)), h * 0.2f, h * 0.58f, c);
        }
        for (int i = 0; i < decodeInt(6804, 0x780515676476bd99L ^ k); i++) {
            p.circle(x + w * ((i * decodeInt(9681, 0x6d313f4e42e82e3L ^ k) + decodeInt(15901, 0x6bcf304f34f6190cL ^ k)) % decodeInt(15543, 0xbcd0acff76f9b9aL ^ k)) / 101f,
                    y + h * ((i * decodeInt(722, 0x251d3cb380102593L ^ k) + decodeInt(14981, 0x243acf56aaa41d89L ^ k)) % decodeInt(3830, 0x7e0212067f0c29f8L ^ k)) / 97f,
                    i % decodeInt(28444, 0x1686d9e1c172c820L ^ k) == 0 ? 0.8f : 0.45f,
                    Colors.withAlpha(pic.carry(decodeInt(4866, 0x20843cc1cfaa342dL ^ k)), 0.36f + 0.24f * sine(t * 2 + i)));
        }
    }

    private static void drawRays(GuiPainter p, long k, float x, float y, float w, float h, float t, SkyColourSmoother pic) {
        p.roundRectGradient(x, y, w, h, 0, 70, pic.carry(decodeInt(13315, 0x4c2652e4f23dffecL ^ k)), pic.carry(decodeInt(4418, 0x31c2601139bd5abaL ^ k)));
        for (int b = 0; b < 5; b++) {
            float px = x, py = y;
            for (int i = 0; i <= decodeInt(5302, 0x31b0cb017faedf22L ^ k); i++) {
                float u = i / 18f;
                float cx = x + w * u, cy = y + h * (0.12f + b * 0.18f + 0.18f * sine(u * 7 + b * 1.8f + t) + 0.05f * sine(u * 15 - b + t * 0.7f));
                if (i > 0) {
                    p.line(px, py, cx, cy, 5f, pic.carry(decodeInt(15376, 0x62219cccbcde7782L ^ k)));
                    p.line(px, py, cx, cy, 1.8f, pic.carry(decodeInt(14464, 0x1a9b80409969735eL ^ k)));
                    p.line(px, py, cx, cy, 0.55f, pic.carry(decodeInt(25822, 0x189fcb2c9cf0af32L ^ k)));
                }
                px = cx; py = cy;
            }
        }
    }

    private static void drawHorizonGlow(GuiPainter p, long k, float x, float y, float w, float h, float t, SkyColourSmoother pic) {
        p.roundRectGradient(x, y, w, h, 0, 90, pic.carry(decodeInt(32018, 0x2ba7201217436702L ^ k)), pic.carry(decodeInt(3845, 0x42c8da15324e157cL ^ k)));
        for (int row = 0; row < 2; row++) for (int i = 0; i < decodeInt(2860, 0x2a7b62357219117aL ^ k); i++) { float u = i / 5f; p.softCircle(x + w * u, y + h * (0.12f + row * 0.78f + 0.16f * sine(u * 5 + t + row * 3)), h * 0.22f, h * 0.58f, row == 0 ? pic.carry(decodeInt(11811, 0x2ce706690ebc3470L ^ k)) : pic.carry(decodeInt(3941, 0x68bf00d497b71527L ^ k))); }
        p.softCircle(x + w * 0.55f, y + h * 0.4f, h * 0.5f, h * 0.75f, pic.carry(decodeInt(32530, 0x626dc83ab57ee547L ^ k)));
    }

    private static void drawRain(GuiPainter p, float x, float y, float w, float h, float t, long k, SkyColourSmoother pic) {
        p.roundRectGradient(x, y, w, h, 0, 90, pic.carry(decodeInt(15437, 0x3368a1132f3a6a7eL ^ k)), pic.carry(decodeInt(9474, 0x55239543f9de736eL ^ k)));
        for (int layer = 0; layer < 3; layer++) {
            for (int i = 0; i <= decodeInt(4181, 0x796b500e2c3cc62eL ^ k); i++) {
                float u = i / 36f, cx = x + w * u, cy = y + h * (0.42f + layer * 0.19f + 0.12f * sine(u * 5 + layer * 2 + t * 0.7f) + 0.035f * sine(u * 14 - t + layer));
                float len = h * (0.16f + 0.13f * (0.5f + 0.5f * sine(u * 27 + layer * 4 - t * 2)));
                int base = pic.carry(decodeInt(8038, 0x7324c684f64b4919L ^ k));
                int col = Colors.lerp(base, pic.carry(decodeInt(745, 0x7c0ead378155d493L ^ k)), 0.5f + 0.5f * sine(u * 6 - t + layer));
                p.line(cx, cy - len, cx, cy, w * 0.035f, Colors.withAlpha(col, 0.045f));
                p.line(cx, cy - len * 0.65f, cx, cy, w * 0.013f, Colors.withAlpha(col, 0.13f));
                p.softCircle(cx, cy, 0.4f, 2.2f, Colors.withAlpha(col, 0.27f));
            }
        }
        for (int i = 0; i < decodeInt(12906, 0x311b1e52e0f5642bL ^ k); i++) { float fx = (i * decodeInt(4779, 0x11bda5f95fc9c4feL ^ k) + decodeInt(1672, 0x402094263df9d0b0L ^ k)) % decodeInt(6734, 0x7211ee2c59e7cc19L ^ k) / 101f, fy = (i * decodeInt(4774, 0x23959eae9127c4e4L ^ k) + 3) % decodeInt(17637, 0x2382bfd152f592bdL ^ k) / 97f; p.circle(x + w * fx, y + h * fy, i % 5 == 0 ? 0.65f : 0.4f, Colors.withAlpha(pic.carry(decodeInt(18447, 0x55c1108cc2a91e6fL ^ k)), 0.42f + 0.2f * sine(t * 2 + i * 1.7f))); }
    }

    private static void drawWaves(byte high, GuiPainter p, float x, int middle, float y, int low, float w, float h, float t, SkyColourSmoother pic) {
        // the key arrives split into three parts
        long k = (long) high << 56 | (long) middle << 32 >>> 8 | (long) low << 40 >>> 40;
        p.roundRectGradient(x, y, w, h, 0, 25, pic.carry(decodeInt(20609, 0x4f884802b878766aL ^ k)), pic.carry(decodeInt(30068, 0x4a4e7f49f9d4d396L ^ k)));
        for (int layer = 0; layer < decodeInt(28444, 0x16869e41ac0fc9e3L ^ k); layer++) {
            float px = x, py = y; int col = layer % 2 == 0 ? pic.carry(decodeInt(22777, 0x4344d6a108e0fe38L ^ k)) : pic.carry(decodeInt(25407, 0xfb3eb9d81a045c9L ^ k));
            for (int i = 0; i <= decodeInt(29563, 0x430f8cc9d37c5580L ^ k); i++) {
                float u = i / 12f, cx = x + w * (-0.05f + layer * 0.18f + 0.09f * sine(u * 3.5f + layer * 0.55f + t)), cy = y + h * u;
                if (i > 0) { p.line(px, py, cx, cy, w * 0.085f, Colors.withAlpha(col, 0.05f)); p.line(px, py, cx, cy, w * 0.034f, Colors.withAlpha(col, 0.11f)); p.line(px, py, cx, cy, 0.8f, Colors.withAlpha(col, 0.26f)); }
                px = cx; py = cy;
            }
        }
    }

    private static void drawSnow(GuiPainter p, float x, float y, float w, float h, float t, SkyColourSmoother pic, long k) {
        p.roundRectGradient(x, y, w, h, 0, 90, pic.carry(decodeInt(19366, 0x16afbb968215d848L ^ k)), pic.carry(decodeInt(27653, 0x424cd4038fcf7fe5L ^ k)));
        p.softCircle(x + w * 0.58f, y + h * 0.95f, w * 0.28f, w * 0.4f, pic.carry(decodeInt(20359, 0x3b5a4731294a5c46L ^ k)));
        for (int i = 0; i < 3; i++) for (int j = 0; j < decodeInt(19301, 0x10b0892baceb58aaL ^ k); j++) { float u = j / 5f, py = y + h * (0.05f + i * 0.19f + 0.08f * sine(u * 7 + i * 2 + t * 0.5f)); int col = i == 0 ? pic.carry(decodeInt(317, 0x11ec9d9d598712feL ^ k)) : i == 1 ? pic.carry(decodeInt(2080, 0x3d5c7736546b1bfeL ^ k)) : pic.carry(decodeInt(19334, 0x6d808a8ec5ff5841L ^ k)); p.softCircle(x + w * u, py, h * 0.19f, h * 0.4f, col); }
        for (int i = 0; i < decodeInt(20665, 0x78090c1c5eab432aL ^ k); i++) { float fx = (i * decodeInt(9681, 0x6d3068494e7b639L ^ k) + decodeInt(20062, 0x7ede72e9412dddbbL ^ k)) % decodeInt(15543, 0xbcd1fbf87a6af40L ^ k) / 101f, drift = ((i * decodeInt(17648, 0x781f0bead95c5768L ^ k) + decodeInt(32561, 0x2623a9854c5c6ca5L ^ k)) % decodeInt(3830, 0x7e0207760fc51d22L ^ k) / 97f + t * 0.3f) % 1f, tx = x + w * fx, ty = y + h * (0.3f + drift * 0.7f); p.line(tx, ty, tx - 1.4f, ty + 5f, 0.55f, pic.carry(decodeInt(22857, 0x4686ff5e83c9ca87L ^ k))); }
    }

    private static void drawStarfield(GuiPainter p, float x, float y, float w, float h, float t, long k, SkyColourSmoother pic) {
        p.roundRectGradient(x, y, w, h, 0, 90, pic.carry(decodeInt(11920, 0x4ab004b87323cf93L ^ k)), pic.carry(decodeInt(19439, 0x2db30513ba34aad0L ^ k)));
        p.softCircle(x + w * 0.7f, y + h * 0.3f, h * 0.08f, h * 0.38f, pic.carry(decodeInt(30511, 0x1d92a7d7c5061629L ^ k)));
        for (int i = 0; i < 3; i++) for (int j = 0; j < 5; j++) { float u = j / 4f, py = y + h * (0.13f + i * 0.33f + 0.09f * sine(u * 6 + i + t * 0.35f)); int col = i == 0 ? pic.carry(decodeInt(26131, 0x10ab759d927e870fL ^ k)) : i == 1 ? pic.carry(decodeInt(19016, 0x6af56204121e2b75L ^ k)) : pic.carry(decodeInt(19470, 0x644fc05f4adfad00L ^ k)); p.softCircle(x + w * u, py, h * 0.22f, h * 0.45f, col); }
        for (int i = 0; i < decodeInt(27942, 3478105011242667071L ^ k); i++) { float sx = (i * decodeInt(29548, 0x5c9136157efa9246L ^ k) + decodeInt(12433, 0x1fb2398f5cd151b5L ^ k)) % decodeInt(15543, 0xbcd36645aa25d9cL ^ k) / 101f + 0.012f * sine(t + i), sy = ((i * decodeInt(31252, 0x532436c996941b05L ^ k) + 5) % decodeInt(3830, 0x7e022eadd2c1effeL ^ k) / 97f + t * 0.13f) % 1f; p.circle(x + w * sx, y + h * sy, i % 4 == 0 ? 1.1f : 0.6f, pic.carry(decodeInt(20042, 0x64947aafd97baf47L ^ k))); }
    }

    private static void drawEmbers(GuiPainter p, float x, float y, float w, float h, float t, long k, SkyColourSmoother pic) {
        p.roundRectGradient(x, y, w, h, 0, 90, pic.carry(decodeInt(13488, 0x586195ef18ed4b15L ^ k)), pic.carry(decodeInt(20649, 0x1fbfaed817d62f55L ^ k)));
        p.softCircle(x + w * 0.5f, y + h, w * 0.3f, w * 0.5f, pic.carry(decodeInt(19505, 0x69ccd7f0864533e8L ^ k)));
        for (int i = 0; i < decodeInt(2860, 0x2a7b41ee31b4f4c9L ^ k); i++) { float u = i / 5f; p.softCircle(x + w * u, y + h * (0.1f + 0.1f * sine(i * 2 + t * 0.5f)), h * 0.18f, h * 0.38f, i % 2 == 0 ? pic.carry(decodeInt(11323, 0x648961ad8066d393L ^ k)) : pic.carry(decodeInt(19275, 0x50d5c9ea173fb487L ^ k))); }
        for (int i = 0; i < decodeInt(28444, 0x1686a8a1ba3810cfL ^ k); i++) { float px = x, py = y; for (int j = 0; j <= decodeInt(5795, 0x49dd7f14c0c86904L ^ k); j++) { float u = j / 10f, cx = x + w * (0.03f + i * 0.16f + 0.06f * sine(u * 5 + i * 1.7f + t)), cy = y + h * (1.15f - u * (0.6f + 0.22f * sine(i * 2 + 0.5f))); if (j > 0) { float taper = 1f - u * 0.78f; p.line(px, py, cx, cy, w * 0.11f * taper, pic.carry(decodeInt(10480, 0x4445eb1c0a41d72eL ^ k))); p.line(px, py, cx, cy, w * 0.045f * taper, pic.carry(decodeInt(22377, 0x2a8105bb9d1e28b1L ^ k))); p.line(px, py, cx, cy, w * 0.012f * taper, pic.carry(decodeInt(22530, 0x56869db0e456a7a8L ^ k))); } px = cx; py = cy; } }
        for (int i = 0; i < decodeInt(19477, 0x5a95f7e14a4833ecL ^ k); i++) { float sx = (i * decodeInt(23009, 0x15987a23b7582648L ^ k) + decodeInt(14780, 0x15dd5aee02774675L ^ k)) % decodeInt(15543, 0xbcd7b8f8c254375L ^ k) / 101f, h2 = ((i * decodeInt(722, 0x251d4df3fb5afd7cL ^ k) + decodeInt(14981, 0x243abe16d1eec566L ^ k)) % decodeInt(3830, 0x7e0263460446f117L ^ k) / 97f + t * 0.18f) % 1f; p.circle(x + w * (sx + 0.015f * sine(t + i)), y + h * (1f - h2), 0.6f, Colors.withAlpha(pic.carry(decodeInt(5812, 0xef4dfb56091e971L ^ k)), 0.42f + 0.18f * sine(t * 2 + i))); }
    }

    private float cardWidth() {
        return (width - 18f) / 3f;
    }

    private float cardX(int index) {
        int row = index / 3;
        int rowSize = Math.min(3, hoverAnims.length - row * 3);
        // a short last row is centred
        return originX + (index % 3 + (3 - rowSize) * 0.5f) * (cardWidth() + cardGap);
    }

    private float cardY(int index) {
        return originY + headerHeight + (index / 3) * (cardHeight + cardGap);
    }

    public boolean mouseDown(float mx, float my, int button) {
        long key = 125670479991819L;
        if (!visible || !module.mode.visible() || button != 0) return false;
        for (int i = 0; i < hoverAnims.length; i++) {
            float x = cardX(i), y = cardY(i);
            if (mx >= x && mx < x + cardWidth() && my >= y && my < y + cardHeight) {
                if (module.mode.index() != i) {
                    module.mode.select(i);
                    UiSoundPolicy.play(decodeString(263057490 + 15984, 263057490 + 9649, (int) key));
                }
                return true;
            }
        }
        return false;
    }

    private static float sine(float value) { return (float) Math.sin(value); }

    private static String decodeString(int id, int salt, int key) {
        int index = (id ^ key ^ 0xffffbacf) & 0xffff;
        if (stringCache[index] == null) {
            char[] chars = encodedStrings[index].toCharArray();
            int shift;
            switch (chars[0] & 0xff) {
                case 0 -> shift = 16;
                case 1 -> shift = 181;
                case 2 -> shift = 109;
                case 3 -> shift = 39;
                case 4 -> shift = 44;
                case 5 -> shift = 238;
                case 6 -> shift = 134;
                case 7 -> shift = 254;
                case 8 -> shift = 62;
                case 9 -> shift = 119;
                case 10 -> shift = 104;
                case 11 -> shift = 103;
                case 12 -> shift = 59;
                case 13 -> shift = 70;
                case 14 -> shift = 216;
                case 15 -> shift = 191;
                case 16 -> shift = 251;
                case 17 -> shift = 215;
                case 18 -> shift = 80;
                case 19 -> shift = 9;
                case 20 -> shift = 117;
                case 21 -> shift = 187;
                case 22 -> shift = 214;
                case 23 -> shift = 234;
                case 24 -> shift = 66;
                case 25 -> shift = 193;
                case 26 -> shift = 52;
                case 27 -> shift = 68;
                case 28 -> shift = 127;
                case 29 -> shift = 42;
                case 30 -> shift = 162;
                case 31 -> shift = 10;
                case 32 -> shift = 63;
                case 33 -> shift = 186;
                case 34 -> shift = 98;
                case 35 -> shift = 211;
                case 36 -> shift = 26;
                case 37 -> shift = 87;
                case 38 -> shift = 123;
                case 39 -> shift = 247;
                case 40 -> shift = 43;
                case 41 -> shift = 15;
                case 42 -> shift = 7;
                case 43 -> shift = 183;
                case 44 -> shift = 65;
                case 45 -> shift = 225;
                case 46 -> shift = 88;
                case 47 -> shift = 92;
                case 48 -> shift = 114;
                case 49 -> shift = 255;
                case 50 -> shift = 90;
                case 51 -> shift = 141;
                case 52 -> shift = 19;
                case 53 -> shift = 170;
                case 54 -> shift = 194;
                case 55 -> shift = 171;
                case 56 -> shift = 150;
                case 57 -> shift = 228;
                case 58 -> shift = 0;
                case 59 -> shift = 95;
                case 60 -> shift = 178;
                case 61 -> shift = 203;
                case 62 -> shift = 49;
                case 63 -> shift = 121;
                case 64 -> shift = 106;
                case 65 -> shift = 144;
                case 66 -> shift = 196;
                case 67 -> shift = 58;
                case 68 -> shift = 143;
                case 69 -> shift = 100;
                case 70 -> shift = 169;
                case 71 -> shift = 45;
                case 72 -> shift = 81;
                case 73 -> shift = 252;
                case 74 -> shift = 244;
                case 75 -> shift = 142;
                case 76 -> shift = 17;
                case 77 -> shift = 174;
                case 78 -> shift = 93;
                case 79 -> shift = 163;
                case 80 -> shift = 199;
                case 81 -> shift = 41;
                case 82 -> shift = 201;
                case 83 -> shift = 182;
                case 84 -> shift = 250;
                case 85 -> shift = 75;
                case 86 -> shift = 185;
                case 87 -> shift = 253;
                case 88 -> shift = 23;
                case 89 -> shift = 96;
                case 90 -> shift = 168;
                case 91 -> shift = 72;
                case 92 -> shift = 97;
                case 93 -> shift = 89;
                case 94 -> shift = 57;
                case 95 -> shift = 165;
                case 96 -> shift = 195;
                case 97 -> shift = 224;
                case 98 -> shift = 207;
                case 99 -> shift = 11;
                case 100 -> shift = 161;
                case 101 -> shift = 101;
                case 102 -> shift = 38;
                case 103 -> shift = 175;
                case 104 -> shift = 248;
                case 105 -> shift = 227;
                case 106 -> shift = 5;
                case 107 -> shift = 35;
                case 108 -> shift = 217;
                case 109 -> shift = 164;
                case 110 -> shift = 83;
                case 111 -> shift = 53;
                case 112 -> shift = 153;
                case 113 -> shift = 126;
                case 114 -> shift = 111;
                case 115 -> shift = 77;
                case 116 -> shift = 46;
                case 117 -> shift = 47;
                case 118 -> shift = 138;
                case 119 -> shift = 154;
                case 120 -> shift = 107;
                case 121 -> shift = 128;
                case 122 -> shift = 33;
                case 123 -> shift = 242;
                case 124 -> shift = 145;
                case 125 -> shift = 243;
                case 126 -> shift = 129;
                case 127 -> shift = 167;
                case 128 -> shift = 115;
                case 129 -> shift = 51;
                case 130 -> shift = 172;
                case 131 -> shift = 48;
                case 132 -> shift = 218;
                case 133 -> shift = 67;
                case 134 -> shift = 237;
                case 135 -> shift = 166;
                case 136 -> shift = 124;
                case 137 -> shift = 14;
                case 138 -> shift = 130;
                case 139 -> shift = 221;
                case 140 -> shift = 108;
                case 141 -> shift = 105;
                case 142 -> shift = 54;
                case 143 -> shift = 4;
                case 144 -> shift = 73;
                case 145 -> shift = 226;
                case 146 -> shift = 235;
                case 147 -> shift = 206;
                case 148 -> shift = 12;
                case 149 -> shift = 69;
                case 150 -> shift = 249;
                case 151 -> shift = 61;
                case 152 -> shift = 189;
                case 153 -> shift = 13;
                case 154 -> shift = 213;
                case 155 -> shift = 122;
                case 156 -> shift = 200;
                case 157 -> shift = 157;
                case 158 -> shift = 179;
                case 159 -> shift = 148;
                case 160 -> shift = 120;
                case 161 -> shift = 236;
                case 162 -> shift = 112;
                case 163 -> shift = 223;
                case 164 -> shift = 198;
                case 165 -> shift = 36;
                case 166 -> shift = 232;
                case 167 -> shift = 208;
                case 168 -> shift = 21;
                case 169 -> shift = 156;
                case 170 -> shift = 205;
                case 171 -> shift = 177;
                case 172 -> shift = 190;
                case 173 -> shift = 20;
                case 174 -> shift = 99;
                case 175 -> shift = 18;
                case 176 -> shift = 146;
                case 177 -> shift = 210;
                case 178 -> shift = 30;
                case 179 -> shift = 133;
                case 180 -> shift = 219;
                case 181 -> shift = 192;
                case 182 -> shift = 222;
                case 183 -> shift = 151;
                case 184 -> shift = 102;
                case 185 -> shift = 113;
                case 186 -> shift = 91;
                case 187 -> shift = 56;
                case 188 -> shift = 152;
                case 189 -> shift = 212;
                case 190 -> shift = 173;
                case 191 -> shift = 55;
                case 192 -> shift = 209;
                case 193 -> shift = 6;
                case 194 -> shift = 118;
                case 195 -> shift = 40;
                case 196 -> shift = 28;
                case 197 -> shift = 94;
                case 198 -> shift = 158;
                case 199 -> shift = 159;
                case 200 -> shift = 233;
                case 201 -> shift = 180;
                case 202 -> shift = 231;
                case 203 -> shift = 31;
                case 204 -> shift = 8;
                case 205 -> shift = 137;
                case 206 -> shift = 25;
                case 207 -> shift = 220;
                case 208 -> shift = 116;
                case 209 -> shift = 131;
                case 210 -> shift = 147;
                case 211 -> shift = 24;
                case 212 -> shift = 34;
                case 213 -> shift = 155;
                case 214 -> shift = 204;
                case 215 -> shift = 37;
                case 216 -> shift = 2;
                case 217 -> shift = 27;
                case 218 -> shift = 176;
                case 219 -> shift = 239;
                case 220 -> shift = 135;
                case 221 -> shift = 64;
                case 222 -> shift = 197;
                case 223 -> shift = 188;
                case 224 -> shift = 32;
                case 225 -> shift = 125;
                case 226 -> shift = 246;
                case 227 -> shift = 71;
                case 228 -> shift = 82;
                case 229 -> shift = 50;
                case 230 -> shift = 241;
                case 231 -> shift = 245;
                case 232 -> shift = 86;
                case 233 -> shift = 202;
                case 234 -> shift = 136;
                case 235 -> shift = 60;
                case 236 -> shift = 29;
                case 237 -> shift = 74;
                case 238 -> shift = 3;
                case 239 -> shift = 230;
                case 240 -> shift = 229;
                case 241 -> shift = 132;
                case 242 -> shift = 22;
                case 243 -> shift = 160;
                case 244 -> shift = 1;
                case 245 -> shift = 85;
                case 246 -> shift = 79;
                case 247 -> shift = 110;
                case 248 -> shift = 139;
                case 249 -> shift = 149;
                case 250 -> shift = 78;
                case 251 -> shift = 76;
                case 252 -> shift = 240;
                case 253 -> shift = 140;
                case 254 -> shift = 84;
                default -> shift = 184;
            }
            int offset = shift, mixed;
            int evenMask = ((mixed = salt ^ key) & 0xff) - offset;
            if (evenMask < 0) evenMask += 256;
            int oddMask = ((mixed & 0xffff) >>> 8) - offset;
            if (oddMask < 0) oddMask += 256;
            // even and odd positions each run their own rolling mask
            for (int i = 0; i < chars.length; ++i) {
                int parity = i % 2;
                int at = i;
                char current = chars[at];
                if (parity == 0) {
                    chars[at] = (char) (current ^ evenMask);
                    evenMask = ((evenMask >>> 3 | evenMask << 5) ^ chars[i]) & 0xff;
                } else {
                    chars[at] = (char) (current ^ oddMask);
                    oddMask = ((oddMask >>> 3 | oddMask << 5) ^ chars[i]) & 0xff;
                }
            }
            stringCache[index] = new String(chars).intern();
        }
        return stringCache[index];
    }

    private static int decodeInt(int id, long key) {
        int index = id ^ (int) (key & 0x7fffL) ^ 0x514c;
        if (intCache[index] == null) intCache[index] = (int) (longCache[index] ^ key);
        return intCache[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
