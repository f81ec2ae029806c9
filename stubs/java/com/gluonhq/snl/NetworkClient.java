// Stand-in for the network layer library: a client that talks in memory to the stand-in server of its host.
package com.gluonhq.snl;

import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.net.NetworkConfiguration;
import java.io.IOException;
import java.net.http.HttpRequest;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import standin.SignalServer;

public class NetworkClient {
    public enum WsStatus { CONNECTED, HALT }

    private final SignalServer server;
    private final Optional<CredentialsProvider> credentials;
    private volatile WsStatus wsStatus = WsStatus.CONNECTED;
    private boolean queueEmptySignalled;

    private NetworkClient(SignalServer server, Optional<CredentialsProvider> credentials) {
        this.server = server;
        this.credentials = credentials;
    }

    public static NetworkClient createNetworkClient(NetworkMonitor monitor, NetworkConfiguration configuration,
            NetworkConfiguration.Purpose purpose, Optional<CredentialsProvider> credentials) {
        return new NetworkClient(SignalServer.forHost(configuration.getServerHost()), credentials);
    }

    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        if (wsStatus == WsStatus.HALT) {
            throw new IOException("Network client halted");
        }
        String caller = credentials.map(CredentialsProvider::getAci).map(ServiceId::toServiceIdString).orElse(null);
        return server.handle(request.method(), request.uri(), payload, caller);
    }

    public SignalServiceEnvelope read(long timeout, TimeUnit unit) throws IOException {
        long end = System.nanoTime() + unit.toNanos(timeout);
        try {
            do {
                if (wsStatus == WsStatus.HALT) {
                    throw new IOException("Network client halted");
                }
                BlockingQueue<SignalServiceProtos.Envelope> queue = credentials.map(CredentialsProvider::getAci)
                        .map(aci -> server.queue(aci.toServiceIdString(), credentials.get().getDeviceId())).orElse(null);
                SignalServiceProtos.Envelope envelope = queue == null ? null : queue.poll();
                if (envelope != null) {
                    return new SignalServiceEnvelope(envelope);
                }
                if (!queueEmptySignalled) {
                    queueEmptySignalled = true;
                    return null;
                }
                Thread.sleep(50);
            } while (System.nanoTime() < end);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        return null;
    }

    public void halt() {
        wsStatus = WsStatus.HALT;
    }

    public WsStatus getWsStatus() {
        return wsStatus;
    }
}
