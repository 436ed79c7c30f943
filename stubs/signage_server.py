#!/usr/bin/env python3
"""Stand-in for the signage server the app talks to, made for running and testing
the app on this machine (standard library only, state kept in memory).

Serves the device API under /api/signage/devices/, a pairing page (/pair), the
player page (/player/<screenId>), media (/signage/media/) and an operator page
(/admin, /admin/state).  Screens and timelines come from content.json, re-read
on every request so it can be edited while the server runs.
"""
import argparse, html, json, mimetypes, os, re, secrets, struct, threading, time, zlib
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
LOCK = threading.Lock()
STATE = {"devices": {}, "codes": {}, "tokens": {}, "bumps": {}, "fontSizes": {}}
OPTS = None
COMMAND_TYPES = ("rebind", "refresh_fcm_token", "content_update", "unpair")


def iso(ts=None):
    return datetime.fromtimestamp(time.time() if ts is None else ts, timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def write_png(path, w, h, rgb):
    raw = b"".join(b"\x00" + bytes(rgb) * w for _ in range(h))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    with open(path, "wb") as f:
        f.write(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
                + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def load_content():
    with open(OPTS.content, encoding="utf-8") as f:
        return json.load(f)


def screen_version(content, sid):
    return int(content["screens"][sid].get("version", 1)) + STATE["bumps"].get(sid, 0)


def media_path(url):
    m = re.fullmatch(r"/signage/media/([A-Za-z0-9._-]+)", url or "")
    return os.path.join(OPTS.media, m.group(1)) if m and not m.group(1).startswith(".") else None


def timelines_for(content, sid):
    """Timelines of a screen, with real file sizes and the stored tenant-list font sizes."""
    out, sizes = {}, STATE["fontSizes"].get(sid, {})
    for tid in content["screens"][sid].get("timelines", []):
        tl = json.loads(json.dumps(content["timelines"][tid]))
        cfg = tl.get("playerConfig") or {}
        items = sorted(tl["items"], key=lambda it: it["order"])
        for it in items:
            p = media_path(it["fileUrl"])
            if p and os.path.isfile(p):
                it["fileSize"] = os.path.getsize(p)
        cfg["fontSizes"] = {it["id"]: sizes.get(it["id"], cfg.get("defaultFontSize", 24))
                            for it in items if it["fileType"] == "tenant-list"}
        tl["playerConfig"], tl["items"], out[tid] = cfg, items, tl
    return out


def new_code():
    while True:
        code = "".join(secrets.choice("ABCDEFGHJKLMNPQRSTUVWXYZ23456789") for _ in range(6))
        if code not in STATE["codes"]:
            return code


def bind(device_id, sid):
    """Bind a device to a screen with a fresh token; any earlier token is revoked."""
    dev = STATE["devices"][device_id]
    STATE["tokens"].pop(dev.get("token"), None)
    dev["token"], dev["screenId"], dev["pairedAt"] = secrets.token_hex(24), sid, iso()
    STATE["tokens"][dev["token"]] = device_id
    return dev["token"]


def unbind(device_id):
    dev = STATE["devices"][device_id]
    STATE["tokens"].pop(dev.get("token"), None)
    dev["token"] = dev["screenId"] = None


def code_status(code):
    """(http status, error message); the message is None while the code is pending."""
    rec = STATE["codes"].get(code)
    if rec is None:
        return 404, "Unknown pairing code"
    if rec.get("screenId"):
        return 409, "Pairing code already used"
    return (410, "Pairing code expired") if time.time() > rec["expires"] else (200, None)


def page(title, body):
    return ("<!doctype html><html><head><meta charset='utf-8'><title>%s</title></head>"
            "<body style='font-family:sans-serif'><h1>%s</h1>%s</body></html>" % (title, title, body))


PLAYER_JS = r"""
const B = window.AndroidSignage, Q = new URLSearchParams(location.search);
const NATIVE = Q.get('native') === '1' && B && (!B.isAvailable || B.isAvailable());
const S = document.getElementById('s');
let i = -1, cur = null, timer = null;
const abs = u => new URL(u, location.href).href;
const report = (id, type, fs) => { if (B) B.reportCurrentItem(id, type, fs); };
function next() {
  clearTimeout(timer);
  if (cur && cur.fileType === 'video' && NATIVE) B.stopVideo();
  if (!D.items.length) { S.textContent = 'No items'; return; }
  i = (i + 1) % D.items.length; show(cur = D.items[i]);
}
function show(it) {
  S.innerHTML = ''; S.style.background = '#000';
  const wait = s => { timer = setTimeout(next, Math.max(1, s) * 1000); };
  if (it.fileType === 'tenant-list') {
    const fs = D.fontSizes[it.id] || 24, ul = document.createElement('ul');
    const bg = it.tenantDisplayConfig && it.tenantDisplayConfig.backgroundUrl;
    if (bg) S.style.background = 'url(' + abs(bg) + ') center/cover';
    ul.id = 'tl'; ul.style.fontSize = fs + 'px';
    (D.tenants[it.id] || []).forEach(t => { const li = document.createElement('li'); li.textContent = t; ul.appendChild(li); });
    S.appendChild(ul); report(it.id, 'tenant-list', fs); wait(it.duration);
  } else if (it.fileType === 'video') {
    report(it.id, 'video', 0);
    if (NATIVE) {
      B.setBounds(0, 0, innerWidth, innerHeight); B.playVideo(abs(it.fileUrl), it.id, false);
      wait(it.duration + 30);  /* safety net; normally the ended/error event moves on */
    } else {
      const v = document.createElement('video'); v.src = abs(it.fileUrl); v.autoplay = v.muted = true;
      v.onended = v.onerror = next; S.appendChild(v); wait(it.duration + 30);
    }
  } else {
    const img = document.createElement('img'); img.src = abs(it.fileUrl); S.appendChild(img);
    report(it.id, 'image', 0); wait(it.duration);
  }
}
const onVideoDone = e => { if (cur && cur.fileType === 'video' && (!e.detail || e.detail.itemId == null || e.detail.itemId === cur.id)) next(); };
addEventListener('signage-native-video-ended', onVideoDone);
addEventListener('signage-native-video-error', onVideoDone);
addEventListener('signage-remote-font-size', e => {
  D.fontSizes[e.detail.itemId] = e.detail.fontSize;
  const ul = document.getElementById('tl');
  if (ul && cur && cur.id === e.detail.itemId) ul.style.fontSize = e.detail.fontSize + 'px';
});
next();
"""


class Handler(BaseHTTPRequestHandler):
    server_version = "SignageStub/1"

    # ---- plumbing -------------------------------------------------------------
    def send(self, status, body, ctype="application/json", extra=None):
        data = body if isinstance(body, bytes) else (
            json.dumps(body) if ctype == "application/json" else body).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", ctype + ("; charset=utf-8" if ctype.startswith(("text/", "application/json")) else ""))
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-cache")
        for k, v in (extra or {}).items():
            self.send_header(k, v)
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def html(self, status, title, body=""):
        self.send(status, page(title, body), "text/html")

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n else b""

    def json_body(self):
        try:
            b = json.loads(self.body() or b"{}")
            return b if isinstance(b, dict) else None
        except ValueError:
            return None

    def form(self):
        return {k: v[0] for k, v in parse_qs(self.body().decode("utf-8")).items()}

    def device(self):
        """Device record for the Bearer token, or None after sending 401."""
        auth = self.headers.get("Authorization", "")
        did = STATE["tokens"].get(auth[7:].strip()) if auth.startswith("Bearer ") else None
        if did is None:
            self.send(401, {"error": "Invalid device token"})
            return None
        return STATE["devices"][did]

    do_GET = do_HEAD = lambda self: self.route("GET")
    do_POST = lambda self: self.route("POST")

    def route(self, method):
        u = urlsplit(self.path)
        self.query = {k: v[0] for k, v in parse_qs(u.query).items()}
        path = u.path.rstrip("/") or "/"
        name = method + " " + re.sub(r"^/api/signage/devices/", "/api/", path)
        fn = {"POST /api/register": self.register, "GET /api/pairing-status": self.pairing_status,
              "POST /api/demo-pair": self.demo_pair, "GET /api/manifest": self.manifest,
              "POST /api/heartbeat": self.heartbeat, "POST /api/unpair": self.unpair,
              "POST /api/display-config": self.display_config, "GET /pair": self.pair_form,
              "POST /pair": self.pair_submit, "GET /admin": self.admin, "GET /admin/state": self.admin_state,
              "POST /admin/command": self.admin_command, "POST /admin/bump": self.admin_bump}.get(name)
        try:
            with LOCK:
                if fn:
                    return fn()
                if method == "GET" and path.startswith("/player/"):
                    return self.player(path[len("/player/"):])
                if method == "GET" and path.startswith("/signage/media/"):
                    return self.media(path)
                self.send(404, {"error": "Not found"})
        except (OSError, ValueError, KeyError) as e:  # e.g. a broken content.json
            self.send(500, {"error": "%s: %s" % (type(e).__name__, e)})

    # ---- pairing --------------------------------------------------------------
    def register(self):
        req = self.json_body()
        if not req or not req.get("deviceId"):
            return self.send(400, {"error": "deviceId is required"})
        did = req["deviceId"]
        dev = STATE["devices"].setdefault(did, {"deviceId": did, "screenId": None, "token": None,
                                                 "heartbeatCount": 0, "lastHeartbeat": None,
                                                 "lastHeartbeatAt": None, "commands": []})
        dev.update({k: req[k] for k in ("deviceModel", "androidVersion", "appVersion", "fcmToken", "deviceName")
                    if req.get(k) is not None})
        dev["registeredAt"] = iso()
        if dev["token"]:
            return self.send(200, {"alreadyPaired": True, "screenId": dev["screenId"], "deviceToken": dev["token"]})
        for c in [c for c, r in STATE["codes"].items() if r["deviceId"] == did and not r.get("screenId")]:
            del STATE["codes"][c]
        code, expires = new_code(), time.time() + OPTS.code_ttl
        STATE["codes"][code] = {"deviceId": did, "expires": expires, "screenId": None}
        self.send(200, {"pairingCode": code, "expiresAt": iso(expires),
                        "pairingUrl": "http://127.0.0.1:%d/pair?code=%s" % (OPTS.port, code),
                        "alreadyPaired": False, "demoAvailable": not OPTS.no_demo})

    def pairing_status(self):
        rec = STATE["codes"].get(self.query.get("code", "").upper())
        if rec is None:
            return self.send(404, {"error": "Unknown pairing code"})
        dev = STATE["devices"][rec["deviceId"]]
        out = {"status": "pending", "screenId": None, "deviceToken": None, "expiresAt": iso(rec["expires"])}
        if rec.get("screenId") and dev["token"] == rec.get("token"):
            out.update(status="paired", screenId=dev["screenId"], deviceToken=dev["token"])
        elif rec.get("screenId") or time.time() > rec["expires"]:
            out["status"] = "expired"
        self.send(200, out)

    def pair_code(self, code, sid):
        rec = STATE["codes"][code]
        rec["screenId"], rec["token"] = sid, bind(rec["deviceId"], sid)
        return rec["token"]

    def demo_pair(self):
        req = self.json_body() or {}
        if OPTS.no_demo:
            return self.send(403, {"error": "Demo pairing is disabled"})
        code = str(req.get("pairingCode", "")).upper()
        status, err = code_status(code)
        if err:
            return self.send(status, {"error": err})
        content = load_content()
        sid = content["demoScreenId"]
        token = self.pair_code(code, sid)
        self.send(200, {"screenId": sid, "deviceToken": token, "screenName": content["screens"][sid]["name"]})

    def pair_form(self):
        code = self.query.get("code", "").upper()
        status, err = code_status(code)
        if err:
            return self.html(status, "Cannot pair", "<p>%s: %s</p>" % (html.escape(err), html.escape(code)))
        opts = "".join("<option value='%s'>%s (%s)</option>" % (html.escape(s), html.escape(v["name"]), html.escape(s))
                       for s, v in load_content()["screens"].items())
        self.html(200, "Pair device " + html.escape(code),
                  "<form method='post' action='/pair'><input type='hidden' name='code' value='%s'>"
                  "<select name='screenId'>%s</select> <button>Pair</button></form>" % (html.escape(code), opts))

    def pair_submit(self):
        f = self.form()
        code, sid = f.get("code", "").upper(), f.get("screenId", "")
        status, err = code_status(code)
        if err:
            return self.html(status, "Cannot pair", "<p>%s</p>" % html.escape(err))
        if sid not in load_content()["screens"]:
            return self.html(400, "Cannot pair", "<p>Unknown screen</p>")
        self.pair_code(code, sid)
        self.html(200, "Paired", "<p>Code %s is paired to screen %s.</p>" % (html.escape(code), html.escape(sid)))

    # ---- authenticated device API ---------------------------------------------
    def manifest(self):
        dev = self.device()
        if not dev:
            return
        sid, content = dev["screenId"], load_content()
        if self.query.get("screenId", sid) != sid:
            return self.send(403, {"error": "Screen does not belong to this device"})
        if sid not in content["screens"]:
            return self.send(404, {"error": "Unknown screen"})
        scr = content["screens"][sid]
        self.send(200, {"version": screen_version(content, sid), "screenId": sid, "screenName": scr["name"],
                        "orientation": scr.get("orientation", "landscape"),
                        "activeTimelineId": scr.get("activeTimelineId"), "timelines": timelines_for(content, sid),
                        "schedule": scr.get("schedule", []), "generatedAt": iso()})

    def heartbeat(self):
        dev = self.device()
        if not dev:
            return
        req = self.json_body()
        if req is None:
            return self.send(400, {"error": "Invalid JSON"})
        content = load_content()
        dev.update(lastHeartbeat=req, lastHeartbeatAt=iso(), heartbeatCount=dev["heartbeatCount"] + 1)
        if req.get("fcmToken"):
            dev["fcmToken"] = req["fcmToken"]
        cmds, dev["commands"] = dev["commands"], []
        sid = dev["screenId"]
        self.send(200, {"configVersion": screen_version(content, sid) if sid in content["screens"] else 0,
                        "serverTime": iso(), "screenId": sid, "heartbeatIntervalMs": OPTS.heartbeat_ms,
                        "commands": cmds})
        if any(c["type"] == "unpair" for c in cmds):
            unbind(dev["deviceId"])  # the next authenticated call gets 401, which logs the app out

    def unpair(self):
        dev = self.device()
        if dev:
            unbind(dev["deviceId"])
            self.send(200, {})

    def display_config(self):
        dev = self.device()
        if not dev:
            return
        req = self.json_body() or {}
        item, size = req.get("itemId"), req.get("fontSize")
        if not isinstance(item, str) or not isinstance(size, int) or isinstance(size, bool):
            return self.send(400, {"error": "itemId (string) and fontSize (int) are required"})
        content, sid = load_content(), dev["screenId"]
        ids = {it["id"] for tl in (timelines_for(content, sid) if sid in content["screens"] else {}).values()
               for it in tl["items"]}
        if item not in ids:
            return self.send(404, {"error": "Unknown item"})
        STATE["fontSizes"].setdefault(sid, {})[item] = size
        self.send(200, {})

    # ---- pages and media ------------------------------------------------------
    def player(self, sid):
        content = load_content()
        if sid not in content["screens"]:
            return self.html(404, "Unknown screen")
        tls = timelines_for(content, sid)
        tid = self.query.get("timelineId")
        tl = tls.get(tid) or tls.get(content["screens"][sid].get("activeTimelineId")) or next(iter(tls.values()), None)
        cfg = (tl or {}).get("playerConfig") or {}
        data = {"screenId": sid, "timelineId": tl and tl["id"], "items": tl["items"] if tl else [],
                "fontSizes": cfg.get("fontSizes", {}), "tenants": cfg.get("tenants", {})}
        self.send(200, "<!doctype html><html><head><meta charset='utf-8'><title>Player %s</title><style>"
                  "html,body,#s{margin:0;width:100%%;height:100%%;overflow:hidden;color:#fff;font-family:sans-serif}"
                  "#s img,#s video{width:100%%;height:100%%;object-fit:contain}</style></head><body><div id='s'></div>"
                  "<script>const D = %s;%s</script></body></html>"
                  % (html.escape(sid), json.dumps(data).replace("</", "<\\/"), PLAYER_JS), "text/html")

    def media(self, path):
        p = media_path(path)
        if not p or not os.path.isfile(p):
            return self.send(404, {"error": "Not found"})
        with open(p, "rb") as f:
            data = f.read()
        ctype = mimetypes.guess_type(p)[0] or "application/octet-stream"
        m = re.fullmatch(r"bytes=(\d*)-(\d*)", self.headers.get("Range", "").strip())
        if m and (m.group(1) or m.group(2)):
            a, b = m.groups()
            start, end = (len(data) - int(b), len(data) - 1) if not a else (int(a), min(int(b or len(data) - 1), len(data) - 1))
            if start < 0 or start > end:
                return self.send(416, b"", ctype, {"Content-Range": "bytes */%d" % len(data)})
            return self.send(206, data[start:end + 1], ctype,
                             {"Content-Range": "bytes %d-%d/%d" % (start, end, len(data)), "Accept-Ranges": "bytes"})
        self.send(200, data, ctype, {"Accept-Ranges": "bytes"})

    # ---- operator ---------------------------------------------------------------
    def admin_state(self):
        content = load_content()
        self.send(200, {"devices": STATE["devices"], "codes": STATE["codes"], "fontSizes": STATE["fontSizes"],
                        "versions": {s: screen_version(content, s) for s in content["screens"]}})

    def admin(self):
        content, e = load_content(), html.escape
        rows = "".join(
            "<tr><td>%s<br><small>%s</small></td><td>%s</td><td>%s</td><td>%d</td><td><pre>%s</pre></td><td>%s</td>"
            "<td><form method='post' action='/admin/command'><input type='hidden' name='deviceId' value='%s'>"
            "<select name='type'>%s</select> screenId (rebind): <input name='screenId' size='8'> <button>Queue</button>"
            "</form>queued: %s</td></tr>"
            % (e(d["deviceId"]), e(str(d.get("deviceName"))), e(str(d["screenId"])), e(str(d["lastHeartbeatAt"])),
               d["heartbeatCount"], e(json.dumps(d["lastHeartbeat"], indent=1)),
               e(json.dumps(STATE["fontSizes"].get(d["screenId"], {}))), e(d["deviceId"]),
               "".join("<option>%s</option>" % t for t in COMMAND_TYPES), e(json.dumps(d["commands"])))
            for d in STATE["devices"].values())
        screens = "".join("<li>%s (%s) version %d <form style='display:inline' method='post' action='/admin/bump'>"
                          "<input type='hidden' name='screenId' value='%s'><button>Bump version</button></form></li>"
                          % (e(s), e(v["name"]), screen_version(content, s), e(s)) for s, v in content["screens"].items())
        self.html(200, "Signage stub admin", "<ul>%s</ul><table border='1' cellpadding='4'><tr><th>device</th>"
                  "<th>screen</th><th>last heartbeat</th><th>count</th><th>last request</th><th>font sizes</th>"
                  "<th>command</th></tr>%s</table>" % (screens, rows))

    def admin_command(self):
        f = self.form()
        dev, kind, sid = STATE["devices"].get(f.get("deviceId")), f.get("type"), f.get("screenId") or None
        if dev is None or kind not in COMMAND_TYPES:
            return self.html(400, "Bad command", "<p>Unknown device or command type</p>")
        if kind == "rebind":
            if sid not in load_content()["screens"] or not dev["token"]:
                return self.html(400, "Bad command", "<p>rebind needs a paired device and a known screenId</p>")
            dev["screenId"] = sid
        dev["commands"].append({"type": kind, "screenId": sid if kind == "rebind" else dev["screenId"]})
        self.send(303, "", "text/plain", {"Location": "/admin"})

    def admin_bump(self):
        sid = self.form().get("screenId")
        if sid not in load_content()["screens"]:
            return self.html(404, "Unknown screen")
        STATE["bumps"][sid] = STATE["bumps"].get(sid, 0) + 1
        self.send(303, "", "text/plain", {"Location": "/admin"})


def main():
    global OPTS
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    ap.add_argument("--code-ttl", type=float, default=600, help="pairing code lifetime in seconds")
    ap.add_argument("--heartbeat-ms", type=int, default=60000, help="heartbeatIntervalMs sent to devices")
    ap.add_argument("--no-demo", action="store_true", help="report demoAvailable=false and refuse demo-pair")
    ap.add_argument("--content", default=os.path.join(HERE, "content.json"))
    ap.add_argument("--media", default=os.path.join(HERE, "media"))
    OPTS = ap.parse_args()
    os.makedirs(OPTS.media, exist_ok=True)
    for name, rgb in (("placeholder.png", (30, 90, 200)), ("tenant-bg.png", (20, 30, 40))):
        if not os.path.exists(os.path.join(OPTS.media, name)):
            write_png(os.path.join(OPTS.media, name), 64, 36, rgb)
    srv = ThreadingHTTPServer(("127.0.0.1", OPTS.port), Handler)
    OPTS.port = srv.server_address[1]
    print("listening on http://127.0.0.1:%d" % OPTS.port, flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
