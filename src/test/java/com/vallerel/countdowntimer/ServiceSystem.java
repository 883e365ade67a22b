package com.vallerel.countdowntimer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Test stand-in for the Android system's part in running CountdownService. Robolectric only
 * records startService, bindService and stopService; this creates the service, hands its binder
 * to the binds, delivers the start intent and the messages between activity and service, and
 * destroys the service once it is stopped.
 */
class ServiceSystem
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication system = shadowOf(app);
	private ServiceController<CountdownService> controller;
	private boolean created;

	ServiceSystem()
	{
		prepare();
	}

	// Robolectric looks the binder up when the activity binds, so the next instance's goes in first.
	private void prepare()
	{
		// A fresh controller for each service lifetime, since a destroyed service is not created
		// again.
		controller = Robolectric.buildService(CountdownService.class);
		created = false;
		system.setComponentNameAndServiceForBindService(new ComponentName(app, CountdownService.class), service().onBind(null));
	}

	CountdownService service()
	{
		return controller.get();
	}

	/** Does what the app asked of the system since the last call. */
	void run()
	{
		Intent intent;
		while ((intent = system.getNextStartedService()) != null)
		{
			// The list holds the bind intents too; only the start intent carries extras.
			if (intent.getExtras() != null) service().onStartCommand(intent, 0, 1);
			// create() idles the main looper, which connects the bind made after the start: the start
			// is delivered first, as the system delivers it before a later bind connects.
			if (!created) controller.create();
			// Create runs once per instance, though several intents may be queued.
			created = true;
		}
		// Delivers queued main-thread work, including service replies and connection callbacks.
		shadowOf(Looper.getMainLooper()).idle();
		boolean stopped = false;
		while (system.getNextStoppedService() != null) stopped = true;
		// Either a stopService call or stopSelf ends the service; destroy() then readies the next
		// instance.
		if (created && (stopped || shadowOf(service()).isStoppedBySelf())) destroy();
	}

	/** Sends the service timer ticks the way its Timer does, and delivers what follows. */
	void tick(int count) throws Exception
	{
		for (int i = 0; i < count; i++)
			service().dataMessenger.send(Message.obtain(null, CountdownService.MSG_TIMER_TICK));
		run();
	}

	void destroy()
	{
		// A service never created is not destroyed, so onDestroy never runs without onCreate.
		if (created) controller.destroy();
		prepare();
	}
}
