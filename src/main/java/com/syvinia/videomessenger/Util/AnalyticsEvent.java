/*
 * Event-name strings kept as compile-time constants; Java copies such values into each class that
 * uses them, so editing one means rebuilding those classes.
 */
package com.syvinia.videomessenger.Util;

public class AnalyticsEvent {

  public static final String RECEIVED_MESSAGE = "received message";
  public static final String SENT_MESSAGE = "sent message";
  public static final String STARTED_INVITE = "started invite";
  public static final String PURCHASED_SUBSCRIPTION = "purchased subscription";
  public static final String STARTED_REDEEM_COUPON = "started redeem coupon";
  public static final String CLICK_REDEEM_COUPON = "click redeem coupon";

}
