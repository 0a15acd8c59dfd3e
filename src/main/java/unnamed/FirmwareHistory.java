package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One entry of the firmware history of the CCH devices: which unit (silicon id) runs which
 * firmware, with an optional note. Entries are queued by save and appended to the history file by
 * flush, which a support request sends along.
 */
public class FirmwareHistory {
	public static final String FILE_NAME = "cch_firmware_history.log";

	private static final List<FirmwareHistory> pending = new ArrayList<>();

	public final String siliconId;
	public final String version;
	public final String note;
	public final long time;

	public FirmwareHistory(String siliconId, String version) {
		this(siliconId, version, "");
	}

	public FirmwareHistory(String siliconId, String version, String note) {
		this.siliconId = siliconId;
		this.version = version;
		this.note = note;
		this.time = System.currentTimeMillis();
	}

	public static synchronized void save(FirmwareHistory entry) {
		pending.add(entry);
	}

	/**
	 * Appends the queued entries to the history file. Entries that could not be written stay
	 * queued for the next flush.
	 */
	public static synchronized void flush() {
		if (pending.isEmpty()) {
			return;
		}
		File file = new File(AppContext.getContext().getFilesDir(), FILE_NAME);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		try (FileWriter writer = new FileWriter(file, true)) {
			for (FirmwareHistory entry : pending) {
				writer.write(format.format(new Date(entry.time)) + "\t" + entry.siliconId + "\t" + entry.version
						+ "\t" + entry.note + "\n");
			}
			pending.clear();
		} catch (IOException e) {
			LogHelper.logErrorWithTrace(FirmwareHistory.class, "Cannot write the firmware history", e);
		}
	}
}
