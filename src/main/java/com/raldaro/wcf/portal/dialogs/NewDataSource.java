/*
 * Renders a dialog that asks for the type of a new data source, submitted through
 * DataSourceConfiguration.createNewInstance. Each render rebuilds the list of offered types from
 * DataSourceManager, keeping only types that have an editor, then writes them as options of a
 * select. The preselected option is the type set through setCurrentType or, when none is set, the
 * first offered type. The form carries the hidden action new.
 */
package com.raldaro.wcf.portal.dialogs;

import com.raldaro.wcf.core.component.RenderContext;
import com.raldaro.wcf.core.util.RenderUtils;
import com.raldaro.wcf.data.DataSourceException;
import com.raldaro.wcf.data.datasource.DataSourceType;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.portal.Constants;
import com.raldaro.wcf.portal.components.Dialog;
import com.raldaro.wcf.portal.util.DataSourceUtils;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;

/**
 * Dialog for setting data source type.
 */
public class NewDataSource extends Dialog {
    private static final Log LOG = LogFactory.getLog(NewDataSource.class);
    
    private static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);
    
    private static final String[][] ATTRS = new String[][] { { "onsubmit", "return DataSourceConfiguration.createNewInstance(this)" } };
    private static final String DATA_SOURCE_TYPE = "dataSourceType";
    
    /**
     * Reused between renders; cleared and refilled by refreshDSTypes before each body render.
     */
    private final Collection<DataSourceType> staticDSTypes = new ArrayList<DataSourceType>();
    /**
     * Id of the type to preselect; null preselects the first listed type.
     */
    private String currentType;

    
    public NewDataSource(String parentPath) {
        super(parentPath, "newInstance", Constants.I18N, "newInstance", null, ATTRS);
    }

    private void refreshDSTypes() {
        staticDSTypes.clear();
        
        for (final DataSourceType dsType : DataSourceManager.getTypes()) {
            try {
                // Types without an editor are left out. A type whose editor lookup throws is
                // logged and skipped, so one failing type does not stop the dialog from rendering.
                if (dsType.getEditor() != null) {
                    staticDSTypes.add(dsType);
                }
            } catch (DataSourceException e) {
                NewDataSource.LOG.error(e.toString());
            }
        }
    }

    public void setCurrentType(String currentType) {
        this.currentType = currentType;
    }

    /**
     * @see com.raldaro.wcf.portal.components.Dialog#renderBody(com.raldaro.wcf.core.component.RenderContext)
     */
    @Override
    protected void renderBody(@NotNull RenderContext renderContext) throws IOException {
        Locale locale = renderContext.getLocale();
        
        refreshDSTypes();

        Writer out = renderContext.getOut();
        out.append("<table>");
            out.append("<tr>");
                out.append("<td>");
                    RenderUtils.renderLabel(out, Constants.I18N, locale, DATA_SOURCE_TYPE, DATA_SOURCE_TYPE);
                out.append("</td>");
                
                out.append("<td>");
                    out.append("<select name=\"").append(DATA_SOURCE_TYPE);
                    out.append("\" id=\"");
                    out.append("input_");
                    out.append(DATA_SOURCE_TYPE);
                    // The list height is the type count plus two rows; above ten, the select
                    // collapses to a single-row drop-down. Example: 3 types give a size of 5,
                    // while 9 types give 11 and therefore 1.
                    int size = staticDSTypes.size() + 2;
                    if(size > 10) {
                        size = 1;
                    }
                    out.append("\" size=\"").append(String.valueOf(size)).append("\">");
                    
                    // At most one option is marked selected. That is the first one when no current
                    // type is set, otherwise the first whose id equals the current type; if no id
                    // matches, none is marked.
                    boolean selectedPicked = false;
                    for (DataSourceType dsType : staticDSTypes) {
                        boolean currentSelected = false;
                        if(!selectedPicked) {
                            if(currentType == null) {
                                currentSelected = true;
                                selectedPicked = true;
                            } else {
                                if(currentType.equals(dsType.getId())) {
                                    currentSelected = true;
                                    selectedPicked = true;
                                }
                            }
                        }
                        RenderUtils.renderOption(out, dsType.getId(), DataSourceUtils.getDisplayName(dsType, locale), null, currentSelected);
                    }
            
                    out.write("</select>");
                    
                    // Tells the server which action the submitted form requests.
                    RenderUtils.renderHidden(out, "_action", "new");
                out.append("</td>");
            out.append("</tr>");
        out.append("</table>");
    }
}
