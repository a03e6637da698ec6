/*
 * Runs a two-phase UDP handshake on its own thread, using two shared datagram sockets: the main
 * socket and the input socket. Each received datagram is decrypted with the session's AES key. In
 * the first phase, a hole punch payload's nonce is sent to the user service for verification, and
 * an "ACK" records the host's acknowledgement. In the second phase, an "HP2" payload must carry
 * the nonce saved in the first phase, and an "ACK2" records the host's input acknowledgement. All
 * progress flags live on the parent ConnectionRequest, which this loop, the Volley callback and
 * the AsyncTask worker all read and set.
 */
package com.app.nexgame.network;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.app.nexgame.config.ConfigManager;
import com.app.nexgame.encryption.AESEncryptionManager;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HolePunchListener implements Runnable {
    DatagramSocket sock;
    DatagramSocket inputSock;
    AESEncryptionManager aesEncryptionManager;
    ConnectionRequest parent;
    int connectionTimeout = 5000;
    ConfigManager configManager;
    String userServiceAddress;
    RequestQueue requestQueue;
    String origionalNonce;
    String candidateInputAddr;
    int candidateInputPort;

    /**
     * Run this before starting the thread: it fetches both sockets and sets their timeouts before
     * run() ever calls receive.
     */
    HolePunchListener(String aesKey, ConnectionRequest parent, Context context) {
        this.parent = parent;
        aesEncryptionManager = new AESEncryptionManager(aesKey);
        getSockets();
        setSocketTimeout();
        Log.d("HolePunchListener", "AES key set");
        configManager = new ConfigManager(context);
        userServiceAddress = configManager.getValue(ConfigManager.ConfigValues.USER_SERVICE_URL);
    }

    @Override
    public void run() {

        //Wait for hole punch message
        mainSocketLoop: while (true) {
            //Stop listener if interupted
            if(Thread.interrupted()) return;
            // Once the nonce is verified, every pass re-sends an ACK. Each receive times out after
            // at most 5000 ms, so the host keeps getting ACKs until its own ACK arrives.
            if (parent.gotHolePunchRequest()) {
                parent.sendAck(parent.getHostAddr(), parent.getHostPort());
            }

            Log.d("HolePunchListener", "Waiting for hole punch message...");
            // Blocks for up to connectionTimeout before returning, so each pass re-checks the
            // interrupt flag.
            String decryptedMessage = getHolePunchMessage();
            Log.d("HolePunchListener", "Decrypted message: " + decryptedMessage);
            if (decryptedMessage != null) {
                // An ACK is the whole message, so a hole punch payload that holds "ACK" in a
                // value is still a hole punch message.
                if (decryptedMessage.equals("ACK")) { //Got ACK from host
                    Log.d("HolePunchListener", "Got ACK from host");
                    parent.setGotHolePunchAck(true);

                } else if (decryptedMessage.contains("HP\"")) { //Got hole punch message
                    // Until verification succeeds, every hole punch message triggers a new verify
                    // request and overwrites the saved nonce and peer input address. After
                    // verification, a repeat message only gets another ACK.
                    if(!parent.gotHolePunchRequest()){
                        Log.d("HolePunchListener", "Got hole punch message");
                        // The payload must be a JSON object that holds the string fields username,
                        // nonce, inputAddr and inputPort.
                        Map payloadMap = parseHolePunchPayload(decryptedMessage);
                        String username = (String) payloadMap.get("username");
                        String nonce = (String) payloadMap.get("nonce");
                        // Asynchronous: the request flag is set later by getVerifyNonceResponse,
                        // and the loop keeps receiving in the meantime.
                        sendVerifyNonceRequest(username, nonce); //Verify host nonce with user-service

                        //Save original nonce for input socket later
                        this.origionalNonce = nonce;

                        //Save the address and port of the input port
                        parent.setPeerInputAddr((String) payloadMap.get("inputAddr"));
                        // inputPort must arrive as a JSON string. Gson maps JSON numbers to
                        // Double, which this String cast does not accept.
                        parent.setPeerInputPort(Integer.parseInt((String) payloadMap.get("inputPort")));
                    }
                    else{
                        parent.sendAck(parent.getHostAddr(), parent.getHostPort()); //Send another ACK to ensure host gets it
                    }
                } else {
                    Log.d("HolePunchListener", "Got invalid message: " + decryptedMessage);
                }
            }

            //If got both ACK and nonce
            if (parent.gotHolePunchRequest() && parent.gotHolePunchAck()) break mainSocketLoop;
        }

        //Send ACKs for main socket one final time to ensure host gets them
        parent.sendAck(parent.getHostAddr(), parent.getHostPort());
        // The main socket's flags are never cleared here, so the first phase finishes once per
        // run.
        Log.d("HolePunchListener", "Main hole punch listener done.");

        //Start listener for input socket
        inputSocketLoop: while(true){
            //Stop listener if interrupted
            if(Thread.interrupted()) return;
            // Mirrors the main loop: after a matching HP2 nonce, each pass re-sends ACK2 so the
            // host can finish its side.
            if (parent.gotInputHolePunchRequest()) {
                parent.sendInputAck(parent.getPeerInputAddr(), parent.getPeerInputPort());
            }
            Log.d("HolePunchListener", "Waiting for input hole punch message...");
            String decryptedMessage = getInputHolePunchMessage();
            Log.d("HolePunchListener", "Decrypted message: " + decryptedMessage);
            if (decryptedMessage != null) {
                // "ACK2" is matched whole for the same reason as in the main loop.
                if (decryptedMessage.equals("ACK2")) { //Got ACK from host
                    Log.d("HolePunchListener", "Got Input Hole Punch ACK from host");
                    parent.setGotInputHolePunchAck(true);

                } else if (decryptedMessage.contains("HP2")) { //Got hole punch message
                    Log.d("HolePunchListener", "Got input hole punch message: " + decryptedMessage);
                    Map payloadMap = parseHolePunchPayload(decryptedMessage);
                    String nonce = (String) payloadMap.get("nonce");
                    // The check compares against the nonce saved in the first phase. The reply
                    // goes to the peer input address from that phase's payload, not to the
                    // datagram's sender.
                    if(nonce.equals(origionalNonce)){
                        Log.d("HolePunchListener", "Got valid Input hole punch message");
                        parent.setGotInputHolePunchRequest(true);
                        parent.sendInputAck(parent.getPeerInputAddr(), parent.getPeerInputPort());
                    }
                    else {
                        Log.d("HolePunchListener", "Nonces did not match");
                        Log.d("HolePunchListener", "Nonce: " + nonce);
                        Log.d("HolePunchListener", "Original: " + origionalNonce);
                    }
                } else {
                    Log.d("HolePunchListener", "Got invalid message: " + decryptedMessage);
                }
                Log.d("HolePunchListener", "gotInputHolePunchRequest: " + parent.gotInputHolePunchRequest());
                Log.d("HolePunchListener", "gotInputHolePunchAck: " + parent.gotInputHolePunchAck());
            }

            //If got both ACK and nonce for input socket
            if (parent.gotInputHolePunchRequest() && parent.gotInputHolePunchAck()) break inputSocketLoop;
        }

        //Send two final ACKs
        parent.sendInputAck(parent.getPeerInputAddr(), parent.getPeerInputPort());
        parent.sendInputAck(parent.getPeerInputAddr(), parent.getPeerInputPort());
        Log.d("HolePunchListener", "Verified host nonce and got ACK for both sockets, done hole punching");
    }

    /**
     * Datagrams longer than 256 bytes are cut to the buffer size. If receive times out, the packet
     * keeps its full 256-byte length and that whole buffer goes to decrypt.
     */
    private String getHolePunchMessage() {
        byte[] recievedData = new byte[256];
        DatagramPacket packet = new DatagramPacket(recievedData, recievedData.length);
        try {
            sock.receive(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }
        Log.d("HolePunchListener", "Packet length: " + packet.getLength());
        Log.d("HolePunchListener", "Encrypted message: " + packet.getData());
        // Trims to the received length, so a 48-byte datagram is decrypted as exactly 48 bytes
        // rather than the whole buffer.
        byte[] encryptedMessage = Arrays.copyOf(packet.getData(), packet.getLength());
        return aesEncryptionManager.decrypt(encryptedMessage);
    }

    private String getInputHolePunchMessage() {
        byte[] recievedData = new byte[256];
        DatagramPacket packet = new DatagramPacket(recievedData, recievedData.length);
        try {
            inputSock.receive(packet);
        } catch (IOException e) {
            e.printStackTrace();
        }

        //No sender address when the receive timed out
        if (packet.getAddress() != null) {
            // Records the sender of the latest input datagram as a candidate peer endpoint.
            candidateInputAddr = packet.getAddress().getHostAddress();
            candidateInputPort = packet.getPort();
        }

        Log.d("HolePunchListener", "Packet length: " + packet.getLength());
        Log.d("HolePunchListener", "Encrypted message: " + packet.getData());
        byte[] encryptedMessage = Arrays.copyOf(packet.getData(), packet.getLength());
        return aesEncryptionManager.decrypt(encryptedMessage);
    }

    /**
     * Both sockets are singleton instances, so the timeouts set below change them for every
     * holder.
     */
    private void getSockets() {
        sock = MainSingletonDatagramSocket.INSTANCE.getSocket();
        inputSock = InputSingletonDatagramSocket.INSTANCE.getSocket();
    }

    private void setSocketTimeout() {
        try {
            // Without a timeout, receive could block forever, and the loops could never notice an
            // interrupt or re-send ACKs.
            sock.setSoTimeout(connectionTimeout);
            inputSock.setSoTimeout(connectionTimeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    /**
     * Gson returns a map of strings, Doubles, lists and nested maps. Callers cast the fields they
     * need.
     */
    private Map parseHolePunchPayload(String payload) {
        return new Gson().fromJson(payload, Map.class);
    }

    /**
     * The request body is {"username", "nonce"}, posted to the configured user-service base URL
     * with the verify path appended.
     */
    private void sendVerifyNonceRequest(String username, String nonce) {
        String endpoint = "/api/nonce/verify";
        String address = userServiceAddress + endpoint;

        //Create and send the request
        // The connection request's queue, which it stops when it ends
        requestQueue = parent.requestQueue;
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                address,
                formatVerifyNonceRequest(username, nonce),
                response -> getVerifyNonceResponse(response),
                error -> error.printStackTrace()
        );
        requestQueue.add(request);
    }

    private JSONObject formatVerifyNonceRequest(String username, String nonce) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("username", username);
            payload.put("nonce", nonce);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    /**
     * Volley delivers this on the main thread. Setting the request flag here lets the listener
     * loop move on once the host's ACK has also arrived.
     */
    private void getVerifyNonceResponse(JSONObject response) {
        String status = null;
        try {
            status = (String) response.get("status");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Written as "OK".equals so that a missing status field, which leaves status null, counts
        // as a rejection.
        if ("OK".equals(status)) {
            Log.d("HolePunchListener", "Verified host's nonce");
            parent.setGotHolePunchRequest(true);

            // The send moves off the main thread, where Android rejects network calls with
            // NetworkOnMainThreadException.
            AsyncTask.execute(new Runnable() { //Send ack in new thread running parallel
                @Override
                public void run () {
                    parent.sendAck(parent.getHostAddr(), parent.getHostPort());
                }
            });

        } else {
            Log.d("HolePunchListener", "Provided nonce was invalid");
            Log.d("HolePunchListener", String.valueOf(response));
        }
    }
}
