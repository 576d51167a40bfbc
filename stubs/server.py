#!/usr/bin/env python3
"""Stand-in for the two servers the app talks to, which can't be had here: the viewer
platform API (every IApiService endpoint under api/Mobile and api/features) and the
support-ticket service (api/v1/email/support). It answers from accounts.json and from
what earlier requests did (tokens, sign-in sessions, viewing sessions, messaging tokens),
and serves placeholder images and video for the media URLs in its answers.

    python3 stubs/server.py [PORT]      (PORT 0 picks a free one)

It prints "listening on PORT", then one line per request: method, path and body.
"""
import base64, datetime, json, os, sys, uuid, zlib, struct
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
VIDEO = os.path.join(HERE, "..", "src", "main", "res", "raw", "dashboard_video.mp4")
DATA = json.load(open(os.path.join(HERE, "accounts.json")))
ACCOUNTS = {a["username"]: a for a in DATA["accounts"]}
TOKENS = {}          # access token -> username
SIGN_IN_SESSIONS = {}  # session id -> username
VIEWINGS = {}        # (username, date) -> sessions counted beyond the data's sessionCount
MESSAGING_TOKENS = {}  # username -> messaging token


def png(seed):
    """A 64x36 image of one solid colour, picked from the name it is served under."""
    colour = bytes([80 + seed % 150, 80 + seed * 7 % 150, 80 + seed * 13 % 150])
    rows = b"".join(b"\0" + colour * 64 for _ in range(36))
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 64, 36, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def session_count(name):
    key = (name, datetime.date.today())
    return ACCOUNTS[name]["viewer"]["sessionCount"] + VIEWINGS.get(key, 0)


def failures(*messages):
    return {"validationFailures": [{"propertyName": p, "errorMessage": m} for p, m in messages]}


def looks_like_email(text):
    local, _, domain = (text or "").partition("@")
    return bool(local) and "." in domain and " " not in text


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, body=None, content_type="application/json"):
        data = body if isinstance(body, bytes) else (b"" if body is None else json.dumps(body).encode())
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass

    def viewer(self):
        auth = self.headers.get("Authorization", "")
        return TOKENS.get(auth[7:]) if auth.startswith("Bearer ") else None

    def media(self, path):
        offline = ["media/camera-%d.mp4" % c["id"] for a in DATA["accounts"]
                   for c in a.get("cameras", []) if c.get("streamOffline")]
        if path in offline:
            return self.reply(404)
        if path.endswith(".mp4"):
            return self.reply(200, open(VIDEO, "rb").read(), "video/mp4")
        return self.reply(200, png(zlib.crc32(path.encode())), "image/png")

    def cameras(self, name):
        base = "http://%s" % self.headers["Host"]
        result = {k: base + v for k, v in DATA["placeholders"].items()}
        result["cameras"] = []
        for c in ACCOUNTS[name]["cameras"]:
            media = "%s/media/camera-%d" % (base, c["id"])
            camera = {"thumbnailUrl": media + "-thumb.png", "staticImageUrl": media + ".png",
                      "streamUrl": media + ".mp4", "encodedEventThumbnail": None,
                      "clientAccessEnabled": True, "mobileIsEnabled": True,
                      "streamShieldIsEnabled": False, "scheduleAllowsViewing": True,
                      "isEventCamera": False, **c}
            camera.pop("streamOffline", None)
            if camera["isEventCamera"]:
                camera["encodedEventThumbnail"] = base64.b64encode(png(c["id"])).decode()
            result["cameras"].append(camera)
        return result

    def do_GET(self):
        self.route("GET", None)

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode()
        self.route("POST", raw)

    def route(self, method, raw):
        path = urlparse(self.path).path.strip("/")
        sys.stdout.write("%s /%s %s\n" % (method, path, raw or ""))  # one write, so lines stay whole
        sys.stdout.flush()
        if path.startswith("media/"):
            return self.media(path)
        if path == "api/Mobile/account/token" and method == "POST":
            return self.token({k: v[0] for k, v in parse_qs(raw).items()})
        if path == "api/v1/email/support" and method == "POST":
            return self.support(json.loads(raw or "{}"))
        if not path.startswith(("api/Mobile/", "api/features/")):
            return self.reply(404)
        name = self.viewer()
        if name is None:
            return self.reply(401)
        body = json.loads(raw) if raw else {}
        account = ACCOUNTS[name]
        if path == "api/Mobile/account/me":
            return self.reply(200, {"result": {**account["viewer"], "sessionCount": session_count(name)}})
        if path == "api/Mobile/cameras":
            return self.reply(200, {"result": self.cameras(name)})
        if path == "api/features/viewer":
            return self.reply(200, {"result": account["features"]})
        if path == "api/Mobile/account/sign-out":
            TOKENS.pop(self.headers["Authorization"][7:], None)
            return self.reply(200)
        if path == "api/Mobile/sign-in-sessions/notify" and method == "POST":
            session = body.get("sessionId")
            if SIGN_IN_SESSIONS.get(session) != name:
                session = str(uuid.uuid4())
                SIGN_IN_SESSIONS[session] = name
            return self.reply(200, {"result": session})
        if path == "api/Mobile/camera-sessions" and method == "POST":
            limit = account["viewer"]["viewerCameraSessionMaxCount"]
            if limit is not None and session_count(name) >= limit:
                return self.reply(200, {"result": False})
            key = (name, datetime.date.today())
            VIEWINGS[key] = VIEWINGS.get(key, 0) + 1
            return self.reply(200, {"result": True})
        if path == "api/Mobile/notifications/register" and method == "POST":
            MESSAGING_TOKENS[name] = body.get("token")
            return self.reply(200, {"result": bool(body.get("token"))})
        if path == "api/Mobile/room-request/child/options":
            return self.options(account["children"])
        if path == "api/Mobile/room-request/class/options":
            return self.options(account["classes"])
        if path == "api/Mobile/room-request/submit" and method == "POST":
            wrong = []
            if body.get("childId") not in [o["value"] for o in account["children"]]:
                wrong.append(("ChildId", "That child is not in your family."))
            if body.get("classId") not in [o["value"] for o in account["classes"]]:
                wrong.append(("ClassId", "That class is not at your centre."))
            return self.reply(400, failures(*wrong)) if wrong else self.reply(200, {})
        if path == "api/Mobile/account/invite" and method == "POST":
            wrong = []
            if body.get("familyId") != account["viewer"]["familyId"]:
                wrong.append(("FamilyId", "You can only invite into your own family."))
            invitees = body.get("invitees") or []
            if not invitees:
                wrong.append(("Invitees", "Add at least one person to invite."))
            for i in invitees:
                if not looks_like_email(i.get("email")):
                    wrong.append(("Email", "'%s' is not a valid email address." % i.get("email")))
            return self.reply(400, failures(*wrong)) if wrong else self.reply(200, {})
        return self.reply(404)

    def token(self, form):
        account = ACCOUNTS.get(form.get("username"))
        if form.get("client_id") != "mobile-app" or form.get("grant_type") != "password":
            return self.reply(400, [{"propertyName": "ClientId", "errorMessage": "Unknown client."}])
        if account is None or account["password"] != form.get("password"):
            return self.reply(400, [{"propertyName": "Password",
                                     "errorMessage": "The username or password is incorrect."}])
        if "migrationStatus" in account:
            return self.reply(400, [{"propertyName": "", "errorMessage": account["migrationMessage"]},
                                    {"propertyName": "MigrationStatus",
                                     "errorMessage": account["migrationStatus"]}])
        token = uuid.uuid4().hex
        TOKENS[token] = account["username"]
        return self.reply(200, {"access_token": token})

    def options(self, items):
        return self.reply(200, {"result": [{"metadata": {}, "isDisabled": False, **o} for o in items]})

    def support(self, body):
        fields = ["fullName", "userEmail", "centerName", "ticketReason"]
        if any(not str(body.get(f) or "").strip() for f in fields) or not looks_like_email(body.get("userEmail")):
            return self.reply(400, failures(("UserEmail", "Fill in every field with a valid email.")))
        return self.reply(200, {})


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler)
    print("listening on", server.server_address[1], flush=True)
    server.serve_forever()
