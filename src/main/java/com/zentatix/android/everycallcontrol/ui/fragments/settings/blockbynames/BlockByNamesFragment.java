/*
 * Lists blocked names from a database cursor and lets the user add or remove them. The floating
 * button opens a dialog whose text field converts input to capitals, and addName normalises the
 * text, saves it as a BlockedNameEntry and reloads the list. Each row's delete button fades the
 * row out, deletes the entry and reloads the list through refreshList. Each reload swaps in a
 * fresh queryAll cursor and then toggles between the list and the empty-state text.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.settings.blockbynames;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;

import unnamed.AppContext;
import unnamed.BaseViewModel;
import unnamed.BlockedNameEntry;
import androidx.cursoradapter.widget.CursorAdapter;
import unnamed.DialogUtils;
import unnamed.LogHelper;

public class BlockByNamesFragment extends BaseFragment<BaseViewModel> {

    public ListView namesList;
    public TextView emptyView;
    public NameAdapter adapter;
    public AlertDialog dialog;

    /**
     * Called from the adapter's animation callback to reload the list once a row's delete has
     * finished.
     */
    public static void refreshList(final BlockByNamesFragment fragment) {
        fragment.reloadList();
    }

    private void onAddClicked(View view) {
        showAddDialog();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar().showTitleWithBack(getTitle(), this::onBackClick);
    }

    private void onBackClick(View view) {
        activity.onBackPressed();
    }

    public String getTitle() {
        return "Blocked names";
    }

    @Override
    public void initViews() {
        setLayoutResId(R.layout.block_by_names_fragment);
    }

    @Override
    public void onViewModelReady() {

    }

    public final void addName(String name) {
        Context c = AppContext.getContext();
        if (c == null) {
            return;
        }
        if (name != null) {
            // Trims the ends and collapses runs of spaces, so "  JOHN   DOE " becomes "JOHN DOE".
            // Tabs and other whitespace are left as they are. A name that is empty after trimming
            // saves nothing and shows no toast.
            name = name.trim().replaceAll(" +", " ");
            if (!TextUtils.isEmpty(name)) {
                BlockedNameEntry entry = new BlockedNameEntry().withName(name);
                entry.name = name;
                boolean added = entry.save();
                if (added) {
                    reloadList();
                }
                // A toast appears for both outcomes. The list reloads only when save reports
                // success.
                Toast.makeText(AppContext.getContext(), added ? c.getString(R.string.bbn_name_added, name) : c.getString(R.string.error_something_wrong), Toast.LENGTH_LONG).show();
            }
        }

    }

    public final void reloadList() {
        // CursorAdapter.changeCursor closes the previous cursor. The overridden version below also
        // notifies the list.
        adapter.changeCursor(new BlockedNameEntry().queryAll());
        updateEmptyState();
    }

    public final void showAddDialog() {

        LayoutInflater userLayoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams")
        View dialogView = userLayoutInflater.inflate(R.layout.add_block_by_name, null);

        // If inflation fails, the method returns before a dialog is built.
        if (dialogView == null) {
            LogHelper.logWarning(BlockByNamesFragment.this, "Dialog not inflated");
            return;
        }

        EditText name = dialogView.findViewById(R.id.bbn_dialog_name);

        // Replaces any filters already on the field, so typed letters are stored in capitals.
        InputFilter allCapsFilter = new InputFilter.AllCaps();
        name.setFilters(new InputFilter[]{allCapsFilter});

        final AlertDialog.Builder builder = DialogUtils.createBuilder(getContext());
        dialog = builder.create();
        dialog.setView(dialogView, 0, 0, 0, 0);
        // Show is called first because the dialog's content, and with it the buttons looked up
        // below, is only installed once the dialog is shown.
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Opens the keyboard together with the dialog so the name can be typed at once.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }

        dialog.findViewById(R.id.cancel_btn).setOnClickListener(this::onCancelClicked);
        dialog.findViewById(R.id.bbn_block_btn).setOnClickListener(v -> onBlockClicked(name, v));
        name.requestFocus();

    }

    public final void onCancelClicked(View v) {
        dialog.cancel();
    }

    /**
     * The dialog closes after every tap, whether or not the name was valid or saved.
     */
    public final void onBlockClicked(final EditText name, View v) {
        String nameText = name.getText().toString();
        addName(nameText);
        dialog.cancel();
    }

    public final void updateEmptyState() {
        // Returns early when no adapter exists yet, because the adapter is only created in
        // onViewCreated.
        if (adapter == null) {
            return;
        }
        boolean hasItems = adapter.getCount() > 0;
        namesList.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is dismissed when the fragment pauses so that it does not stay open over the
        // paused screen.
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public void onDestroyView() {
        // Closes the adapter's cursor. A new one is queried when the view is created again.
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.block_by_names_fab).setOnClickListener(this::onAddClicked);

        emptyView = (TextView) view.findViewById(R.id.block_by_names_description);
        namesList = (ListView) view.findViewById(R.id.block_by_names_list);

        // Loads the first cursor when the view is created. reloadList replaces it later on.
        adapter = new NameAdapter(getContext(), new BlockedNameEntry().queryAll(), true);
        namesList.setAdapter(adapter);
        updateEmptyState();
    }

    public class NameAdapter extends CursorAdapter {

        public final LayoutInflater inflater;

        public NameAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Adds a notifyDataSetChanged call after each cursor swap, including the swap to null in
         * onDestroyView.
         */
        @Override
        public void changeCursor(Cursor newCursor) {
            super.changeCursor(newCursor);
            notifyDataSetChanged();
        }

        public final void animateDelete(final View view, final BlockedNameEntry c, View deleteView) {
            // Fades the row to transparent over 500 ms. The entry is deleted and the list reloaded
            // only when the animation ends.
            view.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    c.delete();
                    BlockByNamesFragment.refreshList(BlockByNamesFragment.this);
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return inflater.inflate(R.layout.blocked_by_name_item, parent, false);
        }

        @Override
        public void bindView(final View rootView, Context context, Cursor cursor) {
            final BlockedNameEntry c = new BlockedNameEntry().fromCursor(cursor);
            // Rows are recycled, so a view that animateDelete faded to zero alpha is made visible
            // again here.
            rootView.setAlpha(1);
            View deleteBtn = rootView.findViewById(R.id.bbn_item_delete);
            final TextView nameItem = (TextView) rootView.findViewById(R.id.bbn_item_name);

            // A row with an empty name hides its text and delete button but keeps its place in the
            // list.
            if (TextUtils.isEmpty(c.name)) {
                nameItem.setVisibility(View.GONE);
                deleteBtn.setVisibility(View.GONE);
                return;
            } else {
                nameItem.setVisibility(View.VISIBLE);
                deleteBtn.setVisibility(View.VISIBLE);
            }

            nameItem.setText(c.name);
            deleteBtn.findViewById(R.id.bbn_item_delete).setOnClickListener(v -> animateDelete(rootView, c, v));

        }
    }

}
