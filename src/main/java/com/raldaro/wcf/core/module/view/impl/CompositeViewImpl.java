/*
 * Models a view made of windows, each holding a nested view or a reference to one, kept in a map
 * keyed by window id that preserves insertion order. Windows can be appended, inserted before
 * another id, removed or stepped through, and marshalling writes them in that same order.
 * initialize and createCopy push the containing or target module into nested views. createCopy
 * also resolves view forward references and handles i18n runtime values per window. The static
 * JiBX methods read and write the window list after the AbstractView content, and each
 * unmarshalled window passes through the duplicate-checking addWindow.
 */
package com.raldaro.wcf.core.module.view.impl;

import com.raldaro.wcf.core.module.CompositeView;
import com.raldaro.wcf.core.module.Definition;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleItemUsage;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.Window;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueVisitor;
import com.raldaro.wcf.core.module.util.DependencyUtils;
import com.raldaro.wcf.core.module.util.ModuleUtils;
import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.Property;
import com.raldaro.wcf.data.wcfdo.SpecificTimeRange;
import com.raldaro.wcf.data.wcfdo.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

/**
 * The CompositeViewImpl class represents compound view definitions composed of discrete "windows", each of which
 * contains a nested view definition or a reference to one. Windows are kept in insertion order, keyed by window id.
 * 
 */
public class CompositeViewImpl extends AbstractView implements CompositeView, IUnmarshallable, IMarshallable
{
	/**
	 * Looked up once when the class loads, and passed by every constructor.
	 */
	public static final Type TYPE = Metadata2NamespaceLoader.getType("CompositeView");
	/**
	 * Insertion order here drives getPreviousWindow, getNextWindow, insertion before another
	 * window, and the marshalled order; keys are window ids, so ids are unique.
	 */
	private final Map<String, Window> windows = new LinkedHashMap<>();

	/**
	 * Called by JiBX_module_newinstance_8_0 when no instance is supplied; it passes an empty
	 * component id, a null id and no UUID.
	 */
	CompositeViewImpl()
	{
		// NOTE: Should not be used directly. Here's only for JIBX
		super("", TYPE, null, false);
	}

	/**
	 * Public (visible) constructor to be used by manager or any other classes when creation of CompositeView is required
	 * 
	 * @param componentId
	 *            id of component
	 * @param id
	 *            id of view
	 */
	public CompositeViewImpl(@NotNull String componentId, @Nullable String id)
	{
		// Same as the three-argument form with setUuid true.
		super(componentId, TYPE, id, true);
	}

	/**
	 * Public (visible) constructor to be used by manager or any other classes when creation of CompositeView is required
	 * 
	 * @param componentId
	 *            id of component
	 * @param id
	 *            id of view
	 * @param setUuid
	 *            whether UUID shall be set on this entity
	 */
	public CompositeViewImpl(@NotNull String componentId, @Nullable String id, boolean setUuid)
	{
		super(componentId, TYPE, id, setUuid);
	}

	@Override
	public void initialize(Module containingModule)
	{
		super.initialize(containingModule);
		// Runs after super.initialize, so nested views receive the module once the composite
		// itself is set up.
		setModuleInNestedViews(containingModule);
	}

	@Override
	public Definition createCopy(@Nullable Module targetModule, @Nullable Locale targetLocale) throws ModuleOperationException
	{
		// Duplicate the basics
		CompositeViewImpl copy = (CompositeViewImpl)super.createCopy(targetModule, targetLocale);
		// With a null target, nested views in the copy keep whatever module the superclass copy
		// left them.
		if (targetModule != null)
		{
			copy.setModuleInNestedViews(targetModule);
		}

		// Resolve any view forward references in the windows.
		for (Window window : copy.windows.values())
		{
			// Each window, its configuration and its configuration override are resolved
			// independently, and the latter two only when present.
			ModuleUtils.resolveViewForwardReference(window);
			ConfigDataObject configDataObject = window.getConfiguration();
			if (configDataObject != null)
				resolveViewForwardReference(configDataObject);
			configDataObject = window.getConfigOverride();
			if (configDataObject != null)
				resolveViewForwardReference(configDataObject);

			// We're going to do i18n processing. Since we iterate one window at a time we need to do this for the view
			// associated with each window.
			if (window.isViewNested())
			{
				AbstractView view = (AbstractView)window.getView();
				// i18n handling needs both the source module and a target. A user target converts
				// i18n runtime values to strings, and any other target checks them for copying.
				// The work is done on the copy's nested view, not on this instance's view.
				if (targetModule != null && this.module != null)
				{
					if (targetModule.isUser())
					{
						view.convertI18nRvsToString(this.module);
					}
					else
					{
						view.checkForI18nRVsToCopy(this.module, targetModule);
					}
				}
			}
		}

		return copy;
	}

	@Override
	public void convertI18nRvsToString(@NotNull Module expectedSrcModule)
	{
		// The superclass handles the view's own values, and each window's context is scanned as
		// well.
		super.convertI18nRvsToString(expectedSrcModule);
		for (Window window : windows.values())
		{
			Map<String, Object> windowContext = window.getContext();
			checkContextForI18nRvsToConvert(windowContext, expectedSrcModule);
		}
	}

	@Override
	@NotNull
	public RuntimeValueVisitor checkForI18nRVsToCopy(@NotNull Module srcModule, @NotNull Module targetModule)
	{
		// The one visitor returned by the superclass is reused for every window context, so its
		// results build up across windows before it is returned.
		RuntimeValueVisitor visitor = super.checkForI18nRVsToCopy(srcModule, targetModule);
		for (Window window : windows.values())
		{
			Map<String, Object> windowContext = window.getContext();
			checkContextForI18nRVsToCopy(windowContext, visitor);
		}
		return visitor;
	}

	@Override
	public Collection<Window> getWindows()
	{
		// Returns the map's live values view, so it reflects later changes rather than being a
		// snapshot.
		return windows.values();
	}

	@Override
	public void setWindows(Collection<Window> windows)
	{
		// Rebuilds the map in the given iteration order. With duplicate ids, the later window
		// replaces the earlier one but keeps the first one's position, and a null element throws
		// at getId.
		this.windows.clear();
		for (Window window : windows)
		{
			this.windows.put(window.getId(), window);
		}
	}

	@Override
	public Window getWindow(String windowId)
	{
		return windows.get(windowId);
	}

	@Override
	public void addWindow(@NotNull Window window, @Nullable String before)
	{
		final String windowId = window.getId();
		// Checked before any change, so a rejected call leaves the windows untouched.
		if (windows.containsKey(windowId))
			throw new IllegalArgumentException("Duplicated window id: " + windowId);

		if (before == null)
		{
			// append to end
			windows.put(windowId, window);
		}
		else
		{
			// Example: with windows A, B, C, adding D before B finds B at index 1, gives the list
			// A, D, B, C, and rebuilds the map in that order.
			final Window ref = windows.get(before);
			if (ref == null)
				throw new IllegalArgumentException("Reference window not found: " + before);

			// build windows temporary list
			final List<Window> tmp = new ArrayList<Window>(windows.values());

			// add window before ref in the list
			tmp.add(tmp.indexOf(ref), window);

			// update windows
			setWindows(tmp);
		}
	}

	@Override
	public Window removeWindow(String windowId)
	{
		// Returns null when no window has that id.
		return windows.remove(windowId);
	}

	@Override
	public Window getPreviousWindow(String windowId)
	{
		// Example: with windows A, B, C, the previous window of B is at index 0, giving A. The
		// first window or an unknown id yields null.
		final List<Window> tmp = new ArrayList<Window>(windows.values());
		final Window window = getWindow(windowId);

		if (window != null)
		{
			final int index = tmp.indexOf(window);
			if (index > 0)
				return (Window)tmp.toArray()[index - 1];
		}
		return null;
	}

	@Override
	public Window getNextWindow(String windowId)
	{
		final List<Window> tmp = new ArrayList<Window>(windows.values());
		final Window window = getWindow(windowId);

		if (window != null)
		{
			final int index = tmp.indexOf(window);
			// Example: with windows A, B, C, the last window has index 2, which is not below size
			// minus one, so the result is null.
			if (index < tmp.size() - 1)
				return (Window)tmp.toArray()[index + 1];
		}
		return null;
	}

	/**
	 * Find composite view's dependants. Includes View item usages in the window collection
	 */
	@Override
	public Collection<ModuleItemUsage> getDependencies()
	{
		// Window usages are appended into the collection the superclass returns, and that same
		// collection is returned.
		Collection<ModuleItemUsage> dependencies = super.getDependencies();

		DependencyUtils.findDependenciesFromWindows(getWindows(), dependencies);

		return dependencies;
	}

	/**
	 * Appends without the "before" option; JiBX unmarshalling calls it for each window, so
	 * duplicate ids in the input throw with the view id and display name.
	 */
	protected void addWindow(Window window)
	{
		final String windowId = window.getId();
		if (windows.containsKey(windowId))
		{
			throw new IllegalArgumentException("Duplicate window" + " id=" + windowId + " for view id=" + id + " name: \"" + this.getDisplayName() + '"');
		}

		windows.put(windowId, window);
	}

	protected Iterator<Window> windowIterator()
	{
		// Used by JiBX_module_marshal_8_0 to write windows in map order.
		return windows.values().iterator();
	}

	@Override
	public void loadProperties(Definition definition)
	{
		// The definition must be a CompositeViewImpl or the cast fails, and observers are notified
		// only after postLoadProperties.
		preLoadProperties();
		super.loadProperties(definition);

		CompositeViewImpl view = (CompositeViewImpl)definition;

		windows.clear();
		// Copies the other view's Window references, so both views share the same Window objects
		// afterwards.
		windows.putAll(view.windows);

		postLoadProperties();

		// view changed -- new properties -- broadcast to observers
		fireViewChangedEvent(this);
	}

	@Override
	protected Object get(@NotNull Property property, @Nullable Locale contentLocale, SpecificTimeRange timeRange)
	{
		String propertyName = property.getName();

		if ("windows".equals(propertyName))
		{
			// The "windows" property returns a fresh list, so callers cannot change the map
			// through it.
			return new ArrayList<Window>(windows.values());
		}
		else
		{
			return super.get(property, contentLocale, timeRange);
		}
	}

	private void setModuleInNestedViews(Module module)
	{
		for (Window window : windows.values())
		{
			// Only nested views are initialized, and referenced views are left alone.
			if (window.isViewNested())
			{
				try
				{
					window.getView().initialize(module);
				}
				catch (DefinitionNotFoundException e)
				{
					throw new IllegalStateException("Unexpected exception getting nested view", e);
				}
			}
		}
	}

	// JiBX generated methods

	public static CompositeViewImpl JiBX_module_newinstance_8_0(CompositeViewImpl instance, UnmarshallingContext ictx) throws JiBXException
	{
		// Reuses a supplied instance, otherwise creates one through the package-private
		// constructor.
		if (instance == null)
		{
			instance = new CompositeViewImpl();
		}
		return instance;
	}

	public static CompositeViewImpl JiBX_module_unmarshalAttr_8_0(CompositeViewImpl instance, UnmarshallingContext ictx) throws JiBXException
	{
		// Reads only the AbstractView attributes, with this instance tracked on the context while
		// they are read.
		ictx.pushTrackedObject(instance);
		AbstractView.JiBX_module_unmarshalAttr_7_0(instance, ictx);
		ictx.popObject();

		return instance;
	}

	public static CompositeViewImpl JiBX_module_unmarshal_8_0(CompositeViewImpl instance, UnmarshallingContext ictx) throws JiBXException
	{
		ictx.pushObject(instance);
		// After the base content, every remaining child element up to the end is read as a Window
		// and appended in document order.
		AbstractView.JiBX_module_unmarshal_7_0(instance, ictx);

		// unmarshal collection window
		while (!ictx.isEnd())
		{
			instance.addWindow((Window)ictx.unmarshalElement());
		}

		ictx.popObject();

		return instance;
	}

	/**
	 * Both name methods return this class's name, the same key used to look up its marshaller and
	 * unmarshaller.
	 */
	public String JiBX_className() {
		return "com.raldaro.wcf.core.module.view.impl.CompositeViewImpl";
	}

	@Override
	public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
	{
		// Delegates to the unmarshaller registered for this class name, which drives the static
		// methods below.
		ctx.getUnmarshaller("com.raldaro.wcf.core.module.view.impl.CompositeViewImpl").unmarshal(this, ctx);
	}

	@Override
	public java.lang.String JiBX_getName()
	{
		return "com.raldaro.wcf.core.module.view.impl.CompositeViewImpl";
	}

	public static final String JiBX_bindingList = "|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|";

	public static void JiBX_module_marshalAttr_8_0(CompositeViewImpl instance, MarshallingContext ictx) throws JiBXException
	{
		ictx.pushObject(instance);
		AbstractView.JiBX_module_marshalAttr_7_0(instance, ictx);
		ictx.popObject();
	}

	public static void JiBX_module_marshal_8_0(CompositeViewImpl instance, MarshallingContext ictx) throws JiBXException
	{
		ictx.pushObject(instance);
		AbstractView.JiBX_module_marshal_7_0(instance, ictx);

		// marshal collection window
		Iterator iterator = instance.windowIterator();
		while (iterator.hasNext())
		{
			((IMarshallable)(Window)iterator.next()).marshal(ictx);
		}

		ictx.popObject();
	}

	@Override
	public void marshal(IMarshallingContext ctx) throws JiBXException
	{
		// Delegates to the marshaller registered for this class name.
		ctx.getMarshaller("com.raldaro.wcf.core.module.view.impl.CompositeViewImpl").marshal(this, ctx);
	}
}
