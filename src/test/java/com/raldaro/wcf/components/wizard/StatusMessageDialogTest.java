/*
 * Checks how StatusMessageDialog reads progress trackers, using dynamic proxies in place of real
 * ones. A proxy answers every call with one fixed value, so a single object can supply a tracker's
 * result list or a percentage tracker's percentage.
 */
package com.raldaro.wcf.components.wizard;

import com.raldaro.wcf.data.messages.StatusMessage;
import com.raldaro.wcf.data.messages.WarningMessage;
import com.raldaro.wcf.datasupport.progress.PercentageProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressTracker;
import com.raldaro.wcf.datasupport.progress.ProgressTrackerWithDataSupport;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class StatusMessageDialogTest {

    /**
     * The proxy implements only type and returns answer for any method, ignoring the method and
     * its arguments, so each test sets a tracker's whole state through that one value.
     */
    private static <T> T tracker(Class<T> type, final Object answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> answer));
    }

    @Test
    public void aTrackersResultGivesTheMessagesAndTextCountsAsAnError() throws Exception {
        // The result mixes a WarningMessage with a plain String. The test expects the warning to
        // stay a non-error and the text to become an error message that carries that text.
        ProgressTrackerWithDataSupport tracker = tracker(ProgressTrackerWithDataSupport.class,
                Arrays.asList(new WarningMessage("check the name"), "name taken"));

        // The other arguments are null, so the test expects the two messages to come from the
        // tracker alone.
        List<StatusMessage> messages = StatusMessageDialog.getStatusMessages(null, null, tracker, null);

        assertEquals(2, messages.size());
        assertFalse(messages.get(0).isError());
        assertTrue(messages.get(1).isError());
        assertEquals("name taken", messages.get(1).getMessage());
    }

    @Test
    public void aPercentageTrackerIsCompleteAtOneHundred() throws Exception {
        // A percentage of 50 is incomplete and 100 is complete. A plain ProgressTracker answering
        // 1 also counts as complete, so its answer is not read as a percentage.
        assertFalse(StatusMessageDialog.isComplete(tracker(PercentageProgressTracker.class, 50)));
        assertTrue(StatusMessageDialog.isComplete(tracker(PercentageProgressTracker.class, 100)));
        assertTrue(StatusMessageDialog.isComplete(tracker(ProgressTracker.class, 1)));
    }
}
