/*
 * Renders one child view per element of a list property, arranged by a sizing mode and a layout
 * mode. Property updates store the value and queue a grouped change; processChanges then repaints
 * and rebuilds every child by calling the childViewSetup function once per item. Children sit in
 * an insertion-ordered map keyed by their position as a string, so client specs come out in item
 * order. Suspend, resume, repaintAll and persistence-bundle updates are forwarded to those
 * children.
 */
package com.raldaro.forge.ui.views.atomic.iterator;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.data.DataListUtils;
import com.raldaro.forge.ui.core.data.KeyedObject;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.PersistenceBundle;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ViewFactory;
import com.raldaro.forge.ui.views.atomic.BaseAtomicView;
import com.raldaro.forge.ui.views.base.ErrorView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Iterator extends BaseAtomicView implements Container {

  private static final Log LOG = LogFactory.getLog(Iterator.class);

  private List<?> items = Collections.emptyList();
  private Function childViewSetup;
  private ChildrenSize childrenSize;
  private LayoutMode layoutMode;

  /**
   * Insertion order keeps getViewData's children list in item order; keys are "0", "1" and so on,
   * matching item positions.
   */
  private final Map<String, View> children = new LinkedHashMap<String, View>();

  public Iterator(@NotNull Type type, @NotNull String id, @NotNull Container parent) {
    super(type, id, parent);
  }

  @Override
  public void repaintAll() {
    repaint();
    for (View child : children.values()) {
      child.repaintAll();
    }
  }

  @Override
  @Nullable
  public View getChild(@NotNull String id) {
    // Ids are item positions, so getChild("2") returns the view built for the third item, or null
    // when there are fewer items.
    return children.get(id);
  }

  @Override
  public void suspend() {
    // Children are suspended before this view, and resume below likewise handles them before this
    // view.
    suspendAll(children.values());
    super.suspend();
  }

  @Override
  public void resume() {
    resumeAll(children.values());
    super.resume();
  }

  @Override
  public void setPersistenceBundle(@NotNull PersistenceBundle persistenceBundle) {
    super.setPersistenceBundle(persistenceBundle);
    // The bundle is applied to this view first, then passed on to every existing child.
    setPersistenceBundle(persistenceBundle, children.values());
  }

  // ============================================================
  // Property update section
  // ============================================================

  @SuppressWarnings({"unchecked"})
  @Override
  protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value) {
    if ("items".equals(propertyName)) {
      if (value != null) {
        items = DataListUtils.shallowClone(StandardType.OBJECT_LIST, (List<Object>)value);
      } else {
        items = Collections.emptyList();
      }
      // Any assignment to items queues a grouped change, with no equality check, so the children
      // are rebuilt on the next processChanges.
      addGroupedChange();
    } else if ("childrenSize".equals(propertyName)) {
      if (!ObjectUtils.equals(childrenSize, value)) {
        assert value != null;
        childrenSize = ChildrenSize.valueOf((KeyedObject)value);
        addGroupedChange();
      }
    } else if ("layoutMode".equals(propertyName)) {
      if (!ObjectUtils.equals(layoutMode, value)) {
        assert value != null;
        layoutMode = LayoutMode.valueOf((KeyedObject)value);
        addGroupedChange();
      }
    } else if ("childViewSetup".equals(propertyName)) {
      if (!ObjectUtils.equals(childViewSetup, value)) {
        childViewSetup = (Function)value;
        addGroupedChange();
      }
    } else {
      super.setImpl(property, propertyName, value);
    }
  }

  // ============================================================
  // Extension to BaseView
  // ============================================================

  @Override
  public void processChanges() {
    repaint();
    buildChildren();
  }

  @Override
  @NotNull
  public Map<String, ?> getClientSpec() {
    return buildClientSpec("Iterator");
  }

  @Override
  protected Object getViewData() {
    Map<String, Object> data = new HashMap<String, Object>();
    List<Object> specs = new ArrayList<Object>(children.size());
    for (View child : children.values()) {
      specs.add(child.getClientSpec());
    }
    data.put("children", specs);
    // Both childrenSize and layoutMode must be set before painting, since toString is called on
    // them without a null check.
    data.put("childrenSize", childrenSize.toString());
    data.put("layoutMode", layoutMode.toString());
    return data;
  }

  // ============================================================
  // Child management
  // ============================================================

  private void buildChildren() {
    // Old children are suspended before the map is cleared, because the new views reuse the same
    // position ids and the old ones can no longer be reached through getChild.
    suspendAll(children.values());
    children.clear();
    int index = 0;
    for (Object item : items) {
      View view = null;
      String id = String.valueOf(index);
      try {
        if (childViewSetup != null) {
          // The setup function receives this iterator as parent, the string id, the item and its
          // index; for items [a, b] it is called with (this, "0", a, 0) and then (this, "1", b,
          // 1).
          view = (View)childViewSetup.invoke(new Object[]{this, id, item, index});
        }
      } catch (InvocationException e) {
        LOG.warn("Error evaluating 'childViewSetup'", e);
      }

      // Keep index in step with items array.
      index++;
      // A null result, a missing setup function or an InvocationException each leave an ErrorView
      // in that slot, so the child count always equals the item count.
      if (view == null) {
        view = new ErrorView(id, this);
      }
      children.put(id, view);
    }
  }

  // ============================================================
  // Creation utilities
  // ============================================================

  /**
   * Returns a new view created from the explicitly supplied type.
   * The persistence bundle is applied when one is set.
   */
  @NotNull
  public View createChildView(@NotNull Type type, @NotNull String id) {
    // The view is not added to the children map here; buildChildren stores only what the setup
    // function returns.
    View view = ViewFactory.create(id, this, type);
    if (persistenceBundle != null) {
      view.setPersistenceBundle(persistenceBundle);
    }
    return view;
  }

  @NotNull
  public View createChild(@NotNull Type type, @NotNull String id) {
    return createChildView(type, id);
  }
}
