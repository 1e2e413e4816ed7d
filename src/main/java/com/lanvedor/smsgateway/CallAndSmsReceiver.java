/*
 * Reacts to phone-state and incoming-SMS broadcasts by looking the number up through LeadLookup
 * and, when a lead matches, posting notifications that open MainActivity on that lead. Call
 * handling spans separate broadcasts and links them through two static fields: ringing stores the
 * matched lead as JSON, off-hook stamps a start time, and idle uses both to post a call-ended
 * notice with the duration before clearing them. SMS handling joins the bodies of all segments in
 * one broadcast and looks up the sender once. Each show method creates the channels itself before
 * posting, so callers need no setup step.
 */
package com.lanvedor.smsgateway;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BaseBundle;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import leads.LeadLookup;

import org.json.JSONObject;

/**
 * Listens for phone state broadcasts and incoming SMS and shows notifications for known leads.
 */
public final class CallAndSmsReceiver extends BroadcastReceiver {

    /**
     * Holds the lead matched at ringing, as JSON text, until the next idle state; being static, it
     * carries state between separate broadcasts only for the life of the process. Null means no
     * lead call is in progress, and idle then posts nothing.
     */
    public static String pendingLeadJson = null;
    /**
     * Wall-clock millis recorded at off-hook; 0 means no off-hook was seen since the last idle,
     * which makes the computed duration 0.
     */
    public static long callStartTime = 0;

    /**
     * Routes by action to the two handlers; any Throwable is printed and swallowed so a failure in
     * one broadcast does not propagate out of the receiver.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            String action = intent.getAction();
            if (action == null) return;

            if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                handlePhoneState(context, intent);
            } else if (action.equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
                handleSmsReceived(context, intent);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void handlePhoneState(Context context, Intent intent) {
        try {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            // Without a state extra there is no way to tell which call phase this is, so the
            // broadcast is ignored.
            if (state == null) return;

            String incomingNumber = null;
            try {
                // The number extra may be absent or unreadable; failure leaves it null, and only
                // the ringing branch depends on it.
                incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
            } catch (Throwable ignored) {
            }

            if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                // INCOMING CALL - INSTANT CALLER ID PUSH
                if (incomingNumber == null || incomingNumber.length() == 0) return;

                // findLead returns null for unknown numbers, and only a match sets
                // pendingLeadJson, so calls from non-leads produce no notice at ringing or at
                // idle.
                JSONObject lead = LeadLookup.findLead(context, incomingNumber);
                if (lead != null) {
                    // Stored as text and parsed again at idle, so the idle branch works from this
                    // snapshot rather than a live object.
                    pendingLeadJson = lead.toString();
                    showIncomingLeadNotification(context, lead, incomingNumber);
                }
            } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                // STARTED TALKING (ANSWERED OR DIALED OUTBOUND)
                callStartTime = System.currentTimeMillis();
            } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                // HUNG UP OR CALL REJECTED / ENDED
                if (pendingLeadJson != null) {
                    // Calculate duration in seconds
                    int durationSeconds = 0;
                    // A call rejected while ringing never goes off-hook, so it gets a 0s notice.
                    // Example: off-hook at 10:00:00.000 and idle at 10:02:05.900 give 125900 ms,
                    // and integer division yields 125 seconds.
                    if (callStartTime > 0) {
                        long endTime = System.currentTimeMillis();
                        durationSeconds = (int) ((endTime - callStartTime) / 1000);
                    }
                    
                    try {
                        // If the stored text fails to parse, the notice is skipped but the reset
                        // below still runs.
                        JSONObject leadObj = new JSONObject(pendingLeadJson);
                        showCallEndedNotification(context, leadObj, durationSeconds);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Reset state
                callStartTime = 0;
                // The reset runs on every idle, lead or not, so the next call starts with no stale
                // lead or start time.
                pendingLeadJson = null;
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void handleSmsReceived(Context context, Intent intent) {
        try {
            BaseBundle bundle = intent.getExtras();
            if (bundle == null) return;

            // The pdus extra carries one byte array per message segment, so a long SMS arrives as
            // several entries in one broadcast.
            Object rawData = bundle.get("pdus");
            // Any value that is not an Object array ends processing without a notice.
            Object[] pdus = (rawData instanceof Object[]) ? (Object[]) rawData : null;
            if (pdus == null) return;

            // The format may be null; it is passed as-is to createFromPdu.
            String format = bundle.getString("format");
            StringBuilder combinedMessageBody = new StringBuilder();
            String sender = "";

            // Segment bodies are appended in array order; entries that are not byte arrays or fail
            // to decode are skipped.
            for (Object pdu : pdus) {
                byte[] rawPdu = (pdu instanceof byte[]) ? (byte[]) pdu : null;
                if (rawPdu == null) continue;

                SmsMessage sms = SmsMessage.createFromPdu(rawPdu, format);
                if (sms == null) continue;

                // The display address is preferred, falling back to the originating address and
                // then to an empty string.
                String displaySender = sms.getDisplayOriginatingAddress();
                if (displaySender == null) {
                    displaySender = sms.getOriginatingAddress();
                }
                if (displaySender == null) {
                    displaySender = "";
                }
                // Overwritten per segment, so the address of the last decodable segment is the one
                // used for the lookup.
                sender = displaySender;

                String body = sms.getMessageBody();
                if (body != null) {
                    combinedMessageBody.append(body);
                }
            }

            // An empty sender, from no decodable segment or no address, skips the lookup entirely.
            if (sender != null && sender.length() > 0) {
                JSONObject lead = LeadLookup.findLead(context, sender);
                if (lead != null) {
                    showLeadSmsNotification(context, lead, combinedMessageBody.toString());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showIncomingLeadNotification(Context context, JSONObject leadObj, String phoneNumber) {
        try {
            // With no notification service nothing is posted.
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            createNotificationChannels(notificationManager);

            // optString and optInt fill in defaults for missing fields; leads without an id all
            // get 0 and therefore share request code 0.
            String leadName = leadObj.optString("name", "Lead Client");
            String leadTitle = leadObj.optString("title", "Active Lead Deal");
            String budget = leadObj.optString("budget", "");
            int leadId = leadObj.optInt("id", 0);

            Intent launchIntent = new Intent(context, MainActivity.class);
            // NEW_TASK is needed because the activity is started from a receiver context rather
            // than an activity; CLEAR_TOP reuses an existing MainActivity instance in that task.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("lead_action", "open_lead_status");
            launchIntent.putExtra("lead_id", leadId);
            launchIntent.putExtra("lead_name", leadName);
            launchIntent.putExtra("lead_phone", phoneNumber);

            // Each notification kind uses its own remainder of 3: 0 for incoming, 1 for call-ended,
            // 2 for SMS. Request codes stay distinct across kinds and leads while leadId * 3 fits an int.
            int requestCode = leadId * 3;
            // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // request code, so a repeat notice for the same lead carries fresh data; the
            // mutability flag must be given on recent Android versions.
            int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, launchIntent, intentFlags);

            // Example: title "Villa" and budget "50k" give "Villa • 50k"; an empty budget gives
            // just "Villa".
            String notifyText = leadTitle + (budget != null && budget.length() > 0 ? " • " + budget : "");

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LEAD_CHANNEL_ID);
            builder.setSmallIcon(getNotificationIcon(context));
            builder.setContentTitle("🎯 INCOMING LEAD: " + leadName);
            builder.setContentText(notifyText);
            builder.setSubText("Lead Bot CRM Caller ID");
            builder.setPriority(NotificationCompat.PRIORITY_MAX);
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();

            if (notification != null) {
                try {
                    // The fixed id 9001 means a new incoming-lead notice replaces the previous one
                    // instead of stacking.
                    notificationManager.notify(9001, notification);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void showLeadSmsNotification(Context context, JSONObject leadObj, String messageBody) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            createNotificationChannels(notificationManager);

            String leadName = leadObj.optString("name", "Lead Client");
            int leadId = leadObj.optInt("id", 0);

            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra("lead_action", "open_lead_status");
            launchIntent.putExtra("lead_id", leadId);

            // Remainder 2 marks the SMS kind under the request-code scheme described above.
            int requestCode = leadId * 3 + 2;
            int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, launchIntent, intentFlags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, SMS_CHANNEL_ID);
            builder.setSmallIcon(getNotificationIcon(context));
            builder.setContentTitle("💬 SMS from Lead: " + leadName);
            // The collapsed view shows the text on one line; the big-text style below shows the
            // whole joined message when expanded.
            builder.setContentText(messageBody);
            
            // Expanded style showing the full message
            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(messageBody);
            builder.setStyle(bigTextStyle);

            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();
            if (notification != null) {
                try {
                    // The id depends on the lead, so a later SMS from the same lead replaces its
                    // earlier notice while different leads stack.
                    notificationManager.notify(4000 + leadId, notification);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void showCallEndedNotification(Context context, JSONObject leadObj, int durationSeconds) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) return;

            createNotificationChannels(notificationManager);

            String leadName = leadObj.optString("name", "Lead Client");
            int leadId = leadObj.optInt("id", 0);
            // Example: 125 seconds gives "2m 5s"; 59 gives "59s".
            String durationString = durationSeconds >= 60 
                ? (durationSeconds / 60) + "m " + (durationSeconds % 60) + "s"
                : durationSeconds + "s";

            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // A different action from the other notices makes MainActivity open the call log, with
            // the duration passed along as an extra.
            launchIntent.putExtra("lead_action", "open_call_log");
            launchIntent.putExtra("lead_id", leadId);
            launchIntent.putExtra("call_duration", durationSeconds);

            int requestCode = leadId * 3 + 1;
            int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, launchIntent, intentFlags);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LEAD_CHANNEL_ID);
            builder.setSmallIcon(getNotificationIcon(context));
            builder.setContentTitle("📞 Call Ended: " + leadName + " (" + durationString + ")");
            builder.setContentText("Tap to update pipeline status & follow-up notes.");
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            builder.setAutoCancel(true);
            builder.setContentIntent(pendingIntent);

            Notification notification = builder.build();
            if (notification != null) {
                try {
                    // Fixed id 9002 keeps one call-ended notice visible at a time.
                    notificationManager.notify(9002, notification);
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static final String LEAD_CHANNEL_ID = "lead_caller_id_channel";
    private static final String SMS_CHANNEL_ID = "lead_sms_channel";

    public static void createNotificationChannels(NotificationManager notificationManager) {
        // Channels exist only from API 26; on older versions the builder's channel id is ignored.
        // Creating a channel that already exists updates its name and description but keeps the
        // importance the user has set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel callChannel = new NotificationChannel(
                LEAD_CHANNEL_ID,
                "Lead Caller ID & Call Alerts",
                NotificationManager.IMPORTANCE_HIGH
            );
            callChannel.setDescription("Displays live Truecaller-style caller ID and post-call logging prompts for CRM leads");
            callChannel.enableVibration(true);
            notificationManager.createNotificationChannel(callChannel);

            NotificationChannel smsChannel = new NotificationChannel(
                SMS_CHANNEL_ID,
                "Lead SMS Messages",
                NotificationManager.IMPORTANCE_HIGH
            );
            smsChannel.setDescription("Notifications for incoming SMS messages received from active leads");
            smsChannel.enableVibration(true);
            notificationManager.createNotificationChannel(smsChannel);
        }
    }

    public static int getNotificationIcon(Context context) {
        try {
            // getIdentifier returns 0 when no resource matches, so the lookup tries the mipmap,
            // then the drawable, and finally falls back to the system's default app icon.
            int id = context.getResources().getIdentifier("ic_launcher", "mipmap", context.getPackageName());
            if (id != 0) return id;
            
            id = context.getResources().getIdentifier("ic_launcher", "drawable", context.getPackageName());
            if (id != 0) return id;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        return android.R.drawable.sym_def_app_icon;
    }
}
