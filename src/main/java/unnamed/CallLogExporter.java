/*
 * Exports contacts and call-log entries as CSV files, and writes a plain text file into the app's
 * external files directory. Each export first builds the whole CSV in memory with a CsvWriter over
 * a StringWriter, writing a localized header row and then one row per cursor entry. Only after
 * that is the text written to the target file in one go, and the file is overwritten. The call-log
 * exports open and close their own cursors, while exportContacts iterates a cursor owned by the
 * caller and does not close it.
 */
package unnamed;

import android.app.Activity;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Constants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CallLogExporter {
	private static final String logTag = "mm";

	/**
	 * Maps incoming, outgoing and missed call types to localized labels; any other type gives an
	 * empty string.
	 */
	private static String callTypeLabel(int callType) {
		switch (callType) {
		case CallLog.Calls.INCOMING_TYPE:
			return AppContext.getContext().getResources().getString(AppResources.StringRes.call_incoming);
		case CallLog.Calls.OUTGOING_TYPE:
			return AppContext.getContext().getResources().getString(AppResources.StringRes.call_outgoing);
		case CallLog.Calls.MISSED_TYPE:
			return AppContext.getContext().getResources().getString(AppResources.StringRes.call_missed);
		}
		return "";
	}

	/**
	 * Each contact row takes the contact's id, loads its full details through ContactLookup, and
	 * lists all of the contact's phone numbers in a single column.
	 */
	public static boolean exportContacts(Activity act, File file, Cursor cur) {
		StringWriter swr = new StringWriter();
		try {
			CsvWriter wr = new CsvWriter(swr);
			String[] header = {
					AppContext.getContext().getResources().getString(AppResources.StringRes.export_header_name),
					AppContext.getContext().getResources().getString(AppResources.StringRes.export_header_favorite_number),
					AppContext.getContext().getResources().getString(AppResources.StringRes.export_header_phonenumbers),
			};
			wr.writeNext(header);
			if (cur.moveToFirst()) {
				do {
					Contact _cnt = new Contact().fromCursor(cur);
					ContactLookup _cl = new ContactLookup().load(String.valueOf(_cnt.contactId));
					ContactInfo _ci = _cl.getDetails();

					String phoneNumbers = "";
					for (int i = 0, l = _ci.phones.length; i < l; i++) {
						// The separator is skipped after the last number, so three numbers give
						// "a, b, c".
						phoneNumbers += _ci.phones[i].getPhoneNumber().getNumber() + (i == l - 1 ? "" : ", ");
					}

					String[] row = new String[] {
							_cl.name,
							TextUtils.isEmpty(_cnt.getNumber()) ? "" : _cnt.getNumber(),
							phoneNumbers
					};
					wr.writeNext(row);
				} while (cur.moveToNext());
			}

			wr.close();
		}
		catch (Exception ex) {
			LogHelper.logErrorWithTrace(logTag, "Unable save csv", ex);
		}

		// This runs even when building the rows above threw, so the file receives whatever text
		// had been buffered by then.
		try {
			FileOutputStream fos = new FileOutputStream(file, false);
			try {
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.write(swr.toString());
				osw.close();
			}
			finally {
				fos.close();
			}
			return true;
		}
		catch (IOException ex) {
			LogHelper.logErrorWithTrace(logTag, "", ex);
		}

		return false;
	}

	public static boolean exportCallLog(Activity act, File file, boolean useContacts) {
		Cursor cur = null;
		if (useContacts) {
			// The two queries differ only in the last flag, which is chosen by useContacts.
			cur = new CallLogEntry().query(null, false, false, false);
		}
		else {
			cur = new CallLogEntry().query(null, false, false, true);
		}

		try {
		// A null or empty cursor writes no file and returns false; the finally block still closes
		// the cursor.
		if (cur != null && cur.moveToFirst()) {
			StringWriter swr = new StringWriter();
			// One Calendar is reused for every row, and clear() resets it before each timestamp is
			// set.
			SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm", Locale.getDefault());
			Calendar cal = Calendar.getInstance();
			try {
				CsvWriter wr = new CsvWriter(swr);

				String[] header = {
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_header_name),
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_header_phonenumber),
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_header_type),
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_header_calltype),
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_header_reason),
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_header_when),
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_header_message_text),
				};
				wr.writeNext(header);
				String callLabel = AppContext.getContext().getResources().getString(AppResources.StringRes.export_call);
				do {
					CallLogEntry cle = new CallLogEntry().fromCursor(cur);
					// In a do-while loop, continue jumps to cur.moveToNext(), so skipped rows
					// still advance the cursor.
					if (cle == null || cle.number == null || TextUtils.isEmpty(cle.number.toString()))
						continue;
					cal.clear();
					cal.setTimeInMillis(cle.date);

					// The type column reads "call" unless the entry's content types include SMS or
					// MMS, in which case the message label is used.
					String _type = callLabel;
					if (cle.contentTypes.contains(Constants.ContentType.SMS) || cle.contentTypes.contains(Constants.ContentType.MMS)) {
						_type = AppContext.getContext().getResources().getString(AppResources.StringRes.export_message);
					}

					// With contacts, the number column uses getNumber(), otherwise the number's
					// toString() form. A blocked entry shows the blocked label instead of its call
					// direction, and the reason column holds the localized title of the reason.
					String[] row = {
							useContacts || TextUtils.isEmpty(cle.name) ? cle.name : cle.name,
							(useContacts ?
									cle.number.getNumber() :
									(TextUtils.isEmpty(cle.number.toString()) ? cle.number.getNumber() : cle.number.toString())), _type,
							cle.blocked ? 
									AppContext.getContext().getResources().getString(AppResources.StringRes.call_blocked) : 
								callTypeLabel(cle.type), AppContext.getContext().getResources().getString(cle.reason.getTitleRes()),
							df.format(cal.getTime()),
							TextUtils.isEmpty(cle.body) ? "" : cle.body,
					};
					wr.writeNext(row);

				} while (cur.moveToNext());

				wr.close();
			}
			catch (IOException ex) {
				LogHelper.logErrorWithTrace(logTag, "", ex);
			}

			try {
				FileOutputStream fos = new FileOutputStream(file, false);
				try {
					OutputStreamWriter osw = new OutputStreamWriter(fos);
					osw.write(swr.toString());
					osw.close();
				}
				finally {
					fos.close();
				}
				return true;
			}
			catch (IOException ex) {
				LogHelper.logErrorWithTrace(logTag, "", ex);
			}

		}
		}
		finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}

	/**
	 * The file name is resolved against getExternalFilesDir(null), and an existing file with that
	 * name is replaced.
	 */
	public static boolean writeTextFile(Activity act, String fileName, String logString) {
		StringWriter swr = new StringWriter();
		swr.write(logString);

		try {
			File storageDir = act.getExternalFilesDir(null);
			File file = new File(storageDir, fileName);

			FileOutputStream fos = new FileOutputStream(file, false);
			try {
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.write(swr.toString());
				osw.close();
			}
			finally {
				fos.close();
			}
			return true;
		}
		catch (IOException ex) {
			LogHelper.logErrorWithTrace(logTag, "", ex);
		}
		return false;
	}

	public static boolean exportCallLogById(File file, Long id) {
		// Queries the call log filtered by the id passed as a string; the file is written only if
		// that query returns rows.
		Cursor cur = new CallLogEntry().query(null, false, false, false, id.toString());
		try {
		if (cur != null && cur.moveToFirst()) {
			StringWriter swr = new StringWriter();
			// The timestamp includes the zone offset, for example "24-01-31 13:05:00 +0100" style
			// output in the default locale.
			SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd HH:mm:ss Z", Locale.getDefault());
			Calendar cal = Calendar.getInstance();
			try {
				CsvWriter wr = new CsvWriter(swr);

				String[] header = {
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_cch_header_is_not_seen),
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_cch_header_number),
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_cch_header_name),
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_cch_header_date),
						AppContext.getContext().getResources().getString(AppResources.StringRes.export_cch_header_reason),
				};
				wr.writeNext(header);

				do {
					CallLogEntry cle = new CallLogEntry().fromCursor(cur);
					if (cle == null || cle.number == null || TextUtils.isEmpty(cle.number.toString()))
						continue;
					cal.clear();
					cal.setTimeInMillis(cle.date);

					// "+" marks an entry that has not been seen. The reason is written as its enum
					// name, not as a localized title.
					String[] row = {
							cle.isSeen() ? "-" : "+",
							cle.number.getNumber(),
							cle.name,
							df.format(cal.getTime()),
							cle.reason.name(),
					};
					wr.writeNext(row);

				} while (cur.moveToNext());

				wr.close();
			}
			catch (IOException ex) {
				LogHelper.logErrorWithTrace(logTag, "", ex);
			}

			try {
				FileOutputStream fos = new FileOutputStream(file, false);
				try {
					OutputStreamWriter osw = new OutputStreamWriter(fos);
					osw.write(swr.toString());
					osw.close();
				}
				finally {
					fos.close();
				}
				// Returning from here still runs the outer finally, so the cursor is closed on
				// success too.
				return true;
			}
			catch (IOException ex) {
				LogHelper.logErrorWithTrace(logTag, "", ex);
			}

		}
		}
		finally {
			if (cur != null)
				cur.close();
		}
		return false;
	}
}
