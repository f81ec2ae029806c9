/*
 * Relays UDP traffic between local clients and one upstream address. startProcessing binds the
 * server socket on PORT and starts a daemon thread that receives each datagram. For each datagram
 * it finds or creates the connected upstream socket for the sender's address in upstreams, then
 * forwards the payload through it. Creating that socket also starts a second daemon thread, which
 * copies that socket's replies back to the same client through the shared server socket. PORT and
 * the upstream fields are static and are read only inside startProcessing, so any change must come
 * before it is called.
 */
package io.pelvilin.equation.proxy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Relays each client's datagrams to the upstream service and the replies back, one upstream socket per client. */
public class QuicServerTransport {
    public static int PORT = 7443;
    public static String UPSTREAM_HOST = "chat.signal.org";
    public static int UPSTREAM_PORT = 443;

    private final Map<SocketAddress, DatagramSocket> upstreams = new ConcurrentHashMap<>();

    public void startProcessing() throws IOException {
        DatagramSocket server = new DatagramSocket(PORT);
        InetSocketAddress upstream = new InetSocketAddress(UPSTREAM_HOST, UPSTREAM_PORT);
        daemon(() -> {
            // Reused for every receive; this works because each payload is sent on before the next
            // receive overwrites the buffer.
            byte[] buffer = new byte[65535];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                server.receive(packet);
                SocketAddress client = packet.getSocketAddress();
                DatagramSocket socket = upstreams.get(client);
                if (socket == null) {
                    socket = new DatagramSocket();
                    // Connected, so the forward below can leave out a destination address.
                    socket.connect(upstream);
                    upstreams.put(client, socket);
                    DatagramSocket clientSocket = socket;
                    daemon(() -> {
                        byte[] reply = new byte[65535];
                        while (true) {
                            DatagramPacket answer = new DatagramPacket(reply, reply.length);
                            clientSocket.receive(answer);
                            server.send(new DatagramPacket(answer.getData(), answer.getLength(), client));
                        }
                    });
                }
                socket.send(new DatagramPacket(packet.getData(), packet.getLength()));
            }
        });
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void daemon(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }, "QuicServerTransport");
        thread.setDaemon(true);
        thread.start();
    }
}
