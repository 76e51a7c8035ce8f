/*
 * Resolves File handles by name in app-specific storage, optionally creating empty files there.
 * getExternalFile works only in the "downloads" folder of the app's external files area and fails
 * when that storage is not mounted read-write. getFile starts in the internal cache and falls back
 * through the external cache, the internal files folder and the external "data" folder, moving on
 * only when file creation throws. Neither method writes content, so callers get a File that may or
 * may not exist on disk.
 */
package hr.galbelix.toolbox.Classes;

import android.os.Environment;

import java.io.File;

public class LocalStore {

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        // MEDIA_MOUNTED is the only state meaning read-write access; a read-only mount reports a
        // different state and yields false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }

    /* Get file from external storage */
    public static File getExternalFile(String filename, boolean create) throws Exception {
        // Stays null only when external storage is not writable, which is what triggers the
        // exception below.
        File outFile = null;
        if (isExternalStorageWritable()) {
            File downloadsDir = OverseasToolboxApplication.getAppContext().getExternalFilesDir("downloads");
            outFile = new File(downloadsDir, filename);
            if (outFile.exists()) {
                return outFile;
            } else {
                // With create false a missing file is still returned so the caller can test
                // exists(); with create true a failed creation is swallowed and the same path is
                // returned anyway.
                if (create) {
                    try {
                        outFile.createNewFile();
                    } catch (Exception ex) {
                    }
                } else
                    return outFile;
            }
        }
        if (outFile == null)
            throw new Exception("Store lookup failed!");
        return outFile;
    }

    /* Get file from cache */
    public static File getFile(String filename, boolean create) throws Exception {
        // Each fallback is reached only when createNewFile throws; a false return ends the chain,
        // and with create false the missing cache file is returned as is. For example, if creating
        // in the cache throws, the external cache is tried, then the internal files folder, then
        // external "data" if storage is writable.
        File outFile = new File(OverseasToolboxApplication.getAppContext().getCacheDir(), filename);
        if (outFile.exists()) {
            return outFile;
        } else {
            if (create) {
                try {
                    outFile.createNewFile();
                } catch (Exception ex) {
                    /*Create in external cache*/
                    outFile = new File(OverseasToolboxApplication.getAppContext().getExternalCacheDir(), filename);
                    if (outFile.exists()) {
                        return outFile;
                    } else {
                        if (create) {
                            try {
                                outFile.createNewFile();
                            } catch (Exception ex1) {
                                /*Create in internal files dir*/
                                outFile = new File(OverseasToolboxApplication.getAppContext().getFilesDir(), filename);
                                if (outFile.exists()) {
                                    return outFile;
                                } else {
                                    if (create) {
                                        try {
                                            outFile.createNewFile();
                                        } catch (Exception ex2) {
                                            if (isExternalStorageWritable()) {
                                                File dataDir = OverseasToolboxApplication.getAppContext().getExternalFilesDir("data");
                                                outFile = new File(dataDir, filename);
                                                if (outFile.exists()) {
                                                    return outFile;
                                                } else {
                                                    if (create) {
                                                        try {
                                                            outFile.createNewFile();
                                                        } catch (Exception ex3) {
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
        // The path of the last location tried, whether or not creation succeeded there.
        return outFile;
    }


}
