/*
 * Supplies rows for a list of Bluetooth devices. Each row shows the device name and an ADD button
 * whose text size depends on the current language. Tapping the button calls back into
 * linkActivity.btnLinkCommand with the row's position, so the activity must resolve that index
 * against the same list it passed in here.
 */
package com.raldalio.xenablelock2;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

public class LinkListAdapter extends ArrayAdapter<BluetoothDevice> {

    protected static final String LOG_TAG = LinkListAdapter.class.getSimpleName();

    /**
     * Reference to the layout xml file for this view
     */
    private int layoutResourceId;

    /**
     * Reference to the context object
     */
    private Context context;

    /**
     * Reference to the linkArraylist
     */
    private ArrayList<BluetoothDevice> link_list;

    private linkActivity activity;

    public LinkListAdapter(Context context, int resource, ArrayList<BluetoothDevice> link_list, linkActivity activity) {
        // The base adapter holds no items. The count and the devices come from link_list, which is
        // held by reference and shared with the caller.
        super(context, resource);
        layoutResourceId = resource;
        this.context = context;
        this.link_list=link_list;
        this.activity=activity;
    }

    /**
     * Overridden because the base adapter is empty, so positions given to getView range over
     * link_list.
     */
    public int getCount(){
        return link_list.size();
    }

    public static class ScrollHolder {
        TextView lab_link_view_item;
        Button btn_link_view_add;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ScrollHolder holder;
        holder = new ScrollHolder();

        Typeface tf = Typeface.createFromAsset(context.getAssets(), "Oxygen-Bold.ttf");

        // The context must be an Activity, or this cast throws ClassCastException.
        final LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        row = inflater.inflate(layoutResourceId, parent, false);
        holder.lab_link_view_item = (TextView) row.findViewById(R.id.lab_link_view_item);
        holder.lab_link_view_item.setText(link_list.get(position).getName());
        holder.lab_link_view_item.setTypeface(tf);

        holder.btn_link_view_add = (Button) row.findViewById(R.id.btn_link_view_add);
        holder.btn_link_view_add.setTypeface(tf);
        holder.btn_link_view_add.setText(R.string.ADD);

        // Locale.getDefault is set by MyActivity.updateLocale to the language chosen at launch, so
        // this sizing follows the app's language. setTextSize takes scaled pixels. For example,
        // "de" gives 10 and "ru" gives 10, while "en", "zh" or any language not listed gives 19.
        String current_locale=Locale.getDefault().getLanguage();
        if(current_locale.equals("fr")){
            holder.btn_link_view_add.setTextSize(12);
        }else if (current_locale.equals("es")){
            holder.btn_link_view_add.setTextSize(12);
        }else if (current_locale.equals("ru")){
            holder.btn_link_view_add.setTextSize(10);
        }else if (current_locale.equals("ms")){
            holder.btn_link_view_add.setTextSize(11);
        }else if (current_locale.equals("in")){
            holder.btn_link_view_add.setTextSize(11);
        }else if (current_locale.equals("pl")){
            holder.btn_link_view_add.setTextSize(12);
        }else if (current_locale.equals("cs")){
            holder.btn_link_view_add.setTextSize(12);
        }else if (current_locale.equals("nl")){
            holder.btn_link_view_add.setTextSize(12);
        }else if (current_locale.equals("de")){
            holder.btn_link_view_add.setTextSize(10);
        }else if (current_locale.equals("pt")){
            holder.btn_link_view_add.setTextSize(10);
        }else {
            holder.btn_link_view_add.setTextSize(19);
        }

        // position is final so the anonymous listener can capture it, and each row reports its own
        // index.
        holder.btn_link_view_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the index is passed, so if link_list changes before the tap the activity
                // may see a different device at that index.
                activity.btnLinkCommand(position);
            }
        });

        row.setTag(holder);

        return row;
    }
}
