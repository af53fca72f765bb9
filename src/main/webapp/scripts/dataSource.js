// The data sources frame (DataSourceConfigurationFrame): its tree of data source types and instances, its toolbar and
// the form of the chosen instance. Loaded into the portal page by AjaxHelper.loadScript; plain ES5 on Prototype 1.7.3
// and the shell (shell.js).
var DataSourceConfiguration = {
    path: null,
    toolbar: null,

    // Runs an action of the frame. Its answer is the tree's panel and the form, each put in place of the element with its
    // id (read as an attribute: the form's field "id" hides the form's own id property).
    fireAction: function (params) {
        Portal.request(DataSourceConfiguration.path, params, {
            apply: false,
            onSuccess: function (transport) {
                var text = transport.responseText || '';
                if (!/^\s*<div id="leftSinglePanel"/.test(text)) {
                    Portal.applyResponse(transport, {});
                    return;
                }
                var parts = Portal.extractScripts(text);
                var holder = document.createElement('div');
                holder.innerHTML = parts.html;
                $A(holder.childNodes).each(function (child) {
                    var existing = child.nodeType === 1 ? document.getElementById(child.getAttribute('id')) : null;
                    if (existing) {
                        // The split pane's sizes of the element stay with the one that takes its place.
                        ['flex', 'minWidth', 'minHeight', 'display'].each(function (name) {
                            child.style[name] = existing.style[name];
                        });
                        Component.releaseWithin(existing, true);
                        existing.parentNode.replaceChild(child, existing);
                    }
                });
                parts.scripts.each(Portal.evalScript);
                LayoutManager.layout();
            }
        });
        return false;
    },

    // Each render of the frame's contents: the frame's path, and the toolbar's buttons (wcf:action) on it.
    init: function (path) {
        DataSourceConfiguration.path = path;
        var panel = $('leftSinglePanel');
        if (!panel) {
            return;
        }
        var toolbar = new Component(panel, path);
        Object.extend(toolbar, {
            newInstance: function () {
                Dialog.show(path + '/newInstance');
            },
            deleteInstance: function () {
                DataSourceConfiguration.fireAction({ _action: 'delete' });
            },
            copyInstance: function () {
                DataSourceConfiguration.fireAction({ _action: 'copy' });
            },
            editInstance: function () {
                DataSourceConfiguration.fireAction({ _action: 'edit' });
            },
            setAsDefault: function () {
                DataSourceConfiguration.fireAction({ _action: 'setAsDefault' });
            }
        });
        // The buttons' images are the theme's 1 pixel placeholders: the shell shows each button's title as text.
        DataSourceConfiguration.toolbar = toolbar;
    },

    // The tree's onSelect: a type ("sample") or an instance ("sample:default") is shown in the form.
    treeNodeSelected: function () {
        var id = null;
        for (var i = 0; i < arguments.length && id === null; i++) {
            var arg = arguments[i];
            if (typeof arg === 'string') {
                id = arg;
            } else if (Object.isArray(arg)) {
                id = arg.length ? String(arg[0]) : null;
            } else if (arg && arg.nodeType === 1) {
                var node = arg.getAttribute('nodeid') != null ? arg : $(arg).up('[nodeid]');
                id = node ? node.getAttribute('nodeid') : null;
            }
        }
        if (id !== null && DataSourceConfiguration.path) {
            DataSourceConfiguration.fireAction({ _action: 'select', id: id });
        }
    },

    // The edit mode's editor scripts (window.DataSourceEditor) prepare the form's fields.
    initDataSource: function (editId) {
        var form = $('dataSourceConfiguration');
        if (window.DataSourceEditor && typeof window.DataSourceEditor.init === 'function') {
            window.DataSourceEditor.init(form, editId);
        }
        var field = form && form.down(editId ? 'input[name=id]' : 'input[type=text], select, textarea');
        if (field) {
            field.focus();
        }
    },

    save: function (form) {
        return DataSourceConfiguration.fireAction($(form).serialize(true));
    },

    cancel: function () {
        return DataSourceConfiguration.fireAction({ _action: 'cancel' });
    },

    // The new data source dialog: its chosen type starts a new instance in the frame.
    createNewInstance: function (form) {
        var params = $(form).serialize(true);
        Dialog.close();
        return DataSourceConfiguration.fireAction(params);
    }
};
