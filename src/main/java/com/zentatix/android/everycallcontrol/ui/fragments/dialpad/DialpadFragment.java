package com.zentatix.android.everycallcontrol.ui.fragments.dialpad;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.TelecomManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zentatix.android.everycallcontrol.R;

/**
 * The dial pad of the dialer screen: twelve keys type into the digits field (a long press on 0
 * types "+"), the delete key removes the digit before the cursor (a long press clears all), and the
 * call key calls the typed number. The host slides it in (setAnimate before it is shown) or sets
 * how far it is slid in (setSlideFraction: 1 shown, 0 hidden below its place).
 */
public class DialpadFragment extends Fragment {

	private static final int[] KEY_IDS = {R.id.dialpad_key_0, R.id.dialpad_key_1, R.id.dialpad_key_2,
			R.id.dialpad_key_3, R.id.dialpad_key_4, R.id.dialpad_key_5, R.id.dialpad_key_6, R.id.dialpad_key_7,
			R.id.dialpad_key_8, R.id.dialpad_key_9, R.id.dialpad_key_star, R.id.dialpad_key_pound};
	private static final int[] KEY_CODES = {KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2,
			KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6, KeyEvent.KEYCODE_7,
			KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_POUND};

	private boolean animate;
	private float slideFraction = 1f;
	public EditText digits;

	public void setAnimate(boolean animate) {
		this.animate = animate;
	}

	public boolean shouldAnimate() {
		return animate;
	}

	/**
	 * Moves the pad down by the part of its height that is not slid in.
	 */
	public void setSlideFraction(float fraction) {
		slideFraction = fraction;
		View view = getView();
		if (view != null)
			view.setTranslationY((1f - fraction) * view.getHeight());
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialpad_fragment, container, false);
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		digits = view.findViewById(R.id.digits);
		for (int i = 0; i < KEY_IDS.length; i++) {
			final int keyCode = KEY_CODES[i];
			view.findViewById(KEY_IDS[i]).setOnClickListener(v -> typeKey(keyCode));
		}
		view.findViewById(R.id.dialpad_key_0).setOnLongClickListener(v -> {
			typeKey(KeyEvent.KEYCODE_PLUS);
			return true;
		});
		View delete = view.findViewById(R.id.dialpad_delete);
		delete.setOnClickListener(v -> typeKey(KeyEvent.KEYCODE_DEL));
		delete.setOnLongClickListener(v -> {
			digits.getText().clear();
			return true;
		});
		view.findViewById(R.id.dialpad_call).setOnClickListener(v -> call());

		// Laid out only now: the slide position set before the view existed is applied once the
		// height is known.
		view.post(() -> setSlideFraction(slideFraction));
		if (animate)
			view.startAnimation(AnimationUtils.loadAnimation(view.getContext(), R.anim.dialpad_slide_in_bottom));
	}

	/**
	 * Types one key into the digits field at the cursor, as a keyboard would.
	 */
	public void typeKey(int keyCode) {
		digits.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		digits.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	public String getNumber() {
		return digits.getText().toString().trim();
	}

	/**
	 * Calls the typed number; without the permission to call, the number is handed to the system
	 * dialer instead. Nothing happens while no number is typed.
	 */
	public void call() {
		String number = getNumber();
		if (TextUtils.isEmpty(number))
			return;
		Uri uri = Uri.fromParts("tel", number, null);
		if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
			TelecomManager telecom = (TelecomManager) requireContext().getSystemService(android.content.Context.TELECOM_SERVICE);
			telecom.placeCall(uri, new Bundle());
		} else {
			startActivity(new Intent(Intent.ACTION_DIAL, uri));
		}
	}
}
