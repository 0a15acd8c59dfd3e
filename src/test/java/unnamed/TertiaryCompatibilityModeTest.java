package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.configuration.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Without the in-call service the phone-state broadcast tells of the calls: one that rang and
 * ended unanswered is a missed call, unless it was blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class TertiaryCompatibilityModeTest {

    private Application app;
    private final TertiaryCompatibilityMode mode = new TertiaryCompatibilityMode();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Preferences.reset();
        Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.set(true);
        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(false);
        AppContext.CallControl.setState(TelephonyManager.CALL_STATE_IDLE);
    }

    private void phoneState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        if (number != null) intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        mode.handleIntent(intent);
    }

    private Intent nextService(String category) {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (started.hasCategory(category)) return started;
        }
        return null;
    }

    @Test
    public void unansweredCallIsMissedAnsweredOneIsNot() {
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+14155550123");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(AppContext.numberParser.parse("+14155550123").toString(),
                nextService(CCAService.CATEGORY_MISSED).getStringExtra(CCAService.EXTRA_NUMBER));

        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "+14155550123");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(nextService(CCAService.CATEGORY_MISSED));
    }

    @Test
    public void blockedCallIsNotAlsoMissed() {
        Preferences.Option.BLOCKING_PRIVATE_CALLS.set(true);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "");
        assertEquals(TelephonyManager.CALL_STATE_RINGING, AppContext.CallControl.getState());
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertEquals(true, nextService(CCAService.CATEGORY_BLOCKED) != null);
        assertNull(nextService(CCAService.CATEGORY_MISSED));
    }
}
