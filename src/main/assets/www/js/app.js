// Shared script of the local pages: asks the app for its values (quasarel://app.get_val), sends
// the quasarel:// commands SnView handles, and holds the hooks the screens call on their page.
var Q = {}, queue = [];

function $(id) { return document.getElementById(id); }
function dec(s) { try { return decodeURIComponent(String(s).replace(/\+/g, ' ')); } catch (e) { return s; } }
function time() { return new Date().toTimeString().substr(0, 8); }
function setText(id, t) { var e = $(id); if (e) e.textContent = t; }
function log(t) {
	var l = $('log'); if (!l) return null;
	var li = document.createElement('li');
	li.textContent = time() + ' ' + t;
	l.appendChild(li);
	li.scrollIntoView();
	return li;
}

// Commands leave one at a time, so a second one cannot cancel the navigation of the first.
function send(url) { queue.push(url); if (queue.length == 1) flush(); }
function flush() {
	location.href = queue[0];
	setTimeout(function () { queue.shift(); if (queue.length) flush(); }, 150);
}
// go('talk.detail', 'talk_id={talk_id}&load_type=new'): {name} takes the value of the input with
// that id (a checkbox gives 1 or 0), else the query value of that name.
function fill(params) {
	return (params || '').replace(/\{(\w+)\}/g, function (m, k) {
		var e = $(k);
		return encodeURIComponent(e ? (e.type == 'checkbox' ? (e.checked ? 1 : 0) : e.value) : (Q[k] || ''));
	});
}
function go(cmd, params) {
	var p = fill(params);
	send('quasarel://' + cmd + (p ? '?' + p : ''));
}
// True when every box of class "must" is ticked; else alerts msg.
function must(msg) {
	var b = document.querySelectorAll('.must');
	for (var i = 0; i < b.length; i++) if (!b[i].checked) { alert(msg); return false; }
	return true;
}

// Called by the app with the screen's query plus user_id, token, location, lang, app_type,
// app_ver, font_size and os_ver, URL-encoded.
function get_app_val(q) {
	Q = {};
	q.split('&').forEach(function (kv) {
		var i = kv.indexOf('=');
		if (kv) Q[dec(i < 0 ? kv : kv.substr(0, i))] = i < 0 ? '' : dec(kv.substr(i + 1));
	});
	if (Q.font_size) document.body.style.fontSize = Q.font_size + '%';
	var d = $('vals');
	if (d) {
		d.innerHTML = '';
		for (var k in Q) if (k != 'token') {
			var dt = document.createElement('dt'), dd = document.createElement('dd');
			dt.textContent = k; dd.textContent = Q[k];
			d.appendChild(dt); d.appendChild(dd);
		}
	}
	if (window.onAppVal) onAppVal();
	if (!/agree/.test(location.pathname)) showService(q.replace(/(^|&)token=[^&]*/, ''));
	go('dialog.close');
}

// The chat service, the host of the app's SnConfig.API_URL. Its page for this screen is shown with
// the screen's query; the app's cookies (user_id, token) go with the request.
var SERVICE = 'https://api1.chatservice.example';
function showService(q, path) {
	var f = $('service');
	if (!f) { f = document.createElement('iframe'); f.id = 'service'; document.body.appendChild(f); }
	f.src = SERVICE + (path || location.pathname.replace(/^.*(\/www\/)/, '$1').replace(/\.html$/, '.php')) + '?' + q;
}
// Sends params, filled as go() fills them, to a service path; its answer shows in the frame.
function request(path, params) { showService(fill(params), path); }

function state(s) { setText('state', s + ' ' + time()); }

var Talk = {
	// A talk deleted elsewhere reloads the list; a chatted-with member is noted.
	onResume: function (del, chat) {
		if (del) go('talk.list', 'menu_type={menu_type}&max_id=0');
		else { state('active'); if (chat) log('chatting with ' + chat); }
	},
	noti_set_web: function (talk, chat) { setText('talk_cnt', talk); setText('chat_cnt', chat); }
};

// One row per room, made when its last message first arrives; a new row goes to the top.
function room(id) {
	var r = $('room_' + id);
	if (!r) {
		r = document.createElement('li'); r.id = 'room_' + id;
		var del = document.createElement('button'), open = document.createElement('button'), msg = document.createElement('span');
		del.className = 'del'; del.textContent = 'X';
		del.onclick = function () { r.parentNode.removeChild(r); Chatting.noti_check(); };
		open.textContent = id;
		open.onclick = function () { r.className = ''; Chatting.noti_check(); go('chatting.room', 'room_id=' + encodeURIComponent(id)); };
		r.appendChild(del); r.appendChild(open); r.appendChild(msg);
	}
	var l = $('rooms'); if (l) l.insertBefore(r, l.firstChild);
	return r;
}
var Chatting = {
	noti_check: function () { setText('new_cnt', document.querySelectorAll('#rooms .new').length); },
	set_last_msg: function (id, msg) {
		var r = room(id);
		r.lastChild.textContent = ' ' + dec(msg);
		r.className = 'new';
		Chatting.noti_check();
	},
	all_edit: function () { document.body.className = 'edit'; },
	remove_edit: function () { document.body.className = ''; },
	onResume: function () { state('active'); Chatting.noti_check(); }
};

var ChattingRoom = {
	// A message came (or the send timed out): note it and give the send button back.
	new_msg: function () {
		log((Q.other_sn_name || Q.room_id) + ': new message');
		go('chatting.receive', 'room_id={room_id}');
	},
	read_msg: function () {
		var l = document.querySelectorAll('#log li:not(.read)');
		for (var i = 0; i < l.length; i++) { l[i].className = 'read'; l[i].textContent += ' (read)'; }
	},
	onResume: function () { state('active'); },
	onPause: function () { state('paused'); }
};

function photo(code) {
	var l = $('photos'); if (!l) return;
	var li = document.createElement('li'), v = document.createElement('button'), d = document.createElement('button');
	li.id = 'p_' + code; li.textContent = code + ' ';
	v.textContent = 'View'; d.textContent = 'Delete';
	v.onclick = function () { go('profile.update', 'type=photo_view&id=photo&value=' + encodeURIComponent(code)); };
	d.onclick = function () { go('profile.update', 'type=photo_delete&id=photo&value=' + encodeURIComponent(code)); };
	li.appendChild(v); li.appendChild(d); l.appendChild(li);
}
var Profile = {
	onResume: function () { state('active'); },
	// text: value is Base64 of the URL-encoded text; select and interest: value is the code and
	// name the URL-encoded label.
	info_callback: function (id, type, value, name) {
		var t = type == 'text' ? dec(atob(value.replace(/\s/g, ''))) : dec(name);
		Q[id] = type == 'text' ? t : value;
		setText('f_' + id, t);
		log(id + ': ' + t);
		request('/like/update_opt.php', id + '=' + encodeURIComponent(Q[id]));
	},
	// The upload answer carries the image code (and photo_type thumb or album).
	uploaded_photo: function (s) {
		var j = {};
		try { j = JSON.parse(s); } catch (e) { j.code = s; }
		if (j.photo_type == 'thumb') setText('f_thumb', j.code); else photo(j.code);
		log('uploaded ' + j.code);
	},
	delete_thumb: function () { setText('f_thumb', ''); log('photo removed'); },
	delete_photo: function (code) { var e = $('p_' + code); if (e) e.parentNode.removeChild(e); log('deleted ' + code); }
};

// Photos attached on the write and age check pages come back like profile photos.
var TalkWrite = {
	uploaded_photo: Profile.uploaded_photo,
	// Sends the text and the attached photos' codes; the list reloads when the screen closes.
	post: function () {
		var codes = [].map.call(document.querySelectorAll('#photos li'), function (li) { return li.id.substr(2); });
		request('/www/menu_talk/write_ok.php', 'msg={msg}&allow_view={allow_view}&allow_reply={allow_reply}&photos=' + encodeURIComponent(codes.join(',')));
		go('talk.write_cookie', 'default_allow_view={allow_view}&default_allow_reply={allow_reply}');
	}
}, AgeAuth = { uploaded_photo: Profile.uploaded_photo };

// A new reply came over the message socket.
var TalkDetail = {
	new_msg: function (user, group) {
		var e = $('reply_group'); if (e) e.value = group;
		log('new reply from ' + user + ' in ' + group);
	}
};
var TalkReplyGroup = {
	new_msg: function (user) { log('new reply from ' + user); }
};

var Search = {
	onResume: function () { state('active'); },
	onPause: function () { state('paused'); }
};

var SearchList = {
	// The tag screen sends no menu_type; its refresh goes by menu_type "tag".
	reload: function () {
		go('search.list', 'load_type=refresh&max_id=0&like_id={like_id}&menu_type=' + encodeURIComponent('menu_type' in Q ? Q.menu_type : 'tag'));
	},
	// A member deleted or chatted with elsewhere reloads the list.
	onResume: function (type, id) { if (id) SearchList.reload(); else state('active'); }
};

var Friends = {
	noti_check: function () { state('checked'); }
};

var css = document.createElement('style');
css.textContent = 'body{font-family:sans-serif;margin:8px}dt{float:left;clear:left;color:#777;margin-right:6px}'
	+ 'dd{margin:0 0 2px}button{margin:2px}.del{display:none}.edit .del{display:inline}.new{font-weight:bold}'
	+ '.read{color:#888}iframe{width:100%;height:70vh;border:1px solid #ccc}';
document.head.appendChild(css);
window.onload = function () { send('quasarel://app.get_val'); };
