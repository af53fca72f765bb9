/*
 * The forge UI's views: the page builds each view that the server describes (a spec: view, id, config) into an
 * element, and hands each "data" message to the view at its path (the container's path, "/", the view's id). The
 * controllers (controllers*.js, *-controller*.js) turn the user's input into the views' actions.
 */
Forge.classes = {};
Forge.views = {};
Forge.data = {};
Forge.controllers = {};

/** Makes an element of the tag and class, appends it to parent and gives it a text, each when given. */
Forge.el = function (tag, className, parent, text) {
    var el = document.createElement(tag);
    if (className) {
        el.className = className;
    }
    if (text !== undefined && text !== null) {
        el.appendChild(document.createTextNode(String(text)));
    }
    if (parent) {
        parent.appendChild(el);
    }
    return el;
};

/** Empties an element. */
Forge.clear = function (el) {
    while (el.firstChild) {
        el.removeChild(el.firstChild);
    }
    return el;
};

/** Turns a value the server rendered (a text, a number, a rendered text or icon) into a text. */
Forge.text = function (value) {
    if (value === null || value === undefined) {
        return '';
    }
    if (typeof value === 'object') {
        return value.text !== undefined ? String(value.text) : value.number !== undefined ? value.number + (value.unit || '') : '';
    }
    return String(value);
};

/** The base of the views: an element, the last data, the actions. */
Forge.View = function (spec, path) {
    this.spec = spec;
    this.path = path;
    this.config = spec.config;
    this.el = Forge.el('div', 'view ' + spec.view);
};
Forge.View.prototype = {
    /** Builds the view's element from its spec. */
    init: function () {
    },
    /** Shows the view's data. */
    setData: function (data) {
    },
    update: function (message) {
        var loading = message.type === 'progress';
        this.el.className = this.el.className.replace(/ loading/g, '') + (loading ? ' loading' : '');
        if (!loading) {
            this.setData(message.data);
        }
    },
    /** Runs the action of the view's handler on the server. */
    action: function (name, args) {
        Forge.Stream.action(this.path, name, args);
    },
    /** Builds a child view of this one in the element. */
    child: function (spec, parent) {
        return Forge.create(spec, this.path, parent);
    }
};

/** Defines a view class under the name the server's specs give, on the base named (or the plain view). */
Forge.define = function (name, members, base) {
    var Base = base ? Forge.classes[base] : Forge.View;
    var View = function (spec, path) {
        Forge.View.call(this, spec, path);
    };
    View.prototype = Object.create(Base.prototype);
    for (var member in members) {
        View.prototype[member] = members[member];
    }
    Forge.classes[name] = View;
    return View;
};

/** Builds the view of a spec under the container's path, in the parent element, with the data it had last. */
Forge.create = function (spec, containerPath, parent) {
    var path = containerPath + '/' + spec.id;
    Forge.remove(path);
    var View = Forge.classes[spec.view] || Forge.View;
    var view = new View(spec, path);
    Forge.views[path] = view;
    view.init();
    if (Forge.controllers[spec.view]) {
        Forge.controllers[spec.view](view);
    }
    if (parent) {
        parent.appendChild(view.el);
    }
    if (Forge.data[path]) {
        view.update(Forge.data[path]);
    }
    return view;
};

/** Forgets the view at the path and the views inside it. */
Forge.remove = function (path) {
    for (var p in Forge.views) {
        if (p === path || p.indexOf(path + '/') === 0) {
            delete Forge.views[p];
        }
    }
};

/** Takes a message of the events: the session, the root, a view's data, pop-ups, pages and downloads to open. */
Forge.receive = function (message) {
    var view;
    switch (message.type) {
    case 'session':
        Forge.Stream.id = window.name = message.id;
        Forge.Stream.post('root');
        break;
    case 'root':
        Forge.remove('/main');
        Forge.create(message.spec, '', Forge.clear(Forge.main));
        break;
    case 'data':
        Forge.data[message.path] = message.data;
        view = Forge.views[message.path];
        if (view) {
            view.update(message.data);
        }
        break;
    case 'showPopUp':
        view = Forge.create(message.spec, '', Forge.el('div', 'popup', document.body));
        Forge.place(view);
        break;
    case 'removePopUp':
        view = Forge.views['/' + message.id];
        if (view) {
            Forge.remove(view.path);
            view.el.parentNode.parentNode.removeChild(view.el.parentNode);
        }
        break;
    case 'download':
        if (!message.newWindow) {
            // A link that downloads, so the page stays.
            var link = Forge.el('a', '', document.body);
            link.href = message.url;
            link.setAttribute('download', '');
            link.click();
            document.body.removeChild(link);
            break;
        }
        window.open(message.url);
        break;
    case 'openWebPage':
        if (message.newWindow) {
            window.open(message.url);
        } else {
            location.href = message.url;
        }
        break;
    }
};

/** Places a pop-up below the view its config names (reference), or where its position says. */
Forge.place = function (view) {
    var box = view.el.parentNode;
    var config = view.config || {};
    var reference = config.reference && Forge.views[config.reference];
    if (reference) {
        var rect = reference.el.getBoundingClientRect();
        box.style.top = rect.bottom + 'px';
        box.style.left = (config.alignRight ? Math.max(0, rect.right - box.offsetWidth) : rect.left) + 'px';
    } else if (config.position) {
        box.style.top = (config.position.y || config.position.top || 0) + 'px';
        box.style.left = (config.position.x || config.position.left || 0) + 'px';
    }
};

/* ---- Custom views: their children placed by their layout ---- */

/** Places a layout's part (layout, child, separator, spacer) in the parent element. */
Forge.layout = function (spec, parent, children) {
    var el;
    if (spec.type === 'layout') {
        el = Forge.el('div', 'layout ' + spec.id + ' ' + (spec.style || ''), parent);
        for (var i = 0; i < spec.config.specs.length; i++) {
            Forge.layout(spec.config.specs[i], el, children);
        }
    } else if (spec.type === 'child') {
        if (!children[spec.id]) {
            return;
        }
        el = children[spec.id].el;
        parent.appendChild(el);
    } else {
        el = Forge.el('div', spec.type + ' ' + (spec.style || ''), parent);
    }
    var c = spec.constraints || {};
    if (c.fixedWidth) {
        el.style.width = c.fixedWidth + 'px';
        el.style.flex = 'none';
    }
    if (c.fixedHeight) {
        el.style.height = c.fixedHeight + 'px';
    }
    if (c.minimumWidth) {
        el.style.minWidth = c.minimumWidth + 'px';
    }
    if (c.weight) {
        el.style.flexGrow = c.weight;
    }
};

Forge.define('CustomView', {
    init: function () {
        this.build(this.config || {});
    },
    /** Builds the children of the config and places them by its layout (all of them, in order, without one). */
    build: function (config) {
        Forge.clear(this.el);
        var box = this.body = this.box ? this.box() : this.el;
        var children = {};
        var specs = config.children || [];
        for (var i = 0; i < specs.length; i++) {
            children[specs[i].id] = this.child(specs[i], config.layout ? null : box);
        }
        if (config.layout) {
            Forge.layout(config.layout, box, children);
        }
    },
    setData: function (data) {
        if (data && data.children) {
            this.build({ children: data.children, layout: data.layout });
        }
    }
});

Forge.define('CustomWidget', {
    setData: function (selected) {
        this.el.className = this.el.className.replace(/ selected/g, '') + (selected === true ? ' selected' : '');
        if (this.config.clickable) {
            this.el.className += ' clickable';
        }
    }
}, 'CustomView');

Forge.define('CollapsibleWidget', {
    box: function () {
        this.title = Forge.el('div', 'title', this.el, this.config.title);
        if (!this.config.hideToggle) {
            this.toggle = Forge.el('span', 'toggle', this.title, this.config.collapsed ? '+' : '-');
        }
        var body = Forge.el('div', 'body', this.el);
        body.style.display = this.config.collapsed ? 'none' : '';
        return body;
    }
}, 'CustomView');

Forge.define('Toolbar', {
    init: function () {
        this.el.className += ' ' + (this.config.style || 'normal');
        this.build(this.config);
    }
}, 'CustomView');

/** A dialog: its title, its children, and a button an action. */
Forge.define('Dialog', {
    box: function () {
        this.title = Forge.el('div', 'title', this.el);
        var body = Forge.el('div', 'body', this.el);
        this.buttons = Forge.el('div', 'buttons', this.el);
        return body;
    },
    setData: function (data) {
        if (data.title !== undefined) {
            Forge.clear(this.title).appendChild(document.createTextNode(Forge.text(data.title)));
        }
        var list = data.actions || data.buttons;
        if (list) {
            Forge.clear(this.buttons);
            for (var i = 0; i < list.length; i++) {
                var button = Forge.el('button', '', this.buttons, list[i].label);
                button.setAttribute('data-index', i);
                button.disabled = list[i].disabled === true;
            }
        }
        var states = data.buttonStates || data.changedButtons || [];
        for (var j = 0; j < states.length; j++) {
            var b = this.buttons.childNodes[states[j].index];
            if (b) {
                b.disabled = states[j].disabled === true;
                b.style.display = states[j].visible === false ? 'none' : '';
            }
        }
    }
}, 'CustomView');
Forge.define('Dialog2', {}, 'Dialog');

Forge.define('PopUpView', {
    box: function () {
        this.close = Forge.el('span', 'close', this.el, 'x');
        return Forge.el('div', 'body', this.el);
    }
}, 'CustomView');

/* ---- Atomic views ---- */

Forge.define('Label', {
    setData: function (data) {
        Forge.clear(this.el).appendChild(document.createTextNode(Forge.text(data.content)));
        if (this.config) {
            this.el.className += ' clickable';
        }
        if (data.alignment) {
            this.el.className += ' ' + data.alignment;
        }
    }
});

Forge.define('Button', {
    init: function () {
        this.button = Forge.el('button', '', this.el);
    },
    setData: function (data) {
        Forge.clear(this.button).appendChild(document.createTextNode(Forge.text(data.content)));
        this.button.disabled = data.disabled === true;
    }
});

Forge.define('ToolbarButton', {
    init: function () {
        this.button = Forge.el('button', '', this.el);
    },
    setData: function (data) {
        Forge.clear(this.button).appendChild(document.createTextNode(Forge.text(data.label)));
        this.button.title = Forge.text(data.title);
        this.button.disabled = data.disabled === true;
        this.button.className = data.selected ? 'selected' : '';
        this.el.style.display = data.hide ? 'none' : '';
    }
});

/** A text input: its value, sent with setValue when changed. */
Forge.define('TextField', {
    tag: 'input',
    init: function () {
        this.input = Forge.el(this.tag, '', this.el);
    },
    setData: function (data) {
        if (data.passwordMode) {
            this.input.type = 'password';
        }
        if (document.activeElement !== this.input || !this.sent) {
            this.input.value = data.value === null || data.value === undefined ? '' : Forge.text(data.value);
        }
        this.input.disabled = data.disabled === true;
        this.input.readOnly = data.readOnly === true;
        this.input.placeholder = data.placeHolder || '';
        this.el.className = this.el.className.replace(/ invalid/g, '') + (data.invalid ? ' invalid' : '');
    }
});
Forge.define('NumberField', {}, 'TextField');
Forge.define('TextArea', { tag: 'textarea' }, 'TextField');
Forge.define('Filter', {}, 'TextField');

Forge.define('CheckBox', {
    init: function () {
        this.input = Forge.el('input', '', this.el);
        this.input.type = 'checkbox';
    },
    setData: function (data) {
        this.input.checked = data.value === true;
        this.input.disabled = data.disabled === true;
    }
});

Forge.define('DropDown', {
    init: function () {
        this.select = Forge.el('select', '', this.el);
    },
    setData: function (data) {
        if (data.options) {
            Forge.clear(this.select);
            for (var i = 0; i < data.options.length; i++) {
                Forge.el('option', '', this.select, Forge.text(data.options[i]));
            }
        }
        if (data.currentIndex !== undefined) {
            this.select.selectedIndex = data.currentIndex;
        }
        this.select.disabled = data.disabled === true;
    }
});

/** A selector: its value, and a pop-up with the views that the server builds when it shows (all, my, results). */
Forge.define('Selector', {
    init: function () {
        this.value = Forge.el('span', 'value', this.el);
        this.open = Forge.el('button', 'open', this.el, '\u25be');
        this.popup = Forge.el('div', 'selectorPopup', this.el);
        this.popup.style.display = 'none';
    },
    setData: function (data) {
        if (data.value !== undefined) {
            Forge.clear(this.value).appendChild(document.createTextNode(Forge.text(data.value)));
        }
        if (data.closePopUp) {
            this.popup.style.display = 'none';
        }
        var parts = ['all', 'my', 'favorites', 'recent', 'result'];
        for (var i = 0; i < parts.length; i++) {
            var spec = data[parts[i] + 'ViewSpec'];
            if (spec) {
                var part = Forge.el('div', 'part', this.popup);
                Forge.el('div', 'title', part, data[parts[i] + 'Label'] || (parts[i] === 'result' ? data.resultsCount : ''));
                this.child(spec, part);
            }
        }
    }
});

Forge.define('Menu', {
    init: function () {
        this.label = Forge.el('button', 'label', this.el);
        this.items = Forge.el('div', 'items', this.el);
    },
    setData: function (data) {
        if (data.label !== undefined) {
            Forge.clear(this.label).appendChild(document.createTextNode(Forge.text(data.label)));
        }
        this.label.disabled = data.disabled === true;
        Forge.clear(this.items);
        Forge.menuItems(this.items, data.items || []);
    }
});

/** Lists a menu's items (label, className, sub-menu items), each with its index. */
Forge.menuItems = function (parent, items) {
    for (var i = 0; i < items.length; i++) {
        var item = Forge.el('div', 'item ' + (items[i].className || ''), parent, Forge.text(items[i].label));
        item.setAttribute('data-index', i);
    }
};

/** The atomic toolbar: its items by type (button, drop-down, menu, label, spring, strut), each with its index. */
Forge.define('Toolbar2', {
    setData: function (data) {
        if (data.style) {
            this.el.className = 'view Toolbar2 ' + data.style;
        }
        if (data.items) {
            this.items = data.items;
        }
        for (var u = 0; u < (data.updatedItems || []).length; u++) {
            this.items[data.updatedItems[u].index] = data.updatedItems[u].item;
        }
        if (data.items || data.updatedItems) {
            this.render(this.items);
        }
    },
    render: function (items) {
        Forge.clear(this.el);
        for (var i = 0; i < items.length; i++) {
            var item = items[i];
            var el = Forge.el('span', 'item ' + item.type, this.el);
            el.setAttribute('data-index', i);
            if (item.type === 'ButtonItem') {
                var button = Forge.el('button', item.pressed ? 'selected' : '', el, Forge.text(item.label));
                button.disabled = item.disabled === true;
            } else if (item.type === 'DropDownItem') {
                var select = Forge.el('select', '', el);
                for (var j = 0; j < item.items.length; j++) {
                    Forge.el('option', '', select, Forge.text(item.items[j]));
                }
                select.selectedIndex = item.current;
            } else if (item.type === 'MenuItem') {
                Forge.el('button', 'label', el, Forge.text(item.label));
                Forge.menuItems(Forge.el('div', 'items', el), item.menuItems || []);
            } else if (item.type === 'LabelItem') {
                el.appendChild(document.createTextNode(Forge.text(item.content)));
            } else if (item.type === 'SpringItem') {
                el.style.flexGrow = item.weight || 1;
            } else if (item.type === 'StrutItem') {
                el.style.width = item.size + 'px';
            }
        }
    }
});

Forge.define('ListView', {
    setData: function (data) {
        var list = Forge.clear(this.el);
        for (var i = 0; i < (data.items || []).length; i++) {
            Forge.el('div', 'item', list, Forge.text(data.items[i]));
        }
    }
});

Forge.define('PreFormattedText', {
    setData: function (data) {
        Forge.el('pre', '', Forge.clear(this.el), data.text);
    }
});

Forge.define('AlarmCounts', {
    setData: function (data) {
        Forge.clear(this.el);
        var counts = ['fatalCount', 'criticalCount', 'warningCount'];
        for (var i = 0; i < counts.length; i++) {
            Forge.el('span', 'count ' + counts[i], this.el, Forge.text(data[counts[i]]));
        }
    }
});

/** A bar of max cells, barNumber of them filled in the colors given. */
Forge.define('NumberBar', {
    setData: function (data) {
        Forge.clear(this.el);
        for (var i = 0; i < data.max; i++) {
            var cell = Forge.el('span', 'cell', this.el);
            if (i < data.barNumber) {
                cell.style.background = data.color[i % data.color.length];
            }
        }
    }
});

/** A bar whose parts are the values, each its share of max. */
Forge.define('StackingBar', {
    colors: ['#ce1126', '#f39c12', '#f1c40f', '#248bf2'],
    setData: function (data) {
        Forge.clear(this.el);
        for (var i = 0; i < data.values.length; i++) {
            var part = Forge.el('span', 'part', this.el, data.values[i]);
            part.style.width = (100 * data.values[i] / data.max) + '%';
            part.style.background = this.colors[i % this.colors.length];
        }
    }
});

Forge.define('FileUpload', {
    init: function () {
        this.input = Forge.el('input', '', this.el);
        this.input.type = 'file';
        this.message = Forge.el('div', 'message', this.el);
    },
    setData: function (data) {
        Forge.clear(this.message).appendChild(document.createTextNode(Forge.text(data.message)));
        if (data.openDialog) {
            this.input.multiple = data.openDialog.multiple === true;
        }
    }
});

/** A portal view through the adapter book whose id is its data. */
Forge.define('WCFAdapter', {
    setData: function (book) {
        if (!this.frame) {
            this.frame = Forge.el('iframe', '', this.el);
        }
        this.frame.src = 'adapter/' + book;
    }
});

Forge.define('StartupTracker', {
    setData: function (data) {
        Forge.clear(this.el).appendChild(document.createTextNode(Forge.text(data.message)));
    }
});

Forge.define('ErrorView', {
    init: function () {
        Forge.el('div', 'error', this.el, 'Error in view ' + this.config.arguments.join(', '));
    }
});

/* ---- Switchables: a view that shows the child view its data names ---- */

/** Shows the view of data.spec, a new one only when the spec changes. */
Forge.define('Switch', {
    init: function () {
        this.body = Forge.el('div', 'body', this.el);
    },
    show: function (spec) {
        var key = spec ? JSON.stringify(spec) : '';
        if (key !== this.shown) {
            this.shown = key;
            Forge.clear(this.body);
            if (spec) {
                this.child(spec, this.body);
            }
        }
    },
    setData: function (data) {
        if (data && data.spec !== undefined) {
            this.show(data.spec);
        }
    }
});

Forge.define('TabManager', {
    init: function () {
        this.tabs = Forge.el('div', 'tabs', this.el);
        this.body = Forge.el('div', 'body', this.el);
    },
    setData: function (data) {
        if (data.labels) {
            this.labels = data.labels;
        }
        if (data.currentIndex !== undefined) {
            this.current = data.currentIndex;
        }
        Forge.clear(this.tabs);
        for (var i = 0; i < (this.labels || []).length; i++) {
            var tab = Forge.el('span', 'tab' + (i === this.current ? ' current' : ''), this.tabs, Forge.text(this.labels[i]));
            tab.setAttribute('data-index', i);
        }
        Forge.classes.Switch.prototype.setData.call(this, data);
    },
    show: Forge.classes.Switch.prototype.show
});

Forge.define('Wizard', {
    init: function () {
        this.labels = Forge.el('div', 'steps', this.el);
        this.body = Forge.el('div', 'body', this.el);
        this.buttons = Forge.el('div', 'buttons', this.el);
        var names = ['previous', 'next', 'finish', 'cancel'];
        for (var i = 0; i < names.length; i++) {
            var button = Forge.el('button', '', this.buttons, this.config[names[i] + 'ButtonText']);
            button.setAttribute('data-index', names[i]);
        }
    },
    setData: function (data) {
        if (data.labels) {
            Forge.clear(this.labels);
            for (var i = 0; i < data.labels.length; i++) {
                Forge.el('span', 'step ' + data.labels[i].styles.join(' '), this.labels, Forge.text(data.labels[i].data));
            }
        }
        var states = data.buttonStates || [];
        for (var j = 0; j < states.length; j++) {
            for (var b = this.buttons.firstChild; b; b = b.nextSibling) {
                if (b.getAttribute('data-index') === states[j].index) {
                    b.disabled = states[j].disabled === true;
                }
            }
        }
        Forge.classes.Switch.prototype.setData.call(this, data);
    },
    show: Forge.classes.Switch.prototype.show
});

/** The views of its items, in a row or a column. */
Forge.define('Iterator', {
    setData: function (data) {
        if (!data.children) {
            return;
        }
        this.el.className = 'view Iterator ' + data.layoutMode;
        Forge.clear(this.el);
        for (var i = 0; i < data.children.length; i++) {
            this.child(data.children[i], this.el);
        }
    }
});

/** The domains' tiles (counts a state), the current domain's view, and the mini tiles of the others. */
Forge.define('DomainViewer', {
    init: function () {
        this.tiles = Forge.el('div', 'tiles', this.el);
        this.mini = Forge.el('div', 'miniTiles', this.el);
        this.body = Forge.el('div', 'body', this.el);
    },
    tile: function (parent, tile, current) {
        var states = this.config.states;
        var el = Forge.el('div', 'tile' + (tile.id === current ? ' current' : ''), parent);
        el.setAttribute('data-domain', tile.id);
        Forge.el('div', 'label', el, tile.label + ' (' + tile.total + ')');
        for (var i = 0; i < tile.counts.length; i++) {
            var count = Forge.el('span', 'state', el, tile.counts[i]);
            count.setAttribute('data-state', states[i].cellState);
            count.style.borderColor = states[i].color;
        }
        var unknown = Forge.el('span', 'state', el, tile.unknown);
        unknown.setAttribute('data-state', this.config.unknownState.cellState);
        unknown.style.borderColor = this.config.unknownState.color;
    },
    setData: function (data) {
        if (data.tiles) {
            Forge.clear(this.tiles);
            for (var i = 0; i < data.tiles.length; i++) {
                this.tile(this.tiles, data.tiles[i], data.currentDomain);
            }
        }
        if (data.miniTiles) {
            Forge.clear(this.mini);
            for (var j = 0; j < data.miniTiles.length; j++) {
                this.tile(this.mini, data.miniTiles[j], data.currentDomain);
            }
        }
        Forge.classes.Switch.prototype.setData.call(this, data);
    },
    show: Forge.classes.Switch.prototype.show
});

window.onload = function () {
    Forge.main = Forge.el('div', 'main', document.body);
    Forge.Stream.start();
};
window.onpagehide = Forge.Stream.stop;
