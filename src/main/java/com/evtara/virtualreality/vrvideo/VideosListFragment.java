/*
 * Lists the device's videos in a two-column grid, sorts them on request and opens a VR player
 * fragment when one is tapped. onCreateOptionsMenu inflates the menu and calls loadView, which
 * runs loadVideos on a background thread and then posts back to the main looper to build the
 * adapter and apply a date sort. loadVideos reads video paths from MediaStore once and caches the
 * list in MainActivity's static fields; a swipe refresh clears the cache flag and refreshVideos
 * reloads into the existing adapter. The sort state (currentSortMode, sortModeAscending) is shared
 * by sortVideos, reverseOrder and the menu handler, and loadView relies on optionsMenu having been
 * assigned first.
 */
package com.evtara.virtualreality.vrvideo;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.alriza.viewport.VideoVrFragment;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class VideosListFragment extends Fragment implements VideosListAdapter.OnVideoClickListener {
    private RecyclerView recyclerView;
    private VideosListAdapter videosListAdapter;
    /**
     * loadVideos replaces this reference from a background thread; the resulting list object is
     * then handed to the adapter and stored in MainActivity.videos, so sorting it in place
     * reorders the list they hold as well.
     */
    private List<Videos> videos = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;
    private Menu optionsMenu;
    /**
     * Bound to the main looper so the loader threads can post their UI updates back to the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    /**
     * Starts at sortmode_none; loadView's default date sort then sets it, so choosing Date from
     * the menu afterwards takes the flip path in onOptionsItemSelected.
     */
    private int currentSortMode = R.id.sortmode_none;
    /**
     * reverseOrder always sets this to false, so callers that mean a toggle restore it themselves
     * afterwards.
     */
    private boolean sortModeAscending = true;

    /*
     *   Utilities
     */

    private int dpToPx(int dp) {
        Resources resources = getResources();
        // Converts density-independent pixels to rounded pixels, e.g. 2 dp at a density of 2.0
        // gives 4 px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.getDisplayMetrics()));
    }

    /*
     *   Functions
     */

    // Load videos using a separate Thread so the presence of lots of videos doesn't freeze the UI
    private void loadView() {

        // Show progress bar
        swipeRefreshLayout.setRefreshing(true);

        // Hidden while loading so no sort can run against a list that the background thread is
        // about to replace.
        optionsMenu.findItem(R.id.action_sortby).setVisible(false); //hide sort option

        new Thread() {
            @Override
            public void run() {

                loadVideos();

                // Post a Handler back to the UI to update the UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The fragment may have been detached by the time this posted runnable
                        // runs; in that case the UI is left untouched.
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).resetMainView();

                            //set up the RecyclerView and adapter, and bind click handling
                            videosListAdapter = new VideosListAdapter(getContext(), videos, VideosListFragment.this);
                            GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
                            recyclerView.setLayoutManager(layoutManager);
                            recyclerView.addItemDecoration(new GridSpacingItemDecoration(2, dpToPx(2), true));
                            recyclerView.setItemAnimator(new DefaultItemAnimator());
                            recyclerView.setAdapter(videosListAdapter);

                            //default sort
                            sortVideos(R.id.sortmode_date);

                            //dismiss progress bar
                            swipeRefreshLayout.setRefreshing(false);
                            optionsMenu.findItem(R.id.action_sortby).setVisible(true); //unhide sort option
                        }
                    }
                });

            }
        }.start();

    }

    // Like loadView() except the videos list is first cleared and the existing adapter is reused
    private void refreshVideos() {
        // The list is emptied and the adapter notified so the grid clears at once while the reload
        // runs in the background.
        videos.clear();
        videosListAdapter.notifyDataSetChanged();

        optionsMenu.findItem(R.id.action_sortby).setVisible(false); //hide sort option

        new Thread() {
            @Override
            public void run() {
                loadVideos();

                // Post a Handler back to the UI to update the UI
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            // loadVideos assigned a new list to videos, so the adapter has to be
                            // pointed at it before it is notified.
                            videosListAdapter.videosList = videos;
                            // Reapplies the user's current mode and direction to the freshly
                            // loaded list.
                            sortVideos(currentSortMode);
                            videosListAdapter.notifyDataSetChanged();
                            swipeRefreshLayout.setRefreshing(false);
                            ((MainActivity) getActivity()).setDrawerLocked(false);
                            optionsMenu.findItem(R.id.action_sortby).setVisible(true); //unhide sort option
                        }
                    }
                });
            }
        }.start();
    }

    // Reverse the videos list order and notify adapter
    private void reverseOrder() {
        // An empty list is left alone, and in that case the direction flag is not changed.
        if (videos.size() > 0) {
            Collections.reverse(videos);
            sortModeAscending = false;
            videosListAdapter.notifyDataSetChanged();
        }
    }

    //Sort videos by Date/Duration/Size, defaults to ascending
    private void sortVideos(final int sortMode) {
        // The mode is recorded even when the list is empty, so a later menu pick of the same mode
        // takes the flip path.
        currentSortMode = sortMode;
        if (videos.size() > 0) {

            try {
                Collections.sort(videos, new Comparator<Videos>() {

                    // Created once per sort because SimpleDateFormat is not thread-safe. The
                    // pattern and Locale.US match what Date.toString() writes.
                    DateFormat f = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

                    @Override
                    public int compare(Videos o1, Videos o2) {
                        switch (sortMode) {
                            case R.id.sortmode_date:
                                try {
                                    // getDate is parsed back with the Date.toString pattern and
                                    // the two Date values are compared; a string in any other form
                                    // throws and is caught below.
                                    return f.parse(o1.getDate()).compareTo(f.parse(o2.getDate()));
                                } catch (Exception e) {
                                    FirebaseCrashlytics.getInstance().recordException(e);
                                    Log.e("Version", "compare: ", e);
                                    Toast.makeText(getContext(), R.string.sort_date_fail_toast, Toast.LENGTH_LONG).show();
                                    // A failed parse treats the pair as equal, so those items keep
                                    // an unspecified relative order instead of aborting the sort.
                                    return 0;

                                }
                            case R.id.sortmode_duration:
                                // Positive when o1 is longer, e.g. 5000 - 3000 = 2000 places o1
                                // after o2.
                                return o1.getDuration() - o2.getDuration();
                            case R.id.sortmode_size:
                                return Long.compare(o1.getSize(), o2.getSize());
                        }
                        // Any other mode, such as sortmode_none, treats every pair as equal;
                        // Collections.sort is stable, so the list keeps its order.
                        return 0;
                    }
                });
            } catch (Exception e) {
                // Collections.sort can throw, for example when the comparator breaks its contract;
                // the list is then left in whatever order it reached and a toast is shown.
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e("Version", "sortVideos: ", e);
                Toast.makeText(getContext(), R.string.sort_fail_toast, Toast.LENGTH_LONG).show();
            }

            // The comparator always yields ascending order, so a descending direction is restored
            // by reversing; reverseOrder leaves the flag false, which still matches.
            if (!sortModeAscending) {
                reverseOrder();
            }

            MainActivity.videos = videos;
            videosListAdapter.notifyDataSetChanged();
        }
    }

    //query gallery to get all video
    public ArrayList<String> getAllVideosPath() {
        // The HashSet drops duplicate paths, but its iteration order is unspecified, which is why
        // callers sort the result.
        HashSet<String> videoItemHashSet = new HashSet<String>();
        // DISPLAY_NAME is requested, but only the DATA column is read below.
        String[] projection = {MediaStore.Video.VideoColumns.DATA, MediaStore.Video.Media.DISPLAY_NAME};
        // Queries every external video with no filter or sort order; a null cursor yields an empty
        // list.
        Cursor cursor = getContext().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null)
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // getColumnIndexOrThrow throws if the column is absent; that is caught
                        // below and the paths gathered so far are still returned.
                        videoItemHashSet.add((cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.DATA))));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                e.printStackTrace();
            } finally {
                // Closed in finally so the cursor is released whether or not the read failed.
                cursor.close();
            }

        return new ArrayList<>(videoItemHashSet);
    }


    //load all videos from phone
    public void loadVideos() {
        try {
            // Only the first load, or the first after a swipe refresh clears the flag, queries
            // MediaStore; later loads reuse the cached list.
            if (!MainActivity.videosCached) {

                ArrayList<String> videoURLList = getAllVideosPath();
                // A new list, so this thread never changes the one the adapter shows.
                videos = new ArrayList<>();
                for (int i = 0; i < videoURLList.size(); i++) {
                    if (videoURLList.get(i) != null) {

                        //store file name
                        String fileName = videoURLList.get(i).substring(videoURLList.get(i).lastIndexOf("/") + 1);

                        //store file path
                        Uri fileUri = Uri.parse(videoURLList.get(i));

                        //store video object
                        Videos video = new Videos(fileName, fileUri, true);

                        //add video object to list
                        videos.add(video);
                    }
                }

                MainActivity.videos = videos;
                MainActivity.videosCached = true;

            } else {
                // The same object as the cached list, so sorting it also reorders
                // MainActivity.videos.
                videos = MainActivity.videos;
            }

        } catch (Exception e) {
            // On failure, whatever was gathered is still cached, so MediaStore is not queried
            // again until the next swipe refresh.
            MainActivity.videos = videos;
            MainActivity.videosCached = true;
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e("Version", "LoadVideos: ERROR", e);
        }

    }

    /*
     *   Lifecycle methods
     */

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        App.setCurrentScreen(getActivity(), "VrVideoVideoList");
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared before inflating so the items are not duplicated when the menu is built again.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
        optionsMenu = menu;
        optionsMenu.findItem(R.id.action_sortby).setVisible(false); //hide sort option before loading video completed
        // Each time the menu is created the list is loaded; this must follow the assignment above
        // because loadView uses optionsMenu.
        loadView(); //load video list
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // A retained instance keeps the videos field and sort state when the activity is recreated
        // on configuration changes.
        setRetainInstance(true);
        // Required for onCreateOptionsMenu to be called, and that call is what triggers the first
        // load.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.videos_list_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Check if the selected sort condition is same as current
        // If the same, simply flip the video order and return
        if (currentSortMode == item.getItemId()) {
            // reverseOrder forces the flag to false, so the saved value is inverted afterwards:
            // ascending true becomes false, descending false becomes true.
            boolean wasAscending = sortModeAscending;
            reverseOrder();
            sortModeAscending = !wasAscending;
            return true;
        }

        // Only reach here if the sort condition changed
        switch (item.getItemId()) {
            case R.id.action_sortby:
                // The parent item only opens the submenu, so nothing is sorted.
                break;
            case R.id.sortmode_date:
            case R.id.sortmode_duration:
            case R.id.sortmode_size:
                item.setChecked(true);
                // A new mode is applied in the current direction, because sortVideos reverses the
                // result when sortModeAscending is false.
                sortVideos(item.getItemId());
                break;
            case R.id.sortorder_asc:
                item.setChecked(true);
                // Reverses only when the list is currently descending, then marks it ascending.
                if (!sortModeAscending) {
                    reverseOrder();
                    sortModeAscending = true;
                }
                return true;
            case R.id.sortorder_dsc:
                item.setChecked(true);
                if (sortModeAscending) {
                    // No flag update is needed here because reverseOrder itself sets
                    // sortModeAscending to false.
                    reverseOrder();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onVideoClick(View view, int position) {
        // The position indexes videos, which is the list the adapter was given, so the two stay
        // aligned.
        final Videos video = videos.get(position);

        ((MainActivity) getActivity()).setVideo(video);

        Log.d("Version", "onVideoClick:" + video.getPath());

        // Field of view fixed at 45; gyro and repeat come from preferences and default to off when
        // unset.
        VideoVrFragment frag = new VideoVrFragment.Builder()
                .setUri(video.getPath())
                .setFov(45)
                .setIsGyroEnabled(prefs.getBoolean("pref_gyro", false))
                .setType(((MainActivity) getActivity()).getMode())
                .setLayoutRes(R.layout.vp_activity_pano_vr_custom_controls)
                .setIsRepeat(prefs.getBoolean("pref_repeat", false))
                .build();

        App.setCurrentScreen(getActivity(), "VrVideoView");
        // The timer started here is stopped in onViewCreated when this list is shown again, and
        // the elapsed time is logged as play_time.
        MainActivity.startTimer();

        App.logEvent(getActivity(), "view_file", video.getPath().toString());

        ((MainActivity) getActivity()).hideMainView();

        //add backstack to fragment
        MainActivity.sBackStack.add(getString(R.string.player_fragment_name));

        //commit video to fragment
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.contentPanel, frag, getString(R.string.player_fragment_name))
                .commit();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //fetch preferences
        prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());

        recyclerView = view.findViewById(R.id.recycler_view);

        swipeRefreshLayout = view.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                                                    @Override
                                                    public void onRefresh() {
                                                        // Clearing the flag makes loadVideos query
                                                        // MediaStore again instead of reusing the cached
                                                        // list.
                                                        MainActivity.videosCached = false;
                                                        refreshVideos();
                                                    }
                                                }
        );

        //set spinner color
        swipeRefreshLayout.setColorSchemeResources(R.color.colorAccent, R.color.TMGreen);

        // If a video was playing
        if (MainActivity.isPlayingVideo) {
            //stop timer
            long playTime = MainActivity.stopTimer();

            //log play statistic
            App.logEvent(getActivity(), "play_time", String.valueOf(playTime));
        }
    }

    //GridSpacingItemDecoration - evenly spaces the cards in the RecyclerView grid
    public static class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * The number of columns; position modulo this gives an item's column.
         */
        private int spanCount;
        private int spacing;
        private boolean includeEdge;

        public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
            this.spanCount = spanCount;
            this.spacing = spacing;
            this.includeEdge = includeEdge;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // The adapter position decides both the column and whether the item is in the first
            // row.
            int position = parent.getChildAdapterPosition(view); // item position
            int column = position % spanCount; // item column

            if (includeEdge) {
                // With edges, spanCount 2 and spacing 4: column 0 gets left 4 and right 2, column
                // 1 gets left 2 and right 4, so the outer edges and the gap between columns are
                // each 4.
                outRect.left = spacing - column * spacing / spanCount; // spacing - column * ((1f / spanCount) * spacing)
                outRect.right = (column + 1) * spacing / spanCount; // (column + 1) * ((1f / spanCount) * spacing)

                // Only the first row gets top spacing; every row gets bottom spacing, so each gap
                // between rows equals spacing once.
                if (position < spanCount) { // top edge
                    outRect.top = spacing;
                }
                outRect.bottom = spacing; // item bottom
            } else {
                // Without edges, spanCount 2 and spacing 4: column 0 gets left 0 and right 2,
                // column 1 gets left 2 and right 0, so only the inner gap of 4 remains.
                outRect.left = column * spacing / spanCount; // column * ((1f / spanCount) * spacing)
                outRect.right = spacing - (column + 1) * spacing / spanCount; // spacing - (column + 1) * ((1f /    spanCount) * spacing)
                // Rows after the first get top spacing, so there is no space above the first row
                // or below the last.
                if (position >= spanCount) {
                    outRect.top = spacing; // item top
                }
            }
        }
    }
}
