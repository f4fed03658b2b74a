/*
 * Binds a list of game entries to checkable rows and keeps the set of rows the user has ticked.
 * getView fills each row's icon, name and checkbox. Checkbox changes add or remove the row's item
 * in selectedItems and push the new count to the owning GameListActivity. A tap anywhere on the
 * row flips the checkbox, so it runs through that same listener. Callers read the result through
 * getSelectedItems, which hands out the field itself.
 */
package com.sollalor.screenstreamer.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;
import com.sollalor.util.GameListItem;

import java.util.ArrayList;

class AddGameAdapter extends BaseAdapter {

    private String logTag = "AddGameAdapter";
    private final ArrayList<GameListItem> games;
    /**
     * Items the user has ticked, in the order they were ticked; the contains checks in the
     * checkbox listener keep duplicates out.
     */
    private final ArrayList<GameListItem> selectedItems;
    private final GameListActivity activity;
    private final LayoutInflater inflater;
    private final PackageManager packageManager;

    public ArrayList<GameListItem> getSelectedItems() {
        return selectedItems;
    }

    public AddGameAdapter(GameListActivity activity, ArrayList<GameListItem> items) {
        this.games = items;
        this.selectedItems = new ArrayList<GameListItem>();
        this.activity = activity;
        inflater = LayoutInflater.from(activity);
        packageManager = activity.getPackageManager();
    }

    @Override
    public int getCount() {
        return this.games.size();
    }

    @Override
    public Object getItem(int position) {
        return this.games.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(R.layout.adapter_add_game, null);
        }
        ImageView icon = (ImageView) view.findViewById(R.id.image_addgame_icon);
        TextView name = (TextView) view.findViewById(R.id.text_addgame_name);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.check_addgame);
        GameListItem item = games.get(position);

        // Prefers the icon of the resolved entry and falls back to the application's own icon when
        // that returns null.
        Drawable appIcon = item.getResolveInfo().loadIcon(packageManager);
        if (appIcon != null) {
            icon.setImageDrawable(appIcon);
        } else {
            ApplicationInfo ai = item.getApplicationInfo();
            icon.setImageDrawable(packageManager.getApplicationIcon(ai));
        }

        name.setText(item.getName());

        // The item is stored on the checkbox before the listener and the checked state are set. A
        // callback fired while a recycled row is restored therefore reads this row's item, and
        // because the restored state matches selectedItems it adds or removes nothing and only
        // re-reports the count.
        checkbox.setTag(item);
        checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                GameListItem checkboxItem = (GameListItem)buttonView.getTag();
                if (isChecked == true) {
                    if (selectedItems.contains(checkboxItem) == false) {
                        selectedItems.add(checkboxItem);
                    }
                } else {
                    if (selectedItems.contains(checkboxItem) == true) {
                        selectedItems.remove(checkboxItem);
                    }
                }

                activity.updateSelectedCount(selectedItems.size());
            }
        });

        checkbox.setChecked(selectedItems.contains(item));

        // The row carries its checkbox as tag, so the row click handler reaches it without another
        // lookup.
        view.setTag(checkbox);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkbox = (CheckBox)v.getTag();
                checkbox.setChecked(!checkbox.isChecked());
            }
        });

        return view;
    }
}
