/*
 * The controllers of the views of script.js: each turns the user's input on its view's element into the view's actions
 * (the handlers that AjaxServlet.handleAction calls). Forge.press and Forge.drag (controllers-mouse.js) give the input.
 */

/** The element of the event's target, or its nearest ancestor inside the view, that carries the attribute. */
Forge.marked = function (view, target, attribute) {
    for (var el = target; el && el !== view.el.parentNode; el = el.parentNode) {
        if (el.getAttribute && el.getAttribute(attribute) !== null) {
            return el;
        }
    }
    return null;
};

/** Whether the event's target belongs to the view itself, not to a view inside it. */
Forge.own = function (view, target) {
    for (var el = target; el; el = el.parentNode) {
        if (/(^| )view( |$)/.test(el.className || '')) {
            return el === view.el;
        }
    }
    return false;
};

Forge.controllers.Label = function (view) {
    Forge.press(view.el, function () {
        if (view.config) {
            view.action('click');
        }
    });
};

Forge.controllers.Button = Forge.controllers.ToolbarButton = function (view) {
    Forge.press(view.button, function () {
        view.action('click');
    });
};

Forge.controllers.CustomWidget = function (view) {
    Forge.press(view.el, function (event) {
        if (view.config.clickable && Forge.own(view, event.target)) {
            view.action('click');
        }
    });
};

Forge.controllers.CollapsibleWidget = function (view) {
    if (view.toggle) {
        Forge.press(view.toggle, function () {
            var collapsed = view.body.style.display !== 'none';
            view.body.style.display = collapsed ? 'none' : '';
            Forge.clear(view.toggle).appendChild(document.createTextNode(collapsed ? '+' : '-'));
            view.action('toggle');
        });
    }
};

Forge.controllers.Dialog = Forge.controllers.Dialog2 = function (view) {
    Forge.press(view.buttons, function (event) {
        var button = Forge.marked(view, event.target, 'data-index');
        if (button) {
            view.action('click', { index: +button.getAttribute('data-index') });
        }
    });
};

Forge.controllers.PopUpView = function (view) {
    Forge.press(view.close, function () {
        view.action('close');
    });
};

/** An input sends its value when it changes; a filter sends its text. */
Forge.controllers.TextField = Forge.controllers.NumberField = Forge.controllers.TextArea = function (view) {
    view.input.onchange = function () {
        view.sent = true;
        view.action('setValue', { value: view.input.value });
    };
    view.input.onblur = function () {
        view.action('focusLost');
    };
};

Forge.controllers.Filter = function (view) {
    view.input.onkeyup = function () {
        view.action('setTextFilter', { value: view.input.value });
    };
};

Forge.controllers.CheckBox = function (view) {
    view.input.onchange = function () {
        view.action('setValue', { value: view.input.checked });
    };
};

Forge.controllers.DropDown = function (view) {
    view.select.onchange = function () {
        view.action('setCurrentIndex', { index: view.select.selectedIndex });
    };
};

/** The selector's button shows its pop-up, whose views the server then builds, or hides it. */
Forge.controllers.Selector = function (view) {
    Forge.press(view.open, function () {
        var shown = view.popup.style.display !== 'none';
        view.popup.style.display = shown ? 'none' : '';
        if (shown) {
            view.action('popUpHidden', {});
        } else {
            Forge.clear(view.popup);
            view.action('popUpDisplayed', { brandNew: true });
        }
    });
};

/** The menu's label asks for its items; an item's click runs it. */
Forge.controllers.Menu = function (view) {
    Forge.press(view.el, function (event) {
        var item = Forge.marked(view, event.target, 'data-index');
        if (item) {
            Forge.clear(view.items);
            view.action('click', { index: +item.getAttribute('data-index') });
        } else if (event.target === view.label) {
            view.action('click', {});
        }
    });
};

/** A toolbar item's click (a button, a menu's entry) or choice (a drop-down) runs its handler with its index. */
Forge.controllers.Toolbar2 = function (view) {
    Forge.press(view.el, function (event) {
        var entry = Forge.marked(view, event.target, 'data-index');
        var item = entry && Forge.marked(view, entry.parentNode, 'data-index');
        if (item && /MenuItem/.test(item.className)) {
            item.className = item.className.replace(/ open/g, '');
            view.action('click', { index: +item.getAttribute('data-index'), menuItemIndex: +entry.getAttribute('data-index') });
        } else if (entry && /MenuItem/.test(entry.className)) {
            entry.className += ' open';
        } else if (entry && /ButtonItem/.test(entry.className)) {
            view.action('click', { index: +entry.getAttribute('data-index') });
        }
    });
    view.el.onchange = function (event) {
        var item = Forge.marked(view, event.target, 'data-index');
        view.action('select', { index: +item.getAttribute('data-index'), current: event.target.selectedIndex });
    };
};

Forge.controllers.TabManager = function (view) {
    Forge.press(view.tabs, function (event) {
        var tab = Forge.marked(view, event.target, 'data-index');
        if (tab) {
            view.action('setCurrentIndex', { index: +tab.getAttribute('data-index') });
        }
    });
};

Forge.controllers.Wizard = function (view) {
    Forge.press(view.buttons, function (event) {
        var button = Forge.marked(view, event.target, 'data-index');
        if (button) {
            view.action('click', { index: button.getAttribute('data-index') });
        }
    });
};

/** Files chosen, or dropped on the view, go to server/drop. */
Forge.controllers.FileUpload = function (view) {
    var send = function (files) {
        var data = new FormData();
        for (var i = 0; i < files.length; i++) {
            data.append('file' + i, files[i]);
        }
        Forge.Stream.drop(view.path, 'copy', data);
    };
    view.input.onchange = function () {
        send(view.input.files);
    };
    view.el.ondragover = function (event) {
        event.preventDefault();
    };
    view.el.ondrop = function (event) {
        event.preventDefault();
        send(event.dataTransfer.files);
    };
};
