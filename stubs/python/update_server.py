"""Stand-in for the yt-dlp update server that im_update asks (PyPI's JSON API): serves on 127.0.0.1 a
"newer" yt-dlp, the machine's own yt_dlp package rebuilt as a wheel under a later version number.

Usage: python3 update_server.py [version]   prints its base URL (for WAAIYA_UPDATE_URL), then serves.
"""
import http.server
import io
import json
import os
import re
import sys
import zipfile

import yt_dlp

VERSION = sys.argv[1] if len(sys.argv) > 1 else "2026.12.01"
WHEEL = "/packages/yt_dlp-%s-py3-none-any.whl" % VERSION


def build_wheel():
    src = os.path.dirname(yt_dlp.__file__)
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
        for folder, dirs, files in os.walk(src):
            dirs[:] = [d for d in dirs if d != "__pycache__"]
            for name in files:
                path = os.path.join(folder, name)
                arc = os.path.join("yt_dlp", os.path.relpath(path, src))
                if arc == os.path.join("yt_dlp", "version.py"):
                    with open(path) as f:
                        z.writestr(arc, re.sub(r"__version__ = '[^']*'", "__version__ = %r" % VERSION, f.read()))
                else:
                    z.write(path, arc)
    return buf.getvalue()


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        if self.path == "/pypi/yt-dlp/json":
            body = json.dumps({"info": {"version": VERSION},
                               "urls": [{"packagetype": "bdist_wheel", "url": WHEEL}]}).encode()
        elif self.path == WHEEL:
            body = wheel
        else:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


wheel = build_wheel()
server = http.server.ThreadingHTTPServer(("127.0.0.1", 0), Handler)
print("http://127.0.0.1:%d" % server.server_port, flush=True)
server.serve_forever()
