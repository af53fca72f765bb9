/*
 * Builds, once per JVM, the forge namespaces and types that the UI tests look up by name, with
 * structure types, enum types and view types. install fills FORGE.ide.core, definitions, ui.core
 * and ui.main. It reuses the definitions and ui namespaces if they are already attached. The
 * public namespace, type and viewType helpers let each test attach its own namespaces under any
 * parent.
 */
package com.raldaro.forge.ui;

import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Namespace;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.SimpleNamespace;
import com.raldaro.forge.ui.core.data.StandardProperty;
import com.raldaro.forge.ui.core.data.StandardType;

/**
 * Test helper: the namespaces that the cartridges give the forge UI in the program
 * ("forge.ide.core", "forge.definitions", "forge.ui.core", "forge.ui.main"), with the types the tests reach.
 */
public final class ForgeTestTypes {
    private ForgeTestTypes() {}

    public static synchronized void install() {
        // Repeated calls return at once once forge.ide exists; synchronized stops two threads from
        // installing twice.
        if (StandardType.FORGE.getObject("ide") != null) {
            return;
        }
        SimpleNamespace core = namespace(namespace(StandardType.FORGE, "ide"), "core");
        type(core, "Message", "level", "message", "path");
        type(core, "MessageLevel");
        type(core, "UndoManager", "undoableChanges", "redoableChanges");
        type(core, "UndoableChange", "description");
        StandardType node = type(core, "BaseTableNode", "object");
        type(core, "NewItemNode", node);
        type(core, "StringBundleNode", node, "value");
        type(core, "StringBundleModel", "objects");

        // The definitions namespace may already be attached, for example by a data-layer
        // bootstrap, so it is reused instead of added a second time.
        SimpleNamespace definitions = (SimpleNamespace) StandardType.FORGE.getObject("definitions");
        if (definitions == null) {
            definitions = namespace(StandardType.FORGE, "definitions");
        }
        type(definitions, "InlineFunction");
        type(definitions, "ExpressionCompiler");
        enumType(definitions, "TextStyle", "ERROR");
        StandardType view = type(definitions, "View");
        for (String property : new String[]{"prototype", "layout", "childSpecs", "trackers", "listeners", "factory"}) {
            // Adds these properties, typed OBJECT, to the type returned by view.getType() with the
            // TYPE_PROPERTY kind, so types built on View can carry values such as "factory".
            view.getType().addProperty(new StandardProperty(StandardType.TYPE_PROPERTY, property, StandardType.OBJECT));
        }

        SimpleNamespace ui = (SimpleNamespace) StandardType.FORGE.getObject("ui");
        if (ui == null) {
            ui = namespace(StandardType.FORGE, "ui");
        }
        enumType(namespace(ui, "core"), "SortOrder", "ASCENDING", "DESCENDING");
        SimpleNamespace main = namespace(ui, "main");
        type(main, "DataSearchModel");
        type(main, "BrowseNode", "nodeData");
        type(main, "BrowseNodeConfiguration");
        type(main, "Solution", "title", "name");
        enumType(main, "Activity", "MONITOR");
    }

    /**
     * The parent must be a SimpleNamespace, or the cast below throws ClassCastException.
     */
    public static SimpleNamespace namespace(Namespace parent, String name) {
        SimpleNamespace ns = new SimpleNamespace(name, parent, ForgeTestTypes.class.getClassLoader());
        ((SimpleNamespace) parent).addObject(ns);
        return ns;
    }

    public static StandardType type(SimpleNamespace ns, String name, String... properties) {
        return type(ns, name, StandardType.STRUCTURE, properties);
    }

    /**
     * @return a type of views, as the view definitions of a cartridge declare them
     */
    public static StandardType viewType(SimpleNamespace ns, String name, String... properties) {
        // Resolves View by name, so install must have run first.
        return type(ns, name, (StandardType) NameRegistry.getObject("forge.definitions.View"), properties);
    }

    private static StandardType type(SimpleNamespace ns, String name, StandardType superType, String... properties) {
        StandardType type = new StandardType(name, ns, superType);
        for (String property : properties) {
            // Every property gets type OBJECT, so tests can store values of any kind in it.
            type.addProperty(new StandardProperty(property, StandardType.OBJECT));
        }
        ns.addObject(type);
        return type;
    }

    private static void enumType(SimpleNamespace ns, String name, String... values) {
        // Each enum value becomes a KeyedObject static instance of the type, with its "value" set
        // to the given string; for example, TextStyle gets a single ERROR instance.
        StandardType type = new StandardType(name, ns, StandardType.ENUM, KeyedObject.class);
        ns.addObject(type);
        for (String value : values) {
            KeyedObject object = new KeyedObject(type);
            object.set("value", value);
            type.addStaticInstance(object);
        }
    }
}
