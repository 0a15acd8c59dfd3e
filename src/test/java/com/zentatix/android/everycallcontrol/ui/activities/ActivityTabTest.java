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

import android.content.Intent;
import android.provider.CallLog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.LookupPackage;
import com.seltavio.cca.core.configuration.Preferences;
import com.zentatix.android.everycallcontrol.LookupFragment;
import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.fragments.recentActivity.RecentActivityFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;

import stubserver.StubServer;
import unnamed.AppContext;
import unnamed.ReportRequest;

/**
 * The Activity tab (J19): the community's reports and statistics from the server (J20) and the
 * user's own week of calls (J21).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ActivityTabTest {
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

	private TabLayout openActivityTab() {
		main.bottomNavBar.tabLayout.getTabAt(1).view.performClick();
		idle();
		return ((RecentActivityFragment) shown(main)).tabLayout;
	}

	@Test
	public void communityTabShowsTheServersReportsAndOpensTheLookupOfOne() throws Exception {
		Protocol.send(new ReportRequest(AppContext.numberParser.parse("+14155550100"), "", "1", "Sales"));
		Protocol.send(new ReportRequest(AppContext.numberParser.parse("+12125550143"), "", "2", "Fraud Inc"));

		openActivityTab();
		RecyclerView reports = main.findViewById(R.id.recentActivityItems);
		waitFor(() -> reports.getAdapter().getItemCount() == 2);
		idle();
		assertEquals("2", ((TextView) main.findViewById(R.id.recent_activity_header_number_reported_num)).getText().toString());

		reports.findViewHolderForAdapterPosition(0).itemView.performClick();
		// The lookup of the tapped number runs at once and keeps its result.
		waitFor(() -> found() != null && "Fraud Inc".equals(found().callerName));
		assertEquals("+12125550143", found().phoneNumber);
	}

	private LookupPackage.Result found() {
		return (LookupPackage.Result) shown(main).getArguments().getSerializable(LookupFragment.KEY_LOOKUP_RESULT);
	}

	@Test
	public void myActivityCountsTheWeeksCallsByType() {
		RoboCursor calls = new RoboCursor();
		calls.setColumnNames(Arrays.asList(CallLog.Calls.DATE, CallLog.Calls.TYPE));
		long now = System.currentTimeMillis();
		calls.setResults(new Object[][] {{now, CallLog.Calls.INCOMING_TYPE}, {now, CallLog.Calls.MISSED_TYPE},
				{now, CallLog.Calls.INCOMING_TYPE}, {now, CallLog.Calls.REJECTED_TYPE}});
		shadowOf(main.getContentResolver()).setCursor(CallLog.Calls.CONTENT_URI, calls);

		openActivityTab().getTabAt(1).view.performClick();
		idle();
		assertEquals("4", ((TextView) main.findViewById(R.id.total_calls_week)).getText().toString());
		assertEquals("2", ((TextView) main.findViewById(R.id.incoming_week)).getText().toString());
		assertEquals("0", ((TextView) main.findViewById(R.id.outgoing_week)).getText().toString());
		assertEquals("1", ((TextView) main.findViewById(R.id.missed_week)).getText().toString());
	}
}
