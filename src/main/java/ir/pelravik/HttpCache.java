/*
 * Sends form parameters to url by HTTP POST and, when useCache is set, keeps the response body in
 * a file named from a SHA-1 of the URL and parameters, stamped with its write time. fetchJson,
 * fetchString and prefetch each compute cacheKey, try readCache, and fall back to
 * fetchFromNetwork, which also writes the cache file. All three file operations build their path
 * from that shared cacheKey field. Errors are caught inside and show up as a null result or a
 * removed cache file.
 */
package ir.pelravik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;

final class HttpCache {

    private char[] hexDigits = "0123456789ABCDEF".toCharArray();
    private int connectTimeout = 10000, socketTimeout = 10000;
    /**
     * Default freshness of 60 s; readCache multiplies it by 1000 to compare it with an age in
     * milliseconds.
     */
    private long maxAgeSeconds = 60;
    /**
     * While cacheDir is still empty, every cache path becomes "/" followed by the key.
     */
    private String cacheDir = "", cacheKey;

    String url;
    /**
     * Null sends the POST without a body and makes the cache key depend on the URL alone.
     */
    List<NameValuePair> params = null;
    String extension = "dat";
    /**
     * False skips the cache read in the fetch methods and the cache write in fetchFromNetwork, so
     * every call goes to the network.
     */
    boolean useCache = true;


    /**
     * Creates the directory and its parents if missing; the mkdirs result is not checked, so a
     * failed create shows up only as failed cache reads and writes.
     */
    final HttpCache setCacheDir(String dirPath) {
        new File(dirPath).mkdirs();
        cacheDir = dirPath;
        return this;
    }

    final HttpCache cacheForOneDay() {
        maxAgeSeconds = 86400;
        return this;
    }

    // The given value is replaced by a fixed 20 s timeout
    final HttpCache setConnectionTimeout(int millis) {
        connectTimeout = millis;
        connectTimeout = 20000;
        return this;
    }

    // The given value is replaced by a fixed 20 s timeout
    final HttpCache setSocketTimeout(int millis) {
        socketTimeout = millis;
        socketTimeout = 20000;
        return this;
    }

    /**
     * Returns null when no body was obtained or it is not a JSON array. A cached body that fails
     * to parse has its file deleted, so the next call refetches. A freshly fetched body that fails
     * to parse stays cached until a later call finds it unparsable and deletes it.
     */
    final JSONArray fetchJson() {

        String data = null;
        JSONArray result = null;

        if (useCache) {
            cacheKey = buildCacheFileName();
            data = readCache();
        }

        if (data == null) {

            data = fetchFromNetwork();

            try {
                result = new JSONArray(data);
            } catch (Exception ignored) {

            }

        } else {

            try {
                result = new JSONArray(data);
            } catch (Exception ignored) {

                if (useCache) {
                    deleteCacheFile();
                }

            }
        }

        return result;
    }

    /**
     * Returns the raw body from a fresh cache file or else from the network, and null if the
     * request failed before any body was read.
     */
    final String fetchString() {

        String data = null;

        if (useCache) {
            cacheKey = buildCacheFileName();
            data = readCache();
        }

        if (data == null) {
            data = fetchFromNetwork();
        }

        return data;
    }

    /**
     * Does the same lookup as fetchString but drops the body; with useCache false it only sends
     * the request, which is how the report tasks in QuizVideoController use it.
     */
    final void prefetch() {

        String data = null;

        if (useCache) {
            cacheKey = buildCacheFileName();
            data = readCache();
        }

        if (data == null) {
            fetchFromNetwork();
        }
    }

    // POSTs the parameters and, when caching is on, stores the body with its timestamp
    private String fetchFromNetwork() {

        String data = null;

        try {
            BasicHttpParams httpParams = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParams, connectTimeout);
            HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);

            HttpClient httpclient = new DefaultHttpClient(httpParams);

            HttpPost httpPost = new HttpPost(url);

            // Building the form entity can throw, which lands in the outer catch and leaves data
            // null.
            if (params != null)
                httpPost.setEntity(new UrlEncodedFormEntity(params));

            HttpResponse httpResponse = httpclient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();

            // Line endings become "\n", with none after the last line, so an answer of "0" reads "0".
            data = HttpCache.readStream(httpEntity.getContent());

            // The file holds an 8-byte timestamp from writeLong, then the body from writeUTF, and
            // readCache reads them back in that order. writeUTF rejects a body whose encoding
            // exceeds 65535 bytes; that exception is caught here, and readCache later fails on the
            // short file and deletes it.
            if (useCache) {

                long timeCreated = System.currentTimeMillis();
                ObjectOutputStream cacheStream = null;

                try {
                    cacheStream = new ObjectOutputStream(new FileOutputStream(cacheDir + "/" + cacheKey));

                    cacheStream.writeLong(timeCreated);
                    cacheStream.writeUTF(data);
                } catch (Exception ignored) {

                } finally {

                    if (cacheStream != null) {
                        try {
                            cacheStream.flush();
                        } catch (IOException ignored) {
                        }
                        try {
                            cacheStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        } catch (Exception ignored) {

        }

        return data;
    }

    // Cache file name is the SHA-1 of the URL followed by all parameter names and values
    private String buildCacheFileName() {

        // Example: url "u" with params a=1 and b=2 gives "ua1b2", which is then hashed.
        String buffer = url;
        if (params != null) {

            for (NameValuePair param : params) {
                buffer += param.getName() + param.getValue();
            }
        }

        return sha1Hex(buffer) + "." + extension;
    }

    /**
     * Reads with the platform default charset. An IOException mid-read returns the lines read so
     * far, and the stream is closed in every case.
     */
    private static String readStream(InputStream inputStream) {

        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));

        StringBuilder builder = new StringBuilder();

        try {

            while ((line = reader.readLine()) != null) {
                builder.append(line).append("\n");
            }
        } catch (IOException ignored) {

        } finally {

            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
        }

        return builder.length() == 0 ? "" : builder.substring(0, builder.length() - 1);
    }

    private void deleteCacheFile() {
        File cacheFile = new File(cacheDir + "/" + cacheKey);
        cacheFile.delete();
    }

    // Returns the cached body, or null when missing, expired or unreadable
    private String readCache() {

        String data = null;
        ObjectInputStream cacheStream = null;

        try {
            cacheStream = new ObjectInputStream(new FileInputStream(cacheDir + "/" + cacheKey));

            long timeCreated = cacheStream.readLong();
            // The age is in milliseconds, so 60 s allows 60000 ms. A clock set backward gives a
            // negative age, which counts as fresh.
            long ageMs = System.currentTimeMillis() - timeCreated;

            // Example: with 60 s, a file written at time T and read at T+60001 ms is deleted and
            // null is returned; at exactly T+60000 ms it is still used.
            if (ageMs > (maxAgeSeconds * 1000)) {
                File cache = new File(cacheDir + "/" + cacheKey);
                cache.delete();
                return data;
            }

            data = cacheStream.readUTF();

        } catch (Exception ignored) {

            if (cacheStream != null) {
                try {
                    cacheStream.close();
                } catch (IOException ignored1) {
                }
            }

            // Any failure after opening, such as a missing, truncated or corrupt file, removes it
            // so that the next fetch writes it again.
            deleteCacheFile();

        } finally {

            if (cacheStream != null) {
                try {
                    cacheStream.close();
                } catch (IOException ignored) {
                }
            }
        }

        return data;
    }

    /**
     * Hashes the UTF-8 bytes of text and hex-encodes the 20-byte digest as 40 characters; returns
     * null if anything throws.
     */
    private String sha1Hex(String text) {

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-1");

            byte[] rawData = text.getBytes("UTF-8");
            digest.update(rawData, 0, rawData.length);

            byte[] hashedData = digest.digest();
            char[] hex = new char[hashedData.length * 2];

            for (int i = 0; i < hashedData.length; i++) {
                // The mask turns a signed byte into 0 to 255. For example, byte -1 becomes 255 and
                // encodes as "FF"; without the mask, v >>> 4 of a negative int would run past the
                // table.
                int v = hashedData[i] & 0xFF;

                hex[i * 2] = hexDigits[v >>> 4];
                hex[i * 2 + 1] = hexDigits[v & 0x0F];
            }

            return new String(hex);
        } catch (Exception ignored) {

        }

        return null;
    }
}
