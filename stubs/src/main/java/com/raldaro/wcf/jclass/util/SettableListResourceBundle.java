// Stand-in for the renderer library (com.raldaro.wcf.jclass, an outside renderer no registry serves):
// a resource bundle whose entries are set by code.
package com.raldaro.wcf.jclass.util;

import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

public class SettableListResourceBundle extends ListResourceBundle {
    private final List<Object[]> contents = new ArrayList<Object[]>();

    public void setObject(String key, Object value) {
        contents.add(new Object[]{key, value});
    }

    @Override
    protected Object[][] getContents() {
        return contents.toArray(new Object[0][]);
    }
}
