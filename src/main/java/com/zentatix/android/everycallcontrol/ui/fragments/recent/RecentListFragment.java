/*
 * Shows a phone-number field above a list of recent call-log or message entries, and turns user
 * input into a lookup screen. Pressing GO or DONE, tapping the lookup button, or tapping a list
 * row all lead to startLookup, which hides the keyboard and asks MainActivity to show
 * LookupFragment with the number in a Bundle. setupToolbar fills the nav bar filter with the two
 * RecentOption values. onFilterChanged takes the chosen option, swaps the adapter's cursor and
 * rewrites the list header.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.recent;

import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;
import com.zentatix.android.everycallcontrol.LookupFragment;
import com.seltavio.cca.ui.CCANavBarFilter;

import com.seltavio.cca.ui.CCANavBar;
import unnamed.DialogUtils;
import unnamed.CallLogEntry;
import unnamed.LookupRecentAdapter;
import unnamed.RecentListPresenter;
import unnamed.RecentOption;

public class RecentListFragment extends BaseFragment<RecentListPresenter> {
  public EditText numberEditText;
  public LookupRecentAdapter recentAdapter;

  public CCANavBarFilter navBarFilter;

  /**
   * Returns true only for the GO and DONE actions, after starting a lookup with the trimmed text;
   * any other action returns false so normal editor handling goes on.
   */
  private boolean handleEditorAction(final TextView view, final int actionId, final KeyEvent event) {
    if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
      final String number = view.getText().toString().trim();
      startLookup(number);
      return true;
    }
    return false;
  }

  /**
   * Rebuilds a CallLogEntry from the row's cursor and copies its number into the edit field, so
   * the looked-up number stays visible; a null item does nothing.
   */
  private void onRecentItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
    final Cursor cursor = (Cursor) recentAdapter.getItem(position);
    if (cursor == null) {
      return;
    }
    final CallLogEntry request = new CallLogEntry();
    request.fromCursor(cursor);
    numberEditText.setText(request.number.toString());
    startLookup(request.number.toString());
  }

  private void onLookupClick(final View v) {
    final String number = numberEditText.getText().toString().trim();
    startLookup(number);
  }

  @Override
  public void onViewModelReady() {
  }

  public final void startLookup(final String number) {
    // Callers trim first, so input of only spaces also ends here and opens no lookup screen.
    if (number.isEmpty()) {
      return;
    }
    DialogUtils.hideKeyboard(activity, numberEditText);
    final Bundle args = new Bundle();
    args.putString(LookupFragment.KEY_LOOKUP_PHONE_NUMBER, number);
    ((MainActivity) activity).showFragment(this, LookupFragment.class, args);
  }

  @Override
  public void onFilterChanged(final Object data, final boolean subscription) {
    super.onFilterChanged(data, subscription);
    RecentOption recentOption = (RecentOption) data;
    // The query gets true only for RO_RECENT_MESSAGES, so choosing the calls option passes false.
    recentAdapter.changeCursor(new CallLogEntry().queryRecent(RecentOption.RO_RECENT_MESSAGES == recentOption));
    TextView listHeader = (TextView) getView().findViewById(R.id.list_header);
    // The header is the lookup_recent_prefix string formatted with the chosen option's label.
    listHeader.setText(getString(R.string.lookup_recent_prefix, getString(recentOption.labelResId)));
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    numberEditText = (EditText) view.findViewById(R.id.number_for_lookup);
    numberEditText.setOnEditorActionListener((v, actionId, event) -> handleEditorAction(v, actionId, event));
    recentAdapter = new LookupRecentAdapter(activity, null);
    final ListView listView = (ListView) view.findViewById(R.id.list);
    listView.setAdapter(recentAdapter = new LookupRecentAdapter(activity, null));
    listView.setOnItemClickListener((parent, itemView, position, id) -> onRecentItemClick(parent, itemView, position, id));
    view.findViewById(R.id.go_lookup).setOnClickListener(v -> onLookupClick(v));
    // This uses navBarFilter, which is only assigned in setupToolbar, so that method must run
    // before this one.
    navBarFilter.select(RecentOption.RO_RECENT_CALLS);
  }

  @Override
  public void setupToolbar() {
    CCANavBar helpMenu = getNavBar();
    super.setupToolbar();
    helpMenu.clearButtons();
    navBarFilter = helpMenu.getFilterView();
    // Each option is registered with its own RecentOption as its data, which matches the cast in
    // onFilterChanged.
    navBarFilter.addOption(RecentOption.RO_RECENT_CALLS.labelResId, RecentOption.RO_RECENT_CALLS);
    navBarFilter.addOption(RecentOption.RO_RECENT_MESSAGES.labelResId, RecentOption.RO_RECENT_MESSAGES);
  }

  /**
   * Provide the layout id and header view values
   */
  @Override
  public void initViews() {
    layoutResId = R.layout.recent_list_fragment;
    headerView = null;
  }
}
