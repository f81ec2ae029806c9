/*
 * A group row with its recipient and member keys loaded and the master key kept as raw bytes; the
 * zkgroup master key and the public group identifier are rebuilt from those bytes on each call.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;
import java.util.UUID;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;

public record GroupRecord(GroupKey key, RecipientRecord recipient, byte[] masterKeyBytes, UUID distributionId, String title,
        int revision, int disappearingTimer, List<UserKey> members) {

    public GroupMasterKey getMasterKey() {
        try {
            return new GroupMasterKey(masterKeyBytes);
        } catch (InvalidInputException e) {
            // The library's checked error for bytes it rejects is rethrown unchecked, so a bad
            // stored key fails when used.
            throw new IllegalStateException(e);
        }
    }

    public GroupIdentifier getGroupIdentifier() {
        return GroupSecretParams.deriveFromMasterKey(getMasterKey()).getPublicParams().getGroupIdentifier();
    }
}
