/*
 * Stores groups with their member lists; each group row points at its own recipient, and member
 * rows link it to users. Reading a group builds the full record: the recipient is looked up, the
 * distribution id is parsed back into a UUID, and members are fetched by a nested query. Lookup by
 * group identifier relies on the identifier column that createGroup fills after the insert,
 * derived from the master key.
 */
package io.pelvilin.clientdata.group;

import io.pelvilin.clientdata.AbstractData;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Optional;
import java.util.UUID;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;

public class GroupData extends AbstractData {
    /**
     * Column order must match the indexes read in row; group_identifier is only filtered on, never
     * read back.
     */
    private static final String SELECT = "SELECT id, recipient_id, master_key, distribution_id, title, revision, disappearing_timer FROM groups WHERE ";

    public GroupData(SqliteStorageBean storage) {
        super(storage);
    }

    private GroupRecord row(ResultSet rs) throws SQLException {
        GroupKey key = new GroupKey(rs.getLong(1));
        // The recipient and the member list each cost another query, run while the outer result
        // set is still open.
        return new GroupRecord(key, storage.getRecipientData().findByKey(new RecipientKey(rs.getLong(2))), rs.getBytes(3),
                UUID.fromString(rs.getString(4)), rs.getString(5), rs.getInt(6), rs.getInt(7),
                query("SELECT user_id FROM group_member WHERE group_id = ?", member -> new UserKey(member.getLong(1)), key.id()));
    }

    public GroupRecord getGroupByRecipientKey(RecipientKey key) {
        return queryOne(SELECT + "recipient_id = ?", this::row, key.id());
    }

    public Optional<GroupRecord> getGroupByGroupIdentifier(GroupIdentifier groupIdentifier) {
        return Optional.ofNullable(queryOne(SELECT + "group_identifier = ?", this::row, groupIdentifier.serialize()));
    }

    /** Creates the group with a new recipient and a random distribution id. */
    public GroupRecord createGroup(byte[] masterKey, int revision, String title) {
        // The recipient comes first because the group row refers to it; creating it also creates
        // the group's channel.
        RecipientKey recipientKey = storage.getRecipientData().createRecipient(true);
        long id = insert("INSERT INTO groups (recipient_id, master_key, distribution_id, title, revision) VALUES (?, ?, ?, ?, ?)",
                recipientKey.id(), masterKey, UUID.randomUUID().toString(), title, revision);
        // Reading the row back gives a record whose master key yields the identifier to store
        // next; the record returned predates that update, which does not matter because it derives
        // the identifier rather than holding it.
        GroupRecord group = getGroupByRecipientKey(recipientKey);
        update("UPDATE groups SET group_identifier = ? WHERE id = ?", group.getGroupIdentifier().serialize(), id);
        return group;
    }

    public void addMember(GroupKey group, UserKey user) {
        // Returns nothing, so callers can't tell whether the row was added or ignored.
        update("INSERT OR IGNORE INTO group_member (group_id, user_id) VALUES (?, ?)", group.id(), user.id());
    }
}
