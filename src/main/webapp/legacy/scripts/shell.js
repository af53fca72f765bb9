// The portal pages' scripts, the shell that every page shares: the round trip, components, layouts, popups, dialogs, messages, heartbeat (group shell). Plain ES5 on Prototype 1.7.3.
