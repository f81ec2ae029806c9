/*
 * Pairs a stored user with its recipient row; getServiceId gives an empty Optional when the user
 * has no ACI.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;

public record UserRecord(UserKey key, RecipientRecord recipient, ServiceId.Aci aci, byte[] profileKey, int sealedSenderMode) {

    public Optional<ServiceId> getServiceId() {
        return Optional.ofNullable(aci);
    }
}
