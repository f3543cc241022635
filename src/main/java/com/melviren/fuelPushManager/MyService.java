/*
 * Runs a once-per-second countdown on a Handler, keeps two remaining amounts in the "TimeToNotify"
 * preferences, and posts a notification when each one runs out. onCreate schedules the first tick.
 * Each run of mUpdateTime calls updateTime, which loads the stored values on the first tick (while
 * isServiceActive is false), then lowers and saves both, calls showPush, and posts the next tick
 * until both have run out. Setting the static StopService flag makes the next tick zero both
 * stored values and stop the service. onDestroy and stopTimer remove any pending tick.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service
{

  /**
   * Set true once the stored countdowns are loaded; onCreate resets it so each new instance
   * reloads them from preferences.
   */
  public static boolean isServiceActive = false;
  /**
   * Read on every tick; when true, that tick clears the stored values and stops the service
   * instead of counting.
   */
  public static boolean StopService = false;
   Bitmap bmp = null;
   /**
    * Milliseconds left, lowered by 1000 each tick and saved as TimeInMilis.
    */
   int energyPushTimeLeft;
   /**
    * Lowered by 1 each tick, so it counts ticks (seconds); saved as ReminderCallDuration.
    */
   int reminderTimeLeft;
   public static String EnergyText;
   public static String ReminderText;
   public static String PackageName;
   
  @Override
  public void onCreate()
  {
    super.onCreate();
    isServiceActive = false;
    StopService = false;
    stopTimer();
    Log.e(""," Service Start");
    // Loading of the countdowns happens on this first tick, one second after creation, not here.
    mHandler.postDelayed(mUpdateTime, 1000);
  }
  
  @Override
  public void onDestroy()
  {
    stopTimer();
    super.onDestroy();
  }

  private final Handler mHandler = new Handler();

  
  Runnable mUpdateTime = new Runnable()
  {
    public void run()
    {
        try
        {
            updateTime();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // No new tick is posted after an exception, so stopping here also ends the countdown.
            stopSelf(); //call destroy mtd
        }
    }
  };

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The system may recreate the service after killing it.
    return START_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return null;
  }

  void updateTime()
  {
    Log.e(""," timer started ");
    if(StopService == true)
    {
        mHandler.removeCallbacks(mUpdateTime);
        Log.e(""," pause service called");
        SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt("TimeInMilis", 0);
        prefEditor.commit();
        prefEditor.putInt("ReminderCallDuration", 0);
        prefEditor.commit();
        isServiceActive = false;
        stopSelf(); 
    }
    else
    {
        if(isServiceActive == false)
        {
            isServiceActive=true;
            SharedPreferences settings = getSharedPreferences("TimeToNotify",Context.MODE_PRIVATE);
            
            int energyPushTime = settings.getInt("TimeInMilis", 0);  // default value is 0
            Log.e(""," energyPushTime = "+energyPushTime);
            int timeReminder = settings.getInt("ReminderCallDuration", 0);  // default value is 0 
            Log.e(""," timeReminder = "+timeReminder);
           energyPushTimeLeft = energyPushTime;
           reminderTimeLeft = timeReminder;
        }
        
        
        // Both values are saved every tick, so a recreated service resumes from what remains
        // rather than the starting amount.
        energyPushTimeLeft = energyPushTimeLeft -1000;
        Log.e("",""+energyPushTimeLeft);     
        SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify",Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = settings.edit();
        prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
        prefEditor.commit();
        
        reminderTimeLeft = reminderTimeLeft-1;
        Log.e("",""+reminderTimeLeft);
        prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
        prefEditor.commit();
        
      // The window makes this fire on one tick only: 2500 stored gives 1500, 500, then -500
      // (notify), and -1500 falls outside it.
      if(energyPushTimeLeft < 0  && energyPushTimeLeft >= -1000)
      {
        showPush("Your Energy is Full!!", "Right now is the time to strike on zombies.", 1);
      }
      // Fires only on the tick that reaches -1; for example, 2 stored gives 1, 0, then -1
      // (notify).
      if(reminderTimeLeft < 0  && reminderTimeLeft >= -1)
      {
        showPush("You are being missed!!", "There are some real monsters in town this Halloween.", 2);
      }
      // Stops once both have passed their notify window; until then the next tick is posted.
      if(reminderTimeLeft < -1 && energyPushTimeLeft < -1000 )
      {
        Log.e(""," Stopping Service ");
        stopSelf(); 
      }
      else
      {
          mHandler.postDelayed(mUpdateTime, 1000);    
      }
      
        
    }
  }

  void showPush(CharSequence title, CharSequence text, int id)
  {
      Log.e("showPush",title.toString());

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        int icon;

        try
        {
            // The icon comes from a fixed package; if that package is not installed, an app_icon
            // drawable lookup is used instead.
            icon = getPackageManager().getApplicationInfo("com.gng.halloween.zombie.assaultZ", 0).icon;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            icon = getResources().getIdentifier("app_icon", "drawable", "com.gng.halloween.zombie.assaultZ");
            e.printStackTrace();
        }

        Notification notification = new Notification(icon, title, System.currentTimeMillis());

        Intent notificationIntent = getPackageManager().getLaunchIntentForPackage("com.gng.halloween.zombie.assaultZ");
        // The notification id is also the request code, so the two notifications keep separate
        // PendingIntents.
        PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0);

        notification.setLatestEventInfo(this, title, text, contentIntent);

        // Auto-cancel clears the notification when the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;

        if (mNotificationManager != null)
        {
            mNotificationManager.notify(id, notification);
        }

  }

  public void stopTimer()
  {
    try
    {
        // This removes pending mUpdateTime runs, so no tick is left queued after onCreate resets
        // state or after onDestroy.
        mHandler.removeCallbacks(mUpdateTime);
    }
    catch (Exception e)
    {
    }
  }
}
