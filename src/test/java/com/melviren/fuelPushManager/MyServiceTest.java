/*
 * Checks MyService's countdown under Robolectric, where the main looper is paused and each
 * simulated second runs one tick. start seeds the two values in the "TimeToNotify" preferences and
 * creates a service, and tick advances the clock. The assert helpers then read back what the
 * service saved, or confirm that it stopped with nothing still queued. The tests expect each tick
 * to take 1000 off TimeInMilis and 1 off ReminderCallDuration. Push 1 is expected once the energy
 * value is at or below zero, and push 2 once the reminder value is.
 */
package com.melviren.fuelPushManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class MyServiceTest
{
  Context context = RuntimeEnvironment.getApplication();
  SharedPreferences settings = context.getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
  NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
  ShadowNotificationManager pushes = shadowOf(manager);

  /**
   * Only create runs here, and the tests rely on create alone to schedule the ticks.
   */
  MyService start()
  {
    return Robolectric.buildService(MyService.class).create().get();
  }

  MyService start(int energy, int reminder)
  {
    settings.edit().putInt("TimeInMilis", energy).putInt("ReminderCallDuration", reminder).commit();
    return start();
  }

  void tick(int seconds)
  {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }

  void assertSaved(int energy, int reminder)
  {
    // The default 1 keeps an absent key from passing a check for 0.
    assertEquals(energy, settings.getInt("TimeInMilis", 1));
    assertEquals(reminder, settings.getInt("ReminderCallDuration", 1));
  }

  void assertEnded(MyService service)
  {
    assertTrue(shadowOf(service).isStoppedBySelf());
    // ZERO means the looper has no task pending, so no further tick is scheduled.
    assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
  }

  @Test
  public void countsDownFromTheSavedTimesReadOnceAndSavesEveryTick()
  {
    start(5000, 10);
    tick(1);
    assertSaved(4000, 9);
    // This value is written mid-run and then ignored: the next saved value is 3000, so the service
    // reads the count once and keeps it itself.
    settings.edit().putInt("TimeInMilis", 99000).commit();
    tick(1);
    assertSaved(3000, 8);
  }

  @Test
  public void postsEachPushOnceOnItsTickThenStopsOnceBothHadTheirs()
  {
    MyService service = start(2500, 4);
    tick(2);
    assertEquals(0, pushes.size());
    tick(1);
    Notification energy = pushes.getNotification(1);
    assertEquals("Your Energy is Full!!", shadowOf(energy).getContentTitle());
    assertEquals("app_icon", context.getResources().getResourceEntryName(energy.icon));
    assertEquals(new ComponentName("com.gng.halloween.zombie.assaultZ", "com.unity3d.player.UnityPlayerActivity"),
        shadowOf(energy.contentIntent).getSavedIntent().getComponent());
    // Clearing push 1 lets the size of 1 below prove that only push 2 arrived, with no repost of
    // push 1.
    manager.cancelAll();
    tick(2);
    assertEquals(1, pushes.size());
    assertEquals("You are being missed!!", shadowOf(pushes.getNotification(2)).getContentTitle());
    assertFalse(shadowOf(service).isStoppedBySelf());
    tick(1);
    assertEnded(service);
    // Six ticks in all: 2500 - 6000 = -3500 and 4 - 6 = -2.
    assertSaved(-3500, -2);
  }

  @Test
  public void stopServiceSavesZeroForBothAndStops()
  {
    MyService service = start(5000, 10);
    tick(1);
    MyService.StopService = true;
    tick(1);
    assertSaved(0, 0);
    assertEnded(service);
    assertEquals(0, pushes.size());
  }

  @Test
  public void aNewServiceResumesFromTheSavedValuesAndIsSticky()
  {
    MyService first = start(5000, 10);
    tick(2);
    first.onDestroy();
    MyService second = start();
    tick(1);
    assertSaved(2000, 7);
    assertEquals(Service.START_STICKY, second.onStartCommand(null, 0, 1));
  }

  @Test
  public void noSavedValuesPostBothPushesOnTheFirstTick()
  {
    start();
    tick(1);
    assertNotNull(pushes.getNotification(1));
    assertNotNull(pushes.getNotification(2));
  }

  @Test
  public void aTickThatThrowsEndsTheService()
  {
    // A String under an int key makes getInt throw ClassCastException.
    settings.edit().putString("TimeInMilis", "soon").commit();
    MyService service = start();
    tick(1);
    assertEnded(service);
  }
}
