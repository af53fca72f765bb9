// The background count that 240 starts: four steps of a second, each a quarter of its tracker's progress; answers the
// number of steps counted.
(1..4).each { Thread.sleep(1000); functionHelper.setCount(it, 4) }.size()
