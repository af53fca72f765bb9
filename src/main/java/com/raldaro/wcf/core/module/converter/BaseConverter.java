package com.raldaro.wcf.core.module.converter;

import com.raldaro.wcf.core.util.JDOMUtils;

import java.io.IOException;
import java.util.List;
import java.util.Properties;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base of the converters that take a module's XML (and strings) from one version to the next.
 * ModuleConverter sets the target before each run.
 */
public abstract class BaseConverter extends JDOMUtils {

    protected ConversionTarget target;

    public void setTarget(ConversionTarget target) {
        this.target = target;
    }

    /**
     * Updates the module's root element.
     *
     * @return true if the document was changed
     * @throws IOException if a file of the target (such as a script taken out of the XML) can't be
     * written
     */
    public abstract boolean convert(Element root, List<String> warnings) throws IOException;

    /**
     * Updates the module's strings. Most versions leave them alone.
     *
     * @return true if the strings were changed
     */
    public boolean convert(Properties strings, List<String> warnings) {
        return false;
    }

    /**
     * A view or composite view defined at module level, not one held inline ("nested") in a
     * window.
     */
    protected static boolean isTopLevelView(@NotNull Element view) {
        Element parent = view.getParentElement();
        return parent != null && parent.isRootElement() && !"nested".equals(view.getAttributeValue("id"));
    }

    /**
     * The config of a view; a missing one is added before the view's first window, or at its
     * end when it has none.
     */
    @NotNull
    protected static Element getViewConfig(@NotNull Element view) {
        Element config = view.getChild("config");
        if (config == null) {
            config = new Element("config");
            Element window = view.getChild("window");
            if (window != null) {
                view.addContent(view.indexOf(window), config);
            } else {
                view.addContent(config);
            }
        }
        return config;
    }

    /**
     * The first property child of the config with the given name, or null.
     */
    @Nullable
    protected static Element getProperty(@NotNull Element config, @NotNull String name) {
        List<Element> list = getChildren(config, "property", "name", name);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Removes the named properties from the tree-config of the view, if it has one.
     */
    protected static void removeViewConfigProperty(@NotNull Element view, @NotNull String name) {
        Element config = view.getChild("tree-config");
        if (config != null) {
            for (Element property : getChildren(config, "property", "name", name)) {
                config.removeContent(property);
            }
        }
    }
}
