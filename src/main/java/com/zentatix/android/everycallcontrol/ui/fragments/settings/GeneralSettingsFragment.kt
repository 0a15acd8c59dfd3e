/*
 * Drives the general settings screen: a list of setting categories from the view model, a call
 * control switch, default dialer and third-party app rows, and a battery optimisation banner.
 * onViewCreated looks up the views and attaches listeners, the view model's settingsItems feeds
 * setupAdapter, and onResume refreshes whatever can change while the user is in system screens.
 * List clicks are routed by an integer type to sub-screens through MainActivity.showFragment, so
 * the host activity must be a MainActivity. State is shared mainly through Preferences options and
 * AppContext.isDefaultDialer.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import carbon.widget.Button
import com.zentatix.android.everycallcontrol.R
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment
import com.zentatix.android.everycallcontrol.ui.fragments.DatashareAccessFragment
import com.zentatix.android.everycallcontrol.MessagesFragment
import com.zentatix.android.everycallcontrol.ui.fragments.settings.appearance.AppearanceFragment
import com.zentatix.android.everycallcontrol.ui.fragments.settings.callblocking.CallBlockingFragment
import com.zentatix.android.everycallcontrol.ui.fragments.settings.callblockingmodes.CallBlockingModesFragment
import com.zentatix.android.everycallcontrol.ui.fragments.settings.callerid.CallerIdFragment
import com.zentatix.android.everycallcontrol.ui.fragments.settings.notifications.NotificationsFragment
import android.content.DialogInterface
import unnamed.AppContext
import com.seltavio.cca.core.configuration.Preferences
import unnamed.DialogUtils
import unnamed.GeneralSettingsViewModel
import unnamed.LogHelper
import com.seltavio.cca.core.stat.Analytics
import unnamed.SettingsAdapter
import com.seltavio.cca.sys.permissions.Permission

class GeneralSettingsFragment : BaseFragment<GeneralSettingsViewModel>() {

    /**
     * Set in onViewCreated, and onResume dereferences it with !!, so this relies on the view being
     * created before the fragment resumes.
     */
    private var callControlSwitch: Switch? = null
    /**
     * These fields are looked up in onViewCreated and stay null until then; with no PowerManager,
     * onResume leaves the banner's visibility unchanged.
     */
    private var powerManager: PowerManager? = null
    private var batteryLayout: ConstraintLayout? = null
    private var recyclerView: RecyclerView? = null

    override fun initViews() {
        layoutResId = R.layout.general_settings_fragment
        viewModelClass = GeneralSettingsViewModel::class.java
    }

    override fun onViewModelReady() {
        // Each list the view model emits while this fragment's lifecycle is active rebuilds the
        // adapter.
        viewModel?.settingsItems?.observe(this) {
            setupAdapter(it)
        }
    }

    /**
     * Get the title of the screen.
     *
     * @return Title of the screen.
     */
    fun getScreenTitle(): String {
        return resources.getString(R.string.gen_set)
    }

    override fun setupToolbar() {
        super.setupToolbar()
        // Only in legacy mode does the screen draw its own title with a back arrow; otherwise just
        // the base toolbar setup runs.
        if (Preferences.Option.GENERAL_USE_LEGACY_MODE.getBoolean()) {
            //Setup toolbar
            navBar.showTitleWithBack(getScreenTitle()) { view: View -> onBackClicked(view) }
        }
    }

    private fun setupAdapter(list: List<*>) {
        // A fresh adapter is created for every list, and its click callback gets the row's type
        // cast to Int?; null or any value outside 0 to 5 does nothing.
        recyclerView?.adapter = SettingsAdapter(list) { view: Any?, type: Any? ->
            val settingType = type as Int?

            when (settingType) {
                // Types 0, 1, 2, 4 and 5 each open a fixed sub-screen, and only type 3 has extra
                // logic.
                0 -> {
                    (activity as MainActivity).showFragment(this, CallBlockingFragment::class.java, null, true, true)
                }
                1 -> {
                    (activity as MainActivity).showFragment(this, CallBlockingModesFragment::class.java, null, true, true)
                }
                2 -> {
                    (activity as MainActivity).showFragment(this, CallerIdFragment::class.java, null, true, true)
                }
                3 -> {
                    // Opens the external app if it is installed. Otherwise it falls back to the
                    // in-app MessagesFragment.
                    val pack = "call.control.block.messaging"
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launchable activity, which selects the in-app fallback.
                    val launchIntent = activity.packageManager.getLaunchIntentForPackage(pack)
                    if (launchIntent != null) {
                        // The flag starts the other app as a new task instead of inside this
                        // activity's task.
                        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        activity.startActivity(launchIntent)
                    } else {
                        val args = Bundle()
                        args.putBoolean(MessagesFragment.TYPE_EXTRA, true)
                        (activity as MainActivity).showFragment(this, MessagesFragment::class.java, args, true, true)
                        LogHelper.logDebug(this, "App with package $pack is not installed.")
                    }
                }
                4 -> {
                    (activity as MainActivity).showFragment(this, NotificationsFragment::class.java, null, true, true)
                }
                5 -> {
                    (activity as MainActivity).showFragment(this, AppearanceFragment::class.java, null, true, true)
                }
            }
        }

        recyclerView?.adapter?.notifyDataSetChanged()
    }

    /**
     * Inform controller to binds third party apps setting row.
     *
     * @param view Root view.
     */
    private fun bindThirdPartyAppsRow(view: View) {
        // Passing false for hideDivider leaves the row's divider as the layout sets it, and the
        // returned container gets the click listener.
        val thirdPartyAppsTitle: String = resources.getString(R.string.third_party_apps)
        val thirdPartyAppsMessage: String = resources.getString(R.string.app_access)

        //Bind third party apps
        bindSettingRow(view, R.id.generalSettingsThirdPartyApp, thirdPartyAppsTitle, thirdPartyAppsMessage, false) //No divider

                .setOnClickListener { this.onThirdPartyAppsClicked(it) }
    }

    /**
     * Turns a shared row layout into a plain navigation row: icon and switch hidden, right arrow
     * shown, title and message filled in. The divider is hidden only when hideDivider is true. It
     * returns the container so that callers can attach a listener or change visibility.
     */
    private fun bindSettingRow(view: View, containerId: Int, title: String, message: String, hideDivider: Boolean):View {
        val container = view.findViewById<View>(containerId)

        if (hideDivider)
            container.findViewById<View>(R.id.imgDivider).visibility = View.GONE

        container.findViewById<View>(R.id.imgIco).visibility = View.GONE
        container.findViewById<View>(R.id.imgRight).visibility = View.VISIBLE
        container.findViewById<View>(R.id.switch1).visibility = View.GONE
            val txtTitle = container.findViewById<TextView>(R.id.txtTitle)
            val txtMsg = container.findViewById<TextView>(R.id.txtMsg)

            txtTitle.text = title
            txtMsg.text = message
        return container
    }

    /**
     * Inform controller to binds the default dialer row.
     *
     * @param view Root view.
     */
    fun bindDefaultDialerRow(view: View) {
        val defDialerTitle = resources.getString(R.string.def_phone_app)
        val defaultDialer: String
        // The message is yes or no from the current default dialer state. Because onResume calls
        // this, the row updates when the user comes back after changing the default phone app.
        if (AppContext.isDefaultDialer())
            defaultDialer = resources.getString(R.string.yes)
        else
            defaultDialer = resources.getString(R.string.no)

        //Bind default dialer
        val defaultDialerContainer = bindSettingRow(view, R.id.generalSettingsDefaultDialer, defDialerTitle, defaultDialer, true)
        defaultDialerContainer.visibility = View.VISIBLE
        defaultDialerContainer.setOnClickListener { view: View -> onDefaultDialerClicked(view) }
    }

    override fun onResume() {
        super.onResume()

        //Setup default dialer row
        view?.let { bindDefaultDialerRow(it) }

        //Setup battery optimization row
        if (!Preferences.Option.INTERNAL_DO_NOT_SHOW_BATTERY_OPTIMIZATION_DIALOG.getBoolean() && !AppContext.isDefaultDialer()) {
            // The banner shows only when it was not dismissed, the app is not the default dialer
            // and the system still applies battery optimisation to this package. Example: not
            // dismissed, not default dialer and isIgnoringBatteryOptimizations false gives
            // VISIBLE; true gives GONE.
            powerManager?.let {
                if (!it.isIgnoringBatteryOptimizations(context?.getPackageName())) {
                    batteryLayout?.visibility = View.VISIBLE
                } else {
                    batteryLayout?.visibility = View.GONE
                }
            }
        } else {
            batteryLayout?.visibility = View.GONE
        }

        //Tell the phone group has been revoked
        if (!Permission.GROUP_PHONE.isGranted && callControlSwitch!!.isChecked) {
            // When the phone permission group was revoked while the switch is on, the critical
            // group is revoked too and call control is turned off. Unchecking the switch also
            // fires onCallControlToggled, which writes the same false value.
            Permission.GROUP_CRITICAL.revoke(this)
            callControlSwitch!!.isChecked = false
            Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.set(false)
        }

        if (!AppContext.isDefaultDialer()) {
            DialogUtils.setDialogVisible(false)
        }
    }

    override fun onStop() {
        // The view model is notified before the base class handles the stop.
        viewModel?.onStopped()
        super.onStop()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        powerManager = context?.getSystemService(Context.POWER_SERVICE) as PowerManager
        batteryLayout = view.findViewById(R.id.settings_battery_layout)
        val disableBatteryTxt = view.findViewById<TextView>(R.id.settings_battery_disable)
        // Tapping the disable text opens the system prompt that exempts this package from battery
        // optimisation.
        disableBatteryTxt.setOnClickListener { v -> requestIgnoreBatteryOptimizations(v) }

        view.findViewById<Button>(R.id.settings_battery_do_not_show).setOnClickListener { v -> onDoNotShowClicked(v) }

        //Setup recyclerview
        recyclerView = view.findViewById(R.id.rvGeneralSettings)
        recyclerView?.requestFocus()

        //Allow/disallow call control
        this.callControlSwitch = view.findViewById(R.id.swEnableCallcontroll)
        // The switch starts from the stored preference. The listener is attached afterwards, so
        // this first assignment does not write the preference back.
        this.callControlSwitch?.isChecked = Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean()
        this.callControlSwitch?.setOnCheckedChangeListener { switch, enabled -> onCallControlToggled(switch, enabled) }

        //Setup third party apps
        bindThirdPartyAppsRow(view)
    }

    /**
     * Inform controller to request battery optimization permission.
     *
     * @param v Root view.
     */
    private fun requestIgnoreBatteryOptimizations(v: View) {
        // Does nothing while the fragment has no context; the data URI has the form
        // package:<packageName> and names the app the system prompt is about.
        context?.let {
            val intent = Intent()
            intent.action = Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
            intent.data = Uri.parse("package:" + it.packageName)
            startActivity(intent)
        }
    }

    /**
     * Inform controller that the user clicked the "do not show" dialog for battery optimization permissions.
     *
     * @param v Root view.
     */
    private fun onDoNotShowClicked(v: View) {
        // Confirming stores the dismissal, which keeps the banner hidden on later onResume calls,
        // and hides it right away; the negative button only cancels the dialog.
        DialogUtils.showConfirmDialog(context,
                R.string.settings_battery_cancel_confirmation,
                DialogInterface.OnClickListener { dialog, which ->
                    Preferences.Option.INTERNAL_DO_NOT_SHOW_BATTERY_OPTIMIZATION_DIALOG.set(true)
                    batteryLayout?.visibility = View.GONE
                },
                DialogInterface.OnClickListener { dialog, which ->
                    if (dialog != null) dialog.cancel()
                })
    }

    /**
     * User toggled the call control switch.
     *
     * @param compoundButton Switch.
     * @param isChecked      Whether the switch has been set to on/off.
     */
    private fun onCallControlToggled(compoundButton: CompoundButton, isChecked: Boolean) {
        //Notify setting
        Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.set(isChecked)
    }

    /**
     * Inform controller to open third party apps settings.
     *
     * @param view Root view.
     */
    private fun onThirdPartyAppsClicked(view: View) {
        // The analytics event is logged before the data share access screen is opened.
        Analytics.logEvent(this, Analytics.Event.THIRD_PARTY_APPS_MESSAGE_NAV)

        (activity as MainActivity).showFragment(activity, DatashareAccessFragment::class.java, null, true, true)
    }

    /**
     * Inform controller the setting default dialer was clicked.
     *
     * @param view Control view.
     */
    private fun onDefaultDialerClicked(view: View) {
        // If the app already is the default dialer, nothing happens.
        if (!AppContext.isDefaultDialer()) {
            DialogUtils.showDefaultDialerDialog(activity, null)
        }
    }

    private fun onBackClicked(view: View) {
        // The toolbar back arrow acts like the system back button by handing the press to the
        // activity.
        activity.onBackPressed()
    }

    companion object
}
