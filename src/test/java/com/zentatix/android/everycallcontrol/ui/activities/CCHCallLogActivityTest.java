package com.zentatix.android.everycallcontrol.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.zentatix.android.everycallcontrol.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import unnamed.AppContext;
import unnamed.BlacklistEntry2;
import unnamed.CallLogEntry;

/**
 * J111: a call the CCH device reported opens with the caller, the actions on the number and the
 * device's calls; Allow puts the number on the allow list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CCHCallLogActivityTest {

	@Before
	public void setUp() {
		AppContext.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void entryShowsTheCallerAndAllowPutsTheNumberOnTheAllowList() {
		TelephoneNumber number = new TelephoneNumber("+12125550101", "US");
		CallLogEntry call = new CallLogEntry().init(1, number, System.currentTimeMillis(), PhoneNumberFilter.Reason.NONE, false, true);
		call.name = "John Smith";
		assertTrue(call.save());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CCHCallLogActivity.class)
				.putExtra(CCHCallLogActivity.callLogExtra, call.id);
		CCHCallLogActivity activity = Robolectric.buildActivity(CCHCallLogActivity.class, intent).setup().get();

		assertEquals("John Smith", ((TextView) activity.findViewById(R.id.call_name)).getText().toString());
		assertEquals(number.getNumber(), ((TextView) activity.findViewById(R.id.call_number)).getText().toString());
		View allow = activity.findViewById(R.id.allow_number_btn);
		assertEquals(View.VISIBLE, allow.getVisibility());

		allow.performClick();
		assertEquals(Constants.PermissionType.WHITE_LIST, new BlacklistEntry2().loadByNumber(number).listType);
		assertEquals(View.GONE, allow.getVisibility());
	}
}
