#!/usr/bin/env python3
"""Stand-in for the OpenAI-compatible model server (the real one can't be had here).

POST /v1/chat/completions, answered as text/event-stream chunks and then [DONE]. The answer is
computed from the request: for a translation, the user's text marked with the tongue that the
system message names ("... into X."); for a picture, what the JPEG in the data URL tells of itself
(its bytes and size) beside the question. Started with a key, it refuses a request without that
Bearer key (401 and an error JSON); a body it cannot read gets an error event in the stream.
Each request is logged to stderr with its CF-Access client id, if any.

    python3 stubs/chat.py PORT [KEY]
"""
import base64
import json
import re
import struct
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

KEY = sys.argv[2] if len(sys.argv) > 2 else ""


def jpeg_size(b):
    """width and height from the JPEG's start-of-frame marker, or None"""
    i = 2
    while b[:2] == b"\xff\xd8" and i + 9 < len(b) and b[i] == 0xFF:
        if b[i + 1] in (0xC0, 0xC1, 0xC2):
            h, w = struct.unpack(">HH", b[i + 5:i + 9])
            return w, h
        i += 2 + struct.unpack(">H", b[i + 2:i + 4])[0]
    return None


def answer(body):
    msgs = body["messages"]
    system = next((m["content"] for m in msgs if m["role"] == "system"), "")
    user = msgs[-1]["content"]
    if isinstance(user, str):
        to = re.search(r"into (.+?)\.", system)
        return "[%s] %s" % (to.group(1) if to else "?", user)
    question = next(p["text"] for p in user if p["type"] == "text")
    jpg = base64.b64decode(next(p["image_url"]["url"] for p in user if p["type"] == "image_url").split(",", 1)[1])
    size = jpeg_size(jpg)
    return "%s — %d bytes, %s" % (question, len(jpg), "%d×%d JPEG" % size if size else "not a JPEG")


class Chat(BaseHTTPRequestHandler):
    def send(self, code, kind, data):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def event(self, obj):
        self.wfile.write(("data: " + json.dumps(obj, ensure_ascii=False) + "\n\n").encode())
        self.wfile.flush()

    def do_POST(self):
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        sys.stderr.write("stub: POST %s cf-access-client-id=%s\n" % (self.path, self.headers.get("CF-Access-Client-Id")))
        if not self.path.endswith("/chat/completions"):
            return self.send(404, "application/json", b'{"error":{"message":"no such endpoint"}}')
        if KEY and self.headers.get("Authorization") != "Bearer " + KEY:
            return self.send(401, "application/json", b'{"error":{"message":"invalid api key","type":"auth"}}')
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.end_headers()
        try:
            text = answer(json.loads(raw))
        except Exception as e:
            return self.event({"error": {"message": "unreadable request: %r" % e}})
        for piece in re.findall(r"\S+\s*", text):
            self.event({"choices": [{"index": 0, "delta": {"content": piece}, "finish_reason": None}]})
            time.sleep(0.05)
        self.event({"choices": [{"index": 0, "delta": {}, "finish_reason": "stop"}]})
        self.wfile.write(b"data: [DONE]\n\n")

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Chat).serve_forever()
