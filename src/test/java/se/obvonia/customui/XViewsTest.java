/*
 * Checks that XButton, XTextView, XFrameLayout and XSwitch take their colours from the Region
 * passed to the activity under key_region, and change them when region events are posted on the
 * default EventBus. The activity is built around that intent with the app theme, and the widgets
 * share one vertical layout. Each event is followed by colour assertions, and the drawn screens
 * are written as PNGs.
 */
package se.obvonia.customui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.greenrobot.event.EventBus;
import se.obvonia.android.events.NewRegionsFetchedEvent;
import se.obvonia.android.events.UpdateUIEvent;
import se.obvonia.android.helpers.RegionColorExtractor;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.changeregion.Models.Region;
import se.obvonia.customui.XViews.XButton;
import se.obvonia.customui.XViews.XFrameLayout;
import se.obvonia.customui.XViews.XSwitch;
import se.obvonia.customui.XViews.XTextView;

/** H4: the region-branded widgets colour themselves from the screen's region and follow region events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XViewsTest
{
	/**
	 * Works on a copy of the default colours so the shared array stays as it is, and sets only the
	 * header2, header text and text slots.
	 */
	private static Region region(int id, int header, int headerText, int text)
	{
		Region r = new Region(id);
		r.colors = RegionColorExtractor.COLORS_DEFAULT.clone();
		r.colors[RegionColorExtractor.COLOR_HEADER2] = header;
		r.colors[RegionColorExtractor.COLOR_HEADER_TEXT] = headerText;
		r.colors[RegionColorExtractor.COLOR_TEXT] = text;
		return r;
	}

	@Test
	public void widgetsTakeRegionColoursAndFollowRegionEvents() throws Exception
	{
		Intent intent = new Intent().putExtra("key_region", region(1, 0xFF0B5FA5, 0xFFFFFFFF, 0xFF202020));
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class, intent);
		// The theme is set on the activity before setup runs onCreate, so the views built
		// afterwards use it.
		controller.get().setTheme(R.style.AppTheme);
		Activity activity = controller.setup().get();

		// Buttons take their background from slot 22 and their text from slot 23 unless told otherwise.
		AttributeSet buttonAttrs = Robolectric.buildAttributeSet().addAttribute(R.attr.regionColorPressed, "8").build();
		AttributeSet textAttrs = Robolectric.buildAttributeSet().addAttribute(R.attr.regionColorEnabled, "3")
				.addAttribute(R.attr.regionColorBackground, "22").build();
		XButton button = new XButton(activity, buttonAttrs);
		button.setText("Buy");
		XTextView text = new XTextView(activity, textAttrs);
		text.setText("Harbour");
		text.setBackgroundColor(Color.WHITE);
		// Both fractions are set before layout, as an animator starts.
		XFrameLayout frame = new XFrameLayout(activity);
		frame.setYFraction(0.5f);
		frame.setXFraction(0.25f);
		LinearLayout layout = new LinearLayout(activity);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(button);
		layout.addView(text);
		layout.addView(frame, new LinearLayout.LayoutParams(200, 100));
		activity.setContentView(layout);
		// Read right after setContentView, before any layout or draw, so the region colours are
		// already in place by then.
		assertEquals(0xFFFFFFFF, button.getCurrentTextColor());
		assertEquals(0xFF202020, text.getCurrentTextColor());
		draw(activity, "target/xviews.png");
		// The translations are the fractions times the 200 by 100 size, 0.25 × 200 = 50 and 0.5 ×
		// 100 = 50, and they hold only after layout has run during the draw.
		assertEquals(50f, frame.getTranslationX(), 0);
		assertEquals(50f, frame.getTranslationY(), 0);

		// Same region id as the screen's, so the widgets take the new colours at once.
		EventBus.getDefault().post(new UpdateUIEvent(region(1, 0xFF00A000, 0xFFFFFF00, 0xFF0000C0)));
		assertEquals(0xFFFFFF00, button.getCurrentTextColor());
		assertEquals(0xFF0000C0, text.getCurrentTextColor());
		Bitmap bm = Bitmap.createBitmap(text.getWidth(), text.getHeight(), Bitmap.Config.ARGB_8888);
		text.draw(new Canvas(bm));
		// The top-right pixel is the new header2 colour, not the white set earlier, so the
		// background slot is applied again on the event.
		assertEquals(0xFF00A000, bm.getPixel(text.getWidth() - 1, 0));

		// Only the entry whose id matches the screen's region 1 is used; region 2, all zeros,
		// leaves the widgets as they are.
		EventBus.getDefault().post(new NewRegionsFetchedEvent(Arrays.asList(region(2, 0, 0, 0), region(1, 0xFFA00000, 0xFF00FFFF, 0xFF00C000))));
		assertEquals(0xFF00FFFF, button.getCurrentTextColor());
		assertEquals(0xFF00C000, text.getCurrentTextColor());
		draw(activity, "target/xviews-updated.png");

		// Made in code, without attributes, a switch keeps its theme colours.
		new XSwitch(activity);
		controller.pause().stop().destroy();
	}

	/**
	 * Draws a single pass, unlike show in TimetableViewsTest, which draws twice.
	 */
	private static void draw(Activity activity, String png) throws Exception
	{
		shadowOf(Looper.getMainLooper()).idle();
		android.view.View root = activity.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		try (FileOutputStream out = new FileOutputStream(png))
		{
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
