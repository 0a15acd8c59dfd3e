package unnamed;

import com.seltavio.cca.core.input.TelephoneNumber;

/**
 * The kinds of rule the "+" sheet of the main screen adds, with the mask each rule gets.
 */
public enum ActionType {
	PHOHE_NUMBER(TelephoneNumber.Mask.FULL),
	SIMILAR_NUMBER(TelephoneNumber.Mask.PARTIAL),
	WILD_CARD(TelephoneNumber.Mask.ARBITRARY),
	AREA_CODE(TelephoneNumber.Mask.AREA_CODE);

	public final TelephoneNumber.Mask mask;

	ActionType(TelephoneNumber.Mask mask) {
		this.mask = mask;
	}
}
