#!/usr/bin/env python3
"""Stand-in for the app's server, for runs on this machine: python3 stubs/server.py PORT

It listens on 127.0.0.1 and answers the POST endpoints that ApiService calls from stubs/data.json,
which a user may edit: app_info.php, announcement.php, announcement_detail.php and
like_announcement.php. A request whose X-Signature is missing or is not the one RetrofitClient
computes is refused with 403. Likes are kept in memory while it runs. A relative apk_url is served
from this folder by GET, under this server's own address.
"""
import hashlib
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import urljoin, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
SECRET_KEY = 'YOUR_SECRET_KEY'
with open(os.path.join(HERE, 'data.json'), encoding='utf-8') as f:
    DATA = json.load(f)


def text(value):
    """A body value as the app's org.json writes it when it signs."""
    if isinstance(value, bool):
        return 'true' if value else 'false'
    if isinstance(value, (dict, list)):
        return json.dumps(value, ensure_ascii=False, separators=(',', ':'))
    return str(value)


def signature(body):
    pairs = '&'.join(f'{key}={text(body[key])}' for key in sorted(body))
    return hashlib.sha256((pairs + SECRET_KEY).encode('utf-8')).hexdigest()


def announcement(announcement_id):
    return next((a for a in DATA['announcements'] if a['id'] == announcement_id), None)


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, payload=None, content_type='application/json; charset=utf-8'):
        if not isinstance(payload, bytes):
            payload = b'' if payload is None else json.dumps(payload, ensure_ascii=False).encode('utf-8')
        self.send_response(code)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    def apk_url(self):
        return urljoin(f'http://{self.headers["Host"]}/', DATA['apk_url'])

    def do_GET(self):
        apk = urlparse(self.apk_url()).path
        path = os.path.join(HERE, os.path.basename(apk))
        if self.path != apk or not os.path.isfile(path):
            return self.reply(404)
        with open(path, 'rb') as f:
            self.reply(200, f.read(), 'application/vnd.android.package-archive')

    def do_POST(self):
        try:
            body = json.loads(self.rfile.read(int(self.headers.get('Content-Length', 0))))
        except ValueError:
            return self.reply(400)
        if not isinstance(body, dict):
            return self.reply(400)
        if self.headers.get('X-Signature') != signature(body):
            return self.reply(403)
        if self.path == '/app_info.php':
            keys = ('version', 'force_update', 'announcements', 'privacy_policy')
            return self.reply(200, dict({k: DATA[k] for k in keys}, apk_url=self.apk_url()))
        if self.path == '/announcement.php':
            return self.reply(200, DATA['announcements'])
        if self.path == '/announcement_detail.php':
            found = announcement(body.get('announcementId'))
            return self.reply(200, found) if found else self.reply(404)
        if self.path == '/like_announcement.php':
            found = announcement(body.get('id'))
            if not found:
                return self.reply(404)
            found['liked'] = body.get('like') == 1
            found['likeCount'] += 1 if found['liked'] else -1
            return self.reply(200)
        self.reply(404)


if __name__ == '__main__':
    port = int(sys.argv[1])
    print(f'stub server on http://127.0.0.1:{port}/', flush=True)
    HTTPServer(('127.0.0.1', port), Handler).serve_forever()
