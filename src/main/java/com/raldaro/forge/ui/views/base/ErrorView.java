package com.raldaro.forge.ui.views.base;

import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.module.marshaller.NamespaceLoader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A view with no data of its own. Its client spec asks the client to show the "serverError"
 * message, with this view's id as the argument.
 */
public class ErrorView extends BaseView
{

  /** The Constant TYPE. */
  private final static StandardType TYPE = NamespaceLoader.getType("View");

  //---------------------------------------------------------------------------
  // Constructors
  //---------------------------------------------------------------------------

  /**
   * Creates a new error view with the given identifier in the given container.
   *
   * @param id the identifier of the view
   * @param container the container that holds the view
   */
  public ErrorView(@NotNull String id, @NotNull Container container)
  {
    // Uses the generic "View" type, so a prototype flag comes only from that type.
    super(TYPE, id, container);
  }

  //---------------------------------------------------------------------------
  // Writable methods
  //---------------------------------------------------------------------------

  /** {@inheritDoc} */
  @Override
  public void set(@NotNull String name, @Nullable Object value)
  {
    // Nothing to do
  }

  //---------------------------------------------------------------------------
  // Entity methods
  //---------------------------------------------------------------------------

  /** {@inheritDoc} */
  @Override
  @NotNull
  public Map<String, ?> getClientSpec()
  {
    // Build client spec
    Map<String, Object> spec = buildClientSpec("ErrorView");

    // Add configuration to the client spec
    Map<String, Object> message = new HashMap<String, Object>();

    message.put("key", "serverError");
    message.put("arguments", Collections.singletonList(id));

    // This replaces any config, and none exists yet because the spec was built without one.
    spec.put("config", message);

    return spec;
  }

  //---------------------------------------------------------------------------
  // BaseView methods
  //---------------------------------------------------------------------------

  /** {@inheritDoc} */
  @Override
  @Nullable
  protected Object getViewData()
  {
    // There is never any view data, so the client draws from the spec alone.
    return null;
  }
}
