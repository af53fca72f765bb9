/* TreeTable's input with a mouse: a click on an expander opens or closes its node, on a header sorts, on a row chooses it. */
Forge.TreeTableController.input = function (view) {
    Forge.press(view.el, function (event) {
        var expander = Forge.marked(view, event.target, 'data-expanded');
        var header = Forge.marked(view, event.target, 'data-column');
        var row = Forge.marked(view, event.target, 'data-row');
        if (expander) {
            Forge.TreeTableController.toggle(view, +row.getAttribute('data-row'), expander.getAttribute('data-expanded') === 'true');
        } else if (header) {
            Forge.LargeTableController.sort(view, +header.getAttribute('data-column'));
        } else if (row) {
            Forge.LargeTableController.choose(view, +row.getAttribute('data-row'));
        }
    });
};
