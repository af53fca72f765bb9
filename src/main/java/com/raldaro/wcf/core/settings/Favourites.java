/*
 * Keeps one user module's set of favourite question IDs, loading it from the PersistenceService as
 * an XML file and writing it back with JiBX. getFavourites caches one instance per raw module name
 * and falls back to an empty set when loading fails; callers then change it with the add and
 * remove methods and persist it with store or storeAll. The static JiBX_ methods read and write a
 * module attribute and one question element per ID. addFavouriteQuestion, removeFavouriteQuestion
 * and questionIterator lock on the instance, while getFavourites and storeAll lock on the class.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshaller;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshaller;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class Favourites implements IUnmarshallable, IMarshallable {

    private static final Log LOG = LogFactory.getLog(Favourites.class);
    private static final String XML_FILE_NAME = "wcf-favourites.xml";
    private static final PersistenceService PERSISTENCE_SERVICE =
            Registry.getInstance(PersistenceService.class);
    private static final JiBXSerializer SERIALIZER = new JiBXSerializer(Favourites.class);

    /**
     * Keys are held strongly and values weakly, so an entry can vanish once no caller holds its
     * Favourites; the next getFavourites then reloads from persistence, and changes not stored
     * before that point are not seen by storeAll.
     */
    private static Map<String, Favourites> userFavouritesMap = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK);

    private String moduleID;
    // Set of questionID strings
    private Set<String> questions = new HashSet<String>();

    protected Favourites() {
    }

    private Favourites(String id) {
        moduleID = id;
    }

    @NotNull
    // takes the raw user module name and derives the full module ID the favourites are stored under
    public static synchronized Favourites getFavourites(@NotNull String userModuleName) {
        String moduleID;
        
        Favourites faves = userFavouritesMap.get(userModuleName);
        
        if (faves == null) {
        	moduleID = IdUtils.getUserModuleId(userModuleName);
        
	        InputStream is = null;
	        try {
	            is = PERSISTENCE_SERVICE.get(moduleID, XML_FILE_NAME);
	            faves = (Favourites) SERIALIZER.load(moduleID, is);
	        } catch (IOException ioe) {
	            // A failed read is logged only at debug level and yields an empty set for that
	            // module.
	            LOG.debug("failed to get " + XML_FILE_NAME + " from PersistenceService for module: " + moduleID);
	            faves = new Favourites(moduleID);
	        } catch (JiBXException jibxe) {
	            LOG.error("failed to load " + XML_FILE_NAME, jibxe);
	            // An unparsable file also yields an empty set, and a later store writes that empty
	            // set over the file.
	            faves = new Favourites(moduleID);
	        } finally {
	            IOUtils.closeQuietly(is);
	        }
	        
            // The fallback instance is cached as well, so loading is not tried again while the
            // entry stays in the map.
            userFavouritesMap.put(userModuleName, faves);
        }

        return faves;
    }

    /**
     * Writes to the same module ID and file name that getFavourites reads, and closes the stream
     * even when serialization fails; errors still reach the caller.
     */
    public void store() throws IOException, JiBXException {
        OutputStream out = null;
        try {
            out = PERSISTENCE_SERVICE.store(moduleID, XML_FILE_NAME);
            SERIALIZER.store(this, out);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Takes the same class lock as getFavourites so the map is not changed while it is walked; a
     * failure for one entry is logged and the remaining entries are still stored.
     */
    public static synchronized void storeAll() {

        for (Map.Entry<String, Favourites> entry : userFavouritesMap.entrySet()) {
            try {
                entry.getValue().store();
            } catch (IOException ioe) {
                LOG.error("Error saving favourites for user: " + entry.getKey(), ioe);
            } catch (JiBXException jibxe) {
                LOG.error("Error saving favourites for user: " + entry.getKey(), jibxe);
            }
        }
    }

    /**
     * Receives each id parsed by the unmarshal loop; an id already present leaves the set
     * unchanged.
     */
    private void addQuestion(Object o) {
        String questionID = (String) o;
        questions.add(questionID);
    }

    private synchronized Iterator<String> questionIterator() {
        // return a copy of the questions set in order to make 
        // the iterator thread-safe.
        return (new HashSet<String>(questions)).iterator();
    }

    public synchronized void addFavouriteQuestion(@NotNull String questionID) {
        if (!questions.contains(questionID)) {
            questions.add(questionID);
        }
    }

    public synchronized void removeFavouriteQuestion(@NotNull String questionID) {
        if (questions.contains(questionID)) {
            questions.remove(questionID);
        }
    }

    public boolean isFavouriteQuestion(@NotNull String questionID) {
        return questions.contains(questionID);
    }

    /**
     * Names, between bar delimiters, the JiBX binding factory class this class is tied to.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.settings.JiBX_userFavouritesFactory|";

    /**
     * Reuses the given object when there is one, otherwise builds one with the no-argument
     * constructor, which leaves moduleID null until the module attribute is read.
     */
    public static Favourites JiBX_userFavourites_newinstance_1_0(Favourites favourites,
                                                                 UnmarshallingContext ctx) throws JiBXException {
        if (favourites == null) {
            favourites = new Favourites();
        }
        return favourites;
    }

    public static Favourites JiBX_userFavourites_unmarshalAttr_1_0(
            Favourites favourites, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushTrackedObject(favourites);
        favourites.moduleID = ctx.attributeText(null, "module");
        ctx.popObject();
        return favourites;
    }

    public static Favourites JiBX_userFavourites_unmarshal_1_0(
            Favourites favourites, UnmarshallingContext ctx) throws JiBXException {
        ctx.pushObject(favourites);
        // Consumes consecutive question elements and stops at the first other element or end tag;
        // for example two elements with ids q1 and q2 add both IDs, and a file with none leaves
        // the set empty.
        while (ctx.isAt(null, "question")) {
            ctx.parseToStartTag(null, "question");
            String questionId = ctx.attributeText(null, "id");
            // The id attribute is read before moving past the start tag, because attributes belong
            // to that tag.
            ctx.parsePastStartTag(null, "question");
            ctx.parsePastCurrentEndTag(null, "question");
            favourites.addQuestion(questionId);
        }
        ctx.popObject();
        return favourites;
    }

    public String JiBX_className() {
        return "com.raldaro.wcf.core.settings.Favourites";
    }

    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException {
        // The lookup key is the fully qualified class name, the same string that JiBX_className
        // and JiBX_getName return.
        IUnmarshaller unmar = ctx.getUnmarshaller("com.raldaro.wcf.core.settings.Favourites");
        unmar.unmarshal(this, ctx);
    }

    public String JiBX_getName() {
        return "com.raldaro.wcf.core.settings.Favourites";
    }

    public static void JiBX_userFavourites_marshalAttr_1_0(Favourites favourites,
                                                           MarshallingContext ctx) throws JiBXException {
        ctx.pushObject(favourites);

        ctx.attribute(0, "module", favourites.moduleID);
        ctx.popObject();

    }

    public static void JiBX_userFavourites_marshal_1_0(Favourites favourites,
                                                       MarshallingContext ctx) throws JiBXException {
        MarshallingContext mCtx = ctx;
        ctx.pushObject(favourites);
        // Walks the snapshot from questionIterator, so element order follows HashSet order and is
        // not fixed.
        Iterator questionIter = favourites.questionIterator();
        while (questionIter.hasNext()) {
            String questionType = (String) questionIter.next();
            // Each ID becomes an empty question element with a single id attribute, the reverse of
            // the unmarshal loop.
            ctx.startTagNamespaces(0, "question", new int[]{2}, new String[]{"xsi"});
            String id = questionType;
            mCtx = mCtx.attribute(0, "id", id);
            ctx.closeStartEmpty();
        }
        ctx.popObject();

    }

    public void marshal(IMarshallingContext ctx) throws JiBXException {
        IMarshaller marsh = ctx.getMarshaller("com.raldaro.wcf.core.settings.Favourites");
        marsh.marshal(this, ctx);
    }
}
