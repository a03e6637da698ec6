package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * Stand-in for the NexGame connection service on UDP: it decrypts the app's RSA requests with the
 * private key beside this file, tells a client where its device is (and the device to expect the
 * client), and answers pings with the sender's own address, AES-encrypted with the user's key.
 */
public class ConnectionService {
    public static final int PORT = 18090;

    final NexGameServices services;
    final Map<Long, HostDevice> hosts;
    final DatagramSocket socket;
    final PrivateKey privateKey;

    ConnectionService(NexGameServices services, Map<Long, HostDevice> hosts) throws IOException, GeneralSecurityException {
        this.services = services;
        this.hosts = hosts;
        String pem = new String(Files.readAllBytes(Paths.get("stubs/standin/connection-service-key.pem")), StandardCharsets.US_ASCII);
        byte[] der = Base64.getMimeDecoder().decode(pem.replaceAll("-----[A-Z ]+-----", ""));
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", PORT));
        Thread thread = new Thread(this::serve, "connection-service");
        thread.setDaemon(true);
        thread.start();
    }

    void serve() {
        byte[] buffer = new byte[2048];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(packet);
                Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
                cipher.init(Cipher.DECRYPT_MODE, privateKey);
                String message = new String(cipher.doFinal(buffer, 0, packet.getLength()), StandardCharsets.UTF_8);
                if (message.startsWith("{")) {
                    answer(new JSONObject(message), packet.getSocketAddress());
                }
            } catch (IOException | GeneralSecurityException | JSONException | RuntimeException e) {
                System.err.println("Connection service ignored a packet: " + e);
            }
        }
    }

    void answer(JSONObject request, SocketAddress sender) throws IOException, JSONException {
        NexGameServices.User user = services.session(request);
        InetSocketAddress address = (InetSocketAddress) sender;
        if (request.getString("type").equals("ping")) {
            send(user, new JSONObject().put("type", "PONG").put("ip", address.getAddress().getHostAddress())
                    .put("port", String.valueOf(address.getPort())).toString(), sender);
        } else if (request.getString("type").equals("client")) {
            HostDevice host = hosts.get(Long.parseLong(request.getString("targetDeviceId")));
            if (host == null) {
                return;
            }
            host.expect(user);
            send(user, "OK", sender);
            send(user, new JSONObject().put("ip", "127.0.0.1").put("port", String.valueOf(host.main.getLocalPort()))
                    .put("type", host.lan ? "LOCAL" : "REMOTE").toString(), sender);
        }
    }

    void send(NexGameServices.User user, String message, SocketAddress to) throws IOException {
        byte[] data = Aes.encrypt(user.aesKey, message);
        socket.send(new DatagramPacket(data, data.length, to));
    }
}
