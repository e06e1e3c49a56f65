// Web databases for the shell's pages: the web view's own openDatabase, where it has one.
self.openDatabase = self.openDatabase || function () {
  throw new Error("Web databases are not available in this web view");
};
