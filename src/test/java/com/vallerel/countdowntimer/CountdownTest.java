/*
 * Drives MainActivity through its buttons and checks the screen, the notification and
 * CountdownService's lifecycle, with ServiceSystem doing the system's part: after a click or tick,
 * run() delivers the starts, binds and messages the app asked for and destroys a service that was
 * stopped. The set screen edits a saved time in minute and fifteen-second steps, and Start
 * switches to the countdown screen. There, tapping the arc pauses, resumes or, in overrun,
 * dismisses. Time moves only through tick(), so tests count ticks instead of waiting.
 */
package com.vallerel.countdowntimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ShapeDrawable;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** What the app does, through MainActivity and CountdownService, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class CountdownTest
{
	/**
	 * Opaque ARGB colours the arc has while running and while paused.
	 */
	private static final int WHITE = 0xFFFFFFFF, BLUE = 0xFF0000FF;
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * JUnit builds a new test object per test, so each test gets its own ServiceSystem with a
	 * fresh service.
	 */
	private final ServiceSystem system = new ServiceSystem();

	@After
	public void tearDown()
	{
		// Destroys any service the test created, so no running countdown leaks into the next test.
		system.destroy();
	}

	private MainActivity launch()
	{
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private void click(View view)
	{
		// Running the system right after the click lets any start, bind or reply the click caused
		// land before the caller asserts.
		view.performClick();
		system.run();
	}

	/** Launches, takes a minute off the saved 3:00 per click (0:15 after three), and presses Start. */
	private MainActivity started(int minuteMinusClicks)
	{
		MainActivity activity = launch();
		// These clicks only change the set time, so no system run is needed until Start.
		for (int i = 0; i < minuteMinusClicks; i++) activity.btnMinMinus.performClick();
		click(activity.btnStart);
		return activity;
	}

	private static String text(TextView view)
	{
		return view.getText().toString();
	}

	private static int arcColor(MainActivity activity)
	{
		// Fails if the arc has no drawable, which happens during overrun blinking, so overrun
		// checks test for null first.
		return ((ShapeDrawable) activity.mArcImage.getDrawable()).getPaint().getColor();
	}

	private List<Notification> notifications()
	{
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static void assertSetScreen(MainActivity activity)
	{
		assertEquals(View.VISIBLE, activity.layoutMain.getVisibility());
		assertEquals(View.GONE, activity.layoutCountdown.getVisibility());
		// The set screen also means no countdown service is alive.
		assertFalse(CountdownService.isRunning());
	}

	@Test
	public void launchShowsTheSavedTimeAndClearsLeftoverNotifications()
	{
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, new Notification());
		MainActivity activity = launch();
		assertSetScreen(activity);
		assertEquals("3 m", text(activity.textMin));
		assertEquals("00 s", text(activity.textSec));
		assertEquals(app.getText(R.string.app_name_long), activity.getTitle());
		assertEquals(View.VISIBLE, activity.mLogoImage.getVisibility());
		assertNotNull(activity.mLogoImage.getDrawable());
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void setTimeIsSavedAndShownOnTheNextLaunch()
	{
		MainActivity activity = launch();
		activity.btnMinMinus.performClick();
		// Example: 3:00 minus a minute is 2:00, and one seconds step adds 15, giving 2:15.
		activity.btnSecPlus.performClick();
		assertEquals("2 m", text(activity.textMin));
		assertEquals("15 s", text(activity.textSec));
		MainActivity next = launch();
		assertEquals("2 m", text(next.textMin));
		assertEquals("15 s", text(next.textSec));
	}

	@Test
	public void secondsCarryAndBorrowAndTheTimeStaysWithinFifteenSecondsAndThirtyMinutes()
	{
		MainActivity activity = launch();
		// 3:00 minus 15 s borrows a minute: 2:45, and the plus below carries back to 3:00.
		activity.btnSecMinus.performClick();
		assertEquals("2 m", text(activity.textMin));
		assertEquals("45 s", text(activity.textSec));
		activity.btnSecPlus.performClick();
		assertEquals("3 m", text(activity.textMin));
		assertEquals("00 s", text(activity.textSec));
		for (int i = 0; i < 3; i++) activity.btnMinMinus.performClick();
		// Three minute steps already land on the 0:15 floor, so the seconds minus cannot go lower.
		activity.btnSecMinus.performClick();
		assertEquals("0 m", text(activity.textMin));
		assertEquals("15 s", text(activity.textSec));
		// From 0:15, 31 minute steps would reach 31:15, but the cap holds the time at 30:00 and
		// the seconds steps cannot pass it.
		for (int i = 0; i < 31; i++) activity.btnMinPlus.performClick();
		for (int i = 0; i < 3; i++) activity.btnSecPlus.performClick();
		assertEquals("30 m", text(activity.textMin));
		assertEquals("00 s", text(activity.textSec));
	}

	@Test
	public void startCountsDownWithAWhiteArcAndAnOngoingNotification() throws Exception
	{
		MainActivity activity = started(0);
		assertEquals(View.GONE, activity.layoutMain.getVisibility());
		assertEquals(View.VISIBLE, activity.layoutCountdown.getVisibility());
		assertEquals(View.GONE, activity.mLogoImage.getVisibility());
		assertEquals("3:00", text(activity.textTime));
		assertEquals(WHITE, arcColor(activity));
		system.tick(4);
		// The pattern accepts either value, so the test does not pin how many seconds four ticks
		// remove.
		assertTrue(text(activity.textTime), text(activity.textTime).matches("2:5[89]"));

		assertEquals(1, notifications().size());
		Notification notification = notifications().get(0);
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(app.getText(R.string.service_label), notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertEquals(app.getText(R.string.service_started), notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		// Sending the notification's intent must open MainActivity.
		notification.contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void serviceRestartedWithoutExtrasCountsFromOneSecond() throws Exception
	{
		MainActivity activity = started(0);
		// A null intent gives the service a start with no extras, and the countdown then begins
		// from one second.
		system.service().onStartCommand(null, 0, 2);
		// Asking for an update makes the service send its state, which run() then delivers to the
		// screen.
		system.service().inMessenger.send(Message.obtain(null, CountdownService.MSG_REQUEST_UPDATE));
		system.run();
		assertEquals("0:01", text(activity.textTime));
	}

	@Test
	public void tappingTheArcPausesAndResumes() throws Exception
	{
		MainActivity activity = started(0);
		click(activity.mArcImage);
		assertEquals(View.VISIBLE, activity.textPaused.getVisibility());
		assertEquals(View.VISIBLE, activity.btnReset.getVisibility());
		assertEquals(BLUE, arcColor(activity));
		String paused = text(activity.textTime);
		system.tick(4);
		// Ticks during a pause leave the shown time unchanged.
		assertEquals(paused, text(activity.textTime));

		click(activity.mArcImage);
		assertEquals(View.GONE, activity.textPaused.getVisibility());
		assertEquals(View.GONE, activity.btnReset.getVisibility());
		assertEquals(WHITE, arcColor(activity));
		system.tick(4);
		assertFalse(paused.equals(text(activity.textTime)));

		// Once the service connection is lost, a tap still pauses and resumes the screen.
		shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);
		// With no connection left, the tap still switches the screen between paused and running.
		click(activity.mArcImage);
		assertEquals(View.VISIBLE, activity.textPaused.getVisibility());
		click(activity.mArcImage);
		assertEquals(View.GONE, activity.textPaused.getVisibility());
	}

	@Test
	public void resetWhilePausedReturnsToTheSetScreenAndStopsTheService()
	{
		MainActivity activity = started(0);
		click(activity.mArcImage);
		click(activity.btnReset);
		assertSetScreen(activity);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void overrunCountsUpUnderABlinkingSquareAndATapDismisses() throws Exception
	{
		MainActivity activity = started(3);
		// 0:15 ends well within 36 ticks, so the display has moved into overrun.
		system.tick(36);
		assertTrue(text(activity.textTime), text(activity.textTime).matches("-0[2-4]"));
		// The square blinks, so either phase is accepted: no drawable, or yellow.
		assertTrue(activity.mArcImage.getDrawable() == null || arcColor(activity) == 0xFFFFFF00);
		click(activity.mArcImage);
		assertSetScreen(activity);
	}

	@Test
	public void timeShowsAsMinutesAndSecondsThenAsOverrunSecondsInYellowOrangeAndRed()
	{
		MainActivity activity = launch();
		// The shown time never exceeds the first argument: 1202 against 1200 still shows 10:00.
		activity.ShowTimeLeft(1200, 1202);
		assertEquals("10:00", text(activity.textTime));
		// Two units of the second argument make one shown second, so 19 shows as 0:09.
		activity.ShowTimeLeft(1200, 19);
		assertEquals("0:09", text(activity.textTime));
		activity.ShowTimeLeft(30, -1);
		assertEquals("0:00", text(activity.textTime));
		activity.ShowTimeLeft(30, -8);
		// At -8 the arc image is cleared, the blinking square's off phase.
		assertNull(activity.mArcImage.getDrawable());
		activity.ShowTimeLeft(30, -29);
		// Overrun text is half the value with the fraction dropped: -29 shows -14, -61 shows -30.
		assertEquals("-14", text(activity.textTime));
		assertEquals(0xFFFFFF00, arcColor(activity));
		activity.ShowTimeLeft(30, -31);
		// The colour is yellow through -29, orange from -31 to -59 and red from -61.
		assertEquals(0xFFFFA500, arcColor(activity));
		activity.ShowTimeLeft(30, -59);
		assertEquals(0xFFFFA500, arcColor(activity));
		activity.ShowTimeLeft(30, -61);
		assertEquals("-30", text(activity.textTime));
		assertEquals(0xFFFF0000, arcColor(activity));
	}

	@Test
	public void serviceEndsItselfAfterAMinuteOfOverrun() throws Exception
	{
		MainActivity activity = started(3);
		// Enough ticks for the 15 s countdown and more than a minute of overrun.
		system.tick(160);
		assertSetScreen(activity);
		assertTrue(notifications().isEmpty());
	}

	@Test
	public void serviceEndsItselfAfterAMinutePausedCountedFromTheLastPause() throws Exception
	{
		MainActivity activity = started(3);
		click(activity.mArcImage);
		// One hundred ticks alone do not stop a paused service; the resume and pause below restart
		// the count.
		system.tick(100);
		click(activity.mArcImage);
		click(activity.mArcImage);
		system.tick(100);
		// Two hundred ticks have passed since the first pause, yet the service still runs, so only
		// the last pause counts.
		assertTrue(CountdownService.isRunning());
		// The limit falls between 100 and 125 ticks after the last pause.
		system.tick(25);
		assertSetScreen(activity);
	}

	@Test
	public void aNewActivityRebindsToTheRunningCountdown() throws Exception
	{
		MainActivity first = started(0);
		system.tick(2);
		MainActivity second = launch();
		// The second activity binds to the running service and gets its state.
		system.run();
		assertEquals(View.GONE, second.layoutMain.getVisibility());
		assertEquals(View.VISIBLE, second.layoutCountdown.getVisibility());
		assertEquals(View.GONE, second.mLogoImage.getVisibility());
		assertEquals(text(first.textTime), text(second.textTime));
		// Rebinding must not post a second notification.
		assertEquals(1, notifications().size());
	}

	@Test
	public void onResumeTheActivityAsksTheServiceForItsState()
	{
		MainActivity first = started(0);
		click(first.mArcImage);
		ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
		system.run();
		assertEquals(View.VISIBLE, second.get().textPaused.getVisibility());
		// The first screen resumes, but the second is not told and still shows paused.
		click(first.mArcImage);
		assertEquals(View.VISIBLE, second.get().textPaused.getVisibility());
		// Pausing and resuming the second screen makes it ask the service again, and the reply
		// shows the resumed state.
		second.pause().resume();
		system.run();
		assertEquals(View.GONE, second.get().textPaused.getVisibility());
	}

	@Test
	public void aLauncherStartThatIsNotTheTaskRootFinishes()
	{
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		ActivityController<MainActivity> fromLauncher = Robolectric.buildActivity(MainActivity.class, launcher);
		shadowOf(fromLauncher.get()).setIsTaskRoot(false);
		// A launcher start that is not the task root finishes at once, while a plain start stays
		// open.
		assertTrue(fromLauncher.create().get().isFinishing());
		ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class);
		shadowOf(other.get()).setIsTaskRoot(false);
		assertFalse(other.create().get().isFinishing());
	}
}
