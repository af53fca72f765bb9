/*
 * Renders an export view component as XML, sending schema requests to a SchemaGenerator and all
 * other requests to a DataGenerator. Each generator is created on first use and then kept for
 * later renders.
 */
package com.raldaro.wcf.components.export;

import com.raldaro.wcf.core.component.XmlContext;
import com.raldaro.wcf.portal.xml.BaseXmlDelegate;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class XmlExport extends BaseXmlDelegate<ExportViewComponent>
{
    private SchemaGenerator schemaGenerator;
    private DataGenerator dataGenerator;
	
	public XmlExport(@NotNull ExportViewComponent viewComponent)
	{
		super(viewComponent);
	}

	@Override
	public void renderComponent(@NotNull XmlContext xmlContext) throws IOException
	{
		if (xmlContext.isSchema())
		{
			getSchemaGenerator().render(xmlContext);
		}
		else
		{
	    	getDataGenerator().render(xmlContext);
		}
	}

	/**
	 * The generator is built once from the same view component and reused, so it keeps any state
	 * it holds between renders.
	 */
	private SchemaGenerator getSchemaGenerator()
	{
		if (schemaGenerator==null)
		{
			schemaGenerator = new SchemaGenerator(viewComponent);
		}
		return schemaGenerator;
	}

	private DataGenerator getDataGenerator()
	{
		if (dataGenerator==null)
		{
			dataGenerator = new DataGenerator(viewComponent);
		}
		return dataGenerator;
	}
}
