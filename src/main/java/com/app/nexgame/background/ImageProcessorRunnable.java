package com.app.nexgame.background;

import android.util.Log;

import com.app.nexgame.data.ImagePacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reassembles image segments from PacketManagerRunnable into whole images. Segments of one image
 * share an id and are numbered from 0; a packet with id 'q' closes the image. Only the latest
 * finished image is kept in PublicImageData.
 */
public class ImageProcessorRunnable implements Runnable
{
    PacketManagerRunnable packetManagerRunnable = null;

    // No support for multiple images being read at the same time
    // Each incoming packet contains one segment of an image,
    // grouped by the packet ID and keyed by the packet number.
    HashMap<Integer, byte[]> PrivateImageData = new HashMap<>();
    // New image data is constantly being dumped to this value.
    volatile byte[] PublicImageData = null;

    //Used to identify the current image being processed
    Character currentPacketId = null;
    volatile boolean newImageData = false;
    int imageLen;

    ImageProcessorRunnable(PacketManagerRunnable packetManagerRunnable)
    {
        this.packetManagerRunnable = packetManagerRunnable;
    }

    @Override
    public void run()
    {
        Log.d("NexGame", "Starting ImageProcessorRunnable.run()");
        long start = System.currentTimeMillis();
        // Number of the last segment added; validation and joining cover every number from 0
        // through this value.
        int packetListSize = 0;
        long frames = 0;
        //Loop until the thread is externally shut down
        while (!Thread.interrupted())
        {
            //If there is an image packet waiting in the queue
            if (packetManagerRunnable.ImagePacketAvailable())
            {
                //Get the packet
                ImagePacket packet = packetManagerRunnable.GetImagePacket();

                //If there is no current packet id, set it to the incoming id
                if (currentPacketId == null)
                {
                    currentPacketId = packet.getId();
                }

                //If the incoming packet id is 'q' (the cutoff value)
                if (packet.getId() == 'q')
                {
                    // The cutoff packet's number is compared with how many segments arrived,
                    // allowing a gap of at most one, and every number 0..packetListSize must still
                    // be present. Example: num 10 with 9 stored segments passes the first test.
                    if (packet.getNum() - PrivateImageData.size() <= 1 && validateImagePacket(PrivateImageData, packetListSize) == true)
                    {
                        //If the packet is completed, generate an image
                        PublicImageData = convertImageDataToByteArray(PrivateImageData, packetListSize);

                        newImageData = true;
                        frames++;
                    }
                    else
                    {
                        //Not all packets were received in time. Drop the image
                        Log.d("ImageProcessorRunnable", "Dropped image: Packet said " + packet.getNum() + " but only got " + PrivateImageData.size());
                    }
                    // Logs how many images were completed in the last second or more, then
                    // restarts the count; this only runs when a cutoff packet arrives.
                    if (System.currentTimeMillis() - start >= 1000)
                    {
                        Log.d("ImageProcessorRunnable", "Average Raw FPS:" + (float)frames);
                        start = System.currentTimeMillis();
                        frames = 0;
                    }
                    // Cleared for the next image whether this one was kept or dropped.
                    PrivateImageData = new HashMap<Integer, byte[]>();
                    currentPacketId = null;
                }
                //If the packet id matches the current ID
                else if (currentPacketId == packet.getId())
                {
                    //Add the incoming packet data to the packet list
                    PrivateImageData.put(packet.getNum(), packet.getPayload());
                    //Set the current packet list size to the incoming number
                    packetListSize = packet.getNum();
                }
                //The packet id must have changed
                else
                {
                    //Validate the current image and send it for processing
                    if (validateImagePacket(PrivateImageData, packetListSize) == true)
                    {
                        PublicImageData = convertImageDataToByteArray(PrivateImageData, packetListSize);

                        newImageData = true;
                        frames++;
                    }
                    else
                    {
                        //Data is bad. Don't use it.
                        Log.d("ImageProcessorRunnable", "Got out of order image packet, dropping previous image");

                    }

                    //Start the next image
                    PrivateImageData = new HashMap<Integer, byte[]>();
                    // The packet that revealed the change becomes the first segment of the next
                    // image rather than being dropped.
                    currentPacketId = packet.getId();
                    PrivateImageData.put(packet.getNum(), packet.getPayload());
                    packetListSize = packet.getNum();
                }
            }
            else
            {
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
    }

    /**
     * Returns true if the thread has new image data that has been
     * successfully processed.
     */
    public boolean hasNewImageData()
    {
        return newImageData;
    }

    public byte[] getImageData()
    {
        // Clears the flag so the same array is reported once. Later images assign a new array
        // instead of changing this one.
        newImageData = false;
        return PublicImageData;
    }

    public int getImageLen()
    {
        return imageLen;
    }

    /**
     * Validates that every packet number from 0 up to the given last packet number
     * is present in the image data map. If any is missing, return false
     */
    private boolean validateImagePacket(HashMap<Integer, byte[]> ImageData, int size)
    {
        // Inclusive bound: a size of 3 needs keys 0, 1, 2 and 3.
        for (int i = 0; i <= size; i++)
        {
            if (ImageData.containsKey(i) == false)
            {
                Log.d("NexGame", "Image missing frame: " + i);
                return false;
            }
        }
        return true;
    }


    private byte[] convertImageDataToByteArray(HashMap<Integer, byte[]> ImageData, int size)
    {
        //Combines the byte[] values of the hash map into a single value
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // Joins segments in number order; keys above size are left out.
        for (int i = 0; i <= size; i++)
        {
            byte[] imgArr = ImageData.get(i);
            if (imgArr != null)
            {
                try
                {
                    outputStream.write(imgArr);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        // Kept for getImageLen(); equals the length of the returned array.
        imageLen = outputStream.size();

        return outputStream.toByteArray();
    }
}
