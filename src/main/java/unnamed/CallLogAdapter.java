/*
 * Renders call and message log rows from a cursor and maps a tapped row back to its log entry.
 * bindView builds a CallLogEntry from the cursor row and fills the row's views. It then stores the
 * cursor position on the holder's long-click listener and as Integer tags on the panel and banner.
 * getCallAt and getPositionOf read those stored positions back. A single click listener passed in
 * at construction serves the row, panel and banner. Long clicks are forwarded to it as a click on
 * the panel.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import androidx.cursoradapter.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.sys.permissions.Permission;

import java.util.Arrays;
import java.util.LinkedHashSet;

public class CallLogAdapter extends CursorAdapter {
	/**
	 * Shared by every row, banner and panel; the long-click handler also forwards to it, so a null
	 * listener just leaves taps unhandled.
	 */
	private View.OnClickListener clickListener = null;

	private LayoutInflater inflater;

	/**
	 * Fallback position for getCallAt when a view's tag is neither a row holder nor an Integer; -1
	 * until the caller sets it.
	 */
	public int selectedPosition = -1;

	/**
	 * Layout id used for the list items
	 */
	public int layoutId = R.layout.recentcalls_listitem;

	/**
	 * Custom block labels keyed by reason id, loaded once in the constructor, so labels changed
	 * later are not seen by this adapter.
	 */
	private SparseArray<BlockReason> customLabels = null;
	
	/**
	 * Refreshed on every changeCursor; while false, message rows always show the placeholder
	 * photo.
	 */
	private boolean canReadContacts = true;
	
	public CallLogAdapter(Activity activity, Cursor cursor, View.OnClickListener listener) {
		super(activity, cursor, 0);

		inflater = LayoutInflater.from(activity);
		clickListener = listener;
		
		customLabels = Preferences.getBlockReasons();
	}
	
	/**
	 * Types 1 and 7 share the incoming icon and 3 and 5 share another. Any type without a case,
	 * such as 6, falls back to the platform help icon.
	 */
	private int getCallIcon(int callType) {
		switch (callType) {
			case 1 :
			case 7 :
				return R.drawable.ic_action_callin;
			case 2 :
				return R.drawable.ic_action_callout;
			case 3 :
			case 5 :
				return R.drawable.ic_action_badcall_in;
			case 4 :
				return R.drawable.ic_action_voicemail;
		}
		return android.R.drawable.ic_menu_help;
	}

	/**
	 * Turns a long press on a row into a click on that row's panel, so the outside listener
	 * handles both gestures the same way.
	 */
	class ItemLongClickListener implements View.OnLongClickListener {
		
		/**
		 * Cursor position of the row this listener belongs to, rewritten on every bind;
		 * getPositionOf reads it for row views.
		 */
		public int position;

		@Override
		public boolean onLongClick(View view) {
	        CallLogViewHolder viewHolder = (CallLogViewHolder) view.getTag();
	        
	        ImageView clickView = viewHolder.panel;
	        
	        // Forwards the panel view rather than the row, so the receiving listener sees the same
	        // view as on a direct panel tap.
	        if ( clickView != null && CallLogAdapter.this.clickListener != null) {
	        	CallLogAdapter.this.clickListener.onClick(clickView);
	        }
	        // Returns true to consume the press, so no plain click follows it.
	        return true;
		}		
	}
	
	/**
	 * Built lazily on the first bind of a row view, then kept as the view's tag so later binds of
	 * the recycled view reuse it.
	 */
	class CallLogViewHolder {

		public View banner;			
		public TextView callTime;
		public TextView contactName;
		public TextView phoneType;
		public TextView messagePreview;
		public ImageView thumbnail;		
		public ImageView blockedMask;
		
		public ImageView panel;
		public LinearLayout optionsPanel;
		
		public Object tag;
		
		ItemLongClickListener longClickListener;
		
		CallLogViewHolder(View view) {
			// Keeps whatever tag the view had before it is replaced by this holder at the end of
			// the constructor.
			this.tag = view.getTag();
			
			this.callTime = (TextView)view.findViewById(R.id.call_time);
			this.contactName = (TextView)view.findViewById(R.id.contact_name);
			this.phoneType = (TextView) view.findViewById(R.id.phone_type);
			this.messagePreview = (TextView) view.findViewById(R.id.message_preview);
			this.thumbnail = (ImageView) view.findViewById(R.id.thumbnail);
			this.blockedMask = (ImageView) view.findViewById(R.id.blocked_mask);
			
			this.panel = (ImageView) view.findViewById(R.id.panel);
			this.optionsPanel = (LinearLayout) view.findViewById(R.id.additional_options_panel);
			
			ImageView contactMask = (ImageView) view.findViewById(R.id.contact_mask);
			// The contact mask is optional in the layout; when present it is tinted once with the
			// background colour.
			if (contactMask != null)
				contactMask.setColorFilter(AppContext.getContext().getResources().getColor(R.color.global_background_color));
			
			this.banner = view.findViewById(R.id.banner);

			if (this.banner != null) {
				this.banner.setOnClickListener(CallLogAdapter.this.clickListener);
			}
			
			view.setOnClickListener(CallLogAdapter.this.clickListener);
			this.longClickListener = new ItemLongClickListener();
			// The panel is used without a null check, so any layout set in layoutId must contain a
			// panel view.
			this.panel.setOnClickListener(CallLogAdapter.this.clickListener);
			
			view.setOnLongClickListener(this.longClickListener);
			
			// This tag is what bindView and getPositionOf look for; without it every bind would
			// build a new holder.
			view.setTag(this);
		}
	}
	
	/**
	 * @param view A child view of the current adapter
	 * @return The CallLogEntry at the given view's position
	 */	
	public CallLogEntry getCallAt(View view) {
		// Row views and their panel resolve through the position stored at bind time. Any other
		// view uses selectedPosition.
		Long position = new Long( view.getTag() instanceof CallLogViewHolder || view.getTag() instanceof Integer ? getPositionOf(view) : this.selectedPosition);
		Cursor cursor = (Cursor) getItem(position.intValue());

		return new CallLogEntry().fromCursor(cursor);
	}

	/**
	 * A row view resolves through its holder's listener position, and any other view must carry an
	 * Integer tag, as the panel and banner get in bindView.
	 */
	public int getPositionOf(View view) {
		return view.getTag() instanceof CallLogViewHolder ? ((CallLogViewHolder) view.getTag()).longClickListener.position : (Integer) view.getTag();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// A missing tag means a freshly inflated view, because the holder constructor sets itself
		// as the tag.
		CallLogViewHolder viewHolder = (CallLogViewHolder) view.getTag();
		if (viewHolder == null) {
			viewHolder = new CallLogViewHolder(view);
		}
		
		final int cursorPos = cursor.getPosition();

		if (viewHolder.banner != null) {
			Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
			// the banner is always hidden
			viewHolder.banner.setVisibility(View.GONE);
		}

		CallLogEntry callLogEntry = new CallLogEntry().fromCursor(cursor);

		
		long callTimeMillis = System.currentTimeMillis();
		long timeEntryCall = callLogEntry.date;

		// Calls under a minute old show the "just now" string. Older ones get a relative span at
		// minute resolution with abbreviated units, for example a call from 30 seconds ago versus
		// one from 5 minutes ago.
		String callTimeText = (callTimeMillis - timeEntryCall) < DateUtils.MINUTE_IN_MILLIS ? context.getResources().getString(R.string.just_now)
				: DateUtils.getRelativeTimeSpanString(timeEntryCall, callTimeMillis, DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE).toString();

		viewHolder.callTime.setText(callTimeText);
		// Blocked entries show a block reason instead of a phone type label; a custom label for
		// the entry's reason id wins over the reason's built-in title.
		if (callLogEntry.blocked) {
			BlockReason customLabel = null;
			if (callLogEntry.reasonId != null)
				customLabel = this.customLabels.get(callLogEntry.reasonId);
			
			viewHolder.phoneType.setText((customLabel != null ? customLabel.label : context.getString(callLogEntry.reason.getTitleRes())));
		} else {
			// An entry with no contact and phone type 1 gets the fixed-line string; every other
			// entry uses the platform label for its type.
			if (callLogEntry.hasContact() || callLogEntry.phoneType != 1)
				viewHolder.phoneType.setText(ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(callLogEntry.phoneType));
			else
				viewHolder.phoneType.setText(R.string.phone_type_fixed_line);
		}

		String callername = callLogEntry.name;
		// When a name differs from the formatted number, the number is folded into the type line.
		// For example "Mobile" becomes "<formatted number> (Mobile)" while the name line keeps the
		// name.
		if (!callLogEntry.blocked && !TextUtils.isEmpty(callername) && (callLogEntry.number != null && !callLogEntry.number.getFormatted().equals(callername))) {
			String phoneType = viewHolder.phoneType.getText().toString();
			viewHolder.phoneType.setText(callLogEntry.number.getFormatted() + " (" + phoneType + ")");
		}

		if (callLogEntry.multiRecipientId > 0) {
			// Duplicate recipients are dropped in their original order. For example "a,b,a,c"
			// gives three numbers.
			LinkedHashSet<String> tempSet = new LinkedHashSet<String>(Arrays.asList(TextUtils.split(callLogEntry.recipients,",")));
			String[] splitNumbers = tempSet.toArray(new String[0]);
			// The count passed is the number of other recipients: three distinct numbers give 2,
			// used both to pick the plural form and as an argument.
			callername = context.getResources().getQuantityString(R.plurals.msg_multi_recipient_adapter, splitNumbers.length - 1, callLogEntry.name, splitNumbers.length - 1);
		}

		// Grouped entries get their count appended, so a count of 3 shows as "Name (3)". A count
		// of 1 or less adds nothing.
		viewHolder.contactName.setText(callername + ((callLogEntry.count > 1) ? " (" + callLogEntry.count + ")" : ""));
		// Unread entries are bold, and blocked ones are drawn red on both the name and the type
		// line.
		viewHolder.contactName.setTypeface(null, callLogEntry.isRead() ? android.graphics.Typeface.NORMAL : android.graphics.Typeface.BOLD);
		viewHolder.contactName.setTextColor(context.getResources().getColor((callLogEntry.blocked) ? R.color.newdesign_light_red : R.color.darkgrey_fontcolor));
		viewHolder.phoneType.setTextColor(context.getResources().getColor((callLogEntry.blocked) ? R.color.newdesign_light_red : R.color.darkgrey_fontcolor));
		// Recycled views keep settings from their previous row, so tint, mask and visibilities are
		// reset before the branches below set them again.
		viewHolder.thumbnail.setColorFilter(null);
		viewHolder.blockedMask.setVisibility(View.INVISIBLE);
		viewHolder.phoneType.setVisibility(View.VISIBLE);
		viewHolder.messagePreview.setVisibility(View.GONE);
		// Message entries (SMS or MMS) show a preview and the contact photo; other entries show an
		// icon chosen below.
		if (callLogEntry.contentTypes.contains(Constants.ContentType.SMS) || callLogEntry.contentTypes.contains(Constants.ContentType.MMS)) {
			viewHolder.messagePreview.setVisibility(View.VISIBLE);
			// An SMS preview shows its body; any MMS shows the fixed MMS string. An SMS with an
			// empty body hides the preview here.
			if (!TextUtils.isEmpty(callLogEntry.body) && !callLogEntry.contentTypes.contains(Constants.ContentType.MMS)) {
				viewHolder.messagePreview.setText(callLogEntry.body);
			} else if (callLogEntry.contentTypes.contains(Constants.ContentType.MMS)) {
				viewHolder.messagePreview.setText(R.string.mms_message);				
			} else {
				viewHolder.messagePreview.setVisibility(View.GONE);
			}

			Uri pictureUri = callLogEntry.getPhotoUri();

			// Without contacts permission the placeholder is used even when a photo URI exists.
			if (pictureUri == null || !canReadContacts) {
				viewHolder.thumbnail.setImageResource(R.drawable.contact_image_placeholder);
			} else {
				viewHolder.thumbnail.setImageURI(pictureUri);
			}
			if (!callLogEntry.blocked) {
				viewHolder.blockedMask.setVisibility(View.INVISIBLE);
			} else {
				viewHolder.blockedMask.setVisibility(View.VISIBLE);
			}

			// The type line stays visible for blocked entries, and for others only when the entry
			// asks for it.
			viewHolder.phoneType.setVisibility(!callLogEntry.blocked && !callLogEntry.isPhoneTypeShown() ? View.GONE : View.VISIBLE);
			// This overrides the preview visibility chosen above: the preview shows exactly when
			// the type line is hidden.
			viewHolder.messagePreview.setVisibility(viewHolder.phoneType.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		} else if (callLogEntry.cchId != null && callLogEntry.cchId > 0) {
			viewHolder.thumbnail.setImageResource(R.drawable.ic_cch_calllog_item);
			viewHolder.thumbnail.setColorFilter(context.getResources().getColor(!callLogEntry.blocked ? R.color.newdesign_green : R.color.newdesign_light_red));
		} else {
			// Blocked calls show the logo tinted red; other calls show the icon for their type
			// with the tint cleared.
			viewHolder.thumbnail.setImageResource(callLogEntry.blocked ? R.drawable.logo_white : getCallIcon(callLogEntry.type));
			if (callLogEntry.blocked) {
				viewHolder.thumbnail.setColorFilter(context.getResources().getColor(R.color.newdesign_light_red));
			} else {
				viewHolder.thumbnail.setColorFilter(null);
			}
		}
		
		// These Integer tags and the listener position are what getPositionOf and getCallAt read,
		// so they are refreshed on every bind.
		if (viewHolder.banner != null) {
			viewHolder.banner.setTag(cursorPos);
		}
		viewHolder.panel.setTag(cursorPos);

		viewHolder.longClickListener.position = cursorPos;
	}

	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);

		// Permission is checked after the swap, so rows rebound from the new cursor use the
		// current permission state.
		this.canReadContacts = Permission.READ_CONTACTS.isGranted();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup group) {
		// Inflates whichever layout is in layoutId at that moment, so changing it only affects
		// views created afterwards.
		View view = inflater.inflate(this.layoutId, group, false);
		return view;
	}
}
