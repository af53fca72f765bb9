/*
 * A pop-up dialog that shows a title and a row of buttons, one for each valid action association,
 * and sends the client only what has changed. Setting "title" or "actions" through setImpl records
 * a flag in changes and invalidates the view through ActionQueue. getViewData later consumes each
 * flag and emits only the matching data. Each valid action gets an AssociationInstance tagged with
 * its button index, and one shared listener turns their property changes into per-button state
 * updates. Dialog properties that an action also declares are copied into that action's instance
 * whenever they are set.
 */
package com.raldaro.forge.ui.views.custom;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.ui.core.context.ContextManager;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.Dialog;
import com.raldaro.forge.ui.core.entities.RootContainer;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.util.ActionHandler;
import com.raldaro.forge.ui.views.associations.AssociationInstance;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogView extends BaseCustomView implements Dialog
{
	/**
	 * Pending client updates. Each flag is set by a change and removed by the next getViewData, so
	 * each change is sent once.
	 */
	private enum Changes
	{
		titleChanged,
		buttonStatesUpdated,
		actionsChanged
	}

	private final static Log LOG = LogFactory.getLog(DialogView.class);

	/**
	 * The listener uses this to ignore property changes on names that the Action type does not
	 * declare.
	 */
	public final static Type ACTION_TYPE = NamespaceLoader.getType("Action");

	private Object title;
	private Map<String, ?> position;
	/**
	 * This list and actionInstances run in parallel and hold only valid actions, so a position in
	 * either list is the button index the client sends back.
	 */
	private final List<Association> actions = new ArrayList<Association>();
	private final List<AssociationInstance> actionInstances = new ArrayList<AssociationInstance>();
	/**
	 * Maps a dialog property name to the action instances that declare the same property. It is
	 * rebuilt by createActionInstances.
	 */
	private final Map<String, List<AssociationInstance>> propertyTargets = new HashMap<String, List<AssociationInstance>>();
	private final PropertyChangeListener listener = new PropertyChangeListener();
	/**
	 * Button indexes whose state has changed since the last getViewData. The set is drained when
	 * buttonStatesUpdated is sent.
	 */
	private final Set<Integer> changedButtons = new HashSet<Integer>();
	private final EnumSet<Changes> changes = EnumSet.noneOf(Changes.class);

	public DialogView(@NotNull Type type, @NotNull String id, @NotNull Container container)
	{
		super("Dialog", type, id, container);
		// Both flags start set, so the first getViewData sends the title and the action labels.
		changes.add(Changes.titleChanged);
		changes.add(Changes.actionsChanged);
		initialize();
	}

	@Override
	public void repaint()
	{
		super.repaint();
		// A repaint sends the title and the actions again, but it does not add
		// buttonStatesUpdated.
		changes.add(Changes.titleChanged);
		changes.add(Changes.actionsChanged);
	}

	@Override
	protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
	{
		if ("title".equals(propertyName))
		{
			title = value;
			changes.add(Changes.titleChanged);
			ActionQueue.invalidate(this);
		}
		else if ("actions".equals(propertyName))
		{
			// The cast is unchecked, so a non-list value fails when it is iterated. A null value
			// only clears the existing actions.
			createActionInstances((List<? extends Association>)value);
			changes.add(Changes.actionsChanged);
			ActionQueue.invalidate(this);
		}
		else
		{
			super.setImpl(property, propertyName, value);
		}
		if (propertyTargets != null)
		{
			// Every property set, including title and actions, is forwarded to the action
			// instances that declare a property of the same name.
			List<AssociationInstance> targets = propertyTargets.get(propertyName);
			if (targets != null)
			{
				for (AssociationInstance action : targets)
				{
					action.set(propertyName, value);
				}
			}
		}
	}

	@ActionHandler
	public void click(@NotNull Map<String, ?> args)
	{
		// The index counts only valid actions, so it matches positions in actionInstances. An
		// index out of range throws from get.
		int index = ((Number)args.get("index")).intValue();
		AssociationInstance action = actionInstances.get(index);
		if (action != null)
		{
			// The dialog itself is passed as the only event argument.
			action.emitEvent("clicked", new Object[] { this });
		}
	}

	@ActionHandler
	public void setPosition(@NotNull Map<String, ?> args)
	{
		// The map is stored as given and is read by putAdditionalConfig when the config is next
		// built.
		position = args;
	}

	public void show()
	{
		((RootContainer)container).showPopUp(this);
	}

	public void close()
	{
		((RootContainer)container).removePopUp(id);
	}
    
    @Override
	protected Map<String, ?> getViewData()
    {
        Map<String,Object> data = new HashMap<String, Object>();

    	if (changes.remove(Changes.titleChanged))
		{
			data.put("title", title);
		}

        if (changes.remove(Changes.actionsChanged))
        {
        	// Labels are resolved in the current context's locale. A missing label is sent as the
        	// literal string "null".
        	Locale locale = ContextManager.getContext().getLocale();
            List<Map<String, String>> actionsList = new ArrayList<Map<String, String>>(actions.size());
            for (Association action : actions) {
            	if (action != null) {
	                String label = (String)action.get("label", locale);
	                actionsList.add(Collections.singletonMap("label", (label == null) ? "null" : label));
            	}
            }
            data.put("actions", actionsList);
        }

		// For each changed button this sends its index, its disabled value as stored (possibly
		// null), and its visible value, which defaults to true when unset.
		if (changes.remove(Changes.buttonStatesUpdated))
		{
			List<Object> list = new ArrayList<Object>(changedButtons.size());
			data.put("buttonStates", list);
			for (int index : changedButtons)
			{
				AssociationInstance ai = actionInstances.get(index);
                Map<String, Object> button = new HashMap<String, Object>();
				button.put("index", index);
                button.put("disabled", ai.get("disabled"));
				Boolean visible = (Boolean)ai.get("visible");
				button.put("visible", (visible == null) ? Boolean.TRUE : visible);
				list.add(button);
			}
			changedButtons.clear();
		}

        return data;
    }

	@Override
	protected void putAdditionalConfig(@NotNull Map<String, Object> config)
	{
		if (position != null)
		{
			config.put("position", position);
		}
	}

    private void createActionInstances(@Nullable List<? extends Association> associations)
    {
    	// The old instances are suspended and their listener removed before the list is cleared,
    	// so stale instances stop adding entries to changedButtons. The old indexes also lose
    	// their meaning, which is why changedButtons is cleared.
    	actions.clear();
    	suspendActionInstances();
    	actionInstances.clear();
    	changedButtons.clear();
    	propertyTargets.clear();

    	if (associations != null)
    	{
	    	int index = 0;
	        for (Association action : associations)
	        {
                // Invalid actions are skipped and take no index. For example, actions [A, invalid
                // B, C] give A button 0 and C button 1.
                action.compile(LOG);
                if (!action.isValid())
                {
                    continue;
                }
				AssociationInstance ai = new AssociationInstance(action);
				// the button index, read back when the instance reports a property change
				ai.set("target", index);
				index++;
				// The listener is attached before initialize, so any propertyChanged event raised
				// while the instance initializes is already counted.
				ai.addListener("propertyChanged", listener);
				ai.initialize();
				actions.add(action);
	        	actionInstances.add(ai);

		        for (Property p : action.getProperties())
		        {
			    	String pName = p.getName();
			    	// Only property names that the dialog's own type also declares become
			    	// forwarding targets.
			    	if (type.getProperty(pName) != null)
			    	{
						List<AssociationInstance> buttons = propertyTargets.get(pName);
						if (buttons == null)
						{
							buttons = new ArrayList<AssociationInstance>();
							propertyTargets.put(pName, buttons);
						}
						buttons.add(ai);
			    	}
		        }
	        }

	        // Once all instances exist, each target is seeded with the dialog's current value so
	        // that it starts in sync.
	        for (Map.Entry<String, List<AssociationInstance>> entry : propertyTargets.entrySet())
	        {
		    	String pName = entry.getKey();
		    	List<AssociationInstance> targets = entry.getValue();
				for (AssociationInstance action : targets)
				{
					action.set(pName, get(pName));
				}
	        }
    	}
    }

	@Override
	public void suspend()
	{
		super.suspend();
		// Suspending the dialog also suspends its action instances and detaches the listener from
		// them.
		suspendActionInstances();
	}

	private void suspendActionInstances()
	{
		for (AssociationInstance ai : actionInstances)
		{
			ai.suspend();
			ai.removeListener("propertyChanged", listener);
		}
	}
    
	@Override
	public void resume()
	{
		// Instances are resumed and reattached before super.resume.
		for (AssociationInstance ai : actionInstances)
		{
			ai.resume();
			ai.addListener("propertyChanged", listener);
		}
		super.resume();
	}

	/**
	 * This listener expects the property name in arguments[1] and the reporting instance in
	 * arguments[2]. It maps the instance back to its button through the "target" index set at
	 * creation.
	 */
	private class PropertyChangeListener implements Listener
    {
        public void handleEvent(@NotNull String eventName, Object... arguments)
        {
        	String pName = (String)arguments[1];
        	assert pName != null;
        	if (ACTION_TYPE.getProperty(pName) != null)
        	{
	        	AssociationInstance action = (AssociationInstance)arguments[2];
	        	assert action != null : "Invalid SetProperty method with no object";
	        	Integer index = (Integer)action.get("target");
	        	assert index != null : "The target should not be null";
				changedButtons.add(index);
				changes.add(Changes.buttonStatesUpdated);
				ActionQueue.invalidate(DialogView.this);
        	}
        }
    }
}
