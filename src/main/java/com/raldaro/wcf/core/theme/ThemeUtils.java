/*
 * Static helpers that turn theme data into report styles and palette entries.
 * getPaletteEntriesFromNode evaluates an XPath on a context node, falling back to a list of parent
 * nodes, and wraps each named match together with the same-named matches from the remaining
 * parents. The load methods build a new text or draw style from a theme object found by name,
 * returning null when there is none. The compose methods clone a base style and overlay the theme
 * object's font, colour or border settings. constructPaletteEntryId prefixes an entry's name with
 * the name of its enclosing style element.
 */
package com.raldaro.wcf.core.theme;

import com.raldaro.wcf.core.component.theme.PaletteEntry;
import com.raldaro.wcf.core.component.theme.Theme;
import com.raldaro.wcf.core.component.theme.ThemeObject;
import com.raldaro.wcf.core.types.Length;
import com.raldaro.wcf.jclass.sreport.JCDrawStyle;
import com.raldaro.wcf.jclass.sreport.JCTextStyle;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.xpath.XPath;

public class ThemeUtils {
    /**
     * Passed to getFont by loadStyle when reading the theme object's font.
     */
    public static final Font DEFAULT_FONT = new Font("Serif", Font.PLAIN, 10);

    private ThemeUtils() {
        // utility class
    }

    /**
     * Parents are searched in list order, and a parent used up while looking for the first match
     * is not used for fallbacks. Nodes whose name attribute is empty or missing are skipped.
     * Example: with parents [A, B, C], where nothing matches under the context node or A and B
     * yields "x" and "y", only C is scanned afterwards. C's "x" nodes become fallbacks of the "x"
     * entry, and "y" gets an empty list. An empty list is returned when nothing matches.
     */
    public static List<PaletteEntry> getPaletteEntriesFromNode(Theme root, String componentName, Object contextNode, String path, List<Object> parentList) throws JDOMException {
        List<PaletteEntry> node_list = new ArrayList<PaletteEntry>();
        XPath xpath = XPath.newInstance(path);
        XPath name_path = XPath.newInstance("@name");
        // Copied so that removing parents in the loop below leaves the caller's list unchanged.
        List<Object> workingParents = parentList != null ? new ArrayList<Object>(parentList) : new ArrayList<Object>();
        List<?> nodes = xpath.selectNodes(contextNode);
        while ((nodes == null || nodes.isEmpty()) && !workingParents.isEmpty()) {
            // find a parent to search
            Object nextParent = workingParents.remove(0);
            nodes = xpath.selectNodes(nextParent);
        }
        if (nodes != null && !nodes.isEmpty()) {
            List<String> foundNodes = new ArrayList<String>(nodes.size());
            List<Object> foundObjects = new ArrayList<Object>(nodes.size());
            Map<String, List<Object>> node_map = new HashMap<String, List<Object>>();
            for (Object node : nodes) {
                String node_name = name_path.valueOf(node);
                if (StringUtils.isEmpty(node_name)) {
                    continue;
                }
                foundNodes.add(node_name);
                foundObjects.add(node);
                // Several matches can share a name; they then share one key here and get equal
                // fallback lists.
                if (!node_map.containsKey(node_name)) {
                    node_map.put(node_name, new ArrayList<Object>());
                }
            }
            // Only parents not removed by the search loop above are scanned here.
            for (Object parent : workingParents) {
                List<?> parent_nodes = xpath.selectNodes(parent);
                if (parent_nodes != null) {
                    for (Object parent_node : parent_nodes) {
                        String parent_name = name_path.valueOf(parent_node);
                        // A parent's match is kept only if a node with the same name was found
                        // above.
                        if (StringUtils.isEmpty(parent_name) || !node_map.containsKey(parent_name)) {
                            continue;
                        }
                        node_map.get(parent_name).add(parent_node);
                    }
                }
            }
            for (int i = 0; i < foundNodes.size(); i++) {
                // The map holds only the parent fallbacks; each entry gets its own copy.
                List<Object> node_parents = new ArrayList<Object>(node_map.get(foundNodes.get(i)));
                Object node = foundObjects.get(i);
                node_list.add(new PaletteEntryImpl(root, componentName, node, node_parents));
            }
            return node_list;
        } else {
            return node_list;
        }
    }

    public static JCTextStyle loadStyle(Theme theme, String name) {
        ThemeObject th_obj = theme.get(name);
        if (th_obj == null) {
            return null;
        }
        // The cast throws ClassCastException for any ThemeObject that is not a ThemeObjectImpl.
        Font font = ((ThemeObjectImpl) th_obj).getFont(DEFAULT_FONT);
        // One zero-point measure is shared by all three measure arguments.
        JCUnit.Measure zero = new JCUnit.Measure(JCUnit.POINTS);
        JCTextStyle style = new JCTextStyle(
            name,
            zero, zero, zero,
            th_obj.getColor(),
            null, // back color
            font.getFamily(), font.getStyle(), font.getSize(), 1, 1, 1.0, 1, 1.0,
            1.0,
            false);
        return style;
    }

    public static JCTextStyle composeStyle(Theme theme, JCTextStyle base, String name) {
        // Delegates with a null component.
        return composeStyle(theme, null, base, name);
    }

    public static JCTextStyle composeStyle(Theme theme, String component, JCTextStyle base, String name) {
        ThemeObject th_obj = theme.get(component, name);
        if (th_obj == null) {
            // When no theme object matches, the result is a copy of base that keeps its name.
            return (JCTextStyle) base.clone();
        }
        Font font = ((ThemeObjectImpl) th_obj).getFont(base.getFont());
        JCTextStyle style = (JCTextStyle) base.clone();
        // Example: base "body" composed with "title" is named "body_title".
        style.setName(base.getName() + "_" + name);
        style.setFont(font);
        // A null colour leaves the base colour in place.
        Color colour = th_obj.getColor();
        if (colour != null) {
            style.setColor(colour);
        }
        return style;
    }

    public static JCDrawStyle loadDrawStyle(Theme theme, String name) {
        ThemeObject th_obj = theme.get(name);
        if (th_obj == null) {
            return null;
        }
        JCDrawStyle style = new JCDrawStyle(
            name,
            th_obj.getColor(),
            1,
            2,
            new JCUnit.Measure(0.0),
            new JCUnit.Measure(0.0),
            new JCUnit.Measure(0.0),
            false);
        return style;
    }


    public static JCDrawStyle composeDrawStyle(Theme theme, JCDrawStyle base, String name) {
        return composeDrawStyle(theme, null, base, name);
    }

    public static JCDrawStyle composeDrawStyle(Theme theme, String component, JCDrawStyle base, String name) {
        ThemeObject th_obj = theme.get(component, name);
        if (th_obj == null) {
            return (JCDrawStyle) base.clone();
        }
        JCDrawStyle style = (JCDrawStyle) base.clone();
        style.setName(base.getName() + "_" + name);
        // The theme object's own colour wins; border-color is read only when that colour is null.
        Color foreground = th_obj.getColor();
        if (foreground != null) {
            style.setForegroundColor(foreground);
        } else {
            Color border_color = th_obj.getColor("border-color");
            if (border_color != null) {
                style.setForegroundColor(border_color);
            }
        }
        String border_width = th_obj.getString("border-width");
        if (border_width != null) {
            Length width = Length.parseLength(border_width);
            // Only px and pt widths are applied, and a px value becomes the same number of points,
            // so "2px" sets a 2-point line. Other units keep the base width.
            if (width.getUnit() == Length.Unit.px || width.getUnit() == Length.Unit.pt) {
                style.setLineWidth(new JCUnit.Measure(JCUnit.POINTS, width.getValue()));
            }
        }
        return style;
    }

    public static String constructPaletteEntryId(PaletteEntry pe) {
        StringBuilder sb = new StringBuilder(256);
        sb.append(pe.getName());

        // Throws ClassCastException if pe is not a PaletteEntryImpl.
        Object node = ((PaletteEntryImpl) pe).contextNode;
        // Walks up the element ancestors from the entry's node until an element named style is
        // found. The walk also stops when it reaches a non-Element parent or null, which leaves
        // just the entry name. Example: entry "title" inside a style element named "dark" gives
        // "dark.title".
        while (node != null && node instanceof Element) {
            Element elem = (Element) node;
            String name = elem.getName();
            if ("style".equals(name)) {
                sb.insert(0, '.');
                sb.insert(0, elem.getAttributeValue("name"));
                // Stops at the nearest style element, so outer style elements add nothing.
                node = null;
            } else {
                node = elem.getParent();
            }
        }
        return sb.toString();
    }

}
