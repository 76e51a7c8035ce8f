/*
 * Downloads a file in the background into the external file "appinstall.apk" and reports the
 * outcome to MainActivity on the main thread. A result of 0 calls ContinueInstall with the URL,
 * and anything else calls contactServerFailed. DownloadFile also sets MainActivity.installMode: 0
 * when the local file was obtained, 1 when it was not. In the second case it returns 0 without
 * downloading, so ContinueInstall still runs.
 */
package hr.galbelix.toolbox.Jobs;

import android.os.AsyncTask;

import hr.galbelix.toolbox.Classes.LocalStore;
import hr.galbelix.toolbox.Interface.MainActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

public class DownloadJob extends AsyncTask<String, Integer, Integer> {

    private static final String TAG = DownloadJob.class.getSimpleName();

    private Integer response = -1;
    private String url;

    protected Integer doInBackground(String...urls) {
        // Only the first argument is used. It is kept so onPostExecute can pass it on.
        url = urls[0];
        return DownloadFile(url);
    }

    protected void onPostExecute(Integer result) {
        // Needs MainActivity.Activity to be set when the download completes.
        if (result == 0){
            MainActivity.Activity.ContinueInstall(url);
        }else{
            MainActivity.Activity.contactServerFailed();
        }
    }

    protected void onProgressUpdate(Integer...a) {
    }

    public DownloadJob() {
        url = "";
    }

    public Integer DownloadFile(String url) {
        InputStream input;
        FileOutputStream output;
        File outFile;
        URL urlConn;
        int readed;
        byte[] buffer = new byte[512];

        try {
            try {
                outFile = LocalStore.getExternalFile("appinstall.apk", true);
                MainActivity.installMode = 0;
            } catch (Exception e) {
                MainActivity.installMode = 1;
                // Counts as success, so the install continues in installMode 1.
                return 0;
            }

            urlConn = new URL(url);
            input = urlConn.openConnection().getInputStream();
            BufferedInputStream buffInput = new BufferedInputStream(input);
            output = new FileOutputStream(outFile);

            try {
                // Copies in 512-byte chunks until read returns -1. A zero-length read writes
                // nothing.
                readed = buffInput.read(buffer, 0, 512);
                while (readed != -1) {
                    if (readed > 0){
                        output.write(buffer, 0, readed);
                    }
                    readed = buffInput.read(buffer, 0, 512);
                }
            } finally {
                // Both streams close even when a write fails. The exception then reaches the outer
                // catch and the result becomes 1.
                output.close();
                buffInput.close();
            }

        } catch (Exception e) {
            response = 1;
            return response;
        }

        response = 0;
        return response;
    }

}
