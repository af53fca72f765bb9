/*
 * The controller of TreeTable: a large table whose rows' expanders open a node (toggle with subAction expand) or close
 * it (collapse); a row is chosen as a large table's is. The input is the treeTable-controller-NAME file's.
 */
Forge.TreeTableController = {
    toggle: function (view, rowIndex, expanded) {
        view.action('toggle', { rowIndex: rowIndex, subAction: expanded ? 'collapse' : 'expand' });
    }
};

Forge.controllers.TreeTable = function (view) {
    Forge.TreeTableController.input(view);
};
