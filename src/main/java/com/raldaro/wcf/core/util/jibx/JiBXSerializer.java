/*
 * Reads and writes objects as XML through a JiBX binding factory that is looked up once per
 * instance and cached. Byte streams are decoded and encoded as UTF-8, and output is indented by
 * four spaces and ends with a newline. Each call creates a fresh marshalling or unmarshalling
 * context, so only the factory is shared between calls. deepCopy chains store and load through a
 * byte buffer.
 */
package com.raldaro.wcf.core.util.jibx;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

public class JiBXSerializer {
    /**
     * Used for every byte-stream read and write; the Reader and Writer variants need no decoding
     * step.
     */
    public static final String  ENCODING = "UTF-8";

    private final Class<?>      target;
    private final String        bindingName;
    private       IBindingFactory factory;

    public JiBXSerializer(Class<?> target) {
        bindingName = null;
        this.target = target;
    }

    public JiBXSerializer(String bindingName, Class<?> target) {
        this.bindingName = bindingName;
        this.target = target;
    }

    public Object load(String name, InputStream in) throws JiBXException {
        IUnmarshallingContext uctx = getFactory().createUnmarshallingContext();
        return uctx.unmarshalDocument(in, name, ENCODING);
    }

    /**
     * Pushes top onto the unmarshalling object stack before the root element is read, so the
     * binding can reach it as an enclosing object.
     */
    public Object load(String name, InputStream in, Object top) throws JiBXException {
        IUnmarshallingContext uctx = getFactory().createUnmarshallingContext();
        uctx.setDocument(in, name, ENCODING);
        uctx.pushObject(top);
        return uctx.unmarshalElement();
    }

    /**
     * Fills an existing object rather than creating one; o must implement IUnmarshallable, or the
     * cast fails with ClassCastException.
     */
    public void loadInto(@NotNull Object o, @Nullable String name, @NotNull InputStream in) throws JiBXException {
        IUnmarshallable unmarshallable = (IUnmarshallable)o;
        IUnmarshallingContext uctx = getFactory().createUnmarshallingContext();
        uctx.setDocument(in, name, ENCODING);
        unmarshallable.unmarshal(uctx);
    }

    public Object load(String name, Reader in) throws JiBXException {
        IUnmarshallingContext uctx = getFactory().createUnmarshallingContext();
        return uctx.unmarshalDocument(in, name);
    }

    /**
     * Only configures indentation and output. The caller must start the document and marshal into
     * the returned context.
     */
    public IMarshallingContext getMarshallingContext(OutputStream ostream) throws JiBXException {
        IMarshallingContext mctx = getFactory().createMarshallingContext();
        mctx.setIndent(4);
        mctx.setOutput(ostream, ENCODING);
        return mctx;
    }

    public IUnmarshallingContext getUnmarshallingContext(InputStream istream, String name) throws JiBXException {
        IUnmarshallingContext uctx = getFactory().createUnmarshallingContext();
        uctx.setDocument(istream, name, ENCODING);
        return uctx;
    }

    public void store(Object object, OutputStream out) throws JiBXException {
        IMarshallingContext mctx = getFactory().createMarshallingContext();
        mctx.setIndent(4);
        mctx.startDocument(ENCODING, null, out);
        ((IMarshallable)object).marshal(mctx);
        try {
            // The JiBX writer is flushed first so the trailing newline lands after the document.
            // IOExceptions here are rethrown as JiBXException, and out itself is neither flushed nor closed.
            mctx.getXmlWriter().flush();
            out.write('\n');
        } catch (IOException e) {
            throw new JiBXException("Error writing document", e);
        }
    }

    /**
     * Same steps as the stream variant; out is neither flushed nor closed here.
     */
    public void store(Object object, Writer out) throws JiBXException {
        IMarshallingContext mctx = getFactory().createMarshallingContext();
        mctx.setIndent(4);
        mctx.startDocument(ENCODING, null, out);
        ((IMarshallable)object).marshal(mctx);
        try {
            mctx.getXmlWriter().flush();
            out.write('\n');
        } catch (IOException e) {
            throw new JiBXException("Error writing document", e);
        }
    }

    @SuppressWarnings({"unchecked"})
    @NotNull
    public <T> T deepCopy(@NotNull T object) throws JiBXException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
        store(object, os);
        return (T)load("Deep Copy", new ByteArrayInputStream(os.toByteArray()));
    }

    /**
     * Synchronized so concurrent first calls perform a single lookup. A binding name selects that
     * named binding for target; otherwise the default binding for target is used.
     */
    private synchronized IBindingFactory getFactory() throws JiBXException {
        if (factory == null) {
            if (bindingName != null) {
                factory = BindingDirectory.getFactory(bindingName, target);
            } else {
                factory = BindingDirectory.getFactory(target);
            }
        }
        return factory;
    }
}
