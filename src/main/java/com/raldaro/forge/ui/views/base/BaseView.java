package com.raldaro.forge.ui.views.base;

import com.raldaro.forge.data.Property;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.context.Environment;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.PersistenceBundle;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.runtime.ActionQueue;

import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base for views. It keeps the view's path, a nesting count for loading, the last progress value
 * and a suspended flag that stops repaints.
 */
public abstract class BaseView extends BaseEntity implements View
{

  /** The log. */
  private static final Log LOG = LogFactory.getLog(BaseView.class);

  /** The id. */
  protected final String id;

  /** The container. */
  protected final Container container;

  /** The path. */
  protected final String path;

  /** The loading count. */
  protected int loadingCount;

  /** The progress. */
  protected Object progress;

  /** The suspended. */
  private boolean suspended;

  /** The persistence bundle. */
  protected PersistenceBundle persistenceBundle;

  //---------------------------------------------------------------------------
  // Constructors
  //---------------------------------------------------------------------------

  /**
   * Creates a new base view with the given identifier in the given container.
   *
   * @param type the type
   * @param id the identifier of the view
   * @param container the container that holds the view
   */
  protected BaseView(@NotNull Type type, @NotNull String id,
      @NotNull Container container)
  {
    super(type);

    this.id = id;
    this.container = container;
    // The path is the container path plus "/" plus the id. For example, container path "/main" and
    // id "chart" give "/main/chart". Persisted values are keyed by this path, so changing the id
    // or the container moves them.
    this.path = container.getPath() + '/' + id;
  }

  //---------------------------------------------------------------------------
  // View methods
  //---------------------------------------------------------------------------

  /** {@inheritDoc} */
  @Override
  @NotNull
  public String getId()
  {
    return id;
  }

  /** {@inheritDoc} */
  @Override
  @NotNull
  public String getPath()
  {
    return path;
  }

  /** {@inheritDoc} */
  @Override
  @NotNull
  public Container getViewContainer()
  {
    return container;
  }

  /** {@inheritDoc} */
  @Override
  @Nullable
  public Object getClientData()
  {
    // Check in which state we are: loading (i.e. loading count > 0) or sending
    // data
    Map<String, Object> map = new HashMap<String, Object>();

    // While any load is pending, only the progress is sent and getViewData is not called.
    if (loadingCount > 0)
    {
      map.put("type", "progress");
      map.put("progress", progress);
    }
    else
    {
      map.put("type", "data");
      map.put("data", getViewData());
    }

    return map;
  }

  /** {@inheritDoc} */
  @Override
  public void repaint()
  {
    // We should not send updates about a suspended view
    if (!suspended)
      ActionQueue.invalidate(this);
  }

  /** {@inheritDoc} */
  @Override
  public void repaintAll()
  {
    // Repaints only this view. Subclasses with children must override this to reach them.
    repaint();
  }

  /** {@inheritDoc} */
  @Override
  public void suspend()
  {
    // Suspending only blocks repaints. Loading and progress changes are still recorded.
    suspended = true;
  }

  /** {@inheritDoc} */
  @Override
  public void resume()
  {
    suspended = false;
    // The loading count is reset so that loads left unbalanced while suspended do not keep the
    // view in progress mode. The progress value is kept.
    loadingCount = 0;
  }

  /** {@inheritDoc} */
  @Override
  public void setPersistenceBundle(@NotNull PersistenceBundle persistenceBundle)
  {
    this.persistenceBundle = persistenceBundle;
  }

  //---------------------------------------------------------------------------
  // Protected methods
  //---------------------------------------------------------------------------

  /**
   * Returns the data for this view that must be sent to the client.
   * 
   * @return the view data
   */
  @Nullable
  protected abstract Object getViewData();

  /**
   * Sets the loading state of this view. Setting or resetting the loading
   * state has an impact on what data is sent to the client.
   * 
   * @param loading true for setting the loading state, false to reset it
   */
  @Override
  public void setLoading(boolean loading)
  {
    // Loads nest. Two calls with true followed by one with false keep the view loading. A repaint
    // happens only on the 0 to 1 and 1 to 0 transitions.
    if (loading)
    {
      // Increment the loading count
      loadingCount++;

      // Send updated client data only when the view enters in the loading mode
      // (i.e. when the view is not already loading)
      if (loadingCount == 1)
        repaint();
    }
    else
    {
      // Warn if the loading count is decremented more times than incremented
      if (loadingCount == 0)
      {
        LOG.warn("Loading count decremented too many times for the view: "
            + getPath());
        return;
      }

      // Decrement the loading count
      loadingCount--;

      // Send updated client data only when the view exits the loading mode
      // (i.e. when the view is no more loading)
      if (loadingCount == 0)
      {
        // The progress is cleared so the next load does not start by showing a stale value.
        progress = null;
        repaint();
      }
    }
  }

  /**
   * Sets the progress.
   *
   * @param progress the new progress
   */
  @Override
  public void setProgress(@Nullable Object progress)
  {
    // Null-safe comparison. A repaint is queued only when the progress really changes, and the new
    // value is stored even while not loading.
    if (this.progress == null ? progress != null : !this.progress
        .equals(progress))
    {
      this.progress = progress;

      repaint();
    }
  }

  /**
   * Builds the client specification of a view. The client specification has
   * this following format:
   * 
   * <pre>
   * {
   *   'id':        &lt;view identifier>,
   *   'view':      &lt;view class name>,
   *   'config':    &lt;view config>,
   *   'prototype': true
   * }
   * </pre>
   * 
   * The config and prototype parts are optional.
   * 
   * @param view the view class name
   * @return the client specification of the view
   */
  @NotNull
  protected Map<String, Object> buildClientSpec(@NotNull String view)
  {
    return buildClientSpec(view, null);
  }

  /**
   * Builds the client specification of a view with a configuration object.
   * The client specification has this following format:
   * 
   * <pre>
   * {
   *   'id':        &lt;view identifier>,
   *   'view':      &lt;view class name>,
   *   'config':    &lt;view config>,
   *   'prototype': true
   * }
   * </pre>
   * 
   * The config part is present only when a configuration object is given; the
   * prototype part only when the type is flagged as a prototype.
   * 
   * @param view the view class name
   * @param config the view configuration object
   * @return the client specification of the view
   */
  @NotNull
  protected Map<String, Object> buildClientSpec(@NotNull String view,
      @Nullable Object config)
  {
    // Build basic part of the client spec
    Map<String, Object> map = new HashMap<String, Object>();

    map.put("id", id);
    map.put("view", view);

    // Add configuration data if present
    if (config != null)
      map.put("config", config);

    // Add the prototype flag if present
    if (type.get("prototype") == Boolean.TRUE)
      map.put("prototype", Boolean.TRUE);

    return map;
  }

  /**
   * {@inheritDoc}
   * 
   * The ancestor is looked upwards into the container hierarchy of this
   * view until it is an instance of the specified class.
   */
  @Override
  @NotNull
  public <T> T findAncestor(@NotNull Class<T> ancestorClass)
  {
    // Search across the container hierarchy for a container that is an
    // instance of the specified class
    Container c = this.container;

    // The search starts at the direct container, so this view itself never matches. The walk
    // climbs only through containers that are views, and the first container that is not a view
    // and does not match ends the search with an exception.
    while (!ancestorClass.isInstance(c))
      if (c instanceof View)
        c = ((View) c).getViewContainer();
      else
        // If the current entity is not a view, then there is no ancestor, throw
        // an exception
        throw new IllegalStateException(
            "There is no ancestor in the containment hierarchy of this view of type "
                + ancestorClass.getName());

    return ancestorClass.cast(c);
  }

  /**
   * Returns the value of the given property. It only manages the
   * 'environment' property.
   *
   * @param property the property
   * @param propertyName the property name
   * @param locale the locale (optional)
   * @return the property value
   */
  protected Object getImpl(@NotNull Property property,
      @NotNull String propertyName, @Nullable Locale locale)
  {
    // "environment" is the only name answered here, and every other name throws.
    if ("environment".equals(propertyName))
      return Environment.INSTANCE;

    throw new IllegalArgumentException("Unknown property requested: "
        + propertyName + ", type: " + type.getResolvablePath());
  }

  /**
   * Sets the value of the given property. No property is settable here.
   *
   * @param property the property
   * @param propertyName the property name
   * @param value the value
   */
  protected void setImpl(@NotNull Property property, @NotNull String propertyName,
      @Nullable Object value)
  {
    // Every property write that reaches this level is rejected.
    throw new IllegalStateException("Unknown property: " + propertyName);
  }

  /**
   * Gets a persisted value using the persistence bundle.
   *
   * @param key the bundle key
   * @return the persisted value
   */
  @Nullable
  protected Object getPersistedValue(@NotNull String key)
  {
    // Without a bundle this returns null, which cannot be told apart from a stored null.
    return persistenceBundle == null ? null : persistenceBundle.get(path, key);
  }

  /**
   * Sets a persisted value using the persistence bundle.
   *
   * @param key the bundle key
   * @param value the value to persist
   */
  protected void setPersistedValue(@NotNull String key, @Nullable Object value)
  {
    // Without a bundle the value is silently dropped.
    if (persistenceBundle != null)
      persistenceBundle.set(path, key, value);
  }

  /**
   * Suspends all the views passed in the specified collection.
   *
   * @param views the view collection
   */
  protected static void suspendAll(@NotNull Collection<? extends View> views)
  {
    for (View view : views)
      view.suspend();
  }

  /**
   * Resumes all views passed in the specified collection.
   *
   * @param views the view collection
   */
  protected static void resumeAll(@NotNull Collection<? extends View> views)
  {
    for (View view : views)
      view.resume();
  }

  /**
   * Sets the persistence bundle on all views passed in the specified collection.
   *
   * @param bundle the persistence bundle
   * @param views the view collection
   */
  protected static void setPersistenceBundle(@NotNull PersistenceBundle bundle,
      @NotNull Collection<View> views)
  {
    for (View child : views)
      child.setPersistenceBundle(bundle);
  }

  //---------------------------------------------------------------------------
  // Object methods
  //---------------------------------------------------------------------------

  /** {@inheritDoc} */
  @Override
  protected void finalize() throws Throwable
  {
    // Suspend if garbage-collected
    if (!suspended)
      suspend();

    // Let the superclass finalize as well
    super.finalize();
  }
}
