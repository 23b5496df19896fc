/*
 * Draws and drives a friends page made of two stacked cards. The upper card holds a mode switch, a
 * text field, an add button and a one-row message line; the lower card is a scrollable grid of
 * friend tiles. Each frame, render lays out the widgets and records their hit areas: action
 * bindings, chip bounds, tile remove circles, the grid band and the scroll limit. mouseDown and
 * the other input methods then test clicks against what the last frame drew, so a frame must be
 * rendered before input means anything. Adding by Minecraft name finishes at once. Username
 * lookups, claims and releases run asynchronously: `busy` holds their label and blocks other
 * actions until the completion clears it and posts a Notice.
 */
package dev.bellevo.profile;

import com.mojang.authlib.GameProfile;

import dev.bellevo.account.AccountLink;
import dev.bellevo.anim.Easing;
import dev.bellevo.anim.MotionPreset;
import dev.bellevo.anim.Spring;
import dev.bellevo.friends.FaceRenderer;
import dev.bellevo.friends.Friend;
import dev.bellevo.friends.FriendService;
import dev.bellevo.friends.Friends;
import dev.bellevo.friends.NameRules;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.TextWrapper;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.i18n.Translator;
import dev.bellevo.loader.fabric.ModuleHost;
import dev.bellevo.loader.fabric.OnlinePlayerNames;
import dev.bellevo.loader.fabric.visual.NickContract;
import dev.bellevo.sound.SoundPlayer;
import dev.bellevo.sound.UiSound;
import dev.bellevo.theme.AccentTheme;
import dev.bellevo.theme.Palette;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.ui.widget.TextField;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_310;

import org.jspecify.annotations.Nullable;

/// The friends page: an "add friend" card over a grid of tiles. The pills switch between adding
/// a friend by Minecraft name and by Bellevo username, and "claim" picks a username of your own.
final class FriendsPanel {
    /// Height of the add card. Its bottom edge is where the list begins.
    static final float ADD_H = 132.0F;
    /**
     * TILE_MIN is the narrowest a tile may get and decides the column count; TILE_GAP separates
     * tiles both across and down. For example, insideW 500 gives (500+10)/(232+10) = 2 columns,
     * each (500-10)/2 = 245 wide.
     */
    private static final float TILE_MIN = 232.0F;
    private static final float TILE_H = 64.0F;
    private static final float TILE_GAP = 10.0F;
    private static final float FACE = 40.0F;
    /**
     * Segment indexes of `mode`; they follow the order of the labels passed to the
     * SegmentedControl below.
     */
    private static final int IGN = 0;
    private static final int USERNAME = 1;

    /// The selected method outlives the page.
    private static int lastMode;

    /**
     * Label order fixes the indexes: 0 is IGN and 1 is USERNAME, and lastMode stores the same
     * index.
     */
    private final Widgets.SegmentedControl mode =
            new Widgets.SegmentedControl(new String[]{"Minecraft name", "Username"}, new String[]{"gamepad-2", "at-sign"});
    /**
     * Built in the constructor rather than inline, because its model reads and writes `text` and
     * reads `claiming` and `mode`.
     */
    private final TextField field;
    private final Widgets.Button add = new Widgets.Button();
    /// The message line's primary action ("Copy", "Open", "Link account", "Give up") and, where a
    /// line has one, a second.
    private final Widgets.Button act = new Widgets.Button();
    private final Widgets.Button act2 = new Widgets.Button();

    /**
     * Live tiles keyed by Friend.id. A tile leaves this map for `leaving` when its friend
     * disappears, so the two never share a tile.
     */
    private final Map<String, FriendTile> tiles = new HashMap<>();
    private final List<FriendTile> leaving = new ArrayList<>();
    /// Chip state per nearby player, kept across frames for the hover animation.
    private final Map<UUID, ChipState> chips = new HashMap<>();
    /// The "Around you" chips currently on screen, rehit against every click.
    private final List<ChipState> shownChips = new ArrayList<>();
    /**
     * Eases the drawn offset toward scrollTarget; list reads its value as the pixel offset of
     * every tile.
     */
    private final Spring scroll = Spring.smooth(0F);

    /**
     * Backing text of the field, shared by submit, claim and the dev hooks; cleared after a
     * successful add or claim.
     */
    private String text = "";
    private boolean claiming;

    /// The message the message line is showing, if any.
    private @Nullable Notice notice;
    /// The previous message, while its replacement travels.
    private @Nullable Notice fading;
    /**
     * Time at which `fading` began leaving; the out-animation is measured from here and ends once
     * it has run 0.16 s at menu speed.
     */
    private float fadedAt = -100F;
    /// What's being resolved right now ("Looking up @name"): the line shows it and nothing else
    /// can start while it runs.
    private @Nullable String busy;
    /**
     * Bound every frame by whichever message-line branch drew act/act2, and cleared by line when
     * no branch did; mouseDown runs them on a hit.
     */
    private @Nullable Runnable actRun;
    private @Nullable Runnable act2Run;

    /**
     * Clamped to [0, maxScroll] both in list and in scroll(). maxScroll stays 0 when nothing
     * overflows, which makes scroll() decline the wheel.
     */
    private float scrollTarget;
    private float maxScroll;
    /**
     * Clock of the latest frame; notices and tile flashes are timestamped with it, so actions
     * taken between frames share the previous frame's time.
     */
    private float time;
    /// Visible band of the list, captured while laying tiles out so a tile's remove-button can
    /// tell whether a click landed on it.
    private float gridTop, gridBottom;
    /**
     * False until the first reveal cascade has had time to finish. While false, new tiles appear
     * in place and tiles cascade by index. enter resets it.
     */
    private boolean entered;

    FriendsPanel() {
        // Restored before the field is built, so the first placeholder and suggestions already see
        // the remembered mode.
        mode.select(lastMode);
        field = new TextField(new TextField.TextModel() {
            @Override
            public String get() {
                // The field reads and writes through `text`, so assigning `text` anywhere changes
                // what the field shows.
                return text;
            }

            @Override
            public void set(String value) {
                // Line breaks from pasted text become spaces, which keeps the value on one line.
                text = value.replace('\n', ' ').replace('\r', ' ');
            }

            @Override
            public int maxLength() {
                return 17;
            }

            @Override
            public String placeholder() {
                // Claiming outranks the mode; the mode only picks between the two add prompts.
                return claiming ? "Pick your username" : mode.selected() == IGN ? "Their Minecraft name" : "Their Bellevo username";
            }
        }).onSubmit(this::submit).suggestions(this::suggestions).icon("user-round-plus");
    }

    /// Names of live players offered as completions in Minecraft-name mode. Off while claiming
    /// and while the nick_hider module is on.
    private List<String> suggestions() {
        // No completions while claiming, in Username mode, or while the nick_hider module is
        // active.
        if (claiming || mode.selected() != IGN || ModuleHost.moduleActive("nick_hider")) return List.of();
        List<String> fresh = new ArrayList<>();
        for (String name : OnlinePlayerNames.knownNames()) {
            // Leaves out names that are already friends and the player's own name, so each offer
            // would create a new friend.
            if (!Friends.is(null, name) && !Friends.self(name)) {
                fresh.add(name);
            }
        }
        return fresh;
    }

    void enter(float time) {
        // Lets the tile cascade replay on every visit; sync also uses it to decide whether new
        // tiles snap into place.
        entered = false;
        this.time = time;
        FriendService.refreshSoon();
    }

    void leave() {
        field.blur();
        // A claim is abandoned on leaving only when nothing is being saved; during a save
        // `claiming` stays set, so the completion can still refocus the field on failure.
        if (claiming && busy == null) {
            claiming = false;
            text = "";
        }
    }

    boolean typing() {
        return field.focused();
    }

    /// Both cards rise together behind a shared `age`. The buttons they host only take input
    /// once the emphasized ease has all but settled.
    void render(UiContext ctx, float x, float y, float w, float h, float age,
                boolean interactive) {
        GuiPainter c = ctx.canvas;
        time = ctx.time;
        // Both cards ease over 0.55 s, the list 0.08 s behind the add card. At age 0.355 the add
        // card's input is (0.355-0.08)/0.55 = 0.5 before easing, while the list's is 0.355.
        float addIn = Easing.EMPHASIZED.apply(Curves.clamp01((age - 0.08F) / 0.55F));
        float listIn = Easing.EMPHASIZED.apply(Curves.clamp01((age - 0.16F) / 0.55F));

        // Below the threshold the card isn't drawn, and its three buttons are hidden rather than
        // left with their last placement.
        if (addIn > 0.005F) {
            c.push();
            c.translate(0F, (1F - addIn) * 18F);
            c.pushAlpha(addIn);
            // Input waits until the card is over 95% risen, so a click can't hit a button that is
            // still moving.
            addCard(ctx, c, x, y, w, interactive && addIn > 0.95F);
            c.popAlpha();
            c.pop();
        } else {
            add.hide();
            act.hide();
            act2.hide();
        }

        // The list starts 16 px under the add card's fixed height.
        float listY = y + ADD_H + 16F;
        if (listIn > 0.005F) {
            c.push();
            c.translate(0F, (1F - listIn) * 18F);
            c.pushAlpha(listIn);
            // The list's age is shifted by its 0.16 s delay, so its tile cascade counts from when
            // the list starts to rise.
            list(ctx, c, x, listY, w, y + h - listY, age - 0.16F, interactive && listIn > 0.95F);
            c.popAlpha();
            c.pop();
        }
    }

    private void addCard(UiContext ctx, GuiPainter c, float x, float y, float w, boolean interactive) {
        Widgets.card(c, x, y, w, ADD_H, 0F);
        boolean namesMode = mode.selected() == IGN;

        String title = claiming ? "Your username" : "Add a friend";
        String caption = claiming ? "Bellevo players add you by it, whichever account you play on"
                : namesMode ? "Silent Aura, Aim Assist and the other combat modules leave friends alone"
                : "A Bellevo player, recognised on every Minecraft account they play";
        // Width kept free for the mode pills; it is zero while claiming because the pills aren't
        // drawn then.
        float pills = claiming ? 0F : mode.width();
        Widgets.title(c, title, caption, x, y, w - 40F - pills - 24F);
        if (claiming) ; // The full-width message line below does the talking while claiming.
        else mode.render(ctx, x + w - 20F, y + 30F, interactive && busy == null);

        // The input row sits 50 px above the card's bottom edge, above the message line.
        float rowY = y + ADD_H - 50F;
        // While anything resolves, the field and the add button take no input and the button's
        // label gives way to a spinner.
        boolean blocked = busy != null;
        String verb = claiming ? "Save" : "Add";
        String vicon = claiming ? "check" : "user-plus";
        // The button is at least 98 px wide, so switching between "Add" and "Save" keeps the field
        // about the same width.
        float button = Math.max(98F, Widgets.Button.width(c, vicon, verb, 32F));
        float buttonX = x + w - 20F - button;
        float fieldX = x + 20F;

        field.icon(namesMode && !claiming ? "user-round-plus" : "at-sign");
        // The field fills the space between its left inset and 10 px before the button.
        field.render(ctx, fieldX, rowY, buttonX - 10F - fieldX, interactive && !blocked);
        add.render(ctx, buttonX, rowY, button, 32F, blocked ? null : vicon,
                blocked ? "" : verb, Widgets.ButtonStyle.PRIMARY, interactive && !blocked);
        if (blocked) {
            float r = 7F;
            // The spinner turns 1.1 rotations per second: at time 2 the sweep starts at 792°.
            float sweep = time * 360F * 1.1F;
            c.arc(buttonX + button / 2F, rowY, r, 2F, sweep, 250F, Colors.withAlpha(Palette.TEXT, 0.95F),
                    Colors.withAlpha(Palette.TEXT, 0.1F), true);
        }

        // The message line is centred 17 px above the card's bottom.
        line(ctx, c, x + 20F, y + ADD_H - 17F, w - 40F, interactive);
    }

    /// The message line: one left-aligned row, with at most two actions.
    private void line(UiContext ctx, GuiPainter c, float x, float cy, float w, boolean interactive) {
        // Only aroundLine refills this list, so when another line shows, no leftover chip bounds
        // can be clicked.
        shownChips.clear();
        boolean acted = false;
        // The out-animation first, so a fresh line is drawn over the one it replaces.
        if (fading != null) {
            // t runs from 0 to 1 over 0.16 s at menu speed; alpha falls as (1-t)² while the text
            // drifts 6 px down. At t = 0.5 the alpha is 0.25 and the drift is 3 px.
            float t = (time - fadedAt) * MotionPreset.MENU.speed() / 0.16F;
            if (t >= 1F) fading = null;
            else {
                c.pushAlpha((1F - t) * (1F - t));
                message(ctx, c, fading, x, cy + t * 6F, w, false);
                c.popAlpha();
            }
        }

        Notice note = notice;
        // Expiry also goes through dismiss, so a timed-out notice fades out the same way as a
        // replaced one.
        if (note != null && (time - note.born()) * MotionPreset.MENU.speed() > note.life()) {
            dismiss();
            note = null;
        }

        // Priority, top first: a running request, a notice, the claim hints, the username line,
        // then the players nearby.
        if (busy != null) {
            float r = 5.5F;
            float sweep = time * 360F * 1.1F;
            c.arc(x + 7F, cy, r, 1.6F, sweep, 250F, Colors.withAlpha(Palette.MAGENTA, 0.95F),
                    Colors.withAlpha(Palette.MAGENTA, 0.1F), true);
            c.text(FontWeight.MEDIUM, busy + "…", x + 20F, cy, 11F, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        } else if (note != null) {
            // The incoming notice fades and rises 6 px over 0.35 s at menu speed.
            float in = Easing.EMPHASIZED.apply(Math.min(1F, (time - note.born()) * MotionPreset.MENU.speed() / 0.35F));
            c.pushAlpha(in);
            acted = message(ctx, c, note, x, cy + (1F - in) * 6F, w, interactive);
            c.popAlpha();
        } else if (claiming) {
            acted = claimLine(ctx, c, x, cy, w, interactive);
        } else if (mode.selected() == USERNAME) {
            acted = usernameLine(ctx, c, x, cy, w, interactive);
        } else {
            aroundLine(ctx, c, x, cy, w, interactive);
        }

        // When no branch bound the buttons, they are hidden and their actions cleared, so
        // mouseDown can't run a stale action from an earlier line.
        if (!acted) {
            act.hide();
            act2.hide();
            actRun = act2Run = null;
        }
    }

    /// A finished message: an icon, the line, and where it has one an action.
    private boolean message(UiContext ctx, GuiPainter c, Notice note, float x, float cy, float w,
                            boolean interactive) {
        // Warnings use the pink accent for both the icon and its disc; other notices use magenta
        // with a tinted icon.
        int accent = note.warn() ? 0xFFFF8BA7 : Palette.MAGENTA;
        c.circle(x + 8F, cy, 9F, Colors.withAlpha(accent, 0.16F));
        c.icon(note.icon(), x + 8F, cy, 10.5F, note.warn() ? 0xFFFF8BA7 : AccentTheme.tint(0xFFE4C9FF));

        // Room for the action button plus an 8 px gap is taken from the text width before
        // ellipsizing.
        float tail = note.action() == null ? 0F
                : Widgets.Button.width(c, null, note.action(), 22F) + 8F;
        String shown = TextWrapper.ellipsize(FontWeight.MEDIUM, note.text(), 11F, w - 24F - tail, 0F);
        float tw = c.text(FontWeight.MEDIUM, shown, x + 24F, cy, 11F, Palette.TEXT,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        // The button appears only when a notice has both a label and a runnable. Its wrapper runs
        // the action, then dismisses the notice and plays the click.
        if (note.action() != null && note.run() != null) {
            act.render(ctx, x + 24F + tw + 8F, cy, 22F, null, note.action(), Widgets.ButtonStyle.TEXT, interactive);
            act2.hide();
            Runnable run = note.run();
            actRun = () -> {
                run.run();
                dismiss();
                SoundPlayer.play(UiSound.CLICK);
            };
            act2Run = null;
            return true;
        }
        return false;
    }

    /// In Minecraft-name mode this line offers the players around you as one-click chips, or a
    /// tip when there are none.
    private void aroundLine(UiContext ctx, GuiPainter c, float x, float cy, float w, boolean interactive) {
        // Up to eight nearby players who aren't friends yet.
        List<GameProfile> around = Friends.strangers(8);
        if (around.isEmpty()) {
            c.icon("mouse-pointer-click", x + 7F, cy, 11.5F, Palette.TEXT_3);
            c.text(FontWeight.MEDIUM, "Tip: middle-click a player in game to add them as a friend", x + 22F, cy, 11F,
                    Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            return;
        }
        float cx0 = x + c.text(FontWeight.MEDIUM, "Around you", x, cy, 11F, Palette.TEXT_3,
                HorizontalAlign.LEFT, VerticalAlign.MIDDLE) + 12F;
        float right = x + w;
        // Player names are drawn between Translator.pause and resume, as the file does elsewhere
        // for names and codes.
        Translator.pause();
        for (GameProfile profile : around) {
            String name = NickContract.plain(profile.name());
            // Chip width is 24 for the face, then the name, then 6+12+10 for the plus icon and
            // padding. A 40 px name makes a 92 px chip.
            float cw = 24F + c.textWidth(FontWeight.MEDIUM, name, 11F) + 6F + 12F + 10F;
            // Layout stops at the first chip that overflows; shorter names after it are not tried.
            if (cx0 + cw > right) break;

            // State persists per profile id, so each chip's hover spring carries across frames.
            ChipState chip = chips.computeIfAbsent(profile.id(), player -> new ChipState(profile));
            chip.x = cx0;
            chip.h = 24F;
            chip.y = cy - chip.h / 2F;
            chip.w = cw;
            // The chip object itself is the hover key, which stays stable because the state
            // persists.
            boolean hot = interactive && ctx.hover(chip, chip.x, chip.y, chip.w, chip.h, UiContext.CursorType.HAND);
            float hv = chip.hover.target(hot ? 1F : 0F).update(MotionPreset.HOVER.dt(ctx.dt));

            c.roundRect(chip.x, chip.y, chip.w, chip.h, chip.h / 2F,
                    Colors.lerp(0x0EFFFFFF, Colors.withAlpha(Palette.VIOLET, 0.22F), hv));
            c.roundRectOutline(chip.x, chip.y, chip.w, chip.h, chip.h / 2F, 1F,
                    Colors.lerp(0x16FFFFFF, Colors.withAlpha(Palette.PURPLE, 0.6F), hv));
            // When no face can be drawn, a plain disc takes its place.
            if (!FaceRenderer.draw(c, profile, chip.x + 4F, cy - 8F, 16F, 4F, 0xFFFFFFFF)) {
                c.circle(chip.x + 12F, cy, 8F, 0x22FFFFFF);
            }
            c.text(FontWeight.MEDIUM, name, chip.x + 26F, cy, 11F,
                    Colors.lerp(Palette.TEXT_2, Palette.TEXT, hv), HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            c.icon("plus", chip.x + chip.w - 14F, cy, 11F, Colors.lerp(Palette.TEXT_3, Palette.TEXT, hv));
            // Recorded only for chips actually drawn; mouseDown tests clicks against these bounds.
            shownChips.add(chip);
            cx0 += cw + 6F;
        }
        Translator.resume();
    }

    /// Add-mode line for USERNAME: a pending link code, your own username, or the way to link an
    /// account.
    private boolean usernameLine(UiContext ctx, GuiPainter c, float x, float cy, float w, boolean interactive) {
        String mine = Friends.me().username;
        AccountLink.Link pending = AccountLink.link();

        // A pending account link outranks everything else on this line until it is confirmed or
        // cancelled.
        if (pending != null) {
            // Handed off to the site: show the code, offer to reopen or cancel.
            c.icon("link", x + 7F, cy, 11.5F, AccentTheme.tint(0xFFB9A2FF));
            float tx = x + 22F + c.text(FontWeight.MEDIUM, "Confirm this code on account.example:", x + 22F, cy,
                    11F, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE) + 5F;
            Translator.pause();
            tx += c.text(FontWeight.SEMIBOLD, pending.code(), tx, cy, 11F, Palette.TEXT,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE, 0.06F) + 10F;
            Translator.resume();
            tx += act.render(ctx, tx, cy, 22F, "external-link", "Open", Widgets.ButtonStyle.TEXT, interactive) + 2F;
            act2.render(ctx, tx, cy, 22F, null, "Cancel", Widgets.ButtonStyle.TEXT, interactive);
            // Open reopens the link and Cancel abandons it; both run through mouseDown.
            actRun = AccountLink::reopenLink;
            act2Run = AccountLink::cancelLink;
            return true;
        }

        // The offline notice shows only when there is no username to show anyway.
        if (FriendService.offline() && mine == null) {
            c.icon("cloud-off", x + 7F, cy, 11.5F, 0xFFFF8BA7);
            c.text(FontWeight.MEDIUM, TextWrapper.ellipsize(FontWeight.MEDIUM,
                            "Usernames need the Bellevo server, which can't be reached right now", 11F, w - 22F, 0F),
                    x + 22F, cy, 11F, Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            // Returns false so line hides the action buttons.
            return false;
        }

        if (mine != null) {
            c.icon("badge-check", x + 7F, cy, 11.5F, AccentTheme.tint(0xFFB9A2FF));
            float tx = x + 22F + c.text(FontWeight.MEDIUM, "You are", x + 22F, cy, 11F,
                    Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE) + 4F;
            Translator.pause();
            tx += c.text(FontWeight.SEMIBOLD, "@" + mine, tx, cy, 11F, Palette.TEXT,
                    HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
            Translator.resume();
            tx += 10F;
            tx += act.render(ctx, tx, cy, 22F, "copy", "Copy", Widgets.ButtonStyle.TEXT, interactive) + 2F;
            act2.render(ctx, tx, cy, 22F, "pen-line", "Change", Widgets.ButtonStyle.TEXT, interactive);
            // Copies "@name" and then replaces the line with a confirming notice.
            actRun = () -> {
                class_310.method_1551().field_1774.method_1455("@" + mine);
                SoundPlayer.play(UiSound.CLICK);
                say("copy", "Copied @" + mine + ": send it to your friends");
            };
            // Change goes to the site's account page once an account is linked, and otherwise
            // turns the field into the claim input.
            act2Run = AccountLink.linked()
                    ? () -> AccountLink.openSite("/dashboard/account")
                    : this::startClaim;
            return true;
        }

        // No username yet: offer to link a Bellevo account.
        c.icon("at-sign", x + 7F, cy, 11.5F, Palette.TEXT_3);
        float tx = x + 22F + c.text(FontWeight.MEDIUM, "Your username comes with your Bellevo account", x + 22F, cy,
                11F, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE) + 10F;
        act.render(ctx, tx, cy, 22F, "link", "Link account", Widgets.ButtonStyle.TEXT, interactive);
        act2.hide();
        actRun = AccountLink::startLink;
        act2Run = null;
        return true;
    }

    /// Claiming-mode line: the rules for a username and, if you hold one, the action to give it up.
    private boolean claimLine(UiContext ctx, GuiPainter c, float x, float cy, float w, boolean interactive) {
        String mine = Friends.me().username;
        // Hint text first; any give-up button is placed 12 px after its measured width.
        float tx = x + c.text(FontWeight.MEDIUM, "3 to 16 letters, digits or _  ·  Esc to cancel", x, cy,
                11F, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE) + 12F;

        // The give-up action exists only for a held username; otherwise the line has no buttons.
        if (mine != null) {
            act.render(ctx, tx, cy, 22F, null, "Give up @" + mine, Widgets.ButtonStyle.DANGER, interactive);
            act2.hide();
            actRun = this::release;
            act2Run = null;
            return true;
        }
        return false;
    }

    private void list(UiContext ctx, GuiPainter c, float x, float y, float w, float h, float age,
                      boolean interactive) {
        Widgets.card(c, x, y, w, h, 0F);
        List<Friend> all = Friends.list();
        int count = all.size();

        String status;
        if (count == 0) {
            status = "Nobody yet";
        } else {
            // One friend reads "1 friend", any other count uses "friends".
            String number = count + (count == 1 ? " friend" : " friends");
            int here = Friends.here();
            // When field_1687 is null the status is just the count; otherwise it adds how many
            // friends are here, or says nobody is.
            status = class_310.method_1551().field_1687 == null ? number
                    : here > 0 ? number + "  ·  " + here + " here now"
                    : number + "  ·  nobody here right now";
        }
        Widgets.title(c, "Friends", status, x, y, w - 40F);

        float insideX = x + 14F;
        float insideW = w - 28F;
        // The tile band runs from 60 px below the card top to 10 px above its bottom, so listH
        // equals gridBottom - gridTop.
        float tileY = y + 60F;
        float listH = h - 70F;
        // Field coordinates for click hit-testing (same band in both).
        gridTop = tileY;
        gridBottom = y + h - 10F;

        // Reconciled before the empty check, so a removal that empties the list still leaves its
        // tile in `leaving` to fade out.
        sync(all);
        // Nothing to draw and nothing pending removal: just the quiet nudge.
        if (count == 0 && leaving.isEmpty()) {
            maxScroll = 0F;
            // With no tiles the reveal is done once the empty state's cascade window has passed.
            if (age > 0.5F) entered = true;
            empty(c, x, tileY, w, listH, age);
            return;
        }

        // By presence state; offline friends most recently seen first, then newest added first.
        List<Friend> order = new ArrayList<>(all);
        // Sorted by the ordinal of the presence state first. Among offline friends, the larger
        // seen value comes first through negation, so seen 200 sorts before seen 100. Ties fall
        // back to the newest `added`.
        order.sort(Comparator.comparingInt((Friend f) -> Friends.presence(f).state().ordinal())
                .thenComparingLong(f -> Friends.presence(f).state() == Friends.PresenceState.OFFLINE ? -f.seen() : 0L)
                .thenComparingLong(f -> -f.added));

        // At least one column even when the band is narrower than TILE_MIN; tiles then shrink to
        // fit.
        int columns = Math.max(1, (int) ((insideW + TILE_GAP) / (TILE_MIN + TILE_GAP)));
        float tileW = (insideW - TILE_GAP * (columns - 1)) / columns;
        // Rounds up: 7 friends in 2 columns make 4 rows, and contentH is 4×64 + 3×10 = 286.
        int rows = (order.size() + columns - 1) / columns;
        float contentH = rows * TILE_H + Math.max(0, rows - 1) * TILE_GAP;
        float overflow = contentH - listH;
        maxScroll = Math.max(0F, overflow);
        // The target is clamped again here, so a list that shrank can't stay scrolled past its new
        // end.
        scrollTarget = Math.max(0F, Math.min(maxScroll, scrollTarget));
        float offset = scroll.target(scrollTarget).update(MotionPreset.MENU.dt(ctx.dt));

        // The clip reaches a little past the band so the tiles' lift and edge fade aren't cut.
        c.pushClip(x + 4F, tileY - 6F, w - 8F, listH + 12F);
        // Tiles being removed fade out where they were, without taking part in positioning.
        Iterator<FriendTile> gone = leaving.iterator();
        while (gone.hasNext()) {
            FriendTile tile = gone.next();
            // Leaving tiles fade 1.4× faster and are dropped once almost invisible. They keep
            // their last slide position and take no input.
            float out = tile.appear.target(0F).update(MotionPreset.MENU.dt(ctx.dt) * 1.4F);
            if (out <= 0.01F) {
                gone.remove();
                continue;
            }
            tile(ctx, c, tile, insideX + tile.slideX.value(), tileY + tile.slideY.value() - offset,
                    tileW, out, tileY, y + h - 10F, false);
        }

        for (int i = 0; i < order.size(); i++) {
            // Tiles come only from sync, so this lookup normally succeeds; the null check guards
            // anyway.
            FriendTile tile = tiles.get(order.get(i).id);
            if (tile == null) continue;

            float targetX = (i % columns) * (tileW + TILE_GAP);
            float targetY = (i / columns) * (TILE_H + TILE_GAP);
            // A new tile snaps to its slot the first time, instead of sliding in from the origin.
            if (!tile.placed) {
                tile.slideX.snap(targetX);
                tile.slideY.snap(targetY);
                tile.placed = true;
            }
            // Reflow slides run at 0.8× menu speed when order or column count changes.
            float sx = tile.slideX.target(targetX).update(MotionPreset.MENU.dt(ctx.dt) * 0.8F);
            float sy = tile.slideY.target(targetY).update(MotionPreset.MENU.dt(ctx.dt) * 0.8F);

            // The very first reveal cascades its tiles in behind the opening motion; after that
            // tiles just ease in already in place.
            float cascade = entered ? 1F : Easing.EMPHASIZED.apply(Curves.clamp01((age - i * 0.04F) / 0.45F));
            float in = tile.appear.target(1F).update(MotionPreset.MENU.dt(ctx.dt)) * cascade;
            tile(ctx, c, tile, insideX + sx, tileY + sy - offset, tileW, in, tileY, y + h - 10F, interactive);
        }
        // Marks the reveal done once the last tile's cascade could have finished: 10 friends give
        // 10×0.04 + 0.5 = 0.9.
        if (age > order.size() * 0.04F + 0.5F) entered = true;
        c.popClip();

        if (maxScroll > 1F) {
            float track = listH - 8F;
            // The thumb is proportional to the visible share, but at least 28 px. With listH 200
            // and contentH 400, the track is 192 and the thumb 96; at half scroll it sits 48 px
            // down the track.
            float thumb = Math.max(28F, track * listH / contentH);
            float thumbY = tileY + 4F + (track - thumb) * (offset / maxScroll);
            c.roundRect(x + w - 7F, thumbY, 2.5F, thumb, 1.25F, Colors.withAlpha(0xFFFFFFFF, 0.16F));
        }
    }

    /// Reconciles the tile cards against the friend list: a card per friend, and removed friends
    /// move to the leaving list so they stay drawn until their fade-out completes.
    private void sync(List<Friend> friends) {
        // Ids of the current friends, used in the second pass to find tiles whose friend is gone.
        Map<String, Friend> current = new HashMap<>();
        for (Friend friend : friends) {
            current.put(friend.id, friend);
            if (!tiles.containsKey(friend.id)) {
                // A new tile is born now, so it gets the fade-in and glow unless the page is still
                // revealing.
                FriendTile tile = new FriendTile(friend, time);
                // Friends already here when the page is first seen appear in place: only an add
                // made in front of you earns the fade-in and glow.
                if (!entered) {
                    tile.appear.snap(1F);
                    tile.born = -100F;
                }
                tiles.put(friend.id, tile);
            }
        }
        var iterator = tiles.entrySet().iterator();
        while (iterator.hasNext()) {
            var entry = iterator.next();
            if (!current.containsKey(entry.getKey())) {
                FriendTile tile = entry.getValue();
                // Its hit circle is zeroed and it leaves `tiles`, so mouseDown's remove loop can't
                // reach it while it fades.
                tile.leftAt = time;
                tile.removeRadius = 0F;
                leaving.add(tile);
                iterator.remove();
            }
        }
    }

    private void tile(UiContext ctx, GuiPainter c, FriendTile tile, float x, float y, float w,
                      float in, float gridY, float gridBottom, boolean interactive) {
        // Reset on every call, so a tile culled below keeps no clickable remove circle from an
        // earlier frame.
        tile.removeRadius = 0F;
        // Scrolled fully out of view: nothing to draw, don't spend a hover on it.
        if (y + TILE_H < gridY - 8F || y > gridBottom + 8F) return;
        if (in <= 0.005F) return;

        Friend friend = tile.friend;
        Friends.Presence presence = Friends.presence(friend);
        boolean online = presence.state() != Friends.PresenceState.OFFLINE;

        // Cards near the viewport's edge dim as they cross it, so rows glide in and out of the
        // clip instead of being cut off.
        float edge = Math.min(y + TILE_H - gridY + 8F, gridBottom - y + 8F);
        float edgeFade = smooth(edge / 46F);
        float a = in * edgeFade;
        // Only a pointer inside the list band may hover the tile.
        boolean visible = interactive && ctx.mouseY >= gridY - 4F && ctx.mouseY <= gridBottom + 4F;
        boolean hot = visible && ctx.hover(tile.key, x, y, w, TILE_H, UiContext.CursorType.ARROW);
        float hv = tile.hover.target(hot ? 1F : 0F).update(MotionPreset.HOVER.dt(ctx.dt));

        // A freshly added or highlighted tile glows for a moment.
        float flash = Math.max(0F, 1F - ((time - tile.born) / 1.6F));

        c.pushAlpha(a);
        c.push();
        // Grows from just under to full size as it appears, and lifts a little on hover.
        c.scaleAround(0.94F + 0.06F * in, x + w / 2F, y + TILE_H / 2F);
        c.translate(0F, (1F - in) * 8F - hv * 1.5F);

        if (flash > 0.01F) {
            // Quadratic in flash, so the glow fades out faster than the outline tint.
            c.glow(x, y, w, TILE_H, 14F, 22F, Colors.withAlpha(Palette.VIOLET, 0.42F * flash * flash));
        }

        c.roundRect(x, y, w, TILE_H, 14F, Colors.lerp(0x0BFFFFFF, 0x15FFFFFF, hv));
        c.roundRectOutline(x, y, w, TILE_H, 14F, 1F,
                Colors.lerp(Colors.lerp(0x12FFFFFF, 0x26FFFFFF, hv), Colors.withAlpha(Palette.PURPLE, 0.7F), flash * 0.8F));

        float fx = x + 12F;
        float fy = y + 12F;
        if (online) {
            // Reduced motion holds the halo at a steady 0.8; otherwise it breathes between 0.2 and
            // 1.0.
            float glow = MotionPreset.reduced() ? 0.8F : 0.6F + 0.4F * (float) Math.sin(time * 2.6F);
            c.glow(fx, fy, FACE, FACE, 10F, 14F, Colors.withAlpha(Palette.MAGENTA, 0.3F * glow));
        }
        // When no face can be drawn, a gradient square with the name's initial stands in.
        if (!FaceRenderer.draw(c, friend, fx, fy, FACE, 10F, 0xFFFFFFFF)) {
            c.roundRectGradient(fx, fy, FACE, FACE, 10F, 135F, Palette.INDIGO, Palette.PURPLE);
            Translator.pause();
            c.text(FontWeight.SEMIBOLD, initial(friend), fx + FACE / 2F, fy + FACE / 2F, 16F, Palette.TEXT,
                    HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            Translator.resume();
        }
        c.roundRectOutline(fx, fy, FACE, FACE, 10F, 1F,
                online ? Colors.withAlpha(Palette.PINK, 0.55F) : 0x1CFFFFFF);
        if (online) {
            float dx = fx + FACE - 2F;
            float dy = fy + FACE - 2F;
            float pulse = MotionPreset.reduced() ? 0.8F : 0.55F + 0.45F * (float) Math.sin(time * 3.2F);
            c.circle(dx, dy, 5.5F, AccentTheme.tint(0xFF120E22));
            c.glowCircle(dx, dy, 3.2F, 7F, Colors.withAlpha(Palette.PINK, 0.5F * pulse));
            c.circle(dx, dy, 3.2F, Colors.lerp(Palette.MAGENTA, Palette.PINK, pulse));
        }

        float tx = fx + FACE + 12F;
        float tw = x + w - tx - 12F;
        Translator.pause();
        String name = TextWrapper.ellipsize(FontWeight.SEMIBOLD, NickContract.plain(friend.label()),
                13F, tw - 22F, 0F);
        c.text(FontWeight.SEMIBOLD, name, tx, y + 23F, 13F, Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        Translator.resume();

        String line = status(friend, presence);
        // Online friends get the accent tint, failed lookups a pink warning, everyone else
        // secondary text.
        int color = online ? AccentTheme.tint(0xFFF3B8EC)
                : friend.lookup() == Friend.Lookup.UNKNOWN ? Colors.withAlpha(0xFFFF8BA7, 0.85F) : Palette.TEXT_2;
        c.text(FontWeight.REGULAR, TextWrapper.ellipsize(FontWeight.REGULAR, line, 11F, tw, 0F),
                tx, y + 42F, 11F, color, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);

        // Hover reveals the remove button; tiles already leaving get none.
        float remShow = Math.max(hv, tile.close.value());
        // Live tiles keep leftAt at -1; sync sets it when removal begins.
        boolean canLeave = tile.leftAt < 0F;
        if (remShow > 0.01F && canLeave) {
            float bx = x + w - 17F;
            float by = y + 17F;
            float br = 10F;
            boolean overRemove = visible && ctx.hover(tile.closeKey, bx - br, by - br, br * 2F, br * 2F, UiContext.CursorType.HAND);
            float cv = tile.close.target(overRemove ? 1F : 0F).update(MotionPreset.HOVER.dt(ctx.dt));
            c.pushAlpha(remShow);
            c.circle(bx, by, br, Colors.lerp(0x10FFFFFF, Colors.withAlpha(0xFFFF8BA7, 0.2F), cv));
            c.icon("x", bx, by, 11F, Colors.lerp(Palette.TEXT_2, 0xFFFF8BA7, cv));
            c.popAlpha();
            tile.removeX = bx;
            tile.removeY = by;
            // The hit circle exists only while the tile or the button is hovered; mouseDown skips
            // a radius of 0.
            tile.removeRadius = (hot || overRemove) ? br : 0F;
        } else {
            // Driven back toward 0 while hidden, so the button doesn't pop back at full strength
            // on the next hover.
            tile.close.target(0F).update(MotionPreset.HOVER.dt(ctx.dt));
        }

        c.pop();
        c.popAlpha();
    }

    /// A tile's second line: presence, when the friend was last seen, or what is known of them.
    private String status(Friend friend, Friends.Presence status) {
        boolean bellevo = friend.kind == Friend.Kind.BELLEVO;
        // For Bellevo friends with presence info, the in-game name from method_2966 is appended as
        // " as name".
        String callsign = bellevo && status.info() != null
                ? " as " + NickContract.plain(status.info().method_2966().name()) : "";
        return switch (status.state()) {
            // Distance is rounded and shown as at least 1 m, so 0.3 reads "1 m".
            case NEARBY -> (bellevo ? "Nearby" + callsign : "Nearby") + "  ·  " + Math.max(1, Math.round(status.distance())) + " m";
            case ONLINE -> bellevo ? "Online" + callsign : "Online here";
            // Covers every other state. The checks run in order: pending lookup, unknown name,
            // last seen, username details, then the date added.
            default -> {
                // A Minecraft name still being looked up, with no id yet.
                if (!bellevo && friend.lookup() == Friend.Lookup.PENDING && friend.uuid() == null) {
                    yield "Looking up…";
                }
                // A Minecraft name the lookup didn't find and that was never seen.
                if (!bellevo && friend.lookup() == Friend.Lookup.UNKNOWN && friend.seen() == 0L) {
                    yield "Not a Minecraft account";
                }
                if (friend.seen() > 0L) {
                    String place = friend.place();
                    yield "Seen " + ago(friend.seen()) + (place == null || place.isBlank() ? "" : "  ·  " + place);
                }
                if (bellevo) {
                    if (friend.gone()) yield "Gave up their username";
                    List<Friend.Account> accounts = friend.accounts();
                    if (accounts.isEmpty()) yield "No account known yet";
                    // The accounts list is known to be non-empty here; extra accounts are only
                    // counted: three accounts read "Plays as first and 2 more".
                    String first = NickContract.plain(accounts.getFirst().name());
                    yield accounts.size() == 1 ? "Plays as " + first
                            : "Plays as " + first + " and " + (accounts.size() - 1) + " more";
                }
                yield "Friends since " + Format.date(LocalDate.ofInstant(Instant.ofEpochMilli(friend.added), ZoneId.systemDefault()));
            }
        };
    }

    private static String ago(long then) {
        // Negative spans clamp to 0, so a timestamp in the future reads "just now". 90 min gives
        // "1 h ago", 3000 min gives 50 h, which is "2 days ago", and from seven days on the date
        // is shown.
        long mins = Math.max(0L, (System.currentTimeMillis() - then) / 60000L);
        if (mins < 1L) return "just now";
        if (mins < 60L) return mins + " min ago";
        long hours = mins / 60L;
        if (hours < 24L) return hours + " h ago";
        long days = hours / 24L;
        if (days < 7L) return days + (days == 1L ? " day ago" : " days ago");
        return "on " + Format.date(LocalDate.ofInstant(Instant.ofEpochMilli(then), ZoneId.systemDefault()));
    }

    /// First letter of the friend's plain name, upper-cased, or "?" for an empty name.
    private static String initial(Friend friend) {
        String shown = NickContract.plain(friend.name());
        // Only the first UTF-16 unit is used, upper-cased with the root locale so the result
        // doesn't depend on the system language.
        return shown.isEmpty() ? "?" : shown.substring(0, 1).toUpperCase(Locale.ROOT);
    }

    private void empty(GuiPainter c, float x, float y, float w, float h, float age) {
        // Fades and rises 6 px between age 0.1 and 0.7.
        float t = Easing.EMPHASIZED.apply(Curves.clamp01((age - 0.1F) / 0.6F));
        float cx = x + w / 2F;
        float cy = y + h * 0.4F + (1F - t) * 6F;
        // Reduced motion holds the glow steady; otherwise it breathes between 0.7 and 1.0.
        float breathe = MotionPreset.reduced() ? 1F : 0.85F + 0.15F * (float) Math.sin(time * 1.2F);

        c.pushAlpha(t);
        c.glowCircle(cx, cy, 30F, 34F, Colors.withAlpha(Palette.VIOLET, 0.2F * breathe));
        c.circle(cx, cy, 30F, 0x12FFFFFF);
        c.arc(cx, cy, 30.5F, 1.2F, -90F, 360F, Colors.withAlpha(Palette.PURPLE, 0.6F),
                Colors.withAlpha(Palette.INDIGO, 0.2F), false);
        c.icon("users-round", cx, cy, 24F, Palette.TEXT_2);
        c.text(FontWeight.SEMIBOLD, "No friends yet", cx, cy + 52F, 14F, Palette.TEXT,
                HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
        // The hint wraps within the card minus 60 px, but never wider than 430 px.
        float lineW = Math.min(w - 60F, 430F);
        c.paragraph(FontWeight.REGULAR, "Add someone above by their Minecraft name, or middle-click a player in game",
                cx - lineW / 2F, cy + 66F, 11.5F, lineW, 1.45F, Palette.TEXT_2, HorizontalAlign.CENTER);
        c.popAlpha();
    }

    // ---- Actions ----

    private void submit() {
        // Ignored while a request runs; the Enter key and the add button both lead here.
        if (busy != null) return;
        if (claiming) {
            claim();
            return;
        }

        if (mode.selected() == IGN) {
            // Minecraft names are added locally and synchronously, and any problem is shown as a
            // warning.
            Friends.AddResult result = Friends.addPlayer(text);
            if (result.problem() != null) {
                warn(result.problem());
                return;
            }
            Friend friend = result.friend();
            text = "";
            // Cleared and refocused so the next name can be typed right away.
            field.focus();
            if (result.existed()) {
                say("user-check", NickContract.plain(friend.label()) + " is already your friend");
                // Re-adding an existing friend highlights their tile instead of duplicating it.
                light(friend);
            } else {
                SoundPlayer.play(UiSound.TOGGLE_ON);
                // The Undo action removes the friend just added.
                say("user-plus", "Added " + NickContract.plain(friend.name()), "Undo", () -> Friends.remove(friend));
            }
            return;
        }

        // Usernames: check the format here, then settle whether they exist over the network.
        String clean = NameRules.clean(text, true);
        String problem = NameRules.usernameProblem(clean);
        // Matching is case-insensitive, so typing your own username in any case is refused before
        // any request is made.
        if (problem == null && clean.equalsIgnoreCase(Friends.me().username != null ? Friends.me().username : "")) {
            problem = "That is you";
        }
        if (problem != null) {
            warn(problem);
            return;
        }
        // A local duplicate check happens first, so a known username never reaches the network.
        for (Friend existing : Friends.list()) {
            if (existing.kind == Friend.Kind.BELLEVO && existing.name().equalsIgnoreCase(clean)) {
                text = "";
                say("user-check", existing.label() + " is already your friend");
                light(existing);
                return;
            }
        }

        // Set before the request, so the line shows the lookup and every other action is blocked
        // until the completion clears it.
        busy = "Looking up @" + clean;
        field.blur();
        // The completion is passed through execute before it touches panel state. A null result,
        // which includes any error, reads as the server being unreachable.
        FriendService.lookup(clean).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            busy = null;
            if (result == null) {
                warn("Can't reach the Bellevo server: add them by their Minecraft name for now");
                return;
            }
            switch (result.status()) {
                case OK -> {
                    // The username returned by the server is preferred over what was typed,
                    // falling back to the typed value.
                    String username = result.username() != null ? result.username() : clean;
                    Friends.AddResult added = Friends.addBellevo(username, result.accounts());
                    text = "";
                    Friend friend = added.friend();
                    SoundPlayer.play(UiSound.TOGGLE_ON);
                    // When the server knows any accounts, the first one is named in the notice.
                    String part = result.accounts().isEmpty() ? ""
                            : "  ·  plays as " + NickContract.plain((result.accounts().getFirst()).name());
                    say("user-plus", "Added @" + username + part, "Undo", () -> Friends.remove(friend));
                }
                case LIMITED -> warn("Too many tries: wait a moment");
                case OFFLINE -> warn("Can't reach the Bellevo server: add them by their Minecraft name for now");
                case NOT_FOUND -> warn("Nobody has the username @" + clean);
                case LOCKED -> warn("Link your Bellevo account first: then you can add friends by username");
                // Any status not listed gets the format rule as its message.
                default -> warn("Usernames are 3 to 16 letters, digits or _");
            }
        }));
    }

    /// Turns the field into the "claim your name" input; ENTER sends it.
    private void startClaim() {
        claiming = true;
        dismiss();
        String current = Friends.me().username;
        // Prefilled with the current username, fully selected, so typing replaces it.
        text = current == null ? "" : current;
        field.focus();
        field.selectAll();
        SoundPlayer.play(UiSound.EXPAND);
    }

    private void endClaim() {
        claiming = false;
        text = "";
        field.blur();
        SoundPlayer.play(UiSound.COLLAPSE);
    }

    private void claim() {
        // Same cleaning and rule check as the username lookup in submit.
        String clean = NameRules.clean(text, true);
        String problem = NameRules.usernameProblem(clean);
        if (problem != null) {
            warn(problem);
            return;
        }
        // An unchanged name ends the claim without a request (the comparison is case-sensitive
        // here).
        if (clean.equals(Friends.me().username)) {
            endClaim();
            return;
        }

        busy = "Saving @" + clean;
        field.blur();
        FriendService.claim(clean).whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            busy = null;
            // A null result counts as OFFLINE.
            FriendService.Status status = result == null ? FriendService.Status.OFFLINE : result.status();
            switch (status) {
                case OK -> {
                    claiming = false;
                    text = "";
                    SoundPlayer.play(UiSound.TOGGLE_ON);
                    say("badge-check", "You are @" + Friends.me().username + " now: friends can add you by it");
                }
                case TAKEN -> warn("@" + clean + " is taken: try another");
                case LIMITED -> warn("Too many tries: wait a moment");
                case OFFLINE -> warn("Can't reach the Bellevo server right now");
                default -> warn("That username can't be used: try another");
            }
            // After a failure `claiming` is still set, so focus returns for another try; on
            // success it was cleared first and focus stays off.
            if (claiming) field.focus();
        }));
    }

    private void release() {
        String held = Friends.me().username;
        // Nothing happens without a held name or while another request runs.
        if (held == null || busy != null) return;
        busy = "Saving @" + held;
        FriendService.release().whenComplete((result, error) -> class_310.method_1551().execute(() -> {
            busy = null;
            // A null result and every non-OK status get the same warning.
            if (result == null || result.status() != FriendService.Status.OK) {
                warn("Can't reach the Bellevo server right now");
                return;
            }
            claiming = false;
            text = "";
            say("at-sign", "You gave up @" + held);
        }));
    }

    private void remove(Friend friend) {
        // A negative index means the friend wasn't in the list, and nothing is announced.
        // Otherwise the index is kept so Undo can put them back in the same place.
        int index = Friends.remove(friend);
        if (index < 0) return;
        SoundPlayer.play(UiSound.TOGGLE_OFF);
        say("user-minus", "Removed " + NickContract.plain(friend.label()), "Undo", () -> Friends.restore(friend, index));
    }

    private void light(Friend friend) {
        FriendTile tile = tiles.get(friend.id);
        // Restarting `born` replays the tile's glow for the next 1.6 s.
        if (tile != null) tile.born = time;
    }

    // ---- Message line ----

    private void say(String icon, String text) {
        // Plain notices last 3.2 s, those with an action 6 s, and warnings 4 s plus the deny
        // sound.
        show(new Notice(icon, text, false, null, null, time, 3.2F));
    }

    private void say(String icon, String text, String actionLabel, Runnable onClick) {
        show(new Notice(icon, text, false, actionLabel, onClick, time, 6F));
    }

    private void warn(String text) {
        SoundPlayer.play(UiSound.DENY);
        show(new Notice("circle-alert", text, true, null, null, time, 4F));
    }

    private void show(Notice next) {
        // The current notice moves to `fading`; one that was still fading is dropped at once.
        if (notice != null) {
            fading = notice;
            fadedAt = time;
        }
        notice = next;
    }

    private void dismiss() {
        // Nothing to do when no notice is showing, so an older fade in progress isn't cut short.
        if (notice != null) {
            fading = notice;
            fadedAt = time;
            notice = null;
        }
    }

    // ---- Input ----

    boolean mouseDown(float mx, float my, int button) {
        // Checked in order: the message-line actions, the mode pills, the add button, the field,
        // the chips, then the tile remove circles. The first hit consumes the click.
        if (busy == null && actRun != null && act.hit(mx, my)) {
            act.press();
            actRun.run();
            return true;
        }
        if (busy == null && act2Run != null && act2.hit(mx, my)) {
            act2.press();
            act2Run.run();
            return true;
        }
        // A mode change is remembered in lastMode, clears the message line, and returns focus to
        // the field.
        if (!claiming && busy == null && mode.mouseDown(mx, my)) {
            lastMode = mode.selected();
            dismiss();
            if (mode.selected() == USERNAME) FriendService.refreshSoon();
            field.focus();
            return true;
        }
        // Not gated on busy itself; submit returns early while a request runs.
        if (add.hit(mx, my)) {
            add.press();
            SoundPlayer.play(UiSound.CLICK);
            submit();
            return true;
        }
        if (busy == null && field.mouseDown(mx, my)) return true;

        // A click on a chip adds its player; an add that can't happen does nothing more.
        for (ChipState chip : shownChips) {
            // Uses the bounds from the last frame's aroundLine. A chip for a player who is already
            // a friend consumes the click without a notice.
            if (mx >= chip.x && mx <= chip.x + chip.w && my >= chip.y && my <= chip.y + chip.h) {
                Friends.AddResult added = Friends.addPlayer(chip.profile);
                if (added.friend() != null && !added.existed()) {
                    SoundPlayer.play(UiSound.TOGGLE_ON);
                    Friend friend = added.friend();
                    say("user-plus", "Added " + NickContract.plain(friend.name()), "Undo", () -> Friends.remove(friend));
                }
                return true;
            }
        }

        // Clicks outside the list band can't reach a remove circle, even one recorded for a tile
        // near the edge.
        if (my < gridTop - 4F || my > gridBottom + 4F) return false;
        for (FriendTile tile : tiles.values()) {
            float dx = mx - tile.removeX;
            float dy = my - tile.removeY;
            // Hit test against the circle, comparing squared distance with the squared radius.
            if (tile.removeRadius > 0F && dx * dx + dy * dy <= tile.removeRadius * tile.removeRadius) {
                remove(tile.friend);
                return true;
            }
        }
        return false;
    }

    void mouseDrag(float mx, float my) {
        field.mouseDrag(mx, my);
    }

    void mouseUp() {
        field.mouseUp();
    }

    boolean scroll(double delta) {
        // Returns false when the list doesn't overflow, reporting the wheel as unhandled.
        if (maxScroll <= 0F) return false;
        // Each unit of delta moves 48 px; positive delta scrolls up. The result is clamped to [0,
        // maxScroll].
        scrollTarget = (float) Math.max(0, Math.min(maxScroll, scrollTarget - delta * 48F));
        return true;
    }

    boolean keyPressed(int key, boolean ctrl) {
        // A focused field consumes every key; key 256 while claiming ends the claim instead of
        // reaching the field.
        if (field.focused()) {
            if (key == 256 && claiming) {
                endClaim();
                return true;
            }
            field.keyPressed(key);
            return true;
        }
        if (key == 256 && claiming && busy == null) {
            endClaim();
            return true;
        }
        // With ctrl, key 86 focuses the field and forwards the same key, unless a request is
        // running.
        if (ctrl && key == 86 && busy == null) {
            field.focus();
            field.keyPressed(key);
            return true;
        }
        return false;
    }

    boolean charTyped(int chr) {
        if (field.focused()) {
            field.charTyped(chr);
            return true;
        }
        // Typing while no control is focused starts input in the field, except for '/',
        // whitespace, control characters, or while a request runs.
        if (busy != null || chr == '/' || Character.isWhitespace(chr) || Character.isISOControl(chr)) return false;
        field.focus();
        field.charTyped(chr);
        return true;
    }

    // ---- Dev hooks ----

    void dev(String action, String value) {
        // Commands driven by name and value; unknown commands are ignored.
        switch (action) {
            case "type" -> {
                text = value;
                field.focus();
            }
            case "submit" -> submit();
            case "mode" -> {
                // A non-numeric value throws NumberFormatException from parseInt.
                mode.select(Integer.parseInt(value));
                lastMode = mode.selected();
                dismiss();
            }
            case "remove" -> {
                for (Friend friend : Friends.list()) {
                    if (friend.name().equalsIgnoreCase(value)) {
                        remove(friend);
                        break;
                    }
                }
            }
            case "undo" -> {
                // Runs whatever the message line's first action currently is, which is Undo only
                // while an undo notice is showing.
                if (actRun != null) actRun.run();
            }
            case "claim" -> startClaim();
            case "blur" -> field.blur();
            // Sets the target directly; list clamps it on the next frame.
            case "scroll" -> scrollTarget = Float.parseFloat(value);
            default -> {}
        }
    }

    /**
     * Smoothstep on t clamped to [0, 1]: 0.5 gives 0.5 and 0.25 gives 0.15625.
     */
    private static float smooth(float t) {
        t = t < 0F ? 0F : Math.min(t, 1F);
        return t * t * (3F - 2F * t);
    }

    /// A message for the message line, with an optional action.
    private record Notice(String icon, String text, boolean warn, @Nullable String action,
                          @Nullable Runnable run, float born, float life) {
    }

    /**
     * Per-friend tile state that lives across frames: springs for position, appearance and hover,
     * plus the remove hit circle read by mouseDown.
     */
    private static final class FriendTile {
        final Friend friend;
        final Spring slideX = Spring.smooth(0F);
        final Spring slideY = Spring.smooth(0F);
        final Spring appear = Spring.smooth(0F);
        final Spring hover = Spring.smooth(0F);
        /// Hover fade for the remove button.
        final Spring close = Spring.smooth(0F);
        /**
         * Identity objects serve as hover keys for the tile and its remove button, so the two are
         * hovered independently.
         */
        final Object key = new Object();
        final Object closeKey = new Object();

        /**
         * Time the tile last started its glow; set when created or lit, and -100 for tiles that
         * should not glow.
         */
        float born;
        /// When its removal began; -1F while it's a normal tile.
        float leftAt = -1F;
        /**
         * False until the first layout snaps the slide springs to the tile's slot.
         */
        boolean placed;

        /// Where this tile's remove-button last was, and how big its hit circle is (0 = no button
        /// right now: not hovered, or off-screen). Refreshed every frame the tile is drawn.
        float removeX, removeY, removeRadius;

        FriendTile(Friend friend, float time) {
            this.friend = friend;
            this.born = time;
        }
    }

    /// A live "Around you" chip's state: the hover animation and the bounds, set during render
    /// and read during input.
    private static final class ChipState {
        /**
         * The profile is kept so a click can add that player; bounds are rewritten every frame the
         * chip is drawn.
         */
        final GameProfile profile;
        final Spring hover = Spring.smooth(0F);
        float x, y, w, h;

        ChipState(GameProfile profile) {
            this.profile = profile;
        }
    }
}
