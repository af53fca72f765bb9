package com.raldaro.wcf.portal.editors.test;

import com.raldaro.wcf.core.component.ActionContext;
import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.module.Entity;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleSuite;
import com.raldaro.wcf.core.module.Suite;
import com.raldaro.wcf.core.module.UnitTestableEntity;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.editors.moduleitem.EntityEditor;
import com.raldaro.wcf.portal.editors.moduleitem.ModuleItemEditorContainer;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Specifies what all entity editors having support for {@link com.raldaro.wcf.core.module.UnitTestableEntity unit
 * testable entities} like functions and queries share.
 *
 * @param <T> the unit testable entity that the editor manages
 */
public abstract class UnitTestableEntityEditor<T extends UnitTestableEntity> extends EntityEditor<T> {

	private final UnitTestManager unitTestDialog;
	private       T               copiedEntity;

	/**
	 * Creates a new unit testable entity editor and adds dialog used for managing the unit tests for the entity as a
	 * child component.
	 *
	 * @param id the ID of the editor
	 * @param parentPath the parent component path of the editor
	 * @param container the parent ModuleItemEditorContainer
	 * @param module the module the entity being managed must be a member of
	 * @param itemType the {@link ModuleItemType item type} of the entity to be edited
	 */
	protected UnitTestableEntityEditor(@NotNull String id, @NotNull String parentPath,
									   @NotNull ModuleItemEditorContainer container, @NotNull Module module, @NotNull ModuleItemType itemType) {
		super(id, parentPath, container, module, itemType);
		unitTestDialog = new UnitTestManager(path);
		addComponent(unitTestDialog);
	}

	@Override
	protected String getDisplayScriptObjectName() {
		// This name must match the script object used by the dialog's onclick handlers, such as
		// UnitTestableDefinitionDisplay.change.
		return "UnitTestableDefinitionDisplay";
	}

	@Override
	protected String renderDisplayToolbar(RenderContext renderContext) throws IOException {
		// The dialog is pointed at the original definition on every toolbar render, so it follows
		// whichever entity is shown. setEntity throws unless the entity is a function or a query.
		unitTestDialog.setEntity((Entity) getOriginalDefinition());
		String canWriteResourcesMsg = super.renderDisplayToolbar(renderContext);
		Writer out = renderContext.getOut();
		Locale locale = renderContext.getLocale();
		String contextPath = renderContext.getContextPath();
		String themePath = renderContext.getTheme().getRequestUrl();
		String imageExt = renderContext.getUserAgent().getImageExt();
		RenderUtils.renderToolbarButton(out, contextPath, themePath, Constants.I18N, locale, "toolbar/unitTest",
										imageExt, "unittests", "unitTest", true, false);
		return canWriteResourcesMsg;
	}

	@Override
	public boolean copyEntity(ActionContext actionContext, T entity) {
		boolean rc = super.copyEntity(actionContext, entity);
		if (rc) {
			// The source is remembered only when the copy succeeded. copiedDefinitionAdded reads
			// it later.
			copiedEntity = entity;
		}
		return rc;
	}

	@Override
	protected void copiedDefinitionAdded(@NotNull T newEntity) {
		super.copiedDefinitionAdded(newEntity);
		ModuleSuite moduleSuite = newEntity.getModule().getSuite();
		// copy the unit tests of the copied entity into the suite of the newly added one
		Suite suite = moduleSuite.getSuite(newEntity.getId(), newEntity.getItemType());
		// This requires an earlier successful copyEntity in the same flow. Otherwise copiedEntity
		// is null.
		copiedEntity.copyUnitTests(suite);
	}

	@Override
	protected void cleanup() {
		super.cleanup();
		// The field is cleared so a later add cannot copy tests from an earlier source.
		copiedEntity = null;
	}
}
