/*
 * Lets the user pick the country stored for the picked device. populate builds display names from
 * the ISO country list and preselects the code that matches CountryUtils.getCountryCode(0). It
 * also wires a picker dialog that opens from the text or the icon, and OK copies the picker value
 * into selectedIndex. cleanup writes countryCodes[selectedIndex] into the device's stored record,
 * so populate must have run and pickedDevice must be set.
 */
package com.seltavio.cca.ui.cchwizard;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.ui.activities.CCHDeviceWizardActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.data.table.CCHDevice;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.CountryUtils;
import unnamed.DialogUtils;

/**
 * A {@link Slide} that allows the user to pick the country of their device. The
 * detected country is used as a default selection
 */
@TargetApi(18)
public class LocationSlide extends BLESlide {

	private CCHDeviceWizardActivity wizard = null;

	/**
	 * This indexes both countryCodes and countryNames, which share one order. When the detected
	 * code matches no ISO code, the first entry is selected.
	 */
	private int selectedIndex = -1;
	private ArrayList<String> countryNames = new ArrayList<String>();
	/**
	 * Two-letter ISO codes from Locale.getISOCountries(), in the same order used to build
	 * countryNames.
	 */
	private String countryCodes[];

	public LocationSlide(Context context) {
		super(context);
		this.wizard = ((CCHDeviceWizardActivity) context);
		this.countryCodes = Locale.getISOCountries();
	}

	@SuppressWarnings("deprecation")
	@Override
	public void populate() {
		if (pickedDevice == null) {
			throw new RuntimeException("No picked device!");
		}
		for (int i = 0; i < countryCodes.length; ++i) {
			// Matches the detected code without regard to case; ISO codes are distinct, so at most
			// one index is chosen.
			if (countryCodes[i].toUpperCase().equals(CountryUtils.getCountryCode(0).toUpperCase())) {
				selectedIndex = i;
			}
			// A locale with an empty language and only a country yields the country's name in the
			// default locale; for example, code DE shows as Germany under an English default.
			Locale l = new Locale("", countryCodes[i]);
			countryNames.add(l.getDisplayCountry());
		}
		if (selectedIndex < 0) {
			// No detected match: preselect the first entry.
			selectedIndex = 0;
		}

		final TextView textView = (TextView) findViewById(R.id.cch_wizard_location_spinner_text);
		textView.setText(countryNames.get(selectedIndex));

		LayoutInflater inflater = (LayoutInflater) this.getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View dialogContent = inflater.inflate(
				R.layout.cch_wizard_location_dialog, null);

		final NumberPicker picker = (NumberPicker) dialogContent
				.findViewById(R.id.cch_wizard_location_spinner);
		picker.setMinValue(0);
		// Picker values 0 to size-1 map one to one onto countryNames, so a picker value is
		// directly an index into both lists.
		picker.setMaxValue(countryNames.size() - 1);
		picker.setValue(selectedIndex);
		picker.setDisplayedValues(countryNames.toArray(new String[] {}));

		// The dialog cannot be cancelled, so it closes only through OK, and selectedIndex changes
		// only there.
		AlertDialog dialog = DialogUtils.createBuilder((Context) wizard)
				.setTitle(R.string.cch_wizard_location_dialog_title)
				.setView(dialogContent)
				.setCancelable(false)
				.setPositiveButton(R.string.ok_btn,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface,
									int i) {
								textView.setText(countryNames.get(picker
										.getValue()));
								selectedIndex = picker.getValue();
							}
						}).create();

		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.show();
			}
		};
		((ImageView) findViewById(R.id.cch_wizard_location_icon))
				.setOnClickListener(clickListener);
		textView.setOnClickListener(clickListener);

		wizard.findViewById(R.id.cch_wizard_next_btn).setVisibility(
				View.VISIBLE);
	}

	@Override
	public void cleanup() {
		CCHDevice device = new CCHDevice().findByAddress(pickedDevice.getName());
		if (device == null) {
			// No stored record for the picked device
			return;
		}
		// Once populate has run, selectedIndex is at least 0, because the no-match case falls back
		// to 0.
		device.country = countryCodes[selectedIndex];
		device.save();
	}

	@Override
	public int getLayoutId() {
		return R.layout.cch_wizard_location_slide;
	}
}
