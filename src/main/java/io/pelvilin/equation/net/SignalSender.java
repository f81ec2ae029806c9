/*
 * Sends each kind of outgoing content to the service as an encrypted envelope. The public methods
 * wrap their message in a Content, pick the target's unidentified access when there is one, and
 * pass it to send. send encrypts the content, stamps our ACI and device id, and uses the
 * unidentified pipe when access is present or the authenticated pipe otherwise, holding the lock
 * only for the network call. Status 200 is a success and 404 an unregistered target; anything else
 * counts as a network failure. Attachments go up separately through NetworkAPI and come back as a
 * pointer.
 */
package io.pelvilin.equation.net;

import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.internal.LockImpl;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.signal.libsignal.protocol.NoSessionException;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipher;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * Sends content as envelopes from our ACI and device: sealed through the unidentified pipe when there is
 * access to the target, else through the authenticated pipe.
 */
public class SignalSender {
    private final NetworkAPI networkAPI;
    private final CredentialsProvider credentials;
    /**
     * Authenticated connection, used whenever no unidentified access is given.
     */
    private final NetworkClient pipe;
    /**
     * Used only when the target's unidentified access is present; the envelope is then typed
     * UNIDENTIFIED_SENDER.
     */
    private final NetworkClient unidentifiedPipe;
    /**
     * Passed in, so callers sharing it have their sends run one at a time; being reentrant, a
     * thread already holding it can still send.
     */
    private final LockImpl lock;
    private final SignalServiceCipher cipher = new SignalServiceCipher();

    public SignalSender(NetworkAPI networkAPI, CredentialsProvider credentials, SignalServiceDataStore store, NetworkClient pipe,
            NetworkClient unidentifiedPipe, LockImpl lock) {
        this.networkAPI = networkAPI;
        this.credentials = credentials;
        this.pipe = pipe;
        this.unidentifiedPipe = unidentifiedPipe;
        this.lock = lock;
    }

    public SendMessageResult sendDataMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, ContentHint hint,
            SignalServiceProtos.DataMessage message, boolean urgent, boolean story) throws UntrustedIdentityException, IOException {
        // The envelope timestamp is the data message's own, so envelope and message agree.
        return send(address, target(access), SignalServiceProtos.Content.newBuilder().setDataMessage(message).build(), message.getTimestamp());
    }

    /** Sends to each address with the access at the same index, one result per address. */
    public List<SendMessageResult> sendDataMessage(Optional<byte[]> groupId, List<SignalServiceAddress> addresses,
            List<Optional<UnidentifiedAccessPair>> access, boolean isRecipientUpdate, ContentHint hint, SignalServiceProtos.DataMessage message,
            Consumer<SendMessageResult> partialListener, BooleanSupplier cancelationSignal, boolean urgent) throws IOException {
        SignalServiceProtos.Content content = SignalServiceProtos.Content.newBuilder().setDataMessage(message).build();
        List<SendMessageResult> results = new ArrayList<>();
        // Cancellation is checked before each address, so a signal that turns true after the first
        // of three sends returns a list of one. A null signal never cancels.
        for (int i = 0; i < addresses.size() && (cancelationSignal == null || !cancelationSignal.getAsBoolean()); i++) {
            // access must be at least as long as addresses and is matched by index; an empty
            // Optional sends that address through the authenticated pipe.
            results.add(send(addresses.get(i), target(access.get(i)), content, message.getTimestamp()));
            if (partialListener != null) {
                // results.get(i) is the result just added, since exactly one is added per pass.
                partialListener.accept(results.get(i));
            }
        }
        return results;
    }

    /** Sends to the members that have access; an edit, when given, is sent instead of the plain message. */
    public List<SendMessageResult> sendGroupDataMessage(UUID distributionId, Optional<byte[]> groupId, List<SignalServiceAddress> addresses,
            List<UnidentifiedAccess> access, boolean isRecipientUpdate, ContentHint hint, SignalServiceProtos.DataMessage message,
            boolean urgent, boolean story, SignalServiceProtos.EditMessage edit) throws IOException, NoSessionException, UntrustedIdentityException {
        SignalServiceProtos.Content.Builder content = SignalServiceProtos.Content.newBuilder();
        // The content holds the edit instead of the data message when one is given, never both.
        if (edit != null) {
            content.setEditMessage(edit);
        } else {
            content.setDataMessage(message);
        }
        List<SendMessageResult> results = new ArrayList<>();
        for (int i = 0; i < addresses.size(); i++) {
            // A null access entry sends that member through the authenticated pipe. The timestamp
            // comes from message even when an edit is sent, so message must not be null.
            results.add(send(addresses.get(i), access.get(i), content.build(), message.getTimestamp()));
        }
        return results;
    }

    /** Sends to our own other devices. */
    public SendMessageResult sendSyncMessage(SignalServiceProtos.SyncMessage message) throws IOException {
        // Addressed to our own ACI with no access, so it always goes through the authenticated
        // pipe as a ciphertext envelope, stamped with the current time.
        return send(new SignalServiceAddress(credentials.getAci()), null, SignalServiceProtos.Content.newBuilder().setSyncMessage(message).build(),
                System.currentTimeMillis());
    }

    public SendMessageResult sendCallMessage(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access,
            SignalServiceProtos.CallMessage message) throws IOException, UntrustedIdentityException {
        return send(address, target(access), SignalServiceProtos.Content.newBuilder().setCallMessage(message).build(), System.currentTimeMillis());
    }

    /** Sends the receipt to the sender, and the read sync to our other devices. */
    public void sendReceipt(SignalServiceAddress address, Optional<UnidentifiedAccessPair> access, SignalServiceProtos.ReceiptMessage receipt,
            SignalServiceProtos.SyncMessage readSync, boolean urgent) throws IOException {
        // The receipt goes first; an exception there leaves the read sync unsent.
        send(address, target(access), SignalServiceProtos.Content.newBuilder().setReceiptMessage(receipt).build(), System.currentTimeMillis());
        sendSyncMessage(readSync);
    }

    public SignalServiceAttachmentPointer uploadAttachment(SignalServiceAttachmentStream stream) throws IOException {
        byte[] data;
        // The stream is read fully into memory and closed before the upload starts.
        try (InputStream in = stream.getInputStream()) {
            data = in.readAllBytes();
        }
        // A non-2xx answer throws IOException from NetworkAPI, so no pointer is made for a failed
        // upload.
        Response response = networkAPI.sendRequest(request("/v1/attachments"), data);
        // The response body, decoded as UTF-8, becomes the CDN key, and the number of bytes read
        // becomes the size.
        return new SignalServiceAttachmentPointer(new String(response.body(), StandardCharsets.UTF_8), stream.getContentType(),
                data.length, stream.getFileName());
    }

    private static UnidentifiedAccess target(Optional<UnidentifiedAccessPair> access) {
        // An empty Optional becomes null, which send reads as no unidentified access.
        return access.map(UnidentifiedAccessPair::targetUnidentifiedAccess).orElse(null);
    }

    private HttpRequest request(String path) {
        // The PUT has no body publisher; the bytes travel as the separate payload argument of
        // sendRequest.
        return HttpRequest.newBuilder(URI.create(networkAPI.getServerAddress() + path)).PUT(HttpRequest.BodyPublishers.noBody()).build();
    }

    private SendMessageResult send(SignalServiceAddress address, UnidentifiedAccess access, SignalServiceProtos.Content content,
            long timestamp) throws IOException {
        // The envelope is built and the content encrypted before the lock is taken, so only the
        // network call is serialized.
        SignalServiceProtos.Envelope envelope = SignalServiceProtos.Envelope.newBuilder()
                .setType(access != null ? SignalServiceProtos.Envelope.Type.UNIDENTIFIED_SENDER : SignalServiceProtos.Envelope.Type.CIPHERTEXT)
                .setSourceServiceId(credentials.getAci().toServiceIdString())
                .setSourceDevice(credentials.getDeviceId())
                .setTimestamp(timestamp)
                .setContent(ByteString.copyFrom(cipher.encrypt(content)))
                .build();
        Response response;
        lock.lock();
        try {
            // The destination's service id string forms the path, and the presence of access alone
            // decides which pipe carries the request.
            response = (access != null ? unidentifiedPipe : pipe).sendRequest(request("/v1/messages/" + address.getServiceId().toServiceIdString()),
                    envelope.toByteArray());
        } finally {
            lock.unlock();
        }
        // Only these statuses are told apart: 200 succeeds, 404 marks the target unregistered, and
        // any other status, even 204, is a network failure.
        return switch (response.statusCode()) {
            case 200 -> SendMessageResult.success(address);
            case 404 -> SendMessageResult.unregisteredFailure(address);
            default -> SendMessageResult.networkFailure(address);
        };
    }
}
