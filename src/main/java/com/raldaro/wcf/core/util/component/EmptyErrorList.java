/*
 * A list that always reports size 0. get returns null for any index, and add logs a warning
 * carrying view and user details, stores nothing and returns false.
 */
package com.raldaro.wcf.core.util.component;

import com.raldaro.wcf.core.component.LogUtils;

import java.util.AbstractList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class EmptyErrorList extends AbstractList<String> {
    private static final Log LOG  = LogFactory.getLog(EmptyErrorList.class);

    @Override
    public String get(int index) {
        return null;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean add(String element) {
        LOG.warn(LogUtils.addViewAndUserToMessage("Current task executed on the context where no errors can be added to to the error list."));
        return false;
    }
}
