/*
 * Registers a phone number against the server in two calls that must come in order.
 * registerAccount opens a verification session, keeps the whole response body as the session id
 * and keeps the given WaveStore for later. submitCode then sends the code to that session and
 * reads the account's ACI from the reply. It stores that ACI as device 1 in the WaveStore and
 * creates the local self user with a fresh random 32-byte profile key. An IOException from either
 * request becomes a failed RegistrationResponse carrying its message, rather than an exception.
 */
package io.pelvilin.equation.registration;

import com.gluonhq.snl.Response;
import io.pelvilin.clientdata.SqliteStorageBean;
import io.pelvilin.equation.EquationManager;
import io.pelvilin.equation.WaveStore;
import io.pelvilin.equation.model.RegistrationResponse;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.UUID;
import org.signal.libsignal.protocol.ServiceId;

/** Registers a phone number: a verification session first, then the code the number received. */
public class AccountRegistration {
    private final EquationManager equation;
    private final SqliteStorageBean storage;
    private WaveStore store;
    private String sessionId;

    public AccountRegistration(EquationManager equation, SqliteStorageBean storage) {
        this.equation = equation;
        this.storage = storage;
    }

    public RegistrationResponse registerAccount(String number, String token, String transport, WaveStore store) {
        this.store = store;
        try {
            sessionId = new String(send("POST", "/v1/verification/session/" + number + "?token=" + encode(token)
                    + "&transport=" + encode(transport), null).body(), StandardCharsets.UTF_8);
            return new RegistrationResponse(true, "Verification code sent to " + number);
        } catch (IOException e) {
            return new RegistrationResponse(false, e.getMessage());
        }
    }

    /** On the right code, stores our credentials (device 1) and ourselves with a new profile key. */
    public RegistrationResponse submitCode(String code) {
        try {
            Response response = send("PUT", "/v1/verification/session/" + sessionId + "/code", code.getBytes(StandardCharsets.UTF_8));
            // The reply body must be a UUID string; otherwise UUID.fromString throws
            // IllegalArgumentException, which is not an IOException and so passes to the caller.
            ServiceId.Aci aci = new ServiceId.Aci(UUID.fromString(new String(response.body(), StandardCharsets.UTF_8)));
            store.setCredentials(aci, 1);
            byte[] profileKey = new byte[32];
            new SecureRandom().nextBytes(profileKey);
            storage.getUserData().createUser(aci, profileKey, true);
            return new RegistrationResponse(true, aci.toServiceIdString());
        } catch (IOException e) {
            return new RegistrationResponse(false, e.getMessage());
        }
    }

    private Response send(String method, String pathAndQuery, byte[] body) throws IOException {
        URI uri = URI.create(equation.getSignalBridge().getServerAddress() + pathAndQuery);
        // The builder itself carries no body; the bytes travel as the second argument to
        // sendRequest.
        return equation.getSignalBridge().sendRequest(HttpRequest.newBuilder(uri).method(method, HttpRequest.BodyPublishers.noBody()).build(), body);
    }

    /**
     * String.valueOf turns a null value, such as the null token Example passes, into the text
     * "null" before encoding.
     */
    private static String encode(String value) {
        return URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
    }
}
