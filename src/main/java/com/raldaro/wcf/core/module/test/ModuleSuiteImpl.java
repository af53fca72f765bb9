/*
 * Keeps the unit test suites of one module, keyed by entity id and item type, and reads and writes
 * them as the module's wcf-unit-tests.xml document through the persistence service. getModuleSuite
 * loads the document, or falls back to an empty instance so callers always get a usable object.
 * getSuite hands out suites, creating them on first request; store writes the whole set back. On
 * write, only suites holding at least one test case are emitted, so a suite created by getSuite
 * but never filled is dropped on the next reload. The static JiBX methods map the root element's
 * module attribute to moduleId and its nested suite elements to the map.
 */
package com.raldaro.wcf.core.module.test;

import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleSuite;
import com.raldaro.wcf.core.module.Suite;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Locale;
import java.util.NoSuchElementException;

import org.apache.commons.collections.map.MultiKeyMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class ModuleSuiteImpl implements ModuleSuite, IUnmarshallable, IMarshallable {

    /**
     * Looked up once from the Registry when the class loads and shared by every instance.
     */
    private static final PersistenceService PERSISTENCE_SERVICE = Registry
            .getInstance(PersistenceService.class);

    private static final JiBXSerializer SERIALIZER = new JiBXSerializer(
            ModuleSuiteImpl.class);

    private static final Log LOG = LogFactory.getLog(ModuleSuiteImpl.class);

    /**
     * The same document name is used under every module id, for loading, storing and the canStore
     * check.
     */
    private static final String WCF_UNIT_TESTS_XML = "wcf-unit-tests.xml";

    /**
     * Set by the private constructor or from the module attribute during unmarshalling; null after
     * the no-argument constructor until attributes are read.
     */
    private String moduleId;

    /**
     * Keyed by the pair (entityId, entityType); putting a suite under a pair that is already
     * present replaces the earlier suite.
     */
    private final MultiKeyMap suites = new MultiKeyMap();

    /**
     * Used by JiBX_moduleUnitTests_newinstance_1_0 when the unmarshaller supplies no target.
     */
    ModuleSuiteImpl() {
        this.moduleId = null;
    }

    private ModuleSuiteImpl(String moduleId) {
        this.moduleId = moduleId;
    }

    /**
     * A failed read is logged at debug level and a failed parse at error level; both end in a new
     * empty suite for moduleId. Exceptions of any other kind propagate.
     */
    @NotNull
    public static ModuleSuite getModuleSuite(String moduleId) {
        // Read in the wcf-unit-tests document if there is one. If not allocate
        // an empty set of tests.
        InputStream is = null;
        try {
            is = PERSISTENCE_SERVICE.get(moduleId, WCF_UNIT_TESTS_XML);
            // The document's root must unmarshal to a ModuleSuite; a ClassCastException here is
            // not caught.
            return (ModuleSuite)SERIALIZER.load(moduleId, is, moduleId);
        } catch (IOException e) {
            LOG.debug("failed to get " + WCF_UNIT_TESTS_XML
                    + " from PersistenceService for module: " + moduleId);
        } catch (JiBXException e) {
            LOG.error("failed to load " + WCF_UNIT_TESTS_XML, e);
        } finally {
            // Runs on success too, after load has consumed the stream; closeQuietly also accepts
            // the null left when get itself threw.
            IOUtils.closeQuietly(is);
        }
        return new ModuleSuiteImpl(moduleId);
    }

    /**
     * Synchronized, so two threads asking for the same pair cannot each create and register a
     * separate suite. For example, two calls with ("f1", function) return the same object, while
     * ("f1", query) gets a different one.
     */
    @NotNull
    public synchronized Suite getSuite(String entityId,
            ModuleItemType entityType) {
        if ((entityType != ModuleItemType.function)
                && (entityType != ModuleItemType.query)) {
            throw new IllegalArgumentException(
                    "only function and query item types supported. " + "Found: "
                            + entityType.name());
        }
        Suite suite = (Suite)suites.get(entityId, entityType);
        if (suite != null) {
            return suite;
        }
        suite = new SuiteImpl(entityId, entityType);
        suites.put(entityId, entityType, suite);
        return suite;
    }

    /**
     * If getLastModifiedTime succeeds the document exists, and the result is whatever isWritable
     * reports.
     */
    public boolean canStore(Locale locale) {
        try {
            PERSISTENCE_SERVICE.getLastModifiedTime(moduleId, WCF_UNIT_TESTS_XML);
        } catch (FileNotFoundException e) {
            // if the file doesn't exist then it can be created
            return true;
        } catch (IOException e) {
            // not sure what caused the IOException. Fall through to next test below
        }
        return PERSISTENCE_SERVICE.isWritable(moduleId, WCF_UNIT_TESTS_XML);
    }

    /**
     * JiBX failures are rethrown as IOException carrying the module id and the cause, so callers
     * handle a single exception type. The stream is closed quietly on every path.
     */
    public void store() throws IOException {
        OutputStream os = null;
        try {
            os = PERSISTENCE_SERVICE.store(moduleId, WCF_UNIT_TESTS_XML);
            SERIALIZER.store(this, os);
        } catch (JiBXException e) {
            throw new IOException("Module unit tests serialization failed. Id= " + moduleId
                    + " reason: " + e.getMessage(), e);
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Takes Object because the unmarshaller passes each parsed SuiteImpl here; the key comes from
     * the suite's own id and type.
     */
    private void addSuite(Object o) {
        Suite suite = (Suite)o;
        suites.put(suite.getEntityId(), suite.getEntityType(), suite);
    }

    /**
     * Feeds the marshal loop with only those suites that contain test cases.
     */
    private Iterator<Suite> suiteIterator() {
        return new SuiteIterator(suites.values().iterator());
    }

    /**
     * Filters out suites with no test cases. hasNext advances the wrapped iterator and stages the
     * next non-empty suite, and next returns the staged one, so exactly one hasNext must precede
     * each next, as in the marshal loop. For example, with A (2 tests), B (0) and C (1), the first
     * hasNext stages A, the second skips B and stages C, and the third returns false.
     */
    private static class SuiteIterator
        implements Iterator<Suite> {

        private final Iterator<Suite> i;

        /**
         * Suite staged by the last hasNext, or null when none was found.
         */
        private Suite next;

        private SuiteIterator(Iterator<Suite> i) {
            this.i = i;
        }

        public boolean hasNext() {
            this.next = null;
            while (i.hasNext()) {
                this.next = i.next();
                if (!this.next.getTestCases().isEmpty()) {
                    return true;
                }
                this.next = null;
            }
            return false;
        }

        public Suite next() {
            // Reached when next is called without a preceding hasNext that returned true.
            if (this.next == null) {
                throw new NoSuchElementException();
            } else {
                return this.next;
            }
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
    }

    /* JiBX Definitions */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.test.JiBX_moduleUnitTestsFactory|";

    /**
     * Reuses a target supplied by the caller, which is how unmarshal(IUnmarshallingContext) fills
     * this instance in place.
     */
    public static ModuleSuiteImpl JiBX_moduleUnitTests_newinstance_1_0(
            ModuleSuiteImpl target, UnmarshallingContext ctx) throws JiBXException {
        if (target == null) {
            target = new ModuleSuiteImpl();
        }
        return target;
    }

    /**
     * Reads the root element's module attribute into moduleId.
     */
    public static ModuleSuiteImpl JiBX_moduleUnitTests_unmarshalAttr_1_0(
            ModuleSuiteImpl target, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(target);
        // process attributes
        target.moduleId = ctx.attributeText(null, "module");

        ctx.popObject();
        return target;
    }

    /**
     * Unmarshals consecutive suite elements, each into a fresh SuiteImpl because null is passed as
     * the target, and indexes each one through addSuite. The loop stops at the first child that is
     * not a suite element.
     */
    public static ModuleSuiteImpl JiBX_moduleUnitTests_unmarshal_1_0(
            ModuleSuiteImpl target, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        // process content from nested elems
        while (ctx.getUnmarshaller("com.raldaro.wcf.core.module.test.SuiteImpl").isPresent(ctx)) {
            target.addSuite((SuiteImpl)
                    ctx.getUnmarshaller("com.raldaro.wcf.core.module.test.SuiteImpl").unmarshal(
                            null, ctx));
        }
        ctx.popObject();
        return target;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.test.ModuleSuiteImpl";
    }

    /**
     * Passes this as the target, so the registered unmarshaller populates this object rather than
     * creating a new one.
     */
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.test.ModuleSuiteImpl")
                .unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.test.ModuleSuiteImpl";
    }

    public static void JiBX_moduleUnitTests_marshalAttr_1_0(ModuleSuiteImpl target,
            MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        // process attributes
        ctx.attribute(0, "module", target.moduleId);

        ctx.popObject();
    }

    /**
     * Every value in the map is a SuiteImpl, because getSuite and the unmarshal path insert only
     * SuiteImpl, so the cast holds for suites that come from those paths.
     */
    public static void JiBX_moduleUnitTests_marshal_1_0(ModuleSuiteImpl target,
            MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        // process content from nested elems
        Iterator i = target.suiteIterator();
        while (i.hasNext()) {
            SuiteImpl o = (SuiteImpl)i.next();
            ctx.getMarshaller("com.raldaro.wcf.core.module.test.SuiteImpl").marshal(o, ctx);
        }

        ctx.popObject();
    }

    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.test.ModuleSuiteImpl")
                .marshal(this, ctx);
    }
}
