/*
 * Performs a blocking HTTPS GET. buildUrlWithParams joins queryParams onto baseUrl, every entry in
 * requestHeaders is added to the connection, and the whole body is read as UTF-8 into an
 * HttpResponse together with the status code. requestHeaders is a mutable map that callers must
 * fill before execute. The stream and the connection are released in a finally block, even when
 * the request fails.
 */
package app.http;

import android.util.Log;

import b0.d_2;

import d.c_2;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import network.HttpResponse;

public class HttpGetRequest {
    public final Map<String, String> queryParams;

    public final String baseUrl;
    public final Map<String, String> requestHeaders;

    public HttpGetRequest(String baseUrl, Map<String, String> queryParams) {
        this.baseUrl = baseUrl;
        this.queryParams = queryParams;
        requestHeaders = new HashMap<>();
    }

    /**
     * Joins the entries in the map's iteration order as key=value pairs separated by '&'. For
     * example, {a=1, b=null} gives "a=1&b=". When url already contains '?', an '&' separator is
     * passed along unless url already ends with '&'; otherwise '?' is passed.
     */
    public final String buildUrlWithParams(String url, Map<String, String> params) {
        StringBuilder urlBuilder = new StringBuilder();

        Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            // A null value becomes an empty string, so the key still appears as "key=".
            String value = entry.getValue() == null ? "" : entry.getValue();
            urlBuilder.append(entry.getKey()).append("=").append(value);

            while (iterator.hasNext()) {
                entry = iterator.next();
                value = entry.getValue() == null ? "" : entry.getValue();
                urlBuilder.append("&").append(entry.getKey()).append("=").append(value);
            }
        }

        String queryParams = urlBuilder.toString();
        if (!queryParams.isEmpty()) {
            if (url.contains("?")) {
                return !url.endsWith("&")
                        ? c_2.a(url, c_2.a("&", queryParams))
                        : c_2.a(url, queryParams);
            } else {
                return d_2.a(url, "?", queryParams);
            }
        } else {
            // An empty params map leaves the URL unchanged.
            return url;
        }
    }

    public HttpResponse execute() throws IOException {
        HttpsURLConnection urlConnection = null;
        InputStream stream = null;
        String responseString = null;
        try {
            String url = buildUrlWithParams(baseUrl, queryParams);

            String message = "GET Request URL: " + url;
            // The full URL, including the parameters, is logged only when verbose logging is
            // enabled for this tag.
            if (Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)) {
                Log.v("FirebaseCrashlytics", message, null);
            }

            URL urlToRequest = new URL(url);
            // The cast requires an https URL; a plain http URL gives a different connection type,
            // and the cast throws ClassCastException.
            urlConnection = (HttpsURLConnection) urlToRequest.openConnection();
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.setRequestMethod("GET");

            for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
                urlConnection.addRequestProperty(header.getKey(), header.getValue());
            }

            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            // For error status codes, HttpURLConnection throws IOException here, so those
            // responses propagate as exceptions instead of becoming an HttpResponse.
            stream = urlConnection.getInputStream();
            if (stream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                int read = 0;
                char[] buffer = new char[8 * 1024];
                StringBuilder builder = new StringBuilder();
                // Reads the body in 8 KB chunks until the end of the stream.
                while ((read = reader.read(buffer)) != -1) {
                    builder.append(buffer, 0, read);
                }
                responseString = builder.toString();
            }
            return new HttpResponse<>(responseCode, responseString);
        } finally {
            if (stream != null) {
                stream.close();
            }
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
