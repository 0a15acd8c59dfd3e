package unnamed;

/**
 * The kind of promo screen shown by PromoActivity: after signing up, after signing in during a
 * trial, for premium users, for users of the limited free version, and when the trial has ended.
 * PromoActivity receives the constant's name and reads it back with valueOf.
 */
public enum PromoType {
	SIGN_UP,
	SIGN_IN_TRIAL,
	PREMIUM,
	LIMITED,
	ENDED_TRIAL
}
