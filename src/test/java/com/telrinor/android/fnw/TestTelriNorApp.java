/*
 * Wraps the app's own create and terminate: servers, signature and the LocationService binding are
 * set up before super.onCreate, since the app's start may send requests and read them, and
 * terminate waits for AsyncTask work before super.onTerminate.
 */
package com.telrinor.android.fnw;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;

import com.telrinor.android.fnw.services.LocationService;

import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app as Robolectric hosts it (robolectric.properties): the stand-in servers are up, and the
 * package has a signing certificate, as on a device (not the debug one, so isDebug() is false),
 * and bindService reaches the app's own LocationService. A test ends once the app's requests are
 * answered, so no answer reaches the next test's screens.
 */
public class TestTelriNorApp extends TelriNorApp {
	@Override
	public void onCreate() {
		stubserver.StubServer.start();
		// A new process: no screen of an earlier test is open.
		mCurrentActivity = null;
		// Set before super.onCreate so anything the app reads during start already sees this
		// certificate.
		shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[] { new Signature("0102") };
		super.onCreate();
		LocationService service = Robolectric.buildService(LocationService.class).create().get();
		// bindService for LocationService now hands back the binder of a service Robolectric
		// really created.
		shadowOf(this).setComponentNameAndServiceForBindService(new ComponentName(this, LocationService.class), service.onBind(new Intent()));
	}

	@Override
	public void onTerminate() {
		java.util.concurrent.ThreadPoolExecutor pool = (java.util.concurrent.ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// Polls up to 400 times at 25 ms, about ten seconds, until no task is running or queued.
		for (int i = 0; i < 400 && (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()); i++)
			try { Thread.sleep(25); } catch (InterruptedException e) { }
		super.onTerminate();
	}
}
