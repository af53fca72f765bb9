package com.raldaro.wcf.components.questionanswer;

import com.raldaro.wcf.components.util.AssociationUtils;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Activity;
import com.raldaro.wcf.core.module.association.CategoryAssociation;
import com.raldaro.wcf.core.module.association.DomainAssociation;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.portal.util.SimpleWindow;
import com.raldaro.wcf.portal.viewcomponents.BaseContainerViewComponent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * The question and answer view component: it offers the questions of its configured "domains" and
 * "activities" and shows the selected question's answer view as a nested component.
 */
public class QuestionViewer extends BaseContainerViewComponent implements QuestionSettingsProvider {

    protected QuestionsModel model;
    private String persistedQuestionID;

    public QuestionViewer(@NotNull Builder builder) {
        this(builder, true);
    }

    /**
     * @param createModel false for a subclass that sets its own model
     */
    protected QuestionViewer(@NotNull Builder builder, boolean createModel) {
        super(builder);
        if (createModel) {
            model = new QuestionsModel(this);
        }
    }

    public QuestionsModel getModel() {
        return model;
    }

    /** Builds the questions once the context is set up. */
    @Override
    protected void initComponentContext(@NotNull ComponentContext componentContext) {
        model.contextInitialize(componentContext);
    }

    /** Brings the questions and the current question up to date with the context. */
    public void refreshModel(@NotNull ComponentContext componentContext) {
        model.update(componentContext);
    }

    public String getPersistedQuestionID() {
        return persistedQuestionID;
    }

    public void setPersistedQuestionID(String questionID) {
        persistedQuestionID = questionID;
    }

    public Set<DomainAssociation> getDomains(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        if (config == null || !config.getType().hasProperty("domains")) {
            return Collections.emptySet();
        }
        return AssociationUtils.resolveDomains(config, "domains", componentContext);
    }

    /** The "activities" named in the configuration; none means every activity. */
    public List<Activity> getActivities(@NotNull ComponentContext componentContext) {
        ConfigDataObject config = getConfiguration();
        List<Activity> activities = new ArrayList<Activity>();
        if (config != null && config.getType().hasProperty("activities") && config.getList("activities") != null) {
            for (Object name : config.getList("activities")) {
                activities.add(Activity.valueOf(String.valueOf(name)));
            }
        }
        return activities;
    }

    public CategoryAssociation getStaticCategory(@NotNull ComponentContext componentContext) {
        return null;
    }

    public Set<String> getContextInputKeys() {
        return getView().getContextInputs().keySet();
    }

    public ViewComponent createQuestionViewComponent(@NotNull String questionID, @NotNull String guid, @NotNull String fqid) {
        return createViewComponent(new SimpleWindow(guid, fqid), questionID, false);
    }
}
