/*
 * Runs Store under Robolectric, linking an account with a fixed 64-character token before each
 * test. Jobs come from newJob, get a phase through the static put, and are then saved, archived,
 * restored or matched against recordings. Each test reads back the parked jobs, the current job or
 * the token.
 */
package kr.jalrovan.counsel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    private static final String TOKEN = "a".repeat(64);
    private final Store store = new Store(RuntimeEnvironment.getApplication());

    @Before public void link() throws Exception {
        store.linked(new JSONObject().put("token", TOKEN).put("companyName", "c").put("name", "n"));
    }

    private JSONObject job(String phase) {
        JSONObject job = store.newJob("김상담", "010-1234-5678", "call", System.currentTimeMillis());
        return Store.put(job, "phase", phase);
    }

    @Test public void savingParksADisplacedDoneJobOnlyWhileItsAudioIsUnconfirmed() {
        // Each save displaces the job before it; only the done job whose audioDeleted is not true
        // is expected under "saved_" plus its requestId.
        JSONObject unconfirmed = job("done"), confirmed = Store.put(job("done"), "audioDeleted", true);
        store.save(unconfirmed);
        store.save(confirmed);
        store.save(job("ready"));
        assertTrue(store.savedJobs().has("saved_" + unconfirmed.optString("requestId")));
        assertFalse(store.savedJobs().has("saved_" + confirmed.optString("requestId")));
    }

    @Test public void restoreRefusesWhilePendingOrWithoutTheJobsAccount() throws Exception {
        JSONObject parked = job("failed");
        store.save(parked);
        // archivePending sets the current job aside under its saved_ key, which restore names
        // below.
        store.archivePending();
        JSONObject pending = job("ready");
        store.save(pending);
        // While a ready job is current, restore leaves it in place.
        store.restore("saved_" + parked.optString("requestId"));
        assertEquals(pending.optString("requestId"), store.job().optString("requestId"));
        store.archivePending();
        // Clearing the job's own token unlinks the account, so the next restore brings nothing
        // back and the current job has no requestId.
        store.clearToken(TOKEN);
        store.restore("saved_" + parked.optString("requestId"));
        assertFalse(store.job().has("requestId"));
        // Linking the same token again lets the parked job return, so restore is tied to the
        // account that made it.
        link();
        store.restore("saved_" + parked.optString("requestId"));
        assertEquals(parked.optString("requestId"), store.job().optString("requestId"));
    }

    @Test public void aClaimedRecordingIsUsedAndAPendingCallsRecordingSuppressed() {
        JSONObject call = Store.put(Store.put(job("dialing"), "uri", "content://media/1"), "callLaunched", true);
        store.save(call);
        // With an empty second argument the saved call's uri counts as used, but not when asked
        // for that same request.
        assertTrue(store.usedRecording("content://media/1", ""));
        assertFalse(store.usedRecording("content://media/1", call.optString("requestId")));
        // The stamp lies one second after the call's startedAt, in the yyMMdd_HHmmss form the
        // recording names carry.
        String stamp = new java.text.SimpleDateFormat("yyMMdd_HHmmss", java.util.Locale.ROOT).format(new java.util.Date(call.optLong("startedAt") + 1000));
        assertTrue(store.suppressIncoming("content://media/2", "통화 녹음 010-1234-5678_" + stamp + ".m4a"));
        assertFalse(store.suppressIncoming("content://media/2", "통화 녹음 010-9999-8888_" + stamp + ".m4a"));
    }

    @Test public void clearingAnOlderTokenKeepsTheNewerOne() {
        // A token other than the stored one leaves the link; clearing the matching one empties it
        // and keeps its hash as lastAccount.
        store.clearToken("b".repeat(64));
        assertEquals(TOKEN, store.token());
        store.clearToken(TOKEN);
        assertEquals("", store.token());
        assertEquals(SafetyRules.hash(TOKEN), store.prefs.getString("lastAccount", ""));
    }
}
