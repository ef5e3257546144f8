/*
 * Drives the app from screen to screen under Robolectric for the tests. start parcels an intent,
 * builds and sets up its activity, and records the controller in the static running list. Before
 * each start, endFinished tears down the screens that have finished; leaveApp tears down all of
 * them and then waits on AppProperties' lock. nextStartedActivity and the row helpers poll through
 * idleUntil, which runs the main looper between checks so that results posted by background work
 * can land. regions and chooseRegion chain menuRow, start and nextStartedActivity into the
 * region-change path, and screenshot draws a window to a PNG file.
 */
package se.obvonia.android.mobitime;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Drives the app under Robolectric as a user's device would: starts activities from the intents
 * the app sends (sent through a Parcel, as between processes), lets the main looper and the app's
 * background work run, and takes screenshots.
 */
public class AppDriver
{
	/** Runs the main looper until done holds, or fails after the timeout. */
	public static void idleUntil(BooleanSupplier done, long timeoutMs)
	{
		// The deadline is checked only after one idle and one check, so a timeout of 0 still
		// drains the looper once; StartApp calls idleUntil(() -> true, 0) for exactly that.
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			// Idling runs everything already posted to the main looper, including results that
			// background threads posted since the last pass.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("Timed out");
			try
			{
				// The pause gives background threads time to post their work before the next idle;
				// a 10000 ms timeout allows roughly 500 rounds.
				Thread.sleep(20);
			}
			catch (InterruptedException e)
			{
				// An interrupt fails the test instead of ending the wait with done still false.
				throw new AssertionError(e);
			}
		}
	}

	/**
	 * Returns the next of the app's own activities that the app starts, waiting for it. Robolectric
	 * hands out the newest start first; of screens started together as a stack, the top one is
	 * returned and those under it are dropped, so that they are not taken for later starts.
	 */
	public static Intent nextStartedActivity(long timeoutMs)
	{
		// A one-element array lets the lambda hand the intent out, since a lambda can only read
		// effectively final locals.
		Intent[] next = new Intent[1];
		idleUntil(() -> {
			Intent intent;
			// Each poll drains the queue newest first and skips intents with no component, such as
			// implicit ones; the first explicit intent wins.
			while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
			{
				if (intent.getComponent() != null)
				{
					next[0] = intent;
					// Clearing drops the older starts still queued: for a stack of A then B, B is
					// returned and A is discarded, so the next call does not return it.
					shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
					return true;
				}
			}
			return false;
		}, timeoutMs);
		// This is non-null, because idleUntil returns only once an intent has been stored and
		// throws otherwise.
		return next[0];
	}

	/**
	 * Holds the controllers of the activities started through start, in start order; the list is
	 * static, so endFinished resets it when the Application changes.
	 */
	private static final List<ActivityController<?>> running = new ArrayList<>();
	private static Application application;

	/** Stops and destroys the started activities that have finished, as the system does. */
	private static void endFinished(boolean all)
	{
		// A different Application means a new test environment: the old controllers are forgotten
		// rather than destroyed.
		if (application != RuntimeEnvironment.getApplication())
		{
			running.clear();
			application = RuntimeEnvironment.getApplication();
		}
		// The loop iterates a copy because entries are removed inside it; removing from running
		// directly would throw ConcurrentModificationException.
		for (ActivityController<?> controller : new ArrayList<>(running))
		{
			if (all || controller.get().isFinishing())
			{
				// The lifecycle is walked in the system's order, so each activity's pause, stop
				// and destroy callbacks all run.
				controller.pause().stop().destroy();
				running.remove(controller);
			}
		}
	}

	/** Leaves the app: every started activity is stopped. */
	public static void leaveApp()
	{
		// Every started screen is paused, stopped and destroyed, finished or not.
		endFinished(true);
		// A program-info load that the screens started in the background holds AppProperties' lock:
		// it ends here, not after the next test has invalidated program info for its own start.
		synchronized (AppProperties.instance())
		{
		}
	}

	/** Starts the activity an intent names, as the system would, and shows it. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T start(Intent intent) throws Exception
	{
		// Screens that called finish since the last start are torn down first, as the system does
		// once the next screen shows.
		endFinished(false);
		// Writing the intent to a Parcel and reading it back delivers a new Intent object, as
		// between processes; extras that cannot be parcelled fail here.
		Parcel parcel = Parcel.obtain();
		intent.writeToParcel(parcel, 0);
		// Reading must start at offset 0, where the write began.
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// A new task that clears the old one: the system closes every screen of the old task.
		if ((delivered.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0)
			endFinished(true);
		// The component names the class to build, so start takes only intents that carry one, such
		// as those nextStartedActivity returns.
		Class<T> screen = (Class<T>) Class.forName(delivered.getComponent().getClassName());
		ActivityController<T> controller = Robolectric.buildActivity(screen, delivered);
		// A link sent to the app while its screens run opens on top of them, in their task.
		if (Intent.ACTION_VIEW.equals(delivered.getAction()))
			shadowOf(controller.get()).setIsTaskRoot(running.isEmpty());
		// setup runs create, start, postCreate, resume and visible, so the screen is shown before
		// it is returned.
		controller.setup();
		// The controller is recorded so that later calls can pause, stop and destroy the screen.
		running.add(controller);
		return controller.get();
	}

	/**
	 * Starts the app from the launcher as a user does, declines the overlay prompt if it is asked,
	 * and returns the first screen Splash opens (the start screen, or the agreement screen).
	 */
	public static <T extends Activity> T launch() throws Exception
	{
		// The launcher intent starts the splash screen; that activity is not returned, only the
		// screen it opens next.
		Application app = RuntimeEnvironment.getApplication();
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		// A dialog is declined only while it is showing; when the prompt is not due, either no
		// dialog is found or the one found is already closed.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		if (prompt != null && prompt.isShowing())
			prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Waits up to 10000 ms for the splash screen to start its next screen, then starts that
		// screen and returns it.
		return start(nextStartedActivity(10000));
	}

	/** Returns a row of a list the way a user reaches it: scrolled into view. */
	public static View row(androidx.recyclerview.widget.RecyclerView list, int position)
	{
		// scrollToPosition only requests the scroll; the row's view holder is bound on a later
		// layout pass.
		list.scrollToPosition(position);
		idleUntil(() -> {
			// No frames are drawn under Robolectric, so each poll measures and lays out the list
			// at its current size; without this the row would never get a holder.
			list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
			list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
			return list.findViewHolderForAdapterPosition(position) != null;
		}, 5000);
		// The holder is looked up again here because the one found inside the lambda cannot leave
		// it.
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Returns the main-menu row whose title reads the text, scrolled into view. */
	public static View menuRow(androidx.recyclerview.widget.RecyclerView menu, String title)
	{
		// Each row is scrolled to in turn, because only rows in view have holders; a menu of n
		// rows can cost up to n layouts before a match.
		for (int i = 0; i < menu.getAdapter().getItemCount(); i++)
		{
			android.widget.TextView text = row(menu, i).findViewById(R.id.title);
			if (text != null && title.contentEquals(text.getText()))
				return row(menu, i);
		}
		// Fails the test when no row's title equals the text exactly; rows with no title view are
		// passed over.
		throw new AssertionError("No menu row " + title);
	}

	/** Opens the start screen's Change region row and returns the list of regions, once it shows. */
	public static ListView regions(Activity start) throws Exception
	{
		// The click only queues the region screen's intent; starting it through start makes it
		// tracked like the others.
		menuRow(start.findViewById(R.id.list), "Change region").performClick();
		Activity switchRegion = start(nextStartedActivity(10000));
		// The list is taken as the first child of the content frame, that is, the screen's whole
		// content.
		ListView regions = (ListView) ((ViewGroup) switchRegion.findViewById(android.R.id.content)).getChildAt(0);
		// Waits for more than one laid-out row, so a list with a single row would time out after
		// 10 s.
		idleUntil(() -> regions.getChildCount() > 1, 10000);
		return regions;
	}

	/** Chooses the region of the name on the start screen's Change region row and returns the screen it opens. */
	public static <T extends Activity> T chooseRegion(Activity start, String name) throws Exception
	{
		ListView regions = regions(start);
		// Every item whose toString equals the name is clicked; with no match nothing is clicked
		// and the wait below times out.
		for (int i = 0; i < regions.getAdapter().getCount(); i++)
			if (name.equals(regions.getAdapter().getItem(i).toString()))
				regions.performItemClick(regions.getChildAt(i), i, i);
		// Returns the screen that the click started, cast to the caller's type.
		return start(nextStartedActivity(10000));
	}

	/** Draws the activity's window into target/screens/name.png. */
	public static File screenshot(Activity activity, String name) throws Exception
	{
		View root = activity.getWindow().getDecorView();
		// A window that has not been laid out has width or height 0, which createBitmap rejects,
		// so each side is at least 1 px.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and any missing parent folders are
		// created first.
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality of 100 does not change the image.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
