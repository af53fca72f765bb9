/*
 * Embeds a view from the legacy WCF infrastructure by holding a proxy created through the single
 * registered `LegacyBridge`. Setting "view" replaces the proxy, and setting "inputs" forwards a
 * map to the current proxy; each change triggers a repaint. `suspend` disposes the proxy and
 * `resume` builds a new one from the stored view name, so a proxy exists only while the adapter is
 * active. The client receives only the proxy's id as view data.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.services.Registry;
import com.raldaro.forge.ui.core.wcf.LegacyBridge;
import com.raldaro.forge.ui.core.wcf.ViewProxy;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An adapter to the classic Forge UI WCF views Infrastructure.
 */
@SuppressWarnings ( {
	"UnusedDeclaration"
})
public class WCFAdapter extends BaseAtomicView {

	private static final Log LOG = LogFactory.getLog(WCFAdapter.class);
	private static final LegacyBridge BRIDGE;

	static {
		final Set<LegacyBridge> bridges = Registry.getContext().getAll(LegacyBridge.class);
		// The bridge is null unless exactly one is registered; with none or with several, view
		// changes are only logged.
		BRIDGE = bridges.size() == 1 ? bridges.iterator().next() : null;
	}

	private String view;
	private ViewProxy proxy;

	/**
	 * The constructor.
	 *
	 * @param type      the type.
	 * @param id        the identifier.
	 * @param container the container.
	 */
	public WCFAdapter(@NotNull final Type type, @NotNull final String id, @NotNull final Container container) {
		super(type, id, container);
	}

	@Override
	@NotNull
	public Map<String, ?> getClientSpec() {
		return buildClientSpec("WCFAdapter");
	}

	@Override
	protected Object getImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Locale locale) {
		if ("view".equals(propertyName)) {
			return view;
		}
		return super.getImpl(property, propertyName, locale);
	}

	@Override
	protected void setImpl(@NotNull final Property property, @NotNull final String propertyName, @Nullable final Object value) {
		if ("view".equals(propertyName)) {
			// Setting the same value again, including null to null, returns early so the proxy is
			// not rebuilt.
			if (view == null ? value == null : view.equals(value)) {
				return;
			}
			// The view name is stored even when no bridge exists; the value must be a `String`,
			// otherwise the cast throws.
			view = (String) value;
			if (BRIDGE == null) {
				LOG.warn("The legacy bridge is not available");
			} else {
				if (proxy != null) {
					// The old proxy is disposed before it is replaced; a null view leaves no
					// proxy.
					proxy.dispose();
				}
				proxy = view == null ? null : BRIDGE.newProxy(this, view);
				repaint();
			}
		} else if ("inputs".equals(propertyName)) {
			// Inputs are neither stored nor applied when there is no proxy, and a proxy recreated
			// by `resume` does not receive earlier inputs.
			if (value != null && proxy != null) {
				@SuppressWarnings ( {
					"unchecked"
				}) final Map<String, Object> tmp = (Map) value;
				proxy.setInputs(tmp);
				repaint();
			}
		} else {
			super.setImpl(property, propertyName, value);
		}
	}

	@Override
	public void suspend() {
		super.suspend();
		if (proxy != null) {
			proxy.dispose();
			proxy = null;
		}
	}

	@Override
	public void resume() {
		super.resume();
		if (view != null && BRIDGE != null) {
			// This relies on `suspend` having already disposed and cleared the previous proxy.
			proxy = BRIDGE.newProxy(this, view);
		}
	}

	@Override
	@Nullable
	protected Object getViewData() {
		// Null while suspended, when no view is set or when the bridge is missing.
		return proxy == null ? null : proxy.getId();
	}
}
