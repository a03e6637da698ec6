/*
 * Receives UDP datagrams on the app-wide shared socket and queues those that come from one
 * expected host and port. The receive loop runs on its own thread. A consumer on another thread
 * drains the concurrent queue through packetAvailable and getNextPacket.
 */
package com.app.nexgame.background;

import android.util.Log;

import com.app.nexgame.network.MainSingletonDatagramSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class UdpReceiverRunnable implements Runnable {
    InetAddress sourceAddr  = null;
    Integer sourcePort  = null;
    int connectionTimeout = 10000;

    DatagramSocket sock = null;
    Queue<byte[]> PacketQueue = new ConcurrentLinkedQueue<>();  // thread safe

    MainSingletonDatagramSocket mainSingletonDatagramSocket;

    UdpReceiverRunnable(String inputIP, Integer inputPort) {
        mainSingletonDatagramSocket = MainSingletonDatagramSocket.INSTANCE;
        sock = mainSingletonDatagramSocket.getSocket();
        sourcePort = inputPort;
        try {
            sourceAddr = InetAddress.getByName(inputIP);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        // The timeout is set on the shared socket itself, so it applies to every user of that
        // socket.
        try {
            // this may throw SocketException
            sock.setSoTimeout(connectionTimeout);
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void run() {
        GetPackets();
    }

    private void GetPackets() {
        Log.d("UdpReceiverRunnable", "Started GetPackets()");

        while (!Thread.interrupted()) {
            // A fresh 6000-byte buffer for each receive. DatagramPacket cuts any longer datagram
            // down to 6000 bytes.
            byte[] rcvdPacketBuff = new byte[6000];
            DatagramPacket rcvPacket = new DatagramPacket(rcvdPacketBuff, rcvdPacketBuff.length);

            // With the 10-second timeout, receive throws after 10 seconds without data. The loop
            // therefore rechecks the interrupt flag at least that often.
            try {
                // may throw SocketException and IOException
                sock.receive(rcvPacket);
            } catch (IOException e) {
                // The shared socket is closed when the session ends: stop instead of spinning on it
                if (sock.isClosed()) break;
                Log.d("NexGame", "Caught UdpListenerRunnable socket timeout");
                e.printStackTrace();
                continue;
            }

            // Datagrams from any other sender are dropped. If the host name did not resolve,
            // sourceAddr is null and nothing is queued.
            if (rcvPacket.getAddress().equals(sourceAddr) && rcvPacket.getPort() == sourcePort)
            {
                // Copies only the received length, so each queued array holds exactly the
                // datagram's bytes.
                byte[] quePacketBuff = Arrays.copyOf(rcvPacket.getData(), rcvPacket.getLength());
                PacketQueue.add(quePacketBuff);
            }
        }
        Log.d("NexGame", "Shutting down UdpReceiverRunnable");

    }
    public boolean packetAvailable() {
        return !PacketQueue.isEmpty();
    }

    /**
     * Returns null when the queue is empty.
     */
    public byte[] getNextPacket() {
        return PacketQueue.poll();
    }

}
