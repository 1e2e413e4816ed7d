/*
 * Looks up leads in the bundled leads.json by phone number or by id. Both finders re-read and
 * parse the whole file on every call, scan it in array order and return the first match, or null.
 * A missing or malformed file turns into an empty array, so lookups then return null and nothing
 * is thrown.
 */
package leads;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Finds leads in the CRM's leads data that ships with the app: assets/leads.json, an array of
 * lead objects with id, name, title, budget and phone.
 */
public final class LeadLookup {

    /**
     * Both sides are reduced to digits and then compared with sameNumber, so formatting never
     * decides a match.
     */
    public static JSONObject findLead(Context context, String phoneNumber) {
        String digits = digitsOf(phoneNumber);
        JSONArray leads = loadLeads(context);
        for (int i = 0; i < leads.length(); i++) {
            JSONObject lead = leads.optJSONObject(i);
            // Entries that are not objects are skipped, and a lead with no phone becomes "", which
            // sameNumber rejects.
            if (lead != null && sameNumber(digits, digitsOf(lead.optString("phone", "")))) return lead;
        }
        return null;
    }

    public static JSONObject findLeadById(Context context, int leadId) {
        JSONArray leads = loadLeads(context);
        for (int i = 0; i < leads.length(); i++) {
            JSONObject lead = leads.optJSONObject(i);
            if (lead != null && lead.optInt("id", 0) == leadId) return lead;
        }
        return null;
    }

    private static String digitsOf(String phoneNumber) {
        // A null number becomes "", which can never match.
        return phoneNumber == null ? "" : phoneNumber.replaceAll("[^0-9]", "");
    }

    /**
     * Spaces, dashes, brackets and a leading + are already gone. The numbers match when their
     * digits are equal, or when the longer one is the shorter with a country code (1 to 3 digits)
     * in front, as an incoming call carries it and a CRM record often does not.
     */
    private static boolean sameNumber(String a, String b) {
        // Without this check an empty string would match every number, because every string ends
        // with "".
        if (a.length() == 0 || b.length() == 0) return false;
        String longer = a.length() >= b.length() ? a : b;
        // This is a reference check: when the lengths are equal, a is taken as the longer and b as
        // the shorter.
        String shorter = longer == a ? b : a;
        int extra = longer.length() - shorter.length();
        // "15550104477" against "5550104477": extra 1, shorter 10 digits, so they match.
        // "12345550104477" has an extra of 4 and fails. "4477" is under 7 digits and fails, so a
        // short tail never matches a full number.
        return longer.endsWith(shorter) && (extra == 0 || (extra <= 3 && shorter.length() >= 7));
    }

    private static JSONArray loadLeads(Context context) {
        // Try-with-resources closes the asset stream on both the success path and the exception
        // path.
        try (InputStream in = context.getAssets().open("leads.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop; each pass copies only
            // the n bytes just read.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // The file is decoded as UTF-8 so that non-ASCII text in lead records comes through
            // intact.
            return new JSONArray(out.toString("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return new JSONArray();
        }
    }
}
