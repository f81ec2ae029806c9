// Stand-in for the messaging service library: the outcome of sending to one address.
package org.whispersystems.signalservice.api.messages;

import org.whispersystems.signalservice.api.push.SignalServiceAddress;

public class SendMessageResult {
    public static class IdentityFailure {
    }

    private enum Outcome { SUCCESS, NETWORK_FAILURE, UNREGISTERED }

    private final SignalServiceAddress address;
    private final Outcome outcome;

    private SendMessageResult(SignalServiceAddress address, Outcome outcome) {
        this.address = address;
        this.outcome = outcome;
    }

    public static SendMessageResult success(SignalServiceAddress address) {
        return new SendMessageResult(address, Outcome.SUCCESS);
    }

    public static SendMessageResult networkFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, Outcome.NETWORK_FAILURE);
    }

    public static SendMessageResult unregisteredFailure(SignalServiceAddress address) {
        return new SendMessageResult(address, Outcome.UNREGISTERED);
    }

    public boolean isSuccess() {
        return outcome == Outcome.SUCCESS;
    }

    public boolean isNetworkFailure() {
        return outcome == Outcome.NETWORK_FAILURE;
    }

    public boolean isUnregisteredFailure() {
        return outcome == Outcome.UNREGISTERED;
    }

    public SignalServiceAddress getAddress() {
        return address;
    }

    /**
     * Null in this stub, while the real class returns the identity failure of a send that met a
     * changed identity key.
     */
    public IdentityFailure getIdentityFailure() {
        return null;
    }
}
