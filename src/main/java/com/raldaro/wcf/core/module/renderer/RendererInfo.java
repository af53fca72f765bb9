/*
 * Holds one renderer's declared settings, which the JiBX unmarshal hooks fill from a renderer XML
 * element and init then binds to a module by supplying the id, class loader and i18n bundle. After
 * that it lazily loads the handler class and the optional custom-logic object through that class
 * loader. It answers localized names from the bundle, builds converters to other renderer ids on
 * request, and describes the context keys the renderer generates. Both unmarshalling and init must
 * run before the loading and lookup methods are used, because those methods read the class names,
 * loader and bundle that these two steps set.
 */
package com.raldaro.wcf.core.module.renderer;

import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.GeneratedContext;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.component.info.ComponentInfoUtils;
import com.raldaro.wcf.core.component.info.GeneratedContextImpl;
import com.raldaro.wcf.core.module.DefinitionConverter;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.RendererEntity;
import com.raldaro.wcf.core.util.HelpUtils;
import com.raldaro.wcf.core.util.I18n;
import com.raldaro.wcf.core.util.collections.Pair;
import com.raldaro.wcf.core.util.collections.PairIterator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.JDOMException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.UnmarshallingContext;

public class RendererInfo implements IUnmarshallable {

    private static final Log LOG = LogFactory.getLog(RendererInfo.class);
    private static final String DISPLAY_NAME_KEY = "renderer.displayName";
    private static final String GENERATED_CONTEXT_PREFIX = "generated-context.";
    private String id;
    private String className;
    private String deprecationDate;
    private Class<?> handlerClass;
    private String customLogicClassName;
    private RendererCustomLogic customLogic;
    private ClassLoader classLoader;
    private I18n i18n;
    /**
     * Two slots, both null until help is loaded; getRendererInformation keeps trying to load while
     * either slot is still null.
     */
    private String[] rendererInformation = new String[2];// help information read from the component help html file
    /**
     * Keyed by output key and ordered as the generated-context elements were read; a repeated
     * output key replaces the earlier value but keeps the original position.
     */
    private final Map<String, GeneratedContext> generatedContext = new LinkedHashMap<String, GeneratedContext>();
    /**
     * Maps target renderer id to converter class name; if a target id is repeated, only the last
     * class name read is kept.
     */
    private final Map<String, String> convertTargets = new HashMap<String, String>();

    /**
     * Must run after unmarshalling and before any lookup; a base name of "mymodule" gives the
     * bundle "mymodule.strings", loaded through the given class loader.
     */
    public void init(@NotNull final String id, @NotNull final ClassLoader classLoader, @NotNull final String i18nBaseName) {
        this.id = id;
        this.classLoader = classLoader;
        this.i18n = new I18n(i18nBaseName + ".strings", classLoader);
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getDeprecationDate() {
        return deprecationDate;
    }

    public String getClassName() {
        return className;
    }

    public Class<?> getHandlerClass() {
        try {
            // The class is loaded once and then cached. On ClassNotFoundException the error is
            // logged and null is returned, and because the field stays null the next call tries
            // again.
            if (handlerClass == null) {
                handlerClass = classLoader.loadClass(className);
            }
        } catch (final ClassNotFoundException e) {
            LOG.error("Cannot find renderer handler class " + className, e);
        }
        return handlerClass;
    }

    public RendererCustomLogic getCustomLogic() {
        // Built on the first call only when a custom-logic class was declared: it is loaded
        // through the module loader, checked against RendererCustomLogic, created with its no-arg
        // constructor and given this info. Failures are logged and null is returned. A failure
        // before the assignment is retried on later calls, but if init itself throws, the instance
        // is already stored and is returned from then on without another init.
        if (customLogic == null && customLogicClassName != null) {
            try {
                final Class<?> rawClass = Class.forName(customLogicClassName, true, classLoader);
                final Class<? extends RendererCustomLogic> klass = rawClass.asSubclass(RendererCustomLogic.class);
                customLogic = klass.newInstance();
                customLogic.init(this);
            } catch (final Exception e) {
                LOG.error("Could not initiate customLogic from class: " + customLogicClassName, e);
            }
        }
        return customLogic;
    }

    public I18n getI18n() {
        return i18n;
    }

    public String getDisplayName(@NotNull final Locale locale) {
        return i18n.getString(locale, DISPLAY_NAME_KEY);
    }

    /**
     * Load renderer help information from the given stream, unless it is already loaded.
     *
     * @param locale the requesting clients requesting locale
     * @param is     inputStream of the component help html file; it is closed by this method
     * @return the help information of the renderer
     */
    @NotNull
    public String[] getRendererInformation(@NotNull final Locale locale, @Nullable InputStream is) {
        // Loads only when a stream is given and the help is still incomplete; a parse or IO
        // failure leaves the previous array in place. The stream is closed on every path, so
        // callers must not reuse it.
        if (is != null && (rendererInformation[0] == null || rendererInformation[1] == null)) {
            try {
                rendererInformation = HelpUtils.getComponentInformation(is);
            } catch (final JDOMException e) {
                LOG.error("Error loading component help html file, when trying to look up help topic for component", e);
            } catch (final IOException e) {
                LOG.error("Error open component help html file, when trying to look up help topic for component", e);
            } finally {
                IOUtils.closeQuietly(is);
            }
        } else {
            // A stream passed while the help is already cached is still closed here, as the
            // contract states; a null stream is ignored by closeQuietly.
            IOUtils.closeQuietly(is);
        }
        return rendererInformation;
    }

    /**
     * return an unmodifiable collection of convert targets
     *
     * @return the collection of ids of renderers that this renderer can be converted to
     */
    public Collection<String> getConvertTargets() {
        return Collections.unmodifiableSet(convertTargets.keySet());
    }

    /**
     * return the converter object that can convert this renderer to another type
     *
     * @param targetId the id of the renderer type to convert to
     * @return the converter that can perform this conversion
     * @throws ModuleOperationException if the renderer targetID is not valid or the conversion fails
     */
    @SuppressWarnings("unchecked")
    public DefinitionConverter<RendererEntity> getConverter(final String targetId) throws ModuleOperationException {
        // Four separate failures all surface as ModuleOperationException: no mapping for targetId,
        // a class that cannot be loaded, a class that is not a DefinitionConverter, or no
        // accessible no-arg constructor.
        final String converterClassName = convertTargets.get(targetId);
        if (converterClassName == null) {
            throw new ModuleOperationException("no converter class found for renderer id=" + id + " targetId=" + targetId);
        }
        Class c;
        try {
            // Loaded and initialized through the class loader given to init.
            c = Class.forName(converterClassName, true, classLoader);
        } catch (final ClassNotFoundException e) {
            throw new ModuleOperationException("converter class not found for renderer id=" + id + " targetId=" + targetId +
              " class=" + converterClassName, e);
        }
        // Only the raw DefinitionConverter type is checked; the RendererEntity type argument is
        // not verified, hence the unchecked cast below.
        if (!DefinitionConverter.class.isAssignableFrom(c)) {
            throw new ModuleOperationException("converter class is not a RendererConverter, class=" + converterClassName);
        }
        try {
            // A new converter is created on every call; nothing is cached.
            return (DefinitionConverter<RendererEntity>) c.newInstance();
        } catch (final InstantiationException e) {
            throw new ModuleOperationException("Failed to create instance of RendererConverter: " + converterClassName, e);
        } catch (final IllegalAccessException e) {
            throw new ModuleOperationException("Failed to create instance of RendererConverter: " + converterClassName, e);
        }
    }

    @NotNull
    public Set<String> getGlobalGeneratedContextKeys() {
        // A read-only view over the live map, so contexts added later show through.
        return Collections.unmodifiableSet(generatedContext.keySet());
    }

    private void addConvertTarget(final Object target) {
        // The unmarshal hook passes a Pair whose first value is the target id and whose second is
        // the converter class name.
        final Pair<String, String> pair = (Pair<String, String>) target;
        convertTargets.put(pair.getFirst(), pair.getSecond());
    }

    private Iterator<Pair<String, String>> iterateConvertTargets() {
        // Yields each entry as a (target id, converter class name) pair.
        return new PairIterator<String, String>(convertTargets);
    }

    private boolean hasConvertTargets() {
        return !convertTargets.isEmpty();
    }

    @NotNull
    public String getGeneratedContextName(@NotNull final String key, @NotNull final Locale locale) {
        // Key "cpu" looks up the bundle entry "generated-context.cpu.name"; the description below
        // uses the same prefix with ".description".
        return i18n.getString(locale, GENERATED_CONTEXT_PREFIX + key + ".name");
    }

    @NotNull
    public String getGeneratedContextDescription(@NotNull final String key, @NotNull final Locale locale) {
        return i18n.getString(locale, GENERATED_CONTEXT_PREFIX + key + ".description");
    }

    private void addGeneratedContext(@NotNull final GeneratedContext context) {
        generatedContext.put(context.getOutputKey(), context);
    }

    @Nullable
    public ValueMetaData getGeneratedContextKeyMetaData(@NotNull final String outputKey, @NotNull final RendererEntity rendererEntity,
      @NotNull final ContextKeyMetaDataProvider provider, @NotNull final ComponentContext componentContext) {
        final GeneratedContext gc = generatedContext.get(outputKey);

        // Keys this renderer does not declare give null.
        if (gc == null) {
            // not a generated context key of this renderer
            return null;
        } else {
            // The value type comes from the declared context, resolved against the entity's
            // configuration. The list flag is then overwritten from the declaration, so the
            // declaration takes precedence over whatever the type lookup reported.
            final ValueMetaData metaData = ComponentInfoUtils.getContextKeyMetaDataFromType(gc.getType(), rendererEntity.getConfiguration(), provider,
              componentContext);
            metaData.setList(gc.getList());
            return metaData;
        }
    }

    public static RendererInfo JiBX_renderer_newinstance_1_0(RendererInfo inst, UnmarshallingContext ctx) throws JiBXException {
        // Factory hook: it reuses an instance that is passed in, otherwise it creates an empty one
        // for the attribute and content hooks to fill.
        if (inst == null) {
            inst = new RendererInfo();
        }
        return inst;
    }

    public static RendererInfo JiBX_renderer_unmarshalAttr_1_0(RendererInfo inst, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(inst);
        // "class" is read without a default, while deprecation-date and custom-logic fall back to
        // null when absent.
        inst.className = ctx.attributeText(null, "class");
        inst.deprecationDate = ctx.attributeText(null, "deprecation-date", null);
        inst.customLogicClassName = ctx.attributeText(null, "custom-logic", null);
        ctx.popObject();
        return inst;
    }

    public static RendererInfo JiBX_renderer_unmarshal_1_0(RendererInfo inst, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(inst);
        // Consecutive generated-context elements are consumed first. The convert-targets element
        // is recognized only after them and only in the wcf-renderer-2-0 namespace.
        while (ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.GeneratedContextImpl").isPresent(ctx)) {
            inst.addGeneratedContext((GeneratedContextImpl) ctx.getUnmarshaller("com.raldaro.wcf.core.component.info.GeneratedContextImpl")
              .unmarshal(null, ctx));
        }
        // The wrapper is optional; when it is present, each Pair child is added and then its
        // closing tag is consumed.
        if (ctx.isAt("urn:quest-com:wcf-renderer-2-0", "convert-targets")) {
            ctx.parsePastStartTag("urn:quest-com:wcf-renderer-2-0", "convert-targets");
            while (ctx.getUnmarshaller("com.raldaro.wcf.core.util.collections.Pair").isPresent(ctx)) {
                inst.addConvertTarget(ctx.getUnmarshaller("com.raldaro.wcf.core.util.collections.Pair").unmarshal(null, ctx));
            }
            ctx.parsePastCurrentEndTag("urn:quest-com:wcf-renderer-2-0", "convert-targets");
        }
        ctx.popObject();
        return inst;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.renderer.RendererInfo";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Delegates to the unmarshaller registered for this class, which runs the hooks above on
        // this instance.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.renderer.RendererInfo").unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.renderer.RendererInfo";
    }
    // JiBX generated code to bind this class
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.component.info.JiBX_rendererFactory|";
}
