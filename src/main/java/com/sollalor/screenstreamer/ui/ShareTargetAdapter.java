/*
 * Lists share targets resolved from the package manager, each row showing an icon and label in a
 * layout the caller chooses. The feature_share_only_in_list boolean is read once at construction.
 * It decides whether rows show the owning application's icon and label or those of the resolved
 * activity itself.
 */
package com.sollalor.screenstreamer.ui;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sollalor.screenstreamer.R;

import java.util.ArrayList;

class ShareTargetAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private ArrayList<ResolveInfo> resolveInfos = null;
    private final PackageManager packageManager;
    private final boolean useAppInfo;

    /**
     * Row layout supplied by the caller; it must contain the MyAdapter_ImageView_icon and
     * MyAdapter_TextView_title views, or binding fails in getView.
     */
    private final int layoutResId;

    ShareTargetAdapter(Context context, ArrayList<ResolveInfo> infos, int layoutResId) {
        inflater = LayoutInflater.from(context);
        resolveInfos = infos;
        packageManager = context.getPackageManager();
        useAppInfo = context.getResources().getBoolean(R.bool.feature_share_only_in_list);

        this.layoutResId = layoutResId;
    }

    @Override
    public int getCount() {
        return resolveInfos.size();
    }

    @Override
    public Object getItem(int position) {
        return resolveInfos.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = inflater.inflate(layoutResId, null);
        }

        ImageView icon = (ImageView) view.findViewById(R.id.MyAdapter_ImageView_icon);
        TextView title = (TextView) view.findViewById(R.id.MyAdapter_TextView_title);
        ResolveInfo resolveInfo = resolveInfos.get(position);

        // Icon and label follow the same flag, so a row never mixes application-level and
        // activity-level values.
        icon.setImageDrawable(useAppInfo ?
                packageManager.getApplicationIcon(resolveInfo.activityInfo.applicationInfo) :
                resolveInfo.loadIcon(packageManager));

        title.setText(useAppInfo ?
                packageManager.getApplicationLabel(resolveInfo.activityInfo.applicationInfo) :
                resolveInfo.loadLabel(packageManager));

        return view;
    }
}
