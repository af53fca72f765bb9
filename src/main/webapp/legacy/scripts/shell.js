// The portal pages' scripts, the shell that every page shares: the round trip, components, layouts, popups, dialogs, messages, heartbeat. Plain ES5 on Prototype 1.7.3.
//
// Calling conventions (for the views, containers, graphics and editors files, which load after this one):
//
// The round trip
// - Portal.fireAction(path, params, event, options): posts params to contextPath + '/fragment' + path and applies the
//   answer; returns false, so that onclick="return Portal.fireAction(...)" cancels the link. path is a component's path
//   ('/book/frame/...', '.act' at its end names its default action); params is a query string ('_action=x&id=1') or
//   an object. options (all optional): onSuccess(transport, json) called after the answer is applied (json is the
//   X-JSON header, parsed), onFailure(transport), onComplete(transport), target (an element or id: an HTML answer whose
//   top elements have no id on the page fills it), apply: false (the caller applies the answer itself, in onSuccess),
//   method ('post'), asynchronous (true), busy (false: no busy indicator).
// - Portal.request(path, params, options): the same, returning the Ajax.Request.
// - Portal.submitActionForm(form, path[, options]): posts the form's fields (with the clicked submit button) to
//   /fragment + path, the same way (as multipart when a file is chosen); returns false (for onsubmit="return ...").
// - Portal.applyResponse(transport, options): applies an answer:
//     * 204 or an empty answer: nothing to show; a Location header (redirect, file download) is followed
//       (X-WCF-Redirect-Mode: new-window opens it in a new window).
//     * text/xml <fragment>: <html target="ID"> replaces the contents of #ID (the CDATA's HTML),
//       <popup type= id=> adds (or replaces) the popup #id in #prmPopupContainer, <title target="ID"> sets a text,
//       <errors> fills #pageErrors, <timeRangeLabel> fills #timeRangeLabel, <script> runs last. Other elements
//       (html-rows, html-table, menu, ...) go to the handler registered with
//       Portal.registerFragmentHandler(name, function (node, text, options)), registered handlers first; without one,
//       <timeRangeMenu> fills #timeRangeMenu and <validation-errors> shows in #pageErrors.
//       <fragment path= title=> also updates the address bar and the page title.
//     * text/html: each top element with an id replaces the element with that id on the page; the rest (or all,
//       when none matches) fills options.target. A whole document (the timeout page) replaces the page.
//     * inline <script>s of HTML answers run after the HTML is in the page, in order, in the global scope; one that
//       throws does not stop the others: its error is rethrown as the page's uncaught error (Portal.reportError).
//     * errors (4xx, 5xx) show in #pageErrors; 410 (the page's session ended) and an answer that is the sign-in page
//       reload the page.
//   After applying an answer, LayoutManager.layout() runs.
// - Portal.evalScript(text) runs script text in the global scope; Portal.update(element, html) sets an element's HTML
//   and runs its scripts; Portal.replace(element, html) replaces the element.
//
// Components
// - Component = Class.create({ initialize: function (element, path, options) }): the base class of the page's script
//   components. A subclass: var Table = Class.create(Component, { initialize: function ($super, element, path, ...)
//   { $super(element, path); ... } }). It sets this.element ($(element)), this.id, this.path, this.options and
//   registers the instance on its element (a newer instance on the same element id replaces the older).
//   Methods: fireAction(params, event, options) (Portal.fireAction on this.path), request(params, options),
//   getParentPath(), layout() (called by LayoutManager when defined), remove().
// - Component.forElement(elementOrId): the instance of the nearest element (itself or an ancestor) that has one;
//   null when none.
// - Component.invoke(elementOrId, method, args): Component.forElement(elementOrId)[method].apply(it, args || []).
// - A click on an element with the attribute wcf:action="NAME" inside a component calls component.NAME(event, element)
//   when the component has such a method, or else fires '_action=NAME' on the component's path.
//
// Layouts
// - LayoutManager.register(layout): a layout object with layout(); LayoutManager.layout() lays out every registered
//   layout whose element is still in the page, outer ones first; it runs again when the window resizes and after each
//   answer. The layouts register themselves: new BorderLayout(id) (children with class north, south, east, west,
//   center), new StretchContentsLayout() (#portalContents' children), new SizingPane(id, horizontal, vertical)
//   ({behaviour: 'stretchable'|'natural'|'fixed', preferred, minimum, alignment}), new SimpleContainerLayout(id),
//   new ScrollPane(id), new NestedBox(id, path, ...).
//   LayoutManager.availableSize(element) gives {width, height} an element may fill.
//
// Popups, menus, dialogs
// - Popup.show(element, anchor, options) shows an element (moved into #prmPopupContainer) next to anchor (an element or
//   an event); options.transient: a click outside hides it. Popup.showTransient(anchor, path, params) fetches the
//   fragment of path and shows its HTML as a transient popup. Popup.showHtml(html, anchor, options). Popup.hide([element])
//   hides the given popup, or the newest; Popup.hideAll().
// - new PersistentPopup(id, path, modal, maxWidth, maxHeight, ...): the view popups that the server renders (the About
//   view); its wcf:action="hide" closes it and tells the server (removePopup).
// - PopupMenu.show(anchor, menu): menu is an element, its id, or an HTML string (a <ul class="popupMenu">, or the
//   server's <menu> markup); a click on an item closes it. PopupMenu.showFragment(anchor, path, params) fetches it.
// - Dialog.show(path, {params}) fetches the fragment and shows it as a modal dialog; Dialog.showHtml(html);
//   Dialog.post(form) posts the dialog's form through the round trip (an HTML answer replaces the dialog, any other
//   closes it) and returns false; Dialog.close(). Dialog.showWizard(path, params, done, cancelled): a wizard's dialog.
// - Tooltip.setup(element, path[, params]) (the text is fetched), Tooltip.setupFromText(element, text): shows the text
//   while the mouse is over the element.
// - ImageHover.mouseOver(event) / mouseOut(event): swaps the image to its -hover variant and back.
//
// Others
// - Portal.registerRefreshTimer(guid, ms, path) posts '_part=refresh' to path every ms while #guid is on the page;
//   Portal.registerPollTimer(ms, path) posts '_action=poll'; new DataReadinessMonitor(elementId, guid, path, ms) posts
//   '_action=checkDataAvailability' until the answer's X-JSON holds no interval. Portal.enableValidation(elementId,
//   {field: [new ValidateRequired(), ...]}) checks the element's forms before they post; new Validator(rules).validate(el).
// - BroadcastManager.publish(topic, data) / subscribe(topic, fn).
// - new DateFormat(pattern) (Java SimpleDateFormat patterns): format(date), parse(text) (a Date, or null).
// - new MessageWindow(bookPath); MessageWindow.processEvents({total, quiet, received: [...]}) ...
// - Heartbeat.start(timeout, multiplier, bookPath): polls the book's events and shows the timeout page when the user has
//   not worked in the page for timeout ms.
// - Util.*, AjaxHelper.loadScript(url), Collapsible, Validator and the Validate* classes, HintTextField, StaticComboBox.
// - Strings: Portal.getString('com.raldaro.wcf.portal:close') reads _strings; Portal.contextPath().

(function () {
'use strict';

var global = window;
var geval = eval;

// The least style that makes the shell's parts usable above the theme's: popups and dialogs above the page, the header's
// links apart, the busy indicator only while busy.
var SHELL_STYLE = [
    '#header .logo { float: left; }',
    '#header .links { float: right; padding: 6px 8px; }',
    '#header .links > * { vertical-align: middle; }',
    '#busyIndicator { visibility: hidden; float: right; margin: 6px; }',
    '.linkSeparator { display: inline-block; width: 1px; height: 12px; margin: 0 6px; background: #99a; vertical-align: middle; }',
    '.verticalSeparator { display: inline-block; width: 1px; height: 12px; background: #99a; vertical-align: middle; }',
    '#footer .links { padding: 4px 8px; }',
    '#pageErrors:empty { display: none; }',
    '#pageErrors { color: #b00000; padding: 4px 8px; }',
    '#reportAction, #messageButton { cursor: pointer; }',
    '.popupLayer { position: fixed; z-index: 1000; background: #fff; border: 1px solid #889; box-shadow: 2px 2px 6px rgba(0,0,0,0.3); }',
    '.dialog .header { background: #e4e8ee; padding: 4px 6px; font-weight: bold; overflow: hidden; }',
    '.dialog .header .controls { float: right; cursor: pointer; }',
    '.controlButton { display: inline-block; width: 14px; line-height: 14px; text-align: center; margin-left: 2px; cursor: pointer; font-weight: bold; }',
    '.dialog .body, .dialog form.body { padding: 6px; }',
    '.dialog .buttons { text-align: right; padding-top: 6px; }',
    'ul.popupMenu { list-style: none; margin: 0; padding: 2px 0; }',
    'ul.popupMenu li { padding: 3px 12px; cursor: pointer; white-space: nowrap; }',
    'ul.popupMenu li:hover { background: #dde6f3; }',
    'ul.popupMenu li.separator { border-top: 1px solid #ccd; padding: 0; margin: 2px 0; }',
    '.messageWindow .message { border-top: 1px solid #dde; padding: 3px 0; }',
    '.messageWindow .messageWindowHeader { text-align: right; }',
    '.invalid { outline: 1px solid #c00000; }',
    // The theme's placeholder images (see markPlaceholder) as small grey squares, a toolbar button as its text.
    'img.wcfPlaceholder { box-sizing: border-box; border: 1px solid #666; background: #ccc; vertical-align: middle; }',
    'img.wcfPlaceholder:not([width]):not([height]) { width: 12px; height: 12px; }',
    'img.wcfPlaceholder[src*="collapse"] { background: #fff; }',
    'span.button.wcfTextButton { cursor: pointer; margin-right: 8px; }',
    'span.button.wcfTextButton.disabled { color: gray; cursor: default; }',
    'span.button.wcfTextButton > img.wcfPlaceholder { display: none; }',
    // A nested window's title (SimpleAjaxContainer: position: absolute) starts after its collapse control.
    '.componentTitle > div:first-child:not(:empty) + div { margin-left: 14px; }'
].join('\n');

(function addStyle() {
    var head = document.getElementsByTagName('head')[0];
    if (head && !document.getElementById('wcfShellStyle')) {
        var style = document.createElement('style');
        style.id = 'wcfShellStyle';
        style.type = 'text/css';
        style.appendChild(document.createTextNode(SHELL_STYLE));
        // The theme's sheets come after, so that a theme's own rules win.
        head.insertBefore(style, head.firstChild);
    }
})();

// The shipped theme's images are 1 pixel placeholders (no art), which would leave a control whose only face is one (a
// tree's toggle, the header logo's link, an input's edit icon, a toolbar button) unseen. Each theme image that loads
// at 1 x 1 is marked wcfPlaceholder, shown as a small grey square at its drawn size (12 px where nothing sizes it; an
// open node's or section's collapse image white); a toolbar button (span.button) holding one shows its text instead,
// its image's title where it has no text, unless the image is such a toggle. An image with art is left as it is.
function markPlaceholder(img) {
    var src = img && img.tagName === 'IMG' ? String(img.getAttribute('src')) : '';
    if (!img || !img.complete || img.naturalWidth !== 1 || img.naturalHeight !== 1 || src.indexOf('/themes/') < 0) {
        return;
    }
    Element.addClassName(img, 'wcfPlaceholder');
    var button = img.parentNode;
    if (button && button.tagName === 'SPAN' && Element.hasClassName(button, 'button')
            && !Element.hasClassName(button, 'wcfTextButton') && !/(expand|collapse)(-hover)?\.\w+$/.test(src)) {
        if (!(button.textContent || '').strip()) {
            if (!img.getAttribute('title')) {
                return;
            }
            button.appendChild(document.createTextNode(img.getAttribute('title')));
        }
        Element.addClassName(button, 'wcfTextButton');
    }
}

// Images that load after this (the page's, the answers') are marked as they load; those loaded before, at the start.
document.addEventListener('load', function (event) {
    markPlaceholder(event.target);
}, true);
document.observe('dom:loaded', function () {
    $A(document.images).each(markPlaceholder);
});

// ---------------------------------------------------------------------------------------------------------------------
// Portal: the round trip
// ---------------------------------------------------------------------------------------------------------------------

var SCRIPT_RE = /<script[^>]*>([\s\S]*?)<\/script>/gi;

function contextPath() {
    return typeof global.contextPath === 'string' ? global.contextPath : '';
}

function toQuery(params) {
    if (params == null) {
        return '';
    }
    if (typeof params === 'string') {
        // The Java writes '&amp;' inside attributes, which the browser has already decoded; a caller's script string may
        // still hold it.
        return params.replace(/&amp;/g, '&');
    }
    return Object.toQueryString(params);
}

function extractScripts(html) {
    var scripts = [];
    var text = String(html).replace(SCRIPT_RE, function (all, body) {
        scripts.push(body);
        return '';
    });
    return { html: text, scripts: scripts };
}

// Runs an answer's scripts in order; one that fails does not stop the others nor the shell's own work, and its error
// still surfaces as the page's script error.
function runScripts(scripts) {
    for (var i = 0; i < scripts.length; i++) {
        try {
            Portal.evalScript(scripts[i]);
        } catch (e) {
            Portal.reportError(e);
        }
    }
}

function showError(text) {
    var errors = $('pageErrors');
    if (errors) {
        errors.innerHTML = '';
        errors.appendChild(document.createTextNode(text));
        errors.style.display = '';
    } else {
        // A page without #pageErrors (the frames) shows it in a dialog, as an answer that names no place.
        Dialog.showHtml('<div class="body"><div class="error">' + escapeHtml(text) + '</div><div class="buttons">' +
            '<input type="button" value="' + escapeHtml(Portal.getString('com.raldaro.wcf.portal:close') || 'Close') +
            '" onclick="Dialog.close()"></div></div>');
    }
}

function errorText(transport) {
    var text = transport.responseText || '';
    // Tomcat's error page names its message; another page gives its text without the markup.
    var tomcat = /<b>message<\/b>\s*<u>([\s\S]*?)<\/u>/.exec(text);
    if (tomcat && /\S/.test(tomcat[1])) {
        text = tomcat[1];
    }
    text = text.replace(/<style[\s\S]*?<\/style>/gi, '').replace(/<script[\s\S]*?<\/script>/gi, '').replace(/<[^>]+>/g, ' ')
        .replace(/&nbsp;/g, ' ').replace(/&quot;/g, '"').replace(/&#39;/g, "'").replace(/&lt;/g, '<').replace(/&gt;/g, '>').replace(/&amp;/g, '&').replace(/\s+/g, ' ').strip();
    if (text.length > 600) {
        text = text.substring(0, 600) + '...';
    }
    return (Portal.getString('com.raldaro.wcf.portal:unexpectedError') || 'Error') + ' (' + transport.status + ')' + (text ? ': ' + text : '');
}

function isSignInPage(text) {
    return /id="noScript"/.test(text) && /id="mainTable"/.test(text);
}

var busyCount = 0;

function busy(delta) {
    busyCount = Math.max(0, busyCount + delta);
    var indicator = $('busyIndicator');
    if (indicator) {
        indicator.style.visibility = busyCount > 0 ? 'visible' : 'hidden';
    }
}

function nodeText(node) {
    if (node.textContent != null) {
        return node.textContent;
    }
    var text = '';
    for (var c = node.firstChild; c; c = c.nextSibling) {
        text += c.nodeValue || '';
    }
    return text;
}

// A form with a chosen file posts as multipart (FormData); the answer is handled as Portal.request's.
function hasFile(form) {
    return $A(form.elements).any(function (field) {
        return field.type === 'file' && field.value;
    });
}

function runHandler(transport, options) {
    try {
        Portal.handleResponse(transport, options);
    } catch (e) {
        Portal.reportError(e);
    }
}

function postMultipart(url, form, extra, options) {
    var data = new FormData(form);
    for (var key in extra) {
        if (extra.hasOwnProperty(key)) {
            data.append(key, extra[key]);
        }
    }
    var xhr = new XMLHttpRequest();
    xhr.open('POST', url, true);
    if (options.busy !== false) {
        busy(1);
    }
    xhr.onreadystatechange = function () {
        if (xhr.readyState !== 4) {
            return;
        }
        if (options.busy !== false) {
            busy(-1);
        }
        runHandler({
            status: xhr.status,
            responseText: xhr.responseText,
            responseXML: xhr.responseXML,
            getHeader: function (name) {
                return xhr.getResponseHeader(name);
            }
        }, options);
    };
    xhr.send(data);
    return xhr;
}

var Portal = {
    fragmentHandlers: {},
    timers: {},
    replaced: false,
    postedAction: null,
    validation: null,

    contextPath: contextPath,

    getString: function (key) {
        var strings = global._strings;
        return strings && strings[key] != null ? strings[key] : null;
    },

    evalScript: function (text) {
        if (!text || !/\S/.test(text)) {
            return;
        }
        geval(text);
    },

    // Shows a script error as the page's own (uncaught) error, after the current work is done.
    reportError: function (error) {
        setTimeout(function () {
            throw error;
        }, 0);
    },

    // Downloads a document through a hidden frame, so that the page stays.
    download: function (url) {
        var frame = $('wcfDownloadFrame');
        if (!frame) {
            frame = new Element('iframe', { id: 'wcfDownloadFrame', style: 'display: none' });
            document.body.appendChild(frame);
        }
        frame.src = url;
    },

    fragmentUrl: function (path) {
        if (/^https?:|^\//.test(path) && path.indexOf(contextPath() + '/') === 0 && contextPath() !== '') {
            return path;
        }
        return contextPath() + '/fragment' + (path.charAt(0) === '/' ? '' : '/') + path;
    },

    request: function (path, params, options) {
        options = options || {};
        var url = options.url || Portal.fragmentUrl(path);
        if (options.busy !== false) {
            busy(1);
        }
        return new Ajax.Request(url, {
            method: options.method || 'post',
            parameters: toQuery(params),
            asynchronous: options.asynchronous !== false,
            evalJS: false,
            evalJSON: false,
            onComplete: function (transport) {
                if (options.busy !== false) {
                    busy(-1);
                }
                // Prototype drops what a callback throws: the error surfaces as the page's.
                try {
                    Portal.handleResponse(transport, options);
                } catch (e) {
                    Portal.reportError(e);
                }
            }
        });
    },

    handleResponse: function (transport, options) {
        options = options || {};
        if (Portal.replaced) {
            return;
        }
        var status = transport.status;
        var json = null;
        try {
            var header = transport.getHeader('X-JSON');
            json = header ? header.evalJSON() : null;
        } catch (e) {
            json = null;
        }
        if (status === 0) {
            // The request was cut (page unloading, server gone).
            if (options.onFailure) {
                options.onFailure(transport);
            }
            return;
        }
        if (status >= 200 && status < 300) {
            if (isSignInPage(transport.responseText || '')) {
                // The sign-in has ended: the page shows the sign-in form again.
                global.location.reload();
                return;
            }
            if (options.apply !== false) {
                Portal.applyResponse(transport, options);
            }
            if (options.onSuccess) {
                options.onSuccess(transport, json);
            }
        } else {
            if (status === 410 || status === 403) {
                Heartbeat.stop();
                global.location.reload();
                return;
            }
            if (options.onFailure) {
                options.onFailure(transport);
            } else {
                showError(errorText(transport));
            }
        }
        if (options.onComplete) {
            options.onComplete(transport, json);
        }
    },

    fireAction: function (path, params, event, options) {
        if (event && event.stop && event.type) {
            // A click's default (following href="#") is cancelled by the return value.
        }
        if (Portal.validation && Portal.validation.path === path && !Portal.validation.validate()) {
            return false;
        }
        Portal.request(path, params, options);
        return false;
    },

    submitActionForm: function (form, path, options) {
        form = $(form);
        var params = form.serialize(true);
        var submit = form._submitter;
        if (submit && submit.name) {
            params[submit.name] = submit.value;
        }
        if (path == null) {
            path = form.getAttribute('action') || '';
        }
        path = String(path);
        var cp = contextPath();
        if (cp && path.indexOf(cp + '/fragment') === 0) {
            path = path.substring(cp.length + '/fragment'.length);
        } else if (cp && path.indexOf(cp + '/page') === 0) {
            path = path.substring(cp.length + '/page'.length);
        }
        if (hasFile(form)) {
            var extra = {};
            if (submit && submit.name) {
                extra[submit.name] = submit.value;
            }
            postMultipart(Portal.fragmentUrl(path), form, extra, options || {});
            return false;
        }
        Portal.request(path, params, options);
        return false;
    },

    firePostedAction: function () {
        var posted = Portal.postedAction;
        Portal.postedAction = null;
        if (posted) {
            Portal.fireAction(posted.path, posted.params);
        }
    },

    postAction: function (path, params) {
        Portal.postedAction = { path: path, params: params };
    },

    registerFragmentHandler: function (name, handler) {
        Portal.fragmentHandlers[name] = handler;
    },

    applyResponse: function (transport, options) {
        options = options || {};
        var location = transport.getHeader('Location');
        if (location) {
            if (transport.getHeader('X-WCF-Redirect-Mode') === 'new-window') {
                global.open(location);
            } else {
                global.location.href = location;
            }
            return;
        }
        var text = transport.responseText || '';
        if (transport.status === 204 || !/\S/.test(text)) {
            return;
        }
        var type = transport.getHeader('Content-Type') || '';
        if (/xml/.test(type) && /<fragment[\s>]/.test(text)) {
            Portal.applyFragment(transport.responseXML, text, options);
        } else if (/^\s*(<!DOCTYPE|<html)/i.test(text)) {
            Portal.replaceDocument(text);
            return;
        } else if (/html/.test(type) || /^\s*</.test(text)) {
            Portal.applyHtml(text, options);
        } else if (/javascript/.test(type)) {
            Portal.evalScript(text);
        }
        LayoutManager.layout();
    },

    replaceDocument: function (text) {
        // The page's timers stop with it: the new document (the timeout page) stays.
        Heartbeat.stop();
        Portal.replaced = true;
        for (var key in Portal.timers) {
            if (Portal.timers.hasOwnProperty(key)) {
                clearInterval(Portal.timers[key]);
            }
        }
        Portal.timers = {};
        document.open();
        document.write(text);
        document.close();
    },

    applyFragment: function (xml, text, options) {
        if (!xml || !xml.documentElement) {
            xml = Portal.parseXml(text);
        }
        var root = xml.documentElement;
        var scripts = [];
        if (root.getAttribute('title')) {
            document.title = root.getAttribute('title');
        }
        if (root.getAttribute('path') && global.history && global.history.replaceState) {
            HistoryManager.setPath(root.getAttribute('path'), root.getAttribute('title'));
        }
        for (var node = root.firstChild; node; node = node.nextSibling) {
            if (node.nodeType !== 1) {
                continue;
            }
            var name = node.nodeName;
            var content = nodeText(node);
            var target = node.getAttribute('target');
            if (name === 'script') {
                scripts.push(content);
            } else if (name === 'html') {
                var parts = extractScripts(content);
                var element = target ? $(target) : (options.target ? $(options.target) : null);
                if (element) {
                    // The target keeps its own component; those inside it leave with their elements.
                    Component.releaseWithin(element, false);
                    element.innerHTML = parts.html;
                }
                scripts = scripts.concat(parts.scripts);
            } else if (name === 'popup') {
                var popupParts = extractScripts(content);
                var popup = Popup.addServerPopup(node.getAttribute('id'), node.getAttribute('type'), popupParts.html);
                // A dwell's popup stands where the mouse rested (setupDwell's anchor), in the place of the last one.
                if (node.getAttribute('type') === 'dwell' && options.anchor) {
                    Popup.hideTransient(null);
                    Popup.show(popup, options.anchor, { 'transient': true, remove: true });
                }
                scripts = scripts.concat(popupParts.scripts);
            } else if (name === 'title') {
                var titleElement = target ? $(target) : null;
                if (titleElement) {
                    titleElement.innerHTML = extractScripts(content).html;
                }
            } else if (name === 'errors') {
                var errors = $('pageErrors');
                if (errors) {
                    errors.innerHTML = content;
                    errors.style.display = '';
                }
            } else if (name === 'timeRangeLabel') {
                var label = $('timeRangeLabel');
                if (label) {
                    label.innerHTML = content;
                }
            } else if (Portal.fragmentHandlers[name]) {
                Portal.fragmentHandlers[name](node, content, options);
            } else if (name === 'timeRangeMenu' && $('timeRangeMenu')) {
                $('timeRangeMenu').innerHTML = content;
            } else if (name === 'validation-errors') {
                showError(content.replace(/<[^>]+>/g, ' ').replace(/\s+/g, ' ').strip());
            }
        }
        runScripts(scripts);
    },

    parseXml: function (text) {
        return new DOMParser().parseFromString(text, 'text/xml');
    },

    applyHtml: function (text, options) {
        var parts = extractScripts(text);
        var holder = document.createElement('div');
        holder.innerHTML = parts.html;
        var rest = [];
        var replaced = false;
        var children = $A(holder.childNodes);
        for (var i = 0; i < children.length; i++) {
            var child = children[i];
            var existing = child.nodeType === 1 && child.getAttribute('id') ? document.getElementById(child.getAttribute('id')) : null;
            if (existing && existing.parentNode) {
                Component.releaseWithin(existing, true);
                existing.parentNode.replaceChild(child, existing);
                replaced = true;
            } else {
                rest.push(child);
            }
        }
        var target = options.target ? $(options.target) : null;
        if (target && (!replaced || rest.length)) {
            if (!replaced) {
                Component.releaseWithin(target, false);
                target.innerHTML = '';
            }
            for (var j = 0; j < rest.length; j++) {
                target.appendChild(rest[j]);
            }
        } else if (!replaced && !target && rest.length && options.popup !== false) {
            // An answer that names no place on the page shows as a dialog.
            Dialog.showHtml(parts.html);
            parts.scripts.length && runScripts(parts.scripts);
            return;
        }
        runScripts(parts.scripts);
    },

    update: function (element, html) {
        element = $(element);
        var parts = extractScripts(html);
        Component.releaseWithin(element, false);
        element.innerHTML = parts.html;
        runScripts(parts.scripts);
        LayoutManager.layout();
        return element;
    },

    replace: function (element, html) {
        element = $(element);
        var parts = extractScripts(html);
        var holder = document.createElement('div');
        holder.innerHTML = parts.html;
        Component.releaseWithin(element, true);
        var parent = element.parentNode;
        while (holder.firstChild) {
            parent.insertBefore(holder.firstChild, element);
        }
        parent.removeChild(element);
        runScripts(parts.scripts);
        LayoutManager.layout();
    },

    extractScripts: extractScripts,
    showError: showError,

    clearErrors: function () {
        var errors = $('pageErrors');
        if (errors) {
            errors.innerHTML = '';
        }
    },

    // Shows the view (or frame) of a book through the book's displayComponent action.
    display: function (bookPath, id) {
        return Portal.fireAction(bookPath, { _action: 'displayComponent', id: id });
    }
};

// ---------------------------------------------------------------------------------------------------------------------
// Component
// ---------------------------------------------------------------------------------------------------------------------

var Component = Class.create({
    initialize: function (element, path, options) {
        this.element = $(element);
        this.id = this.element ? this.element.id : String(element);
        this.path = path;
        this.options = options || {};
        if (this.element) {
            this.element._wcfComponent = this;
        }
        if (this.id) {
            Component.instances[this.id] = this;
        }
        if (typeof this.layout === 'function') {
            LayoutManager.register(this);
        }
    },

    fireAction: function (params, event, options) {
        return Portal.fireAction(this.path, params, event, options);
    },

    request: function (params, options) {
        return Portal.request(this.path, params, options);
    },

    getPath: function () {
        return this.path;
    },

    getParentPath: function () {
        var path = this.path || '';
        return path.substring(0, path.lastIndexOf('/'));
    },

    getElement: function () {
        return this.element;
    },

    // Called when the component's element leaves the page.
    release: function () {
    },

    remove: function () {
        if (this.element && this.element.parentNode) {
            Component.releaseWithin(this.element, true);
            this.element.parentNode.removeChild(this.element);
        }
        LayoutManager.layout();
    }
});

Component.instances = {};

Component.forElement = function (element) {
    var el = typeof element === 'string' ? document.getElementById(element) : element;
    if (!el && typeof element === 'string') {
        return Component.instances[element] || null;
    }
    for (; el && el.nodeType === 1; el = el.parentNode) {
        if (el._wcfComponent) {
            return el._wcfComponent;
        }
        if (el.id && Component.instances[el.id] && Component.instances[el.id].element === el) {
            return Component.instances[el.id];
        }
    }
    return null;
};

Component.invoke = function (element, method, args) {
    var component = Component.forElement(element);
    if (!component) {
        throw new Error('No component for ' + (element && element.id || element));
    }
    if (typeof component[method] !== 'function') {
        throw new Error('The component of ' + component.id + ' has no method ' + method);
    }
    return component[method].apply(component, args || []);
};

// Releases the components whose elements are inside element (and element itself when self is true).
Component.releaseWithin = function (element, self) {
    var ids = Object.keys(Component.instances);
    for (var i = 0; i < ids.length; i++) {
        var component = Component.instances[ids[i]];
        var el = component.element;
        if (el && (el === element ? self : Element.descendantOf(el, element))) {
            delete Component.instances[ids[i]];
            try {
                component.release();
            } catch (e) {
                // a component's cleanup does not stop the answer
            }
        }
    }
};

function wcfAction(el) {
    return el.getAttribute ? el.getAttribute('wcf:action') : null;
}

document.observe('click', function (event) {
    var el = event.element();
    for (; el && el.nodeType === 1; el = el.parentNode) {
        var action = wcfAction(el);
        if (action) {
            var component = Component.forElement(el);
            if (!component) {
                return;
            }
            if (typeof component[action] === 'function') {
                component[action](event, el);
            } else if (component.path) {
                component.fireAction({ _action: action }, event);
            }
            event.stop();
            return;
        }
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Layouts
// ---------------------------------------------------------------------------------------------------------------------

var LayoutManager = {
    layouts: [],
    running: false,

    register: function (layout) {
        if (this.layouts.indexOf(layout) < 0) {
            // A layout registered again for an element replaces the older one.
            var element = layout.element;
            this.layouts = this.layouts.filter(function (other) {
                return !(element && other.element && other.element.id && other.element.id === element.id && other !== layout);
            });
            this.layouts.push(layout);
        }
    },

    unregister: function (layout) {
        this.layouts = this.layouts.without(layout);
    },

    layout: function () {
        if (LayoutManager.running) {
            return;
        }
        LayoutManager.running = true;
        try {
            var live = LayoutManager.layouts.filter(function (layout) {
                return !layout.element || (layout.element.ownerDocument === document && Element.descendantOf(layout.element, document.body));
            });
            LayoutManager.layouts = live;
            // Outer elements first.
            var ordered = live.slice(0).sort(function (a, b) {
                if (!a.element || !b.element || a.element === b.element) {
                    return 0;
                }
                return a.element.compareDocumentPosition(b.element) & 4 ? -1 : 1;
            });
            for (var i = 0; i < ordered.length; i++) {
                try {
                    ordered[i].layout();
                } catch (e) {
                    if (global.console) {
                        global.console.error('Layout error: ' + e);
                    }
                }
            }
        } finally {
            LayoutManager.running = false;
        }
    },

    // The size an element may fill: the window for the page's outer element, else its parent's inner size (height null
    // when the parent's height follows its content).
    availableSize: function (element) {
        var parent = element.parentNode;
        if (!parent || parent === document.body || parent === document.documentElement) {
            return { width: document.documentElement.clientWidth || global.innerWidth, height: document.documentElement.clientHeight || global.innerHeight };
        }
        var width = parent.clientWidth;
        var height = parent._wcfHeight != null || (parent.style && /px$/.test(parent.style.height)) ? parent.clientHeight : null;
        if (Element.getStyle(parent, 'display') === 'flex' && !/^column/.test(Element.getStyle(parent, 'flexDirection') || '')) {
            // In a row (VerticalSplitPane's panes and divider) the siblings stand beside the element: it fills its share.
            return { width: element.offsetWidth, height: height };
        }
        if (height != null) {
            // Siblings that are not positioned take their own height.
            var used = 0;
            for (var c = parent.firstChild; c; c = c.nextSibling) {
                if (c !== element && c.nodeType === 1 && c.offsetHeight && Element.getStyle(c, 'position') !== 'absolute' && !Element.hasClassName(c, 'popupLayer')) {
                    used += c.offsetHeight;
                }
            }
            height = Math.max(0, height - used);
        }
        return { width: width, height: height };
    },

    setSize: function (element, width, height) {
        if (width != null) {
            element.style.width = Math.max(0, Math.round(width)) + 'px';
        }
        if (height != null) {
            element.style.height = Math.max(0, Math.round(height)) + 'px';
            element._wcfHeight = Math.round(height);
        }
    }
};

Event.observe(global, 'resize', function () {
    LayoutManager.layout();
});

function region(element, name) {
    var children = element.childElements();
    for (var i = 0; i < children.length; i++) {
        if (children[i].hasClassName(name)) {
            return children[i];
        }
    }
    return null;
}

var BorderLayout = Class.create({
    initialize: function (element, options) {
        this.element = $(element) || document.body;
        this.options = options || {};
        LayoutManager.register(this);
    },

    layout: function () {
        var el = this.element;
        var size = LayoutManager.availableSize(el);
        var north = region(el, 'north');
        var south = region(el, 'south');
        var west = region(el, 'west');
        var east = region(el, 'east');
        var center = region(el, 'center');
        if (size.height == null) {
            // The height follows the content: the regions stay in the flow.
            el.style.position = 'relative';
            return;
        }
        var parent = el.parentNode;
        if (parent === document.body) {
            document.body.style.margin = '0';
            document.body.style.overflow = 'hidden';
            el.style.position = 'absolute';
            el.style.left = '0';
            el.style.top = '0';
        } else {
            el.style.position = 'relative';
        }
        LayoutManager.setSize(el, size.width, size.height);
        var width = el.clientWidth;
        var height = el.clientHeight;
        var top = 0;
        var bottom = 0;
        var left = 0;
        var right = 0;
        function place(child, x, y, w, h) {
            child.style.position = 'absolute';
            child.style.left = x + 'px';
            child.style.top = y + 'px';
            if (w != null) {
                LayoutManager.setSize(child, w, null);
            }
            if (h != null) {
                LayoutManager.setSize(child, null, h);
            }
        }
        if (north && north.style.display !== 'none') {
            place(north, 0, 0, width, null);
            top = north.offsetHeight;
        }
        if (south && south.style.display !== 'none') {
            place(south, 0, 0, width, null);
            bottom = south.offsetHeight;
            south.style.top = (height - bottom) + 'px';
        }
        var middle = Math.max(0, height - top - bottom);
        if (west && west.style.display !== 'none') {
            place(west, 0, top, null, middle);
            left = west.offsetWidth;
        }
        if (east && east.style.display !== 'none') {
            place(east, 0, top, null, middle);
            right = east.offsetWidth;
            east.style.left = (width - right) + 'px';
        }
        if (center) {
            place(center, left, top, Math.max(0, width - left - right), middle);
        }
    }
});

// Sizes the children of #portalContents (the page's contents, class maximized) to fill it.
var StretchContentsLayout = Class.create({
    initialize: function (element) {
        this.element = $(element || 'portalContents');
        LayoutManager.register(this);
    },

    layout: function () {
        var el = this.element;
        if (!el) {
            return;
        }
        var height = el._wcfHeight != null ? el.clientHeight : null;
        var children = el.childElements();
        for (var i = 0; i < children.length; i++) {
            var child = children[i];
            if (child.hasClassName('maximized') || children.length === 1) {
                LayoutManager.setSize(child, null, height);
                child.style.overflow = 'hidden';
                child.style.position = 'relative';
            }
        }
    }
});

function sizeOf(spec, available, natural) {
    spec = spec || {};
    var minimum = spec.minimum || 0;
    var value;
    if (spec.behaviour === 'stretchable' && available != null) {
        value = available;
    } else if (spec.behaviour === 'fixed' && spec.preferred != null) {
        value = spec.preferred;
    } else if (spec.behaviour === 'natural') {
        return null;
    } else {
        value = spec.preferred != null ? Math.max(spec.preferred, natural || 0) : null;
        if (spec.behaviour === 'stretchable') {
            return null;
        }
    }
    return value == null ? null : Math.max(minimum, value);
}

// A pane sized by its horizontal and vertical specs ({behaviour: 'stretchable'|'natural'|'fixed', preferred, minimum}).
var SizingPane = Class.create({
    initialize: function (element, horizontal, vertical) {
        this.element = $(element);
        this.horizontal = horizontal || {};
        this.vertical = vertical || {};
        LayoutManager.register(this);
    },

    layout: function () {
        var el = this.element;
        var size = LayoutManager.availableSize(el);
        var width = sizeOf(this.horizontal, size.width, el.scrollWidth);
        var height = sizeOf(this.vertical, size.height, el.scrollHeight);
        if (width != null) {
            LayoutManager.setSize(el, width, null);
        }
        if (height != null) {
            LayoutManager.setSize(el, null, height);
            // The component body inside fills the pane.
            var children = el.childElements();
            if (children.length === 1 && children[0].hasClassName('componentBody')) {
                LayoutManager.setSize(children[0], null, el.clientHeight);
            }
        }
    }
});

// A container of components: its children keep their own flow; it lays out again the components inside.
var SimpleContainerLayout = Class.create({
    initialize: function (element) {
        this.element = $(element);
        LayoutManager.register(this);
    },

    layout: function () {
        var el = this.element;
        if (el && el.style.overflow === '') {
            el.style.overflow = 'auto';
        }
    }
});

// A pane whose content scrolls inside it.
var ScrollPane = Class.create({
    initialize: function (element, options) {
        this.element = $(element);
        this.options = options || {};
        LayoutManager.register(this);
    },

    layout: function () {
        var el = this.element;
        var size = LayoutManager.availableSize(el);
        if (size.height != null) {
            LayoutManager.setSize(el, null, size.height);
        }
        el.style.overflow = 'auto';
    }
});

// The window of a nested view inside a container (SimpleAjaxContainer); its title bar's wcf:action="toggleState"
// collapses and expands the body.
var NestedBox = Class.create(Component, {
    initialize: function ($super, element, path, options) {
        $super(element, path, typeof options === 'object' ? options : {});
    },

    toggleState: function (event) {
        var body = this.element && this.element.down('.body');
        if (body) {
            body.toggle();
            this.fireAction({ _action: 'toggleState', collapsed: !body.visible() });
            LayoutManager.layout();
        }
    },

    layout: function () {
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Popups
// ---------------------------------------------------------------------------------------------------------------------

function popupContainer() {
    var container = $('prmPopupContainer');
    if (!container) {
        container = new Element('div', { id: 'prmPopupContainer' });
        document.body.appendChild(container);
    }
    return container;
}

var zIndex = 1000;

function anchorPosition(anchor) {
    if (!anchor) {
        return { left: 100, top: 100 };
    }
    if (anchor.nodeType === 1) {
        var offset = Element.viewportOffset(anchor);
        return { left: offset.left, top: offset.top + anchor.offsetHeight, width: anchor.offsetWidth };
    }
    if (anchor.clientX != null) {
        var target = anchor.target || anchor.srcElement;
        if (target && target.nodeType === 1 && anchor.type === 'click') {
            return anchorPosition(target);
        }
        return { left: anchor.clientX, top: anchor.clientY };
    }
    return { left: anchor.left || 0, top: anchor.top || 0 };
}

function placeNear(element, anchor) {
    var position = anchorPosition(anchor);
    element.style.position = 'fixed';
    element.style.zIndex = ++zIndex;
    element.style.left = '0px';
    element.style.top = '0px';
    element.style.display = '';
    element.style.visibility = 'hidden';
    var width = element.offsetWidth;
    var height = element.offsetHeight;
    var viewWidth = document.documentElement.clientWidth;
    var viewHeight = document.documentElement.clientHeight;
    var left = Math.max(0, Math.min(position.left, viewWidth - width - 4));
    var top = position.top;
    if (top + height > viewHeight - 4) {
        top = Math.max(0, viewHeight - height - 4);
    }
    element.style.left = left + 'px';
    element.style.top = top + 'px';
    element.style.visibility = 'visible';
}

function center(element) {
    element.style.position = 'fixed';
    element.style.zIndex = ++zIndex;
    element.style.display = '';
    // A dialog taller than the window scrolls within it, so that its buttons stay reachable (a PersistentPopup sets its
    // own maximum height).
    var viewHeight = document.documentElement.clientHeight;
    var fit = element._wcfFit || !element.style.maxHeight;
    if (fit) {
        element._wcfFit = true;
        element.style.maxHeight = (viewHeight - 4) + 'px';
        element.style.overflow = 'auto';
    }
    var width = element.offsetWidth;
    var height = element.offsetHeight;
    var top = Math.max(0, (viewHeight - height) / 3);
    element.style.left = Math.max(0, (document.documentElement.clientWidth - width) / 2) + 'px';
    element.style.top = top + 'px';
    if (fit) {
        // Content that grows later (a wizard's next card) scrolls within the room below the top.
        element.style.maxHeight = Math.max(0, viewHeight - top - 4) + 'px';
    }
}

// The window controls of a popup's or dialog's header (close, maximize) also get a text button, which the theme's
// images may not give (the shipped theme's are 1 pixel placeholders).
function decorateControls(element) {
    element.select('.header .controls img').each(function (img) {
        if (img._wcfDecorated) {
            return;
        }
        img._wcfDecorated = true;
        var action = img.getAttribute('wcf:action');
        var button = new Element('span', { 'class': 'controlButton', title: img.getAttribute('title') || '' });
        button.appendChild(document.createTextNode(action === 'toggle' ? '\u25a1' : action === 'hide' || !action ? '\u00d7' : '\u2022'));
        button.observe('click', function (event) {
            event.stop();
            img.click();
        });
        img.style.display = 'none';
        img.parentNode.insertBefore(button, img);
    });
}

var Popup = {
    stack: [],

    // Shows element next to anchor; options.transient: a click outside hides it; options.onHide: called when hidden.
    show: function (element, anchor, options) {
        element = $(element);
        options = options || {};
        if (element.parentNode !== popupContainer()) {
            popupContainer().appendChild(element);
        }
        element.addClassName('popupLayer');
        element._wcfPopup = options;
        decorateControls(element);
        if (options.center) {
            center(element);
        } else {
            placeNear(element, anchor);
        }
        Popup.stack = Popup.stack.without(element);
        Popup.stack.push(element);
        LayoutManager.layout();
        return element;
    },

    showHtml: function (html, anchor, options) {
        options = options || {};
        var parts = extractScripts(html);
        var element = new Element('div', { 'class': options.className || 'popup transientPopup' });
        element.innerHTML = parts.html;
        popupContainer().appendChild(element);
        Popup.show(element, anchor, Object.extend({ 'transient': true, remove: true }, options));
        runScripts(parts.scripts);
        return element;
    },

    showTransient: function (anchor, path, params, options) {
        Portal.request(path, params, {
            apply: false,
            onSuccess: function (transport) {
                var text = transport.responseText || '';
                if (/<fragment[\s>]/.test(text)) {
                    Portal.applyResponse(transport, {});
                } else if (/\S/.test(text)) {
                    Popup.showHtml(text, anchor, options);
                }
            }
        });
        return false;
    },

    hide: function (element) {
        element = element ? $(element) : Popup.stack.last();
        if (!element) {
            return;
        }
        // An element inside a popup names that popup.
        while (element && Popup.stack.indexOf(element) < 0 && element.parentNode) {
            element = element.parentNode;
        }
        if (!element || Popup.stack.indexOf(element) < 0) {
            return;
        }
        Popup.stack = Popup.stack.without(element);
        var options = element._wcfPopup || {};
        if (options.remove) {
            Component.releaseWithin(element, true);
            element.remove();
        } else {
            element.style.display = 'none';
        }
        if (options.onHide) {
            options.onHide(element);
        }
    },

    hideAll: function () {
        while (Popup.stack.length) {
            Popup.hide(Popup.stack.last());
        }
    },

    hideTransient: function (except) {
        var stack = Popup.stack.slice(0);
        for (var i = stack.length - 1; i >= 0; i--) {
            var element = stack[i];
            if ((element._wcfPopup || {})['transient'] && (!except || !(except === element || Element.descendantOf(except, element)))) {
                Popup.hide(element);
            }
        }
    },

    // A <popup> of a fragment answer: the server's view popup (PersistentPopup's or TmpPopup's script follows).
    addServerPopup: function (id, type, html) {
        var element = id ? $(id) : null;
        if (element) {
            Component.releaseWithin(element, false);
            element.innerHTML = html;
        } else {
            element = new Element('div', { 'class': 'framedBox dialog popup' });
            if (id) {
                element.id = id;
            }
            element.innerHTML = html;
            popupContainer().appendChild(element);
        }
        element._wcfPopupType = type;
        return element;
    }
};

document.observe('mousedown', function (event) {
    if (Popup.stack.length) {
        Popup.hideTransient(event.element());
    }
});

document.observe('keydown', function (event) {
    if (event.keyCode === Event.KEY_ESC && Popup.stack.length) {
        Popup.hideTransient(null);
    }
});

// A view shown in a popup window by the server (BaseRootComponent's popups): permanent and modal ones.
var PersistentPopup = Class.create(Component, {
    initialize: function ($super, element, path, modal, maximumWidth, maximumHeight) {
        var el = $(element);
        if (!el) {
            el = Popup.addServerPopup(element, modal ? 'modal' : 'permanent', '');
        }
        $super(el, path, {});
        this.modal = modal;
        this.maximumWidth = maximumWidth || 640;
        this.maximumHeight = maximumHeight || 480;
        el.addClassName('framedBox');
        el.addClassName('dialog');
        if (modal) {
            Dialog.showGlass();
        }
        var width = Math.min(this.maximumWidth, document.documentElement.clientWidth - 40);
        el.style.width = width + 'px';
        el.style.maxHeight = Math.min(this.maximumHeight, document.documentElement.clientHeight - 40) + 'px';
        el.style.overflow = 'auto';
        var self = this;
        Popup.show(el, null, {
            center: !(parseInt(el.style.left, 10) > 0),
            onHide: function () {
                self.closed();
            }
        });
        this.makeDraggable();
    },

    makeDraggable: function () {
        var el = this.element;
        var header = el.down('.header');
        if (!header) {
            return;
        }
        var self = this;
        header.style.cursor = 'move';
        header.observe('mousedown', function (event) {
            if (event.element().getAttribute('wcf:action')) {
                return;
            }
            var startX = event.clientX;
            var startY = event.clientY;
            var left = parseInt(el.style.left, 10) || 0;
            var top = parseInt(el.style.top, 10) || 0;
            var move = function (e) {
                el.style.left = (left + e.clientX - startX) + 'px';
                el.style.top = Math.max(0, top + e.clientY - startY) + 'px';
            };
            var up = function () {
                document.stopObserving('mousemove', move);
                document.stopObserving('mouseup', up);
                self.fireAction({ _action: 'move', x: parseInt(el.style.left, 10), y: parseInt(el.style.top, 10) }, null, { busy: false });
            };
            document.observe('mousemove', move);
            document.observe('mouseup', up);
            event.stop();
        });
    },

    hide: function () {
        Popup.hide(this.element);
        if (this.element && this.element.parentNode) {
            this.closed();
        }
    },

    closed: function () {
        if (this.isClosed) {
            return;
        }
        this.isClosed = true;
        if (this.modal) {
            Dialog.hideGlass();
        }
        var path = this.path || '';
        var slash = path.lastIndexOf('/');
        Portal.fireAction(path.substring(0, slash), { _action: 'removePopup', id: path.substring(slash + 1) }, null, { busy: false });
        Component.releaseWithin(this.element, true);
        if (this.element.parentNode) {
            this.element.remove();
        }
    },

    toggle: function () {
        var body = this.element.down('.body');
        if (body) {
            body.toggle();
            this.fireAction({ _action: 'setState', maximized: '' });
        }
    }
});

var LegacyPersistentPopup = Class.create(PersistentPopup, {
    initialize: function ($super, element, path, modal) {
        $super(element, path, modal, 640, 480);
    }
});

// A temporary view popup (dwell or temporary): closes on a click outside.
var TmpPopup = Class.create(Component, {
    initialize: function ($super, element, path, anchor) {
        var el = $(element) || Popup.addServerPopup(element, 'temporary', '');
        $super(el, path, {});
        el.addClassName('framedBox');
        el.addClassName('dialog');
        Popup.show(el, anchor && anchor.nodeType ? anchor : null, { 'transient': true, remove: true, center: !anchor });
    },

    hide: function () {
        Popup.hide(this.element);
    }
});

var PopupMenu = {
    // menu: an element, its id, or HTML (a <ul class="popupMenu"> or the server's <menu>).
    show: function (anchor, menu, options) {
        options = options || {};
        var source = typeof menu === 'string' ? (document.getElementById(menu) || null) : menu;
        var element;
        if (source && source.nodeType === 1) {
            element = new Element('div', { 'class': 'popupMenuLayer' });
            element.innerHTML = source.innerHTML !== undefined && source.tagName.toLowerCase() === 'ul' ? source.outerHTML : source.innerHTML;
        } else {
            element = new Element('div', { 'class': 'popupMenuLayer' });
            element.innerHTML = PopupMenu.toHtml(String(menu));
        }
        element.select('ul').each(function (ul) {
            ul.style.display = '';
            ul.addClassName('popupMenu');
        });
        element.observe('click', function (event) {
            var item = event.findElement('li');
            if (item && !item.hasClassName('disabled') && !item.hasClassName('separator')) {
                setTimeout(function () {
                    Popup.hide(element);
                }, 0);
            }
        });
        element.observe('mouseup', function (event) {
            var item = event.findElement('li');
            if (item && item.getAttribute('onmouseup')) {
                setTimeout(function () {
                    Popup.hide(element);
                }, 0);
            }
        });
        Popup.show(element, anchor, { 'transient': true, remove: true });
        return false;
    },

    // The server's <menu> markup (PopupMenu.render: <menu>, <separator/>, items) as a list.
    toHtml: function (html) {
        if (!/<menu[\s>]/.test(html)) {
            return html;
        }
        return html.replace(/<menu(\s[^>]*)?>/g, '<ul class="popupMenu">').replace(/<\/menu>/g, '</ul>')
            .replace(/<separator\s*\/?>/g, '<li class="separator"></li>');
    },

    showFragment: function (anchor, path, params) {
        Portal.request(path, params, {
            apply: false,
            onSuccess: function (transport) {
                PopupMenu.show(anchor, transport.responseText || '');
            }
        });
        return false;
    }
};

// ---------------------------------------------------------------------------------------------------------------------
// Dialogs
// ---------------------------------------------------------------------------------------------------------------------

var Dialog = {
    stack: [],
    // The glass pane's z-index for each dialog that shows it, the last one on top.
    glassLevels: [],

    showGlass: function () {
        var glass = $('wcfGlassPane');
        if (!glass) {
            glass = new Element('div', { id: 'wcfGlassPane' });
            glass.setStyle({ position: 'fixed', left: '0', top: '0', right: '0', bottom: '0', background: '#000', opacity: '0.2' });
            document.body.appendChild(glass);
        }
        glass.style.zIndex = ++zIndex;
        Dialog.glassLevels.push(glass.style.zIndex);
        glass.style.display = '';
    },

    hideGlass: function () {
        Dialog.glassLevels.pop();
        var glass = $('wcfGlassPane');
        if (glass && !Dialog.glassLevels.length) {
            glass.style.display = 'none';
        } else if (glass) {
            // Back below the dialog that stays open.
            glass.style.zIndex = Dialog.glassLevels.last();
        }
    },

    // Fetches the fragment of path (options.params) and shows it as a modal dialog.
    show: function (path, options) {
        options = options || {};
        Portal.request(path, options.params, {
            apply: false,
            onSuccess: function (transport) {
                var text = transport.responseText || '';
                if (/<fragment[\s>]/.test(text) || transport.getHeader('Location') || /^\s*(<!DOCTYPE|<html)/i.test(text)) {
                    Portal.applyResponse(transport, {});
                } else if (/\S/.test(text)) {
                    Dialog.showHtml(text, Object.extend({ path: path }, options));
                }
            }
        });
        return false;
    },

    showHtml: function (html, options) {
        options = options || {};
        var parts = extractScripts(html);
        Dialog.showGlass();
        var element = new Element('div', { 'class': 'framedBox dialog' });
        element.innerHTML = parts.html;
        popupContainer().appendChild(element);
        element._wcfDialog = options;
        Dialog.stack.push(element);
        Popup.show(element, null, { center: true, remove: true });
        runScripts(parts.scripts);
        Dialog.bindClose(element);
        var field = element.down('input[type=text], textarea, select');
        if (field) {
            try {
                field.focus();
            } catch (e) {
                // not focusable yet
            }
        }
        return element;
    },

    // A card (a wizard's next panel, a form's answer) put in the dialog in place of the one it showed: placed and
    // given its controls as Dialog.showHtml gives the first card.
    showCard: function (dialog, html) {
        Portal.update(dialog, html);
        Popup.show(dialog, null, dialog._wcfPopup);
        Dialog.bindClose(dialog);
    },

    // The close image of the card put in the dialog closes the dialog.
    bindClose: function (element) {
        var close = element.down('.header .controls img');
        if (close && !close.getAttribute('onclick') && !close.getAttribute('wcf:action')) {
            close.style.cursor = 'pointer';
            close.observe('click', function () {
                Dialog.close();
            });
        }
    },

    // Fetches the wizard that path answers to params and shows it as a dialog; once the dialog is gone, done() runs
    // when the wizard's finish script marked its form done, else cancelled().
    showWizard: function (path, params, done, cancelled) {
        Portal.request(path, params, {
            apply: false,
            onSuccess: function (transport) {
                var dialog = Dialog.showHtml(transport.responseText || '');
                var timer = setInterval(function () {
                    var form = dialog.down('form');
                    if (dialog.parentNode && !(form && form.done)) {
                        return;
                    }
                    clearInterval(timer);
                    if (form && form.done) {
                        done();
                    } else {
                        cancelled();
                    }
                }, 200);
            }
        });
        return false;
    },

    current: function () {
        return Dialog.stack.last();
    },

    close: function () {
        var element = Dialog.stack.pop();
        if (!element) {
            Popup.hide();
            return false;
        }
        Popup.hide(element);
        if (element.parentNode) {
            Component.releaseWithin(element, true);
            element.remove();
        }
        Dialog.hideGlass();
        return false;
    },

    // Posts the dialog's form through the round trip: an HTML answer replaces the dialog; any other closes it.
    post: function (form) {
        form = $(form);
        if (form.tagName.toLowerCase() !== 'form') {
            form = form.up('form');
        }
        var params = form.serialize(true);
        var submit = form._submitter;
        if (submit && submit.name) {
            params[submit.name] = submit.value;
        }
        var action = form.getAttribute('action') || '';
        var postOptions = {
            url: action,
            apply: false,
            onSuccess: function (transport) {
                var text = transport.responseText || '';
                var type = transport.getHeader('Content-Type') || '';
                var dialog = form.up('.dialog');
                if (/\S/.test(text) && /html/.test(type) && !/^\s*(<!DOCTYPE|<html)/i.test(text) && dialog &&
                        /class="(header|body)/.test(text) && !transport.getHeader('Location')) {
                    Dialog.showCard(dialog, text);
                } else {
                    if (dialog && Dialog.stack.indexOf(dialog) >= 0) {
                        Dialog.stack = Dialog.stack.without(dialog);
                        Popup.hide(dialog);
                        if (dialog.parentNode) {
                            dialog.remove();
                        }
                        Dialog.hideGlass();
                    }
                    Portal.applyResponse(transport, {});
                }
            }
        };
        if (hasFile(form)) {
            var extra = {};
            if (submit && submit.name) {
                extra[submit.name] = submit.value;
            }
            postMultipart(action, form, extra, postOptions);
        } else {
            Portal.request(null, params, postOptions);
        }
        return false;
    }
};

// The submit button that posts a form (for Dialog.post and Portal.submitActionForm).
document.observe('click', function (event) {
    var el = event.element();
    if (el && el.form && (el.type === 'submit' || el.type === 'image')) {
        el.form._submitter = el;
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Tooltips and image hover
// ---------------------------------------------------------------------------------------------------------------------

var Tooltip = {
    element: null,

    show: function (anchor, html) {
        Tooltip.hide();
        var element = new Element('div', { 'class': 'tooltip' });
        element.setStyle({ position: 'fixed', background: '#ffffe1', border: '1px solid #888', padding: '2px 4px', fontSize: '11px', maxWidth: '400px' });
        element.innerHTML = html;
        document.body.appendChild(element);
        placeNear(element, anchor);
        Tooltip.element = element;
    },

    hide: function () {
        if (Tooltip.element) {
            Tooltip.element.remove();
            Tooltip.element = null;
        }
    },

    attach: function (element, getHtml) {
        element = $(element);
        if (element._wcfTooltip) {
            return;
        }
        element._wcfTooltip = true;
        var timer = null;
        element.observe('mouseout', function () {
            clearTimeout(timer);
            Tooltip.hide();
        });
        timer = setTimeout(function () {
            getHtml(function (html) {
                if (html) {
                    Tooltip.show(element, html);
                }
            });
        }, 300);
        element.observe('mouseover', function () {
            clearTimeout(timer);
            timer = setTimeout(function () {
                getHtml(function (html) {
                    if (html) {
                        Tooltip.show(element, html);
                    }
                });
            }, 300);
        });
    },

    // The text is the fragment of path (params: a query string).
    setup: function (element, path, params) {
        var cache = null;
        Tooltip.attach(element, function (done) {
            if (cache !== null) {
                done(cache);
                return;
            }
            Portal.request(path, params, {
                apply: false,
                busy: false,
                onSuccess: function (transport) {
                    cache = transport.responseText || '';
                    done(cache);
                }
            });
        });
    },

    setupFromText: function (element, text) {
        Tooltip.attach(element, function (done) {
            done(text);
        });
    }
};

var ImageHover = {
    variant: function (src, hover) {
        if (hover) {
            return /-hover\.\w+(\?.*)?$/.test(src) ? src : src.replace(/(\.\w+)(\?.*)?$/, '-hover$1$2');
        }
        return src.replace(/-hover(\.\w+)(\?.*)?$/, '$1$2');
    },

    mouseOver: function (event) {
        var img = event && (event.target || event.srcElement);
        if (img && img.tagName && img.tagName.toLowerCase() === 'img') {
            if (!img._wcfSrc) {
                img._wcfSrc = img.src;
                var hover = ImageHover.variant(img.src, true);
                // Only an image that exists replaces the picture.
                var probe = new Image();
                probe.onload = function () {
                    img._wcfHover = hover;
                    if (img._wcfOver) {
                        img.src = hover;
                    }
                };
                probe.src = hover;
            } else if (img._wcfHover) {
                img.src = img._wcfHover;
            }
            img._wcfOver = true;
        }
    },

    mouseOut: function (event) {
        var img = event && (event.target || event.srcElement);
        if (img && img._wcfSrc) {
            img._wcfOver = false;
            img.src = img._wcfSrc;
        }
    }
};

// ---------------------------------------------------------------------------------------------------------------------
// DateFormat: Java SimpleDateFormat patterns
// ---------------------------------------------------------------------------------------------------------------------

function pad(n, width) {
    var s = String(n);
    while (s.length < width) {
        s = '0' + s;
    }
    return s;
}

function monthNames() {
    return global.MONTHS || ['January', 'February', 'March', 'April', 'May', 'June', 'July', 'August', 'September', 'October',
        'November', 'December', 'Jan', 'Feb', 'Mar', 'Apr', 'May', 'Jun', 'Jul', 'Aug', 'Sep', 'Oct', 'Nov', 'Dec'];
}

function dayNames() {
    return global.DAYS || ['Sunday', 'Monday', 'Tuesday', 'Wednesday', 'Thursday', 'Friday', 'Saturday', 'Sun', 'Mon', 'Tue',
        'Wed', 'Thu', 'Fri', 'Sat'];
}

function ampm() {
    return global.AMPM || ['AM', 'PM'];
}

var DateFormat = Class.create({
    initialize: function (pattern) {
        this.pattern = pattern;
        this.tokens = DateFormat.tokenize(pattern);
    },

    format: function (date) {
        if (date == null) {
            return '';
        }
        if (!(date instanceof Date)) {
            date = new Date(date);
        }
        var out = '';
        for (var i = 0; i < this.tokens.length; i++) {
            var t = this.tokens[i];
            if (t.literal != null) {
                out += t.literal;
                continue;
            }
            var n = t.count;
            switch (t.letter) {
            case 'y':
                out += n === 2 ? pad(date.getFullYear() % 100, 2) : pad(date.getFullYear(), n);
                break;
            case 'M':
                out += n >= 4 ? monthNames()[date.getMonth()] : n === 3 ? monthNames()[12 + date.getMonth()] : pad(date.getMonth() + 1, n);
                break;
            case 'd':
                out += pad(date.getDate(), n);
                break;
            case 'E':
                out += n >= 4 ? dayNames()[date.getDay()] : dayNames()[7 + date.getDay()];
                break;
            case 'a':
                out += ampm()[date.getHours() < 12 ? 0 : 1];
                break;
            case 'H':
                out += pad(date.getHours(), n);
                break;
            case 'k':
                out += pad(date.getHours() || 24, n);
                break;
            case 'K':
                out += pad(date.getHours() % 12, n);
                break;
            case 'h':
                out += pad(date.getHours() % 12 || 12, n);
                break;
            case 'm':
                out += pad(date.getMinutes(), n);
                break;
            case 's':
                out += pad(date.getSeconds(), n);
                break;
            case 'S':
                out += pad(date.getMilliseconds(), Math.max(n, 3)).substring(0, Math.max(n, 3));
                break;
            case 'z':
            case 'Z':
                var offset = -date.getTimezoneOffset();
                out += (t.letter === 'z' ? 'GMT' : '') + (offset < 0 ? '-' : '+') + pad(Math.floor(Math.abs(offset) / 60), 2) +
                    (t.letter === 'z' ? ':' : '') + pad(Math.abs(offset) % 60, 2);
                break;
            default:
                out += new Array(n + 1).join(t.letter);
            }
        }
        return out;
    },

    // Reads a text written in the pattern; null when it does not match.
    parse: function (text) {
        if (text == null) {
            return null;
        }
        text = String(text);
        var pos = 0;
        var year = 1970;
        var month = 0;
        var day = 1;
        var hours = 0;
        var minutes = 0;
        var seconds = 0;
        var millis = 0;
        var pm = null;
        var hour12 = false;
        function number(max) {
            var m = /^\d+/.exec(text.substring(pos, pos + (max || 10)));
            if (!m) {
                throw new Error('number');
            }
            pos += m[0].length;
            return parseInt(m[0], 10);
        }
        function name(list, from, to) {
            var rest = text.substring(pos).toLowerCase();
            var best = -1;
            var length = 0;
            for (var i = from; i < to; i++) {
                var candidate = list[i].toLowerCase();
                if (candidate && rest.indexOf(candidate) === 0 && candidate.length > length) {
                    best = i;
                    length = candidate.length;
                }
            }
            if (best < 0) {
                throw new Error('name');
            }
            pos += length;
            return best;
        }
        try {
            for (var i = 0; i < this.tokens.length; i++) {
                var t = this.tokens[i];
                var next = this.tokens[i + 1];
                var adjacent = next && next.letter;
                if (t.literal != null) {
                    if (/^\s+$/.test(t.literal)) {
                        var ws = /^\s*/.exec(text.substring(pos));
                        pos += ws[0].length;
                    } else if (text.substring(pos, pos + t.literal.length) === t.literal) {
                        pos += t.literal.length;
                    } else {
                        return null;
                    }
                    continue;
                }
                var max = adjacent ? t.count : 10;
                switch (t.letter) {
                case 'y':
                    year = number(adjacent ? Math.max(t.count, 4) : 10);
                    if (year < 100 && t.count <= 2) {
                        year += year < 70 ? 2000 : 1900;
                    }
                    break;
                case 'M':
                    month = t.count >= 3 ? name(monthNames(), 0, 24) % 12 : number(max) - 1;
                    break;
                case 'd':
                    day = number(max);
                    break;
                case 'E':
                    name(dayNames(), 0, 14);
                    break;
                case 'a':
                    pm = name(ampm(), 0, 2) === 1;
                    break;
                case 'H':
                case 'k':
                    hours = number(max) % 24;
                    break;
                case 'h':
                case 'K':
                    hours = number(max) % 12;
                    hour12 = true;
                    break;
                case 'm':
                    minutes = number(max);
                    break;
                case 's':
                    seconds = number(max);
                    break;
                case 'S':
                    millis = number(max);
                    break;
                case 'z':
                case 'Z':
                    var zone = /^(GMT|UTC)?[+-]?\d{0,2}:?\d{0,2}|^\w+/.exec(text.substring(pos));
                    pos += zone ? zone[0].length : 0;
                    break;
                default:
                    pos += t.count;
                }
            }
        } catch (e) {
            return null;
        }
        if (pos < text.replace(/\s+$/, '').length) {
            return null;
        }
        if (hour12 && pm) {
            hours += 12;
        } else if (!hour12 && pm === true && hours < 12) {
            hours += 12;
        }
        var date = new Date(year, month, day, hours, minutes, seconds, millis);
        if (date.getMonth() !== month || date.getDate() !== day) {
            return null;
        }
        return date;
    },

    toString: function () {
        return this.pattern;
    }
});

DateFormat.tokenize = function (pattern) {
    var tokens = [];
    var i = 0;
    pattern = pattern || '';
    while (i < pattern.length) {
        var c = pattern.charAt(i);
        if (c === "'") {
            var end = pattern.indexOf("'", i + 1);
            if (end === i + 1) {
                tokens.push({ literal: "'" });
                i += 2;
                continue;
            }
            if (end < 0) {
                end = pattern.length;
            }
            tokens.push({ literal: pattern.substring(i + 1, end).replace(/''/g, "'") });
            i = end + 1;
        } else if (/[A-Za-z]/.test(c)) {
            var j = i;
            while (j < pattern.length && pattern.charAt(j) === c) {
                j++;
            }
            tokens.push({ letter: c, count: j - i });
            i = j;
        } else {
            var k = i;
            while (k < pattern.length && !/[A-Za-z']/.test(pattern.charAt(k))) {
                k++;
            }
            tokens.push({ literal: pattern.substring(i, k) });
            i = k;
        }
    }
    return tokens;
};

// ---------------------------------------------------------------------------------------------------------------------
// Messages and heartbeat
// ---------------------------------------------------------------------------------------------------------------------

function escapeHtml(text) {
    return String(text == null ? '' : text).escapeHTML();
}

// The page's message window: the messages sent to the user (services/ms-send), listed under the header's message
// button, which shows their count.
var MessageWindow = Class.create({
    initialize: function (bookPath) {
        this.path = bookPath;
        this.messages = [];
        this.total = 0;
        this.element = null;
        MessageWindow.instance = this;
    },

    ensureElement: function () {
        if (this.element && this.element.parentNode) {
            return this.element;
        }
        var self = this;
        var element = new Element('div', { id: 'messageWindow', 'class': 'messageWindow framedBox' });
        element.setStyle({ display: 'none', position: 'fixed', right: '8px', top: '40px', width: '360px', maxHeight: '300px', overflow: 'auto',
            background: '#fff', border: '1px solid #889', padding: '4px', zIndex: 900 });
        element.observe('click', function (event) {
            var link = event.findElement('a');
            var entry = event.findElement('.message');
            if (link && entry && link.hasClassName('remove')) {
                self.remove(entry.getAttribute('data-id'), true);
                event.stop();
            } else if (link && entry) {
                Portal.fireAction(self.path, { _action: 'displayMessageView', id: entry.getAttribute('data-id') });
                event.stop();
            }
        });
        document.body.appendChild(element);
        this.element = element;
        return element;
    },

    render: function () {
        var element = this.ensureElement();
        var html = '';
        var list = this.messages.slice(0).reverse();
        var format = global.DATE_TIME_FORMAT;
        var close = Portal.getString('com.raldaro.wcf.portal:close') || 'Close';
        var clearAll = Portal.getString('com.raldaro.wcf.portal:clearAll') || 'Clear all';
        html += '<div class="messageWindowHeader"><a href="#" class="clearAll">' + escapeHtml(clearAll) + '</a> <a href="#" class="closeWindow">' +
            escapeHtml(close) + '</a></div>';
        for (var i = 0; i < list.length; i++) {
            var m = list[i];
            html += '<div class="message ' + escapeHtml(m.level) + '" data-id="' + escapeHtml(m.id) + '">' +
                '<span class="time">' + escapeHtml(format ? format.format(new Date(m.time)) : new Date(m.time).toString()) + '</span> ' +
                '<span class="level">' + escapeHtml(m.level) + '</span> ' +
                '<a href="#" class="remove" title="' + escapeHtml(close) + '">x</a>' +
                '<div class="text">' + escapeHtml(m.text) + '</div>' +
                (m.details ? '<div class="details">' + m.details + '</div>' : '') + '</div>';
        }
        element.innerHTML = html;
        var self = this;
        element.down('.closeWindow').observe('click', function (event) {
            self.hide();
            event.stop();
        });
        element.down('.clearAll').observe('click', function (event) {
            self.clear();
            event.stop();
        });
        this.updateButton();
    },

    updateButton: function () {
        var button = $('messageButton');
        if (!button) {
            return;
        }
        var count = this.messages.length;
        button.innerHTML = count ? '<a href="#" class="messages">' + count + '</a>' : '';
        button.style.display = count ? '' : 'none';
    },

    show: function () {
        this.render();
        this.element.style.display = '';
        this.element.style.zIndex = ++zIndex;
    },

    hide: function () {
        if (this.element) {
            this.element.style.display = 'none';
        }
    },

    toggle: function () {
        if (this.element && this.element.style.display !== 'none') {
            this.hide();
        } else {
            this.show();
        }
    },

    add: function (message, quiet) {
        this.messages = this.messages.filter(function (m) {
            return m.id !== message.id;
        });
        this.messages.push(message);
        this.render();
        if (!quiet) {
            this.show();
        }
    },

    remove: function (id, tellServer) {
        this.messages = this.messages.filter(function (m) {
            return m.id !== id;
        });
        if (tellServer) {
            Portal.fireAction(this.path, { _action: 'removeMessages', id: id }, null, { busy: false });
        }
        this.render();
        if (!this.messages.length) {
            this.hide();
        }
    },

    clear: function () {
        var ids = this.messages.pluck('id');
        this.messages = [];
        if (ids.length) {
            Portal.fireAction(this.path, 'id=' + ids.map(encodeURIComponent).join('&id=') + '&_action=removeMessages', null, { busy: false });
        }
        this.render();
        this.hide();
    },

    process: function (data) {
        this.total = data.total;
        var received = data.received || [];
        for (var i = 0; i < received.length; i++) {
            this.messages = this.messages.filter(function (m) {
                return m.id !== received[i].id;
            });
            this.messages.push(received[i]);
        }
        this.render();
        if (received.length && !data.quiet) {
            this.show();
        }
    }
});

MessageWindow.instance = null;

MessageWindow.get = function () {
    return MessageWindow.instance || new MessageWindow(Heartbeat.path || '');
};

MessageWindow.attachMessageButton = function () {
    var button = $('messageButton');
    if (!button) {
        return;
    }
    button.style.cursor = 'pointer';
    button.observe('click', function (event) {
        MessageWindow.get().toggle();
        event.stop();
    });
    MessageWindow.get().updateButton();
};

MessageWindow.processEvents = function (data) {
    MessageWindow.get().process(data || {});
};

// Keeps the page's session and its events: polls the book (its 'events' part) and shows the timeout page when the person
// has not worked in the page for the session's timeout.
var Heartbeat = {
    timeout: 0,
    multiplier: 60000,
    path: null,
    interval: 5000,
    lastActivity: new Date().getTime(),
    timer: null,
    polling: false,
    stopped: true,

    start: function (timeout, multiplier, path) {
        Heartbeat.timeout = timeout;
        Heartbeat.multiplier = multiplier;
        Heartbeat.path = path;
        Heartbeat.stopped = false;
        Heartbeat.lastActivity = new Date().getTime();
        if (Heartbeat.timer) {
            clearInterval(Heartbeat.timer);
        }
        Heartbeat.timer = setInterval(Heartbeat.beat, Heartbeat.interval);
    },

    stop: function () {
        Heartbeat.stopped = true;
        if (Heartbeat.timer) {
            clearInterval(Heartbeat.timer);
            Heartbeat.timer = null;
        }
    },

    activity: function () {
        Heartbeat.lastActivity = new Date().getTime();
    },

    beat: function () {
        if (Heartbeat.stopped) {
            return;
        }
        if (Heartbeat.timeout > 0 && new Date().getTime() - Heartbeat.lastActivity >= Heartbeat.timeout) {
            Heartbeat.expire();
            return;
        }
        Heartbeat.poll();
    },

    poll: function () {
        if (Heartbeat.polling || !Heartbeat.path) {
            return;
        }
        Heartbeat.polling = true;
        new Ajax.Request(Portal.fragmentUrl(Heartbeat.path), {
            method: 'post',
            parameters: '_part=events',
            evalJS: false,
            evalJSON: false,
            onComplete: function (transport) {
                Heartbeat.polling = false;
                if (Heartbeat.stopped) {
                    return;
                }
                var text = transport.responseText || '';
                if (transport.status === 410 || transport.status === 403 || isSignInPage(text)) {
                    // The session has ended on the server.
                    Heartbeat.expire();
                    return;
                }
                if (transport.status === 200 && /^\s*\[/.test(text)) {
                    var events = [];
                    try {
                        events = text.evalJSON();
                    } catch (e) {
                        events = [];
                    }
                    Heartbeat.dispatch(events);
                }
            }
        });
    },

    dispatch: function (events) {
        for (var i = 0; i < events.length; i++) {
            var event = events[i];
            var handler = Heartbeat.handlers[event.event];
            if (handler) {
                try {
                    handler(event.data);
                } catch (e) {
                    Portal.reportError(e);
                }
            }
        }
    },

    handlers: {
        messageReceived: function (message) {
            MessageWindow.get().add(message, false);
        },
        messageRemoved: function (id) {
            MessageWindow.get().remove(id, false);
        },
        sessionTimeoutChanged: function (timeout) {
            Heartbeat.timeout = timeout;
        },
        payloadGenerated: function (payload) {
            runScripts(payload);
        }
    },

    // Shows the timeout page: the book's disconnect action answers it.
    expire: function () {
        Heartbeat.stop();
        new Ajax.Request(Portal.fragmentUrl(Heartbeat.path), {
            method: 'post',
            parameters: '_action=disconnect',
            evalJS: false,
            evalJSON: false,
            onComplete: function (transport) {
                var text = transport.responseText || '';
                if (transport.status === 200 && /^\s*(<!DOCTYPE|<html)/i.test(text) && !isSignInPage(text)) {
                    Portal.replaceDocument(text);
                } else {
                    global.location.reload();
                }
            }
        });
    }
};

['mousedown', 'keydown'].each(function (name) {
    document.observe(name, Heartbeat.activity);
});

// ---------------------------------------------------------------------------------------------------------------------
// Exports
// ---------------------------------------------------------------------------------------------------------------------

global.Portal = Portal;
global.Component = Component;
global.LayoutManager = LayoutManager;
global.BorderLayout = BorderLayout;
global.StretchContentsLayout = StretchContentsLayout;
global.SizingPane = SizingPane;
global.SimpleContainerLayout = SimpleContainerLayout;
global.ScrollPane = ScrollPane;
global.NestedBox = NestedBox;
global.Popup = Popup;
global.PersistentPopup = PersistentPopup;
global.LegacyPersistentPopup = LegacyPersistentPopup;
global.TmpPopup = TmpPopup;
global.PopupMenu = PopupMenu;
global.Dialog = Dialog;
global.Tooltip = Tooltip;
global.ImageHover = ImageHover;
global.DateFormat = DateFormat;
global.MessageWindow = MessageWindow;
global.Heartbeat = Heartbeat;

// ---------------------------------------------------------------------------------------------------------------------
// The page's header, history and search
// ---------------------------------------------------------------------------------------------------------------------

var HistoryManager = {
    setPath: function (path, title) {
        try {
            global.history.replaceState(path, title || document.title);
        } catch (e) {
            // the address bar keeps its URL
        }
    },

    // The hidden history iframe (browsers without history state) has loaded.
    frameLoaded: function () {
    }
};

// The page header's breadcrumbs (the pages visited in the frame at path): a crumb (wcf:history="ID") opens its page again
// (the frame's history action); the ellipsis lists the crumbs it hides.
var BreadcrumbTrail = {
    inNormalHeader: function (headerId, path) {
        var header = $(headerId);
        if (!header || header._wcfBreadcrumbs) {
            return;
        }
        header._wcfBreadcrumbs = true;
        header.addClassName('breadcrumbTrail');
        var hidden = header.down('td.history ul.popupMenu');
        if (hidden) {
            hidden.style.display = 'none';
        }
        header.observe('click', function (event) {
            var el = event.element();
            for (; el && el !== header; el = el.parentNode) {
                if (el.getAttribute && el.getAttribute('wcf:history')) {
                    event.stop();
                    Portal.fireAction(path, { _action: 'history', id: el.getAttribute('wcf:history') });
                    return;
                }
                if (Element.hasClassName(el, 'menu') && hidden) {
                    event.stop();
                    return PopupMenu.show(el, hidden);
                }
            }
        });
        // A crumb of the ellipsis' menu (moved into the popup layer) opens its page too.
        BreadcrumbTrail.path = path;
    }
};

document.observe('mouseup', function (event) {
    var el = event.element();
    for (; el && el.nodeType === 1; el = el.parentNode) {
        if (el.tagName.toLowerCase() === 'li' && el.getAttribute('wcf:history') && Element.up(el, '.popupMenuLayer') && BreadcrumbTrail.path) {
            Portal.fireAction(BreadcrumbTrail.path, { _action: 'history', id: el.getAttribute('wcf:history') });
            return;
        }
    }
});

// The page header: the Reports menu (its time range is in graphics.js).
var PageHeader = Class.create(Component, {
    initialize: function ($super, element, parentPath, id, rootId) {
        $super(element, parentPath + '/' + id, {});
        this.parentPath = parentPath;
        this.rootId = rootId;
        this.args = $A(arguments).slice(5);
    }
});

// Reports: the report wizard (componentId under path) in a dialog. Once it is finished, the frame at path adds the new
// report (addReportal; addPortal after the portal wizard, wcf.createPortal) and shows it; closed otherwise, the frame
// drops the wizard (cancelReportal, cancelPortal).
PageHeader.showReportsPopup = function (anchor, componentId, path) {
    Popup.hideTransient(null);
    var kind = componentId === 'wcf.createPortal' ? 'Portal' : 'Reportal';
    return Dialog.showWizard(path + '/' + componentId, null, function () {
        Portal.fireAction(path, { _action: 'add' + kind });
    }, function () {
        Portal.request(path, { _action: 'cancel' + kind }, { apply: false, busy: false });
    });
};

// The header's search field: its hint while empty. The Java holds no action that answers it (no @ProcessAction of the
// book reads searchValue), so Enter starts nothing.
var GlobalSearchFilter = Class.create(Component, {
    initialize: function ($super, element, path, options) {
        $super(element, path, options);
        var field = this.element;
        if (!field) {
            return;
        }
        var hint = this.options.simpleHint || '';
        field.setAttribute('placeholder', hint);
        var self = this;
        field.observe('keydown', function (event) {
            if (event.keyCode === Event.KEY_RETURN) {
                event.stop();
                self.search(field.value);
            }
        });
    },

    search: function (text) {
        return text;
    }
});

global.HistoryManager = HistoryManager;
global.BreadcrumbTrail = BreadcrumbTrail;
global.PageHeader = PageHeader;
global.GlobalSearchFilter = GlobalSearchFilter;

// ---------------------------------------------------------------------------------------------------------------------
// The rest of the page's shared names
// ---------------------------------------------------------------------------------------------------------------------

var AjaxHelper = {
    loaded: {},

    // Loads a script file once (e.g. scripts/dataSource.js for the data source frame), before the scripts that follow.
    loadScript: function (url) {
        if (AjaxHelper.loaded[url]) {
            return;
        }
        AjaxHelper.loaded[url] = true;
        new Ajax.Request(url, {
            method: 'get',
            asynchronous: false,
            evalJS: false,
            evalJSON: false,
            onComplete: function (transport) {
                if (transport.status >= 200 && transport.status < 300) {
                    runScripts([transport.responseText]);
                } else {
                    delete AjaxHelper.loaded[url];
                    showError(errorText(transport));
                }
            }
        });
    }
};

// Topics that parts of the page publish and others follow.
var BroadcastManager = {
    listeners: {},

    subscribe: function (topic, listener) {
        (BroadcastManager.listeners[topic] = BroadcastManager.listeners[topic] || []).push(listener);
    },

    unsubscribe: function (topic, listener) {
        BroadcastManager.listeners[topic] = (BroadcastManager.listeners[topic] || []).without(listener);
    },

    publish: function (topic, data) {
        var listeners = (BroadcastManager.listeners[topic] || []).slice(0);
        for (var i = 0; i < listeners.length; i++) {
            listeners[i](data, topic);
        }
    }
};

function setToggleImage(img, collapsed) {
    if (img && img.src) {
        img.src = img.src.replace(/\/(expand|collapse)(-hover)?(\.\w+)/, '/' + (collapsed ? 'expand' : 'collapse') + '$3');
        img._wcfSrc = null;
        img._wcfHover = null;
    }
}

// A section whose header's image shows and hides its body (BaseCollapsible): the server keeps the state ('collapse')
// and sends the body when it was never rendered.
var Collapsible = Class.create(Component, {
    initialize: function ($super, element, path, options) {
        $super(element, path, options);
        var self = this;
        var header = this.element && this.element.down('.collapsibleHeader');
        var img = header && header.down('img');
        if (img && !img.getAttribute('onclick')) {
            img.observe('click', function (event) {
                self.toggle();
                event.stop();
            });
        }
    },

    toggle: function () {
        var body = this.element.down('.collapsibleBody');
        var img = this.element.down('.collapsibleHeader img');
        var collapsed = body.visible();
        body.style.display = collapsed ? 'none' : '';
        setToggleImage(img, collapsed);
        if (this.path) {
            var params = { _action: 'collapse' };
            if (collapsed) {
                params.collapsed = 'true';
            }
            Portal.request(this.path, params, {
                apply: false,
                busy: false,
                onSuccess: function (transport) {
                    if (!collapsed && /\S/.test(transport.responseText || '')) {
                        Portal.update(body, transport.responseText);
                    }
                }
            });
        }
        LayoutManager.layout();
    }
});

// The header image of a collapsible block that RenderUtils writes: shows and hides the block's body; with a path, the
// server keeps the state.
Collapsible.toggle = function (img, path) {
    var header = $(img).up('.collapsibleHeader') || img.parentNode;
    var component = Component.forElement(header);
    if (component instanceof Collapsible) {
        component.toggle();
        return false;
    }
    var body = header.next('.collapsibleBody') || header.next();
    if (body) {
        var collapsed = body.visible();
        body.style.display = collapsed ? 'none' : '';
        setToggleImage(img, collapsed);
        if (path) {
            var params = { _action: 'collapse' };
            if (collapsed) {
                params.collapsed = 'true';
            }
            Portal.fireAction(path, params, null, { busy: false, apply: false });
        }
    }
    LayoutManager.layout();
    return false;
};

// Polls a component whose data is still being made (checkDataAvailability) until the server sends it.
var DataReadinessMonitor = Class.create(Component, {
    initialize: function ($super, element, guid, path, interval) {
        $super(element, path, {});
        this.guid = guid;
        this.schedule(interval);
    },

    schedule: function (interval) {
        var self = this;
        clearTimeout(this.timer);
        this.timer = setTimeout(function () {
            self.check();
        }, Math.max(500, interval || 2000));
    },

    check: function () {
        if (!this.element || !Element.descendantOf(this.element, document.body)) {
            return;
        }
        var self = this;
        this.request({ _action: 'checkDataAvailability' }, {
            busy: false,
            onSuccess: function (transport, json) {
                if (json && json.interval) {
                    var progress = self.element.down('.progressMessage');
                    if (progress && (json.message || json.current)) {
                        progress.innerHTML = ((json.current || '') + ' ' + (json.message || '')).escapeHTML();
                    }
                    self.schedule(json.interval);
                }
            }
        });
    },

    release: function () {
        clearTimeout(this.timer);
    }
});

// A read-only date and time field; a click opens a small editor that reads the text in the field's format.
var DateTimeField = Class.create(Component, {
    initialize: function ($super, element, format) {
        $super(element, null, {});
        this.format = format || global.DATE_TIME_FORMAT || new DateFormat('M/d/yy h:mm:ss a');
        var self = this;
        if (this.element) {
            this.element.observe('click', function () {
                self.edit();
            });
        }
    },

    edit: function () {
        var field = this.element;
        var self = this;
        var box = new Element('div', { 'class': 'popup dateTimeEditor' });
        box.setStyle({ background: '#fff', border: '1px solid #889', padding: '4px' });
        box.innerHTML = '<input type="text" size="24"/> <input type="button" value="' + escapeHtml(Portal.getString('com.raldaro.wcf.portal:now') || 'Now') +
            '"/> <input type="button" value="OK"/><div class="error"></div>';
        var inputs = box.select('input');
        inputs[0].value = field.value;
        inputs[1].observe('click', function () {
            inputs[0].value = self.format.format(new Date());
        });
        var accept = function () {
            var date = self.format.parse(inputs[0].value);
            if (!date) {
                box.down('.error').innerHTML = escapeHtml(self.format.pattern);
                return;
            }
            field.value = self.format.format(date);
            Popup.hide(box);
            if (typeof field.onchange === 'function') {
                field.onchange();
            }
        };
        inputs[2].observe('click', accept);
        inputs[0].observe('keydown', function (event) {
            if (event.keyCode === Event.KEY_RETURN) {
                event.stop();
                accept();
            }
        });
        Popup.show(box, field, { 'transient': true, remove: true });
        inputs[0].focus();
    }
});

// A frame's side panel (navigation, page panel): its sections, and tabs (class tab, attribute tabId) that show their
// contents one at a time; its component area shows unless the panel is collapsed.
var FloatingPanel = Class.create(Component, {
    initialize: function ($super, element, path, visible) {
        $super(element, path, {});
        var el = this.element;
        if (!el) {
            return;
        }
        var self = this;
        var tabs = el.select('.tabs .tab');
        if (tabs.length) {
            tabs.each(function (tab) {
                tab.style.cursor = 'pointer';
                tab.observe('click', function () {
                    self.selectTab(tab.getAttribute('tabId'));
                });
            });
            this.selectTab(null);
        }
        var sections = el.down('.sections');
        if (sections && visible === false) {
            sections.hide();
        }
    },

    // Shows the contents of the tab (none: the sections).
    selectTab: function (tabId) {
        var el = this.element;
        var sections = el.down('.sections');
        el.select('.tabs .tab').each(function (tab) {
            tab[tab.getAttribute('tabId') === tabId ? 'addClassName' : 'removeClassName']('selected');
        });
        el.childElements().each(function (child) {
            if (child.hasClassName('tabContents')) {
                child.style.display = child.getAttribute('tabId') === tabId ? '' : 'none';
            }
        });
        if (sections) {
            sections.style.display = tabId ? 'none' : '';
        }
        LayoutManager.layout();
    },

    toggle: function () {
        var sections = this.element.down('.sections');
        if (sections) {
            sections.toggle();
            LayoutManager.layout();
        }
    }
});

// The help: its search field (SearchHelp) and its topics, shown in the help window.
var Help = Class.create(Component, {
    initialize: function ($super, element, path, options) {
        $super(element, path, options);
        var field = this.element;
        var self = this;
        if (field) {
            if (this.options.simpleHint) {
                field.setAttribute('placeholder', this.options.simpleHint);
            }
            field.observe('keydown', function (event) {
                if (event.keyCode === Event.KEY_RETURN) {
                    event.stop();
                    self.fireAction({ _action: 'apply', searchValue: field.value });
                }
            });
        }
    }
});

// Opens a help topic in the help window (a 'video|ID' topic in the help servlet).
Help.displayTopic = function (topic) {
    var cp = contextPath();
    if (/^video\|/.test(topic || '')) {
        global.open(cp + '/help/' + encodeURIComponent(topic), 'help', 'width=960,height=700,resizable=yes');
        return false;
    }
    var w = global.open(cp + '/page/help', 'help', 'width=960,height=700,resizable=yes');
    if (w && topic) {
        var tries = 0;
        var timer = setInterval(function () {
            tries++;
            try {
                if (w.Heartbeat && w.Heartbeat.path && w.Portal) {
                    clearInterval(timer);
                    w.Portal.fireAction(w.Heartbeat.path, { _action: 'preSelect', id: topic });
                }
            } catch (e) {
                clearInterval(timer);
            }
            if (tries > 100) {
                clearInterval(timer);
            }
        }, 200);
    }
    return false;
};

Help.entitySelected = function () {
};

// A text field that shows a hint while it is empty.
var HintTextField = Class.create({
    initialize: function (element, options) {
        this.element = $(element);
        this.options = options || {};
        if (this.element && this.options.hint) {
            this.element.setAttribute('placeholder', this.options.hint);
        }
    }
});

// A text field with a list of values to choose from (RenderUtils.renderStaticComboBox).
var StaticComboBox = Class.create({
    initialize: function (element, values) {
        this.element = $(element);
        this.values = values || [];
        if (!this.element) {
            return;
        }
        var id = this.element.id + '_values';
        var list = document.getElementById(id);
        if (!list) {
            list = new Element('datalist', { id: id });
            for (var i = 0; i < this.values.length; i++) {
                list.appendChild(new Element('option', { value: this.values[i] }));
            }
            this.element.parentNode.appendChild(list);
        }
        this.element.setAttribute('list', id);
    }
});

var Toolbar = {
    button: function (event) {
        var el = event && (event.target || event.srcElement);
        for (; el && el.nodeType === 1; el = el.parentNode) {
            if (el.getAttribute('onclick') || el.tagName.toLowerCase() === 'a' || Element.hasClassName(el, 'button')) {
                return el;
            }
            if (Element.hasClassName(el, 'toolbar')) {
                return null;
            }
        }
        return null;
    },

    mouseOver: function (event) {
        var button = Toolbar.button(event);
        if (button) {
            Element.addClassName(button, 'hover');
        }
    },

    mouseOut: function (event) {
        var button = Toolbar.button(event);
        if (button) {
            Element.removeClassName(button, 'hover');
        }
    }
};

var Util = {
    // The event with Prototype's methods (element(), stop(), pointer()).
    extendEvent: function (event) {
        return Event.extend(event || global.event);
    },

    findAncestorWithClass: function (element, className) {
        element = $(element);
        for (; element && element.nodeType === 1; element = element.parentNode) {
            if (Element.hasClassName(element, className)) {
                return element;
            }
        }
        return null;
    },

    removeClassName: function (element, className) {
        element = $(element);
        if (element) {
            Element.removeClassName(element, className);
        }
        return element;
    },

    // The pointer's place in the image of the event (image maps of the charts).
    getImgX: function (event) {
        var img = event.target || event.srcElement;
        if (img && img.tagName && img.tagName.toLowerCase() === 'area') {
            var map = img.parentNode;
            img = map && map.name ? document.querySelector('img[usemap="#' + map.name + '"]') || img : img;
        }
        return Math.round(event.clientX - Element.viewportOffset(img).left);
    },

    getImgY: function (event) {
        var img = event.target || event.srcElement;
        if (img && img.tagName && img.tagName.toLowerCase() === 'area') {
            var map = img.parentNode;
            img = map && map.name ? document.querySelector('img[usemap="#' + map.name + '"]') || img : img;
        }
        return Math.round(event.clientY - Element.viewportOffset(img).top);
    },

    // Tab in a text area writes a tab instead of leaving the field.
    allowTabsInTextArea: function (event) {
        event = event || global.event;
        if (event.keyCode !== 9 || event.shiftKey) {
            return true;
        }
        var area = event.target || event.srcElement;
        var start = area.selectionStart;
        var end = area.selectionEnd;
        area.value = area.value.substring(0, start) + '\t' + area.value.substring(end);
        area.selectionStart = area.selectionEnd = start + 1;
        if (event.preventDefault) {
            event.preventDefault();
        }
        return false;
    },

    deleteTableRow: function (element) {
        var row = $(element).up('tr');
        if (row) {
            row.remove();
            LayoutManager.layout();
        }
        return false;
    },

    // The printed page: nothing on it takes clicks.
    setupGlassPane: function () {
        var glass = new Element('div', { id: 'printGlassPane' });
        glass.setStyle({ position: 'fixed', left: '0', top: '0', right: '0', bottom: '0', zIndex: 100000 });
        document.body.appendChild(glass);
    }
};

// Field checks: each validate(value, field) gives null, or the text of what is wrong.
function message(key, fallback) {
    return Portal.getString(key) || fallback;
}

var ValidateRequired = Class.create({
    validate: function (value) {
        return value == null || !/\S/.test(String(value)) ? message('com.raldaro.wcf.portal:validation.required', 'A value is required.') : null;
    }
});

var ValidateMaxLength = Class.create({
    initialize: function (maxLength) {
        this.maxLength = parseInt(maxLength, 10);
    },

    validate: function (value) {
        return value != null && String(value).length > this.maxLength ? message('com.raldaro.wcf.portal:validation.maxLength',
            'At most ' + this.maxLength + ' characters.') : null;
    }
});

var INTEGER_RANGES = {
    Byte: [-128, 127],
    Short: [-32768, 32767],
    Integer: [-2147483648, 2147483647],
    Long: [-9007199254740991, 9007199254740991]
};

var ValidateInteger = Class.create({
    initialize: function (type, min, max) {
        var range = INTEGER_RANGES[type] || [];
        this.min = min != null ? min : range[0];
        this.max = max != null ? max : range[1];
    },

    validate: function (value) {
        if (value == null || !/\S/.test(String(value))) {
            return null;
        }
        var text = String(value).strip();
        if (!/^[-+]?\d+$/.test(text)) {
            return message('com.raldaro.wcf.portal:validation.integer', 'An integer is required.');
        }
        var n = parseInt(text, 10);
        if ((this.min != null && n < this.min) || (this.max != null && n > this.max)) {
            return 'The value must be between ' + this.min + ' and ' + this.max + '.';
        }
        return null;
    }
});

var ValidatePositiveInteger = Class.create({
    validate: function (value) {
        if (value == null || !/\S/.test(String(value))) {
            return null;
        }
        return /^\+?\d+$/.test(String(value).strip()) && parseInt(value, 10) > 0 ? null :
            message('com.raldaro.wcf.portal:validation.positiveInteger', 'A positive integer is required.');
    }
});

function decimalText(value) {
    var separator = global.DECIMAL_SEPARATOR || '.';
    return String(value).strip().split(separator).join('.');
}

var ValidateFloatingPoint = Class.create({
    validate: function (value) {
        if (value == null || !/\S/.test(String(value))) {
            return null;
        }
        return /^[-+]?(\d+\.?\d*|\.\d+)([eE][-+]?\d+)?$/.test(decimalText(value)) ? null :
            message('com.raldaro.wcf.portal:validation.number', 'A number is required.');
    }
});

var ValidatePrecisionDigits = Class.create({
    initialize: function (digits) {
        this.digits = parseInt(digits, 10);
    },

    validate: function (value) {
        if (value == null || !/\S/.test(String(value))) {
            return null;
        }
        var parts = decimalText(value).split('.');
        return parts.length > 1 && parts[1].replace(/[eE].*$/, '').length > this.digits ?
            'At most ' + this.digits + ' digits after the decimal separator.' : null;
    }
});

var ValidateRange = Class.create({
    initialize: function (min, max) {
        this.min = min;
        this.max = max;
    },

    validate: function (value) {
        if (value == null || !/\S/.test(String(value))) {
            return null;
        }
        var n = parseFloat(decimalText(value));
        if (isNaN(n)) {
            return null;
        }
        if ((this.min != null && n < this.min) || (this.max != null && n > this.max)) {
            return 'The value must be between ' + (this.min != null ? this.min : '') + ' and ' + (this.max != null ? this.max : '') + '.';
        }
        return null;
    }
});

var ValidateNumber = Class.create({
    validate: function (value) {
        return ValidateFloatingPoint.prototype.validate(value);
    }
});

// A date in the user's short date format (DATE_SHORT_FORMAT), or in the date and time format.
var ValidateDate = Class.create({
    initialize: function (format) {
        this.format = format;
    },

    validate: function (value) {
        if (value == null || !/\S/.test(String(value))) {
            return null;
        }
        var formats = [this.format, global.DATE_SHORT_FORMAT, global.DATE_MEDIUM_FORMAT, global.DATE_TIME_FORMAT].compact();
        for (var i = 0; i < formats.length; i++) {
            if (formats[i].parse(String(value).strip())) {
                return null;
            }
        }
        return 'A date is required' + (global.DATE_SHORT_FORMAT ? ' (' + global.DATE_SHORT_FORMAT.pattern + ').' : '.');
    }
});

// Checks the fields of a part of the page: {fieldName: [validators]}; the fields are found by name (or id, or
// 'input_' + name) inside the element given to validate().
var Validator = Class.create({
    initialize: function (rules) {
        this.rules = rules || {};
    },

    field: function (container, name) {
        container = $(container) || document;
        var field = container.querySelector ? container.querySelector('[name="' + name + '"]') : null;
        return field || $(name) || $('input_' + name);
    },

    // Marks the wrong fields (class 'invalid', their title the message); true when all are right.
    validate: function (container) {
        var ok = true;
        var first = null;
        for (var name in this.rules) {
            if (!this.rules.hasOwnProperty(name)) {
                continue;
            }
            var field = this.field(container, name);
            if (!field || field.disabled) {
                continue;
            }
            var error = null;
            var rules = this.rules[name] || [];
            for (var i = 0; i < rules.length && !error; i++) {
                if (rules[i] && typeof rules[i].validate === 'function') {
                    error = rules[i].validate($F(field), field);
                }
            }
            if (error) {
                ok = false;
                Element.addClassName(field, 'invalid');
                field.title = error;
                first = first || { field: field, error: error };
            } else {
                Element.removeClassName(field, 'invalid');
                if (field.title && Element.hasClassName(field, 'invalid')) {
                    field.title = '';
                }
            }
        }
        if (first) {
            Tooltip.show(first.field, escapeHtml(first.error));
            setTimeout(Tooltip.hide, 3000);
            try {
                first.field.focus();
            } catch (e) {
                // not focusable
            }
        }
        return ok;
    }
});

// ---------------------------------------------------------------------------------------------------------------------
// Portal: timers, validation, dwell, dialogs of the page
// ---------------------------------------------------------------------------------------------------------------------

function alive(id) {
    return !!(document.getElementById(id) || document.getElementById(id + '_componentBody'));
}

Object.extend(Portal, {
    // Refreshes a component (its 'refresh' part) every interval ms while it is on the page.
    registerRefreshTimer: function (guid, interval, path) {
        if (!(interval > 0)) {
            return;
        }
        clearInterval(Portal.timers[guid]);
        Portal.timers[guid] = setInterval(function () {
            if (!alive(guid)) {
                clearInterval(Portal.timers[guid]);
                delete Portal.timers[guid];
                return;
            }
            Portal.request(path, { _part: 'refresh' }, { busy: false });
        }, interval);
    },

    // Polls the page's root component ('poll') every interval ms: it answers with a refresh when its object changed.
    registerPollTimer: function (interval, path) {
        if (!(interval > 0)) {
            return;
        }
        var key = 'poll:' + path;
        clearInterval(Portal.timers[key]);
        Portal.timers[key] = setInterval(function () {
            Portal.request(path, { _action: 'poll' }, { busy: false });
        }, interval);
    },

    // The fields of a component's element are checked before its actions post.
    enableValidation: function (elementId, rules) {
        var validator = new Validator(rules);
        var element = $(elementId);
        if (!element) {
            return;
        }
        element._wcfValidator = validator;
        element.select('form').each(function (form) {
            form.observe('submit', function (event) {
                if (!validator.validate(element)) {
                    event.stop();
                }
            });
        });
    },

    // The element's action (params) runs after the mouse rests on it for a moment (a dwell popup), with its event: the
    // popup stands beside the place where the mouse rests.
    setupDwell: function (element, path, params, event) {
        element = $(element);
        if (element._wcfDwell) {
            return false;
        }
        var at = event ? { left: event.clientX + 12, top: event.clientY + 12 } : element;
        var move = function (e) {
            at = { left: e.clientX + 12, top: e.clientY + 12 };
        };
        var timer = setTimeout(function () {
            element._wcfDwell = false;
            element.stopObserving('mousemove', move);
            Portal.fireAction(path, params, event, { busy: false, anchor: at });
        }, 700);
        element._wcfDwell = true;
        var cancel = function () {
            clearTimeout(timer);
            element._wcfDwell = false;
            element.stopObserving('mouseout', cancel);
            element.stopObserving('mousemove', move);
        };
        element.observe('mouseout', cancel);
        element.observe('mousemove', move);
        return false;
    },

    showCustomizer: function (event, path) {
        return Popup.showTransient(event && (event.target || event.srcElement) || null, path, { _part: 'customizer' });
    },

    changeTheme: function (path, themeId) {
        Portal.request(path, { _action: 'changeTheme', themeId: themeId }, {
            apply: false,
            onSuccess: function () {
                global.location.reload();
            }
        });
        return false;
    },

    makeInitial: function (element, path) {
        Popup.hideTransient(null);
        return Portal.fireAction(path, { _action: 'setInitialView' });
    },

    createBookmark: function (path) {
        Popup.hideTransient(null);
        return Portal.fireAction(path, { _action: 'bookmark' });
    },

    showBookmarkDialog: function (path) {
        Popup.hideTransient(null);
        return Dialog.show(path);
    },

    showBookmarkPropertiesDialog: function (path) {
        Popup.hideTransient(null);
        return Dialog.show(path);
    },

    showViewLinksDialog: function (path) {
        Popup.hideTransient(null);
        return Dialog.show(path);
    },

    editViewPropertiesDialog: function (path) {
        Popup.hideTransient(null);
        return Dialog.show(path);
    },

    // The bookmark dialog's "keep for" radio buttons: the number of days is used only with 'time'.
    handleBookmarkKeepForChange: function (radio) {
        var form = radio.form;
        if (form && form.number) {
            form.number.disabled = radio.value !== 'time';
        }
    },

    // The view properties' refresh radio buttons: the interval field is used only with its own choice.
    handleRefreshRadioBtnChange: function (radio) {
        var form = radio.form;
        if (!form) {
            return;
        }
        $A(form.elements).each(function (field) {
            if (field.type === 'text' && /refresh/i.test(field.name)) {
                field.disabled = !(radio.checked && radio.value !== 'none' && radio.value !== 'default' && radio.value !== 'false');
            }
        });
    },

    postDialogForm: function (form, path, action) {
        form = $(form);
        var params = form.serialize(true);
        if (action && !params._action) {
            params._action = action;
        }
        Dialog.close();
        Portal.request(path, params);
        return false;
    },

    // The bookmark dialog posts its form (its hidden _action: createBookmark or updateBookmark) to the page.
    postBookmarkDialog: function (form, parentPath) {
        return Portal.postDialogForm(form, parentPath, 'createBookmark');
    },

    // The view properties dialog posts to its page (editViewProperties).
    saveViewProperties: function (form) {
        form = $(form);
        var path = form.id || '';
        var parent = path.substring(0, path.lastIndexOf('/'));
        return Portal.postDialogForm(form, parent, 'editViewProperties');
    }
});

global.AjaxHelper = AjaxHelper;
global.BroadcastManager = BroadcastManager;
global.Collapsible = Collapsible;
global.DataReadinessMonitor = DataReadinessMonitor;
global.DateTimeField = DateTimeField;
global.Help = Help;
global.HintTextField = HintTextField;
global.StaticComboBox = StaticComboBox;
global.Toolbar = Toolbar;
global.Util = Util;
global.Validator = Validator;
global.ValidateRequired = ValidateRequired;
global.ValidateMaxLength = ValidateMaxLength;
global.ValidateInteger = ValidateInteger;
global.ValidatePositiveInteger = ValidatePositiveInteger;
global.ValidateFloatingPoint = ValidateFloatingPoint;
global.ValidatePrecisionDigits = ValidatePrecisionDigits;
global.ValidateRange = ValidateRange;
global.ValidateNumber = ValidateNumber;
global.ValidateDate = ValidateDate;
global.FloatingPanel = FloatingPanel;

})();
