package com.seltavio.cca.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.zentatix.android.everycallcontrol.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import unnamed.AppContext;
import unnamed.BlacklistEntry;
import unnamed.BlacklistEntry2;

/**
 * After a blocked or missed call the service shows what the settings ask for; the widget's buttons
 * open the main screen at their page.
 */
@RunWith(RobolectricTestRunner.class)
public class CCAServiceTest {

    private Application app;
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Preferences.reset();
        AppContext.CallControl.reset();
        notifications = app.getSystemService(NotificationManager.class);
        ShadowSettings.setCanDrawOverlays(true);
    }

    private void start(String category, int page) {
        Intent intent = new Intent(app, CCAService.class).addCategory(category);
        intent.putExtra(CCAService.EXTRA_NUMBER, "+14155550123");
        intent.putExtra(CCAService.EXTRA_WIDGET_PAGE, page);
        Robolectric.buildService(CCAService.class, intent).create().startCommand(0, 1);
    }

    private Intent nextScreen() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void blockedCallNotifiesAndShowsCardAsSettingsSay() {
        start(CCAService.CATEGORY_BLOCKED, -1);
        assertNotNull(shadowOf(notifications).getNotification(AppContext.CallControl.NOTIFICATION_BLOCKED_ID));
        Intent card = nextScreen();
        assertEquals("com.zentatix.android.everycallcontrol.ui.activities.missedcall.MissedCallActivity", card.getComponent().getClassName());
        assertNotNull(card.getCategories());
        assertEquals(true, card.hasCategory(CCAService.CATEGORY_BLOCKED));

        AppContext.CallControl.reset();
        Preferences.Option.GENERAL_NOTIFY_BLOCKED.set(false);
        Preferences.Option.GENERAL_SHOW_MISSED_CALL_OVERLAY_NOTIFICATIONS.set(false);
        start(CCAService.CATEGORY_BLOCKED, -1);
        assertNull(shadowOf(notifications).getNotification(AppContext.CallControl.NOTIFICATION_BLOCKED_ID));
        assertNull(nextScreen());
    }

    @Test
    public void missedCardNeedsOverlayPermission() {
        ShadowSettings.setCanDrawOverlays(false);
        start(CCAService.CATEGORY_MISSED, -1);
        assertNotNull(shadowOf(notifications).getNotification(AppContext.CallControl.NOTIFICATION_MISSED_ID));
        assertNull(nextScreen());
    }

    @Test
    public void widgetButtonOpensMainAtItsPage() {
        start(CCAService.WIDGET_CATEGORY, 5);
        assertEquals(5, Preferences.Option.INTERNAL_WIDGET_ACTION.getInt());
        assertEquals("com.zentatix.android.everycallcontrol.ui.activities.MainActivity", nextScreen().getComponent().getClassName());
    }

    @Test
    public void ringingCallShowsTheCallerIdWhoseBlockButtonAddsARule() {
        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(true);
        start(CCAService.CATEGORY_START, -1);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);

        List<View> windows = windows();
        View overlay = windows.get(windows.size() - 1);
        TelephoneNumber caller = AppContext.numberParser.parse("+14155550123");
        assertEquals(caller.getFormatted(), ((TextView) overlay.findViewById(R.id.caller_number)).getText().toString());
        overlay.findViewById(R.id.block_btn).performClick();
        assertEquals(Constants.PermissionType.BLACK_LIST, new BlacklistEntry2().loadByNumber(caller).listType);

        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        assertFalse(windows().contains(overlay));
    }

    @Test
    public void aCallerOnTheCommunityListThatIsLetThroughIsShownAsReported() {
        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(true);
        BlacklistEntry listed = new BlacklistEntry();
        listed.setNumber(AppContext.numberParser.parse("+14155550123"));
        assertTrue(listed.save());
        start(CCAService.CATEGORY_START, -1);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);

        List<View> windows = windows();
        View overlay = windows.get(windows.size() - 1);
        assertEquals("Reported as spam", ((TextView) overlay.findViewById(R.id.block_text)).getText().toString());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }

    @Test
    public void serviceRestartedByTheSystemKeepsFollowingThePhoneState() {
        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(true);
        CCAService service = Robolectric.buildService(CCAService.class).create().get();
        service.onStartCommand(null, 0, 1);
        assertFalse(shadowOf(service).isStoppedBySelf());
        phoneState(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(windows().isEmpty());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void phoneState(String state) {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "+14155550123"));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
