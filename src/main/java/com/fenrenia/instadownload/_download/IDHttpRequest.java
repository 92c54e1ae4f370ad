/*
 * Performs a blocking HTTP GET and returns the response body as one string. Success and error
 * responses are read the same way, so the caller gets the body for any status, or the exception's
 * message if the request fails. The connection and stream objects live in static fields that each
 * call overwrites.
 */
package com.fenrenia.instadownload._download;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class IDHttpRequest {

    private static URL url = null;
    private static InputStream inputStream = null;
    private static HttpURLConnection connection = null;
    private static BufferedReader bufferedReader = null;
    private static InputStreamReader inputStreamReader = null;

    private static DataOutputStream dataOutputStream = null;
    private static OutputStream outputStream = null;

    /**
     * Timeouts in milliseconds: up to 15 s to connect, then up to 3 s of silence while reading.
     */
    private static final int HTTP_READ_TIMEOUT = 3000;
    private static final int HTTP_CONNECTION_TIMEOUT = 15000;

    public static String makeRequestWithGetData(String urlString) {
        String serverResponse = "";

        try {
            url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(HTTP_READ_TIMEOUT);
            connection.setConnectTimeout(HTTP_CONNECTION_TIMEOUT);
            connection.setRequestMethod("GET");

            // Any status other than 200 OK, even another 2xx, is read from the error stream.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = connection.getInputStream();
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);

                StringBuffer response = new StringBuffer();
                String inputLine = "";

                // readLine strips line terminators, so a multi-line body comes back joined with no
                // separators.
                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                inputStreamReader.close();

                serverResponse = response.toString();
            } else {
                // getErrorStream can return null when there is no body; the reader constructor
                // then throws and the catch returns the exception message.
                inputStream = connection.getErrorStream();
                inputStreamReader = new InputStreamReader(inputStream);
                bufferedReader = new BufferedReader(inputStreamReader);

                StringBuffer response = new StringBuffer();
                String inputLine = "";

                while ((inputLine = bufferedReader.readLine()) != null) {
                    response.append(inputLine);
                }
                inputStreamReader.close();

                serverResponse = response.toString();
            }
            connection.disconnect();
        } catch (Exception e) {
            // e.getMessage() may be null, so callers can receive null as well as a body.
            serverResponse = e.getMessage();
        }

        return serverResponse;
    }
}
