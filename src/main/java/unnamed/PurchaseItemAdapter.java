package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;

/**
 * Feature lines of a purchase slide, each after the bullet icon of the slide's benefit.
 */
public class PurchaseItemAdapter extends RecyclerView.Adapter<PurchaseItemAdapter.ItemViewHolder> {

	private String[] items = new String[0];
	private SlideType type;

	public void setItems(String[] items, SlideType type) {
		this.items = items;
		this.type = type;
		notifyDataSetChanged();
	}

	/**
	 * The bullet of a benefit: a search for lookups, a lock for community protection, a block sign
	 * for the unlimited lists and everything else.
	 */
	public static int getBulletRes(SlideType type) {
		if (type == SlideType.LOOKUPS)
			return android.R.drawable.ic_menu_search;
		if (type == SlideType.COMMUNITY_PROTECTION)
			return android.R.drawable.ic_lock_lock;
		return android.R.drawable.ic_menu_close_clear_cancel;
	}

	@Override
	public int getItemCount() {
		return items.length;
	}

	@NonNull
	@Override
	public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.screens_purchase_item, parent, false));
	}

	@Override
	public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
		holder.text.setText(items[position]);
		holder.icon.setImageResource(getBulletRes(type));
	}

	public static class ItemViewHolder extends RecyclerView.ViewHolder {
		public final ImageView icon;
		public final TextView text;

		public ItemViewHolder(View view) {
			super(view);
			icon = view.findViewById(R.id.screens_item_icon);
			text = view.findViewById(R.id.screens_item_text);
		}
	}
}
