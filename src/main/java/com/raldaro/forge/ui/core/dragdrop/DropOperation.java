package com.raldaro.forge.ui.core.dragdrop;

/**
 * Both the drag source and the drop target receive these values.
 */
public enum DropOperation {
  NONE, // No operation performed 
  COPY, // One or more resources were copied to the drop target. 
  MOVE, // One or more resources were moved to the drop target.
  LINK; // One or more resources were linked to the drop target. 
}
