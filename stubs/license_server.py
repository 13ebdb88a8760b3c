#!/usr/bin/env python3
"""Stand-in for the SelnoTra licence server (/v1): it ALWAYS refuses.

It answers every route the licence client calls with the refusal code that keeps the program
locked; it never issues a session, lease, certificate or emergency extension.
Start:  python3 stubs/license_server.py [PORT]   (PORT 0 or none picks a free one; the URL is printed)
Point the program at it:  -Dselnotra.licenseServer=http://127.0.0.1:PORT/v1
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

# (method, path pattern below /v1) -> (status, error code); the first match answers.
REFUSALS = [
    ("POST", r"/auth/login", 401, "invalid_credentials"),
    ("POST", r"/registrations", 403, "policy_denied"),
    ("POST", r"/registrations/confirm", 400, "invalid_or_expired_token"),
    ("POST", r"/devices/challenges", 403, "subscription_inactive"),
    ("POST", r"/devices/activations", 403, "subscription_inactive"),
    ("POST", r"/devices/[^/]+/renewals", 403, "subscription_inactive"),
    ("POST", r"/devices/[^/]+/deactivation", 404, "device_not_active"),
    ("GET", r"/devices/mine", 401, "unauthorized"),
]


class Handler(BaseHTTPRequestHandler):
    def answer(self, method):
        length = int(self.headers.get("Content-Length") or 0)
        if length:
            self.rfile.read(length)
        path = self.path.split("?", 1)[0]
        if not path.startswith("/v1/"):
            status, code = 404, "not_found"
        else:
            status, code = 401, "unauthorized"  # billing and shop routes: no session is ever issued
            for m, pattern, s, c in REFUSALS:
                if m == method and re.fullmatch(pattern, path[3:]):
                    status, code = s, c
                    break
        body = json.dumps({"error": code}).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        self.answer("GET")

    def do_POST(self):
        self.answer("POST")


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"http://127.0.0.1:{server.server_address[1]}/v1", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
