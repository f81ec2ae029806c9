/*
 * Implements MessagingClient by turning each callback into an Event, named after its kind and
 * holding selected arguments in order. Each Event is appended to one unbounded thread-safe queue,
 * so callbacks can arrive on listener threads while a test thread blocks in await. await consumes
 * the queue from the front until an event with the wanted name passes the predicate, and it
 * discards every event it skips. It fails the test with an AssertionError once a poll finds
 * nothing for 60 seconds.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessageRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.user.UserRecord;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** A client that keeps every callback as an event, in order. */
public class RecordingClient implements MessagingClient {
    public record Event(String name, Object... args) {
    }

    public final BlockingQueue<Event> events = new LinkedBlockingQueue<>();

    public Event await(String name) throws InterruptedException {
        return await(name, args -> true);
    }

    /** The next matching event within a minute (the tests may run under emulation); others before it are dropped. */
    public Event await(String name, Predicate<Object[]> match) throws InterruptedException {
        // Each poll waits up to 60 seconds afresh, so a steady stream of non-matching events can
        // stretch the total wait well past a minute.
        for (Event event; (event = events.poll(60, TimeUnit.SECONDS)) != null; ) {
            if (event.name().equals(name) && match.test(event.args())) {
                return event;
            }
        }
        throw new AssertionError("No " + name);
    }

    public void gotMessageRecord(MessageRecord record) {
        events.add(new Event("message", record));
    }

    public void gotReceiptMessage(RecipientKey sender, RecipientKey channel, int type, List<Long> timestamps, long when) {
        // when is not kept, so matchers see sender, channel, type and timestamps at indexes 0 to
        // 3.
        events.add(new Event("receipt", sender, channel, type, timestamps));
    }

    public void gotCanvasUpdate(CanvasDbRecord canvas) {
        events.add(new Event("canvas", canvas));
    }

    public void updateUser(UserRecord user) {
        events.add(new Event("user", user));
    }

    public void gotTypingMessage(RecipientKey sender, RecipientKey channel, boolean started) {
        events.add(new Event("typing", sender, channel, started));
    }

    public void gotReaction(MessageKey target, RecipientKey sender, String emoji, boolean remove) {
        events.add(new Event("reaction", target, sender, emoji, remove));
    }

    public void gotCallMessage(UserDbRecord sender, int device, SignalServiceProtos.CallMessage message, long timestamp) {
        // The timestamp is left out; args[2] is the CallMessage.
        events.add(new Event("call", sender, device, message));
    }
}
