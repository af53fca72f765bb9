/*
 * Contract for an object that renders one view component into a PDF. It covers page setup through
 * PageTemplates, drawing into a RenderPDFContext, border drawing, table-of-contents and title-page
 * queries, and page orientation. PDFDelegateFactory returns instances of it, with ErrorPDFDelegate
 * as one of them.
 */
package com.raldaro.wcf.portal.pdf;

import com.raldaro.wcf.core.component.RenderPDFContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.jclass.sreport.EndOfFrameException;
import com.raldaro.wcf.jclass.sreport.JCFrame;
import com.raldaro.wcf.jclass.sreport.JCUnit;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface PDFDelegate {
  
  boolean initializePages(@NotNull PageTemplates pageTemplates, boolean current);
  
  /**
   * May throw EndOfFrameException when content runs past the current frame.
   */
  void render(@NotNull RenderPDFContext renderContext) throws IOException, EndOfFrameException;
  
  @NotNull RootPDFComponent getRootComponent();
  
  void renderPDFBorder(RenderPDFContext renderContext, JCFrame frame, JCUnit.Point offset, JCUnit.Dimension dim);
  
  boolean hasTableOfContents();
  
  @NotNull String getTableOfContentsTitle(RenderPDFContext pdfContext);

  @Nullable ViewComponent getTitlePageView(RenderPDFContext pdfContext);

  @NotNull  ReportEnums.Orientation getOrientation();
}
