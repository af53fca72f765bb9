/*
 * Tests ValidationUtils.validateType and BaseDefinitionValidator.validateImports by the messages
 * they write into a ValidationLog. JUnit 4 builds a new instance for each test, so the constructor
 * installs the test types and adds a new SimpleNamespace under ROOT every time. Tests check naming
 * rules for properties and types, the message key, path and text of each finding, return types of
 * overriding methods, and unresolved imports reported one by one or as a single message.
 */
package com.raldaro.forge.ui.tooling.validators;

import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.StandardMethod;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.EditableType;
import com.raldaro.forge.ui.tooling.Constants;
import com.raldaro.forge.ui.ForgeTestTypes;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.*;

public class TypeValidatorTest {
    private final SimpleNamespace namespace;

    public TypeValidatorTest() {
        ForgeTestTypes.install();
        namespace = new SimpleNamespace("validatortest", StandardType.ROOT, getClass().getClassLoader());
        // The namespace is added as an object of ROOT as well as given ROOT as its parent.
        StandardType.ROOT.addObject(namespace);
    }

    @Test
    public void validatesATypeIntoALogOfMessages() {
        EditableType type = new EditableType("Point", namespace, StandardType.STRUCTURE);
        type.addProperty(new StandardProperty("x", StandardType.INTEGER));
        // Only Y yields a message, so the lower-case x passes and the capital Y does not.
        type.addProperty(new StandardProperty("Y", StandardType.INTEGER));

        ValidationLog log = (ValidationLog) ValidationUtils.validateType(type, false);
        List<Message> messages = log.getMessages();
        assertTrue(log.hasErrors());
        assertEquals(1, messages.size());
        Message message = messages.get(0);
        assertEquals(MessageLevel.ERROR, message.getLevel());
        assertEquals("propertyNameInvalidProperty", message.getKey());
        // The path is property/ followed by the name, and the message text is filled in with that
        // name.
        assertEquals("property/Y", message.get("path"));
        assertEquals("The property name Y is not a property name", message.get("message"));
    }

    @Test
    public void stopsAtAnInvalidTypeName() {
        // The lower-case type name is invalid; Y would fail too, yet the log holds one message, so
        // validation stops at the type name.
        EditableType type = new EditableType("point", namespace, StandardType.STRUCTURE);
        type.addProperty(new StandardProperty("Y", StandardType.INTEGER));

        ValidationLog log = (ValidationLog) ValidationUtils.validateType(type, false);
        assertEquals(1, log.getMessages().size());
        assertEquals("nameInvalidType", log.getMessages().get(0).getKey());
        assertEquals("name", log.getMessages().get(0).get("path"));
    }

    @Test
    public void anOverrideMayNarrowItsReturnTypeButNotWidenIt() {
        EditableType shape = new EditableType("Shape", namespace, StandardType.STRUCTURE);
        shape.addMethod(new StandardMethod("area", StandardType.NUMBER, false));
        EditableType square = new EditableType("Square", namespace, shape);
        // Square's area returns INTEGER where Shape's returns NUMBER; this narrowing yields no
        // message.
        square.addMethod(new StandardMethod("area", StandardType.INTEGER, false));
        assertTrue(((ValidationLog) ValidationUtils.validateType(square, false)).getMessages().isEmpty());

        // A second area returning OBJECT widens NUMBER; the log then holds one methodInherited
        // message, so the INTEGER override still passes.
        square.addMethod(new StandardMethod("area", StandardType.OBJECT, false));
        List<Message> messages = ((ValidationLog) ValidationUtils.validateType(square, false)).getMessages();
        assertEquals(1, messages.size());
        assertEquals("methodInherited", messages.get(0).getKey());
        assertEquals("method/area", messages.get(0).get("path"));
    }

    @Test
    public void aggregatesUnresolvedImportsIntoOneMessage() {
        // The two nowhere imports cannot be resolved; forge.lang.String can.
        List<String> imports = Arrays.asList("nowhere.Missing", "forge.lang.String", "nowhere.Other");

        ValidationLog single = new ValidationLog(Constants.I18N);
        BaseDefinitionValidator.validateImports(namespace, imports, single, false);
        // With false each unresolved import gets its own message: 2 messages keyed
        // SINGLE_PARAMETER, with an empty path.
        assertEquals(2, single.getMessages().size());
        assertEquals(BaseDefinitionValidator.SINGLE_PARAMETER, single.getMessages().get(0).getKey());
        assertEquals("", single.getMessages().get(0).get("path"));

        ValidationLog aggregated = new ValidationLog(Constants.I18N);
        // With true the two unresolved imports become one message at path imports, its text
        // carrying the count 2.
        BaseDefinitionValidator.validateImports(namespace, imports, aggregated, true);
        assertEquals(1, aggregated.getMessages().size());
        assertEquals("imports", aggregated.getMessages().get(0).get("path"));
        assertEquals("2 imports cannot be resolved", aggregated.getMessages().get(0).get("message"));
    }
}
