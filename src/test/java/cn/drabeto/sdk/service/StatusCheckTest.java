package cn.drabeto.sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.drabeto.sdk.SdkTestBase;
import cn.drabeto.sdk.common.utils.Md5;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

/** The status check that FancyManager.init starts. */
@RunWith(RobolectricTestRunner.class)
public class StatusCheckTest extends SdkTestBase {

    /**
     * resetSdk does not touch QdCheckStatus. count starts at 2, and a failed try brings it down to
     * 1.
     */
    static void freshCheck() throws Exception {
        setStatic(QdCheckStatus.class, "isReady", false);
        setStatic(QdCheckStatus.class, "isOn", false);
        setStatic(QdCheckStatus.class, "count", 2);
    }

    @Test
    public void initAsksTheServerAndRecordsItsAnswer() throws Exception {
        freshCheck();
        // Records taken before this test are skipped, so get(before) is this test's own request.
        int before = ApiServer.records("status").size();
        startDemo();
        waitFor(QdCheckStatus::getReadyStatus);
        assertTrue(QdCheckStatus.getSwitchStatus());
        Map<String, String> asked = ApiServer.records("status").get(before);
        // The sign is the MD5 digest of gameid, platformid and ditchid joined with the app key
        // string.
        assertEquals(Md5.md5Digest(asked.get("gameid") + asked.get("platformid") + asked.get("ditchid") + "YOUR_APP_KEY"),
                asked.get("sign"));
        assertEquals("1001", asked.get("platformid"));
    }

    @Test
    public void aFailedCheckIsTriedOnceMoreASecondLater() throws Exception {
        freshCheck();
        // Only the retry reaches the server, so it is the retry that answers status "0".
        System.setProperty("stub.status", "0");
        ApiServer.start(8090, GAME_KEY).stop(0);
        ((Map<?, ?>) field("SERVERS")).remove(8090);
        startDemo();
        waitFor(() -> {
            try {
                return (int) field(QdCheckStatus.class, "count") == 1;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertFalse(QdCheckStatus.getReadyStatus());

        ApiServer.start(8090, GAME_KEY);
        // Advances Robolectric's clock by the one-second delay so the posted retry runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(QdCheckStatus::getReadyStatus);
        assertFalse(QdCheckStatus.getSwitchStatus()); // the retry's answer: status "0"
    }

    static Object field(String name) throws Exception {
        return field(ApiServer.class, name);
    }

    /**
     * Reads a private static field by reflection; the retry test uses it to watch
     * QdCheckStatus.count.
     */
    static Object field(Class<?> type, String name) throws Exception {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }
}
