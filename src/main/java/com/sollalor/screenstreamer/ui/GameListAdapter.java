/*
 * Shows the saved games as rows with name, icon and time text from parseTime. Each row has a
 * button that hands the row's item and button to GameListActivity.showDeleteDialog. getView reuses
 * recycled rows and rebinds every field on each call.
 */
package com.sollalor.screenstreamer.ui;

import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;
import com.sollalor.util.GameListItem;

import java.util.ArrayList;

class GameListAdapter extends BaseAdapter {

    private final GameListActivity activity;
    private final ArrayList<GameListItem> items;
    private final LayoutInflater inflater;
    private final PackageManager packageManager;

    public GameListAdapter(GameListActivity activity, ArrayList<GameListItem> gameList) {
        items = gameList;
        inflater  = LayoutInflater.from(activity);
        this.activity = activity;
        packageManager = activity.getPackageManager();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_game_list, null);
        }

        // Captured as final so the click listener, replaced on every bind, acts on the item now
        // shown even when the row view is recycled.
        final GameListItem item = items.get(position);
        final TextView name = (TextView) view.findViewById(R.id.text_game_name);
        final TextView time = (TextView) view.findViewById(R.id.text_game_lastTime);
        final Button button = (Button) view.findViewById(R.id.button_modify_game);
        final ImageView icon = (ImageView) view.findViewById(R.id.image_gamelistAdpter);

        name.setText(item.getName());
        time.setText(item.parseTime(activity));
        // Takes the resolve entry's icon as returned, with no fallback to the application icon.
        icon.setImageDrawable(item.getResolveInfo().loadIcon(packageManager));

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.showDeleteDialog(item, button);
            }
        });
        return view;
    }
}
