/*
 * TimelineBar: its time range (timeStart to timeEnd) as a bar, and each of its objects (points: startTime, endTime,
 * color) drawn on it where it falls.
 */
Forge.define('TimelineBar', {
    setData: function (data) {
        var bar = Forge.clear(this.el), span = data.timeEnd - data.timeStart;
        for (var i = 0; i < (data.points || []).length; i++) {
            var point = data.points[i];
            var part = Forge.el('span', 'point', bar);
            part.style.left = (100 * (point.startTime - data.timeStart) / span) + '%';
            part.style.width = (100 * (point.endTime - point.startTime) / span) + '%';
            part.style.background = point.color;
            part.title = new Date(point.startTime).toUTCString().substr(17, 8) + ' - ' + new Date(point.endTime).toUTCString().substr(17, 8);
        }
    }
});
