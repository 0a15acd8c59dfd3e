/*
 * Shows a list of tutorial videos. onViewCreated starts a background thread running a feed task,
 * which posts its result to the Handler built in onCreateView. That handler either installs a
 * VideoListAdapter over the returned videos or writes an empty-list or error message into the
 * empty view. Tapping a row with a non-empty URL opens VideoPlayerActivity and records that the
 * intro video was shown. onStop drops queued messages from an unfinished load.
 */
package com.zentatix.android.everycallcontrol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.util.Video;

import java.util.List;

import unnamed.BaseFragment2;
import unnamed.VideoListAdapter;
import unnamed.YoutubeFeedTask;

public class TutorialsFragment extends BaseFragment2
{
	private Handler handler;
	private Thread  loadThread = null;
	private List<Video> videos;

	@Override
	public void configureNavBar(CCANavBar navBar)
	{
		navBar.setTitle(R.string.more_tutorials_title).apply();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		handler = new Handler()
		{
			@Override
			public void handleMessage(Message m)
			{
				// Results can arrive after the view is gone; without this check the getView()
				// calls below would fail on null.
				if (getView() == null)
				{
					return;
				}

				// The task bundles a success flag; false means loading or parsing failed, so the
				// error text replaces the list.
				if ((Boolean) m.getData().get("isLoadedAndParsed"))
				{
					videos = (List<Video>) m.getData().get("videos");
					if (videos.size() > 0)
					{
						getListView().setAdapter(new VideoListAdapter(context, videos));
					}
					else
					{
						((TextView) getView().findViewById(android.R.id.empty)).setText(getText(R.string.msg_listEmpty));
					}
				}
				else
				{
					((TextView) getView().findViewById(android.R.id.empty)).setText(getText(R.string.error_protocol_unknown_error));
				}
			}
		};
		return inflater.inflate(R.layout.tutorial_main, container, false);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		super.onListItemClick(l, v, position, id);
		if (TextUtils.isEmpty(videos.get(position).getUrl()))
		{
			return;
		}
		VideoPlayerActivity.start(context, videos.get(position).getUrl());
		Preferences.Option.INTERNAL_DID_SHOW_INTRO_VIDEO.set(true);
	}

	@Override
	public void onStop()
	{
		if (loadThread != null && loadThread.getState() != Thread.State.TERMINATED)
		{
			// Clears messages already queued on the handler so a late result is not applied after
			// the fragment stops.
			handler.removeCallbacksAndMessages(null);
			loadThread = null;
		}
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Each call starts a fresh load thread; it reports through the handler that onCreateView
		// created.
		loadThread = new Thread(new YoutubeFeedTask(handler, "https://www.googleapis.com/youtube/v3/playlistItems?part=snippet%2C+id&maxResults=10&playlistId=PLkjZ8bkbnXw9goOA9E26Vb0hDIpXn-SAX&key=YOUR_API_KEY"));
		loadThread.start();
	}
}
