/*
 * Runs a debounced background spam check over the call log. scheduleLookup cancels any run that
 * has not yet started and queues a new one five seconds later on one shared thread, so a burst of
 * calls leads to a single lookup. The run reads call log rows, sends the call numbers to the
 * server in one package, then walks the same cursor again. On that second pass it saves spam
 * levels, adds community blacklist entries, caches filter resolutions and clears the flags of
 * non-spam numbers.
 */
package unnamed;

import android.database.Cursor;

import com.seltavio.cca.core.api.Protocol;
import com.seltavio.cca.core.api.structure.LookupPackage;
import com.seltavio.cca.core.cache.PhoneNumberFilterCache;
import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class CallLogLookup {
    /**
     * A single thread means two lookups never run at the same time, so pendingLookup is only
     * replaced by callers and never by a task.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private static ScheduledFuture<?> pendingLookup;

    public static void scheduleLookup() {
        // cancel(false) does not interrupt a run already in progress; only a queued run that has
        // not started is dropped.
        if (pendingLookup != null) pendingLookup.cancel(false);
        pendingLookup = scheduler.schedule(new Runnable() {
            @Override
            public void run() {
                LogHelper.logInfo(this, "Starting lookup");

                CallLogEntry i = new CallLogEntry();
                Cursor cc = i.query();
                if (cc == null) {
                    LogHelper.logError(this, "Lookup preparation resulted in null cursor");
                    return;
                }

                LookupPackage pkg = new LookupPackage();
                pkg.level = false;

                // The first pass collects only rows whose content types include CALL, so SMS-only
                // or MMS-only rows are not sent.
                if (cc.moveToFirst()) {
                    do {
                        CallLogEntry li = new CallLogEntry().fromCursor(cc);
                        if (li.contentTypes.contains(Constants.ContentType.CALL)) {
                            pkg.addCall(li);
                        }
                    } while (cc.moveToNext());
                }

                // With nothing to send, the cursor is closed here because the return skips the
                // close further down.
                if (pkg.numberCount() == 0) {
                    LogHelper.logDebug(this, "Nothing found to lookup");
                    cc.close();
                    return;
                }

                // If the server reports an error, pkg is not reassigned and the sent date is not
                // updated, but the second pass still runs with the unchanged package.
                try {
                    pkg = Protocol.send(pkg);
                    /* Update the sent date after a successful lookup */
                    Preferences.Option.INTERNAL_CALLLOGS_SENT_DATE.set(System.currentTimeMillis());
                } catch (Protocol.APIException e) {
                    LogHelper.logError(this, "Received server error: " +
                            e.getCode() + ". Still continue");
                }

                List<String> callflags = new ArrayList<>();

                // The first pass added at least one row, so the cursor is not empty and the
                // do-while can read the first row directly.
                cc.moveToFirst();
                do {
                    // Any error on one row skips only that row, and the loop moves on to the next
                    // one.
                    try {
                        CallLogEntry li = new CallLogEntry().fromCursor(cc);

                        // Results are keyed by the number's string form; a number with no result
                        // counts as not spam.
                        LookupPackage.Result record = pkg.results.get(li.number.toString());
                        boolean isSpam = record != null && record.spamLevel > 0;

                        /* Precedence of content types: sms > mms > call */

                        Constants.ContentType contentType = Constants.ContentType.CALL;
                        if (li.contentTypes.contains(Constants.ContentType.SMS)) {
                            contentType = Constants.ContentType.SMS;
                        } else if (li.contentTypes.contains(Constants.ContentType.MMS)) {
                            contentType = Constants.ContentType.MMS;
                        }

                        PhoneNumberFilter.Resolution action =
                                PhoneNumberFilter.resolve(li.number, contentType);
                        // A number allowed by a rule rather than a list entry is cached and
                        // skipped, so its spam level and flag stay unchanged.
                        if (!action.fromList && action.reason == PhoneNumberFilter.Reason.WHITE_LIST) {
                            PhoneNumberFilterCache.store(li.number, action, -1);
                            continue;
                        }

                        if (li.needsLookup() || isSpam) {
                            li.setSpamLevel(isSpam ? 1 : 0);
                            li.save();
                        }

                        // A spam number that was already processed falls to the else branch, so
                        // its flag is cleared like a non-spam number's.
                        if (isSpam && !li.isProcessed()) {
                            if (Preferences.Option.GENERAL_ENABLE_CALL_CONTROL.getBoolean() &&
                                    Preferences.Option.GENERAL_USE_COMMUNITY_BLACKLIST.getBoolean()) {
                                BlacklistEntry e = new BlacklistEntry();
                                e.load(li.number.toString(), false);
                                // A blacklist entry is added only when none exists; record is
                                // non-null here because isSpam needs it. The continue also skips
                                // the cache store below.
                                if (e.find() == null) {
                                    e.setNumber(li.number);
                                    e.type = record.callerTypeId;
                                    e.save();
                                }
                                continue;
                            }
                        } else {
                            callflags.add(li.number.toString());
                        }

                        // DND resolutions are not cached.
                        if (action.reason != PhoneNumberFilter.Reason.DND) {
                            PhoneNumberFilterCache.store(li.number, action, -1);
                        }
                    } catch (Throwable e) {
                        // Just fail for current number
                    }
                } while (cc.moveToNext());

                cc.close();

                if (callflags.size() > 0) {
                    String[] numbers = new String[callflags.size()];
                    callflags.toArray(numbers);
                    // All collected numbers have their flags set to 0 in one call after the cursor
                    // is closed.
                    new CallLogEntry().updateFlags(0, numbers);
                }

                // The popup needs a URL from the server, no opt-out, a non-negative delay setting
                // and an elapsed timeout.
                if (!pkg.attorneyUrl.isEmpty()
                        && !Preferences.Option.INTERNAL_DO_NOT_SHOW_ATTORNEY_AGAIN.getBoolean()
                        && Preferences.Option.INTERNAL_SHOW_ATTORNEY_POPUP_DELAY_MS.getLong() >= 0
                        && Preferences.Option.INTERNAL_SHOWED_ATTORNEY_POPUP_TIMEOUT.getLong()
                            < System.currentTimeMillis()) {
                    ((AppContext.AttorneyPopupHandler) AppContext.getApplication()).showAttorneyPopup(pkg.attorneyUrl);
                }

                LogHelper.logInfo(this, "Lookup finished");
            }
        }, 5000, TimeUnit.MILLISECONDS);
    }
}
