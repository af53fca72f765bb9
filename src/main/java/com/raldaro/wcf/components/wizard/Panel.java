/*
 * Holds one wizard card's settings, read from a config data object. These are the view it shows
 * (wrapped in a window whose scrollbars come from the parent wizard), whether Previous and Next
 * are offered, the validation, tracker and commit runtime values, the next card id, and the finish
 * reaction. Whether Next is available is decided per request, because allowNext may be a runtime
 * value.
 */
package com.raldaro.wcf.components.wizard;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ViewComponent;
import com.raldaro.wcf.core.module.Scrollbars;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.flow.Reaction;
import com.raldaro.wcf.core.module.references.ViewReference;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValue;
import com.raldaro.wcf.core.module.runtimevalue.RuntimeValueException;
import com.raldaro.wcf.datasupport.util.ConversionUtils;
import com.raldaro.wcf.portal.util.SimpleWindow;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class Panel
{
  private static final Log LOG = LogFactory.getLog(Panel.class);

  /**
   * This counter for generated ids is shared by all panels and only read through the synchronized
   * nextID.
   */
  private static int lastID;

  private ViewComponent component;
  private final String id;

  private boolean allowPrev;
  private Object allowNext;

  private RuntimeValue validateCard;
  private RuntimeValue validateCardTracker;
  private RuntimeValue commitCard;

  private Object nextCardID;
  private Reaction finishReaction;


  Panel(@NotNull ConfigDataObject cdo, @NotNull WizardComponent parent)
  {
    // An empty or missing id gets a generated number, for example "1" for the first such panel.
    String idValue = cdo.getString("id");
    if (StringUtils.isEmpty(idValue))
      id = String.valueOf(nextID());
    else
      id = idValue;

    ViewReference viewRef = (ViewReference) cdo.get("view");

    // Without a view the constructor stops here, leaving the view component and all other settings
    // at their defaults.
    if (null == viewRef)
    {
      LOG.error("View not specified for card: \"" + id + "\".");
      return;
    }

    // The window id joins the view id with this object's hashCode, which tells apart panels
    // showing the same view.
    String windowId = viewRef.getViewId() + ":" + hashCode();
    SimpleWindow w = new SimpleWindow(windowId, viewRef.getViewId());

    // The scrollbars setting is taken from the parent wizard's configuration and applied to every
    // panel.
    Scrollbars sb = (Scrollbars) parent.getConfiguration().getEnum("scrollbars");
    w.setScrollbars(sb);

    component = parent.createViewComponent(w, null, false);

    this.allowPrev = cdo.getBoolean("allowPrev");
    // allowNext is kept raw because it may be a RuntimeValue that hasNextButton evaluates.
    this.allowNext = cdo.get("allowNext");
    this.commitCard = (RuntimeValue) cdo.get("commitCard");

    this.validateCard = (RuntimeValue) cdo.get("validateCard");
    this.validateCardTracker = (RuntimeValue) cdo.get("validateCardTracker");

    this.nextCardID = cdo.get("nextCardID");
    this.finishReaction = (Reaction) cdo.get("finishReaction");
  }

  private static synchronized int nextID()
  {
    return ++lastID;
  }

  ViewComponent getViewComponent()
  {
    return component;
  }

  String getId()
  {
    return id;
  }

  boolean hasPrevButton()
  {
    return allowPrev;
  }

  boolean hasNextButton(ComponentContext componentContext)
  {
    // Next is offered only if the value converts to true and a next card id is set; even a true
    // value gives false when nextCardID is null. Both an evaluation failure and a failed
    // conversion hide the button.
    Object value = allowNext;
    if (value instanceof RuntimeValue)
      try
      {
        value = ((RuntimeValue) value).getValue(componentContext);
      }
      catch (RuntimeValueException rve)
      {
        LOG.warn("Allow Next enabler could not be evaluated", rve);
        return false;
      }
    try
    {
      return ConversionUtils.convertToBoolean(value) && null != nextCardID;
    }
    catch (IllegalArgumentException iae)
    {
      LOG.warn("Allow Next enabler does not convert to boolean", iae);
      return false;
    }
  }

  void setAllowPrev(boolean allowPrev)
  {
    this.allowPrev = allowPrev;
  }

  boolean hasFinishButton()
  {
    // Finish is offered only when a finish reaction is configured.
    return finishReaction != null;
  }

  @Nullable RuntimeValue getValidateCard()
  {
    return validateCard;
  }

  @Nullable RuntimeValue getValidateCardTracker()
  {
    return validateCardTracker;
  }

  RuntimeValue getCommitCard()
  {
    return commitCard;
  }

  Object getNextCardID()
  {
    return nextCardID;
  }

  /**
   * This setter accepts only a String, so afterwards processNext resolves the card id directly,
   * without evaluation.
   */
  void setNextCardID(String next)
  {
    nextCardID = next;
  }

  Reaction getFinishReaction()
  {
    return finishReaction;
  }
}
