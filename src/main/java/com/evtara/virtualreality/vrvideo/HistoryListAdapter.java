/*
 * Fills each row of the recent-streams list with one URL and a delete button. A delete removes the
 * entry from the list passed in, writes the whole list back to the "stream-history" preference as
 * JSON, and refreshes the view. Because that list object is shared, the caller's copy shrinks too.
 * Rows are recycled through a holder kept in the row's tag.
 */
package com.evtara.virtualreality.vrvideo;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;

import java.util.ArrayList;

public class HistoryListAdapter extends ArrayAdapter<String> {
    private Context context;
    private int layoutResourceId;
    /**
     * The same list instance the caller passed, and also the ArrayAdapter's backing list, so
     * removing from it changes what the adapter shows.
     */
    private ArrayList<String> data;

    public HistoryListAdapter(Context context, int layoutResourceId, ArrayList<String> data) {
        super(context, layoutResourceId, data);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.data = data;
    }

    @NonNull
    @Override
    public View getView(final int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        View row = convertView;
        HistoryListHolder holder = null;
        if (row == null) {
            // The context must be a MainActivity; for any other context this cast throws.
            LayoutInflater inflater = ((MainActivity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new HistoryListHolder();
            holder.urlView = (TextView) row.findViewById(R.id.urlview);
            holder.deleteButton = (ImageButton) row.findViewById(R.id.delete_url);
            // The listener is attached once per inflated row. It therefore reads the position from
            // the button's tag at click time, because a captured position would go stale when the
            // row is reused.
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    data.remove((int) v.getTag());

                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("stream-history", new Gson().toJson(data));
                    editor.apply();

                    notifyDataSetChanged();
                }
            });
            row.setTag(holder);
        } else {
            holder = (HistoryListHolder) row.getTag();
        }

        String item = data.get(position);
        holder.urlView.setText(item);
        // Updated on every bind so the delete acts on the item now shown. For example, a recycled
        // row bound to position 3 removes index 3.
        holder.deleteButton.setTag(position);
        return row;
    }

    public class HistoryListHolder {
        TextView urlView;
        ImageButton deleteButton;
    }
}
