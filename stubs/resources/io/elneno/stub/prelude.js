// Stand-in for the browser's DOM: the little of it that the stand-in's pages use, run in each
// page's fresh scope before the page's scripts. "stub" is the page's StubScript.
var window = this;
(function (stub) {
    function consoleLevel(level) {
        return function () {
            stub.console(level, Array.prototype.join.call(arguments, ' '));
        };
    }
    function getter(object, name, get, set) {
        Object.defineProperty(object, name, {get: get, set: set, enumerable: true});
    }
    function input(index) {
        var node = {tagName: 'INPUT'};
        getter(node, 'value', function () { return stub.inputValue(index); });
        return node;
    }
    var head = {
        tagName: 'HEAD',
        childNodes: [],
        appendChild: function (node) {
            this.childNodes.push(node);
            return node;
        }
    };
    window.document = {
        head: head,
        documentElement: {
            tagName: 'HTML',
            requestFullscreen: function () { stub.fullScreen(true); }
        },
        exitFullscreen: function () { stub.fullScreen(false); },
        createElement: function (tag) { return {tagName: String(tag).toUpperCase()}; },
        getElementsByTagName: function (tag) {
            var found = [];
            tag = String(tag).toLowerCase();
            if (tag == 'head') {
                found.push(head);
            } else if (tag == 'input') {
                for (var i = 0; i < stub.inputCount(); i++) {
                    found.push(input(i));
                }
            }
            return found;
        }
    };
    getter(document, 'title', function () { return stub.title(); }, function (title) { stub.setTitle(String(title)); });
    window.console = {debug: consoleLevel(1), log: consoleLevel(2), info: consoleLevel(2), warn: consoleLevel(3), error: consoleLevel(4)};
    window.open = function (url) {
        stub.open(String(url));
        return null;
    };
    window.javaQuery = function (query) { return stub.query(String(query.request), query); };
    window.javaQueryCancel = function (queryId) { stub.cancel(queryId); };
    getter(window, 'devicePixelRatio', function () { return stub.devicePixelRatio(); });
    getter(window, 'innerWidth', function () { return stub.innerWidth(); });
    getter(window, 'innerHeight', function () { return stub.innerHeight(); });
})(stub);
delete window.stub;
