/*
 * Support screen that combines a topic list with a message box that sends a report by email. Topic
 * clicks go to openQuestion, which opens a web help page for the last title and QuestionFragment
 * for the others. The floating send button calls submitMessage, which flags an empty box and
 * otherwise asks the view model to submit. Content the view model emits reaches showConfirmDialog,
 * whose OK button runs sendReport to write that content to a file and open an email with it
 * attached. Static helpers fill the help overlay container with intro or what's-new pages.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.support;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.TutorialsFragment;
import com.seltavio.cca.ui.CCAFragmentActivity;
import com.seltavio.cca.ui.HelpOverlayView;
import com.seltavio.cca.ui.HelpOverlayViewContainer;

import java.util.Arrays;
import java.util.List;

import unnamed.ReportWriter;
import unnamed.SupportViewModel;
import unnamed.FloatingButtonController;
import unnamed.BrowserUtils;
import unnamed.AppContext;
import unnamed.SupportAdapter;
import unnamed.DialogUtils;
import com.seltavio.cca.sys.permissions.Permission;
import androidx.core.content.ContextCompat;

public class SupportFragment extends BaseFragment<SupportViewModel> {

    public final List<String> titles;
    public final int lastIndex;
    public final int penultimateIndex;
    public final SupportAdapter adapter;
    public AlertDialog confirmDialog;
    /**
     * Holds the latest emitted content, so the OK button's lambda, built only once, always reads
     * the current value.
     */
    private String reportContent;

    public ImageView errorIcon;
    public EditText messageInput;

    public SupportFragment() {
        // Titles are read from the application's resources in the constructor, before the fragment
        // has its own context. With five titles, lastIndex is 4 and penultimateIndex is 3.
        titles = Arrays.asList(AppContext.getApplication().getResources().getStringArray(R.array.support_titles));
        lastIndex = titles.size() - 1;
        penultimateIndex = titles.size() - 2;

        // The adapter is built once here. Each click passes the title and its position to
        // openQuestion.
        adapter = new SupportAdapter(titles, (item, index) -> openQuestion((String) item, index));
    }

    @Override
    public void initViews() {
        setLayoutResId(R.layout.support_fragment);
        setViewModelClass(SupportViewModel.class);
    }

    @Override
    public void onViewModelReady() {
        getViewModel().data.observe(this, this::showConfirmDialog);
    }

    public String getTitle() {
        return "Support";
    }

    private void onBackClicked(View v){
        activity.onBackPressed();
    }

    /**
     * refs is the fragment's root view and v the pressed button. Only the root is passed on, and
     * submitMessage uses it to hide the keyboard.
     */
    public final void onSendClicked(View refs, View v) {
        submitMessage(refs);
    }

    public final void sendReport(String content, DialogInterface dialog, int which) {
        // ReportWriter.write reports success as a boolean. Only on success is the file name kept
        // as the attachment; otherwise an error toast is shown.
        String report = ReportWriter.write(activity, "support_report.txt", content) ? "support_report.txt" : null;
        if (report == null) {
            Toast.makeText(
                    activity,
                    R.string.msg_support_request_error,
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            // The email body is the message box text followed by two newlines, while the content
            // passed in is carried by the attached file.
            BrowserUtils.sendEmail(
                    activity,
                    "help@mail.example",
                    "Report",
                    messageInput.getText().toString() + "\n\n",
                    new String[] { report },
                    new String[0]);
            // The box is cleared only after a successful write, so a failed attempt keeps the
            // typed text.
            messageInput.setText("");
        }

        // The dialog is dismissed on both paths.
        dialog.dismiss();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
        getNavBar()
                .showTitleWithBack(getTitle(), this::onBackClicked);
    }

    public final void openQuestion(String item, Object index) {
        // The index is cast to Integer and unboxed for the comparison. With five titles, position
        // 4 opens the help web page, and positions 0 to 3 open QuestionFragment with TYPE set to
        // that position.
        final Integer pos = (Integer) index;

        if (pos == lastIndex) {
            String url = "https://www.helpdesk.example/support/android";
            BrowserUtils.openUrl(activity, url);
        } else {
            Bundle args = new Bundle();
            args.putInt("TYPE", pos);

            ((CCAFragmentActivity) activity)
                    .showFragment(
                            this,
                            QuestionFragment.class,
                            args);
        }
    }

    public final void submitMessage(View v) {
        // The keyboard is hidden before validation, so it closes whether or not the message is
        // accepted.
        DialogUtils.hideKeyboard(getActivity(), v);
        // Only an empty string is rejected; whitespace-only text still goes to the view model.
        if (messageInput.getText().toString().isEmpty()) {
            setErrorVisible(true);
        } else {
            getViewModel().submit(v);
        }
    }

    /**
     * Null content is ignored. The dialog is built on the first non-null content and kept, and its
     * OK button sends the most recent non-null content.
     */
    public final void showConfirmDialog(String content) {
        if (content != null) {
            reportContent = content;
            if (confirmDialog == null) {
                confirmDialog = DialogUtils.createBuilder(activity)
                        .setMessage(R.string.msg_support_privacy_warning)
                        .setCancelable(true)
                        .setTitle(R.string.dlg_title_ask_confirmation)
                        .setPositiveButton(R.string.ok_btn, (d, i) -> sendReport(reportContent, d, i))
                        .setNegativeButton(R.string.cancel_btn, null)
                        .create();
            }
            // A dialog that was dismissed is shown again. If it is already showing, only
            // reportContent is updated.
            if (confirmDialog != null && !confirmDialog.isShowing()) {
                confirmDialog.show();
            }
        }
    }

    public final void setupList(View view) {
        RecyclerView questionList = view.findViewById(R.id.rvSupport);
        questionList.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    public final void setErrorVisible(boolean visible) {
        // Swaps the message box background between the error and normal drawables. getContext must
        // be non-null, so the fragment has to be attached.
        messageInput.setBackground(ContextCompat.getDrawable(getContext(), visible ? R.drawable.ic_bacground_error : R.drawable.ic_support_bacground));
        errorIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onPermissionGranted(Permission type) {
        // A storage permission grant opens TutorialsFragment, and the result still comes from the
        // base class.
        if (type == Permission.GROUP_STORAGE) {
            ((CCAFragmentActivity) activity)
                    .showFragment(
                            this,
                            TutorialsFragment.class,
                            null);
        }
        return super.onPermissionGranted(type);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupList(view);

        messageInput = view.findViewById(R.id.etBox);
        errorIcon = view.findViewById(R.id.imgError);
        NestedScrollView scrollView = view.findViewById(R.id.nes_scr);
        ConstraintLayout button = view.findViewById(R.id.frameLayout2);
        FloatingButtonController floatingButtonController = new FloatingButtonController(button);

        // The cast selects the View listener overload over NestedScrollView's own. Scrolling down,
        // where scrollY grows, hides the floating button; scrolling up or having no vertical
        // change shows it.
        scrollView.setOnScrollChangeListener((View.OnScrollChangeListener) (v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            if (scrollY > oldScrollY) {
                floatingButtonController.hide();
            } else {
                floatingButtonController.show();
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The error is cleared as soon as any text exists, but emptying the box again does
                // not restore it. Only submitMessage turns the error on.
                if (s.length() > 0)
                    setErrorVisible(false);
            }
            @Override public void afterTextChanged(Editable s) { }
        });

        floatingButtonController.setOnClickListener(v -> onSendClicked(view, v));
    }

    /**
     * Static entry point that just forwards to setErrorVisible.
     */
    public static void applyErrorState(SupportFragment fragment, boolean state) {
        fragment.setErrorVisible(state);
    }

    /**
     * Finds the help overlay container under the anchor's root view, or under fragment_container
     * if the root is null. It resets the container, sets help code 1, and adds the welcome, main
     * tabs and drawer pages in that order. If the root has no context, it returns after adding an
     * empty second overlay and leaves the container's visibility unchanged.
     */
    public static void showIntroOverlay(View anchorView) {
        ViewGroup contentView = (ViewGroup) anchorView.getRootView();
        boolean rootContext = (contentView == null);

        if (rootContext) {
            contentView = anchorView.findViewById(R.id.fragment_container);
        }

        HelpOverlayViewContainer container = contentView.findViewById(R.id.help_overlay_container);
        container.reset();
        container.setHelpCode(1);
        container.addOverlay().loadPage("welcome.html");

        HelpOverlayView overlayPagerMain = container.addOverlay();
        Context context = contentView.getContext();
        if (context == null)
            return;

        overlayPagerMain.loadPage("intro_main_tabs.html");
        HelpOverlayView overlayPagerDrawer = container.addOverlay();
        overlayPagerDrawer.loadPage("intro_drawer.html");

        // Copies the drawer overlay's first and last items into its own fields before the
        // container is made visible.
        overlayPagerDrawer.firstItem = overlayPagerDrawer.getFirstItem();
        overlayPagerDrawer.lastItem = overlayPagerDrawer.getLastItem();
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Follows the same container lookup as showIntroOverlay, but uses help code 2 and a single
     * what's-new page, with no context check.
     */
    public static void showWhatsNewOverlay(View anchorView) {
        ViewGroup contentView = (ViewGroup) anchorView.getRootView();
        boolean rootContext = (contentView == null);

        if (rootContext) {
            contentView = anchorView.findViewById(R.id.fragment_container);
        }

        HelpOverlayViewContainer container = contentView.findViewById(R.id.help_overlay_container);
        container.reset();
        container.setHelpCode(2);
        container.addOverlay().loadPage("whatsnew.html");
        container.setVisibility(View.VISIBLE);
    }
}
