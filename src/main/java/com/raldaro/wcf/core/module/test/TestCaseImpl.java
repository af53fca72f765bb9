/*
 * Represents one named unit test, made up of a script and a timeout that defaults to 300, and
 * exposes it as a TestCase data object with uniqueId and name properties. It maps to an XML
 * element with a name attribute, an optional timeout attribute and a script child element marked
 * xml:space="preserve". createCopy produces a deep copy through the same binding.
 */
package com.raldaro.wcf.core.module.test;

import com.raldaro.wcf.core.module.TestCase;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.BaseDataObject;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class TestCaseImpl extends BaseDataObject implements TestCase, IUnmarshallable,
        IMarshallable {

    /**
     * Looked up once when the class loads and passed to the base data object by every instance.
     */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("TestCase");

    private static final JiBXSerializer SERIALIZER = new JiBXSerializer(TestCaseImpl.class);

    private String name;

    private String script;

    /**
     * 300 is also the default when the attribute is missing on read and the value that is left out
     * on write; change all three together.
     */
    private int timeout = 300;

    TestCaseImpl() {
        this(null);
    }

    public TestCaseImpl(String name) {
        super(TYPE, "metadata2", "default", null, null);
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * For example, the name "smoke" gives "testCase|smoke", and a null name gives "testCase|null".
     */
    @NotNull
    public String getUniqueId() {
        // value of the "uniqueId" property served by get()
        return "testCase|" + name;
    }

    public TestCase createCopy() throws JiBXException {
        // deep copy through a serialization round trip
        return SERIALIZER.deepCopy(this);
    }

    /**
     * Overwrites only name, script and timeout from the given test case; the base data object's
     * state is left as it was.
     */
    public void loadFrom(TestCase testCase) {
        name = testCase.getName();
        script = testCase.getScript();
        timeout = testCase.getTimeout();
    }

    /**
     * Supports only the uniqueId and name properties; locale and time range are ignored, and any
     * other property throws IllegalArgumentException.
     */
    protected Object get(@NotNull Property property, @Nullable Locale locale,
            SpecificTimeRange specificTimeRange) {
        String propertyName = property.getName();

        if ("uniqueId".equals(propertyName)) {
            return getUniqueId();
        } else if ("name".equals(propertyName)) {
            return name;
        } else {
            throw new IllegalArgumentException("Illegal property requested: " + propertyName);
        }
    }

    /* JiBX Definitions */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.test.JiBX_moduleUnitTestsFactory|";

    public static TestCaseImpl JiBX_moduleUnitTests_newinstance_2_0(TestCaseImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        if (target == null) {
            target = new TestCaseImpl();
        }
        return target;
    }

    /**
     * A missing timeout attribute yields 300, which matches the marshal side leaving out the
     * attribute for that value.
     */
    public static TestCaseImpl JiBX_moduleUnitTests_unmarshalAttr_2_0(
            TestCaseImpl target, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(target);
        // process attributes
        target.name = ctx.attributeText(null, "name");
        target.timeout = ctx.attributeInt(null, "timeout", 300);

        ctx.popObject();
        return target;
    }

    /**
     * The script element must carry xml:space="preserve"; any other value raises a JiBXException
     * reporting the value found. The attribute is read after parseToStartTag and before
     * parsePastStartTag, while the start tag is still current; the element's text then becomes the
     * script.
     */
    public static TestCaseImpl JiBX_moduleUnitTests_unmarshal_2_0(TestCaseImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        // process elements
        ctx.parseToStartTag(null, "script");
        String space = ctx.attributeText("http://www.w3.org/XML/1998/namespace", "space");
        if (!space.equals("preserve")) {
            ctx.throwException((new StringBuffer("Expected constant value ")).append(
                    '"').append("preserve").append("\", found \"").append(space).append(
                    '"').toString());
        }
        ctx.parsePastStartTag(null, "script");
        target.script = ctx.parseContentText();
        ctx.parsePastCurrentEndTag(null, "script");

        ctx.popObject();
        return target;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.test.TestCaseImpl";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.test.TestCaseImpl").unmarshal(
                this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.test.TestCaseImpl";
    }

    /**
     * The name is always written, and the timeout only when it differs from 300. For example, 60
     * produces timeout="60", while 300 is left out and restored on reload.
     */
    public static void JiBX_moduleUnitTests_marshalAttr_2_0(TestCaseImpl target,
            MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        // process attributes
        MarshallingContext attributes = ctx.attribute(0, "name", target.name);
        int timeout = target.timeout;
        if (timeout != 300) {
            attributes.attribute(0, "timeout", Utility.serializeInt(timeout));
        }

        ctx.popObject();
    }

    /**
     * Marking the script xml:space="preserve" is what the unmarshal side requires, and it asks XML
     * processors to keep the script's whitespace and line breaks.
     */
    public static void JiBX_moduleUnitTests_marshal_2_0(TestCaseImpl target,
            MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(target);
        // process elements
        ctx.startTagAttributes(0, "script").attribute(1, "space", "preserve").closeStartContent().content(
                target.script).endTag(0, "script");

        ctx.popObject();
    }

    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.module.test.TestCaseImpl").marshal(this,
                ctx);
    }
}
