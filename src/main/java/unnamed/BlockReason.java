package unnamed;

/**
 * A caller type of the community list (telemarketer, scam...) as the server names it: the reason
 * shown for a number that is blocked as community spam.
 */
public class BlockReason {

	public final int id;
	public final String label;

	public BlockReason(int id, String label) {
		this.id = id;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
