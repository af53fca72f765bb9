/*
 * The controller of Table: a header's click comes back as headerClicked with its column; a row's expander opens or
 * closes the row (toggle).
 */
Forge.controllers.Table = function (view) {
    Forge.press(view.el, function (event) {
        var header = Forge.marked(view, event.target, 'data-column');
        var expander = Forge.marked(view, event.target, 'data-expanded');
        if (header) {
            view.action('headerClicked', { columnIndex: +header.getAttribute('data-column') });
        } else if (expander) {
            var row = Forge.marked(view, expander, 'data-row');
            view.action('toggle', { rowIndex: +row.getAttribute('data-row'),
                action: expander.getAttribute('data-expanded') === 'true' ? 'collapse' : 'expand' });
        }
    });
};
