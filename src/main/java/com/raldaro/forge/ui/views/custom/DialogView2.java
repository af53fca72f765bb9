/*
 * A dialog whose buttons are writable objects supplied directly through the "buttons" property.
 * Each button is read for "label", "disabled" and an "onClick" function. setImpl stores the title
 * or the list, records a Change and invalidates the view. getViewData then sends either the full
 * button list or only the buttons whose properties changed, which a listener on each button
 * records by index. A click invokes the button's onClick with the button itself.
 */
package com.raldaro.forge.ui.views.custom;

import com.raldaro.forge.data.Function;
import com.raldaro.forge.data.InvocationException;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.datasupport.events.Listener;
import com.raldaro.forge.datasupport.util.BaseWritable;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.RootContainer;
import com.raldaro.forge.ui.core.runtime.ActionQueue;
import com.raldaro.forge.ui.core.util.ActionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DialogView2 extends BaseCustomView
{
	/**
	 * Pending client updates, each consumed by getViewData. BUTTONS_CHANGED overrides
	 * BUTTON_DATA_CHANGED.
	 */
	private enum Change
	{
		TITLE_CHANGED,
		BUTTONS_CHANGED,
		BUTTON_DATA_CHANGED
	}

	private static final Log LOG = LogFactory.getLog(DialogView2.class);
	private Object title;
	private Map<String, ?> position;
	private List<BaseWritable> buttons;
	private final PropertyChangeListener listener = new PropertyChangeListener();
	private final Set<Integer> changedButtons = new HashSet<Integer>();
	private final EnumSet<Change> changes = EnumSet.noneOf(Change.class);

	public DialogView2(@NotNull Type type, @NotNull String id, @NotNull Container container)
	{
		super("Dialog2", type, id, container);
		initialize();
	}

	@ActionHandler
	public void click(@NotNull Map<String, ?> args)
	{
		int index = ((Number)args.get("index")).intValue();
		final BaseWritable button = buttons.get(index);
		// A button without onClick does nothing. An InvocationException from the handler is logged
		// as a warning and not rethrown.
		Function f = (Function)button.get("onClick");
		if (f != null)
		{
			try
			{
				f.invoke(new Object[] { button });
			}
			catch (InvocationException e)
			{
				LOG.warn("Error in click handler for button: " + index, e);
			}
		}
	}

	@ActionHandler
	public void setPosition(@NotNull Map<String, ?> args)
	{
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
	public void repaint()
	{
		super.repaint();
		// Clearing the set first also drops BUTTON_DATA_CHANGED, because the full button list that
		// follows supersedes any per-button update.
		changes.clear();
		changes.addAll(EnumSet.of(Change.TITLE_CHANGED, Change.BUTTONS_CHANGED));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
	{
		if ("title".equals(propertyName))
		{
			title = value;
			repaint(Change.TITLE_CHANGED);
		}
		else if ("buttons".equals(propertyName))
		{
			// Listeners are detached from the old list before it is replaced, so old buttons stop
			// reporting into changedButtons.
			if (buttons != null)
			{
				for (BaseWritable item : buttons)
				{
					item.removeListener("propertyChanged", listener);
				}
			}
			// The cast is unchecked. A null value is allowed and is sent as an empty button list.
			buttons = (List<BaseWritable>)value;
			if (buttons != null)
			{
				for (BaseWritable item : buttons)
				{
					item.addListener("propertyChanged", listener);
				}
			}
			repaint(Change.BUTTONS_CHANGED);
		}
		else
		{
			super.setImpl(property, propertyName, value);
		}
	}

	@Override
	protected Map<String, ?> getViewData()
    {
        Map<String,Object> data = new HashMap<String, Object>();

    	if (changes.remove(Change.TITLE_CHANGED))
		{
			data.put("title", title);
		}

		if (changes.remove(Change.BUTTONS_CHANGED))
		{
			// The full list already carries every button's current state, so any pending
			// per-button update is discarded.
			changes.remove(Change.BUTTON_DATA_CHANGED);
			final List<Map<String, Object>> buttonData;
			if (buttons == null)
			{
				 buttonData = Collections.emptyList();
			}
			else
			{
				buttonData = new ArrayList<Map<String, Object>>(buttons.size());
				for (BaseWritable button : buttons)
				{
					buttonData.add(buildButtonData(button));
				}
			}
			data.put("buttons", buttonData);
		}
		else if (changes.remove(Change.BUTTON_DATA_CHANGED))
		{
			// Each changed button's data is sent with its index added, so the client can patch
			// that single button.
			List<Object> itemData = new ArrayList<Object>(changedButtons.size());
			for (Integer index : changedButtons)
			{
				Map<String, Object> buttonData = buildButtonData(buttons.get(index));
				buttonData.put("index", index);
				itemData.add(buttonData);
			}
			data.put("changedButtons", itemData);
		}

		// The set is cleared after every call, including when only the title was sent.
		changedButtons.clear();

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

	/**
	 * A null label becomes the string "null". The "disabled" key is present only when the value is
	 * the Boolean.TRUE instance, because the test compares references.
	 */
	@NotNull
	private static Map<String, Object> buildButtonData(@NotNull BaseWritable button)
	{
		Map<String, Object> data = new HashMap<String, Object>();

		String label = (String)button.get("label");
		data.put("label", (label == null) ? "null" : label);

		if (button.get("disabled") == Boolean.TRUE)
		{
			data.put("disabled", Boolean.TRUE);
		}

		return data;
	}

	private void repaint(@NotNull Change change)
	{
		changes.add(change);
		ActionQueue.invalidate(this);
	}

	private class PropertyChangeListener implements Listener
    {
        public void handleEvent(@NotNull String eventName, Object... arguments)
        {
			// The button's position comes from indexOf on the current list, so a button that
			// appears twice resolves to its first position.
			changedButtons.add(buttons.indexOf(arguments[2]));
			repaint(Change.BUTTON_DATA_CHANGED);
        }
    }
}
