package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.PASSWORD;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.newEmail;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.RavidApplication;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.CarrierHelper;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.AuthResponse;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** J16: attaching an alternate email or phone from the sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class AttachTest {

	private static final AtomicInteger phones = new AtomicInteger();

	private static String newPhone() {
		return String.format("555020%04d", phones.incrementAndGet());
	}

	/** Opens the inbox and taps the sliding menu's alternate-contact row. */
	private static InboxActivity_ openAttachRow() {
		InboxActivity_ inbox = Robolectric.buildActivity(InboxActivity_.class).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("none - attach one now?", text(inbox, R.id.sliding_menu_attached_email_alt_value));
		inbox.findViewById(R.id.sliding_menu_attached_email_alt_selection).performClick();
		ShadowLooper.idleMainLooper();
		return inbox;
	}

	private static String text(InboxActivity_ inbox, int id) {
		return ((TextView) inbox.findViewById(id)).getText().toString();
	}

	private static String latestDialogTitle() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Signs in to a phone account (its carrier's gateway address), as the phone onboarding does. */
	private static String signInPhone() throws Exception {
		String gateway = newPhone() + CarrierHelper.GATEWAY_VERIZON_US;
		server().addAccount(gateway, PASSWORD);
		AuthResponse auth = new ApiClient().loginEmail(gateway, PASSWORD);
		AuthHelper.setRavidToken(auth.ravid_token);
		AuthHelper.setRavidTokenExpiresAt(auth.expires_at);
		AuthHelper.setUserEmail(gateway);
		return gateway;
	}

	private static void attachEmail(InboxActivity_ inbox, String email, String password) {
		((EditText) inbox.findViewById(R.id.attach_email_altemail_textview)).setText(email);
		((EditText) inbox.findViewById(R.id.attach_email_password_textview)).setText(password);
		inbox.findViewById(R.id.attach_email_button).performClick();
	}

	@Test
	public void phoneAccountAttachesAnEmail() throws Exception {
		String phone = signInPhone();
		InboxActivity_ inbox = openAttachRow();
		assertTrue(inbox.getSupportFragmentManager().findFragmentById(R.id.inbox_content_frame) instanceof AttachEmailFragment_);
		EditText email = (EditText) inbox.findViewById(R.id.attach_email_altemail_textview);
		EditText password = (EditText) inbox.findViewById(R.id.attach_email_password_textview);

		attachEmail(inbox, "not an email", PASSWORD);
		assertEquals(inbox.getString(R.string.email_is_invalid), email.getError().toString());
		String alt = newEmail("alt");
		attachEmail(inbox, alt, "");
		assertEquals(inbox.getString(R.string.password_is_invalid), password.getError().toString());

		attachEmail(inbox, alt, PASSWORD);
		await(() -> "Attached Email!".equals(latestDialogTitle()));
		assertEquals(alt, AuthHelper.getUserAltEmail());
		assertEquals(PASSWORD, server().account(phone).identities.get(alt));
		assertEquals(alt, text(inbox, R.id.sliding_menu_attached_email_alt_value));
	}

	@Test
	public void usPhoneAttachesItsNumberAfterConfirming() throws Exception {
		Context app = RavidApplication.getContext();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimCountryIso("us");
		shadowOf(tm).setDeviceId("356938035643809");
		String email = signIn("attachphone");
		InboxActivity_ inbox = openAttachRow();
		assertTrue(inbox.getSupportFragmentManager().findFragmentById(R.id.inbox_content_frame) instanceof AttachPhoneFragment_);

		EditText number = (EditText) inbox.findViewById(R.id.attach_phone_number_edittext);
		number.setText("555 0199");
		inbox.findViewById(R.id.attach_phone_ok_button).performClick();
		assertEquals("Please enter a valid 10 digit phone number", number.getError().toString());

		String digits = newPhone();
		number.setText("(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6));
		Spinner carriers = (Spinner) inbox.findViewById(R.id.attach_phone_carrier_spinner);
		carriers.setSelection(CarrierHelper.possiblePhoneCarriersUS.indexOf(CarrierHelper.TMOBILE_US));
		inbox.findViewById(R.id.attach_phone_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm your phone info", latestDialogTitle());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String gateway = digits + CarrierHelper.GATEWAY_TMOBILE_US;
		await(() -> "Almost done!".equals(latestDialogTitle()));
		assertEquals(gateway, AuthHelper.getUserAltEmail());
		assertEquals(SystemHelper.getDeviceIdHashed(), server().account(email).identities.get(gateway));
		assertEquals(AuthHelper.getPhoneFromSMSGatewayEmail(gateway) + " (T-Mobile)", text(inbox, R.id.sliding_menu_attached_email_alt_value));
	}

	@Test
	public void serverRefusalIsShown() throws Exception {
		signInPhone();
		String taken = newEmail("taken");
		server().addAccount(taken, PASSWORD);
		InboxActivity_ inbox = openAttachRow();
		attachEmail(inbox, taken, PASSWORD);
		await(() -> "Error during attach".equals(latestDialogTitle()));
		assertEquals("That email is already taken", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(StringUtil.IsNullOrEmpty(AuthHelper.getUserAltEmail()));
	}
}
