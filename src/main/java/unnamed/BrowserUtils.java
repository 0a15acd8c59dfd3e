package unnamed;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.seltavio.cca.core.CallControlFileProvider;
import com.zentatix.android.everycallcontrol.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Starts other apps: the browser, calls, the contacts app, e-mail and sharing. Without an app for
 * the intent the user gets a message instead.
 */
public final class BrowserUtils {

	private static final String PLAY_STORE_PACKAGE = "com.android.vending";

	private BrowserUtils() {
	}

	public static void openUrl(Context context, String url) {
		start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Calls the number, or opens it in the dialer while the app may not place calls.
	 */
	public static void dial(@Nullable Context context, String number) {
		if (TextUtils.isEmpty(number)) {
			return;
		}
		Context from = context != null ? context : AppContext.getContext();
		boolean mayCall = ContextCompat.checkSelfPermission(from, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
		start(from, new Intent(mayCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
	}

	/**
	 * Opens the contacts app on a new contact with the number and the name (either may be empty).
	 */
	public static void addContact(@Nullable Context context, @Nullable String number, @Nullable String name) {
		Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
		intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
		if (!TextUtils.isEmpty(number)) {
			intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
		}
		if (!TextUtils.isEmpty(name)) {
			intent.putExtra(ContactsContract.Intents.Insert.NAME, name);
		}
		start(context != null ? context : AppContext.getContext(), intent);
	}

	public static void viewContact(Context context, Uri contactUri) {
		start(context, new Intent(Intent.ACTION_VIEW, contactUri));
	}

	public static void editContact(Context context, Uri contactUri) {
		Intent intent = new Intent(Intent.ACTION_EDIT, contactUri);
		// Back returns to this app rather than to the contacts list.
		intent.putExtra("finishActivityOnSaveCompleted", true);
		start(context, intent);
	}

	/**
	 * @return true when the Play Store app is installed
	 */
	public static boolean isAvailable() {
		return AppContext.getContext().getPackageManager().getLaunchIntentForPackage(PLAY_STORE_PACKAGE) != null;
	}

	/**
	 * Recommends the app: a text with its store link to any app that shares text.
	 */
	public static void share(Context context) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_app_text,
				"https://play.google.com/store/apps/details?id=" + context.getPackageName()));
		start(context, Intent.createChooser(intent, context.getString(R.string.share_app_title)));
	}

	/**
	 * Shares an exported file (a content Uri of CallControlFileProvider), for example by e-mail.
	 */
	public static void shareFile(Context context, String subject, String message, Uri file) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, message);
		intent.putExtra(Intent.EXTRA_STREAM, file);
		intent.setClipData(ClipData.newRawUri(subject, file));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		start(context, Intent.createChooser(intent, subject));
	}

	/**
	 * An e-mail to the address.
	 *
	 * @param attachments names of files in the export folder (see CallControlFileProvider); null
	 *                    entries are skipped
	 * @param cc          further addresses
	 */
	public static void sendEmail(Context context, String to, String subject, String body, String[] attachments, String[] cc) {
		ArrayList<Uri> uris = new ArrayList<>();
		for (String name : attachments) {
			if (name == null) {
				continue;
			}
			// The attachment was written before; getFile would remove it for a new export.
			File file = new File(context.getFilesDir(), name);
			if (file.exists()) {
				uris.add(CallControlFileProvider.getUri(file));
			}
		}
		Intent intent = new Intent(uris.isEmpty() ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);
		intent.setType("message/rfc822");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
		intent.putExtra(Intent.EXTRA_CC, cc);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		if (!uris.isEmpty()) {
			intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		start(context, Intent.createChooser(intent, subject));
	}

	private static void start(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			LogHelper.logWarning(BrowserUtils.class, "No app for " + intent.getAction() + ": " + e.getMessage());
			Toast.makeText(context, R.string.no_app_for_action, Toast.LENGTH_LONG).show();
		}
	}
}
