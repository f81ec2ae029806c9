/*
 * Stores and reads messages, each with a sender user, a receiver recipient, its send date, body
 * and packed body ranges, plus an optional receipt status and quote link. insertMessage either
 * inserts a new row or, for an edit, rewrites the body of an earlier one and hands back that
 * earlier key.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.AbstractData;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;

public class MessageData extends AbstractData {
    /**
     * Column order must match the indexes read in row.
     */
    private static final String SELECT = "SELECT id, sender_id, receiver_id, date_sent, body, body_ranges, receipt_type FROM message WHERE ";

    public MessageData(SqliteStorageBean storage) {
        super(storage);
    }

    private static MessageDbRecord row(ResultSet rs) throws SQLException {
        // The receipt type is stored as the enum name; a null column stays null rather than going
        // through valueOf.
        String receipt = rs.getString(7);
        return new MessageDbRecord(new MessageKey(rs.getLong(1)), new UserKey(rs.getLong(2)), new RecipientKey(rs.getLong(3)),
                rs.getLong(4), rs.getString(5), BodyRange.deserialize(rs.getString(6)), receipt == null ? null : ReceiptType.valueOf(receipt));
    }

    /** Stores a new message; with an original message key set, rewrites that message's body and ranges instead. */
    public MessageKey insertMessage(InsertMessageRequest request) {
        if (request.originalMessageKey != null) {
            update("UPDATE message SET body = ?, body_ranges = ? WHERE id = ?", request.content,
                    BodyRange.serialize(request.bodyRanges), request.originalMessageKey.id());
            // No new row is made, so the caller gets the original key back; sender, receiver,
            // timestamp and expiry in the request are not used on this path.
            return request.originalMessageKey;
        }
        return new MessageKey(insert("INSERT INTO message (sender_id, receiver_id, date_sent, body, body_ranges, expiration, expire_timestamp)"
                + " VALUES (?, ?, ?, ?, ?, ?, ?)", request.senderKey.id(), request.receiverKey.id(), request.timestamp, request.content,
                BodyRange.serialize(request.bodyRanges), request.expiration, request.expireTimestamp));
    }

    public MessageDbRecord findByKey(MessageKey key) {
        return queryOne(SELECT + "id = ?", MessageData::row, key.id());
    }

    public MessageDbRecord findBySenderAndDateSent(UserKey sender, long dateSent) {
        // If several rows share sender and date, the first row returned is the one used.
        return queryOne(SELECT + "sender_id = ? AND date_sent = ?", MessageData::row, sender.id(), dateSent);
    }

    public void updateReceiptStatus(MessageKey key, ReceiptType type, long timestamp) {
        // Stores the name, for example "READ", which row turns back into the enum.
        update("UPDATE message SET receipt_type = ?, receipt_timestamp = ? WHERE id = ?", type.name(), timestamp, key.id());
    }

    public void setQuote(MessageKey key, MessageKey quoted) {
        update("UPDATE message SET quote_id = ? WHERE id = ?", quoted.id(), key.id());
    }
}
