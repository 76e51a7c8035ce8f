/*
 * Sends the version passed to execute to the version endpoint, then parses the JSON reply on the
 * main thread. Any "status" other than the string "0" calls MainActivity.InstallVersion with the
 * reply's "url". A FAIL result does nothing. A reply that fails to parse or lacks a field calls
 * contactServerFailed.
 */
package hr.galbelix.toolbox.Jobs;

import android.os.AsyncTask;

import hr.galbelix.toolbox.Communication.HttpRequest;
import hr.galbelix.toolbox.Interface.MainActivity;

import org.json.JSONObject;

public class InitJob extends AsyncTask<String, Integer, HttpRequest.Result> {

    private String response = null;
    /**
     * Kept as a field so onPostExecute can read the body from req.Response after the background
     * call.
     */
    HttpRequest req = null;

    private static final String TAG = HttpRequest.class.getSimpleName();

    protected HttpRequest.Result doInBackground(String...versions) {
        req = new HttpRequest();
        return req.sendRequest("https://toolbox.example/getVersion/?version=" + versions[0]);
    }

    protected void onPostExecute(HttpRequest.Result result) {

        if (result != HttpRequest.Result.FAIL) {

            JSONObject obj;
            try {
                obj = new JSONObject(req.Response);
                // Compared as text, so a numeric status 0 also counts as current, and e.g. "1"
                // starts an install.
                if (obj.get("status").toString().compareTo("0") != 0){
                    MainActivity.Activity.InstallVersion(obj.get("url").toString());
                }

            } catch (Exception e) {
                MainActivity.Activity.contactServerFailed();
            }
        }

    }

    protected void onProgressUpdate(Integer...a) {

    }

}
