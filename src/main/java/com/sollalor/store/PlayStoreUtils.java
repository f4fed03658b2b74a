/*
 * Fetches a package's store details page over HTTP and puts the version text that follows the
 * softwareVersion marker into a StoreVersion. Any failure yields a StoreVersion whose version is
 * null, and for that getMajorVersion returns -999. Failures include an I/O error, an empty body or
 * a missing marker.
 */
package com.sollalor.store;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PlayStoreUtils {

    public static class StoreVersion {
        public String version;
        public StoreVersion(String name) {
            this.version = name;
        }

        /**
         * Returns the integer before the first dot: "2.10.3" splits into 2, 10 and 3 and gives 2.
         * Text without a dot, a null version or a non-numeric first part such as "beta.1" gives
         * -999.
         */
        public int getMajorVersion() {
            try {
                if (version != null && version.contains(".")) {
                    String[] bundles = version.split("\\.");
                    // This check is needed because a version made only of dots, such as "..",
                    // splits into an empty array.
                    if (bundles.length >= 1) {
                        return Integer.parseInt(bundles[0]);
                    }
                }
            }
            catch( NumberFormatException e ) {
                e.printStackTrace();
            }
            return -999;

        }
    }


    /**
     * Does blocking network I/O on the calling thread, limited by a 1 s connect timeout and a 3 s
     * read timeout.
     */
    public static StoreVersion fetchStoreVersion(String packageName) {
        String link = String.format("https://play.google.com/store/apps/details?id=%s", packageName);
        Log.v("PackageUtils", link);
        try {

            long startTime = System.currentTimeMillis();
            URL url = new URL(link);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(1000);
            urlConnection.setReadTimeout(3000);

            InputStream in;
            // For status 400 and above, the error body is read and searched for the marker just
            // like a normal page.
            if (urlConnection.getResponseCode() >= 400) {
                in = new BufferedInputStream(urlConnection.getErrorStream());
                Log.w("PackageUtils", "read failed");
            }
            else {
                in = new BufferedInputStream(urlConnection.getInputStream());
            }


            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int bytesRead;
            byte[] buffer = new byte[512];

            try {
                while ((bytesRead = in.read(buffer)) != -1) {
                    baos.write(buffer, 0, bytesRead);
                }
            } finally {
                in.close();
                urlConnection.disconnect();
            }
            long costTime = (System.currentTimeMillis() - startTime);

            Log.v("PackageUtils", String.format("cost %d ms", costTime));

            if (baos.size() > 0) {
                String source = new String(baos.toByteArray(), "UTF-8");

                // The version text follows the "softwareVersion" marker in the page source.
                if (source.contains("softwareVersion")) {
                    String subString = source.substring(source.indexOf("softwareVersion"));
                    // Takes the text between the first '>' and the first '<' after the marker. For
                    // softwareVersion">1.2.3</div> the '>' is at 16 and the '<' at 22, giving
                    // "1.2.3". With no '<', indexOf returns -1 and this branch is skipped.
                    if (subString.indexOf(">")  < subString.indexOf("<")) {
                        String versionName = subString.substring(subString.indexOf(">") + 1, subString.indexOf("<")).trim();

                        return new StoreVersion(versionName);
                    }
                    else{
                        Log.w("PackageUtils", "maybe need to check again");
                    }
                }
                else {
                    Log.w("PackageUtils", "source code changed?");
                }
            }
            else {
                Log.e("PackageUtils", "no content");
            }

        } catch (IOException e) {
            Log.e("PackageUtils", "e: " + e.getMessage());
            e.printStackTrace();
        }
        return new StoreVersion(null);
    }
}
