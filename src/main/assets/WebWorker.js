// Workers through the shell. In the page, Worker runs a script in a worker service of the shell;
// in a worker's page (Worker.html), importScripts, postMessage and notifyonmessage talk to it.
function shellCommand(cmd, params) {
  var query = "?_CMD=" + cmd;
  for (var key in params)
    query += "&" + key + "=" + encodeURIComponent(params[key]);
  var request = new XMLHttpRequest();
  request.open("GET", location.pathname + query, false);
  request.send();
  return request.responseText;
}

if (self._ShellWorker) {
  self.importScripts = function (url) {
    var request = new XMLHttpRequest();
    request.open("GET", url, false);
    request.send();
    (0, eval)(request.responseText);
  };
  self.postMessage = function (data) {
    shellCommand("POSTMESSAGE", { JSON: JSON.stringify(data) });
  };
  self.notifyonmessage = function (data) {
    if (self.onmessage)
      self.onmessage({ data: data });
  };
} else {
  var _workers = {};
  self.Worker = function (url) {
    this.id = shellCommand("STARTWORKER", { URL: url });
    _workers[this.id] = this;
  };
  Worker.prototype.postMessage = function (data) {
    shellCommand("POSTMESSAGE", { ID: this.id, JSON: JSON.stringify(data) });
  };
  Worker.prototype.terminate = function () {
    shellCommand("STOPWORKER", { ID: this.id });
    delete _workers[this.id];
  };
  // A message that a worker posted
  self.onworkermessage = function (data) {
    for (var id in _workers)
      if (_workers[id].onmessage)
        _workers[id].onmessage({ data: data });
  };
}
