package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seltavio.cca.util.UrlImageView;
import com.seltavio.cca.util.Video;
import com.zentatix.android.everycallcontrol.R;

import java.util.List;

/**
 * Tutorial videos of the help playlist: thumbnail, title and date of each.
 */
public class TutorialsAdapter extends ArrayAdapter<Video> {

	public TutorialsAdapter(Context context, List<Video> videos) {
		super(context, R.layout.screens_tutorial_row, videos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView
				: LayoutInflater.from(getContext()).inflate(R.layout.screens_tutorial_row, parent, false);
		Video video = getItem(position);
		((TextView) view.findViewById(R.id.screens_video_title)).setText(video.getTitle());
		((TextView) view.findViewById(R.id.screens_video_info)).setText(video.getDuration());
		((UrlImageView) view.findViewById(R.id.screens_video_thumbnail)).setImageDrawable(video.getThumbnail(), android.R.drawable.ic_media_play);
		return view;
	}
}
