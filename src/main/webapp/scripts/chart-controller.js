/*
 * The controller of Chart: a pan moves its time range (setTime with the new start and end), a reset goes back to the
 * chart's own range. The input is the chart-controller-NAME file's.
 */
Forge.ChartController = {
    /** Moves the range by a share of its width (a positive share goes back in time). */
    pan: function (view, share) {
        var s = view.state, x = s.xAxisData, range = view.range;
        if (!x || !x.timeBased || !s.pannable) {
            return;
        }
        var shift = Math.round(share * (range[1] - range[0]));
        view.range = [range[0] - shift, range[1] - shift];
        view.action('setTime', { start: view.range[0], end: view.range[1] });
    },
    reset: function (view) {
        view.action('reset', {});
    }
};

Forge.controllers.Chart = function (view) {
    Forge.ChartController.input(view);
};
