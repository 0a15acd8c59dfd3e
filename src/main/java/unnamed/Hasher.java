package unnamed;

import android.util.SparseArray;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small generic helpers: a text hash, SparseArray conversions and a plain download.
 */
public class Hasher {

    private Hasher() {
    }

    /**
     * The MD5 digest of the text (UTF-8) as 32 lower-case hex digits; a null text hashes as "".
     */
    public static String hash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The values of a SparseArray in key order, as an array of the given type; an empty array for
     * null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T[] toArray(SparseArray<?> sparseArray, Class<T> type) {
        int size = sparseArray == null ? 0 : sparseArray.size();
        T[] array = (T[]) Array.newInstance(type, size);
        for (int i = 0; i < size; i++) {
            array[i] = type.cast(sparseArray.valueAt(i));
        }
        return array;
    }

    /**
     * The keys of a SparseArray in ascending order; an empty array for null.
     */
    public static Integer[] getKeys(SparseArray<?> sparseArray) {
        int size = sparseArray == null ? 0 : sparseArray.size();
        Integer[] keys = new Integer[size];
        for (int i = 0; i < size; i++) {
            keys[i] = sparseArray.keyAt(i);
        }
        return keys;
    }

    /**
     * The body of a GET of the url; null when the server answers with an error or can't be reached.
     */
    public static byte[] fetch(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                LogHelper.logWarning(Hasher.class, "GET " + url + " answered " + connection.getResponseCode());
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            LogHelper.logWarning(Hasher.class, "GET " + url + " failed: " + e.getMessage());
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }
}
