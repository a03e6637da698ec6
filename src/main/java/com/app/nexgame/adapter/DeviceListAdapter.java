/*
 * Binds a list of device containers to a RecyclerView of four-row text items and turns a tap into
 * a popup or a connection attempt. A click finds the item's position through the activity's
 * RecyclerView and refuses offline or busy devices with a popup plus a fresh device list request.
 * It then checks the activity's wallet balance against the minimum kept by StateManager. With
 * enough balance it asks the activity to send a transaction to the device owner and then connect
 * to the container; otherwise a popup leads to the subscription screen.
 */
package com.app.nexgame.adapter;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.app.nexgame.R;
import com.app.nexgame.activity.DeviceListActivity;
import com.app.nexgame.data.Container;
import com.app.nexgame.state.StateManager;
import com.app.nexgame.ui.PopupWindow;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {

    // Holds the four text rows of a device item.
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {
        public TextView firstRowTextView;
        public TextView secondRowTextView;
        public TextView thirdRowTextView;
        public TextView fourthRowTextView;

        public DeviceViewHolder(View v) {
            super(v);
            firstRowTextView = v.findViewById(R.id.first_row);
            secondRowTextView = v.findViewById(R.id.second_row);
            thirdRowTextView = v.findViewById(R.id.third_row);
            fourthRowTextView = v.findViewById(R.id.fourth_row);
        }
    }

    /**
     * Read again at each bind and tap; setDeviceList only swaps this reference and sends no change
     * notification from here.
     */
    private List<Container> deviceList;
    /**
     * Taken from the activity in the constructor, so the activity's RecyclerView must already
     * exist when the adapter is created.
     */
    private RecyclerView mRecyclerView;
    private DeviceListActivity activity;

    public DeviceListAdapter(List<Container> deviceList, DeviceListActivity activity) {
        this.deviceList = deviceList;
        this.activity = activity;
        this.mRecyclerView = activity.getRecyclerView();
        Log.d("DeviceListAdapter", "Device list: " + deviceList.toString());
    }

    // Create new views (invoked by the layout manager)
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.text_row_item, parent, false);

        DeviceViewHolder vh = new DeviceViewHolder(v);

        // Attached once per created view; the item is looked up by position at tap time because
        // the same view is rebound to different positions.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // getChildAdapterPosition returns NO_POSITION (-1) while the item is being removed
                // or rebound, and the tap is then ignored.
                int itemPosition = mRecyclerView.getChildAdapterPosition(view);
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return;
                }
                Long containerId = deviceList.get(itemPosition).getId();
                String containerStatus = deviceList.get(itemPosition).getStatus();
                Log.d("DeviceListAdapter", "ContainerId: " + deviceList.get(itemPosition).getId().toString());
                // Only these two exact spellings count as offline, and any status matching neither
                // check falls through to the balance check.
                if (containerStatus.equals("Offline") || (containerStatus.equals("OFFLINE"))) {
                    PopupWindow offlinePopupWindow = new PopupWindow(activity, mRecyclerView,  "Device is Offline", "Please try another device, or try again later.");
                    offlinePopupWindow.show();
                    // The device list is requested again so the shown statuses refresh after a
                    // refused tap.
                    activity.sendDeviceListRequest();
                    return;
                } else if (containerStatus.equals("Busy") || (containerStatus.equals("BUSY"))) {
                    PopupWindow busyPopupWindow = new PopupWindow(activity, mRecyclerView,  "Device is Busy", "Please try another device, or try again later.");
                    busyPopupWindow.show();
                    activity.sendDeviceListRequest();
                    return;
                }

                // Both sides are compared through intValue, so with a minimum of 5 a balance of 4
                // opens the subscription popup and a balance of 5 goes on to connect.
                Integer minimumBalance = StateManager.getInstance().getMinimumTransactionBalance();

                // wallet balance is less than the minimum balance needed for transactions
               if (activity.getWalletBalance().intValue() < minimumBalance.intValue()) {
                   Log.d("DeviceListAdapter", "Wallet balance: " + activity.getWalletBalance());
                    PopupWindow popupWindow = new PopupWindow(activity, mRecyclerView,  "Insufficient Balance", "Subscribe to unlock the NexGame network.");

                    try {
                        // sets the buttons to start the subscription activity
                        popupWindow.setOKButtonFunction(activity, activity.getClass().getMethod("startSubscriptionActivity"), null);
                        popupWindow.setCancelButtonFunction(activity, activity.getClass().getMethod("startSubscriptionActivity"), null);
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                    popupWindow.show();
                } else {
                   // sends transaction and requests to connect to device
                   String containerUsername = deviceList.get(itemPosition).getOwnerUsername();
                   // The transaction request carrying the owner's username is sent first, then the
                   // connection request with the container id.
                   activity.sendNewTransactionRequest( containerUsername);
                   activity.sendConnectionRequest(containerId);
               }
            }
         });
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        // Binding sets only the text rows; all tap handling lives in the listener set in
        // onCreateViewHolder.
        holder.firstRowTextView.setText("GPU: " + (deviceList.get(position).getGPU()));
        holder.secondRowTextView.setText("CPU: " + (deviceList.get(position).getCPU()));
        holder.thirdRowTextView.setText("Region: " + (deviceList.get(position).getLocation()));
        holder.fourthRowTextView.setText("Status: " + " " + (deviceList.get(position).getStatus()));

        Log.d("DeviceListAdapter", "ContainerId: " + deviceList.get(position).getId().toString());
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return deviceList.size();
    }

    public void setDeviceList(List<Container> newDeviceList) {
        this.deviceList = newDeviceList;
    }
}
