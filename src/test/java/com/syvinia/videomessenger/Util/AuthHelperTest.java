/*
 * Checks the static rules behind sign-up and log-in under Robolectric, so Android classes and the
 * shadowed AccountManager work. CarrierHelper builds an SMS gateway address from a number and a
 * carrier, and AuthHelper recognises such an address and reads the carrier and a dashed phone
 * number back from it. StringUtil's field checks are tested on their own. possibleAccountEmails
 * filters the device's accounts, which are read through the application context.
 */
package com.syvinia.videomessenger.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.syvinia.videomessenger.RavidApplication;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under sign-up and log-in: gateway emails, field checks and the account suggestions. */
@RunWith(RobolectricTestRunner.class)
public class AuthHelperTest {

	@Test
	public void gatewayEmailIsBuiltFromNumberAndCarrierAndReadBack() {
		String verizon = CarrierHelper.getSmsBasedEmail("5551234567", CarrierHelper.VERIZON_US);
		assertEquals("5551234567@vtext.com", verizon);
		assertEquals("5551234567@txt.bellmobility.ca", CarrierHelper.getSmsBasedEmail("5551234567", CarrierHelper.BELL_MOBILITY_CA));
		// An unknown carrier, or the literal text "null" as the number, gives an empty address
		// rather than a malformed one.
		assertEquals("", CarrierHelper.getSmsBasedEmail("5551234567", "Unknown Carrier"));
		assertEquals("", CarrierHelper.getSmsBasedEmail("null", CarrierHelper.VERIZON_US));

		assertTrue(AuthHelper.looksLikeSMSGatewayEmail(verizon));
		// Recognition is case-sensitive, so the same Verizon gateway written in capitals is not
		// taken for one.
		assertFalse(AuthHelper.looksLikeSMSGatewayEmail("5551234567@VTEXT.COM"));
		assertFalse(AuthHelper.looksLikeSMSGatewayEmail("ann@example.com"));
		assertEquals(CarrierHelper.VERIZON_US, AuthHelper.getCarrierFromSMSGatewayEmail(verizon));
		// The ten digits come back grouped 3-3-4 with dashes, not as they appear in the address.
		assertEquals("555-123-4567", AuthHelper.getPhoneFromSMSGatewayEmail(verizon));
		// Boost and the Canadian gateways are recognised but name no carrier.
		assertEquals("", AuthHelper.getCarrierFromSMSGatewayEmail("5551234567" + CarrierHelper.GATEWAY_BOOST_US));
		assertEquals("", AuthHelper.getPhoneFromSMSGatewayEmail("ann@example.com"));
	}

	@Test
	public void fieldChecks() {
		assertTrue(StringUtil.IsNullOrEmpty(null));
		assertFalse(StringUtil.IsNullOrEmpty(" "));
		assertTrue(StringUtil.isNullOrEmptyOrParsedToNull(" "));
		assertTrue(StringUtil.isNullOrEmptyOrParsedToNull(" NULL "));
		assertFalse(StringUtil.isNullOrEmptyOrParsedToNull("nullable"));
		assertTrue(StringUtil.emailValid(" ann@example.com "));
		assertFalse(StringUtil.emailValid("ann@"));
		assertFalse(StringUtil.emailValid(null));
	}

	@Test
	public void accountSuggestionsAreTheDistinctEmailAccounts() {
		AccountManager am = AccountManager.get(RavidApplication.getContext());
		shadowOf(am).addAccount(new Account("ann@example.com", "com.google"));
		shadowOf(am).addAccount(new Account("Ann Smith", "com.whatsapp"));
		shadowOf(am).addAccount(new Account("ann@example.com", "com.exchange"));
		// Only account names that are valid emails count, and one address held under two account
		// types appears once; the display name "Ann Smith" is dropped.
		assertEquals(Arrays.asList("ann@example.com"), AuthHelper.possibleAccountEmails(RavidApplication.getContext()));
	}
}
