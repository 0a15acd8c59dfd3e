package unnamed;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of a settings screen. A switch row reports a toggle by the user as (Boolean checked, Integer
 * position); a row without a switch reports a tap as (View row, Integer position).
 */
public class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingViewHolder> {

	private List<SettingItem> items = new ArrayList<>();
	private RowListener listener;

	public SettingsAdapter() {
	}

	@SuppressWarnings("unchecked")
	public SettingsAdapter(List<?> items, RowListener listener) {
		this.items = (List<SettingItem>) items;
		this.listener = listener;
	}

	public void setItems(List<SettingItem> items, RowListener listener) {
		this.items = items;
		this.listener = listener;
		notifyDataSetChanged();
	}

	public SettingItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@NonNull
	@Override
	public SettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.screens_setting_row, parent, false);
		return new SettingViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull SettingViewHolder holder, int position) {
		SettingItem item = items.get(position);
		holder.title.setText(item.getTitle());
		holder.message.setText(item.getSubtitle());
		holder.message.setVisibility(TextUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
		holder.icon.setVisibility(View.GONE);
		holder.divider.setVisibility(position == getItemCount() - 1 ? View.GONE : View.VISIBLE);

		// The listener is taken off while the stored state is shown, so only a user's toggle
		// reaches the screen.
		holder.toggle.setOnCheckedChangeListener(null);
		if (item.hasSwitch()) {
			holder.toggle.setVisibility(View.VISIBLE);
			holder.arrow.setVisibility(View.GONE);
			holder.toggle.setChecked(item.isChecked());
			holder.toggle.setOnCheckedChangeListener((button, checked) -> onToggled(holder, checked));
			holder.itemView.setOnClickListener(v -> holder.toggle.toggle());
		} else {
			holder.toggle.setVisibility(View.GONE);
			holder.arrow.setVisibility(View.VISIBLE);
			holder.itemView.setOnClickListener(v -> onRowClicked(holder, v));
		}
	}

	private void onToggled(SettingViewHolder holder, boolean checked) {
		int position = holder.getAdapterPosition();
		if (position == RecyclerView.NO_POSITION)
			return;
		items.get(position).setChecked(checked);
		if (listener != null)
			listener.onRowEvent(checked, position);
	}

	private void onRowClicked(SettingViewHolder holder, View row) {
		int position = holder.getAdapterPosition();
		if (position != RecyclerView.NO_POSITION && listener != null)
			listener.onRowEvent(row, position);
	}

	public static class SettingViewHolder extends RecyclerView.ViewHolder {
		public final TextView title;
		public final TextView message;
		public final CompoundButton toggle;
		public final View icon;
		public final View arrow;
		public final View divider;

		public SettingViewHolder(View view) {
			super(view);
			title = view.findViewById(R.id.txtTitle);
			message = view.findViewById(R.id.txtMsg);
			toggle = view.findViewById(R.id.switch1);
			icon = view.findViewById(R.id.imgIco);
			arrow = view.findViewById(R.id.imgRight);
			divider = view.findViewById(R.id.imgDivider);
		}
	}
}
