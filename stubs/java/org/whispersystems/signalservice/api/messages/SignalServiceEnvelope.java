// Stand-in for the messaging service library: an envelope as it comes from the server.
package org.whispersystems.signalservice.api.messages;

import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServiceEnvelope {
    private final SignalServiceProtos.Envelope envelope;

    public SignalServiceEnvelope(SignalServiceProtos.Envelope envelope) {
        this.envelope = envelope;
    }

    public SignalServiceProtos.Envelope.Type getType() {
        return envelope.getType();
    }

    public String getSourceIdentifier() {
        return envelope.getSourceServiceId();
    }

    public String getSourceUuid() {
        return envelope.getSourceServiceId();
    }

    public boolean isReceipt() {
        return envelope.getType() == SignalServiceProtos.Envelope.Type.SERVER_DELIVERY_RECEIPT;
    }

    public SignalServiceProtos.Envelope getEnvelope() {
        return envelope;
    }
}
