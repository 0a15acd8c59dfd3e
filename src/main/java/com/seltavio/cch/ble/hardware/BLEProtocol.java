package com.seltavio.cch.ble.hardware;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.AppContext;
import unnamed.DeviceInfo;
import unnamed.LogHelper;

/**
 * BLEProtocol communication controller
 */
@TargetApi(18)
public class BLEProtocol {

    /**
     * One static latch and result are shared by every synchronous call. Each call resets result,
     * starts the device operation and blocks until its listener counts down or the wait times out,
     * so only one such call may be in flight at a time.
     */
    private static CountDownLatch latch = new CountDownLatch(1);
    private static Object result = null;

    public static final String EXTRA_CALL_LOG_RECORD = BLEProtocol.class.getName() + ".CALL_LOG_RECORD";

    /**
     * Synchronously requests the device information. Must not be called on the main thread.
     *
     * @param device the device to request information from
     * @return the received information, or null if none was received
     */
    @Nullable
    public static DeviceInfo fetchRecord(@NonNull BLEDevice device) {
        ensureNotMainThread();
        // Resetting first keeps a previous call's value from being returned. result stays null if
        // no info arrives before the timeout.
        result = null;
        device.readInfo(new BLEDevice.Listeners.PageInfoListener() {
            @Override
            public void onPageInfo(BLEDevice device, DeviceInfo info) {
                result = info;
                signalLatch();
            }
        });
        awaitResponse();
        return (DeviceInfo) result;
    }

    /**
     * Counting down releases any thread blocked in awaitLatch, then a fresh latch is installed for
     * the next call.
     */
    public static void resetLatch() {
        signalLatch();
        latch = new CountDownLatch(1);
    }

    private static void awaitLatch(long timeoutMs) {
        try {
            // This skips the wait when the listener already fired before the caller began waiting.
            if (latch.getCount() > 0) {
                // The timeout is read as milliseconds.
                latch.await(timeoutMs, TimeUnit.MILLISECONDS);
            }
        } catch (InterruptedException e) {
            LogHelper.logErrorWithTrace("BPC", "Interrupted while awaiting for latch to count down", e);
            Thread.currentThread().interrupt();
        }
        // The latch is always replaced after a wait, whether it was signalled, timed out or
        // interrupted, so each wait consumes one signal.
        latch = new CountDownLatch(1);
    }

    /**
     * Initiates the authentication process using the given listener
     *
     * @param device       the device to authenticate with
     * @param authListener the listener to use with the authentication
     */
    public static void authenticate(@NonNull BLEDevice device, BLEDevice.Listeners.AuthListener authListener) {
        device.authenticate(authListener);
    }

    /**
     * Requests the device information asynchronously
     *
     * @param device           the device to request information from
     * @param infoReceivedCall the call to be made when the information is received
     */
    public static void requestRecord(@NonNull BLEDevice device, @NonNull final Callback infoReceivedCall) {
        device.readInfo(new BLEDevice.Listeners.PageInfoListener() {
            @Override
            public void onPageInfo(BLEDevice device, DeviceInfo info) {
                infoReceivedCall.onResponse(info);
            }
        });
    }

    /**
     * Sends the boolean setting to the device without waiting for the result
     *
     * @param state  the value to send
     * @param device the device to send the value to
     */
    public static void setNotifyState(boolean state, @NonNull BLEDevice device) {
        // A null listener means no result is reported back.
        device.setBoolSetting(state, null);
    }

    /**
     * Sends the boolean setting to the device asynchronously and calls the given callback on completion
     *
     * @param state  the value to send
     * @param device the device to send the value to
     */
    public static void setNotifyStateWithCallback(boolean state, @NonNull BLEDevice device, final Callback callback) {
        device.setBoolSetting(state, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onWriteResult(boolean success) {
                callback.onStatus(success);
            }
        });
    }

    /**
     * Sets the community list size synchronously. Must not be called on the main thread
     *
     * @param indexPages the number of index pages of the community list
     * @param dataPages  the number of data pages of the community list
     * @param device     the device to send the size to
     * @return true if the device reports success; false if a connection is pending
     */
    public static boolean setCommunityListSize(int indexPages, int dataPages, @NonNull BLEDevice device) {
        // This returns false without touching the device while a connection is pending.
        // fetchRecord, readCallLogPage and startFirmwareUpdate make no such check.
        if (device.connectionPending) return false;

        ensureNotMainThread();
        // The default is false, so a timeout reads as failure. Every listener here stores a
        // Boolean, which keeps the cast below valid.
        result = false;
        device.setCblSize(indexPages, dataPages, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onWriteResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    /**
     * Sets the blocked list size synchronously. Must not be called on the main thread
     *
     * @param pages  the number of pages of the blocked list
     * @param device the device to send the size to
     * @return true if the size has been delivered successfully
     */
    public static boolean setBlockedListSize(int pages, @NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.setBlSize(pages, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onWriteResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    /**
     * Writes the page to device synchronously. Must not be called on the main thread
     *
     * @param pageIndex the index of page to write
     * @param pageData  the data of the page to write
     * @param retries   the number of additional attempts after a failed delivery
     * @param device    the device to send the page to
     * @return true of the page has been successfully delivered to the device
     */
    public static boolean sendPage(int pageIndex, byte[] pageData, int retries, @NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.sendFirmwareChunk(pageIndex, pageData, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onResultIndexed(boolean success, int page) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();

        // The retry count is extra attempts: retries = 2 allows at most 3 sends, and the recursion
        // depth equals retries. Each retry first reconnects the device if it dropped.
        boolean attemptResult = (boolean) result;
        if (!attemptResult && retries > 0) {
            LogHelper.logWarning("BPC", "Error delivering page. Retry");
            retryOnDisconnect(device);
            return sendPage(pageIndex, pageData, retries - 1, device);

        } else {
            return attemptResult;
        }
    }

    /**
     * Sets the device time synchronously. Must not be called on the main thread
     *
     * @param now    the time value to send
     * @param device the device to send the time to
     * @return true if the time has been successfully delivered
     */
    public static boolean setTime(long now, @NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.setTime(now, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onWriteResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    /**
     * Broadcasts received call log record locally
     *
     * @param record the record to notify
     * @return true if the body appeared to be valid (started with 0xB0)
     */
    public static boolean broadcastCallLog(byte[] record, BLEDevice device) {
        // An empty array throws here. Only records starting with 0xB0 are broadcast.
        if (record[0] != (byte) 0xB0) {
            return false;
        }

        final Intent callLogIntent = new Intent("com.seltavio.cch.intent.ACTION_RETRIEVE_CALL_LOG");
        callLogIntent.putExtra(EXTRA_CALL_LOG_RECORD, record);
        // The device name is sent under the address extra key.
        callLogIntent.putExtra(BLEDevice.EXTRA_DEVICE_ADDRESS, device.getName());
        // A local broadcast reaches only receivers inside this process.
        LocalBroadcastManager.getInstance(AppContext.getContext()).sendBroadcast(callLogIntent);

        return true;
    }

    /**
     * Sets the allowed list size synchronously. Must not be called on the main thread
     *
     * @param pages  the number of pages of the allowed list
     * @param device the device to send the size to
     * @return true if the size has been successfully sent
     */
    public static boolean setAllowedListSize(int pages, @NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.setWlSize(pages, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onWriteResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    /**
     * Writes a blocked list page synchronously. Must not be called on the main thread
     *
     * @param pageIndex the index of page to write
     * @param pageData  the data of the page to write
     * @param retries   the number of additional attempts after a failed delivery
     * @param device    the device to send the page to
     * @return true of the page has been successfully delivered to the device
     */
    public static boolean writeBlockedPage(int pageIndex, byte[] pageData, int retries, @NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.writeBlockedPage(pageIndex, pageData, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onWriteSectionResult(boolean success, int page) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();

        boolean attemptResult = (boolean) result;
        if (!attemptResult && retries > 0) {
            LogHelper.logWarning("BPC", "Error delivering page. Retry");
            retryOnDisconnect(device);
            return writeBlockedPage(pageIndex, pageData, retries - 1, device);

        } else {
            return attemptResult;
        }
    }

    /**
     * Flushes the written community list pages synchronously. Must not be called on the main thread
     *
     * @param device the device to send the flush to
     * @return true if the device returns OK after request
     */
    public static boolean flushCommunityPages(@NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.flushCommunityPages(new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    private static void ensureNotMainThread() {
        // A thread with no looper gets null here, so it passes the check.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new RuntimeException("BLEProtocol cannot be used in the main thread due to its blocking nature");
        }
    }

    /**
     * Sends the read command synchronously. Must not be called on the main thread
     *
     * @param command the command to send to the device
     * @param device  the device to read the command from
     * @return true if the operation is successful
     */
    public static boolean readCommand(int command, @NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.setValue8(command, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onWriteResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    /**
     * Writes an allowed list page synchronously to the device. Must not be called on the main thread
     *
     * @param pageIndex the page index to write to
     * @param pageData  the bytes of the data to write
     * @param retries   the number of additional attempts after a failed write
     * @param device    the device to write the page to
     * @return true if the device returns OK to the operation
     */
    public static boolean writeAllowedPage(int pageIndex, byte[] pageData, int retries, @NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.writeAllowedPage(pageIndex, pageData, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onRecordResult(boolean success, int page) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();

        boolean attemptResult = (boolean) result;
        if (!attemptResult && retries > 0) {
            LogHelper.logWarning("BPC", "Error delivering page. Retry");
            retryOnDisconnect(device);
            return writeAllowedPage(pageIndex, pageData, retries - 1, device);

        } else {
            return attemptResult;
        }
    }

    /**
     * Flushes the written blocked list pages synchronously. Must not be called on the main thread
     *
     * @param device the device to send the flush to
     * @return true if the command has been successfully delivered
     */
    public static boolean flushBlockedPages(@NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.flushBlockedPages(new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    private static void signalLatch() {
        latch.countDown();
    }

    /**
     * Selects the data copy to activate synchronously. Must not be called on the main thread
     *
     * @param copyIndex the index of the data copy to select
     * @param device    the device to send the selection to
     * @return true if the device returns OK status of the request
     */
    public static boolean selectDataCopy(int copyIndex, @NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.selectDataCopy(copyIndex, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onWriteResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    /**
     * Writes the settings page synchronously. Must not be called on the main thread
     *
     * @param pageIndex the index of the page to write to
     * @param pageData  the byte data of the page to write
     * @param retries   the number of additional attempts after a failed write
     * @param device    the device to write the page to
     * @return true if the device returns OK from the operation
     */
    public static boolean writeSettingsPage(int pageIndex, byte[] pageData, int retries, @NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.writeSettingsPage(pageIndex, pageData, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onConfigResult(boolean success, int page) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();

        boolean attemptResult = (boolean) result;
        if (!attemptResult && retries > 0) {
            LogHelper.logWarning("BPC", "Error delivering page. Retry");
            retryOnDisconnect(device);
            return writeSettingsPage(pageIndex, pageData, retries - 1, device);

        } else {
            return attemptResult;
        }
    }

    /**
     * Writes the settings page to the device and applies it. Must not be called on the main thread
     *
     * @param settings the 256-byte settings page
     * @param device   the device to send the settings to
     * @return true if the device returns 'OK' to both the write and the apply
     */
    public static boolean sendSettings(byte[] settings, @NonNull BLEDevice device) {
        return writeSettingsPage(0, settings, 5, device) && flushSettingsPage(device);
    }

    /**
     * Applies the changes of the selected data copy synchronously. Must not be called on the main thread
     *
     * @param device the device to apply the changes on
     * @return true if the device returns 'OK' from the operation
     */
    public static boolean applyChanges(@NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.applyChanges(new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onWriteResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    private static void awaitResponse() {
        // 1,000,000 ms is about 16 minutes 40 seconds of maximum blocking per call.
        awaitLatch(1000000);
    }

    /**
     * Flushes the written allowed list pages synchronously. Must not be called on the main thread
     *
     * @param device the device to send the flush to
     * @return true if the device returns 'OK'
     */
    public static boolean flushAllowedPages(@NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.flushAllowedPages(new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    /**
     * Reads a call log page from the device synchronously. Must not be called on the main thread
     *
     * @param page   the call log page to read
     * @param device the device to read the page from
     * @return the bytes of the read page, or null on failure
     */
    @Nullable
    public static byte[] readCallLogPage(int page, @NonNull BLEDevice device) {
        ensureNotMainThread();
        result = null;
        device.readCallLogPage(page, new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onResultData(boolean success, int page, byte[] extractedBytes) {
                // The result is null on a failed read and also on a timeout.
                result = (success) ? extractedBytes : null;
                signalLatch();
            }
        });
        awaitResponse();
        return (byte[]) result;
    }

    /**
     * Flushes the written settings page synchronously. Must not be called on the main thread
     *
     * @param device the device to send the flush to
     * @return true if the device returns 'OK'
     */
    public static boolean flushSettingsPage(@NonNull BLEDevice device) {
        if (device.connectionPending) return false;

        ensureNotMainThread();
        result = false;
        device.flushSettingsPage(new BLEDevice.Listeners.EmptyResultListener() {
            @Override
            public void onResult(boolean success) {
                result = success;
                signalLatch();
            }
        });
        awaitResponse();
        return (boolean) result;
    }

    /**
     * Starts the firmware update synchronously with a temporary connection listener that receives the result.
     * Must not be called on the main thread
     *
     * @param firmwareSize the size of the firmware image in bytes
     * @param device       the device to start the update on
     * @return true if the device returns 'OK' after the operation
     */
    public static boolean startFirmwareUpdate(int firmwareSize, @NonNull BLEDevice device) {
        ensureNotMainThread();
        result = false;
        // The device's connection listener is swapped for one that captures onFirmwareResult, and
        // the old one is restored after the wait, including after a timeout. It is not restored if
        // startFirmwareUpdate throws.
        final BLEDevice.Listeners.ConnectionListener lst = device.connectionListener;
        device.connectionListener = new BLEDevice.Listeners.EmptyConnectionListener() {
            @Override
            public void onFirmwareResult(boolean success) {
                result = success;
                signalLatch();
            }
        };
        device.startFirmwareUpdate(firmwareSize);
        awaitResponse();
        device.connectionListener = lst;
        return (boolean) result;
    }

    /**
     * This acts only when the device is not connected and authorized. It installs a temporary
     * listener, disconnects, lets onDisconnect reconnect, and blocks until onConnect or the
     * 10-second timer signals. The caller's listener is then put back.
     */
    private static void retryOnDisconnect(final BLEDevice bleDevice) {
        if (!bleDevice.isConnectedAuthorized()) {
            LogHelper.logWarning("BPC", "Device appears to be disconnected, retry");
            final BLEDevice.Listeners.ConnectionListener listener = bleDevice.connectionListener;
            bleDevice.connectionListener = new BLEDevice.Listeners.EmptyConnectionListener() {

                @Override
                public void onDisconnect(BLEDevice device) {
                    // With a connection already pending, no reconnect is issued, so the wait ends
                    // only through the 10-second timer.
                    if (device.connectionPending) {
                        // a connection is already pending: drop the temporary listener
                        bleDevice.connectionListener = null;
                        device.connectionListener = null;
                        return;
                    }

                    // This passes the temporary listener just installed, so its onConnect ends
                    // the wait.
                    device.connect(device.connectionListener);
                }

                @Override
                public void onConnect(BLEDevice device) {
                    LogHelper.logInfo(this, "Device connection restored!");
                    signalLatch();

                }
            };
            bleDevice.disconnect(bleDevice.connectionListener);

            final Runnable timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    LogHelper.logError(this, "Device does not appear for too long. Sorry.");
                    signalLatch();
                }
            };
            final Handler handler = new Handler(Looper.getMainLooper());
            // The timer runs on the main looper, so it still fires while this thread is blocked,
            // capping the wait at 10,000 ms.
            handler.postDelayed(timeoutRunnable, 10000);

            awaitResponse();

            // The timer is removed so a stale timeout cannot count down a later call's latch.
            handler.removeCallbacks(timeoutRunnable);

            bleDevice.connectionListener = listener;
        }
    }

    public enum AvailableFeatures {
        FLAG_SUPPORTS_BONDING(0),
        FLAG_PROTOCOL_ENHANCED(1);

        private Integer flagValue;

        AvailableFeatures(Integer bit) {
            flagValue = bit;
        }

        /**
         * Each known bit (0 and 1) is cleared, and the result is true only if nothing remains. For
         * example, 3 gives true, 4 gives false and 0 gives true. Any negative value gives false
         * because its high bits remain set.
         */
        public static boolean containsOnlyKnownFeatures(int flag) {
            boolean ret = false;
            int bitsLeft = flag;
            for (AvailableFeatures feature : values()) {
                if (((flag >> feature.flagValue) & 1) == 1) {
                    bitsLeft = bitsLeft & (~(1 << feature.flagValue));
                }
            }
            if (bitsLeft == 0) {
                ret = true;
            }
            return ret;
        }
    }

    /**
     * Callback class for custom device events
     */
    public static class Callback {
        /**
         * Called when the response from the device is received
         *
         * @param result the device record
         */
        public void onResponse(DeviceInfo result) {
        }

        /**
         * Called when the status response from the device is received
         *
         * @param result true if device returns 'OK'
         */
        public void onStatus(boolean result) {
        }
    }
}
