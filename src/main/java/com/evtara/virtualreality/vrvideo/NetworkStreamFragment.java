/*
 * Lets the user type a network video URL, accepts it only when its extension matches the mp4 or
 * mpd format string, and opens it in a VR player fragment. Played URLs are kept as a JSON string
 * list under the "stream-history" preference. onCreateView loads them into history, startStream
 * prepends the new URL and saves, and the recents dialog shares the same list with
 * HistoryListAdapter, so deletions there update it too. Picking a recent entry only fills the
 * input field. The host activity must be MainActivity, which supplies the mode, back stack and
 * view-visibility calls.
 */
package com.evtara.virtualreality.vrvideo;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.alriza.viewport.VideoVrFragment;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NetworkStreamFragment extends Fragment {
    /**
     * Default shared preferences. It is set in onCreateView before any click can reach startStream
     * or getRecentHistory.
     */
    private SharedPreferences prefs;
    private String streamUrl;
    private ArrayList<String> history;

    private String getExtension(String fileName) {
        String ext = "";
        int i = fileName.lastIndexOf('.');
        if (i > 0) {
            ext = fileName.substring(i + 1);
        }

        return ext;
    }

    private ArrayList<String> getRecentHistory() {
        Gson gson = new Gson();
        // When the key is missing, json is null and Gson returns null for null input, so the first
        // run falls through to an empty list.
        String json = prefs.getString("stream-history", null);
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        ArrayList<String> arrayList;
        if (gson.fromJson(json, type) != null) {
            arrayList = gson.fromJson(json, type);
        } else {
            arrayList = new ArrayList<>();
        }

        return arrayList;
    }

    private void startStream() {
        Videos videoStream = new Videos(streamUrl.substring(streamUrl.lastIndexOf('/') + 1, streamUrl.length()), Uri.parse(streamUrl),false);

        //Update history array list
        if (history.size() > 0) {
            // Only the newest entry is compared. A URL is skipped only when it repeats the last
            // one played; an older copy further down stays, and a new copy goes on top.
            if (!history.get(0).equals(streamUrl)) {
                history.add(0, streamUrl);
            }
        } else {
            history.add(0, streamUrl);
        }

        try {
            // The history is saved before the player is built, so the new entry persists even if a
            // later step in this block throws.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("stream-history", new Gson().toJson(history));
            editor.apply();

            ((MainActivity) getActivity()).setVideo(videoStream);
            // The field of view is fixed at 45. Gyro and repeat come from the "pref_gyro" and
            // "pref_repeat" settings, both false by default, and the projection type comes from
            // the activity's current mode.
            Fragment playerFragment = new VideoVrFragment.Builder()
                    .setUri(videoStream.getPath())
                    .setFov(45f)
                    .setIsGyroEnabled(prefs.getBoolean("pref_gyro", false))
                    .setType(((MainActivity) getActivity()).getMode())
                    .setLayoutRes(R.layout.vp_activity_pano_vr_custom_controls)
                    .setIsRepeat(prefs.getBoolean("pref_repeat", false))
                    .build();
            MainActivity.startTimer();

            App.logEvent(getActivity(),"view_stream",streamUrl);

            ((MainActivity) getActivity()).hideMainView();

            // The player's tag is pushed onto the activity's back-stack list before the
            // transaction, and the same string tags the fragment placed in contentPanel.
            MainActivity.sBackStack.add(getString(R.string.player_fragment_name));
            getActivity()
                    .getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.contentPanel, playerFragment, getString(R.string.player_fragment_name))
                    .commit();

        } catch (Exception e) {
            // A failure in saving, building or committing is printed, reported to Crashlytics and
            // shown as a toast. The URL already added to history stays in memory.
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(getContext(), R.string.stream_error_toast, Toast.LENGTH_LONG).show();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.network_stream_fragment, container, false);
        App.setCurrentScreen(getActivity(),"VrVideoNetworkStream");

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        //Get widget references from layout
        final EditText urlInput = (EditText) rootView.findViewById(R.id.stream_url);
        ((MainActivity) getActivity()).setUIVisibility(View.GONE);
        Button button = (Button) rootView.findViewById(R.id.stream_submit);

        // Reloaded each time the view is created, so entries saved on an earlier visit appear.
        history = getRecentHistory();

        //Button OnClick
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                streamUrl = urlInput.getText().toString();

                Toast toast = null;

                // Empty input shows the empty-URL toast. Otherwise the extension must equal one of
                // the two format strings exactly; anything else shows the format toast with the
                // found extension appended.
                if (!streamUrl.isEmpty()) {
                    if (getExtension(streamUrl).equals(getString(R.string.stream_format_mp4))) {
                        startStream();
                    } else if (getExtension(streamUrl).equals(getString(R.string.stream_format_mpd))) {
                        startStream();
                    } else {
                        toast = Toast.makeText(getActivity(), getString(R.string.stream_url_format_toast) + getExtension(streamUrl), Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    toast = Toast.makeText(getActivity(), R.string.stream_url_empty_toast, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        });

        //Show history of URLs
        ImageButton historyBtn = (ImageButton) rootView.findViewById(R.id.stream_history_btn);
        historyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                LayoutInflater inflater = getActivity().getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.stream_history_list, null);
                alertDialogBuilder.setView(dialogView);
                alertDialogBuilder.setTitle("Recents");

                ListView list = (ListView) dialogView.findViewById(R.id.history_list);
                // The adapter gets this fragment's own history list, so deletions in the dialog
                // change it directly and pos in the click handler indexes the updated list.
                HistoryListAdapter adapter = new HistoryListAdapter(getActivity(), R.layout.history_list_item, history);
                list.setAdapter(adapter);

                final AlertDialog dialog = alertDialogBuilder.create();

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                        Log.d("GifHeaderParser", "onItemClick: CLICKED ON ITEM");
                        String currentUrl = history.get(pos);
                        // Only fills the field; the stream starts when the user presses submit.
                        urlInput.setText(currentUrl);
                        dialog.dismiss();
                    }
                });

                // Fullscreen is restored on every dismissal, whether from an item click or a
                // cancel.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        MainActivity.goFullscreen(getActivity().getWindow());
                    }
                });

                dialog.show();
            }
        });

        // Needed so that onPrepareOptionsMenu is called for this fragment and can hide the sort
        // item.
        setHasOptionsMenu(true);

        ((MainActivity)getActivity()).resetMainView();

        return (rootView);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        MenuItem mi = menu.findItem(R.id.action_sortby);
        mi.setVisible(false);

        super.onPrepareOptionsMenu(menu);
    }
}
