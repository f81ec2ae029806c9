/*
 * Looks up stored users by ACI, user key or recipient key, and toRecord completes each hit with
 * its recipient fetched by key. A missing user stays null through toRecord, so the ACI lookup
 * returns an empty Optional while the two key lookups return null.
 */
package io.pelvilin.equation.user;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import java.util.Optional;
import org.signal.libsignal.protocol.ServiceId;

public class UserService {
    private final SqliteStorageBean storage;

    public UserService(SqliteStorageBean storage) {
        this.storage = storage;
    }

    private UserRecord toRecord(UserDbRecord user) {
        return user == null ? null : new UserRecord(user.key(), storage.getRecipientData().findByKey(user.recipientKey()),
                user.aci(), user.profileKey(), user.sealedSenderMode());
    }

    public Optional<UserRecord> getUserByAci(ServiceId.Aci aci) {
        return Optional.ofNullable(toRecord(storage.getUserData().getUserForServiceId(aci)));
    }

    public UserRecord getUserByUserKey(UserKey key) {
        return toRecord(storage.getUserData().findByKey(key));
    }

    public UserRecord getUserByRecipientKey(RecipientKey key) {
        return toRecord(storage.getUserData().findByRecipientKey(key));
    }
}
