package com.seltavio.cca.core.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.seltavio.cca.core.api.structure.ConnectPackage;
import com.seltavio.cca.core.api.structure.LookupPackage;
import com.seltavio.cca.core.api.structure.ReportsPackage;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;

import android.database.Cursor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

import stubserver.StubServer;
import unnamed.ActivityFilter;
import unnamed.AppContext;
import unnamed.ReportRequest;
import unnamed.ReverseLookupRequest;

/**
 * Protocol against the backend stand-in (stubs/server) on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
	private static final String NUMBER = "+12125550100";
	private StubServer server;

	@Before
	public void setUp() throws Exception {
		AppContext.init(RuntimeEnvironment.getApplication());
		server = new StubServer(0);
		Preferences.Option.INTERNAL_SERVER_URL.set("http://127.0.0.1:" + server.start() + "/api/");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static TelephoneNumber number(String digits) {
		return new TelephoneNumber(digits, "US");
	}

	private interface Call {
		void run() throws Protocol.APIException;
	}

	private static int errorCode(Call call) {
		try {
			call.run();
		} catch (Protocol.APIException e) {
			return e.getCode();
		}
		fail("the server accepted the request");
		return 0;
	}

	private static LookupPackage.Result lookup(String digits) throws Protocol.APIException {
		LookupPackage request = new LookupPackage();
		request.addNumber(number(digits), false);
		return Protocol.send(request).results.get(digits);
	}

	@Test
	public void lookupAnswersFromTheReportsTheServerHolds() throws Exception {
		LookupPackage.Result unknown = lookup(NUMBER);
		assertEquals(0, unknown.spamLevel);
		assertEquals(0, unknown.complaints);
		assertEquals("New York, NY", unknown.location);

		Protocol.send(new ReportRequest(number(NUMBER), "They want my card number", "2", "Card Services"));
		assertEquals(1, lookup(NUMBER).spamLevel);
		Protocol.send(new ReportRequest(number(NUMBER), "", "2", "Card Services"));
		Protocol.send(new ReportRequest(number(NUMBER), "", "1", ""));
		LookupPackage.Result spam = lookup(NUMBER);
		assertEquals(2, spam.spamLevel);
		assertEquals(3, spam.complaints);
		assertEquals("Card Services", spam.callerName);
		assertEquals("Scam", spam.callerType);
		assertEquals(2, spam.callerTypeId);

		// a not-spam report weighs against the spam reports
		ReportRequest notSpam = new ReportRequest(number(NUMBER));
		notSpam.flags = 0;
		Protocol.send(notSpam);
		assertEquals(1, lookup(NUMBER).spamLevel);
	}

	@Test
	public void reverseLookupAnswersFromReportsAndSpendsCredits() throws Exception {
		Protocol.send(new ReportRequest(number(NUMBER), "Calls about a car warranty", "1", "Warranty Dept"));
		Protocol.send(new ReportRequest(number(NUMBER), "", "1", "Warranty Dept"));
		Protocol.send(new ReportRequest(number(NUMBER), "", "1", "Other Name"));

		ReverseLookupRequest request = new ReverseLookupRequest();
		request.addNumber(number(NUMBER), false);
		ReverseLookupRequest.Result result = Protocol.send(request).results.get(NUMBER);
		assertEquals("Warranty Dept", result.name);
		assertEquals("New York, NY", result.location);
		assertEquals(2, result.spamLevel);
		// three credits to start with, one spent
		assertEquals(2, Preferences.Option.INTERNAL_LOOKUPS_LEFT.getInt());

		for (int i = 0; i < 2; i++) {
			ReverseLookupRequest again = new ReverseLookupRequest();
			again.addNumber(number(NUMBER), false);
			Protocol.send(again);
		}
		ReverseLookupRequest none = new ReverseLookupRequest();
		none.addNumber(number(NUMBER), false);
		assertEquals(403, errorCode(() -> Protocol.send(none)));
	}

	@Test
	public void recentActivityFillsTheFeedsAndKeepsTheStatistics() throws Exception {
		Protocol.send(new ReportRequest(number("+14155550100"), "", "1", "Sales"));
		Protocol.send(new ReportRequest(number(NUMBER), "", "2", "Fraud Inc"));
		ReportRequest notSpam = new ReportRequest(number("+16175550100"));
		notSpam.flags = 0;
		Protocol.send(notSpam);

		Protocol.getRecentActivity();
		Cursor recent = new ActivityFilter().query(ActivityFilter.Type.RECENT_REPORTS);
		// spam reports only, newest first
		assertEquals(2, recent.getCount());
		recent.moveToFirst();
		ActivityFilter row = new ActivityFilter().loadFromCursor(recent);
		assertEquals(NUMBER, row.number.toString());
		assertEquals("Fraud Inc", row.name);
		assertEquals("Scam", row.label);
		assertEquals(ActivityFilter.Type.RECENT_REPORTS, row.scope);
		recent.close();
		assertEquals(3, new ActivityFilter().query(ActivityFilter.Type.COMMUNITY_ACTIVITY).getCount());
		assertEquals(2, new ActivityFilter().query(ActivityFilter.Type.USER_ACTIVITY).getCount());
		assertEquals(3, Protocol.statsData.reported);
		assertEquals(3, new JSONObject(Preferences.Option.COMMUNITY_STATS.getString()).getInt("reports"));
	}

	@Test
	public void reportsArePagedNewestFirst() throws Exception {
		for (int i = 1; i <= 7; i++)
			Protocol.send(new ReportRequest(number(NUMBER), "comment number " + i, "2", ""));
		Protocol.send(new ReportRequest(number(NUMBER), "", "2", ""));

		ReportsPackage request = new ReportsPackage();
		request.number = number(NUMBER);
		request.offset = 5;
		request.limit = 5;
		ReportsPackage.ReportsPage page = Protocol.send(request).page;
		// only reports with a comment count
		assertEquals(7, page.totalCount);
		assertEquals(2, page.reports.length);
		assertEquals("comment number 2", page.reports[0].comment);
		assertEquals("comment number 1", page.reports[1].comment);
	}

	@Test
	public void loginChecksThePasswordAndReportsAnotherAccountAsConflict() throws Exception {
		ConnectPackage register = Protocol.send(new ConnectPackage("ann@example.com", "secret", ConnectPackage.Intent.REGISTER));
		assertNull(register.conflict);
		assertEquals(403, errorCode(() -> Protocol.send(new ConnectPackage("ann@example.com", "wrong", ConnectPackage.Intent.LOGIN))));
		assertEquals(403, errorCode(() -> Protocol.send(new ConnectPackage("ann@example.com", "other", ConnectPackage.Intent.REGISTER))));

		// the device belongs to ann: another account is a conflict until the device is reassigned
		ConnectPackage other = Protocol.send(new ConnectPackage("bob@example.com", "pw", ConnectPackage.Intent.REGISTER));
		assertEquals("ann@example.com", other.conflict.email);
		assertEquals(0, other.conflict.networkCode);
		assertNull(Protocol.send(new ConnectPackage("bob@example.com", "pw", ConnectPackage.Intent.REASSIGN)).conflict);
		assertEquals("bob@example.com", Protocol.send(new ConnectPackage("ann@example.com", "secret", ConnectPackage.Intent.LOGIN)).conflict.email);
		assertNull(Protocol.send(new ConnectPackage("bob@example.com", "pw", ConnectPackage.Intent.LOGIN)).conflict);
	}

	@Test
	public void redeemRefusesInvalidExpiredAndUsedCodes() throws Exception {
		assertEquals(404, errorCode(() -> Protocol.redeemCode("NO-SUCH-CODE")));
		assertEquals(403, errorCode(() -> Protocol.redeemCode("SPRING2020")));
		Protocol.redeemCode("welcome5");
		assertEquals(3 + 5, Preferences.Option.INTERNAL_LOOKUPS_LEFT.getInt());
		assertEquals(403, errorCode(() -> Protocol.redeemCode("WELCOME5")));
	}

	@Test
	public void unreachableServerAndHeldRequestsGiveMinus500() throws Exception {
		Preferences.Option.INTERNAL_BLOCK_ANY_SERVER_REQUEST.set(true);
		assertEquals(-500, errorCode(() -> Protocol.sendFeedback("held back")));
		Preferences.Option.INTERNAL_BLOCK_ANY_SERVER_REQUEST.set(false);

		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		Preferences.Option.INTERNAL_SERVER_URL.set("http://127.0.0.1:" + closedPort + "/api/");
		assertEquals(-500, errorCode(() -> Protocol.sendFeedback("nobody listens")));
	}
}
