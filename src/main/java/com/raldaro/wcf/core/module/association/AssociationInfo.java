/*
 * Holds an id, an I18n instance and a two-element renderer information array as private state, and
 * declares no constructors or methods.
 */
package com.raldaro.wcf.core.module.association;

import com.raldaro.wcf.core.util.I18n;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AssociationInfo {

   private static final Log LOG = LogFactory.getLog(AssociationInfo.class);
   
   
   private static final String DISPLAY_NAME_KEY = "association.displayName";
   
  
   private String id;
      
   private I18n i18n;
   
   private String[] rendererInformation = new String[2];

}
