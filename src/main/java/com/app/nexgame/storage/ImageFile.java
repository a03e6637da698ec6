/*
 * Wraps one caller-named file under the app's files directory and reads it back as a Bitmap or
 * writes a Bitmap into it as JPEG at quality 90.
 */
package com.app.nexgame.storage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A cached game image, kept as a JPEG under the app's private files directory.
 */
public class ImageFile {
    File file;

    public ImageFile(Context context, String filename) {
        this.file = new File(context.getFilesDir(), filename);
    }

    public boolean exists() {
        return file.exists();
    }

    public Bitmap readImage() {
        // decodeFile returns null when the file is missing or cannot be decoded, so a bad file
        // gives null, not an exception.
        return BitmapFactory.decodeFile(file.getPath());
    }

    public boolean saveImage(Bitmap image) {
        // Opening the stream creates or truncates the file, so a failed compress can leave an
        // empty or partial file for which exists reports true.
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            return image.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
