package unnamed;

import android.net.Uri;
import android.provider.Telephony;

/**
 * Folders of the system SMS store.
 */
public class SmsUris {

	public static final Uri INBOX = Telephony.Sms.Inbox.CONTENT_URI;
	public static final Uri SENT = Telephony.Sms.Sent.CONTENT_URI;

	private SmsUris() {
	}
}
