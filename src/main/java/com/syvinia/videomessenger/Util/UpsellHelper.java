/*
 * Keeps the user's current plan in the "UPSELL" shared preferences as five values: product ID,
 * expiration in epoch seconds, allowed message age in days, allowed message duration in seconds,
 * and a privacy flag. The initialize, promote and demote methods write all five through the
 * setters, and the isStill checks read the product ID and expiration back and compare them with
 * SystemHelper.getCurrentTime(). Billing results enter through
 * checkAndReportSubscriptionInInventory and processInventory, which choose a plan or keep one that
 * is still valid. Subscriptions and demotions are also reported by starting IntentServices. Each
 * setter commits on its own, so a plan change is five separate writes, and every method needs
 * RavidApplication.getContext() to return a context.
 */
package com.syvinia.videomessenger.Util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.syvinia.videomessenger.IabUtil.Inventory;
import com.syvinia.videomessenger.IabUtil.Purchase;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.Services.DemoteToFreeuserIntentService;
import com.syvinia.videomessenger.Services.IabReporterIntentService;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class UpsellHelper {
	/* PRODUCTION SKUS */
	private static final String POWERPASS_ID        = "com.ravid.v20120128.powerpass";
	private static final String FREETRIAL_ID        = "com.ravid.v20120128.freetrial";
	private static final String FREEUSER_ID         = "com.ravid.v20120128.freeuser";
	private static final String DAYPASS_ID          = "com.ravid.v20130501.daypass";
	private static final String MONTHPASS_ID        = "com.ravid.v20130501.monthpass";
	private static final String MONTHSUB299_ID      = "com.ravid.v20130515.monthsub299";

	/* DEBUG SKUS */
	private static final String POWERPASS_ID_DEBUG   = "com.ravid.test.powerpass";
	private static final String FREETRIAL_ID_DEBUG   = "com.ravid.test.freetrial";
	private static final String FREEUSER_ID_DEBUG    = "com.ravid.test.freeuser";
	private static final String DAYPASS_ID_DEBUG     = "com.ravid.test.20130501.daypass";
	private static final String MONTHPASS_ID_DEBUG   = "com.ravid.test.20130501.monthpass";
	private static final String MONTHSUB299_ID_DEBUG = "com.ravid.test.monthsub";

	/**
	 * Name of the single preferences file that every getter and setter opens with mode 0
	 * (Context.MODE_PRIVATE); the keys below live inside it.
	 */
	private static final String UPSELL = "UPSELL";
	private static final String CURRENT_PRODUCT_ID       = "CURRENT_PRODUCT_ID";
	private static final String CURRENT_EXPIRATION_DATE  = "CURRENT_EXPIRATION_DATE";
	private static final String CURRENT_MAX_MESSAGE_DAYS = "CURRENT_MAX_MESSAGE_DAYS";
	private static final String CURRENT_MAX_MESSAGE_DURATION = "CURRENT_MAX_MESSAGE_DURATION";
	private static final String CURRENT_HAS_PRIVACY_ABILITY  = "CURRENT_HAS_PRIVACY_ABILITY";
	
	// this static integer is for responding to onActivityResult
	public static final int RC_REQUEST = 808220;

	// UPSELL PROMOTION AND DEMOTION METHODS
	public static void initializeToFreeUser(){
		// The free user expiration is FREEUSER_EXPIRATION_DAYS = -1, so the stored expiration lies
		// one day in the past from the start.
		RavidLog.d("UpsellHelper::initializeToFreeUser");
		setCurrentProductID(freeUserID());
		setAllowedMessageAgeInDays(FREEUSER_MAX_MESSAGE_DAYS);
		setAllowedMessageDurationInSeconds(FREEUSER_MAX_MESSAGE_DURATION);
		setExpirationDate(daysFromNowAsEpoch(FREEUSER_EXPIRATION_DAYS));
		setPrivacyMode(FREEUSER_HAS_PRIVACY_ABILITY);
	}
	/**
	 * The trial expires FREETRIAL_EXPIRATION_DAYS (7) days from now, after which
	 * isStillFreeTrialUser returns false.
	 */
	public static void initializeToFreeTrial(){
		RavidLog.d("UpsellHelper::initializeToFreeTrial");
		setCurrentProductID(freeTrialID());
		setAllowedMessageAgeInDays(FREETRIAL_MAX_MESSAGE_DAYS);
		setAllowedMessageDurationInSeconds(FREETRIAL_MAX_MESSAGE_DURATION);
		setExpirationDate(daysFromNowAsEpoch(FREETRIAL_EXPIRATION_DAYS));
		setPrivacyMode(FREETRIAL_HAS_PRIVACY_ABILITY);
	}
	/**
	 * Any argument below zero falls back to the FREEUSER default; for example,
	 * demoteToFreeUser(-1, 45) stores 7 days and 45 seconds.
	 */
	public static void demoteToFreeUser(int freeUserMaxMessageDays, int freeUserMaxMessageDurationSec ){
		RavidLog.d("UpsellHelper::demoteToFreeUser");
		
		setCurrentProductID(freeUserID());
		setAllowedMessageAgeInDays( freeUserMaxMessageDays > -1 ? freeUserMaxMessageDays : FREEUSER_MAX_MESSAGE_DAYS);
		setAllowedMessageDurationInSeconds( freeUserMaxMessageDurationSec > -1 ? freeUserMaxMessageDurationSec : FREEUSER_MAX_MESSAGE_DURATION);
		setExpirationDate(daysFromNowAsEpoch(FREEUSER_EXPIRATION_DAYS));
		setPrivacyMode(FREEUSER_HAS_PRIVACY_ABILITY);
		
		// report demotion to the API server
		RavidLog.d("  .. report demotion to the API server");
		// The report is started only after all five local settings are committed, and the intent
		// carries no extras.
		Context context = RavidApplication.getContext();
		Intent demoteToFreeuserIntent = new Intent(context, DemoteToFreeuserIntentService.class);
		context.startService(demoteToFreeuserIntent);
	}
	/**
	 * The caller supplies the expiration in epoch seconds, and negative limits fall back to the
	 * DAYPASS defaults. The privacy flag is stored as given, with no default.
	 */
	public static void promoteToDaypass(long expirationInEpochSeconds,  int daypassMaxMessageDays, int daypassMaxMessageDurationSec, boolean daypassPrivacyAbility){
		RavidLog.d("UpsellHelper::promoteToDaypass");
		setCurrentProductID(dayPassID());
		setAllowedMessageAgeInDays( daypassMaxMessageDays > -1 ? daypassMaxMessageDays : DAYPASS_MAX_MESSAGE_DAYS);
		setAllowedMessageDurationInSeconds(daypassMaxMessageDurationSec > -1 ? daypassMaxMessageDurationSec : DAYPASS_MAX_MESSAGE_DURATION  );
		setExpirationDate(expirationInEpochSeconds);
		setPrivacyMode(daypassPrivacyAbility);
	}
	/**
	 * Same contract as promoteToDaypass, with MONTHPASS defaults for negative limits.
	 */
	public static void promoteToMonthpass(long expirationInEpochSeconds, int monthpassMaxMessageDays, int monthpassMaxMessageDurationSec, boolean monthpassPrivacyAbility){
		RavidLog.d("UpsellHelper::promoteToMonthpass");
		setCurrentProductID(monthPassID());
		setAllowedMessageAgeInDays(monthpassMaxMessageDays > -1 ? monthpassMaxMessageDays : MONTHPASS_MAX_MESSAGE_DAYS );
		setAllowedMessageDurationInSeconds(  monthpassMaxMessageDurationSec > -1 ? monthpassMaxMessageDurationSec : MONTHPASS_MAX_MESSAGE_DURATION);
		setExpirationDate(expirationInEpochSeconds);
		setPrivacyMode(monthpassPrivacyAbility);
	}
	/**
	 * Same contract as promoteToDaypass, with MONTHSUB defaults for negative limits.
	 */
	public static void promoteToMonthsub299(long expirationInEpochSeconds, int monthsubMaxMessageDays, int monthsubMaxMessageDurationSec, boolean monthsubPrivacyAbility){
		RavidLog.d("UpsellHelper::promoteToMonthsub");
		setCurrentProductID(monthSub299ID());
		setAllowedMessageAgeInDays(        monthsubMaxMessageDays >-1 ? monthsubMaxMessageDays         : MONTHSUB_MAX_MESSAGE_DAYS);
		setAllowedMessageDurationInSeconds(monthsubMaxMessageDurationSec > -1 ? monthsubMaxMessageDurationSec : MONTHSUB_MAX_MESSAGE_DURATION);
		setExpirationDate(expirationInEpochSeconds);
		setPrivacyMode(monthsubPrivacyAbility);
	}
	/**
	 * Sets the expiration 9999 days out, although isStillPowerpassUser never reads it.
	 */
	public static void promoteToPowerpass(){
		RavidLog.d("UpsellHelper::promoteToPowerpass");
		setCurrentProductID(powerPassID());
		setAllowedMessageAgeInDays(POWERPASS_MAX_MESSAGE_DAYS);
		setAllowedMessageDurationInSeconds(POWERPASS_MAX_MESSAGE_DURATION);
		setExpirationDate(daysFromNowAsEpoch(POWERPASS_EXPIRATION_DAYS));
		setPrivacyMode(POWERPASS_HAS_PRIVACY_ABILITY);
	}

	// Tells whether the user is still a user of the given product type,
	// based on the locally stored product ID and expiration date
	public static boolean isStillFreeTrialUser(){
		// The expiration must be strictly later than now. When nothing is stored, the expiration
		// reads as Long.MAX_VALUE and the product as "", so only the product comparison can fail.
		return (getExpirationDate() > SystemHelper.getCurrentTime()) && (getCurrentProductID().equals(freeTrialID()));
	}
	public static boolean isStillDaypassUser(){
		return (getExpirationDate() > SystemHelper.getCurrentTime()) && (getCurrentProductID().equals(dayPassID()));
	}
	public static boolean isStillMonthpassUser(){
		return (getExpirationDate() > SystemHelper.getCurrentTime()) && (getCurrentProductID().equals(monthPassID()));
	}
	public static boolean isStillMonthsubUser(){
		return (getExpirationDate() > SystemHelper.getCurrentTime()) && (getCurrentProductID().equals(monthSub299ID()));
	}
	public static boolean isStillPowerpassUser(){
		// There is no expiration check, so a stored powerpass ID counts until another plan
		// overwrites it.
		return (getCurrentProductID().equals(powerPassID()));
	}
	
	// PRODUCT ID METHODS
	public static String powerPassID(){
		// These getters always return the production SKUs, and every plan write and comparison
		// goes through them.
		return POWERPASS_ID;
	}
	public static String freeTrialID(){
		return FREETRIAL_ID;
	}
	public static String freeUserID(){
		return FREEUSER_ID;
	}
	public static String dayPassID(){
		return DAYPASS_ID;
	}
	public static String monthPassID(){
		return MONTHPASS_ID;
	}
	public static String monthSub299ID(){
		return MONTHSUB299_ID;
	}
	
	// SETTINGS MANAGEMENT Getters & Setters
	// The below methods wrap the UPSELL shared preferences and fall back
	// to default values when nothing has been stored yet.
	
	// Expiration Date methods
	public static long getExpirationDate(){
		SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(UPSELL, 0);
		// Long.MAX_VALUE as the default means a never-set expiration counts as not expired in the
		// isStill checks.
		return settings.getLong(CURRENT_EXPIRATION_DATE, Long.MAX_VALUE);
	}
	public static void setExpirationDate(long expirationDate){
		SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(UPSELL, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong(CURRENT_EXPIRATION_DATE, expirationDate);
		// commit() writes to storage synchronously before returning, and every setter pays this
		// cost once per value.
		editor.commit();
	}
	
	// Current product ID methods
	public static String getCurrentProductID(){
		SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(UPSELL, 0);
		return settings.getString(CURRENT_PRODUCT_ID, "");
	}
	public static void setCurrentProductID(String productID){
		SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(UPSELL, 0);
		SharedPreferences.Editor editor = settings.edit();		
		editor.putString(CURRENT_PRODUCT_ID, productID);
		editor.commit();
	}
	
	// Max Message Age methods
	public static int getAllowedMessageAgeInDays(){
		SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(UPSELL, 0);
		// Falls back to DEFAULT_MAX_MESSAGE_DAYS (5) only when no plan has ever stored a value.
		return settings.getInt(CURRENT_MAX_MESSAGE_DAYS, DEFAULT_MAX_MESSAGE_DAYS);
	}
	public static void setAllowedMessageAgeInDays(int maxMessageAge){
		SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(UPSELL, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(CURRENT_MAX_MESSAGE_DAYS, maxMessageAge);
		editor.commit();
	}
	
	// Max Message Duration methods
	public static int getAllowedMessageDurationInSeconds(){
		SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(UPSELL, 0);
		// Falls back to DEFAULT_MAX_MESSAGE_DURATION (30 seconds) when nothing has been stored.
		return settings.getInt(CURRENT_MAX_MESSAGE_DURATION, DEFAULT_MAX_MESSAGE_DURATION);
	}
	public static void setAllowedMessageDurationInSeconds(int maxMessageDuration){
		SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(UPSELL, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(CURRENT_MAX_MESSAGE_DURATION, maxMessageDuration);
		editor.commit();
	}
	
	// Privacy Mode Methods
	public static boolean getPrivacyMode(){
		SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(UPSELL, 0);
		// if nothing is stored, then default value is privacyMode==false
		return settings.getBoolean(CURRENT_HAS_PRIVACY_ABILITY, false);
	}
	public static void setPrivacyMode(boolean privacyAbility){
		SharedPreferences settings = RavidApplication.getContext().getSharedPreferences(UPSELL, 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean(CURRENT_HAS_PRIVACY_ABILITY, privacyAbility);
		editor.commit();
	}
	
	// These are the default values for the above stored settings
	public static final boolean POWERPASS_HAS_PRIVACY_ABILITY = true;
	public static final boolean FREETRIAL_HAS_PRIVACY_ABILITY = false;
	public static final boolean FREEUSER_HAS_PRIVACY_ABILITY = false;
	public static final boolean DAYPASS_HAS_PRIVACY_ABILITY = true;
	public static final boolean MONTHPASS_HAS_PRIVACY_ABILITY = true;
	public static final boolean MONTHSUB_HAS_PRIVACY_ABILITY = true;
	
	// default max message age for powerpass users
	public static final int POWERPASS_MAX_MESSAGE_DAYS = 9999;
	// default max message age for daypass users
	public static final int DAYPASS_MAX_MESSAGE_DAYS = 1500;
	// default max message age for monthpass and monthsub users
	public static final int MONTHPASS_MAX_MESSAGE_DAYS = 1500;
	public static final int MONTHSUB_MAX_MESSAGE_DAYS = 1500;
	// default max message age for freetrial users
	public static final int FREETRIAL_MAX_MESSAGE_DAYS = 7;
	// default max message age for freeuser users
	public static final int FREEUSER_MAX_MESSAGE_DAYS = 7;

	// default max message duration for powerpass (15min)
	public static final int POWERPASS_MAX_MESSAGE_DURATION = 60*15;
	// default max message duration for daypass, monthpass and monthsub subscribers (15min)
	public static final int DAYPASS_MAX_MESSAGE_DURATION = 60*15;
	public static final int MONTHPASS_MAX_MESSAGE_DURATION = 60*15;
	public static final int MONTHSUB_MAX_MESSAGE_DURATION = 60*15;
	// default max message duration for free trial (15min) and free users (30sec)
	public static final int FREETRIAL_MAX_MESSAGE_DURATION = 60*15;
	public static final int FREEUSER_MAX_MESSAGE_DURATION = 30;
	
	// number of messages that are allowed free of time constraint
	// for unpaid users
	public static final int NUM_UNRESTRICTED_MESSAGES = 3;
	
	// default expiration for POWERPASS
	public static final int POWERPASS_EXPIRATION_DAYS = 9999;
	// default expiration for DAYPASS = 1 day
	public static final int DAYPASS_EXPIRATION_DAYS = 1;
	// default expiration for MONTHPASS = 30 days and MONTHSUB = 31 days
	public static final int MONTHPASS_EXPIRATION_DAYS = 30;
	public static final int MONTHSUB_EXPIRATION_DAYS = 31;
	// default expiration for freetrial is 7 days
	public static final int FREETRIAL_EXPIRATION_DAYS = 7;
	// default expiration for freeuser is -1 days
	public static final int FREEUSER_EXPIRATION_DAYS = -1;
	
	// fallback max number of days that a message is allowed to be old
	private static int DEFAULT_MAX_MESSAGE_DAYS = 5;
	// fallback max number of seconds that a message is allowed to be
	private static int DEFAULT_MAX_MESSAGE_DURATION = 30;
	

	/* DEBUGGING METHODS */
	// Use this method to verify that the correct parameters are in the system according to the current subscription type 
	public static void debugLogCurrentState(){
		// Each line reads its value fresh from the preferences, so the log shows what is actually
		// committed.
		RavidLog.d("*Cur Product                     => " + UpsellHelper.getCurrentProductID());
		RavidLog.d("*Cur Exp Date                    => " + Long.toString(UpsellHelper.getExpirationDate()));
		Date d = new Date(UpsellHelper.getExpirationDate()*1000); // UpsellHelper saves it in epoch *seconds*, Date() expects in epoch *milliseconds*
		RavidLog.d("*Cur Exp Date (pretty)           => " + d.toString() );
		RavidLog.d("*Cur Allowed Message Age (days)  => " + Integer.toString(UpsellHelper.getAllowedMessageAgeInDays()));
		RavidLog.d("*Cur Allowed Message Duration(s) => " + Integer.toString(UpsellHelper.getAllowedMessageDurationInSeconds()));
		RavidLog.d("*Cur Privacy Mode                => " + Boolean.toString(UpsellHelper.getPrivacyMode()));
	}
	
	/* UTILITY METHODS */
	public static long daysFromNowAsEpoch(int days){
		// return epoch seconds now plus n days
		Date today = new Date();
		// Uses the default time zone. Adding DAY_OF_MONTH carries across month and year
		// boundaries, and across a daylight-saving change one "day" can be 23 or 25 hours. The
		// division by 1000 drops milliseconds to give epoch seconds.
		Calendar cal = new GregorianCalendar();
		cal.setTime( today );
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime().getTime() /1000;
	}

	private static long hoursFromNowAsEpoch(int hours){
		// return epoch seconds now plus n hours
		Date today = new Date();
		Calendar cal = new GregorianCalendar();
		cal.setTime( today );
		// Same calculation as daysFromNowAsEpoch but in hours, so hoursFromNowAsEpoch(2) is now
		// plus 7200 seconds.
		cal.add(Calendar.HOUR_OF_DAY, hours);
		return cal.getTime().getTime() /1000;
	}
	
	/**
	 * Negates the stored age to look backward. With 7 days stored, it returns the epoch seconds of
	 * this moment a week ago.
	 */
	public static long allowedMessageAge(){
		// epoch seconds of the oldest moment a message may date from,
		// based on the stored allowed message age
		return daysFromNowAsEpoch(getAllowedMessageAgeInDays() * -1);
	}
	
	/**
	 * Acts only on the month subscription SKU, compared without regard to case, and any other SKU
	 * changes nothing. The expiration is set just two hours ahead, so the subscription must show
	 * up in the inventory again before then to stay active. A null subSku throws.
	 */
	public static void processSubscription(String subSku){
		long twoHoursFromNow = hoursFromNowAsEpoch(2);
		if(subSku.equalsIgnoreCase(monthSub299ID())){
			promoteToMonthsub299(twoHoursFromNow, MONTHSUB_MAX_MESSAGE_DAYS, MONTHSUB_MAX_MESSAGE_DURATION, MONTHSUB_HAS_PRIVACY_ABILITY);
			RavidLog.d("  IAB : Ensuring that MonthSub299 is applied ");
		}
	}
	
	/**
	 * Despite the parameter name, this matches the day pass and month pass IDs. A match always
	 * re-promotes, with the expiration counted afresh from now.
	 */
	public static void processInventory(String monthSubSku){
		if(monthSubSku.equalsIgnoreCase(dayPassID())){
			long oneDayFromNow = daysFromNowAsEpoch(1);
			promoteToDaypass(oneDayFromNow, DAYPASS_MAX_MESSAGE_DAYS, DAYPASS_MAX_MESSAGE_DURATION, DAYPASS_HAS_PRIVACY_ABILITY);
			RavidLog.d("  IAB : User just bought DAYPASS ");
		} else if (monthSubSku.equalsIgnoreCase(monthPassID())){
			long in30Days = daysFromNowAsEpoch(30);
			promoteToMonthpass(in30Days, MONTHPASS_MAX_MESSAGE_DAYS, MONTHPASS_MAX_MESSAGE_DURATION, MONTHPASS_HAS_PRIVACY_ABILITY);
			RavidLog.d("  IAB : User just bought MONTHPASS ");
		} else {
			// Before demoting the user, check whether he qualifies for some other purchase, 
			// if any:
			if(UpsellHelper.isStillDaypassUser()){
				RavidLog.d("  IAB : User is still DAYPASS ");
			} else if (UpsellHelper.isStillMonthpassUser()){
				RavidLog.d("  IAB : User is still MONTHPASS ");
			} else if (UpsellHelper.isStillFreeTrialUser()){
				RavidLog.d("  IAB : User is still FREE TRIAL ");
			} else if (UpsellHelper.isStillPowerpassUser()) {
				RavidLog.d("  IAB : User is still POWERPASS ");
			} else {
				// Besides resetting the local settings, this starts DemoteToFreeuserIntentService
				// to report the demotion.
				UpsellHelper.demoteToFreeUser(FREEUSER_MAX_MESSAGE_DAYS, FREEUSER_MAX_MESSAGE_DURATION ); 
				RavidLog.d("  IAB : User got DEMOTED to FREE USER ");	
			}
		}
	}
	
	public static void checkAndReportSubscriptionInInventory(Inventory inventory, String monthSubSku){
		// A null result means the inventory holds no purchase for this SKU, and the local settings
		// are then left as they are.
		Purchase monthlySubPurchase = inventory.getPurchase(monthSubSku);
		if(monthlySubPurchase != null){
			
			// check to make sure the subscription purchase state is 0 (meaning purchased!)
			if(monthlySubPurchase.getPurchaseState()==0){
				RavidLog.d("User HAS MONTHLY subscription : " + monthSubSku);
				// The local plan is updated before the report is started, so it takes effect
				// whether or not the report later succeeds.
				processSubscription(monthSubSku);
				
				RavidLog.d("InboxActivity - AFTER PROCESS SUBSCRIPTION:");
				UpsellHelper.debugLogCurrentState();
				
				//report subscription to the API server
				RavidLog.d("  ... now report SUBSCRIPTION to the API server");
				Intent iabReporterIntent = new Intent(RavidApplication.getContext(), IabReporterIntentService.class);
				// The extra key "purchaseOriginalJson" must match the key the reading side uses to
				// fetch the JSON.
				iabReporterIntent.putExtra("purchaseOriginalJson", monthlySubPurchase.getOriginalJson());
				RavidApplication.getContext().startService(iabReporterIntent);
							
			} else {
				// Any state other than 0 is only logged, and no settings change.
				RavidLog.d("MONTHLY subscription purchase state is " +  monthlySubPurchase.getPurchaseState() );
			}
		}else {
			RavidLog.d("User DOES NOT HAVE MONTHLY subscription : " + monthSubSku);
		}
	}
	
}
