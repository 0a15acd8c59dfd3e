/*
 * Plays one video in a VideoView, taking its id from the intent extra that start() sets. onCreate
 * wires the player callbacks and calls loadVideo, which runs fetchStreamUrl in a BackgroundWorker
 * job. That method requests the video's metadata and parses the form-encoded reply into offered
 * formats and their stream URLs. It returns the URL for the requested format or a lower one.
 * on_load_success hands the URL to the VideoView, whose prepared listener starts playback.
 * on_load_failure calls loadVideo again until the retry budget is spent, then shows an error text.
 */
package com.zentatix.android.everycallcontrol;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.ui.CCAFragmentActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import unnamed.Logger;
import unnamed.NetworkMonitor;

public class VideoPlayerActivity extends CCAFragmentActivity
{
	private static final String TAG;
	private static final String VIDEO_ID_EXTRA;
	private VideoView  videoView     = null;
	/**
	 * Set once the VideoView reports prepared; each loadVideo resets it, and onResume restarts
	 * playback only when it is true.
	 */
	private boolean    prepared      = false;
	/**
	 * Retries still allowed after a failed load; on_load_failure decrements it, and loadVideo
	 * passes it to the job, which waits first whenever it is below 3.
	 */
	private int        retryCount    = 3;
	/**
	 * Position saved in onPause for onResume to seek back to; -1 means nothing was saved.
	 */
	private int        savedPosition = -1;

	static
	{
		TAG = "VideoPlayerActivity";
		VIDEO_ID_EXTRA = VideoPlayerActivity.class.getCanonicalName() + ".videoId";
	}

	/**
	 * Returns the entry just before itag in the fixed list, or itag itself when it is the first
	 * entry or not listed; for example 22 gives 18, 13 gives 13 and 5 gives 5.
	 */
	private static int previousFormatItag(int itag)
	{
		int[] allFormats = new int[]{13, 17, 18, 22, 36, 43};
		int previousItag = itag;

		for (int i = allFormats.length - 1; i >= 0; --i)
		{
			if (itag == allFormats[i] && i > 0)
			{
				previousItag = allFormats[i - 1];
			}
		}
		return previousItag;
	}

	/**
	 * Returns a stream URL, or null when the request or read fails, fmt_list is missing, the
	 * stream map is missing or no format matches. With endTryNextFormat true, an unoffered
	 * formatItag steps down through previousFormatItag until the video offers one or the list runs
	 * out.
	 */
	public static String fetchStreamUrl(String formatItag, boolean endTryNextFormat, String videoId)
	{
		String pageUrl = null;
		String videoIndex = null;

		try
		{
			URL url = new URL("https://www.youtube.com/get_video_info?&video_id=" + videoId);
			// The connection is wrapped for performance monitoring; the casts restore the
			// HttpURLConnection type.
			HttpURLConnection conn = (HttpURLConnection) (URLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			InputStream inputStream = null;

			// A failed read leaves videoIndex null; the request is still logged and closed.
			try
			{
				inputStream = conn.getInputStream();
				StringBuilder sb = new StringBuilder();
				byte[] buf = new byte[4096];

				int nread;
				while ((nread = inputStream.read(buf)) != -1)
				{
					// Each chunk becomes text using the platform default charset.
					sb.append(new String(buf, 0, nread));
				}

				videoIndex = sb.toString();
			}
			catch (Throwable t)
			{
				if (inputStream != null)
				{
					inputStream.close();
				}
				inputStream = null;
				videoIndex = null;
			}

			if (inputStream != null)
			{
				inputStream.close();
			}

			// Only logged; an error status already made getInputStream throw, which left
			// videoIndex null.
			int response = conn.getResponseCode();
			Logger.debug((Object) TAG, "Request: " + url + ":\n response status code:" + response);
			conn.disconnect();
		}
		catch (Throwable t)
		{
			Logger.error(TAG, "Error", t);
			return null;
		}

		if (videoIndex == null)
		{
			return null;
		}

		// The reply is key=value pairs joined by &. Pairs without a value are dropped, a later
		// duplicate key overwrites an earlier one, and for a=b=c only b is kept.
		String[] params = videoIndex.split("&");
		Map<String, String> map = new HashMap<>();

		String fmtUrlMap;
		for (String param : params)
		{
			String[] parts = param.split("=");
			if (parts.length >= 2)
			{
				String key = parts[0];
				String value = URLDecoder.decode(parts[1]);
				map.put(key, value);
			}
		}

		try
		{
			fmtUrlMap = (String) map.get("fmt_list");
			// fmt_list is decoded again on top of the loop's decode; a missing key makes decode
			// throw, so null is returned.
			fmtUrlMap = URLDecoder.decode(fmtUrlMap, "UTF-8");
		}
		catch (Throwable t)
		{
			Logger.error(TAG, "OOPS", t);
			return null;
		}

		// Holds the leading number of each fmt_list entry in reply order, so an entry 22/x adds
		// 22. An entry that fails to parse is skipped, which shifts every later position by one.
		ArrayList<Integer> formats = new ArrayList<>();
		if (fmtUrlMap != null)
		{
			String[] formatStrs = fmtUrlMap.split(",");

			for (String fmt : formatStrs)
			{
				try
				{
					formats.add(Integer.parseInt(fmt.split("/")[0]));
				}
				catch (Throwable ex)
				{
					Logger.warn(TAG, "Unable to parse format " + fmt);
				}
			}
		}
		// The stream map is comma-separated streams, each an &-joined list of pairs. Each stream
		// yields its url plus a signature parameter, and the stream at position i is used for the
		// format at position i of formats.
		fmtUrlMap = (String) map.get("url_encoded_fmt_stream_map");
		if (fmtUrlMap != null)
		{
			String[] streamStrs = fmtUrlMap.split(",");
			ArrayList<String> streams = new ArrayList<>();

			for (String streamStr : streamStrs)
			{
				String[] fmtEntries = streamStr.split("&");
				Map<String, String> sm = new HashMap<>();

				for (String fmtEntryStr : fmtEntries)
				{
					String[] fmtEntry = fmtEntryStr.split("=");
					if (fmtEntry.length >= 2)
					{
						// Values stay encoded here; only the chosen URL is decoded, once, below.
						sm.put(fmtEntry[0], fmtEntry[1]);
					}
				}

				streams.add(sm.get("url") + "&signature=" + sm.get("sig"));
			}

			int itag = Integer.parseInt(formatItag);

			// Step down to lower formats until one the video offers is found.
			while (!formats.contains(itag) && endTryNextFormat)
			{
				int lowerItag = previousFormatItag(itag);
				if (itag == lowerItag)
				{
					break;
				}

				itag = lowerItag;
			}

			// -1 means neither the requested nor any lower format was offered, so pageUrl stays
			// null.
			int index = formats.indexOf(itag);
			if (index >= 0)
			{
				pageUrl = streams.get(index);

				try
				{
					pageUrl = URLDecoder.decode(pageUrl, "UTF-8");
				}
				catch (Throwable ex)
				{
					// keep the undecoded url
				}
			}
		}

		return pageUrl;
	}

	private void loadVideo()
	{
		prepared = false;
		// Runs the fetch off the main thread as job "load"; the trailing arguments fill run's
		// videoId and retryCount parameters.
		BackgroundWorker.execute("load", this, new BackgroundJob()
		{
			public void run(BackgroundWorker worker, Intent intent, String videoId, Integer retryCount)
			{
				try
				{
					// A budget of 3 logs Retry #1, 2 logs Retry #2.
					Logger.info(this, "Retry #" + (3 - retryCount + 1));
					// Only later attempts wait a second before asking again; the first starts at
					// once.
					if (retryCount < 3)
					{
						try
						{
							Thread.sleep(1000L);
						}
						catch (Throwable ex)
						{
						}
					}
					// Asks for format 22 and allows stepping down to lower formats.
					String url = VideoPlayerActivity.fetchStreamUrl("22", true, videoId);
					if (url != null)
					{
						worker.reportSuccess(intent, url);
						return;
					}
				}
				catch (Throwable t)
				{
					Logger.error(this, "Oops", t);
				}
				// Reached when the fetch returned null or threw.
				worker.reportFailure(intent, new Protocol.APIException("Sorry", -1));
			}
		}, this.getIntent().getStringExtra(VIDEO_ID_EXTRA), retryCount);
	}

	public static void start(Context context, String videoId)
	{
		Intent intent = new Intent(context, VideoPlayerActivity.class);
		intent.setFlags(603979776);
		// The id is read back by loadVideo and by showError.
		intent.putExtra(VIDEO_ID_EXTRA, videoId);
		context.startActivity(intent);
	}

	/**
	 * Writes an HTML message naming the video id into the text view, whose links onCreate made
	 * clickable.
	 */
	private void showError()
	{
		((TextView) this.findViewById(R.id.text)).setText(Html.fromHtml(this.getString(R.string.msg_video_not_loaded, this.getIntent().getStringExtra(VIDEO_ID_EXTRA))));
		this.findViewById(R.id.progressBar).setVisibility(8);
		this.findViewById(android.R.id.empty).setVisibility(0);
	}

	public void finish()
	{
		// Pairs with the register call in onCreate; the close button and playback completion both
		// leave through here.
		ScreenLockReceiver.unregister(this);
		super.finish();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		BackgroundWorker.handleActivityResult(this, requestCode, resultCode, data);
	}

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ScreenLockReceiver.register(this);
		this.setContentView(R.layout.video_player);
		((TextView) this.findViewById(R.id.text)).setMovementMethod(LinkMovementMethod.getInstance());
		this.findViewById(R.id.close_overlay_btn).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				VideoPlayerActivity.this.finish();
			}
		});
		this.videoView = (VideoView) this.findViewById(R.id.videoView);
		MediaController mediaController = new MediaController(this);
		mediaController.setMediaPlayer(this.videoView);
		mediaController.setAnchorView(videoView);
		this.videoView.setMediaController(mediaController);
		// Playback starts only once the path is prepared; the flag lets onResume restart it after
		// a pause.
		this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				VideoPlayerActivity.this.prepared = true;
				VideoPlayerActivity.this.findViewById(android.R.id.empty).setVisibility(8);
				VideoPlayerActivity.this.findViewById(R.id.cc_name).setVisibility(0);
				VideoPlayerActivity.this.videoView.start();
			}
		});
		this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				VideoPlayerActivity.this.showError();
				// Returning true marks the error handled, so MediaPlayer does not also call the
				// completion listener, which would close the activity.
				return true;
			}
		});
		this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				VideoPlayerActivity.this.finish();
			}
		});
		NetworkMonitor.initialize();
		this.loadVideo();
	}

	public void onPause()
	{
		// The position is read before stopPlayback ends playback.
		this.savedPosition = this.videoView.getCurrentPosition();
		this.videoView.stopPlayback();
		super.onPause();
	}

	public void onResume()
	{
		super.onResume();
		// A video that never got prepared is not started here; its playback begins from onPrepared
		// instead.
		if (this.prepared && !this.videoView.isPlaying())
		{
			if (this.savedPosition != -1)
			{
				this.videoView.seekTo(this.savedPosition);
			}

			this.videoView.start();
		}

	}

	public void on_load_failure(Integer retryCount, String videoId, Protocol.APIException ex)
	{
		// Uses the field, not the argument: starting from 3, this allows three reloads after the
		// first attempt, four loads in all, before the error shows.
		if (this.retryCount > 0)
		{
			--this.retryCount;
			this.loadVideo();
		}
		else
		{
			this.showError();
		}

	}

	public void on_load_success(String url)
	{
		// Setting the path begins preparation; the prepared listener then starts playback.
		this.videoView.setVideoPath(url);
	}
}
