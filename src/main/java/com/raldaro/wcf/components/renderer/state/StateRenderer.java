package com.raldaro.wcf.components.renderer.state;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Renders a value as one of a list of configured states ("state-list"): each state names the value
 * it stands for ("value") and shows its icon or image, text and colours. A value no state names
 * takes the default state.
 */
public class StateRenderer extends AbstractStateRenderer
{
   private static StateRenderer defaultRenderer;

   /** A renderer with no states, for components whose view names no renderer. */
   public static synchronized StateRenderer getDefault()
   {
      if (defaultRenderer == null)
      {
         defaultRenderer = new StateRenderer();
         defaultRenderer.configMap = new HashMap<String, StateConfig>();
      }
      return defaultRenderer;
   }

   @Override
   public String[] getStateKeyFromValue(@NotNull ComponentContext componentContext, Object value)
   {
      if (value == null)
         return null;
      String key = value.toString();
      StateConfig entry = configMap == null ? null : configMap.get(key);
      Object textProp = entry == null ? null : entry.getTextProperty();
      return new String[] { key, textProp == null ? key : textProp.toString() };
   }

   @Override
   protected void setPropertiesFromTreeConfigRoot(@NotNull ComponentContext componentContext, @NotNull ConfigDataObject rootConfig)
   {
      List<ConfigDataObject> stateList = null;
      if (rootConfig.isSet("state-list"))
         stateList = rootConfig.getList("state-list");
      if (stateList == null)
         stateList = Collections.emptyList();
      // Built before the base call, which reads configMap.
      configMap = new HashMap<String, StateConfig>(stateList.size());
      for (ConfigDataObject state : stateList)
      {
         Object value = state.get("value");
         if (value != null)
            configMap.put(value.toString(), getStateConfig(state));
      }
      super.setPropertiesFromTreeConfigRoot(componentContext, rootConfig);
   }
}
