/*
 * Upload dialog that posts one image file as a multipart form whose response goes to a hidden
 * iframe, with submission routed through a client-side onsubmit call. Its body sends "_action" as
 * "add", matching the handler ImageSelector marks with @ProcessAction("add"), and prints the
 * module's name, so setModule must be called before rendering.
 */
package com.raldaro.wcf.portal.components.imageselector;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

public class UploadImage extends Dialog
{
  public static final String ID = "newFile";

  static final String FILE_INPUT_NAME = "addFile";

  private static final String UPLOAD_FRAME_NAME = "uploadFrame";
  /**
   * The target sends the form response into the hidden iframe named uploadFrame that renderBody
   * outputs.
   */
  private static final String[][] DIALOG_ATTRS = new String[][]
  {
    { "target", UPLOAD_FRAME_NAME },
    { "onsubmit", "return ImageReferenceEditor.uploadImage(this)" },
  };

  private Module module;

  public UploadImage(@NotNull String parentPath)
  {
    // The form posts to "/fragment" plus the parent path, for example "/fragment/page/img".
    super(parentPath,
          UploadImage.ID,
          Constants.I18N,
          "addImageFile",
          "/fragment" + parentPath,
          DIALOG_ATTRS);
    // Required for the form to carry the file input's content.
    multipart = true;
  }

  public void setModule(Module module)
  {
    this.module = module;
  }

  @Override
  protected void renderBody(@NotNull RenderContext renderContext) throws IOException
  {
    final Writer out = renderContext.getOut();
    final Locale locale = renderContext.getLocale();

    RenderUtils.renderHidden(out, "_action", "add");

    out.append("<div>");
    RenderUtils.renderLabel(out, Constants.I18N, locale, "selectImageFile", null,
                            new Object[]{ module.getFullyQualifiedName(locale) });
    out.write("</div>") ;

    out.write("<div><input name=\"");
    out.write(FILE_INPUT_NAME);
    // The accept list only narrows the browser's file picker to GIF and PNG.
    out.write("\" type=\"file\" size=\"50\" style=\"margin-top: 3px;\" accept=\"image/gif,image/png\"/>");
    out.write("<iframe id=\"uploadIframe\" name=\"");
    out.write(UPLOAD_FRAME_NAME);
    out.write("\" style=\"display: none\"></iframe>");
    out.write("</div>");
  }
}
