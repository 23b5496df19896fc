/*
 * Guards one NickHandler behind a read-write lock and routes text, width, skin and player queries
 * to it, with a plain fallback for each when nobody owns the contract. install and its returned
 * closer must run on the thread that method_18854 accepts and take the write lock; every query
 * goes through call, which holds the read lock so the handler cannot be swapped mid-query. Wrapper
 * records tagged NickMarker let sequence and text recognise values they already wrapped.
 * generation combines a lock-guarded epoch with the handler's own count so cached results change
 * on install and release.
 */
package dev.bellevo.loader.fabric.visual;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.class_2583;
import net.minecraft.class_310;
import net.minecraft.class_5223;
import net.minecraft.class_5224;
import net.minecraft.class_5225;
import net.minecraft.class_5348;
import net.minecraft.class_5481;
import net.minecraft.class_9296;

public final class NickContract {
    /**
     * Tag interface; sequence and text return any value implementing it as is.
     */
    public interface NickMarker {}

    /**
     * One glyph captured by snapshot: its index, style and code point exactly as they reached the
     * sink.
     */
    private record NickGlyph(int index, class_2583 style, int glyph) {}

    /**
     * Defers the work until accept is called, so the handler in place at that moment decides the
     * output; with no handler the original sequence is visited directly.
     */
    private record NickedSequence(class_5481 original) implements class_5481, NickMarker {
        @Override
        public boolean accept(class_5224 sink) {
            return call(
                    handler -> handler.accept(original, sink),
                    () -> original.accept(sink)
            );
        }
    }

    /**
     * Replays a fixed glyph list and returns false as soon as the sink rejects a glyph, skipping
     * the rest.
     */
    private record NickGlyphSequence(List<NickGlyph> glyphs) implements class_5481, NickMarker {
        @Override
        public boolean accept(class_5224 sink) {
            for (NickGlyph glyph : glyphs) {
                if (!sink.accept(glyph.index, glyph.style, glyph.glyph)) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * The original field holds the text returned by the handler's text method, not the caller's
     * input; both visit methods delegate straight to it.
     */
    private record NickedText(class_5348 original) implements class_5348, NickMarker {
        @Override
        public <T> Optional<T> method_27657(class_5348.class_5245<T> visitor) {
            return original.method_27657(visitor);
        }

        @Override
        public <T> Optional<T> method_27658(class_5348.class_5246<T> visitor, class_2583 style) {
            return original.method_27658(visitor, style);
        }
    }

    /**
     * Pair of strings whose segment calls ask the handler to rewrite part of a suggestion, keeping
     * original when no handler is installed.
     */
    public static final class NickSuggestion {
        private final String value;
        private final String suggestion;

        private NickSuggestion(String value, String suggestion) {
            this.value = value;
            this.suggestion = suggestion;
        }

        public String value() {
            return value;
        }

        public String suggestion() {
            return suggestion;
        }

        /**
         * Returns null instead of an instance whenever active is false, so callers must check for
         * null.
         */
        public static NickSuggestion of(String value, String suggestion) {
            return active() ? new NickSuggestion(value, suggestion) : null;
        }

        public class_5481 segment(class_5481 original, int start) {
            return NickContract.call(handler -> handler.segment(this, original, start), () -> original);
        }

        public class_5481 segment(String original, int start) {
            // Wraps the plain string in a sequence styled with class_2583.field_24360 before
            // delegating to the sequence overload.
            return segment(class_5481.method_30747(original, class_2583.field_24360), start);
        }
    }

    /**
     * The write lock guards install and release; the read lock is held for every handler call made
     * through call.
     */
    private static final ReentrantReadWriteLock lifetime = new ReentrantReadWriteLock();
    /**
     * Current owner or null; read and written only while lifetime is locked.
     */
    private static NickHandler handler;
    /**
     * Shifted by 1_000_003 on every install and every effective release and added to the handler's
     * count, so starting from 0 an install makes it 1000003 and the release 2000006.
     */
    private static int epoch;
    /**
     * Counts installs; each closer remembers the value it was issued with.
     */
    private static long sequence;

    private NickContract() {}

    public static AutoCloseable install(NickHandler next) {
        // Rejects any caller for which method_1551().method_18854() is false, before the lock is
        // touched.
        if (!class_310.method_1551().method_18854()) {
            throw new IllegalStateException("Nick owner thread required");
        }
        ReentrantReadWriteLock.WriteLock lock = lifetime.writeLock();
        lock.lock();
        try {
            // Only one owner at a time; a second install fails until the current closer runs.
            if (handler != null) {
                throw new IllegalStateException("Nick contract already owned");
            }
            handler = java.util.Objects.requireNonNull(next);
            // Shift the generation so results computed under the previous owner go stale.
            epoch += 1_000_003;
            // Captured by the closer below: if install gives identity 1 and a later install raises
            // sequence to 2, calling the first closer again changes nothing.
            long identity = ++sequence;
            // The closer repeats the thread check and takes the write lock, so it waits for any
            // query holding the read lock before clearing the handler.
            return () -> {
                if (!class_310.method_1551().method_18854()) {
                    throw new IllegalStateException("Nick owner thread required");
                }
                ReentrantReadWriteLock.WriteLock close = lifetime.writeLock();
                close.lock();
                try {
                    // Only the most recent installation may release ownership.
                    if (sequence == identity) {
                        handler = null;
                        epoch += 1_000_003;
                    }
                } finally {
                    close.unlock();
                }
            };
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs action on the current handler, or absent when there is none, entirely under the read
     * lock. Any Exception, LinkageError or AssertionError from either branch becomes an
     * IllegalStateException carrying only a fixed message; other Errors pass through unchanged.
     */
    private static <T> T call(Function<NickHandler, T> action, Supplier<T> absent) {
        ReentrantReadWriteLock.ReadLock lock = lifetime.readLock();
        lock.lock();
        try {
            return handler == null ? absent.get() : action.apply(handler);
        } catch (Exception | LinkageError | AssertionError failure) {
            throw new IllegalStateException("Nickname presentation failed");
        } finally {
            lock.unlock();
        }
    }

    public static boolean active() {
        return call(NickHandler::active, () -> false);
    }

    public static int generation() {
        // With no handler this returns epoch alone; after one install epoch is 1000003, so a
        // handler generation of 5 gives 1000008, and both sums wrap as int arithmetic on overflow.
        return call(value -> epoch + value.generation(), () -> epoch);
    }

    public static void meet(GameProfile profile) {
        call(value -> {
            value.meet(profile);
            return null;
        }, () -> null);
    }

    public static void playersChanged() {
        call(value -> {
            value.playersChanged();
            return null;
        }, () -> null);
    }

    public static List<String> knownNames() {
        // Copies the handler's list so the caller gets an unmodifiable list; with no handler it
        // returns an empty immutable one.
        return call(value -> List.copyOf(value.knownNames()), List::of);
    }

    public static boolean hideSkin(GameProfile profile) {
        return call(value -> value.hideSkin(profile), () -> false);
    }

    public static boolean hideSkin(class_9296 profile) {
        return call(value -> value.hideSkin(profile), () -> false);
    }

    public static class_5481 sequence(class_5481 original) {
        // active is checked now, but the wrapper consults the handler again each time it is
        // visited.
        return original instanceof NickMarker || !active() ? original : new NickedSequence(original);
    }

    public static class_5348 text(class_5348 original) {
        // Unlike sequence, this asks the handler immediately and wraps its result; with no handler
        // the original comes back unwrapped.
        return original instanceof NickMarker ? original : call(value -> new NickedText(value.text(original)), () -> original);
    }

    public static float width(String text, class_5225.class_5231 widths) {
        // With no handler, the string is measured as literal text by rawWidth.
        return call(value -> value.width(text, widths), () -> rawWidth(class_5348.method_29430(text), widths));
    }

    public static float width(class_5348 text, class_5225.class_5231 widths) {
        return call(value -> value.width(text, widths), () -> rawWidth(text, widths));
    }

    /**
     * Sums per-code-point widths for text visited by method_27476 with base style field_24360; the
     * one-element array lets the lambda update the running total.
     */
    private static float rawWidth(class_5348 text, class_5225.class_5231 widths) {
        float[] width = {0.0f};
        class_5223.method_27476(text, class_2583.field_24360, (index, style, codePoint) -> {
            width[0] += widths.getWidth(codePoint, style);
            return true;
        });
        return width[0];
    }

    public static boolean iterate(String text, class_2583 style, class_5224 sink) {
        // With no handler, method_27479 visits the string with the given style directly.
        return call(value -> value.iterate(text, style, sink), () -> class_5223.method_27479(text, style, sink));
    }

    public static String plain(String text) {
        // With no handler, the string is returned unchanged.
        return call(value -> value.plain(text), () -> text);
    }

    /**
     * Copies every glyph of source into an immutable list so the result no longer depends on
     * source; it does not go through call, so no lock or handler is involved.
     */
    public static class_5481 snapshot(class_5481 source) {
        ArrayList<NickGlyph> glyphs = new ArrayList<>();
        source.accept((index, style, glyph) -> {
            // Caps the copy so oversized text cannot grow the snapshot without bound.
            if (glyphs.size() >= 32768) {
                // The check runs before each add, so 32768 glyphs are kept and the 32769th throws.
                throw new IllegalArgumentException("Nickname text is too long");
            }
            glyphs.add(new NickGlyph(index, style, glyph));
            return true;
        });
        return new NickGlyphSequence(List.copyOf(glyphs));
    }

    /**
     * Every method here is reached only through call under the read lock, so it must not install
     * or close the contract, because the write lock cannot be taken while the same thread holds
     * the read lock.
     */
    public interface NickHandler {
        boolean active();

        int generation();

        void meet(GameProfile profile);

        void playersChanged();

        List<String> knownNames();

        boolean hideSkin(GameProfile profile);

        boolean hideSkin(class_9296 profile);

        boolean accept(class_5481 text, class_5224 sink);

        class_5348 text(class_5348 text);

        float width(String text, class_5225.class_5231 widths);

        float width(class_5348 text, class_5225.class_5231 widths);

        boolean iterate(String text, class_2583 style, class_5224 sink);

        String plain(String text);

        class_5481 segment(NickSuggestion suggestion, class_5481 original, int start);
    }
}
