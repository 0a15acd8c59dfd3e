package com.zentatix.android.everycallcontrol.ui.activities;

import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.idle;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.openMainScreen;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.returningUser;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.serve;
import static com.zentatix.android.everycallcontrol.ui.activities.MainActivityTest.shown;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.configuration.Preferences.Option;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.mypurchase.MySubscriptions;
import com.zentatix.android.everycallcontrol.ui.fragments.support.QuestionFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.StubServer;
import unnamed.DrawerItem;
import unnamed.QuestionViewModel;

/**
 * Rows of the navigation drawer and the screens they open: help and FAQ (J91), a support message
 * (J92), the plans (J83) and log out (J127).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class DrawerTest {
	private StubServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Preferences.reset();
		server = serve(null);
		returningUser();
		main = openMainScreen(new Intent(Intent.ACTION_MAIN)).get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void tap(DrawerItem item) {
		main.openDrawer();
		idle();
		RecyclerView rows = main.drawerRecycler;
		rows.measure(MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(10000, MeasureSpec.EXACTLY));
		rows.layout(0, 0, 600, 10000);
		rows.findViewHolderForAdapterPosition(item.ordinal()).itemView.performClick();
		idle();
	}

	@Test
	public void helpRowListsTheTopicsWhoseFaqShowsItsQuestions() {
		tap(DrawerItem.MORE_HELP);
		RecyclerView topics = main.findViewById(R.id.rvSupport);
		topics.findViewHolderForAdapterPosition(0).itemView.performClick();
		idle();
		QuestionFragment faq = (QuestionFragment) shown(main);
		assertEquals(QuestionViewModel.loadQuestions(main.getResources(), 0).size(), faq.questionList.getAdapter().getItemCount());
		assertEquals(main.getResources().getStringArray(R.array.support_titles)[0], ((TextView) main.findViewById(R.id.txtTitle)).getText().toString());
	}

	@Test
	public void supportMessageIsMailedWithTheReportAfterConfirming() {
		tap(DrawerItem.MORE_HELP);
		main.findViewById(R.id.frameLayout2).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.imgError).getVisibility());

		((EditText) main.findViewById(R.id.etBox)).setText("Calls still ring");
		main.findViewById(R.id.frameLayout2).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"help@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Calls still ring\n\n", mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(1, mail.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
	}

	@Test
	public void aSecondSupportMessageAttachesTheReportOfItsOwnSending() throws Exception {
		tap(DrawerItem.MORE_HELP);
		((EditText) main.findViewById(R.id.etBox)).setText("Calls still ring");
		main.findViewById(R.id.frameLayout2).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		Option.BLOCKING_PRIVATE_CALLS.set(true);
		((EditText) main.findViewById(R.id.etBox)).setText("Private calls still ring");
		main.findViewById(R.id.frameLayout2).performClick();
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		String report = new String(Files.readAllBytes(main.getFileStreamPath("support_report.txt").toPath()), StandardCharsets.UTF_8);
		assertTrue(report.contains("BLOCKING_PRIVATE_CALLS: true\r\n"));
	}

	@Test
	public void purchasesRowAsksTheStoreForThePlansAndTellsWhenItHasNone() {
		tap(DrawerItem.MORE_PURCHASES);
		assertTrue(shown(main) instanceof MySubscriptions);
		AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(answer.isShowing());
		assertEquals(main.getString(R.string.error_no_skus), ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void logOutForgetsTheAccountAfterConfirming() {
		Option.INTERNAL_ACCOUNT_TYPE.set("EVERYCALLER");
		tap(DrawerItem.MORE_LOGOUT);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("", Option.INTERNAL_ACCOUNT_TYPE.getString());
		assertEquals(main.getString(R.string.toast_signed_out), ShadowToast.getTextOfLatestToast());
	}
}
