/*
 * Application subclass that sets up process-wide state when the app starts. It stores itself in a
 * static field and fetches a push token when none is saved. It loads key/value settings from a raw
 * resource into a preference store and derives the language, UUID and server hosts from them. It
 * then hashes the device's Android ID and starts loading resource identifiers. The language
 * helpers keep the resources locale, the connector's "lang" parameter and a saved preference in
 * step, and the foreground and background hooks start and stop the auto checker and show or hide
 * the ticket service overlay.
 */
package se.obvonia.android.mobitime.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import androidx.multidex.MultiDex;

import com.evernote.android.state.StateSaver;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Locale;

import se.obvonia.android.SoftCrash;
import se.obvonia.android.helpers.ApplicationLifecycleHandler;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.AppProperties;
import se.obvonia.android.mobitime.PopupLinkMessage;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.patternticket.TicketBlobbService.TicketBlobbServiceHelper;
import se.obvonia.android.mobitime.tasks.FetchResourceIdentifiersTask;
import se.obvonia.android.mobitime.tasks.WriteResourceIdentifiersTask;
import se.obvonia.android.net.XConnector;
import se.obvonia.android.util.ui.DrawUtils;
import se.obvonia.util.OneTimer;
import se.obvonia.util.ProtocolBufferInput;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class MobiTimeApplication extends Application {
	/**
	 * Set at the start of onCreate; the static setLanguage methods dereference it, so they must
	 * not run before onCreate.
	 */
	public static MobiTimeApplication instance;

	public static final int MOBITIME_NOTES = 17;
	public static final int MOBITIME = 16;
	public static final int MOBITIME_TICKET_EVENTS = 18;
	/**
	 * Preference file that holds the key/value pairs read from the raw settings resource in
	 * loadSettings.
	 */
	private static final String PROPS_STORE = "props_store";
	/**
	 * SHA-1 hash of the hex-decoded Android ID, filled in onCreate; it stays null if reading or
	 * decoding the id throws.
	 */
	private byte[] DEVICE_ID;
	private TicketBlobbServiceHelper ticketBlobbServiceHelper;
	public boolean hasShownPopUpLinkForAppInstance;

	public static boolean isActive;

	public TicketBlobbServiceHelper getTicketBlobbServiceHelper() {
		return ticketBlobbServiceHelper;
	}

	public MobiTimeApplication() {
		super();
	}

	public static void addProperty(Context context, String key, String value) {
		ActivityX.saveToPreferences(context, PROPS_STORE, key, value);
	}

	public static String getAppProperty(Context context, String key) {
		return ActivityX.readSharedPrefsString(context, PROPS_STORE, key, null);
	}


	/**
	 * Saves whether on-screen navigation keys take up display space, plus their height, for use by
	 * other code via the shared preferences.
	 */
	public static void initSoftKeysVariables(Context context) {
		boolean softwareKeysPresent;
		int realWidth;
		int realWidthWithSoftKey;
		int realHeight;
		int realHeightWithSoftKey;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			DisplayMetrics someDisplayMetrics;
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display someDisplay = windowManager.getDefaultDisplay();
			someDisplayMetrics = new DisplayMetrics();
			someDisplay.getRealMetrics(someDisplayMetrics);
			realHeight = someDisplayMetrics.heightPixels;
			realWidth = someDisplayMetrics.widthPixels;
			someDisplayMetrics = new DisplayMetrics();
			someDisplay.getMetrics(someDisplayMetrics);
			realHeightWithSoftKey = someDisplayMetrics.heightPixels;
			realWidthWithSoftKey = someDisplayMetrics.widthPixels;
			// Real metrics cover the whole panel and plain metrics exclude system decorations, so
			// the difference is the key bar size; for example, 1920 real minus 1794 usable stores
			// 126.
			int key_soft_key_height = realHeight - realHeightWithSoftKey;

			ActivityX.saveToPrefs("key_software_key_height", key_soft_key_height);
			// A difference in either width or height counts, since the key bar may sit at the side
			// in landscape.
			softwareKeysPresent = (realWidth - realWidthWithSoftKey) > 0 || key_soft_key_height > 0;
		} else {
			boolean hasMenuKey = false;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
			}
			boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
			// On older systems no display difference can be measured, so soft keys are assumed
			// whenever neither a hardware menu key nor a back key exists.
			softwareKeysPresent = !(hasMenuKey || hasBackKey);
		}

		ActivityX.saveToPrefs("key_software_keys", softwareKeysPresent);
	}


	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);

		// Installed here, before onCreate runs, so classes outside the main dex can be loaded
		// during application startup.
		MultiDex.install(base);

		LogUtils.d("MobiTimeApplication", "Attatch");
	}


	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;

		String mTokenFcm = ActivityX.readFromPrefs("key_fcm_token", null);
		// The token is only requested when none is saved; a failed request is dropped without
		// retry until the next launch.
		if (mTokenFcm == null) {

			FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
				if (!task.isSuccessful()) {
					return;
				}
				String token = task.getResult();

				AppProperties.instance().setDeviceTokenTypeFcm(token);

			});
		}

		StateSaver.setEnabledForAllActivitiesAndSupportFragments(this, true);
		LogUtils.print_trace();

		// Add the application's lifecycle handler to the registered callbacks.
		ApplicationLifecycleHandler lifecycleHandler = new ApplicationLifecycleHandler();
		registerActivityLifecycleCallbacks(lifecycleHandler);
		registerComponentCallbacks(lifecycleHandler);


		LogUtils.d("MobiTimeApplication", "Start");
		// Ensures a "tiles" directory exists beside the app's files directory.
		File file = new File(getFilesDir().getParentFile() + File.separator + "tiles");
		if (!file.exists()) {
			file.mkdirs();
		}
		initDebug();

		DrawUtils.initDisplayMetrics();
		initSoftKeysVariables(this);

		OneTimer.reset();
		// Must run before the device id and crash handler steps, because it sets the "uuid" extra
		// parameter that setupCrashHandler reads.
		loadSettings();

		try {
			StringBuilder sb = new StringBuilder();
			String userId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			// Pad to an even length so the id can be hex decoded
			if (userId.length() % 2 != 0) {
				sb.append('0');
			}
			sb.append(userId);
			DEVICE_ID = XUtils.SHA1Encode(StringUtils.hexDecode(sb.toString()));
		} catch (Exception e) {
			e.printStackTrace();
		}

		FetchResourceIdentifiersTask loadResourcesIDsTask = new FetchResourceIdentifiersTask();
		// The serial executor runs tasks one at a time in submission order, so the later write
		// task in saveResourceIDs queues behind this read.
		loadResourcesIDsTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
		PbDB.cleanDB(getApplicationContext());

		SoftCrash.setupCrashHandler(XConnector.getExtraParam("uuid"));
		softCrash = new SoftCrash();

	}

	private SoftCrash softCrash;

	public SoftCrash getSoftCrash() {
		return softCrash;
	}

	private int[] getWidthAndHeight(Display display) {
		int[] widthAndHeight = new int[2];
		Point size = new Point();
		display.getSize(size);

		widthAndHeight[0] = size.x;
		widthAndHeight[1] = size.y;

		return widthAndHeight;
	}

	public static boolean canDrawOverlays(Context context) {
		// Overlay permission only exists from API 23; older versions always report true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.canDrawOverlays(context);
		}

		return true;
	}

	protected void initDebug() {
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
		// TRIM_MEMORY_COMPLETE is the highest trim level, so lower levels leave the resource
		// identifiers unsaved.
		if (level >= TRIM_MEMORY_COMPLETE) {
			saveResourceIDs();
		}
	}

	private void saveResourceIDs() {
		WriteResourceIdentifiersTask writeResourceIdentifiersTask = new WriteResourceIdentifiersTask();
		writeResourceIdentifiersTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		saveResourceIDs();
	}

	/**
	 * Returns the current locale's language when it is "sv" or "en"; otherwise (e.g. "de" or an
	 * unreadable locale) switches the app to English and returns "en".
	 */
	public String getLanguageCodeAndSetIfNotSet() {
		String lang = null;
		try {
			lang = getResources().getConfiguration().locale.getLanguage();
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (lang == null)
			setLanguage(getBaseContext(), "en");
		else if (isLanguageSupported(lang))
			return lang;
		else
			setLanguage(getBaseContext(), "en");
		return "en";

	}

	/**
	 * Applies the locale to both the application's resources and the given context's resources,
	 * then records it in the connector and in the same preference that loadSettings reads at the
	 * next start.
	 */
	public static void setLanguage(Context context, String languageToLoad) {
		Locale locale = new Locale(languageToLoad);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		instance.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());

		XConnector.setExtraParam("lang", languageToLoad);

		ActivityX.saveToPreferences(instance.getBaseContext(), "pref_file_main", "key_language", languageToLoad);
	}

	public String getLanguageName() {
		// Any code other than "sv" maps to the second name, which relies on both
		// supported-language arrays keeping the same order.
		String lang = getLanguageCodeAndSetIfNotSet();

		final String[] names = getSupportedLanguagesNames();
		if ("sv".equals(lang)) {
			return names[0];
		} else {
			return names[1];
		}
	}

	public byte[] getDeviceId_2() {
		return DEVICE_ID;
	}

	public static void setLanguage() {
		// Only updates the connector parameter; the locale itself is changed only when
		// getLanguageCodeAndSetIfNotSet falls back to English.
		setLanguage(instance.getLanguageCodeAndSetIfNotSet());
	}

	@SuppressWarnings("unused")
	public String resolveString(int tableId, int textId) {
		Resources resources = getResources();
		String pkgName = getApplicationContext().getPackageName();

		// For table 3 and text 12 this looks up the string resource named "tr_3_12".
		String trName = "tr_" + Integer.toString(tableId) + "_" + Integer.toString(textId);

		// getIdentifier returns 0 when no such resource exists
		int resId = resources.getIdentifier(trName, "string", pkgName);
		if (resId != 0)
			return resources.getString(resId);
		else {
			return "Unknown text resource: " + trName;
		}
	}

	public static boolean isLanguageSupported(String lang) {
		String[] supportedLanguagesCode = getSupportedLanguagesCodes();

		for (String item : supportedLanguagesCode) {
			// Exact, case-sensitive match against the codes in getSupportedLanguagesCodes.
			if (item.equals(lang)) {
				return true;
			}
		}
		return false;
	}

	public static void setLanguage(String lang) {
		XConnector.setExtraParam("lang", lang);
	}

	private void loadSettings() {
		BufferedReader in = null;
		try {
			int rID = R.raw.time;
			in = new BufferedReader(new InputStreamReader(getResources().openRawResource(rID), "UTF8"));
			String s;
			while ((s = in.readLine()) != null) {
				// Splits on the first colon only, so a line "basehost: a:1" yields key "basehost"
				// and value "a:1"; lines without a colon are skipped.
				String[] items = StringUtils.split(s, ':', 2);
				if (items.length == 2) {
					addProperty(getApplicationContext(), items[0].trim(), items[1].trim());
				}
			}
		} catch (Exception ignored) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ignored) {
				}
			}
		}

		String lang = ActivityX.readSharedPrefsString(getBaseContext(), "pref_file_main", "key_language", null);

		// A missing or unsupported saved language falls back to the current locale, or to English.
		if (lang == null || !isLanguageSupported(lang))
			setLanguage();
		else
			setLanguage(this.getBaseContext(), lang);

		// A UUID saved in preferences wins; otherwise the connector's existing parameter is used,
		// and only if that is absent is the "uuid" property from the settings resource used.
		String existingUUID = ActivityX.readFromPrefs("key_uuid", null);
		if (existingUUID == null) {
			boolean noUuidParam = XConnector.getExtraParam("uuid") == null;
			if (noUuidParam) {
				LogUtils.d("DebugUUID", "SetUUID from app create DEFAULT");
				AppProperties.setUUID(getAppProperty(getApplicationContext(), "uuid"));
			} else {
				LogUtils.d("DebugUUID", "SetUUID from app create");
				AppProperties.setUUID(XConnector.getExtraParam("uuid"));
			}

		} else {
			LogUtils.d("DebugUUID", "CurrentUUID is: " + existingUUID);
			XConnector.setExtraParam("uuid", existingUUID);
		}

		// Number of hosts to try, may be set in the properties file with hostcount=<number of hosts>
		int hostCount = 10;
		try {
			// Integer.parseInt throws on a missing (null) or non-numeric value, leaving the
			// default of 10.
			hostCount = Integer.parseInt(this.getAppProperty(getApplicationContext(), "hostcount"));
		} catch (Exception ignored) {
		}
		String baseHost = this.getAppProperty(getApplicationContext(), "basehost");
		if (baseHost == null) {
			baseHost = "service.example:443";
		}

		XConnector.setBaseHost(baseHost, hostCount);

		// The same host count applies to the client base host as to the base host.
		baseHost = this.getAppProperty(getApplicationContext(), "baseaddr");
		if (baseHost == null) {
			baseHost = "service.example:50079";
		}
		XConnector.setClientBaseHost(baseHost, hostCount);
	}

	private void startTicketBlobbService(final Activity activity) {
		// Does nothing unless createTicketBlobService has just assigned a helper; the listener is
		// set before bind so the connection callback is in place.
		if (ticketBlobbServiceHelper != null) {
			ticketBlobbServiceHelper.setDefaultListener(new TicketBlobbServiceHelper.IOnServiceConnected() {
				@Override
				public void onConnected() {
					ticketBlobbServiceHelper.onResume();

					try {
						// A non-ActivityX activity throws on the cast, and that error is
						// swallowed, so only the helper's onResume runs.
						ActivityX ax = (ActivityX) activity;
						ax.onBlobbServiceConnected();
					} catch (Throwable e) {
					}
				}
			});

			ticketBlobbServiceHelper.onCreate();
			ticketBlobbServiceHelper.bind(this);
		}
	}

	public void createTicketBlobService(ActivityX activity) {
		// Each call replaces any previous helper with a new one.
		ticketBlobbServiceHelper = new TicketBlobbServiceHelper();
		startTicketBlobbService(activity);
	}

	public void applicationDidEnterForeground(Activity activity) {
		LogUtils.d("applicationDidEnterForeground");
		AppProperties.instance().startAutoChecker();

		if (ticketBlobbServiceHelper != null) {
			ticketBlobbServiceHelper.showOverlayView();
		}

		if (activity instanceof ActivityX) {
			LogUtils.d("Back on an ActivityX");

			ActivityX ax = (ActivityX) activity;

			PopupLinkMessage popupLinkMessage = ax.popupLinkMessage;
			// When the activity holds no message, one is read from the PROG_INFO store; any
			// failure leaves it null and no popup is shown.
			if (popupLinkMessage == null) {
				try {
					PbDB limitedPb = new PbDB(PbDB.NAME.PROG_INFO);
					ProtocolBufferInput protoMessage = limitedPb.getProtocolBufferInput("key_popup_link_message");
					popupLinkMessage = new PopupLinkMessage(protoMessage);
				} catch (Throwable e) {
				}
			}
			if (popupLinkMessage != null) {
				ax.setPopupLinkMessage(popupLinkMessage);
				ax.showPopupLinkMessageIfNeeded();
			}

			// Reloaded only when returning to an ActivityX.
			AppProperties.instance().reloadLoadProginfo();
		}
	}


	public void applicationDidEnterBackground() {

		LogUtils.d("applicationDidEnterBackground");

		AppProperties.instance().stopAutoChecker();

		if (ticketBlobbServiceHelper != null) {
			ticketBlobbServiceHelper.hideOverlayView();
		}

		// Cleared on each background transition so the flag is false again when the app returns.
		hasShownPopUpLinkForAppInstance = false;
	}

	public static String[] getSupportedLanguagesCodes() {
		return new String[]{"sv", "en"};
	}

	public static String[] getSupportedLanguagesNames() {
		return new String[]{"Svenska", "English"};
	}
}
