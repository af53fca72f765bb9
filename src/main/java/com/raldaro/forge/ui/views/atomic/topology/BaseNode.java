/*
 * Holds the state shared by topology nodes. Its data is either a single Structure or a list of
 * Structures, alongside its type, the node association and its instance. The view, label and id
 * fields are exposed through getters but never assigned by this class itself.
 */
package com.raldaro.forge.ui.views.atomic.topology;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.data.Type;
import com.raldaro.forge.ui.core.entities.View;
import com.raldaro.forge.ui.core.module.associations.Association;
import com.raldaro.forge.ui.views.associations.AssociationInstance;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class BaseNode
    {
    private static final Log LOG = LogFactory.getLog(BaseNode.class);

    public static final int NODE_LABEL_PADDING = 3;
    public static final int NODE_LABEL_HEIGHT = 14;

    protected Structure dataObject;
    protected Type dataType;
    protected List<? extends Structure> dataObjectList;
    /**
     * New nodes count as displayed unless changed later.
     */
    protected boolean displayed = true;

    protected Association nodeAssn;
    protected AssociationInstance nodeAssnInstance;

    protected Object delegateObject;
    protected Type delegateType;
    protected boolean delegateIsList;

    protected View view;
    protected String label;
    protected int id;

    /**
     * A List argument fills dataObjectList and a Structure fills dataObject, so at most one of the
     * two is set. Any other value, including null, is only logged, which leaves getData returning
     * null.
     */
    protected BaseNode(final Object dataObject, final Type dataType, final Association nodeAssn,
                       final AssociationInstance nodeAssnInstance)
        {
        if (dataObject instanceof List)
            {
            @SuppressWarnings("unchecked")
            final List<? extends Structure> tmpList = (List<? extends Structure>) dataObject;
            dataObjectList = tmpList;
            }
        else if (dataObject instanceof Structure)
            {
            this.dataObject = (Structure) dataObject;
            }
        else
            {
            BaseNode.LOG.warn("Node is neither List nor Structure " + dataObject);
            }
        this.dataType = dataType;
        this.nodeAssn = nodeAssn;
        this.nodeAssnInstance = nodeAssnInstance;
        }

    /**
     * A label takes 20 pixels when shown and none otherwise.
     */
    protected static int getLabelHeight(final ColumnNode nodeData)
        {
        return nodeData.showLabel ? 20 : 0;
        }

    public boolean isDisplayed()
        {
        return displayed;
        }

    /**
     * Prefers the single Structure and falls back to the list, which may itself be null.
     */
    public Object getData()
        {
        return dataObject != null ? dataObject : dataObjectList;
        }

    public int getId()
        {
        return id;
        }

    public AssociationInstance getAssnInstance()
        {
        return nodeAssnInstance;
        }

    public View getView()
        {
        return view;
        }


    }
