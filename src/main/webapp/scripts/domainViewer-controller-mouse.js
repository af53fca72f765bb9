/* DomainViewer's input with a mouse: a click on a tile, or on one of its states' counts, chooses it. */
Forge.DomainViewerController.input = function (view) {
    Forge.press(view.el, function (event) {
        var tile = Forge.marked(view, event.target, 'data-domain');
        var state = Forge.marked(view, event.target, 'data-state');
        if (tile) {
            Forge.DomainViewerController.choose(view, tile.getAttribute('data-domain'), state && state.getAttribute('data-state'));
        }
    });
};
