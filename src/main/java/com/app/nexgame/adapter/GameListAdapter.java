/*
 * Binds games to image rows and routes a tap to the device list, asking for Steam credentials
 * first when none are saved. Binding fills in name and provider and loads the picture from a local
 * image file when one exists; otherwise it starts a GameImageRequest on the thread pool and keeps
 * it in gameImageRequests. Steam images are keyed by game id and other games by name, and
 * non-Steam requests also get the image URL. A tap stores the chosen game in the gameId, gameName
 * and gameProvider fields. For Steam without a saved credentials file, an input popup's OK button
 * calls writeSteamValues by reflection, which saves the credentials and opens the device list from
 * those fields.
 */
package com.app.nexgame.adapter;

import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.nexgame.R;
import com.app.nexgame.activity.GameListActivity;
import com.app.nexgame.data.Game;
import com.app.nexgame.request.GameImageRequest;
import com.app.nexgame.storage.ImageFile;
import com.app.nexgame.storage.SteamFile;
import com.app.nexgame.ui.InputPopupWindow;

import java.util.LinkedList;
import java.util.List;

public class GameListAdapter extends RecyclerView.Adapter<GameListAdapter.GameViewHolder> {

    // Holds the name, provider and image views of a game item.
    public static class GameViewHolder extends RecyclerView.ViewHolder {
        public TextView topTextView;
        public TextView bottomTextView;
        public ImageView imageView;

        public GameViewHolder(View v) {
            super(v);
            topTextView = v.findViewById(R.id.top_right_text);
            bottomTextView = v.findViewById(R.id.bottom_right_text);
            imageView = v.findViewById(R.id.game_image);
        }
    }

    private List<Game> gameList;
    // list to track all image requests.
    List<GameImageRequest> gameImageRequests = new LinkedList<>();
    private RecyclerView mRecyclerView;
    private GameListActivity activity;
    /**
     * Kept as a field so writeSteamValues can read the inputs of the popup whose OK button called
     * it.
     */
    InputPopupWindow popupWindow;
    private SteamFile steamFile;

    /**
     * Set by the latest tap and read later by writeSteamValues, so they hold the game tapped
     * before the Steam popup opened.
     */
    Long gameId;
    String gameName;
    String gameProvider;


    public GameListAdapter(List<Game> gameList, GameListActivity activity) {
        this.gameList = gameList;
        this.activity = activity;
        this.mRecyclerView = activity.getRecyclerView();

        // Checked on each Steam tap to decide whether credentials must be asked for.
        steamFile = new SteamFile(activity);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public GameViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.image_row_item, parent, false);

        GameViewHolder vh = new GameViewHolder(v);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int gamePosition = mRecyclerView.getChildAdapterPosition(view);
                // A view that is no longer bound has no position.
                if (gamePosition == RecyclerView.NO_POSITION) {
                    return;
                }
                gameId = gameList.get(gamePosition).getGameId();
                gameName = gameList.get(gamePosition).getName();
                gameProvider = gameList.get(gamePosition).getProvider();

                // Only the exact provider "Steam" needs credentials; every other provider opens
                // the device list directly.
                if (gameProvider.equals("Steam")) {
                    if (steamFile.exists() == false) {
                        popupWindow = new InputPopupWindow(activity, mRecyclerView, "Steam Login", "You must enter your Steam credentials to\nplay a Steam game. They will be stored securely\non your device and are not stored to our servers.\nThey are only used to launch the selected game.", "Steam username", "Steam password");
                        try {
                            // The OK button calls the public no-argument writeSteamValues on this
                            // adapter by reflection, so renaming or changing that method breaks
                            // this lookup.
                            popupWindow.setOKButtonFunction(GameListAdapter.this, GameListAdapter.this.getClass().getMethod("writeSteamValues"), null);
                        } catch (NoSuchMethodException e) {
                            e.printStackTrace();
                        }
                        popupWindow.show();
                    } else {
                        // With a credentials file present, it is read and the device list opens
                        // without prompting.
                        steamFile.readData();
                        Log.d("GameListAdaper", "Steam credentials: " + steamFile.getUsername());
                        activity.startDeviceListActivity(gameName, gameProvider, gameId);
                    }
                } else {
                    activity.startDeviceListActivity(gameName, gameProvider, gameId);
                }
            }
        });
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(GameViewHolder holder, int position) {
        holder.topTextView.setText(gameList.get(position).getName());
        holder.bottomTextView.setText(gameList.get(position).getProvider());

        // Steam image files are named by game id, so id 570 gives "570.jpg"; other games use their
        // name, so "Chess" gives "Chess.jpg".
        if (gameList.get(position).getProvider().equals("Steam")) {
            String gameImageFilename = gameList.get(position).getGameId().toString() + ".jpg";
            ImageFile image = new ImageFile(activity, gameImageFilename);

            if (image.exists() == true) {
                Log.d("GameListAdapter", "Using local Steam game image file: " + gameImageFilename);
                holder.imageView.setImageBitmap(image.readImage());
            } else {
                Log.d("GameListAdapter", "No local Steam game image found for: " + gameImageFilename);
                // The Steam form of the request gets only the id, plus the holder, and this method
                // sets no image itself on this path.
                GameImageRequest gameImageRequest = new GameImageRequest(activity, holder, gameList.get(position).getGameId().toString());
                // executeOnExecutor with THREAD_POOL_EXECUTOR lets several image downloads run in
                // parallel instead of one after another as with plain execute().
                gameImageRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                // Each bind of a row with no local file starts and stores a new request.
                gameImageRequests.add(gameImageRequest);
            }
        } else {
            String gameImageFilename = gameList.get(position).getName() + ".jpg";
            ImageFile image = new ImageFile(activity, gameImageFilename);

            if (image.exists() == true) {
                Log.d("GameListAdapter", "Using local game image file: " + gameImageFilename);
                holder.imageView.setImageBitmap(image.readImage());
            } else {
                Log.d("GameListAdapter", "No local game image found for: " + gameImageFilename);
                // Non-Steam requests also receive the image URL and the game name, which matches
                // the name-based filename checked above.
                GameImageRequest gameImageRequest = new GameImageRequest(activity, holder, gameList.get(position).getGameId().toString(), gameList.get(position).getImageUrl(), gameList.get(position).getName());
                gameImageRequest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                gameImageRequests.add(gameImageRequest);
            }
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return gameList.size();
    }

    /**
     * Public because the Steam popup finds it by name through reflection.
     */
    public void writeSteamValues() {
        // Runs from the popup's OK button. SteamFile stores no empty values.
        String username = popupWindow.getUsernameInput();
        String password = popupWindow.getPasswordInput();

        steamFile.writeData(username, password);

        // Uses the game fields stored by the tap that opened the popup.
        activity.startDeviceListActivity(gameName, gameProvider, gameId);
    }
}
