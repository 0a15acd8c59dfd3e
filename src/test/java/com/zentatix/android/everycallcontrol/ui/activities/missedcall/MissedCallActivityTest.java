package com.zentatix.android.everycallcontrol.ui.activities.missedcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.zentatix.android.everycallcontrol.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;
import unnamed.AppContext;
import unnamed.BlacklistEntry2;
import unnamed.ReportRequest;
import unnamed.ReverseLookupRequest;

/**
 * The card CCAService opens after a missed or blocked call (J38), and what its buttons do when it
 * closes (J39), with the server stand-in on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class MissedCallActivityTest {

	private static final String NUMBER = "+14155550123";
	private Application app;
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Preferences.reset();
		server = new StubServer(0);
		Preferences.Option.INTERNAL_SERVER_URL.set("http://127.0.0.1:" + server.start() + "/api/");
		ShadowSettings.setCanDrawOverlays(true);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The card as CCAService opens it after the call. */
	private MissedCallActivity card(String number, String category, int label) {
		return openCard(number, category, label).get();
	}

	private ActivityController<MissedCallActivity> openCard(String number, String category, int label) {
		Intent call = new Intent(app, CCAService.class).addCategory(category).putExtra(CCAService.EXTRA_NUMBER, number)
				.putExtra(CCAService.EXTRA_LABEL, label).putExtra(CCAService.EXTRA_TIMESTAMP, System.currentTimeMillis() - 5 * 60000);
		Robolectric.buildService(CCAService.class, call).create().startCommand(0, 1);
		return Robolectric.buildActivity(MissedCallActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	}

	/** Runs the main looper until the condition holds (the lookups answer from the worker's threads). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void theMissedCallCardShowsTheCallAndTheLookedUpCaller() throws Exception {
		Protocol.send(new ReportRequest(AppContext.numberParser.parse(NUMBER), "", "Telemarketer", "ACME TELEMARKETING"));
		Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.set(true);
		Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.set(true);
		MissedCallActivity card = card(NUMBER, CCAService.CATEGORY_MISSED, -1);
		// The community lookup and the server lookup after it name the caller and give its caller type.
		for (int i = 0; i < 100 && !(card.getIntent().hasExtra(CCAService.EXTRA_CATEGORY_ID) && card.nameText.getText().toString().equals("ACME TELEMARKETING")); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertEquals("ACME TELEMARKETING", card.nameText.getText().toString());
		assertEquals(PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST.ordinal(), card.getIntent().getIntExtra(CCAService.EXTRA_LABEL, -1));
		assertEquals("5 min. ago", card.timeText.getText().toString());

		card.findViewById(R.id.layCallback).performClick();
		assertEquals(Intent.ACTION_DIAL, shadowOf(app).getNextStartedActivity().getAction());
		assertTrue(card.isFinishing());
	}

	@Test
	public void unblockingOnTheBlockedCallCardAllowsTheNumberOnClose() {
		MissedCallActivity card = card(NUMBER, CCAService.CATEGORY_BLOCKED, PhoneNumberFilter.Reason.PRIVATE_CALL.ordinal());
		assertEquals(app.getString(R.string.suggestion_name_blocked_reason, app.getString(R.string.phone_filter_private)), card.reasonText.getText().toString());

		card.findViewById(R.id.layBlocker).performClick();
		card.findViewById(R.id.imgClose).performClick();

		assertTrue(card.isFinishing());
		assertEquals(Constants.PermissionType.WHITE_LIST, new BlacklistEntry2().loadByNumber(AppContext.numberParser.parse(NUMBER)).listType);
	}

	@Test
	public void undoInTheBlockDialogLeavesTheNumberUnblockedOnClose() {
		MissedCallActivity card = card(NUMBER, CCAService.CATEGORY_MISSED, -1);
		card.findViewById(R.id.layBlocker).performClick();
		MissedCallActivity.suggestionDialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		card.findViewById(R.id.imgClose).performClick();

		assertTrue(card.isFinishing());
		assertEquals(Constants.PermissionType.UNSPECIFIED, new BlacklistEntry2().loadByNumber(AppContext.numberParser.parse(NUMBER)).listType);
	}

	@Test
	public void theBlockDialogOfALaterCardStaysOpenAfterAnEarlierCardClosed() {
		openCard(NUMBER, CCAService.CATEGORY_MISSED, -1).destroy();
		MissedCallActivity card = card("+14155550124", CCAService.CATEGORY_MISSED, -1);
		card.findViewById(R.id.layBlocker).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(MissedCallActivity.suggestionDialog.isShowing());
	}

	@Test
	public void cardsInARowShowTheReportedCallersAndLeaveTheLookupCreditsToTheUser() throws Exception {
		String[] numbers = {"+14155550101", "+12125550102", "+13125550103", "+16175550104", "+14155550105"};
		String[] names = {"ACME TELEMARKETING", "BIG BANK COLLECTIONS", "SUNNY SURVEYS", "ROBO DIALER INC", "LAST CALL LLC"};
		for (int i = 0; i < numbers.length; i++) {
			Protocol.send(new ReportRequest(AppContext.numberParser.parse(numbers[i]), "", "Robocall", names[i]));
		}
		// Missed and blocked calls, one card after another: more cards than the device has lookup credits.
		for (int i = 0; i < 4; i++) {
			MissedCallActivity card = card(numbers[i], i % 2 == 0 ? CCAService.CATEGORY_MISSED : CCAService.CATEGORY_BLOCKED,
					i % 2 == 0 ? -1 : PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST.ordinal());
			String name = names[i];
			waitFor(() -> name.equals(card.nameText.getText().toString()));
		}
		// The cards spent none of the credits: the user's three paid reverse lookups all go through.
		for (int i = 0; i < 3; i++) {
			ReverseLookupRequest paid = new ReverseLookupRequest();
			paid.addNumber(AppContext.numberParser.parse(numbers[i]), false);
			Protocol.send(paid);
		}
		assertEquals(0, Preferences.Option.INTERNAL_LOOKUPS_LEFT.getInt());
		// With the credits gone, the next card still shows the caller the server knows.
		MissedCallActivity card = card(numbers[4], CCAService.CATEGORY_MISSED, -1);
		waitFor(() -> names[4].equals(card.nameText.getText().toString()));
	}
}
