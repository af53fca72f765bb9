// The portal pages' scripts, tables, tree tables, trees, filters and viewers (group views). Plain ES5 on Prototype 1.7.3.
