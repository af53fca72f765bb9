package com.raldaro.wcf.portal.components.export;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Wizard;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The wizard component used for saving and exporting reports.
 */
public class ExportWizard extends Wizard {
  /**
   * The authorization service used in this class.
   */
  protected static final AuthorizationService AUTHORIZATION_SERVICE =
      Registry.getInstance(AuthorizationService.class);

  private String parentPath;
  /**
   * Read once in the constructor and kept for the wizard's lifetime, so a permission change after
   * construction is not seen.
   */
  private boolean reportAuth;

  /**
   * Creates a new export wizard.
   * 
   * @param parentPath
   *          the parent path
   * @param id
   *          the id
   * @param i18n
   *          the i18n
   * @param title
   *          the wizard title key
   * @param widthKey
   *          the window width
   * @param heightKey
   *          the window height
   * @param wizardDirector
   *          the wizard director or controller
   */
  public ExportWizard(@NotNull final String parentPath, @NotNull final String id, @Nullable final I18n i18n,
      @Nullable final String title, @NotNull final String widthKey, @NotNull final String heightKey,
      @NotNull ExportWizardDirector wizardDirector) {
    super(parentPath, id, i18n, title, widthKey, heightKey, null,
        wizardDirector);
    this.parentPath = parentPath;

    // checked once and cached
    reportAuth = AUTHORIZATION_SERVICE.checkPermission("createReport");
  }

  @Override
  protected void renderSubmitButton(@NotNull final RenderContext renderContext) throws IOException {
    boolean isFirst = panels.isEmpty();

    ExportWizardDirector exportDirector = (ExportWizardDirector) getDirector();

    // The director defines next as the negation of finish, so exactly one of Next and the finish
    // buttons is enabled.
    boolean enableNext = exportDirector.enableNext(current);
    boolean enableFinish = exportDirector.enableFinish(current);

    // render the buttons
    Writer out = renderContext.getOut();
    Locale locale = renderContext.getLocale();
    // The boolean after the script disables the button, so Prev is disabled while panels is empty.
    RenderUtils.renderButton(out, Constants.I18N, locale, "prev", "wizardPrev", "Wizard.fireAction(this)", isFirst,
        (String[][]) null);
    RenderUtils.renderButton(out, Constants.I18N, locale, "next", "wizardNext", "Wizard.fireAction(this)",
        !enableNext, (String[][]) null);

    String export = exportDirector.getExportType();
    // Saving as a report is offered for PDF, Excel and XML, never CSV, and only when the
    // createReport permission was granted.
    boolean savable =
        (ExportWizardDirector.EXPORT_PDF.equals(export) || ExportWizardDirector.EXPORT_EXCEL.equals(export) || ExportWizardDirector.EXPORT_XML.equals(export))
            && reportAuth;
    // Save and export share the same "/fragment" action path and differ only in the saving flag in
    // the generated script.
    String saveActionScript =
        exportDirector.getActionScript(renderContext, "/fragment" + parentPath, true);
    RenderUtils.renderButton(out, Constants.I18N, locale, "saveAsReport", "saveAsReport",
        "Wizard.finish(this, " + saveActionScript + ")", !enableFinish || !savable, (String[][]) null);

    String exportActionScript =
        exportDirector.getActionScript(renderContext, "/fragment" + parentPath, false);
    // Export is enabled whenever finishing is allowed, for every export type.
    RenderUtils.renderButton(out, Constants.I18N, locale, "export", "export",
        "Wizard.finish(this, " + exportActionScript + ")", !enableFinish, (String[][]) null);
  }
}
