/*
 * TreeTable: a large table whose rows are the nodes of a tree: each row of a node with children starts with its
 * expander (expanded or not), indented by its level.
 */
Forge.define('TreeTable', {
    renderRowStart: function (tr, row) {
        var td = Forge.el('td', 'expand', tr, row.progress ? row.progress.message : row.expanded === undefined ? '' : row.expanded ? '-' : '+');
        td.style.paddingLeft = ((row.level || 1) - 1) + 'em';
        if (row.expanded !== undefined) {
            td.setAttribute('data-expanded', String(row.expanded));
        }
    },
    expandColumn: function () {
        return true;
    }
}, 'LargeTable');
