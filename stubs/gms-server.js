// A small working replacement of the GMS service (config endpoint + socket.io "tavern" server)
// for the SDK's tests and example; not the real service.
// Settings: GMS_PORT (default 9000), GMS_APPS ("app1:key1,app2:key2"),
// GMS_TOKEN_TTL (seconds, default 86400). Listens on 127.0.0.1 only.
'use strict';
const http = require('http');
const crypto = require('crypto');

const PORT = process.env.GMS_PORT === undefined || process.env.GMS_PORT === '' ? 9000 : Number(process.env.GMS_PORT);
const TTL = Number(process.env.GMS_TOKEN_TTL || 86400);
const DELETED = '!!&@#DELETED#@&!!';

// appId -> { key, users: uid -> session, channels: id -> Set(uid), chAttrs: id -> {}, stored: uid -> [msg] }
const apps = new Map();
for (const pair of (process.env.GMS_APPS || '').split(',')) {
  const i = pair.indexOf(':');
  if (i <= 0) continue;
  apps.set(pair.slice(0, i).trim(),
    { key: pair.slice(i + 1).trim(), users: new Map(), channels: new Map(), chAttrs: new Map(), stored: new Map() });
}

const log = (...a) => console.error(new Date().toISOString(), ...a); // stdout only carries the ready line

// ---- config endpoint ----
let port = PORT;
const server = http.createServer((req, res) => {
  const url = new URL(req.url, 'http://127.0.0.1');
  if (req.method !== 'GET' || url.pathname !== '/config/api/v1/gms-server') {
    res.writeHead(404, { 'Content-Type': 'text/plain' });
    return res.end('not found');
  }
  const body = apps.has(url.searchParams.get('appId'))
    ? { code: 200, data: { tavernServers: ['http://127.0.0.1:' + port] } }
    : { code: 404, msg: 'unknown appId' };
  res.writeHead(200, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
});

// while shutting down, new connections are refused (the client's connect_error starts its reconnect loop)
const io = require('socket.io')(server, { allowRequest: (req, cb) => cb(null, !stopping) });

// ---- helpers ----
const arr = (v) => (Array.isArray(v) ? v.map(String) : []);
const obj = (v) => (v && typeof v === 'object' && !Array.isArray(v) ? v : {});
const pick = (src, keys) => {
  const out = {};
  for (const k of keys) if (Object.prototype.hasOwnProperty.call(src, k)) out[k] = src[k];
  return out;
};
// text stays text; binary (Buffer attachment or JSON array of possibly signed bytes) becomes a Buffer
function normContent(c) {
  c = obj(c);
  if (c.binary !== undefined && c.binary !== null) {
    if (Buffer.isBuffer(c.binary)) return { binary: c.binary };
    if (Array.isArray(c.binary)) return { binary: Buffer.from(c.binary.map((b) => b & 0xff)) };
    if (c.binary instanceof ArrayBuffer) return { binary: Buffer.from(c.binary) };
  }
  return { text: c.text === undefined || c.text === null ? '' : String(c.text) };
}
const tokenOf = (appId, ts, uid, key) =>
  crypto.createHash('md5').update(`appId=${appId}&timestamp=${ts}&userId=${uid}${key}`).digest('hex');

function emitTo(app, uid, ev, data) {
  const s = app.users.get(uid);
  if (s) s.socket.emit(ev, data);
}
function pushCount(app, chId) {
  const members = app.channels.get(chId);
  if (!members) return;
  for (const m of members) emitTo(app, m, 'channel_member_count', { counts: { [chId]: members.size } });
}
function leaveChannel(app, sess, chId, reason) {
  const members = app.channels.get(chId);
  sess.channels.delete(chId);
  if (!members || !members.delete(sess.uid)) return false;
  for (const m of members) emitTo(app, m, 'member_left', { channelId: chId, userId: sess.uid, reason });
  pushCount(app, chId);
  if (members.size === 0) app.channels.delete(chId);
  return true;
}
function pushPresence(app, uid, status) {
  for (const s of app.users.values()) {
    if (s.uid !== uid && s.subsStatus.has(uid)) s.socket.emit('peers_online_status_changed', { status: { [uid]: status } });
  }
}
function pushAttrChange(app, sess, before) {
  const after = sess.attrs, changed = {};
  for (const k of Object.keys(after)) if (before[k] !== after[k]) changed[k] = after[k];
  for (const k of Object.keys(before)) if (!(k in after)) changed[k] = DELETED;
  if (Object.keys(changed).length === 0) return;
  const data = { attributes: { [sess.uid]: { attributes: changed } } };
  for (const s of app.users.values()) if (s.subsAttrs.has(sess.uid)) s.socket.emit('peers_attributes_changed', data);
}
function pushChannelAttrs(app, chId, option) {
  if (!obj(option).notify) return;
  const data = { channelId: chId, attributes: { ...(app.chAttrs.get(chId) || {}) } };
  for (const m of app.channels.get(chId) || []) emitTo(app, m, 'channel_attributes_updated', data);
}
function reject(socket, reason) {
  log('login rejected:', reason, socket.id);
  socket.emit('disconnect_reason', reason);
  socket.disconnect(true);
}
// session ends (disconnect or kick-off): leave channels, drop attributes and subscriptions
function endSession(app, sess, reason) {
  if (sess.ended) return;
  sess.ended = true;
  for (const chId of [...sess.channels]) leaveChannel(app, sess, chId, reason);
  if (app.users.get(sess.uid) === sess) {
    app.users.delete(sess.uid);
    pushPresence(app, sess.uid, 2);
  }
}

// ---- tavern ----
io.on('connection', (socket) => {
  const q = socket.handshake.query || {};
  const { appId, uid, token, timestamp } = q;
  log('connection', socket.id, `appId=${appId} uid=${uid}`);
  if ([appId, uid, token, timestamp].some((v) => typeof v !== 'string' || v === '')) return reject(socket, 'loginFail: InvalidArgument');
  const app = apps.get(appId);
  if (!app) return reject(socket, 'loginFail: InvalidAppId');
  if (token !== tokenOf(appId, timestamp, uid, app.key)) return reject(socket, 'loginFail: InvalidToken');
  if (!(Number(timestamp) >= Date.now() / 1000 - TTL)) return reject(socket, 'loginFail: ExpiredToken');

  const old = app.users.get(uid);
  const sess = { uid, socket, attrs: {}, channels: new Set(), subsStatus: new Set(), subsAttrs: new Set(), ended: false };
  if (old) {
    log('kickoff', uid, old.socket.id);
    app.users.delete(uid); // user stays online: no presence push
    endSession(app, old, 'disconnect');
    old.socket.emit('disconnect_reason', 'KickOff');
    old.socket.disconnect(true);
  }
  app.users.set(uid, sess);
  log('login', appId, uid, socket.id);
  socket.emit('login_success', {});
  const stored = app.stored.get(uid);
  if (stored && stored.length) {
    app.stored.delete(uid);
    socket.emit('message_to_peer_received', { msgs: stored });
  }
  if (!old) pushPresence(app, uid, 0);

  socket.on('disconnect', (reason) => {
    log('disconnect', appId, uid, socket.id, reason);
    endSession(app, sess, 'disconnect');
  });

  const on = (ev, fn) => socket.on(ev, (data, ack) => {
    if (sess.ended) return typeof ack === 'function' && ack(null, { result: 1 });
    let res;
    try { res = fn(obj(data)) || {}; } catch (e) { log('error in', ev, e.message); res = { result: 1 }; }
    if (typeof ack === 'function') ack(null, { result: 0, ...res });
    if (res.after) res.after();
  });
  // `after` runs once the ack is sent (pushes that must follow the answer); it is not serialized
  const answer = (res, after) => Object.defineProperty(res, 'after', { value: after, enumerable: false });

  // peer messages
  on('send_message_to_peer', (d) => {
    const target = String(d.targetUserId || '');
    const offline = !!obj(d.option).offline;
    const msg = { fromUserId: uid, content: normContent(d.content), serverReceivedTs: Date.now(), option: { offline: false } };
    if (app.users.has(target)) return emitTo(app, target, 'message_to_peer_received', { msgs: [msg] });
    if (!offline || !target) return { result: 3 };
    msg.option.offline = true;
    if (!app.stored.has(target)) app.stored.set(target, []);
    app.stored.get(target).push(msg);
  });

  // channels
  on('call_join', (d) => {
    const chId = String(d.channelId || '');
    if (!chId) return { result: 5 };
    if (!app.channels.has(chId)) app.channels.set(chId, new Set());
    const members = app.channels.get(chId);
    if (members.has(uid)) return { result: 6 };
    for (const m of members) emitTo(app, m, 'member_joined', { channelId: chId, userId: uid });
    members.add(uid);
    sess.channels.add(chId);
    return answer({}, () => pushCount(app, chId));
  });
  on('leave', (d) => { leaveChannel(app, sess, String(d.channelId || ''), 'leave'); });
  on('send_channel_message', (d) => {
    const chId = String(d.channelId || '');
    const members = app.channels.get(chId);
    if (!members || !members.has(uid)) return { result: 2 };
    const data = { from: { channelId: chId, userId: uid }, content: normContent(d.content), serverReceivedTs: Date.now() };
    for (const m of members) if (m !== uid) emitTo(app, m, 'channel_message_received', data);
  });
  on('get_channel_member', (d) => ({ members: [...(app.channels.get(String(d.channelId || '')) || [])] }));
  on('get_channel_member_count', (d) => {
    const counts = {};
    for (const id of arr(d.channelIds)) counts[id] = (app.channels.get(id) || new Set()).size;
    return { counts };
  });

  // channel attributes
  const chAttrOp = (ev, fn) => on(ev, (d) => {
    const chId = String(d.channelId || '');
    app.chAttrs.set(chId, fn(app.chAttrs.get(chId) || {}, d));
    pushChannelAttrs(app, chId, d.option);
  });
  chAttrOp('set_channel_attributes', (cur, d) => ({ ...obj(d.attributes) }));
  chAttrOp('add_or_update_channel_attributes', (cur, d) => ({ ...cur, ...obj(d.attributes) }));
  chAttrOp('delete_channel_attributes_by_keys', (cur, d) => {
    const next = { ...cur };
    for (const k of arr(d.attributeKeys)) delete next[k];
    return next;
  });
  chAttrOp('clear_channel_attributes', () => ({}));
  on('get_channel_attributes', (d) => ({ attributes: { ...(app.chAttrs.get(String(d.channelId || '')) || {}) } }));
  on('get_channel_attributes_by_keys', (d) =>
    ({ attributes: pick(app.chAttrs.get(String(d.channelId || '')) || {}, arr(d.attributeKeys)) }));

  // user attributes (belong to the online session)
  const userAttrOp = (ev, fn) => on(ev, (d) => {
    const before = sess.attrs;
    sess.attrs = fn({ ...before }, d);
    pushAttrChange(app, sess, before);
  });
  userAttrOp('set_local_user_attributes', (cur, d) => ({ ...obj(d.attributes) }));
  userAttrOp('add_or_update_local_user_attributes', (cur, d) => ({ ...cur, ...obj(d.attributes) }));
  userAttrOp('delete_local_user_attributes_by_keys', (cur, d) => {
    for (const k of arr(d.attributeKeys)) delete cur[k];
    return cur;
  });
  userAttrOp('clear_localuser_attributes', () => ({}));
  const attrsOf = (id) => (app.users.get(id) || { attrs: {} }).attrs;
  on('get_user_attributes', (d) => ({ attributes: { ...attrsOf(String(d.userId || '')) } }));
  on('get_user_attributes_by_keys', (d) => ({ attributes: pick(attrsOf(String(d.userId || '')), arr(d.attributeKeys)) }));
  const peersAttrs = (d, keys) => {
    const attributes = {};
    for (const id of arr(d.userIds)) {
      const s = app.users.get(id);
      attributes[id] = s ? { result: 0, attributes: keys ? pick(s.attrs, keys) : { ...s.attrs } } : { result: 3 };
    }
    return { attributes };
  };
  on('get_peers_user_attributes', (d) => peersAttrs(d));
  on('get_peers_user_attributes_by_keys', (d) => peersAttrs(d, arr(d.attributeKeys)));
  on('subscribe_peers_user_attributes', (d) => { for (const id of arr(d.userIds)) sess.subsAttrs.add(id); });
  on('un_subscribe_peers_user_attributes', (d) => { for (const id of arr(d.userIds)) sess.subsAttrs.delete(id); });

  // presence
  on('query_peers_online_status', (d) => {
    const status = {};
    for (const id of arr(d.userIds)) status[id] = app.users.has(id);
    return { status };
  });
  on('subscribe_peers_online_status', (d) => {
    const status = {};
    for (const id of arr(d.userIds)) {
      sess.subsStatus.add(id);
      status[id] = app.users.has(id) ? 0 : 2;
    }
    return answer({}, () => socket.emit('peers_online_status_changed', { status }));
  });
  on('un_subscribe_peers_online_status', (d) => { for (const id of arr(d.userIds)) sess.subsStatus.delete(id); });
  on('query_peers_by_subscrtption_option', (d) =>
    ({ userIds: [...(Number(d.option) === 1 ? sess.subsAttrs : sess.subsStatus)] }));

  // invitations
  const INVITE = { send: ['invitee', 'arrived'], cancel: ['invitee', 'canceled'], accept: ['inviter', 'accepted'], refuse: ['inviter', 'refused'] };
  on('invitation_op', (d) => {
    const op = INVITE[String(d.type || '').toLowerCase()];
    const invitation = obj(d.invitation);
    if (!op) return { result: 1 };
    const to = String(invitation[op[0]] || '');
    if (!app.users.has(to)) return { result: 4 };
    emitTo(app, to, 'invitation_notify', { type: op[1], invitation });
  });
});

// ---- start / stop ----
server.listen(PORT, '127.0.0.1', () => {
  port = server.address().port;
  console.log(`GMS replacement listening on 127.0.0.1:${port}`);
});

let stopping = false;
function shutdown(sig) {
  if (stopping) return;
  stopping = true;
  log('shutdown on', sig);
  for (const s of Object.values(io.sockets.sockets)) {
    s.emit('disconnect_reason', 'serverExit');
    s.disconnect(true);
  }
  setTimeout(() => {
    server.close();
    process.exit(0);
  }, 150);
}
process.on('SIGTERM', () => shutdown('SIGTERM'));
process.on('SIGINT', () => shutdown('SIGINT'));
