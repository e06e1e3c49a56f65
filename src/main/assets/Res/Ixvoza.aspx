<!DOCTYPE html>
<html>
<head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<title>Ixvoza</title>
<link rel="stylesheet" href="custom.css">
<script src="custom3.js"></script>
</head>
<body>
<h1>Ixvoza</h1>
<button onclick="scanBarcode()">Scan a code</button>
<button onclick="checkPermission('android.permission.CAMERA')">Camera permission</button>
<pre id="log"></pre>
</body>
</html>
