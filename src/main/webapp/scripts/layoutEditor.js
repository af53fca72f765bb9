/*
 * ViewLayoutEditor: the views it edits placed by their layout, the selected one marked (selectedId). A click on a
 * view selects it (click with its id); a view dragged onto another moves it before that one (move).
 */
Forge.define('ViewLayoutEditor', {
    setData: function (data) {
        if (data.children) {
            if (data.layout) {
                this.layoutSpec = data.layout;
            }
            this.build({ children: data.children, layout: this.layoutSpec });
        }
        var selected = data.selectedId;
        for (var path in Forge.views) {
            var view = Forge.views[path];
            if (path.indexOf(this.path + '/') === 0 && path.lastIndexOf('/') === this.path.length) {
                view.el.className = view.el.className.replace(/ selected/g, '') + (view.spec.id === selected ? ' selected' : '');
                view.el.setAttribute('data-child', view.spec.id);
            }
        }
    }
}, 'CustomView');

Forge.controllers.ViewLayoutEditor = function (view) {
    var source;
    Forge.drag(view.el, function (event) {
        source = Forge.marked(view, event.target, 'data-child');
        return source ? true : false;
    }, function () {
    }, function (dx, dy, event) {
        var target = Forge.marked(view, event.target, 'data-child');
        if (!target || target === source) {
            view.action('click', { id: source.getAttribute('data-child') });
        } else {
            view.action('move', { sourceId: source.getAttribute('data-child'), targetId: target.getAttribute('data-child'),
                nextId: target.getAttribute('data-child'), inside: false, x: event.clientX, y: event.clientY });
        }
    });
};
