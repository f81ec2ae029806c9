/*
 * Holds the service host (with a default), a QUIC flag and a trust store. It also decodes the
 * zkgroup server public parameters from the bridge's Base64 constant.
 */
package io.pelvilin.equation.net;

import io.pelvilin.equation.signal.SignalBridge;
import java.util.Base64;
import org.whispersystems.signalservice.api.push.TrustStore;

/** Where and how the service is reached. */
public class NetworkConfiguration {

    /**
     * The single purpose passed when NetworkAPI creates its client.
     */
    public enum Purpose { SERVICE }

    private final TrustStore trustStore;
    private String serverHost = "https://chat.signal.org";
    private boolean useQuic;

    public NetworkConfiguration(TrustStore trustStore) {
        this.trustStore = trustStore;
    }

    public String getServerHost() {
        return serverHost;
    }

    public void setServerHost(String serverHost) {
        this.serverHost = serverHost;
    }

    public boolean isUseQuic() {
        return useQuic;
    }

    public void setUseQuic(boolean useQuic) {
        this.useQuic = useQuic;
    }

    public byte[] getZkGroupServerPublicParams() {
        // Decoded anew on each call, so every caller gets its own array; malformed Base64 makes
        // the decoder throw IllegalArgumentException.
        return Base64.getDecoder().decode(SignalBridge.ZKGROUP_SERVER_PUBLIC_PARAMS);
    }
}
