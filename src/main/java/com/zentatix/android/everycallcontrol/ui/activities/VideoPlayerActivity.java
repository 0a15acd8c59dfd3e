/*
 * Plays a video whose id arrives in an intent extra. onCreate wires the close button and VideoView
 * listeners, then calls loadVideo, which starts a BackgroundWorker job that resolves a stream URL
 * through getVideoUrl. on_load_success puts the URL into the VideoView; on_load_failure calls
 * loadVideo again until retries reaches zero, then shows an error text with the id. Preparation
 * hides the placeholder and starts playback, completion finishes the activity, and pause and
 * resume stop and restart at the saved position. The screen-lock receiver is registered in
 * onCreate and unregistered in finish.
 */
package com.zentatix.android.everycallcontrol.ui.activities;

import com.seltavio.cca.core.api.Protocol;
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

import com.zentatix.android.everycallcontrol.R;
import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;
import com.seltavio.cca.receivers.ScreenLockReceiver;
import com.seltavio.cca.ui.CCAFragmentActivity;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import unnamed.LogHelper;

public class VideoPlayerActivity extends CCAFragmentActivity {
	public static final String TAG = VideoPlayerActivity.class.getSimpleName();
	public static final String EXTRA_VIDEO_ID = VideoPlayerActivity.class.getCanonicalName() + ".videoId";

	/**
	 * Fetches the get_video_info query string, reads format numbers from fmt_list and stream URLs
	 * from url_encoded_fmt_stream_map, and returns the URL for fmt, or for the nearest fallback
	 * when fallback is true. Null means the request, read or parse failed or no format matched.
	 * The call blocks on the network, which Android forbids on the main thread.
	 */
	public static String getVideoUrl(String fmt, boolean fallback, String videoId) {
		String body = null;
		try {
			final URL url = new URL("https://www.youtube.com/get_video_info?&video_id=" + videoId);
			// The connection is wrapped by Firebase Performance instrumentation before the cast.
			final HttpsURLConnection connection = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
			connection.setRequestMethod("GET");
			connection.setDoInput(true);
			connection.connect();
			InputStream stream = null;
			try {
				stream = connection.getInputStream();
				StringBuilder builder = new StringBuilder();

				byte[] buffer = new byte[4096];
				int read;
				while ((read = stream.read(buffer)) != -1) {
					builder.append(new String(buffer, 0, read));
				}

				body = builder.toString();
			} catch (Throwable t) {
				// a failed read leaves no body but the request is still completed
				if (stream != null) {
					stream.close();
				}
				stream = null;
				body = null;
			}
			if (stream != null) {
				stream.close();
			}
			connection.getResponseCode();
			url.toString();
			connection.disconnect();
		} catch (Throwable t) {
			LogHelper.logErrorWithTrace(TAG, "Error", t);
			return null;
		}

		if (body == null) {
			return null;
		}

		String[] params = body.split("&");
		Map<String, String> map = new HashMap<String, String>();
		for (String param : params) {
			// Only the text between the first and second '=' becomes the value; a pair without '='
			// is dropped, and a repeated name keeps its last value.
			String[] tokens = param.split("=");
			if (tokens.length >= 2) {
				String name = tokens[0];
				String value = URLDecoder.decode(tokens[1]);
				map.put(name, value);
			}
		}
		String fmtList;
		try {
			// Values were decoded once in the loop above, so fmt_list is decoded a second time; a
			// missing entry makes decode throw, and the method returns null.
			fmtList = URLDecoder.decode(map.get("fmt_list"), StandardCharsets.UTF_8);
		} catch (Throwable t) {
			LogHelper.logErrorWithTrace(TAG, "OOPS", t);
			return null;
		}
		ArrayList<Integer> fmts = new ArrayList<Integer>();
		if (fmtList != null) {
			String[] formats = fmtList.split(",");
			for (String fmtPair : formats) {
				try {
					// Only the number before the first '/' is kept, so "22/a" yields 22.
					String[] items = fmtPair.split("/");
					int fmt1 = Integer.parseInt(items[0]);
					fmts.add(fmt1);
				} catch (Throwable t) {
					LogHelper.logWarning(TAG, "Unable to parse format " + fmtPair);
				}
			}
		}
		String urlMap = map.get("url_encoded_fmt_stream_map");
		if (urlMap != null) {
			String[] foos = urlMap.split(",");
			String[] urls = new String[foos.length];
			for (int i = 0; i < foos.length; i++) {
				// The i-th stream entry is paired with the i-th format, so an index from fmts also
				// selects from urls.
				String[] parms = foos[i].split("&");
				Map<String, String> map2 = new HashMap<String, String>();
				for (String param : parms) {
					String[] tokens = param.split("=");
					if (tokens.length >= 2) {
						String name = tokens[0];
						// Values here stay encoded; the chosen URL is decoded once at the end.
						String value = tokens[1];
						map2.put(name, value);
					}
				}
				// A missing url or sig key is concatenated as the text "null".
				urls[i] = map2.get("url") + "&signature=" + map2.get("sig");
			}

			// With fmt "22" and fallback true, a list lacking 22 tries 18, then 17, then 13;
			// fallbackItag(13) returns 13, which ends the loop. Without fallback only the exact
			// format is looked up.
			int desired = Integer.parseInt(fmt);
			while ((!fmts.contains(desired)) && (fallback)) {
				int f1 = fallbackItag(desired);
				if (desired == f1) {
					break;
				}
				desired = f1;
			}

			int index = fmts.indexOf(desired);
			if (index >= 0) {
				String res = urls[index];
				try {
					// If decoding fails, the URL is returned undecoded.
					res = URLDecoder.decode(res, StandardCharsets.UTF_8);
				} catch (Throwable t) {
					// ignore
				}
				return res;
			}
		}
		return null;
	}

	/**
	 * Maps a format to the entry before it in prefs: 43→36, 36→22, 22→18, 18→17, 17→13. 13 and
	 * numbers not in the list map to themselves, which is how getVideoUrl detects the end of the
	 * chain.
	 */
	public static int fallbackItag(int itag) {
		int[] prefs = new int[] {13, 17, 18, 22, 36, 43};
		int result = itag;
		for (int i = prefs.length - 1; i >= 0; i--) {
			if (itag == prefs[i] && i > 0) {
				result = prefs[i - 1];
			}
		}
		return result;
	}

	public static void launch(Context context, String videoId) {
		final Intent intent = new Intent(context, VideoPlayerActivity.class);
		// If an instance already runs in the task, activities above it are cleared and that
		// instance gets the intent instead of a new one being created.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(EXTRA_VIDEO_ID, videoId);
		context.startActivity(intent);
	}

	public VideoView videoView = null;
	/**
	 * Set only by onVideoPrepared and reset by loadVideo; onResume restarts playback only while it
	 * is true.
	 */
	public boolean prepared = false;
	/**
	 * Each failure decrements it, 3→2→1→0, so four loads are tried before showError.
	 */
	public int retries = 3;
	/**
	 * Position in milliseconds saved by onPause; -1 means none, and onResume then skips the seek.
	 */
	public int savedPosition = -1;

	public final void onCloseClicked(View view) {
		finish();
	}

	public final void onVideoPrepared(MediaPlayer mp) {
		prepared = true;
		findViewById(android.R.id.empty).setVisibility(View.GONE);
		findViewById(R.id.cc_name).setVisibility(View.VISIBLE);
		videoView.start();
	}

	public final boolean onVideoError(MediaPlayer mp, int what, int extra) {
		showError();

		// Returning true marks the error handled, so MediaPlayer does not also call
		// onVideoCompleted, which would finish the activity and take the error message with it.
		return true;
	}

	public final void onVideoCompleted(MediaPlayer mp) {
		finish();
	}

	public final void loadVideo() {
		this.prepared = false;
		BackgroundWorker.start("load", this, new BackgroundJob() {

			@Override
			public void run(BackgroundWorker service, Intent intent, String videoId, Integer retries) {
				try {
					// With retries at 3 this logs "Retry #1"; every later attempt sleeps one
					// second first.
					LogHelper.logDebug(this, "Retry #" + (4 - retries));
					if (retries < 3) {
						try {
							Thread.sleep(1000);
						} catch (Throwable t) {
						}
					}

					// A null URL or any exception falls through to service.fail.
					String url = getVideoUrl("22", true, videoId);
					if (url != null) {
						service.finish(intent, url);
						return;
					}
				} catch (Throwable t) {
					LogHelper.logErrorWithTrace(this, "Oops", t);
				}
				service.fail(intent, new Protocol.APIException("Sorry", -1));
			}
		}, getIntent().getStringExtra(EXTRA_VIDEO_ID), retries);
	}

	public void on_load_success(String url) {
		// Setting the path makes the VideoView prepare the stream, which leads to onVideoPrepared
		// or onVideoError.
		videoView.setVideoPath(url);
	}

	public void on_load_failure(Integer retries, String videoId, Protocol.APIException exception) {
		// The field counts attempts, not the retries parameter; loadVideo passes the decremented
		// value to the next job.
		if (this.retries > 0) {
			this.retries -= 1;
			loadVideo();
		} else {
			showError();
		}
	}

	public final void showError() {
		TextView view = (TextView) findViewById(R.id.text);
		// The message embeds the video id as HTML, and its links are clickable because onCreate
		// set LinkMovementMethod on this TextView.
		view.setText(Html.fromHtml(getString(R.string.msg_video_not_loaded, getIntent().getStringExtra(EXTRA_VIDEO_ID))));
		findViewById(R.id.progressBar).setVisibility(View.GONE);
		findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
	}

	@Override
	public void finish() {
		// Screen Lock Handler
		ScreenLockReceiver.unregister(VideoPlayerActivity.this);

		// Unregistering here covers the close button and playback completion, since both leave
		// through finish.
		super.finish();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onActivityResult(int, int,
	 * android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Every result goes to BackgroundWorker after the superclass has handled it.
		BackgroundWorker.handleActivityResult(this, requestCode, resultCode, data);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Screen Lock Handler
		ScreenLockReceiver.register(this);

		setContentView(R.layout.video_player);

		TextView view = (TextView) findViewById(R.id.text);
		view.setMovementMethod(LinkMovementMethod.getInstance());

		findViewById(R.id.close_overlay_btn).setOnClickListener(VideoPlayerActivity.this::onCloseClicked);

		videoView = (VideoView) findViewById(R.id.videoView);
		MediaController mc = new MediaController(this);
		// The controller drives the VideoView and anchors its overlay to it.
		mc.setMediaPlayer(videoView);
		mc.setAnchorView(videoView);

		videoView.setMediaController(mc);
		videoView.setOnPreparedListener(VideoPlayerActivity.this::onVideoPrepared);
		videoView.setOnErrorListener(VideoPlayerActivity.this::onVideoError);
		videoView.setOnCompletionListener(VideoPlayerActivity.this::onVideoCompleted);

		loadVideo();
	}

	@Override
	public void onPause() {
		// The position is read before stopPlayback, which releases the player.
		savedPosition = videoView.getCurrentPosition();
		videoView.stopPlayback();
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		// A video that never became prepared is not started; its load is still pending or has
		// failed.
		if (prepared && !videoView.isPlaying()) {
			if (savedPosition != -1) {
				videoView.seekTo(savedPosition);
			}
			videoView.start();
		}
	}

}
