package unnamed;

import static org.junit.Assert.assertEquals;

import com.seltavio.cca.core.configuration.Constants.BlockMode;
import com.seltavio.cca.core.configuration.Preferences;
import com.zentatix.android.everycallcontrol.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The block modes screen: a checked radio button stores its mode, no checked button keeps the
 * stored one, and commit shows what is stored.
 */
@RunWith(RobolectricTestRunner.class)
public class CallBlockingViewModelTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
		Preferences.getStore().edit().clear().commit();
	}

	@Test
	public void checkedButtonsStoreTheirModes() {
		CallBlockingViewModel model = new CallBlockingViewModel(RuntimeEnvironment.getApplication());

		model.onPrimaryChecked(ModeViewId.VOICE_MAIL.getViewId());
		assertEquals(BlockMode.VOICE_MAIL, BlockMode.getPrimary());
		model.onPrimaryChecked(ModeViewId.PICKUP_HANGUP.getViewId());
		assertEquals(BlockMode.PICKUP_HANGUP, BlockMode.getPrimary());
		model.onPrimaryChecked(-1);
		assertEquals(BlockMode.PICKUP_HANGUP, BlockMode.getPrimary());
		model.commitPrimaryMode();
		assertEquals(BlockMode.PICKUP_HANGUP, model.primaryMode.getValue());

		model.onSecondaryChecked(R.id.rbVoiceMailSec);
		assertEquals(BlockMode.VOICE_MAIL, BlockMode.getSecondLine());
		model.onSecondaryChecked(R.id.rbIgnoreSec);
		model.onSecondaryChecked(-1);
		assertEquals(BlockMode.IGNORE, BlockMode.getSecondLine());
		model.commitSecondaryMode();
		assertEquals(BlockMode.IGNORE, model.secondaryMode.getValue());
	}
}
