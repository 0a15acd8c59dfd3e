/*
 * Shows a promo screen whose texts, title colour, images and button row depend on a promo type
 * name passed in the fragment arguments, and offers a dialog for redeeming a code. onViewCreated
 * reads the type, binds the views, turns each link in the redeem text into a span that opens the
 * dialog, builds the dialog and wires the continue, upgrade and close buttons. The dialog's own
 * buttons are wired each time it is shown, and redeemCode checks the input and connectivity before
 * asking PromoViewModel to redeem. A true value on the view model's redeemResult closes the dialog
 * and moves on to FinishPromoFragment.
 */
package com.zentatix.android.everycallcontrol.ui.fragments.promo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.R;
import com.zentatix.android.everycallcontrol.ui.activities.MainActivity;
import com.zentatix.android.everycallcontrol.ui.activities.promo.PromoActivity;
import com.zentatix.android.everycallcontrol.ui.base.BaseFragment;
import com.zentatix.android.everycallcontrol.ui.fragments.promo.finish.FinishPromoFragment;
import com.seltavio.cca.core.CCAService;
import com.seltavio.cca.core.sync.ServerSync;
import com.seltavio.cca.ui.RedeemCodeEditText;

import java.util.Objects;

import unnamed.AppContext;
import unnamed.DialogUtils;
import unnamed.LogHelper;
import unnamed.PromoType;
import unnamed.PromoViewModel;

public class PromoFragment extends BaseFragment<PromoViewModel> {
	/**
	 * Bundle key built from the class's simple name; newInstance writes under it and onViewCreated
	 * reads it back into promoType.
	 */
	public static final String TYPE_ARG = PromoFragment.class.getSimpleName() + "_type";

	/**
	 * Assigned by createDialog and shared by the link spans, redeemCode, setupDialogButtons and
	 * onRedeemResult, so those need createDialog to have run; onDestroyView checks it for null.
	 */
	public AlertDialog dialog;
	/**
	 * Holds the enum constant's name and is compared against PromoType.X.name() strings, so the
	 * click handlers and bindPromoViews need the fragment arguments to have set it.
	 */
	public String promoType;

	/**
	 * The enum is stored by name() so it fits a Bundle string, for example PromoType.PREMIUM
	 * becomes "PREMIUM".
	 */
	public static PromoFragment newInstance(PromoType promoType) {
		PromoFragment fragment = new PromoFragment();
		Bundle args = new Bundle();
		args.putString(TYPE_ARG, promoType.name());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void initViews() {
		setLayoutResId(R.layout.promo_fragment);
		setViewModelClass(PromoViewModel.class);
	}

	/**
	 * Passing this fragment as lifecycle owner means results arrive only while the fragment is
	 * active.
	 */
	@Override
	public void onViewModelReady() {
		getViewModel().redeemResult.observe(this, this::onRedeemResult);
	}

	/**
	 * Acts only on success: it clears backEnabled on the host, which must be a PromoActivity for
	 * the cast, requests a server sync, closes the dialog and swaps in the finish screen without
	 * adding to the back stack flag.
	 */
	private void onRedeemResult(Boolean aBoolean) {
		if (aBoolean) {
			((PromoActivity) requireActivity()).backEnabled = false;
			ServerSync.requestSync();
			dialog.dismiss();
			showFragment(new FinishPromoFragment(), false);
		}
	}

	/**
	 * finish() only schedules the host to close, so requireActivity() still returns it for
	 * starting MainActivity; only the PREMIUM type opens MainActivity here, as a new task carrying
	 * the CCA intent category.
	 */
	private void onContinueClicked(View v) {
		requireActivity().finish();
		if (promoType.equals(PromoType.PREMIUM.name()))
			requireActivity().startActivity(new Intent(getContext(), MainActivity.class).addCategory(CCAService.INTENT_CATEGORY).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	/**
	 * The reverse of onContinueClicked: every type except PREMIUM opens MainActivity after
	 * finishing the host.
	 */
	private void onUpgradeClicked(View v) {
		requireActivity().finish();
		if (!promoType.equals(PromoType.PREMIUM.name()))
			requireActivity().startActivity(new Intent(getContext(), MainActivity.class).addCategory(CCAService.INTENT_CATEGORY).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	private void onCloseClicked(View v) {
		requireActivity().finish();
	}

	/**
	 * An empty code returns quietly after hiding the keyboard; when offline the no-network message
	 * goes through the view model's error path and redeem is not called; the outcome comes back
	 * through redeemResult.
	 */
	public final void redeemCode() {
		RedeemCodeEditText etCode = dialog.findViewById(R.id.wizard_redeem_code_input);
		String code = Objects.requireNonNull(etCode.getText()).toString();

		DialogUtils.hideKeyboard(requireActivity(), etCode);

		if (code.isEmpty())
			return;

		if (!AppContext.isOnline()) {
			getViewModel().postError(new Throwable(requireActivity().getString(R.string.error_nonetwork)));
			return;
		}

		getViewModel().redeem(code);
	}

	public final void dismissDialog(View v) {
		dialog.dismiss();
	}

	/**
	 * Besides redeeming now, it makes Enter in the input click the same button, so Enter only
	 * triggers redeeming after the first button click.
	 */
	public final void onRedeemClicked(RedeemCodeEditText etCode, View v) {
		redeemCode();
		etCode.setOnEnterCallback(v::performClick);
	}

	/**
	 * Runs as the show listener on every show; the input lookup returns early when the dialog has
	 * no custom layout, which is the case when inflation failed in createDialog.
	 */
	public final void setupDialogButtons(DialogInterface dialog) {
		RedeemCodeEditText etCode = ((AlertDialog) dialog).findViewById(R.id.wizard_redeem_code_input);
		if (etCode == null)
			return;
		this.dialog.findViewById(R.id.btnCancel).setOnClickListener(this::dismissDialog);
		this.dialog.findViewById(R.id.btnRedeem).setOnClickListener(v -> onRedeemClicked(etCode, v));
	}

	/**
	 * Binds the type-specific views first, then rebuilds the HTML string so each URL link shows
	 * the redeem dialog instead of opening a browser.
	 */
	public final void setupRedeemText(View v) {
		bindPromoViews(v);

		CharSequence htmlText = Html.fromHtml(requireActivity().getString(R.string.wizard_redeem_code_text));
		SpannableStringBuilder sbt = new SpannableStringBuilder(htmlText);
		// getSpans returns an array, so replacing spans inside the loop does not disturb the
		// iteration.
		URLSpan[] spans = sbt.getSpans(0, htmlText.length(), URLSpan.class);
		for (URLSpan span : spans) {
			ClickableSpan span1 = new ClickableSpan() {
				@Override
				public void onClick(View v) {
					dialog.show();
				}
			};
			DialogUtils.replaceSpan(sbt, span, span1);
		}
		TextView redeemText = v.findViewById(R.id.wizard_redeem_code_text);
		redeemText.setText(sbt);
		// LinkMovementMethod is what makes the ClickableSpans respond to taps.
		redeemText.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Inflation failure is only logged, leaving a titled dialog with no content that
	 * setupDialogButtons then skips; requireNonNull throws if the dialog has no window, and the
	 * soft keyboard is forced visible when it opens.
	 */
	public final void createDialog() {
		dialog = DialogUtils.createBuilder(getActivity()).setTitle(R.string.redeem_code_purchase_title).create();
		LayoutInflater inflater = (LayoutInflater) requireActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View dialogLayout = inflater.inflate(R.layout.redeem_code_dialog, null);
		if (dialogLayout == null) {
			LogHelper.logError(this, "Dialog not inflated");
			return;
		}
		// Spacing arguments are left, top, right, bottom, so the content gets 16dp on each side
		// and none above or below.
		dialog.setView(dialogLayout, DialogUtils.dpToPx(16), 0, DialogUtils.dpToPx(16), 0);
		dialog.setOnShowListener(this::setupDialogButtons);
		Window window = dialog.getWindow();
		Objects.requireNonNull(window);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
	}

	/**
	 * A type that matches no branch leaves the layout's defaults; only PREMIUM renames the upgrade
	 * button, and only LIMITED and ENDED_TRIAL make the button row visible.
	 */
	public final void bindPromoViews(View v) {
		LinearLayout llLayout = v.findViewById(R.id.btn_lay);
		TextView tvPromoTitle = v.findViewById(R.id.promo_title);
		TextView tvPromoExplain = v.findViewById(R.id.promo_title_explain);
		TextView tvPromoExplainDescription = v.findViewById(R.id.promo_title_explain_description);
		TextView btnContinue = v.findViewById(R.id.btnContinue);
		TextView btnUpgrade = v.findViewById(R.id.btnUpgrade);
		ImageView statusLabel = v.findViewById(R.id.status_label);
		ImageView statusImage = v.findViewById(R.id.status_image);

		// SIGN_UP and SIGN_IN_TRIAL share the violet trial visuals and differ only in the two
		// explanation texts.
		if (promoType.equals(PromoType.SIGN_UP.name())) {
			btnContinue.setText(getString(R.string.promo_new_continue_trial));
			tvPromoTitle.setTextColor(getResources().getColor(R.color.violet));
			statusLabel.setImageResource(R.drawable.trial_status);
			statusImage.setImageResource(R.drawable.trial_status_illustration);
			tvPromoExplain.setText(R.string.promo_new_7_days);
			tvPromoExplainDescription.setText(R.string.promo_new_7_days_description);
		} else if (promoType.equals(PromoType.SIGN_IN_TRIAL.name())) {
			btnContinue.setText(getString(R.string.promo_new_continue_trial));
			tvPromoTitle.setTextColor(getResources().getColor(R.color.violet));
			statusLabel.setImageResource(R.drawable.trial_status);
			statusImage.setImageResource(R.drawable.trial_status_illustration);
			tvPromoExplain.setText(getString(R.string.promo_new_sign_in_title));
			tvPromoExplainDescription.setText(getString(R.string.promo_new_sign_in_description));
		} else if (promoType.equals(PromoType.PREMIUM.name())) {
			btnContinue.setText(getString(R.string.promo_new_premium_continue));
			btnUpgrade.setText(getString(R.string.promo_new_premium_upgrade));
			tvPromoTitle.setTextColor(getResources().getColor(R.color.colorPrimary));
			statusLabel.setImageResource(R.drawable.premium_stats);
			statusImage.setImageResource(R.drawable.premium_active_illustration);
			tvPromoExplain.setText(getString(R.string.promo_new_premium_title));
			tvPromoExplainDescription.setText(getString(R.string.promo_new_premium_description));
		} else if (promoType.equals(PromoType.LIMITED.name())) {
			tvPromoTitle.setTextColor(getResources().getColor(R.color.grey));
			statusLabel.setImageResource(R.drawable.expired_status);
			statusImage.setImageResource(R.drawable.inactive_status_illustration);
			tvPromoExplain.setText(getString(R.string.promo_new_limited_title));
			tvPromoExplainDescription.setText(getString(R.string.promo_new_limited_description));
			llLayout.setVisibility(View.VISIBLE);
		} else if (promoType.equals(PromoType.ENDED_TRIAL.name())) {
			tvPromoTitle.setTextColor(getResources().getColor(R.color.grey));
			statusLabel.setImageResource(R.drawable.expired_status);
			statusImage.setImageResource(R.drawable.inactive_status_illustration);
			tvPromoExplain.setText(getString(R.string.promo_new_ended_trial_title));
			tvPromoExplainDescription.setText(getString(R.string.promo_new_ended_trial_description));
			llLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * promoType must be read before setupRedeemText because bindPromoViews compares it; the spans
	 * read the dialog field only when tapped, so creating the dialog afterwards is enough.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Bundle args = getArguments();
		if (args != null)
			promoType = args.getString(TYPE_ARG);

		setupRedeemText(view);

		createDialog();

		view.findViewById(R.id.btnContinue).setOnClickListener(this::onContinueClicked);
		view.findViewById(R.id.btnUpgrade).setOnClickListener(this::onUpgradeClicked);
		view.findViewById(R.id.close_btn).setOnClickListener(this::onCloseClicked);
	}

	/**
	 * Dismisses a still-open dialog before the view goes, so its window is not left attached to a
	 * destroyed view.
	 */
	@Override
	public void onDestroyView() {
		if (dialog != null)
			dialog.dismiss();
		super.onDestroyView();
	}

	@Override
	public boolean isCloseable() {
		return false;
	}
}
