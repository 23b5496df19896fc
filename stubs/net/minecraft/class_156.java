// Stand-in for Minecraft's class_156 (utilities): members the mod calls; clocks and the worker pool are real.
package net.minecraft;

import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;

public class class_156 {
    public static long method_648() {
        return System.nanoTime();
    }

    public static long method_658() {
        return System.nanoTime() / 1000000L;
    }

    public static ExecutorService method_27958() {
        return ForkJoinPool.commonPool();
    }

    public static class_158 method_668() {
        return new class_158();
    }

    /** The host system: opening links and folders does nothing here. */
    public static class class_158 {
        public void method_670(String uri) {
        }

        public void method_60932(Path path) {
        }
    }
}
