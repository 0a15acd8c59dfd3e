package unnamed;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Builds the community blacklist pages for a CCH device in two files: the data file holds the
 * 8-byte records in the order written, 32 to a 256-byte page; the index file holds the first record
 * of every data page, 32 to a page. Reading returns the index pages first, then the data pages,
 * each padded with 0xFF.
 */
public class RecordLogger {
	private static final String DATA_FILE = "cch_cbl_data.bin";
	private static final String INDEX_FILE = "cch_cbl_index.bin";
	private static final int RECORD_SIZE = 8;
	private static final int PAGE_SIZE = 256;
	private static final int RECORDS_PER_PAGE = PAGE_SIZE / RECORD_SIZE;

	public static class PageCounts {
		public int indexPages;
		public int dataPages;
	}

	private OutputStream data;
	private OutputStream index;
	private int written;
	private InputStream indexReader;
	private InputStream dataReader;

	private static File file(String name) {
		return new File(AppContext.getContext().getFilesDir(), name);
	}

	/**
	 * Starts new files, replacing any earlier ones.
	 */
	public void open() {
		written = 0;
		try {
			data = new BufferedOutputStream(new FileOutputStream(file(DATA_FILE)));
			index = new BufferedOutputStream(new FileOutputStream(file(INDEX_FILE)));
		} catch (IOException e) {
			LogHelper.logErrorWithTrace(this, "Cannot create the community pages", e);
			close();
		}
	}

	/**
	 * Records longer than 8 bytes are cut, shorter ones padded with 0xFF; null is skipped.
	 */
	public void writeRecord(byte[] record) {
		if (record == null || data == null) {
			return;
		}
		byte[] fixed = Arrays.copyOf(record, RECORD_SIZE);
		if (record.length < RECORD_SIZE) {
			Arrays.fill(fixed, record.length, RECORD_SIZE, (byte) 0xFF);
		}
		try {
			if (written % RECORDS_PER_PAGE == 0) {
				index.write(fixed);
			}
			data.write(fixed);
			written++;
		} catch (IOException e) {
			LogHelper.logErrorWithTrace(this, "Cannot write a community record", e);
			close();
			deleteFiles();
		}
	}

	public void close() {
		try {
			try {
				if (data != null) data.close();
			} finally {
				if (index != null) index.close();
			}
		} catch (IOException e) {
			LogHelper.logErrorWithTrace(this, "Cannot close the community pages", e);
		}
		data = null;
		index = null;
	}

	/**
	 * Opens the files for readPage; null when they are missing.
	 */
	public PageCounts openForReading() {
		closeReaders();
		File dataFile = file(DATA_FILE);
		File indexFile = file(INDEX_FILE);
		if (!dataFile.exists() || !indexFile.exists()) {
			return null;
		}
		PageCounts counts = new PageCounts();
		counts.dataPages = pages(dataFile.length());
		counts.indexPages = pages(indexFile.length());
		try {
			indexReader = new BufferedInputStream(new FileInputStream(indexFile));
			dataReader = new BufferedInputStream(new FileInputStream(dataFile));
		} catch (IOException e) {
			LogHelper.logErrorWithTrace(this, "Cannot read the community pages", e);
			closeReaders();
			return null;
		}
		return counts;
	}

	private static int pages(long bytes) {
		return (int) ((bytes + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	/**
	 * The next page, or null after the last one or when nothing is open.
	 */
	public byte[] readPage() {
		byte[] page = read(indexReader);
		return page != null ? page : read(dataReader);
	}

	private byte[] read(InputStream in) {
		if (in == null) {
			return null;
		}
		byte[] page = new byte[PAGE_SIZE];
		int filled = 0;
		try {
			int n;
			while (filled < PAGE_SIZE && (n = in.read(page, filled, PAGE_SIZE - filled)) > 0) {
				filled += n;
			}
		} catch (IOException e) {
			LogHelper.logErrorWithTrace(this, "Cannot read a community page", e);
			return null;
		}
		if (filled == 0) {
			return null;
		}
		Arrays.fill(page, filled, PAGE_SIZE, (byte) 0xFF);
		return page;
	}

	public void closeReaders() {
		try {
			if (indexReader != null) indexReader.close();
			if (dataReader != null) dataReader.close();
		} catch (IOException e) {
			LogHelper.logErrorWithTrace(this, "Cannot close the community pages", e);
		}
		indexReader = null;
		dataReader = null;
	}

	public static void deleteFiles() {
		file(DATA_FILE).delete();
		file(INDEX_FILE).delete();
	}
}
