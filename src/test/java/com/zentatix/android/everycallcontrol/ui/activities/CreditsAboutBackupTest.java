package com.zentatix.android.everycallcontrol.ui.activities;

import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.idle;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.openMainScreen;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.returningUser;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.serve;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.shown;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.ui.CCANavBar;
import com.zentatix.android.everycallcontrol.MoreBackupFragment;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.promo.PromoActivity;
import com.zentatix.android.everycallcontrol.ui.fragments.promo.finish.FinishPromoFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.mycredits.CreditsFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.mycredits.PremiumLookupFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;
import unnamed.BlacklistEntry2;
import unnamed.DialogUtils;
import unnamed.DrawerItem;
import unnamed.PromoType;

/**
 * Credits (J84), the redeem link of the promo (J87), About (J95) and backups (J96-J98), each opened
 * where its user meets it, with the server stand-in on loopback and the unpaid store stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class CreditsAboutBackupTest {
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		Preferences.reset();
		server = serve(null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Taps the drawer's row and returns the screen it opens. */
	private static Fragment open(MainActivity main, DrawerItem item) {
		RecyclerView rows = main.drawerRecycler;
		rows.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY));
		rows.layout(0, 0, 600, 10000);
		rows.findViewHolderForAdapterPosition(item.ordinal()).itemView.performClick();
		return shown(main);
	}

	private static String text(TextView view) {
		return view.getText().toString();
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static ProductDetails product(String id, String type) {
		return new ProductDetails() {
			public String getProductId() { return id; }
			public String getProductType() { return type; }
			public String getTitle() { return id; }
			public String getDescription() { return id; }
			public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
				return new OneTimePurchaseOfferDetails() { public String getFormattedPrice() { return "$0.99"; } };
			}
			public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return null; }
		};
	}

	private static BlacklistEntry2 rule(String number) {
		BlacklistEntry2 rule = new BlacklistEntry2();
		rule.number = new TelephoneNumber(number, "US");
		rule.maskType = TelephoneNumber.Mask.FULL;
		rule.listType = Constants.PermissionType.BLACK_LIST;
		assertTrue(rule.save());
		return rule;
	}

	private static int rules() {
		Cursor cursor = new BlacklistEntry2().queryAll();
		int count = cursor.getCount();
		cursor.close();
		return count;
	}

	@Test
	public void creditsShowWhatIsLeftThePacksOnSaleAndABoughtPack() throws Exception {
		returningUser();
		Option.INTERNAL_LOOKUPS_LEFT.set(12);
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		CreditsFragment credits = (CreditsFragment) open(main, DrawerItem.MORE_CREDITS);
		assertEquals("12 credits", text(credits.creditsCountText));

		// What the store lists: a subscription under a pack's id is no pack.
		credits.getViewModel().productDetailsLiveData.setValue(Arrays.asList(
				product("callcontrol.all.consumable.5credits", BillingClient.ProductType.INAPP),
				product("callcontrol.all.consumable.15credits", BillingClient.ProductType.SUBS)));
		idle();
		assertEquals("$0.99", text(credits.price5Text));
		assertEquals("", text(credits.price15Text));

		credits.getViewModel().handlePurchase(new Purchase("{\"productId\":\"callcontrol.all.consumable.30credits\",\"purchaseToken\":\"t1\"}", "s"));
		waitFor(() -> dialogMessage().equals("30 credits were added to your account."));
		assertEquals(1, server.purchases.size());

		main.findViewById(R.id.txtReadMore).performClick();
		assertTrue(shown(main) instanceof PremiumLookupFragment);
	}

	@Test
	public void redeemLinkOfThePromoOpensTheDialogThatTakesACode() throws Exception {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		// the limited plan's promo, as the main screen shows it to an unpaid user
		DialogUtils.showPromo(main, PromoType.LIMITED);
		Intent promo = shadowOf(main).getNextStartedActivity();
		while (!PromoActivity.class.getName().equals(promo.getComponent().getClassName())) {
			promo = shadowOf(main).getNextStartedActivity();
		}
		PromoActivity activity = Robolectric.buildActivity(PromoActivity.class, promo).setup().get();
		TextView redeemText = activity.findViewById(R.id.wizard_redeem_code_text);
		Spanned link = (Spanned) redeemText.getText();
		link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(redeemText);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());

		TextView code = dialog.findViewById(R.id.wizard_redeem_code_input);
		dialog.findViewById(R.id.btnRedeem).performClick();
		idle();
		assertEquals(dialog, ShadowAlertDialog.getLatestAlertDialog());
		code.setText("SPRING2020");
		dialog.findViewById(R.id.btnRedeem).performClick();
		waitFor(() -> dialogMessage().equals("This code has expired."));

		code.setText("WELCOME5");
		dialog.findViewById(R.id.btnRedeem).performClick();
		waitFor(() -> !dialog.isShowing());
		idle();
		assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer) instanceof FinishPromoFragment);
		// the 3 credits a device starts with, and the code's 5
		assertEquals(8, Option.INTERNAL_LOOKUPS_LEFT.getInt());
	}

	@Test
	public void aboutShowsTheVersionThePlanAndTheLastCommunityUpdate() {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		Option.IS_PREMIUM_SERVICE_ENABLED.set(true);
		Option.IS_TRIAL_ENABLED.set(true);
		open(main, DrawerItem.ABOUT);

		assertTrue(text(main.findViewById(R.id.about_section_footer)).contains(", version 2.14.1."));
		assertEquals("Premium trial", text(main.findViewById(R.id.about_premium)));
		assertTrue(text(main.findViewById(R.id.extra_info)).startsWith("Community block list last updated: "));
	}

	@Test
	public void backupWritesAFileWhoseRowRestoresIt() {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		MoreBackupFragment backup = (MoreBackupFragment) open(main, DrawerItem.MORE_BACKUP);
		backup.getNavBar().getButton(CCANavBar.NavBarBtn.BTN_BACKUP).performClick();
		assertEquals("Backup saved", ShadowToast.getTextOfLatestToast());
		rule("+12125550123");

		ListView files = main.findViewById(android.R.id.list);
		assertEquals(1, files.getCount());
		idle();
		files.performItemClick(files.getChildAt(0), 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Backup restored", ShadowToast.getTextOfLatestToast());
		assertEquals(0, rules());
	}

	@Test
	public void mergeFromMyDevicesAddsTheRulesThatAreNotHereOnce() throws Exception {
		returningUser();
		MainActivity main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
		rule("+12125550123");
		BlacklistEntry2 gone = rule("+12125550199");
		Option.INTERNAL_LAST_SYNC_TIME.set(0L);
		ServerSync.sync();
		waitFor(() -> Option.INTERNAL_LAST_SYNC_TIME.getLong() > 0);
		gone.delete();

		open(main, DrawerItem.MORE_BACKUP);
		main.findViewById(R.id.server_backup_restore).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "The device's rules and settings were restored".equals(ShadowToast.getTextOfLatestToast()));

		assertEquals(2, rules());
		// the local backup made first
		assertEquals(1, ((ListView) main.findViewById(android.R.id.list)).getCount());
	}
}
