/*
 * Builds the rows of the language list: each row shows a name and shows its checkmark only when
 * the matching selected_list entry is "1". Both lists are held by reference, so the activity's
 * changes appear after notifyDataSetChanged. Row count comes from lang_list, so selected_list must
 * be at least as long.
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

public class langSelectAdapter extends ArrayAdapter<String> {
    protected static final String LOG_TAG = langSelectAdapter.class.getSimpleName();

    private Context context;
    private int layoutResourceId;
    private ArrayList<String> lang_list;
    private ArrayList<String> selected_list;

    public static class ScrollHolder{
        TextView lab_lang_item;
        ImageView img_lang_checkmark;
    }

    public langSelectAdapter(Context context, int layoutResourceId, ArrayList<String> lang_list, ArrayList<String> selected_list){
        // No items are passed to ArrayAdapter, so its own storage stays empty and the count comes
        // only from the getCount override.
        super(context, layoutResourceId);

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.lang_list = lang_list;
        this.selected_list = selected_list;
    }

     @Override
    public int getCount(){
        return lang_list.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every call inflates a new row without reusing convertView and loads the typeface from
        // assets again.
        ScrollHolder holder = new ScrollHolder();
        Typeface tf = Typeface.createFromAsset(context.getAssets(), "Oxygen-Bold.ttf");

        // The context must be an Activity, or this cast throws.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        View row = inflater.inflate(layoutResourceId, parent, false);

        holder.lab_lang_item = (TextView)(row.findViewById(R.id.lab_lang_item));
        holder.lab_lang_item.setTypeface(tf);
        holder.lab_lang_item.setText(lang_list.get(position));

        holder.img_lang_checkmark = (ImageView)(row.findViewById(R.id.img_lang_checkmark));
        if (selected_list.get(position).equals("1")) {
            holder.img_lang_checkmark.setVisibility(View.VISIBLE);
        }
        else {
            // INVISIBLE keeps the checkmark's space, so unselected rows keep the same layout.
            holder.img_lang_checkmark.setVisibility(View.INVISIBLE);
        }

        row.setTag(holder);

        return row;
    }
}
