/*
 * The player panel: the cover (its accent colours the progress bar), title and artist, the
 * position with a bar you can drag to seek, the controls (playback mode, previous, play or pause,
 * next, mute) and, when the lyrics setting is on, the lyric being sung between its neighbours.
 * Commands go to the SpotifyPlayer as SpotifyEvents.
 */
package dev.bellevo.features.spotify;

import dev.bellevo.font.FontWeight;
import dev.bellevo.font.HorizontalAlign;
import dev.bellevo.font.VerticalAlign;
import dev.bellevo.gfx.Colors;
import dev.bellevo.gfx.GuiPainter;
import dev.bellevo.l.ui.UiContext;
import dev.bellevo.loader.fabric.UiSoundPolicy;
import dev.bellevo.texture.ImageTexture;
import dev.bellevo.theme.Palette;

import java.util.List;
import java.util.Locale;

/**
 * Each render stores where it drew the seek bar and the control row, and mouseDown, mouseDrag and
 * mouseUp test presses against those stored positions. Input is therefore only placed correctly
 * after a render with the same origin and width has run.
 */
final class SpotifyPanel {
    private static final float HEIGHT = 348;
    private static final float COVER = 112;
    /**
     * Indexed by PlaybackMode ordinal (NORMAL, SHUFFLE, REPEAT, REPEAT_ONE). NORMAL reuses the
     * repeat icon, which the control loop draws dimmed.
     */
    private static final String[] MODE_ICONS = {"repeat", "shuffle", "repeat", "repeat-1"};
    private final SpotifyModule module;
    /** Made for the first track with a cover, since SpotifyCoverLoader only loads once its tables do. */
    private SpotifyCoverLoader covers;
    /**
     * These fields are written by every render and read by the mouse methods; they are all zero
     * until the first render.
     */
    private float barLeft;
    private float barRight;
    private float barY;
    private float controlsY;
    private float controlsX;
    /** The seek being dragged, as a share of the track; NaN while none is. */
    private float dragging = Float.NaN;

    SpotifyPanel(SpotifyModule module) {
        this.module = module;
    }

    void render(UiContext ui, float x, float y, float width, boolean interactive) {
        GuiPainter canvas = ui.canvas;
        SpotifyPlayer player = module.player;
        LyricsFetcher.TrackQuery track = player.track;
        long now = System.nanoTime();
        int accent = Palette.PURPLE;
        canvas.roundRect(x, y, width, HEIGHT, 14, Palette.SURFACE);
        canvas.roundRect(x + 18, y + 18, COVER, COVER, 10, Palette.SURFACE_HI);
        // An empty key means no cover. Once created, the loader is told about every key and handed
        // the bytes on each frame they are present.
        if (!player.coverKey.isEmpty()) {
            if (covers == null) covers = new SpotifyCoverLoader();
            covers.want(player.coverKey);
            if (player.cover != null) covers.offer(player.coverKey, player.cover);
        }
        // Once covers exists it keeps updating and drawing even after the key goes empty. The
        // current texture is drawn over the previous one, tinted white at the loader's fade alpha.
        if (covers != null) {
            covers.update(ui.dt);
            accent = covers.accent();
            ImageTexture previous = covers.previous();
            ImageTexture current = covers.current();
            if (previous != null) canvas.image(previous, x + 18, y + 18, COVER, COVER, 10, -1);
            if (current != null) canvas.image(current, x + 18, y + 18, COVER, COVER, 10, Colors.withAlpha(-1, covers.fade()));
        }
        if (covers == null || covers.current() == null) canvas.icon("disc-3", x + 18 + COVER / 2, y + 18 + COVER / 2, 40, Palette.TEXT_3);
        float left = x + COVER + 36;
        float right = x + width - 18;
        canvas.textEllipsized(FontWeight.SEMIBOLD, track == null ? "Nothing playing" : track.title(), left, y + 36, 15, right - left,
                Palette.TEXT, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        canvas.textEllipsized(FontWeight.REGULAR, track == null ? "Play something in Spotify" : track.artist(), left, y + 58, 12, right - left,
                Palette.TEXT_2, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        // With no track the length is 0, so the share falls back to 0 instead of dividing by zero.
        // Example: length 200000 and position 50000 give share 0.25, and the elapsed label reads
        // 0:50.
        long length = track == null ? 0 : track.durationMs();
        double position = Math.min(length, player.position(now));
        float share = !Float.isNaN(dragging) ? dragging : length > 0 ? (float) (position / length) : 0;
        barLeft = left;
        barRight = right;
        barY = y + 100;
        canvas.roundRect(left, barY - 2, right - left, 4, 2, Palette.SURFACE_HI);
        canvas.roundRect(left, barY - 2, (right - left) * share, 4, 2, accent);
        canvas.circle(left + (right - left) * share, barY, 5, Palette.TEXT);
        // The elapsed label is taken from share rather than position, so during a drag it shows
        // the time the seek would go to.
        canvas.text(FontWeight.MEDIUM, clock((long) (share * length)), left, y + 116, 10, Palette.TEXT_3, HorizontalAlign.LEFT, VerticalAlign.MIDDLE);
        canvas.text(FontWeight.MEDIUM, clock(length), right, y + 116, 10, Palette.TEXT_3, HorizontalAlign.RIGHT, VerticalAlign.MIDDLE);
        controlsX = x + width / 2;
        controlsY = y + 158;
        // The icon order is the index order mouseDown decodes: 0 mode, 1 previous, 2 play or
        // pause, 3 next, 4 mute.
        String[] icons = {MODE_ICONS[player.mode.ordinal()], "skip-back", player.playing() ? "pause" : "play", "skip-forward",
                player.muted ? "volume-x" : "volume-2"};
        for (int i = 0; i < icons.length; i++) {
            // Buttons sit 44 apart around controlsX, from -88 for index 0 to +88 for index 4.
            float cx = controlsX + (i - 2) * 44;
            if (i == 2) canvas.circle(cx, controlsY, 18, accent);
            boolean dim = i == 0 && player.mode == SpotifyPlayer.PlaybackMode.NORMAL;
            canvas.icon(icons[i], cx, controlsY, i == 2 ? 16 : 14, dim || !interactive ? Palette.TEXT_3 : Palette.TEXT);
        }
        // The position passed in has already been clamped to the track length.
        if (module.lyricsShown.enabled()) lyrics(canvas, player.lyrics, (long) position, x + width / 2, y + 250, width - 36);
    }

    /** The line being sung, bright, with the one before and the two after it dimmed. */
    private static void lyrics(GuiPainter canvas, SpotifyState lyrics, long position, float cx, float cy, float width) {
        // NONE falls to the default branch and draws nothing.
        switch (lyrics.kind()) {
            case INSTRUMENTAL -> canvas.text(FontWeight.MEDIUM, "Instrumental", cx, cy, 13, Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
            case PLAIN -> {
                // Only the first four lines are drawn, at cy-36, cy-12, cy+12 and cy+36.
                String[] plain = lyrics.plain().split("\n");
                for (int i = 0; i < Math.min(4, plain.length); i++) {
                    canvas.textEllipsized(FontWeight.MEDIUM, plain[i], cx, cy - 36 + i * 24, 13, width, Palette.TEXT_2, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
                }
            }
            case SYNCED -> {
                List<SpotifyState.Line> lines = lyrics.lines();
                int sung = -1;
                while (sung + 1 < lines.size() && lines.get(sung + 1).startMs() <= position) sung++;
                for (int i = -1; i <= 2; i++) {
                    if (sung + i < 0 || sung + i >= lines.size()) continue;
                    boolean now = i == 0;
                    canvas.textEllipsized(now ? FontWeight.SEMIBOLD : FontWeight.MEDIUM, lines.get(sung + i).text(), cx, cy + i * 26, now ? 15 : 12,
                            width, now ? Palette.TEXT : Palette.TEXT_3, HorizontalAlign.CENTER, VerticalAlign.MIDDLE);
                }
            }
            default -> {
            }
        }
    }

    private static String clock(long ms) {
        // Minutes are not wrapped into hours: 125000 gives 2:05 and 3725000 gives 62:05.
        return String.format(Locale.ROOT, "%d:%02d", ms / 60_000, ms / 1000 % 60);
    }

    boolean mouseDown(float mx, float my, int button) {
        SpotifyPlayer player = module.player;
        // Only the left button acts, and only while a track is playing; false leaves the press to
        // the caller.
        if (button != 0 || player.track == null) return false;
        // A press within 8 pixels of the bar line starts a drag at once. The seek itself is only
        // sent on mouseUp.
        if (mx >= barLeft && mx <= barRight && Math.abs(my - barY) <= 8) {
            mouseDrag(mx, my);
            return true;
        }
        // Rounding picks the nearest button, then the press must fall within 18 of its centre on
        // both axes. Example: controlsX+50 rounds 1.14 to 1, giving index 3 at distance 6, so Next
        // is sent. controlsX+66 rounds 1.5 to 2, giving index 4 at distance 22, so the press
        // misses.
        int index = Math.round((mx - controlsX) / 44) + 2;
        if (index < 0 || index > 4 || Math.abs(mx - (controlsX + (index - 2) * 44)) > 18 || Math.abs(my - controlsY) > 18) return false;
        SpotifyPlayer.PlaybackMode[] modes = SpotifyPlayer.PlaybackMode.values();
        player.send(switch (index) {
            // The mode cycles by ordinal and wraps from REPEAT_ONE back to NORMAL.
            case 0 -> new SpotifyEvent.ModeChange(modes[(player.mode.ordinal() + 1) % modes.length]);
            case 1 -> new SpotifyEvent.Previous();
            case 2 -> player.playing() ? new SpotifyEvent.Pause() : new SpotifyEvent.Play();
            case 3 -> new SpotifyEvent.Next();
            default -> new SpotifyEvent.Mute(!player.muted);
        }, System.nanoTime());
        // The click sound plays only when a command was sent.
        UiSoundPolicy.play("CLICK");
        return true;
    }

    void mouseDrag(float mx, float my) {
        // Math.max(1, …) keeps the division finite while the bar has no width yet, and the share
        // is clamped to 0..1.
        if (module.player.track != null) dragging = Math.clamp((mx - barLeft) / Math.max(1, barRight - barLeft), 0F, 1F);
    }

    void mouseUp() {
        LyricsFetcher.TrackQuery track = module.player.track;
        // Example: a share of 0.5 on a 180000 ms track seeks to 90000. dragging is reset either
        // way, so the bar goes back to following playback.
        if (!Float.isNaN(dragging) && track != null) {
            module.player.send(new SpotifyEvent.Seek((long) (dragging * track.durationMs())), System.nanoTime());
        }
        dragging = Float.NaN;
    }
}
