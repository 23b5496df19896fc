package dev.bellevo.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.class_1041;
import net.minecraft.class_310;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;

import server.BellevoServer;

/**
 * Base of the server tests: the stand-in server on https://127.0.0.1:1 (also the name service, which
 * reads {@link #names}), trusted through the JVM's trust store, and the game client whose queued tasks the tests run.
 */
public abstract class ServerTest {
    protected static BellevoServer server;
    protected static class_310 client;
    protected static Path names;

    public record Answer<A>(A value, String problem) {}

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Path keystore = dir.resolve("server.p12");
        System.setProperty("bellevo.gameDir", dir.toString());
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", BellevoServer.PASSWORD);
        names = dir.resolve("names.txt");
        server = BellevoServer.start(keystore, names);
        client = new class_310(new class_1041(0, 854, 480));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Runs the client's queued tasks until the condition holds. */
    protected static void until(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "no answer in time");
            client.runTasks();
            Thread.sleep(10);
        }
    }

    /** The answer a call hands its callback, once the client has run it. */
    protected static <A> Answer<A> await(Consumer<BiConsumer<A, String>> call) throws InterruptedException {
        AtomicReference<Answer<A>> answer = new AtomicReference<>();
        call.accept((value, problem) -> answer.set(new Answer<>(value, problem)));
        until(() -> answer.get() != null);
        return answer.get();
    }
}
