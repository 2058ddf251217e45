/*
 * Tables of supported countries, carrier display names and each carrier's SMS gateway suffix, plus
 * getSmsBasedEmail, which joins a phone number to its carrier's suffix. AuthHelper reads the same
 * constants to recognise and parse gateway addresses, so a carrier added here also needs adding
 * there for an address to parse back to its carrier.
 */
package com.syvinia.videomessenger.Util;

import java.util.ArrayList;

public class CarrierHelper {

  // country
  public static final ArrayList<String> possiblePhoneCountries = new ArrayList<String>() {{
    add("United States");
    add("Canada");
  }};

  // carrier name
  public static final String ATT_US           = "AT&T";
  public static final String TMOBILE_US       = "T-Mobile";
  public static final String VERIZON_US       = "Verizon";
  public static final String SPRINT_US        = "Sprint";
  public static final String VIRGIN_US        = "Virgin";
  public static final String BOOST_US         = "Boost Mobile";
  public static final String CRICKET_US       = "Cricket";
  public static final String METROPCS_US      = "MetroPCS";
  public static final String US_CELLULAR_US   = "US Cellular";
  public static final String ALLTEL_US        = "Alltel (Allied Wireless)";

  public static final String ROGERS_CA        = "Rogers";
  public static final String BELL_MOBILITY_CA = "Bell Mobility";

  /**
   * Order is the insertion order below, not the order the name constants are declared in; final
   * fixes only the reference, so this list, like the country list, can still be changed by any
   * caller.
   */
  public static final ArrayList<String> possiblePhoneCarriersUS = new ArrayList<String>() {{
    add(SPRINT_US);
    add(VERIZON_US);
    add(ATT_US);
    add(TMOBILE_US);
    add(METROPCS_US);
    add(VIRGIN_US);
    add(CRICKET_US);
    add(BOOST_US);
    add(US_CELLULAR_US);
    add(ALLTEL_US);
  }};

    public static final ArrayList<String> possiblePhoneCarriersCanada = new ArrayList<String>() {{
        add(ROGERS_CA );
        add(BELL_MOBILITY_CA);
    }};

  // gateway addr
  public static final String GATEWAY_ATT_US           = "@txt.att.net";
  /**
   * Each suffix keeps its leading "@", so it can be appended straight after a number.
   */
  public static final String GATEWAY_TMOBILE_US       = "@tmomail.net";
  public static final String GATEWAY_VERIZON_US       = "@vtext.com";
  public static final String GATEWAY_SPRINT_US        = "@messaging.sprintpcs.com";
  public static final String GATEWAY_VIRGIN_US        = "@vmobl.com";
  public static final String GATEWAY_BOOST_US         = "@sms.myboostmobile.com";
  public static final String GATEWAY_CRICKET_US       = "@sms.mycricket.com";
  public static final String GATEWAY_METROPCS_US      = "@mymetropcs.com";
  public static final String GATEWAY_US_CELLULAR_US   = "@email.uscc.net";
  public static final String GATEWAY_ALLTEL_US        = "@sms.alltelwireless.com";

  public static final String GATEWAY_ROGERS_CA        = "@sms.rogers.com";
  public static final String GATEWAY_BELL_MOBILITY_CA = "@txt.bellmobility.ca";


    /**
      * Builds the SMS gateway address for a phone number and carrier name,
      * or an empty string if either is unknown.
      */

   public static String getSmsBasedEmail(String phoneNumber, String carrier) {

      // A number rejected by StringUtil.isNullOrEmptyOrParsedToNull returns "" before carrier is
      // read.
      if (StringUtil.isNullOrEmptyOrParsedToNull(phoneNumber)) {
        return "";
      }

      StringBuilder sb = new StringBuilder();

      if (carrier.equals(ATT_US)) sb.append(phoneNumber).append(GATEWAY_ATT_US);
      else if (carrier.equals(BOOST_US)) sb.append(phoneNumber).append(GATEWAY_BOOST_US);
      else if (carrier.equals(CRICKET_US)) sb.append(phoneNumber).append(GATEWAY_CRICKET_US);
      else if (carrier.equals(METROPCS_US)) sb.append(phoneNumber).append(GATEWAY_METROPCS_US);
      else if (carrier.equals(SPRINT_US)) sb.append(phoneNumber).append(GATEWAY_SPRINT_US);
      else if (carrier.equals(TMOBILE_US)) sb.append(phoneNumber).append(GATEWAY_TMOBILE_US);
      else if (carrier.equals(VERIZON_US)) sb.append(phoneNumber).append(GATEWAY_VERIZON_US);
      else if (carrier.equals(VIRGIN_US)) sb.append(phoneNumber).append(GATEWAY_VIRGIN_US);
      else if (carrier.equals(US_CELLULAR_US)) sb.append(phoneNumber).append(GATEWAY_US_CELLULAR_US);
      else if (carrier.equals(ALLTEL_US)) sb.append(phoneNumber).append(GATEWAY_ALLTEL_US);
      else if (carrier.equals(ROGERS_CA )) sb.append(phoneNumber).append(GATEWAY_ROGERS_CA );
      else if (carrier.equals(BELL_MOBILITY_CA )) sb.append(phoneNumber).append(GATEWAY_BELL_MOBILITY_CA );
      else sb.append("");

    return sb.toString();
  }








}
