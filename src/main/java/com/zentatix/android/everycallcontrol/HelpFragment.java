/*
 * Builds the app's help screens. Two static helpers find a help overlay container in the root view
 * of a given view, fill it with pages and hints anchored to tab views, and make it visible. The
 * fragment lists help menu items and sends each tap to a video, a web page, the support screen or
 * the tutorials screen. Taps are matched by comparing the tapped row's tag with each item's
 * localized label. Opening tutorials first checks the connection and the storage permission, and
 * when the permission has to be requested, onPermissionGranted finishes the navigation.
 */
package com.zentatix.android.everycallcontrol;

import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.support.SupportFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.TutorialsFragment;
import com.zentatix.android.everycallcontrol.ui.activities.VideoPlayerActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.seltavio.cca.sys.permissions.Permission;
import com.seltavio.cca.ui.CCANavBar;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.HelpOverlayViewContainer;

import unnamed.AppContext;
import unnamed.BaseFragment;
import unnamed.BrowserUtils;
import unnamed.DialogUtils;
import unnamed.MenuListAdapter;

public class HelpFragment extends BaseFragment {
    /**
     * Resets the container under help code 1 and adds three overlays in this order: a welcome
     * page, a page with hints on the five main tabs, and a drawer intro page. The view passed in
     * must have a root that contains R.id.help_overlay_container, because the result of that
     * lookup is used without a null check.
     */
    static final public void showHelpOverlay(View dialerFragmentV) {
        // look from dialerFragmentV that it's really a fragment view with root group
        ViewGroup fragmentRootVG = (ViewGroup)dialerFragmentV.getRootView();
        if(null == fragmentRootVG) {
            // Used only when getRootView gives null, in which case the search starts from the
            // given view's own fragment container.
            fragmentRootVG = (ViewGroup)dialerFragmentV.findViewById(R.id.fragment_container);
        }

        // find help overlay container and setup help overlay with nessecary anchor views
        HelpOverlayViewContainer hovc = (HelpOverlayViewContainer)fragmentRootVG.findViewById(R.id.help_overlay_container);
        hovc.reset();
        hovc.setHelpCode(1);
        hovc.addOverlay().loadPage("welcome.html");

        HelpOverlayView hov2 = hovc.addOverlay();
        Context context = fragmentRootVG.getContext();
        // Without a context the method returns after the welcome overlay and an empty second
        // overlay have been added but before hints are attached, so setVisibility below is never
        // reached and nothing is shown.
        if(null==context) {
            return;
        }

        // Each hint ties a localized string to one tab view found in the root. The two outer tabs
        // use diagonal directions (north-east and north-west) with 64 as the last argument, and
        // the middle three point north with 16 or 40.
        hov2.addHint(
            fragmentRootVG.findViewById(R.id.recent_activity),
            context.getString(R.string.help_fav_tab),
            fragmentRootVG,
            HelpOverlayView.Direction.NORTH_EAST,
            0,
            64
        );
        hov2.addHint(
            fragmentRootVG.findViewById(R.id.rCalls),
            context.getString(R.string.help_recent_calls_tab),
            fragmentRootVG,
            HelpOverlayView.Direction.NORTH,
            0,
            16
        );
        hov2.addHint(fragmentRootVG.findViewById(R.id.messages),
                context.getString(R.string.help_messages_tab),
                fragmentRootVG,
                HelpOverlayView.Direction.NORTH,
                0,
                40
        );
        hov2.addHint(
                fragmentRootVG.findViewById(R.id.dialer),
                context.getString(R.string.help_dialer_tab),
                fragmentRootVG,
                HelpOverlayView.Direction.NORTH,
                0,
                16
        );
        hov2.addHint(
                fragmentRootVG.findViewById(R.id.contacts),
                context.getString(R.string.help_contacts_tab),
                fragmentRootVG,
                HelpOverlayView.Direction.NORTH_WEST,
                0,
                64
        );

        // The tab page is loaded only after all five hints have been added to this overlay.
        hov2.loadPage("intro_main_tabs.html");


        // setup drawer help overlay and design
        HelpOverlayView hov1 = hovc.addOverlay();
        hov1.loadPage("intro_drawer.html");
        // The drawer overlay's public first and last item fields are filled from its own getters
        // right after its page is loaded.
        hov1.firstItem = hov1.getFirstItem();
        hov1.lastItem = hov1.getLastItem();

        // show overlay hiding shadow
        hovc.setVisibility(View.VISIBLE);
    }

    /**
     * Same root and container lookup as showHelpOverlay, but under help code 2 with one page and
     * no hints. No context is needed because no string resources are read.
     */
    static final public void showWhatsNewOverlay(View dialerFragmentV) {

        // look from fragmentV that it's really a fragment view with root group
        ViewGroup fragmentRootVG = (ViewGroup)dialerFragmentV.getRootView();
        if(null == fragmentRootVG) {
            fragmentRootVG = (ViewGroup)dialerFragmentV.findViewById(R.id.fragment_container);
        }

        // find help overlay container and setup help overlay with nessecary anchor views
        HelpOverlayViewContainer hovc = (HelpOverlayViewContainer)fragmentRootVG.findViewById(R.id.help_overlay_container);
        hovc.reset();
        hovc.setHelpCode(2);
        hovc.addOverlay().loadPage("whatsnew.html");

        // show overlay hiding shadow
        hovc.setVisibility(View.VISIBLE);
    }

    /**
    * Help menu items, labelled from string resources
    *
    */
    public enum Item {
        /**
         * Declaration order is the order of the help list, since labels() walks values().
         */
        HELP_GETHELP(R.string.more_help_gethelp),
        HELP_TUTORIAL(R.string.more_help_tutorial),
        HELP_FIRST_START(R.string.more_help_first_start),
        HELP_SUPPORT(R.string.more_help_support);

        private int labelRes;

        Item(int labelres) {
            this.labelRes = labelres;
        }

        /**
         * Returns one localized label per constant in declaration order, so the four items give a
         * four-element array. The strings are read again on every call.
         */
        static public String[] labels() {
            Item[] values = Item.values();
            String[] names = new String[values.length];
            int i = 0;
            for(Item value : values) {
                names[i++] = value.toString();
            }
            return names;
        }

        @Override
        public String toString() {
            // Returns the localized label instead of the constant name. onListItemClick compares
            // tags against these strings and the first match wins, so the four labels must stay
            // distinct.
            return AppContext.getContext().getString(labelRes);
        }
    }

    /**
    * Inflates the help menu list.
    */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        // inflate fragment layout, this layout includes list control
        View v = inflater.inflate(R.layout.moreoptions_main, parent, false);

        // configure list
        ListView lstView = (ListView)v.findViewById(android.R.id.list);
        // The adapter receives the same label strings that onListItemClick later compares against
        // each row's tag.
        lstView.setAdapter(new MenuListAdapter(activity, Item.labels(), R.color.darkgrey_fontcolor));

        return v;
    }

    /**
    * Handles a tap on a help menu item
    */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // If the tag matches none of the four labels, no branch runs and the tap is ignored.
        String tag = v.getTag().toString();

        // help getting
        if(tag.equals(Item.HELP_FIRST_START.toString())) {
            // Fixed video identifier handed to the player activity.
            String videoID = "-hMBROX9S1Y";
            VideoPlayerActivity.launch(activity, videoID);
        }
        else if(tag.equals(Item.HELP_GETHELP.toString())) {
            // Opens the support page in a browser rather than inside the app.
            BrowserUtils.openUrl(activity, "https://www.helpdesk.example/support/android");
        }
        else if(tag.equals(Item.HELP_SUPPORT.toString())) {
            ((MainActivity)activity).showFragment(this, SupportFragment.class, null);
        }
        else if(tag.equals(Item.HELP_TUTORIAL.toString())) {
            // Returns without navigating when the connection check fails.
            if(false==DialogUtils.checkConnection(activity, null))
                return;

            Permission permission = Permission.GROUP_STORAGE;
            // If storage permission is missing, it is requested and the method returns. Navigation
            // then resumes in onPermissionGranted.
            if(!permission.isGranted()) {
                permission.request(this);
                return;
            }
            ((MainActivity)activity).showFragment(this, TutorialsFragment.class, null);
        }
    }

    @Override
    public void setupToolbar() {
        CCANavBar nb = getNavBar();
        // Sets only the title; no nav bar buttons are configured for this screen.
        nb.setTitle(R.string.more_help_title).apply();
    }

    @Override
    public boolean onPermissionGranted(Permission permission) {
        // Only the storage group opens tutorials. Other permissions go straight to the superclass,
        // and its result is returned in every case.
        if(permission==Permission.GROUP_STORAGE) {
            ((MainActivity)activity).showFragment(this, TutorialsFragment.class, null);
        }
        return super.onPermissionGranted(permission);
    }

}
