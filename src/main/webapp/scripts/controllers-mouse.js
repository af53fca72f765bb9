/*
 * The controllers' input with a mouse: a press is a click, a drag follows the mouse from a button press on the element
 * until its release.
 */

/** Calls fn(event) on each click of the element. */
Forge.press = function (el, fn) {
    el.addEventListener('click', fn, false);
};

/**
 * Follows a drag that starts on the element: start(event) decides whether it starts (false: not), move(dx, dy, event)
 * follows the mouse, end(dx, dy, event) its release.
 */
Forge.drag = function (el, start, move, end) {
    el.addEventListener('mousedown', function (down) {
        if (down.button !== 0 || start(down) === false) {
            return;
        }
        down.preventDefault();
        var onMove = function (event) {
            move(event.clientX - down.clientX, event.clientY - down.clientY, event);
        };
        var onUp = function (event) {
            document.removeEventListener('mousemove', onMove, false);
            document.removeEventListener('mouseup', onUp, false);
            end(event.clientX - down.clientX, event.clientY - down.clientY, event);
        };
        document.addEventListener('mousemove', onMove, false);
        document.addEventListener('mouseup', onUp, false);
    }, false);
};
