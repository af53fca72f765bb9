/*
 * Renders an image-picking editor: a text field holding the current image string, an optional
 * clear button, a tree table of all images, a preview cell and a link that opens an upload dialog,
 * plus a script call that creates the client-side editor. The tree table and upload dialog are
 * child components, found by getComponent through their ids under this component's path. On
 * render, a module is resolved if none was set and passed to the upload dialog, then the tree
 * selection is synced to the current reference before the tree and thumbnail are drawn. processAdd
 * handles the "add" action: it stores the uploaded file in the module's images folder and selects
 * its URL in the tree, so module must already be non-null from setModule or an earlier render.
 */
package com.raldaro.wcf.portal.components.imageselector;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.RenderConfig;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.theme.CustomURLHandler;
import com.raldaro.wcf.core.types.ImageReference;
import com.raldaro.wcf.core.util.ExtensionFilter;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Component;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.Container;
import com.raldaro.wcf.portal.components.AbstractComponent;
import com.raldaro.wcf.portal.components.ProcessAction;
import com.raldaro.wcf.portal.components.table.Table;
import com.raldaro.wcf.portal.components.table.TableModelException;
import com.raldaro.wcf.portal.components.table.treetable.TreeColumnCellRenderer;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTable;
import com.raldaro.wcf.portal.components.table.treetable.TreeForTreeTableState;
import com.raldaro.wcf.portal.components.table.treetable.TreeTable;
import com.raldaro.wcf.portal.components.tree.SimpleTreeNode;
import com.raldaro.wcf.portal.models.AllImagesModel;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Locale;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageSelector extends AbstractComponent implements Container
{
  /**
   * Form field name of the text input that shows the current image string.
   */
  public static final String VALUE_FIELD_NAME = "value";

  private static final Log LOG = LogFactory.getLog(ImageSelector.class);

  /**
   * Serves as both the tree table's id and the key getComponent matches to return it.
   */
  private static final String IMAGE_TREE_ID = "allRefImagesTree";

  private final Container container;
  private final String path;
  private final boolean optional;
  private final TreeTable treeTable;
  private final UploadImage uploadImageDialog;
  /**
   * Module whose images are shown and uploaded to; if still null at render time it is resolved
   * there and then kept, since nothing clears it.
   */
  private Module module;
  private ImageReference reference;

  public ImageSelector(@NotNull Container container, @NotNull String id, boolean optional)
  {
    super(id);

    this.container = container;
    this.optional = optional;

    // For a container path "/page" and id "img" this gives "/page/img", the parent path of both
    // child components and the path used in the script call and the dialog link.
    path = container.getPath() + '/' + id;

    treeTable = new TreeTable(path, IMAGE_TREE_ID, new AllImagesModel("Definitions"));
    treeTable.setCreateJsObject(false);
    treeTable.getTableState().setSortable(false);
    // Refresh on render is off because setTreeSelection refreshes the model itself just before the
    // tree is rendered.
    treeTable.getTableState().setRefreshOnRender(false);
    treeTable.setTreeColumnCellRenderer(new ImageCellRenderer(treeTable));

    uploadImageDialog = new UploadImage(path);
  }

  public void setModule(@Nullable Module module)
  {
    this.module = module;
  }

  public void setReference(ImageReference reference)
  {
    this.reference = reference;
  }

  @NotNull
  @Override
  public String getPath()
  {
    return path;
  }

  @Override
  public Component getComponent(@NotNull String componentId)
  {
    // Only the tree table and upload dialog ids resolve; any other id yields null.
    if (IMAGE_TREE_ID.equals(componentId))
    {
      return treeTable;
    }

    if (UploadImage.ID.equals(componentId))
    {
      return uploadImageDialog;
    }

    return null;
  }

  @Override
  public void render(@NotNull RenderContext renderContext) throws IOException
  {
    // Make sure we have a module context
    if (null == module)
    {
      final CustomSettings settings = CustomSettings.getUserSettings(renderContext.getUserModuleName());
      final String moduleId = (String)settings.getOptions().get("workingModule");
      if (null != moduleId)
      {
        try
        {
          module = ModuleManager.getModule(moduleId);
        }
        catch (ModuleOperationException e)
        {
          module = renderContext.getUserModule();
        }
      } else
      {
        module = renderContext.getUserModule();
      }
    }

    // The dialog body prints the module's name, so it must receive the module before it can
    // render.
    uploadImageDialog.setModule(module);

    // Emits, for example, new ImageReferenceEditor('<guid>', '/page/img', true); with the flag
    // matching optional.
    renderContext.getScriptOut()
      .append("new ImageReferenceEditor('")
      .append(container.getGuid())
      .append("', '")
      .append(path)
      .append("', ")
      .append(String.valueOf(optional))
      .append(");\n");

    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();

    out.append("<div style=\"width: 700px; height: 410px;\">");

    out.append("<span class=\"font-style-strong label\" style=\"position: absolute; left: 10px; top: 30px; width: 690px;\">");
    out.append(Constants.I18N.getHtmlString(locale, "imageEditor"));
    out.append("</span>");

    // With no reference this stays null, so the text field is empty, no thumbnail is drawn and the
    // tree selection is only reset.
    final String name = (reference == null) ? null : reference.getImageString();

    out.append("<div style=\"position: absolute; left: 10px; top: 55px; width: 700px;\">");
    RenderUtils.renderTextInput(out, VALUE_FIELD_NAME, "96", name, false, (String[][])null);
    if (optional)
    {
      RenderUtils.renderButton(out,
                               Constants.I18N,
                               locale,
                               "clear",
                               "clear",
                               "ImageReferenceEditor.clear(this)",
                               false,
                               (String[][])null);
    }
    out.append("</div>");

    // Besides drawing the tree, this sets its selection to name, which renderThumbnail then reads.
    renderImagesTree(renderContext, name);

    out.append("<div class=\"nested\" style=\"position: absolute; right: 10px; top: 90px; height: 320px; width: 230px;\"><table class=\"wcfTable\" style=\"width: 100%; table-layout: auto; \"><thead><th>");
    out.append(Constants.I18N.getHtmlString(locale, "preview"));
    out.append("</th></thead><tbody><tr><td id=\"imagePreview\" style=\"vertical-align: middle; text-align: center; height: 280px;\">");
    if (null != name)
    {
      renderThumbnail(renderContext, name);
    }
    out.append("</td></tr><tr><td id=\"imageSize\" style=\"white-space: nowrap; text-align: center;\"></td></tr></tbody></table></div>");

    // Opens the upload dialog by its full path, for example "/page/img/newFile".
    out.append("<div style=\"position: absolute; left: 10px; top: 420px; width: 700px;\"><a href=\"#\" onclick=\"return Dialog.show('")
      .append(path)
      .append('/')
      .append(uploadImageDialog.getId())
      .append("')\">");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "uploadImage...");
    out.append("</a></div></div>");
  }

  @SuppressWarnings("UnusedDeclaration")
  @ProcessAction("add")
  public String processAdd(ActionContext actionContext)
  {
    final List<String> errors = actionContext.getErrors();
    final Locale locale = actionContext.getLocale();
    final FileItem uploadedFile = actionContext.getFileItem(UploadImage.FILE_INPUT_NAME);

    // A missing file item or an empty or null name is logged and the action ends without storing
    // anything; both paths return null.
    final String fileName;
    if (null == uploadedFile ||
        null == (fileName = uploadedFile.getName()) ||
        fileName.length() == 0)
    {
      LOG.error("Empty or missing filename in uploaded file");
      return null;
    }

    // Storage problems are reported through the action's error list, and the code below still
    // builds the URL and tries to select it.
    module.storeFile(uploadedFile,
                     "images/",
                     locale,
                     errors);

    // Keeps only the last path segment, so "C:\pics\a.png" becomes "a.png" and the URL becomes
    // "/modules/<fully qualified id>/images/a.png".
    final String baseName = FilenameUtils.getName(uploadedFile.getName());
    final String url = "/modules/" + module.getFullyQualifiedId() +
                 '/' + "images" + '/' + baseName;

    setTreeSelection(url, actionContext);

    return null;
  }

  private void renderImagesTree(RenderContext renderContext, String text) throws IOException
  {
    final Writer out = renderContext.getOut();
    
    out.append("<div class=\"nested\" id=\"allRefImagesTreeDiv\" ")
      .append("style=\"position: absolute; left: 10px; top: 90px; ")
      .append("height: 320px; overflow: auto; width: 450px;\">");

    // Returns the processed URL with the context path removed, or null, and writes it to the
    // hidden selectedNodeId field.
    final String imageUrl = setTreeSelection(text, renderContext);

    RenderUtils.renderHidden(out, "selectedNodeId", imageUrl);

    treeTable.render(renderContext);

    out.append("</div>");
  }

  private String setTreeSelection(String url, ComponentContext componentContext)
  {
    try
    {
      // Runs before the null check, so even with no URL the model is reloaded and any earlier
      // selection cleared.
      treeTable.getTableState().refreshModel(componentContext);
      treeTable.getTableState().resetSelection(componentContext);
    }
    catch (TableModelException e)
    {
      LOG.error("Error refreshing treeModel: " + e.toString());
    }

    if (null == url)
    {
      return null;
    }

    final String contextPath = componentContext.getContextPath();
    // With context path "/app", a processed "/app/modules/x/images/a.png" becomes
    // "/modules/x/images/a.png", the form passed to the tree model's node lookup.
    String imageUrl = CustomURLHandler.checkAndProcessIfNeeded(componentContext, url);
    if (imageUrl.startsWith(contextPath))
    {
      imageUrl = imageUrl.substring(contextPath.length());
    }

    if (!StringUtils.isEmpty(imageUrl))
    {
      final TreeForTreeTable tree = treeTable.getTree();
      final Object selectedNode = tree.getModel().getNode(imageUrl);
      // When no node matches, the selection stays reset and expansion is untouched, but the URL is
      // still returned.
      if (null != selectedNode)
      {
        tree.setSelectedNodeId(imageUrl);

        final TreeForTreeTableState state = tree.getTreeState();
        // Collapsing first leaves only the branch leading to the selected node open.
        state.collapseAll();
        state.expandParents(selectedNode);
      }
    }

    return imageUrl;
  }

  private void renderThumbnail(RenderContext renderContext, @NotNull String text) throws IOException
  {
    final Writer out = renderContext.getOut();

    // Prefers the tree selection set by setTreeSelection and falls back to the raw text when none
    // is set, for instance when the image has no node in the tree.
    String selectId = treeTable.getTree().getSelectedNodeId(renderContext);
    if (StringUtils.isEmpty(selectId))
    {
      selectId = text;
    }

    // Holds because callers pass a non-null text, which becomes selectId whenever the tree has no
    // selection.
    assert selectId != null;

    final String imageUrl = CustomURLHandler.checkAndProcessIfNeeded(renderContext, selectId);

    RenderUtils.renderImage(out, "", imageUrl, null, null, null, null, (String[][])null);
  }

  //--------------------------------------------------------------------------
  // NESTED CLASSES
  //--------------------------------------------------------------------------

  private static class ImageCellRenderer extends TreeColumnCellRenderer
  {
    public ImageCellRenderer(TreeTable treeTable)
    {
      super(treeTable);
    }

    @Override
    public void render(@NotNull Table table,
                       @Nullable Object object,
                       @NotNull Appendable out,
                       @NotNull RenderContext renderContext,
                       int row,
                       int column,
                       @NotNull RenderConfig config) throws IOException
    {
      // The tree column is opened and closed for every row, so structure is kept even for add
      // nodes whose value is skipped.
      treeColumnSupport.startTreeColumn(out, renderContext, row);

      // only render value for non-"add-nodes"
      final TreeTable treeTable = (TreeTable)table;
      final TreeForTreeTableState treeSupport = treeTable.getTree().getTreeState();
      final Object node = treeSupport.getNodeFromRow(row, renderContext);
      assert node != null;
      if (!treeTable.getTableState().getOriginalTreeTableModel().isAddNode(node))
      {
        if (null == object)
        {
          outputNullValue(out, table, renderContext, row, column, config);
        }
        else
        {
          renderCellContent(out, object, renderContext, table, row, column, config);
        }
      }

      treeColumnSupport.endTreeColumn(out, renderContext, row);
    }

    @Override
    protected void renderValue(@NotNull Object value,
                               @NotNull RenderContext renderContext,
                               @NotNull Appendable out,
                               @NotNull Table table,
                               int row,
                               int column,
                               @NotNull RenderConfig renderConfig) throws IOException
    {
      // The value is cast to SimpleTreeNode; any other type fails here.
      final SimpleTreeNode node = (SimpleTreeNode)value;
      final String text = node.getText(renderContext.getLocale());
      final String uid = node.getUniqueId();

      out.append("<table class=\"wcfTableInnerCell\">");
      // Names the image filter accepts get an extra narrow column holding an 11 by 11 thumbnail;
      // others get only the text column.
      final boolean showPreview = ExtensionFilter.IMAGES.accept(text);
      if (showPreview)
      {
        out.append("<col width=\"1\"/>");
      }

      out.append("<col width=\"*\"/><tr>");
      if (showPreview)
      {
        out.append("<td>");

        final String item = CustomURLHandler.checkAndProcessIfNeeded(renderContext, uid);
        RenderUtils.renderImage(out, "", item, null, null, "11", "11", (String[][])null);

        out.append("</td>");
      }

      // The node text is HTML-escaped before output.
      out.append("<td>").append(StringEscapeUtils.escapeHtml(text)).append("</td></tr></table>");
    }
  }
}
