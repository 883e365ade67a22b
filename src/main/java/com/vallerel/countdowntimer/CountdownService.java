package com.vallerel.countdowntimer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CountdownService extends Service 
{
	/**
	 * Ticks every 500 ms, so every count below is in half-seconds, not seconds.
	 */
	private Timer timer = new Timer();
	
	private int startvalue = 60;
	/**
	 * Half-seconds left; goes negative after zero and the service stops once it drops below -120
	 * (one minute of overrun).
	 */
	private int countvalue = 0;
	/**
	 * Ticks spent paused; reset on each pause, and more than 120 (one minute) stops the service.
	 */
	private int pausedcount = 0;
	private boolean paused = false;

	ArrayList<Messenger> mClients = new ArrayList<Messenger>(); // Client communication
	int mValue = 0;
	static final int MSG_REGISTER_CLIENT = 1;
	static final int MSG_UNREGISTER_CLIENT = 2;
	static final int MSG_REQUEST_UPDATE = 3;
	static final int MSG_CURRENT_VALUES = 4;
	static final int MSG_SET_PAUSED = 5;
	/**
	 * Zero tells bound activities the service is shutting itself down.
	 */
	static final int MSG_THREAD_SUICIDE = 0;
	static final int MSG_TIMER_TICK = 100;

	private static boolean isRunning = false;
	final Messenger inMessenger = new Messenger(new IncomingHandler(this));
	final Messenger dataMessenger = new Messenger(new DataHandler(this));
	@Override
	public IBinder onBind(Intent intent) 
	{
		return inMessenger.getBinder(); // Return the interface
	}
	
	// Pass the same message to all clients (MSG_THREAD_SUICIDE)
	private void InformActivityOfThreadSuicide() 
	{
		// Walks backwards so removing a dead client does not skip the next one.
		for (int i=mClients.size()-1; i>=0; i--) 
		{
			try {
				mClients.get(i).send(Message.obtain(null, MSG_THREAD_SUICIDE, 0, 0));
			} catch (RemoteException e) {
				mClients.remove(i);		// If unable to contact the client, remove them from the list
			}
		}
	}

	// Pass the values to all clients 
	private void sendValuesToUI() 
	{
		for (int i=mClients.size()-1; i>=0; i--) 
		{
			try {
				mClients.get(i).send(Message.obtain(null, MSG_CURRENT_VALUES, startvalue, countvalue));
			} catch (RemoteException e) {
				mClients.remove(i); // If unable to contact the client, remove them from the list
			}
		}
	}

	// Pass the paused status to all clients 
	private void sendPausedStatusToUI() 
	{
		int pausedval = 0;
		if(this.paused) pausedval = 1;
		
		
		for (int i=mClients.size()-1; i>=0; i--) 
		{
			try {
				mClients.get(i).send(Message.obtain(null, MSG_SET_PAUSED, pausedval, 0));
			} catch (RemoteException e) {
				mClients.remove(i); // If unable to contact the client, remove them from the list
			}
		}
	}
	
	// Handles messages sent by clients
	public static class IncomingHandler extends Handler 
	{
		private final WeakReference<CountdownService> mTarget; 

		IncomingHandler(CountdownService target) 
		{
			mTarget = new WeakReference<CountdownService>(target);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			final CountdownService target = mTarget.get();
			if (target != null) 
			{
				switch (msg.what) 
				{
					case MSG_REGISTER_CLIENT:
						target.mClients.add(msg.replyTo);
						// Paused state goes first so the client picks its screen before it draws
						// the values.
						target.sendPausedStatusToUI();
						target.sendValuesToUI();
						break;
					case MSG_UNREGISTER_CLIENT:
						target.mClients.remove(msg.replyTo);
						break;
					case MSG_REQUEST_UPDATE:
						target.sendPausedStatusToUI();
						target.sendValuesToUI();
						break;
					case MSG_SET_PAUSED:
						// Any nonzero arg1 pauses; the pause timeout restarts from zero each time.
						if(msg.arg1==0)
						target.paused = false;
						else
						{
							target.paused = true;
							target.pausedcount=0;
						}
						break;
					default:
						break;
				}
			}
		}
	}

	// Handles timer ticks on the service's thread
	public static class DataHandler extends Handler 
	{
		private final WeakReference<CountdownService> mService; 

		DataHandler(CountdownService service) 
		{
			mService = new WeakReference<CountdownService>(service);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			final CountdownService service = mService.get();
			if (service != null) 
			{
				switch (msg.what) 
				{
					case MSG_TIMER_TICK:
						service.onTimerTick();
						break;
					default:
						break;
				}
			}
		}
	}
	

	private NotificationManager mNotificationManager;
	private Notification mNotification;


	@Override
	public void onCreate() 
	{
		super.onCreate();

		isRunning = true;
		
		// The PendingIntent to launch our activity if the user selects this notification
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
		mNotification = new Notification(R.drawable.icon, getText(R.string.service_started), System.currentTimeMillis()); // Create new notification
		mNotification.setLatestEventInfo(this, getText(R.string.service_label), getText(R.string.service_started), contentIntent); // Set details
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.cancelAll(); // Remove any existing notifications
		mNotification.flags = Notification.FLAG_ONGOING_EVENT;
		mNotificationManager.notify(R.string.app_name, mNotification); // Show the ongoing notification

			
		// Starts at delay 0, so the first tick may arrive before onStartCommand sets the start
		// value.
		timer.scheduleAtFixedRate(new TimerTask() { public void run() {onTimerTick_TimerThread();}}, 0, 500);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Fallback when restarted without extras: 2 half-seconds, one second.
		startvalue = 2;
		
		// Set values passed from the activity
		if(intent!=null) if(intent.getExtras()!=null) 
		startvalue = intent.getExtras().getInt("startat");
		
		// Two extra ticks give a margin: the activity clamps the shown count to startvalue, so the
		// first ticks display the full time. Example: startat 360 gives 362.
		countvalue = startvalue + 2;
		
		// A restart or new start always resumes counting.
		paused = false;
		
		return START_STICKY; // Lets the system restart the service if it is killed
	}


	
	public static boolean isRunning()
	{return isRunning;
	}

	private void onTimerTick_TimerThread() 
	{
		try { dataMessenger.send(Message.obtain(null, MSG_TIMER_TICK)); }
		catch (RemoteException e) {}
	}
	
	private void onTimerTick()
	{
		if(paused)
		{
			pausedcount++;
			if(pausedcount>120)
			{
				isRunning = false;
				InformActivityOfThreadSuicide();
				// Cancelling stops further ticks; the tick in progress still sends values below.
				if (timer != null) timer.cancel();
				stopSelf(); // Request shutdown of the service
			}
		}
		else
		{
			countvalue --;
			if(countvalue<-120)
			{
				isRunning = false;
				InformActivityOfThreadSuicide();
				if (timer != null) timer.cancel();
				stopSelf(); // Request shutdown of the service
			}
		}
		
		sendValuesToUI(); // Display the new value to the user
	}
	
	@Override
	public void onDestroy() 
	{
		if (timer != null) timer.cancel();

		// Removes the ongoing notification posted in onCreate.
		mNotificationManager.cancelAll(); // Cancel all notifications
		stopForeground(true); // close the notification
		isRunning = false; // Indicate that the service isn't running
		super.onDestroy();
	}
}
