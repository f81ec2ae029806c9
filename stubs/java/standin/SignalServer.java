// Stand-in for the messaging server: one per server host, in memory (registration, message queues, devices, CDN, transfer archives).
package standin;

import com.gluonhq.snl.Response;
import com.google.protobuf.InvalidProtocolBufferException;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.signal.libsignal.protocol.ServiceId;
import org.whispersystems.signalservice.internal.SignalServiceProtos;

public class SignalServer {
    private static final Map<String, SignalServer> SERVERS = new ConcurrentHashMap<>();

    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Map<Integer, BlockingQueue<SignalServiceProtos.Envelope>>> accounts = new ConcurrentHashMap<>();
    private final Map<String, byte[]> cdn = new ConcurrentHashMap<>();
    private final Map<String, String> transferArchives = new ConcurrentHashMap<>();

    public static SignalServer forHost(String host) {
        return SERVERS.computeIfAbsent(host, h -> new SignalServer());
    }

    public String verificationCode(String number) {
        return codes.get(number);
    }

    public void putCdnObject(String key, byte[] data) {
        cdn.put(key, data);
    }

    public void addDevice(ServiceId.Aci aci, int deviceId) {
        accounts.get(aci.toServiceIdString()).put(deviceId, new LinkedBlockingQueue<>());
    }

    public void putTransferArchive(ServiceId.Aci aci, byte[] archive) throws IOException {
        Path file = Files.createTempFile("transfer", ".bin");
        Files.write(file, archive);
        transferArchives.put(aci.toServiceIdString(), file.toUri().toString());
    }

    public BlockingQueue<SignalServiceProtos.Envelope> queue(String serviceId, int deviceId) {
        Map<Integer, BlockingQueue<SignalServiceProtos.Envelope>> devices = accounts.get(serviceId);
        return devices == null ? null : devices.get(deviceId);
    }

    public Response handle(String method, URI uri, byte[] body, String caller) {
        String request = method + " " + uri.getPath();
        Matcher m;
        if ((m = match(request, "POST /v1/verification/session/([^/]+)")) != null) {
            String sessionId = UUID.randomUUID().toString();
            codes.put(m.group(1), String.format("%06d", random.nextInt(1_000_000)));
            sessions.put(sessionId, m.group(1));
            return ok(sessionId.getBytes(StandardCharsets.UTF_8));
        }
        if ((m = match(request, "PUT /v1/verification/session/([^/]+)/code")) != null) {
            String number = sessions.get(m.group(1));
            if (number == null || !codes.get(number).equals(new String(body, StandardCharsets.UTF_8))) {
                return new Response(403, new byte[0]);
            }
            String aci = new ServiceId.Aci(UUID.randomUUID()).toServiceIdString();
            accounts.put(aci, new ConcurrentHashMap<>(Map.of(1, new LinkedBlockingQueue<>())));
            return ok(aci.getBytes(StandardCharsets.UTF_8));
        }
        // The body here is one serialized Envelope whose source fields are kept as the sender
        // wrote them, while the real server takes a JSON list of per-device messages and sets the
        // source from the authenticated sender.
        if ((m = match(request, "PUT /v1/messages/([^/]+)")) != null) {
            String target = m.group(1);
            Map<Integer, BlockingQueue<SignalServiceProtos.Envelope>> devices = accounts.get(target);
            if (devices == null) {
                return new Response(404, new byte[0]);
            }
            SignalServiceProtos.Envelope envelope;
            try {
                envelope = SignalServiceProtos.Envelope.parseFrom(body).toBuilder().setServerTimestamp(System.currentTimeMillis()).build();
            } catch (InvalidProtocolBufferException e) {
                return new Response(400, new byte[0]);
            }
            devices.forEach((deviceId, queue) -> {
                if (!(target.equals(envelope.getSourceServiceId()) && deviceId == envelope.getSourceDevice())) {
                    queue.add(envelope);
                }
            });
            return ok(new byte[0]);
        }
        if ((m = match(request, "DELETE /v1/devices/(\\d+)")) != null) {
            if (caller != null) {
                accounts.get(caller).remove(Integer.parseInt(m.group(1)));
            }
            return new Response(204, new byte[0]);
        }
        if (match(request, "PUT /v1/attachments") != null) {
            String key = UUID.randomUUID().toString();
            cdn.put(key, body);
            return ok(key.getBytes(StandardCharsets.UTF_8));
        }
        if ((m = match(request, "GET /attachments/([^/]+)")) != null && cdn.containsKey(m.group(1))) {
            return ok(cdn.get(m.group(1)));
        }
        if (match(request, "GET /v1/devices/transfer_archive") != null && caller != null && transferArchives.containsKey(caller)) {
            return ok(transferArchives.get(caller).getBytes(StandardCharsets.UTF_8));
        }
        return new Response(404, new byte[0]);
    }

    private static Matcher match(String request, String pattern) {
        Matcher m = Pattern.compile(pattern).matcher(request);
        return m.matches() ? m : null;
    }

    private static Response ok(byte[] body) {
        return new Response(200, body);
    }
}
