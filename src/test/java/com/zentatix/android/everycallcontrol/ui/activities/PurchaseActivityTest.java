package com.zentatix.android.everycallcontrol.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.purchase.PurchaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import unnamed.SlideType;

/**
 * J88: the premium benefit slides open at the benefit asked for, with its title and its list of
 * features.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {

	@Test
	public void opensAtTheAskedBenefitWithItsFeatures() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class)
				.putExtra(PurchaseActivity.EXTRA_TYPE_KEY, SlideType.UNLIMITED);
		PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		ViewPager pager = activity.findViewById(R.id.viewPager);
		assertEquals(SlideType.UNLIMITED.ordinal(), pager.getCurrentItem());
		Fragment slide = activity.getSupportFragmentManager().getFragments().stream()
				.filter(f -> f.requireArguments().get("type") == SlideType.UNLIMITED).findFirst().get();
		assertEquals(activity.getString(R.string.unlim_block_list),
				((TextView) slide.requireView().findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(activity.getResources().getStringArray(R.array.unlimited_arr).length,
				((RecyclerView) slide.requireView().findViewById(R.id.rvSlide)).getAdapter().getItemCount());
	}
}
