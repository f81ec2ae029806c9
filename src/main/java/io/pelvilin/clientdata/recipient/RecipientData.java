/*
 * Creates and reads recipient rows, the shared target for users and groups, and pairs each new
 * recipient with a channel row for its conversation.
 */
package io.pelvilin.clientdata.recipient;

import io.pelvilin.clientdata.AbstractData;
import io.pelvilin.clientdata.SqliteStorageBean;

public class RecipientData extends AbstractData {

    public RecipientData(SqliteStorageBean storage) {
        super(storage);
    }

    /**
     * Returns null when no row has this id.
     */
    public RecipientRecord findByKey(RecipientKey key) {
        return queryOne("SELECT id, is_group, expire_messages, expire_timer_version, blocked FROM recipient WHERE id = ?",
                rs -> new RecipientRecord(new RecipientKey(rs.getLong(1)), rs.getBoolean(2), rs.getInt(3), rs.getInt(4), rs.getBoolean(5)), key.id());
    }

    /** Creates a recipient and the channel of its conversation. */
    public RecipientKey createRecipient(boolean group) {
        // The generated recipient id is needed first, because the channel row refers to it.
        RecipientKey key = new RecipientKey(insert("INSERT INTO recipient (is_group) VALUES (?)", group));
        insert("INSERT INTO channel (recipient_id) VALUES (?)", key.id());
        return key;
    }

    public void setBlocked(RecipientKey key, boolean blocked) {
        update("UPDATE recipient SET blocked = ? WHERE id = ?", blocked, key.id());
    }
}
