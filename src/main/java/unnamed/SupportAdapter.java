package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;

import java.util.List;

/**
 * Support topics; a tap is reported as (String title, Integer position).
 */
public class SupportAdapter extends RecyclerView.Adapter<SupportAdapter.TopicViewHolder> {

	private final List<String> topics;
	private final RowListener listener;

	public SupportAdapter(List<String> topics, RowListener listener) {
		this.topics = topics;
		this.listener = listener;
	}

	@Override
	public int getItemCount() {
		return topics == null ? 0 : topics.size();
	}

	@NonNull
	@Override
	public TopicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new TopicViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.screens_topic_row, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull TopicViewHolder holder, int position) {
		holder.title.setText(topics.get(position));
		holder.itemView.setOnClickListener(v -> {
			int pos = holder.getAdapterPosition();
			if (pos != RecyclerView.NO_POSITION)
				listener.onRowEvent(topics.get(pos), pos);
		});
	}

	public static class TopicViewHolder extends RecyclerView.ViewHolder {
		public final TextView title;

		public TopicViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.screens_topic_title);
		}
	}
}
