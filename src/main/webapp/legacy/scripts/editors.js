// The portal pages' scripts, definition editors, frames, report builder and bookmarks. Plain ES5 on Prototype 1.7.3.
//
// Built on the shell (shell.js): Portal.fireAction / Portal.request / Portal.submitActionForm for the round trip,
// Component for the classes that sit on an element (a click on wcf:action="NAME" inside one calls its NAME method, or
// fires the action NAME on its path), Dialog for the dialogs that the server renders, PopupMenu for menus.

(function () {
'use strict';

var global = window;

// The class that a views file defines (TreeTable, Table), or Component while it is missing.
function base(name) {
    return typeof global[name] === 'function' ? global[name] : Component;
}

// The fields of every form inside element, as one parameter object.
function formParams(element) {
    var params = {};
    $(element).select('form').each(function (form) {
        Object.extend(params, form.serialize(true));
    });
    return params;
}

// ---------------------------------------------------------------------------------------------------------------------
// The definitions frame: its list (the items of a type, or the results of a search), its tabs and the current editor
// ---------------------------------------------------------------------------------------------------------------------

var DefinitionsTab = Class.create(Component, {
    initialize: function ($super, element, path) {
        $super(element, path);
        DefinitionsTab.current = this;
        var self = this;
        this.element.select('ul.definitionTabs li[tab-id]').each(function (tab) {
            var close = new Element('span', { 'class': 'closeTab', title: Portal.getString('com.raldaro.wcf.portal:close') || 'Close' });
            close.update(' \u00d7');
            close.style.cursor = 'pointer';
            tab.appendChild(close);
            tab.style.cursor = 'pointer';
            tab.observe('click', function (event) {
                var tabPath = self.path + '/' + tab.getAttribute('tab-id');
                if (event.element() === close) {
                    Portal.fireAction(tabPath, { _action: 'close' });
                } else if (!tab.hasClassName('selected')) {
                    self.fireAction({ _action: 'selectTab', tab: tab.getAttribute('tab-id') });
                }
                event.stop();
            });
        });
        // The search field that had the focus before the frame was shown again takes it back.
        var search = this.element.down('input[name=searchField]');
        if (DefinitionsTab.searchFocused && search) {
            DefinitionsTab.searchFocused = false;
            search.focus();
            try {
                search.setSelectionRange(search.value.length, search.value.length);
            } catch (e) {
                // not a field that selects
            }
        }
        this.layout();
        this.watchSearch();
    },

    // The handler of the item type that the list shows (the render sets window.currentType).
    handlerPath: function () {
        return this.path + '/' + (global.currentType || 'view');
    },

    // While a search runs, its list shows the stop image: asks the handler whether it is done, then shows its results.
    watchSearch: function () {
        var self = this;
        global.clearTimeout(this.timer);
        if (!this.element.down('img[onclick^="DefinitionsTab.stopSearch"]')) {
            return;
        }
        this.timer = global.setTimeout(function () {
            Portal.request(self.handlerPath(), { _part: 'searchDone' }, {
                method: 'get', apply: false, busy: false,
                onSuccess: function (transport, json) {
                    if (!self.element.parentNode || DefinitionsTab.current !== self) {
                        return;
                    }
                    if (json && json.done) {
                        Portal.request(self.handlerPath(), { _part: 'default' }, {
                            method: 'get',
                            onSuccess: function () {
                                self.showResults();
                                self.watchSearch();
                            }
                        });
                    } else {
                        self.watchSearch();
                    }
                }
            });
        }, 300);
    },

    // The results' table came in the list's place: it gets the list's height and asks for the rows that fill it.
    showResults: function () {
        this.layout();
        var table = this.element.down('div[id$="_layout"] table.wcfTable');
        var component = table && typeof global.Table === 'function' && global.Table.get ? global.Table.get(table.id) : null;
        if (component && component.loadRows) {
            component.loadRows(false);
        }
    },

    // Shows the frame again as the server has it (after an editor changed the tabs or an item's name); a search shown in
    // the list is run again, so that it lists the items as they now are.
    refresh: function () {
        var searching = !!this.element.down('#allModulesSearchResults, #searchResults');
        var handlerPath = this.handlerPath();
        return Portal.request(this.path, { _part: 'default' }, {
            method: 'get',
            onSuccess: function () {
                if (searching) {
                    Portal.request(handlerPath, { _action: 'reapplySearch' }, {
                        onSuccess: function () {
                            if (DefinitionsTab.current) {
                                DefinitionsTab.current.watchSearch();
                            }
                        }
                    });
                }
            }
        });
    },

    layout: function () {
        var element = this.element;
        if (!element || !element.parentNode) {
            return;
        }
        // The list keeps its height at the top; the editor's contents scroll in what is left below the tabs.
        element.style.overflow = 'hidden';
        var list = element.down('div[id$="_layout"]');
        if (list && list.parentNode === element) {
            list.style.height = Math.max(200, Math.round(document.viewport.getHeight() * 0.4)) + 'px';
        }
        var contents = $('editorContents');
        if (contents && contents.descendantOf(element)) {
            var top = contents.cumulativeOffset().top - element.cumulativeOffset().top;
            contents.style.height = Math.max(100, element.clientHeight - top) + 'px';
            contents.style.overflow = 'auto';
        }
    },

    release: function () {
        global.clearTimeout(this.timer);
        var focused = document.activeElement;
        DefinitionsTab.searchFocused = !!focused && focused.name === 'searchField' && $(focused).descendantOf(this.element);
    }
});

Object.extend(DefinitionsTab, {
    current: null,
    searchFocused: false,

    path: function () {
        return DefinitionsTab.current ? DefinitionsTab.current.path : null;
    },

    // The list's onSelect: opens (or shows) the editor of the chosen row; the row is given as its row element, its
    // model index (row-index) or an event on it.
    entitySelected: function () {
        var index = null;
        for (var i = 0; i < arguments.length && index === null; i++) {
            var arg = arguments[i];
            var element = arg && arg.nodeType === 1 ? arg : (arg && arg.target && arg.target.nodeType === 1 ? arg.target : null);
            if (element) {
                var row = element.getAttribute('row-index') != null ? element : $(element).up('[row-index]');
                if (row) {
                    index = Number(row.getAttribute('row-index'));
                }
            } else if (typeof arg === 'number' || (typeof arg === 'string' && /^\d+$/.test(arg))) {
                index = Number(arg);
            } else if (Object.isArray(arg) && arg.length) {
                index = Number(arg[0]);
            }
        }
        var tab = DefinitionsTab.current;
        if (tab && index !== null && !isNaN(index)) {
            Portal.fireAction(tab.handlerPath(), { _action: 'setItem', index: index });
        }
    },

    stopSearch: function () {
        var tab = DefinitionsTab.current;
        if (tab) {
            Portal.request(tab.handlerPath(), { _action: 'stopSearch' }, {
                onSuccess: function () {
                    tab.refresh();
                }
            });
        }
        return false;
    },

    // An inspect link inside an editor: the action of the editor's path, whose answer is the frame.
    reloadEditorContainer: function (path, params) {
        DefinitionsTab.editorAction(path, params);
        return false;
    },

    // A dialog's form that acts on the frame (or an editor): posts it, closes the dialog and shows the answer.
    submitAndRefresh: function (form, parentPath) {
        form = $(form);
        var params = form.serialize(true);
        var dialog = form.up('.dialog');
        if (dialog) {
            Dialog.close();
        }
        DefinitionsTab.editorAction(parentPath, params);
        return false;
    },

    // The copy dialog: a target module must be chosen.
    validateCopyTargetModule: function (form, path) {
        form = $(form);
        var module = form.down('[name=module]') || form.down('select');
        if (module && !$F(module)) {
            module.focus();
            return false;
        }
        return DefinitionsTab.submitAndRefresh(form, path);
    },

    // The replace button of the view delete dialog: the dialog that chooses the view that takes the removed one's place.
    replaceEntity: function (button, replaceDialogPath) {
        Dialog.close();
        Dialog.show(replaceDialogPath);
        return false;
    },

    // Runs an action of an editor (or the frame): an answer that is the editor itself or the frame (an item removed)
    // shows the frame again, with its search run again (its tab title and list follow the editor); a dialog shows.
    editorAction: function (path, params) {
        return Portal.request(path, params, {
            apply: false,
            // The frame has no place for errors: a refusal (a warning's text) shows in a dialog.
            onFailure: function (transport) {
                var text = transport.status === 409 ? transport.responseText || '' :
                    (Portal.getString('com.raldaro.wcf.portal:unexpectedError') || 'Error') + ' (' + transport.status + ')';
                Dialog.showHtml('<div class="header"><div class="title"></div></div><div class="body"><div class="contents">' +
                    text.escapeHTML() + '</div><div class="buttons"><input type="button" value="' +
                    (Portal.getString('com.raldaro.wcf.portal:close') || 'Close') + '" onclick="Dialog.close()"/></div></div>');
            },
            onSuccess: function (transport) {
                var text = transport.responseText || '';
                if (/^\s*<div (class="north"|id="portalContents")/.test(text) && DefinitionsTab.current) {
                    DefinitionsTab.current.refresh();
                } else {
                    Portal.applyResponse(transport, {});
                }
            }
        });
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// The editors: a definition shown (display mode) and edited (edit mode); both sit on the editor's toolbar
// ---------------------------------------------------------------------------------------------------------------------

var DefinitionDisplay = Class.create(Component, {
    initialize: function ($super, guid, path, options) {
        $super(guid + '_toolbar', path, options);
        this.guid = guid;
        if ($('copyMenu')) {
            $('copyMenu').hide();
        }
    },

    edit: function () {
        DefinitionsTab.editorAction(this.path, { _action: 'edit' });
    },

    // The toolbar's Remove: the editor answers with its dialog that confirms (or refuses) the removal. (Named as the
    // toolbar's wcf:action, it takes the place of Component.remove, which would take the toolbar out of the page.)
    remove: function () {
        DefinitionsTab.editorAction(this.path, { _action: 'remove' });
    },

    // The copy button's menu (its items name the copy method).
    copy: function (event, button) {
        var menu = $('copyMenu');
        var self = this;
        if (!menu) {
            DefinitionsTab.editorAction(this.path, { _action: 'copy' });
            return;
        }
        menu.select('li[wcf\\:method]').each(function (item) {
            item.onclick = function () {
                PopupMenu.hide && PopupMenu.hide();
                DefinitionsTab.editorAction(self.path, { _action: item.getAttribute('wcf:method') });
                return false;
            };
        });
        PopupMenu.show(button, menu);
    }
});

var ViewDisplay = Class.create(DefinitionDisplay, {});

// An action of a dialog's component whose answer is that dialog again: it takes the open dialog's place.
function dialogAction(path, params, onDone) {
    return Portal.request(path, params, {
        apply: false,
        onSuccess: function (transport, json) {
            var text = transport.responseText || '';
            var dialog = Dialog.current();
            if (dialog && /^\s*<div class="header">/.test(text) && document.getElementById(path)) {
                Portal.update(dialog, text);
            } else {
                Portal.applyResponse(transport, {});
            }
            if (onDone) {
                onDone(transport, json);
            }
        }
    });
}

// A definition with unit tests (functions, queries): the unit tests' dialog, its buttons and its runs.
var UnitTestableDefinitionDisplay = Class.create(DefinitionDisplay, {
    initialize: function ($super, guid, path, options) {
        $super(guid, path, options);
        UnitTestableDefinitionDisplay.path = path + '/unitTest';
    },

    unitTest: function () {
        Dialog.show(UnitTestableDefinitionDisplay.path);
    }
});

Object.extend(UnitTestableDefinitionDisplay, {
    path: null,

    // The rows of the tests' table, asked for again.
    reloadRows: function () {
        var dialog = Dialog.current();
        var table = dialog && dialog.down('table.wcfTable');
        var component = table && global.Table && global.Table.get ? global.Table.get(table.id) : null;
        if (component && component.loadRows) {
            component.loadRows(false);
        }
    },

    // Add or edit: the test case's editor in a dialog.
    change: function (mode, path) {
        Portal.fireAction(path, { _action: mode + 'Test' });
        return false;
    },

    remove: function (path) {
        dialogAction(path, { _action: 'removeTest' });
        return false;
    },

    doRemove: function (path) {
        Dialog.close();
        dialogAction(path, { _action: 'removeSelection' });
        return false;
    },

    runTest: function () {
        var path = UnitTestableDefinitionDisplay.path;
        Portal.request(path, { _action: 'runTest' }, {
            apply: false,
            onSuccess: function (transport, json) {
                UnitTestableDefinitionDisplay.reloadRows();
                if (json && json.done === false) {
                    UnitTestableDefinitionDisplay.waitForRun();
                }
            }
        });
        return false;
    },

    waitForRun: function () {
        global.setTimeout(function () {
            Portal.request(UnitTestableDefinitionDisplay.path, { _part: 'runDone' }, {
                method: 'get', apply: false, busy: false,
                onSuccess: function (transport, json) {
                    if (json && json.done) {
                        UnitTestableDefinitionDisplay.reloadRows();
                    } else {
                        UnitTestableDefinitionDisplay.waitForRun();
                    }
                }
            });
        }, 500);
    },

    stopRun: function () {
        Portal.request(UnitTestableDefinitionDisplay.path, { _action: 'stopRun' }, {
            apply: false,
            onSuccess: UnitTestableDefinitionDisplay.reloadRows
        });
        return false;
    },

    // A failed test's link: its result in a dialog.
    showResultDetails: function (link) {
        var row = $(link).up('tr[row-index]');
        if (row) {
            Dialog.show(UnitTestableDefinitionDisplay.path, { params: { _part: 'result', index: row.getAttribute('row-index') } });
        }
        return false;
    },

    // The link to the unit tests' dashboard, which the program does not hold: the dialog closes.
    displayUnitTestDashboard: function () {
        Dialog.close();
        return false;
    }
});

var DefinitionEditor = Class.create(Component, {
    initialize: function ($super, guid, path, options) {
        $super(guid + '_toolbar', path, options);
        this.guid = guid;
        // The editor's own tree tables (inputs, entries, properties) have no script object of their own: the editor
        // makes them, at its path.
        var self = this;
        if (typeof global.TreeTable === 'function') {
            this.ownTables.each(function (id) {
                if ($(id)) {
                    new global.TreeTable(self.path + '/' + id, {});
                }
            });
        }
    },

    ownTables: [],

    // The fields of the editor's forms (every tab), with the action.
    params: function (action) {
        var contents = $('editorContents');
        var params = contents ? formParams(contents) : {};
        params._action = action;
        return params;
    },

    saveAndKeepOpen: function () {
        DefinitionsTab.editorAction(this.path, this.params('saveAndKeepOpen'));
    },

    save: function () {
        DefinitionsTab.editorAction(this.path, this.params('save'));
    },

    cancelChanges: function () {
        DefinitionsTab.editorAction(this.path, { _action: 'cancelChanges' });
    }
});

var ViewEditor = Class.create(DefinitionEditor, {});

// The tabbed pane's onChange: the general form tells the server which tab is shown.
ViewEditor.tabChanged = function () {
    var field = $('editorContents') && $('editorContents').down('input[name=currentTab]');
    for (var i = 0; field && i < arguments.length; i++) {
        if (typeof arguments[i] === 'string') {
            field.value = arguments[i];
            return;
        }
    }
};

var FunctionEditor = Class.create(DefinitionEditor, { ownTables: ['functionInputs', 'mapEntries'] });
var ModuleTypeEditor = Class.create(DefinitionEditor, { ownTables: ['enumsTree', 'propertiesTree', 'typeAnnotationsTree'] });
var RendererEditor = Class.create(DefinitionEditor, {});
var TaskEditor = Class.create(DefinitionEditor, {});
var TypeMappingEditor = Class.create(DefinitionEditor, {});
var UnitMappingEditor = Class.create(DefinitionEditor, {});
var AssociationEditor = Class.create(DefinitionEditor, {});
var DefaultLayoutEditor = Class.create(DefinitionEditor, {});

// The tabs of an editor's edit mode: their fields travel with the editor's save.
var ViewEditorGeneralTab = Class.create(Component, {});
var ContextTab = Class.create(Component, {});

// The context inputs' and the context's tree tables of an editor.
var ContextInputsEditor = Class.create(base('TreeTable'), {
    initialize: function ($super, path, editable, options) {
        $super(path, options);
        this.editable = editable;
    }
});

var ContextEditor = Class.create(base('TreeTable'), {
    initialize: function ($super, path, helperPath, options) {
        $super(path, options);
        this.helperPath = helperPath;
    }
});

// The configuration tab: its tree table (which makes no script object of its own) and the edit buttons of its values.
var ConfigEditor = Class.create(Component, {
    initialize: function ($super, path) {
        $super(path.substring(path.lastIndexOf('/') + 1), path);
        var id = this.id + 'Tree';
        if (typeof global.TreeTable === 'function' && $(id)) {
            this.tree = new global.TreeTable(path + '/' + id, {});
        }
    }
});

var FlowEditor = {
    // The flow tree's onSelect (the tree table, its node's id): the node's reaction in its dialog.
    handleTreeSelection: function (nodeId, selected) {
        if (this && this.getParentPath && nodeId != null && selected !== false) {
            Portal.fireAction(this.getParentPath(), { _action: 'select', nodeId: nodeId });
        }
    }
};

// ---------------------------------------------------------------------------------------------------------------------
// The editors' tabs and fields: inputs, context, queries, layouts, runtime values
// ---------------------------------------------------------------------------------------------------------------------

// The tree table component of an element (a row's table), with the path of its editor (the table's parent).
function tableOf(element) {
    var table = $(element).up('table.wcfTable');
    return table ? Component.forElement(table) : null;
}

// Shows the rows of a table again (its answer to an action of its editor).
function reloadTable(table) {
    if (table && typeof table.loadRows === 'function') {
        table.loadRows(false);
    }
}

// A field of an inputs row changed: the editor updates the row's input (field, nodeId, value) and its rows show again.
function inputFieldChanged(field, element, value) {
    element = $(element);
    var table = tableOf(element);
    var row = element.up('tr[node-id]');
    if (!table || !row) {
        return;
    }
    if (value == null || typeof value !== 'string' || element.type === 'checkbox') {
        value = element.type === 'checkbox' ? String(element.checked) : $F(element);
    }
    Portal.request(table.getParentPath(), { _action: 'updateField', field: field, nodeId: row.getAttribute('node-id'), value: value }, {
        apply: false,
        onSuccess: function () {
            reloadTable(table);
        }
    });
}

// A type dialog's form: posts its action (setType unless the form names one) to the editor it belongs to, closes and
// shows the editor's answer.
function postTypeDialog(form, path, action) {
    form = $(form);
    var params = form.serialize(true);
    if (!params._action) {
        params._action = action;
    }
    Dialog.close();
    return Portal.request(path, params, {
        apply: false,
        onSuccess: function (transport, json) {
            var text = transport.responseText || '';
            if (/<ajax-fragment|^\s*$/.test(text)) {
                $$('table.wcfTable').each(function (table) {
                    var component = Component.forElement(table);
                    if (component && component.path && component.path.indexOf(path + '/') === 0) {
                        reloadTable(component);
                    }
                });
            } else {
                Portal.applyResponse(transport, {});
            }
        }
    });
}

var TypedInputsEditor = Class.create(base('TreeTable'), {
    initialize: function ($super, path, editable, options) {
        $super(path, options);
        this.editable = editable;
    }
});

Object.extend(TypedInputsEditor, {
    inputFieldChanged: function (field, element, tableId) {
        inputFieldChanged(field, element, null);
    },

    // The data type dialog of an input row.
    setType: function (form, tableId) {
        var table = global.Table && global.Table.get ? global.Table.get(tableId) : null;
        var path = table ? table.getParentPath() : form.getAttribute('id').replace(/\/[^\/]*$/, '');
        postTypeDialog(form, path, 'setType');
        return false;
    }
});

ContextInputsEditor.inputFieldChanged = function (field, element, value) {
    inputFieldChanged(field, element, value);
};

var ContextEntityEditor = {
    // The primary input's link: the inputs to choose from, in a menu; the chosen one is the link's text.
    editPrimaryInput: function (link, path, event) {
        Portal.request(path, { _part: 'editPrimaryInput' }, {
            method: 'get', apply: false,
            onSuccess: function (transport) {
                PopupMenu.show(link, '<ul class="popupMenu">' + (transport.responseText || '') + '</ul>');
                $$('.popupMenuLayer li[wcf\\:option]').each(function (item) {
                    item.observe('click', function () {
                        var value = item.getAttribute('wcf:option');
                        Portal.request(path, { _action: 'setPrimaryInput', value: value }, { apply: false });
                        link.update(value.escapeHTML());
                        link.removeClassName('font-style-deemphasized');
                    });
                });
            }
        });
        return false;
    }
};

// The generated context of a task and the property mappings of a type mapping: their tables and fields.
var GeneratedContextEditor = Class.create(Component, {});
var PropertyMappingsEditor = Class.create(Component, {});

// The path of the editor shown in the definitions frame (its selected tab).
function currentEditorPath() {
    var tab = DefinitionsTab.current;
    var selected = tab && tab.element.down('ul.definitionTabs li.selected');
    return selected ? tab.path + '/' + selected.getAttribute('tab-id') : null;
}

// The type mapping's flow: the dialog that adds a type's flow.
TypeMappingEditor.showAddTypeFlowDialog = function () {
    var path = currentEditorPath();
    if (path) {
        Dialog.show(path + '/flowEditor/addTypeFlow');
    }
};

ModuleTypeEditor.setType = function (form) {
    var path = (form.getAttribute('id') || '').replace(/\/[^\/]*$/, '');
    postTypeDialog(form, path, 'setType');
    return false;
};

FunctionEditor.createEditType = function (inputId, path) {
    var field = $(inputId);
    if (field) {
        field.style.cursor = 'pointer';
        field.observe('click', function () {
            Portal.fireAction(path, { _action: 'editType', item: inputId });
        });
    }
};

FunctionEditor.editScriptType = function (link, path) {
    Popup.showTransient(link, path, { _part: 'editScriptType' });
    return false;
};

// The query editor (edit mode): its form (the element currentEditor's component) is posted on each change, with what
// to add, wrap or remove.
var QueryEditor = Class.create(DefinitionEditor, {
    initialize: function ($super, guid, path, validator) {
        $super(guid, path, {});
        this.validator = validator;
        var form = $('submitForm');
        if (form) {
            form._wcfComponent = this;
            var current = $('currentEditor');
            if (current) {
                current._wcfComponent = this;
            }
            Component.instances.currentEditor = this;
        }
    },

    form: function () {
        return $('submitForm');
    },

    set: function (name, value) {
        var field = this.form() && this.form().down('input[name=' + name + ']');
        if (field) {
            field.value = value;
        }
    },

    // The form posted (the process action): the editor shows again with the change.
    update: function () {
        var form = this.form();
        if (!form || (this.validator && !this.validator.validate(form))) {
            return;
        }
        var params = form.serialize(true);
        params._action = 'process';
        DefinitionsTab.editorAction(this.path, params);
    },

    addCondition: function (level, type) {
        this.set('levelToAdd', level);
        this.set('typeToAdd', type || '');
        this.update();
    },

    wrapCondition: function (level, type) {
        this.set('levelToWrap', level);
        this.set('typeToAdd', type || '');
        this.update();
    },

    saveAndKeepOpen: function () {
        var form = this.form();
        if (form && this.validator && !this.validator.validate(form)) {
            return;
        }
        DefinitionsTab.editorAction(this.path, this.params('saveAndKeepOpen'));
    }
});

Object.extend(QueryEditor, {
    current: function () {
        return Component.instances.currentEditor || null;
    },

    handleAdd: function (itemName) {
        var editor = QueryEditor.current();
        if (editor) {
            editor.set('addItem', itemName);
            editor.update();
        }
    },

    deleteRowAndSubmit: function (image) {
        var row = $(image).up('tr');
        if (row) {
            row.remove();
        }
        var editor = QueryEditor.current();
        if (editor) {
            editor.update();
        }
    },

    // The root query field: its choices (the data sources' roots), in the editor's next answer.
    rootQueryClick: function (element) {
        var editor = QueryEditor.current();
        if (editor) {
            editor.update();
        }
    },

    // An operator that takes no value leaves its value field disabled.
    conditionOperatorChanged: function (select) {
        select = $(select);
        var row = select.up('tr');
        var value = row && row.down('input[type=text]');
        if (value) {
            value.disabled = /^(isNull|isNotNull|null|notNull)$/i.test($F(select));
        }
        var editor = QueryEditor.current();
        if (editor) {
            editor.update();
        }
    },

    // A sub type field: its type dialog (the editor's editSubType) on a click.
    createEditSubType: function (name, path) {
        var field = document.getElementsByName(name)[0];
        if (field) {
            $(field).observe('click', function () {
                Portal.fireAction(path, { _action: 'editSubType', nodeId: name, name: $F(field) });
            });
        }
    },

    // The sub type dialog: the chosen type (X-JSON typeId, typeName) goes into its field.
    setSubType: function (form, path) {
        var params = $(form).serialize(true);
        params._action = 'validateSubType';
        Portal.request(path, params, {
            apply: false,
            onSuccess: function (transport, json) {
                if (json && json.typeId) {
                    Dialog.close();
                    var field = $$('input[name=' + (params.uniqueId || '') + ']')[0];
                    if (field) {
                        field.value = json.typeName || json.typeId;
                    }
                } else {
                    Portal.applyResponse(transport, {});
                }
            }
        });
        return false;
    },

    // A path field: the tree of the type's properties (treePath) in a popup; the chosen property is the field's value.
    showPropertiesTreeByType: function (field, treePath, typeName) {
        Popup.showTransient(field, treePath.replace(/\/[^\/]*$/, ''), { _part: 'propertiesTree', tree: treePath, type: typeName });
        return false;
    },

    showPropertiesTreeByField: function (field, treePath) {
        return QueryEditor.showPropertiesTreeByType(field, treePath, '');
    }
});

// The layouts of composite views: a size in a unit; the windows of a default layout; the replaced view's choice.
var Length = Class.create({
    initialize: function (value, unit) {
        this.value = value;
        this.unit = unit;
    },

    toString: function () {
        return this.value + (this.unit === 'percent' || this.unit === '%' ? '%' : this.unit === 'pixel' || this.unit === 'px' ? 'px' : this.unit);
    }
});

var ComplexLayoutEditor = {
    // The replace view dialog posts only with a view chosen in its tree.
    validateReplaceViewParams: function (form) {
        form = $(form);
        if (!form.down('tr.selected, tr[selected]') && form.down('table.wcfTable tbody tr')) {
            var table = form.down('table.wcfTable');
            var component = table && Component.forElement(table);
            if (component && component.selected && Object.keys(component.selected).length === 0) {
                return false;
            }
        }
        return Dialog.post(form);
    }
};

var CompositeViewEditor = {
    // The contained views' field: its tree in a popup; choosing a view edits it.
    setupViewSelector: function (fieldId, path) {
        var field = $(fieldId);
        if (!field) {
            return;
        }
        field.observe('click', function () {
            Portal.request(path, { _part: 'viewSelector' }, {
                method: 'get', apply: false,
                onSuccess: function (transport) {
                    var popup = Popup.showHtml(transport.responseText || '', field, { 'transient': true });
                    $(popup || document.body).observe('click', function (event) {
                        var row = event.findElement('tr[node-id]');
                        if (row) {
                            global.setTimeout(function () {
                                Popup.hide();
                                DefinitionsTab.editorAction(path, { _action: 'selectContainedView' });
                            }, 300);
                        }
                    });
                }
            });
        });
    }
};

var DefaultLayoutWindowsEditor = Class.create(Component, {
    initialize: function ($super, element, path) {
        $super(element, path);
        var left = this.element && this.element.previous('div');
        if (left) {
            left._wcfComponent = this;
        }
        var self = this;
        if (this.element) {
            this.element.onsubmit = function () {
                self.save();
                return false;
            };
            this.element.observe('change', function () {
                self.save();
            });
        }
    },

    add: function () {
        DefinitionsTab.editorAction(this.path, { _action: 'addWindow' });
    },

    remove: function () {
        DefinitionsTab.editorAction(this.path, { _action: 'deleteWindow' });
    },

    save: function () {
        var params = this.element.serialize(true);
        params._action = 'saveWindow';
        Portal.request(this.path, params, { apply: false });
    }
});

// The runtime value editors (their dialogs post through the dialog; their tabs and fields need nothing more).
var RuntimeValueEditor = {
    // A renderer's "view as" and input type choices: the other choices' fields follow.
    rendererViewAsChanged: function (radio) {
        RuntimeValueEditor.enableChoice(radio);
    },

    rendererInputTypeChanged: function (radio) {
        RuntimeValueEditor.enableChoice(radio);
    },

    enableChoice: function (radio) {
        var form = radio.form;
        if (!form) {
            return;
        }
        $A(form.elements).each(function (field) {
            if (field.name === radio.name || field.type === 'hidden' || field.type === 'submit' || field.type === 'button') {
                return;
            }
            var owner = field.getAttribute('wcf:for');
            if (owner) {
                field.disabled = owner !== $F(radio);
            }
        });
    }
};

var rvEditor = Class.create(Component, {
    initialize: function ($super, guid, path, check) {
        $super(guid, path);
        var form = typeEditorForm();
        if (form && typeof check === 'function') {
            var post = form.onsubmit;
            form.onsubmit = function () {
                return check(form) === false ? false : (post ? post.call(form) : Dialog.post(form));
            };
        }
    }
});

var ContextRVEditor = Class.create(rvEditor, {});
var CreateDataObjectRVEditor = Class.create(rvEditor, {});
var DataObjectRVEditor = Class.create(rvEditor, {});
var FunctionRVEditor = Class.create(rvEditor, {});
var I18nRVEditor = Class.create(rvEditor, {});
var IconRVEditor = Class.create(rvEditor, {});
var ListRVEditor = Class.create(rvEditor, {});
var QueryRVEditor = Class.create(rvEditor, {});
var RichTextRVEditor = Class.create(rvEditor, {});
var StringRVEditor = Class.create(rvEditor, {});
var StaticListEditor = Class.create(rvEditor, {});
var DateEditor = Class.create(Component, {});
var TimeRangeEditor = Class.create(Component, {});

// Type editors that prepare their fields: nothing beyond the form's own fields and checks.
var DataRendererEditor = { init: function (guid) { TypeEditor.initForm(guid, {}); } };
var DynamicComboxEditor = { initialize: function () {} };
var FilterPathEditor = { init: function (guid) { TypeEditor.initForm(guid, {}); } };
var ThemeRVEditor = { init: function (guid) { TypeEditor.initForm(guid, {}); } };

var EditPopup = {
    // The inputs' edit dialog: its advanced fields show or hide with the check box.
    showAdvancedChanged: function (checkbox) {
        var form = checkbox.form;
        if (form) {
            $(form).select('.advanced').each(function (element) {
                element.style.display = checkbox.checked ? '' : 'none';
            });
        }
    }
};

// The design tab of a page and its views' definitions.
var DesignTab = Class.create(Component, {});

// The structure tree's onSelect: the chosen view's definition is shown in the tab's element.
DesignTab.reloader = function (divId) {
    return function () {
        var tab = Component.forElement(divId);
        if (tab && tab.path) {
            Portal.request(tab.path, { _part: 'default' }, { method: 'get', target: divId });
        }
    };
};

var DesignTabViewDisplay = Class.create(DefinitionDisplay, {});

// The editors of portlets and report decorations in their dialogs.
var MetricsWrapperEditor = Class.create(Component, {
    initialize: function ($super, element, path) {
        $super(element, path);
        var form = this.element && (this.element.up('form') || this.element.down('form'));
        var self = this;
        if (form) {
            form.onsubmit = function () {
                var params = form.serialize(true);
                params._action = 'submitChanges';
                Dialog.close();
                Portal.request(self.path, params, { apply: false, onSuccess: refreshBuilders });
                return false;
            };
        }
    }
});

MetricsWrapperEditor.updateLabel = function (field) {
    var component = Component.forElement(field);
    if (component && component.path) {
        Portal.request(component.path, { _action: 'updateLabel', name: field.name, value: $F(field) }, { apply: false });
    }
};

var BaseWrapperEditor = {
    // A metric's remove icon: the metric (its row) leaves the wrapper.
    removeObject: function (image) {
        var row = $(image).up('tr');
        var component = Component.forElement(image);
        if (row && component && component.path) {
            var index = row.previousSiblings().length;
            component.fireAction({ _action: 'removeObject', index: index });
        }
    }
};

// The builders and portals shown again after one of their portlets changed.
function refreshBuilders() {
    $H(Component.instances).values().uniq().each(function (component) {
        if (component instanceof ReportBuilder && component.element && component.element.parentNode) {
            component.refresh();
        }
    });
}

// A portlet's editor in its dialog (element: its form, or an element in it): a changed field is set on the editor
// (setProperty), and its Ok posts the editor's submit action with the form's fields; the cancel reverts.
var portletEditor = Class.create(Component, {
    submitAction: 'submitChanges',

    initialize: function ($super, element, path, validators) {
        $super(element, path);
        var form = this.element ? (this.element.tagName.toLowerCase() === 'form' ? this.element : this.element.up('form') ||
            this.element.down('form')) : null;
        if (!form) {
            return;
        }
        var self = this;
        var validator = new Validator(validators || {});
        form.observe('change', function (event) {
            var field = event.element();
            if (field && field.name && self.submitAction === 'submitChanges') {
                Portal.request(self.path, { _action: 'setProperty', name: field.name, value: $F(field) }, { busy: false });
            }
        });
        form.onsubmit = function () {
            if (!validator.validate(form)) {
                return false;
            }
            var params = form.serialize(true);
            params._action = self.submitAction;
            Dialog.close();
            Portal.request(self.path, params, {
                apply: false,
                onSuccess: refreshBuilders
            });
            return false;
        };
        // Its Cancel (written with no onclick) closes the dialog and reverts the fields already set.
        var cancel = form.down('input[name=cancel]');
        if (cancel) {
            cancel.observe('click', function () {
                Dialog.close();
                Portal.request(self.path, { _action: 'revertChanges' }, { apply: false, onSuccess: refreshBuilders });
            });
        }
    }
});

var PageDecorationEditor = Class.create(portletEditor, {
    submitAction: 'saveConfig'
});

var RowTablePortletEditor = Class.create(portletEditor, {
    initialize: function ($super, element, path, tabs, validators) {
        $super(element, path, validators);
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Values edited in dialogs: the type editors' forms, the test inputs of a definition and the test's results
// ---------------------------------------------------------------------------------------------------------------------

// The form of the type editor just shown (its errors element has a fixed id).
function typeEditorForm() {
    var errors = $$('#TypeEditorFormErrors').last();
    return errors ? errors.up('form') : null;
}

var TypeEditor = {
    // A type editor's dialog: its fields are checked before its form posts the editor's save.
    initForm: function (guid, rules) {
        var form = typeEditorForm();
        if (!form) {
            return;
        }
        if (!form.down('input[name=_action]')) {
            form.insert({ top: new Element('input', { type: 'hidden', name: '_action', value: 'save' }) });
        }
        var validator = new Validator(rules || {});
        form.onsubmit = function () {
            var errors = form.down('.errors');
            if (!validator.validate(form)) {
                var invalid = form.down('.invalid');
                if (errors && invalid) {
                    errors.update(invalid.title.escapeHTML());
                }
                return false;
            }
            // The editor's save answers with its errors (shown in the dialog), or with what shows the saved value (the
            // dialog closes and the answer takes its place on the page).
            Portal.request(null, form.serialize(true), {
                url: form.getAttribute('action'),
                apply: false,
                onSuccess: function (transport) {
                    var text = transport.responseText || '';
                    if (/^\s*<div class="header">/.test(text)) {
                        Portal.update(form.up('.dialog'), text);
                    } else {
                        if (form.up('.dialog') === Dialog.current()) {
                            Dialog.close();
                        }
                        Portal.applyResponse(transport, {});
                    }
                },
                onFailure: function (transport) {
                    if (errors) {
                        errors.update((transport.responseText || '').escapeHTML());
                    }
                }
            });
            return false;
        };
    },

    // The icon editor's field: the chosen icon is shown beside it.
    initIconReferenceEditor: function (guid, path) {
        TypeEditor.initForm(guid, {});
    }
};

// The edit icon of a value in an inputs table (the test inputs of a definition): the value's editor in a dialog, or the
// menu of its edit options.
document.observe('click', function (event) {
    var icon = event.findElement('img.edit');
    var row = icon && icon.up('tr[row-index]');
    var table = row && row.up('table.wcfTable');
    var component = table && Component.forElement(table);
    if (!component || !component.path) {
        return;
    }
    event.stop();
    var index = row.getAttribute('row-index');
    Portal.request(component.path, { _action: 'showEditOptions', row: index }, {
        apply: false,
        onSuccess: function (transport) {
            var text = transport.responseText || '';
            if (!/<menu[\s>]/.test(text)) {
                Portal.applyResponse(transport, {});
                return;
            }
            var items = text.replace(/<item\s+action="([^"]*)"[^>]*><!\[CDATA\[([\s\S]*?)\]\]><\/item>/g, '<li wcf:mode="$1">$2</li>');
            PopupMenu.show(icon, items);
            $$('.popupMenuLayer li[wcf\\:mode]').each(function (item) {
                item.observe('click', function () {
                    Portal.fireAction(component.path, { _action: 'edit', row: index, mode: item.getAttribute('wcf:mode') });
                });
            });
        }
    });
});

var TypedInputValuesEditor = {};

// A test's results dialog while the test runs: asks whether the evaluation is done, then shows its results.
TypedInputValuesEditor.EvaluationTimer = Class.create({
    initialize: function (path) {
        this.path = path;
        this.check();
    },

    check: function () {
        var self = this;
        global.setTimeout(function () {
            var form = document.getElementById(self.path);
            if (!form) {
                return;
            }
            Portal.request(self.path, { _part: 'checkEvaluation' }, {
                method: 'get', apply: false, busy: false,
                onSuccess: function (transport) {
                    var text = transport.responseText || '';
                    if (/\S/.test(text)) {
                        Portal.update(form.down('.contents'), text);
                    } else {
                        self.check();
                    }
                }
            });
        }, 500);
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// The report builder and the portlet containers
// ---------------------------------------------------------------------------------------------------------------------

// The id of a portlet's element (GUID_pID) holding the element.
function portletId(element) {
    var portlet = $(element).up('.portlet, .decorationReportlet');
    return portlet ? portlet.id : null;
}

// A read-only report's (or portal's) column of portlets; a portal's maximized portlet (in a div of its own, written
// absolute) fills the portal's body.
var ColumnPortletContainer = Class.create(Component, {
    initialize: function ($super, element, path, columns, readOnly, maximized) {
        $super(element, path);
        this.columns = columns;
        this.readOnly = readOnly;
        var box = maximized && this.element.down('div');
        if (box) {
            box.setStyle({ position: 'relative', width: '100%' });
        }
    }
});

// The report builder (on its element GUID_builder, in its component body with the toolbar and the decorations): adds
// texts and views, shows or hides the title page and the table of contents, removes a portlet; the report is stored
// with each change.
var ReportBuilder = Class.create(Component, {
    initialize: function ($super, element, path) {
        $super(element, path);
        var body = this.element && this.element.up('.componentBody');
        if (body) {
            body._wcfComponent = this;
        }
        if (this.element) {
            // The report's columns (written position: absolute) side by side in the flow, so that the builder holds them.
            this.element.setStyle({ display: 'flex', alignItems: 'flex-start' });
            this.element.select('.portalColumn').each(function (column) {
                column.setStyle({ position: 'relative', flex: '1 1 0', minWidth: '0' });
            });
            // The portlets' and decorations' controls (remove, properties) also get their title as a text button, which
            // the theme's images (1 pixel placeholders) do not give; a click on it calls the same wcf:action.
            (body || this.element).select('.controls img.button').each(function (img) {
                var button = new Element('span', { 'wcf:action': img.getAttribute('wcf:action'), title: img.getAttribute('title') || '' });
                button.setStyle({ cursor: 'pointer', marginRight: '6px' });
                button.appendChild(document.createTextNode(img.getAttribute('title') || ''));
                img.style.display = 'none';
                img.parentNode.insertBefore(button, img);
            });
        }
    },

    // The portlets scroll within the page, between the report's toolbar and its footer.
    layout: function () {
        var center = this.element && this.element.parentNode;
        var page = center && center.up('.maximized');
        if (!page || page._wcfHeight == null) {
            return;
        }
        var south = center.next('.south');
        var room = page.getBoundingClientRect().bottom - center.getBoundingClientRect().top - (south ? south.offsetHeight : 0);
        center.style.maxHeight = Math.max(40, Math.floor(room)) + 'px';
    },

    // The builder as the server has it now.
    refresh: function () {
        this.fireAction({ _action: 'refresh' });
    },

    // An action whose answer is a new portlet (or nothing to show): the builder is shown again.
    change: function (params) {
        var self = this;
        Portal.request(this.path, params, {
            apply: false,
            onSuccess: function (transport) {
                if (transport.getHeader('X-WCF-PortletId') || !/\S/.test(transport.responseText || '')) {
                    self.refresh();
                } else {
                    Portal.applyResponse(transport, {});
                }
            }
        });
    },

    // A dialog of the builder whose form posts its action to the builder.
    showDialog: function (path, onSubmit) {
        Portal.request(path, null, {
            apply: false,
            onSuccess: function (transport) {
                var dialog = Dialog.showHtml(transport.responseText || '');
                var form = dialog.down('form');
                if (form) {
                    form.onsubmit = function () {
                        onSubmit(form);
                        return false;
                    };
                }
            }
        });
    },

    addText: function () {
        var self = this;
        this.showDialog(this.path + '/createText', function (form) {
            var params = form.serialize(true);
            Dialog.close();
            self.change(params);
        });
    },

    // The add view wizard; once it is finished (its form marked done) the chosen view is added.
    addView: function () {
        var self = this;
        Dialog.showWizard(this.path, { _action: 'createView' }, function () {
            self.change({ _action: 'wizardAddView' });
        }, function () {
            Portal.request(self.path, { _action: 'cancelAddViewWizard' }, { apply: false, busy: false });
        });
    },

    toggle: function (key, hide) {
        var params = { _action: 'toggleDecoration', key: key };
        if (hide) {
            params.hide = 'true';
        }
        this.fireAction(params);
    },

    showTitlePage: function () {
        this.toggle('showTitlePage', false);
    },

    hideTitlePage: function () {
        this.toggle('showTitlePage', true);
    },

    showToc: function () {
        this.toggle('tableOfContents', false);
    },

    hideToc: function () {
        this.toggle('tableOfContents', true);
    },

    // The report's properties: the page's view properties dialog.
    editProperties: function () {
        var root = this.path.substring(0, this.path.lastIndexOf('/'));
        Portal.editViewPropertiesDialog(root + '/wcf.editViewProperties');
    },

    showTutorial: function (event, button) {
        Popup.showTransient(button, this.path, { _part: 'tutorials' });
    },

    removePortlet: function (event, button) {
        this.fireAction({ _action: 'removePortlet', portlet: portletId(button) });
    },

    // A portlet's (or decoration's) properties: its editor in a dialog.
    showEditorDialog: function (event, button) {
        var id = portletId(button);
        var prefix = this.element.id.replace(/_builder$/, '') + '_p';
        if (id && id.indexOf(prefix) === 0) {
            Dialog.show(this.path + '/' + id.substring(prefix.length) + '/wcf.portletEditor');
        }
    },

    // A portlet's (or decoration's) preview: its view drawn read-only, in a popup beside the control.
    showPreview: function (event, button) {
        var id = portletId(button);
        var prefix = this.element.id.replace(/_builder$/, '') + '_p';
        if (id && id.indexOf(prefix) === 0) {
            Popup.showTransient(button, this.path + '/' + id.substring(prefix.length), { _action: 'showPreview' });
        }
    }
});

// The preview of a view in a wizard or an editor.
var PreviewLayout = Class.create(Component, {
    initialize: function ($super, element) {
        $super(element, null);
    }
});

// The preview panel of a wizard's card (the preview and the tabs of the view's properties): a changed field is set on
// the panel, whose answer shows the preview again.
var WizardPropertyEditor = Class.create(Component, {
    initialize: function ($super, wizardPath, element, path, tabs) {
        $super(element, path);
        this.wizardPath = wizardPath;
        if (!this.element) {
            return;
        }
        var container = this.element.down('.tabPanelContainer');
        if (container) {
            container.style.display = '';
            // The preview keeps within the container's size, above the wizard's buttons.
            container.style.overflow = 'auto';
        }
        var self = this;
        this.element.observe('change', function (event) {
            var field = event.element();
            if (field && field.name) {
                self.fireAction({ _action: 'setProperty', name: field.name, value: $F(field) });
            }
        });
    }
});

// The panel (a wizard's card) of the objects' table with this id, or of the wizard's first table.
function panelPath(tableId) {
    var table = tableId && global.Table && global.Table.get ? global.Table.get(tableId) : null;
    if (!table) {
        var dialog = Dialog.current();
        var element = dialog && dialog.down('table.wcfTable');
        table = element ? Component.forElement(element) : null;
    }
    return table && table.getParentPath ? table.getParentPath() : null;
}

var ReportWizard = {
    // The views tree of a wizard's card (its option path names the card): the chosen view is previewed.
    selectPreviewTreeNode: function () {
        var path = this && this.options ? this.options.path : null;
        if (path) {
            Portal.fireAction(path, { _action: 'treeOnSelect' });
        }
    },

    // The reports' and portals' menu: the wizard that creates one, in a dialog, as the header's Reports shows it.
    createReportal: function (path, componentId) {
        Popup.hideAll();
        return PageHeader.showReportsPopup(null, componentId, path);
    },

    // The objects' table of the create wizard: reusing the objects (and the advanced columns) shows it again.
    reuseClicked: function (checkbox, tableId) {
        var form = checkbox.form;
        var advanced = form && form.down('input[name=advanced]');
        if (advanced) {
            advanced.up('div').style.display = checkbox.checked ? '' : 'none';
        }
        Portal.request(panelPath(tableId), { _part: 'reuseClicked', reuse: checkbox.checked ? 'true' : '' }, { method: 'get' });
    },

    advancedClicked: function (checkbox, tableId) {
        var reuse = checkbox.form && checkbox.form.down('input[name=reuse]');
        Portal.request(panelPath(tableId), { _part: 'advancedClicked', advanced: checkbox.checked ? 'true' : '',
            reuse: reuse && reuse.checked ? 'true' : '' }, { method: 'get' });
    },

    // The copy or data option of the create wizard.
    createOptionOnChange: function (option) {
        var radio = option && option.nodeType === 1 ? ($(option).down('input[type=radio]') || option) : null;
        var value = radio && radio.value ? radio.value : '';
        Portal.request(panelPath(null), { _part: 'optionClicked', copy: value === 'copy' ? 'true' : '' }, { method: 'get' });
    },

    // A type chosen in a row of the objects' table.
    updateField: function (field, element, value) {
        var row = $(element).up('tr[row-index]');
        var table = tableOf(element);
        if (row && table) {
            Portal.request(table.getParentPath(), { _action: 'updateField', field: field, rowIndex: row.getAttribute('row-index'),
                value: value }, { apply: false });
        }
    }
};

var PortletContainer = {
    // The delete confirmation of a portal or report: the view is deleted.
    deletePortal: function (path) {
        Popup.hide();
        return Portal.fireAction(path, { _action: 'deletePortal' });
    },

    // The save dialog of a portlet's view: its form posts to the container through the dialog.
    postSaveDialog: function (form) {
        return Dialog.post(form);
    }
};

// ---------------------------------------------------------------------------------------------------------------------
// Bookmarks and images
// ---------------------------------------------------------------------------------------------------------------------

// The bookmarks of the user's module (idPrefix + a bookmark's id names it): a click shows it, the remove icon asks
// first and deletes it.
var BookmarksList = Class.create(Component, {
    initialize: function ($super, element, path, parentPath, idPrefix) {
        $super(element, path);
        this.parentPath = parentPath;
        this.idPrefix = idPrefix;
        var self = this;
        if (!this.element) {
            return;
        }
        this.element.observe('click', function (event) {
            var item = event.findElement('li[wcf\\:bookmark]');
            if (!item) {
                return;
            }
            var id = item.getAttribute('wcf:bookmark');
            if (event.findElement('img.remove')) {
                Popup.showTransient(event.element(), self.path, { _part: 'confirmDelete', id: id });
            } else {
                Portal.display(self.parentPath, self.idPrefix + id);
            }
            event.stop();
        });
    }
});

BookmarksList.deleteBookmark = function (guid, id) {
    Popup.hide();
    var list = Component.forElement(guid);
    if (list) {
        list.request({ _action: 'deleteBookmark', id: id }, {
            apply: false,
            onSuccess: function (transport) {
                Portal.update(list.element, transport.responseText || '');
            }
        });
    }
    return false;
};

// The image selector (in its dialog): a chosen image of the tree is the value, with its preview and size; an image is
// uploaded into the working module.
var ImageReferenceEditor = Class.create(Component, {
    initialize: function ($super, guid, path, optional) {
        $super(guid, path);
        this.optional = optional;
        var tree = $('allRefImagesTreeDiv');
        var self = this;
        if (tree) {
            tree.observe('click', function (event) {
                var row = event.findElement('tr[node-id]');
                if (row && /\.(png|gif|jpe?g|bmp|svg)$/i.test(row.getAttribute('node-id'))) {
                    self.select(row.getAttribute('node-id'));
                }
            });
        }
    },

    field: function () {
        var tree = $('allRefImagesTreeDiv');
        var form = tree && tree.up('form');
        return form ? form.down('input[name=value]') : null;
    },

    select: function (url) {
        var field = this.field();
        if (field) {
            field.value = url;
        }
        var preview = $('imagePreview');
        if (preview) {
            var image = new Element('img', { src: Portal.contextPath() + url, alt: '' });
            image.style.maxWidth = '220px';
            image.style.maxHeight = '270px';
            image.observe('load', function () {
                if ($('imageSize')) {
                    $('imageSize').update(image.naturalWidth + ' x ' + image.naturalHeight);
                }
            });
            preview.update('');
            preview.appendChild(image);
        }
    }
});

Object.extend(ImageReferenceEditor, {
    clear: function (button) {
        var form = button.form;
        var field = form && form.down('input[name=value]');
        if (field) {
            field.value = '';
        }
        if ($('imagePreview')) {
            $('imagePreview').update('');
        }
        if ($('imageSize')) {
            $('imageSize').update('');
        }
    },

    // The upload dialog's form posts the file into a hidden frame; once it answers, the selector shows again.
    uploadImage: function (form) {
        var frame = document.getElementsByName('uploadFrame')[0];
        if (!frame) {
            frame = new Element('iframe', { name: 'uploadFrame', style: 'display: none' });
            document.body.appendChild(frame);
        }
        if (!$(form).down('input[name=_action]')) {
            $(form).insert(new Element('input', { type: 'hidden', name: '_action', value: 'add' }));
        }
        var selectorPath = (form.getAttribute('action') || '').replace(contextPathRe(), '');
        frame.onload = function () {
            frame.onload = null;
            Dialog.close();
            var dialog = Dialog.current();
            if (dialog) {
                Portal.request(selectorPath, null, {
                    method: 'get', apply: false,
                    onSuccess: function (transport) {
                        Portal.update(dialog, transport.responseText || '');
                    }
                });
            }
        };
        return true;
    },

    // A field's image dialog: its Ok puts the chosen image into the field.
    showDialog: function (field, path) {
        Portal.request(path, null, {
            method: 'get', apply: false,
            onSuccess: function (transport) {
                var dialog = Dialog.showHtml(transport.responseText || '');
                var form = dialog.down('form');
                if (form) {
                    form.onsubmit = function () {
                        var value = form.down('input[name=value]');
                        if (value && field) {
                            field.value = $F(value);
                            if (typeof field.onchange === 'function') {
                                field.onchange();
                            }
                        }
                        Dialog.close();
                        return false;
                    };
                }
            }
        });
        return false;
    },

    // The background image's field in a properties dialog: its text beside it follows the chosen image.
    onChangeBackgroundImagePropertiesDialog: function (field, text) {
        if (text) {
            text.nodeValue = field.value ? field.value.substring(field.value.lastIndexOf('/') + 1) : '\u00a0';
        }
    }
});

function contextPathRe() {
    return new RegExp('^' + Portal.contextPath().replace(/[.*+?^${}()|[\]\\]/g, '\\$&') + '/fragment');
}

// ---------------------------------------------------------------------------------------------------------------------
// The user settings frame: its form, saved by the toolbar's Save once a field changed
// ---------------------------------------------------------------------------------------------------------------------

// A toolbar button (RenderUtils.renderToolbarButton) made usable or not: its class and its -disabled image.
function setButtonEnabled(button, enabled) {
    if (!button) {
        return;
    }
    var image = button.down('img');
    if (enabled) {
        button.removeClassName('disabled');
        if (image) {
            image.src = image.src.replace(/-disabled(\.[a-z]+)$/, '$1');
        }
    } else if (!button.hasClassName('disabled')) {
        button.addClassName('disabled');
        if (image) {
            image.src = image.src.replace(/(\.[a-z]+)$/, '-disabled$1');
        }
    }
}

var UserSettings = Class.create(Component, {
    initialize: function ($super, path) {
        $super('portalContents', path);
        this.form = $('userSettings');
        if (!this.form) {
            return;
        }
        var self = this;
        var changed = function () {
            setButtonEnabled(self.element.down('span.button[wcf\\:action=save]'), true);
        };
        this.form.observe('change', changed);
        this.form.observe('input', changed);
        // The user's own time zone is chosen in its field, which the server time leaves disabled.
        var zone = this.form.down('input[name=timeZone]');
        this.form.select('input[name=timeZoneType]').each(function (radio) {
            radio.observe('click', function () {
                if (zone) {
                    zone.disabled = radio.value !== 'U';
                }
            });
        });
    },

    save: function (event, button) {
        if (button && $(button).hasClassName('disabled')) {
            return;
        }
        // The settings (locale, theme, time range) apply to the whole page: it is shown again once they are stored.
        Portal.submitActionForm(this.form, this.path, {
            onSuccess: function () {
                global.location.reload();
            }
        });
    },

    cancel: function () {
        global.location.reload();
    }
});

// ---------------------------------------------------------------------------------------------------------------------

Object.extend(global, {
    BookmarksList: BookmarksList,
    ImageReferenceEditor: ImageReferenceEditor,
    TypedInputsEditor: TypedInputsEditor,
    ContextEntityEditor: ContextEntityEditor,
    GeneratedContextEditor: GeneratedContextEditor,
    PropertyMappingsEditor: PropertyMappingsEditor,
    QueryEditor: QueryEditor,
    Length: Length,
    ComplexLayoutEditor: ComplexLayoutEditor,
    CompositeViewEditor: CompositeViewEditor,
    DefaultLayoutWindowsEditor: DefaultLayoutWindowsEditor,
    RuntimeValueEditor: RuntimeValueEditor,
    ContextRVEditor: ContextRVEditor,
    CreateDataObjectRVEditor: CreateDataObjectRVEditor,
    DataObjectRVEditor: DataObjectRVEditor,
    FunctionRVEditor: FunctionRVEditor,
    I18nRVEditor: I18nRVEditor,
    IconRVEditor: IconRVEditor,
    ListRVEditor: ListRVEditor,
    QueryRVEditor: QueryRVEditor,
    RichTextRVEditor: RichTextRVEditor,
    StringRVEditor: StringRVEditor,
    StaticListEditor: StaticListEditor,
    DateEditor: DateEditor,
    TimeRangeEditor: TimeRangeEditor,
    DataRendererEditor: DataRendererEditor,
    DynamicComboxEditor: DynamicComboxEditor,
    FilterPathEditor: FilterPathEditor,
    ThemeRVEditor: ThemeRVEditor,
    EditPopup: EditPopup,
    DesignTab: DesignTab,
    DesignTabViewDisplay: DesignTabViewDisplay,
    MetricsWrapperEditor: MetricsWrapperEditor,
    BaseWrapperEditor: BaseWrapperEditor,
    PageDecorationEditor: PageDecorationEditor,
    RowTablePortletEditor: RowTablePortletEditor,
    TypeEditor: TypeEditor,
    ColumnPortletContainer: ColumnPortletContainer,
    ReportBuilder: ReportBuilder,
    PortletContainer: PortletContainer,
    PreviewLayout: PreviewLayout,
    WizardPropertyEditor: WizardPropertyEditor,
    ReportWizard: ReportWizard,
    TypedInputValuesEditor: TypedInputValuesEditor,
    UserSettings: UserSettings,
    DefinitionsTab: DefinitionsTab,
    DefinitionDisplay: DefinitionDisplay,
    ViewDisplay: ViewDisplay,
    UnitTestableDefinitionDisplay: UnitTestableDefinitionDisplay,
    DefinitionEditor: DefinitionEditor,
    ViewEditor: ViewEditor,
    FunctionEditor: FunctionEditor,
    ModuleTypeEditor: ModuleTypeEditor,
    RendererEditor: RendererEditor,
    TaskEditor: TaskEditor,
    TypeMappingEditor: TypeMappingEditor,
    UnitMappingEditor: UnitMappingEditor,
    AssociationEditor: AssociationEditor,
    DefaultLayoutEditor: DefaultLayoutEditor,
    ViewEditorGeneralTab: ViewEditorGeneralTab,
    ContextTab: ContextTab,
    ContextInputsEditor: ContextInputsEditor,
    ContextEditor: ContextEditor,
    ConfigEditor: ConfigEditor,
    FlowEditor: FlowEditor
});

})();
