package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The store's product ids (SKUs), grouped by what they give. The purchase screens build their
 * product lists from these groups and decide by them how an owned purchase is handled.
 */
public class Skus {
	/** Lookup credit packs: consumed after purchase, so they can be bought again. */
	public static final List<String> INAPP_SKUS = Collections.unmodifiableList(Arrays.asList(
			"callcontrol.all.consumable.5credits",
			"callcontrol.all.consumable.15credits",
			"callcontrol.all.consumable.30credits"));

	/** The premium subscriptions offered on the plans screen. */
	public static final List<String> PREMIUM_SKUS = Collections.unmodifiableList(Arrays.asList(
			"callcontrol.all.subscription.premium.quarterly.1.0",
			"callcontrol.all.subscription.premium.annual.1.0"));

	/** Premium bought once instead of by subscription; listed only when already owned. */
	public static final List<String> PREMIUM_ALT_SKUS = Collections.unmodifiableList(Arrays.asList(
			"callcontrol.all.managed.pro_lifetime"));

	/** Enhanced caller ID products, offered instead of premium to premium users. The sources name none. */
	public static final List<String> ENHANCED_SKUS = Collections.emptyList();

	/** Add-ons bought once: removing the ads. */
	public static final List<String> EXTRA_SKUS = Collections.unmodifiableList(Arrays.asList(
			"callcontrol.all.managed.no_ads"));

	/** Products listed only when already owned, whatever the screen. The sources name none. */
	public static final List<String> COMMON_SKUS = Collections.emptyList();

	/** Products that each give the whole entitlement: once one is owned, the others are not offered. */
	public static final List<String> ENTITLEMENT_SKUS = Collections.unmodifiableList(Arrays.asList(
			"callcontrol.all.subscription.premium.quarterly.1.0",
			"callcontrol.all.subscription.premium.annual.1.0",
			"callcontrol.all.managed.pro_lifetime"));
}
