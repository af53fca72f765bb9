/*
 * The tables: Table (every row, its cells views) and the grid that LargeTable and TreeTable share (a header a leaf
 * column, the rows the server sends for the window of rows the client keeps). The data come in parts: the columns
 * (headers, topLevelHeaders, columnSizing), the rows (rows: rowIndex and cells, each a view's spec at its columnIndex),
 * the sort (sortColumn, sortOrder) and the selection; the view keeps the last of each.
 */
Forge.define('Grid', {
    init: function () {
        this.state = {};
        this.table = Forge.el('table', 'grid', this.el);
        this.head = Forge.el('thead', '', this.table);
        this.rows = Forge.el('tbody', '', this.table);
        this.message = Forge.el('div', 'noData', this.el);
    },
    /** The leaf headers, left to right. */
    leafs: function () {
        var headers = this.state.headers || {}, list = [];
        var walk = function (ids) {
            for (var i = 0; i < ids.length; i++) {
                var header = headers[ids[i]] || {};
                if (header.kids && header.kids.length) {
                    walk(header.kids);
                } else {
                    list.push(header);
                }
            }
        };
        walk(this.state.topLevelHeaders || []);
        return list;
    },
    setData: function (data) {
        for (var key in data) {
            this.state[key] = data[key];
        }
        if (data.headers || data.sortColumn !== undefined) {
            this.renderHeaders();
        }
        if (data.rows) {
            this.renderRows(data.rows);
        }
        if (data.noData !== undefined) {
            Forge.clear(this.message).appendChild(document.createTextNode(data.noData === true ? '' : Forge.text(data.noData)));
            Forge.clear(this.rows);
        }
        if (data.selectedIndex !== undefined) {
            this.renderSelection();
        }
    },
    renderHeaders: function () {
        var leafs = this.leafs();
        var tr = Forge.el('tr', '', Forge.clear(this.head));
        if (this.expandColumn()) {
            Forge.el('th', 'expand', tr);
        }
        for (var i = 0; i < leafs.length; i++) {
            var sorted = i === this.state.sortColumn ? (this.state.sortOrder === 'D' ? ' \u25bc' : ' \u25b2') : '';
            var th = Forge.el('th', leafs[i].clickable ? 'clickable' : '', tr, Forge.text(leafs[i].headerValue) + sorted);
            th.setAttribute('data-column', i);
        }
    },
    /** Whether the rows start with a cell that expands them. */
    expandColumn: function () {
        return false;
    },
    renderRows: function (rows) {
        Forge.clear(this.rows);
        Forge.clear(this.message);
        var columns = this.leafs().length;
        for (var r = 0; r < rows.length; r++) {
            var row = rows[r];
            var tr = Forge.el('tr', row.selected ? 'selected' : '', this.rows);
            tr.setAttribute('data-row', row.rowIndex);
            this.renderRowStart(tr, row);
            var tds = [];
            for (var c = 0; c < columns; c++) {
                tds.push(Forge.el('td', '', tr));
            }
            for (var i = 0; i < row.cells.length; i++) {
                var cell = row.cells[i];
                this.child(cell, tds[cell.columnIndex] || Forge.el('td', '', tr));
            }
        }
    },
    renderRowStart: function (tr, row) {
        if (this.expandColumn()) {
            var td = Forge.el('td', 'expand', tr, row.expanded === undefined ? '' : row.expanded ? '-' : '+');
            td.setAttribute('data-expanded', String(row.expanded));
        }
    },
    renderSelection: function () {
        for (var tr = this.rows.firstChild; tr; tr = tr.nextSibling) {
            var selected = +tr.getAttribute('data-row') === this.state.selectedIndex;
            tr.className = selected ? 'selected' : '';
        }
    }
});

Forge.define('Table', {
    expandColumn: function () {
        return this.state.hasExpandColumn === true;
    }
}, 'Grid');
