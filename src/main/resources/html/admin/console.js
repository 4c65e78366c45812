// The admin console: challenge/response login of a server admin, then every page and call with
// the headers User and Token; the answers are shown in the page.
var session = null;
var currentPage = null;

function bytes(base64) {
	return Uint8Array.from(atob(base64), function (c) { return c.charCodeAt(0); });
}

// The server encrypts a challenge under PBKDF2-HMAC-SHA1(password, salt, 1024, 128 bits) with
// AES-CBC; the answer is the Base64 MD5 of the clear challenge, and it gets a token back.
async function login(uid, pwd) {
	var rsp = await fetch('/token/challenge/' + encodeURIComponent(uid));
	if (!rsp.ok)
		throw new Error(await rsp.text());
	var iv = bytes(rsp.headers.get('IVB64')), salt = bytes(rsp.headers.get('SALTB64'));
	var challenge = bytes(await rsp.text());
	var pwdKey = await crypto.subtle.importKey('raw', new TextEncoder().encode(pwd), 'PBKDF2', false, ['deriveKey']);
	var key = await crypto.subtle.deriveKey({ name: 'PBKDF2', salt: salt, iterations: 1024, hash: 'SHA-1' },
		pwdKey, { name: 'AES-CBC', length: 128 }, false, ['decrypt']);
	var clear;
	try {
		clear = await crypto.subtle.decrypt({ name: 'AES-CBC', iv: iv }, key, challenge);
	} catch (e) {
		throw new Error('Wrong user or password');
	}
	rsp = await fetch('/token/response/' + encodeURIComponent(uid), { method: 'POST', body: md5.base64(clear) });
	if (!rsp.ok)
		throw new Error('Wrong user or password');
	session = { 'User': uid, 'Token': await rsp.text() };
}

async function call(method, path, headers, body) {
	var rsp = await fetch(path, { method: method, headers: Object.assign({}, session, headers), body: body });
	var text = await rsp.text();
	if (!rsp.ok)
		throw new Error(method + ' ' + path + ': ' + rsp.status + ' ' + text);
	return text;
}

// Answers are rows ending in ';' with cells separated by ','; the first row is the header,
// unless the answer has none (noHeader).
function showText(text, noHeader) {
	var content = document.getElementById('content');
	if (text.trim().charAt(0) === '<') {
		var pre = document.createElement('pre');
		pre.textContent = text;
		content.replaceChildren(pre);
		return;
	}
	var table = document.createElement('table');
	text.split(';').filter(function (row) { return row.length > 0; }).forEach(function (row, i) {
		var tr = table.insertRow();
		row.split(',').forEach(function (cell) {
			var td = document.createElement(i === 0 && !noHeader ? 'th' : 'td');
			if (cell.indexOf('/reports/') === 0) {
				var a = document.createElement('a');
				a.href = '/html' + cell;
				a.textContent = cell;
				td.appendChild(a);
			} else
				td.textContent = cell;
			tr.appendChild(td);
		});
	});
	content.replaceChildren(table);
}

async function showPage(page) {
	currentPage = page.split('?')[0];
	document.getElementById('content').innerHTML = await call('GET', page);
	// a select shows the choice the page was asked for, e.g. the table t of ph_tables
	new URLSearchParams(page.split('?')[1]).forEach(function (value, name) {
		var select = document.querySelector('#content select[name="' + name + '"]');
		if (select)
			select.value = value;
	});
}

function run(action) {
	document.getElementById('status').textContent = '';
	action().catch(function (e) { document.getElementById('status').textContent = e.message; });
}

function checkedUsers() {
	return Array.prototype.map.call(document.querySelectorAll('#content input[name=userid]:checked'),
		function (box) { return box.value; }).join(',');
}

document.addEventListener('DOMContentLoaded', function () {
	document.getElementById('login').addEventListener('submit', function (ev) {
		ev.preventDefault();
		run(async function () {
			await login(ev.target.uid.value, ev.target.pwd.value);
			ev.target.style.display = 'none';
			document.getElementById('console').style.display = 'block';
			await showPage('/html/admin/ph_welcome.html');
		});
	});
	document.querySelectorAll('[data-page]').forEach(function (b) {
		b.addEventListener('click', function () { run(function () { return showPage(b.dataset.page); }); });
	});
	document.querySelectorAll('[data-call]').forEach(function (b) {
		b.addEventListener('click', function () {
			run(async function () { showText(await call('GET', b.dataset.call), 'noHeader' in b.dataset); });
		});
	});
	document.querySelectorAll('[data-action]').forEach(function (b) {
		b.addEventListener('click', function () {
			run(async function () {
				showText(await call('PUT', '/admin/users/' + checkedUsers(), { 'Action': b.dataset.action }));
			});
		});
	});
	document.getElementById('adduser').addEventListener('submit', function (ev) {
		ev.preventDefault();
		run(async function () {
			await call('POST', '/admin/users', {}, new FormData(ev.target));
			showText('User ' + ev.target.uid.value + ' added;');
		});
	});
	document.getElementById('logout').addEventListener('click', function () {
		run(async function () {
			await call('GET', '/token/logout');
			session = null;
			document.getElementById('console').style.display = 'none';
			document.getElementById('login').style.display = 'block';
		});
	});
	// the paging and search forms of the pages
	document.getElementById('content').addEventListener('submit', function (ev) {
		ev.preventDefault();
		run(function () { return showPage(currentPage + '?' + new URLSearchParams(new FormData(ev.target))); });
	});
});
