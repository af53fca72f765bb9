/*
 * Refers to a function by its ID and resolves it through ModuleManager on every getEntity call,
 * storing nothing but the ID. toString and both localized summaries catch
 * DefinitionNotFoundException and fall back to the raw ID or to a localized "functionNotFound"
 * message. This class provides only plain-text summaries and, unlike the association and icon
 * references, renders no HTML. Equality and hash code use only the ID. The static helpers together
 * with marshal and unmarshal carry the ID as a "value" attribute in XML.
 */
package com.raldaro.wcf.core.module.references.impl;

import com.raldaro.wcf.core.Constants;
import com.raldaro.wcf.core.component.ComponentContext;
import com.raldaro.wcf.core.component.ContextKeyMetaDataProvider;
import com.raldaro.wcf.core.component.ValueMetaData;
import com.raldaro.wcf.core.data.support.HasMetaData;
import com.raldaro.wcf.core.data.support.ValueMetaDataImpl;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Function;
import com.raldaro.wcf.core.module.ModuleItemType;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.references.FunctionReference;
import com.raldaro.wcf.core.util.HasLocalizedSummary;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;

import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class FunctionReferenceImpl implements FunctionReference, HasMetaData, HasLocalizedSummary, IUnmarshallable, IMarshallable {
    /**
     * The only state; equals, hashCode and the XML attribute all derive from it, so replacing it
     * through setFunctionId changes the instance's identity.
     */
    private String functionId;

    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.util.collections.JiBX_configTypesFactory|com.raldaro.wcf.core.module.mappings.JiBX_moduleFactory|com.raldaro.wcf.core.util.JiBX_reportFactory|com.raldaro.wcf.core.settings.JiBX_settingsFactory|com.raldaro.wcf.core.settings.JiBX_stateFactory|com.raldaro.wcf.core.timerange.JiBX_timeRangesFactory|";

    /**
     * Package-private, so instances whose ID is still null are created only from this package,
     * through the static newinstance helper.
     */
    FunctionReferenceImpl() {
        /* constructor for jibx */
    }

    public FunctionReferenceImpl(@NotNull String id) {
        functionId = id;
    }

    @Override
    public ModuleItemType getItemType() {
        return ModuleItemType.function;
    }

    @Override
    @NotNull
    public String getFunctionId() {
        return functionId;
    }

    @Override
    public void setFunctionId(@NotNull String id) {
        functionId = id;
    }

    @Override
    @NotNull
    public Function getEntity() throws DefinitionNotFoundException {
        // Each call performs a new lookup by the current ID; nothing is cached between calls.
        return ModuleManager.getFunction(functionId);
    }

    @Override
    public String toString() {
        try {
            // The display name here is taken without a locale; a missing function yields the ID
            // itself, so toString does not propagate the lookup failure.
            return getEntity().getDisplayName();
        } catch (DefinitionNotFoundException e) {
            return functionId;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        // The exact class comparison keeps subclasses unequal to this class and keeps the relation
        // symmetric.
        if (obj == null || getClass() != obj.getClass()) return false;

        FunctionReferenceImpl other = (FunctionReferenceImpl) obj;

        // The assert runs only with assertions enabled; otherwise a null ID throws
        // NullPointerException on the next line.
        assert functionId != null : "invalid assumption; function ID can not be null";

        return functionId.equals(other.functionId);
    }

    @Override
    public int hashCode() {
        assert functionId != null : "invalid assumption; function ID can not be null";

        return functionId.hashCode();
    }

    @Override
    @NotNull
    public String getShortSummary(@NotNull final Locale local) {
        try {
            // For example, a function ID with no definition returns the localized functionNotFound
            // string, formatted with the ID, rather than throwing.
            return getEntity().getDisplayName(local);
        } catch (final DefinitionNotFoundException e) {
            return Constants.I18N.getString(local, "functionNotFound", functionId);
        }
    }

    @NotNull
    @Override
    public String getLongSummary(@NotNull Locale locale) {
        try {
            // Resolves the fully qualified name in the given locale, with the same not-found
            // fallback as the short summary.
            return getEntity().getFullyQualifiedName(locale);
        } catch (DefinitionNotFoundException e) {
            return Constants.I18N.getString(locale, "functionNotFound", functionId);
        }
    }

    //region HasMetaData

    @Override
    @NotNull
    public ValueMetaData getMetaData(@NotNull ComponentContext componentContext, @NotNull ContextKeyMetaDataProvider provider) {
        // The metadata type is fixed for every function reference; the context and the provider
        // are not consulted.
        return new ValueMetaDataImpl(TypeRegistry.WCF_FUNCTION_REFERENCE);
    }

    //endregion

    public static FunctionReferenceImpl JiBX_configTypes_newinstance_1_0(FunctionReferenceImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        // Creates an empty reference only when no target is supplied, so unmarshalling into an
        // existing object keeps that object.
        if (target == null) {
            target = new FunctionReferenceImpl();
        }
        return target;
    }

    public static FunctionReferenceImpl JiBX_configTypes_unmarshalAttr_1_0(FunctionReferenceImpl target,
            UnmarshallingContext ctx) throws JiBXException {
        // The push and pop around the attribute read keep the context's tracked-object stack
        // balanced for the enclosing element.
        ctx.pushTrackedObject(target);
        target.functionId = ctx.attributeText(null, "value");
        ctx.popObject();
        return target;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.module.references.impl.FunctionReferenceImpl";
    }

    @Override
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // Delegates to the unmarshaller registered under this class's full name, which fills this
        // instance in place.
        ctx.getUnmarshaller("com.raldaro.wcf.core.module.references.impl.FunctionReferenceImpl").unmarshal(this, ctx);
    }

    @Override
    public String JiBX_getName() {
        return "com.raldaro.wcf.core.module.references.impl.FunctionReferenceImpl";
    }

    public static void JiBX_module_marshalAttr_1_0(FunctionReferenceImpl source, MarshallingContext ctx)
            throws JiBXException {
        ctx.pushObject(source);
        // Writes the ID at namespace index 0 under "value", the name that unmarshalAttr reads.
        ctx.attribute(0, "value", source.functionId);
        ctx.popObject();
    }

    @Override
    public void marshal(IMarshallingContext ctx) throws JiBXException {
        // Delegates to the marshaller registered under this class's full name, passing this
        // instance as the source.
        ctx.getMarshaller("com.raldaro.wcf.core.module.references.impl.FunctionReferenceImpl").marshal(this, ctx);
    }
}
