/*
 * Runs the onboarding screens end to end against server(). The static helpers idle the main looper
 * before acting, so pending fragment transactions and posted callbacks are done. phone() fixes the
 * country and device id, which decide whether the phone chooser or the email-first screen opens.
 * Sign-up, login and phone sign-in each end in a titled dialog. After that, credentials, S3 info
 * and startup info must be stored, and OK on the dialog sets the free plan, records the first run
 * and opens the inbox. Field checks, server refusals, network failures, password reset and
 * activity recreation are covered too.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.DEVICE_ID;
import static com.syvinia.videomessenger.AppTestSupport.PASSWORD;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.newAccount;
import static com.syvinia.videomessenger.AppTestSupport.newEmail;
import static com.syvinia.videomessenger.AppTestSupport.newNumber;
import static com.syvinia.videomessenger.AppTestSupport.openPreview;
import static com.syvinia.videomessenger.AppTestSupport.phone;
import static com.syvinia.videomessenger.AppTestSupport.previewIntent;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.video;
import static com.syvinia.videomessenger.AppTestSupport.videoFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.TestProviders.AddressBook;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.CarrierHelper;
import com.syvinia.videomessenger.Util.S3InfoHelper;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.Util.UpsellHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.AuthResponse;

import java.net.ConnectException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;

/** The onboarding screens against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

	@Before
	public void addressBook() {
		AddressBook.install();
	}

	/**
	 * Built through setup, then idled so the first onboarding fragment is in place before it is
	 * read.
	 */
	static OnboardingActivity start() {
		OnboardingActivity a = Robolectric.buildActivity(OnboardingActivity_.class).setup().get();
		ShadowLooper.idleMainLooper();
		return a;
	}

	/**
	 * Idling first commits any pending transaction, so the fragment in the container is the
	 * current screen.
	 */
	static Object screen(OnboardingActivity a) {
		ShadowLooper.idleMainLooper();
		return a.getSupportFragmentManager().findFragmentById(R.id.onboardingFragmentContainer);
	}

	/**
	 * Idled first so the view being clicked belongs to the screen that is current.
	 */
	static void click(OnboardingActivity a, int id) {
		ShadowLooper.idleMainLooper();
		a.findViewById(id).performClick();
	}

	/**
	 * Returns the field so the test can later read its error or change its text.
	 */
	static TextView field(OnboardingActivity a, int id, String text) {
		ShadowLooper.idleMainLooper();
		TextView v = (TextView) a.findViewById(id);
		v.setText(text);
		return v;
	}

	/** Waits for an alert with this title and returns it. */
	static AlertDialog dialog(final String title) throws InterruptedException {
		// Polls until the latest dialog is showing with this exact title, since sign-in results
		// arrive asynchronously.
		await(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message(AlertDialog d) {
		return String.valueOf(shadowOf(d).getMessage());
	}

	/** OK on the welcome dialog sets the free plan, calls first run and opens the inbox. */
	static void okOpensInbox(OnboardingActivity a, AlertDialog welcome, StandInServer.Account account) throws InterruptedException {
		// All three conditions are awaited together: the server's first-run time, a started
		// activity and the free product id.
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> account.firstRunAt > 0 && shadowOf(a).peekNextStartedActivity() != null
				&& UpsellHelper.freeUserID().equals(UpsellHelper.getCurrentProductID()));
		// The started activity must be the inbox, and onboarding must finish itself.
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(InboxActivity_.class.getName(), next.getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	/** S3 info and startup info are fetched in the background after signing in (the Facebook text is stored last). */
	static void awaitS3AndStartupInfo(StandInServer.Account account) throws InterruptedException {
		// Completion is judged by the last value stored, the Facebook invite text in the startup
		// info preferences, after the access key and the verification info holding the email.
		await(() -> account.accessKey != null && account.accessKey.equals(S3InfoHelper.getAccessKey())
				&& SystemHelper.getVerificationInfo().contains(account.email)
				&& RavidApplication.getContext().getSharedPreferences(SystemHelper.STARTUP_INFO, 0).contains("INVITE_FACEBOOK_MESSAGE"));
	}

	@Test
	public void usPhoneWithDeviceIdGetsTheChooser() {
		// A US phone with a device id allows phone sign-up and shows the chooser.
		phone("us", DEVICE_ID);
		OnboardingActivity a = start();
		assertTrue(a.phoneSignupWasAllowed);
		assertTrue(screen(a) instanceof OnboardingChooserFragment_);
	}

	@Test
	public void otherCountryOrNoDeviceIdGetsTheEmailFirstScreen() {
		phone("gb", DEVICE_ID);
		OnboardingActivity a = start();
		assertFalse(a.phoneSignupWasAllowed);
		assertTrue(screen(a) instanceof OnboardingEmailFirstFragment_);
		assertEquals(View.VISIBLE, a.findViewById(R.id.onboarding_email_first_textview1).getVisibility());
		// Back on the first screen finishes the activity rather than leaving an empty container.
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// A missing device id disables phone sign-up even outside the first case.
		phone("ca", null);
		a = start();
		assertFalse(a.phoneSignupWasAllowed);
		assertTrue(screen(a) instanceof OnboardingEmailFirstFragment_);
	}

	@Test
	public void emailSignUpSignsInAndOpensTheInbox() throws Exception {
		OnboardingActivity a = start();
		click(a, R.id.onboarding_button_signup);
		String email = newEmail("signup");
		field(a, R.id.signup_email, email);
		field(a, R.id.signup_password, PASSWORD);
		click(a, R.id.email_first_signup_button);
		// The welcome dialog appears only after the server accepted the sign-up; the stored token
		// and expiry must equal the server account's.
		AlertDialog welcome = dialog("Welcome to Ravid!");
		StandInServer.Account account = server().account(email);
		assertEquals(account.token, AuthHelper.getRavidToken());
		assertEquals(account.expiresAt, AuthHelper.getRavidTokenExpiresAt());
		assertEquals(email, AuthHelper.getUserEmail());
		awaitS3AndStartupInfo(account);
		okOpensInbox(a, welcome, account);
	}

	@Test
	public void signUpChecksTheFieldsAndShowsTheServersError() throws Exception {
		OnboardingActivity a = start();
		click(a, R.id.onboarding_button_signup);
		TextView email = field(a, R.id.signup_email, "not-an-email");
		TextView password = field(a, R.id.signup_password, PASSWORD);
		click(a, R.id.email_first_signup_button);
		// The email format is checked on the client and shown as the field's error.
		assertEquals(a.getString(R.string.email_is_invalid), String.valueOf(email.getError()));
		String fresh = newEmail("nopassword");
		email.setText(fresh);
		password.setText("");
		click(a, R.id.email_first_signup_button);
		// Fixing the email clears its error, and the empty password then gets its own.
		assertNull(email.getError());
		assertEquals(a.getString(R.string.password_is_invalid), String.valueOf(password.getError()));
		ShadowLooper.idleMainLooper();
		// Client-side failures show no dialog and never reach the server, so no account exists for
		// the fresh email.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(server().account(fresh));

		String taken = newEmail("taken");
		// An existing account makes the server refuse the sign-up; its message is shown in the
		// dialog and no token is stored.
		server().addAccount(taken, "other");
		email.setText(taken);
		password.setText(PASSWORD);
		click(a, R.id.email_first_signup_button);
		AlertDialog refused = dialog("Error during Sign Up");
		assertEquals("That email is already taken", message(refused));
		assertEquals("", AuthHelper.getRavidToken());

		// A request that fails on the way says so instead of showing an empty error.
		refused.dismiss();
		// The API client is swapped for one that throws, so the request fails before any response
		// exists.
		a.apiClient = new ApiClient() {
			@Override
			public AuthResponse registerEmail(String email, String password, String testSet) throws Exception {
				throw new ConnectException("Connection refused");
			}
		};
		click(a, R.id.email_first_signup_button);
		// A thrown exception yields a fixed message rather than the server's text.
		assertTrue(message(dialog("Error during Sign Up")).startsWith("Sign up could not be completed."));
	}

	/** Recreated (e.g. rotated), onboarding keeps the screen reached and its back stack. */
	@Test
	public void recreatingKeepsTheScreenReached() {
		ActivityController<OnboardingActivity_> controller = Robolectric.buildActivity(OnboardingActivity_.class).setup();
		click(controller.get(), R.id.onboarding_button_login);
		// Idled before recreate so the login transaction is committed and saved with the state.
		screen(controller.get());
		OnboardingActivity a = controller.recreate().get();
		assertTrue(screen(a) instanceof OnboardingEmailLoginFragment_);
		// The login screen survives recreation along with its single back-stack entry.
		assertEquals(1, a.getSupportFragmentManager().getBackStackEntryCount());
	}

	/** A login leaves the plan to the server's startup info: a free account gets the free plan and its limits. */
	@Test
	public void emailLogInSignsInAndOpensTheInbox() throws Exception {
		String email = newAccount("login");
		OnboardingActivity a = start();
		click(a, R.id.onboarding_button_login);
		field(a, R.id.login_email, email);
		field(a, R.id.login_password, PASSWORD);
		click(a, R.id.login_button);
		AlertDialog welcome = dialog("Welcome to Ravid!");
		assertEquals("Login was successful.", message(welcome));
		StandInServer.Account account = server().account(email);
		assertEquals(account.token, AuthHelper.getRavidToken());
		assertEquals(email, AuthHelper.getUserEmail());
		awaitS3AndStartupInfo(account);
		// OK is pressed once storage is done; the free plan is expected only from the startup
		// info.
		welcome.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		Intent inbox = shadowOf(a).getNextStartedActivity();
		assertEquals(InboxActivity_.class.getName(), inbox.getComponent().getClassName());
		assertEquals(UpsellHelper.freeUserID(), UpsellHelper.getCurrentProductID());
		// The inbox is built from the intent onboarding started, and shows the free-user banner
		// and menu info.
		InboxActivity_ opened = Robolectric.buildActivity(InboxActivity_.class, inbox).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, opened.findViewById(R.id.premium_upgrade_inbox_banner_ll).getVisibility());
		assertEquals(View.VISIBLE, opened.findViewById(R.id.sliding_menu_free_user_info).getVisibility());
		SystemHelper.setNumSentMessages(3);
		// A video of 10 × 1024 × 1024 + 1, i.e. 10,485,761, is sent from preview; the free plan
		// must answer with the bigger-files dialog.
		PreviewMessageActivityTest.send(openPreview(previewIntent(videoFile(video(10 * 1024 * 1024 + 1)))), "ann@example.com");
		assertEquals("Bigger files", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void wrongPasswordOffersSignUp() throws Exception {
		String email = newAccount("wrong");
		OnboardingActivity a = start();
		click(a, R.id.onboarding_button_login);
		field(a, R.id.login_email, email);
		field(a, R.id.login_password, "not" + PASSWORD);
		click(a, R.id.login_button);
		AlertDialog failed = dialog("Error logging in");
		assertEquals("", AuthHelper.getRavidToken());
		// A failed login turns the positive button into a sign-up offer that opens the sign-up
		// screen.
		assertEquals("Sign Up", String.valueOf(failed.getButton(DialogInterface.BUTTON_POSITIVE).getText()));
		failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(screen(a) instanceof OnboardingEmailSignupFragment_);
	}

	@Test
	public void forgotPasswordShowsTheServersMessage() throws Exception {
		String email = newAccount("forgot");
		OnboardingActivity a = start();
		click(a, R.id.onboarding_button_login);
		click(a, R.id.forgot_password_button);
		field(a, R.id.forgotPasswordEmail, email);
		click(a, R.id.resetPasswordButton);
		assertEquals("Instructions to reset your password have been sent to " + email + ".",
				message(dialog("Please check your Email!")));
		// The server records one reset request for the account.
		assertEquals(1, server().account(email).passwordResets.size());

		field(a, R.id.forgotPasswordEmail, "nobody@example.com");
		click(a, R.id.resetPasswordButton);
		// An unknown email gets the server's own message under the error title.
		assertEquals("No account uses the email nobody@example.com", message(dialog("Error - Please try again")));
	}

	@Test
	public void forgotPasswordWithAnEmptyFieldAlerts() {
		OnboardingActivity a = start();
		click(a, R.id.onboarding_button_login);
		click(a, R.id.forgot_password_button);
		click(a, R.id.resetPasswordButton);
		// An empty field is rejected before any request, with the missing-fields title and the
		// reset-specific message.
		AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.required_fields_missing), String.valueOf(shadowOf(alert).getTitle()));
		assertEquals(a.getString(R.string.password_reset_missing_email), message(alert));
	}

	/** Opens the phone screen from the chooser, enters the number, picks Verizon and confirms. */
	static void confirmPhone(OnboardingActivity a, String number) throws InterruptedException {
		click(a, R.id.onboarding_button_phone);
		field(a, R.id.onboarding_phone_number_edittext, number);
		ShadowLooper.idleMainLooper();
		((Spinner) a.findViewById(R.id.onboarding_phone_carrier_spinner))
				.setSelection(CarrierHelper.possiblePhoneCarriersUS.indexOf(CarrierHelper.VERIZON_US));
		click(a, R.id.onboarding_phone_ok_button);
		AlertDialog confirm = dialog("Confirm your phone info");
		// The confirm dialog's custom view starts with the chosen carrier's line.
		assertTrue(String.valueOf(((TextView) shadowOf(confirm).getView()).getText()).startsWith("Carrier: Verizon\n"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void newPhoneSignsUpWithTheGatewayEmailAndHashedDeviceId() throws Exception {
		phone("us", DEVICE_ID);
		OnboardingActivity a = start();
		String number = newNumber();
		// The number is entered with dashes as 3-3-4 digits, e.g. 5551234567 as 555-123-4567.
		confirmPhone(a, number.substring(0, 3) + "-" + number.substring(3, 6) + "-" + number.substring(6));
		AlertDialog done = dialog("Almost done!");
		// The account email is the bare ten digits followed by the carrier's gateway suffix.
		String email = number + CarrierHelper.GATEWAY_VERIZON_US;
		StandInServer.Account account = server().account(email);
		// The server stores the hashed device id as the identity for that email.
		assertEquals(SystemHelper.getDeviceIdHashed(), account.identities.get(email));
		assertEquals(account.token, AuthHelper.getRavidToken());
		assertEquals(email, AuthHelper.getUserEmail());
		awaitS3AndStartupInfo(account);
		okOpensInbox(a, done, account);
	}

	@Test
	public void knownPhoneLogsIn() throws Exception {
		phone("us", DEVICE_ID);
		String number = newNumber();
		String email = number + CarrierHelper.GATEWAY_VERIZON_US;
		// The account exists beforehand with this device's hashed id, so confirming the phone logs
		// in instead of signing up.
		server().addAccount(email, SystemHelper.getDeviceIdHashed());
		OnboardingActivity a = start();
		// Here the digits are entered without dashes, and the same account is still found.
		confirmPhone(a, number);
		AlertDialog found = dialog("Previous Account Found");
		StandInServer.Account account = server().account(email);
		assertEquals(account.token, AuthHelper.getRavidToken());
		awaitS3AndStartupInfo(account);
		okOpensInbox(a, found, account);
	}

	@Test
	public void shortPhoneNumberShowsTheFieldError() {
		phone("us", DEVICE_ID);
		OnboardingActivity a = start();
		click(a, R.id.onboarding_button_phone);
		// Nine digits are rejected with a field error, and no dialog opens.
		TextView number = field(a, R.id.onboarding_phone_number_edittext, "555123456");
		click(a, R.id.onboarding_phone_ok_button);
		assertEquals("Please enter a valid 10 digit phone number", String.valueOf(number.getError()));
		ShadowLooper.idleMainLooper();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
