// The sign-in page (FormAuthFilter.renderLoginPage): shows the form in place of #noScript, posts the user and the
// password to PATH/login, then opens the portal (200) or shows STRINGS.badUserPassword (403) or
// STRINGS.unexpectedError (any other answer) in #error. The page loads no library: plain ES5. PATH and STRINGS are
// written by the page after this file, so they are read only when the page has loaded.
(function () {
    'use strict';

    function setError(text) {
        var error = document.getElementById('error');
        if (error) {
            error.innerHTML = '';
            error.appendChild(document.createTextNode(text || '\u00a0'));
        }
    }

    function submit(form, button) {
        var user = document.getElementById('user').value;
        var password = document.getElementById('password').value;
        var request = new XMLHttpRequest();
        request.open('POST', PATH + '/login', true);
        request.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
        request.onreadystatechange = function () {
            if (request.readyState !== 4) {
                return;
            }
            button.disabled = false;
            if (request.status === 200) {
                // The page the person asked for answers with the portal now that the session is signed in.
                window.location.replace(window.location.href.split('#')[0]);
            } else if (request.status === 403) {
                setError(STRINGS.badUserPassword);
                var passwordField = document.getElementById('password');
                passwordField.value = '';
                passwordField.focus();
            } else {
                setError(STRINGS.unexpectedError);
            }
        };
        button.disabled = true;
        setError('');
        request.send('user=' + encodeURIComponent(user) + '&password=' + encodeURIComponent(password));
    }

    function init() {
        var noScript = document.getElementById('noScript');
        var form = document.getElementsByTagName('form')[0];
        if (!form) {
            return;
        }
        if (noScript) {
            noScript.style.display = 'none';
        }
        form.style.display = '';
        var button = document.getElementById('login');
        form.onsubmit = function (e) {
            if (e && e.preventDefault) {
                e.preventDefault();
            }
            submit(form, button);
            return false;
        };
        document.getElementById('user').focus();
    }

    if (document.readyState === 'loading') {
        document.addEventListener('DOMContentLoaded', init, false);
    } else {
        init();
    }
})();
