/*
 * Lets the user pick area codes whose callers are white-listed. populate merges the suggested
 * codes from Preferences with the stored area-code rules found by getRulesByApplicableAreaCodes.
 * It drops black-listed codes and marks white-listed ones as selected. showAreaCodeDialog edits
 * selectedAreaCodes in place through a multi-choice dialog whose footer lets the user type extra
 * codes, which are appended to allAreaCodes. saveSettings runs only when the enable button is
 * checked: it matches the selection against the stored white-list rules, deletes unchecked ones,
 * creates missing ones, and switches blocking on if anything was left to create.
 */
package com.seltavio.cca.ui.interview;

import com.seltavio.cca.core.configuration.Constants;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import com.seltavio.cca.core.configuration.Preferences;
import unnamed.BlockingState;
import unnamed.DialogUtils;
import unnamed.LogHelper;
import com.seltavio.cca.core.input.TelephoneNumber;
import unnamed.NumberFormatter;
import unnamed.PhoneUtils;
import unnamed.Regions;
import unnamed.BlacklistEntry2;

public class AreaCodeSuggestionsSlide extends RadioButtonSettingSlide {
    /**
     * Codes offered in the dialog, in display order. Dialog item positions index into this list,
     * so after populate codes are only appended. getRulesByApplicableAreaCodes looks up rules only
     * for codes listed here.
     */
    private ArrayList<String> allAreaCodes = new ArrayList<>();
    /**
     * Codes the user has checked. saveSettings copies it into a work list of rules still to
     * create.
     */
    private ArrayList<String> selectedAreaCodes = new ArrayList<>();
    /**
     * Set on the first dialog opening so the select-all default applies once; after that an empty
     * selection stays empty.
     */
    private boolean preselectionDone;
    /**
     * The most recent dialog; showAreaCodeDialog dismisses it before building a replacement.
     */
    public AlertDialog areaCodeDialog;

    public AreaCodeSuggestionsSlide(Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.interview_suggest_area_codes;
    }

    @Override
    public void populate() {
        super.populate();

        // Codes from stored rules are never added here, so a stored rule for a code that is not
        // suggested is neither shown nor found by the rule lookup.
        allAreaCodes.addAll(Arrays.asList(Preferences.getSuggestedAreaCodes()));

        // The array is a snapshot, so removing codes from allAreaCodes inside the loop does not
        // disturb the iteration.
        BlacklistEntry2 rules[] = getRulesByApplicableAreaCodes();
        for (BlacklistEntry2 rule : rules) {
            String rulePattern = rule.number.getAreaCode();
            if (rulePattern == null) {
                continue;
            }

            // A black-listed code is hidden entirely by removing it from both lists, so
            // saveSettings never sees it or its rule.
            if (rule.listType == Constants.PermissionType.BLACK_LIST) {
                allAreaCodes.remove(rulePattern);
                selectedAreaCodes.remove(rulePattern);
            }

            // An existing white-list rule marks its code as already selected. For example,
            // suggestions [A, B] with a white rule for B give the selection [B].
            if (rule.listType == Constants.PermissionType.WHITE_LIST) {
                selectedAreaCodes.add(rulePattern);
            }

        }

        ((TextView) findViewById(R.id.interview_title)).setText(R.string.interview_area_callers_screen_title);
        ((TextView) findViewById(R.id.interview_description))
            .setText(Html.fromHtml(getContext().getString(R.string.interview_area_callers_screen_description,
                                                          TextUtils.join(", ", Regions.getRegionMap(true).keySet()))));

        // Opens the dialog again so the selection can be changed; it is hidden when disable is
        // chosen.
        final TextView addAreaCodeView = (TextView) findViewById(R.id.add_areacode);
        addAreaCodeView.setText(Html.fromHtml(getContext().getString(R.string.modify_btn)));
        addAreaCodeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showAreaCodeDialog();
            }
        });

        // Choosing enable reveals the modify link and opens the dialog right away.
        findViewById(R.id.rdb_enable).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addAreaCodeView.setVisibility(View.VISIBLE);
                showAreaCodeDialog();
            }
        });

        findViewById(R.id.rdb_disable).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                addAreaCodeView.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void refresh() {
        super.refresh();
    }

    @Override public void saveSettings() {
        super.saveSettings();
        RadioButton btnDisable = (RadioButton) findViewById(R.id.rdb_disable);
        RadioButton btnEnable = (RadioButton) findViewById(R.id.rdb_enable);

        // Leaves the stored rules untouched if either radio button is missing from the layout.
        if (btnDisable == null || btnEnable == null) {
            return;
        }

        // With disable chosen nothing is written: existing white-list rules are kept, not deleted.
        if (!btnEnable.isChecked()) {
            return;
        }

        // A work list of codes still lacking a rule; stored rules strike codes off it. Example:
        // selected [A, B] with stored white rules for B and C strikes off B, deletes C's rule, and
        // creates a rule for A.
        ArrayList<String> codesToCreate = new ArrayList<>(selectedAreaCodes);
        for (BlacklistEntry2 rule : getRulesByApplicableAreaCodes()) {
            String rulePattern = rule.number.getAreaCode();
            if (rulePattern == null) {
                continue;
            }

            // Black-list rules are ignored here; only white-list rules are matched or deleted.
            if (rule.listType == Constants.PermissionType.WHITE_LIST) {
                if (codesToCreate.contains(rulePattern)) {
                    codesToCreate.remove(rulePattern);
                } else {
                    rule.delete();
                }
            }
        }

        for (String selectedAreaCode : codesToCreate) {
            TelephoneNumber areaCodePattern = null;
            // The first region that accepts the code decides the pattern, the same lookup
            // getRulesByApplicableAreaCodes uses, so created rules are found on the next visit.
            for (int i = 0, len = Regions.count(); i < len; i++) {
                areaCodePattern = TelephoneNumber.forAreaCode(selectedAreaCode, Regions.get(i));
                if (areaCodePattern != null) {
                    break;
                }
            }

            // A code that no region accepts is logged and skipped; the remaining codes are still
            // created.
            if (areaCodePattern == null) {
                LogHelper.logWarning(this, "Cannot apply rule for area code " + selectedAreaCode);
                continue;
            }

            BlacklistEntry2 rule = new BlacklistEntry2();
            rule.setNumber(areaCodePattern);
            rule.number = areaCodePattern;
            rule.listType = Constants.PermissionType.WHITE_LIST;
            rule.maskType = TelephoneNumber.Mask.AREA_CODE;
            // New rules apply to every content type.
            rule.channels = EnumSet.allOf(Constants.ContentType.class);
            rule.save();
        }

        // Blocking is switched on whenever the work list was non-empty, including codes skipped
        // above. Deleting rules alone leaves the blocking state as it is.
        if (codesToCreate.size() != 0) {
            if (!BlockingState.isActive()) {
                BlockingState.setActive(true);
            }
            if (!BlockingState.isEnabled()) {
                BlockingState.setEnabled(true);
            }
        }
    }

    private void showAreaCodeDialog() {
        // Closing a dialog that is showing first lets the add button call this method again to
        // rebuild the list with a new code.
        if (areaCodeDialog != null && areaCodeDialog.isShowing()) {
            areaCodeDialog.dismiss();
        }
        // checked[i] mirrors allAreaCodes.get(i).
        boolean[] checked = new boolean[allAreaCodes.size()];
        int selectedSize = selectedAreaCodes.size();
        // With nothing selected on the first opening, every suggested area code starts out checked
        boolean preselectAll = selectedSize == 0 && !preselectionDone;
        // Marked at once, so later openings, including the rebuild after adding a code, show the
        // user's own choices.
        preselectionDone = true;
        for (int i = 0; i < checked.length; i++) {
            String areaCode = allAreaCodes.get(i);
            checked[i] = preselectAll || selectedAreaCodes.contains(areaCode);
            // Preselected codes are also added to the selection, so applying without touching
            // anything saves them all.
            if (preselectAll) {
                selectedAreaCodes.add(areaCode);
            }
        }

        final AlertDialog.Builder builder = DialogUtils.createBuilder(getContext());
        builder.setCancelable(true);
        // Neither button has a listener; each only closes the dialog. The selection changes as
        // each item is toggled, so cancelling does not undo it.
        builder.setTitle(R.string.interview_dialog_title)
               .setPositiveButton(R.string.btn_apply, null)
               .setNegativeButton(R.string.cancel_btn, null);

        builder.setMultiChoiceItems(allAreaCodes.toArray(new String[allAreaCodes.size()]), checked,
                                    new DialogInterface.OnMultiChoiceClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                            // which is the position in the items array built from
                                            // allAreaCodes above. Codes are only appended while
                                            // the dialog shows, so positions still match.
                                            String areaCode = allAreaCodes.get(which);
                                            if (isChecked) {
                                                selectedAreaCodes.add(areaCode);
                                            } else {
                                                selectedAreaCodes.remove(areaCode);
                                            }
                                        }
                                    });

        areaCodeDialog = builder.create();
        ListView dialogList = areaCodeDialog.getListView();
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View dialogView = inflater.inflate(R.layout.dialog_area_code_interview, null);
        // If the footer layout or the list view is missing, the dialog is never shown and only an
        // error is logged.
        if (dialogView != null && dialogList != null) {
            EditText edittext = (EditText) dialogView.findViewById(R.id.area_code_edittext);
            edittext.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    areaCodeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    // Returning false leaves the touch unconsumed, so the field still handles it
                    // normally.
                    return false;
                }
            });

            Button addAreaCodeEntryBtn = (Button) dialogView.findViewById(R.id.add_area_code_btn);
            addAreaCodeEntryBtn.setText(Html.fromHtml(getContext().getString(R.string.add_btn)));
            addAreaCodeEntryBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final EditText areaCodeEntry = (EditText) dialogView.findViewById(R.id.area_code_edittext);
                    if (areaCodeEntry != null) {
                        areaCodeEntry.clearFocus();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // toggleSoftInput flips the keyboard's visibility rather than only hiding
                        // it.
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

                        // Empty input does nothing beyond the focus and keyboard handling above.
                        if (areaCodeEntry.getText().length() > 0) {
                            String phone = NumberFormatter.normalize(areaCodeEntry.getText().toString().trim());
                            TelephoneNumber areaCode = PhoneUtils.Numbers.toAreaCodePattern(phone.toString());
                            // The error view is hidden before each check. It is shown again, and
                            // the field cleared, only when the input cannot be turned into an area
                            // code.
                            dialogView.findViewById(R.id.error_view).setVisibility(View.INVISIBLE);
                            if (areaCode == null) {
                                dialogView.findViewById(R.id.error_view).setVisibility(View.VISIBLE);
                                areaCodeEntry.setText("");
                            } else {
                                String newAreacode = areaCode.getAreaCode();
                                // A code that is already listed just clears the field; its checked
                                // state is not changed.
                                if (allAreaCodes.contains(newAreacode)) {
                                    areaCodeEntry.setText("");
                                } else {
                                    // A new code is appended and selected, then the dialog is
                                    // rebuilt so the code appears checked at the end of the list.
                                    allAreaCodes.add(newAreacode);
                                    selectedAreaCodes.add(newAreacode);
                                    areaCodeDialog.dismiss();
                                    showAreaCodeDialog();
                                }
                            }
                        }
                    }
                }
            });

            // The entry row sits below the area code items, inside the scrolling list.
            dialogList.addFooterView(dialogView);

            EditText areaCodeEntry = (EditText) dialogView.findViewById(R.id.area_code_edittext);
            areaCodeEntry.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Back while the field has focus only clears focus and is consumed, so the
                    // dialog stays open.
                    if (keyCode == KeyEvent.KEYCODE_BACK && v != null) {
                        v.clearFocus();

                        return true;
                    }
                    return false;
                }
            });

            areaCodeEntry.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The window resizes to make room for the keyboard while the field has
                        // focus.
                        areaCodeDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE |
                                                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            // Starts from the dialog's current attributes so that only width and height change;
            // the attributes are applied after show().
            params.copyFrom(areaCodeDialog.getWindow().getAttributes());
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            areaCodeDialog.show();
            areaCodeDialog.getWindow().setAttributes(params);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                areaCodeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));
            }
        } else {
            LogHelper.logError(getContext(), "Dialog not inflated");
        }
    }

    /**
     * Collects the stored rules with an AREA_CODE mask for each listed code, converting each code
     * with the first region that accepts it. Codes that no region accepts are skipped, and rules
     * with other masks matching the same number are left out.
     */
    private BlacklistEntry2[] getRulesByApplicableAreaCodes() {
        BlacklistEntry2 probe = new BlacklistEntry2();
        ArrayList<BlacklistEntry2> rules = new ArrayList<>();
        for (String areaCodePattern : allAreaCodes) {
            TelephoneNumber applyingTo = null;
            for (int i = 0, len = Regions.count(); i < len; i++) {
                applyingTo = TelephoneNumber.forAreaCode(areaCodePattern, Regions.get(i));
                if (applyingTo != null) {
                    break;
                }
            }

            if (applyingTo == null) {
                continue;
            }

            // probe only runs the query; each row is read into its own new entry.
            Cursor rulesCursor = probe.query(applyingTo);
            if (rulesCursor != null) {
                if (rulesCursor.moveToFirst()) {
                    do {
                        BlacklistEntry2 rule = new BlacklistEntry2();
                        rule.fromCursor(rulesCursor);
                        if (rule.maskType == TelephoneNumber.Mask.AREA_CODE) {
                            rules.add(rule);
                        }
                    } while (rulesCursor.moveToNext());
                    // The cursor is closed on both branches, so an empty result does not leave it
                    // open; a null cursor contributes no rules.
                    rulesCursor.close();
                } else {
                    rulesCursor.close();
                }
            }
        }

        BlacklistEntry2[] result = rules.toArray(new BlacklistEntry2[rules.size()]);

        return result;
    }
}
