/*
 * Pairs a stored message row with its sender's user record and its receiver's recipient record.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.equation.user.UserRecord;

public record MessageRecord(MessageDbRecord message, UserRecord sender, RecipientRecord receiver) {
}
