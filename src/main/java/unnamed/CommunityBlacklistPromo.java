/*
 * Shows the community black list promotion dialog for a number, with at most one instance tracked
 * at a time in the static current field. The constructor dismisses any earlier promo, then fills
 * in the number and a clarification sentence naming the caller and the community. dismiss clears
 * the tracker before the base dialog closes.
 */
package unnamed;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;

public class CommunityBlacklistPromo extends OverlayDialog {
    protected static OverlayDialog current = null;

    public CommunityBlacklistPromo(Context ctx, TelephoneNumber number, BlacklistEntry community, String callerName) {
        super(ctx);
        // Dismissing the previous promo nulls current through the overridden dismiss, before this
        // instance takes its place.
        if (current != null)
            current.dismiss();
        // If the base dialog produced no view, this instance is neither registered nor filled.
        if (dialogView == null)
            return;
        current = this;

        TextView numberView = (TextView) dialogView.findViewById(R.id.phone_number);
        if (numberView != null) {
            numberView.setText(number.getFormatted());
        }

        // Looks up the community name under community.type. It falls back to the generic community
        // label when the entry is missing or empty.
        BlockReason br = (BlockReason) Preferences.getBlockReasons().get(community.type);
        String cname = br != null ? br.label : "";
        cname = TextUtils.isEmpty(cname) ? ctx.getString(R.string.phone_filter_community) : cname;

        // Uses the formatted number in the sentence when no name is given.
        callerName = TextUtils.isEmpty(callerName) ? number.getFormatted() : callerName;

        TextView clarification = (TextView) dialogView.findViewById(R.id.clarification);
        if (clarification != null) {
            // The formatted string is parsed as HTML, so its markup renders as styling.
            clarification.setText(Html.fromHtml(ctx.getString(R.string.promotion_clarification_full, callerName, cname)));
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.community_blacklist_promo;
    }

    @Override
    protected String getPromoKey() {
        return "PROMO_COMMUNITY_BLACK_LIST";
    }

    @Override
    public void dismiss() {
        // Cleared first, so getCurrent no longer returns this dialog once it starts closing.
        current = null;
        super.dismiss();
    }

    public static OverlayDialog getCurrent() {
        return current;
    }
}
