/*
 * Editor for atomic views that adds no tabs and renders no tab content of its own, leaving the
 * rest of the editing to ViewEditor. New views are created as ViewImpl instances for the given
 * component id, and the client script object is named "ViewEditor".
 */
package com.raldaro.wcf.portal.editors.view;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.view.impl.ViewImpl;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;
import com.raldaro.wcf.portal.editors.util.TabInfo;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Default editor for {@link ViewImpl}s.
 */
public class DefaultAtomicViewEditor extends ViewEditor<View> {

   public DefaultAtomicViewEditor(@NotNull String id, @NotNull String parentPath, @NotNull ModuleItemEditorContainer container, @NotNull Module module, @Nullable String componentId) {
      super(id, parentPath, container, module, componentId);
   }

   @Override
   protected String getScriptObjectName() {
      return "ViewEditor";
   }

   @Override
   protected View createView(String componentId) {
      return new ViewImpl(componentId, null, true);
   }

   @Override
   protected void addTabs(List<TabInfo> tabs) {
   }

   @Override
   protected void renderTabs(RenderContext renderContext) throws IOException {
   }
}
