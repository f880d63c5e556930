/*
 * doInBackground builds a GET URL from the function name and the parameters, paired by index, and
 * reads the reply; onPostExecute hands the result over. A status of 300 or more counts as a
 * failure, just as an IOException does. FUNCTIONS_URL is fixed once, when the class loads, so
 * setting the property later has no effect.
 */
package com.pelroto.android.moves.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls a cloud function by name with its parameters in the query string, and hands the reply's
 * body, or null when the call fails, to the delegate on the UI thread.
 */
public class UseFirebaseFunction extends AsyncTask<Void, Void, String> {

    // The moves.server.url setting points the functions at another server.
    public static final String FUNCTIONS_URL = System.getProperty("moves.server.url", "https://functions.campusapp.example");

    public interface AsyncResponse {
        void processFinish(String response);
    }

    private final String functionName;
    private final String[] paramNames;
    private final String[] paramValues;
    private final AsyncResponse delegate;

    /**
     * paramValues must be at least as long as paramNames; any extra values are ignored.
     */
    public UseFirebaseFunction(String functionName, String[] paramNames, String[] paramValues, AsyncResponse delegate) {
        this.functionName = functionName;
        this.paramNames = paramNames;
        this.paramValues = paramValues;
        this.delegate = delegate;
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection connection = null;
        try {
            StringBuilder url = new StringBuilder(FUNCTIONS_URL + "/" + functionName);
            for (int i = 0; i < paramNames.length; i++) {
                // Both sides are URL-encoded, and a null value becomes the text null. For example,
                // name email with value a b gives /sendLinkToEmail?email=a+b after the base URL.
                url.append(i == 0 ? "?" : "&").append(URLEncoder.encode(paramNames[i], "UTF-8"))
                        .append("=").append(URLEncoder.encode(String.valueOf(paramValues[i]), "UTF-8"));
            }
            connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            if (connection.getResponseCode() >= 300) {
                return null;
            }
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line gets a trailing newline, so a non-empty body always ends in one.
                body.append(line).append("\n");
            }
            reader.close();
            return body.toString();
        } catch (IOException e) {
            Log.e("UseFirebaseFunction", "Error calling " + functionName, e);
            return null;
        } finally {
            // Runs on every path, including the early null return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String response) {
        delegate.processFinish(response);
    }
}
