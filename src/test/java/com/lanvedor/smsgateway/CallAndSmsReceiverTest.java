/*
 * Drives the receiver with real broadcasts on Robolectric's application, then checks what was
 * posted through the shadow notification manager. Each broadcast is followed by idling the main
 * looper, so the receiver has finished before any assertion runs. The tests cover caller-ID on
 * ringing, a call-ended notice with its duration, missed and outbound calls, multi-segment SMS and
 * unknown numbers. They depend on the receiver's static fields and on the leads fixture in
 * assets/leads.json.
 */
package com.lanvedor.smsgateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class CallAndSmsReceiverTest {

    /**
     * The number is kept with its "+" and country code, so a match depends on the receiver's digit
     * stripping and on LeadLookup's country-code rule.
     */
    static final String LEAD_NUMBER = "+15550102233"; // lead 1 in assets/leads.json

    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() {
        manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        notifications = shadowOf(manager);
        // Without this reset, a lead left pending by a ringing call in one test would make an idle
        // broadcast in the next test post a call-ended notice.
        CallAndSmsReceiver.pendingLeadJson = null; // process-wide state from an earlier test
        CallAndSmsReceiver.callStartTime = 0;
    }

    @Test
    public void leadCallingShowsCallerId() {
        sendPhoneState(TelephonyManager.EXTRA_STATE_RINGING, LEAD_NUMBER);

        Notification n = notifications.getNotification(9001);
        assertNotNull(n);
        assertEquals("lead_caller_id_channel", n.getChannelId());
        assertEquals("🎯 INCOMING LEAD: Priya Sharma", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Office Fit-out • $12,000", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Lead Bot CRM Caller ID", n.extras.getCharSequence(Notification.EXTRA_SUB_TEXT).toString());
        assertEquals("call", n.category);
        assertEquals(Notification.PRIORITY_MAX, n.priority);
        assertEquals(R.mipmap.ic_launcher, n.icon);
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        // getSavedIntent reads the intent wrapped in the PendingIntent, which is what a tap would
        // deliver to MainActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("open_lead_status", tap.getStringExtra("lead_action"));
        assertEquals(1, tap.getIntExtra("lead_id", 0));
        assertEquals("Priya Sharma", tap.getStringExtra("lead_name"));
        assertEquals(LEAD_NUMBER, tap.getStringExtra("lead_phone"));
    }

    @Test
    public void answeredLeadCallEndsWithItsDuration() {
        sendPhoneState(TelephonyManager.EXTRA_STATE_RINGING, LEAD_NUMBER);
        sendPhoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, LEAD_NUMBER);
        // Moving the start time back makes the measured call 125400 ms long. The expected 125 s
        // and "2m 5s" (125/60 = 2, 125%60 = 5) show that the fraction is dropped.
        CallAndSmsReceiver.callStartTime -= 125_400; // the call was answered 125.4 s ago
        sendPhoneState(TelephonyManager.EXTRA_STATE_IDLE, LEAD_NUMBER);

        Notification n = notifications.getNotification(9002);
        assertEquals("📞 Call Ended: Priya Sharma (2m 5s)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The intent saved with the posted notice must keep lead 1 and 125 s, even after another
        // lead's ringing updates the receiver's state.
        sendPhoneState(TelephonyManager.EXTRA_STATE_RINGING, "+819055501234"); // lead 1001 calls before the tap
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("open_call_log", tap.getStringExtra("lead_action"));
        assertEquals(1, tap.getIntExtra("lead_id", 0));
        assertEquals(125, tap.getIntExtra("call_duration", -1));
    }

    @Test
    public void missedLeadCallSaysZeroAndCallWithoutLeadPostsNothing() {
        sendPhoneState(TelephonyManager.EXTRA_STATE_RINGING, LEAD_NUMBER);
        // The idle broadcast carries no number, so the notice depends on the lead remembered from
        // ringing. With no answer, the title reads "(0s)" and has no minutes part.
        sendPhoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        Notification n = notifications.getNotification(9002);
        assertEquals("📞 Call Ended: Priya Sharma (0s)", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());

        manager.cancelAll();
        // An off-hook state with no earlier ringing and no number leaves no pending lead, so
        // hanging up posts nothing.
        sendPhoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null); // an outbound call
        sendPhoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertEquals(0, notifications.size());
    }

    @Test
    public void leadSmsSegmentsAreJoined() {
        // The sender digits have a leading "1" that the stored "555-010-4477" lacks, so this also
        // tests the country-code match. Both segments arrive in one broadcast and must be joined
        // in order.
        sendSms("15550104477", "Can we move the ", "demo to Friday?");

        Notification n = notifications.getNotification(4002);
        assertEquals("lead_sms_channel", n.getChannelId());
        assertEquals("💬 SMS from Lead: Marco Rossi", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Can we move the demo to Friday?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Can we move the demo to Friday?", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("open_lead_status", tap.getStringExtra("lead_action"));
        assertEquals(2, tap.getIntExtra("lead_id", 0));
    }

    @Test
    public void unknownNumberPostsNothing() {
        sendPhoneState(TelephonyManager.EXTRA_STATE_RINGING, "+15559876543");
        sendPhoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        sendSms("15559876543", "Hello");
        assertEquals(0, notifications.size());
        // An unknown caller must not leave a pending lead behind for a later idle broadcast to
        // report.
        assertNull(CallAndSmsReceiver.pendingLeadJson);
    }

    /**
     * A null number is still put as an extra, which mimics broadcasts that carry no caller number.
     */
    static void sendPhoneState(String state, String number) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    /** One SMS_RECEIVED broadcast holding a PDU segment for each body. */
    static void sendSms(String senderDigits, String... bodies) {
        byte[][] pdus = new byte[bodies.length][];
        for (int i = 0; i < bodies.length; i++) pdus[i] = smsPdu(senderDigits, bodies[i]);
        // "format" marks the PDUs as 3GPP (GSM), matching how smsPdu builds them.
        send(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", pdus).putExtra("format", "3gpp"));
    }

    static void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Idling runs the queued broadcast delivery, so the receiver has finished by the time this
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A GSM SMS-DELIVER PDU from an international number, its body in UCS-2. */
    private static byte[] smsPdu(String senderDigits, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00); // no SMSC address
        pdu.write(0x04); // SMS-DELIVER, no more messages
        // The address length counts digits, not bytes: 11 digits fill 6 bytes.
        pdu.write(senderDigits.length());
        pdu.write(0x91); // international
        for (int i = 0; i < senderDigits.length(); i += 2) {
            // Digits are packed two per byte with the second digit in the high nibble, and an odd
            // count is padded with F: "155" becomes 0x51, 0xF5.
            int high = i + 1 < senderDigits.length() ? senderDigits.charAt(i + 1) - '0' : 0xF;
            pdu.write(high << 4 | (senderDigits.charAt(i) - '0'));
        }
        pdu.write(0x00); // protocol id
        pdu.write(0x08); // UCS-2
        pdu.writeBytes(new byte[] {0x62, 0x21, 0x61, 0x01, 0, 0, 0}); // time stamp
        // UTF-16BE gives two bytes per character, and the length byte counts those bytes, so
        // "Hello" writes 10.
        byte[] userData = body.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(userData.length);
        pdu.writeBytes(userData);
        return pdu.toByteArray();
    }
}
