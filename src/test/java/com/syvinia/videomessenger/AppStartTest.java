/*
 * Builds the inbox with no one signed in and checks that it hands off to onboarding, then builds
 * onboarding from the intent the inbox started. collectText walks onboarding's view tree and
 * gathers its visible text, which is printed and must not be empty. save lays out the same view at
 * a fixed size and writes it as a PNG.
 */
package com.syvinia.videomessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syvinia.videomessenger.DB.MessageDatabaseManager;
import com.syvinia.videomessenger.UI.OnboardingActivity_;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command: the launcher starts signed out and lands in onboarding.
 * Prints what the screen shows and saves its picture as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

	@Test
	public void launcherSignedOutLandsInOnboarding() throws Exception {
		// The application must already have set up the message database before any screen is
		// built.
		assertNotNull(MessageDatabaseManager.getInstance());
		// inbox() builds and resumes the inbox. The next activity in its shadow's started queue
		// must be onboarding.
		Intent next = shadowOf(AppTestSupport.inbox()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(OnboardingActivity_.class.getName(), next.getComponent().getClassName());

		// Building from the started intent gives onboarding the extras the inbox passed. Idling
		// the looper lets posted work finish before the text is read.
		Activity onboarding = Robolectric.buildActivity(OnboardingActivity_.class, next).setup().get();
		ShadowLooper.idleMainLooper();
		View screen = onboarding.getWindow().getDecorView();
		StringBuilder shown = new StringBuilder();
		collectText(screen, shown);
		System.out.println("Screen " + onboarding.getClass().getSimpleName() + " shows:\n" + shown);
		assertTrue(shown.length() > 0);
		save(screen, new File("target/screen.png"));
	}

	/**
	 * Depth-first walk that stops at any view that is not VISIBLE, so text under an INVISIBLE or
	 * GONE parent is left out. Each non-empty TextView adds one indented line.
	 */
	private static void collectText(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectText(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	private static void save(View view, File file) throws Exception {
		// Measuring and laying out at exactly 480×800 gives the view the same bounds as the bitmap
		// it draws into, whatever size the window had.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		// The quality argument is ignored for lossless PNG. The target directory must already
		// exist, or opening the stream fails.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
