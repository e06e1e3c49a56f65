// The web app: it asks the shell for commands and shows what the shell hands back.
function log(text) {
  document.getElementById("log").textContent += text + "\n";
}

function scanBarcode() {
  shellCommand("SCANBARCODE", { FORMATS: 1, SHUTTER: 0 });
}

function checkPermission(permission) {
  shellCommand("CHECKPERMISSION", { PERMISSION: permission });
}

function OnBarcodeScanResult(text, error) {
  log(error ? "Scan: " + error : "Scanned: " + text);
}

function OnCheckPermissionResult(permission, result) {
  log(permission + ": " + result);
}

function handleNotification(svcGUID, title, text, payload) {
  log("Notification: " + title + " - " + text);
}
