package com.raldaro.wcf.core.module;

import org.jibx.runtime.JiBXException;

/**
 * A unit test that can be associated with a WCF entity to verify that the entity is working according to its
 * specification.
 *
 */
public interface TestCase {
   String getName();

   void setName(final String name);

   String getScript();

   void setScript(final String script);

   int getTimeout();

   void setTimeout(final int timeout);

   /**
    * Copying can throw JiBXException, so every caller must handle a binding failure.
    */
   TestCase createCopy() throws JiBXException;

   void loadFrom(final TestCase other);
}
