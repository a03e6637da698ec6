/*
 * Parses one received byte array into a flag byte, an id byte, a three-digit number and a payload.
 */
package com.app.nexgame.data;

import java.util.Arrays;

public class ImagePacket {
    byte[] payload;
    char flag;
    char id;
    int num;

    int headerLen = 5;
    public ImagePacket(byte[] inputByteArray){
        payload = new byte[5900];
        flag = (char)inputByteArray[0];
        id = (char)inputByteArray[1];
        // The header digit bytes '0','4','2' give 0*100 + 4*10 + 2 = 42.
        num = Character.getNumericValue(inputByteArray[2]) * 100 + Character.getNumericValue(inputByteArray[3]) * 10 + Character.getNumericValue(inputByteArray[4]);
        // With id 'q' the payload stays the zeroed 5900-byte array made above.
        if (id != 'q') {
            payload = Arrays.copyOfRange(inputByteArray,headerLen,inputByteArray.length);
        }
    }

    public char getId(){
        return id;
    }
    public byte[] getPayload(){
        return payload;

    }
    public int getNum(){
        return num;
    }
}
