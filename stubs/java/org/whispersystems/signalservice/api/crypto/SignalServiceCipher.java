// Stand-in for the messaging service library: a plain stand-in for the end-to-end cipher, which is not rebuilt: content travels as its own bytes.
package org.whispersystems.signalservice.api.crypto;

import com.google.protobuf.InvalidProtocolBufferException;
import java.util.UUID;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServiceCipher {

    public byte[] encrypt(SignalServiceProtos.Content content) {
        return content.toByteArray();
    }

    public SignalServiceCipherResult decrypt(SignalServiceEnvelope envelope) throws InvalidMessageException {
        SignalServiceProtos.Envelope env = envelope.getEnvelope();
        try {
            SignalServiceProtos.Content content = SignalServiceProtos.Content.parseFrom(env.getContent());
            ServiceId source = new ServiceId.Aci(UUID.fromString(env.getSourceServiceId()));
            // Unlike the real cipher, nothing is unsealed or decrypted here: the content is parsed
            // as it came, and the sender's phone number is left null.
            return new SignalServiceCipherResult(content, new EnvelopeMetadata(source, null, env.getSourceDevice()));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            throw new InvalidMessageException(e);
        }
    }
}
