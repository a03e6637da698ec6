/*
 * Downloads a game image on a background thread, decodes it into a Bitmap, saves it to local
 * storage and then shows it in the list row's ImageView. The three-argument constructor leaves
 * address and gameName null. For those instances, the image comes from the configured Steam base
 * URL with gameId and "/header.jpg" appended, and is saved as gameId plus ".jpg".
 */
package com.app.nexgame.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.app.nexgame.adapter.GameListAdapter;
import com.app.nexgame.config.ConfigManager;
import com.app.nexgame.storage.ImageFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class GameImageRequest extends AsyncTask<Void, Void, String> {
    Context context;
    Bitmap image;
    GameListAdapter.GameViewHolder holder;
    String address;

    String gameId;
    String gameName;

    public GameImageRequest(Context context, GameListAdapter.GameViewHolder holder, String gameId){
        this.context = context;
        this.holder = holder;
        this.gameId = gameId;
    }

    public GameImageRequest(Context context, GameListAdapter.GameViewHolder holder, String gameId, String address, String gameName){
        this.gameName = gameName;
        this.context = context;
        this.holder = holder;
        this.gameId = gameId;
        this.address = address;
    }

    protected String doInBackground(Void... voids) {
        // An empty address is treated the same as a missing one.
        if(address == null || address.isEmpty()){
            // Without an address, falls back to the Steam image URL that the config names, built
            // from gameId.
            this.address = new ConfigManager(context).getValue(ConfigManager.ConfigValues.STEAM_IMAGE_URL) + gameId + "/header.jpg";
        }

        URL url = createUrl(address);
        // A malformed address gives a null url and no image.
        Bitmap image = url == null ? null : decodeImage(url);

        String imageName;
        // The file name comes from gameName when it is set: a gameName of "Chess" saves as
        // "Chess.jpg". With no name, a gameId of "42" saves as "42.jpg".
        if(gameName != null){
            imageName = gameName + ".jpg";
        }
        else{
            imageName = gameId + ".jpg";
        }

        //Save image
        if(image != null){
            ImageFile imageFile = new ImageFile(context, imageName);
            imageFile.saveImage(image);
        }

        // Stores the result in the field so onPostExecute can reach it on the UI thread. The local
        // variable above hides the field.
        this.image = image;
        return null;
    }

    @Override
    protected void onPostExecute(String response) {
        // Any exception here is ignored. A null image sets no bitmap on the view.
        try{
            holder.imageView.setImageBitmap(image);
        }catch (Exception e){

        }
    }

    private URL createUrl(String address){
        URL url = null;
        //Create game logo address
        try {
            url = new URL(address);
        } catch (MalformedURLException e) {
            Log.d("NexGame", "Bad address for game image");
            e.printStackTrace();
        }
        return url;
    }

    private Bitmap decodeImage(URL url){
        //Decode image from supplied URL
        Bitmap image = null;
        try {
            // decodeStream returns null for data that is not an image.
            try (InputStream stream = url.openConnection().getInputStream()) {
                image = BitmapFactory.decodeStream(stream);
            }
        } catch (IOException e) {
            Log.d("NexGame", "Failed to decode game image");
            e.printStackTrace();
        }
        return image;
    }

}
