/*
 * Wraps one received byte array as a packet with a two-byte header (flag, then id) and a payload
 * copied from the remaining bytes. It reads that payload as ASCII text of comma-terminated decimal
 * numbers and turns it into floats.
 */
package com.app.nexgame.data;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class AudioPacket {

    byte[] payload;
    char flag;
    char id;
    int headerLen = 2;
    int packetLen = 2910;
    float SAMPLE;

    public AudioPacket(byte[] inputByteArray){
        flag = (char)inputByteArray[0];
        id = (char)inputByteArray[1];
        payload = Arrays.copyOfRange(inputByteArray,headerLen,inputByteArray.length);
    }

    /**
     * The text is cut at each comma and each piece is parsed, so "0.5,-1.2,3" yields [0.5, -1.2]:
     * text after the last comma is dropped, and a zero byte ends the scan. Zero bytes left in the
     * buffer are removed by the trim inside Float.parseFloat.
     */
    public List<Float> getAudioSamples(){
        List<Float> result = new LinkedList<Float>();

        // characters of the current comma-terminated float
        byte[] floatBuffer = new byte[9];
        int num_chars = 0;

        for (int i = 0; i < payload.length; i++) {
            if (payload[i] == 0x00){
                break;
            }
            if (payload[i] == ',') {
                result.add(Float.parseFloat(new String(floatBuffer)));
                Arrays.fill(floatBuffer,(byte)0);
                num_chars = 0;
                continue;
            }
            if (num_chars == floatBuffer.length) {
                floatBuffer = Arrays.copyOf(floatBuffer, floatBuffer.length * 2);
            }
            floatBuffer[num_chars] = payload[i];
            num_chars++;
        }
        return result;
    }

    public float GetSampleData()
    {
        return SAMPLE;
    }

    public char GetId(){
        return id;
    }
}
