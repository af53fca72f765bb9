// The portal pages' scripts, tables, tree tables, trees, filters and viewers. Plain ES5 on Prototype 1.7.3.
//
// Built on the shell's Component, Portal.request and Portal.fireAction (shell.js). A table's instance is registered on its
// <table id=ID> element (the last part of its path) and on its layout element, so that Table.sort(column, ID),
// Component.invoke(ID, ...) and Component.invoke(LAYOUT_ID, ...) find it.
(function (global) {
'use strict';

function text(node) {
    return node ? (node.textContent != null ? node.textContent : node.text || '') : '';
}

// The closest ancestor of el (or el itself) that is a child of parent.
function childAncestor(el, parent) {
    for (; el && el.parentNode; el = el.parentNode) {
        if (el.parentNode === parent) {
            return el;
        }
    }
    return null;
}

// The styles that make a selection, a hover and a hidden tree branch visible (the customizer icon, a 1 pixel placeholder
// of the theme, shows through the shell's rule for such images, markPlaceholder).
(function () {
    var style = document.createElement('style');
    style.type = 'text/css';
    style.appendChild(document.createTextNode(
        '.wcfTable tr.selected > td { background-color: #c7d9f1; }\n' +
        '.wcfTable tr.hover > td { background-color: #e8eef7; }\n' +
        '.tree .treeNode .selected { background-color: #c7d9f1; }\n' +
        '.tree .treeNode img.toggle, .wcfTable img.toggle { cursor: pointer; }\n' +
        '.tree .treeNode .children { padding-left: 14px; }\n' +
        '.wcfTableInlineEditor { cursor: text; min-height: 1em; }\n' +
        '.wcfTableInlineEditor input[type=text] { width: 100%; box-sizing: border-box; font: inherit; padding: 0; }\n' +
        '.vscrollbar { position: absolute; right: 0; width: 17px; overflow-y: scroll; overflow-x: hidden; }\n' +
        '.renderer .gauge, .renderer .bgframe { position: relative; height: 8px; background: #e0e0e0; }\n' +
        '.renderer .gauge > div, .renderer .currentBar { height: 8px; background: #5b8fd0; }\n' +
        '.renderer .baseline { height: 8px; background: rgba(0, 0, 0, 0.25); }\n'));
    (document.getElementsByTagName('head')[0] || document.documentElement).appendChild(style);
})();

// ---------------------------------------------------------------------------------------------------------------------
// Tables: new Table(path, options), LargeDataTable (rows fetched through the part rows), TableViewComponent,
// TreeTable, TreeTableViewComponent, LargeDataTreeTable, QuickView.QuickViewTable.
// ---------------------------------------------------------------------------------------------------------------------

var Table = Class.create(Component, {
    initialize: function ($super, path, options) {
        options = options || {};
        var id = path.substring(path.lastIndexOf('/') + 1);
        $super(id, path, options);
        this.selected = {};
        this.requestCount = 0;
        this.firstVisibleRow = options.firstVisibleRow || 0;
        this.rowCount = options.rowCount || 0;
        var indexes = options.selectedRowIndexes || Table.pendingSelection[id];
        delete Table.pendingSelection[id];
        if (indexes) {
            this.setSelection(indexes);
        }
        var table = this.element;
        if (!table) {
            return;
        }
        var layoutId = table.getAttribute('layoutId');
        var layout = layoutId ? $(layoutId) : null;
        if (layout && (!layout._wcfComponent || layout._wcfComponent instanceof Table)) {
            layout._wcfComponent = this;
        }
        this.layoutElement = layout;
        table.observe('click', this.onClick.bindAsEventListener(this));
        if (options.highlightOnHover) {
            table.observe('mouseover', this.onHover.bindAsEventListener(this, true));
            table.observe('mouseout', this.onHover.bindAsEventListener(this, false));
        }
        if (options.sortColumn != null) {
            this.showSortOrder(options.sortColumn, options.sortOrder);
        }
        if (this.isLarge()) {
            this.setupScrollbar();
            var self = this;
            setTimeout(function () {
                self.loadRows(true);
            }, 0);
        } else {
            this.markSelection();
        }
    },

    isLarge: function () {
        return !!this.options.useCustomScrollBar;
    },

    body: function () {
        return this.element && this.element.tBodies[0];
    },

    rows: function () {
        var body = this.body();
        return body ? $A(body.rows) : [];
    },

    // The key of a row: its row index (tree tables: its node id).
    rowKey: function (tr) {
        return tr.getAttribute('row-index');
    },

    setSelection: function (indexes) {
        this.selected = {};
        for (var key in indexes) {
            if (indexes.hasOwnProperty(key) && indexes[key]) {
                this.selected[key] = true;
            }
        }
    },

    markSelection: function () {
        var highlight = this.options.highlightSelected !== false;
        var self = this;
        this.rows().each(function (tr) {
            var key = self.rowKey(tr);
            var on = key != null && !!self.selected[key];
            tr[on && highlight ? 'addClassName' : 'removeClassName']('selected');
            var box = tr.down('input[type=checkbox], input[type=radio]');
            if (box && key != null && box.up('tr') === tr) {
                box.checked = on;
            }
        });
    },

    onHover: function (event, on) {
        var tr = childAncestor(event.element(), this.body());
        if (tr && tr.getAttribute('selectable') !== 'false') {
            tr[on ? 'addClassName' : 'removeClassName']('hover');
        }
    },

    onClick: function (event) {
        var el = event.element();
        var tr = childAncestor(el, this.body());
        if (!tr || this.options.disabled || this.options._readOnly) {
            return;
        }
        var editor = el.hasClassName('wcfTableInlineEditor') ? el : el.up('.wcfTableInlineEditor');
        if (editor) {
            if (el.tagName !== 'INPUT') {
                this.editCell(editor);
            }
            return;
        }
        if (el.tagName === 'IMG' && el.hasClassName('toggle') && this.toggleNode) {
            this.toggleNode(tr, el);
            event.stop();
            return;
        }
        if (el.tagName === 'A' || (el.tagName === 'INPUT' && el.type !== 'checkbox' && el.type !== 'radio') ||
                el.tagName === 'SELECT' || el.tagName === 'TEXTAREA' || el.up('a')) {
            return;
        }
        this.selectRow(tr, event, el.tagName === 'INPUT');
    },

    // Selects the row clicked (with Ctrl, or on its check box, a multiple selection table adds or removes it), tells the
    // server, then fires the view's selection action when the view has one.
    selectRow: function (tr, event, fromControl) {
        var key = this.rowKey(tr);
        if (key == null || tr.getAttribute('selectable') === 'false') {
            return;
        }
        var toggle = this.options.multipleSelection && (fromControl || event && (event.ctrlKey || event.metaKey));
        var wasSelected = !!this.selected[key];
        var selected = toggle ? !wasSelected : (!wasSelected || !this.options.allowUnselection);
        if (!toggle && wasSelected && selected && !this.options.allowReselection &&
                Object.keys(this.selected).length === 1) {
            return;
        }
        if (toggle) {
            if (selected) {
                this.selected[key] = true;
            } else {
                delete this.selected[key];
            }
        } else {
            this.selected = {};
            if (selected) {
                this.selected[key] = true;
            }
        }
        this.markSelection();
        var self = this;
        var params = this.selectionParams(key, selected, toggle);
        this.request(params, {
            apply: false, onSuccess: function () {
                self.selectionDone(tr, key, selected, event);
            }
        });
    },

    selectionParams: function (key, selected, toggle) {
        return { _action: toggle ? 'TOGGLE_SELECT_ITEM' : 'selectItem', rowIndex: key, selected: selected };
    },

    selectionDone: function (tr, key, selected, event) {
        if (typeof this.options.onSelect === 'function') {
            this.options.onSelect.call(this, key, selected, tr, event);
        }
        if (this.options.enableMouseRowSelection && !this.options.batchMode && !this.options.singleSelectionBatchMode) {
            this.fireSelectionAction(key, event);
        }
    },

    fireSelectionAction: function (key) {
        Portal.fireAction(this.getParentPath() + '.act', {
            FLOW_ACTION: this.options.multipleSelection ? 'rowsSelection' : 'rowSelection', rowIndex: key
        });
    },

    // --- cells edited in place ---

    // A cell that the server drew with its editor (class wcfTableInlineEditor): a click puts a field with the cell's
    // text in it; Enter, or leaving the field, posts a changed value, Escape puts the cell back.
    editCell: function (cell) {
        if (cell.down('input')) {
            return;
        }
        var html = cell.innerHTML;
        var field = new Element('input', { type: 'text' });
        field.value = text(cell).replace(/\u00a0/g, ' ').strip();
        var initial = field.value;
        cell.update('');
        cell.appendChild(field);
        field.focus();
        var self = this, done = false;
        var finish = function (post) {
            if (done) {
                return;
            }
            done = true;
            if (post && field.value !== initial) {
                self.postCellValue(cell, field.value);
            } else {
                cell.innerHTML = html;
            }
        };
        field.observe('keydown', function (event) {
            if (event.keyCode === Event.KEY_RETURN || event.keyCode === Event.KEY_ESC) {
                event.stop();
                finish(event.keyCode === Event.KEY_RETURN);
            }
        });
        field.observe('blur', function () {
            finish(true);
        });
    },

    // Posts the value of the cell that holds element to the view (its action updateCellEditValue), which stores it in
    // the cell's row and updates the views.
    postCellValue: function (element, value) {
        var td = $(element).up('td');
        Portal.fireAction(this.getParentPath() + '.act', {
            FLOW_ACTION: 'updateCellEditValue', rowIndex: this.rowKey(childAncestor(td, this.body())),
            columnIndex: td.getAttribute('column-index'), value: value
        });
    },

    // --- sorting ---

    sort: function (column) {
        var self = this;
        this.showBusy(true);
        this.request({ _action: 'sort', column: column }, {
            apply: false, onSuccess: function (transport, json) {
                if (json && json.sortColumn != null) {
                    self.sorted(json, transport);
                } else if (/\S/.test(transport.responseText || '')) {
                    self.showBusy(false);
                    Portal.applyResponse(transport, {});
                } else if (self.isLarge()) {
                    self.pollSort();
                } else {
                    self.showBusy(false);
                }
            }, onFailure: function (transport) {
                self.showBusy(false);
                Portal.handleResponse(transport, {});
            }
        });
        return false;
    },

    pollSort: function () {
        var self = this;
        this.sortTimer = setTimeout(function () {
            Portal.request(self.path, { _part: 'SORT_DONE' }, {
                method: 'get', apply: false, busy: false, onSuccess: function (transport, json) {
                    if (json && json.sortColumn != null) {
                        self.sorted(json, transport);
                    } else if (self.element && self.element.parentNode) {
                        self.pollSort();
                    }
                }
            });
        }, 250);
    },

    sorted: function (json, transport) {
        this.showBusy(false);
        this.options.sortColumn = json.sortColumn;
        this.options.sortOrder = json.sortOrder;
        this.showSortOrder(json.sortColumn, json.sortOrder);
        if (this.isLarge()) {
            this.loadRows(false);
        } else {
            this.showRowsHtml(transport.responseText || '');
        }
    },

    stopProcessTimer: function () {
        clearTimeout(this.sortTimer);
        this.showBusy(false);
        this.request({ _action: 'STOP_PROCESS' }, { apply: false });
        return false;
    },

    showSortOrder: function (column, order) {
        if (!this.element) {
            return;
        }
        $A(this.element.tHead ? this.element.tHead.getElementsByTagName('th') : []).each(function (th) {
            var icons = $(th).select('img.sortIcon');
            var on = String(th.getAttribute('column-index')) === String(column);
            if (icons.length >= 2) {
                icons[0].style.display = on && order === 'ASCENDING' ? '' : 'none';
                icons[1].style.display = on && order !== 'ASCENDING' ? '' : 'none';
            }
        });
    },

    showBusy: function (on) {
        if (!this.element || !this.element.tHead) {
            return;
        }
        $(this.element.tHead).select('img').each(function (img) {
            if (!img.hasClassName('sortIcon') && /busy/.test(img.src)) {
                img.style.display = on ? '' : 'none';
            }
        });
    },

    // --- rows ---

    // Puts the rows of an HTML answer (<table> rows </table> and scripts) in the table's body.
    showRowsHtml: function (html) {
        var parts = Portal.extractScripts(html);
        var holder = document.createElement('div');
        holder.innerHTML = parts.html;
        var table = holder.getElementsByTagName('table')[0];
        var body = this.body();
        if (table && body) {
            var newBody = table.tBodies[0] || document.createElement('tbody');
            body.parentNode.replaceChild(newBody, body);
        }
        for (var i = 0; i < parts.scripts.length; i++) {
            Portal.evalScript(parts.scripts[i]);
        }
        this.markSelection();
        LayoutManager.layout();
    },

    // Asks for the rows from the first visible one (the part rows; a plain table's refresh answers them too).
    loadRows: function (init) {
        var self = this;
        if (!this.isLarge()) {
            this.request({ _action: 'refresh' }, {
                apply: false, busy: false, onSuccess: function (transport) {
                    self.showRowsHtml(transport.responseText || '');
                }
            });
            return;
        }
        var count = ++this.requestCount;
        var params = { _part: 'rows', VISIBLE_ROWS_PARAM: this.visibleRowCount(), 'request-count': count };
        if (init) {
            params.INIT_RENDER_PARAM = 'true';
        }
        Portal.request(this.path, params, {
            method: 'get', apply: false, busy: false, onSuccess: function (transport) {
                if (count === self.requestCount && self.element && self.element.parentNode) {
                    self.showRows(transport);
                }
            }
        });
    },

    showRows: function (transport) {
        var xml = transport.responseXML;
        if (!xml || !xml.documentElement || xml.documentElement.nodeName !== 'ajax-fragment') {
            xml = Portal.parseXml(transport.responseText || '');
        }
        var root = xml.documentElement;
        this.firstVisibleRow = parseInt(root.getAttribute('first-visible-row'), 10) || 0;
        this.rowCount = parseInt(root.getAttribute('total-row-count'), 10) || 0;
        var html = text(root.getElementsByTagName('html-rows')[0]);
        var script = text(root.getElementsByTagName('script-rows')[0]);
        this.showRowsHtml(html);
        Portal.evalScript(script);
        this.markSelection();
        this.updateScrollbar();
    },

    // The distance from one row to the next (a row's height and the table's border spacing).
    rowHeight: function () {
        var rows = this.rows();
        var n = rows.length;
        var height = n > 1 ? (rows[n - 1].getBoundingClientRect().top - rows[0].getBoundingClientRect().top) / (n - 1) : 0;
        if (!(height > 4)) {
            height = n ? rows[0].offsetHeight : 0;
        }
        return height > 4 ? height : 20;
    },

    // The rows that fit the table's place below its header (the row limit when it has no height of its own).
    visibleRowCount: function () {
        var height = this.rowsHeight();
        var rowHeight = this.rowHeight();
        if (height < rowHeight * 2) {
            return this.options.largeDataVisibleRowLimit || 20;
        }
        return Math.max(1, Math.floor(height / rowHeight));
    },

    // The height the rows may fill: the table's place, bounded by what the layouts give its component (a place that
    // only grows with its table bounds nothing; one with a height of its own bounds it, also when the table is shorter),
    // less what stands above the first row.
    rowsHeight: function () {
        var content = this.element.parentNode;
        var height = content ? content.clientHeight : 0;
        var place = this.layoutElement;
        if (place && global.LayoutManager && LayoutManager.availableSize) {
            var available = LayoutManager.availableSize(place).height - (content.cumulativeOffset().top - place.cumulativeOffset().top);
            var bounded = height < this.element.offsetHeight || /px$/.test(place.style.height);
            height = height > 2 * this.rowHeight() && bounded ? Math.min(height, available) : available;
        }
        var rows = this.rows();
        return height - (rows.length ? rows[0].offsetTop : this.element.tHead ? this.element.tHead.offsetHeight : 0);
    },

    // A large table's scroll bar: the element ID_sb beside the rows, as high as the rows would be.
    setupScrollbar: function () {
        var bar = $(this.id + '_sb');
        if (!bar) {
            return;
        }
        this.scrollbar = bar;
        bar.innerHTML = '<div style="width: 1px;"></div>';
        bar.observe('scroll', this.onScroll.bind(this));
        var self = this;
        this.element.parentNode.observe('wheel', function (event) {
            if (bar.style.visibility !== 'hidden') {
                bar.scrollTop += (event.deltaY > 0 ? 3 : -3) * self.rowHeight();
                event.stop();
            }
        });
    },

    updateScrollbar: function () {
        var bar = this.scrollbar;
        if (!bar) {
            return;
        }
        var visible = this.visibleRowCount();
        var content = this.element.parentNode;
        var head = this.element.tHead ? this.element.tHead.offsetHeight : 0;
        var show = this.rowCount > visible;
        bar.style.visibility = show ? 'visible' : 'hidden';
        var filler = bar.previous('.wcfTableCustomizerFiller');
        if (filler && filler.firstChild) {
            filler.setStyle({ display: '', top: '0', right: '0' });
        }
        content.style.paddingRight = show ? '17px' : '';
        content.style.boxSizing = 'border-box';
        if (!show) {
            return;
        }
        var rowHeight = this.rowHeight();
        bar.style.top = head + 'px';
        bar.style.height = visible * rowHeight + 'px';
        bar.firstChild.style.height = (this.rowCount - visible) * rowHeight + bar.clientHeight + 'px';
        bar.scrollTop = this.firstVisibleRow * rowHeight;
    },

    onScroll: function () {
        var first = Math.round(this.scrollbar.scrollTop / this.rowHeight());
        first = Math.max(0, Math.min(first, this.rowCount - 1));
        if (first !== this.firstVisibleRow) {
            this.scrollToRow(first);
        }
    },

    scrollToRow: function (first) {
        var self = this;
        this.firstVisibleRow = first;
        clearTimeout(this.scrollTimer);
        this.scrollTimer = setTimeout(function () {
            self.request({ _action: 'SET_START_ROW_INDEX_ACTION', START_ROW_INDEX_PARAM: first }, {
                apply: false, busy: false, onSuccess: function () {
                    self.loadRows(false);
                }
            });
        }, 50);
    },

    layout: function () {
        if (this.isLarge() && this.element && this.element.parentNode && this.rows().length > 0) {
            var visible = this.visibleRowCount();
            if (this.lastVisible != null && visible > this.lastVisible && this.rows().length < Math.min(visible, this.rowCount)) {
                this.loadRows(false);
            }
            this.lastVisible = visible;
            this.updateScrollbar();
        }
    },

    // --- loading cells: rows whose data is not ready are asked for again ---

    setLoadingCell: function (interval) {
        this.loadingInterval = Math.min(this.loadingInterval || interval || 2000, interval || 2000);
    },

    // --- customizer and exports ---

    invokeCustomizer: function (event) {
        PopupMenu.showFragment(event, this.path, { _part: 'popupCustomizerMenu' });
        return false;
    },

    // The columns details dialog, or for an export type (pdf, csv, excel, xml) the export dialog of that type.
    invokeColumnsDetailsDialog: function (event, exportType) {
        var params = { _part: 'columnsDetailsDialog' };
        if (exportType) {
            params = { _part: 'exportDialog', type: exportType };
        }
        Dialog.show(this.path, { params: params });
        return false;
    },

    release: function () {
        clearTimeout(this.sortTimer);
        clearTimeout(this.scrollTimer);
        clearTimeout(this.loadingTimer);
    }
});

Table.pendingSelection = {};

Table.get = function (id) {
    var component = Component.forElement(id);
    return component instanceof Table ? component : null;
};

Table.sort = function (column, id) {
    var table = Table.get(id);
    return table ? table.sort(column) : false;
};

Table.setLoadingCell = function (id, interval) {
    var table = Table.get(id);
    if (table) {
        table.setLoadingCell(interval);
    }
};

Table.resetLoadingCellsTimer = function (id) {
    var table = Table.get(id);
    if (table) {
        clearTimeout(table.loadingTimer);
        table.loadingInterval = null;
    }
};

Table.startLoadingCellsTimer = function (id) {
    var table = Table.get(id);
    if (table && table.loadingInterval) {
        clearTimeout(table.loadingTimer);
        table.loadingTimer = setTimeout(function () {
            table.loadRows(false);
        }, table.loadingInterval);
    }
};

Table.resetDynamicSelection = function (id) {
    var table = Table.get(id);
    if (table) {
        table.dynamicSelection = {};
    }
};

Table.addDynamicSelection = function (id, row) {
    var table = Table.get(id);
    if (table) {
        table.dynamicSelection = table.dynamicSelection || {};
        table.dynamicSelection[row] = true;
        table.selected[row] = true;
    }
};

Table.markSelection = function (id) {
    var table = Table.get(id);
    if (table) {
        if (table.dynamicSelection) {
            table.setSelection(table.dynamicSelection);
        }
        table.markSelection();
    }
};

// Runs before the table's rows are put in place (the part rows and sort answers), so the selection waits when the
// table is not yet there.
Table.setSelectedRowIndexes = function (id, indexes) {
    var table = Table.get(id);
    if (table) {
        table.setSelection(indexes);
    } else {
        Table.pendingSelection[id] = indexes;
    }
};

Table.copy = function (id, values) {
    var table = Table.get(id);
    if (table) {
        Object.extend(table.options, values);
    }
};

Table.invokeCustomizer = function (event, id) {
    var table = Table.get(id);
    return table ? table.invokeCustomizer(event) : false;
};

Table.invokeStackModeMenu = function (event, id) {
    var table = Table.get(id);
    if (table) {
        PopupMenu.showFragment(event, table.path, { _part: 'stackSortMenu' });
    }
    return false;
};

Table.onDrag = function (tr) {
    var table = Component.forElement(tr);
    if (table) {
        table.request({ _action: 'rememberDragItem', rowIndex: table.rowKey(tr) }, { apply: false, busy: false });
    }
};

var LargeDataTable = Class.create(Table, {});

var TableViewComponent = Class.create(LargeDataTable, {});

// The select-all check box of the table's header, and the submit buttons of its toolbar.
TableViewComponent.updateSelectAllControls = function (id, checked, enabled) {
    var table = $(id);
    var box = table && table.tHead ? $(table.tHead).down('input[type=checkbox]') : null;
    if (box) {
        box.checked = !!checked;
        box.disabled = !enabled;
    }
};

TableViewComponent.updateSubmitButtons = function (id, enabled) {
    var table = Table.get(id);
    var place = table && table.layoutElement;
    if (place) {
        place.select('input[type=submit], button.submit').each(function (button) {
            button.disabled = !enabled;
        });
    }
};

// The column details dialog (its part columnsDetailsDialog): all columns on the left, the visible ones on the right;
// Show and Hide move the checked ones, the arrows move the checked visible one, Ok applies the columns to the table.
TableViewComponent.ColumnDetailsCustomizer = {
    visibleTree: function () {
        return Table.get('tableVisibleColumnsTree');
    },

    // Posts a customizer action whose answer is the visible columns' rows.
    changeColumns: function (path, params) {
        var tree = this.visibleTree();
        Portal.request(path, params, {
            apply: false, onSuccess: function (transport) {
                if (tree && /\S/.test(transport.responseText || '')) {
                    tree.showRowsHtml(transport.responseText);
                } else if (tree) {
                    tree.loadRows(false);
                }
            }
        });
        return false;
    },

    onColumnShowClick: function (event, path) {
        return this.changeColumns(path, { _action: 'addNode' });
    },

    onColumnHideClick: function (event, path) {
        return this.changeColumns(path, { _action: 'removeNode' });
    },

    onColumnMoveClick: function (event, path, up) {
        var tree = this.visibleTree();
        var nodeId = tree && Object.keys(tree.selected)[0];
        return nodeId ? this.changeColumns(path, { _action: up ? 'moveNodeUp' : 'moveNodeDown', nodeId: nodeId }) : false;
    },

    onReset: function (path) {
        return this.changeColumns(path, { _action: 'reset' });
    },

    onSelectAll: function (event, id) {
        var tree = Table.get(id);
        var box = event.element ? event.element() : event.target;
        if (tree) {
            tree.request({ _action: box.checked ? 'SELECT_ALL' : 'UN_SELECT_ALL' }, {
                apply: false, onSuccess: function () {
                    tree.loadRows(false);
                }
            });
        }
    },

    onColumnToShowSelection: function () {
    },

    onSelectedColumnsSelection: function () {
        TableViewComponent.ColumnDetailsCustomizer.updateUpDownButtons();
    },

    updateUpDownButtons: function () {
        var tree = this.visibleTree();
        var one = !!tree && Object.keys(tree.selected).length === 1;
        ['columnSelectorUpButton', 'columnSelectorDownButton'].each(function (id) {
            if ($(id)) {
                $(id).disabled = !one;
            }
        });
    },

    // Applies the chosen columns, closes the dialog and shows the table again. The export dialog names the table's
    // delegate and the export type: its document (the delegate's part of that type, which puts the columns back) opens
    // in a window of its own when newWindow is true and downloads otherwise.
    onSubmitDialog: function (layoutId, path, delegatePath, exportType, newWindow) {
        Portal.request(path, { _action: 'CHANGE_VISIBLE_COLUMNS_ACTION' }, {
            apply: false, onSuccess: function (transport) {
                Dialog.close();
                if (delegatePath) {
                    var url = Portal.fragmentUrl(delegatePath) + '?_part=' + encodeURIComponent(exportType);
                    if (newWindow) {
                        global.open(url, '_blank');
                    } else {
                        Portal.download(url);
                    }
                } else if ($(layoutId) && /\S/.test(transport.responseText || '')) {
                    Portal.update(layoutId, transport.responseText);
                }
            }
        });
        return false;
    }
};

var TreeTable = Class.create(Table, {
    rowKey: function (tr) {
        return tr.getAttribute('node-id');
    },

    selectionParams: function (key, selected, toggle) {
        return { _action: toggle ? 'TOGGLE_SELECT_ITEM' : 'selectItem', id: key, nodeId: key, selected: selected };
    },

    fireSelectionAction: function (key) {
        Portal.fireAction(this.getParentPath() + '.act', {
            FLOW_ACTION: this.options.multipleSelection ? 'nodesSelection' : 'nodeSelection', nodeId: key
        });
    },

    // Opens or closes a node through the table's tree (path + '/' + id); the table then asks for its rows again.
    toggleNode: function (tr, img) {
        var expand = /expand/.test(img.src);
        var self = this;
        Portal.request(this.path + '/' + this.id, {
            _action: expand ? 'EXPAND_TREE_TABLE_NODE_ACTION' : 'COLLAPSE_TREE_TABLE_NODE_ACTION', id: this.rowKey(tr)
        }, {
            apply: false, onSuccess: function (transport, json) {
                if (json && json.rowCount != null) {
                    self.rowCount = json.rowCount;
                }
                if (self.isLarge()) {
                    self.loadRows(false);
                } else {
                    self.showRowsHtml(transport.responseText || '');
                }
            }
        });
    },

    startLoadingNodeTimers: function () {
    }
});

TreeTable.setSelectedNodeIds = Table.setSelectedRowIndexes;
TreeTable.resetDynamicSelection = Table.resetDynamicSelection;
TreeTable.addDynamicSelection = Table.addDynamicSelection;

var TreeTableViewComponent = Class.create(TreeTable, {});

var LargeDataTreeTable = Class.create(TreeTable, {});

// After the tree table's first layout, its node filter runs: the filter form's search field applies what it holds.
LargeDataTreeTable.startDelayFiltering = function (layoutId, filterPath) {
    setTimeout(function () {
        var filter = $H(Component.instances).values().find(function (component) {
            return component instanceof TableFilter.Filter && component.path === filterPath;
        });
        var table = Table.get(layoutId);
        if (filter) {
            filter.apply(filter.element.value);
        } else if (table) {
            table.loadRows(false);
        }
    }, 500);
};

// The tree tables' actionHandler option: their filtering runs on the server, so no row needs a client action.
var DataNodeFiltering = {};

// The old table's rows (AJAX tables of module items): highlighted under the mouse.
var OldTable = {
    rowMouseOver: function (tr) {
        $(tr).addClassName('hover');
    },
    rowMouseOut: function (tr) {
        $(tr).removeClassName('hover');
    }
};

// ---------------------------------------------------------------------------------------------------------------------
// Trees: new Tree(elementId, path, {rootId, selectedNodeIds, loadingNodeIds, multipleSelection, loadingChildrenInterval,
// onSelect}). A node is <div nodeid=ID class="treeNode"><img class="toggle"/><span class="text">..</span>, its open
// children in its <div class="children">.
// ---------------------------------------------------------------------------------------------------------------------

var Tree = Class.create(Component, {
    initialize: function ($super, element, path, options) {
        $super(element, path, options);
        this.selected = Object.extend({}, this.options.selectedNodeIds || {});
        if (!this.element) {
            return;
        }
        this.element.observe('click', this.onClick.bindAsEventListener(this));
        var loading = this.options.loadingNodeIds || {};
        for (var id in loading) {
            if (loading.hasOwnProperty(id)) {
                this.waitForChildren(id);
            }
        }
    },

    nodeElement: function (id) {
        return this.element.select('div.treeNode').find(function (node) {
            return node.getAttribute('nodeid') === id;
        });
    },

    onClick: function (event) {
        var el = event.element();
        var node = el.up('div.treeNode');
        if (!node || !Element.descendantOf(node, this.element)) {
            return;
        }
        if (el.tagName === 'IMG' && el.hasClassName('toggle')) {
            this.toggle(node, el);
            event.stop();
            return;
        }
        var label = el.hasClassName('text') ? el : el.up('span.text');
        if (label && label.up('div.treeNode') === node) {
            this.select(node, label, event);
        }
    },

    toggle: function (node, img) {
        var id = node.getAttribute('nodeid');
        var children = node.childElements().find(function (child) {
            return child.hasClassName('children');
        });
        if (/collapse/.test(img.src)) {
            img.src = img.src.replace('/collapse', '/expand');
            if (children) {
                children.remove();
            }
            this.request({ _action: 'collapse', id: id }, { apply: false });
            return;
        }
        img.src = img.src.replace('/expand', '/collapse');
        var self = this;
        this.request({ _action: 'children', id: id }, {
            apply: false, onSuccess: function (transport) {
                self.showChildren(node, transport.responseText || '');
            }
        });
    },

    showChildren: function (node, html) {
        var children = node.childElements().find(function (child) {
            return child.hasClassName('children');
        });
        if (!children) {
            children = new Element('div', { 'class': 'children' });
            node.appendChild(children);
        }
        Portal.update(children, html);
    },

    // Children that the server still loads are asked for again until they are ready.
    waitForChildren: function (id) {
        var self = this;
        setTimeout(function () {
            self.request({ _action: 'checkChildrenReady', id: id }, {
                apply: false, busy: false, onSuccess: function (transport, json) {
                    var node = self.nodeElement(id);
                    if (json && json.interval) {
                        self.waitForChildren(id);
                    } else if (node && /\S/.test(transport.responseText || '')) {
                        self.showChildren(node, transport.responseText);
                    }
                }
            });
        }, this.options.loadingChildrenInterval || 2000);
    },

    select: function (node, label, event) {
        var id = node.getAttribute('nodeid');
        if (!label.hasClassName('selectable') && !label.hasClassName('selected')) {
            return;
        }
        var selected = this.options.multipleSelection ? !this.selected[id] : true;
        if (!this.options.multipleSelection) {
            this.element.select('span.text.selected').invoke('removeClassName', 'selected');
            this.selected = {};
        }
        if (selected) {
            this.selected[id] = true;
            label.addClassName('selected');
        } else {
            delete this.selected[id];
            label.removeClassName('selected');
        }
        var self = this;
        this.request({ _action: 'select', id: id, selected: selected }, {
            apply: false, onSuccess: function () {
                if (typeof self.options.onSelect === 'function') {
                    self.options.onSelect.call(self, id, label.textContent, node, event);
                }
            }
        });
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Filters
// ---------------------------------------------------------------------------------------------------------------------

// A filter view's form (new FilterViewComponent(formId, path, {advancedButton})): typing applies it a moment after the
// last key, an emptied form clears it; the answer (the round trip) shows the filter and the tables it narrows.
var FilterViewComponent = Class.create(Component, {
    initialize: function ($super, element, path, options) {
        $super(element, path, options);
        var form = this.element;
        if (!form) {
            return;
        }
        var self = this;
        form.select('input[type=text]').each(function (field) {
            field.observe('input', function () {
                clearTimeout(self.timer);
                self.timer = setTimeout(function () {
                    self.apply(field);
                }, 600);
            });
            if (FilterViewComponent.focused === field.id) {
                FilterViewComponent.focused = null;
                field.focus();
                field.setSelectionRange(field.value.length, field.value.length);
            }
        });
    },

    apply: function (field) {
        FilterViewComponent.focused = field.id;
        var empty = this.element.select('input[type=text]').all(function (input) {
            return !/\S/.test(input.value);
        });
        if (empty) {
            Portal.fireAction(this.path, { _action: 'clear' });
        } else {
            Portal.submitActionForm(this.element, this.path + '.act');
        }
    },

    release: function () {
        clearTimeout(this.timer);
    }
});

var TableFilter = {};

// A table's search field (new TableFilter.Filter(fieldId, filterFormPath, {simpleHint, ...})): its hint while empty;
// typing filters the table (the form's apply, or clear when emptied), whose rows are asked for once the search is done.
TableFilter.Filter = Class.create(Component, {
    initialize: function ($super, element, path, options) {
        $super(element, path, options);
        var field = this.element;
        if (!field) {
            return;
        }
        if (field.value === this.options.simpleHint || field.value === this.options.advancedHint) {
            field.value = '';
        }
        field.setAttribute('placeholder', this.options.simpleHint || '');
        var self = this;
        field.observe('input', function () {
            clearTimeout(self.timer);
            self.timer = setTimeout(function () {
                self.apply(field.value);
            }, 500);
        });
        field.observe('keydown', function (event) {
            if (event.keyCode === Event.KEY_RETURN) {
                event.stop();
                clearTimeout(self.timer);
                self.apply(field.value);
            }
        });
    },

    table: function () {
        var tablePath = this.getParentPath();
        return Table.get(tablePath.substring(tablePath.lastIndexOf('/') + 1));
    },

    apply: function (value) {
        var self = this;
        var params = /\S/.test(value) ? { _action: 'apply', searchField: value } : { _action: 'clear' };
        this.request(params, {
            apply: false, onSuccess: function (transport) {
                if (/\S/.test(transport.responseText || '')) {
                    Portal.applyResponse(transport, {});
                } else {
                    self.waitForSearch();
                }
            }
        });
    },

    // Asks the table whether its search is done (SEARCH_DONE), then for its rows.
    waitForSearch: function () {
        var table = this.table();
        if (!table) {
            return;
        }
        var self = this;
        Portal.request(table.path, { _part: 'SEARCH_DONE' }, {
            method: 'get', apply: false, busy: false, onSuccess: function (transport, json) {
                if (json && !json.allDone) {
                    self.timer = setTimeout(self.waitForSearch.bind(self), 250);
                } else {
                    table.firstVisibleRow = 0;
                    table.loadRows(false);
                }
            }
        });
    },

    release: function () {
        clearTimeout(this.timer);
    }
});

// The advanced filter of a filter query editor (new BaseAdvancedFilterForm(element, path, parentPath, validators,
// {filterId, isWizard})): its fields go with the form that holds them (the wizard's post).
var BaseAdvancedFilterForm = Class.create(Component, {
    initialize: function ($super, element, path, parentPath, validators, options) {
        $super(element, path, options);
        this.parentPath = parentPath;
        this.validators = validators || {};
    }
});

// The order-by field of an advanced filter (new FilterTreeComboBox(fieldId, treeContainerPath, {onlyId})): a click
// shows the sortable fields' tree; a field chosen there fills the hidden value (its node id) and the text.
var FilterTreeComboBox = Class.create(Component, {
    initialize: function ($super, element, path, options) {
        $super(element, path, options);
        var field = this.element;
        if (field && !field.disabled) {
            field.observe('click', this.show.bindAsEventListener(this));
        }
    },

    show: function (event) {
        var self = this;
        Portal.request(this.path, { _part: 'default' }, {
            method: 'get', apply: false, onSuccess: function (transport) {
                var popup = Popup.showHtml(transport.responseText || '', self.element, { transient: true });
                $(popup || 'prmPopupContainer').observe('click', function (click) {
                    var label = click.element().up('span.text') || (click.element().hasClassName('text') ? click.element() : null);
                    var node = label && label.up('div.treeNode');
                    if (node) {
                        var hidden = self.element.previous('input[type=hidden]');
                        if (hidden) {
                            hidden.value = node.getAttribute('nodeid');
                        }
                        self.element.value = label.textContent;
                        Popup.hide();
                    }
                });
            }
        });
    }
});

var QuestionsFilter = Class.create(TableFilter.Filter, {});

TableViewComponent.ColumnDetailsCustomizer.SimpleColumnFilter = Class.create(TableFilter.Filter, {});

// ---------------------------------------------------------------------------------------------------------------------
// Viewers: questions, the mini viewer, the quick view, perspectives
// ---------------------------------------------------------------------------------------------------------------------

// The questions viewer (new QuestionViewer(elementId, path, favourite)): its category and question tables' selections
// ask for the answer (QuestionViewer.selectCategory and selectQuestion are the tables' onSelect).
var QuestionViewer = Class.create(Component, {
    initialize: function ($super, element, path, favourite) {
        $super(element, path, {});
        this.favourite = !!favourite;
    },

    setFavourite: function (favourite) {
        this.favourite = !!favourite;
    },

    // The tables of the categories and questions (ID_categories, ID_questions); the report wizard's question selector
    // writes no element of its own for the viewer.
    refreshTables: function () {
        var id = this.id.replace(/_componentBody$/, '');
        $$('#' + id + '_categories table.wcfTable', '#' + id + '_questions table.wcfTable').each(function (table) {
            var component = Table.get(table.id);
            if (component) {
                component.loadRows(false);
            }
        });
    },

    toggleFavourite: function () {
        this.fireAction({ _action: 'toggleFavourite' });
    },

    // The toolbar's Create report: the viewer's report wizard (its component wcf.createReport), in a dialog. Once it is
    // finished, the viewer adds the new report (addReportal) and shows it; closed otherwise, it drops the wizard.
    createReport: function () {
        var path = this.path;
        return Dialog.showWizard(path + '/wcf.createReport', null, function () {
            Portal.fireAction(path, { _action: 'addReportal' });
        }, function () {
            Portal.request(path, { _action: 'cancelReportal' }, { apply: false, busy: false });
        });
    },

    // The categories and the questions (ID_categories, ID_questions) stand in a column as wide as their tables and
    // toolbars; the answer (ID_answerGroup, which the Java writes absolutely positioned) fills the rest beside them,
    // with room at its foot for its related questions (ID_answerActions), and the viewer takes the higher of the two.
    layout: function () {
        var id = this.id.replace(/_componentBody$/, '');
        var group = $(id + '_answerGroup');
        var categories = $(id + '_categories');
        var questions = $(id + '_questions');
        if (!group || !categories || !questions) {
            return;
        }
        var viewer = group.parentNode;
        var origin = viewer.getBoundingClientRect().left;
        var width = 0;
        [categories, questions].each(function (part) {
            part.select('table.wcfTable', '.toolbar > *').each(function (el) {
                width = Math.max(width, el.getBoundingClientRect().right - origin);
            });
        });
        categories.style.width = questions.style.width = Math.ceil(width) + 'px';
        var actions = $(id + '_answerActions');
        $(viewer).setStyle({ position: 'relative' });
        group.setStyle({ left: Math.ceil(width) + 16 + 'px', top: '0', right: '0', paddingBottom: (actions ? actions.offsetHeight : 0) + 'px' });
        viewer.style.height = Math.max(categories.offsetHeight + questions.offsetHeight, group.offsetHeight) + 'px';
    }
});

// The answer shows the category's first question; the questions table (qvQuestionTable, in the report wizard's question
// selector qvQuestionTable_ID beside qvCategoryTable_ID) asks for the category's questions.
QuestionViewer.selectCategory = function (row) {
    var id = this.id.replace('qvCategoryTable', 'qvQuestionTable');
    Portal.fireAction(this.options.path, { _action: 'selectCategory', index: row }, null, {
        onSuccess: function () {
            var questions = Table.get(id);
            if (questions) {
                questions.loadRows(false);
            }
        }
    });
};

QuestionViewer.selectQuestion = function (row) {
    Portal.fireAction(this.options.path, { _action: 'selectQuestion', index: row });
};

// The question selector's "all" check box (QuestionViewer.selectAll(box, path)): its questions table selects or
// unselects every row, then the selector at path takes that selection (updateSelectAll) and the rows are shown again.
QuestionViewer.selectAll = function (box, path) {
    var table = Table.get($(box).up('.questions').down('table.wcfTable'));
    if (table) {
        table.request({ _action: box.checked ? 'SELECT_ALL' : 'UN_SELECT_ALL' }, {
            apply: false, onSuccess: function () {
                Portal.request(path, { _action: 'updateSelectAll', selectAllQuestion: box.checked ? 'true' : '' }, {
                    apply: false, onSuccess: function () {
                        table.setSelection({});
                        table.loadRows(false);
                    }
                });
            }
        });
    }
};

// The mini viewer (new MiniViewer(elementId, path)): its arrows step through the questions (their own fireAction),
// "Show me" shows the answer, "List" lists the categories and questions.
var MiniViewer = Class.create(Component, {
    showAnswer: function () {
        return this.fireAction({ _action: 'showAnswer' });
    },

    listQuestions: function (event) {
        Popup.showTransient(event, this.path, { _part: 'questionList' });
        return false;
    }
});

MiniViewer.showAnswer = function (button) {
    var viewer = Component.forElement(button);
    return viewer ? viewer.showAnswer() : false;
};

// The mini viewer's list (new MiniViewerList(ID_viewerList, path)): its categories (ID_categories) and questions
// (ID_questions), which the Java writes absolutely positioned, stand side by side, and the list takes their size.
var MiniViewerList = Class.create(Component, {
    layout: function () {
        var id = this.id.replace(/_viewerList$/, '');
        var categories = $(id + '_categories');
        var questions = $(id + '_questions');
        if (!categories || !questions) {
            return;
        }
        categories.setStyle({ left: '4px', top: '4px' });
        questions.setStyle({ left: categories.offsetWidth + 12 + 'px', top: '4px' });
        this.element.setStyle({
            position: 'relative',
            width: categories.offsetWidth + questions.offsetWidth + 16 + 'px',
            height: Math.max(categories.offsetHeight, questions.offsetHeight) + 8 + 'px'
        });
    }
});

MiniViewerList.selectCategory = function (row) {
    var questions = Table.get('qvQuestionTable');
    Portal.fireAction(this.options.path, { _action: 'selectCategory', index: row }, null, {
        onSuccess: function () {
            if (questions) {
                questions.loadRows(false);
            }
        }
    });
};

MiniViewerList.selectQuestion = function (row) {
    Popup.hide();
    Portal.fireAction(this.options.path, { _action: 'selectQuestion', index: row });
};

// The quick view (new QuickView(elementId, path)): a row of its objects table shows that object's summary.
var QuickView = Class.create(Component, {
    // The FAQs' toggle shows the state that the server keeps (its image is mini_faqts_expand while they are collapsed).
    initialize: function ($super, element, path) {
        $super(element, path);
        var image = this.element && this.element.down('[wcf\\:action=toggleFAQs] img');
        var section = this.element && this.element.down('.FAQsection');
        if (image && section && /_expand\.\w+/.test(image.src)) {
            section.style.display = 'none';
        }
    },

    refreshTable: function () {
        var table = this.element.down('table.wcfTable');
        var component = table && Table.get(table.id);
        if (component) {
            component.loadRows(false);
        }
    },

    enableExplore: function (enabled) {
        this.element.select('.exploreButton').invoke(enabled ? 'removeClassName' : 'addClassName', 'disabled');
    },

    selectObject: function (row) {
        this.fireAction({ _action: 'selectObject', index: row });
    },

    toggleFAQs: function (event, button) {
        var section = this.element.down('.FAQsection');
        var collapsed = section && section.style.display !== 'none';
        if (section) {
            section.style.display = collapsed ? 'none' : '';
        }
        var image = button && $(button).down('img');
        if (image) {
            image.src = image.src.replace(/_(expand|collapse)(\.\w+)/, collapsed ? '_expand$2' : '_collapse$2');
        }
        this.request({ _action: 'toggleFAQs', collapsed: collapsed }, { apply: false });
    }
});

QuickView.QuickViewTable = Class.create(LargeDataTable, {
    selectionDone: function ($super, tr, key, selected, event) {
        $super(tr, key, selected, event);
        var viewer = this.element && this.element.ancestors().pluck('_wcfComponent').find(function (component) {
            return component instanceof QuickView;
        });
        if (viewer) {
            viewer.selectObject(selected ? key : -1);
        }
    }
});

// Marks the summary of all items as the one shown.
QuickView.selectSummaryHeader = function () {
    $$('.quickView .summaryTitle').invoke('addClassName', 'selected');
};

// The perspectives' tiles (new PerspectivesViewer(elementId, path, selectedId, severity, tiles, worst, disableZero)):
// a tile shows its perspective's name, total and counts (fatal, critical, warning, normal); a click on it or on a count
// picks that perspective (and severity).
var PerspectivesViewer = Class.create(Component, {
    initialize: function ($super, element, path, selectedId, severity, tiles, worst, disableZero) {
        $super(element, path, {});
        this.disableZero = disableZero;
        this.element && this.element.observe('click', this.onClick.bindAsEventListener(this));
        this.reloadTiles(selectedId, severity, tiles, worst);
    },

    reloadTiles: function (selectedId, severity, tiles) {
        var place = this.element && this.element.down('.perspectivesTiles');
        if (!place) {
            return;
        }
        var severities = ['fatal', 'critical', 'warning', 'normal'];
        var disableZero = this.disableZero;
        var html = (tiles || []).compact().sortBy(function (tile) {
            return tile.order;
        }).map(function (tile) {
            var counts = tile.counts.map(function (count, i) {
                var off = disableZero && String(count) === '0';
                return '<span class="count ' + severities[i] + (off ? ' disabled' : '') + (tile.id === selectedId &&
                    severity === severities[i] ? ' selected' : '') + '" severity="' + (off ? '' : severities[i]) + '">' +
                    count.escapeHTML() + '</span>';
            }).join(' ');
            return '<div class="tile' + (tile.id === selectedId ? ' selected' : '') + '" tile-id="' + tile.id.escapeHTML() +
                '">' + (tile.iconS ? '<img src="' + tile.iconS.escapeHTML() + '" alt=""/> ' : '') + '<span class="name">' +
                tile.name.escapeHTML() + '</span> <span class="total">' + tile.total.escapeHTML() + '</span> ' + counts +
                '</div>';
        }).join('');
        place.innerHTML = html;
    },

    onClick: function (event) {
        var el = event.element();
        var tile = el.up('.tile') || (el.hasClassName('tile') ? el : null);
        if (!tile) {
            return;
        }
        var params = { _action: 'selection', id: tile.getAttribute('tile-id') };
        var severity = el.getAttribute('severity');
        if (severity) {
            params.severity = severity;
        }
        this.fireAction(params, event);
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Cell editors and renderers
// ---------------------------------------------------------------------------------------------------------------------

// A bean table's check box cell (BooleanCellEditor.sendCheckBoxChangeAction(layoutId, box)): posts its new value as
// the table's cell value.
var BooleanCellEditor = {
    sendCheckBoxChangeAction: function (layoutId, box) {
        Component.forElement(layoutId).postCellValue(box, box.checked);
    }
};

// A text cell editor (TableTextCellEditor.initialize(id)): Enter or leaving the field posts the value.
var TableTextCellEditor = {
    initialize: function (id) {
        var field = $(id);
        if (!field) {
            return;
        }
        var post = function () {
            if (field.value !== field.defaultValue) {
                field.defaultValue = field.value;
                TableTextCellEditor.post(field);
            }
        };
        field.observe('change', post);
        field.observe('keydown', function (event) {
            if (event.keyCode === Event.KEY_RETURN) {
                event.stop();
                post();
            }
        });
    },

    post: function (field) {
        var table = Component.forElement(field);
        if (table) {
            var params = {};
            params[field.name || field.id] = field.value;
            table.fireAction(params);
        }
    }
};

// An enum cell editor (new TableEnumEditor(id)): a choice posts the value.
var TableEnumEditor = Class.create({
    initialize: function (id) {
        var field = $(id);
        if (field) {
            field.observe('change', function () {
                TableTextCellEditor.post(field);
            });
        }
    }
});

// The metric renderers' bars (their HTML is the server's): the bar's length, the baseline and the thresholds' marks,
// as parts of the maximum. new SeverityBarRenderer(id, pulsing, current, max, baseline or null, thresholds, inTable),
// new SeverityBaselineRenderer(id, pulsing, current, location, baseline, thresholds, max, inTable).
function percent(value, max) {
    return max > 0 ? Math.max(0, Math.min(100, 100 * value / max)) : 0;
}

function markThresholds(id, thresholds, max) {
    var place = $(id + '_thresholds');
    if (!place) {
        return;
    }
    place.innerHTML = (thresholds || []).map(function (threshold) {
        var value = typeof threshold === 'object' && threshold ? threshold.value : threshold;
        return '<div class="threshold" style="position: absolute; top: 0; width: 1px; height: 100%; background: #000; left: ' +
            percent(value, max) + '%"></div>';
    }).join('');
}

var SeverityBarRenderer = Class.create({
    initialize: function (id, pulsing, current, max, baseline, thresholds) {
        var bar = $(id + '_bar');
        if (bar) {
            bar.style.width = percent(current, max) + '%';
        }
        if (baseline && baseline.length > 1 && $(id + '_baselineMarker')) {
            var low = percent(baseline[0], max);
            $(id + '_baselineMarker').setStyle({ position: 'absolute', left: low + '%', width: (percent(baseline[1], max) - low) + '%' });
        }
        markThresholds(id, thresholds, max);
    }
});

var SeverityBaselineRenderer = Class.create({
    initialize: function (id, pulsing, current, location, baseline, thresholds, max) {
        var bar = $(id + '_bar');
        if (bar) {
            bar.style.width = percent(current, max) + '%';
        }
        var base = $(id + '_base');
        if (base && baseline && baseline.length > 1) {
            var low = percent(baseline[0], max);
            base.setStyle({ position: 'absolute', left: low + '%', width: (percent(baseline[1], max) - low) + '%' });
        }
        markThresholds(id, thresholds, max);
    }
});

// A severity's icon; it shows as the server drew it.
var SeverityIndicator = Class.create({
    initialize: function (id) {
        this.element = $(id);
    }
});

Object.extend(global, {
    Table: Table,
    LargeDataTable: LargeDataTable,
    TableViewComponent: TableViewComponent,
    TreeTable: TreeTable,
    TreeTableViewComponent: TreeTableViewComponent,
    LargeDataTreeTable: LargeDataTreeTable,
    DataNodeFiltering: DataNodeFiltering,
    OldTable: OldTable,
    Tree: Tree,
    FilterViewComponent: FilterViewComponent,
    TableFilter: TableFilter,
    QuestionsFilter: QuestionsFilter,
    BaseAdvancedFilterForm: BaseAdvancedFilterForm,
    FilterTreeComboBox: FilterTreeComboBox,
    QuestionViewer: QuestionViewer,
    MiniViewer: MiniViewer,
    MiniViewerList: MiniViewerList,
    QuickView: QuickView,
    PerspectivesViewer: PerspectivesViewer,
    BooleanCellEditor: BooleanCellEditor,
    TableTextCellEditor: TableTextCellEditor,
    TableEnumEditor: TableEnumEditor,
    SeverityBarRenderer: SeverityBarRenderer,
    SeverityBaselineRenderer: SeverityBaselineRenderer,
    SeverityIndicator: SeverityIndicator
});

})(this);
