package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zentatix.android.everycallcontrol.ui.fragments.purchase.slide.PurchaseSlideFragment;

import java.util.List;

/**
 * Pages of the purchase screen: the given feature slides, in their order.
 */
public class SlidePagerAdapter extends FragmentStatePagerAdapter {

	private final List<PurchaseSlideFragment> slides;

	public SlidePagerAdapter(FragmentManager fm, List<PurchaseSlideFragment> slides) {
		super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		this.slides = slides;
	}

	@Override
	public Fragment getItem(int position) {
		return slides.get(position);
	}

	@Override
	public int getCount() {
		return slides.size();
	}
}
