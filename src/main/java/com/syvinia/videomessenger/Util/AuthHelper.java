/*
 * Keeps the user's profile fields, token and token expiry in one private SharedPreferences file,
 * and reads carrier SMS gateway addresses. Each getter and setter reopens the file through
 * RavidApplication.getContext(), so they share no in-memory state and need no call order beyond
 * that context being available. The gateway methods depend on the suffix and carrier-name
 * constants in CarrierHelper: looksLikeSMSGatewayEmail gates both parsers, and the carrier names
 * returned are the same strings getSmsBasedEmail accepts. possibleAccountEmails stands apart,
 * reading device accounts instead of preferences.
 */
package com.syvinia.videomessenger.Util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.PhoneNumberUtils;
import android.util.Patterns;

import com.syvinia.videomessenger.RavidApplication;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class AuthHelper {

  /**
   * Name of the shared preferences file; the constants below are keys inside it, one per stored
   * value.
   */
  private static final String RAVID_AUTH_SP = "RAVID_AUTH_SP";
  private static final String RAVID_TOKEN = "RAVID_TOKEN";
  private static final String EXPIRES_AT = "EXPIRES_AT";
  private static final String USER_EMAIL = "USER_EMAIL";
  private static final String USER_ALT_EMAIL = "USER_ALT_EMAIL";
  private static final String USER_FIRST_NAME = "USER_FIRST_NAME";
  private static final String USER_LAST_NAME = "USER_LAST_NAME";

  public static String getUserEmail() {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP,  Context.MODE_PRIVATE);
    // An unset key reads as "", so callers cannot tell a missing email from one saved as empty.
    return sp.getString(USER_EMAIL, "");
  }

  public static void setUserEmail(String email) {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP,  Context.MODE_PRIVATE);
    SharedPreferences.Editor spEditor = sp.edit();
    spEditor.putString(USER_EMAIL, email);
    // commit writes to disk synchronously and blocks the calling thread; its boolean result is
    // dropped, so a failed write goes unnoticed here.
    spEditor.commit();
  }

  public static String getUserAltEmail() {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP,  Context.MODE_PRIVATE);
    return sp.getString(USER_ALT_EMAIL, "");
  }

  public static void setUserAltEmail(String email) {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP,  Context.MODE_PRIVATE);
    SharedPreferences.Editor spEditor = sp.edit();
    spEditor.putString(USER_ALT_EMAIL, email);
    spEditor.commit();
  }

  public static String getUserFirstName() {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP,  Context.MODE_PRIVATE);
    return sp.getString(USER_FIRST_NAME, "");
  }

  public static void setUserFirstName(String firstName) {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP,  Context.MODE_PRIVATE);
    SharedPreferences.Editor spEditor = sp.edit();
    spEditor.putString(USER_FIRST_NAME, firstName);
    spEditor.commit();
  }

  public static String getUserLastName() {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP,  Context.MODE_PRIVATE);

    return sp.getString(USER_LAST_NAME, "");
  }

  public static void setUserLastName(String lastName) {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP,  Context.MODE_PRIVATE);
    SharedPreferences.Editor spEditor = sp.edit();
    spEditor.putString(USER_LAST_NAME, lastName);
    spEditor.commit();
  }

  public static void setRavidToken(String ravidToken) {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP, Context.MODE_PRIVATE);
    SharedPreferences.Editor sp_editor = sp.edit();
    sp_editor.putString(RAVID_TOKEN, ravidToken);
    sp_editor.commit();
  }

  public static String getRavidToken() {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP, Context.MODE_PRIVATE);
    return sp.getString(RAVID_TOKEN, "");
  }

  public static void setRavidTokenExpiresAt(long ravidTokenExpiresAt) {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP, Context.MODE_PRIVATE);
    SharedPreferences.Editor sp_editor = sp.edit();
    sp_editor.putLong(EXPIRES_AT, ravidTokenExpiresAt);
    sp_editor.commit();
  }

  public static long getRavidTokenExpiresAt() {
    SharedPreferences sp = RavidApplication.getContext().getSharedPreferences(RAVID_AUTH_SP, Context.MODE_PRIVATE);
    // Returns 0 when no expiry was ever stored.
    return sp.getLong(EXPIRES_AT, 0);
  }

  // Matches on the known carrier gateway suffixes only
  public static boolean looksLikeSMSGatewayEmail(String email) {

      return email.endsWith(CarrierHelper.GATEWAY_ATT_US) ||
          email.endsWith(CarrierHelper.GATEWAY_BOOST_US) ||
          email.endsWith(CarrierHelper.GATEWAY_CRICKET_US) ||
          email.endsWith(CarrierHelper.GATEWAY_METROPCS_US) ||
          email.endsWith(CarrierHelper.GATEWAY_SPRINT_US) ||
          email.endsWith(CarrierHelper.GATEWAY_TMOBILE_US) ||
          email.endsWith(CarrierHelper.GATEWAY_VERIZON_US) ||
          email.endsWith(CarrierHelper.GATEWAY_VIRGIN_US) ||
          email.endsWith(CarrierHelper.GATEWAY_US_CELLULAR_US) ||
          email.endsWith(CarrierHelper.GATEWAY_ALLTEL_US) ||
          email.endsWith(CarrierHelper.GATEWAY_ROGERS_CA) ||
          email.endsWith(CarrierHelper.GATEWAY_BELL_MOBILITY_CA);
  }

  public static String getPhoneFromSMSGatewayEmail(String email) {
    String phone = "";

    if (looksLikeSMSGatewayEmail(email)) {
      String phoneNum = email.split("@")[0];
      phone  = PhoneNumberUtils.formatNumber(phoneNum);
    }

    return phone;
  }

  public static String getCarrierFromSMSGatewayEmail(String email) {
    String carrier = "";

    if (looksLikeSMSGatewayEmail(email)) {
      // Rebuilds the suffix with its "@" so it compares against the constants, e.g. "@vtext.com"
      // maps to "Verizon".
      String carrierExtension = "@" + email.split("@")[1];

      // Only seven carriers are mapped; Boost, US Cellular, Alltel, Rogers and Bell addresses pass
      // the check above but leave carrier as "".
      if (carrierExtension.equalsIgnoreCase(CarrierHelper.GATEWAY_ATT_US))
        carrier = CarrierHelper.ATT_US;
      else if (carrierExtension.equalsIgnoreCase(CarrierHelper.GATEWAY_CRICKET_US))
        carrier = CarrierHelper.CRICKET_US;
      else if (carrierExtension.equalsIgnoreCase(CarrierHelper.GATEWAY_METROPCS_US))
        carrier = CarrierHelper.METROPCS_US;
      else if (carrierExtension.equalsIgnoreCase(CarrierHelper.GATEWAY_SPRINT_US))
        carrier = CarrierHelper.SPRINT_US;
      else if (carrierExtension.equalsIgnoreCase(CarrierHelper.GATEWAY_TMOBILE_US))
        carrier = CarrierHelper.TMOBILE_US;
      else if (carrierExtension.equalsIgnoreCase(CarrierHelper.GATEWAY_VERIZON_US))
        carrier = CarrierHelper.VERIZON_US;
      else if (carrierExtension.equalsIgnoreCase(CarrierHelper.GATEWAY_VIRGIN_US))
        carrier = CarrierHelper.VIRGIN_US;

    }

    return carrier;
  }

  public static ArrayList<String> possibleAccountEmails(Context context) {
    ArrayList<String> possibleAccountEmails = new ArrayList<String>();
    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
    // Reads every account on the device; only names matching Patterns.EMAIL_ADDRESS are kept, in
    // first-seen order with duplicates dropped, and an empty list comes back when none match.
    Account[] accounts = AccountManager.get(context).getAccounts();
    for (Account account : accounts) {
      if (emailPattern.matcher(account.name).matches()) {
        String email = account.name;
        if (!possibleAccountEmails.contains(email))
          possibleAccountEmails.add(email);
      }
    }
    return possibleAccountEmails;
  }

}
