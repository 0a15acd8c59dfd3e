/*
 * Drives a phone-number lookup screen: setup checks connectivity and the number, then runs a
 * lookup request on a BackgroundWorker, and applyLookup turns a lookup result into LiveData values
 * for name, subtitle, status text, status color and a spam score. Reports are fetched ten at a
 * time by loadReports, with page as the offset counter that publishReports advances, and
 * onReportsLoaded clears hasMore on a short page. A reverse lookup can be run once, and searched
 * blocks a repeat after its result is handled. setup must run first, because the other methods
 * read fragment, context and account.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.lookup;

import com.seltavio.cca.core.api.structure.ReportsPackage;
import com.seltavio.cca.core.api.structure.LookupPackage;
import com.seltavio.cca.core.api.Protocol;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;
import com.seltavio.cca.core.service.BackgroundJob;
import com.seltavio.cca.core.service.BackgroundWorker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Objects;

import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.BlacklistEntry;
import unnamed.BaseViewModel;
import unnamed.DialogUtils;
import unnamed.ReverseLookupRequest;
import androidx.lifecycle.MutableLiveData;
import unnamed.AppContext;

public class LookupViewModel extends BaseViewModel {
    public Context context;
    public BaseFragment fragment;
    /**
     * Number of report pages of ten already published; loadReports multiplies it by 10 to get the
     * request offset.
     */
    public int page = 0;
    public final MutableLiveData<String> displayName = new MutableLiveData<>();
    public final MutableLiveData<String> statusText = new MutableLiveData<>();
    public final MutableLiveData<Integer> statusIconColor = new MutableLiveData<>();
    public final MutableLiveData<String> subtitle = new MutableLiveData<>();
    public final MutableLiveData<Integer> score = new MutableLiveData<>();
    public final MutableLiveData<Integer> totalCount = new MutableLiveData<>();
    public final MutableLiveData<Boolean> firstPageLoaded = new MutableLiveData<>();
    public final MutableLiveData<Long> firstReported = new MutableLiveData<>();
    public final MutableLiveData<Long> lastReported = new MutableLiveData<>();
    public final MutableLiveData<Boolean> hasMore = new MutableLiveData<>();
    public final MutableLiveData<ArrayList<ReportsPackage.Report>> results = new MutableLiveData<>();
    public final MutableLiveData<Boolean> finished = new MutableLiveData<>();
    public TelephoneNumber account;
    /**
     * Set by onReverseLookupResult whether or not a name was found, so every later
     * startReverseLookup only shows the already-searched dialog.
     */
    public boolean searched = false;

    public LookupViewModel(Application application) {
        super(application);
    }

    /**
     * Used as the error dialog's dismiss listener, so closing any error leaves the screen.
     */
    private void goBackOnDismiss(DialogInterface dialog) {
        Objects.requireNonNull(fragment.activity).onBackPressed();
    }

    /**
     * After a reset, the next loadReports asks for offset 0 and onReportsLoaded flags the first
     * page again.
     */
    public void resetPage() {
        page = 0;
    }

    public void startReverseLookup() {
        if (this.account == null)
            return;
        // A second search is refused with a dialog instead of a new request.
        if (searched) {
            DialogUtils.createBuilder(fragment.getContext())
                    .setMessage(R.string.lookup_already_searched)
                    .setCancelable(true)
                    .setNegativeButton(R.string.close_btn_text, null)
                    .create()
                    .show();
            return;
        }
        BackgroundWorker.start("lookup_reverse", fragment, new BackgroundJob() {
            @Override
            public void run(BackgroundWorker worker, Intent intent, TelephoneNumber account) {
                try {
                    ReverseLookupRequest request = new ReverseLookupRequest();
                    request.addNumber(account, false);
                    ReverseLookupRequest.Result[] array = Protocol.send(request).results.values().toArray(new ReverseLookupRequest.Result[0]);
                    // Only the first entry of the results map is used; an empty response yields an
                    // empty Result rather than null.
                    worker.finish(intent, array.length > 0 ? array[0] : ReverseLookupRequest.Result.empty());
                } catch (Protocol.APIException e) {
                    worker.fail(intent, e);
                }
            }
        }, this.account);
    }

    public final void applyLookupResult(LookupPackage.Result result) {
        String newDisplayName;
        String newSubtitle;
        // When the caller name is empty or just repeats the number, the formatted number becomes
        // the title and details alone the subtitle; otherwise, for name "Acme" and details
        // "Office", the subtitle is the formatted number followed by ", Office".
        if (result.phoneNumber.equals(result.callerName) || result.callerName.isEmpty()) {
            newDisplayName = account.getFormatted();
            newSubtitle = result.details;
        } else {
            newDisplayName = result.callerName;
            newSubtitle = String.format("%s%s",
                    account.getFormatted(),
                    TextUtils.isEmpty(result.details) ? "" : ", " + result.details);
        }
        displayName.postValue(newDisplayName);
        subtitle.postValue(newSubtitle);
    }

    public final void applyReverseResult(ReverseLookupRequest.Result result) {
        String newDisplayName;
        String newSubtitle;
        // For an empty name, the title is the formatted account plus ", details" when details
        // exist, and the subtitle is cleared; a name equal to the number is shown as the title
        // with those details. A distinct name gets the raw number and details as subtitle instead.
        if (result.number.equals(result.name) || result.name.isEmpty()) {
            newDisplayName = String.format("%s%s",
                    TextUtils.isEmpty(result.name) ? account.getFormatted() : result.name,
                    TextUtils.isEmpty(result.details) ? "" : ", " + result.details);
            newSubtitle = "";
        } else {
            newDisplayName = result.name;
            newSubtitle = String.format("%s%s",
                    result.number,
                    TextUtils.isEmpty(result.details) ? "" : ", " + result.details);
        }
        displayName.postValue(newDisplayName);
        subtitle.postValue(newSubtitle);
    }

    public void onReportsLoaded(ReportsPackage.ReportsPage result) {
        if (result.totalCount > 0)
            totalCount.postValue(result.totalCount);
        // Checked before publishReports, because publishReports increments page.
        if (page == 0)
            firstPageLoaded.postValue(true);
        publishReports(result);
        // A page with fewer than ten reports means the end was reached; a full page leaves hasMore
        // unchanged.
        if (result.reports.length < 10)
            hasMore.postValue(false);
    }

    public final void publishReports(ReportsPackage.ReportsPage result) {
        ArrayList<ReportsPackage.Report> list = new ArrayList<>(Arrays.asList(result.reports));
        // Reports are ordered by their own compareTo before being posted.
        Collections.sort(list, ReportsPackage.Report::compareTo);
        list.toArray(new ReportsPackage.Report[list.size()]);
        results.postValue(list);
        ++page;

        notifyDataChanged();
    }

    /**
     * counts[0] is read as a month from 1 to 12 and the remaining entries are summed as activity,
     * so a non-null array must have at least one element.
     */
    public final int computeScore(int status, int[] counts) {
        if (counts == null)
            return 0;
        int sum = 0;
        float safeListSpamScore = 0;
        int currentMonth = (1 + Calendar.getInstance().get(Calendar.MONTH));
        // Months from counts[0] to now, wrapping over the year end: with the current month 3 and
        // counts[0] 5 the span is (12 - 5) + 3 = 10, and when both months are equal the span is
        // 12.
        float monthSpan = (currentMonth > counts[0]) ? (currentMonth - counts[0]) : ((12 - counts[0]) + currentMonth);
        for (int i = 1; i < counts.length; i++)
            sum += counts[i];
        // sum is divided by a float, so the average keeps its fraction.
        safeListSpamScore = sum / monthSpan; //Average per month

        float res = 0;
        // Status 0 scales the average from zero, status 1 starts at 31 and any other status starts
        // at 71. For example, month 3, counts {1, 4, 6} gives span 2, average 5, and status 1
        // gives 31 + 1.95, truncated to 32.
        switch (status) {
            case 0:
                res = 0.3f * safeListSpamScore;
                break;
            case 1:
                res = 31 + 0.39f * safeListSpamScore;
                break;
            default:
                res = 71 + 0.29f * safeListSpamScore;
        }
        return (int) res;
    }

    public void loadReports() {
        if (account == null) {
            finished.postValue(true);
            return;
        }

        // Requests ten reports starting at page * 10, so page 2 asks for offset 20.
        BackgroundWorker.start("reports", fragment, new BackgroundJob() {
            @Override
            public void run(BackgroundWorker worker, Intent intent, TelephoneNumber account, Integer offset, Integer limit) {
                try {
                    ReportsPackage request = new ReportsPackage();
                    request.number = account;
                    request.offset = offset;
                    request.limit = limit;
                    ReportsPackage.ReportsPage response = Protocol.send(request).page;
                    worker.finish(intent, response);
                } catch (Protocol.APIException e) {
                    worker.fail(intent, e);
                }
            }
        }, account, page * 10, 10);
    }

    public void setup(BaseFragment fragment, TelephoneNumber account) {
        this.account = account;
        this.fragment = fragment;
        context = fragment.getContext();

        // Without a connection, an error dialog is shown and finished is posted, so no lookup
        // starts.
        if (!AppContext.isOnline()) {
            showError(-500, context.getString(R.string.msg_no_internet_connection), new Protocol.APIException(context.getString(R.string.msg_no_internet_connection), -500));
            finished.postValue(true);
            return;
        }

        if (account == null) {
            finished.postValue(true);
            return;
        }

        BackgroundWorker.start("lookup", fragment, new BackgroundJob() {
            @Override
            public void run(BackgroundWorker worker, Intent intent, TelephoneNumber account) {
                try {
                    LookupPackage request = new LookupPackage();
                    request.addNumber(account, false);
                    LookupPackage.Result[] array = Protocol.send(request).results.values().toArray(new LookupPackage.Result[0]);
                    // As with the reverse lookup, only the first returned result is passed on, or
                    // an empty one when there is none.
                    worker.finish(intent, array.length > 0 ? array[0] : LookupPackage.Result.empty());
                } catch (Protocol.APIException e) {
                    worker.fail(intent, e);
                }
            }
        }, account);
    }

    public void showError(Integer errorCode, String msgProvided, Protocol.APIException error) {

        String msg;
        // The exception text wins unless it is empty or the literal "null"; then msgProvided is
        // used, or a generic internal-error string when that is empty too.
        if (!TextUtils.isEmpty(error.getLocalizedMessage()) && !"null".equals(error.getMessage()))
            msg = error.getLocalizedMessage();
        else if (TextUtils.isEmpty(msgProvided))
            msg = context.getString(R.string.error_internal_error);
        else
            msg = msgProvided;

        AlertDialog.Builder builder = DialogUtils.createBuilder(context)
                .setMessage(msg)
                .setCancelable(true)
                .setNegativeButton(R.string.close_btn_text, null)
                .setOnDismissListener(this::goBackOnDismiss);
        builder.create().show();
    }

    public void applyLookup(LookupPackage.Result result) {
        // A result without a phone number only ends loading and leaves all other fields unchanged.
        if (TextUtils.isEmpty(result.phoneNumber)) {
            finished.postValue(true);
            return;
        }
        firstReported.postValue(result.firstReported);
        lastReported.postValue(result.lastReported);

        // Spam numbers are saved to the blacklist once; load followed by a null getNumber means no
        // stored entry exists, so an existing entry keeps its type.
        if (result.spamLevel > 0) {
            BlacklistEntry dr = new BlacklistEntry();
            dr.load(result.phoneNumber, false);
            if (dr.getNumber() == null) {
                dr.setNumber(AppContext.numberParser.parse(result.phoneNumber));
                dr.type = result.callerTypeId;
                dr.save();
            }
        }

        applyLookupResult(result);

        int statusIconColorVar = R.color.colorDefaultGreen;
        String statusTextVar;
        // Spam level 0 is green or, with suspectFlag 1, the suspected-spam color; any other level
        // is red, with the caller type added to the text when present.
        if (result.spamLevel == 0) {
            if (result.suspectFlag == 1) {
                statusIconColorVar = R.color.moSuspectedSpamColor;
                statusTextVar = context.getResources().getString(R.string.lookup_suspected_spam);
            } else {
                statusTextVar = context.getString(R.string.lookup_clean_number);
            }
        } else {
            statusIconColorVar = R.color.colorTextRed;
            statusTextVar = context.getResources().getString(TextUtils.isEmpty(result.callerType) ? R.string.lookup_spammer : R.string.lookup_spammer_with_type, result.callerType);
        }
        statusIconColor.postValue(statusIconColorVar);
        statusText.postValue(statusTextVar);
        // finished is posted before the score, so observers of finished may run before score has a
        // value.
        finished.postValue(true);

        // The score uses spamLevel as status and activity as monthly counts; a null activity array
        // gives 0.
        score.postValue(computeScore(result.spamLevel, result.activity));
    }

    public void onReverseLookupResult(ReverseLookupRequest.Result result) {
        // With no name, only a toast is shown and the displayed name and subtitle stay as they
        // were.
        if (TextUtils.isEmpty(result.name))
            Toast.makeText(context, R.string.error_lookup_no_realname_found, Toast.LENGTH_LONG).show();
        else
            applyReverseResult(result);
        searched = true;
    }
}
