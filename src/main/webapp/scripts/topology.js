/*
 * The topologies. ColumnTopology: its nodes, each the view its association made, at their location in the columns,
 * and the edges from each node (path, color, an arrow at an end). MapTopology: its nodes at their map coordinates
 * (coordX, coordY), in the box that holds them (newBoundingBox), each a marker that names its place; a node moved
 * keeps its place.
 */
Forge.define('ColumnTopology', {
    init: function () {
        this.area = Forge.el('div', 'area', this.el);
    },
    nodeId: function (id) {
        return String(id);
    },
    setData: function (data) {
        if (!data.nodes) {
            return;
        }
        var area = Forge.clear(this.area);
        area.style.width = data.width + 'px';
        area.style.height = data.height + 'px';
        var svg = Forge.svg('svg', { width: data.width, height: data.height }, area);
        var defs = Forge.svg('defs', {}, svg);
        var arrow = Forge.svg('marker', { id: 'arrow' + this.path, markerWidth: 8, markerHeight: 8, refX: 8, refY: 4, orient: 'auto' }, defs);
        Forge.svg('path', { d: 'M0,0 L8,4 L0,8 z' }, arrow);
        for (var i = 0; i < data.nodes.length; i++) {
            var node = data.nodes[i];
            var box = Forge.el('div', 'node', area);
            box.setAttribute('data-node', node.id);
            box.style.left = node.location.left + 'px';
            box.style.top = node.location.top + 'px';
            box.style.width = node.width + 'px';
            box.style.height = node.height + 'px';
            box.style.borderColor = node.thumbnailColor || '';
            this.child(node.view, box);
            for (var j = 0; j < (node.edges || []).length; j++) {
                var edge = node.edges[j], points = [];
                for (var p = 0; p < edge.path.length; p++) {
                    points.push(edge.path[p].x + ',' + edge.path[p].y);
                }
                var line = Forge.svg('polyline', { points: points.join(' '), fill: 'none', stroke: edge.color || '#000' }, svg);
                if (edge.toEnd === 'ARROW') {
                    line.setAttribute('marker-end', 'url(#arrow' + this.path + ')');
                }
            }
        }
    }
});

Forge.define('MapTopology', {
    width: 600,
    height: 400,
    init: function () {
        this.area = Forge.el('div', 'area', this.el);
        this.area.style.width = this.width + 'px';
        this.area.style.height = this.height + 'px';
    },
    nodeId: function (id) {
        return +id;
    },
    setData: function (data) {
        if (!data.nodes) {
            return;
        }
        var area = Forge.clear(this.area), box = this.box = data.newBoundingBox || this.box || data.coordBox;
        var moved = this.moved = this.moved || {};
        var left = box.topLeft.x, top = box.topLeft.y;
        var scale = Math.min((this.width - 80) / ((box.bottomRight.x - left) || 1), (this.height - 80) / ((box.bottomRight.y - top) || 1));
        for (var i = 0; i < data.nodes.length; i++) {
            var node = data.nodes[i];
            var marker = Forge.el('div', 'node marker ' + (data.style || ''), area,
                node.location.latitude + ', ' + node.location.longitude);
            marker.setAttribute('data-node', node.id);
            marker.style.left = (moved[node.id] ? moved[node.id].left : 40 + (node.coordX - left) * scale) + 'px';
            marker.style.top = (moved[node.id] ? moved[node.id].top : 40 + (node.coordY - top) * scale) + 'px';
        }
    }
});
