/*
 * Builds and wires the client's local pieces around one data folder: an SQLite storage file, the
 * account store kept in its preferences, user and account services, and a bridge to the messaging
 * service that receives this manager. Incoming traffic comes back through it: decryption via its
 * own cipher, sync messages to the sync processor, call messages to the registered messaging
 * client, and group, edit, quote and message-record lookups that read and write the shared
 * storage. Everything shares the single SqliteStorageBean created in the constructor.
 * setMessagingClient must run before any call message arrives, because the client field starts
 * null.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.message.MessageRecord;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.signal.SignalBridge;
import io.pelvilin.equation.user.Account;
import io.pelvilin.equation.user.UserService;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupMasterKey;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipher;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/** The library's façade: opens the storage in a data folder and joins it to the service through the bridge. */
public class EquationManager {
    /**
     * The "attachments" subfolder of the data folder, only resolved here as a path; this class
     * does not create it on disk.
     */
    public final Path SIGNAL_FX_ATTACHMENT_DIR;
    private final SqliteStorageBean sqliteStorageBean;
    private final NetworkMonitor networkMonitor = new NetworkMonitor();
    private final WaveStore waveStore;
    private final UserService userService;
    private final Account account;
    /**
     * Created in a field initializer with this, before the constructor body has set the storage.
     * That works because the processor's constructor only keeps the reference and reads storage
     * through it later, when a sync message is processed.
     */
    private final SyncMessageProcessor syncMessageProcessor = new SyncMessageProcessor(this);
    private final SignalServiceCipher cipher = new SignalServiceCipher();
    private final SignalBridge signalBridge;
    /**
     * Null until setMessagingClient is called, and processCallMessage dereferences it directly.
     */
    private MessagingClient messagingClient;

    public EquationManager(Path dataDir, Map<String, Object> config) {
        // Order matters below: the storage opens first because the wave store, user service and
        // account all take it, and the account also needs the user service.
        SIGNAL_FX_ATTACHMENT_DIR = dataDir.resolve("attachments");
        sqliteStorageBean = new SqliteStorageBean(dataDir.resolve("equation.db"));
        waveStore = new WaveStore(sqliteStorageBean);
        userService = new UserService(sqliteStorageBean);
        account = new Account(sqliteStorageBean, userService);
        // SignalServiceDataStore is used as a functional interface here, so its one abstract
        // method hands back the wave store on every call.
        SignalServiceDataStore rootStore = () -> waveStore;
        signalBridge = new SignalBridge(this, config, rootStore, new StoryService(), userService);
    }

    public SqliteStorageBean getSqliteStorageBean() {
        return sqliteStorageBean;
    }

    public NetworkMonitor getNetworkMonitor() {
        return networkMonitor;
    }

    public SignalBridge getSignalBridge() {
        return signalBridge;
    }

    public WaveStore getWaveStore() {
        return waveStore;
    }

    public Account getAccount() {
        return account;
    }

    public void setMessagingClient(MessagingClient client) {
        // Stored here for call messages and also passed to the bridge, so both deliver events to
        // the same client.
        this.messagingClient = client;
        signalBridge.setMessagingClient(client);
    }

    public SignalServiceCipherResult mydecrypt(SignalServiceEnvelope envelope) throws InvalidMessageException {
        // Decrypts with the manager's own SignalServiceCipher; the declared
        // InvalidMessageException propagates to the caller unhandled.
        return cipher.decrypt(envelope);
    }

    public void processSyncMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.SyncMessage syncMessage,
            UserDbRecord sender, RecipientRecord channel) {
        // The processor works from the sync message alone, resolving each read entry's author from
        // the ACI that entry carries.
        syncMessageProcessor.processSyncMessage(syncMessage);
    }

    public void processCallMessage(SignalServiceProtos.Content content, UserDbRecord sender, int device, long timestamp) {
        // Forwards the call part of the content straight to the messaging client with the sender's
        // device and timestamp; nothing is stored.
        messagingClient.gotCallMessage(sender, device, content.getCallMessage(), timestamp);
    }

    public Optional<RecipientRecord> getGroupRecipient(SignalServiceProtos.GroupContextV2 group) {
        try {
            // The master key alone determines the group: secret params are derived from it, and
            // their public params yield the group identifier used as the storage lookup key. When
            // no stored group matches, the result is an empty Optional.
            GroupSecretParams params = GroupSecretParams.deriveFromMasterKey(new GroupMasterKey(group.getMasterKey().toByteArray()));
            return sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(params.getPublicParams().getGroupIdentifier()).map(GroupRecord::recipient);
        } catch (InvalidInputException e) {
            // A master key the zkgroup library rejects becomes an unchecked
            // IllegalArgumentException, so callers need no checked handling.
            throw new IllegalArgumentException(e);
        }
    }

    public RecipientRecord createGroupRecipient(SignalServiceProtos.GroupContextV2 group) {
        // Pairs with getGroupRecipient: the master key bytes and revision from the context create
        // the group row, and that row's recipient is returned.
        return sqliteStorageBean.getGroupData().createGroup(group.getMasterKey().toByteArray(), group.getRevision(), null).recipient();
    }

    /** Maps a body range style number of the wire format; 0 (none) or unknown gives null. */
    public static BodyRange.Style getStyleFromProto(int style) {
        // A wire value is offset by one from the enum index, since 0 means no style. Style 1 gives
        // values()[0], and with N constants style N gives the last one. 0, negatives, and N+1 or
        // more give null.
        return style > 0 && style <= BodyRange.Style.values().length ? BodyRange.Style.values()[style - 1] : null;
    }

    /** The members of the group, less ourselves. */
    public Set<UserKey> getGroupUsers(GroupRecord group) {
        // Our own key comes from the user cache's self record and is compared by equals against
        // each member.
        UserKey self = sqliteStorageBean.getUserCache().getSelf().key();
        // The result is a new set, so a member listed twice appears once. An empty group, or one
        // holding only us, gives an empty set.
        return group.members().stream().filter(member -> !member.equals(self)).collect(Collectors.toSet());
    }

    public ServiceId getServiceId(RecipientKey recipientKey) {
        return sqliteStorageBean.getUserData().findByRecipientKey(recipientKey).getServiceId().get();
    }

    /** For an edit (origTimestamp > 0), points the request at the author's message sent at that time. */
    public void handleEditedMessage(long origTimestamp, RecipientKey author, InsertMessageRequest request) {
        // Only exactly 0 skips the lookup; any other value is treated as the sent time of the
        // message being edited.
        if (origTimestamp == 0) {
            return;
        }
        // The edit's author is resolved to a user row, whose key is what the message table stores
        // as the sender.
        UserDbRecord user = sqliteStorageBean.getUserData().findByRecipientKey(author);
        MessageDbRecord original = sqliteStorageBean.getMessageData().findBySenderAndDateSent(user.key(), origTimestamp);
        // When no message from that author at that time is stored, the request is left untouched
        // and is inserted as an ordinary new message.
        if (original != null) {
            request.setOriginalMessageKey(original.key());
        }
    }

    public void storeQuoteInfo(MessageKey messageKey, MessageKey quotedMessageKey, SignalServiceProtos.DataMessage.Quote quote) {
        // Links the new message to the quoted one in message storage, keyed by the new message's
        // key.
        sqliteStorageBean.getMessageData().setQuote(messageKey, quotedMessageKey);
    }

    public MessageRecord getMessageRecordFromDb(MessageDbRecord message) {
        // Combines the stored row with its sender's full user record from the user service and its
        // receiver's recipient record. This is the shape the messaging client receives in
        // gotMessageRecord.
        return new MessageRecord(message, userService.getUserByUserKey(message.senderKey()),
                sqliteStorageBean.getRecipientData().findByKey(message.receiverKey()));
    }
}
