/*
 * Screen-name string constants; callers get the value text, for example ONBOARDING_CHOOSER yields
 * "onboarding start", not its field name.
 */
package com.syvinia.videomessenger.Util;

public class AnalyticsScreen {

  public static final String INBOX = "inbox";
  public static final String PREVIEW_MESSAGE = "preview message";
  public static final String POST_UPSELL = "post upsell";
  public static final String ONBOARDING_CHOOSER = "onboarding start";
  public static final String ONBOARDING_EMAIL = "onboarding email";
  public static final String ONBOARDING_PHONE = "onboarding phone";
}
