/*
 * Callbacks through which the library delivers events to its user. MessageContentProcessor and
 * EquationManager call them directly on the thread processing the incoming content, after any
 * storage changes.
 */
package io.pelvilin.equation.message;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.user.UserRecord;
import java.util.List;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** What the caller of the library hands in to hear about events. */
public interface MessagingClient {
    void gotMessageRecord(MessageRecord record);

    /**
     * channel is the receiver of the last of our messages the receipt matched, or the sender when
     * none matched; type is the ReceiptType's getV value.
     */
    void gotReceiptMessage(RecipientKey sender, RecipientKey channel, int type, List<Long> timestamps, long when);

    void gotCanvasUpdate(CanvasDbRecord canvas);

    void updateUser(UserRecord user);

    void gotTypingMessage(RecipientKey sender, RecipientKey channel, boolean started);

    void gotReaction(MessageKey target, RecipientKey sender, String emoji, boolean remove);

    void gotCallMessage(UserDbRecord sender, int device, SignalServiceProtos.CallMessage message, long timestamp);
}
