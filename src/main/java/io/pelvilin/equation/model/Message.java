/*
 * Carries an outgoing message. Text, body ranges, quoted message and edit time are fixed at
 * construction, while sender, receiver, timestamp and expiry fields are filled in afterwards
 * through setters.
 */
package io.pelvilin.equation.model;

import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

/** A message the client sends; origTimestamp > 0 makes it an edit of our message sent then. */
public class Message {
    private final String content;
    private final List<BodyRange> bodyRanges;
    private final MessageKey quotedMessageKey;
    private final long origTimestamp;
    /**
     * Unlike the final fields, these hold null or 0 when read before their setters run.
     */
    private UserKey senderKey;
    private RecipientKey receiverKey;
    private long timestamp;
    private int expiration;
    private long expireTimestamp;

    public Message(String content, List<BodyRange> bodyRanges, MessageKey quotedMessageKey, long origTimestamp) {
        this.content = content;
        // The list is kept as given, not copied, so later changes to it show through
        // getBodyRanges.
        this.bodyRanges = bodyRanges;
        this.quotedMessageKey = quotedMessageKey;
        this.origTimestamp = origTimestamp;
    }

    public String getContent() {
        return content;
    }

    public List<BodyRange> getBodyRanges() {
        return bodyRanges;
    }

    public MessageKey getQuotedMessageKey() {
        return quotedMessageKey;
    }

    public long getOrigTimestamp() {
        return origTimestamp;
    }

    /**
     * senderKey, receiverKey and timestamp are setters despite lacking a set prefix: each assigns
     * its argument.
     */
    public void senderKey(UserKey senderKey) {
        this.senderKey = senderKey;
    }

    public UserKey getSenderKey() {
        return senderKey;
    }

    public void receiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
    }

    public RecipientKey getReceiverKey() {
        return receiverKey;
    }

    public void timestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }
}
