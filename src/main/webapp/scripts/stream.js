/*
 * The forge UI's connection to AjaxServlet (the page at /server): the long poll of server/events carries the session's
 * messages (the first answer of a new page gives the session's id, kept in window.name so that /view/NAME hands its
 * session on), posts go to server/root, server/action, server/drop and server/dragEnd with the session in X-Session,
 * and script errors to server/jsError.
 */
var Forge = {};

Forge.Stream = {
    /** The session's id, once the server gave it. */
    id: null,

    /** Opens the session named by window.name (or a new one) and keeps polling its events. */
    start: function () {
        Forge.Stream.poll(window.name ? 'server/events?id=' + encodeURIComponent(window.name) : 'server/events');
    },

    /** The open long poll. */
    xhr: null,

    poll: function (url) {
        var xhr = Forge.Stream.xhr = new XMLHttpRequest();
        xhr.open('GET', url, true);
        xhr.onreadystatechange = function () {
            if (xhr.readyState !== 4) {
                return;
            }
            if (xhr.status !== 200 || (xhr.responseText && xhr.responseText.charAt(0) !== '[')) {
                // Signed out (the sign-in form answers) or refused: the page starts again.
                location.reload();
                return;
            }
            var messages = xhr.responseText ? JSON.parse(xhr.responseText) : [];
            for (var i = 0; i < messages.length; i++) {
                Forge.receive(messages[i]);
            }
            Forge.Stream.poll('server/events?reconnect=1&id=' + encodeURIComponent(Forge.Stream.id));
        };
        xhr.send(null);
    },

    /** A page left ends its long poll, so that its connection is free for the next page. */
    stop: function () {
        if (Forge.Stream.xhr) {
            Forge.Stream.xhr.onreadystatechange = null;
            Forge.Stream.xhr.abort();
        }
    },

    /**
     * Posts to a path of the servlet with the session's id; body is a string or FormData, headers extra ones. A post is
     * short (the server queues its work and answers at once) and waits for its answer, so the actions reach the server
     * in the order of the user's input, beside the long poll that is always open.
     */
    post: function (path, body, headers, type) {
        var xhr = new XMLHttpRequest();
        xhr.open('POST', 'server/' + path, false);
        if (Forge.Stream.id) {
            xhr.setRequestHeader('X-Session', Forge.Stream.id);
        }
        if (type) {
            xhr.setRequestHeader('Content-Type', type);
        }
        for (var name in headers || {}) {
            xhr.setRequestHeader(name, headers[name]);
        }
        xhr.send(body === undefined ? '' : body);
    },

    /** Runs a view's action: AjaxServlet.handleAction calls the handler named action of the view at path with args. */
    action: function (path, action, args) {
        var message = { path: path, action: action };
        if (args !== undefined) {
            message.args = args;
        }
        Forge.Stream.post('action', JSON.stringify(message), null, 'application/json');
    },

    /** Ends a drag of the view at path (a drag source) with the operation that the drop took (copy, move, ...). */
    dragEnd: function (path, operation) {
        Forge.Stream.post('dragEnd', JSON.stringify({ path: path, operation: operation }), null, 'application/json');
    },

    /** Drops files (a FormData of them) or JSON data on the view at path, a drop target. */
    drop: function (path, operation, data) {
        var json = !(window.FormData && data instanceof FormData);
        Forge.Stream.post('drop', json ? JSON.stringify(data) : data, { 'X-Path': path, 'X-Operation': operation },
            json ? 'application/json' : null);
    }
};

window.onerror = function (message, url, line) {
    Forge.Stream.post('jsError', 'message=' + encodeURIComponent(message) + '&url=' + encodeURIComponent(url || '')
        + '&line=' + encodeURIComponent(line || ''), null, 'application/x-www-form-urlencoded');
};
