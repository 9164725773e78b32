package com.cisco.dft.oauth;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;

import com.cisco.dft.oauth.activities.LoginActivity;
import com.cisco.dft.oauth.activities.SecurityActivity;
import com.cisco.dft.oauth.passcode.PassCodeUtils;
import com.cisco.dft.oauth.utils.AuthConstants;
import com.cisco.dft.oauth.utils.AuthPreferences;
import com.cisco.dft.oauth.utils.AuthUtils;
import com.cisco.dft.oauth.utils.GetIds;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import signin.SignInServer;

/** What the embedding app and the device supply to each test: activities, config, trust store. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static class NextActivity extends Activity {
	}

	public static class LauncherActivity extends Activity {
	}

	/** One of the app's own screens. */
	public static class AppScreen extends SecurityActivity {
	}

	protected Application app;
	protected SignInServer server;

	@Before
	public void setUpApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = SignInServer.start();
		// The test server's own certificate store becomes the only trust anchor, so its
		// self-issued certificate is accepted.
		KeyStore trusted = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(server.keystore)) {
			trusted.load(in, SignInServer.STORE_PASSWORD);
		}
		// Naming SunJSSE picks the JDK implementations whatever order other installed providers
		// are in.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		tmf.init(trusted);
		SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
		ssl.init(null, tmf.getTrustManagers(), null);
		// This is JVM-wide, so the library's own HttpsURLConnections also trust the test server
		// from here on.
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
		// A new app process starts with these statics unset
		Field prefs = AuthPreferences.class.getDeclaredField("prefs");
		prefs.setAccessible(true);
		prefs.set(null, null);
		Field relaunch = SecurityActivity.class.getDeclaredField("isRelaunch");
		relaunch.setAccessible(true);
		relaunch.set(null, false);
		PassCodeUtils.showPasscode = true;
		LoginActivity.isConnected = false;
		// This runs before any test's config() call, so it reads the stock config.nprd.
		AuthConstants.initializeEnvironmentVariables(app);
		// Registered so the library's intents to NextActivity resolve to a known activity.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(app, NextActivity.class));
		ComponentName launcher = new ComponentName(app, LauncherActivity.class);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
		// The MAIN/LAUNCHER filter lets a relaunch of the app find LauncherActivity, which the
		// logout tests assert.
		IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
		main.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
	}

	/** Lets the app's queued background requests end, such as the user status check after sign-in,
	 * which rewrites the stored row; none then writes into the next test's storage. */
	@After
	public void finishBackgroundRequests() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		// The serial executor runs one task after another, so this runnable runs only once every
		// task queued before it has ended.
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		// The 10 second bound makes a stuck request fail the test instead of hanging it.
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}

	/** Ships config.nprd with these lines added, as an app with other settings would. */
	protected void config(String... lines) throws Exception {
		StringBuilder text = new StringBuilder();
		try (InputStream in = app.getAssets().open("config.nprd")) {
			text.append(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		for (String line : lines) {
			text.append('\n').append(line);
		}
		// addAssetPath takes an APK-shaped zip, so the file has to sit under assets/ inside it.
		File zip = File.createTempFile("config", ".zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("assets/config.nprd"));
			out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		}
		// Called by reflection, as addAssetPath is not part of the public API.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), zip.getPath());
	}

	/** Lets background work and the main looper run until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 tries of 20 ms allow about 10 seconds, plus the time the looper takes to idle.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			// Idling runs the callbacks that background work posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked again so that a timeout fails with this message.
		assertTrue("condition not reached", condition.getAsBoolean());
	}

	/** Posts the credentials to a sign-in page as its form does; keeps the cookies it sets as a
	 * web view would and returns where it redirects to, or the page itself. */
	protected static String webSignIn(String url) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header can be returned instead of being
		// fetched.
		c.setInstanceFollowRedirects(false);
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.getOutputStream().write(("username=" + SignInServer.USER + "&password=" + SignInServer.PASSWORD)
				.getBytes(StandardCharsets.UTF_8));
		// This sends the request; the response headers can be read only after it.
		c.getResponseCode();
		c.getHeaderFields().forEach((name, values) -> {
			if ("Set-Cookie".equalsIgnoreCase(name)) {
				// The cookies are stored under the page's URL, where a web view would keep them.
				values.forEach(cookie -> CookieManager.getInstance().setCookie(url, cookie));
			}
		});
		String location = c.getHeaderField("Location");
		return location != null ? location : url;
	}

	/**
	 * T is inferred from the caller's assignment, so a view of another type fails there with a
	 * ClassCastException.
	 */
	protected static <T extends View> T view(Activity activity, String name) {
		return activity.findViewById(GetIds.getResourseIdByName(activity.getPackageName(), "id", name));
	}

	protected static Intent loginIntent(Class<?> next) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		if (next != null) {
			// The extra is a Class, carried as a Serializable; with null it is left out, as for a
			// sign-in started for a result.
			intent.putExtra("nextActivity", next);
		}
		return intent;
	}

	/** Starts the sign-in as the app does, with its next activity. */
	protected static Activity startLogin() {
		return Robolectric.buildActivity(LoginActivity.class, loginIntent(NextActivity.class)).setup().get();
	}

	/** The device's running tasks: another app's on top when this one is in the background. */
	protected void sendToBackground(boolean background) {
		ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
		// Any package other than the app's stands for another app in front.
		top.topActivity = new ComponentName(background ? "com.example.other" : app.getPackageName(), "Top");
		shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(top));
	}

	/** Fills in loginroc and taps Sign in. */
	protected static void signInWith(Activity login, String user, String password, boolean remember) {
		EditText name = view(login, "et_username");
		EditText pwd = view(login, "et_password");
		Switch rememberSwitch = view(login, "switchremember");
		name.setText(user);
		pwd.setText(password);
		rememberSwitch.setChecked(remember);
		Button signIn = view(login, "btn_sign_in");
		signIn.performClick();
	}

	/** A password sign-in as a user makes it; returns the login screen once the next one starts. */
	protected Activity signIn() throws Exception {
		Activity login = startLogin();
		signInWith(login, SignInServer.USER, SignInServer.PASSWORD, true);
		// This waits for the access level as well as the started screen, so the stored row is
		// filled in before the test reads it.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null
				&& !AuthUtils.getAuth(app).accesslevel.isEmpty());
		return login;
	}
}
