/*
 * The controller of DomainViewer: choosing a domain's tile, or one of its states, makes it the current domain
 * (setCurrentDomain with the domain and the state, NONE for the whole tile). The input is the
 * domainViewer-controller-NAME file's.
 */
Forge.DomainViewerController = {
    choose: function (view, domain, state) {
        view.action('setCurrentDomain', { domain: domain, state: state || 'NONE' });
    }
};

Forge.controllers.DomainViewer = function (view) {
    Forge.DomainViewerController.input(view);
};
