package unnamed;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the support report that goes with a support mail, as a file of the app's private files
 * (Context.getFileStreamPath(fileName) finds it).
 */
public class ReportWriter {

	private ReportWriter() {
	}

	/** True when the whole content was written. */
	public static boolean write(Context context, String fileName, String content) {
		try (OutputStream os = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			os.write((content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
			return true;
		} catch (IOException e) {
			LogHelper.logErrorWithTrace(ReportWriter.class, "Unable to write " + fileName, e);
			return false;
		}
	}
}
