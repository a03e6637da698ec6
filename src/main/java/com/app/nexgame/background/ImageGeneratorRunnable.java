/*
 * Takes each finished byte array from an ImageProcessorRunnable and decodes it into a Bitmap on
 * its own thread, for a reader to collect through hasNewImage and getNewImage. Another thread can
 * set the public imageLock flag to hold off the decode; the loop waits for it to clear, then sets
 * it itself around the decode and clears it afterwards. A bitmap decoded before the previous one
 * was collected replaces it.
 */
package com.app.nexgame.background;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

public class ImageGeneratorRunnable implements Runnable
{
    ImageProcessorRunnable imageProcessor = null;
    Bitmap image = null;
    /**
     * Raised after each decode that does not throw, cleared by getNewImage.
     */
    boolean newImage = false;
    public boolean imageLock = false;

    public ImageGeneratorRunnable(ImageProcessorRunnable imageProcessor)
    {
        this.imageProcessor = imageProcessor;
    }

    @Override
    public void run()
    {
        GenerateImages();
    }

    void GenerateImages()
    {
        while (!Thread.interrupted())
        {
            if (imageProcessor.hasNewImageData())
            {
                byte[] imageData = imageProcessor.getImageData();

                // Waits in 1 ms steps until whoever holds imageLock clears it.
                while (imageLock)
                {
                    try
                    {
                        Thread.sleep(1);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }

                imageLock = true;
                try
                {
                    // decodeByteArray returns null for bytes it cannot decode, and that null is
                    // then what getNewImage hands out.
                    image = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
                    newImage = true;
                }
                catch (Exception e)
                {
                    Log.d("NexGame", "Image out of bounds. imgLen=" + imageData + ", actual image length=" + imageData.length);
                    e.printStackTrace();
                }
                // Cleared after a failed decode too, because the catch covers any Exception.
                imageLock = false;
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

    public boolean hasNewImage()
    {
        return newImage;
    }

    /**
     * Clears the flag before returning, and returns the last bitmap even when nothing new has
     * arrived.
     */
    public Bitmap getNewImage()
    {
        newImage = false;
        return image;
    }


}
