/*
 * Shows a list of tutorial videos fetched on a background thread and opens the tapped one in a
 * video player. onCreateView builds a Handler that receives the load result, and onViewCreated
 * then starts a thread running YoutubeFeedTask with that handler and a playlist query URL. The
 * handler either fills the list through TutorialsAdapter or writes an empty-list or error text
 * into the android.R.id.empty view. onStop drops queued results while the thread is still running.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.VideoPlayerActivity;
import unnamed.BaseFragment;

import java.util.List;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.util.Video;
import unnamed.TutorialsAdapter;
import unnamed.YoutubeFeedTask;

public class TutorialsFragment extends BaseFragment {
    /**
     * Stays null until a successful result arrives; it is the same list given to the adapter, so
     * list positions index it directly.
     */
    public List<Video> videos;

    public Thread loadThread = null;
    public Handler handler;

    @Override
    public void setupToolbar() {
        super.setupToolbar();

        getNavBar().showTitleWithBack(getString(R.string.more_tutorials_title), view -> onBackClicked(view));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // TextUtils.isEmpty is true for both null and "", so entries without a video id do nothing
        // when tapped.
        if (TextUtils.isEmpty(videos.get(position).getVideoId())) {
            return;
        }

        VideoPlayerActivity.launch(activity, videos.get(position).getVideoId());
        // Any tutorial that starts playing also counts as the intro video having been shown.
        Preferences.Option.INTERNAL_DID_SHOW_INTRO_VIDEO.set(true);
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Created without a Looper, so it binds to the thread calling onCreateView, the main
        // thread, and handleMessage can touch views.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (getView() == null)
                    //If view is null the Fragment has been stopped while downloading videos
                    return;

                // Every message must carry a Boolean under "isLoadedAndParsed"; the cast unboxes
                // it, and the list is read only when it is true.
                if ((Boolean) msg.getData().get("isLoadedAndParsed")) {
                    videos = (List<Video>) msg.getData().get("videos");
                    // A successful load with zero videos shows the empty-list text instead of an
                    // adapter.
                    if (videos.size() > 0) {
                        getListView().setAdapter(new TutorialsAdapter(activity, videos));
                    } else
                        ((TextView) getView().findViewById(android.R.id.empty)).setText(getText(R.string.msg_listEmpty));
                } else
                    ((TextView) getView().findViewById(android.R.id.empty)).setText(getText(R.string.error_protocol_unknown_error));
            }
        };

        return inflater.inflate(R.layout.tutorial_main, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Relies on onCreateView having already assigned handler, which the fragment lifecycle
        // guarantees.
        loadThread = new Thread(new YoutubeFeedTask(handler,
                "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet%2C+id&maxResults=10&playlistId=PLkjZ8bkbnXw9goOA9E26Vb0hDIpXn-SAX&key=YOUR_API_KEY"));
        loadThread.start();
    }

    @Override
    public void onStop() {
        if (loadThread != null) {
            // Only messages already queued are removed; the thread itself is not stopped, just no
            // longer referenced.
            if (loadThread.getState() != Thread.State.TERMINATED) {
                handler.removeCallbacksAndMessages(null);
                loadThread = null;
            }
        }

        super.onStop();
    }
}
