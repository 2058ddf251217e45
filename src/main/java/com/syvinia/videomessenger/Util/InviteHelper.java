/*
 * Invite texts live in the startup info SharedPreferences file under the keys below. The setters
 * write them, and the generate methods read them back, falling back to a fixed text that ends with
 * the store link. createInvite builds a JSON body and posts it through HttpRequest, closing the
 * request whatever happens.
 */
package com.syvinia.videomessenger.Util;

import android.content.Context;
import android.content.SharedPreferences;

import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.WebServices.ApiClient;

import org.json.JSONObject;

/**
 * Invite texts as the last startup info gave them (a built-in text until then), and the report of
 * a sent invite to the server.
 */
public class InviteHelper {

    private static final String INVITE_TXT_MESSAGE = "INVITE_TXT_MESSAGE";
    private static final String INVITE_TWITTER_MESSAGE = "INVITE_TWITTER_MESSAGE";
    private static final String INVITE_EMAIL_MESSAGE = "INVITE_EMAIL_MESSAGE";
    private static final String INVITE_FACEBOOK_MESSAGE = "INVITE_FACEBOOK_MESSAGE";
    private static final String APP_LINK = "https://play.google.com/store/apps/details?id=com.VideoMessagingClient";

    private static SharedPreferences prefs() {
        return RavidApplication.getContext().getSharedPreferences(SystemHelper.STARTUP_INFO, Context.MODE_PRIVATE);
    }

    private static void put(String key, String message) {
        // commit writes to storage before returning, so this briefly blocks the calling thread.
        prefs().edit().putString(key, message).commit();
    }

    public static void setTxtInviteMessage(String message) {
        put(INVITE_TXT_MESSAGE, message);
    }

    public static void setTwitterInviteMessage(String message) {
        put(INVITE_TWITTER_MESSAGE, message);
    }

    public static void setEmailInviteMessage(String message) {
        put(INVITE_EMAIL_MESSAGE, message);
    }

    public static void setFacebookInviteMessage(String message) {
        put(INVITE_FACEBOOK_MESSAGE, message);
    }

    public static String generateTxtInviteMessage() {
        // Returns the stored text once a setter has run, and the built-in text otherwise.
        return prefs().getString(INVITE_TXT_MESSAGE, "Send me a video message with this app: " + APP_LINK);
    }

    public static String generateTwitterInviteMessage() {
        return prefs().getString(INVITE_TWITTER_MESSAGE, "Send me a video message with this app: " + APP_LINK);
    }

    /**
     * HTML, as the share dialog runs it through Html.fromHtml.
     */
    public static String generateEmailInviteMessage() {
        return prefs().getString(INVITE_EMAIL_MESSAGE, "Hi,<br><br>Send me a video message with this app:<br>" + APP_LINK);
    }

    /**
     * ApiClient has no invite call, so the invite is posted here with the user's token.
     */
    public void createInvite(String medium, String source, String build, String shortCode, int numInvited) throws Exception {
        JSONObject params = new JSONObject();
        // JSONObject.put with a null value removes the name, so a null token, medium, source,
        // build or short code is left out of the body.
        params.put("ravid_token", AuthHelper.getRavidToken());
        params.put("medium", medium);
        params.put("source", source);
        params.put("build", build);
        params.put("short_code", shortCode);
        params.put("num_invited", numInvited);
        HttpRequest request = new HttpRequest();
        try {
            // Gives prefix/version/invite/create.json, with the prefix and version taken from
            // ApiClient.
            String url = ApiClient.API_SERVER_PREFIX + "/" + ApiClient.API_SERVER_VERSION + "/invite/create.json";
            // The answer is only logged, never parsed; the call fails only when sendJSONPost
            // throws.
            RavidLog.d("createInvite RESPONSE: " + request.sendJSONPost(url, params));
        } finally {
            // Closing here releases the client even when the post or the read throws.
            request.close();
        }
    }
}
