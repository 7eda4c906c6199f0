<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>HA console</title>
</head>
<body>
<h1>HA console</h1>
<h2>This node</h2>
<table id="myInfo" border="1"></table>
<button onclick="post('rest/connect')">Connect</button>
<button onclick="post('rest/disconnect')">Disconnect</button>
<h2>Cluster</h2>
<p id="clusterError"></p>
<table id="cluster" border="1"></table>
<form onsubmit="post('rest/setActiveNode?nodeName=' + encodeURIComponent(this.nodeName.value)); return false;">
<input name="nodeName" placeholder="node name"> <button>Set active node</button>
</form>
<#if databaseLoggerConfigured>
<h2 id="logSection">Log</h2>
<form id="logForm" onsubmit="loadLog(); return false;">
limit <input name="limit" value="50" size="4">
origin <input name="originFilter" placeholder="* for any text">
message <input name="messageFilter" placeholder="* for any text">
level <input name="levelFilter" placeholder="INFO, WARN, ..." size="8">
<button>Show</button>
</form>
<p id="logError"></p>
<table id="log" border="1"></table>
</#if>
<script>
function fill(id, columns, rows) {
    var table = document.getElementById(id);
    table.innerHTML = '';
    [columns].concat(rows.map(function (row) {
        return columns.map(function (column) { return row[column]; });
    })).forEach(function (cells) {
        var tr = table.insertRow();
        cells.forEach(function (cell) { tr.insertCell().textContent = cell == null ? '' : cell; });
    });
}
function get(url, id, columns, errorId) {
    fetch(url).then(function (response) {
        if (!response.ok) {
            throw new Error(response.status + ' ' + response.statusText);
        }
        return response.json();
    }).then(function (data) {
        fill(id, columns, Array.isArray(data) ? data : [data]);
        if (errorId) document.getElementById(errorId).textContent = '';
    }).catch(function (error) {
        fill(id, columns, []);
        if (errorId) document.getElementById(errorId).textContent = 'unavailable: ' + error.message;
    });
}
function refresh() {
    get('rest/myInfo', 'myInfo', ['name', 'hostname', 'mode', 'started', 'connectionState', 'zookeeperPath']);
    get('rest/clusterStatus', 'cluster', ['name', 'hostname', 'mode'], 'clusterError');
}
function post(url) {
    fetch(url, {method: 'POST'}).then(refresh);
}
function loadLog() {
    var form = document.getElementById('logForm');
    var query = ['limit', 'originFilter', 'messageFilter', 'levelFilter'].filter(function (name) {
        return form[name].value;
    }).map(function (name) {
        return name + '=' + encodeURIComponent(form[name].value);
    }).join('&');
    get('rest/log?' + query, 'log', ['time', 'level', 'origin', 'message'], 'logError');
}
refresh();
setInterval(refresh, 5000);
if (document.getElementById('logForm')) {
    loadLog();
}
</script>
</body>
</html>
