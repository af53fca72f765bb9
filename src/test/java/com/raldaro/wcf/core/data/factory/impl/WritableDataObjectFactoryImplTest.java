/*
 * Round-trips site-stored Note objects of the test.storage namespace through
 * WritableDataObjectFactoryImpl. One create sets values and saves. A second create with the same
 * type, storage and id must give a distinct object with the same values. Each test starts the
 * shared TestHome and loads the namespace before looking up the type.
 */
package com.raldaro.wcf.core.data.factory.impl;

import com.raldaro.wcf.core.TestHome;
import com.raldaro.wcf.core.data.factory.Storage;
import com.raldaro.wcf.data.wcfdo.StorableDataObject;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.data.wcfdo.WritableDataObject;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.datasupport.wcfdo.XmlTypeLoader;

import java.util.Arrays;

import org.junit.Test;

import static org.junit.Assert.*;

public class WritableDataObjectFactoryImplTest {

    @Test
    public void aSiteObjectSavesAndLoadsBackItsValues() throws Exception {
        TestHome.start();
        XmlTypeLoader.loadNamespace("test.storage", getClass().getClassLoader());
        Type note = TypeRegistry.getType("test.storage", "Note");
        WritableDataObjectFactoryImpl factory = new WritableDataObjectFactoryImpl();

        WritableDataObject saved = factory.create(null, note, Storage.site, "note-1");
        // The markup characters check that the stored form keeps them and restores them exactly.
        saved.set("text", "a <b> & c");
        saved.set("count", 3);
        saved.set("tags", Arrays.asList("x", "y"));
        assertTrue(((StorableDataObject) saved).save());

        WritableDataObject loaded = factory.create(null, note, Storage.site, "note-1");
        assertNotSame(saved, loaded);
        assertEquals("a <b> & c", loaded.get("text", null));
        // The count is compared through Number, so the loaded numeric type may differ from the
        // Integer that was set.
        assertEquals(3, ((Number) loaded.get("count", null)).intValue());
        assertEquals(Arrays.asList("x", "y"), loaded.get("tags", null));
    }

    @Test
    public void aSiteObjectWhoseUniqueIdIsSetToNullSavesUnderItsId() throws Exception {
        TestHome.start();
        XmlTypeLoader.loadNamespace("test.storage", getClass().getClassLoader());
        Type note = TypeRegistry.getType("test.storage", "Note");
        WritableDataObjectFactoryImpl factory = new WritableDataObjectFactoryImpl();

        WritableDataObject saved = factory.create(null, note, Storage.site, "note-2");
        saved.set("text", "kept");
        // Clearing uniqueId must not lose the object: a second create by the id note-2 still finds
        // the saved text.
        saved.set("uniqueId", null);
        assertTrue(((StorableDataObject) saved).save());
        assertEquals("kept", factory.create(null, note, Storage.site, "note-2").get("text", null));
    }
}
