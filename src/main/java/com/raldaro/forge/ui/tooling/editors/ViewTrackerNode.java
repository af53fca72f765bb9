/*
 * Wraps a tracker definition as a table node and keeps an optional list of tracker listeners, an
 * optional failure listener, and two flags that record whether each of them was changed. All four
 * are readable and writable as named properties through getImpl and setImpl, and any other name
 * goes to the base node. getTypeEditor chooses an editor type from the tracker's concrete class.
 * deepClone builds a node with newly created listener objects.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.DataList;
import com.raldaro.forge.data.NameRegistry;
import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.data.TypeArgument;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.module.listeners.TrackerFailedListenerDefinition;
import com.raldaro.forge.ui.core.module.listeners.TrackerListenerDefinition;
import com.raldaro.forge.ui.core.module.trackers.ClosureTrackerDefinition;
import com.raldaro.forge.ui.core.module.trackers.CustomTrackerDefinition;
import com.raldaro.forge.ui.core.module.trackers.FunctionTrackerDefinition;
import com.raldaro.forge.ui.core.module.trackers.TrackerDefinition;
import com.raldaro.forge.ui.tooling.Constants;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ViewTrackerNode extends BaseTableNode<TrackerDefinition>
{
	/**
	 * Looked up once in the tooling namespace and passed to the base node as this node's type.
	 */
	private static final Type TYPE = (Type) Constants.NAMESPACE.getObject("ViewTrackerNode");

	/**
	 * A list type with tracker listener elements, used for the list that deepClone builds.
	 */
	protected static final Type LISTENER_LIST =
			StandardType.LIST.construct(new TypeArgument(TrackerListenerDefinition.TYPE));

	/**
	 * Null when the tracker has no listener list; reading the "listeners" property returns this
	 * field itself.
	 */
	private DataList<TrackerListenerDefinition> listeners;

	private TrackerFailedListenerDefinition failedListener;

	/**
	 * Both flags start false and change only through setImpl, which is also the only place that
	 * emits a change event for them.
	 */
	private boolean listenersChanged;

	private boolean failedListenerChanged;

	public ViewTrackerNode(@NotNull TrackerDefinition tracker, @Nullable DataList<TrackerListenerDefinition> listeners,
	                       @Nullable TrackerFailedListenerDefinition failedListener)
	{
		super(TYPE, tracker);
		this.listeners = listeners;
		this.failedListener = failedListener;
	}

	public ViewTrackerNode deepClone()
	{
		// Stays null when there are no listeners, so the clone keeps the difference between null
		// and an empty list.
		ArrayDataList<TrackerListenerDefinition> newListeners = null;
		if (listeners != null)
		{
			newListeners = new ArrayDataList<>(LISTENER_LIST);
			for (TrackerListenerDefinition listener : listeners)
			{
				// Each copy is rebuilt from its name, child name and script only; no other
				// property of the source listener is carried over.
				String script = (String) listener.get("script");
				newListeners.add(new TrackerListenerDefinition(listener.getName(), listener.getChildName(), script));
			}
		}
		// The failure listener is recreated only when it has a script, so one with a null script
		// becomes null in the clone. The tracker object is passed to the new node as is, and both
		// changed flags in the clone start false.
		String fScript = (failedListener == null) ? null : (String) failedListener.get("script");
		return new ViewTrackerNode(object, newListeners, (fScript == null) ? null :
			new TrackerFailedListenerDefinition(failedListener.getName(), fScript));
	}

	@Nullable
	public DataList<TrackerListenerDefinition> getListeners()
	{
		return listeners;
	}

	@Nullable
	public TrackerFailedListenerDefinition getFailedListener()
	{
		return failedListener;
	}

	public boolean isListenersChanged()
	{
		return listenersChanged;
	}

	public boolean isFailedListenerChanged()
	{
		return failedListenerChanged;
	}

	@Override
	public Type getTypeEditor()
	{
		// The three tracker classes are checked in this order, and any other kind of tracker gets
		// null, meaning it has no editor type.
		if (object instanceof CustomTrackerDefinition)
		{
			return (Type) NameRegistry.getObject("forge.ide.editor.entity.CustomTrackerEditor");
		}
		else if (object instanceof FunctionTrackerDefinition)
		{
			return (Type) NameRegistry.getObject("forge.ide.editor.entity.FunctionTrackerEditor");
		}
		else if (object instanceof ClosureTrackerDefinition)
		{
			return (Type) NameRegistry.getObject("forge.ide.editor.entity.ClosureTrackerEditor");
		}
		return null;
	}

	@Override
	protected Object getImpl(@NotNull Property property, @NotNull String pName, @Nullable Locale locale)
	{
		if ("listeners".equals(pName))
		{
			return listeners;
		}
		if ("failedListener".equals(pName))
		{
			return failedListener;
		}
		if ("listenersChanged".equals(pName))
		{
			return listenersChanged;
		}
		if ("failedListenerChanged".equals(pName))
		{
			return failedListenerChanged;
		}
		// Names other than the four handled above, including those of the wrapped tracker, are
		// answered by the base node.
		return super.getImpl(property, pName, locale);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void setImpl(@NotNull Property property, @NotNull String propertyName, @Nullable Object value)
	{
		if ("failedListener".equals(propertyName))
		{
			failedListener = (TrackerFailedListenerDefinition) value;
		}
		else if ("listeners".equals(propertyName))
		{
			this.listeners = (DataList) value;
		}
		else if ("failedListenerChanged".equals(propertyName))
		{
			// Only the Boolean.TRUE value sets the flag, while null or false clear it; the event
			// is emitted with the given value after the field is updated.
			failedListenerChanged = (Boolean.TRUE == value);
			emitPropertyChanged(propertyName, value);
		}
		else if ("listenersChanged".equals(propertyName))
		{
			listenersChanged = (Boolean.TRUE == value);
			emitPropertyChanged(propertyName, value);
		}
		else
		{
			// Writes to any other property name fall through to the base node.
			super.setImpl(property, propertyName, value);
		}
	}
}
