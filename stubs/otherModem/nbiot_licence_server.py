#!/usr/bin/env python3
"""Stand-in for the NB-IoT licence server (settings.mqtt_authorize_server / mqtt_authorize_port, asked
by NbIoTAuthorize for virtual NB-IoT devices): it is not the licence server and it grants nothing.
Every request, /authorize included, is refused with 403 Forbidden, so the program reads the answer
as "not authorized".
Usage: nbiot_licence_server.py [PORT] [HOST]   (default 8060 on 127.0.0.1); prints the port."""
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer


class Refuse(BaseHTTPRequestHandler):
    def do_GET(self):
        self.send_response(403)
        self.send_header('Content-Type', 'text/html')
        self.end_headers()
        self.wfile.write(b'<result></result>')

    do_POST = do_GET


if __name__ == '__main__':
    server = HTTPServer((sys.argv[2] if len(sys.argv) > 2 else '127.0.0.1',
                         int(sys.argv[1]) if len(sys.argv) > 1 else 8060), Refuse)
    print('PORT %d' % server.server_port, flush=True)
    server.serve_forever()
