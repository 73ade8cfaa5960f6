// Shared by the local pages: the bridge, dark mode from the query, and the app's state.
var L = window.ValrodexLocal;
var Q = new URLSearchParams(location.search);
if (Q.get('dark') === '1') document.documentElement.className = 'dark';
function state() { try { return JSON.parse(L.state()); } catch (e) { return {}; } }
function $(id) { return document.getElementById(id); }
function esc(s) { var d = document.createElement('div'); d.textContent = s == null ? '' : String(s); return d.innerHTML; }
