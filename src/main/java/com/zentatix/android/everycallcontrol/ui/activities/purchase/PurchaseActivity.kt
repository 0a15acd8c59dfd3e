/*
 * Shows a swipeable purchase carousel of six feature slides with a dot indicator, optionally
 * jumping to the slide named by a SlideType passed in the intent. onCreate makes the system bars
 * transparent, builds the pager from the extra stored under EXTRA_TYPE_KEY, then wires the close
 * button. The requested page is selected in a delayed coroutine, so the pager first shows page 0
 * and then scrolls.
 */
package com.zentatix.android.everycallcontrol.ui.activities.purchase

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.zentatix.android.everycallcontrol.R
import com.zentatix.android.everycallcontrol.ui.base.BaseActivity
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.PurchaseViewModel
import com.zentatix.android.everycallcontrol.ui.fragments.purchase.slide.PurchaseSlideFragment
import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import unnamed.SlidePagerAdapter
import unnamed.SlideType

class PurchaseActivity : BaseActivity<PurchaseViewModel>() {

    companion object {
        @JvmField
        val EXTRA_TYPE_KEY = PurchaseActivity::class.java.name + ".EXTRA_TYPE"

        /**
         * The clicked view is ignored, and the click only finishes the activity.
         */
        private fun closeActivity(activity: PurchaseActivity, view: View) {
            activity.finish()
        }
    }

    override fun init() {
        layoutResId = R.layout.activity_purchase
        viewModelClass = PurchaseViewModel::class.java
        containerId = R.id.purchaseContainer
    }

    override fun onViewModelReady() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        makeStatusBarTransparent()
        // A missing extra yields null, which setupViewPager treats as the first slide.
        setupViewPager(intent.getSerializableExtra(EXTRA_TYPE_KEY) as SlideType?)
        findViewById<View>(R.id.imgClose).setOnClickListener { view: View -> closeActivity(this, view) }
    }

    /**
     * Create and setup slides for ViewPager
     */
    private fun setupViewPager(slideType: SlideType?) {
        val dotsIndicator = findViewById<WormDotsIndicator>(R.id.worm_dots_indicator)
        val pager = findViewById<ViewPager>(R.id.viewPager)

        val list = listOf(
            PurchaseSlideFragment.factory.create(SlideType.AD_FREE),
            PurchaseSlideFragment.factory.create(SlideType.UNLIMITED),
            PurchaseSlideFragment.factory.create(SlideType.COMMUNITY_PROTECTION),
            PurchaseSlideFragment.factory.create(SlideType.LOOKUPS),
            PurchaseSlideFragment.factory.create(SlideType.HP_SUPPORT),
            PurchaseSlideFragment.factory.create(SlideType.PREMIUM_CREDITS)
        )

        pager.adapter = SlidePagerAdapter(supportFragmentManager, list)
        dotsIndicator.setViewPager(pager)

        // Launched in lifecycleScope, so the scroll is cancelled if the activity is destroyed
        // during the 200 ms wait.
        lifecycleScope.launch {
            delay(200)

            // The page index is the enum ordinal, so the list above must keep SlideType's
            // declaration order for the requested slide to appear; null gives page 0, and true
            // animates the scroll.
            pager.setCurrentItem(slideType?.ordinal ?: 0, true)
        }
    }

    private fun makeStatusBarTransparent() {
        window.apply {
            addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            statusBarColor = ContextCompat.getColor(applicationContext, android.R.color.transparent)
            navigationBarColor = ContextCompat.getColor(applicationContext, android.R.color.transparent)
        }
    }
}
