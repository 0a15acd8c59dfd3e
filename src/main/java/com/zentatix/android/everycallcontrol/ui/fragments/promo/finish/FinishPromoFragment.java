package com.zentatix.android.everycallcontrol.ui.fragments.promo.finish;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zentatix.android.everycallcontrol.R;

/**
 * The last page of the promo flow after a code was redeemed: it tells the user so, and Continue
 * closes the promo.
 */
public class FinishPromoFragment extends Fragment {

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.promo_finish_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.promo_finish_continue).setOnClickListener(this::onContinueClicked);
	}

	/** The promo was opened over the main screen, which shows again. */
	private void onContinueClicked(View v) {
		requireActivity().finish();
	}
}
