/*
 * A RequestCancelled subtype, so handlers catching RequestCancelled also catch it.
 */
package com.raldaro.wcf.core.module.test;

import com.raldaro.wcf.data.RequestCancelled;

public class TestTimedOut extends RequestCancelled {

    public TestTimedOut() {
        super();
    }

    public TestTimedOut(String message) {
        super(message);
    }
}
