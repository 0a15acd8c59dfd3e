package com.zentatix.android.everycallcontrol.ui.fragments.recent;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.provider.CallLog;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import unnamed.AppContext;
import unnamed.CallLogEntry;
import unnamed.CcaDatabase;

/**
 * The Recents call log list: the calls each filter loads, and what a row shows and hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentCallLogFragmentTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		AppContext.init(app);
		Preferences.getStore().edit().clear().commit();
		new CcaDatabase(app);
	}

	private static CallLogEntry save(String number, long date, PhoneNumberFilter.Reason reason, Constants.ContentType kind) {
		CallLogEntry entry = new CallLogEntry();
		entry.number = new TelephoneNumber(number, "US");
		entry.date = date;
		entry.reason = reason;
		entry.blocked = reason.isBlocking();
		entry.type = entry.blocked ? CallLog.Calls.BLOCKED_TYPE : CallLog.Calls.INCOMING_TYPE;
		entry.contentTypes = EnumSet.of(kind);
		entry.save();
		return entry;
	}

	@Test
	public void theBlockedFilterLoadsOnlyBlockedCallsAndNoMessages() {
		save("+12125550101", 1000L, PhoneNumberFilter.Reason.NONE, Constants.ContentType.CALL);
		CallLogEntry blocked = save("+12125550102", 2000L, PhoneNumberFilter.Reason.BLACK_LIST, Constants.ContentType.CALL);
		save("+12125550103", 3000L, PhoneNumberFilter.Reason.BLACK_LIST, Constants.ContentType.SMS);

		RecentCallLogFragment.CallLogAdapter adapter = new RecentCallLogFragment.CallLogAdapter(app, null, e -> { }, e -> { });
		adapter.loadAllCalls();
		assertEquals(2, adapter.getItemCount());
		assertEquals("+12125550102", adapter.getCallAt(0).number.toString());

		adapter.loadBlockedCalls();
		assertEquals(1, adapter.getItemCount());
		assertEquals(blocked.id, adapter.getCallAt(0).id);
	}

	@Test
	public void aRowShowsTheBlockReasonAndHandsItsCallToTheListeners() {
		save("+12125550101", 1000L, PhoneNumberFilter.Reason.NONE, Constants.ContentType.CALL);
		CallLogEntry blocked = save("+12125550102", 2000L, PhoneNumberFilter.Reason.BLACK_LIST, Constants.ContentType.CALL);
		List<CallLogEntry> opened = new ArrayList<>();
		List<CallLogEntry> dialled = new ArrayList<>();
		RecentCallLogFragment.CallLogAdapter adapter = new RecentCallLogFragment.CallLogAdapter(app, null, opened::add, dialled::add);
		adapter.loadAllCalls();

		RecyclerView list = new RecyclerView(app);
		list.setLayoutManager(new LinearLayoutManager(app));
		list.setAdapter(adapter);
		list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 720, 1280);

		RecentCallLogFragment.CallLogAdapter.ViewHolder first = (RecentCallLogFragment.CallLogAdapter.ViewHolder) list.findViewHolderForAdapterPosition(0);
		assertEquals(app.getString(PhoneNumberFilter.Reason.BLACK_LIST.getTitleRes()), first.reasonView.getText().toString());
		assertEquals(View.VISIBLE, first.reasonView.getVisibility());
		RecentCallLogFragment.CallLogAdapter.ViewHolder second = (RecentCallLogFragment.CallLogAdapter.ViewHolder) list.findViewHolderForAdapterPosition(1);
		assertEquals(View.GONE, second.reasonView.getVisibility());

		first.itemView.performClick();
		second.dialButton.performClick();
		assertEquals(1, opened.size());
		assertEquals(blocked.id, opened.get(0).id);
		assertEquals(1, dialled.size());
		assertEquals("+12125550101", dialled.get(0).number.toString());
	}
}
