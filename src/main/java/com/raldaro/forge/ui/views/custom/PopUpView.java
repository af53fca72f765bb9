/*
 * A pop-up that is shown beside another view. showRelativeTo stores the reference view and the
 * alignment, then asks the root container to display it. putAdditionalConfig passes the
 * reference's path, plus alignRight when it is true, into the view's config.
 */
package com.raldaro.forge.ui.views.custom;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.RootContainer;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.util.ActionHandler;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PopUpView extends BaseCustomView
{
	private View reference;
	private boolean alignRight;

	public PopUpView(@NotNull Type type, @NotNull String id, @NotNull Container container)
	{
		super("PopUpView", type, id, container);
		initialize();
	}

	public void showRelativeTo(@NotNull View reference, @NotNull Boolean alignRight)
	{
		this.reference = reference;
		// The Boolean is auto-unboxed here, so a null argument throws NullPointerException.
		this.alignRight = alignRight;
		((RootContainer)container).showPopUp(this);
	}

	@ActionHandler
	public void close()
	{
		((RootContainer)container).removePopUp(id);
	}

	@Override
	protected void putAdditionalConfig(@NotNull Map<String, Object> config)
	{
		// Nothing is added until showRelativeTo has set a reference. alignRight is sent only when
		// it is true.
		if (reference != null)
		{
			config.put("reference", reference.getPath());
			if (alignRight)
			{
				config.put("alignRight", Boolean.TRUE);
			}
		}
	}
}
