/*
 * Keeps one lazily created manager whose constructor opens the shared CcaDatabase, switches that
 * database's disabled flag, and in debuggable builds copies the "cca" database file to external
 * storage. init must run first, because setEnabled and disable silently do nothing while the
 * static database field is still null.
 */
package unnamed;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

public class CcaManager {
    public static final String TAG = "ku";

    private static CcaManager instance;
    /**
     * Static and assigned only in the constructor, so it stays null until getInstance first builds
     * the instance.
     */
    private static CcaDatabase database;

    private CcaManager()
    {
        database = new CcaDatabase(AppContext.getContext());
    }

    public static void init()
    {
        getInstance();
    }

    public static void setEnabled(boolean enabled)
    {
        // Before init, a requested state is dropped rather than remembered.
        if(database == null)return;
        database.setDisabled(!enabled);
    }

    // Copies the database to external storage; only allowed in debuggable builds.
    public static void exportDatabase()
    {
        if(!AppContext.isDebuggable()) {
            LogHelper.logWarning(TAG, "Attempt to export database from non-debuggable application.");
            return;
        }

        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            try {
                Context context = AppContext.getContext();
                try (FileInputStream inStream = new FileInputStream(context.getDatabasePath("cca"))) {
                    File dir = new File(Environment.getExternalStorageDirectory(), "CCA");
                    dir.mkdirs();
                    // Putting CcaDatabase.VERSION in the name sends exports from different
                    // database versions to different files.
                    File outFile = new File(dir, "cca_" + CcaDatabase.VERSION + ".db");
                    try (FileOutputStream outStream = new FileOutputStream(outFile)) {
                        FileChannel src = inStream.getChannel();
                        FileChannel dst = outStream.getChannel();
                        src.transferTo(0L, src.size(), dst);
                    }
                }

                LogHelper.logDebug((Object) TAG, "Database exported");
            } catch (Throwable e) {
                LogHelper.logErrorWithTrace(TAG, "Unable to export database", e);
            }
        } else {
            LogHelper.logWarning(TAG, "Unable to export database because external media is not mounted");
        }
    }

    public static void disable() {
        setEnabled(false);
    }

    private static CcaManager getInstance()
    {
        // Built on the first call; every later call returns the same object.
        if(instance == null)instance = new CcaManager();
        return instance;
    }

}
