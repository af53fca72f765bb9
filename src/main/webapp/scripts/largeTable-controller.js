/*
 * The controller of LargeTable: what a header's or a row's choice means. A header sorts by its column; a row is
 * selected (selectItem) where the table selects, else its click is told (rowClicked). The input is the
 * largeTable-controller-NAME file's.
 */
Forge.LargeTableController = {
    sort: function (view, column) {
        view.action('sort', { sortColumn: column });
    },
    choose: function (view, rowIndex) {
        if (view.state.selectionPolicy && view.state.selectionPolicy !== 'none') {
            view.action('selectItem', { rowIndex: rowIndex, selected: true });
        } else {
            view.action('rowClicked', { rowIndex: rowIndex });
        }
    }
};

Forge.controllers.LargeTable = function (view) {
    Forge.LargeTableController.input(view);
};
