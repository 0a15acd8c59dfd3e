/*
 * Static helpers that render bytes as space-separated lowercase hex and report BLE support through
 * SweetBlue's BleManager.
 */
package unnamed;

import android.app.Application;
import android.os.Build;

import com.idevicesinc.sweetblue.BleManager;

public class BleUtils {

    public static String toHexString(final byte[] byteArray) {
        if(byteArray == null) {
            return "<null>";
        }
        StringBuilder sb = new StringBuilder(byteArray.length * 2);
        for(byte b : byteArray) {
            // Masking with 0xff turns the signed byte into 0..255, so -1 prints as "ff " rather
            // than a sign-extended value; every byte, the last included, gets a trailing space.
            sb.append(String.format("%02x ", b & 0xff));
        }
        return sb.toString();
    }

    public static boolean isBleSupported() {
        // API 17 and below report false without ever touching BleManager.
        if(android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        Application application = AppContext.getApplication();
        // Without an application there is no context to build a BleManager from, so the answer is
        // false.
        if(application == null) {
            return false;
        }
        BleManager manager = BleManager.get(application);
        return manager.isBleSupported();
    }
}
