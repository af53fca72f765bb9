package com.raldaro.wcf.core.component;

import com.raldaro.wcf.core.util.Metadata2NamespaceLoader;
import com.raldaro.wcf.data.wcfdo.DataObject;
import com.raldaro.wcf.data.wcfdo.Type;

public enum OutputType
{
    ajax,
    pdf,
    feed,
    csv,
    excel,
    xml,
    image
    ;

    /** The metadata2 type associated with supported output types. */
    public static final Type TYPE = Metadata2NamespaceLoader.getType("OutputType");

    /** The instance that backs this. */
    private DataObject dataObject;

    /**
     * @return an instance of the backing {@link DataObject} for this output type.
     */
    public DataObject getDataObject()
    {
        // Looked up lazily on the first call and cached on the constant. Each name() must exist in
        // the metadata2 OutputType type.
        if (dataObject == null)
        {
            dataObject = TYPE.getInstance(name());
            // Checked only when assertions are enabled. Otherwise null is returned, and the lookup
            // is retried on the next call.
            assert dataObject != null: "Missing outputType in the metadata namespace: " + name();
        }
        return dataObject;
    }
}
