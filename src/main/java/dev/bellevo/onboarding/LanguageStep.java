/*
 * Lets the player pick English or Russian for the interface and, optionally, the game. render lays
 * out two cards side by side and records their hit rects in cards. It also stores the game row's
 * position in gameX, gameY and gameW. mouseDown and keyPressed read those values and call choose,
 * which writes the interface setting and tells the screen. The selected card comes from Translator
 * rather than a field, so it always reflects the saved setting. gameLanguage combines the alsoGame
 * toggle with offer() to tell the screen whether to switch the game.
 */
package dev.bellevo.onboarding;

import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.module.Modules;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.Palette;
import dev.bellevo.ui.widget.ToggleSwitch;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.l.ui.Widgets;

import java.util.Locale;

import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Interface language, offered first so the rest of the guide follows. English and Russian are drawn as language
 * cards: the script is the hero glyph, the native name is set bold, and a sample line sits below. When the chosen
 * interface language differs from the game's, a second toggle also switches the game. The card labels are drawn
 * inside {@link Translator#pause()} so they are never translated. */
final class LanguageStep extends OnboardingStep {
    /**
     * These arrays are indexed together by card, with index 0 for English and 1 for Russian,
     * matching selected(); SETTING holds the values written to the interface language setting and
     * NAMES the drawn labels.
     */
    private static final String[] SETTING = {"English", "Русский"};
    private static final String[] NAMES = {"English", "Русский"};
    private static final String[] GLYPHS = {"Aa", "Яя"};
    private static final String[] SAMPLES = {"Welcome to Bellevo", "Добро пожаловать в Bellevo"};

    /** The matching Minecraft language codes, in {@link #SETTING} order. */
    private static final String[] GAME_CODES = {"en_us", "ru_ru"};

    private static final float CARD_H = 172.0F;
    /**
     * The game row's height; height() adds 16 more for the gap above it.
     */
    private static final float GAME_ROW = 62.0F;

    /**
     * One spring per card for hover lift and one for selection strength; hover[i] also serves as
     * that card's hover key in ui.hover.
     */
    private final Spring[] hover = {Spring.smooth(0F), Spring.smooth(0F)};
    private final Spring[] chosen = {Spring.snappy(0F), Spring.snappy(0F)};
    /** Hit rects from the last render, (x, y, w, h) per card, for click routing. */
    private final float[][] cards = new float[2][4];

    private final Spring gameRow = Spring.smooth(0F);
    private final Spring gameHover = Spring.smooth(0F);
    private final ToggleSwitch gameSwitch = new ToggleSwitch(false);
    /**
     * Hover key for the game row passed to ui.hover.
     */
    private final Object gameKey = new Object();
    /**
     * Game row position from the last render, read by mouseDown; gameY is its resting position,
     * without the slide-in offset.
     */
    private float gameY, gameX, gameW;

    /** Whether to also switch the game's own language; off until the user turns it on. */
    private boolean alsoGame;
    private boolean first = true;

    LanguageStep(WelcomeScreen screen) {
        super(screen, "Language", "Which language do you prefer?",
                "The menu, the HUD and every tip will use it. You can change it later in Client → Interface.");
    }

    /**
     * Derives the index from the live translator state: 1 when it reports Russian, otherwise 0.
     */
    private static int selected() {
        return Translator.russian() ? 1 : 0;
    }

    /** Minecraft's language code to switch to when the user opts in, or {@code null} when no switch is wanted: the
     * game already matches, the offer does not apply, or the user left the switch off. */
    @Nullable String gameLanguage() {
        return alsoGame && offer() ? GAME_CODES[selected()] : null;
    }

    /** The game-language switch is offered only when it would actually change something. */
    private boolean offer() {
        // Reads the client's language code, lowercased so the prefix check on "ru" ignores case.
        String game = class_310.method_1551().field_1690.field_1883.toLowerCase(Locale.ROOT);
        // Offers only on a mismatch: with Russian chosen and the game on en_us this is true, and
        // with English chosen it is true only when the game code starts with "ru".
        return selected() == 1 ? !game.startsWith("ru") : game.startsWith("ru");
    }

    /**
     * Fully offered, this gives 172 + (62 + 16) = 250; with the row hidden it is just 172.
     */
    @Override
    float height(float width) {
        // The game row slides in below the cards, so reserve its space only once it is on offer.
        return CARD_H + (GAME_ROW + 16F) * gameRow.value();
    }

    @Override
    void render(UiContext ui, float x, float y, float width, boolean interactive) {
        GuiPainter canvas = ui.canvas;
        float time = ui.time;
        int sel = selected();

        // Start the selected card already marked rather than animating its first reveal from zero.
        if (first) {
            chosen[sel].snap(1F);
            first = false;
        }

        float gap = 16F;
        // Two equal columns share the width minus one gap: at width 600 each card is 292 wide and
        // the second starts at x + 308.
        float cardW = (width - gap) / 2F;
        for (int i = 0; i < 2; i++) {
            // Cards take cascade orders 3 and 4 and the game row order 5, so they reveal in that
            // sequence.
            float appear = in(time, 3 + i);
            float cx = x + i * (cardW + gap);
            canvas.push();
            // Cards rise 16 px into place as appear goes from 0 to 1.
            canvas.translate(0, (1F - appear) * 16F);
            canvas.pushAlpha(appear);
            // Input is withheld until a card is over 80% revealed, so it cannot be hovered or
            // clicked mid-slide.
            card(ui, canvas, i, cx, y, cardW, sel == i, interactive && appear > 0.8F);
            canvas.popAlpha();
            canvas.pop();
        }

        // The game-language switch slides in under the cards once there is something for it to do.
        boolean offer = offer();
        // The spring eases the row in or out whenever the offer changes, and the cascade factor
        // keeps it hidden until its turn on entry; height() reads the same spring, so the layout
        // grows with it.
        float shown = gameRow.target(offer ? 1F : 0F).update(MotionPreset.PANEL.dt(ui.dt)) * in(time, 5);
        gameX = x;
        gameW = width;
        // Recorded every frame even while hidden, so mouseDown always tests against the current
        // layout; that test also checks offer().
        gameY = y + CARD_H + 16F;
        if (shown > 0.01F) {
            canvas.pushAlpha(shown);
            float gy = gameY + (1F - shown) * 8F;
            // Hover requires a live offer, so a row fading out no longer reacts.
            boolean hovered = interactive && offer && ui.hover(gameKey, x, gy, width, GAME_ROW, UiContext.CursorType.HAND);
            float hv = gameHover.target(hovered ? 1F : 0F).update(MotionPreset.HOVER.dt(ui.dt));
            canvas.roundRect(x, gy, width, GAME_ROW, 16F, Colors.lerp(0x0AFFFFFF, 0x12FFFFFF, hv));
            canvas.roundRectOutline(x, gy, width, GAME_ROW, 16F, 1F, Colors.lerp(0x14FFFFFF, 0x26FFFFFF, hv));

            String label = sel == 1 ? "Play Minecraft in Russian too" : "Play Minecraft in English too";
            Painter.option(canvas, x, gy, width, "globe", label, "Switches the game's own language when you finish", 60F, 0F);
            // The switch is 46 by 26, inset 16 from the right edge and centred vertically, 31 − 13
            // = 18 px below the row top.
            gameSwitch.render(ui, x + width - 16F - 46F, gy + GAME_ROW / 2F - 13F,
                    46F, 26F, alsoGame, hovered, false);
            canvas.popAlpha();
        }
    }

    private void card(UiContext ui, GuiPainter canvas, int i, float x, float y, float width, boolean selected, boolean interactive) {
        // The stored rect uses the resting y rather than the hover-lifted y2, so clicks map to the
        // unlifted card.
        cards[i][0] = x;
        cards[i][1] = y;
        cards[i][2] = width;
        cards[i][3] = CARD_H;

        boolean hovered = interactive && ui.hover(hover[i], x, y, width, CARD_H, UiContext.CursorType.HAND);
        float hv = hover[i].target(hovered ? 1F : 0F).update(MotionPreset.HOVER.dt(ui.dt));
        float sel = chosen[i].target(selected ? 1F : 0F).update(MotionPreset.TOGGLE.dt(ui.dt));
        // Hovering lifts the card by up to 3 px.
        float y2 = y - 3F * hv;

        Widgets.surface(canvas, x, y2, width, CARD_H, 20F, 0.20F + 0.30F * hv, sel);
        if (sel > 0.01F) {
            canvas.roundRectOutlineGradient(x, y2, width, CARD_H, 20F, 1.5F, 0F,
                    Colors.withAlpha(Palette.PURPLE, sel), Colors.withAlpha(Palette.MAGENTA, 0.8F * sel));
            canvas.glowCircle(x + width * 0.3F, y2 + 60.2F, 30F, 90F, Colors.withAlpha(Palette.VIOLET, 0.12F * sel));
        }

        // The glyph, native name and sample are drawn untranslated.
        Translator.pause();

        float tile = 50F, tx = x + 22F, ty = y2 + 22F;
        canvas.roundRect(tx, ty, tile, tile, 15F, Colors.lerp(0x10FFFFFF, 0x18FFFFFF, hv));
        if (sel > 0.01F) {
            canvas.pushAlpha(sel);
            canvas.glow(tx, ty, tile, tile, 15F, 16F, Colors.withAlpha(Palette.MAGENTA, 0.30F));
            canvas.roundRectGradient(tx, ty, tile, tile, 15F, 135F, Palette.INDIGO, Palette.MAGENTA);
            canvas.roundRectCorners(tx, ty, tile, tile, 15F, 0x33FFFFFF, 0x14FFFFFF, 0x00FFFFFF, 0x00FFFFFF);
            canvas.popAlpha();
        }
        canvas.roundRectOutline(tx, ty, tile, tile, 15F, 1F, Colors.lerp(0x14FFFFFF, 0x2EFFFFFF, Math.max(hv, sel)));
        canvas.text(FontWeight.SEMIBOLD, GLYPHS[i], tx + tile / 2F, ty + tile / 2F + 0.5F, 19F,
                Colors.lerp(Palette.TEXT_2, Palette.TEXT, Math.max(hv, sel)), HorizontalAlign.CENTER, VerticalAlign.MIDDLE);

        // Selection pip, top-right.
        float mx = x + width - 34F, my = y2 + 36F;
        canvas.ring(mx, my, 11F, 1.5F, Colors.lerp(0x2EFFFFFF, 0x00FFFFFF, sel));
        if (sel > 0.01F) {
            // The pip grows from 60% to full size as the selection springs in.
            float pop = 0.6F + 0.4F * sel;
            canvas.glowCircle(mx, my, 11F * pop, 18F, Colors.withAlpha(Palette.MAGENTA, 0.35F * sel));
            canvas.pushAlpha(sel);
            canvas.roundRectGradient(mx - 11F * pop, my - 11F * pop, 22F * pop, 22F * pop, 11F * pop, 135F, Palette.INDIGO, Palette.MAGENTA);
            canvas.icon("check", mx, my + 0.5F, 12F * pop, Palette.TEXT);
            canvas.popAlpha();
        }

        canvas.text(FontWeight.SEMIBOLD, NAMES[i], x + 22F, y2 + CARD_H - 56F, 21F, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE, -0.01F);
        canvas.text(FontWeight.REGULAR, SAMPLES[i], x + 22F, y2 + CARD_H - 30F, 12.5F,
                Colors.lerp(Palette.TEXT_3, Palette.TEXT_2, Math.max(hv, sel)), HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        // Pairs with the pause above; every path through card reaches it.
        Translator.resume();
    }

    /** Picks a language: writes the setting and tells the screen when it changed, then plays a sound. */
    private void choose(int i) {
        // Re-choosing the current language skips the write and the screen notification but still
        // plays the sound.
        if (selected() != i) {
            Modules.INTERFACE.language.set(SETTING[i]);
            screen.languageChanged();
        }
        SoundPlayer.play(UiSound.TAB);
    }

    @Override
    boolean mouseDown(float mx, float my, int button) {
        for (int i = 0; i < 2; i++) {
            float[] c = cards[i];
            // Edges are inclusive, and the 16 px gap keeps the two rects from overlapping.
            if (mx >= c[0] && mx <= c[0] + c[2] && my >= c[1] && my <= c[1] + c[3]) {
                choose(i);
                return true;
            }
        }
        // The game row is clickable only while it is offered.
        if (offer() && mx >= gameX && mx <= gameX + gameW && my >= gameY && my <= gameY + GAME_ROW) {
            alsoGame = !alsoGame;
            SoundPlayer.play(alsoGame ? UiSound.TOGGLE_ON : UiSound.TOGGLE_OFF);
            return true;
        }
        return false;
    }

    @Override
    boolean keyPressed(int key) {
        switch (key) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_UP -> choose(0);
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_DOWN -> choose(1);
            // Tab flips between the two, from 0 to 1 or from 1 to 0.
            case GLFW.GLFW_KEY_TAB -> choose(1 - selected());
            default -> {
                // Other keys are left unconsumed for the screen to handle.
                return false;
            }
        }
        return true;
    }

    /** Chooses a language and sets the game switch directly, without going through clicks. */
    void dev(int languageIndex, boolean alsoGame) {
        choose(languageIndex);
        // Assigned after choose so the flag takes effect; gameLanguage still returns null unless
        // offer() holds for the new language.
        this.alsoGame = alsoGame;
    }
}
