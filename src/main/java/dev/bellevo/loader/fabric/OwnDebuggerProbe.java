/*
 * Calls kernel32's IsDebuggerPresent through JNA and returns its answer. The native binding is
 * made once, when Kernel is first used, and any failure to load or call it yields false.
 */
package dev.bellevo.loader.fabric;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

/** Asks Windows whether a debugger is attached to this process. */
final class OwnDebuggerProbe {
    private OwnDebuggerProbe() {
    }

    public interface Kernel extends StdCallLibrary {
        Kernel INSTANCE = Native.load("kernel32", Kernel.class, W32APIOptions.DEFAULT_OPTIONS);

        boolean IsDebuggerPresent();
    }

    static boolean present() {
        try {
            return Kernel.INSTANCE.IsDebuggerPresent();
        } catch (LinkageError | RuntimeException ignored) {
            return false; // native access unavailable: report no debugger
        }
    }
}
