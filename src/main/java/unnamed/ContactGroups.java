/*
 * Loads the device's contact groups once into a shared instance, mapping each group id to a
 * display name, then counts the contacts in each group and keeps a hash of those counts. Every
 * public accessor goes through getInstance, which builds the instance on first use; reset drops it
 * so the next access reloads everything. The constructor assigns the instance before calling
 * recount, and recount does nothing while no instance exists.
 */
package unnamed;

import android.database.Cursor;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.seltavio.cca.sys.permissions.Permission;

public class ContactGroups {

    /** Id of the 'All contacts w/o groups' entry. */
    public static int allContactsId = -1;
    /**
     * The counter is pre-incremented and duplicate rows are counted too, so with 500 at most 499
     * rows are read.
     */
    public static int maxGroups = 500;

    private SparseArray<String> groupNames = null;
    private SparseIntArray groupCounts = null;
    private String summary = null;
    private int totalCount = 0;
    private static ContactGroups instance;

    private ContactGroups () {
        if (groupNames == null)
            groupNames = new SparseArray<>();
        if (groupCounts == null)
            groupCounts = new SparseIntArray();

        groupCounts.clear();
        groupNames.clear();

        // The all-contacts entry under id -1 is always present, so isEnabled needs more than one
        // id to see at least one real group.
        groupNames.put(allContactsId, AppContext.getResources().getString(AppResources.StringRes.all_contacts_wo_groups));

        // Without permission, recount is never run, so counts stay empty, the summary stays null
        // and hasContacts returns false.
        if (!Permission.GROUP_CONTACTS.isGranted())
            return;

        summary = "";
        // Only groups that are tied to an account (type and name both set) and not marked deleted
        // are read.
        Cursor cursor = AppContext.getContext().getContentResolver().query(ContactsContract.Groups.CONTENT_URI,
                new String[]{ContactsContract.Groups._ID,
                        ContactsContract.Groups.TITLE,
                        ContactsContract.Groups.ACCOUNT_NAME},
                ContactsContract.Groups.ACCOUNT_TYPE + " NOT NULL AND " +
                        ContactsContract.Groups.ACCOUNT_NAME + " NOT NULL " +
                        " AND " + ContactsContract.Groups.DELETED + "=0 ",
                null, null);

        if (cursor == null || !cursor.moveToFirst()) {
        } else {
            int index = 0;
            String logString = "Groups:\n";
            do {
                if (++index >= maxGroups) {
                    LogHelper.logError(new Throwable("Max group count was reached"), logString);
                    break;
                }

                int id = cursor.getInt(cursor.getColumnIndex(ContactsContract.Groups._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.TITLE));

                if (name == null || TextUtils.isEmpty(name)) {
                    name = "Unknown";
                }

                // The first title seen for an id is kept.
                if (null != groupNames.get(id)) {
                    LogHelper.logDebug(this, "Group "+ name + " ("+id+") duplicated. Skipping");
                    continue;
                }

                if (name.startsWith("Favorite_")) {
                    name = "Favorites";
                }

                // "Group:" is six characters, so "System Group: My Contacts" becomes "My
                // Contacts".
                if (name.contains("Group:")) {
                    name = name.substring(name.indexOf("Group:") + 6).trim();
                }

                // The account name is appended in brackets, so the same title under two accounts
                // still reads as two entries.
                String account_name = name + " (" + cursor.getString(cursor.getColumnIndex(ContactsContract.Groups.ACCOUNT_NAME)) + ")";
                groupNames.put(id, account_name);
                logString += id + ":" + account_name + "\n";
            } while (cursor.moveToNext());
        }

        if (cursor != null) cursor.close();

        // This is set before recount because recount reads the instance through getGroupIds;
        // otherwise getInstance would build a new one.
        instance = this;
        recount();
    }

    public static String getGroupName(int groupId) {
        return getInstance().groupNames.get(groupId);
    }

    public static Integer[] getGroupIds() {
        return Hasher.getKeys(getInstance().groupNames);
    }

    public static int getGroupCount(int groupId) {
        // SparseIntArray returns 0 for an id with no stored count.
        return getInstance().groupCounts.get(groupId);
    }

    public static void reset() {
        instance = null;
    }

    public static void recount() {
        if (instance == null)
            return;

        instance.groupCounts.clear();

        String summary = "";
        instance.totalCount = 0;
        ContactLookup lookup = new ContactLookup();
        int count;
        for (int gId : getGroupIds()) {
            if (gId == allContactsId)
                count = lookup.countAllContacts();
            else
                count = lookup.countGroupContacts(gId);

            // For example, counts of 40 for -1 and 12 for 3 give "-1:40,3:12,", which is then
            // hashed.
            summary += gId + ":" + count + ",";
            instance.groupCounts.put(gId, count);
            instance.totalCount+=count;
        }

        instance.summary = Hasher.hash(summary);
    }

    public static boolean hasGroups() {
        return getInstance().groupNames.size() > 0;
    }

    /**
     * Group choices are offered: the contacts can be read and the phone has contact groups.
     */
    public static boolean isEnabled() {
        return Permission.GROUP_CONTACTS.isGranted() && getGroupIds().length > 1;
    }

    public static boolean hasContacts() {
        return getInstance().totalCount > 0;
    }

    public static String getSummary() {
        return getInstance().summary;
    }

    private static ContactGroups getInstance() {
        if (instance == null)
            instance = new ContactGroups();

        return instance;
    }

}
