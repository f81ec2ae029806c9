/*
 * Reads and updates the channel row each recipient is given, resolving the channel's recipient
 * record inside the row mapping.
 */
package io.pelvilin.clientdata.channel;

import io.pelvilin.clientdata.AbstractData;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;

public class ChannelData extends AbstractData {

    public ChannelData(SqliteStorageBean storage) {
        super(storage);
    }

    public ChannelRecord findByKey(ChannelKey key) {
        return queryOne("SELECT recipient_id, last_read FROM channel WHERE id = ?", rs -> new ChannelRecord(key,
                storage.getRecipientData().findByKey(new RecipientKey(rs.getLong(1))), rs.getLong(2)), key.id());
    }

    public ChannelKey findByRecipientKey(RecipientKey key) {
        return queryOne("SELECT id FROM channel WHERE recipient_id = ?", rs -> new ChannelKey(rs.getLong(1)), key.id());
    }

    /**
     * Changes nothing if no channel has this id.
     */
    public void updateLastRead(ChannelKey key, long lastRead) {
        update("UPDATE channel SET last_read = ? WHERE id = ?", lastRead, key.id());
    }
}
