package com.seltavio.cch.util;

import android.annotation.TargetApi;
import android.database.Cursor;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import com.seltavio.cca.core.configuration.Constants;
import com.seltavio.cca.core.data.table.CCHDevice;
import com.seltavio.cca.core.input.TelephoneNumber;
import com.seltavio.cca.core.processor.PhoneNumberFilter;
import com.seltavio.cch.ble.hardware.BLEDevice;
import com.seltavio.cch.ble.hardware.BLEProtocol;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Calendar;
import java.util.EnumSet;

import unnamed.BlacklistEntry2;
import unnamed.CallLogEntry;
import unnamed.DeviceInfo;
import unnamed.LogHelper;
import unnamed.MessageHeader;
import unnamed.VerifiedMessage;

/**
 * Receives call logs from a paired home device and stores them.
 * Only supported on API 18 and above.
 */

@TargetApi(18)
public class CCHCallLogReceiver {

    private WeakReference<BLEDevice> device = null;
    private CCHDevice cchDevice;
    private long syncStartTime;
    private long lastCallTime;

    /**
     * Call log pages form a ring of 512 pages, numbered 0 to 511, so nextPosition(511) wraps to 0.
     */
    private int nextPosition(int position) {
        return position < 511 ? position + 1 : 0;
    }

    /**
     * Observers of call log entries are notified only when the device row was saved, together with
     * its new read position and sync time.
     */
    private boolean finishSync() {
        if(cchDevice.save()) {
            new CallLogEntry().notifyChanged();
            return true;
        }

        LogHelper.logError(this, "Error with call log sync");
        return false;
    }

    /**
     * Stores one live call log record. If it was stored, the saved read position moves past it:
     * message.page holds the page and message.offset the byte index within that page.
     */
    public static boolean processCallLogBatch(VerifiedMessage message, CCHDevice cchDevice, long time, boolean silent,
                                              boolean block) {
        if (processCallLog(message, cchDevice, time, silent, block)) {
            int index;
            int page;
            // Records are 13 bytes long; after the last record of a page the position moves to the next page
            index = message.offset >= 247 ? 0 : (message.offset + 13);
            // Example: offset 0 gives index 13 on the same page. Offset 247 or above gives index 0 on
            // page + 1, and page 511 wraps to 0. The pre-increment also changes
            // message.page itself.
            page = message.offset >= 247 ?
                    (message.page < 511 ? ++message.page : 0) : message.page;

            cchDevice.lastCallLogPage = page;
            cchDevice.lastCallLogIndex = index;
            cchDevice.save();

            return true;
        }

        return false;
    }

    /**
     * Turns one record into a CallLogEntry. It returns false and writes no entry for unknown
     * reason codes and for REASON_REPORT records. The block flag suppresses the blacklist entry
     * that a report would otherwise create.
     */
    public static boolean processCallLog(MessageHeader message, CCHDevice cchDevice, long time,
                                         boolean silent, boolean block) {
        TelephoneNumber telephoneNumber = cchDevice.decodeNumber(message.number);
        // Masking to the low 8 bits keeps codes above 127, such as 224, positive when the reason is
        // held as a signed byte.
        CCHReason cchReason = CCHReason.fromCode(message.reason & 0xFF);

        // fromBLE uses the reason as sent by the device, before the private and unknown call types
        // below override it.
        boolean fromBLE = cchReason != CCHReason.REASON_NONE && cchReason != CCHReason.REASON_WHITELIST;

        if(message.isPrivateCaller()) {
           cchReason = CCHReason.REASON_PRIVATE_CALL;
        }else if (message.isUnknownCaller()) {
           cchReason = CCHReason.REASON_UNKNOWN_CALL;
        }else if(cchReason == CCHReason.REASON_WHITELIST) {
            boolean hasReason = false;

            Cursor cursor = new BlacklistEntry2().query(telephoneNumber);

            if(cursor != null){
                if(cursor.getCount() != 0 && cursor.moveToFirst()) {
                    do {
                        BlacklistEntry2 e = new BlacklistEntry2().fromCursor(cursor);
                        hasReason = e.listType == Constants.PermissionType.WHITE_LIST;
                    }  while (!hasReason && cursor.moveToNext());

                    cursor.close();

                    if(!hasReason) {
                        cchReason = CCHReason.REASON_NONE;
                    }
                }else{
                    cursor.close();
                    cchReason = CCHReason.REASON_NONE;
                }
            }

        }

        if(cchReason == null) {
            return false;
        }else if(cchReason == CCHReason.REASON_REPORT) {
            if(block) {
                return false;
            }

            BlacklistEntry2 existingEntry = new BlacklistEntry2();
            existingEntry.loadByNumber(telephoneNumber);

            if(!(existingEntry.id > 0 && existingEntry.listType == Constants.PermissionType.BLACK_LIST)){
                existingEntry.channels = EnumSet.allOf(Constants.ContentType.class);
                existingEntry.listType = Constants.PermissionType.BLACK_LIST;
                existingEntry.number = telephoneNumber;
                existingEntry.save();
            }

            return false;
        }

        CallLogEntry callLogEntry = new CallLogEntry().init(cchDevice.rowId, telephoneNumber, time,
                cchReason.getFilterReason(), silent, fromBLE);

        return callLogEntry.save();
    }

    /**
     * Builds the call time from the record's month, day, hour (0 to 23) and minute. The record
     * carries no year.
     */
    private boolean receiveRecord(byte[] record, long lastSyncTime) {
        MessageHeader message = new MessageHeader(record);

        Calendar calendar = Calendar.getInstance();
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        int currentYear = calendar.get(Calendar.YEAR);
        int callYear = currentYear;

        // A month later than the current one belongs to last year. For example, in March a record
        // for November is dated November of the previous year.
        if(currentMonth < message.month) {
            callYear = currentYear - 1;
        }

        // Seconds and milliseconds keep their current values; only the year, month, day, hour and
        // minute come from the record.
        calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, callYear);

        // Calendar.HOUR takes 0 to 11 together with AM_PM, so hour 13 becomes PM with HOUR 1.
        if(message.hour < 12) {
            calendar.set(Calendar.AM_PM, Calendar.AM);
            calendar.set(Calendar.HOUR, (int) message.hour);
        } else {
            calendar.set(Calendar.AM_PM, Calendar.PM);
            calendar.set(Calendar.HOUR, message.hour - 12);
        }

        calendar.set(Calendar.MONTH, message.month - 1);
        calendar.set(Calendar.DATE, message.day);
        calendar.set(Calendar.MINUTE, message.minute);

        long time;

        if((message.month == 0 && message.day == 0 && message.hour == 0 && message.minute == 0) ||
                (calendar.getTimeInMillis() < lastSyncTime || calendar.getTimeInMillis() > syncStartTime)) {
            /*
            A record without a date, or with a time before the last sync or after the time
            the sync has started, gets the previous record's time, so that the order is kept
            and invalid times are not applied to the call logs.
             */
            time = lastCallTime;
        } else {
            time = lastCallTime = calendar.getTimeInMillis();
        }

        // lastSyncTime is 0 only during the first download. That download stores entries silently
        // and keeps reports from creating blacklist entries. The device row is saved after each
        // stored record, so the read position set by syncRecords persists.
        if(processCallLog(message, cchDevice, time, (lastSyncTime == 0L) ? true:false, lastSyncTime == 0L)) {
            cchDevice.save();
            return true;
        }

        return false;
    }

    private int previousPosition(int position) {
        return position > 0 ? position - 1 : 511;
    }

    /**
     * Reads one page, starting at the saved index. Returns true when the page was read to the end,
     * leaving the index at 0 for the next page. Returns false on a missing page or at the first
     * free slot, whose offset stays in lastCallLogIndex so the next sync resumes there.
     */
    private boolean syncRecords(byte[] records, long lastSyncTime) {
        if(records == null) {
            return false;
        }

        int offset = cchDevice.lastCallLogIndex;

        // Records are 13 bytes long; a record starting with 0xFF marks free space
        while(offset <= 234) {
            byte[] record = Arrays.copyOfRange(records, offset, offset + 13);

            // Set before the free-space check, so a stop leaves the index on the free slot.
            cchDevice.lastCallLogIndex = offset;

            if(record[0] == -1) {
                return false;
            }

            receiveRecord(record, lastSyncTime);
            offset += 13;
        }

        cchDevice.lastCallLogIndex = 0;

        return true;
    }

    /**
     * Downloads records from the device. The first sync walks back from the newest record and
     * keeps at most 30. Later syncs read forward from the saved page and index. The device country
     * must be set and the BLE device must be authorized.
     */
    public boolean receiveCallLogs(DeviceInfo deviceInfo) {

        if(TextUtils.isEmpty(cchDevice.country)) {
            LogHelper.logError(this, "Device country is not set");
            return false;
        }

        if(!device.get().isAuthorized()) {
            LogHelper.logError(this, "Device is not authorized to perform call log receive");
            return false;
        }

        byte[] records = null;

        // Serves as the upper bound for accepted record times and, on success, becomes the new
        // lastCallLogTime.
        syncStartTime = System.currentTimeMillis();

        if(cchDevice.lastCallLogTime == 0L) {
            /*
             * We have not yet downloaded any log. So let's download only last 30.
             * For this, let's determine first when the device starts record calls.
             */

            int page = (int) deviceInfo.callLogWritePage;

            // On the first sync, records without a usable time inherit this value, or the time of
            // the newer record read just before them.
            lastCallTime = syncStartTime;

            cchDevice.lastCallLogPage = page;

            try {
                records = BLEProtocol.readCallLogPage(cchDevice.lastCallLogPage, device.get());
            } catch (Exception e) {
                LogHelper.logError(this, "Error with first call log sync");
                return false;
            }

            if(records == null) {
                return false;
            }

            boolean notEqual0xFF = true;

            // Finds the first free slot on the start page; the records before it are the newest
            // ones.
            for(int i = 0; i <= 234; i += 13) {
                byte[] record = Arrays.copyOfRange(records, i, i + 13);

                if (record[0] == -1) {
                    cchDevice.lastCallLogIndex = i;
                    notEqual0xFF = false;
                    break;
                }
            }

            // The page has no free space left, so the last record is on the next page
            if(notEqual0xFF) {
                cchDevice.lastCallLogPage = nextPosition(cchDevice.lastCallLogPage);
            }

            boolean toContinue = true;
            int currentOffset = cchDevice.lastCallLogIndex;
            page = cchDevice.lastCallLogPage;
            int count = 0;

            // count grows only for records that processCallLog stored, so reports and unknown
            // codes do not count toward the 30. The walk stops at the first free slot found going
            // back, or once 30 records are stored.
            while (count < 30) {
                while (currentOffset > 0) {
                    int recordOffset = currentOffset - 13;
                    byte[] record = Arrays.copyOfRange(records, recordOffset, currentOffset);

                    if(record[0] != -1) {
                        if(receiveRecord(record, 0L)) {
                            count++;
                        }

                        if(count < 30) {
                            currentOffset = recordOffset;
                            continue;
                        }
                    }

                    toContinue = false;
                    break;
                }

                if(!toContinue) {
                    break;
                }

                // When the start of a page is reached, the walk continues on the previous page in
                // the ring, so page 0 is followed by page 511.
                page = previousPosition(page);

                try {
                    records = BLEProtocol.readCallLogPage(page, device.get());
                } catch (Exception e) {
                    LogHelper.logError(this, "Error with getting last 30 call logs");
                    return false;
                }

                if(records == null) {
                    return false;
                }

                /*
                 * Loop will continue but start with max offset, as we changed a page.
                 */
                currentOffset = 247;
            }

        }else {
            /*
             * We have already synced somehow, so let's get new logs from device
             */
            int page = cchDevice.lastCallLogPage;
            long lastSyncTime = cchDevice.lastCallLogTime;

            // Records without a usable time get the previous sync time, or the time of the record
            // stored before them.
            lastCallTime = lastSyncTime;

            try {
                // Keeps reading the following pages while each one is read to the end;
                // lastCallLogPage tracks the page being read.
                do {
                    cchDevice.lastCallLogPage = page;

                    records = BLEProtocol.readCallLogPage(page, device.get());

                    if (syncRecords(records, lastSyncTime)) {
                        page = nextPosition(page);
                    }else{
                        break;
                    }

                } while (true);

            } catch (Exception e) {
                // On error lastCallLogTime is not advanced, so the next sync accepts the same time
                // window again.
                LogHelper.logErrorWithTrace(this, "Error with call log sync", e);
                return false;
            }
        }

        // The next incremental sync accepts only records timed after this moment.
        cchDevice.lastCallLogTime = syncStartTime;

        return finishSync();
    }

    /**
     * The BLE device is held only weakly. The stored device is looked up using the BLE device name
     * as its address, and a device that is not stored is an error.
     */
    public CCHCallLogReceiver(BLEDevice device) {
        this.device = new WeakReference<BLEDevice>(device);

        cchDevice = new CCHDevice().findByAddress(this.device.get().getName());

        if(cchDevice == null) {
            throw new RuntimeException("Picked device is not in our DB!");
        }
    }

    /**
     * Enumeration CCHReason represents a list of all filter reasons, originated from CCH
     */

    public enum CCHReason {
        /**
         * Codes are those sent in the record reason. fromCode returns null for any other code, and
         * processCallLog rejects such records.
         */
        REASON_NONE(0, PhoneNumberFilter.Reason.NONE),
        REASON_BLACKLIST(1, PhoneNumberFilter.Reason.BLACK_LIST),
        REASON_WHITELIST(2, PhoneNumberFilter.Reason.WHITE_LIST),
        REASON_COMMUNITY(3, PhoneNumberFilter.Reason.COMMUNITY_BLACKLIST),
        REASON_PRIVATE_CALL(4, PhoneNumberFilter.Reason.PRIVATE_CALL),
        REASON_UNKNOWN_CALL(5, PhoneNumberFilter.Reason.UNKNOWN_CALL),
        REASON_NON_NUMERIC_CALLER(6, PhoneNumberFilter.Reason.NON_NUMERIC_CALLER),
        REASON_NOT_IN_ALLOWED(7, PhoneNumberFilter.Reason.NOT_IN_ALLOWED),
        REASON_SIMILAR_NUMBER(8, PhoneNumberFilter.Reason.CCH_SIMILAR_NUMBER),
        REASON_CARRIER_MARKED_CALL(9, PhoneNumberFilter.Reason.CCH_CARRIER_MARKED_CALL),
        /**
         * REASON_REPORT has no filter reason. processCallLog returns before building an entry for
         * it, so its getFilterReason is never used there.
         */
        REASON_REPORT(224, null);

        private int code;
        @Nullable
        private PhoneNumberFilter.Reason filterReason;

        /**
         * Constructor for CCHReason
         * @param code a reason code
         * @param filterReason internal CCA reason, that corresponds to this reason
         */

        CCHReason(int code, @Nullable PhoneNumberFilter.Reason filterReason) {
            this.filterReason = filterReason;
            this.code = code;
        }

        /**
         * Returns CCHReason for reason code
         * @param code reason code
         * @return CCHReason value
         */

        public static @Nullable CCHReason fromCode(int code) {
            for(CCHReason reason: CCHReason.values()) {
                if(reason.code == code) {
                    return reason;
                }
            }

            return null;
        }

        /**
         * Returns internal CCA reason for CCHReason
         * @return internal CCA reason
         */

        public @Nullable PhoneNumberFilter.Reason getFilterReason() {
            return filterReason;
        }
    }
}
