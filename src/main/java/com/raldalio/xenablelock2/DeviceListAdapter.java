/*
 * Supplies the rows for a list of device names. Each row is inflated from the given layout, shows
 * the name at its position in the Oxygen-Bold font, and takes its icon from deviceActivity's
 * static isDelete mode. That mode is shared by all rows and is read when a row is built, so a mode
 * change only shows on rows built after it.
 */
package com.raldalio.xenablelock2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DeviceListAdapter extends ArrayAdapter<String> {

    protected static final String LOG_TAG = DeviceListAdapter.class.getSimpleName();

    /**
     * Reference to the layout xml file for this view
     */
    private int layoutResourceId;

    /**
     * Reference to the context object
     */
    private Context context;

    /**
     * Reference to the deviceArraylist
     */
    private ArrayList<String> device_list;

    private ArrayList<String> isSearched_array;

    public DeviceListAdapter(Context context, int resource, ArrayList <String> device_list, ArrayList <String> isSearched_array) {
        // The base ArrayAdapter is given no items. The count and the names come from device_list,
        // which is held by reference, so changes the caller makes to that list show once the list
        // view asks for rows again.
        super(context, resource);
        layoutResourceId = resource;
        this.context = context;
        this.device_list = device_list;
        this.isSearched_array = isSearched_array;
    }

    /**
     * Overridden because the base adapter is empty. This size bounds the positions that getView
     * receives, so a list of size 3 gives positions 0 to 2.
     */
    public int getCount(){
        return device_list.size();
    }

    public static class ScrollHolder {
        TextView txt_device_name;
        ImageView btn_device;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        DeviceListAdapter.ScrollHolder holder;
        holder = new DeviceListAdapter.ScrollHolder();

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "Oxygen-Bold.ttf");

        // The context must be an Activity, or this cast throws ClassCastException.
        final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Passing false with the parent gives the row the parent's layout parameters without
        // attaching it, because the list view adds the returned row itself.
        row = inflater.inflate(layoutResourceId, parent, false);
        holder.txt_device_name = (TextView) row.findViewById(R.id.txt_device_name);
        holder.txt_device_name.setText(device_list.get(position));

        holder.txt_device_name.setTypeface(tf);

        holder.btn_device = (ImageView) row.findViewById(R.id.btn_device);

        // Only TAG_ISNORMAL shows the normal icon; any other value shows the delete icon. isDelete
        // must not be null.
        if(deviceActivity.isDelete.equals(deviceActivity.TAG_ISNORMAL)) {
            holder.btn_device.setImageResource(R.drawable.btn_device_on);
        }else{
            holder.btn_device.setImageResource(R.drawable.btn_device_delete);
        }

        row.setTag(holder);

        return row;
    }
}
