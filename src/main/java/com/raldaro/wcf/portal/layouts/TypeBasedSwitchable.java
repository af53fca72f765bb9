package com.raldaro.wcf.portal.layouts;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.module.ComponentEntity;
import com.raldaro.wcf.core.module.ContextInput;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.View;
import com.raldaro.wcf.core.module.ViewInfo;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.util.ViewPriority;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.util.Filter;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.viewcomponents.BaseViewComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A switchable container that follows the type of its current object (a data object or a list of them): the views that take
 * objects of that type are offered, and the one shown gets the current object as its primary input.
 */
public abstract class TypeBasedSwitchable extends LegacySwitchableContainer<Object> {

    /** The type of the current object, or <code>null</code> without one. */
    @Nullable
    protected Type currentType;

    /** Set to <code>true</code> when the current object is a list. */
    protected boolean currentIsList;

    /** The views offered for the current type, the highest priority first. */
    protected List<ViewInfo> infos = Collections.emptyList();

    /** The view the user chose last, or <code>null</code>. */
    @Nullable
    protected String currentViewId;

    /**
     * Constructs the container.
     *
     * @param builder The settings of the component.
     */
    protected TypeBasedSwitchable(@NotNull BaseViewComponent.Builder builder) {
        super(builder);
    }

    /**
     * Returns whether the views offered must be worked out again although the type did not change.
     *
     * @param componentContext The context of the request.
     *
     * @return <code>true</code> to work out the views again.
     */
    protected boolean isReloadRequired(@NotNull ComponentContext componentContext) {
        return false;
    }

    /**
     * Returns the view shown by default for objects of the type: the view the configuration's "views" list gives for the type.
     *
     * @param objectType The type of the current object.
     * @param list Set to <code>true</code> when the current object is a list.
     *
     * @return The view, or <code>null</code> for none.
     */
    @Nullable
    protected String getDefaultViewId(@NotNull Type objectType, boolean list) {
        ConfigDataObject config = getConfiguration();
        if (config == null || !config.getType().hasProperty("views")) {
            return null;
        }
        for (Object item : config.getList("views")) {
            ConfigDataObject entry = (ConfigDataObject) item;
            Type type = (Type) entry.get("type");
            ViewReference ref = (ViewReference) entry.get("view");
            if (type != null && ref != null && entry.getBoolean("isList") == list) {
                for (Type t = objectType; t != null; t = t.getSuperType()) {
                    if (t.equals(type)) {
                        return ref.getViewId();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the view configured to show first, when it is among the views offered.
     *
     * @param componentContext The context of the request.
     *
     * @return The view, or <code>null</code> for none.
     */
    @Nullable
    protected String getMatchingInitialView(@NotNull ComponentContext componentContext) {
        return null;
    }

    /**
     * Returns the filter of the views offered.
     *
     * @return The filter, or <code>null</code> to offer every view.
     */
    @Nullable
    protected Filter<ViewInfo> getFilter() {
        return null;
    }

    @Override
    protected void updateCurrentComponent(@NotNull ComponentContext componentContext, @Nullable Object object) {
        currentObject = object;
        Type type = null;
        boolean isList = false;
        if (object instanceof DataObject) {
            type = ((DataObject) object).getType();
        } else if (object instanceof List && !((List<?>) object).isEmpty() && ((List<?>) object).get(0) instanceof DataObject) {
            type = ((DataObject) ((List<?>) object).get(0)).getType();
            isList = true;
        }
        boolean typeChanged = type == null ? currentType != null : !type.equals(currentType) || isList != currentIsList;
        if (typeChanged || isReloadRequired(componentContext)) {
            currentType = type;
            currentIsList = isList;
            infos = type == null ? Collections.<ViewInfo>emptyList() : findViewInfos(componentContext, type, isList);
            fireTypeChanged();
            if (type == null) {
                setCurrentComponent(null);
            } else {
                selectWindowForCurrentType(componentContext);
            }
        }
        updateContextWithCurrentObject(componentContext);
    }

    /**
     * Shows the view for the current type: the configured initial view, else the view chosen last, else the default view, else the
     * view of highest priority.
     *
     * @param componentContext The context of the request.
     */
    protected void selectWindowForCurrentType(@NotNull ComponentContext componentContext) {
        String viewId = getMatchingInitialView(componentContext);
        if (viewId == null && currentViewId != null) {
            for (ViewInfo info : infos) {
                if (currentViewId.equals(info.getViewId())) {
                    viewId = currentViewId;
                }
            }
        }
        if (viewId == null && currentType != null) {
            viewId = getDefaultViewId(currentType, currentIsList);
        }
        if (viewId == null && !infos.isEmpty()) {
            viewId = infos.get(0).getViewId();
        }
        setCurrentComponent(viewId);
    }

    /**
     * Hands the current object to the component shown, as the value of its view's primary input.
     *
     * @param componentContext The context of the request.
     */
    protected void updateContextWithCurrentObject(@NotNull ComponentContext componentContext) {
        if (currentComponent == null || currentComponent.getView() == null) {
            return;
        }
        View childView = currentComponent.getView();
        Context ctx = getContext(currentComponent);
        ContextInput input = childView.getPrimaryContextInput();
        if (input != null && ctx != null) {
            ctx.put(input.getName(), currentObject);
        }
        Context source = componentContext.getContext();
        componentContext.setContext(ctx);
        componentContext.pushViewComponent(currentComponent);
        if (!currentComponent.isInitialized()) {
            currentComponent.initContext(componentContext);
        } else {
            currentComponent.applyContextChanges(componentContext, null);
        }
        componentContext.popViewComponent();
        componentContext.setContext(source);
    }

    /**
     * Finds the views the user may see that take objects of the type or of its super types, as the filter lets them, the highest
     * priority first.
     */
    @NotNull
    private List<ViewInfo> findViewInfos(@NotNull ComponentContext componentContext, @NotNull Type type, boolean isList) {
        List<ViewInfo> found = new ArrayList<ViewInfo>();
        Filter<ViewInfo> filter = getFilter();
        int level = 0;
        for (Type t = type; t != null; t = t.getSuperType(), level++) {
            for (View v : ModuleManager.getViewsForType(t, isList)) {
                if (!v.isAllowed(componentContext.getUser(), componentContext.getUserModuleName())) {
                    continue;
                }
                ViewPriority priority = v.getPriority();
                ViewInfo info = new ViewInfo(v, priority == null ? ViewPriority.values()[ViewPriority.values().length / 2] : priority, level, 0);
                if ((filter == null || filter.accept(info)) && !found.contains(info)) {
                    found.add(info);
                }
            }
        }
        Collections.sort(found, new Comparator<ViewInfo>() {
            public int compare(ViewInfo a, ViewInfo b) {
                return a.getWeight() - b.getWeight();
            }
        });
        return found;
    }

    /**
     * The custom logic of the layouts that switch by type: they check the view's priority.
     */
    public static class BaseSwitchableLayoutCustomLogic extends BaseLayoutCustomLogic {

        /**
         * Reports a view that offers itself by type without a priority.
         *
         * @param componentEntity The view checked.
         * @param errors The errors found.
         * @param componentContext The context of the request.
         */
        protected void validatePriority(@NotNull ComponentEntity componentEntity, @NotNull List<String> errors,
                @NotNull ComponentContext componentContext) {
            if (componentEntity instanceof View && ((View) componentEntity).getPriority() == null) {
                errors.add(Constants.I18N.getString(componentContext.getLocale(), "priorityNotSet"));
            }
        }
    }
}
