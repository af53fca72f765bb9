// The portal pages' scripts, charts, gauges, topology, diagram, maps, time range and progress (group graphics). Plain ES5 on Prototype 1.7.3.
