package com.raldaro.wcf.core.module.test;

import com.raldaro.wcf.core.util.jibx.JiBXBindingFactory;

import org.jibx.runtime.IBindingFactory;

/**
 * Binding factory of the JiBX binding "moduleUnitTests", the one that the JiBX_bindingList strings of its
 * classes name, for module unit tests.
 * It gives jibx-run 1.4.2 what the binding compiler would
 * have: each mapped class or mapping name with its marshaller and unmarshaller (the JiBX_
 * classes and custom marshallers written out in the source) and the root element that selects
 * the class when an element is read by name.
 */
public class JiBX_moduleUnitTestsFactory extends JiBXBindingFactory {

    /** Mapped class or mapping name, its marshaller and unmarshaller, and its root element (null: none). */
    private static final String[][] MAPPINGS = {
        {"com.raldaro.wcf.core.module.test.ModuleSuiteImpl", "com.raldaro.wcf.core.module.test.JiBX_moduleUnitTestsModuleSuiteImpl_access", "unit-tests"},
        {"com.raldaro.wcf.core.module.test.SuiteImpl", "com.raldaro.wcf.core.module.test.JiBX_moduleUnitTestsSuiteImpl_access", "suite"},
        {"com.raldaro.wcf.core.module.test.TestCaseImpl", "com.raldaro.wcf.core.module.test.JiBX_moduleUnitTestsTestCaseImpl_access", "test"},
    };

    private static final IBindingFactory INSTANCE = new JiBX_moduleUnitTestsFactory();

    private JiBX_moduleUnitTestsFactory() {
        super("moduleUnitTests", READ | WRITE, null, MAPPINGS);
    }

    /** The one instance, which BindingDirectory gets through this method. */
    public static IBindingFactory getInstance() {
        return INSTANCE;
    }
}
