// The portal pages' scripts, containers, inputs and wizards (group views). Plain ES5 on Prototype 1.7.3.
