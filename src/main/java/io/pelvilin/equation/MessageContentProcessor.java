/*
 * Turns decoded incoming content into storage rows and client events. A data message is either a
 * reaction, which only notifies the client about an existing message, or a new or edited message.
 * A new or edited message is inserted with its body ranges, expiry, attachments and quote link
 * before the stored row is handed to the client. Typing actions are relayed as a started flag, and
 * receipts update the stored status of our own messages. The messaging client must be set before
 * the process methods run, since they call it.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.signal.SignalBridge;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** Handles the parts of incoming content that become stored messages, reactions, typing and receipts. */
public class MessageContentProcessor {
    private final SqliteStorageBean storage;
    private final EquationManager equation;
    private MessagingClient client;

    public MessageContentProcessor(SqliteStorageBean storage, EquationManager equation, StoryService storyService, SignalBridge bridge) {
        this.storage = storage;
        this.equation = equation;
    }

    public void setMessagingClient(MessagingClient client) {
        this.client = client;
    }

    public boolean shouldIgnore(SignalServiceProtos.Content content, RecipientRecord sender, RecipientRecord channel) {
        // Either side being blocked is enough to ignore the content.
        return sender.blocked() || channel.blocked();
    }

    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage message, UserDbRecord sender,
            RecipientRecord channel) {
        // Zero as the target time means the message is not an edit.
        processDataMessage(envelope, message, sender, channel, 0);
    }

    /** A targetSentTimestamp > 0 makes the message an edit of the sender's message sent then. */
    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage message, UserDbRecord sender,
            RecipientRecord channel, long targetSentTimestamp) {
        // A reaction is never stored as a message: it only notifies the client, and the method
        // returns whether or not the target was found.
        if (message.hasReaction()) {
            SignalServiceProtos.DataMessage.Reaction reaction = message.getReaction();
            // The target is found by the author's ACI and the sent time the reaction carries; a
            // reaction to a message not stored here is dropped silently.
            MessageDbRecord target = findMessage(reaction.getTargetAuthorAci(), reaction.getTargetSentTimestamp());
            if (target != null) {
                client.gotReaction(target.key(), sender.recipientKey(), reaction.getEmoji(), reaction.getRemove());
            }
            return;
        }
        InsertMessageRequest request = new InsertMessageRequest();
        request.setContent(message.getBody());
        request.setSenderKey(sender.key());
        request.setReceiverKey(channel.key());
        // Each range becomes a mention when it carries a mention ACI, and a style range otherwise.
        // An unknown style number becomes a null style through getStyleFromProto.
        request.setBodyRanges(message.getBodyRangesList().stream().map(range -> range.hasMentionAci()
                ? BodyRange.fromMentionAci(range.getMentionAci(), range.getStart(), range.getLength())
                : BodyRange.fromStyle(EquationManager.getStyleFromProto(range.getStyle().getNumber()), range.getStart(), range.getLength())).toList());
        request.setTimestamp(message.getTimestamp());
        // Expiry applies only for a positive timer. The expire timestamp is the server's receive
        // time from the envelope, not the message's own timestamp.
        if (message.getExpireTimer() > 0) {
            request.setExpiration(message.getExpireTimer());
            request.setExpireTimestamp(envelope.getServerTimestamp());
        }
        // Must run before the insert, so that an edit's request already carries the original
        // message's key.
        equation.handleEditedMessage(targetSentTimestamp, sender.recipientKey(), request);
        // Attachments and the quote link need the key returned here, so they follow the insert.
        MessageKey key = storage.getMessageData().insertMessage(request);
        message.getAttachmentsList().forEach(pointer -> storage.getAttachmentData().addAttachment(key, pointer, null));
        if (message.hasQuote()) {
            // The quote's id is used as the quoted message's sent time and matched with its
            // author's ACI, like a reaction target. An unknown quoted message leaves no link.
            MessageDbRecord quoted = findMessage(message.getQuote().getAuthorAci(), message.getQuote().getId());
            if (quoted != null) {
                equation.storeQuoteInfo(key, quoted.key(), message.getQuote());
            }
        }
        // The row is read back by key rather than built from the request, so the client sees what
        // storage holds.
        client.gotMessageRecord(equation.getMessageRecordFromDb(storage.getMessageData().findByKey(key)));
    }

    private MessageDbRecord findMessage(String authorAci, long sentTimestamp) {
        // A malformed ACI string makes UUID.fromString throw IllegalArgumentException. An unknown
        // author gives null without touching the message table.
        UserDbRecord author = storage.getUserData().getUserForServiceId(new ServiceId.Aci(UUID.fromString(authorAci)));
        return author == null ? null : storage.getMessageData().findBySenderAndDateSent(author.key(), sentTimestamp);
    }

    public void processTypingMessage(SignalServiceProtos.TypingMessage message, RecipientKey sender, RecipientKey channel) {
        // Only the STARTED action counts as started; any other action is reported as stopped.
        client.gotTypingMessage(sender, channel, message.getAction() == SignalServiceProtos.TypingMessage.Action.STARTED);
    }

    /** Our messages sent at the given times get the receipt's status. */
    public void processReceiptMessage(SignalServiceProtos.ReceiptMessage message, long when, RecipientKey sender) {
        // The wire type maps to ReceiptType by constant name; a name with no matching constant
        // makes valueOf throw IllegalArgumentException.
        ReceiptType type = ReceiptType.valueOf(message.getType().name());
        UserDbRecord self = storage.getUserCache().getSelf();
        // The channel defaults to the receipt's sender and is replaced by the receiver of each
        // matching message, so the last match wins. For example, with timestamps 100 and 200 where
        // only 200 is ours and was sent to group G, the client hears channel G.
        RecipientKey channel = sender;
        for (long timestamp : message.getTimestampList()) {
            MessageDbRecord ours = storage.getMessageData().findBySenderAndDateSent(self.key(), timestamp);
            if (ours != null) {
                storage.getMessageData().updateReceiptStatus(ours.key(), type, when);
                channel = ours.receiverKey();
            }
        }
        // The client gets the full timestamp list, including times that matched none of our
        // messages.
        client.gotReceiptMessage(sender, channel, type.getV(), message.getTimestampList(), when);
    }
}
