/*
 * Switches between child views by data type: the current object is the "input" configuration
 * property resolved in the component context, and the child shown is the default view for the
 * inherited current type and list flag. The nested custom logic checks the "views" list, reporting
 * missing views, repeated types and views whose primary input cannot take an entry's type or list
 * setting.
 */
package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.datasource.TypeUtils;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.config.ConfigDataUtils;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.data.wcfdo.TriState;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.wcfdo.TypeSupport;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;

/**
 * Switch container. A type based switch to a set of views based on the input data type.
 */
public class SwitchLayout extends TypeBasedSwitchable
{
    public static final String ID = "wcf.switch";
    protected static final String INPUT_PROPERTY = "input";

    public SwitchLayout(BaseViewComponent.Builder builder) {
        super(builder);
    }

    @Override
    protected boolean rendersChildTitle() {
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * Return the value of the <code>input</code> property.
     */
    @Override
    public Object getCurrentObject(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        // Resolved against the given context on each call rather than cached when the
        // configuration is processed.
        return ConfigDataUtils.getDataObjectOrList(config, INPUT_PROPERTY, componentContext);
    }

    @Override
    protected void selectWindowForCurrentType(@NotNull ComponentContext componentContext) {
        // Uses the currentType and currentIsList fields inherited from the parent; the view id
        // getDefaultViewId returns for that pair becomes the current component.
        setCurrentComponent(getDefaultViewId(currentType, currentIsList));
    }

    public String getCurrentTypeName() {
        // Needs currentType to be set; if it is null this throws NullPointerException.
        return currentType.getName();
    }

    public static class SwitchLayoutCustomLogic extends TypeBasedSwitchable.BaseSwitchableLayoutCustomLogic
    {
        /**
         * Validate the object, adding a message to the given error list for each problem found.
         * Also ensure the primary input is set appropriately.
         */
        public void validate(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors,
                @NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {

            Locale locale = componentContext.getLocale();
            I18n i18n = componentInfo.getI18n();

            List<ConfigDataObject> views = componentEntity.getConfiguration().getList("views");
            // With no entries there is nothing else to check, so a single viewsNotSet error is
            // added and validation stops.
            if (views.isEmpty()) {
                errors.add(i18n.getString(componentContext.getLocale(), "viewsNotSet"));
                return;
            }

            // check for duplicate types
            List<Type> targetTypes = new ArrayList<Type>(views.size());

            // verify that the target view has a primary input, and that input can accept the
            // target type, and also verify that there are no duplicate types are used
            for (ConfigDataObject config : views) {
                ViewReference ref = (ViewReference) config.get("view");
                if (ref == null) {
                    // Entries without a view or type are skipped with no error added.
                    continue; // shouldn't happen
                }
                View view;
                try {
                    view = ref.getEntity();
                } catch (DefinitionNotFoundException e) {
                    // A view id that no longer resolves to a definition gives a viewNotFound error
                    // naming that id, and the entry is skipped.
                    String error = i18n.getString(locale, "viewNotFound", ref.getViewId());
                    errors.add(error);
                    continue;
                }

                Type targetType = (Type) config.get("type");
                if (targetType == null) {
                    continue; // shouldn't happen
                }

                // The duplicate check runs before the input check, so a repeated type gets only
                // the duplicate error. Example: entries A and B both of type X; A records X, B
                // reports duplicateViewType and its input is never checked.
                if (!checkTargetType(targetType, targetTypes, errors, i18n, locale)) {
                    continue; // duplicate detected
                }

                ContextInput primaryContextInput = view.getPrimaryContextInput();
                if (primaryContextInput == null) {
                    String error = i18n.getString(locale, "noPrimaryInput", view.getDisplayName(locale));
                    errors.add(error);
                } else {
                    // Both parts must hold: the entry's isList flag, as TriState TRUE or FALSE,
                    // must be assignable to the input's list setting, and the entry type to the
                    // input's value type. Failing either adds one viewInputsNotSatisfied error.
                    boolean targetIsList = config.getBoolean("isList");
                    Type inputType = primaryContextInput.getValueType();
                    TriState inputList = primaryContextInput.getList();
                    if (!(TriState.isAssignable(inputList, (targetIsList ? TriState.TRUE : TriState.FALSE)) &&
                            TypeSupport.isAssignableFrom(inputType, targetType))) {
                        String[] typeInfo = TypeUtils.getDisplayTypeInfo(locale, inputType, inputList);
                        Module module = view.getModule();
                        assert module != null : "The module is null";
                        // This message comes from the shared Constants.I18N bundle rather than the
                        // component's own i18n, with an empty component display name and the two
                        // display strings for the input type.
                        String error = Constants.I18N.getString(locale,
                                "viewInputsNotSatisfied", view.getDisplayName(locale),
                                "", // component display name
                                module.getDisplayName(locale), primaryContextInput.getName(),
                                typeInfo[0], typeInfo[1]);
                        errors.add(error);
                    }
                }
            }
        } // end validate

        private static boolean checkTargetType(@NotNull Type targetType, List<Type> targetTypes, List<String> errors,
                I18n i18n, Locale locale) {
            // Compares by equals against every earlier accepted type; the first match adds one
            // duplicateViewType error, using the type's namespace and localized name, and returns
            // false without recording the type.
            for (Type type : targetTypes) {
                if (targetType.equals(type)) {
                    errors.add(i18n.getString(locale, "duplicateViewType",
                            targetType.getNamespace(), targetType.getName(locale)));
                    return false;
                }
            }
            targetTypes.add(targetType);
            return true;
        }
    }
}
