/*
 * Grid home screen for legacy mode, where each tile opens another fragment, an activity or the
 * navigation drawer. The set of tiles is fixed once per class load in a static array, and both the
 * adapter and the click handler index that array by position, which keeps the tiles and their
 * actions in step. While resumed, the fragment listens for main-data sync and restore-purchase
 * notifications and redraws the upgrade call-to-action text and the tiles on the main thread.
 * onStart leaves the screen when the legacy mode preference is off.
 */
package com.zentatix.android.everycallcontrol;

import com.zentatix.android.everycallcontrol.ui.fragments.ComplaintFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.ContactsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.DndFragment;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.recentActivity.RecentActivityFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.drawerlayout.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.observer.NotificationManager;
import com.seltavio.cca.ui.CCANavBar;

import java.util.EnumSet;
import java.util.HashSet;

import unnamed.BaseFragment;
import unnamed.BleUtils;

public class LegacyFragment extends BaseFragment implements NotificationManager.EventListener {

    /**
     * Declaration order sets the tile order in the grid; hidden constants are simply skipped.
     */
    enum LegacyMenu {
        BLOCKED_LIST (R.drawable.ic_blacklist_n,     R.string.legacy_blocked_list),
        ALLOWED_LIST (R.drawable.ic_whitelist_n,     R.string.legacy_allowed_list),
        LOOKUP       (R.drawable.ic_lookup_n,        R.string.legacy_lookup),
        MESSAGING    (R.drawable.ic_messages_n,      R.string.messages),
        RECENT_CALLS (R.drawable.ic_recentcalls_n,   R.string.legacy_recent_calls),
        REPORT_CALL  (R.drawable.ic_report_n,        R.string.legacy_report),
        GET_HELP     (R.drawable.ic_help_n,          R.string.legacy_get_help),
        BLOCKED_LOG  (R.drawable.ic_callog_n,        R.string.legacy_blocked_log),
        SETTINGS     (R.drawable.ic_settings_n,      R.string.legacy_settings),
        COMMUNITY    (R.drawable.ic_community_n,     R.string.legacy_community),
        HOME         (R.drawable.ic_home,            R.string.legacy_home),
        DND          (R.drawable.ic_widget_schedule, R.string.legacy_do_not_disturb),
        BACKUPS      (R.drawable.ic_update_n,        R.string.legacy_backups),
        ;

        private int iconRes;
        private int labelRes;

        LegacyMenu(int iconRes, int labelRes) {
            this.iconRes = iconRes;
            this.labelRes = labelRes;
        }

        int getIconRes() {
            return iconRes;
        }

        int getLabelRes() {
            return labelRes;
        }
    }

    /**
     * Built once in the static block below and shared by every instance, the adapter and the click
     * handler.
     */
    private static LegacyMenu visibleMenus[];

    static {
        // Build a set of menus to skip along with the filter
        HashSet<LegacyMenu> hiddenMenus = new HashSet<>();
        // HOME is the only constant that can be hidden, and only when BLE is unsupported. In that
        // case the 13 constants give a 12-element array with HOME left out and DND and BACKUPS
        // moved up one place.
        if (!BleUtils.isBleSupported()) {
            hiddenMenus.add(LegacyMenu.HOME);
        }

        // Set the visible menus
        visibleMenus = new LegacyMenu[LegacyMenu.values().length - hiddenMenus.size()];
        int index = 0;
        for (LegacyMenu menu: LegacyMenu.values()) {
            if (!hiddenMenus.contains(menu)) {
                visibleMenus[index++] = menu;
            }
        }
    }

    private LegacyMenuAdapter adapter;

    @Override
    public void onEvent(final NotificationManager.Event event, Class<?> senderClass, Object data) {
        // The update is posted to the main looper, so the view and adapter are touched on the UI
        // thread whichever thread calls onEvent.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The view can be gone by the time the post runs, and then nothing is updated.
                if (getView() == null) {
                    return;
                }

                TextView ctaView = (TextView) getView().findViewById(R.id.upgrade_cta);
                // Premium text is the default. Trial text replaces it only when trial is enabled,
                // and the premium-enabled branch sets the same default, so the result is trial
                // text or premium text.
                int textRes = R.string.legacy_premium_users_cta;
                if (Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {
                    textRes = R.string.legacy_trial_users_cta;
                } else if (Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean()) {
                    textRes = R.string.legacy_premium_users_cta;
                }
                ctaView.setText(textRes);

                // Redraws the tiles so the community icon follows the current community blacklist
                // preference.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onNavBarButton(CCANavBar.NavBarBtn btn) {
        Bundle args = new Bundle();
        switch (btn) {
            case BTN_LOOKUP:
            {
                // An empty string is passed as the phone number under the lookup key.
                args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
                ((MainActivity) activity).showFragment(this, LookupFragment.class, args);
                break;
            }
            case BTN_BLOCK:
            {
                // The filter is passed as an enum ordinal, together with a flag that asks the
                // contacts screen to open its add dialog.
                args.putInt(ContactsFragment.EXTRA_FILTER, ContactsFragment.FilterOption.FO_BLOCKED.ordinal());
                args.putBoolean(ContactsFragment.EXTRA_OPEN_ADD_DIALOG, true);
                ((MainActivity) activity).showFragment(this, ContactsFragment.class, args);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void setupToolbar() {
        CCANavBar navBar = getNavBar();
        // Shows the lookup and block buttons together with the dialer menu resource.
        navBar.setButtons(EnumSet.of(CCANavBar.NavBarBtn.BTN_LOOKUP, CCANavBar.NavBarBtn.BTN_BLOCK),
                R.menu.dialer_menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.legacy_main, container, false);
        GridView legacyMenu = (GridView) v.findViewById(R.id.legacy_menu);
        legacyMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LegacyMenu item;
                // A position outside the array is ignored instead of crashing the click.
                try {
                    item = visibleMenus[position];
                } catch(Throwable ignore) {
                    return;
                }

                Bundle args;
                switch (item) {
                    case MESSAGING:
                    {
                        ((MainActivity) activity).showFragment(this, MessagesFragment.class, null);
                        break;
                    }
                    case BACKUPS:
                    {
                        ((MainActivity) activity).showFragment(this, MoreBackupFragment.class, null);
                        break;
                    }
                    case DND:
                    {
                        ((MainActivity) activity).showFragment(this, DndFragment.class, null);
                        break;
                    }
                    case HOME:
                    {
                        activity.startActivity(new Intent(activity, CCHDevicesActivity.class));
                        break;
                    }
                    case COMMUNITY:
                    {
                        ((MainActivity) activity).showFragment(this, RecentActivityFragment.class, null);
                        break;
                    }
                    case SETTINGS:
                    {
                        // Opens the left drawer when both views are found from the root view; if
                        // either is null nothing happens. If the lookup or a cast throws, the
                        // settings fragment opens instead.
                        try {
                            DrawerLayout drawerLayout = (DrawerLayout) getView().getRootView().findViewById(R.id.drawer_layout);
                            LinearLayout drawer = (LinearLayout) getView().getRootView().findViewById(R.id.left_drawer);
                            if (drawerLayout != null && drawer != null) {
                                drawerLayout.openDrawer(drawer);
                            }
                        } catch (Throwable ignore) {
                            ((MainActivity) activity).showFragment(this, MoreSettingsFragment.class, null);
                        }
                        break;
                    }
                    case BLOCKED_LOG:
                    {
                        args = new Bundle();
                        // The blocked log is the recent calls screen with its blocked filter;
                        // RECENT_CALLS below uses the same screen with the all filter.
                        args.putInt(RecentcallsFragment.EXTRA_FILTER_OPTION, RecentcallsFragment.FilterOptions.FO_BLOCKED.ordinal());
                        ((MainActivity) activity).showFragment(this, RecentcallsFragment.class, args);
                        break;
                    }
                    case GET_HELP:
                    {
                        ((MainActivity) activity).showFragment(this, HelpFragment.class, null);
                        break;
                    }
                    case REPORT_CALL:
                    {
                        ((MainActivity) activity).showFragment(this, ComplaintFragment.class, null);
                        break;
                    }
                    case RECENT_CALLS:
                    {
                        args = new Bundle();
                        args.putInt(RecentcallsFragment.EXTRA_FILTER_OPTION, RecentcallsFragment.FilterOptions.FO_ALL.ordinal());
                        ((MainActivity) activity).showFragment(this, RecentcallsFragment.class, args);
                        break;
                    }
                    case LOOKUP:
                    {
                        args = new Bundle();
                        args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, "");
                        ((MainActivity) activity).showFragment(this, LookupFragment.class, args);
                        break;
                    }
                    case ALLOWED_LIST:
                    {
                        args = new Bundle();
                        args.putInt(ContactsFragment.EXTRA_FILTER, ContactsFragment.FilterOption.FO_ALLOWED.ordinal());
                        ((MainActivity) activity).showFragment(this, ContactsFragment.class, args);
                        break;
                    }
                    case BLOCKED_LIST:
                    {
                        args = new Bundle();
                        args.putInt(ContactsFragment.EXTRA_FILTER, ContactsFragment.FilterOption.FO_BLOCKED.ordinal());
                        ((MainActivity) activity).showFragment(this, ContactsFragment.class, args);
                        break;
                    }
                }
            }
        });
        // Kept in a field so onEvent can ask it to redraw.
        adapter = new LegacyMenuAdapter();
        legacyMenu.setAdapter(adapter);

        View premiumCta = v.findViewById(R.id.upgrade_cta);
        premiumCta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the call-to-action opens the purchase screen only when trial is enabled;
                // otherwise the tap does nothing.
                Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
                if (Preferences.Option.IS_TRIAL_ENABLED.getBoolean()) {
                    ((MainActivity) activity).showFragment(this, PurchaseFragment.class, null);
                }
            }
        });

        return v;
    }

    @Override
    public void onPause() {
        // Unregisters on pause to match the registration made in onResume.
        NotificationManager.unregister(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs the refresh once directly, so the text and tiles are current on resume even if no
        // new notification arrives.
        onEvent(NotificationManager.Event.SERVER_SYNC_MAIN_DATA_COMPLETE, null, null);
        NotificationManager.register(this, EnumSet.of(NotificationManager.Event.SERVER_SYNC_MAIN_DATA_COMPLETE,
                NotificationManager.Event.RESTORE_PURCHASE_COMPLETE), new Class<?>[0]);
    }

    @Override
    public void onStart() {
        // Leave this screen when legacy mode is off
        if (!Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
            ((MainActivity) activity).enableLegacyMode();
            getFragmentManager().popBackStack();
        }
        super.onStart();
    }

    /**
     * Reads the shared static array, so its count and order always match what the click handler
     * indexes.
     */
    class LegacyMenuAdapter extends BaseAdapter {

        private LegacyMenuAdapter() {}

        @Override
        public int getCount() {
            return visibleMenus.length;
        }

        @Override
        public Object getItem(int position) {
            return visibleMenus[position];
        }

        @Override
        public long getItemId(int position) {
            // Every id is 0; the click handler uses the position, not the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, and new rows are inflated without a parent.
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.legacy_menu_item, null);
            }
            LegacyMenu item = visibleMenus[position];
            int iconRes = item.getIconRes();
            // The community tile shows the full icon when the community blacklist preference is
            // on, and the limited icon when it is off.
            if (item == LegacyMenu.COMMUNITY) {
                Preferences.Option.IS_PREMIUM_SERVICE_ENABLED.getBoolean();
                iconRes = Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean() ? R.drawable.ic_community_n : R.drawable.ic_community_n_limited;
            }
            ((ImageView) convertView.findViewById(R.id.image)).setImageResource(iconRes);
            ((TextView) convertView.findViewById(R.id.title)).setText(item.getLabelRes());
            return convertView;
        }
    }
}
