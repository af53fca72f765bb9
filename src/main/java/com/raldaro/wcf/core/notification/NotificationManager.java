/*
 * Keeps notification messages in memory and tells per-user listeners when messages are sent or
 * removed. Each message is indexed by id in ALL and also placed in one group: a per-user list, a
 * per-role list, or the single site list. Role and site messages are shared, so a user dismissing
 * one only marks it removed for that user, while direct messages leave the user's list. Expired
 * messages are purged by a timer task and at the start of each getMessages call. Each map and list
 * has its own lock, and a map lock is released before its list is locked.
 */
package com.raldaro.wcf.core.notification;

import com.raldaro.forge.ui.core.util.TimerManager;
import com.raldaro.wcf.servicelayer.ExpirationMode;
import com.raldaro.wcf.servicelayer.RecipientType;
import com.raldaro.wcf.services.Registry;
import com.raldaro.wcf.services.RoleService;
import com.raldaro.wcf.services.role.Role;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NotificationManager {

    private static final Log LOG = LogFactory.getLog(NotificationManager.class);

    /**
     * Looked up once at class load, but role membership is queried on each call, so it reflects
     * current roles rather than those at send time.
     */
    private static final RoleService ROLE_SERVICE = Registry.getInstance(RoleService.class);

    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private static final long PERIOD = 5 * 60 * 1000; // check for expired messages every 5 min

    /**
     * Index by message id; checkForExpiredMessages scans only this map, so only messages still
     * listed here are expired.
     */
    private static final Map<String, Message> ALL = new HashMap<String, Message>();
    /**
     * Lists are created on first use and stay in the maps even after they are emptied.
     */
    private static final Map<String, List<Message>> USERS = new HashMap<String, List<Message>>();
    private static final Map<String, List<Message>> ROLES = new HashMap<String, List<Message>>();
    private static final List<Message> SITE = new ArrayList<Message>();

    /**
     * Listeners are held weakly, so one no longer referenced elsewhere can be collected. Its
     * cleared reference is dropped the next time events are fired to that list or a listener is
     * removed for that user.
     */
    private static final Map<String, List<WeakReference<MessageListener>>> LISTENER_MAP = new HashMap<String, List<WeakReference<MessageListener>>>();

    static {
        // The first use of the class starts the expiry schedule.
        TimerManager.schedule(new ExpiryTask(), PERIOD, true);
    }

    private NotificationManager() {
    }

    @NotNull
    @SuppressWarnings({"ConstantConditions"})
    // recipient is checked for non-null when it is actually needed
    public static Message sendMessage(@NotNull RecipientType recipientType,
                                      @Nullable String recipient,
                                      @NotNull String templateId,
                                      @NotNull ExpirationMode expirationMode,
                                      long expirationTime,
                                      @Nullable Map<String, Object> context) {
        // Only site messages may omit the recipient; for the user and role types, it is the user
        // or role name.
        if (recipientType != RecipientType.site && recipient == null)
            throw new IllegalArgumentException("The recipient can't be null when the recipient type is " + recipientType.name());
        Message m = new Message(recipientType, recipient, templateId, expirationMode, expirationTime, context);

        // Indexed before any listener runs, so getMessage already finds the message inside a
        // messageSent callback.
        synchronized (ALL) {
            ALL.put(m.getId(), m);
        }

        List<Message> group = null;
        switch (recipientType) {
            case user:
                synchronized (USERS) {
                    group = USERS.get(recipient);
                    if (group == null) {
                        group = new ArrayList<Message>();
                        USERS.put(recipient, group);
                    }
                }
                assert recipient != null : "recipient should not be null";
                // Listeners are notified before the message is appended to its group below, so a
                // getMessages call made from inside messageSent does not list it yet.
                fireMessageSent(recipient, m);
                break;
            case role:
                synchronized (ROLES) {
                    group = ROLES.get(recipient);
                    if (group == null) {
                        group = new ArrayList<Message>();
                        ROLES.put(recipient, group);
                    }
                }
                assert recipient != null : "recipient should not be null";
                // Only users holding the role now are notified; anyone who registers listeners
                // later sees the message through getMessages.
                for (String user : ROLE_SERVICE.getUsersWithRole(recipient))
                    fireMessageSent(user, m);
                break;
            case site:
                group = SITE;
                // Every user with registered listeners is notified after the LISTENER_MAP lock is
                // released.
                List<List<WeakReference<MessageListener>>> allListeners;
                synchronized (LISTENER_MAP) {
                    allListeners = new ArrayList<List<WeakReference<MessageListener>>>(LISTENER_MAP.values());
                }
                for (List<WeakReference<MessageListener>> listeners : allListeners)
                    fireMessageSent(listeners, m);
                break;
        }
        // Appending under the group's own lock matches how getMessages and the removal paths read
        // and change these lists.
        synchronized (group) {
            assert group != null : "messages should not be null";
            group.add(m);
        }

        return m;
    }

    @Nullable
    public static Message getMessage(@NotNull String messageId) {
        synchronized (ALL) {
            return ALL.get(messageId);
        }
    }

    @NotNull
    public static List<Message> getMessages(@NotNull String user) {
        // Expired messages are purged first so they are never returned.
        checkForExpiredMessages();
        List<Message> messages = new ArrayList<Message>();
        // add messages user directly
        List<Message> group;
        synchronized (USERS) {
            group = USERS.get(user);
        }
        if (group != null) {
            synchronized (group) {
                // Direct messages are copied without the removed-for check, because dismissing one
                // takes it out of this list instead.
                messages.addAll(group);
            }
        }
        // add messages to user roles
        for (Role role : ROLE_SERVICE.getAllowedUserRoles(user)) {
            synchronized (ROLES) {
                group = ROLES.get(role.getName());
            }
            if (group != null) {
                addNotRemoved(group, messages, user);
            }
        }
        addNotRemoved(SITE, messages, user);
        return messages;
    }

    /**
     * For ExpirationMode.user, one removal deletes the message for every recipient and from ALL.
     * Otherwise, a direct message is taken out of the given user's list but stays in ALL, and a
     * role or site message is only marked removed for this user. Unknown ids are ignored.
     */
    public static void removeMessage(@NotNull String messageId, @NotNull String user) {
        Message m;
        synchronized (ALL) {
            m = ALL.get(messageId);
            if (m == null)
                return;
            if (m.getExpirationMode() == ExpirationMode.user) {
                // Done while ALL is locked, so the global removal and its listener events finish
                // before another thread can look the id up.
                remove(m);
                ALL.remove(messageId);
                return;
            }
        }
        List<WeakReference<MessageListener>> listeners;
        if (m.getRecipientType() == RecipientType.user) {
            removeUserMessage(m, user);
        } else {
            synchronized (LISTENER_MAP) {
                listeners = LISTENER_MAP.get(user);
            }
            // Repeated calls for the same user fire the removal event only once, because remove
            // checks isRemovedFor first.
            remove(m, user, listeners);
        }
    }

    /**
     * Empties the user's direct list and drops those ids from ALL, and marks every role and site
     * message visible to the user as removed for them.
     */
    public static void removeAllMessages(@NotNull String user) {
        List<WeakReference<MessageListener>> listeners;
        // Fetched once and reused for direct, role and site messages. When it is null, no events
        // are fired, but the removal still happens.
        synchronized (LISTENER_MAP) {
            listeners = LISTENER_MAP.get(user);
        }
        List<Message> group;
        synchronized (USERS) {
            group = USERS.get(user);
        }
        if (group != null) {
            List<Message> removed;
            synchronized (group) {
                // The list is copied and cleared under its lock, and events are then fired from
                // the copy outside that lock.
                removed = new ArrayList<Message>(group);
                group.clear();
            }
            for (Message m : removed) {
                if (listeners != null) {
                    fireMessageRemoved(listeners, m);
                }
                synchronized (ALL) {
                    ALL.remove(m.getId());
                }
            }
        }
        for (Role role : ROLE_SERVICE.getAllowedUserRoles(user)) {
            synchronized (ROLES) {
                group = ROLES.get(role.getName());
            }
            if (group != null) {
                remove(group, user, listeners);
            }
        }
        remove(SITE, user, listeners);
    }

    /**
     * Adding the same listener twice creates two entries, so it receives each event twice until
     * removed.
     */
    public static void addMessageListener(@NotNull String user, @NotNull MessageListener l) {
        List<WeakReference<MessageListener>> listeners;
        synchronized (LISTENER_MAP) {
            listeners = LISTENER_MAP.get(user);
            if (listeners == null) {
                listeners = new ArrayList<WeakReference<MessageListener>>();
                LISTENER_MAP.put(user, listeners);
            }
        }
        synchronized (listeners) {
            listeners.add(new WeakReference<MessageListener>(l));
        }
    }

    public static void removeMessageListener(@NotNull String user, @NotNull MessageListener l) {
        List<WeakReference<MessageListener>> listeners;
        synchronized (LISTENER_MAP) {
            listeners = LISTENER_MAP.get(user);
        }
        if (listeners != null) {
            synchronized (listeners) {
                for (Iterator<WeakReference<MessageListener>> it = listeners.iterator(); it.hasNext();) {
                    WeakReference<MessageListener> r = it.next();
                    MessageListener ll = r.get();
                    // Compares by identity and removes every matching entry, pruning cleared
                    // references on the way.
                    if (ll == null || ll == l)
                        it.remove();
                }
            }
        }
    }

    /**
     * Removes a message for all its recipients; callers handle the ALL entry themselves. Role
     * membership is read at removal time, and users who already dismissed the message get no
     * event.
     */
    private static void remove(@NotNull Message m) {
        List<WeakReference<MessageListener>> listeners;
        switch (m.getRecipientType()) {
            case user:
                String user = m.getRecipient();
                assert user != null : "recipient should not be null";
                removeUserMessage(m, user);
                break;
            case role:
                String roleName = m.getRecipient();
                List<Message> roleMessages;
                synchronized (ROLES) {
                    roleMessages = ROLES.get(roleName);
                }
                synchronized (roleMessages) {
                    roleMessages.remove(m);
                }
                assert roleName != null : "roleName should not be null";
                for (String roleUser : ROLE_SERVICE.getUsersWithRole(roleName)) {
                    if (!m.isRemovedFor(roleUser)) {
                        synchronized (LISTENER_MAP) {
                            listeners = LISTENER_MAP.get(roleUser);
                        }
                        if (listeners != null) {
                            fireMessageRemoved(listeners, m);
                        }
                    }
                }
                break;
            case site:
                synchronized (SITE) {
                    SITE.remove(m);
                }
                synchronized (LISTENER_MAP) {
                    // Here events fire while LISTENER_MAP is locked, reaching every user with
                    // listeners who has not dismissed the message.
                    for (Map.Entry<String, List<WeakReference<MessageListener>>> e : LISTENER_MAP.entrySet()) {
                        if (!m.isRemovedFor(e.getKey())) {
                            fireMessageRemoved(e.getValue(), m);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs with ALL locked, and removal goes through the iterator so the map can change during the
     * scan.
     */
    private static void checkForExpiredMessages() {
        long now = System.currentTimeMillis();
        synchronized (ALL) {
            for (Iterator<Message> it = ALL.values().iterator(); it.hasNext();) {
                Message m = it.next();
                // A message expires once its time is reached; for example, expirationTime 1000
                // with now 1000 counts as expired. Messages in other modes are never expired here.
                if (m.getExpirationMode() == ExpirationMode.time && m.getExpirationTime() <= now) {
                    remove(m);
                    it.remove();
                }
            }
        }
    }

    /**
     * Copies into target the messages from source that this user has not dismissed, reading source
     * under its lock.
     */
    private static void addNotRemoved(@NotNull List<Message> source,
                                      @NotNull List<Message> target,
                                      String user) {
        synchronized (source) {
            for (Message m : source) {
                if (!m.isRemovedFor(user)) {
                    target.add(m);
                }
            }
        }
    }

    private static void remove(@NotNull List<Message> messages,
                               @NotNull String user,
                               @Nullable List<WeakReference<MessageListener>> listeners) {
        // Each message's events fire while this list's lock is held.
        synchronized (messages) {
            for (Message message : messages) {
                remove(message, user, listeners);
            }
        }
    }

    private static void remove(@NotNull Message message,
                               @NotNull String user,
                               @Nullable List<WeakReference<MessageListener>> listeners) {
        // Only the first call per user marks the message and fires an event; later calls do
        // nothing.
        if (!message.isRemovedFor(user)) {
            message.removeFor(user);
            if (listeners != null) {
                fireMessageRemoved(listeners, message);
            }
        }
    }

    /**
     * Takes the message out of the user's direct list and tells that user's listeners. The event
     * is sent whenever listeners exist, whether or not the list held the message.
     */
    private static void removeUserMessage(@NotNull Message m, @NotNull String user) {
        List<Message> group;
        synchronized (USERS) {
            group = USERS.get(user);
        }
        if (group != null) {
            synchronized (group) {
                group.remove(m);
            }
        }
        List<WeakReference<MessageListener>> listeners;
        synchronized (LISTENER_MAP) {
            listeners = LISTENER_MAP.get(user);
        }
        if (listeners != null) {
            fireMessageRemoved(listeners, m);
        }
    }

    private static void fireMessageSent(@NotNull String user,
                                        @NotNull Message m) {
        List<WeakReference<MessageListener>> listeners;
        synchronized (LISTENER_MAP) {
            listeners = LISTENER_MAP.get(user);
        }
        // Users with no registered listeners are skipped.
        if (listeners != null) {
            fireMessageSent(listeners, m);
        }
    }

    private static void fireMessageSent(@NotNull List<WeakReference<MessageListener>> listeners,
                                        @NotNull Message m) {
        // One event object, with NotificationManager.class as its source, is shared by all
        // listeners in the list.
        MessageEvent e = new MessageEvent(NotificationManager.class, m);
        // Callbacks run while this list is locked, so adding or removing listeners for the same
        // user from inside a callback would change the list mid-iteration.
        synchronized (listeners) {
            for (Iterator<WeakReference<MessageListener>> it = listeners.iterator(); it.hasNext();) {
                WeakReference<MessageListener> r = it.next();
                MessageListener l = r.get();
                if (l != null) {
                    l.messageSent(e);
                } else {
                    it.remove();
                }
            }
        }
    }

    private static void fireMessageRemoved(@NotNull List<WeakReference<MessageListener>> listeners,
                                           @NotNull Message m) {
        // Follows the same pattern as fireMessageSent: one shared event, callbacks under the list
        // lock, and cleared references dropped.
        MessageEvent e = new MessageEvent(NotificationManager.class, m);
        synchronized (listeners) {
            for (Iterator<WeakReference<MessageListener>> it = listeners.iterator(); it.hasNext();) {
                WeakReference<MessageListener> r = it.next();
                MessageListener l = r.get();
                if (l != null) {
                    l.messageRemoved(e);
                } else {
                    it.remove();
                }
            }
        }
    }

    private static class ExpiryTask extends TimerTask {

        @Override
        public void run() {
            try {
                // Exceptions are logged and swallowed, so a failing run does not propagate out of
                // run.
                checkForExpiredMessages();
            } catch (Exception e) {
                LOG.warn("Ignoring exception on running ExpiryTask", e);
            }
        }
    }
}
