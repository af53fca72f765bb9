/* Chart's input with a mouse: a drag along the chart pans it, a double click resets it. */
Forge.ChartController.input = function (view) {
    Forge.drag(view.drawing, function () {
        return true;
    }, function () {
    }, function (dx) {
        if (dx !== 0) {
            Forge.ChartController.pan(view, dx / (view.width - 2 * view.margin));
        }
    });
    view.drawing.addEventListener('dblclick', function () {
        Forge.ChartController.reset(view);
    }, false);
};
