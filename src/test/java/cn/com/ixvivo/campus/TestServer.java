package cn.com.ixvivo.campus;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.shadows.ShadowLooper;

import cn.com.ixvivo.campus.stub.CampusServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The campus server stand-in for tests: one per test JVM on a free port, with campus.server pointed at it before any
 * app class reads the setting; reset to its seed data by {@link #reset()}.
 */
public class TestServer
{
	private static CampusServer server;

	public static synchronized String url()
	{
		if (server == null)
		{
			server = CampusServer.start(0);
			System.setProperty("campus.server", server.baseUrl());
		}
		return server.baseUrl();
	}

	public static CampusServer reset()
	{
		url();
		server.reset();
		return server;
	}

	/** Runs the main looper and background work until quiet; returns the next activity the screen started, or null. */
	public static Intent settle(Activity activity) throws InterruptedException
	{
		for (int i = 0; i < 50; i++)
		{
			ShadowLooper.idleMainLooper();
			Thread.sleep(20);
		}
		ShadowLooper.idleMainLooper();
		return shadowOf(activity).getNextStartedActivity();
	}
}
