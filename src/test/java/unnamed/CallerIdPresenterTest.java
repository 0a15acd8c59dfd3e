package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.seltavio.cca.core.configuration.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/**
 * The caller-ID display follows the settings and whether the app may draw over other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class CallerIdPresenterTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Preferences.reset();
        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(true);
        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_AS_POPUP.set(false);
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void overlayOrStripWhereOverlaysMayBeDrawn() {
        assertTrue(CallerIdPresenter.createDisplay(app) instanceof CallerIdOverlay);

        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_AS_POPUP.set(true);
        assertTrue(CallerIdPresenter.createDisplay(app) instanceof CallerIdToast);
    }

    @Test
    public void repeatedToastWithoutOverlayPermissionWhateverTheStyle() {
        ShadowSettings.setCanDrawOverlays(false);
        assertTrue(CallerIdPresenter.createDisplay(app) instanceof CallerIdToastLooping);

        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY_AS_POPUP.set(true);
        assertTrue(CallerIdPresenter.createDisplay(app) instanceof CallerIdToastLooping);
    }

    @Test
    public void noDisplayWhileCallerIdIsOff() {
        Preferences.Option.GENERAL_USE_CALLERID_OVERLAY.set(false);
        assertNull(CallerIdPresenter.createDisplay(app));
    }
}
