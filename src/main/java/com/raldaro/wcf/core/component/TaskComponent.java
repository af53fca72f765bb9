/*
 * Declares a component bound to a Task through init, whose actions are answered by a string
 * result.
 */
package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.module.Task;

import java.io.IOException;

public interface TaskComponent {
  String REDRAW      = "*redraw*";
  String BREAK_FLOW  = "*breakFlow*";

  Task getTask();

  void init(Task task, ComponentInfo info);

  String handleAction(ActionContext action) throws IOException;
}
