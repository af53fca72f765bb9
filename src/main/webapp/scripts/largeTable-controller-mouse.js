/* LargeTable's input with a mouse: a click on a header sorts, a click on a row chooses it. */
Forge.LargeTableController.input = function (view) {
    Forge.press(view.el, function (event) {
        var header = Forge.marked(view, event.target, 'data-column');
        var row = Forge.marked(view, event.target, 'data-row');
        if (header) {
            Forge.LargeTableController.sort(view, +header.getAttribute('data-column'));
        } else if (row && !Forge.marked(view, event.target, 'data-expanded')) {
            Forge.LargeTableController.choose(view, +row.getAttribute('data-row'));
        }
    });
};
