/*
 * Lists call log entries, either all calls or only blocked ones, in a RecyclerView fed by a Cursor
 * that CallLogAdapter owns. The fragment observes callsChanged on a CallLogViewModel shared
 * through the activity. Each true value makes onDataChanged run a fresh query, but only while
 * needsReload is set and the list sits at its top. DATA_UPDATE events are debounced on a
 * single-thread scheduler and handed back to the UI thread, which sets needsReload and refreshes
 * the view model. Pausing unregisters from events, stops the scheduler and marks entries read;
 * destroying the view releases the cursor and the ad.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.recent;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.CallLog;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.util.Consumer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.google.android.ads.nativetemplates.NativeTemplateStyle;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAd;
import unnamed.BaseFragment;

import java.util.EnumSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.AppContext;
import unnamed.CallLogEntry;
import unnamed.BlockReason;
import com.seltavio.cca.core.configuration.Preferences;
import unnamed.CallLogViewModel;
import unnamed.BrowserUtils;
import unnamed.MessageStore;
import unnamed.ItemClickListener;
import com.seltavio.cca.core.observer.NotificationManager;

public class RecentCallLogFragment extends BaseFragment implements ItemClickListener<CallLogEntry>, NotificationManager.EventListener {
    public ScheduledExecutorService scheduler;
    public NativeAd nativeAd;
    public CallLogViewModel viewModel;
    public ScheduledFuture<?> pendingReload;
    public RecyclerView callLogList;
    public ImageView placeholderImage;
    public TextView headerView;
    public TextView descriptionView;
    /**
     * Default for fragments made without newInstance; onCreateView replaces it with the "filter"
     * argument when one is present.
     */
    public CallLogFilter filter = CallLogFilter.ALL;
    public CallLogAdapter callLogAdapter;
    public LinearLayout adContainer;
    /**
     * Gate shared by two paths: onDataChanged queries only while it is true and then clears it,
     * and onEvent schedules a reload only while it is false. Events that arrive while a load is
     * still owed are therefore dropped.
     */
    public boolean needsReload = true;
    /**
     * Set 100 ms after each resume and never cleared afterwards. onPause reads it: a BLOCKED page
     * paused before that first delay passes marks all entries read rather than only blocked ones.
     */
    public boolean resetOnResume = false;
    /**
     * True while the first visible row is past position 0; while it is true, onDataChanged does
     * not requery the list.
     */
    public boolean scrolledDown = false;
    /**
     * Stores the filter in a field and in the arguments, so a recreated fragment keeps it. A
     * fragment made any other way keeps the default ALL.
     */
    public static RecentCallLogFragment newInstance(CallLogFilter filter) {
        RecentCallLogFragment fragment = new RecentCallLogFragment();
        fragment.setFilter(filter);
        Bundle args = new Bundle();
        args.putSerializable("filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean isCloseable() {
        return false;
    }

    private void markReloadPending() {
        resetOnResume = true;
    }

    /**
     * Requests one native ad: a loaded ad goes to bindNativeAd, and a failure hides the ad
     * container. It runs after each non-empty load, so every reload asks for a new ad.
     */
    private void loadNativeAd() {
        new AdLoader.Builder(activity, "ca-app-pub-0000000000000000/0000000000")
                .forNativeAd(this::bindNativeAd)
                .withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adContainer.setVisibility(View.GONE);
                    }
                }).build().loadAd(new AdRequest.Builder().build());
    }

    public final boolean isValidCall(CallLogEntry se) {
        return checkCall(se, false);
    }

    /**
     * An entry is usable only when it and its number exist and the number is neither empty nor
     * private. Otherwise a toast explains, unless silenceMode is true; isValidCall is the form
     * that shows the toast.
     */
    public final boolean checkCall(CallLogEntry se, boolean silenceMode) {
        if (se != null && se.number != null && !se.number.isEmpty() && !se.number.isPrivate()) {
            return true;
        }
        if (!silenceMode) {
            Toast.makeText(activity, R.string.msg_sorry_no_number, Toast.LENGTH_LONG).show();
        }

        return false;
    }

    public final void initAdapter() {
        // Starts with no cursor, so getItemCount reports 0 until the first query. Row taps go to
        // onCallClicked and the dial button goes to onCallSelected.
        callLogAdapter = new CallLogAdapter(getContext(), null, this, this::onCallSelected);
    }

    public final void onCallSelected(CallLogEntry entry) {
        // Dials only numbers that pass checkCall, and only while the fragment has an activity.
        if (isValidCall(entry) && activity != null && entry.number != null) {
            BrowserUtils.dial(activity, entry.number.toString());
        }
    }

    public final void setFilter(CallLogFilter filterArg) {
        filter = filterArg;
    }

    public final void reloadData() {
        // Set before refresh so the callsChanged value that follows actually requeries instead of
        // being ignored.
        needsReload = true;
        viewModel.refresh();
    }

    public final void postReload() {
        // Runs on the scheduler's thread. The reload touches the view model and, through the
        // observer, the views, so it is moved to the UI thread.
        activity.runOnUiThread(this::reloadData);
    }

    /**
     * Trace of a skipped reload: with the user at row 5, a DATA_UPDATE leads to reloadData and
     * needsReload becomes true, but scrolledDown blocks the query. Because needsReload stays true,
     * onEvent drops further events until a scroll back to the top calls refresh, and that value
     * finally reloads.
     */
    public final void onDataChanged(Boolean isChanged) {
        if (isChanged && callLogAdapter != null && needsReload && !scrolledDown) {
            needsReload = false;
            // Either branch replaces the adapter's cursor and closes the old one.
            if (filter == CallLogFilter.BLOCKED) {
                callLogAdapter.loadBlockedCalls();
            } else {
                callLogAdapter.loadAllCalls();
            }
            // An empty result swaps the list for placeholder texts that match the filter; a
            // non-empty result hides them.
            if (callLogAdapter.cursor.getCount() == 0) {
                callLogList.setVisibility(View.GONE);
                headerView.setText(filter == CallLogFilter.BLOCKED ? R.string.no_blocked_calls : R.string.no_calls);
                descriptionView.setText(filter == CallLogFilter.BLOCKED ? R.string.no_blocked_recent_calls_title : R.string.no_recent_calls_title);

                placeholderImage.setVisibility(View.VISIBLE);
                headerView.setVisibility(View.VISIBLE);
                descriptionView.setVisibility(View.VISIBLE);
            } else {
                callLogList.setVisibility(View.VISIBLE);
                if (AppContext.isAdsEnabled()) {
                    // bindNativeAd destroys the previous ad, so repeated loads hold one ad at a
                    // time.
                    loadNativeAd();
                }
                placeholderImage.setVisibility(View.GONE);
                headerView.setVisibility(View.GONE);
                descriptionView.setVisibility(View.GONE);
            }
        }
    }

    public final void bindNativeAd(NativeAd ad) {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        nativeAd = ad;

        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

        // The template lives inside adContainer, which stays hidden until an ad is bound here.
        TemplateView templateView = adContainer.findViewById(R.id.recent_ad_template);

        templateView.setStyles(styles);
        templateView.setNativeAd(ad);

        adContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onCallClicked(CallLogEntry entry) {
        // The host activity must be a MainActivity; any other host makes this cast throw.
        this.viewModel.openCallDetails((MainActivity) activity, entry.id);
    }

    @Override
    public void onEvent(NotificationManager.Event eventType, Class<?> aClass, Object o) {
        // Only DATA_UPDATE acts; DATA_SYNC_FINISH, though registered in onResume, passes through
        // with no effect. The scheduler is made lazily because onPause shuts it down and drops it.
        if (eventType == NotificationManager.Event.DATA_UPDATE && !needsReload) {
            if (scheduler == null) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            // Example: three events 50 ms apart cancel the first two tasks, leaving one reload 150
            // ms after the last event. cancel(false) lets a task that is already running finish.
            if (pendingReload != null) {
                pendingReload.cancel(false);
            }
            // coalesce bursts of updates into a single reload
            pendingReload = scheduler.schedule(this::postReload, 150, TimeUnit.MILLISECONDS);
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // A new view starts with a load owed, so the first callsChanged value fills the list.
        needsReload = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calllog_list, container, false);
        // The stored argument overrides the field, restoring the value newInstance put there.
        if (getArguments() != null && getArguments().getSerializable("filter") != null) {
            filter = (CallLogFilter) getArguments().getSerializable("filter");
        }
        initAdapter();
        adContainer = v.findViewById(R.id.recent_add_place);
        // Scoped to the activity, so every page in that activity shares one view model and one
        // callsChanged. A refresh from either page reaches both observers, and each observer runs
        // the query for its own filter.
        viewModel = new ViewModelProvider(requireActivity()).get(CallLogViewModel.class);
        // Bound to the view's lifecycle, so no callbacks arrive once the view is destroyed.
        viewModel.callsChanged.observe(getViewLifecycleOwner(), this::onDataChanged);

        callLogList = v.findViewById(R.id.call_log);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        callLogList.setLayoutManager(layoutManager);
        callLogList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                boolean previouslyScrolledDown = scrolledDown;
                scrolledDown = layoutManager.findFirstVisibleItemPosition() > 0;
                // Only the move from scrolled down back to the top refreshes, catching up on any
                // reload that onDataChanged skipped in the meantime.
                if(previouslyScrolledDown && !scrolledDown) {
                    viewModel.refresh();
                }
            }
        });

        placeholderImage = v.findViewById(R.id.placeHolder_image);
        headerView = v.findViewById(R.id.placeHolder_header);
        descriptionView = v.findViewById(R.id.placeHolder_description);

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        onSaveInstanceState(new Bundle());

        // Stops events while paused. shutdownNow drops any pending debounced reload, and nulling
        // the scheduler lets onEvent build a new one after the next resume.
        NotificationManager.unregister(RecentCallLogFragment.this);
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        // Resets state so the next callsChanged value starts with the list treated as at its top
        // and with a load owed.
        needsReload = true;
        scrolledDown = false;
        // A BLOCKED page marks only blocked entries read once resetOnResume is set; every other
        // case, including any ALL page, marks all entries read.
        if (filter == CallLogFilter.BLOCKED && resetOnResume)  {
            new CallLogEntry().markBlockedAsRead();
        } else {
            new CallLogEntry().markAllAsRead();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sets the adapter on every start, on the list bound in onCreateView.
        callLogList.setAdapter(callLogAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page that comes to the front loads again: changes made while it was off screen are shown.
        needsReload = true;
        viewModel.refresh();
        // After the delay, markReloadPending sets resetOnResume.
        handler.postDelayed(this::markReloadPending, 100);
        // Listens for updates from both CallLogEntry and MessageStore, so a message change can
        // also schedule a call log reload.
        NotificationManager.register(RecentCallLogFragment.this, EnumSet.of(NotificationManager.Event.DATA_UPDATE, NotificationManager.Event.DATA_SYNC_FINISH), CallLogEntry.class, MessageStore.class);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // After the observer is removed, the ad and cursor are released. The cursor field is
        // nulled so getItemCount returns 0 and a later swapCursor does not close it a second time.
        viewModel.callsChanged.removeObservers(getViewLifecycleOwner());
        if (nativeAd != null) {
            nativeAd.destroy();
        }
        if (callLogAdapter != null && callLogAdapter.cursor != null) {
            callLogAdapter.cursor.close();
            callLogAdapter.cursor = null;
        }
        super.onDestroyView();
    }

    /**
     * The rows of the call log: name (or number), number, time and, for blocked calls, the block
     * reason. A tap on a row opens the call's details; the call button dials the number.
     */
    public static class CallLogAdapter extends RecyclerView.Adapter<CallLogAdapter.ViewHolder> {
        /**
         * Owned by the adapter: swapCursor closes each cursor it replaces, and the fragment closes
         * the last one in onDestroyView.
         */
        public Cursor cursor;
        public final Context context;
        public final ItemClickListener<CallLogEntry> clickListener;
        public final Consumer<CallLogEntry> selectListener;

        public CallLogAdapter(Context context, Cursor cursor, ItemClickListener<CallLogEntry> clickListener, Consumer<CallLogEntry> selectListener) {
            this.context = context;
            this.cursor = cursor;
            this.clickListener = clickListener;
            this.selectListener = selectListener;
        }

        /** Calls of the phone and of the Call Control Home devices, newest first. */
        public final void loadAllCalls() {
            swapCursor(new CallLogEntry().query(null, false, false, false));
        }

        public final void loadBlockedCalls() {
            // Same query as loadAllCalls except that the last argument is true.
            swapCursor(new CallLogEntry().query(null, false, false, true));
        }

        private void swapCursor(Cursor newCursor) {
            // Skips the close when the query returns the very cursor already held, which would
            // otherwise be closed while still in use.
            if (cursor != null && cursor != newCursor) {
                cursor.close();
            }
            cursor = newCursor;
            notifyDataSetChanged();
        }

        public final CallLogEntry getCallAt(int position) {
            // Moves the shared cursor, so each call reads the row at that position and leaves the
            // cursor there.
            cursor.moveToPosition(position);
            return new CallLogEntry().fromCursor(cursor);
        }

        @Override
        public int getItemCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recent_call_log_item, parent, false);
            ViewHolder holder = new ViewHolder(v);
            v.setOnClickListener(view -> {
                // A tap that arrives while the adapter is changing can have no position; such taps
                // are ignored.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onCallClicked(getCallAt(position));
                }
            });
            holder.dialButton.setOnClickListener(view -> {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    selectListener.accept(getCallAt(position));
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            CallLogEntry entry = getCallAt(position);
            // Example: a private number shows the number_private string, an unknown one shows
            // number_unknown, a normal one shows its formatted form, and a null number shows empty
            // text.
            String number = entry.number == null ? "" : entry.number.isPrivate() ? context.getString(R.string.number_private)
                    : entry.number.isUnknown() ? context.getString(R.string.number_unknown) : entry.number.getFormatted();
            // Without a name, the number fills the name line and the separate number line is
            // hidden, so the number is not shown twice.
            holder.nameView.setText(TextUtils.isEmpty(entry.name) ? number : entry.name);
            holder.numberView.setText(number);
            holder.numberView.setVisibility(TextUtils.isEmpty(entry.name) ? View.GONE : View.VISIBLE);
            // Relative to now with minute resolution and abbreviated, so a call made five minutes
            // ago reads as a short "5 min. ago" style text.
            holder.timeView.setText(DateUtils.getRelativeTimeSpanString(entry.date, System.currentTimeMillis(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE));
            if (entry.blocked) {
                // A label configured for the reason id wins over the reason's own title.
                BlockReason label = entry.reasonId != null ? Preferences.getBlockReasons().get(entry.reasonId) : null;
                // Without a configured label, entry.reason must be non-null to supply its title
                // resource.
                holder.reasonView.setText(label != null ? label.label : context.getString(entry.reason.getTitleRes()));
                holder.reasonView.setVisibility(View.VISIBLE);
            } else {
                holder.reasonView.setVisibility(View.GONE);
            }
            // Unread entries are bold and blocked entries are red.
            holder.nameView.setTypeface(null, entry.isRead() ? Typeface.NORMAL : Typeface.BOLD);
            holder.nameView.setTextColor(context.getResources().getColor(entry.blocked ? R.color.newdesign_light_red : R.color.darkgrey_fontcolor));
            // Outgoing wins: a blocked outgoing call keeps the outgoing icon, while a blocked
            // incoming call gets the missed icon.
            holder.typeIcon.setImageResource(entry.type == CallLog.Calls.OUTGOING_TYPE ? android.R.drawable.sym_call_outgoing
                    : entry.type == CallLog.Calls.MISSED_TYPE || entry.blocked ? android.R.drawable.sym_call_missed
                    : android.R.drawable.sym_call_incoming);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView typeIcon;
            public final TextView nameView;
            public final TextView numberView;
            public final TextView timeView;
            public final TextView reasonView;
            public final View dialButton;

            public ViewHolder(View v) {
                super(v);
                typeIcon = v.findViewById(R.id.call_log_type_icon);
                nameView = v.findViewById(R.id.call_log_name);
                numberView = v.findViewById(R.id.call_log_number);
                timeView = v.findViewById(R.id.call_log_time);
                reasonView = v.findViewById(R.id.call_log_reason);
                dialButton = v.findViewById(R.id.call_log_dial);
            }
        }
    }

    public enum CallLogFilter {
        ALL,
        BLOCKED;

        /**
         * Builds a new array on each call, always in the order ALL, BLOCKED.
         */
        public static CallLogFilter[] asArray() {
            return new CallLogFilter[]{ALL, BLOCKED};
        }
    }
}
