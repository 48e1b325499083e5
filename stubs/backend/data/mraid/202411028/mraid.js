// Stand-in ad server's MRAID script: mraid.* calls go to the app through
// window.RichieMraidNative (fi.selbenix.ads.MraidWebViewWrapper).
(function () {
    var pending = {}, nextId = 1;
    function post(command, params) {
        if (window.RichieMraidNative) window.RichieMraidNative.postMessage(JSON.stringify({ command: command, params: params || {} }));
    }
    window.mraid = {
        getVersion: function () { return "3.0"; },
        getState: function () { return "default"; },
        isViewable: function () { return true; },
        addEventListener: function () {},
        removeEventListener: function () {},
        close: function () { post("close"); },
        open: function (url) { post("open", { url: url }); },
        // The app's own commands, e.g. mraid.command("consent", {accepted: "[\"analytics\"]"}).
        command: function (name, params) { post(name, params); },
        setGlobalParam: function (key, value, expireSeconds) {
            post("setGlobalParam", { key: key, value: value, expireSeconds: String(expireSeconds || 0) });
        },
        getGlobalParam: function (key) { return window.RichieMraidNative ? window.RichieMraidNative.getGlobalParam(key) : null; },
        analytics: function (name, parameters) {
            post("analytics", { name: JSON.stringify(name), parameters: JSON.stringify(parameters || {}) });
        },
        nativeRequest: function (request, callback) {
            var id = String(nextId++);
            pending[id] = callback;
            post("nativeRequest", { id: id, url: request.url, method: request.method || "GET", body: request.body || "",
                headers: JSON.stringify(request.headers || {}) });
        },
        _nativeResponse: function (id, status, body) {
            var callback = pending[id];
            delete pending[id];
            if (callback) callback(status, body);
        }
    };
})();
