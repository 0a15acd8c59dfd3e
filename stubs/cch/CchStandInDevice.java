/*
 * Stand-in for the CCH call-control device (a BLE peripheral that is not here): not the device rebuilt,
 * a plain stand-in that lets the app's BLE code run. It offers the device's GATT service (one write and
 * notify characteristic with its client configuration descriptor) and advertisement, and answers the
 * requests of the app's BLEDevice/BLEProtocol as the protocol code expects: key authentication, the info
 * record, page writes of the community, blocked and allowed lists and of the settings with their flush
 * and size commands, activating and applying the written data copy, the call-log pages in a ring of 512,
 * the live call-record notifications (while switched on) and the firmware-update start, after which it
 * restarts and drops the link. The host of the link (a BLE radio, or under Robolectric the test's bridge
 * over the android.bluetooth shadows) hands it each written value and sends on what it answers.
 */
package cch;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CchStandInDevice {
	public static final UUID SERVICE_UUID = UUID.fromString("0000CAAA-0000-1000-8000-00805F9B34FB");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000CAAC-0000-1000-8000-00805F9B34FB");
	public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	/** Reason codes a call record carries in its flag byte. */
	public static final int REASON_NONE = 0;
	public static final int REASON_BLACKLIST = 1;
	public static final int REASON_WHITELIST = 2;
	public static final int REASON_NOT_IN_ALLOWED = 7;

	private static final int CALL_LOG_PAGES = 512;
	private static final int RECORD_SIZE = 13;
	private static final int RECORDS_PER_PAGE = 19;
	/** Numbers in the list pages are stored XOR-ed with this value. */
	private static final long LIST_MASK = 0xFEFFFFFFFFFFFFFFL;
	private static final int SETTING_RESTRICTED = 1 << 7;

	/** What carries the device's answers back: the link's notify and its drop on a restart. */
	public interface Link {
		void notify(byte[] value);

		void drop();
	}

	public final String address;
	public final String name;
	public final byte[] siliconId;
	public int firmwareMajor = 1;
	public int firmwareMinor = 2;
	public int firmwarePatch = 7;
	/** Feature bits of the info record: bit 0 bonding, bit 1 enhanced protocol. */
	public int capabilities = 0;

	private byte[] storedKey;
	private boolean authorized;
	private boolean liveRecords;
	private int activeCopy = 0;
	private int pendingCopy = 0;
	private final DataCopy[] copies = {new DataCopy(), new DataCopy()};
	private final byte[][] callLog = new byte[CALL_LOG_PAGES][256];
	private int writePage = 0;
	private int writeSlot = 0;
	private int firmwareBytes = 0;

	/** Lists and settings of one data copy: pages by command (0x01 community, 0x03 blocked, 0x05 allowed, 0xA0 settings). */
	private static class DataCopy {
		final Map<Integer, Map<Integer, byte[]>> pages = new HashMap<>();
		int communityIndexPages;
		int communityDataPages;
		int blockedPages;
		int allowedPages;
		int settings;
	}

	public CchStandInDevice(String address, byte[] siliconId) {
		this.address = address;
		this.name = "CCH";
		this.siliconId = siliconId.clone();
		for (byte[] page : callLog)
			Arrays.fill(page, (byte) 0xFF);
	}

	/** The GATT service the device offers. */
	public BluetoothGattService createService() {
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(characteristic);
		return service;
	}

	/** The advertisement: flags, the 16-bit service UUID, the silicon id as manufacturer data and the name. */
	public byte[] advertisement() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {2, 0x01, 0x06}, 0, 3);
		out.write(new byte[] {3, 0x03, (byte) 0xAA, (byte) 0xCA}, 0, 4);
		out.write(siliconId.length + 3);
		out.write(0xFF);
		out.write(0xFF);
		out.write(0xFF);
		out.write(siliconId, 0, siliconId.length);
		byte[] nameBytes = name.getBytes();
		out.write(nameBytes.length + 1);
		out.write(0x09);
		out.write(nameBytes, 0, nameBytes.length);
		return out.toByteArray();
	}

	/** The link dropped: the next connection must authenticate again. */
	public synchronized void onDisconnected() {
		authorized = false;
	}

	/** Handles one value the app wrote to the characteristic. */
	public synchronized void onWrite(byte[] packet, Link link) {
		if (packet.length == 0)
			return;
		int command = packet[0] & 0xFF;
		byte[] payload = Arrays.copyOfRange(packet, 1, packet.length);

		if (command == 0x10) {
			authenticate(payload, link);
			return;
		}
		if (!authorized) {
			link.notify(new byte[] {(byte) command, 1});
			return;
		}
		switch (command) {
			case 0x00:
				link.notify(concat(new byte[] {0x00, 0x00}, infoRecord()));
				break;
			case 0x01:
			case 0x03:
			case 0x05:
			case 0xA0:
				writePageSlice(command, payload, link);
				break;
			case 0x09:
				readPageSlice(payload, link);
				break;
			case 0x11:
				reply(link, command, checked(command, payload, 1));
				break;
			case 0x02:
				if (reply(link, command, checked(command, payload, 4))) {
					target().communityIndexPages = u16(payload, 0);
					target().communityDataPages = u16(payload, 2);
				}
				break;
			case 0x04:
				if (reply(link, command, checked(command, payload, 2)))
					target().blockedPages = u16(payload, 0);
				break;
			case 0x06:
				if (reply(link, command, checked(command, payload, 2)))
					target().allowedPages = u16(payload, 0);
				break;
			case 0x07:
				if (reply(link, command, checked(command, payload, 2) && u16(payload, 0) < 2))
					pendingCopy = u16(payload, 0);
				break;
			case 0x08:
			case 0x12:
				reply(link, command, checked(command, payload, command == 0x08 ? 1 : 8));
				break;
			case 0x99:
				activeCopy = pendingCopy;
				applySettings();
				reply(link, command, true);
				break;
			case 0xE1:
				if (reply(link, command, checked(command, payload, 1)))
					liveRecords = payload[0] != 0;
				break;
			case 0xA1:
				// The image pages came before this; the device restarts into it and drops the link.
				if (checked(command, payload, 4)) {
					firmwareBytes = (int) (ByteBuffer.wrap(payload, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xFFFFFFFFL);
					authorized = false;
					link.drop();
				} else {
					reply(link, command, false);
				}
				break;
			default:
				reply(link, command, false);
		}
	}

	/**
	 * A call reaches the line: the device screens it with the active copy's lists, keeps the record
	 * in the call-log ring and, while live records are on, sends it. Null digits is a withheld
	 * (private) number.
	 */
	public synchronized void ring(String digits, Calendar time, Link link) {
		byte[] serial = new byte[8];
		int reason;
		if (digits == null) {
			Arrays.fill(serial, (byte) 0xCC);
			reason = REASON_NONE;
		} else {
			long number = bcd(digits);
			ByteBuffer.wrap(serial).order(ByteOrder.LITTLE_ENDIAN).putLong(number);
			reason = screen(number);
		}
		byte[] record = concat(serial, new byte[] {(byte) (time.get(Calendar.MONTH) + 1), (byte) time.get(Calendar.DAY_OF_MONTH),
				(byte) time.get(Calendar.HOUR_OF_DAY), (byte) time.get(Calendar.MINUTE), (byte) reason});

		if (writeSlot == 0)
			Arrays.fill(callLog[writePage], (byte) 0xFF);
		int page = writePage;
		int offset = writeSlot * RECORD_SIZE;
		System.arraycopy(record, 0, callLog[page], offset, RECORD_SIZE);
		if (++writeSlot == RECORDS_PER_PAGE) {
			writeSlot = 0;
			writePage = (writePage + 1) % CALL_LOG_PAGES;
		}

		if (liveRecords && authorized && link != null) {
			byte[] message = concat(new byte[] {(byte) 0xB0, 0x00, (byte) page, (byte) (page >> 8), (byte) offset}, record);
			link.notify(concat(message, new byte[] {checksum((byte) 0, message)}));
		}
	}

	public synchronized boolean isAuthorized() {
		return authorized;
	}

	public synchronized boolean isLiveRecordsOn() {
		return liveRecords;
	}

	public synchronized int getActiveCopy() {
		return activeCopy;
	}

	public synchronized int getSettings() {
		return copies[activeCopy].settings;
	}

	/** The numbers of the active copy's blocked (0x03) or allowed (0x05) list, as sent. */
	public synchronized long[] getListNumbers(int listCommand) {
		DataCopy copy = copies[activeCopy];
		int count = listCommand == 0x03 ? copy.blockedPages : copy.allowedPages;
		long[] numbers = new long[count * 32];
		int n = 0;
		Map<Integer, byte[]> pages = copy.pages.get(listCommand);
		for (int p = 0; p < count && pages != null; p++) {
			byte[] page = pages.get(p);
			if (page == null)
				continue;
			ByteBuffer buffer = ByteBuffer.wrap(page).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < 32; i++) {
				long entry = buffer.getLong();
				if (entry != -1L)
					numbers[n++] = entry ^ LIST_MASK;
			}
		}
		return Arrays.copyOf(numbers, n);
	}

	public synchronized int getFirmwareBytes() {
		return firmwareBytes;
	}

	private void authenticate(byte[] payload, Link link) {
		boolean ok = checked(0x10, payload, 7) && payload[0] == 0x06;
		if (ok) {
			byte[] key = Arrays.copyOfRange(payload, 1, 7);
			// A unit that was never paired takes the first key it is given.
			if (storedKey == null)
				storedKey = key;
			ok = Arrays.equals(storedKey, key);
		}
		authorized = ok;
		reply(link, 0x10, ok);
	}

	/** 16 bytes of info, then byte 15 reserved, then a checksum of the 16 (seed 0): 17 bytes. */
	private byte[] infoRecord() {
		byte[] info = new byte[16];
		putU16(info, 0, firmwareMinor);
		putU16(info, 2, firmwareMajor);
		ByteBuffer.wrap(info, 4, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(firmwarePatch);
		info[8] = (byte) activeCopy;
		putU16(info, 9, writePage);
		info[11] = 0;
		info[12] = 1;
		putU16(info, 13, capabilities);
		return concat(info, new byte[] {checksum((byte) 0, info)});
	}

	/**
	 * Slices of 19 bytes: page low, page high, offset, 16 data bytes. The first slice and the last
	 * (offset 0xF0) are answered, the last one with the page's checksum, seeded with the page's low
	 * byte since the info record carries a checksum. The other slices are not answered.
	 */
	private void writePageSlice(int command, byte[] payload, Link link) {
		if (payload.length != 19) {
			reply(link, command, false);
			return;
		}
		int pageIndex = u16(payload, 0);
		int offset = payload[2] & 0xFF;
		Map<Integer, byte[]> pages = pagesOf(target(), command);
		byte[] page = pages.get(pageIndex);
		if (page == null) {
			page = new byte[256];
			Arrays.fill(page, (byte) 0xFF);
			pages.put(pageIndex, page);
		}
		System.arraycopy(payload, 3, page, offset, 16);
		if (offset == 0) {
			reply(link, command, true);
		} else if (offset == 0xF0) {
			link.notify(new byte[] {(byte) command, 0, checksum((byte) pageIndex, page)});
		}
	}

	/**
	 * Answers 18 bytes: 16 of the call-log page, then (for the last slice) the whole page's
	 * checksum with seed 0, then a checksum of those 17 seeded with the command.
	 */
	private void readPageSlice(byte[] payload, Link link) {
		if (!checked(0x09, payload, 3) || u16(payload, 0) >= CALL_LOG_PAGES) {
			reply(link, 0x09, false);
			return;
		}
		byte[] page = callLog[u16(payload, 0)];
		int offset = payload[2] & 0xFF;
		byte[] data = new byte[18];
		System.arraycopy(page, offset, data, 0, 16);
		if (offset == 0xF0)
			data[16] = checksum((byte) 0, page);
		data[17] = checksum((byte) 0x09, Arrays.copyOfRange(data, 0, 17));
		link.notify(concat(new byte[] {0x09, 0}, data));
	}

	private void applySettings() {
		Map<Integer, byte[]> pages = copies[activeCopy].pages.get(0xA0);
		if (pages != null && pages.get(0) != null)
			copies[activeCopy].settings = ByteBuffer.wrap(pages.get(0)).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private int screen(long number) {
		DataCopy copy = copies[activeCopy];
		for (long blocked : getListNumbers(0x03)) {
			if (blocked == number)
				return REASON_BLACKLIST;
		}
		for (long allowed : getListNumbers(0x05)) {
			if (allowed == number)
				return REASON_WHITELIST;
		}
		return (copy.settings & SETTING_RESTRICTED) != 0 ? REASON_NOT_IN_ALLOWED : REASON_NONE;
	}

	private DataCopy target() {
		return copies[1 - activeCopy];
	}

	private static Map<Integer, byte[]> pagesOf(DataCopy copy, int command) {
		Map<Integer, byte[]> pages = copy.pages.get(command);
		if (pages == null) {
			pages = new HashMap<>();
			copy.pages.put(command, pages);
		}
		return pages;
	}

	/** True when the payload has the expected length plus a checksum seeded with the command. */
	private static boolean checked(int command, byte[] payload, int length) {
		return payload.length == length + 1
				&& checksum((byte) command, Arrays.copyOfRange(payload, 0, length)) == payload[length];
	}

	private static boolean reply(Link link, int command, boolean ok) {
		link.notify(new byte[] {(byte) command, (byte) (ok ? 0 : 1)});
		return ok;
	}

	/** Two's complement of seed plus all bytes. */
	static byte checksum(byte seed, byte[] data) {
		byte sum = seed;
		for (byte b : data)
			sum += b;
		return (byte) ((sum ^ 0xFF) + 1);
	}

	/** Digits packed two per byte from the end, 110 as padding and 100+d for a lone first digit, read big-endian. */
	static long bcd(String digits) {
		String d = digits.replaceAll("[^0-9]", "");
		byte[] bytes = {110, 110, 110, 110, 110, 110, 110, 110};
		for (int i = 7, pos = d.length() - 1; pos >= 0 && i >= 0; i--, pos -= 2) {
			int low = d.charAt(pos) - '0';
			int high = pos > 0 ? d.charAt(pos - 1) - '0' : 10;
			bytes[i] = (byte) (high * 10 + low);
		}
		return ByteBuffer.wrap(bytes).getLong();
	}

	private static int u16(byte[] b, int at) {
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8;
	}

	private static void putU16(byte[] b, int at, int value) {
		b[at] = (byte) value;
		b[at + 1] = (byte) (value >> 8);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
