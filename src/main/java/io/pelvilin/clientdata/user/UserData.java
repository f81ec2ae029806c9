/*
 * Stores users, each with its own recipient row, keyed by ACI stored as UUID text; lookups go by
 * row id, ACI, recipient or the self flag.
 */
package io.pelvilin.clientdata.user;

import io.pelvilin.clientdata.AbstractData;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;

public class UserData extends AbstractData {
    /**
     * Column order must match the indexes read in row; the self column is filtered on but not read
     * back.
     */
    private static final String SELECT = "SELECT id, recipient_id, aci, profile_key, sealed_sender_mode FROM user WHERE ";

    public UserData(SqliteStorageBean storage) {
        super(storage);
    }

    private static UserDbRecord row(ResultSet rs) throws SQLException {
        return new UserDbRecord(new UserKey(rs.getLong(1)), new RecipientKey(rs.getLong(2)),
                new ServiceId.Aci(UUID.fromString(rs.getString(3))), rs.getBytes(4), rs.getInt(5));
    }

    public UserDbRecord findByKey(UserKey key) {
        return queryOne(SELECT + "id = ?", UserData::row, key.id());
    }

    public UserDbRecord getUserForServiceId(ServiceId serviceId) {
        // The raw UUID string matches the form createUser writes, so the lookup compares by UUID
        // alone.
        return queryOne(SELECT + "aci = ?", UserData::row, serviceId.getRawUUID().toString());
    }

    public UserDbRecord findByRecipientKey(RecipientKey key) {
        return queryOne(SELECT + "recipient_id = ?", UserData::row, key.id());
    }

    /** The user created as ourselves. */
    public UserDbRecord getSelf() {
        // No parameters are bound; if several rows are flagged self, the first returned wins.
        return queryOne(SELECT + "self = 1", UserData::row);
    }

    /** Creates the user and its recipient. */
    public UserDbRecord createUser(ServiceId.Aci aci, byte[] profileKey, boolean self) {
        // Creating the recipient first also creates its channel, and gives the id the user row
        // refers to.
        RecipientKey recipientKey = storage.getRecipientData().createRecipient(false);
        // Reading the row back returns the stored values, including a sealed sender mode that this
        // insert does not set.
        return findByKey(new UserKey(insert("INSERT INTO user (recipient_id, aci, profile_key, self) VALUES (?, ?, ?, ?)",
                recipientKey.id(), aci.getRawUUID().toString(), profileKey, self)));
    }
}
