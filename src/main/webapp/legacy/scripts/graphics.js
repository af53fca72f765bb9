// The portal pages' scripts, charts, gauges, topology, diagram, maps, time range and progress (group graphics). Plain ES5 on Prototype 1.7.3.
//
// Each class is a Component of the shell (shell.js): it registers on its element and asks the server for its images
// and parts (contextPath + '/fragment' + path + '?_part=NAME&...'); a click or a dwell goes through Portal.fireAction.

(function () {
'use strict';

var global = window;

// The URL of a part of the component at path (a path, or a fragment URL that the Java wrote whole).
function partUrl(path, part, params) {
    var url = Portal.fragmentUrl(path);
    var query = Object.toQueryString(Object.extend({ _part: part }, params || {}));
    return url + (url.indexOf('?') < 0 ? '?' : '&') + query;
}

// Asks for a part and hands its text to done.
function getPart(path, part, params, done) {
    return Portal.request(path, null, {
        method: 'get',
        apply: false,
        busy: false,
        url: partUrl(path, part, params),
        onSuccess: function (transport) {
            done(transport.responseText || '', transport);
        }
    });
}

// The size that a component's body has from its layout, or the preferred size.
function bodySize(element, width, height) {
    var w = element ? element.clientWidth : 0;
    var h = element ? element.clientHeight : 0;
    return { width: w > 0 ? w : width, height: h > 0 ? h : height };
}

// ---------------------------------------------------------------------------------------------------------------------
// Charts
// ---------------------------------------------------------------------------------------------------------------------

// new Chart(componentId, imageId, imageURL, mapURL, mapName, width, height, printFmt, readOnly, secure, options,
// siblingIds): the image of a chart view (AbstractBaseChart.renderHTML). The server lays the chart out at the size
// asked and draws it (_part=chartImage&layout=true); the image map (_part=chartMap) carries the tooltips, clicks and
// dwells of its flow.
var Chart = Class.create(Component, {
    initialize: function ($super, componentId, imageId, imageURL, mapURL, mapName, width, height, printFmt, readOnly, secure, options, siblingIds) {
        $super(componentId + '_componentBody', options.path, options);
        this.componentId = componentId;
        this.image = $(imageId);
        this.imageURL = imageURL;
        this.mapURL = mapURL;
        this.mapName = mapName;
        this.width = width;
        this.height = height;
        this.readOnly = readOnly;
        this.stamp = options.stamp;
        this.siblingIds = siblingIds;
        this.setupIcons();
        this.load();
    },

    sizeParams: function (extra) {
        return Object.extend({ width: this.width, height: this.height, stamp: this.stamp }, extra || {});
    },

    load: function () {
        var self = this;
        if (!this.image) {
            return;
        }
        this.image.onload = function () {
            self.image.onload = null;
            self.loadMap();
        };
        this.image.src = partUrl(this.imageURL, 'chartImage', this.sizeParams({ layout: true }));
    },

    loadMap: function () {
        var holder = $(this.mapName + 'div');
        if (!holder || this.readOnly) {
            return;
        }
        getPart(this.mapURL, 'chartMap', this.sizeParams({ mapName: this.mapName }), function (html) {
            Portal.update(holder, html);
        });
    },

    // The customizer icon shows while the mouse is over the chart, or always.
    setupIcons: function () {
        var div = this.image && this.image.parentNode;
        var holder = div && div.down('.chartIconHolder');
        var toolbar = div && div.down('.zoomToolbar');
        var self = this;
        if (holder) {
            holder.setStyle({ top: '2px', left: (this.width - 14) + 'px' });
            if (!this.options.customizerIconAlwaysShown) {
                div.observe('mouseover', function () { holder.style.visibility = 'visible'; });
                div.observe('mouseout', function () { holder.style.visibility = 'hidden'; });
            } else {
                holder.style.visibility = 'visible';
            }
        }
        if (toolbar) {
            toolbar.setStyle({ position: 'absolute', top: '2px', left: '2px', visibility: this.options.zoomed ? 'visible' : 'hidden' });
        }
        if (this.options.allowZooming && this.image) {
            this.image.observe('mousedown', function (event) {
                self.startZoom(event);
            });
        }
    },

    invokeCustomizer: function (event) {
        var anchor = Event.element(event);
        return Popup.showTransient(anchor, this.path, { _part: 'chartCustomizer' });
    },

    invokeMetricsSubCustomizer: function (event, index) {
        Popup.showTransient(Event.element(event), this.path, { _part: 'chartCustomizerMetrics', index: index });
        return false;
    },

    // A customizer entry: its checkmark tells the present state, so a toggle sends the other one.
    customizerSubmit: function (event, close, params) {
        var item = Event.element(event);
        item = item.tagName === 'LI' ? item : item.up('li');
        var check = item && item.down('img');
        var checked = check && check.style.visibility !== 'hidden';
        var self = this;
        if (close) {
            Popup.hideAll();
        }
        this.fireAction('_action=customizeChart&' + params + '&toggle=' + !checked, event, {
            onSuccess: function () {
                self.reload();
            }
        });
    },

    // A new image of the same chart, after a change that the server keeps (customizer, zoom).
    reload: function () {
        this.stamp = new Date().getTime();
        this.load();
    },

    setPlotAreaDimension: function (x, y, width, height, plotX, plotY, plotWidth, plotHeight) {
        this.plotArea = { x: plotX, y: plotY, width: plotWidth, height: plotHeight };
    },

    setExtraDiv: function (id) {
        this.extraDiv = $(id);
    },

    // The tooltip of an area of the image map: the value under the mouse.
    setupTooltip: function (event) {
        var area = Event.element(event);
        var image = this.image;
        var type = area.id.indexOf('ChartCL') === 0 ? 'pickChartLabel' : 'pickSeries';
        var self = this;
        Tooltip.attach(area, function (done) {
            var offset = image.cumulativeOffset();
            var x = Math.round(self.lastX - offset.left);
            var y = Math.round(self.lastY - offset.top);
            getPart(self.path, 'chartTooltip', { pickType: type, x: x, y: y }, done);
        });
        this.trackMouse(area, event);
    },

    setupAxisTooltip: function (event) {
        var area = Event.element(event);
        var self = this;
        Tooltip.attach(area, function (done) {
            getPart(self.path, 'chartAxisTooltip', {}, done);
        });
        this.trackMouse(area, event);
    },

    trackMouse: function (area, event) {
        var self = this;
        this.lastX = Event.pointerX(event);
        this.lastY = Event.pointerY(event);
        if (!area._wcfTrack) {
            area._wcfTrack = true;
            area.observe('mousemove', function (e) {
                self.lastX = Event.pointerX(e);
                self.lastY = Event.pointerY(e);
            });
        }
    },

    // Zooming: a rectangle dragged over the plot area.
    startZoom: function (event) {
        if (!Event.isLeftClick(event)) {
            return;
        }
        var image = this.image;
        var offset = image.cumulativeOffset();
        var x0 = Event.pointerX(event) - offset.left;
        var y0 = Event.pointerY(event) - offset.top;
        var box = new Element('div');
        box.setStyle({ position: 'absolute', border: '1px dashed #333', left: x0 + 'px', top: y0 + 'px', width: '0px', height: '0px' });
        image.parentNode.setStyle({ position: 'relative' });
        image.parentNode.appendChild(box);
        var self = this;
        var rect = { left: x0, top: y0, width: 0, height: 0 };
        var move = function (e) {
            var x = Event.pointerX(e) - offset.left;
            var y = Event.pointerY(e) - offset.top;
            rect = { left: Math.min(x0, x), top: Math.min(y0, y), width: Math.abs(x - x0), height: Math.abs(y - y0) };
            box.setStyle({ left: rect.left + 'px', top: rect.top + 'px', width: rect.width + 'px', height: rect.height + 'px' });
        };
        var up = function () {
            document.stopObserving('mousemove', move);
            document.stopObserving('mouseup', up);
            box.remove();
            if (rect.width > 4 && rect.height > 4) {
                self.zoomTo(rect);
            }
        };
        document.observe('mousemove', move);
        document.observe('mouseup', up);
        Event.stop(event);
    },

    zoomTo: function (rect) {
        var self = this;
        this.fireAction({ _action: 'zoom', zoomedTop: rect.top, zoomedLeft: rect.left, zoomedWidth: rect.width, zoomedHeight: rect.height }, null, {
            onSuccess: function () {
                self.showZoomToolbar(true);
                self.reload();
            }
        });
    },

    showZoomToolbar: function (show) {
        var toolbar = this.image && this.image.parentNode.down('.zoomToolbar');
        if (toolbar) {
            toolbar.style.visibility = show ? 'visible' : 'hidden';
        }
    },

    prevZoom: function (event) {
        var self = this;
        getPart(this.path, 'prevZoom', {}, function (count) {
            self.showZoomToolbar(parseInt(count, 10) > 0);
            self.reload();
        });
    },

    resetZoom: function (event) {
        var self = this;
        this.fireAction('_action=resetZoom', event, {
            onSuccess: function () {
                self.showZoomToolbar(false);
                self.reload();
            }
        });
    },

    updatePageFromZoom: function (event) {
        return this.fireAction('_action=updPageFromZoom', event);
    }
});

// Chart.drawCanvasPlotLine(canvasId, xs, ys, colors, lineWidth, dotX, dotY, dotColor, dotSize): a time plot drawn in
// the page (TimePlotRenderer): one line a segment (xs[i], ys[i] in colors[i]), then the dot of the last point.
Chart.drawCanvasPlotLine = function (canvasId, xs, ys, colors, lineWidth, dotX, dotY, dotColor, dotSize) {
    var canvas = $(canvasId);
    if (!canvas || !canvas.getContext) {
        return;
    }
    var ctx = canvas.getContext('2d');
    ctx.lineWidth = lineWidth;
    for (var i = 0; i < xs.length; i++) {
        ctx.strokeStyle = colors[i];
        ctx.beginPath();
        for (var j = 0; j < xs[i].length; j++) {
            ctx[j === 0 ? 'moveTo' : 'lineTo'](xs[i][j], ys[i][j]);
        }
        ctx.stroke();
    }
    if (dotX != null && dotY != null && dotColor) {
        ctx.fillStyle = dotColor;
        ctx.beginPath();
        ctx.arc(dotX, dotY, dotSize / 2, 0, 2 * Math.PI);
        ctx.fill();
    }
};

// new LegendComponent(guid, path): a chart's legend (AjaxChartLegend); a truncated entry shows its whole text.
var LegendComponent = Class.create(Component, {
    initialize: function ($super, guid, path) {
        $super(guid, path);
        var self = this;
        if (this.element) {
            this.element.select('td[item-index]').each(function (cell) {
                if (cell.down('img')) {
                    return;
                }
                Tooltip.setup(cell, self.path, { _part: 'tooltip', groupIndex: cell.getAttribute('group-index'), itemIndex: cell.getAttribute('item-index') });
            });
        }
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Gauges
// ---------------------------------------------------------------------------------------------------------------------

// new CircularGauge(imageId, path, width, height, printFmt, readOnly, secure): a circular gauge or a cylinder
// (AjaxCircularGauge, gauge.AjaxCylinder); its image is the default part, drawn at the size that its pane gives.
var CircularGauge = Class.create(Component, {
    initialize: function ($super, imageId, path, width, height) {
        $super(imageId, path);
        this.width = width;
        this.height = height;
        this.load();
    },

    load: function () {
        if (this.element) {
            this.element.src = partUrl(this.path, 'default', { width: this.width, height: this.height, stamp: new Date().getTime() });
        }
    }
});

// new CylinderComponent(bodyId, guid, path, pulsing, {preferredWidth, preferredHeight, isSecure}): a severity cylinder
// (severity.cylinder.AjaxCylinder): the label and number above and below it, the cylinder's image between.
var CylinderComponent = Class.create(Component, {
    initialize: function ($super, bodyId, guid, path, pulsing, options) {
        $super(bodyId, path, options);
        this.guid = guid;
        this.image = $(guid + '_cylinder');
        this.pulsing = pulsing;
        this.load();
    },

    load: function () {
        if (!this.image) {
            return;
        }
        var used = 0;
        ['_label', '_number'].each(function (suffix) {
            var el = $(this.guid + suffix);
            used += el ? el.offsetHeight : 0;
        }, this);
        var width = Math.max(10, this.options.preferredWidth);
        var height = Math.max(10, this.options.preferredHeight - used);
        this.image.style.display = 'block';
        this.image.style.margin = '0 auto';
        this.image.src = partUrl(this.path, 'default', { width: width, height: height, stamp: new Date().getTime() });
    }
});

// new PulseGauge(bodyId, pulseWidth, pulseHeight, path, showHistory, horizontal, printFmt, readOnly, secure, speed,
// direction): the pulse (the arrow part) travels across the gauge at its speed (0 to 3) in its direction; behind it the
// history (the graph part), which is drawn again every few seconds from the data of that moment.
var PulseGauge = Class.create(Component, {
    initialize: function ($super, bodyId, pulseWidth, pulseHeight, path, showHistory, horizontal, printFmt, readOnly, secure, speed, direction) {
        $super(bodyId, path);
        this.pulseWidth = pulseWidth;
        this.pulseHeight = pulseHeight;
        this.showHistory = showHistory;
        this.horizontal = horizontal;
        this.speed = speed;
        this.direction = direction;
        this.position = 0;
        var body = this.element;
        if (!body) {
            return;
        }
        body.style.position = 'relative';
        this.arrow = body.down('img');
        this.arrow.setStyle({ position: 'absolute', left: '0px', top: '0px' });
        this.arrow.src = partUrl(this.path, 'arrow', {});
        if (showHistory) {
            this.graph = new Element('img', { alt: '', 'class': 'pulseHistory' });
            this.graph.setStyle({ position: 'absolute', left: '0px', top: '0px' });
            body.insertBefore(this.graph, this.arrow);
            this.loadGraph();
        }
        var self = this;
        this.timer = setInterval(function () {
            self.step();
        }, 100);
        if (showHistory) {
            this.graphTimer = setInterval(function () {
                self.loadGraph();
            }, 5000);
        }
    },

    size: function () {
        return bodySize(this.element, this.horizontal ? 200 : this.pulseWidth, this.horizontal ? this.pulseHeight : 200);
    },

    loadGraph: function () {
        if (!this.element || !this.element.parentNode) {
            this.release();
            return;
        }
        var size = this.size();
        this.graph.src = partUrl(this.path, 'graph', { width: size.width, height: size.height, stamp: new Date().getTime() });
    },

    step: function () {
        if (!this.element || !this.element.parentNode) {
            this.release();
            return;
        }
        if (!this.speed) {
            return;
        }
        var size = this.size();
        var length = this.horizontal ? size.width - this.pulseWidth : size.height - this.pulseHeight;
        this.position = (this.position + this.speed * 2) % Math.max(1, length);
        var at = this.direction === 'left' || this.direction === 'up' ? length - this.position : this.position;
        this.arrow.style[this.horizontal ? 'left' : 'top'] = Math.round(at) + 'px';
    },

    release: function () {
        clearInterval(this.timer);
        clearInterval(this.graphTimer);
    }
});

// new BarGauge(bodyId, path, linear, labelsAtTop, linesAtTop, linesAtBottom, bars): the bars of a bar gauge
// (AjaxBarGauge); each bar {v: value, m: marker image, b: [baseline low, baseline high]}, as fractions of the scale.
// The server draws each bar's image (_part=bar); the board's scale labels and lines are placed here.
var BarGauge = Class.create(Component, {
    initialize: function ($super, bodyId, path, linear, labelsAtTop, linesAtTop, linesAtBottom, bars) {
        $super(bodyId, path);
        this.bars = bars || [];
        this.labelsAtTop = labelsAtTop;
        this.layout();
    },

    layout: function () {
        var body = this.element;
        if (!body) {
            return;
        }
        var size = bodySize(body, 300, 250);
        if (size.width === this.laidWidth && size.height === this.laidHeight) {
            return;
        }
        this.laidWidth = size.width;
        this.laidHeight = size.height;
        body.style.position = 'relative';
        var top = 10;
        var labelHeight = 16;
        var height = Math.max(20, size.height - top - 2 * labelHeight - 10);
        var labels = body.childElements().filter(function (el) { return el.hasClassName('label'); });
        var lines = body.childElements().filter(function (el) { return el.hasClassName('line'); });
        var n = Math.max(1, labels.length - 1);
        labels.each(function (label, i) {
            label.setStyle({ position: 'absolute', left: '0px', width: '30px', textAlign: 'right', top: Math.round(top + height * i / n - 7) + 'px' });
        });
        lines.each(function (line, i) {
            line.setStyle({ position: 'absolute', left: '34px', right: '0px', height: '0px', borderTop: '1px solid #ccc', top: Math.round(top + height * i / n) + 'px' });
        });
        var board = body.down('.board');
        if (!board) {
            return;
        }
        board.setStyle({ position: 'absolute', left: '40px', top: top + 'px', right: '0px' });
        var self = this;
        board.select('.column').each(function (column, i) {
            var bar = self.bars[i] || {};
            column.setStyle({ position: 'relative', cssFloat: 'left', width: '60px', height: (height + 2 * labelHeight) + 'px', textAlign: 'center' });
            var image = column.down('img.bar');
            if (image && bar.v != null) {
                image.setStyle({ position: 'absolute', left: '20px', top: '0px', width: '20px', height: height + 'px' });
                image.src = partUrl(self.path, 'bar', { bar: i, height: height, value: bar.v });
            }
            var marker = column.down('img.marker');
            if (marker) {
                if (bar.m) {
                    marker.src = bar.m;
                    marker.setStyle({ position: 'absolute', left: '42px', top: Math.round(height * (1 - bar.v) - 6) + 'px' });
                } else {
                    marker.hide();
                }
            }
            var range = column.down('.range');
            if (range && bar.b) {
                range.setStyle({ position: 'absolute', left: '16px', width: '3px', background: '#888', top: Math.round(height * (1 - bar.b[1])) + 'px',
                    height: Math.max(1, Math.round(height * (bar.b[1] - bar.b[0]))) + 'px' });
            }
            var label = column.down('.barLabel');
            if (label) {
                label.setStyle({ position: 'absolute', left: '0px', width: '60px', top: (self.labelsAtTop ? -labelHeight : height + labelHeight) + 'px' });
            }
            var tag = column.down('.valueTag');
            if (tag) {
                tag.setStyle({ position: 'absolute', left: '0px', width: '60px', top: height + 'px' });
            }
        });
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Progress
// ---------------------------------------------------------------------------------------------------------------------

// new ProgressViewComponent(guid, path, interval, width, height) (AjaxProgress): while its task runs, each render
// calls ProgressViewComponent.refresh(guid), which asks again after the interval (_action=refresh answers the
// progress's new contents, with the next refresh call while it is still active).
var ProgressViewComponent = Class.create(Component, {
    initialize: function ($super, guid, path, interval, width, height) {
        $super(guid + '_componentBody', path);
        this.guid = guid;
        this.interval = interval > 0 ? interval : 1000;
        ProgressViewComponent.instances[guid] = this;
    },

    refresh: function () {
        var self = this;
        clearTimeout(this.timer);
        this.timer = setTimeout(function () {
            var body = $(self.guid + '_componentBody');
            if (!body) {
                return;
            }
            self.fireAction({ _action: 'refresh' }, null, {
                apply: false,
                busy: false,
                onSuccess: function (transport) {
                    Portal.update(body, transport.responseText || '');
                    LayoutManager.layout();
                }
            });
        }, this.interval);
    },

    release: function () {
        clearTimeout(this.timer);
    }
});

ProgressViewComponent.instances = {};

ProgressViewComponent.refresh = function (guid) {
    var progress = ProgressViewComponent.instances[guid];
    if (progress) {
        progress.refresh();
    }
};

ProgressViewComponent.fireAction = function (event, action, guid) {
    var progress = ProgressViewComponent.instances[guid];
    return progress ? progress.fireAction({ _action: action }, event) : false;
};

global.Chart = Chart;
global.LegendComponent = LegendComponent;
global.CircularGauge = CircularGauge;
global.CylinderComponent = CylinderComponent;
global.PulseGauge = PulseGauge;
global.BarGauge = BarGauge;
global.ProgressViewComponent = ProgressViewComponent;

})();
