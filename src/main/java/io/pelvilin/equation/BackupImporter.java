/*
 * Reads a decrypted backup stream of length-delimited protobuf messages and writes its account,
 * recipients, chats and chat items into the storage bean. Frames must arrive in dependency order:
 * the account before the self recipient, recipients before the chats that name them, and chats and
 * authors before their chat items, because each step looks up ids kept in maps filled by earlier
 * frames. Existing users are matched by ACI and reused, and each imported message can also be
 * passed to a messaging client. Progress and a final count go to the updates callback.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.signal.SignalBridge;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.whispersystems.signalservice.internal.BackupProtos;

/** Imports a decrypted backup: a BackupInfo, then frames of account, recipients, chats and chat items. */
public class BackupImporter {
    private final SqliteStorageBean storage;
    /**
     * Passed to SignalBridge together with the ACI to open the backup stream.
     */
    private final byte[] ephemeral;
    private final ServiceId.Aci aci;
    /**
     * Optional; when set, each imported message is also handed to it, converted through equation,
     * which must then be set too.
     */
    private MessagingClient client;
    private EquationManager equation;
    /**
     * Defaults to a no-op, so progress messages need no listener.
     */
    private Consumer<String> updates = update -> { };

    public BackupImporter(SqliteStorageBean storage, byte[] ephemeral, ServiceId.Aci aci) {
        this.storage = storage;
        this.ephemeral = ephemeral;
        this.aci = aci;
    }

    public void setMessageClient(MessagingClient client) {
        this.client = client;
    }

    public void setEquation(EquationManager equation) {
        this.equation = equation;
    }

    public void setUpdates(Consumer<String> updates) {
        this.updates = updates;
    }

    public void importBackup(Path backup) throws IOException {
        // Backup recipient id to user key, filled for the self and contact recipients only.
        Map<Long, UserKey> users = new HashMap<>();
        // Backup recipient id to recipient key, for self, contacts and groups alike.
        Map<Long, RecipientKey> recipients = new HashMap<>();
        // Backup chat id to the recipient key of its conversation.
        Map<Long, RecipientKey> chats = new HashMap<>();
        // Set by the ACCOUNT frame and null until one is read.
        byte[] profileKey = null;
        int messages = 0;
        try (InputStream in = SignalBridge.getBackupInputStream(backup, ephemeral, aci)) {
            BackupProtos.BackupInfo info = BackupProtos.BackupInfo.parseDelimitedFrom(in);
            updates.accept("Importing backup version " + info.getVersion() + " made at " + info.getBackupTimeMs());
            // parseDelimitedFrom returns null at end of stream, which ends the loop.
            for (BackupProtos.Frame frame; (frame = BackupProtos.Frame.parseDelimitedFrom(in)) != null; ) {
                switch (frame.getItemCase()) {
                    case ACCOUNT -> profileKey = frame.getAccount().getProfileKey().toByteArray();
                    case RECIPIENT -> {
                        BackupProtos.Recipient recipient = frame.getRecipient();
                        switch (recipient.getDestinationCase()) {
                            case SELF -> {
                                // Uses the profile key from an earlier ACCOUNT frame; if the self
                                // user already exists, it is reused unchanged.
                                UserDbRecord self = user(aci, profileKey, true);
                                users.put(recipient.getId(), self.key());
                                recipients.put(recipient.getId(), self.recipientKey());
                            }
                            case CONTACT -> {
                                BackupProtos.Contact contact = recipient.getContact();
                                UserDbRecord user = user(aci(contact.getAci().toByteArray()),
                                        contact.getProfileKey().isEmpty() ? null : contact.getProfileKey().toByteArray(), false);
                                users.put(recipient.getId(), user.key());
                                recipients.put(recipient.getId(), user.recipientKey());
                            }
                            case GROUP -> {
                                BackupProtos.Group group = recipient.getGroup();
                                // The group is created at revision 0 with a new recipient and
                                // channel; members not yet stored become users without profile
                                // keys.
                                GroupRecord record = storage.getGroupData().createGroup(group.getMasterKey().toByteArray(), 0, group.getTitle());
                                group.getMemberAcisList().forEach(member -> storage.getGroupData().addMember(record.key(),
                                        user(aci(member.toByteArray()), null, false).key()));
                                recipients.put(recipient.getId(), record.recipient().key());
                            }
                            default -> updates.accept("Skipping recipient " + recipient.getId());
                        }
                    }
                    // A chat whose recipient id was not imported maps to null.
                    case CHAT -> chats.put(frame.getChat().getId(), recipients.get(frame.getChat().getRecipientId()));
                    case CHATITEM -> {
                        BackupProtos.ChatItem item = frame.getChatItem();
                        InsertMessageRequest request = new InsertMessageRequest();
                        request.setContent(item.getText());
                        request.setSenderKey(users.get(item.getAuthorId()));
                        // Only text, author, chat and date are carried over, so body ranges stay
                        // null and expiry values zero.
                        request.setReceiverKey(chats.get(item.getChatId()));
                        request.setTimestamp(item.getDateSent());
                        MessageKey key = storage.getMessageData().insertMessage(request);
                        messages++;
                        if (client != null) {
                            // Reads the row back so the client is given the stored form of the
                            // message.
                            client.gotMessageRecord(equation.getMessageRecordFromDb(storage.getMessageData().findByKey(key)));
                        }
                    }
                    // Any other frame kind is reported and skipped.
                    default -> updates.accept("Skipping empty frame");
                }
            }
        } catch (GeneralSecurityException | InvalidInputException e) {
            // Checked crypto and zkgroup errors are rethrown as IOException, the one exception
            // this method declares.
            throw new IOException("Can't open backup", e);
        }
        // The user count is the mapped self and contact recipients; group members created along
        // the way aren't counted.
        updates.accept("Imported " + users.size() + " users, " + chats.size() + " chats and " + messages + " messages");
    }

    /** The stored user with this ACI, created when there is none. */
    private UserDbRecord user(ServiceId.Aci userAci, byte[] profileKey, boolean self) {
        UserDbRecord user = storage.getUserData().getUserForServiceId(userAci);
        // An existing user keeps its stored profile key and self flag; the arguments only apply
        // when a user is created.
        return user != null ? user : storage.getUserData().createUser(userAci, profileKey, self);
    }

    private static ServiceId.Aci aci(byte[] uuid) {
        // ByteBuffer reads big-endian: the first 8 bytes become the high half and the next 8 the
        // low, so bytes 00 to 0f give 00010203-0405-0607-0809-0a0b0c0d0e0f.
        ByteBuffer buffer = ByteBuffer.wrap(uuid);
        return new ServiceId.Aci(new UUID(buffer.getLong(), buffer.getLong()));
    }
}
