/*
 * Exercises SignalBridge jobs end to end through EquationManager against the local test server, on
 * amd64 machines only. start registers three accounts once: alice and bob become each other's
 * contacts with profile keys, carol becomes alice's contact without one, alice gets a second
 * device, and alice and bob start listening. All tests share these managers and clients, so before
 * each test clearEvents empties both clients' events and the two server queues that tests poll.
 * Incoming traffic is produced by deliver, which queues envelopes straight on the server. Results
 * are read from recorded client events, from the databases through sql, or from envelopes on
 * alice's second device.
 */
package io.pelvilin.equation.signal;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.protobuf.ByteString;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.Example;
import io.pelvilin.equation.RecordingClient;
import io.pelvilin.equation.message.MessageRecord;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.proxy.QuicServerTransport;
import io.pelvilin.equation.user.UserService;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.groups.ClientZkGroupCipher;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.internal.BackupProtos;
import org.whispersystems.signalservice.internal.SignalServiceProtos;
import standin.SignalServer;

/** The jobs of the bridge, through EquationManager and the stand-in server; alice and bob are contacts and listen. */
@EnabledOnOs(architectures = "amd64")
class SignalBridgeTest {
    /**
     * The same instance Example registers against, found through the shared HOST.
     */
    static final SignalServer server = SignalServer.forHost(Example.HOST);
    static final RecordingClient aliceClient = new RecordingClient();
    static final RecordingClient bobClient = new RecordingClient();
    /**
     * carol gets a client nobody reads; her side is checked only through her server queue.
     */
    static EquationManager alice, bob, carol;
    static ServiceId.Aci aliceAci, bobAci;
    static UserDbRecord bobInAlice, aliceInBob, carolInAlice;

    @BeforeAll
    static void start() throws Exception {
        // Registered through Example, so each account has its own temp directory and is confirmed
        // with the code the server holds.
        alice = Example.register("+15551000001", aliceClient);
        bob = Example.register("+15551000002", bobClient);
        carol = Example.register("+15551000003", new RecordingClient());
        aliceAci = alice.getWaveStore().getAci();
        bobAci = bob.getWaveStore().getAci();
        bobInAlice = Example.addContact(alice, bob);
        aliceInBob = Example.addContact(bob, alice);
        // Stored with a null profile key, unlike alice and bob, who get each other's keys from
        // addContact.
        carolInAlice = alice.getSqliteStorageBean().getUserData().createUser(carol.getWaveStore().getAci(), null, false);
        // A second device for alice; sync messages alice sends to her own devices land in its
        // queue, where otherDevice and the fromUs checks look for them.
        server.addDevice(aliceAci, 2);
        alice.getSignalBridge().startListening();
        bob.getSignalBridge().startListening();
    }

    @BeforeEach
    void clearEvents() {
        aliceClient.events.clear();
        bobClient.events.clear();
        // Without this, an envelope left by an earlier test could satisfy otherDevice or break a
        // noneMatch check in a later one.
        server.queue(aliceAci.toServiceIdString(), 2).clear();
        server.queue(carol.getWaveStore().getAci().toServiceIdString(), 1).clear();
    }

    @Test
    void connectsWithTheConfiguredNetwork() throws Exception {
        // Options combine: useStaging with an explicit serverHost still uses HOST, and useQuic
        // given as a boolean turns QUIC on.
        SignalBridge custom = new EquationManager(Files.createTempDirectory("eq"), Map.of("useStaging", true, "serverHost", Example.HOST, "useQuic", true)).getSignalBridge();
        assertEquals(Example.HOST, custom.getServerAddress());
        assertTrue(custom.getNetworkConfiguration().isUseQuic());
        // Without serverHost, useStaging picks the staging address, and useQuic given as the
        // string "true" leaves QUIC off.
        SignalBridge staging = new EquationManager(Files.createTempDirectory("eq"), Map.of("useStaging", true, "useQuic", "true")).getSignalBridge();
        assertEquals("https://chat.staging.signal.org", staging.getServerAddress());
        assertFalse(staging.getNetworkConfiguration().isUseQuic());
        assertEquals(200, custom.sendRequest(request("POST", "/v1/verification/session/+15551000099"), null).statusCode());
        // An unknown path comes back as an IOException, not as a status code.
        assertThrows(IOException.class, () -> custom.sendRequest(request("GET", "/v1/nothing"), null));
    }

    @Test
    void storesUnknownSendersAndIgnoresBlockedOnes() throws Exception {
        // A random ACI alice has never stored, so receiving from it creates a new user, as the
        // sender check below shows.
        ServiceId.Aci stranger = new ServiceId.Aci(UUID.randomUUID());
        deliver(alice, stranger, 1, data("who is this", System.currentTimeMillis()));
        MessageRecord record = message(aliceClient.await("message"));
        assertEquals("who is this", record.message().body());
        assertEquals(stranger, record.sender().aci());
        // Blocks the recipient created for the stranger by the first delivery.
        alice.getSqliteStorageBean().getRecipientData().setBlocked(record.sender().recipient().key(), true);
        deliver(alice, stranger, 1, data("still me", System.currentTimeMillis()));
        deliver(alice, bobAci, 1, data("from bob", System.currentTimeMillis()));
        // await returns the first message event of any content, so getting "from bob" here shows
        // that the blocked sender's envelope, queued before it, raised no event.
        assertEquals("from bob", message(aliceClient.await("message")).message().body());
    }

    @Test
    void passesTypingOnlyWithThePreference() throws Exception {
        SignalServiceProtos.Content typing = SignalServiceProtos.Content.newBuilder().setTypingMessage(SignalServiceProtos.TypingMessage.newBuilder()
                .setAction(SignalServiceProtos.TypingMessage.Action.STARTED)).build();
        deliver(alice, bobAci, 1, typing);
        // In a direct chat, both the sender and channel arguments are bob's recipient key, and
        // true means started.
        assertArrayEquals(new Object[] {bobInAlice.recipientKey(), bobInAlice.recipientKey(), true}, aliceClient.await("typing").args());
        // alice is shared by all tests, so the finally below restores the preference even if an
        // assertion fails.
        alice.getSqliteStorageBean().preference().putBoolean("typingIndicators", false);
        try {
            deliver(alice, bobAci, 1, typing);
            deliver(alice, bobAci, 1, data("after typing", System.currentTimeMillis()));
            // Waiting for the later message means the typing envelope queued before it was already
            // handled, so its missing event shows the preference took effect.
            waitFor(() -> has(aliceClient, "message"));
            assertFalse(has(aliceClient, "typing"));
        } finally {
            alice.getSqliteStorageBean().preference().putBoolean("typingIndicators", true);
        }
    }

    @Test
    void appliesAnEditAndReadSync() throws Exception {
        long sent = System.currentTimeMillis() + 86_400_000L;
        deliver(alice, bobAci, 1, data("tpyo", sent));
        MessageRecord original = message(aliceClient.await("message"));
        // The edit names the original by its sent timestamp and carries a new body with timestamp
        // sent + 1.
        deliver(alice, bobAci, 1, SignalServiceProtos.Content.newBuilder().setEditMessage(SignalServiceProtos.EditMessage.newBuilder()
                .setTargetSentTimestamp(sent).setDataMessage(data("typo", sent + 1).getDataMessage())).build());
        MessageRecord edited = message(aliceClient.await("message"));
        // Same message key: the edit rewrote the stored row instead of adding a message.
        assertEquals(original.message().key(), edited.message().key());
        assertEquals("typo", edited.message().body());

        // A read sync from alice's own second device about bob's message sent at sent.
        deliver(alice, aliceAci, 2, SignalServiceProtos.Content.newBuilder().setSyncMessage(SignalServiceProtos.SyncMessage.newBuilder()
                .addRead(SignalServiceProtos.SyncMessage.Read.newBuilder().setTimestamp(sent).setSenderAci(bobAci.toServiceIdString()))).build());
        SqliteStorageBean storage = alice.getSqliteStorageBean();
        ChannelKey channel = storage.getChannelData().findByRecipientKey(bobInAlice.recipientKey());
        // Passes once the chat with bob records sent as its last read time.
        waitFor(() -> storage.getChannelData().findByKey(channel).lastRead() == sent);
    }

    @Test
    void sendsDirectMessageWithQuoteRangesAndExpiry() throws Exception {
        // Sets a 60 expiry directly on bob's recipient row in alice's database, which later sends
        // to bob then carry.
        sql(alice, "UPDATE recipient SET expire_messages = 60 WHERE id = ?", bobInAlice.recipientKey().id());
        alice.getSignalBridge().sendMessage(bobInAlice.recipientKey(), new Message("first", null, null, 0), 0, List.of());
        // The sender's own client also gets a message event for what it sends.
        MessageDbRecord first = message(aliceClient.await("message")).message();
        // bob's copy of first, whose key the quote check below compares against.
        MessageDbRecord firstAtBob = message(bobClient.await("message")).message();
        // Ranges index into "second bob": BOLD at 0 for 6 covers "second", and the mention at 7
        // for 3 covers "bob", after the space at 6.
        List<BodyRange> ranges = List.of(BodyRange.fromStyle(BodyRange.Style.BOLD, 0, 6), BodyRange.fromMentionAci(bobAci.toServiceIdString(), 7, 3));
        // Quotes first through its key in alice's store.
        alice.getSignalBridge().sendMessage(bobInAlice.recipientKey(), new Message("second bob", ranges, first.key(), 0), 0, List.of());
        MessageDbRecord second = message(aliceClient.await("message")).message();
        // Waits for the SENT receipt whose timestamp list is exactly second's sent time, skipping
        // any receipt for first.
        aliceClient.await("receipt", args -> args[2].equals(ReceiptType.SENT.getV()) && args[3].equals(List.of(second.dateSent())));
        assertEquals(ReceiptType.SENT, alice.getSqliteStorageBean().getMessageData().findByKey(second.key()).receiptType());

        MessageDbRecord atBob = message(bobClient.await("message")).message();
        assertEquals("second bob", atBob.body());
        // bob's copy keeps the text and the exact ranges.
        assertEquals(ranges, atBob.bodyRanges());
        // bob's quote_id points at bob's own copy of first, so the quote was resolved in bob's
        // store, not by alice's id.
        assertEquals(firstAtBob.key().id(), ((Number) sql(bob, "SELECT quote_id FROM message WHERE id = ?", atBob.key().id())).longValue());
        // The expiry alice set for bob arrives with the message.
        assertEquals(60, sql(bob, "SELECT expiration FROM message WHERE id = ?", atBob.key().id()));
    }

    @Test
    void sendsGroupMessageOverSenderKeyAndLegacyAndEdits() throws Exception {
        // A new group in alice's store with alice, bob and carol as members.
        GroupRecord group = createGroup();
        Path file = Files.writeString(Files.createTempDirectory("eq").resolve("plan.txt"), "the plan");
        long sent = System.currentTimeMillis();
        // The explicit sent time lets alice's copy be found by sender and dateSent below.
        alice.getSignalBridge().sendGroupMessage(group.recipient().key(), new Message("meet at 8", null, null, 0), sent, List.of(new Attachment(file)), null);
        MessageRecord atBob = message(bobClient.await("message"));
        assertEquals("meet at 8", atBob.message().body());
        assertTrue(atBob.receiver().isGroup());
        // Waits for alice's SENT receipt before her database is read.
        aliceClient.await("receipt", args -> args[2].equals(ReceiptType.SENT.getV()));
        MessageDbRecord mine = alice.getSqliteStorageBean().getMessageData().findBySenderAndDateSent(alice.getAccount().getUser().key(), sent);
        // The attachment row's path must point to a readable file with the original text.
        assertEquals("the plan", Files.readString(Path.of((String) sql(alice, "SELECT path FROM attachment WHERE message_id = ?", mine.key().id()))));

        // carol's envelope is read raw from her server queue: it has CIPHERTEXT type, and its
        // content parses straight into a Content with the body.
        SignalServiceProtos.Envelope legacy = server.queue(carol.getWaveStore().getAci().toServiceIdString(), 1).poll();
        assertEquals(SignalServiceProtos.Envelope.Type.CIPHERTEXT, legacy.getType());
        assertEquals("meet at 8", SignalServiceProtos.Content.parseFrom(legacy.getContent()).getDataMessage().getBody());

        // A Message whose last argument is the earlier sent time edits that message, so bob's copy
        // keeps its key.
        alice.getSignalBridge().sendGroupMessage(group.recipient().key(), new Message("meet at 9", null, null, sent), System.currentTimeMillis(), List.of(), null);
        MessageRecord edited = message(bobClient.await("message"));
        assertEquals(atBob.message().key(), edited.message().key());
        assertEquals("meet at 9", edited.message().body());
    }

    @Test
    void deliversReactionsToDirectAndGroupMessages() throws Exception {
        bob.getSignalBridge().sendMessage(aliceInBob.recipientKey(), new Message("like this", null, null, 0), 0, List.of());
        MessageDbRecord bobs = message(bobClient.await("message")).message();
        MessageDbRecord atAlice = message(aliceClient.await("message")).message();
        // alice reacts to her own copy; bob's event names bob's copy of the message and alice's
        // recipient key in bob's store, so the reaction is mapped across both databases.
        alice.getSignalBridge().sendReaction("👍", atAlice, false);
        assertArrayEquals(new Object[] {bobs.key(), aliceInBob.recipientKey(), "👍", false}, bobClient.await("reaction").args());

        GroupRecord group = createGroup();
        alice.getSignalBridge().sendGroupMessage(group.recipient().key(), new Message("group news", null, null, 0), System.currentTimeMillis(), List.of(), null);
        MessageDbRecord mine = message(aliceClient.await("message")).message();
        MessageDbRecord atBob = message(bobClient.await("message")).message();
        // This time remove is true, on alice's own group message, and bob's event carries the key
        // of his copy.
        alice.getSignalBridge().sendReaction("🎉", mine, true);
        assertArrayEquals(new Object[] {atBob.key(), aliceInBob.recipientKey(), "🎉", true}, bobClient.await("reaction").args());
    }

    @Test
    void sendsReadReceiptAndSyncUnlessDisabled() throws Exception {
        bob.getSignalBridge().sendMessage(aliceInBob.recipientKey(), new Message("read me", null, null, 0), 0, List.of());
        MessageDbRecord bobs = message(bobClient.await("message")).message();
        aliceClient.await("message");
        alice.getSignalBridge().sendReadReceipt(List.of(bobs.dateSent()), bobAci);
        // bob gets a READ receipt for exactly that timestamp, and his stored message moves to
        // READ.
        bobClient.await("receipt", args -> args[2].equals(ReceiptType.READ.getV()) && args[3].equals(List.of(bobs.dateSent())));
        assertEquals(ReceiptType.READ, bob.getSqliteStorageBean().getMessageData().findByKey(bobs.key()).receiptType());
        // The receipt is mirrored to alice's second device as a sync message listing the same
        // timestamp.
        SignalServiceProtos.SyncMessage sync = SignalServiceProtos.Content.parseFrom(otherDevice().getContent()).getSyncMessage();
        assertEquals(bobs.dateSent(), sync.getRead(0).getTimestamp());

        // With readReceipts off, the queue is checked right after the call and must hold nothing
        // from alice; the finally restores the shared preference.
        alice.getSqliteStorageBean().preference().putBoolean("readReceipts", false);
        try {
            alice.getSignalBridge().sendReadReceipt(List.of(bobs.dateSent()), bobAci);
            assertTrue(server.queue(aliceAci.toServiceIdString(), 2).stream().noneMatch(SignalBridgeTest::fromUs));
        } finally {
            alice.getSqliteStorageBean().preference().putBoolean("readReceipts", true);
        }
    }

    @Test
    void sharesCanvasOnlyForwardInVersion() throws Exception {
        SqliteStorageBean storage = alice.getSqliteStorageBean();
        ChannelKey channel = storage.getChannelData().findByRecipientKey(bobInAlice.recipientKey());
        // Creates the canvas at version 1 with body v1.
        CanvasDbRecord canvas = storage.getCanvasData().findByKey(storage.getCanvasData().createCanvas(new CreateCanvasRequest(channel,
                "board", alice.getAccount().getUser().recipient().key(), "v1", List.of(), 1)));
        // Each inner array is one round of versions sent, and bob's next canvas event must carry
        // the round's last one. In round {2, 4}, await returns the first canvas event, so v2,
        // older than the v3 bob already has, must raise no event before v4.
        for (int[] sentAndTold : new int[][] {{1}, {3}, {2, 4}}) {
            for (int version : sentAndTold) {
                alice.getSignalBridge().sendCanvasMessage(new CanvasDbRecord(canvas.key(), channel, "board", canvas.authorKey(), "v" + version, List.of(), version));
            }
            assertEquals("v" + sentAndTold[sentAndTold.length - 1], ((CanvasDbRecord) bobClient.await("canvas").args()[0]).body());
        }
    }

    @Test
    void storesProxyAnnouncement() throws Exception {
        deliver(alice, bobAci, 1, SignalServiceProtos.Content.newBuilder().setDataMessage(SignalServiceProtos.DataMessage.newBuilder()
                .setProxyMessage(SignalServiceProtos.DataMessage.ProxyMessage.newBuilder().setHost("relay.example").setPort(7443).setIdentifier("p1"))).build());
        // Waits until the proxy table holds the announced host under identifier p1.
        waitFor(() -> "relay.example".equals(sql(alice, "SELECT host FROM proxy WHERE identifier = ?", "p1")));
    }

    @Test
    void deliversCallMessages() throws Exception {
        SignalServiceProtos.CallMessage offer = SignalServiceProtos.CallMessage.newBuilder()
                .setOffer(SignalServiceProtos.CallMessage.Offer.newBuilder().setId(7)).build();
        // bob looks alice up in his own store to address the call.
        bob.getSignalBridge().sendCallMessage(new UserService(bob.getSqliteStorageBean()).getUserByAci(aliceAci).get(), offer);
        Object[] call = aliceClient.await("call").args();
        // call[0] is the sender as alice stored it, and call[2] is the offer, unchanged.
        assertEquals(bobAci, ((UserDbRecord) call[0]).aci());
        assertEquals(offer, call[2]);
    }

    @Test
    void requestsStorageKeysAtMostEveryTenSeconds() throws Exception {
        alice.getSignalBridge().requestStorageKey();
        alice.getSignalBridge().requestStorageKey();
        // The first request reaches alice's second device as a KEYS sync request; otherDevice
        // consumes that envelope.
        assertEquals(SignalServiceProtos.SyncMessage.Request.Type.KEYS,
                SignalServiceProtos.Content.parseFrom(otherDevice().getContent()).getSyncMessage().getRequest().getType());
        // Nothing further from alice remains queued, so the second call right after sent no
        // request.
        assertTrue(server.queue(aliceAci.toServiceIdString(), 2).stream().noneMatch(SignalBridgeTest::fromUs));
    }

    @Test
    void uploadsAttachmentsAndKeepsLocalCopy() throws Exception {
        Path file = Files.writeString(Files.createTempDirectory("eq").resolve("photo.txt"), "pixels");
        alice.getSignalBridge().sendMessage(bobInAlice.recipientKey(), new Message("see", null, null, 0), 0, List.of(new Attachment(file)));
        MessageDbRecord mine = message(aliceClient.await("message")).message();
        Path copy = Path.of((String) sql(alice, "SELECT path FROM attachment WHERE message_id = ?", mine.key().id()));
        // alice's attachment row points to a copy inside her attachment directory that has the
        // original content.
        assertTrue(copy.startsWith(alice.SIGNAL_FX_ATTACHMENT_DIR));
        assertEquals("pixels", Files.readString(copy));
        MessageDbRecord atBob = message(bobClient.await("message")).message();
        // bob's attachment row keeps the original file name.
        assertEquals("photo.txt", sql(bob, "SELECT file_name FROM attachment WHERE message_id = ?", atBob.key().id()));
    }

    @Test
    void fetchesAndDecryptsGroupAvatar() throws Exception {
        // Fresh group secrets; the server's CDN object is the avatar encrypted with them, and the
        // returned stream must yield the decrypted bytes.
        GroupSecretParams params = GroupSecretParams.generate();
        server.putCdnObject("avatar-1", new ClientZkGroupCipher(params).encryptBlob("face".getBytes()));
        try (InputStream avatar = alice.getSignalBridge().storeGroupAvatar("avatar-1", params, bobInAlice.recipientKey())) {
            assertEquals("face", new String(avatar.readAllBytes()));
        }
    }

    @Test
    void registersOnlyWithTheRightCode() throws Exception {
        // A fresh, unregistered manager, so the test drives both registration steps itself.
        EquationManager manager = new EquationManager(Files.createTempDirectory("eq"), Map.of("serverHost", Example.HOST));
        SignalBridge bridge = manager.getSignalBridge();
        assertTrue(bridge.registerAccount("+15551000013", "token", "sms", manager.getWaveStore()).success());
        // A wrong code fails and leaves the WaveStore without an ACI.
        assertFalse(bridge.confirmRegistrationCode("wrong").success());
        assertNull(manager.getWaveStore().getAci());
        assertTrue(bridge.confirmRegistrationCode(server.verificationCode("+15551000013")).success());
        // After the right code, the stored ACI and the self user's ACI agree.
        assertEquals(manager.getWaveStore().getAci(), manager.getSqliteStorageBean().getUserCache().getSelf().aci());
    }

    @Test
    void unlinksThisDevice() throws Exception {
        EquationManager manager = Example.register("+15551000014", new RecordingClient());
        String aci = manager.getWaveStore().getAci().toServiceIdString();
        // After unlinking, the server no longer has a queue for the account's device 1.
        manager.getSignalBridge().unlink();
        assertNull(server.queue(aci, 1));
    }

    @Test
    void importsTransferredAccount() throws Exception {
        RecordingClient client = new RecordingClient();
        EquationManager manager = Example.register("+15551000015", client);
        ServiceId.Aci aci = manager.getWaveStore().getAci();
        // With no archive on the server yet, a transfer request from the network API fails with
        // IOException.
        assertThrows(IOException.class, () -> manager.getSignalBridge().getNetworkAPI().requestTransfer(update -> { }));
        UUID friendUuid = UUID.randomUUID();
        // The friend's ACI as 16 raw bytes, the form the backup Contact frame stores.
        byte[] friend = bytes(friendUuid);
        // Frames: account data, self as recipient 1, the friend as contact 2, group 3 with the
        // friend as member, chat 10 for group 3, and one text item in chat 10 authored by 2. The
        // imported message's sender is therefore the friend, and its receiver is the group.
        byte[] plain = backup(frame(b -> b.setAccount(BackupProtos.AccountData.newBuilder().setProfileKey(ByteString.copyFrom(new byte[32])))),
                frame(b -> b.setRecipient(BackupProtos.Recipient.newBuilder().setId(1).setSelf(BackupProtos.Self.getDefaultInstance()))),
                frame(b -> b.setRecipient(BackupProtos.Recipient.newBuilder().setId(2).setContact(BackupProtos.Contact.newBuilder().setAci(ByteString.copyFrom(friend))))),
                frame(b -> b.setRecipient(BackupProtos.Recipient.newBuilder().setId(3).setGroup(BackupProtos.Group.newBuilder()
                        .setMasterKey(ByteString.copyFrom(new byte[32])).setTitle("Old friends").addMemberAcis(ByteString.copyFrom(friend))))),
                frame(b -> b.setChat(BackupProtos.Chat.newBuilder().setId(10).setRecipientId(3))),
                frame(b -> b.setChatItem(BackupProtos.ChatItem.newBuilder().setChatId(10).setAuthorId(2).setDateSent(5).setText("remember?"))));
        byte[] key = new byte[32];
        // The server holds the archive encrypted with the same key and aci that are passed to
        // requestTransfer below.
        server.putTransferArchive(aci, encrypt(plain, key, aci));
        List<String> updates = new ArrayList<>();
        // updates collects the progress texts passed to the callback.
        manager.getSignalBridge().requestTransfer(updates::add, key, aci);
        MessageRecord imported = message(client.await("message"));
        assertEquals("remember?", imported.message().body());
        // The sender is the friend created from contact frame 2.
        assertEquals(new ServiceId.Aci(friendUuid), imported.sender().aci());
        // The receiver is the group created from frame 3, found by its recipient id.
        assertEquals("Old friends", sql(manager, "SELECT title FROM groups WHERE recipient_id = ?", imported.receiver().key().id()));
        // A user event for the account's own ACI follows the import.
        assertEquals(aci, ((io.pelvilin.equation.user.UserRecord) client.await("user").args()[0]).aci());
        // The last progress update reports the count of imported messages, here one.
        assertTrue(updates.get(updates.size() - 1).contains("1 messages"));
    }

    @Test
    void decryptsBackupOnlyWithMatchingMac() throws Exception {
        ServiceId.Aci aci = new ServiceId.Aci(UUID.randomUUID());
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        // 13 characters repeated 500 times, so 6500 bytes of plaintext.
        byte[] plain = "backup frames".repeat(500).getBytes();
        Path file = Files.write(Files.createTempFile("backup", ".bin"), encrypt(plain, key, aci));
        // Round trip: the stream decrypts and unzips back to the original bytes.
        try (InputStream in = SignalBridge.getBackupInputStream(file, key, aci)) {
            assertArrayEquals(plain, in.readAllBytes());
        }
        byte[] changed = Files.readAllBytes(file);
        // Flips one bit after the 16-byte IV, so the stored MAC no longer matches and opening the
        // stream fails before any read.
        changed[40] ^= 1;
        Files.write(file, changed);
        assertThrows(IllegalArgumentException.class, () -> SignalBridge.getBackupInputStream(file, key, aci));
    }

    @Test
    void validatesCertificatesAgainstTheTrustRoot() {
        // The validator's trust root serializes to the bytes of the Base64 constant.
        assertArrayEquals(Base64.getDecoder().decode(SignalBridge.UNIDENTIFIED_SENDER_TRUST_ROOT),
                SignalBridge.getCertificateValidator().getTrustRoot().serialize());
    }

    @Test
    void unidentifiedAccessFollowsSealedSenderMode() throws Exception {
        byte[] profileKey = new byte[32];
        // Mode 1 gives no access even with a profile key, and mode 2 gives none without one.
        assertNull(UnidentifiedAccessUtil.getUnidentifiedAccess(1, profileKey));
        assertNull(UnidentifiedAccessUtil.getUnidentifiedAccess(2, null));
        // Mode 3 yields a 16-byte access key, and modes 0 and 2 derive the same key from the same
        // profile key.
        assertEquals(16, UnidentifiedAccessUtil.getUnidentifiedAccess(3, profileKey).unidentifiedAccessKey().length);
        assertArrayEquals(UnidentifiedAccessUtil.getUnidentifiedAccess(0, profileKey).unidentifiedAccessKey(),
                UnidentifiedAccessUtil.getUnidentifiedAccess(2, profileKey).unidentifiedAccessKey());
    }

    @Test
    void relaysDatagramsWhenProxyServerIsEnabled() throws Exception {
        // upstream is bound on loopback at a free port and acts as the relay's target; the echo
        // thread returns one datagram to whoever sent it.
        try (DatagramSocket upstream = new DatagramSocket(0, java.net.InetAddress.getLoopbackAddress()); DatagramSocket client = new DatagramSocket()) {
            Thread echo = new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[100], 100);
                    upstream.receive(packet);
                    upstream.send(new DatagramPacket(packet.getData(), packet.getLength(), packet.getSocketAddress()));
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            });
            echo.start();
            // Binds port 0 to learn a free port, then closes the socket so the relay can take that
            // port.
            try (DatagramSocket free = new DatagramSocket(0)) {
                QuicServerTransport.PORT = free.getLocalPort();
            }
            // These static fields must be set before the manager starts the relay.
            QuicServerTransport.UPSTREAM_HOST = "localhost";
            QuicServerTransport.UPSTREAM_PORT = upstream.getLocalPort();
            Path dir = Files.createTempDirectory("eq");
            // Sets proxyserver.enabled in the database file the manager will open, before the
            // manager is created, so the manager starts the relay.
            new SqliteStorageBean(dir.resolve("equation.db")).preference().putBoolean("proxyserver.enabled", true);
            new EquationManager(dir, Map.of("serverHost", Example.HOST));
            // Bounds the receive, so a missing reply fails the test instead of hanging it.
            client.setSoTimeout(60_000);
            client.send(new DatagramPacket("ping".getBytes(), 4, new InetSocketAddress("localhost", QuicServerTransport.PORT)));
            DatagramPacket answer = new DatagramPacket(new byte[100], 100);
            client.receive(answer);
            // Getting the same text back means the path from client to relay to upstream and back
            // worked.
            assertEquals("ping", new String(answer.getData(), 0, answer.getLength()));
        }
    }

    @Test
    void listensRightAfterStartAndStopsOnShutdown() throws Exception {
        EquationManager manager = new EquationManager(Files.createTempDirectory("eq"), Map.of("serverHost", Example.HOST));
        // The count before listening starts.
        long before = listeners();
        manager.getSignalBridge().startListening();
        // startListening adds exactly two such threads before it returns.
        assertEquals(before + 2, listeners());
        manager.getSignalBridge().shutdown();
        // Shutdown ends them asynchronously, hence the polling wait.
        waitFor(() -> listeners() == before);
    }

    /**
     * Counts live threads whose name ends with MessagePipeProcessor.
     */
    static long listeners() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().endsWith("MessagePipeProcessor")).count();
    }

    /**
     * Each call makes a new group in alice's store with a random master key and with alice, bob
     * and carol as members.
     */
    static GroupRecord createGroup() {
        byte[] masterKey = new byte[32];
        new SecureRandom().nextBytes(masterKey);
        SqliteStorageBean storage = alice.getSqliteStorageBean();
        GroupRecord group = storage.getGroupData().createGroup(masterKey, 1, "Friends");
        storage.getGroupData().addMember(group.key(), storage.getUserCache().getSelf().key());
        storage.getGroupData().addMember(group.key(), bobInAlice.key());
        storage.getGroupData().addMember(group.key(), carolInAlice.key());
        return group;
    }

    /** The next envelope that alice's second device gets from alice's first: a sync message. */
    static SignalServiceProtos.Envelope otherDevice() throws InterruptedException {
        // Each poll waits up to 60 seconds, and envelopes from other senders are dropped along the
        // way.
        for (SignalServiceProtos.Envelope envelope; (envelope = server.queue(aliceAci.toServiceIdString(), 2).poll(60, java.util.concurrent.TimeUnit.SECONDS)) != null; ) {
            if (fromUs(envelope)) {
                return envelope;
            }
        }
        throw new AssertionError("No sync message");
    }

    static boolean fromUs(SignalServiceProtos.Envelope envelope) {
        return envelope.getSourceServiceId().equals(aliceAci.toServiceIdString());
    }

    static HttpRequest request(String method, String path) {
        return HttpRequest.newBuilder(URI.create(Example.HOST + path)).method(method, HttpRequest.BodyPublishers.noBody()).build();
    }

    static SignalServiceProtos.Content data(String body, long timestamp) {
        return SignalServiceProtos.Content.newBuilder().setDataMessage(SignalServiceProtos.DataMessage.newBuilder().setBody(body).setTimestamp(timestamp)).build();
    }

    /** Queues content for the first device of to, as the server does. */
    static void deliver(EquationManager to, ServiceId.Aci from, int device, SignalServiceProtos.Content content) {
        // The envelope says CIPHERTEXT but holds the plain Content bytes; it always goes to device
        // 1 of to, while device names the sender's device.
        server.queue(to.getWaveStore().getAci().toServiceIdString(), 1).add(SignalServiceProtos.Envelope.newBuilder()
                .setType(SignalServiceProtos.Envelope.Type.CIPHERTEXT).setSourceServiceId(from.toServiceIdString()).setSourceDevice(device)
                .setTimestamp(System.currentTimeMillis()).setContent(content.toByteString()).build());
    }

    static MessageRecord message(RecordingClient.Event event) {
        return (MessageRecord) event.args()[0];
    }

    static boolean has(RecordingClient client, String name) {
        // Scans without consuming, unlike await.
        return client.events.stream().anyMatch(event -> event.name().equals(name));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Rechecks every 100 ms and fails the test once 60 seconds have passed.
        for (long end = System.currentTimeMillis() + 60_000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    /** The first column of the first row, or null. */
    static Object sql(EquationManager manager, String sql, Object... params) {
        try (PreparedStatement statement = manager.getSqliteStorageBean().getConnection().prepareStatement(sql)) {
            // JDBC parameters are numbered from 1.
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            // execute returns false for updates, so UPDATE statements give null.
            if (!statement.execute()) {
                return null;
            }
            ResultSet rs = statement.getResultSet();
            return rs.next() ? rs.getObject(1) : null;
        } catch (java.sql.SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static BackupProtos.Frame frame(java.util.function.Consumer<BackupProtos.Frame.Builder> content) {
        // Builds a frame from whatever the lambda sets on a fresh builder.
        BackupProtos.Frame.Builder builder = BackupProtos.Frame.newBuilder();
        content.accept(builder);
        return builder.build();
    }

    static byte[] backup(BackupProtos.Frame... frames) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A length-delimited BackupInfo header comes first, then each frame, length-delimited, in
        // order.
        BackupProtos.BackupInfo.newBuilder().setVersion(1).setBackupTimeMs(System.currentTimeMillis()).build().writeDelimitedTo(out);
        for (BackupProtos.Frame frame : frames) {
            frame.writeDelimitedTo(out);
        }
        return out.toByteArray();
    }

    static byte[] bytes(UUID uuid) {
        // Big-endian, with the most significant half first.
        return ByteBuffer.allocate(16).putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array();
    }

    /** The backup file format: IV, AES-CBC of the gzipped plaintext, HMAC-SHA256 of both. */
    static byte[] encrypt(byte[] plain, byte[] key, ServiceId.Aci aci) throws Exception {
        BackupKey backupKey = new BackupKey(key);
        // Both the AES and HMAC keys come from the backup key and the backup id derived for aci.
        MessageBackupKey keys = new MessageBackupKey(backupKey, backupKey.deriveBackupId(aci));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
            // Closing the gzip stream writes its trailer before the bytes are taken.
            out.write(plain);
        }
        byte[] iv = new byte[16];
        // A fresh random IV for each call, written in front of the ciphertext.
        new SecureRandom().nextBytes(iv);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(iv);
        // Encrypts the whole gzipped buffer with the derived AES key and this IV.
        file.write(SignalBridge.createCipherFromKeyMaterial(keys.getAesKey(), iv, false).doFinal(zipped.toByteArray()));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(keys.getHmacKey(), "HmacSHA256"));
        // The MAC covers the IV and ciphertext written so far and is appended last.
        file.write(mac.doFinal(file.toByteArray()));
        return file.toByteArray();
    }
}
