/*
 * Launches MainActivity, presses Start and prints the set time and then the countdown text four
 * times, with a second of real time before each later print.
 */
package com.vallerel.countdowntimer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: launches MainActivity, presses Start and prints the countdown for a few seconds. */
@RunWith(RobolectricTestRunner.class)
public class StartCountdown
{
	@Test
	public void start() throws Exception
	{
		ServiceSystem system = new ServiceSystem();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Set time: " + activity.textMin.getText() + " " + activity.textSec.getText());
		activity.btnStart.performClick();
		// Delivers the start and bind so the countdown screen exists before printing.
		system.run();
		for (int i = 0; i < 4; i++)
		{
			System.out.println("Countdown: " + activity.textTime.getText());
			// This waits in real time and calls no tick(), so any change in the printed text comes
			// from the service's own timing.
			Thread.sleep(1000);
			system.run();
		}
		system.destroy();
	}
}
