/*
 * Runs a whole scenario and prints the results instead of asserting. It opens MainActivity from
 * the launcher, then plays ringing, answered and idle for the given number. Next it sends the SMS
 * text cut into segments, prints every active notification and opens MainActivity from the
 * call-ended tap. It reuses the broadcast and text-reading helpers of the two test classes, so it
 * behaves like those tests.
 */
package com.lanvedor.smsgateway;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not part of the test run: does the phone's part under Robolectric and prints what the
 * app does. Opens MainActivity as the launcher would, then sends a call from -Dnumber (ringing,
 * answered, hung up) and an SMS from that number with the text -Dsms.
 * mvn -q test -Dtest=Start -Dnumber='+1 555 010 2233' -Dsms='Can we talk today?'
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        String number = System.getProperty("number");
        // No default is given, because the number decides which lead, if any, is announced.
        if (number == null) throw new IllegalArgumentException("give the caller's number: -Dnumber=...");
        String sms = System.getProperty("sms", "Hello");

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity launched = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("MainActivity from the launcher: " + MainActivityTest.shownText(launched));
        System.out.println("  asks for: " + String.join(", ", shadowOf(launched).getLastRequestedPermission().requestedPermissions));

        // The three states arrive with no time between them, so the printed call duration is about
        // zero seconds.
        for (String state : new String[] {TelephonyManager.EXTRA_STATE_RINGING,
                TelephonyManager.EXTRA_STATE_OFFHOOK, TelephonyManager.EXTRA_STATE_IDLE}) {
            CallAndSmsReceiverTest.sendPhoneState(state, number);
        }
        // A UCS-2 segment holds 70 characters; a longer text arrives as several.
        String[] segments = new String[(sms.length() + 69) / 70];
        for (int i = 0; i < segments.length; i++) {
            segments[i] = sms.substring(i * 70, Math.min(sms.length(), i * 70 + 70));
        }
        // smsPdu packs each character as a digit, so "+", spaces and dashes must be stripped
        // first.
        CallAndSmsReceiverTest.sendSms(number.replaceAll("[^0-9]", ""), segments);

        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Notifications posted earlier in this run, including the caller-ID notice, are still
        // active and get listed.
        StatusBarNotification[] posted = manager.getActiveNotifications();
        System.out.println("Notifications posted: " + posted.length);
        for (StatusBarNotification sbn : posted) {
            Notification n = sbn.getNotification();
            System.out.println("  " + sbn.getId() + ": " + n.extras.getCharSequence(Notification.EXTRA_TITLE)
                + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            // Only the call-ended tap is opened, because only its intent carries the duration that
            // MainActivity formats.
            if (sbn.getId() == 9002) {
                Intent tap = shadowOf(n.contentIntent).getSavedIntent();
                Activity opened = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
                System.out.println("MainActivity from the call-ended notification:\n" + MainActivityTest.shownText(opened));
            }
        }
    }
}
