// Stand-in for the outside map services' browser scripts that BaseBook links (the Google map script, and the Bing map
// control when the site has a Bing licence); no machine here reaches them. It holds only the members that the portal's
// map classes (GoogleMapComponent, BingMapComponent in legacy/scripts/graphics.js) call, and draws a plain map: a
// latitude and longitude grid on which the markers stand at their coordinates. A test or a try serves this file in
// place of the service's address. A place given by its address (not "lat,lng") is not found: there is no geocoder.
(function () {
    var global = window;

    // A map drawn in element, showing the view {west, east, south, north} (degrees).
    function PlainMap(element) {
        this.element = element;
        this.markers = [];
        this.view = { west: -180, east: 180, south: -80, north: 80 };
        element.innerHTML = '';
        element.style.position = 'relative';
        element.style.overflow = 'hidden';
        element.style.background = '#dde8f0';
        this.grid = document.createElement('canvas');
        this.grid.style.position = 'absolute';
        this.grid.style.left = '0px';
        this.grid.style.top = '0px';
        element.appendChild(this.grid);
    }

    PlainMap.prototype.size = function () {
        return { width: this.element.clientWidth || 400, height: this.element.clientHeight || 300 };
    };

    PlainMap.prototype.point = function (lat, lng) {
        var size = this.size();
        var v = this.view;
        return { x: Math.round((lng - v.west) / (v.east - v.west) * size.width), y: Math.round((v.north - lat) / (v.north - v.south) * size.height) };
    };

    // The view of the given center and zoom (0: the world; each level halves the span).
    PlainMap.prototype.center = function (lat, lng, zoom) {
        var size = this.size();
        var lngSpan = 360 / Math.pow(2, zoom || 0);
        var latSpan = lngSpan * size.height / size.width;
        this.view = { west: lng - lngSpan / 2, east: lng + lngSpan / 2, south: lat - latSpan / 2, north: lat + latSpan / 2 };
        this.draw();
    };

    // The highest zoom whose view holds the box.
    PlainMap.prototype.zoomFor = function (south, west, north, east) {
        var size = this.size();
        var zoom = 0;
        while (zoom < 18) {
            var lngSpan = 360 / Math.pow(2, zoom + 1);
            var latSpan = lngSpan * size.height / size.width;
            if (east - west > lngSpan * 0.8 || north - south > latSpan * 0.8) {
                break;
            }
            zoom++;
        }
        return zoom;
    };

    PlainMap.prototype.add = function (marker) {
        this.markers.push(marker);
        this.draw();
    };

    PlainMap.prototype.draw = function () {
        var size = this.size();
        var canvas = this.grid;
        canvas.width = size.width;
        canvas.height = size.height;
        if (canvas.getContext) {
            var ctx = canvas.getContext('2d');
            var v = this.view;
            var step = Math.max(0.01, Math.pow(10, Math.floor(Math.log((v.east - v.west) / 4) / Math.LN10)));
            ctx.strokeStyle = '#aabbcc';
            ctx.beginPath();
            for (var lng = Math.ceil(v.west / step) * step; lng <= v.east; lng += step) {
                var x = this.point(0, lng).x + 0.5;
                ctx.moveTo(x, 0);
                ctx.lineTo(x, size.height);
            }
            for (var lat = Math.ceil(v.south / step) * step; lat <= v.north; lat += step) {
                var y = this.point(lat, 0).y + 0.5;
                ctx.moveTo(0, y);
                ctx.lineTo(size.width, y);
            }
            ctx.stroke();
        }
        for (var i = 0; i < this.markers.length; i++) {
            var m = this.markers[i];
            var p = this.point(m.lat, m.lng);
            m.element.style.left = (p.x - m.width / 2) + 'px';
            m.element.style.top = (p.y - m.height) + 'px';
            if (!m.element.parentNode) {
                this.element.appendChild(m.element);
            }
        }
    };

    // A marker's element: its image, or a plain pin.
    function markerElement(image, width, height, title) {
        var el = document.createElement(image ? 'img' : 'div');
        el.className = 'mapMarker';
        el.style.position = 'absolute';
        el.style.width = width + 'px';
        el.style.height = height + 'px';
        el.style.cursor = 'pointer';
        if (image) {
            el.src = image;
            el.alt = title || '';
        } else {
            el.style.background = '#d33';
            el.style.border = '1px solid #800';
            el.style.borderRadius = '50% 50% 50% 0';
        }
        return el;
    }

    function listen(target, name, handler) {
        var element = target._element || target;
        if (element.addEventListener) {
            element.addEventListener(name, function (event) {
                handler({ target: target, originalEvent: event });
            });
        }
    }

    // The Google map script's members (version 2).
    function GLatLng(lat, lng) {
        this._lat = lat;
        this._lng = lng;
    }
    GLatLng.prototype.lat = function () { return this._lat; };
    GLatLng.prototype.lng = function () { return this._lng; };

    function GLatLngBounds() {
        this.box = null;
    }
    GLatLngBounds.prototype.extend = function (latlng) {
        var b = this.box;
        var lat = latlng.lat();
        var lng = latlng.lng();
        this.box = b ? { south: Math.min(b.south, lat), north: Math.max(b.north, lat), west: Math.min(b.west, lng), east: Math.max(b.east, lng) }
            : { south: lat, north: lat, west: lng, east: lng };
    };
    GLatLngBounds.prototype.getCenter = function () {
        var b = this.box || { south: 0, north: 0, west: 0, east: 0 };
        return new GLatLng((b.south + b.north) / 2, (b.west + b.east) / 2);
    };

    function GIcon(base, image) {
        this.image = image || (base && base.image) || null;
        this.iconSize = { width: 20, height: 34 };
    }
    var G_DEFAULT_ICON = new GIcon(null, null);

    function GMarker(latlng, options) {
        var icon = (options && options.icon) || G_DEFAULT_ICON;
        this.latlng = latlng;
        this._element = markerElement(icon.image, icon.iconSize.width, icon.iconSize.height);
    }

    function GMap2(element) {
        this.map = new PlainMap(element);
    }
    GMap2.prototype.setCenter = function (latlng, zoom) {
        this.map.center(latlng.lat(), latlng.lng(), zoom);
    };
    GMap2.prototype.getBoundsZoomLevel = function (bounds) {
        var b = bounds.box || { south: 0, north: 0, west: 0, east: 0 };
        return this.map.zoomFor(b.south, b.west, b.north, b.east);
    };
    GMap2.prototype.addOverlay = function (marker) {
        var el = marker._element;
        this.map.add({ lat: marker.latlng.lat(), lng: marker.latlng.lng(), element: el, width: parseInt(el.style.width, 10), height: parseInt(el.style.height, 10) });
    };

    // Only "lat,lng" texts are places here: there is no geocoding service.
    function GClientGeocoder() {
    }
    GClientGeocoder.prototype.getLatLng = function (address, done) {
        var m = /^\s*(-?\d+(?:\.\d+)?)\s*,\s*(-?\d+(?:\.\d+)?)\s*$/.exec(address);
        setTimeout(function () {
            done(m ? new GLatLng(parseFloat(m[1]), parseFloat(m[2])) : null);
        }, 0);
    };

    var GEvent = { addListener: listen };

    // The Bing map control's members (version 7).
    function Location(latitude, longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    function LocationRect(south, west, north, east) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
    }
    LocationRect.fromLocations = function (locations) {
        var r = null;
        for (var i = 0; i < locations.length; i++) {
            var l = locations[i];
            r = r ? new LocationRect(Math.min(r.south, l.latitude), Math.min(r.west, l.longitude), Math.max(r.north, l.latitude), Math.max(r.east, l.longitude))
                : new LocationRect(l.latitude, l.longitude, l.latitude, l.longitude);
        }
        return r || new LocationRect(0, 0, 0, 0);
    };

    function Pushpin(location, options) {
        options = options || {};
        this.location = location;
        this.width = options.width || 20;
        this.height = options.height || 30;
        this._element = markerElement(options.icon, this.width, this.height, options.text);
    }

    function BingMap(element, options) {
        var map = new PlainMap(element);
        this.map = map;
        this.entities = {
            push: function (pin) {
                map.add({ lat: pin.location.latitude, lng: pin.location.longitude, element: pin._element, width: pin.width, height: pin.height });
            }
        };
        this.setView(options || {});
    }
    BingMap.prototype.setView = function (options) {
        var b = options.bounds;
        if (b) {
            this.map.center((b.south + b.north) / 2, (b.west + b.east) / 2, Math.min(this.map.zoomFor(b.south, b.west, b.north, b.east), options.zoom || 18));
        } else if (options.center) {
            this.map.center(options.center.latitude, options.center.longitude, options.zoom || 1);
        } else {
            this.map.draw();
        }
    };

    global.GLatLng = GLatLng;
    global.GLatLngBounds = GLatLngBounds;
    global.GIcon = GIcon;
    global.G_DEFAULT_ICON = G_DEFAULT_ICON;
    global.GMarker = GMarker;
    global.GMap2 = GMap2;
    global.GClientGeocoder = GClientGeocoder;
    global.GEvent = GEvent;
    global.Microsoft = { Maps: { Map: BingMap, Location: Location, LocationRect: LocationRect, Pushpin: Pushpin, Events: { addHandler: listen } } };
})();
