// The portal pages' scripts, charts, gauges, topology, diagram, maps, time range and progress. Plain ES5 on Prototype 1.7.3.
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

    // A chart among siblings (a co-op, which lays its charts out together) asks for its layout first (chartLayout
    // answers whether it was laid out), then for its image.
    load: function () {
        var self = this;
        if (!this.image) {
            return;
        }
        this.image.onload = function () {
            self.image.onload = null;
            self.loadMap();
        };
        if (this.siblingIds) {
            getPart(this.imageURL, 'chartLayout', this.sizeParams({ layout: true }), function () {
                self.image.src = partUrl(self.imageURL, 'chartImage', self.sizeParams());
            });
        } else {
            this.image.src = partUrl(this.imageURL, 'chartImage', this.sizeParams({ layout: true }));
        }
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
            // The image map's areas take the mouse over the image.
            [this.image, $(this.mapName + 'div')].each(function (el) {
                if (el) {
                    el.observe('mousedown', function (event) {
                        self.startZoom(event);
                    });
                }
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

    // The tooltip of an area of the image map: the value under the mouse. Over an area that holds several items (the
    // plot area), the tooltip follows the mouse: where it rests at another point, that point's tooltip, or none.
    setupTooltip: function (event) {
        var area = Event.element(event);
        var image = this.image;
        var type = area.id.indexOf('ChartCL') === 0 ? 'pickChartLabel' : 'pickSeries';
        var self = this;
        var ask = function (done) {
            var offset = image.cumulativeOffset();
            var x = Math.round(self.lastX - offset.left);
            var y = Math.round(self.lastY - offset.top);
            self.asked = x + ',' + y;
            getPart(self.path, 'chartTooltip', { pickType: type, x: x, y: y }, function (html) {
                done(html);
                self.placeTooltip();
            });
        };
        Tooltip.attach(area, ask);
        this.trackMouse(area, event);
        if (!area._wcfFollow) {
            area._wcfFollow = true;
            var timer = null;
            area.observe('mousemove', function () {
                clearTimeout(timer);
                timer = setTimeout(function () {
                    var offset = image.cumulativeOffset();
                    if (self.asked !== Math.round(self.lastX - offset.left) + ',' + Math.round(self.lastY - offset.top)) {
                        ask(function (html) {
                            Tooltip.hide();
                            if (html) {
                                Tooltip.show(area, html);
                            }
                        });
                    }
                }, 300);
            });
            area.observe('mouseout', function () {
                clearTimeout(timer);
            });
        }
    },

    setupAxisTooltip: function (event) {
        var area = Event.element(event);
        var self = this;
        Tooltip.attach(area, function (done) {
            getPart(self.path, 'chartAxisTooltip', {}, function (html) {
                done(html);
                self.placeTooltip();
            });
        });
        this.trackMouse(area, event);
    },

    // An image map's area has no box to place its tooltip by: the tooltip stands below the mouse.
    placeTooltip: function () {
        var tip = Tooltip.element;
        if (tip) {
            var scroll = document.viewport.getScrollOffsets();
            var left = Math.min(this.lastX - scroll.left, document.documentElement.clientWidth - tip.offsetWidth - 4);
            tip.setStyle({ left: Math.max(0, left) + 'px', top: (this.lastY - scroll.top + 16) + 'px' });
        }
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

    // Zooming: a rectangle dragged over the plot area (setPlotAreaDimension, from the image map's answer).
    startZoom: function (event) {
        if (!Event.isLeftClick(event)) {
            return;
        }
        var image = this.image;
        var offset = image.cumulativeOffset();
        var x0 = Event.pointerX(event) - offset.left;
        var y0 = Event.pointerY(event) - offset.top;
        var plot = this.plotArea;
        if (plot && (x0 < plot.x || y0 < plot.y || x0 > plot.x + plot.width || y0 > plot.y + plot.height)) {
            return;
        }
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
        this.load();
        // A pulsing cylinder (its severity calls for attention) fades in and out.
        if (pulsing && this.image) {
            var image = this.image;
            this.timer = setInterval(function () {
                image.style.opacity = image.style.opacity === '0.4' ? '1' : '0.4';
            }, 500);
        }
    },

    release: function () {
        clearInterval(this.timer);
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

    // The gauge's place: the band that the pulse travels along, as long as the body and as wide as the pulse (the body
    // itself grows with the shell's layout).
    size: function () {
        var size = bodySize(this.element, this.horizontal ? 200 : this.pulseWidth, this.horizontal ? this.pulseHeight : 200);
        return this.horizontal ? { width: size.width, height: this.pulseHeight } : { width: this.pulseWidth, height: size.height };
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

// ---------------------------------------------------------------------------------------------------------------------
// Topology
// ---------------------------------------------------------------------------------------------------------------------

// The scroller of a topology: the element that holds guid_topology and scrolls it.
function scroller(topology) {
    for (var el = topology && topology.parentNode; el && el.nodeType === 1; el = el.parentNode) {
        var overflow = Element.getStyle(el, 'overflow');
        if (overflow === 'auto' || overflow === 'scroll') {
            return el;
        }
    }
    return topology && topology.parentNode;
}

// new TopologyLayout(guid, {topologyId, panner, minusculePath, magnifier, magOnId, magOffId, magOn, magActionUrl,
// scrollLeft, scrollTop, controlPanelId, preferredWidth, preferredHeight, imageURL, moveX, moveY, ...}) (AjaxTopology):
// the nodes that the server placed, scrolled to the stored position; a dwell on a node shows what the view's flow or
// the node's dwell window answers (dwell). The miniscule level shows the whole graph small
// (its part), over which the magnifier shows the nodes at their size; the magnifier's icons turn it on and off.
var TopologyLayout = Class.create(Component, {
    initialize: function ($super, guid, options) {
        $super(guid + '_componentBody', options.imageURL, options);
        this.guid = guid;
        this.topology = $(options.topologyId);
        this.scroller = scroller(this.topology);
        if (options.minusculePath && this.topology) {
            this.loadMiniscule();
        }
        if (this.scroller && options.scrollLeft >= 0) {
            this.scroller.scrollLeft = options.scrollLeft - (options.moveX || 0);
            this.scroller.scrollTop = options.scrollTop - (options.moveY || 0);
        }
        if (options.panner) {
            options.panner.attach(this);
        }
        // A dwell on a node asks for its dwell (the flow's reaction, or the node's dwell window).
        var self = this;
        if (this.element && !this.element._wcfDwellObserved) {
            this.element._wcfDwellObserved = true;
            this.element.observe('mouseover', function (event) {
                var node = event.findElement('.topologyNode');
                var id = node && node.id.substring(node.id.lastIndexOf('_node') + 5);
                if (id) {
                    Portal.setupDwell(node, self.path, { _action: 'dwell', id: id }, event);
                }
            });
        }
        // The control panel (zoom and depth links) stands at its place above the scroll pane. The answer to its links' and
        // the nodes' toggles' actions, the view drawn again, replaces the view in its place.
        var panel = $(options.controlPanelId);
        if (panel) {
            panel.setStyle({ position: 'absolute', zIndex: 1, background: '#fff', padding: '2px 4px' });
        }
        if (this.element && !this.element._wcfLinksObserved) {
            this.element._wcfLinksObserved = true;
            this.element.addEventListener('click', function (event) {
                var link = Event.findElement(event, 'a');
                var action = link && /fireAction\('[^']*', '([^']*)'/.exec(link.getAttribute('onclick') || '');
                if (action) {
                    Event.stop(event);
                    self.fireAction(action[1], event, { target: self.element });
                }
            }, true);
        }
        var magOn = $(options.magOnId);
        var magOff = $(options.magOffId);
        if (magOn && magOff) {
            magOn.observe('click', function () { self.setMagnifier(true); });
            magOff.observe('click', function () { self.setMagnifier(false); });
            this.showMagnifierIcons(options.magOn);
        }
    },

    loadMiniscule: function () {
        var self = this;
        var size = bodySize(this.element, this.options.preferredWidth, this.options.preferredHeight);
        // The part is the topology's element again, with the whole graph at that size.
        getPart(this.options.minusculePath, 'miniscule', { width: size.width, height: size.height }, function (html) {
            Portal.replace(self.topology, html);
            self.topology = $(self.options.topologyId);
            self.topology.style.display = '';
            if (self.options.magnifier) {
                self.options.magnifier.attach(self, self.options.magOn);
            }
        });
    },

    showMagnifierIcons: function (on) {
        $(this.options.magOnId).style.display = on ? 'none' : '';
        $(this.options.magOffId).style.display = on ? '' : 'none';
    },

    setMagnifier: function (on) {
        this.showMagnifierIcons(on);
        if (this.options.magnifier) {
            this.options.magnifier.enable(on);
        }
        Portal.request(this.options.magActionUrl, { _action: 'enableMagnifier', magnifierEnabled: on }, { apply: false, busy: false });
    }
});

// new MapTopologyLayout(guid, {..., nodes: [...], ...}) (AjaxMapTopology): a topology whose nodes stand on a map; the
// nodes are the server's, placed by it as in any topology.
var MapTopologyLayout = Class.create(TopologyLayout, {
});

var Topology = {};

// Topology.topologyZoomSliderInit(guid, path, vertical, min, max, value): the zoom slider of a map topology's control
// panel; a click on its track puts the thumb there and sends the new zoom (zoomChange, zoomLevel 0 to 100).
Topology.topologyZoomSliderInit = function (guid, path, vertical, min, max, value) {
    var slider = $(guid + '_topologyZoomSlider');
    if (!slider) {
        return;
    }
    var thumb = slider.down('.topologyNavZoomSliderThumb');
    var track = slider.down('.topologyNavZoomSliderTrack') || slider;
    var place = function (v) {
        var length = vertical ? track.offsetHeight : track.offsetWidth;
        var at = Math.round(length * (v - min) / (max - min));
        if (thumb) {
            thumb.style.position = 'absolute';
            thumb.style[vertical ? 'top' : 'left'] = at + 'px';
        }
    };
    place(value);
    track.observe('click', function (event) {
        var offset = track.cumulativeOffset();
        var length = vertical ? track.offsetHeight : track.offsetWidth;
        var at = vertical ? Event.pointerY(event) - offset.top : Event.pointerX(event) - offset.left;
        var v = Math.round(min + (max - min) * Math.max(0, Math.min(1, at / Math.max(1, length))));
        place(v);
        Portal.fireAction(path, { _action: 'zoomChange', zoomLevel: v }, event);
    });
};

// new Magnifier(guid, path, width, height, background): over a miniscule topology, a box of width x height that
// follows the mouse and shows that part of the graph at its normal size (the magnified part).
var Magnifier = Class.create({
    initialize: function (guid, path, width, height, background) {
        this.guid = guid;
        this.path = path;
        this.width = width;
        this.height = height;
        this.box = new Element('div', { id: guid + '_magnifier', 'class': 'topologyMagnifier' });
        this.box.setStyle({ position: 'absolute', width: width + 'px', height: height + 'px', overflow: 'hidden', display: 'none',
            border: '1px solid #888', background: background || '#fff', zIndex: 100 });
    },

    attach: function (layout, on) {
        var self = this;
        this.layout = layout;
        this.enabled = on;
        layout.topology.parentNode.appendChild(this.box);
        layout.topology.observe('mousemove', function (event) {
            self.move(event);
        });
        layout.topology.observe('mouseout', function () {
            self.box.style.display = 'none';
        });
    },

    enable: function (on) {
        this.enabled = on;
        this.box.style.display = 'none';
    },

    move: function (event) {
        if (!this.enabled) {
            return;
        }
        var topology = this.layout.topology;
        var offset = topology.cumulativeOffset();
        var x = Event.pointerX(event) - offset.left;
        var y = Event.pointerY(event) - offset.top;
        // The miniscule graph is the normal one scaled to the topology's size.
        var scale = topology._wcfScale || 1;
        this.box.setStyle({ display: 'block', left: (x + 10) + 'px', top: (y + 10) + 'px' });
        var cx = Math.round(x / scale - this.width / 2);
        var cy = Math.round(y / scale - this.height / 2);
        var key = Math.round(cx / 20) + ',' + Math.round(cy / 20);
        if (key !== this.key) {
            this.key = key;
            var box = this.box;
            // The part holds the nodes in that rectangle at their places in the whole graph.
            getPart(this.path, 'magnified', { x: cx, y: cy, width: this.width, height: this.height }, function (html) {
                Portal.update(box, html);
                var graph = box.down('div');
                if (graph) {
                    graph.setStyle({ left: -cx + 'px', top: -cy + 'px' });
                }
            });
        }
    }
});

// new Panner(guid, topologyId, panelId, thumbnailUrl, size, vertical): the control panel's overview of the whole graph
// (the thumbnail part) with the box of the part in view; a click in it scrolls the topology there.
var Panner = Class.create({
    initialize: function (guid, topologyId, panelId, thumbnailUrl, size) {
        this.topology = $(topologyId);
        this.panel = $(panelId);
        this.size = size;
        var body = this.panel && (this.panel.down('.topologyNavBody') || this.panel);
        if (!body || !this.topology) {
            return;
        }
        var width = this.topology.offsetWidth || parseInt(this.topology.style.width, 10) || 1;
        var height = this.topology.offsetHeight || parseInt(this.topology.style.height, 10) || 1;
        this.scale = size * 4 / Math.max(width, height);
        this.view = new Element('div', { 'class': 'topologyPanner' });
        this.view.setStyle({ position: 'relative', width: Math.round(width * this.scale) + 'px', height: Math.round(height * this.scale) + 'px' });
        this.image = new Element('img', { src: thumbnailUrl, alt: '' });
        this.image.setStyle({ width: '100%', height: '100%' });
        this.frame = new Element('div');
        this.frame.setStyle({ position: 'absolute', border: '1px solid red' });
        this.view.appendChild(this.image);
        this.view.appendChild(this.frame);
        body.appendChild(this.view);
        var self = this;
        this.view.observe('click', function (event) {
            var offset = self.view.cumulativeOffset();
            var s = self.scroller;
            s.scrollLeft = (Event.pointerX(event) - offset.left) / self.scale - s.clientWidth / 2;
            s.scrollTop = (Event.pointerY(event) - offset.top) / self.scale - s.clientHeight / 2;
        });
        this.attach({ topology: this.topology });
    },

    attach: function (layout) {
        var self = this;
        this.scroller = scroller(layout.topology || this.topology);
        if (this.scroller && !this.scroller._wcfPanner) {
            this.scroller._wcfPanner = true;
            Event.observe(this.scroller, 'scroll', function () {
                self.update();
            });
        }
        this.update();
    },

    update: function () {
        var s = this.scroller;
        if (!s || !this.frame) {
            return;
        }
        this.frame.setStyle({ left: Math.round(s.scrollLeft * this.scale) + 'px', top: Math.round(s.scrollTop * this.scale) + 'px',
            width: Math.round(s.clientWidth * this.scale) + 'px', height: Math.round(s.clientHeight * this.scale) + 'px' });
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Diagram
// ---------------------------------------------------------------------------------------------------------------------

function attrsOf(element) {
    var text = element.getAttribute('wcf:attrs');
    return text ? eval('({' + text + '})') : {};
}

// new Diagram(diagramId, path, singleSelection, iconSelection, connectionChecked, colors, edges) (AjaxDiagram): the
// nodes at their places (wcf:attrs x, y) and the edges between them, in a pane that scrolls. In the select mode a
// click selects a node (select) and a drag moves it (setLocation); in the connect mode a drag from a node to another
// adds an edge (addEdge, after checkConnection where the diagram has one); remove removes the selected ones.
var Diagram = Class.create(Component, {
    initialize: function ($super, diagramId, path, singleSelection, iconSelection, connectionChecked, colors, edges) {
        $super(diagramId, path);
        this.singleSelection = singleSelection;
        this.connectionChecked = connectionChecked;
        this.colors = colors;
        this.edges = edges || [];
        this.mode = 'select';
        this.nodes = {};
        var diagram = this.element;
        if (!diagram) {
            return;
        }
        var canvases = diagram.select('canvas');
        this.edgeCanvas = canvases[0];
        this.dragCanvas = canvases[1] || canvases[0];
        diagram.style.position = 'relative';
        var self = this;
        diagram.select('.diagramNode').each(function (node) {
            var a = attrsOf(node);
            node._wcfNode = a;
            self.nodes[a.id] = node;
            node.setStyle({ left: a.x + 'px', top: a.y + 'px', border: '1px solid ' + colors[a.selected ? 3 : 1], background: colors[a.selected ? 2 : 0],
                padding: '4px 8px', cursor: 'pointer' });
            if (a.shape === 'ellipse') {
                node.style.borderRadius = '50%';
            }
            node.observe('mousedown', function (event) {
                self.press(node, event);
            });
        });
        // The toolbar beside the diagram, in the component's body, finds the diagram (Component.forElement).
        var body = diagram.up('.componentBody');
        if (body) {
            body._wcfComponent = this;
        }
        this.resize();
        this.draw();
    },

    // The pane scrolls within the room that the page gives the view: where the layouts give the window no height (a
    // view without sizing), the pane reaches down to the bottom of the nearest element around it that they sized.
    layout: function () {
        var pane = this.element && this.element.parentNode;
        if (!pane || pane._wcfHeight != null && !this.paneSized) {
            return;
        }
        var outer = pane.parentNode;
        while (outer && outer !== document.body && outer._wcfHeight == null) {
            outer = outer.parentNode;
        }
        if (outer && outer !== document.body) {
            this.paneSized = true;
            LayoutManager.setSize(pane, null, outer.viewportOffset().top + outer.clientHeight - pane.viewportOffset().top);
            pane.style.overflow = 'auto';
        }
    },

    // The diagram's size holds every node, so that its pane scrolls to them.
    resize: function () {
        var width = 0;
        var height = 0;
        for (var id in this.nodes) {
            var node = this.nodes[id];
            width = Math.max(width, node.offsetLeft + node.offsetWidth + 20);
            height = Math.max(height, node.offsetTop + node.offsetHeight + 20);
        }
        this.element.setStyle({ width: width + 'px', height: height + 'px' });
        [this.edgeCanvas, this.dragCanvas].each(function (canvas) {
            if (canvas) {
                canvas.width = width;
                canvas.height = height;
                canvas.setStyle({ left: '0px', top: '0px', pointerEvents: 'none' });
            }
        });
    },

    center: function (node) {
        return { x: node.offsetLeft + node.offsetWidth / 2, y: node.offsetTop + node.offsetHeight / 2 };
    },

    draw: function () {
        var canvas = this.edgeCanvas;
        if (!canvas || !canvas.getContext) {
            return;
        }
        var ctx = canvas.getContext('2d');
        ctx.clearRect(0, 0, canvas.width, canvas.height);
        for (var i = 0; i < this.edges.length; i++) {
            var edge = this.edges[i];
            var from = this.nodes[edge.from];
            var to = this.nodes[edge.to];
            if (!from || !to) {
                continue;
            }
            var a = this.center(from);
            var b = this.center(to);
            ctx.strokeStyle = edge.selected ? this.colors[3] : this.colors[1];
            ctx.lineWidth = edge.selected ? 2 : 1;
            ctx.beginPath();
            ctx.moveTo(a.x, a.y);
            ctx.lineTo(b.x, b.y);
            ctx.stroke();
            if (edge.label) {
                ctx.fillStyle = '#000';
                ctx.fillText(edge.label, (a.x + b.x) / 2 + 4, (a.y + b.y) / 2 - 4);
            }
        }
    },

    // The toolbar's modes (wcf:action="select", "connect").
    select: function () {
        this.mode = 'select';
    },

    connect: function () {
        this.mode = 'connect';
    },

    // The toolbar's remove: the selected nodes (with their edges) and edges. The answer is every item anew (allItems: the
    // ids all change); a refusal (a warning) has still reloaded them, so they are asked for again.
    remove: function (event) {
        var nodes = [];
        for (var id in this.nodes) {
            if (this.nodes[id]._wcfNode.selected) {
                nodes.push(id);
            }
        }
        var edges = this.edges.filter(function (edge) { return edge.selected; }).map(function (edge) { return edge.id; });
        var self = this;
        var show = function (transport) {
            self.element.update(transport.responseText || '');
            new Diagram(self.element.id, self.path, self.singleSelection, null, self.connectionChecked, self.colors,
                (transport.getHeader('X-JSON') || '[]').evalJSON());
        };
        return this.fireAction({ _action: 'remove', node: nodes, edge: edges }, event, {
            apply: false,
            onSuccess: show,
            onComplete: function (transport) {
                if (transport.status === 409) {
                    getPart(self.path, 'allItems', {}, function (html, answer) { show(answer); });
                }
            }
        });
    },

    press: function (node, event) {
        var self = this;
        var start = { x: Event.pointerX(event), y: Event.pointerY(event) };
        var origin = { x: node.offsetLeft, y: node.offsetTop };
        var moved = false;
        var over = null;
        var move = function (e) {
            var dx = Event.pointerX(e) - start.x;
            var dy = Event.pointerY(e) - start.y;
            moved = moved || Math.abs(dx) + Math.abs(dy) > 3;
            if (!moved) {
                return;
            }
            if (self.mode === 'connect') {
                over = self.nodeAt(e);
                self.rubberBand(node, e);
            } else {
                node.setStyle({ left: Math.max(0, origin.x + dx) + 'px', top: Math.max(0, origin.y + dy) + 'px' });
                self.draw();
            }
        };
        var up = function () {
            document.stopObserving('mousemove', move);
            document.stopObserving('mouseup', up);
            var id = node._wcfNode.id;
            if (!moved) {
                self.fireAction({ _action: 'select', node: id });
            } else if (self.mode === 'connect') {
                self.rubberBand(null);
                if (over && over !== node) {
                    self.addEdge(id, over._wcfNode.id);
                }
            } else {
                var params = { _action: 'setLocation', node: id };
                params['x_' + id] = node.offsetLeft;
                params['y_' + id] = node.offsetTop;
                self.resize();
                self.draw();
                self.fireAction(params);
            }
        };
        document.observe('mousemove', move);
        document.observe('mouseup', up);
        Event.stop(event);
    },

    nodeAt: function (event) {
        var el = Event.element(event);
        el = el && (el.hasClassName && el.hasClassName('diagramNode') ? el : el.up && el.up('.diagramNode'));
        return el || null;
    },

    rubberBand: function (node, event) {
        var canvas = this.dragCanvas;
        if (!canvas || !canvas.getContext || canvas === this.edgeCanvas) {
            return;
        }
        var ctx = canvas.getContext('2d');
        ctx.clearRect(0, 0, canvas.width, canvas.height);
        if (node) {
            var a = this.center(node);
            var offset = this.element.viewportOffset();
            ctx.strokeStyle = this.colors[3];
            ctx.beginPath();
            ctx.moveTo(a.x, a.y);
            ctx.lineTo(event.clientX - offset.left, event.clientY - offset.top);
            ctx.stroke();
        }
    },

    addEdge: function (from, to) {
        var self = this;
        var add = function () {
            self.fireAction({ _action: 'addEdge', from: from, to: to }, null, {
                onSuccess: function (transport, json) {
                    if (json) {
                        self.edges.push(json);
                        self.draw();
                    }
                }
            });
        };
        if (!this.connectionChecked) {
            add();
            return;
        }
        this.fireAction({ _action: 'checkConnection', from: from, to: to }, null, {
            apply: false,
            onSuccess: function (transport) {
                if (/true/.test(transport.responseText)) {
                    add();
                }
            }
        });
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Time range
// ---------------------------------------------------------------------------------------------------------------------

function formatTime(millis) {
    var format = global.DATE_TIME_FORMAT;
    return format ? format.format(new Date(millis)) : new Date(millis).toString();
}

// new TimeRangeZonar(bodyId, path, start, end, now, pinnedToNow, width, height, {disabled, showInfoLabel,
// startZonarRangeMillis, zonarRangeMillis}) (AjaxTimeRangeZonar): a time scale with the time range as a thumb on it;
// dragging the thumb chooses a new range of the same length, which the selection action hands to the flow (a thumb
// that reaches the present follows it, NOW).
var TimeRangeZonar = Class.create(Component, {
    initialize: function ($super, bodyId, path, start, end, now, pinnedToNow, width, height, options) {
        $super(bodyId, path, options);
        this.start = start;
        this.end = end;
        this.now = now;
        var span = Math.max(60000, end - start);
        this.zonarStart = options.startZonarRangeMillis || start - span;
        this.zonarRange = options.zonarRangeMillis || Math.max(end + span, pinnedToNow ? now : 0) - this.zonarStart;
        this.render(width, height);
    },

    render: function (width, height) {
        var body = this.element;
        if (!body) {
            return;
        }
        body.innerHTML = '';
        body.style.position = 'relative';
        var scaleHeight = Math.max(10, height - 14);
        var scale = new Element('div', { 'class': 'zonarScale' });
        scale.setStyle({ position: 'absolute', left: '0px', right: '0px', top: '0px', height: scaleHeight + 'px',
            background: '#eee', border: '1px solid #999' });
        var thumb = new Element('div', { 'class': 'zonarThumb' });
        thumb.setStyle({ position: 'absolute', top: '0px', bottom: '0px', background: '#9bc', border: '1px solid #468', cursor: 'move' });
        scale.appendChild(thumb);
        var from = new Element('span').update(formatTime(this.zonarStart).escapeHTML());
        var to = new Element('span').update(formatTime(this.zonarStart + this.zonarRange).escapeHTML());
        var under = (scaleHeight + 2) + 'px';
        from.setStyle({ position: 'absolute', left: '0px', top: under, fontSize: '10px' });
        to.setStyle({ position: 'absolute', right: '0px', top: under, fontSize: '10px' });
        this.info = new Element('div', { 'class': 'zonarInfo' });
        this.info.setStyle({ position: 'absolute', left: '0px', right: '0px', top: under, textAlign: 'center', fontSize: '10px' });
        body.appendChild(scale);
        body.appendChild(from);
        body.appendChild(to);
        body.appendChild(this.info);
        this.scale = scale;
        this.thumb = thumb;
        this.place();
        var self = this;
        if (!this.options.disabled) {
            thumb.observe('mousedown', function (event) {
                self.drag(event);
            });
        }
    },

    x: function (millis) {
        return Math.round(this.scale.clientWidth * (millis - this.zonarStart) / this.zonarRange);
    },

    place: function () {
        var left = this.x(this.start);
        this.thumb.setStyle({ left: left + 'px', width: Math.max(4, this.x(this.end) - left) + 'px' });
        if (this.options.showInfoLabel) {
            this.info.update((formatTime(this.start) + ' - ' + formatTime(this.end)).escapeHTML());
        }
    },

    drag: function (event) {
        var self = this;
        var x0 = Event.pointerX(event);
        var start0 = this.start;
        var span = this.end - this.start;
        var last = Math.max(this.now, this.zonarStart + this.zonarRange);
        var move = function (e) {
            var millis = (Event.pointerX(e) - x0) * self.zonarRange / Math.max(1, self.scale.clientWidth);
            self.start = Math.max(self.zonarStart, Math.min(last - span, start0 + millis));
            self.end = self.start + span;
            self.place();
        };
        var up = function () {
            document.stopObserving('mousemove', move);
            document.stopObserving('mouseup', up);
            if (self.start !== start0) {
                self.fireAction({ _action: 'selection', ZONAR_START_PARAM: Math.round(self.zonarStart), ZONAR_RANGE_PARAM: Math.round(self.zonarRange),
                    THUMB_START_PARAM: Math.round(self.start), THUMB_END_PARAM: self.end >= self.now ? 'NOW' : Math.round(self.end) });
            }
        };
        document.observe('mousemove', move);
        document.observe('mouseup', up);
        Event.stop(event);
    }
});

// new TimeRangeFormViewComponent(bodyId, path, {compactLayout}) (AjaxTimeRangeForm): the time range form; Apply posts
// its fields (with _action=setTimeRange), and the ... button shows or hides the calendars (calendarExpanded).
var TimeRangeFormViewComponent = Class.create(Component, {
    initialize: function ($super, bodyId, path, options) {
        $super(bodyId, path, options);
        var body = this.element;
        if (!body) {
            return;
        }
        var self = this;
        var apply = body.down('input[name=submitBtn]');
        if (apply) {
            apply.observe('click', function (event) {
                Event.stop(event);
                self.apply(event);
            });
        }
        var toggle = $(bodyId + '_toggleButton');
        var toggled = $(bodyId + '_toggledElement');
        if (toggle && toggled) {
            toggle.observe('click', function () {
                var show = !toggled.visible();
                toggled.style.display = show ? '' : 'none';
                self.fireAction({ _action: 'calendarExpanded', state: show }, null, { apply: false, busy: false });
            });
        }
    },

    apply: function (event) {
        var params = {};
        this.element.select('input, select').each(function (field) {
            if (!field.name || field.type === 'submit' || field.type === 'button' || ((field.type === 'checkbox' || field.type === 'radio') && !field.checked)) {
                return;
            }
            params[field.name] = field.value;
        });
        return this.fireAction(params, event);
    }
});


// ---------------------------------------------------------------------------------------------------------------------
// Maps
// ---------------------------------------------------------------------------------------------------------------------

// "lat,lng" as numbers, or null for an address.
function coordinates(text) {
    var m = /^\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*$/.exec(text || '');
    return m ? [parseFloat(m[1]), parseFloat(m[2])] : null;
}

// new GoogleMapComponent(bodyId, markers) (AjaxGoogleMap): the markers (each [address, icon URL, 'yes' when the address
// is "lat,lng"]) on the Google map (its script, which the page links while the user option enableGoogleMaps holds);
// an address is placed through the map's geocoder. The map shows all its markers.
var GoogleMapComponent = Class.create(Component, {
    initialize: function ($super, bodyId, markers) {
        $super(bodyId, null);
        if (!this.element || typeof global.GMap2 === 'undefined') {
            return;
        }
        var map = new global.GMap2(this.element);
        var bounds = new global.GLatLngBounds();
        var geocoder = new global.GClientGeocoder();
        map.setCenter(new global.GLatLng(0, 0), 1);
        (markers || []).each(function (marker) {
            var place = function (latlng) {
                if (!latlng) {
                    return;
                }
                var icon = marker[1] && marker[1] !== 'null' ? new global.GIcon(global.G_DEFAULT_ICON, marker[1]) : global.G_DEFAULT_ICON;
                map.addOverlay(new global.GMarker(latlng, { icon: icon }));
                bounds.extend(latlng);
                map.setCenter(bounds.getCenter(), Math.min(map.getBoundsZoomLevel(bounds), 12));
            };
            var point = marker[2] === 'yes' && coordinates(marker[0]);
            if (point) {
                place(new global.GLatLng(point[0], point[1]));
            } else {
                geocoder.getLatLng(marker[0], place);
            }
        });
    }
});

// The enable button of a Google map (shown while the user option is off): the option is set (enableGoogleMap), and the
// page, loaded again, links the map's script.
GoogleMapComponent.enableGoogleMap = function (url) {
    Portal.request(url, { _action: 'enableGoogleMap' }, {
        apply: false,
        onSuccess: function () {
            global.location.reload();
        }
    });
};

// new BingMapComponent(bodyId, path, licence, markers, selection, dwell) (AjaxBingMap): the markers ({address, url,
// width, height, isPoint: 'yes' for "lat,lng"}) on the Bing map (its control, which the page links when the site has a
// Bing licence); a click or a dwell on a marker fires clickMarker or dwellMarker with its index, where the flow has
// selection or dwell. Only markers given as "lat,lng" are placed.
var BingMapComponent = Class.create(Component, {
    initialize: function ($super, bodyId, path, licence, markers, selection, dwell) {
        $super(bodyId, path);
        var maps = global.Microsoft && global.Microsoft.Maps;
        if (!this.element || !maps) {
            return;
        }
        var map = new maps.Map(this.element, { credentials: licence });
        var locations = [];
        var self = this;
        (markers || []).each(function (marker, index) {
            var point = marker.isPoint === 'yes' && coordinates(marker.address);
            if (!point) {
                return;
            }
            var location = new maps.Location(point[0], point[1]);
            var options = {};
            if (marker.url && marker.url !== 'null') {
                options.icon = marker.url;
                options.width = parseInt(marker.width, 10) || undefined;
                options.height = parseInt(marker.height, 10) || undefined;
            }
            var pin = new maps.Pushpin(location, options);
            map.entities.push(pin);
            locations.push(location);
            if (selection) {
                maps.Events.addHandler(pin, 'click', function () {
                    self.fireAction({ _action: 'clickMarker', index: index });
                });
            }
            if (dwell) {
                maps.Events.addHandler(pin, 'mouseover', function () {
                    self.fireAction({ _action: 'dwellMarker', index: index });
                });
            }
        });
        if (locations.length) {
            map.setView({ bounds: maps.LocationRect.fromLocations(locations), zoom: 12 });
        }
    }
});

// The page header's time range (AdvancedHeader): the ranges of the header's list in a menu under #timeRangeMenu
// (setTimeRange with the range's index, on the root component), its toggle that freezes the range or lets it follow
// the present again, and the time range that an answer brings (the <timeRangeMenu> element, then
// PageHeader.updateTimeRange(headerId, range)).
PageHeader.addMethods({
    rootPath: function () {
        return this.parentPath + '/' + this.rootId;
    },

    ranges: function () {
        return this.args[this.args.length - 1] || [];
    },

    showTimeRanges: function (anchor) {
        var html = '<ul class="popupMenu">' + this.ranges().map(function (range, i) {
            return '<li onclick="Component.forElement(\'pageHeader\').setTimeRange(' + i + ')">' + String(range.label).escapeHTML() + '</li>';
        }).join('') + '</ul>';
        PopupMenu.show(anchor, html);
    },

    setTimeRange: function (index) {
        return Portal.fireAction(this.rootPath(), { _action: 'setTimeRange', timeRange: index });
    },

    freezeTimeRange: function (event) {
        return Portal.fireAction(this.rootPath(), { _action: 'freezeTimeRange' }, event);
    },

    thawTimeRange: function (event) {
        return Portal.fireAction(this.rootPath(), { _action: 'thawTimeRange' }, event);
    }
});

PageHeader.updateTimeRange = function (headerId, range) {
    var header = Component.forElement(headerId);
    if (header && header.args) {
        header.args[header.args.length - 2] = range;
    }
};

Portal.registerFragmentHandler('timeRangeMenu', function (node, html) {
    var menu = $('timeRangeMenu');
    if (menu) {
        menu.innerHTML = html;
    }
});

document.observe('click', function (event) {
    var el = event.element();
    var menu = el && el.nodeType === 1 && (el.id === 'timeRangeMenu' ? el : el.up('#timeRangeMenu'));
    var header = menu && !el.hasClassName('timeRangeToggle') && Component.forElement('pageHeader');
    if (header && header.showTimeRanges) {
        header.showTimeRanges(menu);
    }
});

global.Chart = Chart;
global.LegendComponent = LegendComponent;
global.CircularGauge = CircularGauge;
global.CylinderComponent = CylinderComponent;
global.PulseGauge = PulseGauge;
global.BarGauge = BarGauge;
global.ProgressViewComponent = ProgressViewComponent;
global.TopologyLayout = TopologyLayout;
global.MapTopologyLayout = MapTopologyLayout;
global.Topology = Topology;
global.Magnifier = Magnifier;
global.Panner = Panner;
global.Diagram = Diagram;
global.TimeRangeZonar = TimeRangeZonar;
global.TimeRangeFormViewComponent = TimeRangeFormViewComponent;
global.GoogleMapComponent = GoogleMapComponent;
global.BingMapComponent = BingMapComponent;

})();
