// Run in the official site's pages: lets the app's bottom navigation open the site's assistant and
// bring its forms into view.
(function () {
    if (window.__milenixNavigation) return;

    function findForm(name) {
        return document.getElementById(name) ||
            document.querySelector('form[name="' + name + '"], [data-form="' + name + '"]');
    }

    window.__milenixNavigation = {
        // Opens the milenix-ai assistant; true when it is open.
        assistant: function () {
            var ai = document.querySelector('milenix-ai');
            var root = ai && ai.shadowRoot;
            if (!root) return false;
            var dialog = root.querySelector('dialog');
            if (dialog && dialog.open) return true;
            var open = root.querySelector('[data-action=open]');
            if (open) open.click();
            else if (dialog) dialog.showModal();
            return !!(dialog && dialog.open);
        },
        // Scrolls the named form (e.g. "contact", "dossier") into view; true once it is shown.
        form: function (name) {
            var form = findForm(name);
            if (!form) return false;
            form.scrollIntoView({ block: 'start' });
            var box = form.getBoundingClientRect();
            return box.height > 0 && box.top < innerHeight && box.bottom > 0;
        }
    };
})();
