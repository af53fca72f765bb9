/* The topologies' input with a mouse: a click on a node selects it; a map's node dragged is dropped where the mouse leaves it. */
Forge.TopologyController.input = function (view) {
    var node, left, top, moved;
    Forge.drag(view.el, function (event) {
        node = Forge.marked(view, event.target, 'data-node');
        moved = false;
        if (!node) {
            return false;
        }
        left = node.offsetLeft;
        top = node.offsetTop;
    }, function (dx, dy) {
        if (view.spec.view === 'MapTopology' && (dx || dy)) {
            moved = true;
            Forge.TopologyController.move(view, node, left + dx, top + dy);
        }
    }, function () {
        if (!moved) {
            Forge.TopologyController.select(view, node);
        }
    });
};
