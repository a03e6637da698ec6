package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for a NexGame host device (a whole game machine is not rebuilt): owned by the stand-in
 * host user, with a main and an input UDP socket on this machine. It runs the client's handshake
 * (remote: HP / ACK, then HP2 / ACK2; LAN: BR / ACK to port 55557, then BR2 / ACK2 to port 55558),
 * verifying nonces and the transaction with the services, then streams JPEG frames of a solid
 * colour that changes each frame and audio samples to the client's main socket, records the input
 * that reaches its input socket, stops on SHUTDOWN, and sends ERROR when a test asks it to.
 */
public class HostDevice {
    static final int FRAME_WIDTH = 64;
    static final int FRAME_HEIGHT = 48;
    static final int SLICE = 5900;

    final NexGameServices services;
    final NexGameServices.User owner;
    final boolean lan;
    public final DatagramSocket main;
    public final DatagramSocket input;

    /** False makes the device ignore everything, as a device that never answers. */
    public volatile boolean answering = true;
    /** Decrypted input messages in the order they arrived. */
    public final List<String> inputs = new CopyOnWriteArrayList<>();
    /** The colours of the frames sent, in order, and the audio samples sent. */
    public final List<Integer> frameColors = new CopyOnWriteArrayList<>();
    public final List<Float> audioSamples = new CopyOnWriteArrayList<>();
    public volatile boolean shutdown;

    volatile NexGameServices.User client;
    volatile String hostNonce;
    volatile String clientNonce;
    volatile SocketAddress clientMain;
    volatile SocketAddress clientInput;
    volatile boolean mainAcked;
    volatile boolean inputAcked;

    HostDevice(NexGameServices services, NexGameServices.User owner, boolean lan) throws IOException {
        this.services = services;
        this.owner = owner;
        this.lan = lan;
        main = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        input = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        main.setSoTimeout(100);
        input.setSoTimeout(100);
        start("host-main", () -> loop(main, true));
        start("host-input", () -> loop(input, false));
        start("host-stream", this::stream);
    }

    static void start(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** Told by the connection service that this client is about to connect. */
    synchronized void expect(NexGameServices.User client) throws JSONException {
        this.client = client;
        hostNonce = services.newNonce(owner).getString("payload");
        clientNonce = null;
        clientMain = null;
        clientInput = null;
        mainAcked = false;
        inputAcked = false;
        shutdown = false;
        inputs.clear();
    }

    /** Sends ERROR to the connected client, as a device does when its game fails. */
    public void sendError() throws IOException {
        send(main, "ERROR", clientMain);
    }

    void loop(DatagramSocket socket, boolean isMain) {
        byte[] buffer = new byte[4096];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                try {
                    socket.receive(packet);
                    NexGameServices.User user = client;
                    String message = user == null ? null : Aes.decrypt(user.aesKey, buffer, packet.getLength());
                    if (message != null && answering) {
                        if (isMain) {
                            onMain(message, packet.getSocketAddress());
                        } else {
                            onInput(message, packet.getSocketAddress());
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // nothing arrived: time to resend what is not yet acknowledged
                }
                if (answering && client != null) {
                    resend(isMain);
                }
            } catch (IOException | JSONException | RuntimeException e) {
                System.err.println("Host device ignored a packet: " + e);
            }
        }
    }

    void onMain(String message, SocketAddress sender) throws IOException, JSONException {
        if (message.equals("ACK")) {
            mainAcked = true;
        } else if (message.equals("SHUTDOWN")) {
            shutdown = true;
        } else if (message.startsWith("{")) {
            JSONObject request = new JSONObject(message);
            String type = request.getString("type");
            if ((type.equals("HP") || type.equals("BR")) && clientMain == null && verified(request)) {
                clientMain = sender;
                clientNonce = request.getString("nonce");
                if (type.equals("HP")) {
                    clientInput = new InetSocketAddress(request.getString("inputAddr"), request.getInt("inputPort"));
                }
            }
            if (sender.equals(clientMain)) {
                send(main, "ACK", sender);
            }
        }
    }

    void onInput(String message, SocketAddress sender) throws IOException, JSONException {
        if (message.equals("ACK2")) {
            inputAcked = clientMain != null;
            clientInput = sender;
        } else if (message.contains("\"HP2\"")) {
            if (clientNonce != null && clientNonce.equals(new JSONObject(message).getString("nonce"))) {
                send(input, "ACK2", sender);
            }
        } else if (inputAcked) {
            inputs.add(message);
        }
    }

    /** The client's nonce must be current at the user service, and its transaction pending. */
    boolean verified(JSONObject request) throws JSONException {
        String username = request.getString("username");
        NexGameServices.Transaction transaction = services.transaction(request.optLong("transactionId", -1));
        return username.equals(client.username)
                && services.verifyNonce(username, request.optString("nonce")).getString("status").equals("OK")
                && transaction != null && transaction.sender.equals(username) && transaction.state.equals("PENDING");
    }

    void resend(boolean isMain) throws IOException, JSONException {
        JSONObject hello = new JSONObject().put("username", owner.username).put("nonce", hostNonce);
        InetSocketAddress broadcast = new InetSocketAddress("127.0.0.1", isMain ? 55557 : 55558);
        if (isMain && !mainAcked) {
            if (lan) {
                send(main, hello.put("type", "BR").toString(), broadcast);
            } else if (clientMain != null) {
                send(main, hello.put("type", "HP").put("inputAddr", "127.0.0.1")
                        .put("inputPort", String.valueOf(input.getLocalPort())).toString(), clientMain);
            }
        } else if (!isMain && mainAcked && !inputAcked) {
            if (lan) {
                send(input, hello.put("type", "BR2").toString(), broadcast);
            } else if (clientInput != null) {
                send(input, hello.put("type", "HP2").toString(), clientInput);
            }
        }
    }

    void send(DatagramSocket socket, String message, SocketAddress to) throws IOException {
        byte[] data = Aes.encrypt(client.aesKey, message);
        socket.send(new DatagramPacket(data, data.length, to));
    }

    /** Once both sockets are connected, a frame and a packet of sound every 50 ms until SHUTDOWN. */
    void stream() {
        int frame = 0;
        while (true) {
            try {
                Thread.sleep(50);
                if (inputAcked && !shutdown && answering) {
                    sendFrame(frame++);
                    sendAudio(frame);
                }
            } catch (InterruptedException | IOException | RuntimeException e) {
                System.err.println("Host device stream: " + e);
            }
        }
    }

    void sendFrame(int frame) throws IOException {
        int color = Color.HSBtoRGB((frame % 12) / 12f, 1f, 1f) & 0xFFFFFF;
        BufferedImage image = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(color));
        graphics.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        byte[] data = jpeg.toByteArray();
        char id = (char) ('a' + frame % 16);
        int slices = (data.length + SLICE - 1) / SLICE;
        for (int i = 0; i < slices; i++) {
            byte[] slice = Arrays.copyOfRange(data, i * SLICE, Math.min(data.length, (i + 1) * SLICE));
            sendRaw(header('I', id, i), slice);
        }
        sendRaw(header('I', 'q', slices - 1), new byte[0]);
        frameColors.add(color);
    }

    void sendAudio(int frame) throws IOException {
        StringBuilder samples = new StringBuilder();
        for (int i = 0; i < 128; i++) {
            float sample = (float) Math.sin((frame * 128 + i) / 4.0) / 2;
            samples.append(sample).append(',');
            audioSamples.add(sample);
        }
        sendRaw(new byte[] {'A', (byte) ('a' + frame % 16)}, samples.toString().getBytes(StandardCharsets.US_ASCII));
    }

    static byte[] header(char flag, char id, int number) {
        return (String.valueOf(flag) + id + String.format("%03d", number)).getBytes(StandardCharsets.US_ASCII);
    }

    void sendRaw(byte[] header, byte[] body) throws IOException {
        byte[] data = Arrays.copyOf(header, header.length + body.length);
        System.arraycopy(body, 0, data, header.length, body.length);
        main.send(new DatagramPacket(data, data.length, clientMain));
    }
}
