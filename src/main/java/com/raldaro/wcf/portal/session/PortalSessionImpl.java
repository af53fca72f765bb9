/*
 * Holds one user's portal state: identity, locale, time zone, user agent, settings, saved states,
 * books, attached web sessions and attributes. Both public constructors hand over to the private
 * one, which loads the user's settings and applies them through reloadUserSettings. Books and web
 * sessions are tracked so that removing the last of them ends the whole session through
 * checkIfEmpty and terminate. terminate stores settings and states, suspends books, deletes task
 * queues and logs out. Values that several threads touch use atomics or synchronized blocks on the
 * sessions and attributes maps.
 */
package com.raldaro.wcf.portal.session;

import com.raldaro.forge.ui.web.AuthContextManager;
import com.raldaro.forge.ui.web.Session;
import com.raldaro.wcf.core.component.ComponentInfo;
import com.raldaro.wcf.core.component.Context;
import com.raldaro.wcf.core.component.TaskComponent;
import com.raldaro.wcf.core.component.TimeRange;
import com.raldaro.wcf.core.component.UserAgent;
import com.raldaro.wcf.core.component.info.ComponentManager;
import com.raldaro.wcf.core.context.HierarchicalMap2;
import com.raldaro.wcf.core.module.DefinitionNotFoundException;
import com.raldaro.wcf.core.module.Module;
import com.raldaro.wcf.core.module.ModuleManager;
import com.raldaro.wcf.core.module.ModuleOperationException;
import com.raldaro.wcf.core.module.Task;
import com.raldaro.wcf.core.settings.CustomSettings;
import com.raldaro.wcf.core.settings.OptionsDataObject;
import com.raldaro.wcf.core.settings.SavedState;
import com.raldaro.wcf.core.settings.StateManager;
import com.raldaro.wcf.core.util.IdUtils;
import com.raldaro.wcf.core.util.LocaleUtils;
import com.raldaro.wcf.core.util.MultiStageCache;
import com.raldaro.wcf.core.util.jibx.Serializers;
import com.raldaro.wcf.portal.Book;
import com.raldaro.wcf.portal.BookType;
import com.raldaro.wcf.portal.PortalSession;
import com.raldaro.wcf.portal.books.AdapterBook;
import com.raldaro.wcf.portal.books.ConsoleBook;
import com.raldaro.wcf.portal.books.HelpBook;
import com.raldaro.wcf.portal.books.MainBook;
import com.raldaro.wcf.portal.books.RemoteBook;
import com.raldaro.wcf.services.AuthorizationService;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.TaskManagerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.map.ReferenceMap;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jibx.runtime.JiBXException;

public class PortalSessionImpl implements PortalSession
 {
    private static final TaskManagerService TASK_MANAGER_SERVICE = Registry.getInstance(TaskManagerService.class);
    private static final AuthorizationService AUTHORIZATION_SERVICE = Registry.getInstance(AuthorizationService.class);
    private static final Log LOG = LogFactory.getLog(PortalSessionImpl.class);
    /**
     * Digit alphabet for encode; its length is the radix of book ids.
     */
    private static final char[] CHARS = { 'b', 'c', 'd', 'f', 'g', 'h', 'j', 'k', 'l', 'm', 'n', 'p', 'q', 'r', 's', 't', 'v', 'w', 'x', 'y', 'z' };

    private static final int CHARS_LENGTH = CHARS.length;

    /**
     * Shared by every session built with the two-argument constructor.
     */
    private static final Subject EMPTY_SUBJECT = new Subject();

    private final String id;
    private final UserAgent nativeUserAgent;
    private UserAgent userAgent;
    private Subject subject;
    private final String address;
    private String user;
    private LoginContext loginContext;
    private String userModuleName;
    private Module userModule;
    private String workingModuleId;
    private Module workingModule;
    @NotNull
    private Locale browserLocale;
    @NotNull
    private Locale supportedLocale;
    private Locale locale;
    private TimeZone timeZone;
    private StateManager states;
    private boolean closed;
    /**
     * Starts true, so the first accessed() call reports activity even before any book or web
     * session exists.
     */
    private AtomicBoolean accessed = new AtomicBoolean(true);
    /**
     * Last time value handed out as a book id; nextBookTime keeps it strictly increasing across
     * threads.
     */
    private final AtomicLong lastBookTime = new AtomicLong();

    private final MultiStageCache<String, Book> books = new MultiStageCache<String, Book>();
    private CustomSettings settings;
    private final HierarchicalMap2 context;

    /**
     * A commons-collections ReferenceMap built with the default constructor has hard keys and soft
     * values, so a session can be dropped under memory pressure. The map is not thread-safe, so
     * every access is wrapped in synchronized(sessions).
     */
    private final Map<String, Session> sessions = new ReferenceMap();
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Creates a session without login context, request or address.
     * @param user user name
     * @param parentContext the parent context
     */
    public PortalSessionImpl(@NotNull final String user, @NotNull final Context parentContext)
    {
        // With no login context, terminate skips the logout step for sessions made this way.
        this("unknown", user, null, EMPTY_SUBJECT, parentContext, UserAgent.UNKNOWN, "-");
    }

    public PortalSessionImpl(@NotNull final String id, @NotNull final String user, @NotNull final LoginContext loginContext, @NotNull final Context parentContext, @NotNull final String address, @NotNull final HttpServletRequest request)
    {
        // The subject comes from the login context, and the user agent is detected from the
        // request's User-Agent header.
        this(id, user, loginContext, loginContext.getSubject(), parentContext, UserAgent.detect(request.getHeader("User-Agent")), address);
    }

    private PortalSessionImpl(@NotNull final String id, @NotNull final String user, @Nullable final LoginContext loginContext, @NotNull final Subject subject, @Nullable final Context parentContext, @NotNull final UserAgent userAgent, @NotNull final String address)
    {
        this.id = id;
        this.user = user;
        this.loginContext = loginContext;
        this.subject = subject;
        // Values not found in this session's own map are looked up in the parent context.
        this.context = new HierarchicalMap2(parentContext);
        this.nativeUserAgent = userAgent;
        this.userAgent = userAgent;
        this.address = address;
        // English is used until selectLocale or the cached options in reloadUserSettings supply
        // something better.
        browserLocale = supportedLocale = Locale.ENGLISH;
        userModuleName = IdUtils.getIdFromName(user);
        settings = CustomSettings.getUserSettings(userModuleName);
        states = new StateManager(userModuleName);
        // Must run last, because it reads settings, userAgent and the parent context that were set
        // above.
        reloadUserSettings();
    }

    @Override
    @NotNull
    public String getId()
    {
        return id;
    }

    @Override
    @NotNull
    public String getUser()
    {
        return user;
    }

    @Override
    @NotNull
    public Subject getSubject()
    {
        return subject;
    }

    @Override
    public void addSession(@NotNull final Session session)
    {
        synchronized (sessions)
        {
            sessions.put(session.getId(), session);
        }
    }

    @Override
    public void removeSession(@NotNull final String sessionId)
    {
        synchronized (sessions)
        {
            sessions.remove(sessionId);
        }
        // Removing the last web session while no books remain terminates the whole portal session.
        checkIfEmpty();
    }

    @Override
    public String getUserModuleName()
    {
        return userModuleName;
    }

    @Override
    public void reloadUserSettings()
    {
        final OptionsDataObject options = settings.getOptions();
        final String localeSetting = (String) options.get("locale");
        // An explicit locale is kept only if LocaleUtils supports it; otherwise locale stays null,
        // and getLocale and getUserLocale fall back to the supported and browser locales.
        locale = localeSetting != null && LocaleUtils.isSupported(localeSetting) ? Serializers.deserializeLocale(localeSetting) : null;
        if (locale == null)
        {
            // The cached values are read only when there is no explicit locale, and each one
            // replaces its field only if it is present.
            String cachedLocale = (String) options.get("cachedUserLocale");
            if (cachedLocale != null)
            {
                browserLocale = Serializers.deserializeLocale(cachedLocale);
            }
            cachedLocale = (String) options.get("cachedLocale");
            if (cachedLocale != null)
            {
                supportedLocale = Serializers.deserializeLocale(cachedLocale);
            }
        }

        final String tz = (String) options.get("timeZone");
        timeZone = tz == null ? null : TimeZone.getTimeZone(tz);

        final TimeRange timeRange = (TimeRange) options.get("timeRange");
        // The time range is written to the parent context, not this session's own map, so the
        // parent's value is replaced on every reload.
        context.getParent().put("timeRange", timeRange);

        if (userAgent.supports(UserAgent.Feature.chromeFrame))
        {
            // Chrome Frame is chosen only when the option is the Boolean.TRUE instance; otherwise
            // the native agent comes back, so turning the option off takes effect on the next
            // reload.
            userAgent = options.get("enableChromeFrame") == Boolean.TRUE ? UserAgent.CHROME_FRAME : nativeUserAgent;
        }

        // Webkit browsers always use the native user agent
        if (userAgent.getType() == UserAgent.Type.webkit)
        {
            userAgent = nativeUserAgent;
        }
    }

    /**
     * Selects a locale based on the <code>Accept-Language</code> header.
     * The user locale selection is stored for later usage.
     * @param request the current request object.
     */
    @Override
    public void selectLocale(final HttpServletRequest request)
    {
        if (request.getHeader("Accept-Language") != null)
        {
            final Enumeration<?> e = request.getLocales();
            List<Locale> locales = new ArrayList<Locale>();
            while (e.hasMoreElements())
            {
                locales.add((Locale) e.nextElement());
            }
            
            // The first entry is the most preferred language from the header.
            browserLocale = locales.get(0);
            supportedLocale = LocaleUtils.selectSupported(locales);
        }
        final OptionsDataObject options = settings.getOptions();
        // The values are cached in the user options so that reloadUserSettings can restore them
        // when a later session is built for this user, before any request arrives.
        options.set("cachedUserLocale", browserLocale.toString());
        options.set("cachedLocale", supportedLocale.toString());
    }

    @Override
    @NotNull
    public Locale getLocale()
    {
        // For example, with no explicit locale and a browser asking for an unsupported language,
        // this returns the supported fallback, while getUserLocale returns the browser's own
        // choice.
        return locale != null ? locale : supportedLocale;
    }

    public void setLocale(final Locale locale)
    {
        this.locale = locale;
    }

    @Override
    @NotNull
    public Locale getUserLocale()
    {
        return locale != null ? locale : browserLocale;
    }

    /**
     * Returns the time zone that the user of this agent is in.
     * Should never be <code>null</code>.
     * @return the user's time zone, or JVM time zone if not known.
     */
    @Override
    @NotNull
    public TimeZone getTimeZone()
    {
        return timeZone != null ? timeZone : TimeZone.getDefault();
    }

    @Override
    @NotNull
    public UserAgent getUserAgent()
    {
        return userAgent;
    }

    @Override
    @NotNull
    public Book createBook(@NotNull final BookType type)
    {
        // The id is the clock, moved forward when needed so no two books share it, encoded in
        // base 21. An id of this kind has about nine to ten characters.
        final String bookId = encode(nextBookTime());
        Book book = null;
        switch (type)
        {
        case main:
            book = new MainBook(bookId, this);
            break;
        case remote:
            book = new RemoteBook(bookId, this);
            break;
        case console:
            book = new ConsoleBook(bookId, this);
            break;
        case adapter:
            book = new AdapterBook(bookId, this);
            break;
        case help:
            book = new HelpBook(bookId, this);
            break;
        default:
          break;
        }
        books.put(bookId, book);
        return book;
    }

    @Override
    public Book createQABook(@NotNull final String bookId)
    {
        // The id comes from the caller instead of nextBookTime, so nothing here keeps it apart
        // from generated ids.
        final Book book = new MainBook(bookId, this);
        books.put(bookId, book);
        return book;
    }

    @Override
    @Nullable
    public Book getBook(@NotNull final String bookId)
    {
        return books.get(bookId);
    }

    @Override
    public void removeBook(@NotNull final String bookId)
    {
        // The book's task queue has the same name as the book id. checkIfEmpty runs even when no
        // book had that id.
        final Book book = books.remove(bookId);
        if (book != null)
        {
            book.suspend();
            TASK_MANAGER_SERVICE.deleteQueue(book.getId());
        }
        checkIfEmpty();
    }

    @Override
    public TaskComponent getTaskComponent(@NotNull final String taskId)
    {
        final Task task;
        try
        {
            // An unknown task, a missing component definition or a failure to build the component
            // each log an error and return null.
            task = ModuleManager.getTask(taskId);
        }
        catch (final DefinitionNotFoundException e)
        {
            LOG.error("Failed to get task: " + e.getMessage());
            return null;
        }
        final String componentId = task.getComponentId();
        final ComponentInfo info = ComponentManager.getTaskComponentInfo(componentId);
        if (info == null)
        {
            LOG.error("Task component not found: " + componentId);
            return null;
        }
        try
        {
            // asSubclass throws ClassCastException if the registered class is not a TaskComponent;
            // the catch below handles that too.
            final Class<? extends TaskComponent> componentClass = info.getComponentClass().asSubclass(TaskComponent.class);
            final TaskComponent taskComponent = componentClass.newInstance();
            taskComponent.init(task, info);
            return taskComponent;
        }
        catch (final Exception e)
        {
            LOG.error("Error creating task component", e);
            return null;
        }
    }

    @Override
    @NotNull
    public Context getContext()
    {
        return context;
    }

    @Override
    public CustomSettings getUserSettings()
    {
        return settings;
    }

    @Override
    public boolean isClosed()
    {
        return closed;
    }

    @Override
    public void terminate()
    {
        // closed is set first, so that checkIfEmpty, which needs !closed, cannot start terminate
        // again while the removals below are running.
        closed = true;
        books.cancelTask();
        AuthContextManager.remove(id);
        if (settings != null)
        {
            try
            {
                settings.store();
            }
            catch (final IOException e)
            {
                LOG.warn("Error storing settings for user: " + user, e);
            }
            catch (final JiBXException e)
            {
                LOG.warn("Error storing settings for user: " + user, e);
            }
        }
        if (states != null)
        {
            states.store();
        }
        // Books are suspended and their queues deleted, but they are not taken out of the cache.
        for (final Book book : books.entries())
        {
            book.suspend();
            TASK_MANAGER_SERVICE.deleteQueue(book.getId());
        }
        // getSessions returns a copy, so terminating a session cannot change the collection while
        // this loop runs over it.
        for (final Session session : getSessions())
        {
            session.terminate();
        }
        // The portal session's own task queue is named by its id.
        TASK_MANAGER_SERVICE.deleteQueue(id);
        if (loginContext != null)
        {
            try
            {
                loginContext.logout();
            }
            catch (final LoginException e)
            {
                LOG.debug("Error in logout", e);
            }
        }
    }

    @Override
    @NotNull
    public Module getUserModule()
    {
        // The user module is looked up on first use and then cached for the life of the session.
        if (userModule == null)
        {
            userModule = ModuleManager.getUserModule(user, userModuleName);
        }
        return userModule;
    }

    @Override
    @NotNull
    public Module getWorkingModule()
    {
        final String moduleId = (String) settings.getOptions().get("workingModule");
        // With Java precedence this is (id was set and has changed) or (a working module is
        // configured), so a configured module is looked up again on every call.
        if (StringUtils.isNotEmpty(workingModuleId) && !workingModuleId.equals(moduleId) || StringUtils.isNotEmpty(moduleId))
        {
            workingModuleId = moduleId;
            workingModule = null;
            try
            {
                final String userModuleId = IdUtils.getUserModuleId(userModuleName);
                // A module other than the user's own is used only when the caller has the
                // changeSystemModules permission; otherwise workingModule stays null and the user
                // module is used below.
                if (!userModuleId.equals(workingModuleId) && AUTHORIZATION_SERVICE.checkPermission("changeSystemModules"))
                {
                    workingModule = ModuleManager.getModule(workingModuleId);
                }
            }
            catch (final ModuleOperationException moe)
            {
                LOG.info("User " + user + "'s working module \"" + workingModuleId + "\" not found, using the user module.", moe);
                // On failure the working module falls back to the user module just below.
                workingModuleId = null;
            }
        }
        if (workingModule == null)
        {
            workingModule = getUserModule();
        }
        return workingModule;
    }

    @Override
    @Nullable
    public SavedState getState(@NotNull final String stateId)
    {
        // Both state methods do nothing when no StateManager is present: getState returns null and
        // addState drops the state.
        return states == null ? null : states.get(stateId);
    }

    @Override
    public void addState(@NotNull final SavedState state)
    {
        if (states != null)
        {
            states.put(state.getId(), state);
        }
    }

    @Override
    @Nullable
    public Object getAttribute(@NotNull final String name)
    {
        synchronized (attributes)
        {
            return attributes.get(name);
        }
    }

    @Override
    public void setAttribute(@NotNull final String name, @Nullable final Object value)
    {
        synchronized (attributes)
        {
            attributes.put(name, value);
        }
    }

    @Override
    public void removeAttribute(@NotNull final String name)
    {
        synchronized (attributes)
        {
            attributes.remove(name);
        }
    }

    @Override
    @NotNull
    public String getAddress()
    {
        return address;
    }

    @Override
    public void access()
    {
        accessed.set(true);
    }

    @Override
    public boolean accessed()
    {
        // getAndSet runs first and always clears the flag. For example, after one access() the
        // first call returns true, and a second call with no books or sessions returns false.
        return accessed.getAndSet(false) || !books.isEmpty() || !sessionsIsEmpty();
    }

    /**
     * Synchronized on the session: when two removals both find everything empty, terminate runs
     * only once, because the second caller finds closed already set.
     */
    private synchronized void checkIfEmpty()
    {
        if (books.isEmpty() && sessionsIsEmpty() && !closed)
        {
            terminate();
        }
    }

    private boolean sessionsIsEmpty()
    {
        synchronized (sessions)
        {
            return sessions.isEmpty();
        }
    }

    @NotNull
    private Collection<Session> getSessions()
    {
        synchronized (sessions)
        {
            // Returns a snapshot taken under the lock, so callers can go through it without
            // holding the lock.
            return new ArrayList<Session>(sessions.values());
        }
    }

    private long nextBookTime()
    {
        while (true)
        {
            final long last = lastBookTime.get();
            // For example, two calls in the same millisecond 1000 return 1000 and 1001. If another
            // thread changes lastBookTime between the read and the compareAndSet, the loop tries
            // again.
            final long next = Math.max(System.currentTimeMillis(), last + 1);
            if (lastBookTime.compareAndSet(last, next))
            {
                return next;
            }
        }
    }

    private static String encode(long l)
    {
        final StringBuilder sb = new StringBuilder(16);
        // Digits are produced least significant first and then reversed. For example, encode(43):
        // 43 % 21 = 1 gives 'c' and leaves 2, then 2 gives 'd', so the result is "dc".
        while(l!=0)
        {
            sb.append(CHARS[(int)(l%CHARS_LENGTH)]);
            l/=CHARS_LENGTH;
        }
        return sb.reverse().toString();
    }
}
