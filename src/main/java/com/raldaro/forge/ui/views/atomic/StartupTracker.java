/*
 * Holds a message and a port, shows itself as a pop-up through its container, and sends both
 * values to the client as view data under the client type StartupTracker.
 */
package com.raldaro.forge.ui.views.atomic;

import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.Container;
import com.raldaro.forge.ui.core.entities.RootContainer;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class StartupTracker extends BaseAtomicView {
   private String message;
   private Integer port;

   public StartupTracker(@NotNull final Type type, @NotNull final String id, @NotNull final Container container) {
      super(type, id, container);
   }

   /**
    * The container must be a RootContainer or the cast throws ClassCastException; the fields are
    * set first so they are in place before the pop-up is shown.
    */
   public void show(@NotNull final String message, @NotNull final Integer port) {
      this.message = message;
      this.port = port;

      ((RootContainer) container).showPopUp(this);
   }

   @Override
   @NotNull
   public Map<String, ?> getClientSpec() {
      return buildClientSpec("StartupTracker");
   }

   @Override
   @Nullable
   protected Object getViewData() {
      // Both values are null until show has been called.
      Map<String, Object> data = new HashMap<String, Object>();
      data.put("message", message);
      data.put("port", port);
      return data;
   }

}
