package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavio.cca.core.configuration.Preferences;
import com.zentatix.android.everycallcontrol.R;

/**
 * The rows of the side drawer, one per DrawerItem in its order. The purchases row names the
 * user's plan, so it is bound again when the drawer opens.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ItemHolder> {

	static class ItemHolder extends RecyclerView.ViewHolder {
		final TextView label;

		ItemHolder(TextView label) {
			super(label);
			this.label = label;
		}
	}

	private final Consumer<DrawerItem> onSelected;

	public DrawerAdapter(Consumer<DrawerItem> onSelected) {
		this.onSelected = onSelected;
	}

	@NonNull
	@Override
	public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		Context context = parent.getContext();
		TextView label = new TextView(context);
		int pad = DialogUtils.dpToPx(16);
		label.setPadding(pad, pad, pad, pad);
		label.setCompoundDrawablePadding(pad);
		label.setGravity(Gravity.CENTER_VERTICAL);
		label.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return new ItemHolder(label);
	}

	@Override
	public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
		DrawerItem item = DrawerItem.values()[position];
		Context context = holder.label.getContext();
		CharSequence text = context.getText(item.labelRes);
		if (item == DrawerItem.MORE_PURCHASES) {
			int plan = Preferences.Option.IS_TRIAL_ENABLED.getBoolean() ? R.string.drawer_plan_trial
					: Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean() ? R.string.drawer_plan_premium : R.string.drawer_plan_free;
			text = context.getString(R.string.drawer_purchases_with_plan, text, context.getText(plan));
		}
		holder.label.setText(text);
		holder.label.setCompoundDrawablesRelativeWithIntrinsicBounds(item.iconRes, 0, 0, 0);
		holder.label.setOnClickListener(v -> onSelected.accept(item));
	}

	@Override
	public int getItemCount() {
		return DrawerItem.values().length;
	}
}
