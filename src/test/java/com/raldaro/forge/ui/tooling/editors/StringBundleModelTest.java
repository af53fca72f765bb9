/*
 * Tests StringBundleModel against proxy namespaces and bundles, with no files involved. The first
 * test backs a proxy MutableStringBundle with the shared Properties field, counts its store calls,
 * and checks how row edits, added rows and one save land in those properties. The second puts a
 * real PersistentStringBundle behind a proxy namespace and checks that a save replaces text the
 * bundle had read before. The third round-trips a listener path through EntityEditorFunctions'
 * string form.
 */
package com.raldaro.forge.ui.tooling.editors;

import com.raldaro.forge.data.Structure;
import com.raldaro.forge.ui.ForgeTestTypes;
import com.raldaro.forge.ui.core.data.ArrayDataList;
import com.raldaro.forge.ui.core.data.StandardType;
import com.raldaro.forge.ui.core.data.editable.EditableNamespace;
import com.raldaro.forge.ui.core.data.editable.MutableStringBundle;
import com.raldaro.forge.ui.core.data.editable.PersistentStringBundle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

import static org.junit.Assert.*;

public class StringBundleModelTest {
    /**
     * Every call on the proxy bundle returns this object, and setRoot swaps it, so after save the
     * test reads what the model stored from this field.
     */
    private Properties root = new Properties();
    /**
     * Counts calls named store on the proxy bundle, so the test can check that one save stores
     * once.
     */
    private int stores;

    @Test
    public void editsTheCustomStringsOfANamespaceBundle() {
        ForgeTestTypes.install();
        root.setProperty("title", "Plant");
        root.setProperty("custom.greeting", "Hello");
        root.setProperty("custom.farewell", "Bye");
        // The model is built over the namespace returned by namespace(), whose every call yields
        // the proxy bundle holding root.
        StringBundleModel model = new StringBundleModel(namespace(), Locale.ROOT);
        assertEquals(3, model.objects.size());

        // Renames the first row's key to welcome; path wraps the row node as a one-element path
        // list.
        model.setColumnValue(path(model.objects.get(0)), "object", "welcome");
        model.add();
        // add appended a row at index 2 whose key is the empty string.
        BaseTableNode<String> added = model.objects.get(2);
        assertEquals("", added.getObject());
        model.setColumnValue(path(added), "object", "night");
        model.setColumnValue(path(added), "value", "Good night");
        // Once the new row has a key and a value, add gives a fifth object.
        model.add();
        assertEquals(5, model.objects.size());
        // A second add directly after the first leaves the count at 5, so no further row is added
        // here.
        model.add();
        assertEquals(5, model.objects.size());
        model.save();

        // One save stores through the bundle exactly once.
        assertEquals(1, stores);
        assertEquals("Plant", root.getProperty("title"));
        // The row keyed night is stored as custom.night, so saved keys carry the custom. prefix.
        assertEquals("Good night", root.getProperty("custom.night"));
        // Four keys: the three set up plus custom.night; the rename replaced a key instead of
        // adding one.
        assertEquals(4, root.size());
    }

    @Test
    public void aSavedStringReplacesTheTextReadBefore() {
        ForgeTestTypes.install();
        // A one-element array lets the anonymous handler return the bundle that is only created
        // after the proxy exists.
        final MutableStringBundle[] bundle = new MutableStringBundle[1];
        EditableNamespace namespace = (EditableNamespace) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EditableNamespace.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Each getResourceStream call gets a new stream holding the single
                        // custom.greeting entry, so every read sees the same text.
                        if (method.getName().equals("getResourceStream")) {
                            return new ByteArrayInputStream("custom.greeting=Hello\n".getBytes());
                        }
                        // storeResource gets a throwaway stream; any other method returns
                        // bundle[0], so asking the namespace for its bundle leads back to the
                        // persistent bundle.
                        return method.getName().equals("storeResource") ? new ByteArrayOutputStream() : bundle[0];
                    }
                });
        bundle[0] = new PersistentStringBundle(namespace);
        assertEquals("Hello", bundle[0].getBlockRichText(Locale.ROOT, "custom.greeting").toString());

        StringBundleModel model = new StringBundleModel(namespace, Locale.ROOT);
        // The resource holds one key, so row 0 is the greeting row; its value changes from Hello
        // to Hi.
        model.setColumnValue(path(model.objects.get(0)), "value", "Hi");
        model.save();

        // The bundle now answers Hi, so after the save it no longer serves the text it read
        // before.
        assertEquals("Hi", bundle[0].getBlockRichText(Locale.ROOT, "custom.greeting").toString());
    }

    @Test
    public void aListenersPathStringSplitsBackIntoItsElements() {
        ForgeTestTypes.install();
        ArrayDataList<String> path = new ArrayDataList<String>(StandardType.STRING_LIST);
        path.add("owner");
        path.add("address");
        // getPathString of the list owner, address and getPathList of that string give back an
        // equal list.
        assertEquals(path, EntityEditorFunctions.getPathList(EntityEditorFunctions.getPathString(path)));
    }

    private static ArrayDataList<Structure> path(Structure node) {
        ArrayDataList<Structure> path = new ArrayDataList<Structure>(StandardType.STRUCTURE_LIST);
        path.add(node);
        return path;
    }

    /**
     * Every method of the returned namespace proxy answers with the bundle proxy; the bundle proxy
     * answers every method with root, after swapping root on setRoot and counting store.
     */
    private EditableNamespace namespace() {
        final MutableStringBundle bundle = (MutableStringBundle) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{MutableStringBundle.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("setRoot")) {
                            root = (Properties) args[0];
                        } else if (method.getName().equals("store")) {
                            stores++;
                        }
                        return root;
                    }
                });
        return (EditableNamespace) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{EditableNamespace.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return bundle;
                    }
                });
    }
}
