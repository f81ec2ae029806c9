/*
 * A user row as read back; getServiceId wraps the ACI and is empty only when the ACI is null.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.recipient.RecipientKey;
import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;

public record UserDbRecord(UserKey key, RecipientKey recipientKey, ServiceId.Aci aci, byte[] profileKey, int sealedSenderMode) {

    public Optional<ServiceId> getServiceId() {
        return Optional.ofNullable(aci);
    }
}
