/*
 * Finds a device over BLE and carries it through connection and authentication. populate starts
 * repeating 3 s scans and a 10 s not-found timeout. Each finished scan either selects the lone
 * device, shows the grid when there are several, or scans again while scanning stays true. Once
 * the device connects it is authenticated; on failure a retry follows every second behind an
 * animated hand popup, and on success the record is marked paired and the wizard moves to
 * NameSlide. cleanup clears the shared handler, the scan and the popup.
 */
package com.seltavio.cca.ui.cchwizard;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zentatix.android.everycallcontrol.ui.activities.CCHDeviceWizardActivity;
import com.zentatix.android.everycallcontrol.R;
import com.seltavio.cca.core.configuration.Preferences;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;

import java.util.ArrayList;

import unnamed.BleDeviceRegistry;
import unnamed.DialogUtils;
import unnamed.LogHelper;
import unnamed.ProgressDialogHelper;

/**
 * A {@link Slide} that starts a BLE device scan and shows a BLE device list.
 * When only one device is discovered, it is picked without showing the list.
 * When authentication with the picked device fails, a popup with an animated
 * hand is shown
 */
@TargetApi(18)
public class SearchSlide extends BLESlide implements BLEDevice.Listeners.ConnectionListener,
		BleDeviceRegistry.ScanListener {

	private CCHDeviceWizardActivity wizard = null;

	/**
	 * Dot strings of length 0 to 3, cycled by the animation in populate; dotIndex is the next one
	 * to show.
	 */
	private ArrayList<String> dotLabels = new ArrayList<String>();
	private int dotIndex = 0;
	/**
	 * Decides whether onScanFinished starts another scan. It is set false once a device is chosen
	 * or the grid is shown, and again by cleanup.
	 */
	private boolean scanning = false;
	private GridView deviceGrid;
	/**
	 * Moved at runtime from the slide's layout onto the parent of the wizard's main container so
	 * it covers the whole area; cleanup detaches it.
	 */
	private View popup;
	private View deviceList;
	/**
	 * The handler is bound to the looper of the thread that builds the slide. All posted tasks
	 * below run there, and cleanup clears them.
	 */
	private Handler handler = new Handler();

	/**
	 * This runs 10 s after populate unless onDeviceFound cancels it first.
	 */
	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			DialogUtils.showNotFoundDialog((Activity) wizard);
		}
	};

	/**
	 * Posted 45 s after each selection. If no authentication result has cancelled it by then, it
	 * drops the progress dialog, clears the unconnected devices, refreshes the grid and restarts
	 * scanning.
	 */
	private Runnable restartScanTask = new Runnable() {
		@Override
		public void run() {
			ProgressDialogHelper.hide();
			BleDeviceRegistry.removeDisconnectedDevices();
			((DeviceAdapter) deviceGrid.getAdapter()).notifyDataSetChanged();
			scanning = true;
			BleDeviceRegistry.startScan(SearchSlide.this, 3000);
		}
	};

	/**
	 * On failure it schedules another authenticate attempt 1 s later, so retries repeat until
	 * success or until cleanup clears the handler. The visibility check starts the popup and hand
	 * animation only once, so repeated failures do not stack animation loops. Only a stored row
	 * with rowId above zero is marked paired.
	 */
	private BLEDevice.Listeners.AuthListener authCallback = new BLEDevice.Listeners.AuthListener() {
		@Override
		public void onAuth(BLEDevice device, boolean authenticated) {
			LogHelper.logDebug(this, "Auth returned " + authenticated);
			ProgressDialogHelper.hide();
			handler.removeCallbacks(restartScanTask);
			if (!authenticated) {
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						BLEProtocol.authenticate(device, authCallback);
					}
				}, 1000);
				if (popup.getVisibility() != View.VISIBLE) {
					popup.findViewById(R.id.hand).setAlpha(0f);
					popup.setVisibility(View.VISIBLE);
					animateHand();
				}
				return;
			}
			CCHDevice temp = new CCHDevice().findByAddress(pickedDevice.getName());
			if (temp.rowId > 0) {
				temp.status = CCHDevice.Status.PAIRED;
				temp.save();
			}
			// Posted instead of called directly, so the slide change runs on the handler's thread
			// after this callback has returned.
			handler.post(new Runnable() {
				@Override
				public void run() {
					wizard.goToSlide(NameSlide.class);
				}
			});
		}
	};

	public SearchSlide(Context context) {
		super(context);
		wizard = ((CCHDeviceWizardActivity) context);
	}

	@Override
	public void populate() {
		String dotStr = "";
		for (int i = 0; i < 4; ++i) {
			dotLabels.add(dotStr);
			dotStr += ".";
		}

		final TextView dotsText = (TextView) findViewById(R.id.cch_wizard_search_dots);
		final Runnable dotRunnable = new Runnable() {
			@Override
			public void run() {
				// The runnable reposts itself every 500 ms and stops once the wizard's current
				// slide is no longer this one.
				if (wizard.currentSlide != SearchSlide.this) {
					handler.removeCallbacks(this); // No longer needed
					return;
				}
				dotsText.setText(dotLabels.get(dotIndex));
				// Wraps after the last label; with four labels the index runs 0, 1, 2, 3, 0.
				if (dotIndex == dotLabels.size() - 1) {
					dotIndex = 0;
				} else {
					++dotIndex;
				}
				handler.postDelayed(this, 500);
			}
		};
		handler.post(dotRunnable);

		deviceList = findViewById(R.id.multiple_device_selector);
		deviceList.setVisibility(View.GONE);
		deviceGrid = (GridView) findViewById(R.id.multiple_device_selector_grid);
		deviceGrid.setAdapter(new DeviceAdapter());
		deviceGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// Grid position i indexes the registry's disconnected-device list, the same list
				// the adapter counts, so the two stay aligned.
				selectDevice(BleDeviceRegistry.getDisconnectedDevices().get(i), false);
			}
		});

		popup = findViewById(R.id.device_popup);
		popup.findViewById(R.id.cancel_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hidePopup();
			}
		});
		// Make the popup appear on top of the entire slide
		handler.post(new Runnable() {
			@Override
			public void run() {
				((RelativeLayout) popup.getParent()).removeView(popup);
				// Match-parent params aligned to the top make the popup fill its new parent.
				RelativeLayout.LayoutParams layoutParams
						= new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
						RelativeLayout.LayoutParams.MATCH_PARENT);
				layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
				((RelativeLayout) wizard.findViewById(R.id.cch_wizard_main_container)
						.getParent()).addView(popup, layoutParams);
				popup.setVisibility(View.GONE);
				// A clickable popup consumes taps, so they do not reach the views beneath it.
				popup.setClickable(true);
			}
		});

		// Clear the device list and start scanning
		BleDeviceRegistry.removeDisconnectedDevices();
		scanning = true;
		// Each scan lasts 3000 ms, and onScanFinished decides whether to start the next one.
		BleDeviceRegistry.startScan(this, 3000);

		wizard.findViewById(R.id.cch_wizard_skip_btn).setVisibility(View.VISIBLE);
		((Button) wizard.findViewById(R.id.cch_wizard_skip_btn)).setText(R.string.cch_cancel_btn);
		// onDeviceFound cancels this, so the not-found dialog appears only if no device is
		// reported within 10 s.
		handler.postDelayed(timeoutTask, 10000);
	}

	@Override
	public void onScanStarted() {
		// NOOP
	}

	@Override
	public void onDeviceFound(BLEDevice device) {
		handler.removeCallbacks(timeoutTask);
		CCHDevice temp = new CCHDevice().findByAddress(device.getName());
		// A new record is written when none exists or the stored one lacks a siliconId. It uses
		// the BLE name as its address, the device's extra data as its siliconId, and the
		// chosen-community preference as its excluded types.
		if (temp == null || temp.siliconId == null) {
			temp = new CCHDevice();
			temp.address = device.getName();
			temp.name = wizard.getString(R.string.cch_default_device_name);
			temp.siliconId = device.getExtraData();
			temp.excludedCommunityTypes = Preferences.Option.INTERNAL_CHOSEN_COMMUNITY_IDS.getString();
			temp.save();
		}
		((DeviceAdapter) deviceGrid.getAdapter()).notifyDataSetChanged();
	}

	@Override
	public void onDisconnect(BLEDevice device) {
		// NOOP
	}

	@Override
	public void onBluetoothStateChanged(boolean connected) {
		// NOOP
	}

	@Override
	public void onScanFinished() {
		// Auto-selection happens only while nothing is picked. With exactly one device it connects
		// without the progress dialog, and with two or more it swaps the search view for the grid;
		// both cases stop scanning. With zero devices, scanning stays true and another 3 s scan
		// starts.
		if (pickedDevice == null && BleDeviceRegistry.getDisconnectedDevices().size() == 1) {
			// Single device detected! No need to scan!
			LogHelper.logDebug(this, "Detected a single device! No need for further scan! Popup should appear");
			scanning = false;
			selectDevice(BleDeviceRegistry.getDisconnectedDevices().get(0), true);
		} else if (pickedDevice == null && BleDeviceRegistry.getDisconnectedDevices().size() > 0){
			LogHelper.logDebug( this, "Detected a multiple devices. List should appear");
			deviceList.setVisibility(View.VISIBLE);
			findViewById(R.id.search_main).setVisibility(GONE);
			scanning = false;
		}
		if (!scanning) {
			return;
		}
		BleDeviceRegistry.startScan(this, 3000);
	}

	@Override
	public void onConnect(BLEDevice device) {
		BLEProtocol.authenticate(device, authCallback);
	}

	@Override
	public void onFirmwareResult(boolean success) {
		// NOOP
	}

	@Override
	public void cleanup() {
		super.cleanup();

		// Drops every pending task on the handler: the timeout, the rescan, authentication
		// retries, the dot animation and the hand loop.
		handler.removeCallbacksAndMessages(null);
		scanning = false;
		BleDeviceRegistry.stopScan();
		popup.findViewById(R.id.hand).clearAnimation();
	    // With a device picked, every other unconnected device is released and only the picked one
	    // is kept, losing this slide as its listener. The name comparison ignores case.
	    if (pickedDevice == null) {
			BleDeviceRegistry.removeDisconnectedDevices();
		} else {
			for (BLEDevice device : BleDeviceRegistry.getDisconnectedDevices()) {
				if (device.getName().equalsIgnoreCase(pickedDevice.getName())) {
					continue;
				}
				device.release();
			}
			pickedDevice.connectionListener = null;
		}
		// Remove the popup from the wizard layout
		RelativeLayout parent = (RelativeLayout) popup.getParent();
		if (parent != null) {
			parent.removeView(popup);
		}
	}

	@Override
	public int getLayoutId() {
		return R.layout.cch_wizard_search_slide;
	}

	/**
	 * withPopup is true only for the automatic single-device path, which skips the connecting
	 * progress dialog that a grid tap shows.
	 */
	private void selectDevice(BLEDevice device, boolean withPopup) {
		CCHDevice temp = new CCHDevice().findByAddress(device.getName());

		// Assume this device is no longer available when restartScanTask
		// eventually runs
		handler.postDelayed(restartScanTask, 45000);
		// An existing stored record is marked as suggested while the connection is attempted.
		if (temp != null && temp.rowId > 0) {
			temp.status = CCHDevice.Status.SUGGESTED;
			temp.save();
		}
		pickedDevice = device;
		pickedDevice.connectionListener = this;
		pickedDevice.connect(this);
		if (!withPopup) {
			ProgressDialogHelper.show(R.string.cch_wizard_sync_connecting);
		}
	}

	/**
	 * One cycle fades in over 150 ms, moves 5 px left and 10 px up over 300 ms, moves back over
	 * 300 ms, fades out over 150 ms, then waits 1 s and repeats. The visibility check at the top
	 * ends the loop once the popup is hidden.
	 */
	private void animateHand() {
		if (popup.getVisibility() != View.VISIBLE) {
			// Abort since we've been hidden
			return;
		}

		final View hand = popup.findViewById(R.id.hand);
		hand.setVisibility(View.VISIBLE);
		hand.setAlpha(0f);
		hand.animate().alpha(1).setDuration(150).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				hand.animate().translationXBy(-5).translationYBy(-10).setDuration(300)
						.setListener(new AnimatorListenerAdapter() {
							@Override
							public void onAnimationEnd(Animator animation) {
								hand.animate().translationXBy(5).translationYBy(10).setDuration(300)
										.setListener(new AnimatorListenerAdapter() {
											@Override
											public void onAnimationEnd(Animator animation) {
												hand.animate().alpha(0).setDuration(150)
														.setListener(new AnimatorListenerAdapter() {
															@Override
															public void onAnimationEnd(Animator animation) {
																// Pause before
																// repeating
																handler.postDelayed(
																		new Runnable() {
																	@Override
																	public void run() {
																		animateHand();
																	}
																}, 1000);
															}
														});
											}
										});
							}
						});
			}
		});
	}

	/**
	 * Hiding the popup disconnects and drops the picked device. When the grid is not showing, it
	 * also presses the skip button, which populate labels as cancel.
	 */
	private void hidePopup() {
		popup.setVisibility(View.GONE);
		popup.findViewById(R.id.hand).clearAnimation();
		if (pickedDevice != null) {
			pickedDevice.disconnect(this);
			pickedDevice = null;
		}
		if (deviceList.getVisibility() == View.VISIBLE) {
			return;
		}
		wizard.findViewById(R.id.cch_wizard_skip_btn).performClick();
	}

	/**
	 * Backed directly by the registry's disconnected-device list. Every position inflates the same
	 * item layout, and a recycled view is returned as it is.
	 */
	class DeviceAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return BleDeviceRegistry.getDisconnectedDevices().size();
		}

		@Override
		public Object getItem(int i) {
			return BleDeviceRegistry.getDisconnectedDevices().get(i);
		}

		@Override
		public long getItemId(int i) {
			return 0;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			return view == null ? wizard.getLayoutInflater()
					.inflate(R.layout.cch_wizard_search_item, null) : view;
		}
	}
}
