/*
 * Pulls float samples one at a time from the given AudioManagerRunnable and streams them to a
 * mono, 22050 Hz float PCM AudioTrack on whichever thread runs it. Samples are gathered into
 * blocks of up to 1024 and each block is written with a blocking write, so the loop is paced both
 * by the sample supply and by playback. Interrupting the thread ends the loop and releases the
 * track.
 */
package com.app.nexgame.background;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays float audio samples as they become available from the
 * AudioManagerRunnable.
 */
public class AudioPlayerRunnable implements Runnable
{
    AudioManagerRunnable audioManagerRunnable;
    /**
     * The same rate sizes the buffer and configures the track, so the two always agree.
     */
    int SAMPLE_RATE = 22050;
    int bufferSize = 0;

    public AudioPlayerRunnable(AudioManagerRunnable audioManagerRunnable)
    {
        this.audioManagerRunnable = audioManagerRunnable;
    }

    @Override
    public void run()
    {
        playAudio();
    }

    private void playAudio()
    {
        // The smallest buffer in bytes that the platform accepts for this rate and format is used
        // as the track's whole buffer.
        bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_FLOAT);
        Log.d("AudioPlayerRunnable", "Buffer size: " + bufferSize);

        AudioTrack audioTrack =
                new AudioTrack(
                        AudioManager.STREAM_MUSIC,
                        SAMPLE_RATE,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_FLOAT,
                        bufferSize,
                        AudioTrack.MODE_STREAM);
        // If the track could not be built, it is released and the thread ends without playing
        // anything.
        if (audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED)
        {
            Log.d("AudioPlayerRunnable", "AudioTrack state uninitialized");
            audioTrack.release();
            return;
        }

        audioTrack.play();
        Log.d("AudioPlayerRunnable", "Started audioTrack play");

        while (!Thread.interrupted())
        {
            float[] audioSamples = new float[1024];
            int i = 0;
            // Busy-waits in 1 ms sleeps until 1024 samples are gathered or an interrupt arrives
            // during a sleep.
            while (i < 1024)
            {
                if (audioManagerRunnable.hasAudioSample())
                {
                    audioSamples[i] = audioManagerRunnable.getAudioSample();
                    i++;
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
                        // Keeps the interrupt, so both loops end
                        Thread.currentThread().interrupt();
                        // Leaves the block with i possibly below 1024; those samples are still
                        // written below, and the restored flag then ends the outer loop.
                        break;
                    }
                }
            }
            // Only the i filled samples are written (none when i is 0); the blocking write returns
            // once they are queued.
            audioTrack.write(audioSamples, 0, i, AudioTrack.WRITE_BLOCKING);
        }
        audioTrack.release();

        Log.d("AudioPlayerRunnable", "Shutting down AudioPlayerRunnable");
    }
}
