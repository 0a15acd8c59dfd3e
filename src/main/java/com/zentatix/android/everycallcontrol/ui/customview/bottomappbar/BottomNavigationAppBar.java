/*
 * A bottom navigation bar that inflates its own layout and joins a TabLayout of custom tab views,
 * a BottomAppBar and a floating action button, and slides a separate bottom panel in and out. Each
 * tab i is built from BottomTab.values()[i], and the selected tab is stored as a shared active
 * flag on those enum constants. A tab selection recolours labels, collapses the panel,
 * reconfigures the FAB and forwards the chosen BottomTab to an OnTabClickListener. On the first
 * tab the FAB opens DialerActivity; on other tabs it toggles the bottom panel, whose open/closed
 * state lives in expanded. setBottomDialog must be called before the panel can be toggled.
 */
package com.zentatix.android.everycallcontrol.ui.customview.bottomappbar;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.dialer.DialerActivity;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BottomTab;
import unnamed.DialogUtils;
import unnamed.GestureTouchListener;
import unnamed.OnTabClickListener;
import androidx.core.content.res.ResourcesCompat;
import com.seltavio.cca.core.configuration.Constants;
import androidx.core.content.ContextCompat;

public class BottomNavigationAppBar extends CoordinatorLayout {

    /**
     * True while the bottom panel is slid up; toggleMenu flips it and collapse clears it.
     */
    public boolean expanded;
    public FloatingActionButton fab;
    public TabLayout tabLayout;
    public BottomAppBar bottomAppBar;
    /**
     * Stays null until setBottomDialog is called, so toggleMenu and an expanded collapse need that
     * call first.
     */
    public ConstraintLayout bottomDialog;

    public BottomNavigationAppBar(Context context) {
        super(context);
        // Inflating with this as root attaches the layout as children, so bindViews can find the
        // FAB, bar and tabs by id right after.
        inflate(context, R.layout.bottom_app_bar, this);
        bindViews(context);
    }

    public BottomNavigationAppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.bottom_app_bar, this);
        bindViews(context);
    }

    public BottomNavigationAppBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.bottom_app_bar, this);
        bindViews(context);
    }

    private void bindViews(Context context) {
        fab = findViewById(R.id.fab);
        bottomAppBar = findViewById(R.id.bottom_app_bar);
        tabLayout = findViewById(R.id.tabLayout);
        // Labels use 12 (TextView.setTextSize treats it as sp), and updateFab then matches the FAB
        // to whichever tab starts selected.
        setupTabs(tabLayout, 12, context);
        updateFab();
    }

    /**
     * Returns the first BottomTab whose active flag is set, or RECENTS_ITEM when none is, for
     * example before selectTab has run.
     */
    public BottomTab getActiveTab() {
        for (BottomTab tabs : BottomTab.values())
            if (tabs.active)
                return tabs;

        return BottomTab.RECENTS_ITEM;
    }

    /**
     * Tab i gets the label and icon of BottomTab.values()[i], so the enum needs at least as many
     * constants as the TabLayout has tabs, in the same order.
     */
    public final void setupTabs(TabLayout tabLayout, float textSize, Context context) {
        for (int i = 0; i < tabLayout.getTabCount(); i++) {
            View tabView = LayoutInflater.from(context).inflate(R.layout.tab_item, null);
            TextView mTextView = tabView.findViewById(R.id.txtItem);
            mTextView.setTypeface(ResourcesCompat.getFont(context, R.font.google_sans_regular));
            mTextView.setTextSize(textSize);
            // A value of -1 means no resource, leaving the label or icon as the tab_item layout
            // defines it.
            if (BottomTab.values()[i].name != -1)
                mTextView.setText(BottomTab.values()[i].name);
            ImageView mImageIco = tabView.findViewById(R.id.imgIco);
            if (BottomTab.values()[i].ico != -1) {
                mImageIco.setImageResource(BottomTab.values()[i].ico);
                // Icon selection state follows the enum's active flag, so the selected tab's icon
                // drawable can differ.
                mImageIco.setSelected(BottomTab.values()[i].active);
            }
            tabLayout.getTabAt(i).setCustomView(tabView);
        }

        //disable the legacy tab
        LinearLayout tabStrip = ((LinearLayout) tabLayout.getChildAt(0));
        tabStrip.getChildAt(BottomTab.LEGACY_ITEM.ordinal()).setOnTouchListener((v, event) -> true);
    }

    /**
     * Does nothing when already collapsed, so it can be called on every tab change.
     */
    public void collapse() {
        if (expanded) {
            expanded = false;
            fab.setSelected(false);
            // -1 is opaque white as an ARGB int.
            fab.setColorFilter(-1);
            fab.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
            rotateView(fab, false);
            animateBottomDialog();
        }
    }

    public void hide() {
        setVisibility(View.GONE);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public boolean isVisible() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * The unused View parameter lets this serve as an OnClickListener method reference in
     * updateFab.
     */
    public final void openDialer(View view) {
        fab.getContext().startActivity(new Intent(fab.getContext(), DialerActivity.class));
    }

    /**
     * Flips expanded and restyles the FAB to match: white background with primary-colour icon when
     * open, primary background with white icon when closed.
     */
    public final void toggleMenu(View view) {
        expanded = !expanded;
        fab.setSelected(expanded);
        fab.setColorFilter(expanded ? ContextCompat.getColor(fab.getContext(), R.color.colorPrimary) : -1);
        fab.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(expanded ? R.color.colorWhite : R.color.colorPrimary)));
        rotateView(view, expanded);
        animateBottomDialog();
    }

    public final void animateBottomDialog() {
        // The listener's end callback only calls super, so nothing happens when the slide
        // finishes.
        bottomDialog.animate().setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        }).translationY(DialogUtils.dpToPx(expanded ? 5 : 580));
        // A 20 px cradle margin while open, none while closed.
        bottomAppBar.setFabCradleMargin(expanded ? 20 : 00);
        bottomDialog.requestFocus();
        bottomDialog.requestFocusFromTouch();
    }

    /**
     * The boolean picks the end angle: 135 degrees when true, back to 0 when false, over 200 ms.
     */
    public final void rotateView(View view, boolean angle) {
        view.animate().setDuration(200).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
            }
        }).rotation(angle ? 135 : 0);
    }

    /**
     * Marks only the given tab active in the shared enum state, selects it and colours its label
     * primary.
     */
    public BottomTab selectTab(BottomTab tab) {
        for (BottomTab e : BottomTab.values()) {
            // Clears every other constant's flag, so getActiveTab sees one active tab.
            e.active = e == tab;
        }
        tabLayout.getTabAt(tab.ordinal()).select();
        TextView txtItem = tabLayout.getTabAt(tab.ordinal()).getCustomView().findViewById(R.id.txtItem);
        txtItem.setTextColor(ContextCompat.getColor(txtItem.getContext(), R.color.colorPrimary));
        return tab;
    }

    public void setBages() {
        // Reads the first tab's icon as a TabIcon, so tab_item's imgIco must be that class, and
        // shows a badge when call content is unread.
        TabIcon tabItemIco = tabLayout.getTabAt(0).getCustomView().findViewById(R.id.imgIco);
        tabItemIco.setBadge(Preferences.hasUnread(Constants.ContentType.CALL));
    }

    @SuppressLint("ClickableViewAccessibility")
    public void setBottomDialog(ConstraintLayout d) {
        bottomDialog = d;
        // Any gesture that GestureTouchListener reports on the panel collapses it.
        d.setOnTouchListener(new GestureTouchListener(d.getContext()) {
            @Override
            public void onGesture() {
                BottomNavigationAppBar.this.collapse();
            }

        });
    }

    /**
     * Each selection colours the new label, collapses the panel, resets the FAB for the new
     * position and reports the matching BottomTab.
     */
    public void setTabClickListeners(OnTabClickListener listener) {
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                TextView txtItem = tab.getCustomView().findViewById(R.id.txtItem);
                txtItem.setTextColor(ContextCompat.getColor(txtItem.getContext(), R.color.colorPrimary));

                //collapse expanded menu
                BottomNavigationAppBar.this.collapse();
                refreshFab(BottomNavigationAppBar.this);
                // Position 2 has no case, so selecting it calls no listener method.
                switch (tab.getPosition()) {
                    case 0:
                        listener.onTabClick(BottomTab.RECENTS_ITEM);
                        break;

                    case 1:
                        listener.onTabClick(BottomTab.ACTIVITY_ITEM);
                        break;

                    case 3:
                        listener.onTabClick(BottomTab.CALL_FILTER_ITEM);
                        break;

                    case 4:
                        listener.onTabClick(BottomTab.SETTINGS_ITEM);
                        break;
                }

            }


            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View customView = tab.getCustomView();
                // Guards against a tab without a custom view before looking up its label.
                if (customView != null) {
                    TextView txtItem = customView.findViewById(R.id.txtItem);
                    txtItem.setTextColor(ContextCompat.getColor(txtItem.getContext(), R.color.colorDefaultBlack));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    /**
     * Static form of updateFab, used from the anonymous tab listener.
     */
    public static void refreshFab(BottomNavigationAppBar appBar) {
        appBar.updateFab();
    }

    /**
     * Called from bindViews and after each tab selection, so the FAB always matches the current
     * tab.
     */
    public final void updateFab() {
        fab.setColorFilter(-1);
        // Position 0 turns the FAB green with a dialpad icon that opens the dialer; any other
        // position shows a plus icon that toggles the bottom panel.
        if (tabLayout.getSelectedTabPosition() == 0) {
            fab.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.dialer_green)));
            fab.setImageResource(R.drawable.ic_dialpad_bottom);
            fab.setOnClickListener(this::openDialer);
        } else {
            fab.setImageResource(R.drawable.ic_plus24);
            fab.setSupportBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.fab_background_color)));
            fab.setOnClickListener(this::toggleMenu);
        }
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }
}
