package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.seltavio.cca.core.call.Call;
import com.seltavio.cca.core.configuration.Constants.BlockMode;
import com.seltavio.cca.core.configuration.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What block modes a compatibility mode offers, and what is carried out for one it can't.
 */
@RunWith(RobolectricTestRunner.class)
public class CallActionsTest {

    private final Call call = new Call("", "+14155550123", true);

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppContext.init(app);
        Preferences.reset();
    }

    @After
    public void tearDown() {
        CompatibilityManager.forceMode(null);
    }

    @Test
    public void modesOfferedFollowTheCompatibilityMode() {
        CompatibilityManager.forceMode(SecondaryCompatibilityMode.class);
        assertArrayEquals(new BlockMode[]{BlockMode.IGNORE, BlockMode.PICKUP_HANGUP}, CallActions.getBlockModes());

        CompatibilityManager.forceMode(TertiaryCompatibilityMode.class);
        assertArrayEquals(new BlockMode[]{BlockMode.IGNORE}, CallActions.getBlockModes());
        assertEquals("Phone state", CompatibilityManager.getCurrentMode().getName());
    }

    @Test
    public void unsupportedModeFallsBackToFirstLineThenIgnore() {
        CompatibilityManager.forceMode(SecondaryCompatibilityMode.class);
        BlockMode.setPrimary(BlockMode.PICKUP_HANGUP);
        assertEquals(BlockMode.PICKUP_HANGUP, CallActions.getInstance().block(call, BlockMode.VOICE_MAIL));
        assertEquals(BlockMode.PICKUP_HANGUP, CallActions.getInstance().block(call, BlockMode.DEFAULT));

        Preferences.Option.GENERAL_PREFERABLE_CALL_BLOCKING_MODE.set(BlockMode.VOICE_MAIL.ordinal());
        assertEquals(BlockMode.IGNORE, CallActions.getInstance().block(call, BlockMode.VOICE_MAIL));
    }
}
