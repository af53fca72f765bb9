package com.raldaro.forge.ui.tooling;

import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;

/**
 * Test helper: the "forge.ide.core" namespace that a cartridge gives the tooling in the program,
 * with the types the tests reach, and the two "forge.definitions" types that the editors' table
 * model looks up.
 */
public final class ForgeIdeTypes {
    private ForgeIdeTypes() {}

    public static synchronized Namespace install() {
        Namespace core = (Namespace) StandardType.FORGE.getObject("ide");
        if (core != null) {
            return (Namespace) core.getObject("core");
        }
        ClassLoader loader = ForgeIdeTypes.class.getClassLoader();
        SimpleNamespace ide = new SimpleNamespace("ide", StandardType.FORGE, loader);
        StandardType.FORGE.addObject(ide);
        SimpleNamespace ns = new SimpleNamespace("core", ide, loader);
        ide.addObject(ns);
        type(ns, "Message", "level", "message", "path");
        type(ns, "MessageLevel");
        type(ns, "UndoManager", "undoableChanges", "redoableChanges");
        type(ns, "UndoableChange", "description");
        type(ns, "BaseTableNode", "object");
        if (StandardType.FORGE.getObject("definitions") == null) {
            SimpleNamespace definitions = new SimpleNamespace("definitions", StandardType.FORGE, loader);
            StandardType.FORGE.addObject(definitions);
            type(definitions, "InlineFunction");
            type(definitions, "ExpressionCompiler");
        }
        return ns;
    }

    private static Type type(SimpleNamespace ns, String name, String... properties) {
        StandardType type = new StandardType(name, ns, StandardType.STRUCTURE);
        for (String property : properties) {
            type.addProperty(new StandardProperty(property, StandardType.OBJECT));
        }
        ns.addObject(type);
        return type;
    }
}
