/*
 * Fetches a JSON feed when the device is online, turns its "items" into Video objects in the
 * static videos list and reports the outcome through the handler. run downloads the body and
 * passes it to parseFeed on success; otherwise it falls through to a failure result. parseFeed
 * reports its own outcome. Each path ends by posting a Message whose bundle holds the
 * "isLoadedAndParsed" flag and the videos list.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;
import com.seltavio.cca.util.Video;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeFeedTask implements Runnable {

	private String url;
	private Handler handler;

	/**
	 * Static, so every task shares it; a failed run posts whatever list an earlier run left, or
	 * null.
	 */
	public static ArrayList<Video> videos;

	public YoutubeFeedTask(Handler handler, String url) {
		this.handler = handler;
		this.url = url;
	}

	private void notifyResult(boolean loaded) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("isLoadedAndParsed", loaded);
		bundle.putSerializable("videos", videos);
		Message msg = Message.obtain();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	@Override
	public void run() {
		NetworkMonitor.init();
		if (AppContext.isOnline()) {
			try {
				URL obj = new URL(url);
				// The cast needs an https URL: a plain http connection throws ClassCastException,
				// which the Throwable catch below logs before failure is reported.
				HttpsURLConnection con = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(obj.openConnection());
				con.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
				con.setRequestMethod("GET");
				con.setDoInput(true);
				con.setRequestProperty("Content-Type", "application/json,charset=utf-8");
				con.setRequestProperty("User-Agent", "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_9_0) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/39.0.0.0 Mobile Safari/537.36");
				con.connect();
				String stringResponse = null;
				InputStream in = null;
				try {
					in = con.getInputStream();
					ByteArrayOutputStream buffer = new ByteArrayOutputStream();
					byte[] charBuffer = new byte[4096];
					int readSize;
					while ((readSize = in.read(charBuffer)) != -1) {
						buffer.write(charBuffer, 0, readSize);
					}
					stringResponse = buffer.toString("UTF-8");
				} catch (Throwable e) {
					LogHelper.logDebug(this, "cant get input string " + e);
				} finally {
					if (in != null) {
						// An IOException from close escapes to the outer catch and ends in a
						// failure result.
						in.close();
					}
				}
				// The status code is read after the body and is used only in the log message.
				int statusCode = con.getResponseCode();
				con.disconnect();

				if (!TextUtils.isEmpty(stringResponse)) {
					JSONObject jobj;
					try {
						jobj = new JSONObject(stringResponse);
						parseFeed(jobj);
						return;
					} catch (JSONException e) {
						// Bad JSON is logged here, and control then reaches the failure result
						// after the outer try.
						LogHelper.logWarning(this, "getYoutubeFeed: JSONException", e);
					}
				} else {
					LogHelper.logDebug(this, "GetYoutubeConnection : response status code:" + statusCode);
					notifyResult(false);
					return;
				}
			} catch (IOException e) {
				LogHelper.logWarning(this, "getYoutubeFeed: IOException when executing request ", e);
			} catch (Throwable e) {
				LogHelper.logWarning(this, "getYoutubeFeed: ", e);
			}
		}
		notifyResult(false);
	}

	private void parseFeed(JSONObject feed) {
		if (feed == null) {
			notifyResult(false);
			return;
		}

		try {
			JSONArray array = feed.getJSONArray("items");
			// The list is replaced only after "items" reads as an array. Items lacking a snippet
			// are skipped, and other missing fields stay null.
			videos = new ArrayList<Video>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject snippet = null;
				try {
					snippet = array.getJSONObject(i).getJSONObject("snippet");
				} catch (JSONException e) {
					LogHelper.logWarning(this, "JSONException", e);
					continue;
				}

				String videoId = null;
				try {
					videoId = snippet.getJSONObject("resourceId").getString("videoId");
				} catch (JSONException e) {
					LogHelper.logWarning(this, "JSONException", e);
				}

				String title = null;
				try {
					title = snippet.getString("title");
				} catch (JSONException e) {
					LogHelper.logWarning(this, "JSONException", e);
				}

				String duration = null;
				try {
					duration = snippet.getString("publishedAt");
				} catch (JSONException e) {
					LogHelper.logWarning(this, "JSONException", e);
				}

				String date = null;
				try {
					date = snippet.getString("description");
				} catch (JSONException e) {
					LogHelper.logDebug(this, "JSONException" + e.toString());
				}

				String url = null;
				try {
					// Screens at 320 dpi or above use the "high" thumbnail; all others use
					// "medium".
					url = snippet.getJSONObject("thumbnails").getJSONObject((DialogUtils.getDensityDpi() >= 320) ? "high" : "medium").getString("url");
				} catch (JSONException e) {
					LogHelper.logDebug(this, "JSONException" + e.toString());
				}

				Video video = new Video();
				video.setUrl(videoId);
				video.setThumbnail(url);
				video.setTitle(title);
				// description is passed to setDuration, and publishedAt to setViewCount.
				video.setDuration(date);
				video.setViewCount(duration);
				videos.add(video);
			}
		} catch (JSONException e) {
			// A missing or non-array "items" sends a false result.
			LogHelper.logErrorWithTrace(this, "JSONException", e);
			notifyResult(false);
			return;
		}

		// Success is reported even when the list ends up empty.
		notifyResult(true);
	}

}
