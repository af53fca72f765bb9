/*
 * Chart: an SVG drawing of its x axis (minX to maxX of xAxisData, times from timeBase when timeBased, or the range
 * that a pan asked for), its y axes (lowerBoundY to upperBoundY) and the points of their datasets, each in its color.
 */
Forge.svg = function (tag, attributes, parent) {
    var el = document.createElementNS('http://www.w3.org/2000/svg', tag);
    for (var name in attributes) {
        el.setAttribute(name, attributes[name]);
    }
    if (parent) {
        parent.appendChild(el);
    }
    return el;
};

Forge.define('Chart', {
    width: 600,
    height: 240,
    margin: 40,
    init: function () {
        this.state = {};
        this.label = Forge.el('div', 'range', this.el);
        this.drawing = Forge.svg('svg', { width: this.width, height: this.height }, this.el);
    },
    /** The datasets of a y axis, whatever lists hold them. */
    datasets: function (list, out) {
        for (var i = 0; i < (list || []).length; i++) {
            if (list[i] && list[i].points) {
                out.push(list[i]);
            } else if (list[i] && list[i].length !== undefined) {
                this.datasets(list[i], out);
            }
        }
        return out;
    },
    setData: function (data) {
        for (var key in data) {
            this.state[key] = data[key];
        }
        var s = this.state, x = s.xAxisData || {}, m = this.margin, w = this.width - 2 * m, h = this.height - 2 * m;
        if (s.error) {
            Forge.clear(this.label).appendChild(document.createTextNode(s.error));
            return;
        }
        if (data.xAxisData) {
            this.range = x.timeBased ? [s.timeBase + x.minX, s.timeBase + x.maxX] : [x.minX, x.maxX];
        }
        var range = this.range, offset = x.timeBased ? s.timeBase : 0;
        var format = function (value) {
            return x.timeBased ? new Date(value).toLocaleTimeString() : String(value);
        };
        Forge.clear(this.label).appendChild(document.createTextNode(format(range[0]) + ' - ' + format(range[1])));
        var svg = Forge.clear(this.drawing);
        Forge.svg('rect', { x: m, y: m, width: w, height: h, fill: 'none', stroke: '#888' }, svg);
        Forge.svg('text', { x: m, y: this.height - 10 }, svg).textContent = format(range[0]);
        Forge.svg('text', { x: m + w, y: this.height - 10, 'text-anchor': 'end' }, svg).textContent = format(range[1]);
        var axes = s.yAxisData || [];
        for (var a = 0; a < axes.length; a++) {
            var sets = this.datasets(axes[a].datasets, []);
            var low = axes[a].lowerBoundY, high = axes[a].upperBoundY;
            for (var d = 0; d < sets.length; d++) {
                low = low === undefined || low === null ? sets[d].minY : Math.min(low, sets[d].minY);
                high = high === undefined || high === null ? sets[d].maxY : Math.max(high, sets[d].maxY);
            }
            if (low === undefined || low === null) {
                continue;
            }
            var side = a % 2 === 0 ? 4 : this.width - 4, anchor = a % 2 === 0 ? 'start' : 'end';
            Forge.svg('text', { x: side, y: m, 'text-anchor': anchor }, svg).textContent = high + (axes[a].unit ? ' ' + axes[a].unit : '');
            Forge.svg('text', { x: side, y: m + h, 'text-anchor': anchor }, svg).textContent = low;
            for (var k = 0; k < sets.length; k++) {
                var points = [];
                for (var p = 0; p < sets[k].points.length; p++) {
                    var point = sets[k].points[p];
                    points.push((m + w * (offset + point.x - range[0]) / ((range[1] - range[0]) || 1)) + ','
                        + (m + h - h * (point.y - low) / ((high - low) || 1)));
                }
                Forge.svg('polyline', { points: points.join(' '), fill: 'none', stroke: sets[k].color || '#248bf2' }, svg);
            }
        }
    }
});
