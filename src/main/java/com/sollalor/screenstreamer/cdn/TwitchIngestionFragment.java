/*
 * List fragment that lets the user pick a Twitch ingest server. On creation it fetches the ingests
 * on a worker thread, falls back to one default entry when the fetch gives nothing, sorts them by
 * name and hands the list to the UI thread. Row 0 is an automatic choice and rows 1 to n follow
 * the sorted list; each row keeps its ingest as JSON, and a click decodes that row's JSON and
 * saves it as the chosen ingest. A progress dialog is shown only when the host is
 * O111SettingsActivity.
 */
package com.sollalor.screenstreamer.cdn;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.ListFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.sollalor.libs.TwitchLibs.TwitchApiClient;
import com.sollalor.libs.TwitchLibs.json.TwitchIngest;
import com.sollalor.libs.TwitchLibs.json.TwitchIngests;
import com.sollalor.screenstreamer.R;
import com.sollalor.screenstreamer.ui.O111SettingsActivity;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Twitch Ingestion fragment.
 */
public class TwitchIngestionFragment extends ListFragment {
    private static final String TAG = "TwitchIngestionFragment";

    /**
     * Set in onAttach and cleared in onDetach; showProgress decides by its type whether to show a
     * dialog.
     */
    private Activity activity;
    private DialogFragment progressDialog;
    /**
     * Same length and order as the adapter rows, so a click position indexes it directly.
     */
    private String[] ingestJsons;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadIngests();
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private void loadIngests() {
        showProgress(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                TwitchApiClient twClient = new TwitchApiClient(getActivity(),
                        TwitchFragment.createTwitchConfig());
                TwitchIngests ingests = twClient.fetchIngests();
                if (ingests == null) {
                    ingests = new TwitchIngests();
                }
                if (ingests.ingests == null) {
                    ingests.ingests = new ArrayList<TwitchIngest>();
                }

                // Guarantees at least one row, so populateIngests always builds the list.
                if (ingests.ingests.size() <= 0) {
                    Log.w(TAG, "invalid ingests list");
                    ingests.ingests.add(TwitchIngest.getDefault());
                }

                Collections.sort(ingests.ingests, new Comparator<TwitchIngest>() {
                    @Override
                    public int compare(TwitchIngest lhs, TwitchIngest rhs) {
                        // Requires every ingest name to be non-null.
                        return lhs.name.compareTo(rhs.name);
                    }
                });
                final TwitchIngests list = ingests;
                // getActivity() is read when the fetch finishes; a fragment detached by then
                // drops the list.
                final Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        populateIngests(list);
                        showProgress(false);
                    }
                });
            }
        }).start();
    }

    private void populateIngests(TwitchIngests list) {
        // The saved ingest, used only to find which row to check.
        TwitchIngest defaultIngest = TwitchApiClient.getIngest(getActivity());
        final boolean validIngests = list != null && list.ingests != null && list.ingests.size() > 0;
        if (validIngests) {
            TwitchIngest selectedIngest = null;
            CharSequence[] ingestNames = new CharSequence[list.ingests.size() + 1];
            ingestJsons = new String[ingestNames.length];
            int checkedItem = 0;
            Gson gson = new Gson();
            final String defaultServer = getString(R.string.twitch_default_ingestion_server);
            for (int i = 1; i < ingestNames.length; ++i) {
                TwitchIngest item = list.ingests.get(i - 1);
                ingestNames[i] = item.name;
                ingestJsons[i] = gson.toJson(item);
                // Later matches overwrite earlier ones, so the last ingest whose URL template
                // contains the default server feeds the auto row.
                if (item.url_template.contains(defaultServer)) {
                    selectedIngest = item;
                }
                // checkedItem stays 0, the auto row, when the saved ingest matches no row.
                // Example: with three ingests and the saved one second after sorting, row 2 is
                // checked.
                if (item.equals(defaultIngest)) {
                    checkedItem = i;
                }
            }

            // set first item as auto
            if (selectedIngest != null) {
                // The auto row reuses that object, marked default and relabeled; its own row keeps
                // the old name and JSON, both taken before this change.
                selectedIngest._default = true;
                selectedIngest.name = getString(R.string.title_app_cdn_config_advanced_twitch_ingest_auto, selectedIngest.name);
            }
            else {
                // With no matching server, a fresh default ingest labeled with the name from CDN
                // index 0 fills the auto row.
                selectedIngest = TwitchIngest.getDefault();
                selectedIngest.name = getString(R.string.title_app_cdn_config_advanced_twitch_ingest_auto,
                        CdnFactory.resolveCdnName(getActivity(), 0));
            }
            ingestNames[0] = selectedIngest.name;
            ingestJsons[0] = gson.toJson(selectedIngest);
            setListAdapter(new ArrayAdapter<CharSequence>(getActivity(),
                    android.R.layout.select_dialog_singlechoice,
                    android.R.id.text1, ingestNames));

            getListView().setItemChecked(checkedItem, true);
            getListView().setSelection(checkedItem);
        }
        else {
            getListView().setItemChecked(0, true);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        Gson gson = new Gson();
        // Decodes a fresh copy from the stored JSON, so the saved ingest does not share the
        // objects used to build the list.
        TwitchIngest ingest = gson.fromJson(ingestJsons[position], TwitchIngest.class);
        TwitchApiClient.saveIngest(getActivity(), ingest);
    }


    /**
     * The dialog is created when missing and dropped after dismiss, so each show builds a new one.
     */
    private void showProgress(boolean start) {
        if (activity instanceof O111SettingsActivity) {
            if (start) {
                if (progressDialog == null) {
                    progressDialog = new O111SettingsActivity.ProgressFragment();
                }
                progressDialog.show(getFragmentManager(), "UpdateDialog");
            }
            else {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        }
        else {
            Log.w(TAG, "currently not supported");
        }
    }
}
