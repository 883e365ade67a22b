/*
 * Drives the timer's two screens, a setup screen for picking a duration and a countdown screen,
 * and talks to CountdownService through a pair of Messengers. Start converts the chosen minutes
 * and seconds into half-seconds, starts the service with that value and binds to it. Once
 * connected, the activity registers its inMessenger and the service then pushes paused status and
 * start/count values, which IncomingHandler routes to ShowCountdownScreen and ShowTimeLeft. Pause,
 * resume and dismiss taps on the arc go back as MSG_SET_PAUSED. Unbinding always unregisters the
 * client before unbindService, and the service's suicide message tears everything down to the
 * setup screen.
 */
package com.vallerel.countdowntimer;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class MainActivity extends Activity 
{
	RelativeLayout layoutMain;
	RelativeLayout layoutCountdown;
	Button btnMinMinus;
	Button btnMinPlus;
	Button btnSecMinus;
	Button btnSecPlus;
	TextView textMin;
	TextView textSec;
	Button btnStart;
	Button btnReset;
	ImageView mLogoImage;
	ImageView mArcImage;
	TextView textTime;
	TextView textPaused;
	/**
	 * Set as soon as bindService is called, before the connection exists, so it gates unbinding
	 * while outMessenger gates sending.
	 */
	boolean mIsBound;

	/**
	 * Setup duration, kept between 0:15 and 30:45 by the button listeners and persisted in shared
	 * preferences.
	 */
	private int minutes = 0;
	private int seconds = 15;
	/**
	 * Both values are in half-second ticks, matching the service's 500 ms timer, so 1:30 gives
	 * 180.
	 */
	private int startvalue = 0;
	private int countvalue = 0;
	
	private boolean paused = false;

	
	// Messenger for communicating with service
	final Messenger inMessenger = new Messenger(new IncomingHandler(this));
	/**
	 * Null until onServiceConnected runs and again after the service crashes, so every send checks
	 * it first.
	 */
	private Messenger outMessenger = null;

	// Used to handle the screen when the service has been killed off
	void informOfServiceThreadSuicide()
	{
		// Unbinds before stopping so the service is no longer held by a binding when the stop
		// request arrives.
		doUnbindService();
		stopService(new Intent(MainActivity.this, CountdownService.class));
		ShowMainScreen();
	}	


	/**
	 * The start and the count are both in half-seconds.
	 */
	void ShowTimeLeft(int start, int count)
	{
		this.startvalue = start;
		this.countvalue = count;
		// The service starts counting at start + 2, so the first ticks are clamped to show the
		// full duration.
		if(countvalue>startvalue) countvalue = startvalue;
		
		int secvalue;
		// Integer division truncates toward zero, so count -5 gives -2, made positive as 2; count
		// 185 gives 92 seconds, shown as 1:32.
		secvalue = this.countvalue / 2;
		if(secvalue<0) secvalue= -secvalue;
		int minvalue;
		minvalue = secvalue / 60;
		secvalue = secvalue - minvalue * 60;

		// Counts 0 and -1 both give 0 seconds and show 0:00; from -2 on the overrun is shown as
		// -0N or -NN.
		if(this.countvalue>-2)
		{
			if(secvalue<10)
				textTime.setText(""+ minvalue + ":0" + secvalue);
			else
				textTime.setText(""+ minvalue + ":" + secvalue);
		}
		else
		{
			// Minutes are dropped here, and the service stops itself once the count passes -120,
			// so the overrun stays within one minute.
			if(secvalue<10)
				textTime.setText("-0" + secvalue);
			else
				textTime.setText("-" + secvalue);
		}
		
		if(this.countvalue>0)
		{
			// The arc shrinks with the remaining fraction, starting at the top (270 degrees):
			// start 60, count 30 gives 180 degrees; blue means paused, white running.
			float angle = (float) this.countvalue  / (float) this.startvalue * 360F;
			ShapeDrawable progressArc = new ShapeDrawable(new ArcShape(270, angle));
			progressArc.setIntrinsicHeight(400);
			progressArc.setIntrinsicWidth(400);
			if(paused)
			progressArc.getPaint().setColor(0xFF0000FF);
			else 
			progressArc.getPaint().setColor(0xFFFFFFFF);
			mArcImage.setImageDrawable(progressArc);
		}
		else 
		if(this.countvalue%2==0)
		{
			mArcImage.setImageDrawable(null);
		}
		else
		{
			// Negative odd counts give a remainder of -1, so expired ticks alternate between this
			// square and the empty image above, making it blink twice a second.
			ShapeDrawable progressArc = new ShapeDrawable(new RectShape());
			progressArc.setIntrinsicHeight(200);
			progressArc.setIntrinsicWidth(200);
			// Yellow for the first 15 seconds overdue (count above -30), orange up to 30 seconds,
			// then red.
			if(this.countvalue>-30)
			progressArc.getPaint().setColor(0xFFFFFF00);
			else if(this.countvalue>-60)
			progressArc.getPaint().setColor(Color.parseColor("#FFA500"));
			else
			progressArc.getPaint().setColor(0xFFFF0000);
			mArcImage.setImageDrawable(progressArc);
		}
	}
	
	// Handle messages from the service
	static class IncomingHandler extends Handler 
	{
		/**
		 * Weak reference so queued messages don't keep a destroyed activity alive; messages
		 * arriving after collection are dropped.
		 */
		private final WeakReference<MainActivity> mTarget; 

		IncomingHandler(MainActivity target) 
		{
			mTarget = new WeakReference<MainActivity>(target);
		}

		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			final MainActivity target = mTarget.get();
			
			if (target != null) 
			{
				switch (msg.what) 
				{
					case CountdownService.MSG_THREAD_SUICIDE:
						target.informOfServiceThreadSuicide();
						break;
					case CountdownService.MSG_CURRENT_VALUES:
						target.ShowTimeLeft(msg.arg1, msg.arg2);
						break;
					// The service sends its paused status on registration and on each update
					// request, so this also restores the countdown screen after the activity is
					// recreated.
					case CountdownService.MSG_SET_PAUSED:
						if(msg.arg1==1)
							target.paused = true;
						else
							target.paused = false;
						target.ShowCountdownScreen();
						break;
					default:
						break;
				}
			}
		}
	}
	
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		public void onServiceConnected(ComponentName className, IBinder service) 
		{
			outMessenger = new Messenger(service); // Link to the interface for communicating with the service (out)
			try {
				// On registration the service replies with the paused status and current values,
				// filling the screen without waiting for a tick.
				Message msg = Message.obtain(null, CountdownService.MSG_REGISTER_CLIENT); // First message is to indicate we want to register for messages
				msg.replyTo = inMessenger; // out messages will be delivered to inMessenger
				outMessenger.send(msg); // Send the message to the service
			} catch (RemoteException e) {
				// Service has crashed before we were able to register
			}
		}
		public void onServiceDisconnected(ComponentName className) 
		{
			// Triggered if the service crashes. This is not the same as unbind/bind
			outMessenger = null; // Indicate the service is no longer bound
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		setTitle(R.string.app_name_long);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		try
		{
		// Defaults to 3:00 on first launch.
		minutes = preferences.getInt("minutes", 3);
		seconds = preferences.getInt("seconds", 0);
		}
		catch (NumberFormatException e){}
		
		// When the launcher starts a second copy on top of an existing task, this copy closes
		// itself so the running countdown screen stays in front.
		if (!isTaskRoot()) 
	    {
	        final Intent intent = getIntent();
	        final String intentAction = intent.getAction();
	        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
	            finish();
	            return;
	        }
	    }

		layoutMain = (RelativeLayout) findViewById(R.id.RelativeLayout01);
		layoutCountdown = (RelativeLayout) findViewById(R.id.RelativeLayout02);
		btnMinPlus = (Button) findViewById(R.id.btnMinPlus);
		btnMinMinus = (Button) findViewById(R.id.btnMinMinus);
		btnSecPlus = (Button) findViewById(R.id.btnSecPlus);
		btnSecMinus = (Button) findViewById(R.id.btnSecMinus);
		textMin = (TextView) findViewById(R.id.textMin);
		textSec = (TextView) findViewById(R.id.textSec);
		btnStart = (Button) findViewById(R.id.btnStart);
		btnReset = (Button) findViewById(R.id.btnReset);
		textTime = (TextView) findViewById(R.id.textTime);
		mArcImage = (ImageView) findViewById(R.id.arc_image);
		textPaused = (TextView) findViewById(R.id.textPaused);
		mLogoImage = (ImageView) findViewById(R.id.logo_image);
		
		btnMinPlus.setOnClickListener(ListenerBtnMinPlus);
		btnMinMinus.setOnClickListener(ListenerBtnMinMinus);
		btnSecPlus.setOnClickListener(ListenerBtnSecPlus);
		btnSecMinus.setOnClickListener(ListenerBtnSecMinus);
		btnStart.setOnClickListener(ListenerBtnStart);
		btnReset.setOnClickListener(ListenerBtnReset);
		mArcImage.setOnClickListener(ListenerImgPress);
		
		CheckIfServiceIsRunning();
	}

	// On resume, if bound to the service, ask it for the current values
	@Override
	public void onResume() 
	{
		super.onResume();
		
		// Only asks for values when already connected; otherwise the registration reply in
		// onServiceConnected supplies them.
		if(mIsBound) if(outMessenger!=null) 
		{
			try {
				Message msg = Message.obtain(null, CountdownService.MSG_REQUEST_UPDATE, 0, 0);
				msg.replyTo = inMessenger;
				outMessenger.send(msg);
			} catch (RemoteException e) { }
		}
		
		RefreshSetMinutesSeconds();
	}
	
	/**
	 * Uses the service's static running flag so a recreated activity rebinds to a countdown in
	 * progress; with no service, leftover notifications are cleared.
	 */
	private void CheckIfServiceIsRunning() 
	{
		//If the service is running when the activity starts, we want to automatically bind to it.
		if (CountdownService.isRunning()) 
		{
			doBindService();
			mLogoImage.setVisibility(View.GONE);
			ShowCountdownScreen();
		}
		else
		{
			NotificationManager mNM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			mNM.cancelAll();
		}
	}
	
	private View.OnClickListener ListenerBtnMinPlus = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(minutes<30) minutes = minutes + 1;
			RefreshSetMinutesSeconds();
			SaveMinutesSeconds();
		}
	};
	
	private View.OnClickListener ListenerBtnMinMinus = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(minutes>0) minutes = minutes - 1;
			// Going from 1:00 down to 0:00 is replaced by 0:15, the shortest allowed duration.
			if(minutes==0&&seconds==0) seconds = 15;
			RefreshSetMinutesSeconds();
			SaveMinutesSeconds();
		}
	};
	
	private View.OnClickListener ListenerBtnSecPlus = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Adding 15 to 45 wraps to 0 and carries a minute, unless minutes are already at 30.
			seconds = seconds + 15;
			if(seconds>=60)
			{
			seconds = seconds - 60;
			if(minutes<30) minutes = minutes + 1;
			}
			RefreshSetMinutesSeconds();
			SaveMinutesSeconds();
		}
	};
	
	private View.OnClickListener ListenerBtnSecMinus = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			seconds = seconds - 15;
			if(seconds<0)
			{
			seconds = seconds + 60;
			if(minutes>0) minutes = minutes - 1;
			}
			// Borrowing a minute: 1:00 minus 15 gives 0:45; 0:15 minus 15 gives 0:00, raised back
			// to 15.
			if(minutes==0&&seconds<15) seconds = 15;
			RefreshSetMinutesSeconds();
			SaveMinutesSeconds();
		}
	};
	
	private View.OnClickListener ListenerBtnStart = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mLogoImage.setVisibility(View.GONE);
			// 2:30 gives (120 + 30) * 2 = 300 half-second ticks, passed to the service as the
			// "startat" extra.
			startvalue = (minutes * 60 + seconds) * 2;
			mArcImage.setImageDrawable(null);
			textTime.setText("");
			paused = false;
			ShowCountdownScreen();
			Intent mIntent = new Intent(MainActivity.this, CountdownService.class);
	        mIntent.putExtra("startat", startvalue);
			startService(mIntent);
			doBindService();
		}
	};
	
	private View.OnClickListener ListenerBtnReset = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			ShowMainScreen();
			doUnbindService();
			stopService(new Intent(MainActivity.this, CountdownService.class));
		}
	};
	
	private View.OnClickListener ListenerImgPress = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			if(paused)
			{
				paused = false;
				try {
					Message msg = Message.obtain(null, CountdownService.MSG_SET_PAUSED, 0, 0);
					msg.replyTo = inMessenger;
					if(outMessenger!=null) outMessenger.send(msg);
				} catch (RemoteException e) { }
				ShowCountdownScreen();
				ShowTimeLeft(startvalue, countvalue);
			}
			else
			{
				// Once the count has reached zero, tapping the image dismisses the finished timer
				// instead of pausing it.
				if(countvalue<1)
				{
					ShowMainScreen();
					doUnbindService();
					stopService(new Intent(MainActivity.this, CountdownService.class));
				}
				else
				{
					paused = true;
					try {
						Message msg = Message.obtain(null, CountdownService.MSG_SET_PAUSED, 1, 0);
						msg.replyTo = inMessenger;
						if(outMessenger!=null) outMessenger.send(msg);
					} catch (RemoteException e) { }
					ShowCountdownScreen();
					ShowTimeLeft(startvalue, countvalue);
				}
			}
			
		}
	};
	
	void RefreshSetMinutesSeconds()
	{
		textMin.setText(""+minutes+" m");
		// Seconds are zero-padded so 5 shows as 05 s.
		if(seconds<10)
			textSec.setText("0"+seconds+" s");
		else
			textSec.setText(""+seconds+" s");
	}
	
	void SaveMinutesSeconds()
	{
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		try
		{
		SharedPreferences.Editor e = preferences.edit();
	    e.putInt("minutes", minutes);
	    e.putInt("seconds", seconds);
	    e.commit();
		}
		catch (NumberFormatException e){}
	}
	
	void ShowCountdownScreen()
	{
		layoutMain.setVisibility(View.GONE);
		layoutCountdown.setVisibility(View.VISIBLE);
		
		// The reset button and paused label only appear while paused, so a running countdown can
		// only be paused or dismissed by tapping the image.
		if(paused)
		{
			btnReset.setVisibility(View.VISIBLE);
			textPaused.setVisibility(View.VISIBLE);
		}
		else
		{
			btnReset.setVisibility(View.GONE);
			textPaused.setVisibility(View.GONE);
		}
		
	    // Keeps the display awake and full-screen while counting; ShowMainScreen clears both
	    // flags.
	    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	void ShowMainScreen()
	{
		layoutMain.setVisibility(View.VISIBLE);
		layoutCountdown.setVisibility(View.GONE);
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}
	
	void doBindService() 
	{
		bindService(new Intent(this, CountdownService.class), mConnection, BIND_AUTO_CREATE); // Attempts to establish a connection with the service.  We use an explicit class name because we want to specifically interact with that service. Second parameter is a handler for the service connection. Third is a flag to indicate we should start the service if it is not already running.
		// If a connection from an earlier bind is still open, outMessenger is already set and the
		// update below is requested at once; otherwise onServiceConnected registers later.
		mIsBound = true;
		// If already connected to the service, ask it for the current values.
		if(this.outMessenger!=null) 
		{
			try {
				Message msg = Message.obtain(null, CountdownService.MSG_REQUEST_UPDATE, 0, 0);
				msg.replyTo = inMessenger;
				outMessenger.send(msg);
			} catch (RemoteException e) { }
		}
	}

	void doUnbindService() 
	{
		if(mIsBound)
		{
			// Unregistering first stops the service from sending to this Messenger once the
			// connection is gone.
			if(outMessenger!=null) 
			{
				try {
					Message msg = Message.obtain(null, CountdownService.MSG_UNREGISTER_CLIENT);
					msg.replyTo = inMessenger;
					outMessenger.send(msg);
				} catch (RemoteException e) {}
			}
			unbindService(mConnection);	// Detach our existing connection.
			// Cleared so repeated calls, such as reset followed by onDestroy, don't unbind twice.
			mIsBound = false;
		}
	}

	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		try 
		{
			// Drops the binding when the activity goes away; the started service keeps counting
			// and a new activity rebinds via CheckIfServiceIsRunning.
			doUnbindService();
		} catch (Throwable t) {}
	}
}
