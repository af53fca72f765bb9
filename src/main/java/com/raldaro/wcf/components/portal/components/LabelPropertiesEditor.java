/*
 * Edits a label value built from an ordered list of context property paths, each with its own
 * renderer and an optional following text, plus an optional preceding text. The rows live in a
 * SimplePropertiesEditorModel. processConfig turns them, together with request parameters, into a
 * StringRuntimeValue with a "{0} {1} ..." pattern and stores it in the view configuration under
 * "label". refreshModel does the reverse and rebuilds the rows from that stored value. When
 * hasAddNode is false, a PortletPreview is created and a title field is shown. Rendering the
 * center section and the updatePreview part both run processConfig before redrawing the preview.
 */
package com.raldaro.wcf.components.portal.components;

import com.raldaro.wcf.components.portal.data.PortletPreview;
import com.raldaro.wcf.components.util.PanelHelper;
import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.PropertyAccessor;
import com.raldaro.wcf.core.module.runtimevalue.ContextRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.core.module.runtimevalue.StringRuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.impl.StringRuntimeValueImpl;
import com.raldaro.wcf.core.util.OptionsModel;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.FragmentContext;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.RenderPart;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableCellRenderer;
import com.raldaro.wcf.portal.components.table.TableColumn;
import com.raldaro.wcf.portal.components.table.treetable.TreeTableState;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Editor for a Label CRV. Multiple properties can be listed in an arbitrary order.
 */
public class LabelPropertiesEditor extends AbstractPropertiesEditor {
   private static final String      ID = "wcf.labelPropertiesPanel";

   /**
    * Style pair shared by both attribute sets of the preceding-renderer select, so it keeps the
    * same width in every mode.
    */
   private static final String[] PRECEDING_RENDERER_ATTRS = {"style", "width: 16em;"};

   private View view;
   private String    title;
   private String    precedingText;
   private String    precedingTextRenId;
   private PortletPreview preview;
   /**
    * Field initializers run after the superclass constructor returns, so the path embedded in this
    * onchange script is read once per instance at that point.
    */
   private final String[] onChange = {"onchange",
         "TableViewComponent.ConfigWizard.changePrecedingField(this, '" + path + "')"};
   /**
    * pTextAttrs goes on the preceding-text input, pRenEditAttrs on the select in add mode (style
    * only), and pRenAttrs on the select otherwise (style plus onchange).
    */
   private final String[][] pTextAttrs = {onChange};
   private final String[][] pRenEditAttrs = {PRECEDING_RENDERER_ATTRS};
   private final String[][] pRenAttrs = {PRECEDING_RENDERER_ATTRS, onChange};

   public LabelPropertiesEditor(@NotNull String parentPath, @NotNull View view, boolean hasAddNode, boolean allowDeletion, @NotNull ContextKeyMetaDataProvider provider) {
      super(ID, parentPath, hasAddNode, allowDeletion, provider);
      this.view = view;
      // The view's configuration is shared state: processConfig writes "label" and "title" into
      // it, and refreshModel reads "label" back.
      configuration = view.getConfiguration();
      // In add mode the rows are loaded from the stored "label" and no preview is created, so
      // preview stays null, which renderCenterSection and getComponent check for.
      if (hasAddNode) {
         generatedRV = (RuntimeValue)view.getContext().get("inputObject");
         refreshModel();
      } else {
         preview = new PortletPreview("preview", getPath(), false, "32px");
         addComponent(preview);
      }
   }

   @Override
   public void setPaths(@NotNull ComponentContext componentContext, @NotNull Set<String> paths) {
      List<PropertyRow> rows = getModel().getList();
      // reinit data model
      List<PropertyRow> newRows = new ArrayList<PropertyRow>();
      // The ordered set removes duplicate paths; each matched path is removed from it, so what
      // remains afterwards are only the new paths, still in input order.
      Set<String> inputPaths = new LinkedHashSet<String>();
      inputPaths.addAll(paths);
      for (PropertyRow row : rows) {
         String aPath = row.getId();
         if (inputPaths.contains(aPath)) {
            inputPaths.remove(aPath);
            newRows.add(row);
         }
      }
      for (String aPath : inputPaths) {
         newRows.add(new PropertyRow(aPath));
      }
      this.getModel().setData(newRows);
      if (!hasAddNode) {
         Object obj = null;
         try {
            // If reading the title fails or yields null, the previous title is kept.
            obj = PropertyAccessor.get(componentContext, configuration, "title");
         } catch (RuntimeValueException e) {
            // ignore
         }
         if (obj != null) {
            title = obj.toString();
         }
      }
   }

   @Override
   public Component getComponent(@NotNull String componentId) {
      // The preview is resolved here before delegating to the superclass lookup; in add mode
      // preview is null and every id goes to the superclass.
      if (preview != null && preview.getId().equals(componentId)) {
         return preview;
      }
      return super.getComponent(componentId);
   }

   @Override
   @NotNull
   public View getView() {
      return view;
   }

   @Override
   protected void renderCenterSection(@NotNull final RenderContext renderContext) throws IOException {
         final Writer out = renderContext.getOut();
         final Locale locale = renderContext.getLocale();
         // WebKit user agents get a narrower text field, 54 columns instead of 62.
         final String fieldSize = UserAgent.Type.webkit.equals(renderContext.getUserAgent().getType()) ? "54" : "62";
         out.append("<div class=\"center maximized\">");
         if (preview != null) {
            out.append("<div style=\"height: 66px\">" +
                  "<label>").append(I18N.getHtmlString(locale, "previewQuote")).append("</label>");
               // processConfig runs first so the preview is built from the values in the current
               // request, not from the stored configuration.
               processConfig(renderContext);
               renderContext.getScriptOut().append("new PreviewLayout('").append(preview.getId()).append("');\n");
               preview.updateRootComponent(renderContext, view);
               // root component which will be updated by the updatePreview render part
               out
                  .append("<div id=\"").append(preview.getId()).append("\" class=\"border\" style=\"height: 28px; margin-top: 5px; \">");
               // This div's id is the preview id, so the updatePreview render part can replace its
               // content later.
               preview.renderRootComponent(renderContext);
               out
                  .append("</div>" +
                     "</div>");
         }
         // title field is only shown outside of "add" mode
            if (!hasAddNode) {
                out.append("<div style=\"height: 30px\">" +
                    "<label style=\"margin: 10px 62px 10px 0px;\">")
                    .append(I18N.getHtmlString(locale, "title")).append("</label>");
                // Passing null attributes means the title input carries no onchange script, unlike
                // the preceding-text input.
                RenderUtils.renderTextInput(out, "title", fieldSize, title, false, (String[][])null);
                out.append("</div>");
            }

            out.append("<div style=\"height: 30px\">" +
               "<label style=\"margin-right: 10px\">")
               .append(I18N.getHtmlString(locale, "precedingText")).append("</label>");
            // Outside add mode the input gets the onchange handler, which passes the editor path
            // to the client script.
            RenderUtils.renderTextInput(out, "precedingText", fieldSize, precedingText, false,
               hasAddNode ? (String[][])null : pTextAttrs);
            out.append("<label style=\"margin: 0 10px 0 40px\">")
               .append(I18N.getHtmlString(locale, "renderedAs")).append("</label>");
            // Options come from TextRenderOptionsModel, whose first entry is null, so an empty
            // value selects the system default renderer.
            RenderUtils.renderSelect(out, locale, "precedingRendererId", precedingTextRenId, new TextRenderOptionsModel(), false, hasAddNode ? pRenEditAttrs : pRenAttrs);
         out.append("</div>");
         // The table area is 18em high in add mode and 28em otherwise.
         out.append("<div class=\"border\" style=\"overflow: auto; height: ").append(hasAddNode ? "18" : "28").append("em; width: 99%;\">");
            valueList.render(renderContext);
         out.append("</div>" + "</div>");
   }

   @ProcessAction("updateText")
   @Nullable
   public String processUpdateText(@NotNull ActionContext actionContext) {
      // Stores the trimmed following text on the addressed row; blank input becomes null.
      // Returning null requests no particular re-render.
      String nodeId = actionContext.getParameter("nodeId");
      assert nodeId != null: "nodeId should not be null";
      PropertyRow row = (PropertyRow)getModel().getNode(nodeId);
      assert row != null;
      row.setFollowingText(StringUtils.trimToNull(actionContext.getParameter("value")));
      return null;
   }

   @RenderPart("editTextRenderer")
   public void renderEditTextRenderer(@NotNull FragmentContext fragmentContext) throws IOException {
      // Offers only renderers that match strings, since following text is always a string value.
      renderRendererFragment(fragmentContext, PortletUtils.getMatchingRenderersForString());
   }

   @ProcessAction("applyTextRenderer")
   @Nullable
   public String processApplyTextRenderer(@NotNull ActionContext actionContext) {
      // Sets the following-text renderer on the row (blank becomes null), then asks for the "rows"
      // part of the table to be re-rendered by returning the table path.
      String nodeId = actionContext.getParameter("nodeId");
      assert nodeId != null;
      PropertyRow row = (PropertyRow)getModel().getNode(nodeId);
      assert row != null;
      row.setFollowingTextRenId(StringUtils.trimToNull(actionContext.getParameter("value")));
      actionContext.setPart("rows");
      return valueList.getPath();
   }

   @RenderPart("updatePreview")
   public void renderUpdatePreview(@NotNull FragmentContext fragmentContext) throws IOException {
      // Rebuilds the configuration from the request before redrawing. This dereferences preview,
      // so it only works when hasAddNode is false.
      PanelHelper.renderPartStart(fragmentContext);
      processConfig(fragmentContext);
      preview.updateRootComponent(fragmentContext, view);
      preview.renderPartPreview(fragmentContext, false);
      PanelHelper.renderPartFinish(fragmentContext);
   }

   @Override
   protected AbstractPropertiesEditorModel<PropertyRow> getModel() {
      // Created lazily and cached in valueListModel, so every call after the first returns the
      // same model.
      if (valueListModel == null) {
         valueListModel = new SimplePropertiesEditorModel(this.hasAddNode, this.allowDeletion);
      }
      return (SimplePropertiesEditorModel)valueListModel;
   }

   @Override
   protected ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull Object node) {
      // Only PropertyRow nodes have metadata, looked up through their path; any other node gets
      // null.
      if (node instanceof PropertyRow) {
         return getCRVMetaData(componentContext, ((PropertyRow)node).getId(), provider);
      }
      return null;
   }

   /**
    * A blank value stores null, and updateParamValue later replaces null with the default renderer
    * for the path.
    */
   @Override
   protected void applyRenderer(@NotNull ActionContext actionContext, @NotNull Object node) {
         ((PropertyRow)node).setRendererId(StringUtils.trimToNull(actionContext.getParameter("value")));
   }

   // load properties from component and parameters
   @Override
   protected void processConfig(@NotNull ComponentContext componentContext) {
       // The title is overwritten on every call, so a missing "title" parameter clears it. The
       // preceding text changes only for a non-blank value that differs from the current one, so a
       // blank parameter never clears it. The preceding renderer changes whenever its parameter is
       // present, and blank becomes null.
       final List<PropertyRow> rows = getModel().getList();
       final StringBuilder base = new StringBuilder(64);
       final List<Object> params = new ArrayList<Object>();

       // set title
       title = StringUtils.trimToNull(componentContext.getParameter("title"));

       // set first node
       String text = StringUtils.trimToNull(componentContext.getParameter("precedingText"));
       if (text != null && !text.equals(precedingText)) {
           precedingText = text;
       }
       String renId = componentContext.getParameter("precedingRendererId");
       if (renId != null) {
           precedingTextRenId = StringUtils.trimToNull(renId);
       }

       // Example: preceding text "Total" and rows a and b give the pattern "{0} {1} {2}" with
       // params [string "Total", a, b]. Without preceding text the result is "{0} {1}" with [a,
       // b]. With no rows the loop never runs, so the preceding text is dropped and the pattern is
       // empty.
       int i = 0;
       for (PropertyRow row : rows) {
           if (i == 0 && StringUtils.isNotEmpty(precedingText)) {
               base.append("{").append(i).append("}");
               StringRuntimeValue srv = new StringRuntimeValueImpl(precedingText);
               srv.setRendererId(precedingTextRenId);
               params.add(srv);
               i++;
          }
          // Every placeholder except the first is preceded by one space, including the one after
          // the preceding text.
          if (i > 0) {
              base.append(" ");
          }
          base.append("{").append(i).append("}");
          // updateParamValue also writes a defaulted renderer id back into the row.
          params.add(updateParamValue(row, componentContext));
          i++;
       }
       // generate {0} {1} {2} ...
       StringRuntimeValue srv = new StringRuntimeValueImpl(base.toString());
       srv.setParameters(params);
       // Stored under the same key that refreshModel reads back.
       configuration.set("label", srv);
       // The title is written only outside add mode, matching where the title field is rendered.
       if (!hasAddNode) {
           configuration.set("title", title);
       }
   }

   @Override
   protected void customizeTableConfig() {
      // Column indices follow PROPERTY_NAMES: 2 is the renderer, 4 the following text and 5 the
      // text renderer. The columnOptions string lists the same indices.
      valueList.setColumnCellRenderer(2, new RendererCellRenderer());
      valueList.setColumnCellRenderer(4, new TextCellRenderer());
      valueList.setColumnCellRenderer(5, new TextRendererCellRenderer());
      valueList.setOption("columnOptions", "{cols: [[2,'Renderer'], [4,'Text',true], [5,'TextRenderer']]}");

      // hide rendered value column
      TreeTableState tableState = valueList.getTableState();
      List<TableColumn> columns = tableState.getColumns();
      // Column 3 has an empty name, and getValueAt returns "" for it; it is squeezed to 1px rather
      // than removed, so the other indices stay unchanged.
      TableColumn col3 = columns.get(3);
      col3.setWidth("1px");
      if (!hasAddNode) {
         // Preview updates and the move callback are enabled only outside add mode, where a
         // preview exists.
         valueList.setOption("updatePreview", "true");
        valueList.setOption("onMove", "TableViewComponent.ConfigWizard.onMoveColumn");
      }
   }

   /**
    * Builds a throwaway context value just to set the path and query its metadata; nothing else is
    * kept from it.
    */
   private static ValueMetaData getCRVMetaData(@NotNull ComponentContext componentContext, @NotNull final String aPath, @NotNull ContextKeyMetaDataProvider provider) {
      final ContextRuntimeValue crv = newContextRV(componentContext);
      crv.setPath(aPath);
      return crv.getMetaData(componentContext, provider, false);
   }

   /**
    * Handles three parameter shapes. A context value becomes a row with its path and renderer. A
    * string value with no parameters becomes the preceding text, not a row. A string value with
    * parameters is either [context, text], as updateParamValue writes it, or [something, context,
    * optional text]. Any other parameter, or a shape that yields no path, adds no row.
    */
   private void refreshModel() {
      StringRuntimeValue srv = ((StringRuntimeValue)configuration.get("label"));
      List<PropertyRow> newRows = new ArrayList<PropertyRow>();
      if (srv != null) {
         for (Object obj : srv.getParameters()) {
            String pathD = null;
            String renderId = null;
            String userText = null;
            String textRendererId = null;
            if (obj instanceof ContextRuntimeValue) {
               ContextRuntimeValue crv = (ContextRuntimeValue)obj;
               pathD = crv.getPath();
               renderId = crv.getRendererId();
            } else if (obj instanceof StringRuntimeValue) {
                List<?> aParams = ((StringRuntimeValue)obj).getParameters();
               if (aParams.isEmpty()) {
                  // The preceding text and its renderer go into fields and never into the row
                  // list.
                  precedingText = ((StringRuntimeValue)obj).getValue(); precedingTextRenId = ((StringRuntimeValue)obj).getRendererId();
                  continue; }
               Object first = aParams.get(0);
               // Reads index 1 unconditionally, so any non-empty nested parameter list is assumed
               // to hold at least two entries.
               Object second = aParams.get(1);
               if (first instanceof ContextRuntimeValue) {
                  pathD = ((ContextRuntimeValue)first).getPath();
                  userText = ((StringRuntimeValue)second).getValue();
                  textRendererId = ((StringRuntimeValue)second).getRendererId();
                  renderId = ((ContextRuntimeValue)first).getRendererId();
               } else {
                  pathD = ((ContextRuntimeValue)second).getPath();
                  renderId = ((ContextRuntimeValue)second).getRendererId();
                  // This branch also reads index 2, so it assumes at least three entries.
                  Object third = aParams.get(2);
                  if (third instanceof StringRuntimeValue) {
                     userText = ((StringRuntimeValue)third).getValue();
                     textRendererId = ((StringRuntimeValue)third).getRendererId();
                  }
               }
            }
            if (pathD != null) {
               newRows.add(new PropertyRow(pathD, renderId, userText, textRendererId));
            }
         }
      }
      getModel().setData(newRows);
   }

   /**
    * Update the CRV parameter corresponding to this row with the renderer set on this row.
    * If there is a following text parameter, it also gets updated.
    * If no following text, just returns CRV as parameter
    * @param row the table row currently being edited
    * @param componentContext for retrieving metadata
    * @return the parameter to update
    */
   private Object updateParamValue(@NotNull PropertyRow row, @NotNull ComponentContext componentContext) {
      final String aPath = row.getId();
      final List<Object> aParams = new ArrayList<Object>();
      // If the row has no renderer, the default for the path's metadata and the request locale is
      // used and written back into the row. For example, row "a" with text "kg" returns "{0} {1}"
      // with [context a, string "kg"]; without text, the bare context value is returned.
      ContextRuntimeValue crv = newContextRV(componentContext);
      crv.setPath(aPath);
      String rendererId = row.getRendererId();
      if (rendererId == null) {
         rendererId = PortletUtils.getDefaultRendererIdForRV(getCRVMetaData(componentContext, aPath, provider), componentContext.getLocale());
      }
      crv.setRendererId(rendererId);
      // update renderer parameter!
      row.setRendererId(rendererId);
      String followingText = row.getFollowingText();
      if (StringUtils.isEmpty(followingText)) {
         return crv;
      }
      assert followingText != null;
      StringRuntimeValue followingTextRv = new StringRuntimeValueImpl(followingText);
      followingTextRv.setRendererId(row.getFollowingTextRenId());
      aParams.add(crv);
      aParams.add(followingTextRv);
      StringRuntimeValue srv = new StringRuntimeValueImpl("{0} {1}");
      srv.setParameters(aParams);
      return srv;
   }

   /**
    * Supplies choices for the following-text renderer column: string renderers for property rows
    * and an empty list for anything else.
    */
   protected class TextRendererCellRenderer extends RendererCellRenderer {
      protected TextRendererCellRenderer() {
         super();
      }

      @Override
      @NotNull
      protected List<RendererEntity> getMatchingRenderers(@NotNull RenderContext renderContext, @NotNull Object node) {
         if (node instanceof PropertyRow) {
            return PortletUtils.getMatchingRenderersForString();
         }
         return Collections.emptyList();
      }
   }

   private static class TextCellRenderer implements TableCellRenderer {
      @Override
      public void render(@NotNull Table table, @Nullable Object object, @NotNull Appendable out, @NotNull RenderContext renderContext, int row, int column, @NotNull RenderConfig renderConfig) throws IOException {
         out.append("<span>");
         if (object != null) {
            out.append(StringEscapeUtils.escapeHtml((String)object));
         }
         out.append("</span>");
      }
   }

   private static class TextRenderOptionsModel implements OptionsModel<RendererEntity> {
      static final Log LOG = LogFactory.getLog(TextRenderOptionsModel.class);
      List<RendererEntity> options = new ArrayList<RendererEntity>();

      private TextRenderOptionsModel() {
         // A null option is inserted at index 0 and stands for the system default; getValue maps
         // it to "".
         options = PortletUtils.getMatchingRenderersForString();
         options.add(0, null);
      }

      @Override
      @NotNull
      public Collection<RendererEntity> getOptions() {
         return Collections.unmodifiableCollection(options);
      }

      @Override
      @NotNull
      public String getValue(@Nullable RendererEntity option) {
         if (option != null) {
            return option.getFullyQualifiedId();
         }
         return "";
      }

      @Override
      @NotNull
      public String getText(@NotNull Locale locale, @Nullable RendererEntity option) {
         // If the renderer id cannot be resolved, the lookup failure is logged and the
         // system-default label is shown instead.
         if (option != null) {
            final String renId = option.getFullyQualifiedId();
            try {
               RendererEntity renderer = ModuleManager.getRenderer(renId);
               return renderer.getDisplayName(locale);
            } catch (DefinitionNotFoundException e) {
               LOG.error("failed to lookup renderer: " + renId, e);
            }
         }
         return I18N.getHtmlString(locale, "(systemDefault)");
      }

      @Override
      public String getTooltip(@NotNull Locale locale, RendererEntity option) {
         return null;
      }
   }

   private static class SimplePropertiesEditorModel extends AbstractPropertiesEditorModel<PropertyRow> {
      /**
       * Column names by index; columns 0 and 3 have empty names and getValueAt returns "" for
       * them.
       */
      static final String[] PROPERTY_NAMES = { "", "property", "renderer", "", "text", "textRenderer"};

      public SimplePropertiesEditorModel(boolean hasAddNode, boolean allowDeletion) {
         super(PROPERTY_NAMES, I18N, hasAddNode, allowDeletion);
      }

      @Override
      @Nullable
      public PropertyRow addNode(@NotNull String parentId, @NotNull ComponentContext componentContext) {
         // Adding a path that already has a row returns that row, so the list never holds two rows
         // for one path.
         String path = componentContext.getParameter("path");
         assert path != null;
         for (PropertyRow row : objects) {
            if (path.equals(row.getId())) {
               return row;
            }
         }
         PropertyRow row = new PropertyRow(path);
         objects.add(row);
         return row;
      }

      @Override
      @Nullable
      public Object getValueAt(@NotNull ComponentContext componentContext, @NotNull Object node, int column) {
         if (node instanceof PropertyRow) {
            PropertyRow row = (PropertyRow)node;
            if (column == 1) {
               return row.getId();
            }
            if (column == 2) {
               return row.getRendererId();
            }
            if (column == 4) {
               return row.getFollowingText();
            }
            if (column == 5) {
               return row.getFollowingTextRenId();
            }
         }
         return "";
      }
   }

   /**
    * One row per property path (id). The private setters and getters are still reachable from the
    * enclosing editor, because Java grants nested-class access.
    */
   static class PropertyRow {
      private String id;
      private String rendererId;
      private String followingText;
      private String followingTextRenId;

      private PropertyRow(@NotNull final String id) {
         this.id = id;
      }

      private PropertyRow(@NotNull final String id, @Nullable final String rendererId, @Nullable final String followingText, @Nullable final String followingTextRenId) {
         this.id = id;
         this.rendererId = rendererId;
         this.followingText = followingText;
         this.followingTextRenId = followingTextRenId;
      }

      private void setRendererId(@Nullable final String rendererId) {
         this.rendererId = rendererId;
      }

      private void setFollowingText(@Nullable String followingText) {
         this.followingText = followingText;
      }

      private void setFollowingTextRenId(@Nullable final String followingTextRenId) {
         this.followingTextRenId = followingTextRenId;
      }

      @NotNull
      String getId() {
         return id;
      }

      @Nullable
      private String getRendererId() {
         return rendererId;
      }

      @Nullable
      private String getFollowingText() {
         return followingText;
      }

      @Nullable
      private String getFollowingTextRenId() {
         return followingTextRenId;
      }
   }
}
