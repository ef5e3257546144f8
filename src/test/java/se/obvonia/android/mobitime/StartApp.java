/*
 * Follows the app's own start from the launcher and writes a numbered screenshot of each screen.
 * Each round starts the current intent through AppDriver, lets the main looper and background work
 * run, draws the window, declines any dialog that is showing, and waits up to 10 s for the next
 * screen the app starts. The loop ends when no further start comes.
 */
package se.obvonia.android.mobitime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.StubServer;

/**
 * The app's start, as a user starts it from the launcher: under Robolectric, with the stub server
 * running. It follows the screens the app opens, printing each and writing a screenshot of each to
 * target/screens/. A dialog that asks the user something is declined, as a user who only wants to
 * get on would. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Test
	public void start() throws Exception
	{
		StubServer.start();
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		for (int screen = 1; intent != null; screen++)
		{
			Activity activity = AppDriver.start(intent);
			// Names sort in visiting order, because the screen number is zero-padded to two
			// digits: the first screen gets a name such as 01-SplashActivity.
			String name = String.format("%02d-%s", screen, activity.getClass().getSimpleName());
			// Idling before and after a 500 ms sleep lets background loads post their results and
			// the main looper apply them before the screenshot.
			AppDriver.idleUntil(() -> true, 0);
			Thread.sleep(500);
			AppDriver.idleUntil(() -> true, 0);
			System.out.println("Screen " + name + " -> " + AppDriver.screenshot(activity, name));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null && dialog.isShowing())
			{
				System.out.println("  dialog: " + org.robolectric.Shadows.shadowOf(dialog).getMessage() + " (declined)");
				dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			}
			try
			{
				intent = AppDriver.nextStartedActivity(10000);
			}
			catch (AssertionError timeout)
			{
				// A timeout means the app started nothing more, so the loop ends instead of
				// failing the run.
				intent = null;
			}
		}
	}
}
