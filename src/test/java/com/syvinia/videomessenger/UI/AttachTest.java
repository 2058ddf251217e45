/*
 * Tests the alternate-contact row in the inbox's sliding menu. An account signed in by phone
 * number gets the attach-email form, and an email account on a US phone gets the attach-phone
 * form. Each test checks the form's own validation first, then waits for the dialog shown after
 * the server answers. It then compares the locally stored alternate email, the server's identity
 * record and the menu row's text. The helpers open the row, read the latest dialog's title and
 * fill and submit the email form.
 */
package com.syvinia.videomessenger.UI;

import static com.syvinia.videomessenger.AppTestSupport.DEVICE_ID;
import static com.syvinia.videomessenger.AppTestSupport.PASSWORD;
import static com.syvinia.videomessenger.AppTestSupport.await;
import static com.syvinia.videomessenger.AppTestSupport.inbox;
import static com.syvinia.videomessenger.AppTestSupport.newAccount;
import static com.syvinia.videomessenger.AppTestSupport.newEmail;
import static com.syvinia.videomessenger.AppTestSupport.newNumber;
import static com.syvinia.videomessenger.AppTestSupport.phone;
import static com.syvinia.videomessenger.AppTestSupport.server;
import static com.syvinia.videomessenger.AppTestSupport.signIn;
import static com.syvinia.videomessenger.AppTestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

import com.syvinia.videomessenger.R;
import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.CarrierHelper;
import com.syvinia.videomessenger.Util.StringUtil;
import com.syvinia.videomessenger.Util.SystemHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Attaching an alternate email or phone from the sliding menu. */
@RunWith(RobolectricTestRunner.class)
public class AttachTest {

	/** Opens the inbox and taps the sliding menu's alternate-contact row. */
	private static InboxActivity_ openAttachRow() {
		// Every test starts with no alternate contact attached.
		InboxActivity_ inbox = inbox();
		assertEquals("none - attach one now?", text(inbox, R.id.sliding_menu_attached_email_alt_value));
		inbox.findViewById(R.id.sliding_menu_attached_email_alt_selection).performClick();
		// Runs the fragment change that the click queued.
		ShadowLooper.idleMainLooper();
		return inbox;
	}

	private static String latestDialogTitle() {
		// String.valueOf turns a missing title into "null", so the waits below simply keep
		// polling.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	private static void attachEmail(InboxActivity_ inbox, String email, String password) {
		((EditText) inbox.findViewById(R.id.attach_email_altemail_textview)).setText(email);
		((EditText) inbox.findViewById(R.id.attach_email_password_textview)).setText(password);
		inbox.findViewById(R.id.attach_email_button).performClick();
	}

	@Test
	public void phoneAccountAttachesAnEmail() throws Exception {
		// Signing in with a number and a gateway makes a phone account, which is offered the email
		// form.
		String phone = signIn(newNumber(), CarrierHelper.GATEWAY_VERIZON_US);
		InboxActivity_ inbox = openAttachRow();
		assertTrue(inbox.getSupportFragmentManager().findFragmentById(R.id.inbox_content_frame) instanceof AttachEmailFragment_);
		EditText email = (EditText) inbox.findViewById(R.id.attach_email_altemail_textview);
		EditText password = (EditText) inbox.findViewById(R.id.attach_email_password_textview);

		attachEmail(inbox, "not an email", PASSWORD);
		assertEquals(inbox.getString(R.string.email_is_invalid), email.getError().toString());
		String alt = newEmail("alt");
		// An empty password is refused before any server call.
		attachEmail(inbox, alt, "");
		assertEquals(inbox.getString(R.string.password_is_invalid), password.getError().toString());

		attachEmail(inbox, alt, PASSWORD);
		await(() -> "Attached Email!".equals(latestDialogTitle()));
		assertEquals(alt, AuthHelper.getUserAltEmail());
		// The server keeps the given password under the new identity.
		assertEquals(PASSWORD, server().account(phone).identities.get(alt));
		assertEquals(alt, text(inbox, R.id.sliding_menu_attached_email_alt_value));
	}

	@Test
	public void usPhoneAttachesItsNumberAfterConfirming() throws Exception {
		// Set before sign-in, so the attach row offers the phone form.
		phone("us", DEVICE_ID);
		String email = signIn("attachphone");
		InboxActivity_ inbox = openAttachRow();
		assertTrue(inbox.getSupportFragmentManager().findFragmentById(R.id.inbox_content_frame) instanceof AttachPhoneFragment_);

		EditText number = (EditText) inbox.findViewById(R.id.attach_phone_number_edittext);
		number.setText("555 0199");
		inbox.findViewById(R.id.attach_phone_ok_button).performClick();
		// Seven digits are refused, because the form wants ten.
		assertEquals("Please enter a valid 10 digit phone number", number.getError().toString());

		String digits = newNumber();
		// Entered in "(ddd) ddd-dddd" form, so the formatting has to be stripped to reach ten
		// digits.
		number.setText("(" + digits.substring(0, 3) + ") " + digits.substring(3, 6) + "-" + digits.substring(6));
		Spinner carriers = (Spinner) inbox.findViewById(R.id.attach_phone_carrier_spinner);
		// The spinner position is T-Mobile's index in the US carrier list.
		carriers.setSelection(CarrierHelper.possiblePhoneCarriersUS.indexOf(CarrierHelper.TMOBILE_US));
		inbox.findViewById(R.id.attach_phone_ok_button).performClick();
		ShadowLooper.idleMainLooper();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Confirm your phone info", latestDialogTitle());
		// Only confirming the dialog sends the attach request.
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The attached identity is the ten digits followed by the carrier's gateway suffix.
		String gateway = digits + CarrierHelper.GATEWAY_TMOBILE_US;
		await(() -> "Almost done!".equals(latestDialogTitle()));
		assertEquals(gateway, AuthHelper.getUserAltEmail());
		// For a phone, the server stores the hashed device id as the credential.
		assertEquals(SystemHelper.getDeviceIdHashed(), server().account(email).identities.get(gateway));
		// The menu shows the number taken back out of the gateway address, followed by the carrier
		// name.
		assertEquals(AuthHelper.getPhoneFromSMSGatewayEmail(gateway) + " (T-Mobile)", text(inbox, R.id.sliding_menu_attached_email_alt_value));
	}

	@Test
	public void serverRefusalIsShown() throws Exception {
		signIn(newNumber(), CarrierHelper.GATEWAY_VERIZON_US);
		// An email already registered, which the server refuses to attach.
		String taken = newAccount("taken");
		InboxActivity_ inbox = openAttachRow();
		attachEmail(inbox, taken, PASSWORD);
		await(() -> "Error during attach".equals(latestDialogTitle()));
		assertEquals("That email is already taken", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Nothing is stored locally after a refusal.
		assertTrue(StringUtil.IsNullOrEmpty(AuthHelper.getUserAltEmail()));
	}
}
