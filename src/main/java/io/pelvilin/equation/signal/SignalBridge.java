/*
 * Connects the local SQLite-backed client data to the messaging service. The constructor builds
 * the network configuration and an HTTP API wrapper, then starts an asynchronous task that creates
 * two network clients (one with account credentials, one without) and a sender that uses both.
 * startListening must come after construction: it waits for that task, then runs one reader thread
 * per client, and each thread decrypts envelopes and routes their content to sync, data, canvas,
 * proxy, typing, receipt, call and edit handlers. Outgoing direct and group messages are stored
 * locally before they go through the shared sender. Group sends are split between sender-key
 * delivery and per-recipient delivery. Static helpers verify, decrypt and decompress a transferred
 * backup file whose last 32 bytes are an HMAC.
 */
package io.pelvilin.equation.signal;

import com.gluonhq.snl.NetworkClient;
import com.gluonhq.snl.Response;
import com.google.protobuf.ByteString;

import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.clientdata.canvas.CanvasDbRecord;
import io.pelvilin.clientdata.canvas.CanvasKey;
import io.pelvilin.clientdata.canvas.CreateCanvasRequest;
import io.pelvilin.clientdata.canvas.UpdateCanvasRequest;
import io.pelvilin.clientdata.channel.ChannelKey;
import io.pelvilin.clientdata.channel.ChannelRecord;
import io.pelvilin.clientdata.group.GroupRecord;
import io.pelvilin.clientdata.message.BodyRange;
import io.pelvilin.clientdata.message.InsertMessageRequest;
import io.pelvilin.clientdata.message.MessageDbRecord;
import io.pelvilin.clientdata.message.MessageKey;
import io.pelvilin.clientdata.message.ReceiptType;
import io.pelvilin.clientdata.proxy.ProxyRecord;
import io.pelvilin.clientdata.recipient.RecipientKey;
import io.pelvilin.clientdata.recipient.RecipientRecord;
import io.pelvilin.clientdata.user.UnidentifiedAccessUtil;
import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.clientdata.user.UserKey;
import io.pelvilin.equation.AttachmentUtil;
import io.pelvilin.equation.BackupImporter;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.MessageContentProcessor;
import io.pelvilin.equation.NetworkMonitor;
import io.pelvilin.equation.StoryService;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.attachment.SignalServiceAttachment;
import io.pelvilin.equation.attachment.SignalServiceAttachmentPointer;
import io.pelvilin.equation.attachment.SignalServiceAttachmentStream;
import io.pelvilin.equation.groups.ClientZkOperations;
import io.pelvilin.equation.groups.GroupsV2Operations;
import io.pelvilin.equation.incoming.SyncMessageProcessor;
import io.pelvilin.equation.internal.LockImpl;
import io.pelvilin.equation.internal.TrustStoreImpl;
import io.pelvilin.equation.message.MessagingClient;
import io.pelvilin.equation.model.Attachment;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.model.RegistrationResponse;
import io.pelvilin.equation.net.NetworkAPI;
import io.pelvilin.equation.net.NetworkConfiguration;
import io.pelvilin.equation.net.SignalSender;
import io.pelvilin.equation.proxy.QuicServerTransport;
import io.pelvilin.equation.registration.AccountRegistration;
import io.pelvilin.equation.user.UserRecord;
import io.pelvilin.equation.user.UserService;
import io.pelvilin.equation.util.SignalServiceProtoUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.Security;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.signal.libsignal.messagebackup.BackupKey;
import org.signal.libsignal.messagebackup.MessageBackupKey;
import org.signal.libsignal.metadata.certificate.CertificateValidator;
import org.signal.libsignal.metadata.certificate.InvalidCertificateException;
import org.signal.libsignal.protocol.InvalidKeyException;
import org.signal.libsignal.protocol.InvalidMessageException;
import org.signal.libsignal.protocol.InvalidRegistrationIdException;
import org.signal.libsignal.protocol.NoSessionException;
import org.signal.libsignal.protocol.ServiceId;
import org.signal.libsignal.protocol.ecc.Curve;
import org.signal.libsignal.protocol.ecc.ECPublicKey;
import org.signal.libsignal.zkgroup.InvalidInputException;
import org.signal.libsignal.zkgroup.groups.GroupIdentifier;
import org.signal.libsignal.zkgroup.groups.GroupSecretParams;
import org.whispersystems.signalservice.api.SignalServiceDataStore;
import org.whispersystems.signalservice.api.crypto.ContentHint;
import org.whispersystems.signalservice.api.crypto.EnvelopeMetadata;
import org.whispersystems.signalservice.api.crypto.SignalServiceCipherResult;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccess;
import org.whispersystems.signalservice.api.crypto.UnidentifiedAccessPair;
import org.whispersystems.signalservice.api.crypto.UntrustedIdentityException;
import org.whispersystems.signalservice.api.messages.SendMessageResult;
import org.whispersystems.signalservice.api.messages.SignalServiceEnvelope;
import org.whispersystems.signalservice.api.messages.SignalServiceGroupV2;
import org.whispersystems.signalservice.api.push.SignalServiceAddress;
import org.whispersystems.signalservice.api.push.TrustStore;
import org.whispersystems.signalservice.api.util.CredentialsProvider;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

/**
 * One instance serves one account's stores. Its sender and client fields are reassigned each time
 * createMessagePipes runs, so every send and read goes through whichever objects the latest
 * accepted rebuild created.
 */
public class SignalBridge {

    private static final Logger LOG = Logger.getLogger(SignalBridge.class.getName());
    public static String              SIGNAL_USER_AGENT = "Signal-Desktop/5.30.0 Linux";
    /**
     * Base64 form of the public key that getCertificateValidator decodes as the root for
     * sealed-sender certificates; package-private and non-final.
     */
    static String UNIDENTIFIED_SENDER_TRUST_ROOT = "BXu6QIKVz5MA8gstzfOgRQGqyLqOwNKHL6INkv3IHWMF";
    public static String ZKGROUP_SERVER_PUBLIC_PARAMS = "AMhf5ywVwITZMsff/eCyudZx9JDmkkkbV6PInzG4p8x3VqVJSFiMvnvlEKWuRob/1eaIetR31IYeAbm0NdOuHH8Qi+Rexi1wLlpzIo1gstHWBfZzy1+qHRV5A4TqPp15YzBPm0WSggW6PbSn+F4lf57VCnHF7p8SvzAA2ZZJPYJURt8X7bbg+H3i+PEjH9DXItNEqs2sNcug37xZQDLm7X36nOoGPs54XsEGzPdEV+itQNGUFEjY6X9Uv+Acuks7NpyGvCoKxGwgKgE5XyJ+nNKlyHHOLb6N1NuHyBrZrgtY/JYJHRooo5CEqYKBqdFnmbTVGEkCvJKxLnjwKWf+fEPoWeQFj5ObDjcKMZf2Jm2Ae69x+ikU5gBXsRmoF94GXTLfN0/vLt98KDPnxwAQL9j5V1jGOY8jQl6MLxEs56cwXN0dqCnImzVH3TZT1cJ8SW1BRX6qIVxEzjsSGx3yxF3suAilPMqGRp4ffyopjMD1JXiKR2RwLKzizUe5e8XyGOy9fplzhw3jVzTRyUZTRSZKkMLWcQ/gv0E4aONNqs4P+NameAZYOD12qRkxosQQP5uux6B2nRyZ7sAV54DgFyLiRcq1FvwKw2EPQdk4HDoePrO/RNUbyNddnM/mMgj4FW65xCoT1LmjrIjsv/Ggdlx46ueczhMgtBunx1/w8k8V+l8LVZ8gAT6wkU5J+DPQalQguMg12Jzug3q4TbdHiGCmD9EunCwOmsLuLJkz6EcSYXtrlDEnAM+hicw7iergYLLlMXpfTdGxJCWJmP4zqUFeTTmsmhsjGBt7NiEB/9pFFEB3pSbf4iiUukw63Eo8Aqnf4iwob6X1QviCWuc8t0LUlT9vALgh/f2DPVOOmR0RW6bgRvc7DSF20V/omg+YBw==";
    
    /**
     * Central manager this bridge delegates to for decryption, group lookups, sync and call
     * handling, user and message records, the account and its preferences, and the network
     * monitor.
     */
    private final EquationManager waveManager;

    /**
     * Assigned inside the asynchronous task of createMessagePipes, so it is null until
     * pipesCreated completes; every send method dereferences it, which makes that completion a
     * precondition for sending.
     */
    private SignalSender sender;
    /**
     * Client built with the account credentials; it feeds the first reader thread and is handed to
     * the sender.
     */
    private NetworkClient messagePipe;
    /**
     * Client built with empty credentials; it feeds the second reader thread and is handed to the
     * sender as its unidentified channel.
     */
    private NetworkClient unidentifiedMessagePipe;
    /**
     * Passed into the network configuration. Field initialisers run before the constructor body,
     * so it exists by the time createNetworkConfiguration reads it.
     */
    final TrustStore trustStore = new TrustStoreImpl();
    private CredentialsProvider credentialsProvider;
    private final LockImpl lock;
    private final SignalServiceDataStore rootStore;
    private final WaveStore aciStore;
    private final StoryService storyService;
    private final UserService userService;
    private final SqliteStorageBean sqliteStorageBean;
    /**
     * Handles most decrypted content. It receives this bridge at construction so it can call back,
     * and it receives the messaging client later through setMessagingClient.
     */
    private final MessageContentProcessor mcp;
    private final SyncMessageProcessor syncMessageProcessor;
    private NetworkConfiguration networkConfiguration;
    private final NetworkAPI networkAPI;
    private final GroupsV2Operations groupsV2Operations;
    /**
     * Null until setMessagingClient runs. Canvas updates, sent-receipt notices and stored-message
     * notices call it directly, so it must be set before traffic flows.
     */
    private MessagingClient waveClient; // to notify user about events
    /**
     * Runs the asynchronous direct sends of sendSignalMessage on two threads, so at most two such
     * sends are in flight at once and further tasks queue.
     */
    final ExecutorService messageExecutorService = Executors.newFixedThreadPool(2);
    private final Map<String, Object> config;
    /**
     * Completes once the constructor's pipe-creation task has assigned both clients and the
     * sender; startListening joins on it.
     */
    private final CompletableFuture<Void> pipesCreated;

    /**
     * Order matters here. The ACI store and its credentials are read before the content processor
     * and network configuration are built, and pipe creation starts only after networkAPI exists,
     * because its task hands networkAPI to the new sender. The optional proxy transport starts
     * first when the stored preference says so; if it fails to start, the error is logged and
     * construction continues.
     */
    public SignalBridge(EquationManager waveManager, Map<String, Object> config, SignalServiceDataStore rootStore, StoryService storyService, UserService userService) {
        this.waveManager = waveManager;
        this.rootStore = rootStore;
        this.storyService = storyService;
        this.userService = userService;
        this.config = config;
        LOG.info("Create SignalBridge with config "+config);
        this.sqliteStorageBean = waveManager.getSqliteStorageBean();
        // Defaults to false when the preference has never been stored.
        boolean useProxyServer = sqliteStorageBean.preference().getBoolean("proxyserver.enabled", false);
        if (useProxyServer) {
            QuicServerTransport qst = new QuicServerTransport();
            try {
                qst.startProcessing();
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            LOG.info("Proxy started, continue initializing SignalBridge");
        } else {
            LOG.info("No proxy, continue initializing SignalBridge");
            
        }
        // The cast requires the data store's ACI store to be a WaveStore; any other implementation
        // throws ClassCastException here.
        this.aciStore = (WaveStore) rootStore.aci();
        this.credentialsProvider = aciStore.getCredentialsProvider();
        lock = new LockImpl();
        mcp = new MessageContentProcessor(sqliteStorageBean, waveManager, storyService, this);
        syncMessageProcessor = new SyncMessageProcessor(waveManager);

        this.networkConfiguration = createNetworkConfiguration();

        // Built with the credentials and the manager's network monitor; registration, unlinking,
        // transfer, avatar download and raw requests all go through this object.
        networkAPI = new NetworkAPI(Optional.of(credentialsProvider), networkConfiguration, waveManager.getNetworkMonitor());
        boolean allowStories = true;
        // Returns at once. The clients are created on the common fork-join pool and may wait there
        // indefinitely for the network.
        pipesCreated = createMessagePipes();

        // Used in this class only by storeGroupAvatar, to decrypt group avatars with a group's
        // secret parameters.
        groupsV2Operations = new GroupsV2Operations(ClientZkOperations.create(
                networkConfiguration 
        ), 1000);
    }

    /**
     * Wall-clock milliseconds of the last accepted createMessagePipes call. A value of zero means
     * no call yet, so the first call always passes the one-second check.
     */
    long networkLastTried = 0;
    /**
     * Allows at most one rebuild per second. A call within 1000 ms of the previous accepted one
     * logs, prints a stack trace and returns an already completed future, leaving the existing
     * clients untouched. Example: a call accepted at t=5000 blocks a call at t=5800, since 800 <
     * 1000; a call at t=6000 gives exactly 1000, which is not less, so it proceeds.
     */
    private CompletableFuture<Void> createMessagePipes() {
        if ( (System.currentTimeMillis()- networkLastTried) < 1000) {
            LOG.severe("Requested to recreate network, but we tried less than a second ago");
            Thread.dumpStack();
            return CompletableFuture.completedFuture(null);
        } else {
            // Stamped before the task runs, so a second quick call is rejected even while the
            // first task is still waiting for the network.
            networkLastTried = System.currentTimeMillis();
            return CompletableFuture.runAsync(() -> {
                NetworkMonitor networkMonitor = waveManager.getNetworkMonitor();
                // While the monitor reports offline, the task blocks on a one-count latch. A
                // listener releases the latch on the first connected=true callback and ignores
                // false callbacks.
                if (!networkMonitor.networkStatus) {
                    // wait until the network becomes available
                    CountDownLatch cdl = new CountDownLatch(1);
                    Consumer<Boolean> callback = connected -> {if (connected) cdl.countDown();};
                    networkMonitor.addNetworkListener(callback);
                    try {
                        // If the wait is interrupted, the exception is logged and execution falls
                        // through to client creation. The listener removal on the next line runs
                        // only after a normal await.
                        cdl.await();
                        networkMonitor.removeNetworkListener(callback);
                    } catch (InterruptedException ex) {
                        LOG.log(Level.SEVERE, null, ex);
                    }
                }
                // Both clients use the SERVICE purpose and differ only in credentials: this one
                // gets the provider, and the next gets Optional.empty().
                messagePipe = NetworkClient.createNetworkClient(networkMonitor, networkConfiguration,  NetworkConfiguration.Purpose.SERVICE,Optional.of(credentialsProvider));
                unidentifiedMessagePipe = NetworkClient.createNetworkClient(networkMonitor, networkConfiguration,  NetworkConfiguration.Purpose.SERVICE,Optional.empty());
                // A rebuild replaces the sender with one that wraps the new clients and the shared
                // lock, so later sends use them.
                sender = new SignalSender(networkAPI, credentialsProvider, rootStore, messagePipe, unidentifiedMessagePipe, lock);
            });
        }
    }

    /**
     * Reads three config keys. useQuic and useStaging count as true only when the map holds
     * Boolean.TRUE, so a String "true" or a missing key gives false. The proxy and serverHost
     * values are cast to String, so a non-String value under either key throws ClassCastException.
     */
    private NetworkConfiguration createNetworkConfiguration() {
        String proxy = (String)config.get("proxy");
        boolean useQuic = Boolean.TRUE.equals(config.get("useQuic"));
        NetworkConfiguration answer = new NetworkConfiguration(trustStore);
        answer.setUseQuic(useQuic);
        if (Boolean.TRUE.equals(config.get("useStaging"))) {
            LOG.info("Staging requested");
            answer.setServerHost("https://chat.staging.signal.org");
        }
        String customHost = (String)config.get("serverHost");
        // Applied after the staging host, so when both are configured the custom host wins.
        if (customHost != null) {
            LOG.info("Custom serverhost provided: "+customHost);
            answer.setServerHost(customHost);
        }
        return answer;
    }

    public NetworkConfiguration getNetworkConfiguration() {
        return networkConfiguration;
    }

    public String getServerAddress() {
        return networkAPI.getServerAddress();
    }

    public Response sendRequest(HttpRequest request, byte[] payload) throws IOException {
        return networkAPI.sendRequest(request, payload);
    }

    /**
     * Stores the client here and forwards it to the content processor, so both report to the same
     * listener.
     */
    public void setMessagingClient(MessagingClient client) {
        this.waveClient = client;
        mcp.setMessagingClient(client);
    }

    public NetworkAPI getNetworkAPI() {
        return networkAPI;
    }

    /**
     * Builds a new validator on every call by decoding the Base64 trust root as a curve point read
     * from offset 0. A decoding failure is rethrown as an unchecked RuntimeException, so callers
     * never handle InvalidKeyException.
     */
    public static CertificateValidator getCertificateValidator() {
        try {
            ECPublicKey unidentifiedSenderTrustRoot = Curve.decodePoint(
                    Base64.getDecoder().decode(UNIDENTIFIED_SENDER_TRUST_ROOT), 0);
            return new CertificateValidator(unidentifiedSenderTrustRoot);
        } catch (InvalidKeyException e) {
            throw new RuntimeException("Error creating certificateValidator", e);
        }
    }

    public MessageContentProcessor getMessageContentProcessor() {
        return mcp;
    }
  

    /**
     * Blocks the caller until pipe creation finishes, which can take indefinitely while the
     * network stays down. If the creation task failed, join throws an unchecked
     * CompletionException, and this method does not catch it.
     */
    public void startListening() {
        LOG.info("Start startlistening. From now on, Equation may call into Wave.");
        try {
            // Waits until the pipes that the constructor requested exist.
            pipesCreated.join();
            // If the first pipe is null, the IOException is caught below and the second reader
            // thread is never started.
            processMessagePipe(messagePipe, "MessagePipeProcessor");
            processMessagePipe(unidentifiedMessagePipe, "UnidentifiedMessagePipeProcessor");
            LOG.info("Done startListening");
        } catch (IOException ex) {
            LOG.info("We can't start listening due to "+ex);
            ex.printStackTrace();
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Halts whichever clients exist. A reader thread whose next read then fails sees the HALT
     * status in its catch block and ends its loop.
     */
    public void shutdown() {
        if (messagePipe != null) {
            this.messagePipe.halt();
        }
        if (unidentifiedMessagePipe != null) {
            this.unidentifiedMessagePipe.halt();
        }
    }
    /**
     * Wall-clock milliseconds of the last key request; requestStorageKey ignores calls made less
     * than 10 seconds after it.
     */
    long lastKeysRequest = 0;
    


    static {
        // Runs once at class load. It registers the BouncyCastle provider, raises the crypto
        // policy limit, and copies the bundled wwg.jks resource to a temporary file that becomes
        // the JVM-wide default TLS trust store. These system properties apply to every default SSL
        // context created later in the process, not only to this class.
        Security.addProvider(new BouncyCastleProvider());
        Security.setProperty("crypto.policy", "unlimited");
        try {
            Path target = Files.createTempFile("wwg", ".jks");
            InputStream res = EquationManager.class.getResourceAsStream("/wwg.jks");  
            Files.copy(res, target, StandardCopyOption.REPLACE_EXISTING);
            System.setProperty("javax.net.ssl.trustStore", target.toString());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            // The temporary copy is deleted on normal JVM exit; until then the trust store
            // property keeps pointing at it.
            target.toFile().deleteOnExit();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Sends a KEYS sync request through the sender, at most once per 10 seconds. Example: a
     * request at t=0 sets lastKeysRequest, so a call at t=9000 (9000 < 10000) returns without
     * sending, while a call at t=10000 sends. The stamp is set before the send, so a send that
     * throws still blocks retries for the next 10 seconds.
     */
    public void requestStorageKey() throws IOException {
        if (System.currentTimeMillis() - lastKeysRequest < 10000) {
            LOG.warning("We got a request to get Keys, but we ignore since we already tried at "+lastKeysRequest);
            return;
        }
        lastKeysRequest = System.currentTimeMillis();

        SignalServiceProtos.SyncMessage.Builder syncBuilder = SignalServiceProtos.SyncMessage.newBuilder();
        syncBuilder.setRequest(SignalServiceProtos.SyncMessage.Request.newBuilder()
                .setType(SignalServiceProtos.SyncMessage.Request.Type.KEYS));
        LOG.info("Send syncMessage with a request for keys");
        SendMessageResult result = sender.sendSyncMessage(syncBuilder.build());
        LOG.info("Did send sendSyncMessage for keys, result = "+result + " and success = "+result.isSuccess());
    }
    /**
     * Starts one reader thread per pipe, and throws IOException before starting anything if the
     * pipe is null. The thread batches database writes while the backlog drains: it switches the
     * connection to manual commit and commits every 100 reads. It turns autocommit on when the
     * pipe returns a null envelope, or once 15 minutes have passed since the thread started.
     */
    void processMessagePipe(NetworkClient pipe, String name) throws IOException {
        LOG.info("Start processMessagePipe "+pipe+ " named "+name);
        if (pipe == null) {
            throw new IOException("Should not start listening without valid pipe");
        }
        // Commit batch size for the backlog phase. With 250 queued envelopes followed by a null
        // read, commits happen after reads 100 and 200, and the remaining 50 are committed when
        // autocommit is enabled, because JDBC commits the open transaction when autocommit is
        // switched on.
        int messagesPerTransaction = 100;
        Thread t = new Thread(name) {
            @Override
            public void run() {
                int failures = 0;
                long msgCount = 0;
                boolean listen = true;
                boolean autoCommit = false;
                long startTime = System.currentTimeMillis();
                try {
                    // Manual commit is set on the connection getConnection returns; if this fails,
                    // the error is logged and the loop runs anyway.
                    sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                } catch (SQLException ex) {
                    LOG.log(Level.SEVERE, null, ex);
                }
                while (listen) {
                    try {
                        LOG.info("[MessagePipe] waiting for envelope...");
                        // Waits up to 300 seconds for an envelope; a null return is treated below
                        // as the end of the backlog.
                        SignalServiceEnvelope envelope = pipe.read(300, TimeUnit.SECONDS);
                        LOG.info("Envelope = "+envelope);
                        // The counter advances before the null check, so null reads also count
                        // toward the 100-read batch.
                        msgCount++;
                        if (!autoCommit && msgCount % messagesPerTransaction == 0) {
                            LOG.info("Still receiving past messages, commit now with "+msgCount+" messages");
                            sqliteStorageBean.getConnection().commit();
                        }
                        // 1000 * 60 * 15 = 900000 ms. Past that age the thread forces autocommit
                        // even if the pipe has never returned null.
                        if (!autoCommit && (System.currentTimeMillis() - startTime) > 1000 * 60 * 15) {
                            LOG.warning("After 15 minutes, we're still not in autoCommit, hard force, msgcount= "+msgCount);
                            autoCommit = true;
                            sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                        }
                        // Once autocommit is on it stays on for the rest of this thread's life;
                        // later null reads only log a warning.
                        if (envelope == null) {
                            LOG.info("Got indication that queue is empty, we processed backlog with count = "+msgCount);
                            if (autoCommit) {
                                LOG.warning("We're already in autoCommit");
                            } else {
                                autoCommit = true;
                                sqliteStorageBean.getConnection().setAutoCommit(autoCommit);
                                LOG.info("DB is in autocommit now");
                            }

                            // Skips decryption and timing for the empty-queue signal and goes
                            // straight back to reading.
                            continue;
                        }
                        LOG.info(name + "[PMP] got envelope "+Objects.hashCode(envelope)+" with type = " + envelope.getType() + " and source =  " + envelope.getSourceIdentifier() + "or "+envelope.getSourceUuid() + ", will now decrypt");
                         long processStart = System.currentTimeMillis();

                        // Envelopes of receipt type are skipped entirely, without decryption;
                        // receipts carried inside decrypted content are handled in
                        // processIncomingMessage.
                        if (!envelope.isReceipt()) {
                            // The manager may return null here, and processIncomingMessage returns
                            // at once in that case.
                            SignalServiceCipherResult cipherResult = waveManager.mydecrypt(envelope);
                            processIncomingMessage(cipherResult, envelope.getEnvelope());
                        }
                      
                        long delta = System.currentTimeMillis() - processStart;
                        LOG.info("[PMP] processed content in "+delta);
                    } catch (Throwable ex) {
                        if (pipe.getWsStatus() == NetworkClient.WsStatus.HALT) {
                            listen = false;
                            LOG.info("NetworkClient used by "+pipe+" was closed. Stop processing this pipe.");
                        } else {
                            ex.printStackTrace();
                            System.err.println("Despite the above exception, we continue listening.");
                            LOG.log(Level.SEVERE, "THIS SHOULD NOT HAVE HAPPENED! Investigate logs", ex);
                        }
                    }
                }
                LOG.warning("We stopped listening for incoming messages.");
            }
        };
        t.start();
    }

    /**
     * Resolves the sender, creating a user for an unknown source, and the destination recipient.
     * It then applies the ignore rules and handles each content part present in a fixed order:
     * sync, data, typing, receipt, call, edit. The typing and receipt checks return instead of
     * skipping, so a disabled typing-indicator or read-receipt preference also stops any parts
     * later in that order.
     */
    public void processIncomingMessage(SignalServiceCipherResult cipherResult, SignalServiceProtos.Envelope envelope ) throws InvalidMessageException, IOException {
        if (cipherResult == null) {
            LOG.warning("We have a null cipherResult, could be a nosession exception which is handled. Just return now.");
            return;
        }
        SignalServiceProtos.Content content = cipherResult.getContent();
        EnvelopeMetadata metadata = cipherResult.getMetadata();
        LOG.info("Got cipherresult "+cipherResult+ " with metadata = "+metadata + " and me164 = "+metadata.getSourceE164());
        LOG.info("servertimestamp = " + envelope.getServerTimestamp() + " and src timestamp = " + envelope.getTimestamp());
        LOG.finest("Content = "+content);
        // Address built from the decrypted metadata's source service ID and phone number.
        SignalServiceAddress address = new SignalServiceAddress(metadata.getSourceServiceId(), metadata.getSourceE164());
        if (content != null) {
            String srcUuid = address.getServiceId().toString();
            LOG.info("Process Content "+address.getServiceId() + " and uuid = "+address.getUuid());
            srcUuid = address.getServiceId().toString();
            // Looked up by source service ID; a miss leads to creating the user below, not to
            // dropping the message.
            UserDbRecord sender = sqliteStorageBean.getUserData().getUserForServiceId(metadata.getSourceServiceId());
            if (sender == null) {
                LOG.warning("We don't know sender yet "+metadata.getSourceServiceId()   +":"+metadata.getSourceDeviceId()+":"+metadata.getSourceE164());
                // The cast requires the source to be an ACI; any other ServiceId kind fails with
                // ClassCastException.
                sender = sqliteStorageBean.getUserData().createUser((ServiceId.Aci) metadata.getSourceServiceId(), null, false);
            }
            // The destination is the group for group-context content and the sender's own
            // recipient otherwise. It is null for a group typing message whose group is not
            // stored, and such a message is dropped.
            RecipientRecord channelRecipient = getMessageDestination(content, sender);
            LOG.info("Sender = "+sender.key() + ", channel = "+channelRecipient);
            if (channelRecipient == null) {
                LOG.severe("Thread Recipient null! Ignore this message");
                return;
            }
            LOG.info("Got message for channelRecipientKey = "+channelRecipient.key());
            ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(channelRecipient.key());
            LOG.info("channelKey = "+channelKey);
            
            try {
                // The sender's own recipient record and the destination are passed, so the ignore
                // rules can depend on either.
                boolean ignoreMe = mcp.shouldIgnore(content, (RecipientRecord)sqliteStorageBean.getRecipientData().findByKey(sender.recipientKey()), channelRecipient);
                if (ignoreMe) {
                    LOG.warning("IGNORE message from "+sender.aci());
                    return;
                } else {
                    LOG.info("dont ignore message from "+sender.aci());
                }
            } catch (Throwable t) {
                // An exception in the ignore check is logged, and the message is then processed as
                // if it were not ignored.
                LOG.log(Level.SEVERE, "Error checking ignore rules", t);
                t.printStackTrace();
            }
            
             // Sync content goes to the manager together with the resolved sender and destination.
             if (content.hasSyncMessage()) {
                LOG.info("[MessagePipe] envelope has syncmessage");
                SignalServiceProtos.SyncMessage syncMessage = content.getSyncMessage();
                waveManager.processSyncMessage(envelope, syncMessage, sender, channelRecipient);
            }
            // Canvas and proxy payloads go to their own handlers and never reach the content
            // processor; every other data message does.
            if (content.hasDataMessage()) {
                SignalServiceProtos.DataMessage dataMessage = content.getDataMessage();
                if (dataMessage.hasCanvasMessage()) {
                    processCanvasMessage(channelRecipient.key(), sender, dataMessage);
                } else if (dataMessage.hasProxyMessage()) {
                    processProxyMessage(dataMessage);
                } else {
                    mcp.processDataMessage(envelope, content.getDataMessage(), sender, channelRecipient);
                }
            }
            if (content.hasTypingMessage()) {
                LOG.info("[MessagePipe] envelope has typingmessage");
                // Typing content is dropped when our own typing-indicator preference is off,
                // mirroring the send side.
                if (!waveManager.getAccount().getPreferences().typingIndicators()) {
                    LOG.info("We don't send typing indicators, so we shouldn't read them either.");
                    return;
                }
                mcp.processTypingMessage(content.getTypingMessage(), sender.recipientKey(), channelRecipient.key());
            }
            if (content.hasReceiptMessage()) {
                // Checked on every receipt message, so a preference change takes effect on the
                // next one.
                if (!isReadReceiptsEnabled()) {
                    LOG.info("We don't have readReceipts enabled, ignore this message.");
                    return;
                }
                LOG.info("[MessagePipe] envelope has receiptmessage.");
                mcp.processReceiptMessage(content.getReceiptMessage(), envelope.getTimestamp(), sender.recipientKey());
            }
            if (content.hasCallMessage()) {
                // Age is measured against the sender's envelope timestamp, not the server
                // timestamp.
                long timediff = (System.currentTimeMillis() - envelope.getTimestamp());
                if (timediff > 1000*60) {
                    LOG.info("Storing but not processing old call offer mesage, elapsed time = " +timediff);
                }
                // Old call content is only logged as old above; it is still passed on, together
                // with the source device ID and envelope timestamp.
                waveManager.processCallMessage(content, sender, metadata.getSourceDeviceId(), envelope.getTimestamp());
            }
            // Edit content goes through the five-argument processDataMessage, whose last argument
            // is the timestamp of the message being edited.
            if (content.hasEditMessage()) {
                LOG.info("We have an edit message");
                 mcp.processDataMessage(envelope, content.getEditMessage().getDataMessage(), sender, channelRecipient, content.getEditMessage().getTargetSentTimestamp());
            }
        }
        
    }

    /**
     * Converts incoming body ranges to local ones: mentions by ACI, and the rest by style number
     * mapped through EquationManager.getStyleFromProto. It then creates a canvas for the channel
     * if none exists, or updates the first stored record otherwise. The version is narrowed from
     * long to int with a plain cast, so values above Integer.MAX_VALUE wrap to negative.
     */
    public void processCanvasMessage(RecipientKey rKey, UserDbRecord sender, SignalServiceProtos.DataMessage dataMessage) {
        LOG.info("Need to update canvas for recipient "+rKey);
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(rKey);
        SignalServiceProtos.DataMessage.CanvasMessage canvasMessage = dataMessage.getCanvasMessage();
        String content = canvasMessage.getContent();
        List<SignalServiceProtos.BodyRange> bodyRangesList = canvasMessage.getBodyRangesList();
        List<BodyRange> bodyRanges = new ArrayList<>();
        for (SignalServiceProtos.BodyRange bodyRange: bodyRangesList) {
            // A range that carries a mention ACI is treated as a mention even if a style is also
            // set.
            if (bodyRange.hasMentionAci()) {
                bodyRanges.add(BodyRange.fromMentionAci(bodyRange.getMentionAci(), bodyRange.getStart(), bodyRange.getLength()));
            } else {
                BodyRange.Style style = EquationManager.getStyleFromProto(bodyRange.getStyle().getNumber());
                bodyRanges.add(BodyRange.fromStyle(style,bodyRange.getStart(), bodyRange.getLength() ));
            }
        }
        // Canvases are looked up by channel, so each channel is expected to hold at most one.
        List<CanvasDbRecord> records = sqliteStorageBean.getCanvasData().getByChannel(channelKey);
        CanvasKey canvasKey = null;
        if (records.isEmpty()) {
            LOG.info("We don't have a canvas yet. New version = "+canvasMessage.getVersion());
            String ui = UUID.randomUUID().toString();
            // The identifier comes from the message, and the sender's recipient key is recorded as
            // the author.
            CreateCanvasRequest createCanvasRequest = new CreateCanvasRequest(channelKey, canvasMessage.getIdentifier(), sender.recipientKey(), canvasMessage.getContent(), bodyRanges, (int)canvasMessage.getVersion());
            canvasKey = sqliteStorageBean.getCanvasData().createCanvas(createCanvasRequest);
        } else {
            // When several canvases exist, only the first one returned is updated and the others
            // are left as they are.
            if (records.size() > 1) LOG.severe("We have more than 1 canvas on channel "+channelKey);
            CanvasKey key = records.get(0).key();
            LOG.info("our most recent version was "+records.get(0).version()+" and new one = "+canvasMessage.getVersion());
            UpdateCanvasRequest updateCanvasRequest = new UpdateCanvasRequest(key, sender.recipientKey(), canvasMessage.getContent(), bodyRanges, (int)canvasMessage.getVersion());
            canvasKey = sqliteStorageBean.getCanvasData().updateCanvas(updateCanvasRequest);
        }
        // A null key from create or update means nothing is reread and the client hears nothing.
        if (canvasKey != null) {
            CanvasDbRecord canvasRecord = sqliteStorageBean.getCanvasData().findByKey(canvasKey);
            waveClient.gotCanvasUpdate(canvasRecord);
        }
    }

    /**
     * Stores a new proxy row built from the message's host, port, identifier and remote ID, with
     * null as the first ProxyRecord component. Every call reaches createProxy, so a repeated
     * message is stored again unless createProxy itself rejects it.
     */
    public void processProxyMessage(SignalServiceProtos.DataMessage dataMessage) {
        SignalServiceProtos.DataMessage.ProxyMessage msg = dataMessage.getProxyMessage();
        ProxyRecord pr = new ProxyRecord(null, msg.getHost(), msg.getPort(), msg.getIdentifier(), msg.getRemoteId());
        sqliteStorageBean.getProxyData().createProxy(pr);
        LOG.info("Added proxy: "+pr);
    }

    public Attachment downloadAndStoreAttachmentMedia(SignalServiceAttachment ssa, Path destinationDir) {
        if (ssa.isStream()) {
            SignalServiceAttachmentStream stream = (SignalServiceAttachmentStream) ssa.asStream();
             InputStream is = stream.getInputStream();
             try {
                 LOG.severe("Stream attachemnt not supported!");
                 int len = is.available();
                 byte[] b = new byte[len];
                 is.read(b);
                 Path tf = Files.createTempFile("att", "");
                 Files.write(tf,b);
             } catch (IOException ex) {
                 LOG.log(Level.SEVERE, null, ex);
             }
            return null;
        }
        Thread.dumpStack();
        throw new RuntimeException();
    }

    /**
     * Picks the recipient that owns an incoming message by testing, in order: a group story with a
     * master key, a data message with group context, an edit whose inner data message has group
     * context, and a typing message with a group ID. The first match decides. Each content kind
     * that matches none of these goes to the sender's own recipient record.
     */
    private RecipientRecord getMessageDestination(SignalServiceProtos.Content message, UserDbRecord sender) {
        if (message.hasStoryMessage() && message.getStoryMessage().hasGroup() && message.getStoryMessage().getGroup().hasMasterKey()) {
            // An unknown story group falls back to the sender's recipient rather than creating the
            // group.
            return waveManager.getGroupRecipient(message.getStoryMessage().getGroup())
                .orElse((RecipientRecord)sqliteStorageBean.getRecipientData().findByKey(sender.recipientKey()));
        }
        else if (SignalServiceProtoUtil.hasGroupContext(message.getDataMessage())) {
            SignalServiceProtos.GroupContextV2 groupV2 = message.getDataMessage().getGroupV2();
            LOG.info("We have a group context");
            // An unknown group in a data message is created on the spot, so the first message from
            // a new group also registers it.
            return waveManager.getGroupRecipient(groupV2)
                .orElseGet(() ->{
                        return waveManager.createGroupRecipient(groupV2);
                    });
        }
        else if (message.hasEditMessage() && SignalServiceProtoUtil.hasGroupContext(message.getEditMessage().getDataMessage())) {
            // An unknown group in an edit falls back to the sender's recipient, unlike the
            // data-message branch.
            return waveManager.getGroupRecipient(message.getEditMessage().getDataMessage().getGroupV2())
                .orElseGet(() -> {
                    return (RecipientRecord)sqliteStorageBean.getRecipientData().findByKey(sender.recipientKey());
                });
        } else if (message.hasTypingMessage() && message.getTypingMessage().hasGroupId()) {
            GroupIdentifier groupIdentifier = null;

            ByteString groupId = message.getTypingMessage().getGroupId();
            try {
                // If the bytes are not a valid identifier, the error is logged and groupIdentifier
                // stays null.
                groupIdentifier = new GroupIdentifier(groupId.toByteArray());
            } catch (InvalidInputException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
            // With no valid identifier, control skips this block and reaches the sender fallback
            // at the end.
            if (groupIdentifier != null) {
                Optional<GroupRecord> group = sqliteStorageBean.getGroupData().getGroupByGroupIdentifier(groupIdentifier);
                if (group.isEmpty() && group.isEmpty()) {
                    LOG.warning("Grouptypingmessage with unknown group, this can be null");
                    return null;
                } else {
                    return group.get().recipient();
                }
            }
        }
        // Reached for direct messages, for typing messages without a group ID, and for invalid
        // group IDs.
        LOG.info("return sender as destination: "+sender.recipientKey());
        return (RecipientRecord) sqliteStorageBean.getRecipientData().findByKey(sender.recipientKey());
    }

 

    /**
     * Sends one direct data message on the two-thread executor and returns the message's own
     * timestamp at once, before the send completes. Sealed-sender access is built from the
     * recipient's mode and profile key plus our own profile key, and a certificate or input
     * failure there becomes IOException. Send failures are only logged; they never reach the
     * caller.
     */
    public long sendSignalMessage(ServiceId serviceId, SignalServiceProtos.DataMessage message, MessageDbRecord messageDbRecord) throws IOException {
        LOG.info("msg timestamp = "+message.getTimestamp() + " with quote? "+message.hasQuote()+" to = "+serviceId);
        SignalServiceAddress add = new SignalServiceAddress(serviceId);
        UserDbRecord user = sqliteStorageBean.getUserData().getUserForServiceId(serviceId);
        UserDbRecord self = sqliteStorageBean.getUserCache().getSelf();
        try {
            Optional<UnidentifiedAccessPair> uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), self.profileKey()));
            long timestamp = message.getTimestamp();
            String destid = add.getServiceId().toString();
            SendMessageResult res = null;
            if (!self.getServiceId().get().toServiceIdString().equals(destid)) {
                // Checked send exceptions are wrapped in IllegalArgumentException so that they
                // reach the exceptionally stage below as a failed future.
                CompletableFuture<SendMessageResult> sendTask = CompletableFuture.supplyAsync(() -> {
                    try {
                        LOG.info("MESSAGE = "+message);
                        return (sender.sendDataMessage(add, uap, ContentHint.RESENDABLE, message, true, false));
                    } catch (UntrustedIdentityException | IOException sendFailure) {
                        Logger.getLogger(EquationManager.class.getName()).log(Level.SEVERE, null, sendFailure);
                        throw new IllegalArgumentException(sendFailure);
                    }
                }, messageExecutorService);
    
                // Any failure is turned into a network-failure result for this address, so
                // thenAccept always receives a result and only a success updates the database.
                sendTask.exceptionally(exception -> {
                    LOG.log(Level.SEVERE, "Error sending message", exception);
                    return SendMessageResult.networkFailure(add);
                }).thenAccept(result -> {
                    if (result.isSuccess()) {
                        LOG.info("Succeeded sending message");
                        if (messageDbRecord != null) {
                            // Marks the stored row SENT with the timestamp captured before the
                            // send, which equals the data message's own timestamp.
                            sqliteStorageBean.getMessageData().updateReceiptStatus(messageDbRecord.key(), ReceiptType.SENT, timestamp);
                            // The client is told about a SENT receipt for the record's dateSent,
                            // with null as the sender key.
                            waveClient.gotReceiptMessage(null, messageDbRecord.receiverKey(), ReceiptType.SENT.getV(), List.of(messageDbRecord.dateSent()), timestamp);
                        }
                    } else {
                        LOG.warning("Result for sending message = "+result);
                    }
                    LOG.info("Need to update receipt on client msg");
                });
            } else {
                throw new RuntimeException();
            }
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, "UntrustedIdentityException!", ex);
            
            throw new IOException("Could not send message to "+add, ex);
        }

        // Same value that was captured before the send was queued.
        return message.getTimestamp();
    }
    /**
     * Send a groupmessage.
     * @param origTimestamp >0 if this is an editedmessage
     */
    public long sendSignalGroupMessage(SignalServiceProtos.DataMessage message, GroupRecord mygroup, long origTimestamp) throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException  {
        boolean success = false;
            
        // Serialized group identifier, passed to both send paths.
        final byte[] groupId = mygroup.getGroupIdentifier().serialize();
        Set<UserKey> groupUsers = waveManager.getGroupUsers(mygroup);
        // The distribution ID groups the sender-key state for this group.
        final UUID distribution = mygroup.distributionId();
        final List<SignalServiceAddress> registered = new LinkedList<>();
        final List<SignalServiceAddress> unregistered = new LinkedList<>();
        final List<UnidentifiedAccess> registeredAccess = new LinkedList<>();
        final List<Optional<UnidentifiedAccessPair>> unregisteredAccess = new LinkedList<>();
        // Fills the four lists in step; see dispatchUsers for the pairing rule.
        dispatchUsers(groupUsers, registered, unregistered, registeredAccess, unregisteredAccess);
        if (registered.size() > 0) {
            LOG.info("Sending to "+registered.size()+" registered members (senderkey) with distributionId = "+distribution + " and title = "+mygroup.title());
            try {
                SignalServiceProtos.EditMessage ssem = null;
                // With a positive origTimestamp, the sender-key call also receives an EditMessage
                // that wraps this message and targets that timestamp.
                if (origTimestamp > 0 ) {
                    ssem = SignalServiceProtos.EditMessage.newBuilder().setDataMessage(message).setTargetSentTimestamp(origTimestamp).build();
                }
				List<SendMessageResult> results = sender.sendGroupDataMessage(distribution, Optional.of(groupId), registered, registeredAccess, false, ContentHint.DEFAULT, message, true, false,ssem);
                LOG.info("Results = "+results);
                // Runs before the loop below, so an identity failure in any result throws before
                // any success is counted. The catch here covers only NoSessionException and
                // IOException, so that exception leaves the method.
                handleSendResults(results);
                for (SendMessageResult srm: results) {
                    if (srm.isSuccess()) {
                        success = true;
                    } else {
                        LOG.info("networkfailure? "+srm.isNetworkFailure()+", unreg? "+srm.isUnregisteredFailure());
                        // Members that fail over sender key are retried through the legacy path
                        // with empty access.
                        unregistered.add(srm.getAddress());
                        // Added in step with the address so the legacy lists stay index-aligned.
                        unregisteredAccess.add(Optional.empty());
                        LOG.info("Failed to send to "+srm.getAddress()+" using senderkey, try legacy");
                    }
                }
            } catch ( NoSessionException | IOException ioe) {
                ioe.printStackTrace();
                LOG.info("Got IOException trying to use senderkey, send all via legacy "+ioe);
                // Every registered member moves to the legacy path, even any the sender-key call
                // may already have reached before throwing.
                for (SignalServiceAddress reg : registered) {
                    unregistered.add(reg);
                    unregisteredAccess.add(Optional.empty());
                }
            }

        } else {
            LOG.info("Sending to 0 registered senderkey members");
        }
        LOG.info("Sending to "+unregistered.size()+" unregistered members (legacy!) ");
        // True when both lists are empty, for example when no member resolved to a stored user;
        // the legacy send then still runs with empty lists.
        boolean onlyUsIsUnregistered = (unregistered.isEmpty() && registered.isEmpty());
        if ((unregistered.size() > 0) || onlyUsIsUnregistered) {
            LOG.info("OnlyUs? "+onlyUsIsUnregistered);
            try {
                // The legacy call gets null for its two trailing optional arguments and true for
                // the last flag.
                final List<SendMessageResult>  res = sender.sendDataMessage(Optional.of(groupId), unregistered, unregisteredAccess, false, ContentHint.DEFAULT, message,null,null,true);

                boolean proofRequired = false;
                for (SendMessageResult result: res) {
                    if (!result.isSuccess()) {
                        LOG.warning("Failure sending to = "+result.getAddress().getServiceId());
                        // The first failed result throws, so later results are not examined.
                        // Successes counted before it still make the method return a timestamp,
                        // because the catch below only logs.
                        throw new RuntimeException();
                    } else {
                        success = true;
                    }
                }
                if (proofRequired) {
                    throw new RuntimeException();
                }
            } catch (Exception ex) {
                LOG.log(Level.SEVERE, "problem with unregisteredAccess" ,ex);
            }
        }
        LOG.info("Return id for message: "+message.getTimestamp());
        // Returns the current clock rather than the message timestamp; sendGroupMessage only tests
        // whether it is above zero.
        return success ? System.currentTimeMillis() : -1;
    }

    /**
     * Any result with an identity failure throws an unchecked exception, which ends the stream at
     * that result.
     */
    private void handleSendResults(List<SendMessageResult> results) {
        results.stream().forEach(result -> {
            SendMessageResult.IdentityFailure identityFailure = result.getIdentityFailure();
            if (identityFailure != null) {
                LOG.warning("We need to handle identityFailyure for "+result.getAddress());
                throw new RuntimeException();
            }
        });
    }

    /**
     * Uploads each attachment in turn and maps the returned pointer to the attachment's local
     * path. Null input gives an immutable empty map; an empty list gives an empty HashMap. A
     * failed upload throws IOException and the map built so far is discarded.
     */
    public Map<SignalServiceAttachment, Path> getUploadAttachmentsMap(List<Attachment> attachment) throws IOException {
        if (attachment == null) {
            return Map.of();
        } 
        LOG.info("Will upload "+attachment.size()+" attachments.");
        Map<SignalServiceAttachment,Path> ssa = new HashMap<>();

            for (Attachment att : attachment) {
                SignalServiceAttachmentStream stream = AttachmentUtil.createAttachmentStream(att,networkAPI);
                // The uploaded pointer becomes the map key, so later stages read file names and
                // proto pointers from it.
                SignalServiceAttachmentPointer ptr = sender.uploadAttachment(stream);
                ssa.put(ptr, att.getPath());
            }    
        
        return ssa;
    }

    /**
     * Downloads the encrypted avatar to a temporary file, decrypts it with the group's secret
     * parameters, deletes the file and returns the plaintext as an in-memory stream. The recipient
     * key is not used, and nothing persists beyond the temporary file.
     */
    public InputStream storeGroupAvatar(String urlPath, GroupSecretParams gsp, RecipientKey recipientKey) throws IOException {
        File avatarFile = Files.createTempFile("avt", "prof").toFile();
        getNetworkAPI().retrieveProfileAvatar(urlPath, avatarFile);
        byte[] encryptedBytes = Files.readAllBytes(avatarFile.toPath());
        byte[] decryptedBytes = this.groupsV2Operations.forGroup(gsp).decryptAvatar(encryptedBytes);
        LOG.info("Store group avatar, encbsize = "+encryptedBytes.length+" and decbsize = "+decryptedBytes.length);
        avatarFile.delete();
        ByteArrayInputStream is = new ByteArrayInputStream(decryptedBytes);
        return is;
    }

    /**
     * Stores an outgoing direct message before sending it. It fills the insert request, builds the
     * data message with uploaded attachments, body ranges, a quote and the recipient's expiry
     * settings, inserts the row, copies the attachments locally, advances the channel's last-read
     * mark and notifies the client, and only then calls sendSignalMessage. The return value is the
     * data message's timestamp, since sendSignalMessage returns it unchanged.
     */
    public long sendMessage(RecipientKey receiverKey, Message waveMessage, long timestamp, List<Attachment> attachment) throws IOException {
        LOG.info("Start sending direct message");
        // Zero means now, so the caller may omit a timestamp.
        if (timestamp == 0) {
            timestamp = System.currentTimeMillis();
        }
        ServiceId serviceId = waveManager.getServiceId(receiverKey);
        RecipientRecord channelRecipient = (RecipientRecord)sqliteStorageBean.getRecipientData().findByKey(receiverKey);
        String text = waveMessage.getContent();
        // The sender key is our own cached user; the receiver is the recipient key given by the
        // caller.
        waveMessage.senderKey(sqliteStorageBean.getUserCache().getSelf().key());
        waveMessage.receiverKey(receiverKey);
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        messageRequest.setContent(waveMessage.getContent());
        messageRequest.setSenderKey(waveMessage.getSenderKey());
        messageRequest.setReceiverKey(waveMessage.getReceiverKey());
        messageRequest.setBodyRanges(waveMessage.getBodyRanges());
        waveManager.handleEditedMessage(waveMessage.getOrigTimestamp(), waveManager.getAccount().getUser().recipient().key(), messageRequest);
        SignalServiceProtos.Content.Builder contentBuilder = SignalServiceProtos.Content.newBuilder();
        SignalServiceProtos.DataMessage.Builder dataMessageBuilder = SignalServiceProtos.DataMessage.newBuilder();
        // Attachments are uploaded before the row is inserted, so an upload failure throws
        // IOException with no message row written.
        Map<SignalServiceAttachment, Path> signalAttachments = processSendingAttachments(dataMessageBuilder, attachment);
        dataMessageBuilder.setBody(text).setTimestamp(timestamp);
        int currentExpTimerVersion = channelRecipient.expireTimerVersion();
        int expiration = channelRecipient.expireMessages();
        // Expiry is applied only for a positive timer. Example: with a timer of 3600, the network
        // message carries 3600 and the current timer version, and both the request and the message
        // store 3600 with the send timestamp as expire timestamp.
        if (expiration > 0) {
            dataMessageBuilder.setExpireTimer(expiration).setExpireTimerVersion(currentExpTimerVersion);
            messageRequest.setExpiration(expiration);
            messageRequest.setExpireTimestamp(timestamp);
            waveMessage.setExpiration(expiration);
            waveMessage.setExpireTimestamp(timestamp);
        }  
        MessageKey quotedMessageKey = waveMessage.getQuotedMessageKey();

        LOG.fine("Need to send message with expiration = "+expiration + " and expversion = "+currentExpTimerVersion + "  and started = "+timestamp + " and quotedMessageKey = "+quotedMessageKey);
        // A null list leaves the message without ranges; an empty list adds none.
        if (waveMessage.getBodyRanges() != null) {
            List<SignalServiceProtos.BodyRange> bodyRanges = waveMessage.getBodyRanges()
                                        .stream().map(br -> createBodyRange(br)).toList();
                
                dataMessageBuilder.addAllBodyRanges(bodyRanges);
        } else {
            LOG.fine("Sending without bodyRanges");
        }
       // The quoted row is reloaded from the database and rebuilt as a protocol quote by
       // createQuote.
       if (waveMessage.getQuotedMessageKey() != null) {
            MessageDbRecord quoteRecord = sqliteStorageBean.getMessageData()
                 .findByKey(waveMessage.getQuotedMessageKey());
            SignalServiceProtos.DataMessage.Quote quote = createQuote(quoteRecord);
            dataMessageBuilder.setQuote(quote);
        } 
        LOG.info("Sending to "+serviceId);
        SignalServiceProtos.DataMessage message = dataMessageBuilder.build();
        // Read back from the built message, so the stored row, the in-memory message and the
        // network message share one timestamp.
        long sentTimestamp = message.getTimestamp();
        long origTimestamp = waveMessage.getOrigTimestamp();
        messageRequest.setTimestamp(sentTimestamp);
        waveMessage.timestamp(sentTimestamp);
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(receiverKey);
        // The insert must precede postProcessAttachments, which needs the new message key to link
        // each file.
        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        // Copies the uploaded files into local storage and records each against this message.
        postProcessAttachments(messageKey, signalAttachments);
        
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        // lastRead only moves forward; it is updated when the send timestamp is newer than the
        // stored mark.
        if (timestamp > channelRecord.lastRead()) {
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, timestamp);
        }
        if (quotedMessageKey != null) {
            // Links the new message to the quoted one and stores the quote built above.
            waveManager.storeQuoteInfo(messageKey, quotedMessageKey, message.getQuote());
        }
        MessageDbRecord dbRecord = sqliteStorageBean.getMessageData().findByKey(messageKey);

        LOG.info("Informing client about stored message");
        // The client sees the stored message before the network send is queued.
        waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(dbRecord));
        if (origTimestamp > 0) {
            throw new RuntimeException("NYI");
        }
        // Returns as soon as the send is queued; the SENT status arrives later from the
        // asynchronous stage.
        sentTimestamp = sendSignalMessage(serviceId, message, dbRecord);

        return sentTimestamp;
        
    }

    /**
     * Stores the message in the group's channel, notifies the client, then sends through
     * sendSignalGroupMessage. On a positive result the row is marked SENT and the client receives
     * a SENT receipt. The caller's timestamp is used as given, with no substitution for zero, and
     * it is returned whatever the send outcome.
     */
    public long sendGroupMessage(RecipientKey groupRecipientKey, Message waveMessage, long timestamp, List<Attachment> attachment, SignalServiceGroupV2 groupContext)
            throws IOException, InvalidCertificateException, InvalidInputException, UntrustedIdentityException, NoSessionException, InvalidKeyException, InvalidRegistrationIdException  {
        LOG.info("Start sending groupMessage");
        InsertMessageRequest messageRequest = new InsertMessageRequest();
        // The stored row, the in-memory message and the network message all use this timestamp.
        messageRequest.setTimestamp(timestamp);
        messageRequest.setContent(waveMessage.getContent());
        messageRequest.setBodyRanges(waveMessage.getBodyRanges());
        waveMessage.timestamp(timestamp);
        long origTimestamp = waveMessage.getOrigTimestamp();
        String text = waveMessage.getContent();
        waveMessage.senderKey(waveManager.getAccount().getUser().key());
        waveMessage.receiverKey(groupRecipientKey);
        messageRequest.setSenderKey(waveMessage.getSenderKey());
        messageRequest.setReceiverKey(groupRecipientKey);
        waveManager.handleEditedMessage(waveMessage.getOrigTimestamp(), waveManager.getAccount().getUser().recipient().key(), messageRequest);
        ChannelKey channelKey = sqliteStorageBean.getChannelData().findByRecipientKey(groupRecipientKey);
        // Group settings (timer, revision, master key, members) come from the stored group record.
        GroupRecord mygroup = sqliteStorageBean.getGroupData().getGroupByRecipientKey(groupRecipientKey);
        int exp = mygroup.disappearingTimer();
        LOG.finer("disappearingTimer in group = "+exp);
        // The group timer is stored even when it is zero, unlike the direct path; the network
        // message gets a timer only when it is positive.
        messageRequest.setExpiration(exp);
        messageRequest.setExpireTimestamp(timestamp);
        waveMessage.setExpiration(exp);
        waveMessage.setExpireTimestamp(timestamp);
        LOG.info("Storing message in our db");
        MessageKey messageKey = sqliteStorageBean.getMessageData().insertMessage(messageRequest);
        MessageDbRecord msg = sqliteStorageBean.getMessageData().findByKey(messageKey);
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        if (timestamp > channelRecord.lastRead()) {
            // Here the new mark is the stored row's dateSent rather than the timestamp argument.
            sqliteStorageBean.getChannelData().updateLastRead(channelKey, msg.dateSent());
        }
        LOG.info("send datamessage to group with recpientuuid "+ groupRecipientKey+ " and " + (mygroup.members().size() + "senders and rev "+mygroup.revision()));

        SignalServiceProtos.DataMessage.Builder builder =  SignalServiceProtos.DataMessage.newBuilder()
            .setTimestamp(timestamp)
            .setBody(text);
        // The group context carries the stored revision and the master key bytes.
        builder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder().setRevision(mygroup.revision())
            .setMasterKey(ByteString.copyFrom(mygroup.masterKeyBytes())));
        // Attachments are uploaded after the row is inserted, because linking them needs the
        // message key; an upload IOException therefore leaves the stored row without attachments.
        postProcessAttachments(messageKey, processSendingAttachments(builder, attachment));
        if (exp > 0) {
            builder.setExpireTimer(exp);
        }
        MessageKey quotedMessageKey = waveMessage.getQuotedMessageKey();
        // The client is notified before the send, so it shows the message while delivery is still
        // pending.
        waveClient.gotMessageRecord(waveManager.getMessageRecordFromDb(msg));
        SignalServiceProtos.DataMessage message = builder.build();
		LOG.fine("origTimestamp = "+origTimestamp + ", mt = "+ message.getTimestamp()+", ts = "+timestamp);
        long sentTimestamp = sendSignalGroupMessage(message, mygroup, origTimestamp);
        LOG.info("Message is sent with timestamp "+sentTimestamp);
        // A -1 result leaves the row unmarked and sends no receipt to the client.
        if (sentTimestamp > 0) {
            sqliteStorageBean.getMessageData().updateReceiptStatus(messageKey, ReceiptType.SENT, message.getTimestamp());
            waveClient.gotReceiptMessage(waveManager.getAccount().getUser().recipient().key(), groupRecipientKey,ReceiptType.SENT.getV(), List.of(timestamp), sentTimestamp );
        }
        // Equal to the timestamp argument, because the builder was given that value.
        return message.getTimestamp();
    }

    /**
     * Uploads the attachments and adds their pointers to the builder. The pointers are read from a
     * HashMap, so their order in the message may differ from the order of the input list.
     */
    private Map<SignalServiceAttachment, Path> processSendingAttachments(SignalServiceProtos.DataMessage.Builder builder, List<Attachment> attachment) throws IOException {
        Map<SignalServiceAttachment,Path> ssa = getUploadAttachmentsMap(attachment);
        builder.addAllAttachments(ssa.entrySet().stream().map(entry -> entry.getKey().asPointer().toAttachmentPointerBuilder().build()).toList());
        return ssa;
    }

    /**
     * Copies each uploaded file into a directory named after the serialized recipient key of our
     * own user, then records the pointer together with that path. Files.copy without options
     * throws FileAlreadyExistsException when a file of that name already exists, which ends the
     * loop and leaves the remaining attachments unrecorded.
     */
    private void postProcessAttachments(MessageKey messageKey, Map<SignalServiceAttachment, Path> signalAttachments) throws IOException {
        if (signalAttachments != null) {
            for (Map.Entry<SignalServiceAttachment, Path> entry: signalAttachments.entrySet()) {
                SignalServiceAttachment att = entry.getKey();
                Path path = entry.getValue();
                // An attachment with no file name is stored as rnd followed by a random UUID.
                String name = att.asPointer().getFileName().orElse("rnd"+UUID.randomUUID().toString());
                // Created on demand, so the first attachment for an account also creates its
                // directory.
                Path destinationDir = waveManager.SIGNAL_FX_ATTACHMENT_DIR.resolve(waveManager.getAccount().getUser().recipient().key().serialize());
                Files.createDirectories(destinationDir);
                Path destinationPath = destinationDir.resolve(name);
                Files.copy(path, destinationPath);
                LOG.info("PATH = "+path + " and dest = "+destinationPath);

                sqliteStorageBean.getAttachmentData().addAttachment(messageKey, att.asPointer().toAttachmentPointerBuilder().build(), destinationPath.toString());
            }
        }
    }


    /**
     * Read fresh on each call, so a preference change applies to the next receipt received or
     * sent.
     */
    protected  boolean isReadReceiptsEnabled() {
        return waveManager.getAccount().getPreferences().readReceipts();
    }

    /**
     * Does nothing when read receipts are off. Otherwise every timestamp goes both into one READ
     * receipt for the sender and into a sync message that lists each one as read from that sender,
     * and both are handed to the sender in a single call.
     */
    public void sendReadReceipt(List<Long> timestamps, ServiceId serviceId) throws IOException {
        LOG.info("Need to send read receipt to "+serviceId + " for "+timestamps);
        if (!isReadReceiptsEnabled()) {
            LOG.info("We have read receipts disabled! Don't send them.");
            return;
        }
        // Stays empty if access cannot be built below, so the receipt then goes out without
        // sealed-sender access.
        Optional<UnidentifiedAccessPair> uap =  Optional.empty();
        try {
            UserDbRecord user = sqliteStorageBean.getUserData().getUserForServiceId(serviceId);
            UserDbRecord self = sqliteStorageBean.getUserCache().getSelf();
            uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(user.sealedSenderMode(), user.profileKey(), self.profileKey()));
        } catch (InvalidCertificateException | InvalidInputException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
        SignalServiceAddress add = new SignalServiceAddress(serviceId);
        SignalServiceProtos.ReceiptMessage.Builder builder = SignalServiceProtos.ReceiptMessage.newBuilder()
                    .setType(SignalServiceProtos.ReceiptMessage.Type.READ);
        SignalServiceProtos.SyncMessage.Builder syncBuilder = SignalServiceProtos.SyncMessage.newBuilder();
        // Example: timestamps [100, 200] give one receipt holding both values and a sync message
        // with two read entries, each naming serviceId as sender.
        timestamps.forEach(t -> {
            builder.addTimestamp(t);
            syncBuilder.addRead(SignalServiceProtos.SyncMessage.Read.newBuilder().setTimestamp(t).setSenderAci(serviceId.toServiceIdString()));
        });
        sender.sendReceipt(add, uap, builder.build(), syncBuilder.build(),false);
    }

    /**
     * Builds a reaction aimed at the original author's ACI and the target message's dateSent,
     * stamps the data message with the current time, and sends it to the message's receiver. It
     * returns the group-send result (current time or -1) for groups, or the data message's
     * timestamp for users.
     */
    public long sendReaction(String emoji, MessageDbRecord messageRecord,boolean remove) throws IOException {
        ServiceId origAuthorId = userService.getUserByUserKey(messageRecord.senderKey()).getServiceId().get();
        // The reaction targets the dateSent of the original message, which is how the reaction
        // identifies it.
        long timestamp = messageRecord.dateSent();
        SignalServiceProtos.DataMessage.Reaction reaction = SignalServiceProtos.DataMessage.Reaction.newBuilder()
            .setEmoji(emoji)
            .setRemove(remove)
            .setTargetAuthorAci(origAuthorId.toServiceIdString())
            .setTargetSentTimestamp(timestamp)
            .build();
         RecipientRecord groupOrUser = (RecipientRecord) waveManager.getSqliteStorageBean().getRecipientData().findByKey(messageRecord.receiverKey());
        SignalServiceProtos.DataMessage.Builder builder = SignalServiceProtos.DataMessage.newBuilder().setReaction(reaction).setTimestamp(System.currentTimeMillis());
        // The receiver record decides the path: a group recipient uses the group send, any other
        // recipient is sent to directly.
        if (groupOrUser.isGroup()) {
            GroupRecord groupRecord = waveManager.getSqliteStorageBean().getGroupData().getGroupByRecipientKey(groupOrUser.key());
            // Only the master key is set in the group context here; no revision is included.
            builder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder().setMasterKey(ByteString.copyFrom(groupRecord.getMasterKey().serialize())));
            LOG.log(Level.INFO, "send groupreactionmessage to group with key "+groupRecord.key()+ ", and timestamp "+timestamp);
            try {
                // Any failure from the group send, checked or not, is rethrown as IOException.
                return sendSignalGroupMessage(builder.build(), groupRecord,0L);
            } catch (Throwable t) {
                LOG.severe("Problem sending reaction to a group");
                throw new IOException(t);
            }
        } else {
            UserRecord userRecord = userService.getUserByRecipientKey(groupOrUser.key());
            LOG.log(Level.INFO, "send groupreactionmessage to user with aci " + userRecord.aci()  + ", and timestamp "+timestamp);
            // No record is passed, so nothing local is marked as sent for the reaction.
            return sendSignalMessage(userRecord.getServiceId().get(), builder.build(), null);
        }
    }

    /**
     * Sends the stored canvas body, identifier and version to the channel's recipient; body ranges
     * are not included. Direct channels resolve the user through the recipient key.
     */
    public void sendCanvasMessage(CanvasDbRecord canvasRecord) throws IOException {
        SignalServiceProtos.DataMessage.CanvasMessage.Builder builder = SignalServiceProtos.DataMessage.CanvasMessage.newBuilder();
        SignalServiceProtos.DataMessage.CanvasMessage canvasMessage = builder.setContent(canvasRecord.body())
            .setIdentifier(canvasRecord.identifier())
            .setVersion(canvasRecord.version())
            .build();
        SignalServiceProtos.DataMessage.Builder messageBuilder = SignalServiceProtos.DataMessage.newBuilder().setCanvasMessage(canvasMessage);
        ChannelKey channelKey = canvasRecord.channelKey();
        ChannelRecord channelRecord = sqliteStorageBean.getChannelData().findByKey(channelKey);
        RecipientRecord recipient  = channelRecord.recipient();
        LOG.info("will send canvas msg to "+recipient + " with channelkey = "+channelKey);
        // Group canvases carry only the master key, and any exception from the group send is
        // rethrown as IOException.
        if (recipient.isGroup()) {
             GroupRecord groupRecord = sqliteStorageBean.getGroupData().getGroupByRecipientKey(recipient.key());
            messageBuilder.setGroupV2(SignalServiceProtos.GroupContextV2.newBuilder().setMasterKey( ByteString.copyFrom(groupRecord.masterKeyBytes())));
            try {
                sendSignalGroupMessage(messageBuilder.build(), groupRecord,0L);
            } catch (Exception ex) {
               throw new IOException(ex);
            }
        } else {
            UserDbRecord userRecord = sqliteStorageBean.getUserData().findByRecipientKey(recipient.key());
            sendSignalMessage(userRecord.getServiceId().get(), messageBuilder.build(), null);
        }
    }

    /**
     * Sends a call message to one user. Send errors are logged, not thrown, so the caller gets no
     * failure signal.
     */
    public void sendCallMessage(UserRecord recipient, SignalServiceProtos.CallMessage message) {
        ServiceId serviceId  = recipient.getServiceId().get();
        Optional<UnidentifiedAccessPair>  uap = Optional.empty();
        // Sealed-sender access is built only when the recipient is not our own ACI; calls to
        // ourselves, and cases where building access fails, go out with empty access.
        if (!waveManager.getAccount().getUser().aci().toServiceIdString().equals(serviceId.toString())) {
            try {
                uap = Optional.of(UnidentifiedAccessUtil.getUnidentifiedAccessPair(recipient.sealedSenderMode(), recipient.profileKey(), waveManager.getAccount().getUser().profileKey()));
                
            } catch (InvalidCertificateException | InvalidInputException ex) {
                LOG.log(Level.SEVERE, null, ex);
            }
        }
        
        SignalServiceAddress ssa = new SignalServiceAddress(serviceId);
        LOG.info("Sending call message to "+ssa + " and uap = "+uap);
        try {
            sender.sendCallMessage(ssa, uap, message);
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        } catch (UntrustedIdentityException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Maps a local range to its protocol form. A range can carry both a style and a mention, and a
     * style other than the five listed throws IllegalArgumentException.
     */
    public SignalServiceProtos.BodyRange createBodyRange(BodyRange orig) {
        SignalServiceProtos.BodyRange.Builder builder = SignalServiceProtos.BodyRange.newBuilder()
            .setStart(orig.start())
            .setLength(orig.length());
            if (orig.isStyled()) {
                switch (orig.style()) {
                    case BOLD -> builder.setStyle(SignalServiceProtos.BodyRange.Style.BOLD);
                    case ITALIC -> builder.setStyle(SignalServiceProtos.BodyRange.Style.ITALIC);
                    case SPOILER -> builder.setStyle(SignalServiceProtos.BodyRange.Style.SPOILER);
                    case STRIKETHROUGH -> builder.setStyle(SignalServiceProtos.BodyRange.Style.STRIKETHROUGH);
                    case MONOSPACE -> builder.setStyle(SignalServiceProtos.BodyRange.Style.MONOSPACE);
                    default -> throw new IllegalArgumentException("Unrecognized style");
                }
            } 
            if (orig.isMention()) {
                builder.setMentionAci(orig.mentionAci());
            }
            return builder.build();
    }

    /**
     * Builds a quote from a stored message: its ID is the quoted message's dateSent and its author
     * is that sender's service ID string, with the quoted body and its ranges. Attachments of the
     * quoted message are not included.
     */
    public SignalServiceProtos.DataMessage.Quote createQuote(MessageDbRecord quoteRecord) {
        UserKey senderKey = quoteRecord.senderKey();
        UserDbRecord senderRecord = sqliteStorageBean.getUserData().findByKey(senderKey);
        // The quote ID must match the dateSent the original author used, because recipients locate
        // the quoted message by it.
        long id = quoteRecord.dateSent();
        ServiceId author = senderRecord.getServiceId().get();
        String text = quoteRecord.body();
        List<SignalServiceProtos.BodyRange> bodyRanges = new LinkedList<>();
        for (BodyRange br: quoteRecord.bodyRanges()) {
            bodyRanges.add(createBodyRange(br));
        }
        return SignalServiceProtos.DataMessage.Quote.newBuilder()
        .setId(id)
        .setAuthorAci(author.toServiceIdString())
        .setText(text)
        .addAllBodyRanges(bodyRanges)
        .build();
    }

    /**
     * Thin delegate to the content processor, used for ordinary data messages.
     */
    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage message, UserDbRecord sender,RecipientRecord realDestination) {
        mcp.processDataMessage(envelope, message, sender, realDestination);
    }

    /**
     * Delegate form for edits, where the last argument is the sent timestamp of the edited
     * message.
     */
    public void processDataMessage(SignalServiceProtos.Envelope envelope, SignalServiceProtos.DataMessage dataMessage, UserDbRecord sender, RecipientRecord realDestination, long targetSentTimestamp) {
        mcp.processDataMessage(envelope, dataMessage, sender, realDestination, targetSentTimestamp);
    }

    public void processStickerPackOperationMessage(List<SignalServiceProtos.SyncMessage.StickerPackOperation> msgs) {
        throw new RuntimeException();
    }

    /**
     * Sorts each user key into the sender-key lists when unidentified access can be computed from
     * the user's sealed-sender mode and profile key, or into the legacy lists with empty access
     * when it comes back null. Each address and its access are appended together, so index i in
     * each pair of lists refers to the same member.
     */
    private void dispatchUsers(Set<UserKey> userKeys, List<SignalServiceAddress> registered, List<SignalServiceAddress> unregistered, List<UnidentifiedAccess> registeredAccess, List<Optional<UnidentifiedAccessPair>> unregisteredAccess) {
        for (UserKey userKey: userKeys) {
            LOG.finer("consider "+userKey);
            UserDbRecord user = (UserDbRecord)sqliteStorageBean.getUserData().findByKey(userKey);
			// Keys with no stored user are skipped silently.
			if (user != null) {
				try {
					// A stored user without a service ID throws NoSuchElementException here.
					SignalServiceAddress ssa = new SignalServiceAddress(user.getServiceId().get());
					UnidentifiedAccess unia =  UnidentifiedAccessUtil.getUnidentifiedAccess(user.sealedSenderMode(), user.profileKey());
					if (unia != null) {
                        LOG.fine("adding address "+userKey+ " and unia = "+unia + " with ssm = "+user.sealedSenderMode());
						registered.add(ssa);
						registeredAccess.add(unia);
					} else {
						unregistered.add(ssa);
						unregisteredAccess.add(Optional.empty());
					}
				} catch (InvalidCertificateException | InvalidInputException ex) {
					LOG.log(Level.SEVERE, null, ex);
                    // A certificate or input error for any one member aborts the whole group send
                    // with an unchecked exception.
                    throw new RuntimeException(ex);
				} 
			}
        }
    }

    /**
     * Set by registerAccount and read by confirmRegistrationCode, so registration must start on
     * this instance before a code can be confirmed.
     */
    private AccountRegistration accountRegistration;
    /**
     * Each call replaces the registration object, so a code is always checked against the most
     * recent registration.
     */
    public RegistrationResponse registerAccount(String number, String token, String transport, WaveStore aciStore) {
        accountRegistration = new AccountRegistration(waveManager, sqliteStorageBean);
        return accountRegistration.registerAccount(number, token, transport, aciStore);
    }

    public RegistrationResponse confirmRegistrationCode(String code) {
        return accountRegistration.submitCode(code);
    }

    /**
     * Asks the server to unlink the device whose ID is held in the stored credentials.
     */
    public void unlink() throws IOException {
        int myDevice = aciStore.getCredentialsProvider().getDeviceId();
        networkAPI.unlink(myDevice);
    }

    /**
     * Requests a transfer and gets its download location, downloads the encrypted backup to a
     * temporary file, imports it with the given key material and ACI, then rebuilds the network
     * clients and pushes our refreshed user to the client. The updates consumer is passed to both
     * the network call and the importer. Any IOException is logged and the method returns
     * normally.
     */
    public void requestTransfer(Consumer<String> updates, byte[] ephemeral, ServiceId.Aci aci) {
        try {
            String transferUrl = networkAPI.requestTransfer(updates);
            // The downloaded backup stays in this temporary file; no deletion is scheduled here.
            Path destination = Files.createTempFile("backup",".bck");
            File destinationFile = destination.toFile();
            AttachmentUtil.storeAttachmentBackup(transferUrl, destination);
            
            LOG.info("Stored encrypted backup at "+destination);
            // The importer gets the same messaging client, manager and update consumer, so its
            // output reaches the same listeners.
            BackupImporter backupImporter = new BackupImporter(sqliteStorageBean, ephemeral, aci);
            backupImporter.setMessageClient(waveClient);
            backupImporter.setEquation(waveManager);
            backupImporter.setUpdates(updates);
            backupImporter.importBackup(destination);
            LOG.info("Backup imported, now restore messagepipes");
            // Subject to the one-second throttle, and its future is not awaited, so the new
            // clients may not exist yet when this method returns.
            createMessagePipes();
            Optional<UserRecord> myUser = userService.getUserByAci(aci);
            LOG.info("My User = "+myUser);
            if (waveClient != null) {
                myUser.ifPresent(user -> waveClient.updateUser(user));
            }
            LOG.info("Imported!!");
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Checks and opens a backup laid out as a 16-byte IV, AES-CBC ciphertext of gzip data, and a
     * 32-byte HMAC-SHA256 trailer. It reads the trailer, copies everything before it to a new
     * temporary file, derives the message-backup key from the ephemeral key material and the
     * backup ID for the ACI, and compares the HMAC computed over the copy, IV included, with the
     * trailer. On a match it returns a stream that decrypts and decompresses; otherwise it throws
     * IllegalArgumentException.
     */
    public static InputStream getBackupInputStream(Path tmpPath, byte[] ephemeral, ServiceId.Aci aci) throws IOException, NoSuchAlgorithmException, java.security.InvalidKeyException, InvalidInputException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        File tmp =tmpPath.toFile();
        // the last 32 bytes of the backup file hold its HMAC
        RandomAccessFile raf = new RandomAccessFile(tmp, "r");
        // For a 1000-byte file this seeks to offset 968 and reads bytes 968 to 999. A file shorter
        // than 32 bytes gives a negative offset, and the seek throws IOException.
        raf.seek(tmp.length() - 32);
        byte[] mac = new byte[32];
        raf.read(mac);
        File gzip = copyFileWithoutMac(tmp);
        BackupKey backupKey = new BackupKey(ephemeral);
        LOG.info("Created backup key "+backupKey);
        // The HMAC key and the AES key both come from this derived key, so a wrong ACI or wrong
        // key material fails the comparison below.
        MessageBackupKey mbk = new MessageBackupKey(backupKey, backupKey.deriveBackupId(aci));
        byte[] calcmac = getMacFromFile(gzip, mbk.getHmacKey());
        LOG.info("OLD: mac = "+Arrays.toString(mac));
        LOG.info("OLD: calcmac = "+Arrays.toString(calcmac));
        // Decryption starts only after the HMAC matches, so altered data never reaches the cipher.
        if (Arrays.equals(mac, calcmac)) {
            LOG.info("Mac is ok");
            InputStream cis = getCipherInputStream(gzip, mbk.getAesKey());
            // Constructing GZIPInputStream reads the gzip header immediately, so damaged
            // compressed data can fail here rather than on a later read.
            GZIPInputStream gis = new GZIPInputStream(cis);
            System.err.println("GIS = "+gis);
            return gis;
        } else {
            LOG.info("Mac is not ok");
            throw new IllegalArgumentException("Backup in wrong format, mac doesn't match");
        }
        
    }

    /**
     * Copies everything except the last 32 bytes into a new temporary file and returns that file.
     */
    static File copyFileWithoutMac(File orig) throws IOException{
        Path targetPath = Files.createTempFile("backup",".nomac");
        File answer = targetPath.toFile();
        try (RandomAccessFile macFile = new RandomAccessFile(orig, "r"); FileOutputStream newFile = new FileOutputStream(answer) ) {
            long origSize = macFile.length();
            long targetSize = origSize - 32;
            macFile.seek(0);
            byte[] buffer = new byte[4096];
            int read;
            // Each read is capped at the bytes still needed. For a 10000-byte file this copies
            // 9968 bytes as two full 4096-byte chunks and one of 1776, and stops early only if the
            // file ends first.
            for (long left = targetSize; left > 0 && (read = macFile.read(buffer, 0, (int) Math.min(buffer.length, left))) != -1; left -= read) {
                newFile.write(buffer, 0, read);
            }
          
        }
        return answer;
    }

    /**
     * Streams the whole file through HMAC-SHA256 keyed with mackey and returns the 32-byte tag.
     */
    static byte[] getMacFromFile(File f, byte[] mackey) throws NoSuchAlgorithmException, IOException, java.security.InvalidKeyException  {
        try (FileInputStream fis = new FileInputStream(f)) {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec keySpec = new SecretKeySpec(mackey, "HmacSHA256");
            mac.init(keySpec);
            byte[] buff = new byte[4096];
            int read;
            while ((read = fis.read(buff)) != -1) {
                mac.update(buff, 0, read);
            }
            return mac.doFinal();
        }
    }

    public record BackupKeyMaterialType(byte[] macKey, byte[] aesKey) {}

	/**
	 * Reads the first 16 bytes as the CBC IV and returns a decrypting stream over the rest of the
	 * same file. The caller owns the returned stream, and closing it also closes the file.
	 */
	public static InputStream getCipherInputStream(File encfile, byte[] aes) throws IOException, NoSuchPaddingException, InvalidAlgorithmParameterException {
        FileInputStream is = new FileInputStream(encfile);
        byte[] iv = new byte[16];
        int read = is.read(iv);
        // A shorter read only prints a warning; the missing IV bytes stay zero and decryption
        // proceeds with that IV.
        if (read < 16) {
            System.err.println("NOT ENOUGH IV");
        }
        LOG.info("IV = "+Arrays.toString(iv));
        Cipher cipher = createCipherFromKeyMaterial(aes, iv, true);
        CipherInputStream cis = new CipherInputStream(is, cipher);
        return cis;
    }

    /**
     * Creates an AES/CBC/PKCS5Padding cipher in decrypt or encrypt mode. Every setup failure,
     * including an AES key that is not 16, 24 or 32 bytes long, is wrapped in
     * IllegalArgumentException, so the checked exceptions in the signature are never thrown from
     * here.
     */
    static Cipher createCipherFromKeyMaterial(byte[] aes, byte[] iv, boolean decrypt) throws NoSuchPaddingException, InvalidAlgorithmParameterException {
        try {
            SecretKeySpec spec = new SecretKeySpec(aes, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            int mode = decrypt ? Cipher.DECRYPT_MODE : Cipher.ENCRYPT_MODE;
            cipher.init(mode, spec, ivSpec);
            return cipher;
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | java.security.InvalidKeyException | InvalidAlgorithmParameterException ex) {
            LOG.log(Level.SEVERE, null, ex);
            throw new IllegalArgumentException("Wrong key material, couldn't create cipher", ex);
        }
    }
}
