package com.app.nexgame.background;

import android.util.Log;

import com.app.nexgame.activity.PlayGameActivity;
import com.app.nexgame.data.AudioPacket;
import com.app.nexgame.data.ImagePacket;
import com.app.nexgame.encryption.AESEncryptionManager;
import com.app.nexgame.network.MainSingletonDatagramSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * This class stores all the incoming packets, neatly divides them into
 * seperate buffers and makes them available to image processing threads
 * and audio processing threads.
 */
public class PacketManagerRunnable implements Runnable
{

    /**
     * The same main socket InputRunnable uses for SHUTDOWN; handshake replies go out on it.
     */
    MainSingletonDatagramSocket mainSingletonDatagramSocket = MainSingletonDatagramSocket.INSTANCE;
    DatagramSocket sock = mainSingletonDatagramSocket.getSocket();
    PlayGameActivity parent = null;
    String sourceAddr = "";
    Integer sourcePort = 0;

    UdpReceiverRunnable receiverRunner = null;
    FutureTask<String> receiverTask = null;
    ExecutorService executor;

    Queue<ImagePacket> ImagePacketQueue = new ConcurrentLinkedQueue<ImagePacket>();
    Queue<AudioPacket> AudioPacketQueue = new ConcurrentLinkedQueue<AudioPacket>();

    //Slices the video stream so it does not get too far behind
    int maxImagePacketQueueSize = 32;

    /**
     * Creates the manager and starts a new thread to accept the packets.
     */
    public PacketManagerRunnable(String sourceAddr, Integer sourcePort, PlayGameActivity parent)
    {
        //Start the UDP receiver thread
        StartUdpReceiverThread(sourceAddr, sourcePort);
        // The receiver starts before these fields are set; its buffered packets are only read once
        // run() calls parsePackets.
        this.parent = parent;
        this.sourceAddr = sourceAddr;
        this.sourcePort = sourcePort;
    }

    @Override
    public void run()
    {
        parsePackets();
    }

    /**
     * Initializes the UDP Receiver Thread
     */
    private void StartUdpReceiverThread(String sourceAddr, Integer sourcePort)
    {
        receiverRunner = new UdpReceiverRunnable(sourceAddr, sourcePort);
        // Wraps the receiver so the single-thread executor can run it; the string is the task
        // result when the receiver's run ends.
        receiverTask = new FutureTask<String>(receiverRunner, "Udp receiver thread terminated");
        executor = Executors.newFixedThreadPool(1);
        executor.submit(receiverTask);
    }

    /**
     * Constantly checks for incoming packets, sorts them, and sends them to the appropriate queues.
     */
    private void parsePackets()
    {
        Log.d("NexGame", "Starting parsePacket()");
        while (!Thread.interrupted())
        {
            if (receiverRunner.packetAvailable())
            {
                byte[] receivedBytes = receiverRunner.getNextPacket();

                //Parse the first byte to find out the type of packet. (Image=I, Audio=A)
                //If packet is image data:
                if (receivedBytes[0] == 'I')
                {
                    ImagePacket newPacket = new ImagePacket(receivedBytes);
                    //Slice the queue
                    while (ImagePacketQueue.size() > maxImagePacketQueueSize)
                    {
                        ImagePacketQueue.remove();
                    }
                    ImagePacketQueue.add(newPacket);
                }
                //If packet is audio data:
                else if (receivedBytes[0] == 'A')
                {
                    AudioPacket newPacket = new AudioPacket(receivedBytes);
                    // Audio packets have no size cap, unlike image packets.
                    AudioPacketQueue.add(newPacket);
                }
                else
                {
                    String input = "";

                    // A new manager is built for each control message from the activity's current
                    // key.
                    AESEncryptionManager aesEncryptionManager = new AESEncryptionManager(parent.getAesKey());

                    try
                    {
                        input = aesEncryptionManager.decrypt(receivedBytes);
                        // Any message containing "HP" or "BR" is answered with an encrypted "ACK2"
                        // to the source address and port.
                        if (input.contains("HP") || input.contains("BR"))
                        {
                            //Send back another handshake
                            byte[] handshakebuffer = aesEncryptionManager.encrypt("ACK2");
                            InetAddress serverAddr = getInetAddress(sourceAddr);
                            DatagramPacket handShakePacket = new DatagramPacket(handshakebuffer, handshakebuffer.length, serverAddr, sourcePort);
                            sendMessage(handShakePacket);
                            Log.d("PacketManagerRunnable", "Sent Input Ack: " + input);
                        }
                        else if (input.contains("ERROR"))
                        {
                            // An "ERROR" message closes the activity and ends this loop; the
                            // receiver executor is then shut down below.
                            Log.d("PacketManagerRunnable", "Got error message, shutting down...");
                            parent.handleExit();
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                        // Messages that fail to decrypt are logged and skipped.
                        Log.d("PacketManagerRunnable", "Unknown message: " + receivedBytes);
                    }
                }

            }
            else
            {
                //Wait 1 ms for more packets
                try
                {
                    Thread.sleep(1);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                    // Keeps the interrupt, so the loop ends
                    Thread.currentThread().interrupt();
                }
            }
        }

        // shutdown() only stops new tasks; the receiver task already running is not interrupted by
        // it.
        executor.shutdown();
        Log.d("NexGame", "Shutting down PacketManagerRunnable");
    }

    /**
     * Returns true if an Image Packet can be retrieved.
     */
    public boolean ImagePacketAvailable()
    {
        // Callers poll only after this returns true; poll still returns null if another caller
        // took the packet in between.
        return !ImagePacketQueue.isEmpty();
    }

    /**
     * Attempts to get a new Image Packet. If an Image Packet is not available,
     * this method returns null.
     */
    public ImagePacket GetImagePacket()
    {
        return ImagePacketQueue.poll();
    }

    /**
     * Returns true if an Audio Packet can be retrieved.
     */
    public boolean AudioPacketAvailable()
    {
        return !AudioPacketQueue.isEmpty();
    }

    /**
     * Attempts to get a new Audio Packet. If an Audio Packet is not available,
     * this method returns null.
     */
    public AudioPacket GetAudioPacket()
    {
        return AudioPacketQueue.poll();
    }

    private InetAddress getInetAddress(String url)
    {
        InetAddress  address = null;
        try
        {
            // Leaves address null when the name does not resolve.
            address = InetAddress.getByName(url);
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        return address;
    }

    private void sendMessage(DatagramPacket packet)
    {
        try
        {
            sock.send(packet);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
