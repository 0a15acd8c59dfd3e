/*
 * Lists the apps that can take shared data and routes a tap according to the tapped app's state.
 * An app that is not installed opens the install screen and is marked as prompted. A configured or
 * enabled app opens ThirdPartySettingsFragment for its package. Any other app opens the setup
 * screen and is marked configured. onResume clears a fixed-id system notification and redraws the
 * list, so states changed on those screens show on return.
 */
package com.zentatix.android.everycallcontrol.ui.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import unnamed.BaseFragment;

import unnamed.DatashareAdapter;
import unnamed.MessageAppInfo;
import unnamed.Navigator;

public class DatashareAccessFragment extends BaseFragment implements View.OnClickListener {

    public DatashareAdapter adapter;

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar().showTitleWithBack(getString(R.string.datashare_access_list), this::onBackClicked);
    }

    @Override
    public void onClick(View view) {
        // -1 means the tapped view is not a row of the list, and the tap is ignored.
        int pos = getListView().getPositionForView(view);
        if (pos == -1) {
            return;
        }

        // The adapter's items must be MessageAppInfo, or this cast throws.
        MessageAppInfo app = (MessageAppInfo) adapter.getItem(pos);
        String packageName = app.getPackageName();

        if (!app.isInstalled()) {
            Bundle args = new Bundle();
            // The install and setup screens receive the package name under the key "Value".
            args.putString("Value", packageName);
            Navigator.navigate(this, Navigator.Screen.THIRD_PARTY_APPS_INSTALL, args);
            app.markInstallPrompted();
        } else if (app.isConfigured() || app.isEnabled()) {
            Bundle args = new Bundle();
            args.putString(ThirdPartySettingsFragment.DATA_SHARE_PACKAGE_EXTRA, packageName);
            ((MainActivity) activity).showFragment(activity, ThirdPartySettingsFragment.class, args);
        } else {
            Bundle args = new Bundle();
            args.putString("Value", packageName);
            Navigator.navigate(this, Navigator.Screen.THIRD_PARTY_APPS_SETUP, args);
            // Marked configured once setup is opened, so the next tap on this app goes to its
            // settings screen.
            app.setConfigured(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.datashare_access, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (null != nm) {
            // Clears the system notification posted under this id.
            nm.cancel(102324);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context ctx = getContext();
        if (ctx == null) {
            return;
        }
        // The adapter needs a context. If none is attached yet, the list is left without an
        // adapter.
        adapter = new DatashareAdapter(ctx, this);
        setListAdapter(adapter);
    }
}
