/*
 * A client for a JSON-over-HTTPS messaging API: each public call builds a JSON body, posts it and
 * maps the reply onto a typed response through Jackson. Most calls add the stored ravid token
 * through getParamsWithRavidTokenAsJSON, then go through postAndParseJSON. That method retries up
 * to five times, opening a fresh AndroidHttpClient per attempt, and streamJSONPost does the actual
 * POST. Status codes 401 and 426 cause app-wide side effects through SystemHelper, and once
 * SystemHelper.IsBadVersion is set, no later request is sent at all. startupInfo follows its own
 * path through HttpRequest and writes the reply into several helper classes.
 */
package com.syvinia.videomessenger.WebServices;

import android.net.http.AndroidHttpClient;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.HttpRequest;
import com.syvinia.videomessenger.Util.HttpStreamResponse;
import com.syvinia.videomessenger.Util.InviteHelper;
import com.syvinia.videomessenger.Util.NotificationHelper;
import com.syvinia.videomessenger.Util.RavidLog;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.entity.StringEntity;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no connection state between calls: each request opens and closes its own client, so an
 * instance only carries the two retry schedules.
 */
public class ApiClient
{
    public static final String  API_SERVER_VERSION = "v20120501";
    /**
     * The server base can be overridden with the system property videomessenger.api.server;
     * otherwise the built-in default is used, and every URL below is fixed when the class loads.
     */
    public static final String  API_SERVER_PREFIX = System.getProperty("videomessenger.api.server", "https://api.videomessenger.example");
    /**
     * Versioned prefix that almost every endpoint shares; CURRENT_DATETIME_URL below is built from
     * the bare server prefix without this version segment.
     */
    private static final String API_URL_PREFIX = API_SERVER_PREFIX + "/" + API_SERVER_VERSION;
    private static final String REGISTER_EMAIL_URL = API_URL_PREFIX + "/user/email_register.json";
    private static final String REGISTER_ALT_EMAIL_URL = API_URL_PREFIX + "/user/email_register_alt.json";
    private static final String REQUEST_EMAIL_VERIFICATION_URL = API_URL_PREFIX + "/user/email_request_verification.json";
    private static final String LOGIN_EMAIL_URL = API_URL_PREFIX + "/user/email_login.json";
    private static final String FIRST_RUN_URL = API_URL_PREFIX + "/user/first_run.json";
    private static final String DEVICE_REGISTER_URL = API_URL_PREFIX + "/user/device_register";
    private static final String MESSAGE_CREATE_URL = API_URL_PREFIX + "/message/create.json";
    private static final String MESSAGE_GET_URL = API_URL_PREFIX + "/message/get.json";
    private static final String MESSAGES_SENT_SYNC_URL = API_URL_PREFIX + "/messages/sent/sync.json";
    private static final String MESSAGES_RECEIVED_SYNC_URL = API_URL_PREFIX + "/messages/received/sync.json";
    private static final String MESSAGE_SENT_DEL_URL = API_URL_PREFIX + "/message/sent/soft_delete.json";
    private static final String MESSAGE_RECEIVED_DEL_URL = API_URL_PREFIX + "/message/received/soft_delete.json";
    private static final String MESSAGE_RECEIVED_SYNC_CONF_URL = API_URL_PREFIX + "/message/received/sync_confirm.json";
    private static final String MESSAGE_RECEIVED_READ_URL = API_URL_PREFIX + "/message/received/read.json";
    private static final String MESSAGE_RECEIVED_DATA_SYNC_CONF_URL = API_URL_PREFIX + "/message/received/data_sync_confirm.json";
    private static final String MESSAGE_RECEIVED_FILE_DOWNLOADED_URL = API_URL_PREFIX + "/message/received/file_downloaded.json";
    private static final String MESSAGE_RECEIVED_FILE_DL_ERR_URL = API_URL_PREFIX + "/message/received/file_download_error.json";
    private static final String MESSAGE_RECEIVED_GCM_RECEIVED_URL = API_URL_PREFIX + "/message/received/gcm_received.json";
    private static final String GET_S3_INFO_URL = API_URL_PREFIX + "/get_s3info.json";
    private static final String GCM_UPDATE_URL = API_URL_PREFIX + "/notification/gcm_update.json";
    private static final String USER_UPDATE_URL = API_URL_PREFIX + "/user/update.json";
    private static final String STARTUP_INFO_URL = API_URL_PREFIX + "/user/startup_info.json";
    private static final String USER_IAB_PURCHASE_URL = API_URL_PREFIX + "/user/android_iab_purchase.json";
    private static final String USER_DEMOTE_TO_FREEUSER_URL = API_URL_PREFIX + "/user/android_demotetofree.json";
    private static final String PASSWORD_RESET_URL = API_URL_PREFIX + "/user/reset_password.json";
    private static final String CAMERA_PROFILES_URL = "/report_camera_profile.json";

    /**
     * Built from API_SERVER_PREFIX, not API_URL_PREFIX, so this request skips the version path
     * segment.
     */
    private static final String CURRENT_DATETIME_URL = API_SERVER_PREFIX + "/get_current_datetime.json";

    //Sleep times in ms between automatic retries on normal connections.
    int[] normalRetryTimes = new int[] {15000, 30000, 60000};
    /**
     * Sleep times in ms used by postAndParseJSON, one entry per attempt, which gives five attempts
     * with 49 seconds of sleep in total if every attempt fails; normalRetryTimes above drives
     * startupInfo instead.
     */
    int[] aggressiveRetryTimes = new int[] {1000, 3000, 5000, 10000, 30000};

    /**
     * Sends one POST and hands back the open response body rather than a parsed value, so the
     * caller must read and then close inputStream before closing httpClient. Any exception is only
     * logged, and the returned object then carries no stream. A null return means a 401 arrived
     * while a token was held.
     */
    public HttpStreamResponse streamJSONPost(AndroidHttpClient httpClient,String url, String data, String contentType){
        HttpStreamResponse httpStreamResponse = new HttpStreamResponse();
        HttpPost httpPost = new HttpPost(url);
        HttpResponse response = null;
        StringEntity tmp = null;
        // The version is sent both in the User-Agent and in X-client-version; the server answers
        // 426 when it rejects that version.
        httpPost.setHeader("User-Agent", "Ravid Android Client " + SystemHelper.getProductVersion());
        httpPost.setHeader("X-client-version", SystemHelper.getProductVersion());
        httpPost.setHeader("Accept","text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5" );
        // postAndParseJSON always passes application/json here; the form-urlencoded fallback only
        // applies to callers that pass null.
        if (contentType != null) {
            httpPost.setHeader("Content-Type", contentType);
        } else {
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
        }
        try {
            // When the charset is rejected, tmp stays null and the request goes out with no body.
            tmp = new StringEntity(data,"UTF-8");
        } catch (java.nio.charset.UnsupportedCharsetException e) {
            RavidLog.e("HttpUtils : UnsupportedEncodingException : " + e);
        }
        httpPost.setEntity(tmp);

        RavidLog.d(url + " POSTING");
        try {
            // After a 426 has set IsBadVersion, nothing is sent: response stays null and the
            // caller gets a response object with no stream, which makes parsing fail in
            // postAndParseJSON.
            if (!SystemHelper.IsBadVersion)
                response = httpClient.execute(httpPost);
            if (response!=null) {
                httpStreamResponse.responseCode = response.getStatusLine().getStatusCode();
                // The onboarding reset only happens when a token is stored; a 401 with no token
                // falls through to the last branch and returns the error body as a normal stream.
                if (httpStreamResponse.responseCode == 401 && !StringUtil.IsNullOrEmpty(AuthHelper.getRavidToken())) {
                    //user's been kicked -- present onboarding
                    SystemHelper.pushToOnboardingStart();
                    httpStreamResponse = null;
                } else if (httpStreamResponse.responseCode == 426) {
                    // IsBadVersion is set before the upgrade prompt and the notification, so any
                    // request made from here on is short-circuited at the check above.
                    SystemHelper.IsBadVersion = true;
                    SystemHelper.checkAndLaunchUpgrade(RavidApplication.getContext());
                    NotificationHelper.NotifyUpdateRequired(RavidApplication.getContext());
                }else{
                    // The body is returned for any other status, error codes included, so the JSON
                    // parser in the caller is what turns a non-JSON error page into a failure.
                    httpStreamResponse.inputStream = response.getEntity().getContent();
                }
            }
        } catch (Exception e) {
            RavidLog.e("HttpUtils: "+ e);
        }
        return httpStreamResponse;
    }

    /**
     * Each client gets 10-second connect and read timeouts and RFC 2109 cookie handling.
     * postAndParseJSON creates one per attempt and closes it in its finally block.
     */
    AndroidHttpClient createClient() {
        AndroidHttpClient httpClient = AndroidHttpClient.newInstance("Ravid Android;"+ SystemHelper.getProductVersion());
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), 10000);
        httpClient.getParams().setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.RFC_2109);
        return httpClient;
    }

    /**
     * Convenience overload: serialises the JSONObject with toString and delegates to the String
     * version, so retries and error handling are identical.
     */
    public <T> T postAndParseJSON(String url, JSONObject params, TypeReference resultType) throws Exception {
        return postAndParseJSON(url, params.toString(), resultType);
    }

    /**
     * Returns on the first attempt whose body Jackson can map to resultType. A failed attempt,
     * whether from a network error, a missing stream or a parse error, sleeps for its slot in
     * aggressiveRetryTimes before the next one, including after the fifth failure. When the loop
     * ends, the last exception is rethrown. The generic T is not checked against resultType, so a
     * mismatched assignment only fails later with a ClassCastException.
     */
    public <T> T postAndParseJSON(String url, String payload, TypeReference resultType) throws Exception {
        Exception lastException = null;
        for (int retryTime : aggressiveRetryTimes) {
            AndroidHttpClient httpClient = createClient();
            HttpStreamResponse httpStreamResponse = null;
            try {
                httpStreamResponse = streamJSONPost(httpClient, url, payload, "application/json");
                if (httpStreamResponse == null) {
                    // A 401 while a token is held: onboarding is already shown, so no retry.
                    lastException = new IOException("Unauthorized: " + url);
                    // The break skips the catch block, so no sleep happens and the IOException
                    // built above is thrown right after the loop.
                    break;
                }
                ObjectMapper m = new ObjectMapper();
                // The stream is still open here because the finally block, which closes both the
                // client and the stream, runs only after readValue has finished, even on the
                // return path.
                T result = m.readValue(httpStreamResponse.inputStream, resultType);
                return result;
            } catch (Exception ex){
                ex.printStackTrace();
                lastException = ex;
                RavidLog.d(" - error retrying after sleeping for: " + retryTime + "ms");
                // An InterruptedException from this sleep leaves the method at once, after the
                // finally block has still closed the client and the stream.
                Thread.sleep(retryTime);
            } finally {
                httpClient.close();
                if (httpStreamResponse!=null && httpStreamResponse.inputStream!=null){
                    try {httpStreamResponse.inputStream.close();} catch (IOException ignored) {}
                }
            }
        }
        //Up here we have core failing after exhausting all retry options, or after a 401.
        RavidLog.d(" - Throwing last error.");
        // lastException is never null here: the loop only exits after a caught exception or after
        // the 401 branch, and both set it.
        throw lastException;
    }

    public S3Info getS3Info() throws Exception{
        RavidLog.v("ApiClient::getS3Info START");
        // Passing null means the body is just the token object, for example {"ravid_token":"..."}.
        JSONObject paramsJSON = getParamsWithRavidTokenAsJSON(null);
        S3Info responseParsed = postAndParseJSON(GET_S3_INFO_URL, paramsJSON, new TypeReference<S3Info>() {
        });

        return responseParsed;
    }

    public String currentDatetime() throws  Exception{
        // The body is an empty string, not a JSON object, and no token is sent. The server's value
        // is returned with " GMT" appended, for example "2000-01-01 00:00:00" becomes "2000-01-01
        // 00:00:00 GMT".
        CurrentDatetimeResponse response = postAndParseJSON(CURRENT_DATETIME_URL, "", new TypeReference<CurrentDatetimeResponse>() {
        });
        return response.current_date_time + " GMT";
    }

    /**
     * Sends no ravid token, since the caller has none yet; AuthResponse is expected to carry the
     * credentials for later calls.
     */
    public AuthResponse registerEmail(String email, String password, String test_set) throws Exception{
        RavidLog.v("ApiClient::registerEmail");
        HashMap<String, String> params = new HashMap();
        params.put("email", email);
        params.put("password", password);
        params.put("test_set", test_set);
        // Any null value in this map, such as a null test_set, is dropped from the JSON by
        // getJsonObjectFromMap, so that key is simply absent on the wire.
        params.put("country_code", SystemHelper.getCountryCode());

        JSONObject holder = getJsonObjectFromMap(params);

        return postAndParseJSON(REGISTER_EMAIL_URL, holder, new TypeReference<AuthResponse>() {
        });
    }

    public SuccessOrErrorResponse registerEmailAlt(String alt_email, String alt_password) throws Exception{
        RavidLog.v("ApiClient::registerEmailAlt");
        HashMap<String, String> params = new HashMap();
        params.put("alt_email", alt_email);
        params.put("alt_password", alt_password);
        // The token goes straight into the map here instead of through
        // getParamsWithRavidTokenAsJSON; the resulting JSON is the same.
        params.put("ravid_token", AuthHelper.getRavidToken());

        JSONObject holder = getJsonObjectFromMap(params);

        return postAndParseJSON(REGISTER_ALT_EMAIL_URL, holder, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    public SuccessOrErrorResponse requestEmailVerification(String email) throws Exception{
        RavidLog.v("ApiClient::requestEmailVerification");
        HashMap<String, String> params = new HashMap();
        params.put("email", email);
        params.put("ravid_token", AuthHelper.getRavidToken());

        JSONObject holder = getJsonObjectFromMap(params);

        return postAndParseJSON(REQUEST_EMAIL_VERIFICATION_URL, holder, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    /**
     * Like registerEmail, this sends only the credentials and no token.
     */
    public AuthResponse loginEmail(String email, String password) throws Exception{
        RavidLog.v("in ApiClient::loginEmail");
        HashMap<String, String> params = new HashMap();
        params.put("email", email);
        params.put("password", password);

        JSONObject holder = getJsonObjectFromMap(params);

        return postAndParseJSON(LOGIN_EMAIL_URL, holder, new TypeReference<AuthResponse>() {
        });
    }


    /**
     * Sends only the email address; no token is needed to request a reset.
     */
    public ForgotPasswordResponse passwordReset(String email) throws Exception{
        RavidLog.v("in ApiClient::passwordReset");
        HashMap<String, String> params = new HashMap();
        params.put("email", email);

        JSONObject holder = getJsonObjectFromMap(params);

        return postAndParseJSON(PASSWORD_RESET_URL, holder, new TypeReference<ForgotPasswordResponse>() {
        });
    }

    /**
     * Sends only the token, with no other fields.
     */
    public SuccessOrErrorResponse firstRun() throws Exception {
        return postAndParseJSON(FIRST_RUN_URL,
                getParamsWithRavidTokenAsJSON(null),
                new TypeReference<SuccessOrErrorResponse>() {
                });
    }

    public SuccessOrErrorResponse updateDevice(String gcm_id) throws Exception{
        RavidLog.v("in ApiClient::updateDevice");
        HashMap<String, String> parameters = new HashMap<String, String>();
        // gcm_id is left out entirely when StringUtil.isNullOrEmptyOrParsedToNull accepts it, so
        // the device record can be registered before a push id exists.
        if (!StringUtil.isNullOrEmptyOrParsedToNull(gcm_id)) {
            parameters.put("gcm_id", gcm_id);
        }
        parameters.put("device_id", SystemHelper.getDeviceIdHashed());
        parameters.put("device_info", SystemHelper.getSystemInfo());
        parameters.put("platform", "android");

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
        return postAndParseJSON(DEVICE_REGISTER_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    /**
     * Only the fields that pass the StringUtil check are sent, so a call with one non-empty
     * argument updates just that field alongside the token.
     */
    public SuccessOrErrorResponse updateUser(String first_name, String last_name, String product_sku) throws Exception {
        RavidLog.v("in ApiClient::updateUser");
        HashMap<String, String> parameters = new HashMap<String, String>();
        if (!StringUtil.isNullOrEmptyOrParsedToNull(first_name)) {
            parameters.put("first_name", first_name);
        }
        if (!StringUtil.isNullOrEmptyOrParsedToNull(last_name)) {
            parameters.put("last_name", last_name);
        }
        if (!StringUtil.isNullOrEmptyOrParsedToNull(product_sku)) {
            parameters.put("product_sku", product_sku);
        }

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
        return postAndParseJSON(USER_UPDATE_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    /**
     * Mutates the caller's message by overwriting ravid_token and device_id, then serialises the
     * whole object with Jackson as the body, so every serialisable field of VideoUploadMessage
     * goes to the server.
     */
    public SuccessOrErrorResponse messageCreate(VideoUploadMessage message) throws Exception {
        message.ravid_token = AuthHelper.getRavidToken();
        message.device_id = SystemHelper.getDeviceIdHashed();

        ObjectMapper objectMapper = new ObjectMapper();
        ObjectWriter objectWriter = objectMapper.writer();
        String uploadJSON = objectWriter.writeValueAsString(message);

        return postAndParseJSON(MESSAGE_CREATE_URL, uploadJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    /**
     * This call and the guid-based calls below differ only in URL, each sending the token plus one
     * identifier key.
     */
    public SuccessOrErrorResponse messageSentDelete(String guid) throws Exception {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("guid", guid);

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
        return postAndParseJSON(MESSAGE_SENT_DEL_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    /**
     * The reply is expected to be a JSON array; Jackson maps it into a list of SentMessage through
     * the anonymous TypeReference.
     */
    public List<SentMessage> messagesSentSync()throws Exception{

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(null);
        return postAndParseJSON(MESSAGES_SENT_SYNC_URL, paramsWithRavidTokenAsJSON, new TypeReference<List<SentMessage>>() {
        });
    }

    public List<ReceivedMessage> messagesReceivedSync() throws Exception{

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(null);
        return postAndParseJSON(MESSAGES_RECEIVED_SYNC_URL, paramsWithRavidTokenAsJSON, new TypeReference<List<ReceivedMessage>>() {
        });
    }

    public SuccessOrErrorResponse messageReceivedDelete(String guid) throws Exception {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("guid", guid);

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
        return postAndParseJSON(MESSAGE_RECEIVED_DEL_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    public SuccessOrErrorResponse messageReceivedSyncConfirm(String guid) throws Exception{

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("guid", guid);

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
        return postAndParseJSON(MESSAGE_RECEIVED_SYNC_CONF_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    public SuccessOrErrorResponse messageReceivedRead(String guid)throws Exception {

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("guid", guid);

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
        return postAndParseJSON(MESSAGE_RECEIVED_READ_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });    }

    public SuccessOrErrorResponse messageReceivedDataSyncConfirm(String guid) throws Exception{

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("guid", guid);

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
        return postAndParseJSON(MESSAGE_RECEIVED_DATA_SYNC_CONF_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    public SuccessOrErrorResponse messageReceivedFileDownloaded(String guid) throws Exception{

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("guid", guid);

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
        return postAndParseJSON(MESSAGE_RECEIVED_FILE_DOWNLOADED_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    public SuccessOrErrorResponse messageReceivedFileDownloadedError(String guid) throws Exception{

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("guid", guid);

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
        return postAndParseJSON(MESSAGE_RECEIVED_FILE_DL_ERR_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    /**
     * Unlike the guid-based calls above, the identifier is sent under the key "id".
     */
    public SuccessOrErrorResponse messageReceivedGCMReceived(String vmr_id) throws Exception{

        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("id", vmr_id);

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
        return postAndParseJSON(MESSAGE_RECEIVED_GCM_RECEIVED_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    /**
     * The purchase string is parsed before anything is sent, so invalid JSON throws JSONException
     * with no request made. The added userDevicePurchaseTime field takes its value from
     * SystemHelper.getCurrentTime(), and the purchase goes in as a nested object under
     * purchase_json, not as a quoted string.
     */
    public SuccessOrErrorResponse iabReport(String purchaseOriginalJson) throws Exception {

        //add purchase time to json

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(null);
        JSONObject purchaseJson = new JSONObject(purchaseOriginalJson);
        purchaseJson.put("userDevicePurchaseTime", SystemHelper.getCurrentTime());
        paramsWithRavidTokenAsJSON.put("purchase_json", purchaseJson);

        return postAndParseJSON(USER_IAB_PURCHASE_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    public SuccessOrErrorResponse demoteToFreeuser() throws Exception {

        JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(null);

        return postAndParseJSON(USER_DEMOTE_TO_FREEUSER_URL, paramsWithRavidTokenAsJSON, new TypeReference<SuccessOrErrorResponse>() {
        });
    }

    /**
     * Fetches the startup settings and spreads them over SystemHelper, UpsellHelper and
     * InviteHelper, with up to three attempts paced by normalRetryTimes. Failures are never
     * thrown: with noRetry the method gives up after the first failure, and otherwise it returns
     * silently after three failures and 105 seconds of sleep.
     */
    public void startupInfo(boolean noRetry)
    {
       for (int waitTime : normalRetryTimes) {

            // A new HttpRequest per attempt, closed in the finally block whether the attempt
            // returns, retries or breaks.
            HttpRequest request = new HttpRequest();
            try
            {
               RavidLog.d("startup_info calling: " + ApiClient.STARTUP_INFO_URL);

                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("device_id", SystemHelper.getDeviceIdHashed());

               JSONObject paramsWithRavidTokenAsJSON = getParamsWithRavidTokenAsJSON(parameters);
               String response = request.sendJSONPost(STARTUP_INFO_URL, paramsWithRavidTokenAsJSON);
               RavidLog.d("startup_info RESPONSE: " + response);
               // Any exception from here on, including a missing required key, restarts the whole
               // attempt, so the earlier steps run again on the retry.
               JSONObject responseJSON = new JSONObject(response);

               // Verification info
               SystemHelper.setVerificationInfo(responseJSON.getJSONObject("VERIFICATION_INFO").toString());
               // STARTUP_INFO is posted once the verification info is stored, and before the
               // upsell and invite data are applied, so its subscribers cannot count on those.
               EventBus.getDefault().post("STARTUP_INFO");

               // Live upsell info
               String product_id = responseJSON.optString("product_id");
               long product_expiration = responseJSON.optLong("product_expiration", 0);
               // Product state changes only when both a product id and a positive expiration
               // arrive; otherwise stored upsell state stays as it is, though PROMOTEDEMOTE is
               // still posted below.
               if (!StringUtil.IsNullOrEmpty(product_id) && product_expiration > 0){
                   RavidLog.d("productId is " + product_id);
                   RavidLog.d("productExpiration is greater than 0 : "+ Long.toString(product_expiration));

                   // Get user restrictions from request data
                   int product_allowed_message_age = responseJSON.optInt("product_allowed_message_age", -1);
                   int product_allowed_message_duration = responseJSON.optInt("product_allowed_message_duration", -1);
                   boolean product_allow_privacy = responseJSON.optBoolean("product_allow_privacy_features", true);
                   // The power pass check comes first and ignores the expiration value. For
                   // example, an expiration of 1 in the past still promotes as long as the id
                   // matches powerPassID.
                   if(product_id.equals(UpsellHelper.powerPassID())){ // Test and promote immediately to powerpass
                       UpsellHelper.promoteToPowerpass();
                   } else if (product_expiration >= SystemHelper.getCurrentTime() && !product_id.equals(UpsellHelper.freeUserID())){
                       if (product_id.equals(UpsellHelper.freeTrialID())){
                           UpsellHelper.initializeToFreeTrial();
                       }
                       if (product_id.equals(UpsellHelper.dayPassID())){
                            UpsellHelper.promoteToDaypass(product_expiration, product_allowed_message_age, product_allowed_message_duration, product_allow_privacy);
                       }
                       if (product_id.equals(UpsellHelper.monthPassID())){
                            UpsellHelper.promoteToMonthpass(product_expiration, product_allowed_message_age, product_allowed_message_duration, product_allow_privacy);
                       }
                       if (product_id.equals(UpsellHelper.monthSub299ID())){
                            UpsellHelper.promoteToMonthsub299(product_expiration, product_allowed_message_age, product_allowed_message_duration, product_allow_privacy);
                       }
                   } else { // Demote
                        // The current product id is set to free before the expiration check, so a
                        // user whose stored expiration has not yet passed is marked free without
                        // the restrictions that demoteToFreeUser applies. For example, a stored
                        // expiration of 5000 against a current time of 4000 skips the call below.
                        UpsellHelper.setCurrentProductID(UpsellHelper.freeUserID());
                        long existingExpirationDate = UpsellHelper.getExpirationDate(); // Get current expiration date
                        if (existingExpirationDate < SystemHelper.getCurrentTime()){ // Only demote if existing expiration date has passed
                            RavidLog.d("--> gonna demote ya");
                            // Properly demote to free user
                            UpsellHelper.demoteToFreeUser(product_allowed_message_age, product_allowed_message_duration);
                        }
                   }
               }
               // Posted whenever the response parses this far, whether or not any promotion or
               // demotion happened above.
               EventBus.getDefault().post("PROMOTEDEMOTE");
               UpsellHelper.debugLogCurrentState();



               // Ask for rating info
               SystemHelper.setAskForRating(responseJSON.getBoolean("ASK_FOR_RATING"));

               // Invite messages info
               String message = responseJSON.optString("INVITE_TXT_MESSAGE");
                // The optString calls return an empty string for missing keys, so an invite text
                // absent from the response leaves the previously stored text unchanged.
                if (!StringUtil.IsNullOrEmpty(message)) {
                    InviteHelper.setTxtInviteMessage(message);
                }
               message = responseJSON.optString("INVITE_TWITTER_MESSAGE");
               if(!StringUtil.IsNullOrEmpty(message)){
                   InviteHelper.setTwitterInviteMessage(message);
               }
               message = responseJSON.optString("INVITE_EMAIL_MESSAGE");
               if(!StringUtil.IsNullOrEmpty(message)){
                   InviteHelper.setEmailInviteMessage(message);
               }
               message = responseJSON.optString("INVITE_FACEBOOK_MESSAGE");
               if(!StringUtil.IsNullOrEmpty(message)){
                   InviteHelper.setFacebookInviteMessage(message);
               }

               String coupon_codes_string = responseJSON.optString("COUPON_CODES");
               if (!StringUtil.IsNullOrEmpty(coupon_codes_string)) {
                   SystemHelper.setCouponCodes(coupon_codes_string);
               }

               // A successful attempt returns here, so the remaining wait times are never used.
               return;
           } catch (Exception e) {
                // With noRetry, the first failure ends the method without logging or sleeping.
                if (noRetry) {
                    break;
                }
               RavidLog.e("Error startup_info, retrying after sleeping for: " + waitTime);
               try
               {
                   // An interrupt during this sleep is swallowed and the loop moves on to the next
                   // attempt.
                   Thread.sleep(waitTime);
               } catch (Exception ignored) {}
           } finally {
               request.close();
           }
       }
    }


    /*
     * Converts a map of key/value pairs to a JSON object.
     */
    private static JSONObject getJsonObjectFromMap(Map params) throws JSONException {

        //all the passed in parameters in a map set
        Iterator iter = params.entrySet().iterator();

        //All the passed in parameters as JSON Object
        JSONObject holder = new JSONObject();

        //iterate through hash map
        while (iter.hasNext()) {
            // Keys and values are cast to String, so a map holding any other type throws
            // ClassCastException. On Android's org.json, putting a null value removes the key, so
            // null entries are left out of the result.
            Map.Entry pairs = (Map.Entry)iter.next();
            String key = (String)pairs.getKey();
            String data = (String)pairs.getValue();
            holder.put(key, data);
        }

        return holder;
    }

    /**
     * Builds the body most authenticated calls share. The token is added first and the additional
     * entries are layered on top, so a "ravid_token" key in additionalParams would replace the
     * stored token. A null token leaves the key out of the JSON.
     */
    private JSONObject getParamsWithRavidTokenAsJSON(HashMap<String, String> additionalParams) throws JSONException {
        // Get the ravid token
        String ravidToken = AuthHelper.getRavidToken();

        HashMap<String, String> ravidTokenHashMap = new HashMap();
        ravidTokenHashMap.put("ravid_token", ravidToken);
        HashMap<String, String> combinedParams = new HashMap<String, String>();
        combinedParams.putAll(ravidTokenHashMap);
        // Passing null yields a body holding only the token, which is how the no-argument calls
        // use this method.
        if (additionalParams != null) {
            combinedParams.putAll(additionalParams);
        }

        return getJsonObjectFromMap(combinedParams);
    }
}
