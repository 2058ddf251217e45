/*
 * Static helpers shared across the app: device and network queries, a cached phone number and
 * hashed device id, preference getters and setters, a repeating polling alarm, date formatting,
 * media folder setup and a database export. Most methods reach the system through
 * RavidApplication.getContext(), so that context must be available before they are called.
 * Preferences live in two stores. The default shared preferences hold the verification info, the
 * email-list flag and the sent-message count. The private STARTUP_INFO file holds camera rotation
 * and profile values, the test set, the rating flag and coupon codes. Every setter writes with
 * commit(), which blocks until the write finishes.
 */
package com.syvinia.videomessenger.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.crittercism.app.Crittercism;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.Services.PollingAlarmBroadcastReceiver;
import com.syvinia.videomessenger.UI.OnboardingActivity_;
import com.syvinia.videomessenger.UI.UpgradeActivity_;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and there is no instance state; the mutable static fields (phone_number,
 * raw_phone, deviceIdHashed, names, IsBadVersion) live for the whole process.
 */
public class SystemHelper {

    // FLAGS:
    public final static boolean DEBUG = false;
    public final static String SENDER_FIRST_NAME = "REGISTER_SENDER_FIRST_NAME";
    public final static String SENDER_LAST_NAME = "REGISTER_SENDER_LAST_NAME";

    public final static String SENDER_MANUAL_PHONE_NUMBER = "SENDER_MANUAL_PHONE_NUMBER";

    public final static String SENDER_FIRST_REGISTRATION_DONE = "SENDER_FIRST_REGISTRATION_DONE";

    /**
     * Connection type codes returned by getConnectionType: -1 when offline, 0 when the network
     * cannot be classed, otherwise 1 for Wi-Fi and 2 to 4 for the mobile classes it assigns.
     */
    public final static int RAVID_CONNECTION_TYPE_NONE = -1;

    public final static int RAVID_CONNECTION_TYPE_UNKNOWN = 0;

    public final static int RAVID_CONNECTION_TYPE_WIFI = 1;

    public final static int RAVID_CONNECTION_TYPE_2G = 2;

    public final static int RAVID_CONNECTION_TYPE_3G = 3;

    public final static int RAVID_CONNECTION_TYPE_4G = 4;
    public final static int GALLERY_CHOOSER_REQUEST_CODE_CALLBACK = 0x1;
    public static final String HELP_LINK = "http://www.videoapp.example/android/help";

    public final static String STARTUP_INFO = "STARTUP_INFO_PREFS";
    public final static String BC_VIDEO_FRAME_WIDTH = "BC_VIDEO_FRAME_WIDTH";
    public final static String BC_VIDEO_FRAME_HEIGHT = "BC_VIDEO_FRAME_HEIGHT";
    public final static String BC_VIDEO_FRAME_RATE = "BC_VIDEO_FRAME_RATE";
    public final static String BC_VIDEO_BIT_RATE = "BC_VIDEO_BIT_RATE";
    public final static String BC_AUDIO_CHANNELS = "BC_AUDIO_CHANNELS";
    public final static String BC_AUDIO_CODEC = "BC_AUDIO_CODEC";
    public final static String BC_AUDIO_SAMPLE_RATE = "BC_AUDIO_SAMPLE_RATE";
    public final static String BC_AUDIO_BIT_RATE = "BC_AUDIO_BIT_RATE";

    public static final String VERIFICATION_INFO = "VERIFICATION_INFO";
    public static final String NUM_SENT_MESSAGES = "NUM_SENT_MESSAGES";
    public static final String TEST_SET = "TEST_SET";
    public static final String SENDER_ALLOW_EMAIL_LIST = "REGISTER_SENDER_ALLOW_EMAIL_LIST";
    public static final String SENDER_ALLOW_SMS = "REGISTER_SENDER_ALLOW_SMS";
    public static final String ASK_FOR_RATING = "ASK_FOR_RATING";
    /**
     * Names the top-level folder that receivedMessagesPath, sentMessagesPath and thumbnailsPath
     * build under external storage.
     */
    public static final String PRODUCT_NAME = "RAVID";
    public static final String APP_PNAME = "com.syvinia.videomessenger";
    public static final String COUPON_CODES = "COUPON_CODES";

    /**
     * Cache for getPhoneNumber; it stays null or empty until a lookup returns a non-empty number,
     * so a failed lookup is retried on the next call.
     */
    protected static String phone_number;
    /**
     * Appended as the last field of getSystemInfo; no method in this class assigns it, so until a
     * caller does, that field reads "null".
     */
    public static String raw_phone;

    public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
    public static ArrayList<Hashtable<String, String>> names = new ArrayList<Hashtable<String, String>>();
    /**
     * Read by checkAndLaunchUpgrade; it starts false and no method in this class sets it.
     */
    public static Boolean IsBadVersion = false;

    /**
     * Reads the versionName of the app's own package; if the package manager cannot find it, logs
     * the error and returns a fixed failure text instead of throwing.
     */
    public static String getProductVersion() {
        String versionName = "";
        try {
            Context ctx = RavidApplication.getContext();
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            RavidLog.e(e.getMessage());
            versionName = "getProductVersion Failed";

        }
        return versionName;
    }

    /**
     * Concatenates fixed fragments in the order written; the return value is exactly their joined
     * text, so any edit to a fragment or to their order changes it.
     */
    public static String b64PubKey() {
        StringBuilder pubKey = new StringBuilder();
        pubKey.append("MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQ");
        pubKey.append("EAsWz0ijEKfUN1tpy2OgAvAHuSLFSpAUGPHC8LYl66sU6yGbU2hIyunzXr8anN9YsRh7v");
        pubKey.append("KWl7Ca0wsAZnCr45sTVB94Aof8kBmRE6WmUlrUfCTLKkJsFvAURSUafr8yFNi6rF8B2i6");
        pubKey.append("NioGJoi8cG7PmKQoDsF+IjJFgw+Wy76KvG4Ybr/FjVzvaXVObesSpmZkJ4ztZWV2lJ23c");
        pubKey.append("R+y9O7md6blWAgjS0IDij5PyoA8MUXa2r63HduZWSFjQr28+uNhr9Tv4EY0KHRU9MDMFZ");
        pubKey.append("opJNkV8eDoq9G+TYOgPIgzqHlQdQwKYgjqVywjbwVRTFUyCmmmuH7opJZo7PtUJTVd9wIDAQAB");
        return pubKey.toString();
    }

    /**
     * Checks a fixed literal for the substring "staging"; with the literal as written the result
     * is false, so getProductVersionAndStage returns only "v" plus the version.
     */
    public static boolean isStaging() {
        return "https://videoapp.example".contains("staging");
    }

    public static String getProductVersionAndStage() {
        // Example: version 2.1 gives "v2.1", or "v2.1 staging" when isStaging is true.
        if (isStaging()) {
            return "v" + getProductVersion() + " staging";
        } else {
            return "v" + getProductVersion();
        }
    }

    /**
     * Starts the onboarding screen from the application context; NEW_TASK is required because that
     * context is not an activity, and CLEAR_TOP removes activities above an existing onboarding
     * instance in its task.
     */
    public static void pushToOnboardingStart() {
        RavidLog.d("SystemHelper::pushToOnboardingStart");
        Context context = RavidApplication.getContext();
        Intent onboarding_intent = new Intent(context, OnboardingActivity_.class);
        onboarding_intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(onboarding_intent);
    }

    /**
     * Does nothing unless IsBadVersion is true; then it opens the upgrade screen, adding NEW_TASK
     * so ctx may be a non-activity context.
     */
    public static void checkAndLaunchUpgrade(Context ctx) {
        if (IsBadVersion) {
            // Show old version screen
            Intent startCreate = new Intent(ctx, UpgradeActivity_.class);
            startCreate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(startCreate);
        }
    }

    /**
     * Returns the cached national number, filling the cache on first use through
     * PhoneNumberHelper; any exception is printed and yields an empty string rather than
     * propagating.
     */
    public static String getPhoneNumber() {

        // This local shadows the static field of the same name; the static one is reached only as
        // SystemHelper.phone_number.
        String phone_number = "";

        try {
            if (StringUtil.IsNullOrEmpty(SystemHelper.phone_number)) {
                final Context appContext = RavidApplication.getContext();
                SystemHelper.phone_number = PhoneNumberHelper.getMyNationalPhoneNumber(appContext);
            }
            phone_number = SystemHelper.phone_number;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return phone_number;
    }

    /**
     * Returns the SIM country ISO code trimmed and upper-cased, e.g. " us" becomes "US"; any
     * failure, including a null code, is swallowed and yields an empty string.
     */
    public static String getCountryCode() {
        String retVal = "";
        try {
            TelephonyManager tm = (TelephonyManager) RavidApplication.getContext().getSystemService(Context.TELEPHONY_SERVICE);
            retVal = tm.getSimCountryIso().trim().toUpperCase();
        } catch (Exception ex) {
            // unable to get cc
        }
        return retVal;
    }

    /**
     * Process-wide cache for getDeviceIdHashed; it is reset to empty after a hashing failure,
     * which makes the next call try again.
     */
    protected static String deviceIdHashed;

    // Sha1 Hash of device id
    public static String getDeviceIdHashed() {
        // With no device id the method returns "" before touching the cache. Otherwise it hashes
        // the id's bytes once with the "SHA" digest (SHA-1 in Java) and keeps the lowercase hex
        // text.
        if (StringUtil.IsNullOrEmpty(getPhoneDeviceID())) {
            return "";
        }
        try {
            if (StringUtil.IsNullOrEmpty(deviceIdHashed)) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                String data = getPhoneDeviceID();
                md.update(data.getBytes());
                byte[] digest = md.digest();

                StringBuilder device_id = new StringBuilder();
                for (byte aDigest : digest) {
                    // Integer.toHexString sign-extends negative bytes, so -1 gives "ffffffff" and
                    // 10 gives "a"; the zero padding and the cut to the last two characters turn
                    // these into "ff" and "0a", two hex digits per byte.
                    String hex = Integer.toHexString(aDigest);
                    if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    hex = hex.substring(hex.length() - 2);
                    device_id.append(hex);
                }
                deviceIdHashed = device_id.toString();
            }
        } catch (Exception e) {
            deviceIdHashed = "";
        }

        return deviceIdHashed;
    }

    /**
     * Asks the telephony service for the device id on every call without caching; the result may
     * be null, which getDeviceIdHashed checks before hashing.
     */
    public static String getPhoneDeviceID() {
        final Context context = RavidApplication.getContext();
        final TelephonyManager m_telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return m_telephonyManager.getDeviceId();
    }

    /**
     * Picks the best enabled provider allowing coarse accuracy and formats its last known fix as
     * "latitude,longitude", e.g. "1.5,-2.25". Returns an empty string when no provider is enabled
     * or none has a fix; no new location request is made.
     */
    public static String getLastLocation() {
        LocationManager lm = (LocationManager) RavidApplication.getContext().getSystemService(Context.LOCATION_SERVICE);

        Criteria crit = new Criteria();
        crit.setAccuracy(Criteria.ACCURACY_COARSE);
        // Passing true limits the choice to enabled providers, so a null result means none is
        // usable.
        String best = lm.getBestProvider(crit, true);
        String ll = "";

        if (best == null) {
            ll = "";
        } else {
            Location loc = lm.getLastKnownLocation(best);
            if (loc != null) {
                ll = loc.getLatitude() + "," + loc.getLongitude();
            }
        }

        return ll;
    }

    // POLLING ALARM ---------------------------------------
    public static void startPollingAlarm() {

        // Schedules the polling broadcast to fire first five minutes from now, then every 600000
        // ms (10 minutes), waking the device through RTC_WAKEUP.
        RavidLog.v("startPollingAlarm start");
        final Context context = RavidApplication.getContext();

        try {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MINUTE, 5);
            // Create Intent
            Intent intent = new Intent(context, PollingAlarmBroadcastReceiver.class);
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every call,
            // so AlarmManager replaces the earlier alarm instead of adding a second one.
            PendingIntent alarmHandlerIntent = PendingIntent.getBroadcast(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // This alarm is for repeated alarm
            // setRepeating(int type, long triggerTime, long interval, PendingIntent operation)
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 600000L, alarmHandlerIntent); // run every 10 minutes

            RavidLog.v("startPollingAlarm end");

        } catch (Exception ex) {
            // Failures are reported and printed but not rethrown, so a caller cannot tell whether
            // the alarm was set.
            Crittercism.logHandledException(ex);
            ex.printStackTrace();
        }
    }

    /**
     * Takes seconds since the epoch, as returned by getCurrentTime. Within the last five minutes,
     * or in the future, it returns "Now"; later than today's local midnight it returns a time such
     * as "3:07 PM"; anything older gets weekday, month, day and year. A null argument throws on
     * unboxing.
     */
    public static String formatDate(Long dateAsLong) {
        //convert seconds to milliseconds
        dateAsLong = dateAsLong * 1000;

        // Current Time - 5 minutes
        Date date = new Date();
        // 5 * 60000 ms is five minutes; a timestamp at or after this cut-off keeps the "Now" text.
        long FiveMinutesAgo = date.getTime() - (5 * 60000);

        String dateAsTxt = "Now";

        if (dateAsLong < FiveMinutesAgo) {
            Date messageDateTime = new Date(dateAsLong.longValue());
            String pattern = "EEE, MMM d yyyy";

            // Today's local midnight is the boundary between the time-only and full-date patterns;
            // a message at exactly midnight is not after it and gets the full date.
            Calendar midnight = Calendar.getInstance();
            midnight.set(Calendar.HOUR_OF_DAY, 0);
            midnight.set(Calendar.MINUTE, 0);
            midnight.set(Calendar.SECOND, 0);
            midnight.set(Calendar.MILLISECOND, 0);

            if (messageDateTime.compareTo(midnight.getTime()) > 0) pattern = "h:mm a";

            // The pattern uses the default locale, so weekday and month names and the AM/PM marker
            // follow device settings.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            dateAsTxt = format.format(messageDateTime);
        }

        return dateAsTxt;
    }

    /**
     * Joins the app version and a series of Build fields with semicolons after the fixed "RAVID "
     * prefix and ends with raw_phone; any null field shows as "null" in the string.
     */
    public static String getSystemInfo() {
        return "RAVID " + SystemHelper.getProductVersion() + ";" + Build.PRODUCT + ";" + Build.BRAND + ";" + Build.BOARD + ";" + Build.BOOTLOADER + ";" + Build.CPU_ABI + ";" + Build.CPU_ABI2 + ";" + Build.DEVICE + ";" + Build.DISPLAY + ";" + Build.FINGERPRINT + ";" + Build.HARDWARE + ";" + Build.HOST + ";" + Build.ID + ";" + Build.MANUFACTURER + ";" + Build.MODEL + ";" + Build.TAGS + ";" + raw_phone;
    }

    /*returns number of seconds since January 1, 1970*/
    public static Long getCurrentTime() {
        Date date = new Date();
        Long dateTimeAsLong = date.getTime();
        // Integer division drops the milliseconds, e.g. 1500 ms becomes 1 s; formatDate multiplies
        // back by 1000.
        return dateTimeAsLong / 1000;
    }

    /**
     * Defaults to false until a value is stored under SENDER_ALLOW_EMAIL_LIST.
     */
    public static Boolean getSenderAllowEmailList() {
        Context context = RavidApplication.getContext();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getBoolean(SENDER_ALLOW_EMAIL_LIST, false);
    }

    /**
     * The key joins the layout and pref with a hyphen, e.g. "back" and "portrait" give
     * "back-portrait". Returns 0 when nothing is stored; setRotationCompensation must be given the
     * same two strings to write the same entry.
     */
    public static int getRotationCompensation(String cameraLayout, String pref) {
        SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(STARTUP_INFO, Context.MODE_PRIVATE);
        String key = cameraLayout + "-" + pref;
        return settings.getInt(key, 0);
    }

    public static void setRotationCompensation(String cameraLayout, String pref, int rotation) {
        SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(STARTUP_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String key = cameraLayout + "-" + pref;
        editor.putInt(key, rotation);
        editor.commit();
        RavidLog.v("setRotationCompensation with key " + key + " and rotation " + rotation);
    }

    /**
     * Returns -1 when the key has never been stored; a stored -1 reads the same.
     */
    public static int getCameraProfileKey(String key) {
        final SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(STARTUP_INFO, Context.MODE_PRIVATE);
        return settings.getInt(key, -1);
    }

    public static void setCameraProfileKey(String key, int value) {
        SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(STARTUP_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.commit();
        RavidLog.v("called setCameraProfileKey with key / value : " + key + " / " + Integer.toString(value));
    }

    public static String getVerificationInfo() {
        Context context = RavidApplication.getContext();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return mPrefs.getString(VERIFICATION_INFO, "");
    }

    /**
     * Returns null both when nothing is stored and when the stored text is not valid JSON; the
     * parse error is only printed, so callers must null-check.
     */
    public static JSONObject getVerificationInfoAsJson() {
        JSONObject vObject = null;
        String verificationInfoJSON = getVerificationInfo();
        if (!verificationInfoJSON.equalsIgnoreCase("")) {
            try {
                vObject = new JSONObject(verificationInfoJSON);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return vObject;
    }

    /**
     * Stores the raw string as given, without checking that it parses; getVerificationInfoAsJson
     * does the parsing.
     */
    public static void setVerificationInfo(String verificationInfo) {
        Context context = RavidApplication.getContext();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(VERIFICATION_INFO, verificationInfo);
        editor.commit();
    }

    /**
     * Guards the sent-message count. incrementNumSentMessages holds it across its read and its
     * write, so two increments in this process cannot both read the same old value. Java monitors
     * are reentrant, so the nested synchronized blocks in the getter and setter do not deadlock.
     */
    private static final Object numSentMessageLock = new Object();

    public static int getNumSentMessages() {
        Context context = RavidApplication.getContext();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        synchronized (numSentMessageLock) {
            int numSentMessages = mPrefs.getInt(NUM_SENT_MESSAGES, 0);
            return numSentMessages;
        }
    }

    public static void setNumSentMessages(int numSentMessages) {
        Context context = RavidApplication.getContext();
        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = mPrefs.edit();
        synchronized (numSentMessageLock) {
            editor.putInt(NUM_SENT_MESSAGES, numSentMessages);
            editor.commit();
        }
    }

    public static void incrementNumSentMessages() {
        synchronized (numSentMessageLock) {
            int previousNumSentMessages = getNumSentMessages();
            // Example: a stored 4 becomes 5; with no stored value the getter yields 0, so the
            // first increment stores 1.
            setNumSentMessages(previousNumSentMessages + 1);
        }
    }

    /**
     * Returns the stored test set, or on first use picks A, B or C at random and stores it, so
     * later calls return the same letter.
     */
    public static String getTestSet() {
        final SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(STARTUP_INFO, Context.MODE_PRIVATE);
        String currentTestSet = settings.getString(TEST_SET, "");
        if (StringUtil.IsNullOrEmpty(currentTestSet)) {
            //assign this user to a random test set
            Random generator = new Random();
            // nextInt(3) yields 0, 1 or 2 with equal chance, mapped in order to A, B and C; each
            // value is covered, so the result is never empty after this branch.
            int i = generator.nextInt(3);
            currentTestSet = "";
            if (i == 0) {
                setTestSet("A");
                currentTestSet = "A";
            } else if (i == 1) {
                setTestSet("B");
                currentTestSet = "B";
            } else if (i == 2) {
                setTestSet("C");
                currentTestSet = "C";
            }

        }
        return currentTestSet;
    }

    /**
     * Overwrites any earlier assignment; getTestSet only picks a new letter while this value is
     * empty.
     */
    public static void setTestSet(String testSet) {
        SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(STARTUP_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(TEST_SET, testSet);
        editor.commit();
    }

    /**
     * Defaults to false until setAskForRating stores a value.
     */
    public static Boolean getAskForRating() {
        final SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(STARTUP_INFO, Context.MODE_PRIVATE);
        return settings.getBoolean(ASK_FOR_RATING, false);
    }

    public static void setAskForRating(Boolean askForRating) {
        SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(STARTUP_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(ASK_FOR_RATING, askForRating);
        editor.commit();
        RavidLog.v("called ask for rating with : " + askForRating);
    }

    /**
     * Splits the stored text on commas and drops spaces around each, e.g. "A1 , B2" gives ["A1",
     * "B2"]. With nothing stored, split returns one element, so the list holds a single empty
     * string rather than being empty. Trailing empty entries, as in "A1,", are dropped by split.
     */
    public static ArrayList<String> getCouponCodes() {
        // Mode 0 is Context.MODE_PRIVATE, so this opens the same file as the other STARTUP_INFO
        // methods.
        final SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(STARTUP_INFO, 0);
        String couponCodesCommaDelimited = settings.getString(COUPON_CODES, "");
        ArrayList<String> items;
        items = new ArrayList<String>(Arrays.asList(couponCodesCommaDelimited.split("\\s*,\\s*")));
        return items;
    }

    public static void setCouponCodes(String couponCodesCommaDelimited) {
        final SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(STARTUP_INFO, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(COUPON_CODES, couponCodesCommaDelimited);
        editor.commit();
    }

    /**
     * Sends a media-mounted broadcast naming the external storage root as a file URI, so receivers
     * of that action rescan it; any exception is printed and logged, not rethrown.
     */
    public static void rescanGallery() {
        RavidLog.v("SystemHelper::rescanGallery invoked");
        final Context context = RavidApplication.getContext();
        try {

            Intent rescanGalleryIntent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
            context.sendBroadcast(rescanGalleryIntent);
        } catch (Exception ex) {
            ex.printStackTrace();
            RavidLog.e("Failed to start rescanGalleryIntent");
        }
    }

    /**
     * True only when an active network exists and reports connected; an absent or still-connecting
     * network counts as offline.
     */
    public static boolean isOnline() {
        ConnectivityManager connMgr = (ConnectivityManager) RavidApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Offline gives NONE, Wi-Fi gives WIFI, WiMAX gives 4G, and non-roaming mobile links are
     * graded by subtype. Roaming mobile links, other subtypes, other network types, and any
     * exception while reading them give UNKNOWN. Example: a non-roaming HSPA link yields 4G, while
     * the same link while roaming yields UNKNOWN.
     */
    public static int getConnectionType() {

        // This starting value is overwritten on every path below.
        int connType = RAVID_CONNECTION_TYPE_WIFI;
        if (!isOnline()) {
            connType = RAVID_CONNECTION_TYPE_NONE;
        } else {
            Context context = RavidApplication.getContext();

            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                // The network info is fetched again rather than reused from isOnline; if the
                // network dropped in between, it may be null and the exception path returns
                // UNKNOWN.
                int netType = info.getType();
                int netSubType = info.getSubtype();

                if (netType == ConnectivityManager.TYPE_WIFI) {
                    connType = RAVID_CONNECTION_TYPE_WIFI;
                } else if (netType == ConnectivityManager.TYPE_WIMAX) {
                    connType = RAVID_CONNECTION_TYPE_4G;
                } else if (netType == ConnectivityManager.TYPE_MOBILE
                        && !mTelephony.isNetworkRoaming()
                        && (netSubType == TelephonyManager.NETWORK_TYPE_GPRS
                        || netSubType == TelephonyManager.NETWORK_TYPE_EDGE
                        || netSubType == TelephonyManager.NETWORK_TYPE_UMTS
                        || netSubType == TelephonyManager.NETWORK_TYPE_CDMA
                        || netSubType == TelephonyManager.NETWORK_TYPE_IDEN || netSubType == TelephonyManager.NETWORK_TYPE_1xRTT)) {
                    connType = RAVID_CONNECTION_TYPE_2G;
                } else if (netType == ConnectivityManager.TYPE_MOBILE
                        && !mTelephony.isNetworkRoaming()
                        && (netSubType == TelephonyManager.NETWORK_TYPE_EVDO_0
                        || netSubType == TelephonyManager.NETWORK_TYPE_EVDO_A)) {
                    connType = RAVID_CONNECTION_TYPE_3G;
                } else if (netType == ConnectivityManager.TYPE_MOBILE
                        && !mTelephony.isNetworkRoaming()
                        && (netSubType == TelephonyManager.NETWORK_TYPE_HSDPA
                        || netSubType == TelephonyManager.NETWORK_TYPE_HSUPA
                        || netSubType == TelephonyManager.NETWORK_TYPE_HSPA)) {
                    connType = RAVID_CONNECTION_TYPE_4G;
                } else {
                    // Unknown
                    connType = RAVID_CONNECTION_TYPE_UNKNOWN;
                }
            } catch (Exception ex) {
                Crittercism.logHandledException(ex);
                // Unknown
                connType = RAVID_CONNECTION_TYPE_UNKNOWN;
            }
        }
        return connType;
    }

    /**
     * Returns the text from the last dot, cut before any "?" and then before any "%", e.g.
     * "clip.mp4?x=1" and "clip.mp4%3F" both give ".mp4". A path with no dot makes lastIndexOf
     * return -1, and substring(-1) throws StringIndexOutOfBoundsException.
     */
    public static String fileExtWithDot(String sPath) {

        String ext = sPath.substring(sPath.lastIndexOf("."));

        if (ext.contains("?"))
            ext = ext.substring(0, ext.indexOf("?"));

        if (ext.contains("%"))
            ext = ext.substring(0, ext.indexOf("%"));

        return ext;
    }

    /**
     * The three path methods return folder paths relative to the external storage root, each with
     * leading and trailing slashes; createRavidFoldersIfNotExisting creates them.
     */
    public static String receivedMessagesPath() {
        return String.format("/%s/ReceivedMessages/", SystemHelper.PRODUCT_NAME);
    }

    public static String sentMessagesPath() {
        return String.format("/%s/SentMessages/", SystemHelper.PRODUCT_NAME);
    }

    public static String thumbnailsPath() {
        return String.format("/%s/thumbs/", SystemHelper.PRODUCT_NAME);
    }

    /**
     * mkdirs returns false both when a folder already exists and when it cannot be made, so the
     * result only decides whether a newly created folder is logged; callers are not told of
     * failures.
     */
    public static void createRavidFoldersIfNotExisting() {

        File SDCardRoot = Environment.getExternalStorageDirectory();

        File receivedMsgsPath = new File(SDCardRoot, receivedMessagesPath());
        boolean success = receivedMsgsPath.mkdirs();
        if (success) {
            RavidLog.v("  mkdir : " + receivedMsgsPath.toString());
        } else {
            // this is just a check in case it doesn't exist.
            // no actions for failure
        }

        File sentMsgsPath = new File(SDCardRoot, sentMessagesPath());
        success = sentMsgsPath.mkdirs();
        if (success) {
            RavidLog.v("  mkdir : " + sentMsgsPath.toString());
        } else {
            // this is just a check in case it doesn't exist.
            // no actions for failure
        }

        File thumbsPath = new File(SDCardRoot, thumbnailsPath());
        success = thumbsPath.mkdirs();
        if (success) {
            RavidLog.v("  mkdir : " + thumbsPath.toString());
        } else {
            // this is just a check in case it doesn't exist.
            // no actions for failure
        }

    }

    /**
     * Copies the app's database file to ravid_logs/ravid.db on external storage, replacing an
     * earlier copy; every exception is only logged at debug level.
     */
    public static void exportSqlLiteDB() {
        try {
            backupDb();
        } catch (Exception ex) {
            RavidLog.d(ex.toString());
        }
    }

    /**
     * Does nothing when the external storage root is not writable. The source path resolves under
     * the data directory to the package's databases folder.
     */
    private static void backupDb() throws IOException {
        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        if (sd.canWrite()) {
            String currentDBPath = "/data/" + RavidApplication.getContext().getPackageName() + "/databases/ravid_v2.sqlite";
            String backupDBPath = "/ravid_logs/ravid.db";
            File currentDB = new File(data, currentDBPath);
            File backupDB = new File(sd, backupDBPath);

            // The old backup is deleted even when the source database is missing, so no backup may
            // remain afterwards.
            if (backupDB.exists()) {
                //if db is already there, delete it
                backupDB.delete();
            }

            // The folder is created just before copying because FileOutputStream needs the parent
            // directory to exist.
            if (currentDB.exists()) {
                //create folder
                makeLogsFolder();
                //copy it
                copy(currentDB, backupDB);
            }
        }
    }

    /**
     * Creates the backup folder if missing; the mkdirs result is ignored and exceptions are only
     * logged, so a failure shows up later as an IOException from copy.
     */
    private static void makeLogsFolder() {
        try {
            File sdFolder = new File(Environment.getExternalStorageDirectory(), "/ravid_logs/");
            sdFolder.mkdirs();
        } catch (Exception ex) {
            RavidLog.d(ex.toString());
        }
    }

    /**
     * Copies the whole file in one transferFrom call starting at offset 0; FileOutputStream
     * creates or truncates the destination. Both channels are closed in finally, and closing a
     * channel also closes the stream it came from.
     */
    private static void copy(File from, File to) throws IOException {
        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(from).getChannel();
            dst = new FileOutputStream(to).getChannel();
            dst.transferFrom(src, 0, src.size());
        } finally {
            if (src != null) {
                src.close();
            }

            if (dst != null) {
                dst.close();
            }

        }
    }

    /**
     * True when the device reports either a rear camera feature or a front camera feature.
     */
    public static boolean checkCameraHardware(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)
                || context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return true;
        } else {
            return false;
        }
    }

}
