/*
 * Drives MyService for up to sixty simulated seconds on Robolectric's paused main looper, and each
 * second prints the two values saved in the "TimeToNotify" preferences and any push posted. Those
 * preferences are the only link between this host and the service: what is committed before the
 * service is built is where its countdown starts, and the service rewrites them as it ticks.
 * Setting MyService.StopService at the chosen second asks the service to end. The loop also quits
 * once the service has stopped itself.
 */
package com.melviren.fuelPushManager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The game's part, a host that is not written here, played under Robolectric: it saves the times,
 * starts MyService and may cancel it. No test; run by
 * mvn -q test -Dtest=GameExample -Denergy=MS -Dreminder=S [-Dstop=S]
 */
@RunWith(RobolectricTestRunner.class)
public class GameExample
{
  @Test
  public void run()
  {
    Context context = RuntimeEnvironment.getApplication();
    SharedPreferences settings = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
    SharedPreferences.Editor prefEditor = settings.edit();
    if (System.getProperty("energy") != null)
    {
        // Integer.getInteger parses the property; a value that is not a number yields null, and
        // unboxing that null throws here.
        prefEditor.putInt("TimeInMilis", Integer.getInteger("energy"));
    }
    if (System.getProperty("reminder") != null)
    {
        prefEditor.putInt("ReminderCallDuration", Integer.getInteger("reminder"));
    }
    // commit writes synchronously, so the service created next reads these values.
    prefEditor.commit();
    // The default 0 never matches, since seconds count from 1.
    int stop = Integer.getInteger("stop", 0);
    MyService service = Robolectric.buildService(MyService.class).create().startCommand(0, 1).get();
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    for (int second = 1; second <= 60 && !shadowOf(service).isStoppedBySelf(); second++)
    {
      if (second == stop)
      {
          MyService.StopService = true;
      }
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      System.out.println("second " + second + ": TimeInMilis=" + settings.getInt("TimeInMilis", 0)
          + " ReminderCallDuration=" + settings.getInt("ReminderCallDuration", 0));
      for (int id = 1; id <= 2; id++)
      {
        Notification push = shadowOf(manager).getNotification(id);
        if (push != null)
        {
          System.out.println("  push " + id + ": " + shadowOf(push).getContentTitle() + " / " + shadowOf(push).getContentText()
              + ", icon " + context.getResources().getResourceEntryName(push.icon)
              + ", opens " + shadowOf(push.contentIntent).getSavedIntent().getComponent().flattenToShortString());
          // Cancelling keeps the same push from being printed again in later seconds.
          manager.cancel(id);
        }
      }
    }
    System.out.println("service stopped itself: " + shadowOf(service).isStoppedBySelf());
  }
}
