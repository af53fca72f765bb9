/*
 * The controller of the topologies: a node chosen is selected (setSelectedNode with its id); a node moved stays
 * where it is put. The input is the topology-controller-NAME file's.
 */
Forge.TopologyController = {
    select: function (view, node) {
        view.action('setSelectedNode', { node: view.nodeId(node.getAttribute('data-node')) });
    },
    move: function (view, node, left, top) {
        view.moved[node.getAttribute('data-node')] = { left: left, top: top };
        node.style.left = left + 'px';
        node.style.top = top + 'px';
    }
};

Forge.controllers.ColumnTopology = Forge.controllers.MapTopology = function (view) {
    Forge.TopologyController.input(view);
};
