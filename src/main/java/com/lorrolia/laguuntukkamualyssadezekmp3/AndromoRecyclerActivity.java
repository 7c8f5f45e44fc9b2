package com.lorrolia.laguuntukkamualyssadezekmp3;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Base of the app's list screens: a RecyclerView laid out in columns, showing the title of each
 * row of a cursor, above the ad area.
 */
public abstract class AndromoRecyclerActivity extends FragmentActivity {
    private final CursorAdapter adapter = new CursorAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recycler);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recyclerView.setAdapter(adapter);
    }

    /** Shows the rows of the cursor, or none. */
    public void swapCursor(Cursor cursor) {
        adapter.cursor = cursor;
        adapter.notifyDataSetChanged();
    }

    /** Called when an ad that loads later is ready to be placed. */
    public void onDelayedAdLoad() {
    }

    private static final class CursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        Cursor cursor;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            cursor.moveToPosition(position);
            ((TextView) holder.itemView).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        }

        @Override
        public int getItemCount() {
            return cursor != null ? cursor.getCount() : 0;
        }
    }
}
