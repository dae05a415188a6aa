/*
 * Runs UI tests against one in-process campus server that all tests share, and puts the app's
 * static state back between tests. A test calls reset() first, then login() to reach the main tab
 * screen, settle() after each action, and texts() to read what a screen shows.
 */
package cn.com.ixvivo.campus;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.SystemClock;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.ThreadPoolExecutor;

import cn.com.ixvivo.campus.db.DbManager;
import cn.com.ixvivo.campus.stub.CampusServer;
import cn.com.ixvivo.campus.ui.activity.FragmentTabActivity;
import cn.com.ixvivo.campus.ui.fragment.ContactlistFragment;
import cn.com.ixvivo.campus.ui.fragment.FragmentForDiscover;
import cn.com.ixvivo.campus.ui.activity.LoginActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * The campus server stand-in for tests: one per test JVM, on the port of the campus.server setting that the build
 * reserved (pom.xml), so the app's classes read the right address whenever they load; {@link #reset()} reloads the seed.
 */
public class TestServer
{
	/**
	 * Started by the first url() call and kept for the whole JVM; reset() reseeds it instead of
	 * starting another.
	 */
	private static CampusServer server;

	/** The main tab screen that the last {@link #login} opened, to drive its lifecycle. */
	public static ActivityController<FragmentTabActivity> main;

	public static synchronized String url() throws IOException
	{
		if (server == null)
			server = CampusServer.start(URI.create(System.getProperty("campus.server", "http://127.0.0.1:0")).getPort());
		return server.baseUrl();
	}

	/**
	 * Waits for the test's background work to end and drops its queued results. Called when a test ends too, because
	 * Robolectric runs the main looper while it sets up the next test, before that test's reset.
	 */
	public static void endBackgroundWork()
	{
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Polls every 20 ms while a task runs or waits in the queue, for at most 500 rounds (about
		// 10 s), then goes on even if work remains.
		for (int i = 0; i < 500 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++)
			SystemClock.sleep(20);
		// Drops messages still queued on the loopers, so results posted by this test's tasks never
		// reach the next test's screens.
		ShadowPausedLooper.resetLoopers();
	}

	/**
	 * Reloads the seed data, and starts the test on what Android gives a new process: the previous test's background
	 * work ended and its queued results dropped, and the database (a static handle that outlives the Application
	 * under Robolectric) opened anew in this Application's data directory, and no screen of the previous test left
	 * where the app keeps its running screens.
	 */
	public static CampusServer reset() throws IOException
	{
		url();
		endBackgroundWork();
		// Replaced only after the background wait, so the previous test's tasks have ended (or the
		// wait timed out) before the handle changes.
		BaseApplication.dbManager = new DbManager(BaseApplication.getInstance());
		FragmentTabActivity.mInstance = null;
		ContactlistFragment.mInstance = null;
		FragmentForDiscover.mInstance = null;
		server.reset();
		return server;
	}

	/**
	 * Logs in as a user does (the login screen, the two fields, the button) and opens the screen that the login
	 * starts, the main tab screen when it succeeds; returns that screen.
	 */
	public static Activity login(String username, String password) throws InterruptedException
	{
		// setup() takes the screen through create, start and resume, so its views exist before the
		// fields are filled.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login_user_edit)).setText(username);
		((EditText) login.findViewById(R.id.login_passwd_edit)).setText(password);
		login.findViewById(R.id.login_btn).performClick();
		// settle() lets whatever the click started finish before looking for a started screen.
		Intent next = settle(login);
		// When no screen was started, as when the login is refused, main keeps its earlier value
		// and the login screen comes back for checks.
		if (next == null)
			return login;
		main = Robolectric.buildActivity(FragmentTabActivity.class, next).setup();
		return main.get();
	}

	/** The visible texts of a view and its children, joined by "|". */
	public static String texts(View v)
	{
		StringBuilder b = new StringBuilder();
		collect(v, b);
		return b.toString();
	}

	private static void collect(View v, StringBuilder b)
	{
		// A hidden or gone view skips its whole subtree. A layout holding TextViews "A" and "B"
		// gives "A|B|", with a trailing bar; empty texts add nothing.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), b);
	}

	/** Runs the main looper and background work until quiet; returns the next activity the screen started, or null. */
	public static Intent settle(Activity activity) throws InterruptedException
	{
		// Fifty rounds of 20 ms give background threads about 1 s to post results; the idle after
		// the loop runs what was posted during the last sleep.
		for (int i = 0; i < 50; i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		// Robolectric removes the intent it returns, so a second call gives the next one or null.
		return shadowOf(activity).getNextStartedActivity();
	}
}
