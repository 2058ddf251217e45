/*
 * Finds the device owner's phone number as a national number string. getMyNationalPhoneNumber
 * reads the line number from TelephonyManager and parses it with libphonenumber using
 * SystemHelper's country code. If that gives no usable result, it falls back to the number saved
 * under SENDER_MANUAL_PHONE_NUMBER in default preferences. Exceptions from both steps are printed
 * and swallowed, so any failure ends in the fallback.
 */
package com.syvinia.videomessenger.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

public class PhoneNumberHelper {
	public static String getMyRawPhoneNumber(Context context) {
		TelephonyManager mTelephonyMgr = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelephonyMgr.getLine1Number();
	}

	public static String getMyNationalPhoneNumber(Context context) {
		String raw_phone_number = "";
		String national_number = "";
		
		try {
			raw_phone_number = PhoneNumberHelper.getMyRawPhoneNumber(context);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			national_number = convertToNationalPhoneNumber(raw_phone_number);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// Obviously NOT a phone number, so we need to manually get it at this point.
		if (StringUtil.IsNullOrEmpty(national_number) || national_number.length() < 5 || raw_phone_number.startsWith("00000")) {
			// Used when the parsed number is empty or under five characters (parsed "1234"
			// qualifies), or the raw number begins with five zeros; gives an empty string if no
			// manual number was saved. A null raw number never reaches startsWith, because a
			// failed parse leaves national_number empty first.
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(context);
			national_number = pref.getString("SENDER_MANUAL_PHONE_NUMBER", "");
		}

		return national_number;
	}

	private static String convertToNationalPhoneNumber(String phone_number) throws NumberParseException {
		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber final_number = phoneUtil.parse(phone_number,SystemHelper.getCountryCode());
		// Returns only the national significant digits as a number, with no country code or
		// formatting.
		return Long.toString(final_number.getNationalNumber());
	}

}
