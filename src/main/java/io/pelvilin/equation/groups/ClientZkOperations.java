/*
 * Holds the server's zkgroup public parameters, built from the configuration's decoded bytes by
 * the create factory, which is the only way to get an instance.
 */
package io.pelvilin.equation.groups;

import io.pelvilin.equation.net.NetworkConfiguration;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.ServerPublicParams;

/** The zero-knowledge group operations against the server's public parameters. */
public class ClientZkOperations {
    private final ServerPublicParams serverPublicParams;

    private ClientZkOperations(ServerPublicParams serverPublicParams) {
        this.serverPublicParams = serverPublicParams;
    }

    public static ClientZkOperations create(NetworkConfiguration configuration) {
        try {
            // Bytes the zkgroup library rejects surface as an unchecked IllegalArgumentException,
            // so a bad configuration fails at creation.
            return new ClientZkOperations(new ServerPublicParams(configuration.getZkGroupServerPublicParams()));
        } catch (InvalidInputException e) {
            throw new IllegalArgumentException("Bad server public params", e);
        }
    }
}
