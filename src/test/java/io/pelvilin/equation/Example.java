/*
 * Runs two accounts end to end against the local test server. register gives each account its own
 * EquationManager in a fresh temp directory and completes registration with the code the server
 * holds for the number. addContact then stores each account as the other's contact, which gives
 * sendMessage the recipient key it needs. Both accounts start listening before sending, and each
 * client then waits for two message events, since a client is also told of its own sent message.
 */
package io.pelvilin.equation;

import io.pelvilin.clientdata.user.UserDbRecord;
import io.pelvilin.equation.message.MessageRecord;
import io.pelvilin.equation.model.Message;
import io.pelvilin.equation.signal.SignalBridge;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import standin.SignalServer;

/** Two users on the stand-in server register, become each other's contacts and send one message each way. */
public class Example {
    /**
     * Both the server address handed to each manager and the key SignalServer.forHost uses to find
     * the test server.
     */
    public static final String HOST = "http://localhost";

    public static void main(String[] args) throws Exception {
        RecordingClient aliceClient = new RecordingClient();
        RecordingClient bobClient = new RecordingClient();
        EquationManager alice = register("+15550000001", aliceClient);
        EquationManager bob = register("+15550000002", bobClient);
        UserDbRecord bobInAlice = addContact(alice, bob);
        UserDbRecord aliceInBob = addContact(bob, alice);
        alice.getSignalBridge().startListening();
        bob.getSignalBridge().startListening();

        alice.getSignalBridge().sendMessage(bobInAlice.recipientKey(), new Message("Hello Bob", null, null, 0), 0, List.of());
        bob.getSignalBridge().sendMessage(aliceInBob.recipientKey(), new Message("Hi Alice", null, null, 0), 0, List.of());
        for (int i = 0; i < 2; i++) {
            print("Alice", aliceClient.await("message"));
            print("Bob", bobClient.await("message"));
        }
        alice.getSignalBridge().shutdown();
        bob.getSignalBridge().shutdown();
        System.exit(0);
    }

    public static EquationManager register(String number, RecordingClient client) throws Exception {
        EquationManager manager = new EquationManager(Files.createTempDirectory("equation"), Map.of("serverHost", HOST));
        manager.setMessagingClient(client);
        SignalBridge bridge = manager.getSignalBridge();
        System.out.println(number + ": " + bridge.registerAccount(number, null, "sms", manager.getWaveStore()));
        System.out.println(number + ": " + bridge.confirmRegistrationCode(SignalServer.forHost(HOST).verificationCode(number)));
        return manager;
    }

    /** Stores the other's account, with its profile key, as a contact of manager. */
    public static UserDbRecord addContact(EquationManager manager, EquationManager other) {
        // Taken from the other manager's user cache, so other must already be registered.
        UserDbRecord self = other.getSqliteStorageBean().getUserCache().getSelf();
        return manager.getSqliteStorageBean().getUserData().createUser(self.aci(), self.profileKey(), false);
    }

    static void print(String who, RecordingClient.Event event) {
        // args()[0] is the MessageRecord that RecordingClient stores for a message event.
        MessageRecord record = (MessageRecord) event.args()[0];
        System.out.println(who + "'s client got \"" + record.message().body() + "\" from " + record.sender().aci().toServiceIdString());
    }
}
