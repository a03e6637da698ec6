/*
 * Shows one bitmap in the activity's game image view through AsyncTask. doInBackground takes the
 * first bitmap passed to execute and looks up the view. onPostExecute runs on the UI thread and
 * sets the bitmap on that view.
 */
package com.app.nexgame.background;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.app.nexgame.activity.PlayGameActivity;

import java.lang.ref.WeakReference;

public class UpdateGameImageTask extends AsyncTask<Bitmap, Void, Bitmap> {
    PlayGameActivity activity = null;
    ImageView gameImageView;

    public UpdateGameImageTask(PlayGameActivity activity) {
        this.activity = activity;
    }

    @Override
    protected Bitmap doInBackground(Bitmap... bitmaps) {
        Bitmap newBitmap = bitmaps[0];

        try {
            gameImageView = new WeakReference<>(activity.getImageView()).get();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return newBitmap;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        gameImageView.setImageBitmap(result);
    }
}
