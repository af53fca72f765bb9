package com.raldaro.wcf.core.types;

import com.raldaro.wcf.core.Constants;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.SAXException;

/**
 * Represents a textual value with some form of rich text formatting.
 *
 */
public class RichText implements IUnmarshallable, IMarshallable {

    /** Predefined constant for method. */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";

    /** The schema for validating Rich Text. */
    private static final Schema SCHEMA;

    /**
     * Used to add XHTML entities for latin 1.
     */
    private static String lat1Enity;

    /**
     * Used to add XHTML entities for special.
     */
    private static String specialEnity;

    /**
     * Used to add XHTML entities for symbol.
     */
    private static String symbolEnity;


    /**
     * Used to add the DTD definition
     */
    private static String xhtmlDTD;

    //Protocol prefix that is rejected in rich text
   public static final String JAVASCRIPT_PROTOCOL = "javascript:";

    //Message key for the "javascript not allowed" error
    public static final String JAVASCRIPT_NOT_ALLOWED = "javascriptNotAllowed";

    /**
     * Resolver used for relative imports in the schema.
     */
    private static final LSResourceResolver RESOLVER;

    /**
     * The resource location in the classpath.
     */
    private static final String RESOURCE_LOCATION = RichText.class.getPackage().getName().replace('.', '/');

    /**
     * The resource name for latin 1 entities.
     */
    private static final String XHTML_LAT1_ENT = "xhtml-lat1.ent";

    /**
     * The resource name for special entities.
     */
    private static final String XHTML_SPECIAL_ENT = "xhtml-special.ent";

    /**
     * The resource name for symbol entities.
     */
    private static final String XHTML_SYMBOL_ENT = "xhtml-symbol.ent";

    static {
        ClassLoader classLoader = RichText.class.getClassLoader();

        InputStream is = null;
        try {
            String schemaFileName = "/wcf-rich-text.xsd";
            String path = RESOURCE_LOCATION + schemaFileName;
            is = classLoader.getResourceAsStream(path);
            SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
            Source schemaSource = new StreamSource(is);
            SCHEMA = factory.newSchema(schemaSource);
            RESOLVER = new RichTextResourceResolver((DOMImplementationLS) DocumentBuilderFactory.newInstance().newDocumentBuilder().getDOMImplementation());
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        } catch (ParserConfigurationException e) {
            throw new IllegalStateException(e);
        } finally {
            IOUtils.closeQuietly(is);
        }

        loadEntities(classLoader);
    }

    /**
     * The value of the textual content.
     */
    private String value;

    /**
     * Required for bean mapping.
     */
    RichText() {
    }

    /**
     * Creates a rich text instance with the specified textual value.
     *
     * @param value the rich text value
     */
    public RichText(String value) {
        this.value = value;
    }

    /**
     * Returns the rich text.
     *
     * @return the text
     */
    public String getValue() {
        return value;
    }

    /**
     * Returns a string representing the rich text.
     *
     * @return a string
     */
    @Override
    public String toString() {
        return value;
    }

    /**
     * Returns a short plain text summary. Currently no summary
     * is produced and <code>null</code> is returned.
     *
     * @param locale the locale (can be <code>null</code>)
     * @return a short summary
     */
    public String getShortSummary(Locale locale) {
        //TODO: implement
        return null;
    }

    /**
     * Creates a short rich text summary. Really a stripped down
     * plain text summary (via {@link #getShortSummary}) without
     * any rich text style.
     *
     * @param locale the locale (can be <code>null</code>)
     * @return a short summary
     */
    public RichText getShortRichTextSummary(Locale locale) {
        return new RichText(getShortSummary(locale));
    }

    /**
     * Creates a long plain text summary, which is the text with
     * all tags stripped.
     *
     * @param locale the locale (can be <code>null</code>)
     * @return a long summary
     */
	public String getLongSummary(Locale locale) {
        return toPlainText();
    }

    /**
     * Creates a long rich text summary. Currently this instance
     * itself is returned.
     *
     * @param locale the locale (can be <code>null</code>)
     * @return a long summary
     */
	public RichText getLongRichTextSummary(Locale locale) {
        //TODO: handle for streamlined rich text summary
        return this;
    }

    /**
     * Returns the non-rich text version of the text, that is
     * this creates a plain string representation of the text. This
     * is not localized and just returns the text as stored without
     * any reference to the default locale.
     *
     * @return the plain text.
     */
    public String toPlainText() {
        return stripTags(value);
    }

    /**
     * Loads the entity XHTML DTDs.
     *
     * @param classLoader the class loader
     */
    private static void loadEntities(ClassLoader classLoader) {
        String path = RESOURCE_LOCATION + "/" + XHTML_LAT1_ENT;
        InputStream is = classLoader.getResourceAsStream(path);
        if (is == null) {
            throw new IllegalStateException("Cannot find resource: " + path);
        }
        Writer writer = new CharArrayWriter(1024);
        try {
            IOUtils.copy(is, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load resource: " + path, e);
        } finally {
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(is);
        }
        lat1Enity = writer.toString();

        path = RESOURCE_LOCATION + "/" + XHTML_SPECIAL_ENT;
        is = classLoader.getResourceAsStream(path);
        if (is == null) {
            throw new IllegalStateException("Cannot find resource: " + path);
        }
        writer = new CharArrayWriter(1024);
        try {
            IOUtils.copy(is, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load resource: " + path, e);
        } finally {
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(is);
        }
        specialEnity = writer.toString();

        path = RESOURCE_LOCATION + "/" + XHTML_SYMBOL_ENT;
        is = classLoader.getResourceAsStream(path);
        if (is == null) {
            throw new IllegalStateException("Cannot find resource: " + path);
        }
        writer = new CharArrayWriter(1024);
        try {
            IOUtils.copy(is, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load resource: " + path, e);
        } finally {
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(is);
        }
        symbolEnity = writer.toString();


        path = RESOURCE_LOCATION + "/wcf-rich-text-entities.dtd";
        is = classLoader.getResourceAsStream(path);
        if (is == null) {
            throw new IllegalStateException("Cannot find resource: " + path);
        }
        writer = new CharArrayWriter(1024);
        try {
            IOUtils.copy(is, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot load resource: " + path, e);
        } finally {
            IOUtils.closeQuietly(writer);
            IOUtils.closeQuietly(is);
        }
        xhtmlDTD = writer.toString();
    }


    /**
     * Validates whether the specified content is valid rich text.
     * Returns a message if it is not valid or <code>null</code>
     * if the document is valid XHTML.
     *
     * @param text text to validate
     * @param locale the locale for the error message
     * @return error message or <code>null</code>
     */
    public static String validate(String text, Locale locale) {
        // Treat null as an empty string.
        text = StringUtils.trimToEmpty(text);

        // Check for javascript; block if found
        if (StringEscapeUtils.unescapeHtml(text).toLowerCase(Locale.ENGLISH).contains(RichText.JAVASCRIPT_PROTOCOL))
        {
            return Constants.I18N.getString(locale, JAVASCRIPT_NOT_ALLOWED);
        }

        text = xhtmlDTD + "<div>" + text + "</div>";
        try {
            Validator validator = SCHEMA.newValidator();
            validator.setResourceResolver(RESOLVER);
            Source sd = new StreamSource(new StringReader(text));
            validator.validate(sd);
            return null;
        } catch(SAXException e) {
            return e.getMessage();
        } catch(IOException e) {
            return e.getMessage();
        }
    }

    /**
     * Used to strip all tags from an HTML document.
     * <br><em>Note:</em> not working with HTML entities, attributes, or comments.
     *
     * @param html  the text to be stripped.
     *
     * @return  a String containing the stripped text.
     */
    public static String stripTags(String html) {
        StringBuilder sb = new StringBuilder(html.length());
        boolean inTag = false;

        for(int i = 0; i < html.length(); i++) {
            char ch = html.charAt(i);
            if(inTag) {
                if(ch == '>') inTag = false;
            } else {
                if(ch == '<') inTag = true;
                else sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static RichText JiBX_configTypes_newinstance_1_0(RichText inst, UnmarshallingContext ctx) throws JiBXException {
		
    	if(inst == null)
    		inst = new RichText();
    	
    	return inst;
    }

    /**
     * Set value from attribute definition.
     *
     * @param inst value to be set
     * @param ictx unmarshalling context
     * @return unmarshalled value
     * @exception JiBXException on unmarshalling error
     */
    public static RichText JiBX_configTypes_unmarshalAttr_1_0(RichText inst, UnmarshallingContext ictx) 
        throws JiBXException 
    {
    	    ictx.pushTrackedObject(inst);
    	    // extract value for "preserve" fixed attribute "xml:space"
        String obj0 = ictx.attributeText("http://www.w3.org/XML/1998/namespace", "space");
        if (!obj0.equals("preserve")) {
            ictx.throwException(new StringBuffer("Expected constant value \"preserve\", found \"").append(obj0).append("\"").toString());
        }
        ictx.popObject();
        return inst;
    }

    /**
     * Set value from content definition.
     *
     * @param inst value to be set
     * @param ictx unmarshalling context
     * @return unmarshalled value
     * @exception JiBXException on unmarshalling error
     */
	public static RichText JiBX_configTypes_unmarshal_1_0(RichText inst, UnmarshallingContext ictx) 
		throws JiBXException 
    {
		ictx.pushObject(inst);
		// unmarshal basic value
        String obj0 = ictx.parseContentText();
        inst.value = obj0;
        ictx.popObject();
        return inst;
    }	
    
    public String JiBX_className() {
        return "com.raldaro.wcf.core.types.RichText";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        ctx.getUnmarshaller("com.raldaro.wcf.core.types.RichText").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.types.RichText";
    }

    /** Default attribute marshaller for definition "com.raldaro.wcf.core.types.RichText". */
	public static void JiBX_module_marshalAttr_1_0(RichText inst, MarshallingContext octx) 
		throws JiBXException 
    {
		octx.pushObject(inst);
		org.jibx.runtime.impl.MarshallingContext ictx = (org.jibx.runtime.impl.MarshallingContext)octx;
        
		ictx.attribute(1, "space", "preserve");
        octx.popObject();
    }

    /** Default content marshaller for definition "com.raldaro.wcf.core.types.RichText". */
	public static void JiBX_module_marshal_1_0(RichText inst, MarshallingContext octx) 
		throws JiBXException 
	{
		octx.pushObject(inst);
		// marshal basic value for content
        String obj0 = inst.value;		
        octx.content(obj0);
        octx.popObject();
    }	
	
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        ctx.getMarshaller("com.raldaro.wcf.core.types.RichText").marshal(this, ctx);
    }

    /**
     * Implementation of the {@link LSResourceResolver} interface for
     * finding XHTML entity definitions in classpath for Rich Text
     * validation.
     */
    private static class RichTextResourceResolver implements LSResourceResolver {

        /**
         * The factory for creating LSInput instances.
         */
        private final DOMImplementationLS lsFactory;

        /**
         * Creates a resource resolver with the specified LS input factory.
         */
        public RichTextResourceResolver(DOMImplementationLS lsFactory) {
            this.lsFactory = lsFactory;
        }

        /**
         * Resolves the XHTML entity resources to the contents
         * loaded from the class loader.
         *
         * @param type the resource type
         * @param namespaceURI the namespace URI
         * @param publicId the public id
         * @param systemId the system id
         * @param baseURI the base URI
         * @return an LSInput instance, which is empty for other resources
         */
        public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {

            /*
               Returns the locally loaded resources based on the filename
               of the entity, rather than fetching the referenced DTD files.
             */
            if (systemId.endsWith(XHTML_LAT1_ENT)) {
                LSInput input = lsFactory.createLSInput();
                input.setCharacterStream(new StringReader(lat1Enity));
                return input;
            }
            if (systemId.endsWith(XHTML_SPECIAL_ENT)) {
                LSInput input = lsFactory.createLSInput();
                input.setCharacterStream(new StringReader(specialEnity));
                return input;
            }
            if (systemId.endsWith(XHTML_SYMBOL_ENT)) {
                LSInput input = lsFactory.createLSInput();
                input.setCharacterStream(new StringReader(symbolEnity));
                return input;
            }
            
            LSInput empty = lsFactory.createLSInput();
            empty.setSystemId(systemId);
            empty.setCharacterStream(new StringReader(""));
            return empty;
        }
    }
}
