/*
 * Builds a selectable tree of the types that can stand in for the data type named by a component's
 * "contextKey" parameter, as returned by the metadata provider. refresh clears the root, resolves
 * that type, adds a localized default entry and then fills in matching types, either straight
 * under the root or grouped under one node per namespace when the type lives in the "wcf"
 * namespace. Only direct subtypes are added at first; getChildren lets each DataTypeNode load its
 * own children on demand. Nodes are looked up by unique ID through a map that the nodes' code
 * keeps current via addNode and removeNode.
 */
package com.raldaro.wcf.portal.editors.models;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.data.wcfdo.Namespace;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.components.tree.TreeNodeModel;
import com.raldaro.wcf.portal.util.TypeComparator;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TypeTreeModel extends TreeNodeModel {

    private static final Log LOG = LogFactory.getLog(TypeTreeModel.class);
    /**
     * Lookup table from unique ID to node used by getNode; it holds the root from construction
     * onward and otherwise only what is registered through addNode.
     */
    private final Map<String, SimpleTreeNode> allNodes;
    private final ContextKeyMetaDataProvider provider;
    /**
     * Fixed root that refresh clears and refills, so its identity stays the same across refreshes.
     */
    private final TypeNode root = new TypeNode(this, "/", "", false);

    public TypeTreeModel(final ContextKeyMetaDataProvider provider) {
        allNodes = new HashMap<String, SimpleTreeNode>();
        allNodes.put(root.getUniqueId(), root);
        this.provider = provider;
    }

    @NotNull
    public SimpleTreeNode getRoot() {
        return root;
    }

    @Nullable
    public Object getNode(@NotNull final String uniqueId) {
        // Returns null for any ID never registered or already removed through removeNode.
        return allNodes.get(uniqueId);
    }

    public boolean isSelectable(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        return ((SimpleTreeNode)node).isSelectable();
    }

    void addNode(final SimpleTreeNode child) {
        allNodes.put(child.getUniqueId(), child);
    }

    SimpleTreeNode removeNode(final String id) {
        return allNodes.remove(id);
    }

    @NotNull
    public List<?> getChildren(@NotNull final Object node, @NotNull final ComponentContext componentContext) {
        // Data-type nodes fill in their children lazily with the caller's locale, so deeper
        // subtype levels are only computed when a node is expanded.
        if (node instanceof DataTypeNode) {
            ((DataTypeNode) node).loadChildren(componentContext.getLocale());
        }
        return super.getChildren(node, componentContext);
    }

    public void refresh(@NotNull final ComponentContext componentContext) {
        root.clear();
        // The context key is read on every refresh, so the same model can follow whichever key the
        // component currently passes.
        final String contextKey = componentContext.getParameter("contextKey");
        final Type dataType;
        if (contextKey != null) {
            final ValueMetaData metaData = provider.getMetaData(contextKey, componentContext);
            // A metadata error is treated like a missing key: the tree is left holding nothing but
            // the cleared root.
            if (metaData.getErrorMessage() == null) {
                dataType = metaData.getDataObjectType();
            } else {
                dataType = null;
            }
        } else {
            LOG.error("contextKey parameter missing, unable to refresh TypeTreeModel");
            dataType = null;
        }
        if (dataType != null) {
            final Locale locale = componentContext.getLocale();
            // The default entry is added before any types so it is present even when the type
            // search finds nothing; it is then taken out again below.
            final TypeNode noneNode = new TypeNode(this, "", Constants.I18N.getString(locale, "default"), true);
            root.addChild(noneNode);
            boolean childrenAdded;
            final String namespace = dataType.getNamespace();
            // The base "wcf" namespace is searched across every registered namespace, while any
            // other type is only matched against types of its own namespace.
            if ("wcf".equals(namespace)) {
                childrenAdded = loadChildTypesFromAllNamespaces(dataType, locale);
            } else {
                childrenAdded = loadChildSubTypes(dataType, root, locale);
            }
            // Without any matching types the lone default entry is removed, leaving an empty root.
            if (!childrenAdded) {
                root.removeChild(noneNode.getUniqueId());
            }
        }
    }

    /**
     * A namespace node is attached to the root only when at least one type in that namespace
     * matched, so empty namespaces never appear.
     */
    private boolean loadChildTypesFromAllNamespaces(final Type dataType, final Locale locale) {
        boolean childrenAdded = false;
        for (final Namespace namespace : TypeRegistry.getNamespaces()) {
            final NamespaceNode namespaceNode = new NamespaceNode(namespace, root);
            final Collection<Type> types = namespace.getTypes();
            if (loadChildSubTypes(types, dataType, namespaceNode, locale)) {
                root.addChild(namespaceNode);
                childrenAdded = true;
            }
        }
        return childrenAdded;
    }

    /**
     * Searches only the namespace that declares dataType; the assertion documents that the
     * registry must know that namespace.
     */
    static boolean loadChildSubTypes(final Type dataType, @NotNull final TypeNode parentNode,
                                     final Locale locale) {
        final String namespace = dataType.getNamespace();
        final Collection<Type> types = TypeRegistry.getTypes(namespace);
        assert types != null : "Types not found for namespace: " + namespace;
        return loadChildSubTypes(types, dataType, parentNode, locale);
    }

    private static boolean loadChildSubTypes(@NotNull final Collection<Type> dsTypes,
                                             @NotNull final Type dataType, @NotNull final TypeNode parentNode,
                                             @NotNull final Locale locale) {
        boolean childrenAdded = false;
        for (final Type type : dsTypes) {
            // Identity check keeps the type itself out of its own child list.
            if (dataType == type) {
                continue;
            }
            // Data-object types count only when dataType is their direct supertype or one of their
            // listed interfaces; for example if B extends A and C extends B, searching A adds B
            // but not C, and C appears once B loads its own children.
            if (TypeSupport.isDataObject(type)) {
                boolean childFound = false;
                final Type superType = type.getSuperType();
                if (dataType.equals(superType)) {
                    childFound = true;
                } else {
                    final Collection<Type> interfaces = type.getInterfaces();
                    for (final Type anInterface : interfaces) {
                        if (dataType.equals(anInterface)) {
                            childFound = true;
                        }
                    }
                }
                if (childFound) {
                    final DataTypeNode child = new DataTypeNode(type, parentNode);
                    parentNode.addChild(child);
                    childrenAdded = true;
                }
            } else if (TypeSupport.isAssignableFrom(dataType, type)) {
                final DataTypeNode child = new DataTypeNode(type, parentNode);
                child.disableChildLoad();
                parentNode.addChild(child);
                childrenAdded = true;
            }
        }
        // Sorting happens once per batch and only when something was added, with the locale's
        // cached comparator.
        if (childrenAdded) {
            parentNode.sortChildren(TypeNodeComparator.getInstance(locale));
        }
        return childrenAdded;
    }

    /**
     * Orders tree nodes by their types using the locale-specific TypeComparator, with a single
     * instance per locale.
     */
    private static class TypeNodeComparator implements Comparator<SimpleTreeNode> {
        private static final HashMap<Locale, TypeNodeComparator> INSTANCES =
            new HashMap<Locale, TypeNodeComparator>();
        private final TypeComparator comparator;

        /**
         * Synchronized so concurrent callers share one instance per locale; entries are never
         * removed from the cache.
         */
        private static synchronized TypeNodeComparator getInstance(final Locale locale) {
            TypeNodeComparator instance = INSTANCES.get(locale);
            if (instance == null) {
                instance = new TypeNodeComparator(locale);
                INSTANCES.put(locale, instance);
            }
            return instance;
        }

        private TypeNodeComparator(final Locale locale) {
            this.comparator = TypeComparator.getInstance(locale);
        }

        public int compare(final SimpleTreeNode o1, final SimpleTreeNode o2) {
            // Nodes with an empty unique ID sort before everything else; any other node is
            // expected to be a DataTypeNode, which the cast below relies on.
            if (StringUtils.isEmpty(o1.getUniqueId())) {
                return -1;
            }
            if (StringUtils.isEmpty(o2.getUniqueId())) {
                return 1;
            }
            assert o1 instanceof DataTypeNode && o2 instanceof DataTypeNode;
            return comparator.compare(((DataTypeNode)o1).getType(), ((DataTypeNode)o2).getType());
        }
    }
}
