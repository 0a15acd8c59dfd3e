package unnamed;

import android.content.DialogInterface;

import com.zentatix.android.everycallcontrol.ui.activities.AttorneyActivity;

import org.json.JSONArray;

/**
 * The "yes" button of the attorney consent dialog: the campaign numbers are registered with consent
 * and the page closes as it asked.
 */
public class AcceptListener implements DialogInterface.OnClickListener {

    private final AttorneyActivity.CallControlBridge bridge;
    private final String campaignName;
    private final JSONArray phoneNumbers;
    private final Long ttl;
    private final AttorneyActivity.Action action;
    private final long delay;

    public AcceptListener(AttorneyActivity.CallControlBridge bridge, String campaignName, JSONArray phoneNumbers,
                          Long ttl, AttorneyActivity.Action action, long delay) {
        this.bridge = bridge;
        this.campaignName = campaignName;
        this.phoneNumbers = phoneNumbers;
        this.ttl = ttl;
        this.action = action;
        this.delay = delay;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AttorneyActivity.CallControlBridge.onAcceptClicked(bridge, campaignName, phoneNumbers, ttl, action, delay, dialog, which);
    }
}
