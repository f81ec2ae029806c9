/*
 * Mutable holder for a message to store, filled through setters and read field by field by
 * MessageData in the same package.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public class InsertMessageRequest {
    /**
     * Fields left unset keep Java defaults, null for objects and zero for numbers, and MessageData
     * stores them as such.
     */
    String content;
    UserKey senderKey;
    RecipientKey receiverKey;
    List<BodyRange> bodyRanges;
    long timestamp;
    int expiration;
    long expireTimestamp;
    /**
     * When non-null, MessageData rewrites that message instead of inserting, using only content
     * and bodyRanges.
     */
    MessageKey originalMessageKey;

    public void setContent(String content) {
        this.content = content;
    }

    public void setSenderKey(UserKey senderKey) {
        this.senderKey = senderKey;
    }

    /** The recipient of the conversation: the other user, or the group. */
    public void setReceiverKey(RecipientKey receiverKey) {
        this.receiverKey = receiverKey;
    }

    public void setBodyRanges(List<BodyRange> bodyRanges) {
        this.bodyRanges = bodyRanges;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setExpiration(int expiration) {
        this.expiration = expiration;
    }

    public void setExpireTimestamp(long expireTimestamp) {
        this.expireTimestamp = expireTimestamp;
    }

    /** Set for an edit: the message whose body is rewritten. */
    public void setOriginalMessageKey(MessageKey originalMessageKey) {
        this.originalMessageKey = originalMessageKey;
    }
}
