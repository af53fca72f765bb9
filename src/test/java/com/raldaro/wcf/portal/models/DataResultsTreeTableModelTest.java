package com.raldaro.wcf.portal.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldaro.wcf.components.ViewComponentHost;
import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.timerange.CalendarAlignedTimeRange;
import com.raldaro.wcf.portal.util.MinimumComponentContext;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * The tree of a list of results (the data selectors and the test results dialog): its list node reads the list on a
 * task thread while the tree polls it; a node collapsed while it reads reads the list anew when it is opened again.
 */
public class DataResultsTreeTableModelTest {

    /** A list of one value whose reads wait, once the gate is set, until it opens. */
    private static class SlowList extends AbstractList<Object> {
        volatile CountDownLatch gate;

        public Object get(int index) {
            try {
                if (gate != null) {
                    gate.await();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return "value";
        }

        public int size() {
            return 1;
        }
    }

    @Test
    public void aListCollapsedWhileItIsReadIsReadAgainWhenOpened() throws Exception {
        TestHome.start();
        Map<String, Object> answers = new HashMap<String, Object>();
        for (String name : new String[] {"getUserAgent", "getUser", "getUserModuleName", "getUserModule", "getWorkingModule", "getTheme"}) {
            answers.put(name, null);
        }
        answers.put("getSubSessionId", "session");
        ComponentContext context = ViewComponentHost.proxy(ComponentContext.class,
                new MinimumComponentContext(new CalendarAlignedTimeRange(CalendarAlignedTimeRange.Unit.day, 0, 0)), answers);
        DataResultsTreeTableModel model = new DataResultsTreeTableModel(false, null, false, true);
        SlowList list = new SlowList();
        model.setRoot(list);
        model.refresh(context);
        ListTreeNode root = (ListTreeNode) model.getRoot();

        list.gate = new CountDownLatch(1);
        assertFalse(root.areChildrenReady(context));
        root.clear();
        list.gate.countDown();
        for (int i = 0; i < 100 && !root.areChildrenReady(context); i++) {
            Thread.sleep(50);
        }
        List<?> children = root.getChildren();
        assertEquals(1, children.size());
        assertTrue(children.get(0) instanceof DataResultsObjectNode);
        assertEquals("value", ((DataResultsObjectNode) children.get(0)).getObject(context));
    }
}
