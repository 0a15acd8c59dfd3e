package unnamed;

import android.os.AsyncTask;

import com.seltavio.cca.core.data.table.CCHDevice;

/**
 * Looks for newer firmware for a CCH device and downloads it: first the line made for this unit
 * (by silicon id), then the universal line of the device's major.minor version. Each line names its
 * current patch in "current/version"; the image is fetched only when that patch is newer than the
 * device's. The listener gets null bytes when there is nothing to flash.
 */
public class FirmwareDownloadTask extends AsyncTask<DeviceInfo, Void, byte[]> {
	private static final String FIRMWARE_URL = "https://firmware.device-updates.example/";

	public interface FirmwareDownloadListener {
		void onFirmwareReady(byte[] bytes, boolean isSpecificUnit);
	}

	private final CCHDevice device;
	private final FirmwareDownloadListener listener;
	private boolean specificUnit = false;

	public FirmwareDownloadTask(CCHDevice device, FirmwareDownloadListener listener) {
		this.device = device;
		this.listener = listener;
	}

	@Override
	protected byte[] doInBackground(DeviceInfo... infos) {
		DeviceInfo info = infos[0];
		// The info record carries the version as major, minor and patch (see CCHSynchronizer).
		CCHDevice.FirmwareVersion current = new CCHDevice.FirmwareVersion(info.firmwareMajor, info.firmwareMinor, info.firmwarePatch);
		String[] lines = {
				device.getSiliconIdHex() + "/",
				"_universal/" + current.major + "/" + current.minor + "/"
		};
		for (int i = 0; i < lines.length; i++) {
			byte[] version = Hasher.fetch(FIRMWARE_URL + lines[i] + "current/version");
			if (version == null) {
				continue;
			}
			long patch;
			try {
				patch = Long.parseLong(new String(version).trim());
			} catch (NumberFormatException e) {
				continue;
			}
			if (patch <= current.patch) {
				return null;
			}
			specificUnit = i == 0;
			return Hasher.fetch(FIRMWARE_URL + lines[i] + "current/firmware.bin");
		}
		return null;
	}

	@Override
	protected void onPostExecute(byte[] bytes) {
		listener.onFirmwareReady(bytes, specificUnit);
	}
}
