/*
 * Lets the user name the picked device. populate looks up the stored record by the BLE device's
 * name, fills the input with the stored name or the default name, and makes Enter close the
 * keyboard. cleanup reads the input and saves it to the same record, using the default name when
 * the input is empty. populate throws when no device is picked, and both methods throw when the
 * picked device has no stored record.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.zentatix.android.everycallcontrol.ui.activities.CCHDeviceWizardActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.data.table.CCHDevice;

@TargetApi(18)
public class NameSlide extends BLESlide {

	private CCHDeviceWizardActivity wizard = null;

	public NameSlide(Context context) {
		super(context);
		this.wizard = ((CCHDeviceWizardActivity) context);
	}

	@Override
	public int getLayoutId() {
		return R.layout.cch_wizard_name_slide;
	}

	@Override
	public void populate() {
		if (pickedDevice == null) {
			throw new RuntimeException("No picked device!");
		}
		CCHDevice device = new CCHDevice().findByAddress(pickedDevice
				.getName());
		if (device == null) {
			throw new RuntimeException("Picked device is not in our DB!");
		}
		String defaultName = getContext().getString(
				R.string.cch_default_device_name);
		// TextUtils.isEmpty treats a null stored name and an empty one alike; for example, a
		// record saved with no name shows the default.
		final String displayName = !TextUtils.isEmpty(device.name) ? device.name
				: defaultName;
		
		final EditText nameInput = (EditText) findViewById(R.id.cch_wizard_name_input_field);
		nameInput.setText(displayName);
		nameInput.setImeActionLabel(wizard.getString(R.string.done),
				KeyEvent.KEYCODE_ENTER);
		nameInput.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int code, KeyEvent keyEvent) {
				// Only Enter is consumed, and returning false lets every other key reach the
				// EditText. Enter returns true for both key down and key up, so both events are
				// consumed.
				if (code != KeyEvent.KEYCODE_ENTER) {
					return false;
				}
				nameInput.clearFocus();
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(nameInput.getWindowToken(), 0);
				return true;
			}
		});
		wizard.findViewById(R.id.cch_wizard_next_btn).setVisibility(
				View.VISIBLE);
	}

	@Override
	public void cleanup() {
		EditText text = (EditText) findViewById(R.id.cch_wizard_name_input_field);
		String name = text.getText().toString();
		if (TextUtils.isEmpty(name)) {
			name = getContext().getString(R.string.cch_default_device_name);
		}
		CCHDevice device = new CCHDevice().findByAddress(pickedDevice.getName());
		if (device == null) {
			throw new RuntimeException("Picked device is not in our DB!");
		}
		device.name = name;
		device.save();
	}
}
