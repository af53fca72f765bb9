/*
 * The controller of TreeTable: a large table's whose rows' expanders open a node (toggle with subAction expand) or
 * close it (collapse); a chosen row is selected (selectItem). The input is the treeTable-controller-NAME file's.
 */
Forge.TreeTableController = {
    toggle: function (view, rowIndex, expanded) {
        view.action('toggle', { rowIndex: rowIndex, subAction: expanded ? 'collapse' : 'expand' });
    },
    choose: function (view, rowIndex) {
        view.action('selectItem', { rowIndex: rowIndex, selected: true });
    }
};

Forge.controllers.TreeTable = function (view) {
    Forge.TreeTableController.input(view);
};
