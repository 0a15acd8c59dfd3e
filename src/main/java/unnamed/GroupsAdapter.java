/*
 * Lists contact group ids with a checkbox each and keeps the chosen set in a preference as a
 * semicolon-separated string. The constructor parses that preference into selectedGroups. Each
 * checkbox click edits the list and writes it straight back. getView relabels a recycled row with
 * the group's member count and name and ticks it when the group is chosen. At least one group
 * always stays chosen.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.configuration.Preferences;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Shows the contact groups, each with a checkbox that adds it to or removes it from the chosen groups
 */
public class GroupsAdapter extends ArrayAdapter<Integer> {

	protected Context context;
	
	private ArrayList<Integer> groups;
	private ArrayList<Integer> selectedGroups = null;
	
	public GroupsAdapter(Context context, int resourceId, ArrayList<Integer> groups) {
		// getView inflates its own row layout, so the resource passed here is not used for rows.
		super(context, R.layout.groups_main, groups);
		
		this.context = context;
		this.groups = groups;
		
		/* The chosen groups are read from the preferences
		 */

		String[] allGroups = Preferences.Option.INTERNAL_CHOSEN_CONTACTS_GROUPS.getString().trim().split(";");
		
		// Empty tokens and the literal "null" are skipped. For example "3;7;" gives [3, 7]. Any
		// other non-numeric token makes parseInt throw.
		ArrayList<Integer> selectedGroups = new ArrayList<Integer>();
		
		for (String group : allGroups) {
			if ( !TextUtils.isEmpty(group) && !"null".equals(group) )
				selectedGroups.add(Integer.parseInt(group));
		}
		
		this.selectedGroups = selectedGroups;
		
	}

	/**
	 * Shows all contact groups of the device.
	 */
	public GroupsAdapter(Context context) {
		this(context, R.layout.dnd_group_item, new ArrayList<Integer>(Arrays.asList(ContactGroups.getGroupIds())));
	}

	/*
	 * Holds the group id and its checkbox
	 */

	public class GroupViewHolder {

		/**
		 * Rewritten on each getView, so the click listener below always acts on the group
		 * currently shown by this recycled row.
		 */
		public long groupId;
		public CheckBox checkBox;

		private GroupViewHolder(View view) {
			this.checkBox = (CheckBox) view.findViewById(R.id.group_cb);
			
			this.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Unchecking removes the group by index, because remove with an int argument
					// would treat the id as a position.
					if ( ! selectedGroups.contains((int) groupId) )
						selectedGroups.add((int) groupId);
					else {
						// The last chosen group cannot be removed: a toast explains this and the
						// checkbox is ticked again. For example [3] stays [3] when 3 is unchecked.
						if ( selectedGroups.size() > 1 )
							selectedGroups.remove( selectedGroups.indexOf( (int) groupId) );
						else {
							Context context = AppContext.getContext();
							Toast.makeText(context, context.getString(R.string.error_empty_group), Toast.LENGTH_SHORT).show();
							GroupViewHolder.this.checkBox.setChecked(true);
						}
					}
					
					// The preference is rewritten after every click, including a refused removal.
					Preferences.Option.INTERNAL_CHOSEN_CONTACTS_GROUPS.set(joinSelectedGroups());
				}
			});
		
			view.setTag(this);
		}

		/**
		 * Joins ids with ";", so [3, 7] becomes "3;7", and an empty list gives "".
		 */
		private String joinSelectedGroups() {
			if (selectedGroups.size() > 0) {
				return TextUtils.join(";", selectedGroups);
			}
			return "";
		}
	}

	@Override
	public View getView( int position, View view, ViewGroup parent ) {

		GroupViewHolder holder = null;

		if (view == null)
			view = LayoutInflater.from(this.context).inflate(R.layout.dnd_group_item, parent, false);

		holder = (GroupViewHolder) view.getTag();
			
		if (holder == null)
			holder = new GroupViewHolder(view);
		
		holder.groupId = groups.get(position);
		
		String groupName = ContactGroups.getGroupName( (int) holder.groupId );
		
		// A missing or empty group name falls back to the "n/a" string.
		if ( groupName == null || groupName.length() <= 0 )
			groupName = this.context.getString(R.string.na);
		
		// The row label puts the member count first, for example "(12) Family".
		String groupString = "(" + ContactGroups.getGroupCount((int) holder.groupId) + ") " + groupName;
				
		holder.checkBox.setText( groupString );
		holder.checkBox.setChecked( selectedGroups.contains( (int)holder.groupId ) );
						
		return view;
	}
	
}
