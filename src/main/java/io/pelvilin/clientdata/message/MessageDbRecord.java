/*
 * A message row as read back, with ranges parsed and the receipt type null until a receipt is
 * recorded.
 */
package io.pelvilin.clientdata.message;

import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserKey;
import java.util.List;

public record MessageDbRecord(MessageKey key, UserKey senderKey, RecipientKey receiverKey, long dateSent, String body,
        List<BodyRange> bodyRanges, ReceiptType receiptType) {
}
