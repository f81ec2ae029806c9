/*
 * Sends HTTP requests to the configured service host through a network client created for the
 * service purpose, turning any non-2xx status into an IOException. On top of that it unlinks
 * devices, fetches the transfer archive URL and downloads profile avatars.
 */
package io.pelvilin.equation.net;

import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import io.pelvilin.equation.NetworkMonitor;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.function.Consumer;
import org.whispersystems.signalservice.api.util.CredentialsProvider;

/** Requests to the service outside the message pipes; an answer other than 2xx is an IOException. */
public class NetworkAPI {
    private final NetworkConfiguration configuration;
    private final NetworkClient client;

    public NetworkAPI(Optional<CredentialsProvider> credentials, NetworkConfiguration configuration, NetworkMonitor networkMonitor) {
        this.configuration = configuration;
        this.client = NetworkClient.createNetworkClient(networkMonitor, configuration, NetworkConfiguration.Purpose.SERVICE, credentials);
    }

    public String getServerAddress() {
        // Read on every request, so a host changed in the configuration takes effect for the next
        // request.
        return configuration.getServerHost();
    }

    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        Response response = client.sendRequest(request, payload);
        // Integer division keeps the hundreds digit: 204 / 100 is 2 and passes, while 404 / 100 is
        // 4 and throws with the method, path and status.
        if (response.statusCode() / 100 != 2) {
            throw new IOException(request.method() + " " + request.uri().getPath() + " answered " + response.statusCode());
        }
        return response;
    }

    private Response request(String method, String path) throws IOException {
        // Builds the URL by appending the path to the host and sends no body, with a null payload.
        return sendRequest(HttpRequest.newBuilder(URI.create(getServerAddress() + path)).method(method, HttpRequest.BodyPublishers.noBody()).build(), null);
    }

    public void unlink(int deviceId) throws IOException {
        request("DELETE", "/v1/devices/" + deviceId);
    }

    /** Asks for the transfer archive that our old device uploaded, and returns its URL. */
    public String requestTransfer(Consumer<String> updates) throws IOException {
        updates.accept("Requesting transfer archive");
        // The whole response body, decoded as UTF-8, is taken as the archive URL.
        String url = new String(request("GET", "/v1/devices/transfer_archive").body(), StandardCharsets.UTF_8);
        updates.accept("Transfer archive at " + url);
        return url;
    }

    public void retrieveProfileAvatar(String path, File destination) throws IOException {
        // Files.write with no options creates the file or truncates an existing one, then writes
        // the full body held in memory.
        Files.write(destination.toPath(), request("GET", "/attachments/" + path).body());
    }
}
