// The portal pages' scripts, containers, inputs and wizards. Plain ES5 on Prototype 1.7.3.
//
// Built on the shell (shell.js): Component, Portal.fireAction / Portal.request / Portal.update, LayoutManager, Popup,
// Dialog. Each class does what the Java that writes its call shows:
// - tabs: TabbedPane (the tab strip; a loader fetches a tab's view), TabContainer (the classic tabs) and
//   TabContainer.loadTab (the selectTab action, whose "view" part fills the tab panel);
// - split panes: HorizontalSplitPane and VerticalSplitPane (two panes and a divider that moves; the positionChanged
//   action keeps the position), SplitPane.TitledPanel;
// - layouts: ColumnLayout, GridLayout, IteratorLayout (their windows in rows and columns), FixedLayout,
//   ColumnPortalLayout, FixedPortalLayout (edit mode: dragged windows, the properties popup), FixedPortletContainer,
//   PortletBox (a portlet's window and its window menu), CollapsibleColumn, BeanInputContainer,
//   OrientationSwitch (the setOrientation action for the window's orientation);
// - inputs: InputComponent (a field's form posts its value with the update action), InputComponent.createComboxBox
//   (a drop-down table whose chosen row's label fills the field), Object.copy (an answer's field values),
//   OptionSelect, MultiSelect;
// - wizards: WizardComponent (its buttons post prevCard, nextCard, finish, cancel; a "card" answer replaces the card,
//   a "dialog" answer shows a dialog), Wizard (the dialog wizards: prev, next, finish), the export wizard.

(function () {
'use strict';

var global = window;

// The wcf:attrs of an element ("row: 0, col: 1") as an object of strings.
function attrsOf(element) {
    var result = {};
    var text = element.getAttribute('wcf:attrs');
    if (text) {
        text.split(',').each(function (pair) {
            var i = pair.indexOf(':');
            if (i > 0) {
                result[pair.substring(0, i).strip()] = pair.substring(i + 1).strip();
            }
        });
    }
    return result;
}

function number(value, otherwise) {
    var n = parseInt(value, 10);
    return isNaN(n) ? otherwise : n;
}

// The windows of a container: its child elements.
function windowsOf(element) {
    return $(element).childElements().filter(function (child) {
        return child.tagName.toLowerCase() !== 'script' && child.tagName.toLowerCase() !== 'style';
    });
}

// Puts the windows of element in the cells of a grid: place(attrs, index) gives {row, col, rowspan, colspan}, or
// null for the next free cell.
function layoutGrid(element, hspacing, vspacing, place, columns) {
    element.style.display = 'grid';
    element.style.columnGap = number(hspacing, 0) + 'px';
    element.style.rowGap = number(vspacing, 0) + 'px';
    element.style.alignItems = 'start';
    element.style.overflow = 'auto';
    if (columns) {
        element.style.gridTemplateColumns = 'repeat(' + columns + ', auto)';
    }
    windowsOf(element).each(function (box, index) {
        box.style.position = 'relative';
        var cell = place ? place(attrsOf(box), index) : null;
        if (cell) {
            box.style.gridRow = (cell.row + 1) + ' / span ' + cell.rowspan;
            box.style.gridColumn = (cell.col + 1) + ' / span ' + cell.colspan;
        }
    });
}

function cellOf(attrs) {
    return { row: number(attrs.row, 0), col: number(attrs.col, 0), rowspan: number(attrs.rowspan, 1), colspan: number(attrs.colspan, 1) };
}

// The fields inside an element as request parameters (its buttons left out).
function fieldsOf(element) {
    return Form.serializeElements(element.select('input:not([type=button]):not([type=submit]), select, textarea'), true);
}

// Observes an event of an element for the newest component on it only (an answer may make the component again).
function observe(element, name, handler) {
    var key = '_wcf_' + name;
    if (element[key]) {
        element.stopObserving(name, element[key]);
    }
    element[key] = handler;
    element.observe(name, handler);
}

// ---------------------------------------------------------------------------------------------------------------------
// Tabs
// ---------------------------------------------------------------------------------------------------------------------

// A tab, and the chosen one.
var TAB_STYLE = 'display: inline-block; padding: 2px 10px; margin-right: 2px; border: 1px solid #ccc; border-bottom: none';

function markTab(link, chosen) {
    link[chosen ? 'addClassName' : 'removeClassName']('selected');
    link.style.fontWeight = chosen ? 'bold' : '';
}

// new TabbedPane(element, currentId, [{id, label}], {loader, path, onChange, tabAnnotation, tabAnnotationID}): the tab
// strip goes in the element's .tabPanel; a click selects a tab: the loader fetches its view, or else the tab's child of
// the .tabPanelContainer shows.
var TabbedPane = Class.create(Component, {
    initialize: function ($super, element, currentId, tabs, options) {
        options = options || {};
        $super(element, options.path, options);
        this.tabs = tabs || [];
        this.currentId = currentId;
        this.strip = this.element.down('.tabPanel');
        this.container = this.element.down('.tabPanelContainer');
        this.strip.update('');
        this.tabs.each(function (tab) {
            var link = new Element('a', { href: '#', 'class': 'tab', style: TAB_STYLE });
            link.update(String(tab.label).escapeHTML());
            link.observe('click', function (event) {
                event.stop();
                this.select(tab.id);
            }.bind(this));
            tab.element = link;
            this.strip.insert(link);
        }, this);
        if (options.tabAnnotation != null) {
            var annotation = new Element('span', { id: options.tabAnnotationID, 'class': 'tabAnnotation' });
            annotation.update(options.tabAnnotation);
            this.strip.insert(annotation);
        }
        this.mark();
        if (!options.loader) {
            this.showChild();
        }
    },

    mark: function () {
        this.tabs.each(function (tab) {
            markTab(tab.element, tab.id === this.currentId);
        }, this);
    },

    showChild: function () {
        var children = this.container ? this.container.childElements() : [];
        this.tabs.each(function (tab, index) {
            if (children[index]) {
                children[index][tab.id === this.currentId ? 'show' : 'hide']();
            }
        }, this);
    },

    select: function (id) {
        this.currentId = id;
        this.mark();
        if (this.options.loader) {
            this.options.loader(this, id);
        } else {
            this.showChild();
            LayoutManager.layout();
        }
        if (this.options.onChange) {
            this.options.onChange(id);
        }
    },

    reloadLabels: function (labels) {
        this.tabs.each(function (tab, index) {
            if (labels[index] != null) {
                tab.element.update(String(labels[index]).escapeHTML());
            }
        });
    }
});

// new TabContainer(element, guid, path, [{id, label, component, loadCoop, rendered}], currentIndex): the classic tabs,
// in #GUID_viewsArea; a tab whose view is in the page shows it, another is fetched.
var TabContainer = Class.create(Component, {
    initialize: function ($super, element, guid, path, tabs, currentIndex) {
        $super(element, path);
        this.guid = guid;
        this.tabs = tabs || [];
        this.current = currentIndex || 0;
        var area = $(guid + '_viewsArea');
        this.tabs.each(function (tab, index) {
            var link = new Element('a', { href: '#', 'class': 'tab', style: TAB_STYLE });
            link.update(String(tab.label).escapeHTML());
            link.observe('click', function (event) {
                event.stop();
                this.select(index);
            }.bind(this));
            tab.element = link;
            if (area) {
                area.insert(link);
            }
        }, this);
        this.mark();
    },

    mark: function () {
        this.tabs.each(function (tab, index) {
            markTab(tab.element, index === this.current);
        }, this);
    },

    // The view's body (#ID_componentBody) sits in a div of its own.
    panel: function (tab) {
        var body = $(tab.id + '_componentBody');
        return body ? body.up() : null;
    },

    select: function (index) {
        var tab = this.tabs[index];
        var old = this.tabs[this.current];
        this.current = index;
        this.mark();
        var oldPanel = old && this.panel(old);
        if (tab.rendered && this.panel(tab)) {
            if (oldPanel) {
                oldPanel.hide();
            }
            var panel = this.panel(tab);
            panel.style.visibility = '';
            panel.show();
            this.fireAction({ _action: 'updateSelectedView', id: tab.component });
            LayoutManager.layout();
            return;
        }
        var target = new Element('div');
        if (oldPanel) {
            oldPanel.insert({ after: target });
            oldPanel.hide();
        } else {
            this.element.insert(target);
        }
        tab.rendered = true;
        this.fireAction({ _action: 'selectTab', id: tab.component }, null, { target: target });
    },

    reloadLabels: function (labels) {
        TabbedPane.prototype.reloadLabels.call(this, labels);
    },

    // The views of the other tabs are fetched again when chosen.
    flushCachedPanels: function () {
        this.tabs.each(function (tab, index) {
            var panel = index !== this.current && tab.rendered && this.panel(tab);
            if (panel) {
                Component.releaseWithin(panel, true);
                panel.remove();
                tab.rendered = false;
            }
        }, this);
    }
});

// The loader of a TabbedPane: the selectTab action; its "view" part fills the tab panel.
TabContainer.loadTab = function (pane, id) {
    var container = pane.container;
    Portal.request(pane.path, { _action: 'selectTab', id: id }, {
        apply: false,
        onSuccess: function (transport) {
            Portal.update(container, transport.responseText || '');
            LayoutManager.layout();
        }
    });
};

// ---------------------------------------------------------------------------------------------------------------------
// Split panes
// ---------------------------------------------------------------------------------------------------------------------

// new HorizontalSplitPane(element, position, path, ..., proportional) (the panes one above the other) and
// new VerticalSplitPane(...) (side by side): the element's two child divs (or forms) with a divider between them; position is
// the first pane's size (a CSS length, or pixels; 'null' for half); a moved divider posts positionChanged.
var SplitPane = Class.create(Component, {
    vertical: false,

    initialize: function ($super, element, position, path, options, proportional) {
        $super(element, path, options || {});
        this.proportional = !!proportional;
        var el = this.element;
        var panes = el.childElements().filter(function (child) {
            return /^(div|form)$/i.test(child.tagName);
        });
        this.first = panes[0];
        this.second = panes[1];
        this.divider = new Element('div', { 'class': 'splitDivider' });
        this.divider.setStyle({ flex: '0 0 6px', background: '#ccc', cursor: this.vertical ? 'col-resize' : 'row-resize' });
        this.first.insert({ after: this.divider });
        el.setStyle({ display: 'flex', flexDirection: this.vertical ? 'row' : 'column' });
        this.second.show();
        this.second.setStyle({ flex: '1 1 auto', overflow: 'auto', minWidth: '0', minHeight: '0' });
        this.first.setStyle({ overflow: 'auto', minWidth: '0', minHeight: '0' });
        this.setPosition(position && position !== 'null' ? position : '50%');
        this.divider.observe('mousedown', this.startDrag.bind(this));
    },

    setPosition: function (position) {
        this.position = /^\d+$/.test(position) ? position + 'px' : position;
        this.first.style.flex = '0 0 ' + this.position;
    },

    layout: function () {
        // The panes one above the other need a height: the one available, or else their content's.
        if (!this.vertical) {
            var size = LayoutManager.availableSize(this.element);
            if (size.height) {
                LayoutManager.setSize(this.element, null, size.height);
            }
        }
    },

    startDrag: function (event) {
        event.stop();
        var start = this.vertical ? event.pointerX() : event.pointerY();
        var size = this.vertical ? this.first.offsetWidth : this.first.offsetHeight;
        var whole = this.vertical ? this.element.clientWidth : this.element.clientHeight;
        var pane = this;
        var move = function (e) {
            var now = pane.vertical ? e.pointerX() : e.pointerY();
            pane.setPosition(Math.max(0, size + now - start) + 'px');
        };
        var up = function (e) {
            document.stopObserving('mousemove', move);
            document.stopObserving('mouseup', up);
            var now = pane.vertical ? e.pointerX() : e.pointerY();
            var px = Math.max(0, size + now - start);
            pane.setPosition(pane.proportional && whole ? Math.round(px * 100 / whole) + '%' : px + 'px');
            LayoutManager.layout();
            pane.fireAction({ _action: 'positionChanged', position: pane.position });
        };
        document.observe('mousemove', move);
        document.observe('mouseup', up);
    }
});

var HorizontalSplitPane = Class.create(SplitPane, { vertical: false });
var VerticalSplitPane = Class.create(SplitPane, { vertical: true });

// new SplitPane.TitledPanel(id): a pane with a title bar above its view's body, which fills the rest.
SplitPane.TitledPanel = Class.create({
    initialize: function (element) {
        this.element = $(element);
        LayoutManager.register(this);
    },

    layout: function () {
        var el = this.element;
        var header = el.down('.splitHeader');
        var body = header && header.next();
        if (body && el.clientHeight) {
            LayoutManager.setSize(body, null, el.clientHeight - header.offsetHeight);
        }
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Layouts
// ---------------------------------------------------------------------------------------------------------------------

// new ColumnLayout(element, hspacing, vspacing, count): each window in its row and column (wcf:attrs row, col).
var ColumnLayout = Class.create({
    initialize: function (element, hspacing, vspacing) {
        this.element = $(element);
        layoutGrid(this.element, hspacing, vspacing, cellOf);
    }
});

// new GridLayout(element, hspacing, vspacing, count): each window in its cell (row, col, rowspan, colspan).
var GridLayout = Class.create({
    initialize: function (element, hspacing, vspacing) {
        this.element = $(element);
        layoutGrid(this.element, hspacing, vspacing, cellOf);
    }
});

// new IteratorLayout(element, path, hspacing, vspacing, count, columns, ...): the windows of the objects, in rows of
// columns windows (one row when columns is 0).
var IteratorLayout = Class.create(Component, {
    initialize: function ($super, element, path, hspacing, vspacing, count, columns) {
        $super(element, path);
        var n = number(columns, 0) > 0 ? number(columns, 0) : Math.max(1, number(count, 1));
        layoutGrid(this.element, hspacing, vspacing, null, n);
    }
});

// new FixedLayout(element, width, height): the windows keep their own places (left, top); the body holds them.
var FixedLayout = Class.create({
    initialize: function (element, width, height) {
        this.element = $(element);
        this.element.setStyle({ position: 'relative', minWidth: number(width, 0) + 'px', minHeight: number(height, 0) + 'px' });
    }
});

// new ColumnPortalLayout(element, path, columns): the portal's columns (.portalColumn) side by side, each as wide.
var ColumnPortalLayout = Class.create(Component, {
    initialize: function ($super, element, path, columns) {
        $super(element, path);
        this.element.setStyle({ display: 'flex', alignItems: 'flex-start', overflow: 'auto' });
        this.element.select('.portalColumn').each(function (column) {
            column.setStyle({ position: 'relative', flex: '1 1 0', minWidth: '0' });
        });
    }
});

// The window of a portlet (PortletBox, on GUID_window, with the portlet's path): its title bar's controls get text
// buttons; showMenu fetches the portal's windowMenu part for the portlet and shows it; toggleState as NestedBox.
var PortletBox = Class.create(NestedBox, {
    initialize: function ($super, element, path) {
        $super(element, path);
        if (this.element) {
            this.element.setStyle({ border: '1px solid #bbc', background: '#fff' });
            this.element.down('.header').setStyle({ background: '#e4e8ee', padding: '2px 4px', overflow: 'hidden' });
            this.element.down('.header .controls').setStyle({ float: 'right' });
            this.element.select('.header .controls img[wcf\\:action]').each(function (img) {
                var action = img.getAttribute('wcf:action');
                var button = new Element('span', { 'class': 'controlButton', title: img.getAttribute('title') || '' });
                button.setAttribute('wcf:action', action);
                button.update(action === 'showMenu' ? '\u25be' : action === 'toggleState' ? '\u2013' : action === 'showHelp' ? '?' : '\u2022');
                img.style.display = 'none';
                img.parentNode.insertBefore(button, img);
            });
        }
    },

    portlet: function () {
        return this.element.up('.portlet');
    },

    // The portal's path and the portlet's id in it.
    containerPath: function () {
        return this.path.substring(0, this.path.lastIndexOf('/'));
    },

    portletKey: function () {
        return this.path.substring(this.path.lastIndexOf('/') + 1);
    },

    showMenu: function (event, button) {
        var self = this;
        Portal.request(this.containerPath(), { _part: 'windowMenu', id: this.portletKey() }, {
            apply: false,
            onSuccess: function (transport) {
                var items = (transport.responseText || '').replace(/<item\s+action="([^"]*)"[^>]*><!\[CDATA\[([\s\S]*?)\]\]><\/item>/g,
                    '<li wcf:menuaction="$1">$2</li>');
                PopupMenu.show(button, items);
                var layer = Popup.stack.last();
                layer.select('li[wcf\\:menuaction]').each(function (item) {
                    item.observe('click', function (e) {
                        self.menuAction(item.getAttribute('wcf:menuaction'), e, button);
                    });
                });
            }
        });
    },

    // A chosen item of the window menu: the portal's actions go to the portal, the others open the portlet's parts.
    menuAction: function (action, event, button) {
        var container = this.containerPath();
        if (action === 'togglePortlet') {
            Portal.fireAction(container, { _action: action, id: this.portletKey() });
        } else if (action === 'removePortlet') {
            Portal.fireAction(container, { _action: action, portlet: this.portlet().id });
        } else if (action === 'showEditorDialog') {
            Dialog.show(this.path + '/wcf.portletEditor');
        } else if (action === 'showShareDialog') {
            // The save dialog (savePortlet) makes the window's view one of the module's own; its form names the window.
            var key = this.portletKey();
            Portal.request(container + '/wcf.saveMetricsPortletDialog', { wid: key }, {
                apply: false,
                onSuccess: function (transport) {
                    var field = Dialog.showHtml(transport.responseText || '').down('input[name=windowId]');
                    if (field) {
                        field.value = key;
                    }
                }
            });
        } else if (action === 'invokeExportWizard') {
            WizardComponent.invokeExportWizard(Portal.contextPath() + '/fragment' + this.path);
        } else if (action === 'showHelp') {
            this.showHelp(event, button);
        } else {
            Portal.fireAction(this.path, { _action: action });
        }
    },

    showHelp: function (event, button) {
        Popup.showTransient(button, this.path, { _part: 'contextHelp' });
    }
});

var BUTTON_STYLE = 'cursor: pointer; display: inline-block; padding: 1px 4px; border: 1px solid #bbc; margin: 0 3px 2px 0';

// new FixedPortalLayout(element, guid, path, readOnly): the portlets stand at their windows' places (left, top). In edit
// mode a window's title bar drags it (the glass pane over the portlets meanwhile), and the new place is kept
// (updateWindowConfig: the portlet, x, y); a click on the title bar opens the window's properties popup, whose
// buttons name their actions, with the Done bar; Done closes them. The edit parts are hidden until then.
var FixedPortalLayout = Class.create(Component, {
    initialize: function ($super, element, guid, path, readOnly) {
        $super(element, path);
        this.guid = guid;
        this.readOnly = readOnly;
        this.offers = [];
        var el = this.element;
        el.setStyle({ position: 'relative', overflow: 'auto' });
        this.editBar = el.down('.editBar');
        this.glass = el.down('.portalGlasspane');
        this.properties = el.down('form.portletLayoutProperties');
        [this.editBar, this.glass, el.down('.rubberband'), this.properties].each(function (part) {
            if (part) {
                part.hide();
            }
        });
        if (this.editBar) {
            this.editBar.setStyle({ position: 'absolute', zIndex: 1 });
            this.editBar.down('input').observe('click', this.done.bind(this));
        }
        if (this.glass) {
            this.glass.setStyle({ position: 'absolute', left: '0', top: '0', width: '100%', height: '100%', zIndex: 2 });
        }
        if (this.properties) {
            this.properties._wcfComponent = this;
            // The buttons show their titles (the theme's images are placeholders). Grouping has no action on the server
            // and nothing keeps groups: its buttons stay disabled.
            this.properties.select('[wcf\\:action]').each(function (button) {
                var img = button.tagName.toLowerCase() === 'img' ? button : button.down('img');
                var action = button.getAttribute('wcf:action');
                var label = new Element('span', { 'class': 'button', style: BUTTON_STYLE });
                if (typeof this[action] === 'function') {
                    label.setAttribute('wcf:action', action);
                } else {
                    label.setStyle({ opacity: '0.4', cursor: 'default' });
                }
                label.update(String(img.getAttribute('title')).escapeHTML());
                button.replace(label);
            }, this);
            this.properties.select('input[type=text]').invoke('observe', 'change', this.placeChanged.bind(this));
        }
        if (!readOnly && this.glass) {
            el.observe('mousedown', this.startDrag.bind(this));
        }
        this.layout();
    },

    windows: function () {
        return this.element.select('.portlet > .framedBox');
    },

    // The body is as high as its windows reach.
    layout: function () {
        var bottom = 0;
        this.windows().each(function (box) {
            bottom = Math.max(bottom, box.offsetTop + box.offsetHeight);
        });
        this.element.style.minHeight = (bottom + 40) + 'px';
    },

    startDrag: function (event) {
        var header = event.findElement('.header');
        var box = header && header.up('.framedBox');
        if (!box || !event.isLeftClick() || event.findElement('[wcf\\:action]') || box.up('.portlet').up() !== this.element) {
            return;
        }
        event.stop();
        var self = this;
        var startX = event.pointerX();
        var startY = event.pointerY();
        var left = box.offsetLeft;
        var top = box.offsetTop;
        var moved = false;
        this.glass.show();
        var move = function (e) {
            var x = Math.max(0, left + e.pointerX() - startX);
            var y = Math.max(0, top + e.pointerY() - startY);
            moved = moved || x !== left || y !== top;
            box.style.left = x + 'px';
            box.style.top = y + 'px';
        };
        var up = function () {
            document.stopObserving('mousemove', move);
            document.stopObserving('mouseup', up);
            self.glass.hide();
            if (moved) {
                self.keepPlace(box);
            } else {
                self.select(box);
            }
        };
        document.observe('mousemove', move);
        document.observe('mouseup', up);
    },

    keepPlace: function (box) {
        this.layout();
        this.fireAction({ _action: 'updateWindowConfig', portlet: box.up('.portlet').id, x: box.offsetLeft, y: box.offsetTop }, null, { busy: false });
        if (this.selected === box) {
            this.fill(box);
            this.placeEditParts(box);
        }
    },

    fill: function (box) {
        var form = this.properties;
        form.portletX.value = box.offsetLeft;
        form.portletY.value = box.offsetTop;
        form.portletWidth.value = box.offsetWidth;
        form.portletHeight.value = box.offsetHeight;
    },

    // The chosen window: its properties popup beside it, and the Done bar.
    select: function (box) {
        this.selected = box;
        this.windows().invoke('setStyle', { outline: '' });
        box.setStyle({ outline: '2px solid #5b8bd0' });
        this.fill(box);
        this.placeEditParts(box);
        this.offers = [];
        var self = this;
        var portlet = Component.forElement(box);
        Portal.request(this.path, { _part: 'windowMenu', id: portlet.portletKey() }, {
            apply: false,
            onSuccess: function (transport) {
                var text = transport.responseText || '';
                var names = { showEditor: 'showEditorDialog', showShareDialog: 'showShareDialog', removePortlet: 'removePortlet' };
                Object.keys(names).each(function (name) {
                    var offered = text.indexOf('action="' + names[name] + '"') >= 0;
                    if (offered) {
                        self.offers.push(names[name]);
                    }
                    self.properties.select('[wcf\\:action="' + name + '"]').invoke('setStyle', { opacity: offered ? '' : '0.4' });
                });
            }
        });
    },

    // The Done bar below the window and the properties popup beside it, wherever the window stands now.
    placeEditParts: function (box) {
        this.editBar.setStyle({ left: box.offsetLeft + 'px', top: (box.offsetTop + box.offsetHeight + 4) + 'px' });
        this.editBar.show();
        Popup.show(this.properties, { left: Element.viewportOffset(box).left + box.offsetWidth + 8, top: Element.viewportOffset(box).top });
    },

    // Done: the edit parts are hidden again.
    done: function () {
        if (this.selected) {
            this.selected.setStyle({ outline: '' });
        }
        this.selected = null;
        Popup.hide(this.properties);
        this.editBar.hide();
    },

    // Typed x and y move the window and keep its place; width and height size its body.
    placeChanged: function () {
        var box = this.selected;
        var form = this.properties;
        if (!box) {
            return;
        }
        box.style.left = number(form.portletX.value, box.offsetLeft) + 'px';
        box.style.top = number(form.portletY.value, box.offsetTop) + 'px';
        var body = box.down('.componentBody');
        if (body) {
            LayoutManager.setSize(body, number(form.portletWidth.value, body.offsetWidth) - (box.offsetWidth - body.offsetWidth),
                number(form.portletHeight.value, body.offsetHeight) - (box.offsetHeight - body.offsetHeight));
        }
        this.keepPlace(box);
    },

    boxComponent: function () {
        return this.selected && Component.forElement(this.selected);
    },

    // The toolbar's actions, as the window's menu offers them (its editor, share, remove).
    showEditor: function () {
        this.menuAction('showEditorDialog');
    },

    showShareDialog: function () {
        this.menuAction('showShareDialog');
    },

    menuAction: function (action) {
        var box = this.boxComponent();
        if (box && this.offers.indexOf(action) >= 0) {
            box.menuAction(action);
        }
    },

    removePortlet: function () {
        var box = this.selected;
        if (box && this.offers.indexOf('removePortlet') >= 0) {
            this.done();
            this.fireAction({ _action: 'removePortlet', portlet: box.up('.portlet').id });
        }
    },

    // The layer order of the chosen window (kept in the page: no action on the server reads it).
    layer: function (z) {
        var boxes = this.windows();
        var box = this.selected;
        if (!box) {
            return;
        }
        boxes.each(function (other) {
            other.style.zIndex = other.style.zIndex || '1';
        });
        box.style.zIndex = String(z(number(box.style.zIndex, 1), boxes.map(function (other) {
            return number(other.style.zIndex, 1);
        })));
    },

    toFront: function () {
        this.layer(function (z, all) { return all.max() + 1; });
    },

    toBack: function () {
        this.layer(function (z, all) { return Math.max(0, all.min() - 1); });
    },

    forward: function () {
        this.layer(function (z) { return z + 1; });
    },

    backward: function () {
        this.layer(function (z) { return Math.max(0, z - 1); });
    }
});

// new FixedPortletContainer(element, guid, path, maximized, readOnly): a fixed portal showing one portlet maximized.
var FixedPortletContainer = Class.create(Component, {
    initialize: function ($super, element, guid, path) {
        $super(element, path);
        this.element.setStyle({ overflow: 'auto' });
    }
});

// new CollapsibleColumn(id): a column of collapsible sections; it scrolls when they are taller than it.
var CollapsibleColumn = Class.create({
    initialize: function (element) {
        this.element = $(element);
        if (this.element) {
            this.element.setStyle({ overflow: 'auto' });
        }
    }
});

// new BeanInputContainer(element, titleOnTop): the bean inputs in rows, each title beside its input (or above it).
var BeanInputContainer = Class.create({
    initialize: function (element, titleOnTop) {
        this.element = $(element);
        if (titleOnTop) {
            this.element.select('tr.componentWindow > td').each(function (cell) {
                cell.setStyle({ display: 'block' });
            });
        }
    }
});

// new OrientationSwitch(element, path): shows the view of the window's orientation (portrait or landscape); the
// setOrientation action answers it.
var OrientationSwitch = Class.create(Component, {
    layout: function () {
        var orientation = global.innerWidth >= global.innerHeight ? 'landscape' : 'portrait';
        if (orientation !== this.orientation) {
            this.orientation = orientation;
            this.fireAction({ _action: 'setOrientation', orientation: orientation });
        }
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Inputs
// ---------------------------------------------------------------------------------------------------------------------

// new InputComponent(fieldName, path, {fieldName: [validators]}): the field's form (#form_FIELD) posts its value with
// the update action when it changes, or when it is submitted with a value not posted yet, once its validators pass.
// On a wizard's card the wizard's buttons take the field instead.
var InputComponent = Class.create(Component, {
    initialize: function ($super, fieldName, path, validators) {
        $super('form_' + fieldName, path);
        this.fieldName = fieldName;
        this.validators = validators || {};
        this.posted = Object.toQueryString(fieldsOf(this.element));
        observe(this.element, 'submit', this.submit.bind(this));
        observe(this.element, 'change', this.submit.bind(this));
    },

    submit: function (event) {
        if (event) {
            event.stop();
        }
        var form = this.element;
        if (Component.forElement(form.parentNode) instanceof WizardComponent || form.up('.wizard2')) {
            return false;
        }
        var params = fieldsOf(form);
        var query = Object.toQueryString(params);
        if ((event && event.type === 'submit' && query === this.posted) || !new Validator(this.validators).validate(form)) {
            return false;
        }
        this.posted = query;
        params._action = 'update';
        return this.fireAction(params);
    }
});

// InputComponent.createComboxBox(inputId, path, tablePath, filterFormPath, noUpdateAction, allowNewValues, hint): a
// click on the field drops down the view's table (the showDropDownPopup part); a click on a row selects it in the
// table (selectItem), its label (the table's GET_SELECTED_ITEM_LABEL part) fills the field, and the field's form posts
// it when the view has an update action.
InputComponent.createComboxBox = function (inputId, path, tablePath, filterFormPath, noUpdateAction, allowNewValues, hint) {
    var input = $(inputId);
    if (hint && !input.value) {
        input.placeholder = hint;
    }
    var choose = function (popup, row) {
        var index = row.getAttribute('view-row-index');
        Portal.request(tablePath, { _action: 'selectItem', rowIndex: index, selected: 'true' }, {
            onSuccess: function () {
                Portal.request(tablePath, { _part: 'GET_SELECTED_ITEM_LABEL' }, {
                    apply: false,
                    onSuccess: function (transport, json) {
                        Popup.hide(popup);
                        if (json && json.label != null) {
                            input.value = json.label;
                        }
                        if (!noUpdateAction) {
                            var component = Component.forElement(input.form);
                            if (component && component.submit) {
                                component.submit();
                            }
                        }
                    }
                });
            }
        });
    };
    input.observe('click', function () {
        Portal.request(path, { _part: 'showDropDownPopup', requestedWidth: Math.max(input.offsetWidth, 150) }, {
            apply: false,
            onSuccess: function (transport) {
                var popup = Popup.showHtml(transport.responseText || '', input, { transient: true });
                if (popup) {
                    popup.observe('click', function (event) {
                        var row = event.findElement('tr[view-row-index]');
                        if (row) {
                            event.stop();
                            choose(popup, row);
                        }
                    });
                }
            }
        });
    });
};

// Object.copy(field, {disabled, value}): an input's answer sets what changed of its field (BaseAjaxTextInput).
Object.copy = function (destination, source) {
    return Object.extend(destination, source);
};

// new OptionSelect(id, {width, height, setMargin}): options to choose one of; OptionSelect.optionOnClick(option)
// marks the option chosen and keeps its value in the hidden field beside it.
var OptionSelect = Class.create({
    initialize: function (element, options) {
        this.element = $(element);
        this.options = options || {};
        if (this.element) {
            this.element._wcfOptionSelect = this;
        }
    }
});

OptionSelect.optionOnClick = function (option) {
    option = $(option);
    if (option.hasClassName('optionDisabled')) {
        return false;
    }
    option.up().select('.optionSelected').invoke('removeClassName', 'optionSelected');
    option.addClassName('optionSelected');
    var radio = option.down('input');
    if (radio) {
        radio.checked = true;
    }
    return false;
};

OptionSelect.optionMouseOver = function (option) {
    $(option).addClassName('optionHover');
};

OptionSelect.optionMouseOut = function (option) {
    $(option).removeClassName('optionHover');
};

// new MultiSelect(guid, path): its edit image opens the popup part (a check box an item); Apply posts the update
// action, whose list part replaces the chosen items' names.
var MultiSelect = Class.create(Component, {
    initialize: function ($super, guid, path) {
        $super(guid, path);
        var image = $(guid);
        if (image) {
            image.style.cursor = 'pointer';
            image.observe('click', this.edit.bind(this));
        }
    },

    edit: function (event) {
        var list = this.element.next('span');
        var path = this.path;
        Portal.request(path, { _part: 'popup' }, {
            apply: false,
            onSuccess: function (transport) {
                var popup = Popup.showHtml('<form>' + (transport.responseText || '') + '</form>', event, { transient: true });
                var form = popup.down('form');
                form.observe('submit', function (e) {
                    e.stop();
                    Portal.request(path, form.serialize(true), {
                        apply: false,
                        onSuccess: function (answer) {
                            Popup.hide(popup);
                            if (list) {
                                list.update(answer.responseText || '');
                            }
                        }
                    });
                });
            }
        });
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Wizards
// ---------------------------------------------------------------------------------------------------------------------

// The answer to a wizard's button: a dialog shows above the wizard; the wizard's contents (its card, or all of it)
// replace its own; any other answer (a page, a fragment, elements of the page) goes to the round trip.
function applyWizardAnswer(element, transport) {
    var text = transport.responseText || '';
    var id = /^\s*<[^>]*\sid="([^"]+)"/.exec(text);
    if (transport.getHeader('X-WCF-ResponseContent') === 'dialog' && /\S/.test(text) && !/<fragment[\s>]/.test(text)) {
        Dialog.showHtml(text);
    } else if (/html/.test(transport.getHeader('Content-Type') || '') && /\S/.test(text) && !/^\s*(<!DOCTYPE|<html)/i.test(text) &&
            !transport.getHeader('Location') && !(id && $(id[1]))) {
        Component.releaseWithin(element, false);
        Portal.update(element, text);
        LayoutManager.layout();
    } else {
        Portal.applyResponse(transport, {});
    }
}

// new WizardComponent(element, path, popup, validators): a wizard view; its buttons (named prevCard, nextCard, finish,
// cancel) post the card's fields with that action.
var WizardComponent = Class.create(Component, {
    initialize: function ($super, element, path, popup, validators) {
        $super(element, path);
        this.popup = popup;
        this.validators = validators || {};
        observe(this.element, 'click', this.click.bind(this));
    },

    click: function (event) {
        var button = event.findElement('input[type=button]');
        if (!button || !/^(prevCard|nextCard|finish|cancel)$/.test(button.name) || !this.element.contains(button)) {
            return;
        }
        event.stop();
        if ((button.name === 'nextCard' || button.name === 'finish') && !new Validator(this.validators).validate(this.element)) {
            return;
        }
        var params = fieldsOf(this.element);
        params._action = button.name;
        var element = this.element;
        this.request(params, {
            apply: false,
            onSuccess: function (transport) {
                applyWizardAnswer(element, transport);
            }
        });
    }
});

// WizardComponent.validateNew(element, prev, next, finish, release, validators): the buttons and validators of the
// card shown.
WizardComponent.validateNew = function (element, prev, next, finish, release, validators) {
    var wizard = Component.forElement(element);
    var enabled = { prevCard: prev, nextCard: next, finish: finish };
    $(element).select('.buttons input[type=button]').each(function (button) {
        if (enabled[button.name] != null) {
            button.disabled = !enabled[button.name];
        }
    });
    if (wizard) {
        wizard.validators = validators || {};
    }
};

// WizardComponent.invokeExportWizard(url): shows the export wizard of the view at url (/CONTEXT/fragment/PATH).
WizardComponent.invokeExportWizard = function (url) {
    Popup.hideAll();
    Dialog.show(url, { params: { _part: 'exportWizard' } });
    return false;
};

// WizardComponent.exportView(url, type, saving): the finished export wizard's document (the exportFromWizard part): a
// PDF report opens in a window of its own, the other types download. Saving keeps the report too (the saveReport
// action, whose answer shows it), once the document has come: the saved report then takes the view's place.
WizardComponent.exportView = function (url, type, saving) {
    var address = url + '?_part=exportFromWizard';
    if (saving) {
        var window_ = global.open('', '_blank');
        var request = new XMLHttpRequest();
        request.open('GET', address);
        request.responseType = 'blob';
        request.onload = function () {
            if (window_) {
                window_.location.href = URL.createObjectURL(request.response);
            }
            Portal.request(url, { _action: 'saveReport' });
        };
        request.send();
    } else if (type === 'pdfReport') {
        global.open(address, '_blank');
    } else {
        Portal.download(address);
    }
};

// The dialog wizards' buttons (the export wizard): Wizard.fireAction(button) posts the form with the button's name as
// the action and shows the answer in the dialog; Wizard.finish(button, then) posts finish, closes the dialog and calls
// then(form), or shows the panel that a wizard answers when it does not finish.
var Wizard = {
    post: function (button, action, onSuccess, asynchronous) {
        var form = button.form;
        var params = form.serialize(true);
        params._action = action;
        Portal.request(null, params, {
            url: form.getAttribute('action'),
            apply: false,
            asynchronous: asynchronous,
            onSuccess: onSuccess
        });
        return false;
    },

    fireAction: function (button) {
        var form = button.form;
        return Wizard.post(button, button.name, function (transport) {
            if (!Wizard.showCard(form, transport.responseText || '', /class="(header|body)/)) {
                Portal.applyResponse(transport, {});
            }
        });
    },

    // An answer that matches card (a card of the wizard) replaces the contents of the form's dialog; true when it did.
    showCard: function (form, text, card) {
        var dialog = form.up('.dialog');
        if (!dialog || !card.test(text)) {
            return false;
        }
        Dialog.showCard(dialog, text);
        return true;
    },

    // Finish is posted before the click ends, so that the document then(form) opens is the click's own window. A wizard
    // that does not finish on its panel answers that panel again (a form with its action), which the dialog shows.
    finish: function (button, then) {
        var form = button.form;
        var card = new RegExp(' action="' + RegExp.escape(form.getAttribute('action')) + '"');
        return Wizard.post(button, 'finish', function (transport) {
            if (Wizard.showCard(form, transport.responseText || '', card)) {
                return;
            }
            if (form.up('.dialog')) {
                Dialog.close();
            }
            if (then) {
                then(form);
            } else {
                Portal.applyResponse(transport, {});
            }
        }, false);
    }
};

global.TabbedPane = TabbedPane;
global.TabContainer = TabContainer;
global.SplitPane = SplitPane;
global.HorizontalSplitPane = HorizontalSplitPane;
global.VerticalSplitPane = VerticalSplitPane;
global.ColumnLayout = ColumnLayout;
global.GridLayout = GridLayout;
global.IteratorLayout = IteratorLayout;
global.FixedLayout = FixedLayout;
global.ColumnPortalLayout = ColumnPortalLayout;
global.FixedPortalLayout = FixedPortalLayout;
global.FixedPortletContainer = FixedPortletContainer;
global.PortletBox = PortletBox;
global.CollapsibleColumn = CollapsibleColumn;
global.BeanInputContainer = BeanInputContainer;
global.OrientationSwitch = OrientationSwitch;
global.InputComponent = InputComponent;
global.OptionSelect = OptionSelect;
global.MultiSelect = MultiSelect;
global.WizardComponent = WizardComponent;
global.Wizard = Wizard;
})();
