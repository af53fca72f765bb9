/*
 * Holds one level of layered settings (free-form options, view mappings and priorities, default
 * data source ids, roles, custom configurations, bookmarks and videos) and reads and writes it as
 * an XML resource through the persistence service using JiBX. Levels form a chain: global settings
 * have no parent, site settings fall back to global, and each user's settings fall back to site.
 * Lookups such as getOption, getViewMapping and getDefaultDataSourceId climb that chain when a
 * level holds no value. Static getters load each level on first use and cache it; a parse failure
 * on load triggers a format conversion that writes the converted result back. The binding methods
 * at the end write and read the fields in one fixed element order that both directions must share.
 */
package com.raldaro.wcf.core.settings;

import com.raldaro.wcf.core.module.config.wcfdo.ConfigDataObject;
import com.raldaro.wcf.core.module.converter.ConverterException;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.ViewPriority;
import com.raldaro.wcf.core.util.jibx.JiBXSerializer;
import com.raldaro.wcf.data.wcfdo.Type;
import com.raldaro.wcf.datasupport.datasource.DataSourceManager;
import com.raldaro.wcf.datasupport.datasource.InstanceHandler;
import com.raldaro.wcf.datasupport.wcfdo.TypeRegistry;
import com.raldaro.wcf.services.PersistenceService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.RoleService;
import com.raldaro.wcf.services.role.Role;
import com.raldaro.wcf.services.role.RoleNotFoundException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.IMarshallable;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallable;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;
import org.jibx.runtime.Utility;
import org.jibx.runtime.impl.MarshallingContext;
import org.jibx.runtime.impl.UnmarshallingContext;

public class CustomSettings implements IUnmarshallable, IMarshallable
{
    public static final String OPTIONS_ID = "wcf-options";
    /**
     * Namespace under which the options type is looked up in the type registry; package-private,
     * so other classes in this package can see it.
     */
    static final String NAMESPACE = "wcf.settings";

    private static final Log LOG = LogFactory.getLog(CustomSettings.class);
    /**
     * Every level uses the same resource name; the persistence group (global, site or a user
     * module id) is what keeps the levels apart.
     */
    private static final String NAME = "wcf-settings.xml";
    /**
     * These lookups run once, when the class is initialised, so the registry and type registry are
     * consulted at that moment rather than on each use.
     */
    private static final Type OPTIONS_TYPE = TypeRegistry.getType(NAMESPACE, "Options");
    private static final PersistenceService PERSISTENCE_SERVICE = Registry.getInstance(PersistenceService.class);
    private static final RoleService ROLE_SERVICE = Registry.getInstance(RoleService.class);
    private static final JiBXSerializer SERIALIZER = new JiBXSerializer(CustomSettings.class);

    /**
     * Cached levels, assigned only inside the synchronized static getters so each is loaded at
     * most once until the process ends.
     */
    private static CustomSettings globalSettings;
    private static CustomSettings siteSettings;
    // user settings are held weakly so unused entries can be reclaimed
    private static Map<String, CustomSettings> userSettingsMap = new ReferenceMap(ReferenceMap.HARD, ReferenceMap.WEAK);

    /**
     * Same value as the literal that the binding methods write and check, so the two have to stay
     * equal.
     */
    static final String VERSION = "3.5";

    /**
     * Counter used to build numeric ids for bookmarks added without one; persisted as the
     * last-bookmark attribute, which is omitted when it is 0.
     */
    private int lastBookmarkId;
    /**
     * Persistence group this level is loaded from and stored to.
     */
    private String resourceGroup;
    /**
     * Level consulted when this one has no value; the shown loaders give it null only for the
     * global level.
     */
    private CustomSettings parent;
    private Map<String, String> customOptions;
    private Map<String, String> viewMappings;
    private Map<String, String> viewPriorities;
    private Map<String, String> defaultDataSourceIds;
    /**
     * Insertion-ordered, so roles are written back in the order they were added.
     */
    private Set<String> roles;
    private OptionsDataObject options;
    private Map<String, CustomConfig> customConfigs;
    /**
     * Guarded by synchronizing on the map itself in every bookmark method; insertion order is the
     * bookmark display order.
     */
    private Map<String, Bookmark> bookmarks;
    private Map<String, String> videos;

    /**
     * Starts every container empty so that a level with no stored resource still answers lookups,
     * by falling back to its parent.
     */
    protected CustomSettings(String group, CustomSettings parent)
    {
        customOptions = new LinkedHashMap<String, String>();
        viewMappings = new LinkedHashMap<String, String>();
        viewPriorities = new LinkedHashMap<String, String>();
        defaultDataSourceIds = new LinkedHashMap<String, String>();
        roles = new LinkedHashSet<String>();
        customConfigs = new LinkedHashMap<String, CustomConfig>();
        bookmarks = new LinkedHashMap<String, Bookmark>();
        videos = new LinkedHashMap<String, String>();
        resourceGroup = group;
        this.parent = parent;
        // The options object gets this level's group and a back reference; it must be built after
        // parent is set, because its fallback comes from parent's options.
        options = new StorableOptionsDataObject(OPTIONS_TYPE, group, this);
        if (parent != null)
        {
            options.setFallback(parent.getOptions());
        }
    }

    @Nullable
    public String getOption(@NotNull String name)
    {
        // Example: if the user level lacks "x" and the site level maps it to "1", the call on the
        // user level returns "1"; null only when no level in the chain has the name.
        String fvalue;
        fvalue = customOptions.get(name);
        if ((fvalue == null) && (parent != null))
        {
            fvalue = parent.getOption(name);
        }
        return fvalue;
    }

    /**
     * A null value removes the local entry, so later lookups fall back to the parent again instead
     * of returning null.
     */
    public void setOption(@NotNull String name, @Nullable String fvalue)
    {
        if (fvalue != null)
        {
            customOptions.put(name, fvalue);
        }
        else
        {
            customOptions.remove(name);
        }
    }

    @Nullable
    public String getDefaultTheme()
    {
        // Themes are a nested options object keyed by state, with "default" holding the default
        // theme.
        return (String) getThemes().get("default");
    }

    public void setDefaultTheme(@NotNull String theme)
    {
        getThemes().set("default", theme);
    }

    @Nullable
    public String getTheme(@NotNull String state)
    {
        return (String) getThemes().get(state);
    }

    public void setTheme(@NotNull String state, @Nullable String theme)
    {
        getThemes().set(state, theme);
    }

    /**
     * Never returns null: after the parent chain, an unmapped name maps to itself; e.g. "list"
     * with no mapping at any level returns "list".
     */
    @NotNull
    public String getViewMapping(@NotNull String name)
    {
        String fvalue;
        fvalue = viewMappings.get(name);
        if ((fvalue == null) && (parent != null))
        {
            fvalue = parent.getViewMapping(name);
        }
        return (fvalue != null) ? fvalue : name;
    }

    @NotNull
    public Map<String, String> getViewMappings()
    {
        // Read-only view of this level's own mappings only; inherited mappings are not included.
        return Collections.unmodifiableMap(viewMappings);
    }

    /**
     * Replaces this level's mappings wholesale; parent mappings stay in effect for names not in
     * the new map.
     */
    public void setViewMappings(@NotNull Map<String, String> mappings)
    {
        viewMappings.clear();
        viewMappings.putAll(mappings);
    }

    /**
     * Unlike view mappings there is no parent fallback. The stored string is the name of a
     * ViewPriority constant, and valueOf throws IllegalArgumentException for a string that names
     * none.
     */
    @Nullable
    public ViewPriority getViewPriority(@NotNull String name)
    {
        String fvalue;
        fvalue = viewPriorities.get(name);
        return (fvalue == null) ? null : ViewPriority.valueOf(fvalue);
    }

    /**
     * Replaces this level's priorities wholesale.
     */
    public void setViewPriorities(@NotNull Map<String, String> priorities)
    {
        viewPriorities.clear();
        viewPriorities.putAll(priorities);
    }

    public Map<String, String> getVideos()
    {
        // Read-only view of this level's video map, which the shown code fills only by
        // unmarshalling.
        return Collections.unmodifiableMap(videos);    
    }
    
    @Nullable
    public String getDefaultDataSourceId(@NotNull String type)
    {
        // Uses the full fallback: the parent chain, then the first existing instance.
        return getDefaultDataSourceId(type, true);
    }

    /**
     * Order of resolution: no handler for the type gives null outright; a stored id whose instance
     * no longer exists is ignored; with useDefault the parent chain is tried, then the handler's
     * first instance id. Example: user stored "ds2", now deleted, and neither site nor global has
     * an entry, with handler ids [ds1, ds3]; the site call itself ends at "ds1", so "ds1" is
     * returned. Without useDefault only this level's still-existing id is returned.
     */
    @Nullable
    public String getDefaultDataSourceId(@NotNull String type, boolean useDefault)
    {
        InstanceHandler handler;
        String fvalue;
        
        handler = DataSourceManager.getInstanceHandler(type);
        if (handler == null)
        {
            return null;
        }
        
        fvalue = defaultDataSourceIds.get(type);
        if ((fvalue != null) && !(handler.instanceExists(fvalue)))
        {
            fvalue = null;
        }
        
        if (useDefault)
        {
            if ((fvalue == null) && (parent != null))
            {
                // The one-argument call means the parent also applies its own fallback, including
                // the first-instance default.
                fvalue = parent.getDefaultDataSourceId(type);
            }
            if (fvalue == null)
            {
                Collection<String> dataSourceIds;
                
                dataSourceIds = handler.getInstanceIds();
                if (!dataSourceIds.isEmpty())
                {
                    // Which id counts as first depends on the iteration order of the handler's
                    // collection.
                    fvalue = dataSourceIds.iterator().next();
                }
            }
        }
        return fvalue;
    }
    
    /**
     * A null value removes the local entry so the type falls back to the parent.
     */
    public void setDefaultDataSourceId(@NotNull String type, @Nullable String fvalue)
    {
        if (fvalue != null)
        {
            defaultDataSourceIds.put(type, fvalue);
        }
        else
        {
            defaultDataSourceIds.remove(type);
        }
    }

    /**
     * Called once per role element while unmarshalling.
     */
    protected void addRole(String roleName)
    {
        roles.add(roleName);
    }

    private Iterator<String> roleIterator()
    {
        return roles.iterator();
    }

    @NotNull
    public Set<String> getRoles()
    {
        // Returns the live set, so a caller's changes alter these settings directly.
        return roles;
    }

    /**
     * Null or empty input leaves this level with no saved roles, which getPreferredRoles treats as
     * using all allowed roles.
     */
    public void setRoles(@Nullable Collection<String> roles)
    {
        this.roles.clear();
        if (roles != null)
        {
            this.roles.addAll(roles);
        }
    }

    @NotNull
    public OptionsDataObject getOptions()
    {
        return options;
    }

    @Nullable
    public CustomConfig getCustomConfig(@NotNull String name)
    {
        // Looks only at this level; custom configs are not inherited from the parent.
        return customConfigs.get(name);
    }

    @Nullable
    public ConfigDataObject getCustomConfigRoot(@NotNull String name)
    {
        CustomConfig config;
        
        config = customConfigs.get(name);
        return (config == null) ? null : config.getConfiguration();
    }

    /**
     * Replaces any config already stored under the same name.
     */
    public void addCustomConfig(@NotNull String name, @NotNull ConfigDataObject root)
    {
        customConfigs.put(name, new CustomConfig(name, root));
    }

    public void removeCustomConfig(@NotNull String name)
    {
        customConfigs.remove(name);
    }

    /**
     * Keys the config by its own id; used when configs come from the XML.
     */
    private void addCustomConfig(CustomConfig config)
    {
        customConfigs.put(config.getId(), config);
    }

    private Iterator<CustomConfig> customConfigIterator()
    {
        return customConfigs.values().iterator();
    }

    @Nullable
    public Bookmark getBookmark(@NotNull String id)
    {
        synchronized (bookmarks)
        {
            return bookmarks.get(id);
        }
    }

    /**
     * An expires value of 0 means never expires; a bookmark already past its expiry is dropped
     * without being stored. This method also runs for every bookmark read from XML, so expired
     * ones vanish on load.
     */
    public void addBookmark(@NotNull Bookmark bookmark)
    {
        String id;
        long expires;
        
        synchronized (bookmarks)
        {
            expires = bookmark.getExpires();
            if ((expires == 0) || (expires > System.currentTimeMillis()))
            {
                id = bookmark.getId();
                if (id == null)
                {
                    // Advances the counter until it yields an unused key; e.g. with lastBookmarkId
                    // 4 and "5" taken, it tries "5" then "6", assigns "6" and leaves the counter
                    // at 6.
                    do
                    {
                        id = String.valueOf(++lastBookmarkId);
                    } while (bookmarks.containsKey(id));
                    bookmark.setId(id);
                }
                // A bookmark whose id is already present replaces the old entry in place.
                bookmarks.put(id, bookmark);
            }
        }
    }

    public void removeBookmark(@NotNull String id)
    {
        synchronized (bookmarks)
        {
            bookmarks.remove(id);
        }
    }

    /**
     * Purges expired bookmarks as a side effect, then returns the map's live values view rather
     * than a copy.
     */
    @NotNull
    public Collection<Bookmark> getBookmarks()
    {
        long time;
        long expires;
        
        synchronized (bookmarks)
        {
            time = System.currentTimeMillis();
            for (Iterator<Bookmark> iter = bookmarks.values().iterator(); iter.hasNext(); )
            {
                expires = iter.next().getExpires();
                if ((expires != 0) && (expires <= time))
                {
                    iter.remove();
                }
            }
            return bookmarks.values();
        }
    }

    /**
     * Rebuilds the map in the given id order, since a LinkedHashMap keeps insertion order;
     * bookmarks whose ids are not in the array are no longer in the map afterwards.
     */
    public void reorderBookmarks(@NotNull String[] bookmarkIds)
    {
        synchronized (bookmarks)
        {
            List<Bookmark> tmp = new ArrayList<Bookmark>(bookmarkIds.length);
            for (String id : bookmarkIds)
            {
                tmp.add(bookmarks.get(id));
            }

            bookmarks.clear();

            for (Bookmark bookmark : tmp)
            {
                bookmarks.put(bookmark.getId(), bookmark);
            }
        }
    }

    /**
     * Copies the values under the lock so marshalling iterates a snapshot while other threads may
     * change the map.
     */
    private Iterator<Bookmark> bookmarkIterator()
    {
        synchronized (bookmarks)
        {
            return new ArrayList<Bookmark>(bookmarks.values()).iterator();
        }
    }

    /**
     * Writes only this level to its own group; the stream is closed even when serialization fails,
     * and exceptions reach the caller.
     */
    public void store() throws IOException, JiBXException
    {
        OutputStream out = null;
        try
        {
            out = PERSISTENCE_SERVICE.store(resourceGroup, NAME);
            SERIALIZER.store(this, out);
        }
        finally
        {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Stores only the user levels currently cached; global and site settings are not written here.
     * A failure for one user is logged and the loop moves on to the next.
     */
    public static synchronized void storeAll()
    {
        for (Map.Entry<String, CustomSettings> entry : userSettingsMap.entrySet())
        {
            try
            {
                entry.getValue().store();
            }
            catch (IOException e)
            {
                LOG.error("Error saving settings for user: " + entry.getKey(), e);
            }
            catch (JiBXException e)
            {
                LOG.error("Error saving settings for user: " + entry.getKey(), e);
            }
        }
    }

    @NotNull
    public static synchronized CustomSettings getGlobalSettings()
    {
        if (globalSettings == null)
        {
            // Global settings have no parent, so they are the end of every fallback chain.
            globalSettings = loadSettings("global", null, "Global settings not found", "Error loading global settings");
        }
        return globalSettings;
    }

    @NotNull
    public static synchronized CustomSettings getSiteSettings()
    {
        if (siteSettings == null)
        {
            CustomSettings parent;
            
            // The global level is loaded first because it becomes the site level's parent.
            parent = getGlobalSettings();
            siteSettings = loadSettings("site", parent, "Site settings not found", "Error loading site settings");
        }
        return siteSettings;
    }

    /**
     * Cached by module name while the stored object is still referenced; once reclaimed, the next
     * call loads it again from storage. The persistence group is derived from the name by IdUtils.
     */
    @NotNull
    public static synchronized CustomSettings getUserSettings(@NotNull String userModuleName)
    {
        CustomSettings settings;

        settings = userSettingsMap.get(userModuleName);
        if (settings == null)
        {
            settings = loadSettings(IdUtils.getUserModuleId(userModuleName), getSiteSettings(),
                "Settings not found for user: " + userModuleName,
                "Error loading settings for user: " + userModuleName);
            userSettingsMap.put(userModuleName, settings);
        }

        return settings;
    }

    /**
     * Never returns null. A missing resource (IOException) yields settings with only the inherited
     * values; a parse error (JiBXException) triggers conversion, and the error is logged only if
     * conversion does not succeed.
     */
    private static CustomSettings loadSettings(String group, CustomSettings parent, String notFoundMsg, String errorMsg)
    {
        CustomSettings settings;
        InputStream in = null;
        
        // The instance is built first so the parent fallback is in place and the serializer fills
        // this prepared object.
        settings = new CustomSettings(group, parent);
        try
        {
            in = PERSISTENCE_SERVICE.get(group, NAME);
            SERIALIZER.loadInto(settings, NAME, in);
        }
        catch (IOException e)
        {
            LOG.info(notFoundMsg);
        }
        catch (JiBXException e)
        {
            if (!convert(settings, group))
            {
                LOG.error(errorMsg, e);
            }
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }

        return settings;
    }

    /**
     * Reopens the resource because the first stream has already been consumed. Converted data is
     * stored straight back, so the next load reads the current format; a null result from the
     * converter means no conversion and returns false.
     */
    private static boolean convert(CustomSettings settings, String group)
    {
        boolean converted;
        InputStream in;
        
        converted = false;
        in = null;
        try
        {
            in = PERSISTENCE_SERVICE.get(group, NAME);
            in = SettingsConverter.convert(in, "2.0");
            if (in != null)
            {
                SERIALIZER.loadInto(settings, NAME, in);
                settings.store();
                converted = true;
            }
        }
        catch (IOException e)
        {
            LOG.warn("Error converting settings from group: " + group, e);
        }
        catch (JiBXException e)
        {
            LOG.warn("Error loading converted settings from group: " + group, e);
        }
        catch (ConverterException e)
        {
            LOG.warn("Error converting settings from group: " + group, e);
        }
        finally
        {
            IOUtils.closeQuietly(in);
        }
        
        return converted;
    }

    /**
     * The next getUserSettings call reloads from storage; changes not yet stored are not written
     * by this method.
     */
    public static synchronized void clearUsersCache()
    {
        userSettingsMap.clear();
    }

    /**
     * With no saved roles, every role the user may take is returned. Otherwise the saved names are
     * kept in saved order, dropping those the user may not take and those the role service cannot
     * find. Example: saved [a, b, c], b not allowed and c unknown, gives [a].
     */
    @NotNull
    public static Collection<Role> getPreferredRoles(@NotNull String userName, @NotNull String userModuleId)
    {
        CustomSettings settings;
        Collection<String> roleNames;

        // The module id argument is used as the cache key of getUserSettings.
        settings = getUserSettings(userModuleId);
        roleNames = settings.getRoles();

        if (roleNames.isEmpty())
        {
            return ROLE_SERVICE.getAllowedUserRoles(userName);
        }

        List<Role> selected;
        
        selected = new ArrayList<Role>();
        
        for (String roleName : roleNames)
        {
            if (ROLE_SERVICE.userRoleIsAllowed(userName, roleName))
            {
                try
                {
                    Role role = ROLE_SERVICE.getRole(roleName);
                    selected.add(role);
                }
                catch (RoleNotFoundException e)
                {
                    LOG.warn(e.toString());
                }
            }
        }
        return selected;
    }

    @NotNull
    private OptionsDataObject getThemes()
    {
        // The assertion is checked only when assertions are enabled at runtime.
        OptionsDataObject themes = (OptionsDataObject)options.get("themes");
        assert (themes != null) : "The value of themes should not be null";
        return themes;
    }

    /**
     * Leaves every field null; used by the binding only when no instance is supplied to fill.
     */
    public CustomSettings()
    {
        super();
    }

    /**
     * Returns the supplied instance when one is given, which lets the loader's prepared object be
     * filled in place.
     */
    public static  CustomSettings JiBX_settings_newinstance_1_0( CustomSettings settings, UnmarshallingContext ctx) throws JiBXException
    {
        if( settings == null)
        {
            settings =  new  CustomSettings();
        }
        return settings;
    }


    /**
     * Rejects any document whose version attribute is not "3.5"; an absent last-bookmark attribute
     * sets the counter to 0.
     */
    public static  CustomSettings JiBX_settings_unmarshalAttr_1_0( CustomSettings settings, UnmarshallingContext ctx) throws JiBXException
    {
        ctx.pushTrackedObject( settings);
        String version;
        version = ctx.attributeText( (String)null, "version");
        if( !version.equals( ( (CharSequence) "3.5")))
        {
            ctx.throwException( new StringBuffer().append( "Expected constant value \"").append( "3.5").append( "").append( "\", found \"").append( version).append( "\"").toString());
        }
        settings.lastBookmarkId = ctx.attributeInt( (String)null, "last-bookmark", 0);
        ctx.popObject();
        return settings;
    }

    /**
     * Reads child content in a fixed order: five maps, role elements, the options object, config
     * elements, then bookmarks, matching JiBX_settings_marshal_1_0. Each map unmarshaller receives
     * the existing map to fill.
     */
    public static  CustomSettings JiBX_settings_unmarshal_1_0( CustomSettings settings, UnmarshallingContext ctx) throws JiBXException
    {
        boolean present;
        ctx.pushObject( settings);
        Map map = null; 
        present = ctx.getUnmarshaller( "java.util.Map-3").isPresent( ctx);
        if(  present ) 
        {
            Map customOptions = settings.customOptions; 
            map = (Map)ctx.getUnmarshaller( "java.util.Map-3").unmarshal( customOptions,  ctx);
        }
        settings.customOptions = map;
        map = null; 
        present = ctx.getUnmarshaller( "java.util.Map-4").isPresent( ctx);
        if(  present ) 
        {
            Map viewMappings = settings.viewMappings; 
            map = (Map)ctx.getUnmarshaller( "java.util.Map-4").unmarshal( viewMappings,  ctx);
        }
        settings.viewMappings = map;
        map = null; 
        present = ctx.getUnmarshaller( "java.util.Map-5").isPresent( ctx);
        if(  present ) 
        {
            Map viewPriorities = settings.viewPriorities; 
            map = (Map)ctx.getUnmarshaller( "java.util.Map-5").unmarshal( viewPriorities,  ctx);
        }
        settings.viewPriorities = map;
        map = null; 
        present = ctx.getUnmarshaller( "java.util.Map-6").isPresent( ctx);
        if(  present ) 
        {
            Map defaultDataSourceIds = settings.defaultDataSourceIds; 
            map = (Map)ctx.getUnmarshaller( "java.util.Map-6").unmarshal( defaultDataSourceIds,  ctx);
        }
        settings.defaultDataSourceIds = map;
        map = null; 
        present = ctx.getUnmarshaller( "java.util.Map-7").isPresent( ctx);
        if(  present ) 
        {
            Map videos = settings.videos; 
            map = (Map)ctx.getUnmarshaller( "java.util.Map-7").unmarshal( videos,  ctx);
        }
        settings.videos = map;
        // Each role is an empty element whose name attribute is added to the set; the loop stops
        // at the first non-role element.
        present = ctx.isAt( null, "role");
        while(  present )
        {
            ctx.parseToStartTag( (String)null, "role");
            String roleName;
            roleName = ctx.attributeText( (String)null, "name");
            ctx.parsePastStartTag( (String)null, "role");
            ctx.parsePastCurrentEndTag( (String)null, "role");
            settings.addRole( roleName);
            present = ctx.isAt( null, "role");
        }
        // The existing options object, which already carries the parent fallback, is handed to the
        // unmarshaller to fill.
        OptionsDataObject options = null;
        present = ctx.getUnmarshaller( "com.raldaro.wcf.core.settings.OptionsDataObject-0").isPresent( ctx);
        if(  present ) 
        {
            options = settings.options; 
            options = (OptionsDataObject)ctx.getUnmarshaller( "com.raldaro.wcf.core.settings.OptionsDataObject-0").unmarshal( options,  ctx);
        }
        settings.options = options;
        // Each config element is built through CustomConfig's own binding methods: new instance,
        // attributes, then content.
        present = ctx.isAt( null, "config");
        while(  present )
        {
            CustomConfig config   ;
            ctx.parseToStartTag( (String)null, "config");
            config   =  CustomConfig.JiBX_settings_newinstance_1_0( null,  ctx);
            config  =  CustomConfig.JiBX_settings_unmarshalAttr_1_0( config,  ctx);
            ctx.parsePastStartTag( (String)null, "config");
            config  =  CustomConfig.JiBX_settings_unmarshal_1_0( config,  ctx);
            ctx.parsePastCurrentEndTag( (String)null, "config");
            settings.addCustomConfig( config  );
            present = ctx.isAt( null, "config");
        }
        // Bookmarks go through addBookmark, so expired ones are skipped and any without an id
        // receive one.
        present = ctx.getUnmarshaller( "com.raldaro.wcf.core.settings.Bookmark").isPresent( ctx);
        while(  present )
        {
            Bookmark bookmark   ;
            bookmark = null; 
            bookmark = (Bookmark)ctx.getUnmarshaller( "com.raldaro.wcf.core.settings.Bookmark").unmarshal( bookmark,  ctx);
            settings.addBookmark( bookmark);
            present = ctx.getUnmarshaller( "com.raldaro.wcf.core.settings.Bookmark").isPresent( ctx);
        }
        ctx.popObject();
        return settings;
    }

    /**
     * Fixed class name used by the JiBX runtime to look up this class's binding.
     */
    public String JiBX_className() {
        return "com.raldaro.wcf.core.settings.CustomSettings";
    }

    /**
     * Delegates to whatever unmarshaller the context has registered under this class name.
     */
    public void unmarshal(IUnmarshallingContext ctx) throws JiBXException
    {
        ctx.getUnmarshaller("com.raldaro.wcf.core.settings.CustomSettings").unmarshal(this, ctx);
    }

    public String JiBX_getName()
    {
        return "com.raldaro.wcf.core.settings.CustomSettings";
    }

    /**
     * The version is always written; last-bookmark is written only when nonzero, matching the
     * default of 0 on read.
     */
    public static void JiBX_settings_marshalAttr_1_0( CustomSettings settings, MarshallingContext ctx) throws JiBXException
    {
        ctx.pushObject( settings);
        MarshallingContext writer;
        writer = ctx.attribute( 0, "version", "3.5");
        if(  settings.lastBookmarkId !=  ( (int) 0))
        {
            writer.attribute( 0, "last-bookmark", Utility.serializeInt(  settings.lastBookmarkId));
        }
        ctx.popObject();
    }

    /**
     * Writes in the same order the unmarshaller reads; a null field is skipped rather than written
     * empty.
     */
    public static void JiBX_settings_marshal_1_0( CustomSettings settings, MarshallingContext ctx) throws JiBXException
    {
        boolean present;
        ctx.pushObject( settings);
        MarshallingContext writer;
        writer = ctx;
        present = settings.customOptions !=  null;
        if(  present ) 
        {
            {
                Map customOptions = settings.customOptions; 
                ctx.getMarshaller( "java.util.Map-3").marshal( customOptions,  ctx);
            }
        }
        present = settings.viewMappings !=  null;
        if(  present ) 
        {
            {
                Map viewMappings = settings.viewMappings; 
                ctx.getMarshaller( "java.util.Map-4").marshal( viewMappings,  ctx);
            }
        }
        present = settings.viewPriorities !=  null;
        if(  present ) 
        {
            {
                Map viewPriorities = settings.viewPriorities; 
                ctx.getMarshaller( "java.util.Map-5").marshal( viewPriorities,  ctx);
            }
        }
        present = settings.defaultDataSourceIds !=  null;
        if(  present ) 
        {
            {
                Map defaultDataSourceIds = settings.defaultDataSourceIds; 
                ctx.getMarshaller( "java.util.Map-6").marshal( defaultDataSourceIds,  ctx);
            }
        }
        present = settings.videos !=  null;
        if(  present ) 
        {
            {
                Map videos = settings.videos; 
                ctx.getMarshaller( "java.util.Map-7").marshal( videos,  ctx);
            }
        }
        // Each role is written as an empty element carrying only a name attribute.
        for(
          Iterator iter = settings.roleIterator ();
          iter.hasNext();
        )
        {
            String roleName    = (String)iter.next();
            {
                ctx.startTagAttributes( 0, "role");
                String name;
                name = roleName  ;
                writer = writer.attribute( 0, "name", name);
                ctx.closeStartEmpty();
            }
        }
        present = settings.options !=  null;
        if(  present ) 
        {
            {
                OptionsDataObject options = settings.options; 
                ctx.getMarshaller( "com.raldaro.wcf.core.settings.OptionsDataObject-0").marshal( options,  ctx);
            }
        }
        // Each config writes its attributes, then closes the start tag before its content.
        for(
          Iterator iter = settings.customConfigIterator ();
          iter.hasNext();
        )
        {
            CustomConfig config  = (CustomConfig)iter.next();
            {
                ctx.startTagAttributes( 0, "config");
                CustomConfig.JiBX_settings_marshalAttr_1_0( config  ,  ctx);
                ctx.closeStartContent();
                CustomConfig.JiBX_settings_marshal_1_0( config  ,  ctx);
                ctx.endTag( 0, "config");
            }
        }
        // Iterates a snapshot taken under the bookmarks lock.
        for(
          Iterator iter = settings.bookmarkIterator ();
          iter.hasNext();
        )
        {
            Bookmark bookmark   = (Bookmark)iter.next();
            {
                ctx.getMarshaller( "com.raldaro.wcf.core.settings.Bookmark").marshal( bookmark  ,  ctx);
            }
        }
        ctx.popObject();
    }

    /**
     * Delegates to whatever marshaller the context has registered under this class name.
     */
    public void marshal(IMarshallingContext ctx) throws JiBXException
    {
        ctx.getMarshaller("com.raldaro.wcf.core.settings.CustomSettings").marshal(this, ctx);
    }

    /**
     * Names the binding factory class the JiBX runtime uses for this class.
     */
    public static final String JiBX_bindingList = "|com.raldaro.wcf.core.settings.JiBX_settingsFactory|";
}
