/*
 * Working replacement for SweetBlue's com.idevicesinc.sweetblue.BleDevice (the library is not served
 * here), over android.bluetooth: connecting through BluetoothGatt with service discovery, a serial queue
 * of characteristic writes and notification enables, notifications, bonding, and the device's states
 * with their listener. Every operation runs on the main thread and every event is delivered there;
 * GATT callbacks are always posted, so no event reaches the app inside one of its own calls.
 */
package com.idevicesinc.sweetblue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelUuid;

import java.util.ArrayDeque;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleDevice {
	private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/**
	 * How long a short-term reconnect may take before the device counts as disconnected.
	 */
	private static final long SHORT_TERM_RECONNECT_MS = 5000;

	private final BleManager manager;
	private final BluetoothDevice nativeDevice;
	private final EnumSet<BleDeviceState> states = EnumSet.of(BleDeviceState.DISCONNECTED);
	private BleDeviceConfig config = new BleDeviceConfig();
	private StateListener stateListener;
	private BluetoothGatt gatt;
	private final ArrayDeque<Operation> queue = new ArrayDeque<>();
	private Operation current;
	private final Map<UUID, ReadWriteListener> notifying = new HashMap<>();
	private final Map<UUID, ReadWriteListener> notifiedBeforeDrop = new HashMap<>();
	private byte[] manufacturerData;
	private UUID[] advertisedServices = new UUID[0];
	private BondListener bondListener;

	private final Runnable giveUpReconnect = new Runnable() {
		@Override
		public void run() {
			if (is(BleDeviceState.RECONNECTING_SHORT_TERM))
				closeLink(true);
		}
	};

	private final BroadcastReceiver bondReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (device == null || !device.getAddress().equalsIgnoreCase(getMacAddress()))
				return;
			int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
			if (state == BluetoothDevice.BOND_BONDED) {
				update(EnumSet.of(BleDeviceState.BONDED), EnumSet.of(BleDeviceState.BONDING));
				finishBond(BondListener.Status.SUCCESS);
			} else if (state == BluetoothDevice.BOND_NONE) {
				update(EnumSet.noneOf(BleDeviceState.class), EnumSet.of(BleDeviceState.BONDING, BleDeviceState.BONDED));
				finishBond(BondListener.Status.FAILED);
			}
		}
	};

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt g, final int status, final int newState) {
			manager.handler.post(new Runnable() {
				@Override
				public void run() {
					if (g != gatt)
						return;
					if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
						update(EnumSet.of(BleDeviceState.CONNECTED), EnumSet.of(BleDeviceState.CONNECTING, BleDeviceState.RETRYING_BLE_CONNECTION));
						if (!gatt.discoverServices())
							onLinkLost();
					} else if (newState != BluetoothProfile.STATE_CONNECTED) {
						onLinkLost();
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt g, final int status) {
			manager.handler.post(new Runnable() {
				@Override
				public void run() {
					if (g != gatt)
						return;
					if (status != BluetoothGatt.GATT_SUCCESS) {
						onLinkLost();
						return;
					}
					manager.handler.removeCallbacks(giveUpReconnect);
					boolean reconnected = is(BleDeviceState.RECONNECTING_SHORT_TERM);
					update(EnumSet.of(BleDeviceState.INITIALIZED), EnumSet.of(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.RECONNECTING_SHORT_TERM));
					if (reconnected && config.autoEnableNotifiesOnReconnect) {
						for (Map.Entry<UUID, ReadWriteListener> e : notifiedBeforeDrop.entrySet())
							enableNotify(e.getKey(), e.getValue());
					}
					notifiedBeforeDrop.clear();
				}
			});
		}

		@Override
		public void onCharacteristicWrite(final BluetoothGatt g, BluetoothGattCharacteristic characteristic, final int status) {
			manager.handler.post(new Runnable() {
				@Override
				public void run() {
					if (g == gatt && current != null && current.type != ReadWriteListener.Type.ENABLING_NOTIFICATION)
						finish(status == BluetoothGatt.GATT_SUCCESS ? ReadWriteListener.Status.SUCCESS : ReadWriteListener.Status.REMOTE_GATT_FAILURE);
				}
			});
		}

		@Override
		public void onDescriptorWrite(final BluetoothGatt g, BluetoothGattDescriptor descriptor, final int status) {
			manager.handler.post(new Runnable() {
				@Override
				public void run() {
					if (g != gatt || current == null || current.type != ReadWriteListener.Type.ENABLING_NOTIFICATION)
						return;
					if (status == BluetoothGatt.GATT_SUCCESS) {
						synchronized (BleDevice.this) {
							notifying.put(current.uuid, current.listener);
						}
					}
					finish(status == BluetoothGatt.GATT_SUCCESS ? ReadWriteListener.Status.SUCCESS : ReadWriteListener.Status.REMOTE_GATT_FAILURE);
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
			onNotified(g, characteristic.getUuid(), value.clone());
		}

		@Override
		@SuppressWarnings("deprecation")
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			byte[] value = characteristic.getValue();
			onNotified(g, characteristic.getUuid(), value == null ? new byte[0] : value.clone());
		}
	};

	BleDevice(BleManager manager, BluetoothDevice nativeDevice) {
		this.manager = manager;
		this.nativeDevice = nativeDevice;
		if (nativeDevice.getBondState() == BluetoothDevice.BOND_BONDED)
			states.add(BleDeviceState.BONDED);
	}

	public BluetoothDevice getNative() {
		return nativeDevice;
	}

	public String getMacAddress() {
		return nativeDevice.getAddress();
	}

	/**
	 * The manufacturer-specific data of the latest advertisement, without the company id, or null.
	 */
	public synchronized byte[] getManufacturerData() {
		return manufacturerData;
	}

	public synchronized UUID[] getAdvertisedServices() {
		return advertisedServices;
	}

	public synchronized BleDeviceConfig getConfig() {
		return config;
	}

	public synchronized void setConfig(BleDeviceConfig config) {
		this.config = config != null ? config : new BleDeviceConfig();
	}

	public synchronized boolean is(BleDeviceState state) {
		return states.contains(state);
	}

	public synchronized boolean isAny(BleDeviceState... anyOf) {
		for (BleDeviceState state : anyOf) {
			if (states.contains(state))
				return true;
		}
		return false;
	}

	public synchronized boolean isNotifyEnabled(UUID characteristicUuid) {
		return notifying.containsKey(characteristicUuid);
	}

	/**
	 * Sets the listener that receives this device's state changes and connects.
	 */
	public void connect(StateListener listener) {
		synchronized (this) {
			stateListener = listener;
		}
		connect();
	}

	/**
	 * Does nothing while the device is connecting or connected.
	 */
	public void connect() {
		post(new Runnable() {
			@Override
			public void run() {
				if (isAny(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.CONNECTED, BleDeviceState.INITIALIZED))
					return;
				update(EnumSet.of(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.CONNECTING), EnumSet.of(BleDeviceState.DISCONNECTED));
				openLink();
			}
		});
	}

	/**
	 * An intentional disconnect: queued operations are dropped and no reconnect follows.
	 */
	public void disconnect() {
		post(new Runnable() {
			@Override
			public void run() {
				manager.handler.removeCallbacks(giveUpReconnect);
				notifiedBeforeDrop.clear();
				closeLink(true);
			}
		});
	}

	/**
	 * Drops the queued operations and the one in flight, without reporting them.
	 */
	public void clearQueue() {
		post(new Runnable() {
			@Override
			public void run() {
				queue.clear();
				current = null;
			}
		});
	}

	public void write(UUID characteristicUuid, byte[] data, ReadWriteListener listener) {
		enqueue(new Operation(ReadWriteListener.Type.WRITE, characteristicUuid, data.clone(), listener));
	}

	public void enableNotify(UUID characteristicUuid, ReadWriteListener listener) {
		enqueue(new Operation(ReadWriteListener.Type.ENABLING_NOTIFICATION, characteristicUuid, null, listener));
	}

	/**
	 * Reports SUCCESS at once when already bonded; otherwise after the system's bonding ends.
	 */
	public void bond(final BondListener listener) {
		post(new Runnable() {
			@Override
			public void run() {
				if (is(BleDeviceState.BONDED)) {
					if (listener != null)
						listener.onEvent(new BondListener.BondEvent(BleDevice.this, BondListener.Status.SUCCESS));
					return;
				}
				bondListener = listener;
				manager.context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
				if (nativeDevice.createBond())
					update(EnumSet.of(BleDeviceState.BONDING), EnumSet.noneOf(BleDeviceState.class));
				else
					finishBond(BondListener.Status.FAILED);
			}
		});
	}

	/**
	 * BluetoothDevice.removeBond is not public API, so it is reached by reflection as the library did.
	 */
	public void unbond() {
		post(new Runnable() {
			@Override
			public void run() {
				try {
					nativeDevice.getClass().getMethod("removeBond").invoke(nativeDevice);
				} catch (Exception ignored) {
				}
				update(EnumSet.noneOf(BleDeviceState.class), EnumSet.of(BleDeviceState.BONDING, BleDeviceState.BONDED));
			}
		});
	}

	synchronized void onAdvertised(ScanRecord record) {
		if (record == null)
			return;
		if (record.getManufacturerSpecificData() != null && record.getManufacturerSpecificData().size() > 0)
			manufacturerData = record.getManufacturerSpecificData().valueAt(0);
		List<ParcelUuid> uuids = record.getServiceUuids();
		if (uuids != null) {
			advertisedServices = new UUID[uuids.size()];
			for (int i = 0; i < uuids.size(); i++)
				advertisedServices[i] = uuids.get(i).getUuid();
		}
	}

	private void post(Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper())
			task.run();
		else
			manager.handler.post(task);
	}

	private void openLink() {
		gatt = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				? nativeDevice.connectGatt(manager.context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
				: nativeDevice.connectGatt(manager.context, false, gattCallback);
		if (gatt == null)
			onLinkLost();
	}

	/**
	 * An initialized link that drops on its own is reconnected once, short term; any other loss ends
	 * in DISCONNECTED.
	 */
	private void onLinkLost() {
		if (is(BleDeviceState.INITIALIZED) && !is(BleDeviceState.RECONNECTING_SHORT_TERM)) {
			notifiedBeforeDrop.putAll(notifying);
			dropLink();
			update(EnumSet.of(BleDeviceState.RECONNECTING_SHORT_TERM), EnumSet.of(BleDeviceState.CONNECTED));
			manager.handler.postDelayed(giveUpReconnect, SHORT_TERM_RECONNECT_MS);
			openLink();
		} else {
			manager.handler.removeCallbacks(giveUpReconnect);
			closeLink(false);
		}
	}

	private void dropLink() {
		queue.clear();
		current = null;
		synchronized (this) {
			notifying.clear();
		}
		if (gatt != null) {
			BluetoothGatt old = gatt;
			gatt = null;
			old.disconnect();
			old.close();
		}
	}

	private void closeLink(boolean intentional) {
		dropLink();
		if (intentional)
			notifiedBeforeDrop.clear();
		update(EnumSet.of(BleDeviceState.DISCONNECTED), EnumSet.of(BleDeviceState.CONNECTING_OVERALL, BleDeviceState.CONNECTING,
				BleDeviceState.CONNECTED, BleDeviceState.INITIALIZED, BleDeviceState.RETRYING_BLE_CONNECTION,
				BleDeviceState.RECONNECTING_SHORT_TERM, BleDeviceState.RECONNECTING_LONG_TERM));
	}

	private void update(EnumSet<BleDeviceState> enter, EnumSet<BleDeviceState> exit) {
		EnumSet<BleDeviceState> entered = EnumSet.noneOf(BleDeviceState.class);
		EnumSet<BleDeviceState> exited = EnumSet.noneOf(BleDeviceState.class);
		StateListener listener;
		synchronized (this) {
			for (BleDeviceState s : exit) {
				if (!enter.contains(s) && states.remove(s))
					exited.add(s);
			}
			for (BleDeviceState s : enter) {
				if (states.add(s))
					entered.add(s);
			}
			listener = stateListener;
		}
		if (listener != null && (!entered.isEmpty() || !exited.isEmpty()))
			listener.onEvent(new StateListener.StateEvent(this, entered, exited));
	}

	private void finishBond(BondListener.Status status) {
		try {
			manager.context.unregisterReceiver(bondReceiver);
		} catch (IllegalArgumentException ignored) {
		}
		BondListener listener = bondListener;
		bondListener = null;
		if (listener != null)
			listener.onEvent(new BondListener.BondEvent(this, status));
	}

	private void enqueue(final Operation op) {
		post(new Runnable() {
			@Override
			public void run() {
				queue.add(op);
				if (current == null)
					next();
			}
		});
	}

	private void next() {
		while (current == null && !queue.isEmpty()) {
			current = queue.poll();
			ReadWriteListener.Status status = start(current);
			if (status != null)
				finish(status);
		}
	}

	/**
	 * Starts the operation; returns null when a GATT callback will finish it, else its failure.
	 */
	@SuppressWarnings("deprecation")
	private ReadWriteListener.Status start(Operation op) {
		if (gatt == null || !is(BleDeviceState.INITIALIZED))
			return ReadWriteListener.Status.NOT_CONNECTED;
		BluetoothGattCharacteristic characteristic = findCharacteristic(op.uuid);
		if (characteristic == null)
			return ReadWriteListener.Status.NO_MATCHING_TARGET;

		if (op.type == ReadWriteListener.Type.ENABLING_NOTIFICATION) {
			if (!gatt.setCharacteristicNotification(characteristic, true))
				return ReadWriteListener.Status.FAILED_TO_SEND_OUT;
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
			if (descriptor == null) {
				synchronized (this) {
					notifying.put(op.uuid, op.listener);
				}
				return ReadWriteListener.Status.SUCCESS;
			}
			boolean sent;
			if (Build.VERSION.SDK_INT >= 33) {
				sent = gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) == BluetoothGatt.GATT_SUCCESS;
			} else {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				sent = gatt.writeDescriptor(descriptor);
			}
			return sent ? null : ReadWriteListener.Status.FAILED_TO_SEND_OUT;
		}

		boolean withResponse = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0;
		int writeType = withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
		if (!withResponse)
			op.type = ReadWriteListener.Type.WRITE_NO_RESPONSE;
		boolean sent;
		if (Build.VERSION.SDK_INT >= 33) {
			sent = gatt.writeCharacteristic(characteristic, op.data, writeType) == BluetoothGatt.GATT_SUCCESS;
		} else {
			characteristic.setWriteType(writeType);
			characteristic.setValue(op.data);
			sent = gatt.writeCharacteristic(characteristic);
		}
		return sent ? null : ReadWriteListener.Status.FAILED_TO_SEND_OUT;
	}

	private void finish(ReadWriteListener.Status status) {
		Operation op = current;
		current = null;
		if (op != null && op.listener != null)
			op.listener.onEvent(new ReadWriteListener.ReadWriteEvent(this, op.uuid, op.type, status, op.data));
		next();
	}

	private BluetoothGattCharacteristic findCharacteristic(UUID uuid) {
		for (BluetoothGattService service : gatt.getServices()) {
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
			if (characteristic != null)
				return characteristic;
		}
		return null;
	}

	private void onNotified(final BluetoothGatt g, final UUID uuid, final byte[] value) {
		manager.handler.post(new Runnable() {
			@Override
			public void run() {
				ReadWriteListener listener;
				synchronized (BleDevice.this) {
					listener = g == gatt ? notifying.get(uuid) : null;
				}
				if (listener != null)
					listener.onEvent(new ReadWriteListener.ReadWriteEvent(BleDevice.this, uuid, ReadWriteListener.Type.NOTIFICATION, ReadWriteListener.Status.SUCCESS, value));
			}
		});
	}

	private static class Operation {
		ReadWriteListener.Type type;
		final UUID uuid;
		final byte[] data;
		final ReadWriteListener listener;

		Operation(ReadWriteListener.Type type, UUID uuid, byte[] data, ReadWriteListener listener) {
			this.type = type;
			this.uuid = uuid;
			this.data = data;
			this.listener = listener;
		}
	}

	public interface ReadWriteListener {
		void onEvent(ReadWriteEvent e);

		enum Type {
			WRITE,
			WRITE_NO_RESPONSE,
			ENABLING_NOTIFICATION,
			NOTIFICATION
		}

		enum Status {
			SUCCESS,
			NOT_CONNECTED,
			NO_MATCHING_TARGET,
			FAILED_TO_SEND_OUT,
			REMOTE_GATT_FAILURE
		}

		class ReadWriteEvent {
			private final BleDevice device;
			private final UUID charUuid;
			private final Type type;
			private final Status status;
			private final byte[] data;

			ReadWriteEvent(BleDevice device, UUID charUuid, Type type, Status status, byte[] data) {
				this.device = device;
				this.charUuid = charUuid;
				this.type = type;
				this.status = status;
				this.data = data;
			}

			public BleDevice device() {
				return device;
			}

			public UUID charUuid() {
				return charUuid;
			}

			public Type type() {
				return type;
			}

			public Status status() {
				return status;
			}

			public byte[] data() {
				return data;
			}
		}
	}

	public interface StateListener {
		void onEvent(StateEvent e);

		class StateEvent {
			private final BleDevice device;
			private final EnumSet<BleDeviceState> entered;
			private final EnumSet<BleDeviceState> exited;

			StateEvent(BleDevice device, EnumSet<BleDeviceState> entered, EnumSet<BleDeviceState> exited) {
				this.device = device;
				this.entered = entered;
				this.exited = exited;
			}

			public BleDevice device() {
				return device;
			}

			public boolean didEnter(BleDeviceState state) {
				return entered.contains(state);
			}

			public boolean didEnterAny(BleDeviceState... states) {
				for (BleDeviceState state : states) {
					if (entered.contains(state))
						return true;
				}
				return false;
			}

			public boolean didExit(BleDeviceState state) {
				return exited.contains(state);
			}

			public boolean didExitAny(BleDeviceState... states) {
				for (BleDeviceState state : states) {
					if (exited.contains(state))
						return true;
				}
				return false;
			}
		}
	}

	public interface BondListener {
		void onEvent(BondEvent e);

		enum Status {
			SUCCESS,
			FAILED
		}

		class BondEvent {
			private final BleDevice device;
			private final Status status;

			BondEvent(BleDevice device, Status status) {
				this.device = device;
				this.status = status;
			}

			public BleDevice device() {
				return device;
			}

			public Status status() {
				return status;
			}
		}
	}
}
