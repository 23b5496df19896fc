/*
 * Checks that ThrowableCapture reduces a failure to exception types and frame strings. The top
 * exception carries twenty frames and a cause chain three deep, yet only three entries come back,
 * the first cut to sixteen frames, and no message text appears anywhere in the result.
 */
package dev.bellevo.loader.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What a module fault leaves in the log: the shape of the failure, never its messages. */
class ThrowableCaptureTest {
    @Test
    void keepsThreeCausesOfSixteenSafeFramesAndNoMessages() {
        // With the top exception the chain holds four throwables, so keeping three drops the
        // innermost RuntimeException.
        Throwable named = new Exception("password=hunter2", new Error("secret", new RuntimeException("secret")));
        // Each frame exercises one rewrite: a class name containing a space becomes "unknown",
        // "<init>" is kept, a method name with parentheses becomes "unknown", and line numbers
        // pass through unchanged, -1 included.
        named.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("evil class", "run", null, 3),
                new StackTraceElement("a.B", "<init>", null, -1),
                new StackTraceElement("a.B", "m(x)", null, 7)});
        Throwable top = new IllegalStateException("token secret", named);
        // Twenty identical frames give a count above the cap of sixteen.
        top.setStackTrace(Collections.nCopies(20, new StackTraceElement("a.B", "m", null, 1)).toArray(StackTraceElement[]::new));

        var captured = ThrowableCapture.capture(top);

        assertEquals(3, captured.size());
        assertEquals(16, captured.get(0).frames().size());
        assertEquals("java.lang.Exception", captured.get(1).type());
        assertEquals(List.of("unknown.run:3", "a.B.<init>:-1", "a.B.unknown:7"), captured.get(1).frames());
        assertFalse(captured.toString().contains("secret") || captured.toString().contains("hunter2"));
    }
}
