/*
 * Stores canvases, each tied to a channel and an author, with their body ranges packed into one
 * text column by BodyRange. Creating inserts a row. Updating applies only when the incoming
 * version is higher than the stored one, so a replayed or older edit leaves the row as it is.
 */
package io.pelvilin.clientdata.canvas;

import io.pelvilin.clientdata.AbstractData;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.recipient.RecipientKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

public class CanvasData extends AbstractData {
    /**
     * Column order here must match the indexes read in row.
     */
    private static final String SELECT = "SELECT id, channel_id, identifier, author_id, body, body_ranges, version FROM canvas WHERE ";

    public CanvasData(SqliteStorageBean storage) {
        super(storage);
    }

    private static CanvasDbRecord row(ResultSet rs) throws SQLException {
        return new CanvasDbRecord(new CanvasKey(rs.getLong(1)), new ChannelKey(rs.getLong(2)), rs.getString(3),
                new RecipientKey(rs.getLong(4)), rs.getString(5), BodyRange.deserialize(rs.getString(6)), rs.getInt(7));
    }

    public List<CanvasDbRecord> getByChannel(ChannelKey channel) {
        // Canvases come back in ascending id order.
        return query(SELECT + "channel_id = ? ORDER BY id", CanvasData::row, channel.id());
    }

    public CanvasKey createCanvas(CreateCanvasRequest request) {
        return new CanvasKey(insert("INSERT INTO canvas (channel_id, identifier, author_id, body, body_ranges, version) VALUES (?, ?, ?, ?, ?, ?)",
                request.channelKey().id(), request.identifier(), request.author().id(), request.content(),
                BodyRange.serialize(request.bodyRanges()), request.version()));
    }

    /** Returns the key when the incoming version is newer than the stored one and was stored, else null. */
    public CanvasKey updateCanvas(UpdateCanvasRequest request) {
        int updated = update("UPDATE canvas SET author_id = ?, body = ?, body_ranges = ?, version = ? WHERE id = ? AND version < ?",
                request.author().id(), request.content(), BodyRange.serialize(request.bodyRanges()), request.version(),
                request.key().id(), request.version());
        // Example: with stored version 3, request version 4 changes one row and returns the key;
        // request version 3, or an unknown key, changes none and returns null.
        return updated > 0 ? request.key() : null;
    }

    public CanvasDbRecord findByKey(CanvasKey key) {
        return queryOne(SELECT + "id = ?", CanvasData::row, key.id());
    }
}
