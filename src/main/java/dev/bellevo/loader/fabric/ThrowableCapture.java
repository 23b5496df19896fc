/*
 * Turns a throwable into at most three entries that follow the cause chain. Each entry holds the
 * exception class name and up to 16 frames formatted as class.method:line. Any name that does not
 * fully match its pattern becomes "unknown", and exception messages are never read.
 */
package dev.bellevo.loader.fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** Privacy-safe module diagnostics: structural frames only, no messages or values. */
final class ThrowableCapture {
    private static final Pattern TYPE =
        Pattern.compile("[A-Za-z0-9_.$/]{1,240}");
    private static final Pattern METHOD =
        Pattern.compile("[A-Za-z0-9_$<>]{1,120}");
    record CapturedFault(String type, List<String> frames) {}

    private ThrowableCapture() {}

    static List<CapturedFault> capture(Throwable failure) {
        List<CapturedFault> result = new ArrayList<>();
        Throwable current = failure;
        // Depth covers the failure, its cause and that cause's cause. A throwable that is its own
        // cause ends the loop early.
        for (int depth = 0; current != null && depth < 3; depth++) {
            List<String> frames = new ArrayList<>();
            for (StackTraceElement frame : current.getStackTrace()) {
                if (frames.size() == 16) break;
                // getLineNumber is negative when the frame has no line information, and that
                // number is kept as is.
                frames.add(safe(TYPE, frame.getClassName()) + "." + safe(METHOD, frame.getMethodName())
                    + ":" + frame.getLineNumber());
            }
            result.add(new CapturedFault(safe(TYPE, current.getClass().getName()), List.copyOf(frames)));
            Throwable next = current.getCause();
            current = next == current ? null : next;
        }
        return List.copyOf(result);
    }

    private static String safe(Pattern pattern, String value) {
        // A null name, one with characters outside the pattern, or one over the length limit (240
        // for types, 120 for methods) is replaced.
        return value != null && pattern.matcher(value).matches() ? value : "unknown";
    }
}
