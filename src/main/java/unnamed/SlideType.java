package unnamed;

/**
 * The premium benefit slides of PurchaseActivity. The declaration order is the page order: the
 * ordinal of the requested type is the page the slider opens at.
 */
public enum SlideType {
	AD_FREE,
	UNLIMITED,
	COMMUNITY_PROTECTION,
	LOOKUPS,
	HP_SUPPORT,
	PREMIUM_CREDITS
}
