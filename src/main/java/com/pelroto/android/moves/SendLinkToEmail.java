package com.pelroto.android.moves;

import com.pelroto.android.moves.utils.UseFirebaseFunction;

/**
 * Asks the sendLinkToEmail function to mail the verification link to an edu email. The reply text
 * is handed on, and a failed call hands on a message instead of null.
 */
public class SendLinkToEmail extends UseFirebaseFunction {

    public interface AsyncResponse extends UseFirebaseFunction.AsyncResponse {
    }

    public SendLinkToEmail(String email, AsyncResponse delegate) {
        super("sendLinkToEmail", new String[]{"email"}, new String[]{email}, delegate);
    }

    @Override
    protected void onPostExecute(String response) {
        super.onPostExecute(response == null ? "Could not send the link to your email." : response);
    }
}
