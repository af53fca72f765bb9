// The portal pages' scripts, definition editors, frames, report builder and bookmarks (group editors). Plain ES5 on Prototype 1.7.3.
