/*
 * Checks findLead against the bundled fixture, covering differently formatted numbers, a number
 * with a country code, and near misses that must find nothing.
 */
package leads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LeadLookupTest {

    @Test
    public void findsLeadWhateverTheNumbersFormatting() {
        Context context = RuntimeEnvironment.getApplication();
        // Lead 2 is stored as "555-010-4477", lead 1001 as "+81 90 5550 1234".
        assertEquals(2, LeadLookup.findLead(context, "+1 555 010 4477").optInt("id"));
        assertEquals(2, LeadLookup.findLead(context, "(555) 0104477").optInt("id"));
        // "9055501234" against "819055501234" leaves a 2-digit prefix on a 10-digit tail, so it
        // matches.
        assertEquals(1001, LeadLookup.findLead(context, "9055501234").optInt("id"));
        assertNull(LeadLookup.findLead(context, "555-010-4478"));
        // The prefix here is 4 digits, one more than allowed, so there is no match.
        assertNull(LeadLookup.findLead(context, "+1234 555 010 4477"));
        // Only 4 digits, under the 7-digit minimum, so a matching tail alone is not enough.
        assertNull(LeadLookup.findLead(context, "4477"));
    }
}
