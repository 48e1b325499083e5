// Stand-in ad server's ad selector script (read by fi.selbenix.ads.SlotAdSelector). The campaigns
// list comes from ads/campaigns.json (one placeholder ad, a solid shape, for the front feed's slot
// front-1). A campaign is {"id", "url" (zip with index.html), "byteSize", "slots": [...],
// "maxImpressions" (0 = no limit)}.
var adSelector = (function () {
    var campaigns = {{CAMPAIGNS}};

    function Selector() {
        this.enabled = {};
        this.shown = {};
    }
    Selector.prototype.getAdList = function () {
        return campaigns.map(function (c) { return { id: c.id, url: c.url, byteSize: c.byteSize || 0 }; });
    };
    Selector.prototype.enableAd = function (id) { this.enabled[id] = true; };
    // The enabled campaign for the slot that has been shown least, under its impression limit.
    Selector.prototype.getAd = function (parameters) {
        var self = this, best;
        campaigns.forEach(function (c) {
            var count = self.shown[c.id] || 0;
            if (!self.enabled[c.id] || c.slots.indexOf(parameters.slotName) < 0) return;
            if (c.maxImpressions && count >= c.maxImpressions) return;
            if (!best || count < (self.shown[best.id] || 0)) best = c;
        });
        return best ? { id: best.id, slotName: parameters.slotName } : undefined;
    };
    Selector.prototype.didShowAdForSlot = function (id, slot) { this.shown[id] = (this.shown[id] || 0) + 1; };
    Selector.prototype.didNotShowAdForSlot = function (id, slot) {};
    Selector.prototype.getState = function () { return JSON.stringify({ shown: this.shown }); };
    Selector.prototype.setState = function (state) { this.shown = JSON.parse(state).shown || {}; };

    var instance;
    return { getInstance: function () { return instance || (instance = new Selector()); } };
})();
