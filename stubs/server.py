#!/usr/bin/env python3
"""Stand-in for the network's server, which can't be had here (python3 standard library only).

It serves what the app's LineupClient asks for, from the data file lineup.json beside it:
  GET  /api/lineup               the lineup; with "Authorization: Bearer T" the account linked to T,
                                 401 for a token it does not know (never issued, or unlinked)
  GET  /api/channels/N           channel N's page (description, on-demand items, live break); 404 if no such channel
  POST /api/link/start           {deviceId, model[, expiresIn]} -> a fresh user code and device code
  POST /api/link/poll            {deviceCode} -> pending | linked (token, name) | expired
  POST /api/link/unlink          revokes the bearer token
  GET  /link, POST /link         the code-entry page a person opens "on the phone": user code and a name
  GET  /media/NAME.wav?hz=F[&s=N] a generated tone: live without s, N seconds long with it (the streams)
  GET  /embed/NAME               a plain page (the channels' embeds)
Relative URLs in the data stay relative (the app makes them absolute); "{base}" is replaced by this
server's own address.

usage: python3 stubs/server.py [--port 8377] [--interval 2] [--expiry 600]
"""
import argparse
import html
import json
import math
import os
import secrets
import struct
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "lineup.json")
LOCK = threading.Lock()
CODES = {}   # device code -> {"user": user code, "expires": time, "token": None or issued token, "name": ...}
TOKENS = {}  # token -> account name
ARGS = None


def load():
    with open(DATA, encoding="utf-8") as f:
        return json.load(f)


RATE = 8000


def tone_second(hz):
    """One second of a sine tone as mono 16-bit PCM."""
    return b"".join(struct.pack("<h", int(8000 * math.sin(2 * math.pi * hz * i / RATE))) for i in range(RATE))


def wav_head(size):
    return (b"RIFF" + struct.pack("<I", min(36 + size, 0xFFFFFFFF)) + b"WAVEfmt "
            + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE * 2, 2, 16) + b"data" + struct.pack("<I", size))


def user_code():
    letters = "BCDFGHJKLMNPQRSTVWXZ"
    return "".join(secrets.choice(letters) for _ in range(4)) + "-" + "".join(secrets.choice("23456789") for _ in range(4))


LINK_PAGE = """<!doctype html><html><body style="font-family:sans-serif">
<h1>Link your TV</h1><p>{msg}</p>
<form method="post" action="/link">
<p><label>Code on the TV <input name="code" autofocus></label></p>
<p><label>Your name <input name="name"></label></p>
<p><button>Link</button></p></form></body></html>"""


class Handler(BaseHTTPRequestHandler):
    def base(self):
        return "http://" + self.headers.get("Host", "127.0.0.1:%d" % ARGS.port)

    def send(self, code, body, kind="application/json"):
        if not isinstance(body, bytes):
            body = (json.dumps(body) if kind == "application/json" else body).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def token(self):
        auth = self.headers.get("Authorization", "")
        return auth[7:] if auth.startswith("Bearer ") else None

    def body(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0)).decode("utf-8")
        if self.headers.get("Content-Type", "").startswith("application/json"):
            return json.loads(raw or "{}")
        return {k: v[0] for k, v in parse_qs(raw).items()}

    def fill(self, value):
        return json.loads(json.dumps(value).replace("{base}", self.base()))

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        token = self.token()
        if url.path == "/api/lineup":
            with LOCK:
                if token is not None and token not in TOKENS:
                    return self.send(401, {"error": "Unknown or revoked token"})
                name = TOKENS.get(token)
            data = load()
            channels = [{k: v for k, v in ch.items() if k != "page"} for ch in data["channels"]]
            out = {"network": data["network"], "channels": channels}
            if name is not None:
                out["accountName"] = name
            return self.send(200, self.fill(out))
        if parts[:2] == ["api", "channels"] and len(parts) == 3:
            ch = next((c for c in load()["channels"] if str(c["number"]) == parts[2]), None)
            if ch is None:
                return self.send(404, {"number": int(parts[2]) if parts[2].isdigit() else 0, "missing": True})
            return self.send(200, self.fill(dict(ch.get("page", {}), number=ch["number"])))
        if url.path == "/link":
            return self.send(200, LINK_PAGE.format(msg="Enter the code that your TV shows."), "text/html")
        if parts[0] == "media" and len(parts) == 2:
            return self.stream(parse_qs(url.query))
        if parts[0] == "embed" and len(parts) == 2:
            name = html.escape(parts[1])
            return self.send(200, "<!doctype html><html><body style='background:#123;color:#fff'><h1>%s</h1></body></html>" % name, "text/html")
        self.send(404, {"error": "Not found"})

    def stream(self, query):
        """A tone: s=N seconds long (an on-demand item), or without s a live stream that runs until the player leaves."""
        second = tone_second(float(query.get("hz", ["440"])[0]))
        seconds = int(query["s"][0]) if "s" in query else None
        if seconds is not None:
            return self.send(200, wav_head(len(second) * seconds) + second * seconds, "audio/wav")
        self.send_response(200)
        self.send_header("Content-Type", "audio/wav")
        self.end_headers()
        try:
            self.wfile.write(wav_head(0xFFFFFFFF - 36))
            while True:
                self.wfile.write(second)
                time.sleep(0.5)
        except OSError:
            pass

    def do_POST(self):
        path = urlparse(self.path).path
        body = self.body()
        now = time.time()
        with LOCK:
            if path == "/api/link/start":
                device = secrets.token_urlsafe(24)
                life = float(body.get("expiresIn") or ARGS.expiry)
                CODES[device] = {"user": user_code(), "expires": now + life, "token": None, "name": ""}
                return self.send(200, {"userCode": CODES[device]["user"], "deviceCode": device,
                                       "verificationUrl": self.base() + "/link", "intervalSec": ARGS.interval})
            if path == "/api/link/poll":
                code = CODES.get(body.get("deviceCode", ""))
                if code is None:
                    return self.send(400, {"error": "Unknown device code"})
                if code["token"] is not None:
                    del CODES[body["deviceCode"]]
                    return self.send(200, {"status": "linked", "token": code["token"], "name": code["name"]})
                if now > code["expires"]:
                    return self.send(200, {"status": "expired"})
                return self.send(200, {"status": "pending"})
            if path == "/api/link/unlink":
                TOKENS.pop(self.token(), None)
                return self.send(200, {})
            if path == "/link":
                entered = body.get("code", "").strip().upper()
                name = body.get("name", "").strip()
                code = next((c for c in CODES.values() if c["user"] == entered and c["token"] is None and now <= c["expires"]), None)
                if code is None:
                    return self.send(400, LINK_PAGE.format(msg="That code is unknown or has expired."), "text/html")
                code["token"] = secrets.token_urlsafe(24)
                code["name"] = name
                TOKENS[code["token"]] = name
                return self.send(200, LINK_PAGE.format(msg="Linked. Your TV will show it in a moment."), "text/html")
        self.send(404, {"error": "Not found"})


def main():
    global ARGS
    p = argparse.ArgumentParser()
    p.add_argument("--port", type=int, default=8377)
    p.add_argument("--interval", type=int, default=2, help="seconds between the TV's polls")
    p.add_argument("--expiry", type=float, default=600, help="seconds a user code stays valid")
    ARGS = p.parse_args()
    ThreadingHTTPServer(("127.0.0.1", ARGS.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
