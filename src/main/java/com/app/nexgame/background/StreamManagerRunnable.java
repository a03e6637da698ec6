/*
 * Starts the streaming pipeline for a play session and relays the frames it produces to the
 * screen. run() reads the host address and port from the activity and builds a packet manager on
 * them. An image processor and an image generator are chained off the packet manager for video,
 * and an audio manager and an audio player for sound. Each is wrapped in a FutureTask and started
 * on its own pool thread. The calling thread then polls the generator and posts each new bitmap to
 * the UI thread until it is interrupted or the activity stops running, and finally shuts the pool
 * down.
 */
package com.app.nexgame.background;

import android.graphics.Bitmap;
import android.util.Log;

import com.app.nexgame.activity.PlayGameActivity;
import com.app.nexgame.data.UserInputEvent;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class StreamManagerRunnable implements Runnable {
    PlayGameActivity activity;

    PacketManagerRunnable packetManagerRunnable = null;
    ImageProcessorRunnable imageProcessorRunnable = null;
    ImageGeneratorRunnable imageGeneratorRunnable = null;

    AudioManagerRunnable audioManagerRunnable = null;
    AudioPlayerRunnable audioPlayerRunnable = null;

    FutureTask<String> packetManagerTask = null;
    FutureTask<String> imageProcessorTask = null;
    FutureTask<String> imageGeneratorTask = null;

    FutureTask<String> audioManagerTask = null;
    FutureTask<String> audioPlayerTask = null;

    Queue<UserInputEvent> inputEventQueue;


    public StreamManagerRunnable(PlayGameActivity activity) {
        this.activity = activity;
    }

    /**
     * Reads the generator's flag directly. The generator is only created in run(), so this method
     * and setImageLock must not be called before run() has built it, or they throw a
     * NullPointerException.
     */
    public boolean getImageLock() {
        return imageGeneratorRunnable.imageLock;
    }

    public void setImageLock(boolean lockStatus) {
        imageGeneratorRunnable.imageLock = lockStatus;
    }


    @Override
    public void run() {

        String inputIP = activity.getHostAddr();
        Integer inputPort = activity.getHostPort();


        packetManagerRunnable = new PacketManagerRunnable(inputIP, inputPort, activity);
        packetManagerTask = new FutureTask<String>(packetManagerRunnable, "Packet Manager thread terminated");
        Log.d("NexGame", "Created PacketManager Runnable");

        imageProcessorRunnable = new ImageProcessorRunnable(packetManagerRunnable);
        imageProcessorTask = new FutureTask<String>(imageProcessorRunnable, "Image Processor thread terminated");
        Log.d("NexGame", "Created ImageProcessor Runnable");

        imageGeneratorRunnable = new ImageGeneratorRunnable(imageProcessorRunnable);
        Log.d("NexGame", "Created ImageGenerator Runnable");

        imageGeneratorTask = new FutureTask<String>(imageGeneratorRunnable, "Image generator thread terminated");

        audioManagerRunnable = new AudioManagerRunnable(packetManagerRunnable);
        audioManagerTask = new FutureTask<String>(audioManagerRunnable, "Audio Manager Thread terminated");

        audioPlayerRunnable = new AudioPlayerRunnable(audioManagerRunnable);
        audioPlayerTask = new FutureTask<String>(audioPlayerRunnable, "Audio Player Thread terminated");

        // Five threads for five long-running tasks, so none of them waits in the queue. A smaller
        // pool would leave the last submitted tasks unstarted while the others keep looping.
        ExecutorService execService = Executors.newFixedThreadPool(5);

        execService.submit(packetManagerTask);
        execService.submit(imageProcessorTask);
        execService.submit(imageGeneratorTask);

        execService.submit(audioManagerTask);
        execService.submit(audioPlayerTask);

        while (!Thread.interrupted() && activity.isRunning()) {
            if (imageGeneratorRunnable.hasNewImage()) {
                // The image is taken here, which clears the flag, so each frame is posted once.
                Bitmap image = imageGeneratorRunnable.getNewImage();
                activity.runOnUiThread(() -> activity.updateGameImage(image));
            } else {
                try {
                    // When no frame is ready the loop sleeps 1 ms before checking again, so a
                    // waiting frame is picked up within about a millisecond without a tight spin.
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }

        // shutdownNow() interrupts the five tasks, which end their loops.
        execService.shutdownNow();

    }

}
