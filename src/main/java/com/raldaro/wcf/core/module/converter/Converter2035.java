/*
 * Fills in the missing path of data-object-rv elements by splitting their slash-separated
 * unique-id. The last token becomes path and the rest becomes the new unique-id. Elements that
 * already have a path are left alone. Foglight-5 references are split only when the id has exactly
 * two tokens and does not start with a known root path. Every other data source is split whatever
 * the token count.
 */
package com.raldaro.wcf.core.module.converter;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.jdom.Element;

/**
 * <ul>
 * <li>converts all data-object-rv whose path is null to a new setting for uniq-id and path
 * </ul>
 */
public class Converter2035 extends BaseConverter {

   private static final String ROOT_PATH_ALARM = "alarms";
   private static final String ROOT_PATH_ALL_TYPE_INSTANCES = "allTypeInstances";
   private static final String ROOT_PATH_OBSERVATION = "observations";
   private static final String ROOT_PATH_ROOT = "root";
   private static final String ROOT_PATH_THRESHOLD = "threshold";
   private static final String ROOT_PATH_CHANGE_SUMMARY = "changeSummary";
   private static final String ROOT_PATH_CHANGE_GROUP = "changeGroup";
   private static final String ROOT_PATH_ANONYMOUS = "anonymous";
   private static final String ROOT_PATH_REPORT = "reports";
   private static final String ROOT_PATH_TEMPLATE = "templates";
   private static final String ROOT_PATH_SCHEDULE = "schedules";
   private static final String ROOT_PATH_SCHEDULED_REPORTS = "scheduledReports";

   /**
    * Read-only set that is checked against the first unique-id token of foglight-5 references. A
    * match means the id is kept as it is.
    */
   private static final Set<String> FOGLIGHT_5_ROOT_PATHS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
      new String[] {
         ROOT_PATH_ALARM, ROOT_PATH_ALL_TYPE_INSTANCES, ROOT_PATH_OBSERVATION,
         ROOT_PATH_ROOT, ROOT_PATH_THRESHOLD, ROOT_PATH_CHANGE_SUMMARY,
         ROOT_PATH_CHANGE_GROUP,
         ROOT_PATH_ANONYMOUS, ROOT_PATH_REPORT,
         ROOT_PATH_TEMPLATE, ROOT_PATH_SCHEDULE, ROOT_PATH_SCHEDULED_REPORTS
   })));

   public boolean convert(Element root, List<String> warnings) {
      boolean madeChanges = false;
      for(Element dataObjectRV : getDescendants(root, "data-object-rv")) {
         String dataSourceType = dataObjectRV.getAttributeValue("datasource-type");
         if(dataObjectRV.getAttributeValue("path") == null) {
            String uniqueId = dataObjectRV.getAttributeValue("unique-id");
            // StringUtils.split drops empty tokens, so a/b and /a//b/ both give [a, b], and an id
            // made only of slashes gives an empty array.
            String[] tokens = StringUtils.split(uniqueId, "/");
            
            // skip empty unique ids
            if(tokens.length == 0) {
               continue;
            }
            
            // Example: the foglight-5 id host/cpu gives [host, cpu]. host is not a root path, so
            // unique-id becomes host and path becomes cpu. The ids alarms/x and a/b/c stay
            // unchanged.
            if("foglight-5".equals(dataSourceType)) {
               // ids starting with a known root path are left alone
               if(!FOGLIGHT_5_ROOT_PATHS.contains(tokens[0])) {
                  // only ids made of two tokens are split
                  if(tokens.length == 2) {
                     splitUniqueId(dataObjectRV, tokens);
                     madeChanges = true;
                  }
               }
            } else {
               // other data sources: the last token becomes the path
               if(tokens.length == 1) {
                  // A one-token id leaves nothing for unique-id, so unique-id is set to /. For
                  // example, x becomes unique-id / with path x.
                  dataObjectRV.setAttribute("unique-id", "/");
                  dataObjectRV.setAttribute("path", tokens[0]);
               } else {
                  splitUniqueId(dataObjectRV, tokens);
               }
               madeChanges = true;
            }
         }
      }
      return madeChanges;
   }

   /**
    * Needs at least two tokens. It joins all tokens but the last with / into unique-id, so [a, b,
    * c] gives unique-id a/b and path c. Leading or repeated slashes from the old id are not
    * restored.
    */
   private static void splitUniqueId(Element dataObjectRV, String[] tokens) {
      String[] newIdArray = new String[tokens.length-1];
      for(int i=0; i<tokens.length-1; i++) {
         newIdArray[i] = tokens[i];
      }
      dataObjectRV.setAttribute("unique-id", StringUtils.join(newIdArray, '/'));
      dataObjectRV.setAttribute("path", tokens[tokens.length-1]);
   }
}
