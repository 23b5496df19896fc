/*
 * A linked account on the account server: JSON calls against its origin with the account's token,
 * a worker thread for them, and the description of this machine. The offline build creates none:
 * MenuState.account stays null.
 */
package dev.bellevo.loader.auth;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServerAccount implements AutoCloseable {
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final URI origin;
    private final String token;
    private final DeviceIdentity device;
    private final HttpClient http = HttpClient.newHttpClient();

    public ServerAccount(URI origin, String token, DeviceIdentity device) {
        this.origin = origin;
        this.token = token;
        this.device = device;
    }

    /** A null body sends none. Any answer but 2xx is an IOException. */
    public JsonObject call(String method, String path, JsonObject body) throws IOException, InterruptedException {
        HttpResponse<String> response = http.send(HttpRequest.newBuilder(origin.resolve(path))
                .header("Authorization", "Bearer " + token).header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body.toString()))
                .build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() / 100 != 2) throw new IOException("Account server answered " + response.statusCode());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    public JsonObject machine() {
        JsonObject object = new JsonObject();
        object.addProperty("hwid", device.publicKey());
        object.addProperty("name", System.getProperty("user.name"));
        object.addProperty("os", System.getProperty("os.name"));
        object.addProperty("arch", System.getProperty("os.arch"));
        return object;
    }

    public String token() {
        return token;
    }

    @Override public void close() {
        worker.shutdownNow();
        device.close();
    }
}
