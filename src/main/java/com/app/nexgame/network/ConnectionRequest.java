/*
 * Connects this device, as the client, to a remote host device for a game session, running the
 * network work on an AsyncTask background thread. It first asks the user service for a nonce over
 * Volley. It then sends an RSA-encrypted UDP request to the connection service and reads back the
 * host's address, port and connection type. A "LOCAL" type leads to a LAN broadcast exchange whose
 * sender is checked through the user service; any other type leads to a ping that learns this
 * side's public input endpoint, then hole punching on the main and input sockets. Volatile flags
 * and endpoint fields are shared between the background loops, Volley callbacks on the main
 * thread, and the HolePunchListener that is handed this object. onPostExecute then starts the play
 * activity or shows a failure popup.
 */
package com.app.nexgame.network;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.app.nexgame.activity.DeviceListActivity;
import com.app.nexgame.config.ConfigManager;
import com.app.nexgame.encryption.AESEncryptionManager;
import com.app.nexgame.encryption.RSAEncryptionManager;
import com.app.nexgame.state.StateManager;
import com.app.nexgame.ui.PopupWindow;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionRequest extends AsyncTask<Void, Void, String> {

    /**
     * Main UDP socket, taken from MainSingletonDatagramSocket. It carries connection service
     * traffic, the main hole punch and the LAN broadcast exchange.
     */
    DatagramSocket sock;
    /**
     * Connection service port, parsed from config in the constructor; a non-numeric value makes
     * Integer.parseInt throw there.
     */
    Integer port;
    ConfigManager configManager;
    String url;
    String username;
    String sessionToken;
    ExecutorService executor;
    RSAEncryptionManager rsaEncryptionManager;
    AESEncryptionManager aesEncryptionManager;
    /**
     * Key for AESEncryptionManager. Replies from the connection service and every message to or
     * from the peer use AES; only requests sent to the connection service use RSA.
     */
    String aesKey;
    String gameProvider;
    /**
     * Taken from the "type" field of the connection information. "LOCAL" selects the broadcast
     * path and any other value selects ping plus hole punching.
     */
    String connectionType;

    Long targetDeviceId;

    Long gameId;
    DeviceListActivity parent;
    String userServiceAddress;
    RequestQueue requestQueue;
    /**
     * Set when the peer's main-channel request has been seen and, on the local path, its nonce
     * verified. These flags are volatile because Volley callbacks and other threads write them
     * while the background loops poll them.
     */
    volatile boolean gotHolePunchRequest;
    volatile boolean gotHolePunchAck;

    /**
     * This device's input endpoint as seen by the connection service, taken from the PONG reply
     * and sent to the host inside the HP payload.
     */
    String myInputAddr;
    int myInputPort;
    /**
     * Peer's input endpoint. The local path fills it from the source of each input-socket packet;
     * on the remote path only setPeerInputAddr and setPeerInputPort fill it.
     */
    String peerInputAddr;
    int peerInputPort;
    volatile boolean gotInputHolePunchRequest;
    volatile boolean gotInputHolePunchAck;
    /**
     * Set true only at the end of runInputHolePunchRequest or runBroadcastRequest, and read by
     * onPostExecute to decide between launch and failure.
     */
    boolean success;

    /**
     * Filled asynchronously by getNonceResponse and stays null until then. A payload built earlier
     * omits the "nonce" key, because JSONObject.put removes a key whose value is null.
     */
    private volatile String nonce;

    /**
     * Identity the user service confirmed for the broadcast sender. Only a BR2 message carrying
     * this same username and nonce is accepted on the input socket.
     */
    volatile String verifiedPeerUsername;
    volatile String verifiedPeerNonce;

    /**
     * Source of the latest packet read by listenForBroadcastMessage. sendVerifyNonceRequest copies
     * it so a successful check binds to that endpoint.
     */
    private String broadcastSenderAddr;
    private int broadcastSenderPort;

    DatagramSocket inputSock;

    /**
     * Receive timeout in milliseconds applied as SO_TIMEOUT to both sockets: 5000 by default,
     * lowered to 3000 on the broadcast path.
     */
    int connectionTimeout = 5000;

    /**
     * Host endpoint taken from the connection information. On the local path the verify-nonce
     * callback overwrites it with the verified broadcast sender, which is why it is volatile.
     */
    volatile int hostPort;
    volatile String hostAddr;

    ProgressDialog progressDialog;

    /**
     * Attempt limit for each retry loop. With 5 attempts and the 5000 ms timeout, the connection
     * request gives up after about 25 s without an OK reply.
     */
    int maxTimeouts = 5;

    /**
     * The single-thread executor exists to run the HolePunchListener alongside the sender loop.
     * Config reads and the Volley queue depend on the activity passed in as parent.
     */
    public ConnectionRequest(String username, String token, Long targetDeviceId, Long gameId, String gameProvider, String aesKey, DeviceListActivity deviceListActivity) {
        this.executor = Executors.newFixedThreadPool(1);
        this.gotHolePunchRequest = false;
        this.gotHolePunchAck = false;
        this.gotInputHolePunchRequest = false;
        this.gotInputHolePunchAck = false;
        this.nonce = null;
        this.parent = deviceListActivity;
        this.username = username;
        this.sessionToken = token;
        this.targetDeviceId = targetDeviceId;
        this.gameId = gameId;
        this.gameProvider = gameProvider;
        this.aesKey = aesKey;
        // RSA manager built from a bundled public key file; it encrypts only what goes to the
        // connection service.
        this.rsaEncryptionManager = new RSAEncryptionManager("pubKey-8.pem", deviceListActivity);
        this.aesEncryptionManager = new AESEncryptionManager(this.aesKey);
        // Sockets must be fetched before setSocketTimeouts, which dereferences both of them.
        getSockets();
        setSocketTimeouts();
        this.configManager = new ConfigManager(this.parent);
        this.userServiceAddress = this.configManager.getValue(ConfigManager.ConfigValues.USER_SERVICE_URL);
        this.url = this.configManager.getValue(ConfigManager.ConfigValues.CONNECTION_SERVICE_URL);
        this.port = Integer.parseInt(this.configManager.getValue(ConfigManager.ConfigValues.CONNECTION_SERVICE_PORT));
        this.requestQueue = Volley.newRequestQueue(this.parent);
    }

    @Override
    protected void onPreExecute() {
        // Runs on the UI thread before doInBackground; onPostExecute dismisses the dialog.
        progressDialog = ProgressDialog.show(parent, "Connecting...", "Connecting to device. This can take up to a minute.");
    }

    @Override
    protected String doInBackground(Void... voids) {
        // The nonce request is only queued, not awaited. The connection request goes ahead
        // meanwhile, and its payload carries no nonce.
        sendGetNonceRequest();
        try {
            runConnectionRequest();
            // If the parent reports no transaction after the connection service answered, the task
            // stops here and success stays false.
            if (!parent.getTransactionCreated()) {
                return null;
            }
            if (this.connectionType.equals("LOCAL")) {
                runBroadcastRequest();
            } else {
                runPingRequest();
                runHolePunchRequest();

                runInputHolePunchRequest();
            }

        } catch (TimeoutException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        // Re-reads the parent's transaction flag up to 10 times with a 1 ms sleep, so it waits
        // roughly 10 ms on the UI thread. If the flag is still false, count reaches 10 and the
        // loop ends with transactionCreated false.
        boolean transactionCreated;
        int count = 0;
        do{
            transactionCreated = parent.getTransactionCreated();
            if (!transactionCreated){
                count += 1;
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        while(!transactionCreated && count < 10);

        // shutdownNow interrupts the HolePunchListener task, and stopping the queue halts pending
        // nonce requests.
        executor.shutdownNow();
        requestQueue.stop();
        progressDialog.dismiss();
        if (success && transactionCreated) {
            Log.d("ConnectionRequest", "Hole punching completed successfully, starting PlayGameActivity");
            parent.startPlayGameActivity(this.targetDeviceId, hostAddr, hostPort, peerInputAddr, peerInputPort);
        }
        else {
            String title;
            String text;
            // A missing transaction only shows the wallet message. A created transaction whose
            // connection failed is cancelled through the parent before the popup.
            if (!transactionCreated) {
                title = "Transaction Failed";
                text = "Please check your wallet's balance";
            } else {
                parent.sendCancelTransactionRequest();
                title = "Connection Failed";
                text = "Please try another device, or try again later.";
            }

            PopupWindow popup = new PopupWindow(parent,
                    parent.getRecyclerView(),
                    title,
                    text);
            popup.show();
        }
    }

    /**
     * Resends the same RSA-encrypted packet on the main socket until a decrypted reply contains
     * "OK" anywhere in its text. Then it reads a second packet holding "ip", "port" and "type",
     * and answers with an RSA-encrypted "OK".
     */
    private void runConnectionRequest() throws TimeoutException {
        byte[] cipherText = encryptPayload(createConnectionRequestPayload().toString());
        // A failed encryption is reported as a TimeoutException so that doInBackground handles it
        // like a timeout.
        if (cipherText == null) {
            throw new TimeoutException("Failed to encrypt the connection request");
        }
        DatagramPacket packet = createPacket(cipherText, url, port);
        String response;
        int numTimeouts = 0;
        do {
            sendMessage(packet, sock);
            response = getConnectionRequestResponse();
            Log.d("ConnectionRequest", "Decrypted response: " + response);
            numTimeouts += 1;
            // Example with maxTimeouts 5: attempts 1 to 4 without OK loop again, and the fifth
            // without OK throws, so at most 5 sends go out.
            if (numTimeouts >= this.maxTimeouts && (response == null || !response.contains("OK"))) {
                throw new TimeoutException("Failed to connect to connection service");
            }
        } while (response == null || !response.contains("OK"));
        Log.d("ConnectionRequest", "Successfully sent connection request to Connection Service");
        Map<String, String> connectionMap = getConnectionInformation();
        hostAddr = connectionMap.get("ip");
        hostPort = Integer.parseInt(connectionMap.get("port"));
        connectionType = connectionMap.get("type");

        // Tells the connection service the connection information arrived.
        byte[] responsePayload = encryptPayload("OK");
        DatagramPacket responsePacket = createPacket(responsePayload, url, port);
        sendMessage(responsePacket, sock);
    }

    /**
     * Sends the ping from inputSock so the service sees the input socket's public mapping; the
     * PONG reply returns it as "ip" and "port".
     */
    private void runPingRequest() throws TimeoutException {
        Log.d("ConnectionRequest", "Sending ping request to Connection Service...");
        byte[] cipherText = encryptPayload(createPingRequestPayload().toString());
        DatagramPacket packet = createPacket(cipherText, url, port);
        Map<String, String> pingResponse;
        String response = null;
        int numTimeouts = 0;
        do {
            sendMessage(packet, inputSock);
            pingResponse = getPingRequestResponse();
            Log.d("ConnectionRequest", "Decrypted response: " + response);
            numTimeouts += 1;
            // This check uses > rather than >=, so up to 6 pings are sent before it throws.
            if (numTimeouts > this.maxTimeouts) {
                throw new TimeoutException("Failed to connect to host device");
            }
        } while (pingResponse == null || !pingResponse.get("type").equals("PONG"));
        this.myInputAddr = pingResponse.get("ip");
        this.myInputPort = Integer.parseInt(pingResponse.get("port"));

        // The acknowledgement also goes out on inputSock, matching the socket the ping used.
        byte[] responsePayload = encryptPayload("OK");
        DatagramPacket responsePacket = createPacket(responsePayload, url, port);
        sendMessage(responsePacket, inputSock);
        Log.d("ConnectionRequest", "Successfully got ping response from the Connection Service");
        Log.d("ConnectionRequest", "My input info: " + this.myInputAddr + ":" + this.myInputPort);
    }

    /**
     * Starts the HolePunchListener on the executor, then sends an HP request to the host every 3
     * s. It ends when both main-channel flags are set, and on this path only the public setters
     * can set them.
     */
    private void runHolePunchRequest() throws TimeoutException {
        // We are the "client" in the Client/Host model
        HolePunchListener holePunchListener = new HolePunchListener(this.aesKey, this, parent);
        executor.submit(holePunchListener);
        int numTimeouts = 0;
        do {
            sendHolePunchRequest(hostAddr, hostPort);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            numTimeouts += 1;
            // The count is checked before the flags, so both must arrive within the first four 3 s
            // waits; the fifth pass throws, after at most 5 requests over about 15 s.
            if (numTimeouts >= this.maxTimeouts) {
                throw new TimeoutException("Failed to connect to host device");
            }
        } while (!this.gotHolePunchRequest || !this.gotHolePunchAck);
        Log.d("ConnectionRequest", "Main hole punch transmitter done.");
    }

    /**
     * Same pattern as the main hole punch, but on inputSock toward the peer input endpoint, and it
     * waits for the two input flags. success is set only after it exits.
     */
    private void runInputHolePunchRequest() throws TimeoutException {
        int numTimeouts = 0;
        do {
            sendInputHolePunchRequest(this.peerInputAddr, this.peerInputPort);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            numTimeouts += 1;
            if (numTimeouts >= this.maxTimeouts) {
                throw new TimeoutException("Failed to connect to host device");
            }
        } while (!this.gotInputHolePunchRequest || !this.gotInputHolePunchAck);
        Log.d("ConnectionRequest", "Input hole punch transmitter done.");
        this.success = true;
    }

    /**
     * The LAN path swaps both fields for the singleton sockets bound through SetSocketPort at two
     * fixed ports. It then reapplies a 3000 ms timeout, because the new sockets do not carry the
     * earlier setting.
     */
    private void runBroadcastRequest() throws TimeoutException {
        Log.d("ConnectionRequest", "Started broadcast connection process");
        this.sock = MainSingletonDatagramSocket.INSTANCE.SetSocketPort(55557);
        this.inputSock = InputSingletonDatagramSocket.INSTANCE.SetSocketPort(55558);
        this.connectionTimeout = 3000;
        setSocketTimeouts();

        // Listen for broadcast packet
        // Respond with broadcast payload until acknowledged
        // Listen for input broadcast and acknowledge it

        int numTimeouts = 0;
        // gotHolePunchRequest turns true only in the verify-nonce callback, after an HTTP round
        // trip, so extra 3 s listens may follow the pass that sent the verify request.
        do {
            getBroadcastMessage();

            numTimeouts += 1;
            if (numTimeouts >= this.maxTimeouts) {
                throw new TimeoutException("Failed to connect to host device");
            }
            // The sender is verified by asking the user service to check its nonce
        } while (!gotHolePunchRequest);
        Log.d("ConnectionRequest", "Got broadcast message, replying...");
        numTimeouts = 0;
        // hostAddr and hostPort now hold the verified sender, so the BR payload goes straight back
        // to it. Each pass waits up to 3 s for an exact "ACK".
        do {
            sendBroadcastMessage();
            getBroadcastAck();
            numTimeouts += 1;
            if (numTimeouts >= this.maxTimeouts) {
                throw new TimeoutException("Failed to connect to host device");
            }
        } while(!gotHolePunchAck);
        Log.d("ConnectionRequest", "Listening for input broadcast request...");
        numTimeouts = 0;
        // The last phase waits for a BR2 on the input socket from the verified peer; accepting it
        // sets gotInputHolePunchRequest.
        do {
            getInputBroadcastMessage();
            numTimeouts += 1;
            if (numTimeouts >= this.maxTimeouts) {
                throw new TimeoutException("Failed to connect to host device");
            }
        } while (!gotInputHolePunchRequest);
        Log.d("ConnectionRequest", "Finished broadcast connection process");
        this.success = true;

    }


    /**
     * "type":"client" marks this side's role to the connection service. The IDs are sent as
     * strings, and the local IP comes from StateManager.
     */
    private JSONObject createConnectionRequestPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "client");
            payload.put("username", username);
            payload.put("token", sessionToken);
            payload.put("gameId", gameId.toString());
            payload.put("gameProvider", gameProvider);
            payload.put("targetDeviceId", targetDeviceId.toString());
            payload.put("localIp", StateManager.getInstance().getLocalIp());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("ConnectionRequest", "Connection request payload created");
        return payload;
    }

    private JSONObject createPingRequestPayload(){
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "ping");
            payload.put("username", username);
            payload.put("token", sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    private JSONObject createGameLaunchRequestPayload(){
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "game");
            payload.put("username", username);
            payload.put("gameId", gameId.toString());
            payload.put("gameProvider", gameProvider);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }


    /**
     * Public-key encryption for connection service traffic; a null result is handled by the
     * caller.
     */
    private byte[] encryptPayload(String payload) {
        return this.rsaEncryptionManager.publicEncrypt(payload);
    }

    /**
     * Resolves the host on every call through getInetAddress, which returns null when resolution
     * fails.
     */
    private DatagramPacket createPacket(byte[] payload, String url, int port) {
        InetAddress IPAddress = getInetAddress(url);
        return new DatagramPacket(payload, payload.length, IPAddress, port);
    }

    /**
     * A failed send is only printed. The caller's retry loop then treats it like a send that got
     * no reply.
     */
    private void sendMessage(DatagramPacket sendPacket, DatagramSocket sock) {
        try {
            sock.send(sendPacket);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads into a 256-byte buffer, so longer datagrams are cut short. A timeout is an IOException
     * and yields null, which makes the caller retry.
     */
    private String getConnectionRequestResponse(){
        byte[] rx = new byte[256];
        DatagramPacket response = new DatagramPacket(rx, rx.length);
        String result = null;
        try {
            sock.receive(response);
            Log.d("ConnectionRequest", "Got packet: " + new String(response.getData(), "UTF-8"));
            // The copy is trimmed to the received length so the unused tail of the buffer is not
            // fed to decrypt.
            byte[] data = Arrays.copyOf(response.getData(), response.getLength());
            result = this.aesEncryptionManager.decrypt(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same receive-and-decrypt steps on inputSock, parsed into a map; a timeout yields null so the
     * ping loop resends.
     */
    private Map<String, String> getPingRequestResponse(){
        byte[] rx = new byte[256];
        DatagramPacket response = new DatagramPacket(rx, rx.length);
        String result;
        try {
            inputSock.receive(response);
            Log.d("ConnectionRequest", "Got packet: " + new String(response.getData(), "UTF-8"));
            byte[] data = Arrays.copyOf(response.getData(), response.getLength());
            result = this.aesEncryptionManager.decrypt(data);
            return responseStringToMap(result);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only receive failures count toward the limit. A packet that decrypts to null or empty text
     * loops again without using an attempt.
     */
    private Map<String, String> getConnectionInformation() throws TimeoutException {
        String result;
        byte[] rx = new byte[256];
        DatagramPacket response = new DatagramPacket(rx, rx.length);

        int numTimeouts = 0;
        result = null;
        do {
            try {
                sock.receive(response);
            } catch (IOException e) {
                e.printStackTrace();
                numTimeouts += 1;
                if (numTimeouts >= this.maxTimeouts) {
                    throw new TimeoutException("Failed to connect to host device");
                }
                continue;
            }
            try {
                Log.d("ConnectionRequest", "Raw connection information: " + new String(response.getData(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            byte[] data = Arrays.copyOf(response.getData(), response.getLength());
            result = this.aesEncryptionManager.decrypt(data);

        } while (result == null || result.isEmpty());


        Log.d("ConnectionRequest", "Got connection information: " + result);

        return responseStringToMap(result);
    }

    /**
     * Gson parses the JSON text into an untyped Map; a null string yields null.
     */
    private Map responseStringToMap(String result) {
        return new Gson().fromJson(result, Map.class);
    }


    /**
     * Sent from the main socket so the host sees that socket's public mapping as the source.
     */
    private void sendHolePunchRequest(String hostAddr, int hostPort) {
        String payload = formatHolePunchRequest();
        byte[] cipherText = this.aesEncryptionManager.encrypt(payload);
        InetAddress IPAddress = getInetAddress(hostAddr);

        DatagramPacket packet = new DatagramPacket(cipherText, cipherText.length, IPAddress, hostPort);
        sendMessage(packet, sock);
        Log.d("ConnectionRequest", "Sent hole punch request");
    }


    private void sendInputHolePunchRequest(String hostAddr, int hostPort) {
        String payload = formatInputHolePunchRequest();
        byte[] cipherText = this.aesEncryptionManager.encrypt(payload);
        InetAddress IPAddress = getInetAddress(hostAddr);
        DatagramPacket packet = new DatagramPacket(cipherText, cipherText.length, IPAddress, hostPort);
        sendMessage(packet, inputSock);
        Log.d("ConnectionRequest", "Sent input hole punch request: " + payload);

    }

    /**
     * "ACK" is AES-encrypted and always sent from the main socket, whatever endpoint it targets.
     */
    protected void sendAck(String hostAddr, int hostPort) {
        String payload = "ACK";
        byte[] cipherText = this.aesEncryptionManager.encrypt(payload);

        InetAddress IPAddress = getInetAddress(hostAddr);
        DatagramPacket packet = new DatagramPacket(cipherText, cipherText.length, IPAddress, hostPort);
        sendMessage(packet, sock);
    }

    /**
     * "ACK2" goes from inputSock to confirm the input channel.
     */
    protected void sendInputAck(String hostAddr, int hostPort) {
        String payload = "ACK2";
        byte[] cipherText = this.aesEncryptionManager.encrypt(payload);
        InetAddress IPAddress = getInetAddress(hostAddr);
        DatagramPacket packet = new DatagramPacket(cipherText, cipherText.length, IPAddress, hostPort);
        sendMessage(packet, inputSock);
        Log.d("ConnectionRequest", "Sent Input Ack: " + payload);
    }

    /**
     * Targets hostAddr and hostPort, which on the LAN path hold the sender the user service
     * verified.
     */
    protected void sendBroadcastMessage() {
        String payload = formatBroadcastPayload();
        byte[] cipherText = this.aesEncryptionManager.encrypt(payload);
        InetAddress IPAddress = getInetAddress(hostAddr);
        DatagramPacket packet = new DatagramPacket(cipherText, cipherText.length, IPAddress, hostPort);
        sendMessage(packet, sock);
        Log.d("ConnectionRequest", "Sent broadcast request");
    }

    /**
     * The first BR-tagged message starts an asynchronous nonce check. Once that check has passed,
     * each repeat BR is answered with ACK, in case an earlier ACK was lost.
     */
    private void getBroadcastMessage() {
        String msg = listenForBroadcastMessage();
        Log.d("ConnectionRequest", "Got broadcast packet: " + msg);
        if (msg != null && msg.contains("BR")) {
            Log.d("ConnectionRequest", "Got broadcast message from host");
            if (gotHolePunchRequest) {
                sendAck(this.hostAddr, this.hostPort);
            } else {
                Map<String, String> map = parseBroadcastPayload(msg);
                sendVerifyNonceRequest(map.get("username"), map.get("nonce"));
            }
        }
    }

    /**
     * Records the sender before decrypting, so each packet received on the main socket replaces
     * broadcastSenderAddr and broadcastSenderPort.
     */
    private String listenForBroadcastMessage() {
        Log.d("ConnectionRequest", "Listening for broadcast packet...");
        String result = null;
        byte[] rx = new byte[256];
        DatagramPacket packet = new DatagramPacket(rx, rx.length);
        try {
            sock.receive(packet);
        } catch (IOException e) {
            Log.d("ConnectionRequest", "Timed out listening for broadcast message");
            e.printStackTrace();
            return result;
        }

        // InetAddress.toString gives "host/literal" form; for an address with no host name this is
        // "/literal", and stripping the slash leaves the literal.
        this.broadcastSenderAddr = packet.getAddress().toString().replaceAll("/","");
        this.broadcastSenderPort = packet.getPort();
        Log.d("ConnectionRequest", "Broadcast sender address: " + this.broadcastSenderAddr + ":" + this.broadcastSenderPort);

        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
        result = this.aesEncryptionManager.decrypt(data);

        return result;
    }

    private void getBroadcastAck() {
        String msg = listenForBroadcastAck();
        // An ACK is the whole message; the host's broadcast payload may hold "ACK" in a value
        if ("ACK".equals(msg)) {
            this.gotHolePunchAck = true;
        }
    }

    /**
     * Unlike listenForBroadcastMessage, it records no sender and does not return early when
     * receive throws.
     */
    private String listenForBroadcastAck() {
        String result = null;
        byte[] rx = new byte[256];
        DatagramPacket packet = new DatagramPacket(rx, rx.length);
        try {
            sock.receive(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
        result = this.aesEncryptionManager.decrypt(data);
        return result;
    }

    /**
     * A BR2 is accepted only when its username and nonce equal the verified pair. Before
     * verification those fields are null, so the comparison fails and the message is ignored.
     */
    private void getInputBroadcastMessage() {
        String msg = listenForInputBroadcastMessage();
        if (msg != null && msg.contains("BR2")) {
            Log.d("ConnectionRequest", "Got input broadcast message from host");
            if (gotInputHolePunchRequest) {
                // A repeat BR2 after acceptance gets an ACK sent to the peer input endpoint.
                sendAck(this.peerInputAddr, this.peerInputPort);
            } else {
                Log.d("ConnectionRequest", "Input broadcast message: " + msg);
                Map<String, String> payload = parseBroadcastPayload(msg);
                String payloadUsername = payload.get("username");
                String payloadNonce = payload.get("nonce");
                if (payloadUsername.equals(verifiedPeerUsername) && payloadNonce.equals(verifiedPeerNonce)) {
                    gotInputHolePunchRequest = true;
                    sendInputAck(this.peerInputAddr, this.peerInputPort);
                }
            }
        } else {
            Log.d("ConnectionRequest", "Got invalid input broadcast message" + msg);
        }
    }

    /**
     * Every packet received here overwrites the peer input endpoint before its content is checked.
     */
    private String listenForInputBroadcastMessage() {
        byte[] rx = new byte[256];
        String result = null;
        DatagramPacket packet = new DatagramPacket(rx, rx.length);
        try {
            inputSock.receive(packet);
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }

        this.peerInputAddr = packet.getAddress().toString().replace("/","");
        this.peerInputPort = packet.getPort();
        byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
        result = this.aesEncryptionManager.decrypt(data);
        return result;
    }

    /**
     * Accepts a host name or an address literal; it returns null when the lookup fails.
     */
    private InetAddress getInetAddress(String url) {
        InetAddress ip = null;
        try {
            ip = InetAddress.getByName(url);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        return ip;
    }

    private void getSockets() {
        sock = MainSingletonDatagramSocket.INSTANCE.getSocket();
        inputSock = InputSingletonDatagramSocket.INSTANCE.getSocket();
    }

    /**
     * After this call, receive on either socket throws SocketTimeoutException once
     * connectionTimeout ms pass, and each retry loop counts that as one attempt.
     */
    private void setSocketTimeouts() {
        try {
            sock.setSoTimeout(this.connectionTimeout);
            inputSock.setSoTimeout(this.connectionTimeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    private Map<String, String> parseBroadcastPayload(String msg) {
        return new Gson().fromJson(msg, Map.class);
    }

    /**
     * The HP payload carries the PONG-derived input endpoint so the host can punch toward it. It
     * also carries the parent's "steamUsername", "steamPassword" and transaction ID.
     */
    private String formatHolePunchRequest() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "HP");
            payload.put("username", username);
            payload.put("nonce", nonce);
            payload.put("inputAddr", this.myInputAddr);
            payload.put("inputPort", this.myInputPort);
            payload.put("steamUsername", this.parent.getSteamUsername());
            payload.put("steamPassword", this.parent.getSteamPassword());
            payload.put("transactionId", this.parent.getTransactionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    /**
     * HP2 carries only the identity and nonce; the host learns the input endpoint from the packet
     * source.
     */
    private String formatInputHolePunchRequest() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "HP2");
            payload.put("username", username);
            payload.put("nonce", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return payload.toString();
    }

    /**
     * Like the HP payload but without the input endpoint, since on the LAN the peer reads it from
     * the BR2 packet source.
     */
    private String formatBroadcastPayload() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("type", "BR");
            payload.put("username", username);
            payload.put("nonce", nonce);
            payload.put("steamUsername", this.parent.getSteamUsername());
            payload.put("steamPassword", this.parent.getSteamPassword());
            payload.put("transactionId", this.parent.getTransactionId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload.toString();
    }

    /**
     * Volley delivers both callbacks on the main thread. An error is only printed, which leaves
     * nonce null.
     */
    private void sendGetNonceRequest() {
        String nonceRequestUrl = this.userServiceAddress + "/api/nonce";
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                nonceRequestUrl,
                formatGetNonceRequest(),
                jsonObject -> getNonceResponse(jsonObject),
                error -> error.printStackTrace()
        );

        requestQueue.add(request);
    }

    private JSONObject formatGetNonceRequest() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("username", username);
            payload.put("token", sessionToken);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * The nonce is stored only when "status" is "OK"; in any other case the whole reply is logged.
     */
    private void getNonceResponse(JSONObject jsonObject) {
        String status = null;
        try {
            status = (String) jsonObject.get("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("OK".equals(status)) {
            try {
                this.nonce = (String) jsonObject.get("payload");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("Connection Request", "Error retrieving nonce");
            Log.d("Connection Request", String.valueOf(jsonObject));
        }
    }

    /**
     * The sender endpoint is copied into locals now, so the callback binds the endpoint of the
     * packet that carried this nonce rather than a later packet.
     */
    private void sendVerifyNonceRequest(String host, String nonce) {
        String verifyNonceUrl = this.userServiceAddress + "/api/nonce/verify";
        String senderAddr = this.broadcastSenderAddr;
        int senderPort = this.broadcastSenderPort;
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                verifyNonceUrl,
                formatVerifyNonceRequest(host, nonce),
                jsonObject -> {
                    // hostAddr and hostPort are set before getVerifyNonceResponse raises
                    // gotHolePunchRequest, so the loop that exits on that flag already sees the
                    // verified endpoint. Later OK replies leave the endpoint unchanged.
                    if (!this.gotHolePunchRequest && "OK".equals(jsonObject.optString("status"))) {
                        this.hostAddr = senderAddr;
                        this.hostPort = senderPort;
                    }
                    getVerifyNonceResponse(jsonObject, host, nonce);
                },
                error -> error.printStackTrace()
        );

        requestQueue.add(request);
    }

    private JSONObject formatVerifyNonceRequest(String host, String nonce) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("username", host);
            payload.put("nonce", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * On "OK" this records the verified identity that getInputBroadcastMessage compares against.
     */
    private void getVerifyNonceResponse(JSONObject jsonObject, String host, String nonce) {
        String status = null;
        try {
            status = (String) jsonObject.get("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if ("OK".equals(status)) {
            Log.d("ConnectionRequest", "Verified host's nonce");
            this.gotHolePunchRequest = true;
            this.verifiedPeerUsername = host;
            this.verifiedPeerNonce = nonce;
            // This callback runs on the main thread, where Android forbids socket I/O, so the ACK
            // is sent on AsyncTask's background executor.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {
                    sendAck(hostAddr, hostPort);
                }
            });
        } else {
            Log.d("ConnectionRequest", "Provided nonce was invalid");
            Log.d("ConnectionRequest", String.valueOf(jsonObject));
        }
    }


    /**
     * These accessors let objects holding this instance, such as the HolePunchListener it is
     * handed to, read and set the flags that the wait loops check.
     */
    public boolean gotHolePunchRequest() {
        return this.gotHolePunchRequest;
    }
    public void setGotHolePunchRequest(boolean bool) {
        this.gotHolePunchRequest = bool;
    }

    public boolean gotHolePunchAck() {
        return this.gotHolePunchAck;
    }

    public void setGotHolePunchAck(boolean bool) {
        this.gotHolePunchAck = bool;
    }

    public boolean gotInputHolePunchRequest() {
        return this.gotInputHolePunchRequest;
    }

    public void setGotInputHolePunchRequest(boolean gotInputHolePunchRequest) { this.gotInputHolePunchRequest = gotInputHolePunchRequest; }

    public boolean gotInputHolePunchAck() { return this.gotInputHolePunchAck; }

    public void setGotInputHolePunchAck(boolean gotInputHolePunchAck) {this.gotInputHolePunchAck = gotInputHolePunchAck; }

    /**
     * Returns the parent activity.
     */
    protected Context getContext() {return parent;}

    protected String getHostAddr() {return hostAddr;}

    protected int getHostPort() {return hostPort;}

    /**
     * On the remote path these setters are the only way runInputHolePunchRequest gets a target
     * endpoint.
     */
    protected void setPeerInputAddr(String addr) { this.peerInputAddr = addr;}

    protected void setPeerInputPort(int port) { this.peerInputPort = port;}

    protected String getPeerInputAddr() { return this.peerInputAddr;}
    protected int getPeerInputPort() { return this.peerInputPort;}
}
