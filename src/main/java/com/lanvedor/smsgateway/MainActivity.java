/*
 * Gives the app its only screen, a single padded TextView, and decides what to show from the
 * starting intent. Without a "lead_action" extra it shows a fixed status line and asks for the
 * runtime permissions. With that extra it reads "lead_id", loads the lead through
 * LeadLookup.findLeadById and lists its fields. For "open_call_log" it adds the call's length,
 * which it formats from whole seconds.
 */
package com.lanvedor.smsgateway;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import leads.LeadLookup;

import org.json.JSONObject;

/**
 * Opened from the launcher, asks for the permissions that CallAndSmsReceiver needs. Opened from
 * one of its notifications, shows that lead and, for a call-ended prompt, the call's duration.
 */
public final class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView textView = new TextView(this);
        textView.setPadding(32, 32, 32, 32);
        setContentView(textView);

        Intent intent = getIntent();
        // Only notification taps carry this extra, so a null value marks a start from the launcher
        // or any other plain intent.
        String action = intent.getStringExtra("lead_action");
        if (action == null) {
            textView.setText("Lead caller ID is on: calls and SMS from your leads are announced.");
            requestReceiverPermissions();
            return;
        }

        // A missing id defaults to 0, and findLeadById also reads a stored lead without an id as
        // 0, so such a lead would be shown.
        int leadId = intent.getIntExtra("lead_id", 0);
        JSONObject lead = LeadLookup.findLeadById(this, leadId);
        if (lead == null) {
            textView.setText("Lead #" + leadId + " is not in the leads data.");
            return;
        }
        // optString gives "" for a missing field, so a label is left empty rather than showing
        // "null".
        String text = lead.optString("name") + "\n" + lead.optString("title")
            + "\nBudget: " + lead.optString("budget") + "\nPhone: " + lead.optString("phone");
        if (action.equals("open_call_log")) {
            int duration = intent.getIntExtra("call_duration", 0);
            // The value is read as whole seconds: 125 gives 2 and 5, so "2m 5s"; a missing extra
            // gives "0m 0s". Other actions, such as "open_lead_status", show no duration line.
            text += "\nCall duration: " + (duration / 60) + "m " + (duration % 60) + "s";
        }
        textView.setText(text);
    }

    private void requestReceiverPermissions() {
        List<String> permissions = new ArrayList<>(Arrays.asList(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_CALL_LOG, Manifest.permission.RECEIVE_SMS));
        // POST_NOTIFICATIONS is only a runtime permission from API 33, so it is requested only on
        // those releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        requestPermissions(permissions.toArray(new String[0]), 1);
    }
}
