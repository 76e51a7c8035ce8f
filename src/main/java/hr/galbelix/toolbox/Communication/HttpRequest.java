/*
 * Fetches a URL with a plain GET and keeps the whole body, decoded as UTF-8, in the public
 * Response field, telling the caller only OK or FAIL.
 */
package hr.galbelix.toolbox.Communication;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpRequest {

    public enum Result { OK, FAIL }

    /* Body of the last answer */
    public String Response = null;

    /* Send GET request, keep the answer in Response */
    public Result sendRequest(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            try (InputStream input = conn.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[512];
                int readed;
                while ((readed = input.read(buffer)) != -1) {
                    body.write(buffer, 0, readed);
                }
                Response = body.toString("UTF-8");
            }
            return Result.OK;
        } catch (Exception ex) {
            return Result.FAIL;
        }
    }
}
