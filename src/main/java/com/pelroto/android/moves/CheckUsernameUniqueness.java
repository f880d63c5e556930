package com.pelroto.android.moves;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Asks a remote function whether a username is free and passes the answer to the delegate on the
 * UI thread.
 */
public class CheckUsernameUniqueness extends AsyncTask<Void,Void,String>{

    public AsyncResponse delegate = null;
    private String potentialUsername;

    public interface AsyncResponse {
        void processFinish(boolean uniqueness);
    }

    public CheckUsernameUniqueness(String username,AsyncResponse output) {
        this.delegate=output;
        this.potentialUsername=username;
    }

    @Override
    protected String doInBackground(Void... voids) {
        // These two need to be declared outside the try/catch
        // so that they can be closed in the finally block.
        HttpURLConnection urlConnection = null;
        BufferedReader bufferedReader = null;

        try {
            // Construct the URL for the username uniqueness check
            final String MOVES_BASE_URL =
                    System.getProperty("moves.server.url", "https://functions.campusapp.example")
                            + "/checkForUsernameUniqueness?username="
                            + URLEncoder.encode(String.valueOf(this.potentialUsername), "UTF-8");


            URL url = new URL(MOVES_BASE_URL);

            // Create the request and open the connection
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            // Read the input stream into a String
            InputStream inputStream = urlConnection.getInputStream();
            StringBuffer buffer = new StringBuffer();
            if (inputStream == null) {
                // Nothing to do.
                return null;
            }
            bufferedReader = new BufferedReader(new InputStreamReader(inputStream));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Since it's JSON, adding a newline isn't necessary (it won't affect parsing)
                // But it does make debugging a *lot* easier if you print out the completed
                // buffer for debugging.
                buffer.append(line + "\n");
            }

            // An empty body returns null, the same as a failed request, so onPostExecute reports
            // false.
            if (buffer.length() == 0) {
                // Stream was empty.  No point in parsing.
                return null;
            }
            return buffer.toString();
        } catch (IOException e) {
            Log.e("CheckUsernameUniqueness", "Error ", e);
            // Without a response there is nothing to parse.
            return null;
        } finally{
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (final IOException e) {
                    Log.e("CheckUsernameUniqueness", "Error closing stream", e);
                }
            }
        }
    }

    /**
     * A null body, unparsable JSON or a missing "unique" key all end in false, so callers cannot
     * tell an error from a taken name.
     */
    @Override
    protected void onPostExecute(String json) {

        super.onPostExecute(json);

        boolean usernameIsUnique=false;
        try {
            JSONObject jsonObj = new JSONObject(json);

            // getString turns a JSON boolean into text, so both true and "true" count as unique.
            String returnedVal = jsonObj.getString("unique");
            if(returnedVal.equals("true")){
                usernameIsUnique=true;
            }

        } catch (Exception e) {
            Log.i("json",e.getMessage());
        }
        // The delegate is called once per run, on success or failure, and must not be null.
        delegate.processFinish(usernameIsUnique);
    }

}
