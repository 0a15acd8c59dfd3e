/*
 * Drives one BLE peripheral through a single write characteristic using a request queue. Each
 * command is built as a small packet, usually ending in a checksum byte, and queued as a Request.
 * The head is written, its write is confirmed, and it is then matched with a notification whose
 * first byte echoes the command and whose second byte is the status. Only the queue head is in
 * flight; it leaves the queue when its response arrives, when it carries no response callback, or
 * when its retries run out. SweetBlue state events drive the connection: notifications are
 * enabled, the auth request is sent, and only after it succeeds are other commands accepted.
 * Timeouts on the main-thread handler and a raw GATT reconnect recover stalled or lost links.
 */
package com.seltavio.cch.ble.hardware;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;

import com.idevicesinc.sweetblue.BleDevice;
import com.idevicesinc.sweetblue.BleDeviceConfig;
import com.idevicesinc.sweetblue.BleDeviceState;
import com.idevicesinc.sweetblue.BleManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import unnamed.AppContext;
import unnamed.BleDeviceRegistry;
import unnamed.BleUtils;
import unnamed.DeviceInfo;
import unnamed.KeyProvider;
import unnamed.LogHelper;
import unnamed.Request;

/**
 * Class for providing low level interface to BLE device.
 * <p>
 * It encapsulates BleDevice from SweetBlue and provides BLE commands helper functions.
 * <p>
 * BLEDevice also handles the write queue, splitting page writes and reads into several packets
 * and retrying requests that failed.
 */
@TargetApi(18)
public class BLEDevice implements BleDevice.ReadWriteListener, BleDevice.StateListener {
    /**
     * Intent extra set on the ACTION_PERMANENT_READY and ACTION_PERMANENT_LOST local broadcasts;
     * it holds the MAC address returned by getName().
     */
    public static final String EXTRA_DEVICE_ADDRESS = BLEDevice.class.getCanonicalName() + ".EXTRA_DEVICE_ADDRESS";
    private static final String TAG = BLEDevice.class.getSimpleName();
    private static final UUID SERVICE_UUID = UUID.fromString("0000CAAA-0000-1000-8000-00805F9B34FB");
    /**
     * Every command is written to this characteristic, and every response arrives as a
     * notification from it once enableNotify has succeeded.
     */
    private static final UUID WRITE_CHARACTERISTIC_UUID = UUID.fromString("0000CAAC-0000-1000-8000-00805F9B34FB");
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    public long lastSeen;
    private byte[] extraData = null;
    private BleDevice bleDevice;
    /**
     * Bound to the main looper, so queue processing, the watchdog, the timeouts and the posted
     * listener calls all run on the main thread. removeCallbacksAndMessages(null) in reconnect,
     * disconnect and release cancels all of them at once.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Element 0 is the request in flight and stays there until it is answered or given up. New
     * requests are appended, except the auth request, which is put at the front while not yet
     * authorized.
     */
    private ArrayList<Request> requestQueue = new ArrayList<>();
    /**
     * Moves IDLE -> AWAITING_QUEUE (enqueue) -> AWAITING_WRITE_CONFIRMATION (processQueueTask) ->
     * AWAITING_RESPONSE (onWriteConfirmed), and back to IDLE when processQueueTask finds the queue
     * empty.
     */
    State state = State.IDLE;
    /**
     * Gate checked by enqueue. Set from the auth response and cleared by reconnect, disconnect and
     * a drop out of INITIALIZED.
     */
    private boolean authorized = false;
    private boolean permanent = false;
    /**
     * Set by readInfo when the device answers with a valid 17-byte checksummed reply; writePage
     * then seeds its page checksum with the page number instead of zero.
     */
    private boolean checksumPages = false;
    /**
     * Set only by connectPermanent and cleared by connect and reconnect; the class itself never
     * reads it.
     */
    public boolean connectionPending = false;
    public Listeners.ConnectionListener connectionListener = null;
    /**
     * Reconnect budget: each reconnect takes one, and a successful notification setup restores 3.
     * The unintentional-disconnect branch only reconnects a permanent device while this is above
     * zero.
     */
    private int retriesLeft = 3;
    /**
     * Sends the queue head, or drops back to IDLE when the queue is empty. It is always run
     * through scheduleQueue, so at most one pending run is posted.
     */
    private Runnable processQueueTask = new Runnable() {
        @Override
        public void run() {
            // Cancelled on every run, so the watchdog measures only the time since the latest
            // send, not the age of the queue.
            handler.removeCallbacks(queueWatchdog);

            if (requestQueue.size() == 0) {
                state = State.IDLE;
                return;
            }

            Request r = requestQueue.get(0);
            state = State.WRITING;

            // The outcome comes back as a WRITE event in onEvent, which calls onWriteConfirmed;
            // the head is not removed here.
            bleDevice.write(WRITE_CHARACTERISTIC_UUID, r.toBytes(), BLEDevice.this);
            state = State.AWAITING_WRITE_CONFIRMATION;

            // Watchdog in case the queue gets stuck
            handler.postDelayed(queueWatchdog, 10000);

        }
    };
    /**
     * Fires when 10 s pass with no further queue run, meaning neither a confirmation nor a
     * response moved the queue. reconnect clears the queue, so the callbacks of the waiting
     * requests do not run.
     */
    private Runnable queueWatchdog = new Runnable() {
        @Override
        public void run() {
            LogHelper.logError(this, "Queue Watchdog Bark");
            reconnect();
        }
    };

    /**
     * Armed by connect, reconnect and the unauthorized-but-initialized state branch, and cancelled
     * once the auth response arrives; if 10 s pass first, the link is torn down and rebuilt.
     */
    private Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            LogHelper.logWarning(this, "Connection is taking too long. Reconnect.");
            reconnect();
        }
    };

    /**
     * applyConfig runs before any connect so that notifications are never re-enabled
     * automatically. A permanent device starts connecting at once, with no connection listener.
     */
    public BLEDevice(BleDevice device, boolean permanent, byte[] extra) {
        bleDevice = device;
        applyConfig();
        extraData = extra;
        this.permanent = permanent;
        if (permanent) {
            connect(null);
        }
    }

    /**
     * Adds the seed and every byte modulo 256, then returns the two's complement of that sum, so
     * seed + bytes + checksum ≡ 0 (mod 256). Packets are passed in with their last slot still
     * zero, so that slot does not affect the sum. Example: seed 0x08 and packet {0x05, 0x00} sum
     * to 0x0D; 0x0D ^ 0xFF = 0xF2, and adding 1 gives 0xF3. A null src yields the checksum of the
     * seed alone.
     */
    private byte computeChecksum(byte checksum, @Nullable byte[] src) {
        if (src != null) {
            for (byte b : src) {
                checksum += b;
            }
        }

        return (byte) ((checksum ^ 0xff) + 0x01);
    }

    /**
     * Reads a 256-byte page as sixteen 16-byte parts, each requested with its own packet. Parts
     * 0..14 only record data or a failure into the shared arrays. The callback of the last part
     * (offset 0xF0) runs after them, since the queue is FIFO, and reports the whole page. A
     * failure in any part makes the listener get success false and null data.
     */
    private void readFullPage(int operationId, int page, Listeners.ReadListener callback) {
        final byte[] data = new byte[256];
        final boolean[] success = {true};

        Arrays.fill(data, (byte) 0xFF);

        // Loop covers offsets 0x00..0xE0; the last part is queued separately below because its
        // callback also delivers the result.
        for (int part = 0; part < 15; part++) {
            final int partIndex = part;
            byte[] plain = new byte[4];

            // Request body: page low byte, page high byte, byte offset within the page, then a
            // checksum seeded with the command. Example: page 0x0102, part 3 gives {0x02, 0x01,
            // 0x30, checksum}.
            plain[0] = (byte) (page & 0xFF);
            plain[1] = (byte) ((page >> 8) & 0xFF);
            plain[2] = (byte) (part * 0x10);
            plain[3] = computeChecksum((byte) operationId, plain);

            enqueue(new Request(operationId, plain, new Request.Callback() {
                @Override
                public void onComplete(Request request) {
                    byte[] buf;

                    // The payload handed over by handleNotification has the command and status
                    // bytes already stripped. It is accepted at 16 bytes (bare data) or 18 bytes
                    // (data, page checksum at [16], packet checksum at [17]).
                    if (request.getResult() == null ||
                            !request.getResult().success ||
                            request.getResult().data == null ||
                            (request.getResult().data.length != 18 && request.getResult().data.length != 16)) {

                        Log.e(TAG, "Error reading page part");
                        success[0] = false;
                        return;
                    }

                    buf = request.getResult().data;

                    // The packet checksum covers bytes 0..16 seeded with the command, so a corrupt
                    // page checksum byte also fails here.
                    if (buf.length == 18 && computeChecksum((byte) request.command, Arrays.copyOfRange(buf, 0, buf.length-1)) != buf[17]) {

                        Log.e(TAG, "Error reading page part");
                        success[0] = false;
                        return;
                    }

                    // Part n lands at offset n * 16; for example, part 2 fills bytes 0x20..0x2F.
                    System.arraycopy(buf, 0, data, partIndex * 0x10, 0x10);

                }
            }));
        }

        // Enqueue request for the last part
        byte[] plain = new byte[4];

        plain[0] = (byte) (page & 0xFF);
        plain[1] = (byte) ((page >> 8) & 0xFF);
        // 0xF0 = 240 = 15 * 16, the start of the last 16 bytes.
        plain[2] = (byte) 0xF0;
        plain[3] = computeChecksum((byte) operationId, plain);

        enqueue(new Request(operationId, plain, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                byte[] buf;

                if (request.getResult() == null ||
                        !request.getResult().success ||
                        request.getResult().data == null ||
                        (request.getResult().data.length != 18 && request.getResult().data.length != 16)) {

                    success[0] = false;
                } else {
                    buf = request.getResult().data;

                    if (request.getResult().data.length == 18) {
                        if (computeChecksum((byte) request.command, Arrays.copyOfRange(buf, 0, buf.length-1)) != buf[17])
                            success[0] = false;
                        else
                            System.arraycopy(buf, 0, data, 0xF0, 0x10);


                    } else {
                        System.arraycopy(buf, 0, data, 0xF0, 0x10);
                    }

                    // Only an 18-byte last part carries a page checksum: buf[16] must equal the
                    // checksum of all 256 assembled bytes seeded with zero, so one bad part
                    // anywhere fails the whole read.
                    if (request.getResult().data.length == 18 && success[0]) {
                        if (computeChecksum((byte) 0, data) != buf[16])
                            success[0] = false;
                    }
                }

                // The listener is posted rather than called directly, so it runs after
                // handleNotification has removed this request and rescheduled the queue.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onRead(success[0], success[0] ? data : null);
                    }
                });
            }
        }));
    }

    /**
     * Sends a 256-byte page as sixteen unchecksummed 19-byte packets. Only the first packet is
     * queued at once; parts 1..15 are queued from its callback, after anything else queued in the
     * meantime. A failed first packet reports false without sending the rest. Invalid data just
     * logs and returns without calling the callback.
     */
    private void writePage(int command, final int page, final byte[] data, final Listeners.ReadListener callback) {
        if (data == null) {
            Log.e(TAG, "Page data is null!");
            return;
        }

        if (data.length != 256) {
            Log.e(TAG, "Page data is not 256 bytes");
            return;
        }

        // With checksumPages set, the seed is the low byte of page ((byte) truncates, so page
        // 0x0105 seeds 0x05); otherwise it is zero. The device's reply to the last part is
        // compared against this value.
        byte checksum = computeChecksum(checksumPages ? (byte) page : 0x00, data);

        enqueue(new Request(command, buildPagePacket(data, 0, page), new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                if (request.getResult() == null || !request.getResult().success) {
                    Log.w(TAG, "Unsuccessful operation");
                    callback.onRead(false, null);
                    return;
                }

                // Parts 1..14 carry no callback, so if their responseCallback is null,
                // onWriteConfirmed drops each one once its write is confirmed and no response is
                // awaited.
                for (int i = 1; i < 15; i++)
                    enqueue(new Request(command, buildPagePacket(data, i * 0x10, page)));

                enqueue(new Request(command, buildPagePacket(data, 0xF0, page), new Request.Callback() {
                    @Override
                    public void onComplete(Request request) {
                        boolean success = request.getResult() != null && request.getResult().success && request.getResult().data != null;

                        // The device's response to the last packet carries its own page checksum
                        // in data[0]; a mismatch reports failure even though every write went
                        // through.
                        if (success && checksum != request.getResult().data[0])
                            success = false;

                        callback.onRead(success, null);
                    }
                }));
            }
        }));
    }

    /**
     * Handles the outcome of writing the queue head. A failed write goes through the retry path; a
     * request without a response callback is finished here. Otherwise the head waits for a
     * notification. A state mismatch is only logged and processing continues.
     */
    private void onWriteConfirmed(boolean success) {
        if (requestQueue.size() == 0) {
            Log.e(TAG, "Writing of something not in the queue was just confirmed. WTF??");
            Log.e(TAG, "It happened while in state " + state.name());
            // Rescheduling with an empty queue lets processQueueTask put the state back to IDLE.
            scheduleQueue();
            return;
        }

        if (state != State.AWAITING_WRITE_CONFIRMATION)
        {
            Log.e(TAG, "We were not awaiting write confirmation!");
            Log.e(TAG, "It happened while in state " + state.name());
        }

        if (!success) {
            onResponseError();
            return;
        }

        if (requestQueue.get(0).responseCallback == null) {
            requestQueue.remove(0);
            scheduleQueue();
            return;
        }

        state = State.AWAITING_RESPONSE;
    }

    /**
     * Matches a notification against the queue head. Byte 0 must echo the head's command and byte
     * 1 is the status, with zero meaning success. Any remaining bytes become the result data.
     * Anything BLEProtocol.broadcastCallLog accepts is consumed there and does not touch the
     * queue.
     */
    private void handleNotification(byte[] data) {
        if (BLEProtocol.broadcastCallLog(data, this)) {
            return;
        }

        if (requestQueue.size() == 0) {
            Log.e(TAG, "Data came for something not in the queue. WTF??");
            Log.e(TAG, "It happened while in state " + state.name());
        } else if (state != State.AWAITING_RESPONSE) {
            Log.e(TAG, "We were not awaiting response when one came in");
            Log.e(TAG, "It happened while in state " + state.name());
        } else {
            // A response shorter than the command and status bytes counts as a failed response and
            // uses up a retry of the head.
            if (data == null || data.length < 2) {
                onResponseError();
                return;
            }

            Request req = requestQueue.get(0);

            if ((byte) req.command == data[0]) {
                boolean success = data[1] == 0;

                byte[] payload = null;
                if (data.length > 2)
                    payload = Arrays.copyOfRange(data, 2, data.length);

                // The callback runs while the request is still the head, so requests it enqueues
                // are appended behind it before it is removed.
                req.complete(new Request.Result(success, payload), true);

                requestQueue.remove(0);
            } else {
                // A mismatch keeps the head in place, and the scheduleQueue below writes it again
                // without using up a retry.
                Log.e(TAG, "Operation mismatch! " + req.command + " != " + data[0] + ". WTF?? Ignored");
                Log.e(TAG, "It happened while in state " + state.name());
            }

        }

        // Reached by every path except the broadcast and error returns above; it resends the head,
        // moves to the next request, or lets the queue go IDLE.
        scheduleQueue();
    }

    /**
     * Page packet layout: page low byte, page high byte, byte offset, then the 16 data bytes at
     * that offset. There is no checksum. Example: page 0x0102, part 0x20 gives {0x02, 0x01, 0x20,
     * data[0x20..0x2F]}. part must be at most 240, or the copy runs past data.
     */
    private byte[] buildPagePacket(byte[] data, int part, int page) {
        byte[] packet = new byte[19];

        packet[0] = (byte) (page & 0xFF);
        packet[1] = (byte) ((page >> 8) & 0xFF);
        packet[2] = (byte) part;

        System.arraycopy(data, part, packet, 3, 0x10);
        return packet;
    }

    /**
     * Asks the device to commit one page list. listCommand takes the same value as that list's
     * page write command (0x03 blocked, 0x05 allowed, 0xA0 settings). The packet is that value
     * followed by a checksum seeded with 0x11.
     */
    private void sendFlush(int listCommand, final Listeners.ResultListener listener) {
        byte[] packet = new byte[2];

        packet[0] = (byte) listCommand;
        packet[1] = computeChecksum((byte) 0x11, packet);

        enqueue(new Request(0x11, packet, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                listener.onResult(request.getResult() != null && request.getResult().success);
            }
        }));
    }

    /**
     * Works on a clone so the manager's shared config is not changed. Disabling automatic notify
     * re-enable on reconnect leaves notification setup to onEvent here, whose success is what
     * starts authentication.
     */
    private void applyConfig() {
        if (bleDevice == null) {
            return;
        }

        BleDeviceConfig config = bleDevice.getConfig().clone();
        config.autoEnableNotifiesOnReconnect = false;

        bleDevice.setConfig(config);
    }

    public synchronized BleDevice getBleDevice() {
        return bleDevice;
    }

    /**
     * Sends the firmware size as 4 little-endian bytes plus a checksum seeded with 0xA1; for
     * example, 0x00012345 becomes {0x45, 0x23, 0x01, 0x00, checksum}. Any response is reported as
     * failure. Success is reported only by the state handler, when the link drops while this
     * request is still at the head.
     */
    public void startFirmwareUpdate(int fwSize) {
        byte[] packet = new byte[5];

        packet[0] = (byte) (fwSize & 0xFF);
        packet[1] = (byte) ((fwSize >> 8) & 0xFF);
        packet[2] = (byte) ((fwSize >> 16) & 0xFF);
        packet[3] = (byte) ((fwSize >> 24) & 0xFF);
        packet[4] = computeChecksum((byte) 0xA1, packet);

        enqueue(new Request(0xA1, packet, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                LogHelper.logInfo(this, "Firmware update unsuccessful");
                if (connectionListener != null)
                    connectionListener.onFirmwareResult(false);
            }
        }));
    }

    /**
     * Both sizes are sent as 16-bit little-endian values, so any bits above 0xFFFF are dropped.
     */
    public void setCblSize(int totalSize, int pageSize, final Listeners.ResultListener listener) {
        byte[] packet = new byte[5];

        packet[0] = (byte) (totalSize & 0xFF);
        packet[1] = (byte) ((totalSize >> 8) & 0xFF);
        packet[2] = (byte) (pageSize & 0xFF);
        packet[3] = (byte) ((pageSize >> 8) & 0xFF);

        LogHelper.logInfo(TAG, "CBL Size: " + totalSize + ", " + pageSize);

        packet[4] = computeChecksum((byte) 0x02, packet);

        enqueue(new Request(0x02, packet, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                listener.onWriteResult(request.getResult() != null && request.getResult().success);
            }
        }));
    }

    /**
     * Size goes out as 16-bit little endian plus a checksum seeded with 0x04.
     */
    public void setBlSize(int totalSize, final Listeners.ResultListener listener) {
        byte[] packet = new byte[3];

        packet[0] = (byte) (totalSize & 0xFF);
        packet[1] = (byte) ((totalSize >> 8) & 0xFF);

        LogHelper.logInfo(TAG, "BL Size: " + totalSize);

        packet[2] = computeChecksum((byte) 0x04, packet);

        enqueue(new Request(0x04, packet, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                listener.onWriteResult(request.getResult() != null && request.getResult().success);
            }
        }));
    }

    /**
     * Reuses the page writer with command 0x01; address is the page number and data must be
     * exactly 256 bytes. The listener gets the address back so chunk results can be matched.
     */
    public void sendFirmwareChunk(final int address, byte[] data, final Listeners.ResultListener listener) {
        writePage(0x01, address, data, new Listeners.ReadListener() {
            @Override
            public void onRead(boolean success, byte[] guarded) {
                listener.onResultIndexed(success, address);
            }
        });
    }

    /**
     * Packs now as an 8-byte little-endian long followed by a checksum seeded with 0x12, 9 bytes
     * in all; for example, now = 0x0102 becomes {0x02, 0x01, 0, 0, 0, 0, 0, 0, checksum}.
     */
    public void setTime(long now, final Listeners.ResultListener callback) {
        ByteBuffer buf = ByteBuffer.wrap(new byte[8]);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.putLong(now);

        byte[] packet = new byte[9];
        System.arraycopy(buf.array(), 0, packet, 0, buf.array().length);
        packet[8] = computeChecksum((byte) 0x12, packet);

        enqueue(new Request(0x12, packet, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                callback.onWriteResult(request.getResult() != null && request.getResult().success);
            }
        }));
    }

    /**
     * Routes the three GATT outcomes the queue depends on: notification setup leads to
     * authentication, write results drive onWriteConfirmed, and notifications drive the response
     * path. A failed notification counts as a response error for the head.
     */
    @Override
    public void onEvent(BleDevice.ReadWriteListener.ReadWriteEvent e) {
        if (e.type() == BleDevice.ReadWriteListener.Type.ENABLING_NOTIFICATION && e.status() == BleDevice.ReadWriteListener.Status.SUCCESS) {
            LogHelper.logInfo(this, getName() + " Notifications enabled");
            onNotificationsReady();
        } else if (e.type() == BleDevice.ReadWriteListener.Type.WRITE || e.type() == BleDevice.ReadWriteListener.Type.WRITE_NO_RESPONSE) {
            onWriteConfirmed(e.status() == BleDevice.ReadWriteListener.Status.SUCCESS);
        } else if (e.type() == BleDevice.ReadWriteListener.Type.NOTIFICATION) {
            if (e.status() == BleDevice.ReadWriteListener.Status.SUCCESS) {
                handleNotification(e.data());
            } else {
                onResponseError();
            }
        }
    }

    private synchronized boolean isInitialized() {
        return bleDevice.is(BleDeviceState.INITIALIZED);
    }

    /**
     * Drops all pending work and restarts the link. The queue is cleared without completing
     * callbacks, and every handler callback is cancelled. Once the budget in retriesLeft is spent,
     * it gives up on SweetBlue's connect and falls back to a raw GATT reconnect.
     */
    private synchronized void reconnect() {
        connectionPending = false;
        authorized = false;
        state = State.IDLE;
        requestQueue.clear();
        BLEProtocol.resetLatch();

        bleDevice.clearQueue();
        bleDevice.disconnect();

        // Another handle for the same MAC may be registered with the manager; switching to it
        // keeps state events accepted, since onEvent ignores events from any other handle.
        final BleDevice existing = BleManager.get(AppContext.getContext()).getDevice(getName());
        if (existing != null && existing != bleDevice) {
            bleDevice = existing;
            LogHelper.logInfo(this, "Found a different instance of device. Sticking to it.");
        }
        handler.removeCallbacksAndMessages(null);

        bleDevice.connect();

        // Starting from 3, the fourth reconnect without a successful notification setup brings
        // this to -1 and takes the fallback path; for example, 3 -> 2 -> 1 -> 0 still re-arm the
        // timeout.
        retriesLeft--;
        if (retriesLeft < 0) {
            LogHelper.logWarning(this, "Unable to detect device, WTF?");
            disconnect(connectionListener);
            forceGattReconnect();
        } else {
            handler.removeCallbacks(connectTimeout);
            handler.postDelayed(connectTimeout, 10000);
        }
    }

    /**
     * Opens a separate native GATT connection with autoConnect set, only to learn when the device
     * becomes reachable. On each state change that connection is closed, and when it reports a
     * successful connect, SweetBlue's connect is started on the main thread. Any other outcome
     * starts another attempt, with no limit.
     */
    private void forceGattReconnect() {
        bleDevice.getNative().connectGatt(AppContext.getContext(), true, new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, int newState) {
                if (gatt == null) {
                    LogHelper.logError(this, "Gatt hack triggered, but the gatt is null. Too bad...");
                    return;
                }

                LogHelper.logInfo(this, "Gatt hack triggered");
                gatt.close();

                if (BLEDevice.this.isConnectedAuthorized()) {
                    LogHelper.logInfo(this, "Device is already connected, so no need to do anything");
                    return;
                }

                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    LogHelper.logInfo(this, "Gatt hack worked! Restoring the connection");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            bleDevice.connect();
                        }
                    });
                } else {
                    LogHelper.logWarning(this, "Gatt hack didn't work as expected, trying to connect");
                    forceGattReconnect();
                }
            }
        });
    }

    /**
     * Runs once notifications are enabled, whether just now or already. It resets the reconnect
     * budget and sends the auth request, which enqueue allows before authorization and puts at the
     * front of the queue.
     */
    private void onNotificationsReady() {
        retriesLeft = 3;
        authenticate(new Listeners.AuthListener() {
            @Override
            public void onAuth(BLEDevice device, boolean authorized) {
                LogHelper.logError(this, getName() + " Connected with auth " + authorized);
                // The timeout is cancelled whether or not authorization succeeded; a rejected key
                // leaves the device connected but unauthorized.
                handler.removeCallbacks(connectTimeout);

                if (permanent) {
                    Intent intent = new Intent("com.seltavio.cch.intent.ACTION_PERMANENT_READY");
                    intent.putExtra(EXTRA_DEVICE_ADDRESS, getName());
                    LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
                }

                if (connectionListener != null)
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectionListener.onConnect(BLEDevice.this);
                        }
                    });

                // scheduleQueue removes any run already posted, so this and the one
                // handleNotification posts after the auth response collapse into a single run.
                if (!requestQueue.isEmpty())
                    scheduleQueue();
            }
        });
    }

    /**
     * Removing before posting keeps at most one processQueueTask pending, however many callers ask
     * for it.
     */
    private void scheduleQueue() {
        handler.removeCallbacks(processQueueTask);
        handler.post(processQueueTask);
    }

    /**
     * On a failed response the head is kept for another send while it has retries. Otherwise its
     * callback runs with a failed result and it is dropped.
     */
    private void onResponseError() {
        LogHelper.logError(TAG, "processResponse error" + state.name());
        // With no head there is nothing to retry or fail.
        if (requestQueue.size() == 0) {
            return;
        }

        Request r = requestQueue.get(0);
        if (r.consumeRetry()) {
            Log.e(TAG, "Error sending " + r.command + ". Retry");
        } else {
            if (r.responseCallback != null)
                r.complete(new Request.Result(false, null), true);
            requestQueue.remove(0);
        }

        scheduleQueue();
    }

    /**
     * Swaps in a new SweetBlue handle and disconnects the old one. A connect is started only when
     * the new handle is not initialized and requests are waiting.
     */
    public synchronized void setBleDevice(BleDevice dev) {
        BleDevice previous = bleDevice;

        bleDevice = dev;
        applyConfig();

        if (previous != null && dev != previous)
            previous.disconnect();

        if (!isInitialized() && !requestQueue.isEmpty())
            bleDevice.connect();
    }

    /**
     * Branches are tried in order and only the first match runs. They handle: the link dropping
     * during a firmware start, recovery from a short reconnect, loss of INITIALIZED, a permanent
     * device left fully disconnected, other events while initialized but unauthorized, and entry
     * into INITIALIZED.
     */
    @Override
    public void onEvent(BleDevice.StateListener.StateEvent e) {
        if (e.device() != bleDevice) {
            LogHelper.logInfo(this, "Ignored message from unrelated old device handle");
            return;
        }

        // A drop into any reconnecting state while the firmware-start command (0xA1) is at the
        // head counts as success. The request is removed without its callback running, and
        // onFirmwareResult(true) is posted 500 ms later.
        if (e.didEnterAny(new BleDeviceState[]{BleDeviceState.RECONNECTING_LONG_TERM, BleDeviceState.RECONNECTING_SHORT_TERM, BleDeviceState.RETRYING_BLE_CONNECTION}) &&
                requestQueue.size() > 0 &&
                requestQueue.get(0).command == 0xA1) {

            requestQueue.remove(0);

            if (connectionListener != null)
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.onFirmwareResult(true);
                    }
                }, 500);
        } else if (e.didExitAny(new BleDeviceState[]{BleDeviceState.RECONNECTING_SHORT_TERM, BleDeviceState.RETRYING_BLE_CONNECTION}) && bleDevice.is(BleDeviceState.INITIALIZED)) {
            if (bleDevice.isNotifyEnabled(WRITE_CHARACTERISTIC_UUID)) {
                LogHelper.logInfo(this, getName() + " Notifications were already enabled");
                onNotificationsReady();
            } else {
                bleDevice.enableNotify(WRITE_CHARACTERISTIC_UUID, this);
            }
        } else if (e.didExit(BleDeviceState.INITIALIZED)) {
            LogHelper.logInfo(this, getName() + " DISCONNECTED");
            state = State.IDLE;
            authorized = false;

            if (permanent) {
                Intent intent = new Intent("com.seltavio.cch.intent.ACTION_PERMANENT_LOST");
                intent.putExtra(EXTRA_DEVICE_ADDRESS, getName());
                LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(intent);
            }

            if (connectionListener != null && requestQueue.isEmpty()) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        connectionListener.onDisconnect(BLEDevice.this);
                    }
                });
            }

            if (!requestQueue.isEmpty()) {
                LogHelper.logInfo(this, "We did not expect this disconnect");
            } else if (permanent && retriesLeft > 0) {
                LogHelper.logInfo(this, "Detected unintentional disconnect from " + getName() + ". Reconnecting");
            } else {
                return;
            }

            reconnect();
        } else if (permanent && (e.didEnter(BleDeviceState.DISCONNECTED) || e.didExit(BleDeviceState.RECONNECTING_LONG_TERM)) && bleDevice.is(BleDeviceState.DISCONNECTED)
                && !bleDevice.isAny(new BleDeviceState[]{BleDeviceState.RETRYING_BLE_CONNECTION,
                                     BleDeviceState.RECONNECTING_LONG_TERM,
                                     BleDeviceState.RECONNECTING_SHORT_TERM,
                                     BleDeviceState.INITIALIZED,
                                     BleDeviceState.CONNECTED,
                                     BleDeviceState.CONNECTING,
                                     BleDeviceState.CONNECTING_OVERALL})) {

            LogHelper.logError(this, "No more connection retries. Applying Gatt hack");
            forceGattReconnect();
        } else if (!e.didEnter(BleDeviceState.INITIALIZED)) {
            if (bleDevice.is(BleDeviceState.INITIALIZED)) {
                if (!authorized) {
                    // Only the registered instance keeps watching the connection
                    if (this != BleDeviceRegistry.getDevice(getName())) {
                        return;
                    }
                    handler.removeCallbacks(connectTimeout);
                    handler.postDelayed(connectTimeout, 10000);
                }
            }
        } else {
            // Entered INITIALIZED: if notifications are already on, authentication starts
            // directly; otherwise it starts from the ENABLING_NOTIFICATION success in the
            // read/write onEvent.
            if (bleDevice.isNotifyEnabled(WRITE_CHARACTERISTIC_UUID)) {
                LogHelper.logInfo(this, getName() + " Notifications were already enabled");
                onNotificationsReady();
            } else {
                bleDevice.enableNotify(WRITE_CHARACTERISTIC_UUID, this);
            }
        }
    }

    /**
     * Auth packet: 0x06, the 6 bytes from KeyProvider.getOrCreateKey() at positions 1..6, then a
     * checksum seeded with 0x10. The response sets authorized before the listener runs, so
     * requests enqueued from the listener are accepted.
     */
    public void authenticate(final Listeners.AuthListener listener) {
        if (bleDevice == null) {
            LogHelper.logError(this, "WTF??? NULL DEVICE??");
            return;
        }

        Log.i(TAG, "Sending Auth");

        byte[] packet = new byte[8];

        packet[0] = 0x06;

        System.arraycopy(KeyProvider.getOrCreateKey(), 0, packet, 1, 6);

        packet[7] = computeChecksum((byte) 0x10, packet);

        enqueue(new Request(0x10, packet, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                authorized = request.getResult() != null && request.getResult().success;
                listener.onAuth(BLEDevice.this, authorized);
            }
        }));
    }

    /**
     * Replaces the connection listener and registers this object as the state listener while
     * starting the connect. If 10 s pass before the auth response, connectTimeout triggers a
     * reconnect.
     */
    public synchronized void connect(final Listeners.ConnectionListener listener) {
        connectionListener = listener;

        LogHelper.logInfo(this, getName() + " [" + BleUtils.toHexString(getExtraData()) + "] Connecting ...");
        state = State.IDLE;
        bleDevice.connect(this);

        handler.removeCallbacks(connectTimeout);
        handler.postDelayed(connectTimeout, 10000);
        connectionPending = false;
    }

    /**
     * Marks a connection as pending and disconnects. Because a listener is passed, its
     * onDisconnect is posted once the disconnect is done.
     */
    public synchronized void connectPermanent(Listeners.ConnectionListener listener, boolean permanent) {
        connectionPending = true;
        disconnect(listener);
    }

    /**
     * Reads the device info with command 0x00 and no body. A reply of 1 to 16 bytes is accepted as
     * is. A 17-byte reply is accepted only if its last byte is the zero-seeded checksum of the
     * first 16, and then page writes are checksummed too. Anything else, or a DeviceInfo
     * constructor that throws, gives the listener null.
     */
    public void readInfo(final Listeners.PageInfoListener listener) {
        enqueue(new Request(0x00, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                // Reset first, so a failed or unchecksummed reply always leaves page checksums
                // off.
                checksumPages = false;
                DeviceInfo distinfo = null;

                if (request.getResult() != null && request.getResult().success) {
                    final byte[] response = request.getResult().data;

                    // A 17 byte response ends with a checksum; if it is valid, pages are checksummed too
                    if (response != null && response.length > 0 && (response.length < 17
                            || (checksumPages = response.length == 17 && computeChecksum((byte) 0, Arrays.copyOfRange(response, 0, response.length - 1)) == response[16]))) {
                        try {
                            distinfo = new DeviceInfo(request.getResult().data);
                        } catch (Throwable ignored) {
                        }
                    }
                }

                final DeviceInfo infobuf = distinfo;

                listener.onPageInfo(BLEDevice.this, infobuf);
            }
        }));
    }

    public void flushCommunityPages(Listeners.ResultListener listener) {
        sendFlush(0x01, listener);
    }

    /**
     * The callback runs whether or not bonding succeeds, and at once when the device is already
     * bonded.
     */
    public void bond(@Nullable final Runnable callback) {
        if (bleDevice.isAny(new BleDeviceState[]{BleDeviceState.BONDED})) {
            LogHelper.logInfo(this, "Bonding attempt ignored since device is already bonded");

            if (callback != null) callback.run();
            return;
        }

        bleDevice.bond(new BleDevice.BondListener() {
            @Override
            public void onEvent(BleDevice.BondListener.BondEvent e) {
                LogHelper.logInfo(this, "Attempted bonding with result: " + e.status());

                if (callback != null) callback.run();
            }
        });
    }

    public void bondDefault() {
        bond(null);
    }

    /**
     * Requests are refused until authorized, apart from the auth command 0x10. A refused request
     * with a callback still has it posted: one retry is consumed and onComplete runs with whatever
     * result the request holds. The callbacks in this class count a missing or unsuccessful result
     * as failure.
     */
    void enqueue(final Request r) {
        // Only allow auth packet before authorization handshake
        if (!(authorized || r.command == 0x10)) {
            LogHelper.logError(this, "Refusing write to an unauthorized device");
            if (r.responseCallback != null) {
                (new Handler(Looper.getMainLooper())).post(new Runnable() {
                    @Override
                    public void run() {
                        r.consumeRetry();
                        r.responseCallback.onComplete(r);
                    }
                });
            }

            return;
        }

        // Add critical packet to the first position of the queue
        if ((!authorized) && r.command == 0x10) {
            requestQueue.add(0, r);
        } else {
            requestQueue.add(r);
        }

        // Only an idle queue is started here; in any other state the running send/response cycle
        // reaches the new request through its own scheduleQueue calls.
        if (state == State.IDLE) {
            state = State.AWAITING_QUEUE;
            scheduleQueue();
        }
    }

    /**
     * Sends 1 or 0 followed by a checksum seeded with 0xE1; a null listener just means nobody
     * hears the result.
     */
    public void setBoolSetting(boolean value, @Nullable final Listeners.ResultListener listener) {
        byte[] payload = new byte[] {(byte) (value ? 1 : 0)};
        byte[] packet = new byte[2];

        packet[0] = payload[0];
        packet[1] = computeChecksum((byte) 0xE1, packet);

        enqueue(new Request(0xE1, packet, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                if (listener == null) {
                    return;
                }

                listener.onWriteResult(request.getResult() != null && request.getResult().success);
            }
        }));
    }

    /**
     * Page write with command 0x03 in which section is the page number.
     */
    public void writeBlockedPage(final int section, byte[] data, final Listeners.ResultListener listener) {
        writePage(0x03, section, data, new Listeners.ReadListener() {
            @Override
            public void onRead(boolean success, byte[] guarded) {
                listener.onWriteSectionResult(success, section);
            }
        });
    }

    /**
     * Drops all queued requests without completing them, cancels every handler callback, and
     * clears authorization before disconnecting. With a non-null listener, a second disconnect and
     * onDisconnect are posted. connectionListener is read when that runs, so a later replacement
     * receives the call.
     */
    public synchronized void disconnect(final Listeners.ConnectionListener listener) {
        connectionListener = listener;
        handler.removeCallbacksAndMessages(null);
        authorized = false;
        requestQueue.clear();
        state = State.IDLE;
        bleDevice.disconnect();

        if (listener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    bleDevice.disconnect();

                    if (connectionListener != null)
                        connectionListener.onDisconnect(BLEDevice.this);

                }
            });
        }
    }

    /**
     * WL size goes out as 16-bit little endian plus a checksum seeded with 0x06.
     */
    public void setWlSize(int wlSize, final Listeners.ResultListener listener) {
        byte[] packet = new byte[3];

        packet[0] = (byte) (wlSize & 0xFF);
        packet[1] = (byte) ((wlSize >> 8) & 0xFF);

        LogHelper.logInfo(TAG, "WL Size: " + wlSize);

        packet[2] = computeChecksum((byte) 0x06, packet);

        enqueue(new Request(0x06, packet, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                listener.onWriteResult(request.getResult() != null && request.getResult().success);
            }
        }));
    }

    public void flushBlockedPages(Listeners.ResultListener listener) {
        sendFlush(0x03, listener);
    }

    public synchronized byte[] getExtraData() {
        return extraData;
    }

    /**
     * Full-page read with command 0x09; guarded holds the 256 bytes on success and null on
     * failure.
     */
    public void readCallLogPage(final int pageID, final Listeners.ResultListener listener) {
        readFullPage(0x09, pageID, new Listeners.ReadListener() {
            @Override
            public void onRead(boolean success, byte[] guarded) {
                listener.onResultData(success, pageID, guarded);
            }
        });
    }

    /**
     * Page write with command 0x05, reported through onRecordResult with the page id.
     */
    public void writeAllowedPage(final int pageID, byte[] data, final Listeners.ResultListener listener) {
        writePage(0x05, pageID, data, new Listeners.ReadListener() {
            @Override
            public void onRead(boolean success, byte[] guarded) {
                listener.onRecordResult(success, pageID);
            }
        });
    }

    public void flushAllowedPages(Listeners.ResultListener listener) {
        sendFlush(0x05, listener);
    }

    public synchronized boolean isAuthorized() {
        return authorized;
    }

    /**
     * Value sent as 16-bit little endian plus a checksum seeded with 0x07.
     */
    public void selectDataCopy(int value, final Listeners.ResultListener listener) {
        byte[] packet = new byte[3];

        packet[0] = (byte) (value & 0xFF);
        packet[1] = (byte) ((value >> 8) & 0xFF);
        packet[2] = computeChecksum((byte) 0x07, packet);

        enqueue(new Request(0x07, packet, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                listener.onWriteResult(request.getResult() != null && request.getResult().success);
            }
        }));
    }

    /**
     * Page write with command 0xA0, the same value flushSettingsPage passes to sendFlush.
     */
    public void writeSettingsPage(final int pageID, byte[] data, final Listeners.ResultListener listener) {
        writePage(0xA0, pageID, data, new Listeners.ReadListener() {
            @Override
            public void onRead(boolean success, byte[] guarded) {
                listener.onConfigResult(success, pageID);
            }
        });
    }

    public void flushSettingsPage(Listeners.ResultListener listener) {
        sendFlush(0xA0, listener);
    }

    /**
     * Both parts are needed: the link can be initialized before authentication finishes, and
     * authorized is cleared whenever the link drops.
     */
    public synchronized boolean isConnectedAuthorized() {
        return isInitialized() && authorized;
    }

    /**
     * Only the low 8 bits of value are sent; 0x1FF goes out as 0xFF.
     */
    public void setValue8(int value, final Listeners.ResultListener listener) {
        byte[] packet = new byte[2];

        packet[0] = (byte) value;
        packet[1] = computeChecksum((byte) 0x08, packet);

        enqueue(new Request(0x08, packet, new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                listener.onWriteResult(request.getResult() != null && request.getResult().success);
            }
        }));
    }

    /**
     * Command 0x99 with an empty body and no checksum.
     */
    public void applyChanges(final Listeners.ResultListener listener) {
        enqueue(new Request(0x99, new byte[0], new Request.Callback() {
            @Override
            public void onComplete(Request request) {
                listener.onWriteResult(request.getResult() != null && request.getResult().success);
            }
        }));
    }

    public synchronized boolean isPermanent() {
        return permanent;
    }

    public void setPermanent() {
        permanent = true;
    }

    /**
     * Uses the MAC address as the name: it keys broadcasts, the manager lookup in reconnect and
     * the registry check in onEvent.
     */
    public String getName() {
        return bleDevice.getMacAddress();
    }

    /**
     * permanent is cleared before disconnecting so the INITIALIZED-exit branch neither broadcasts
     * loss nor reconnects. Passing a null listener to disconnect means no onDisconnect is posted.
     */
    public synchronized void release() {
        permanent = false;
        connectionListener = null;
        handler.removeCallbacksAndMessages(null);

        BleDeviceRegistry.removeDevice(this);

        disconnect((Listeners.ConnectionListener) null);

        if (bleDevice.isAny(new BleDeviceState[]{BleDeviceState.BONDED, BleDeviceState.BONDING})) {
            bleDevice.unbond();
        }
    }

    /**
     * WRITING is set only for the duration of the write call in processQueueTask.
     */
    enum State {
        IDLE,
        AWAITING_QUEUE,
        WRITING,
        AWAITING_WRITE_CONFIRMATION,
        AWAITING_RESPONSE
    }

    public static class Listeners {

        public interface AuthListener {
            void onAuth(BLEDevice device, boolean success);
        }

        /**
         * No-op listener for callers that must supply a ConnectionListener but ignore its events.
         */
        public static class EmptyConnectionListener implements ConnectionListener {
            @Override
            public void onDisconnect(BLEDevice device) {

            }

            @Override
            public void onConnect(BLEDevice device) {

            }

            @Override
            public void onFirmwareResult(boolean success) {

            }
        }

        public interface ConnectionListener {
            void onDisconnect(BLEDevice device);

            void onConnect(BLEDevice device);

            void onFirmwareResult(boolean success);
        }

        /**
         * No-op implementation of every ResultListener method.
         */
        static class EmptyResultListener implements ResultListener {
            @Override
            public void onResult(boolean success) {

            }

            @Override
            public void onResultIndexed(boolean success, int index) {

            }

            @Override
            public void onResultData(boolean success, int index, byte[] data) {

            }

            @Override
            public void onWriteResult(final boolean success) {

            }

            @Override
            public void onWriteSectionResult(final boolean success, int index) {

            }

            @Override
            public void onRecordResult(boolean success, int index) {

            }

            @Override
            public void onConfigResult(boolean success, int index) {

            }
        }

        interface PageInfoListener {
            void onPageInfo(BLEDevice device, DeviceInfo info);
        }

        /**
         * Used for both page reads and page writes; guarded carries data only for a successful
         * read and is always null for writes.
         */
        interface ReadListener {
            void onRead(boolean success, byte[] guarded);
        }

        /**
         * Each operation reports through one method: onResult for boolean commands,
         * onResultIndexed for firmware chunks with their address, onResultData for readCallLogPage,
         * onWriteResult for the size, value, time and status requests, and onWriteSectionResult,
         * onRecordResult and onConfigResult for the matching page writes.
         */
        interface ResultListener {
            void onResult(boolean success);

            void onResultIndexed(boolean success, int index);

            void onResultData(boolean success, int index, byte[] data);

            void onWriteResult(final boolean success);

            void onWriteSectionResult(final boolean success, int index);

            void onRecordResult(boolean success, int index);

            void onConfigResult(boolean success, int index);
        }
    }
}
