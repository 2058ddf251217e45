package com.syvinia.videomessenger;

import com.syvinia.videomessenger.Util.AuthHelper;
import com.syvinia.videomessenger.Util.S3InfoHelper;
import com.syvinia.videomessenger.WebServices.ApiClient;
import com.syvinia.videomessenger.WebServices.AuthResponse;
import com.syvinia.videomessenger.WebServices.S3Info;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

import stubs.server.StandInServer;

/** Shared steps of the job tests: a signed-in account on the server stand-in, and waiting. */
public final class AppTestSupport {

	public static final String PASSWORD = "secret";
	private static final AtomicInteger accounts = new AtomicInteger();

	private AppTestSupport() {
	}

	public static StandInServer server() {
		return TestRavidApplication.server;
	}

	/** A new email address, unique in this run. */
	public static String newEmail(String name) {
		return name + accounts.incrementAndGet() + "@example.com";
	}

	/** Makes an account on the server and signs the app in to it as the email log-in does. */
	public static String signIn(String name) throws Exception {
		String email = newEmail(name);
		server().addAccount(email, PASSWORD);
		ApiClient apiClient = new ApiClient();
		AuthResponse auth = apiClient.loginEmail(email, PASSWORD);
		AuthHelper.setRavidToken(auth.ravid_token);
		AuthHelper.setRavidTokenExpiresAt(auth.expires_at);
		AuthHelper.setUserEmail(email);
		S3Info s3Info = apiClient.getS3Info();
		S3InfoHelper.setAccessKey(s3Info.access_key);
		S3InfoHelper.setSecretKey(s3Info.secret_key);
		S3InfoHelper.setBucketName(s3Info.bucket_name);
		return email;
	}

	/** Runs the main looper and lets background work go on until the condition holds (10 s at most). */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			Thread.sleep(20);
		}
	}
}
