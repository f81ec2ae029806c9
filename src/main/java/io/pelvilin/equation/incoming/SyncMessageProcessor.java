/*
 * Applies sync messages from our other devices, handling only their read entries. Each entry is
 * matched to a stored message by the sender's ACI and sent time, and the conversation holding that
 * message gets its last-read time raised.
 */
package io.pelvilin.equation.incoming;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.EquationManager;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** Sync messages from our other devices: what they read moves the conversation's read mark forward. */
public class SyncMessageProcessor {
    private final EquationManager equation;

    public SyncMessageProcessor(EquationManager equation) {
        this.equation = equation;
    }

    public void processSyncMessage(SignalServiceProtos.SyncMessage message) {
        SqliteStorageBean storage = equation.getSqliteStorageBean();
        for (SignalServiceProtos.SyncMessage.Read read : message.getReadList()) {
            // A malformed ACI string throws IllegalArgumentException from UUID.fromString; an
            // unknown sender or message skips the entry.
            UserDbRecord sender = storage.getUserData().getUserForServiceId(new ServiceId.Aci(UUID.fromString(read.getSenderAci())));
            MessageDbRecord readMessage = sender == null ? null : storage.getMessageData().findBySenderAndDateSent(sender.key(), read.getTimestamp());
            if (readMessage != null) {
                ChannelKey channel = storage.getChannelData().findByRecipientKey(readMessage.receiverKey());
                // The mark only moves forward. With lastRead 1000, an entry for 900 changes
                // nothing and one for 1200 sets it to 1200, so entries may arrive in any order.
                if (read.getTimestamp() > storage.getChannelData().findByKey(channel).lastRead()) {
                    storage.getChannelData().updateLastRead(channel, read.getTimestamp());
                }
            }
        }
    }
}
