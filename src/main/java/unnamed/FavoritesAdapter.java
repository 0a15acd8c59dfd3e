/*
 * Lists favourite contacts from a cursor and reports taps on a row or its extra panel to an
 * ActionListener. Each row's holder owns one ItemClickListener that handles clicks and long
 * clicks. bindView refreshes that listener's contact id and cursor position. getContactAt reads
 * the stored position back from a row or panel tag to rebuild the Contact. A tap on the extra
 * panel also records the row as selected and redraws the list.
 */
package unnamed;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

public class FavoritesAdapter extends CursorAdapter {
	
	/**
	 * Set only by a click on the extra panel, and stays -1 until such a click happens.
	 */
	public int selectedPosition = -1;
	
	private ActionListener listener = null;
	
	public interface ActionListener {
		/**
		 * The second argument receives the id of the clicked view, which tells the row body, extra
		 * panel and options panel apart.
		 */
		public void onItemAction(long contactId, long position);
	}
	
	/**
	 * One instance per row holder, rewritten on each bind with the row's contact id and cursor
	 * position.
	 */
	class ItemClickListener implements View.OnClickListener, View.OnLongClickListener {
		
		public long contactId;
		public int position;
		
		private ActionListener listener;
		
		public ItemClickListener(ActionListener listener) {
			this.listener = listener;
		}
		
		@Override
		public void onClick(View view) {
			// Only the extra panel changes the selection; the redraw lets rows rebind with the new
			// selectedPosition.
			if (view.getId() == R.id.extra_panel) {
				FavoritesAdapter.this.selectedPosition = position;
				FavoritesAdapter.this.notifyDataSetChanged();
			}
			
			if (listener != null) {
				listener.onItemAction(contactId, view.getId());
			}
		}

		@Override
		public boolean onLongClick(View view) {
			// A long press is replayed as a click on the options panel. That id is not the extra
			// panel's, so the selection stays unchanged and the listener just receives the options
			// panel id.
			FavoritesViewHolder viewHolder = (FavoritesViewHolder) view.getTag();
			
	        if (viewHolder.optionsPanel != null) {        	
	        	onClick(viewHolder.optionsPanel);
	        }
	        return true;
		}
	}
		
	public class FavoritesViewHolder {
		public Object tag;
		public TextView nameView;
		public TextView phoneTypeView;
		public ImageView imageView;
		public View blockedMask;
		public ImageView extraPanel;
		public LinearLayout optionsPanel;
		
		ItemClickListener clickListener;
		
		/**
		 * Captures the adapter's listener at creation time and tags both the row and its extra
		 * panel with itself, so getContactAt resolves either view.
		 */
		private FavoritesViewHolder(View view) {
			this.tag = view.getTag();
			
			this.nameView = (TextView) view.findViewById(R.id.contact_name);
			this.phoneTypeView = (TextView) view.findViewById(R.id.phone_type);
			this.imageView = (ImageView) view.findViewById(R.id.contact_image);
			this.blockedMask = (View) view.findViewById(R.id.blocked_mask);
			this.extraPanel = (ImageView) view.findViewById(R.id.extra_panel);
			this.clickListener = new ItemClickListener(FavoritesAdapter.this.listener);	
						
			((ImageView) view.findViewById(R.id.contact_mask)).setColorFilter(AppContext.getContext().getResources().getColor(R.color.global_background_color));

			this.optionsPanel = (LinearLayout) view.findViewById(R.id.additional_options_panel);
			
			view.setOnClickListener(this.clickListener);			
			
			this.extraPanel.setOnClickListener(this.clickListener);
			this.extraPanel.setTag(this);
			
			view.setOnLongClickListener(this.clickListener);
			
			view.setTag(this);
		}
	}
	
	public FavoritesAdapter(Context context, Cursor cursor, ActionListener listener) {
		super(context, cursor, false);
		this.listener = listener;
	}
	
	public Contact getContactAt(View view) {
		// A holder tag gives the position stored at bind time. Any other view must carry an
		// Integer tag.
		Integer position = (Integer) (view.getTag() instanceof FavoritesViewHolder ? ((FavoritesViewHolder) view.getTag()).clickListener.position : (Integer) view.getTag());
		Cursor cursor = (Cursor) getItem(position);

		return new Contact().fromCursor(cursor);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		FavoritesViewHolder viewHolder = (FavoritesViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new FavoritesViewHolder(view);
		}
		
		Contact contact = new Contact().fromCursor(cursor);

		// A contact with an empty name shows the "no name" string instead.
		viewHolder.nameView.setText(!TextUtils.isEmpty(contact.name) ? contact.name : context.getString(R.string.contact_no_name));
		viewHolder.clickListener.contactId = contact.id;
		viewHolder.blockedMask.setVisibility(contact.isBlocked() ? View.VISIBLE : View.INVISIBLE);
		
		// The type label shows only when the contact has a number; otherwise the line is removed
		// from the layout.
		if (contact.getNumber() != null) {
			viewHolder.phoneTypeView.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(contact.phoneType));
			viewHolder.phoneTypeView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.phoneTypeView.setVisibility(View.GONE);
		}
		
		if (contact.photoUri != null) {
			viewHolder.imageView.setImageURI(contact.photoUri);
		} else {
			viewHolder.imageView.setImageResource(R.drawable.contact_image_placeholder);
		}

		int position = cursor.getPosition();
		// Stored so clicks and getContactAt map this recycled view to its current cursor row.
		viewHolder.clickListener.position = position;		
	}
	
	@Override
	public boolean hasStableIds() {
		return false;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup group) {
		LayoutInflater viewInflater = (LayoutInflater) AppContext.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		return viewInflater.inflate(R.layout.favorites_listitem, null);
	}
}
