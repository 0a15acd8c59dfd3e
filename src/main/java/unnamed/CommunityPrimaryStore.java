package unnamed;

/**
 * The community blacklist kept on the phone: the numbers (see BlacklistEntry).
 */
public class CommunityPrimaryStore {

	public long count() {
		return new BlacklistEntry().countAll();
	}
}
