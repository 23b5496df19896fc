/*
 * Runs suppliers on a fixed pool of three worker threads with a bounded queue of 32, handing each
 * caller a CompletableFuture that stays in a shared pending set until its task finishes. submit
 * and close coordinate through the volatile shuttingDown flag. Once close sets it, new and queued
 * tasks are cancelled, and a MeshModel result that can no longer be delivered has its CPU data
 * released.
 */
package dev.bellevo.features.mount;

import dev.bellevo.loader.fabric.visual.VisualManager;

import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Small shared worker pool; results that arrive after shutdown release their CPU data. */
final class AsyncTaskRunner {
    private static final String workerName = decodeName("");
    /**
     * Core and maximum size are both three and the queue holds 32 tasks, so a 36th concurrent task
     * makes execute throw RejectedExecutionException, which submit turns into a failed future;
     * threads come from VisualManager.visualWorker with workerName.
     */
    private static final ExecutorService executor = new ThreadPoolExecutor(3, 3, 0L, TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(32), runnable -> VisualManager.visualWorker(runnable, workerName));
    /**
     * A concurrent set, because workers remove their futures while close may be iterating it.
     */
    private static final Set<CompletableFuture<?>> pendingFutures = ConcurrentHashMap.newKeySet();
    private static volatile boolean shuttingDown;

    static <T> CompletableFuture<T> submit(Supplier<T> task) {
        var future = new CompletableFuture<T>();
        if (shuttingDown) {
            future.cancel(false);
            return future;
        }
        // Registered before execute so that close can reach a task that is queued but not yet
        // started.
        pendingFutures.add(future);
        try {
            executor.execute(() -> {
                try {
                    if (shuttingDown) {
                        future.cancel(false);
                        return;
                    }
                    T result = task.get();
                    // The flag is read once after the task runs; if close ran meanwhile, the
                    // result is not delivered, and if complete returns false because close already
                    // cancelled the future, the mesh is released below instead.
                    boolean cancelled = shuttingDown;
                    if (!cancelled && future.complete(result)) return;
                    if (result instanceof MeshModel mesh) mesh.releaseCpu();
                } catch (Throwable error) {
                    // Also catches failures from task.get; on a future that close already
                    // cancelled this has no effect.
                    future.completeExceptionally(error);
                } finally {
                    pendingFutures.remove(future);
                }
            });
        } catch (RejectedExecutionException error) {
            // A full queue or an executor that was already shut down ends here, so the caller sees
            // a failed future instead of one that never completes.
            pendingFutures.remove(future);
            future.completeExceptionally(error);
        }
        return future;
    }

    static void close() {
        // Set before the executor stops, so any worker still running cancels or releases rather
        // than completing a future nobody will read.
        shuttingDown = true;
        executor.shutdownNow();
        for (CompletableFuture<?> future : pendingFutures) {
            // A future can already be complete but still sit in the set, because its worker
            // removes it only in finally; its mesh is released here, and cancel then does nothing
            // to a done future.
            if (future.isDone() && !future.isCompletedExceptionally() && !future.isCancelled()
                    && future.getNow(null) instanceof MeshModel mesh) mesh.releaseCpu();
            future.cancel(false);
        }
        pendingFutures.clear();
    }

    /** XORs each character with a repeating seven-value key. */
    private static String decodeName(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key = switch (i % 7) {
                case 0 -> 97;
                case 1 -> 102;
                case 2 -> 68;
                case 3 -> 8;
                case 4 -> 121;
                case 5 -> 125;
                default -> 14;
            };
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}
