#!/usr/bin/env python3
"""Stand-in for the WeChat gateway (not the real service): an HTTP server taking the POST
/wcf/send_txt that cn.alvarex.jdsmsserver.ExWechatTransfer makes (JSON {"aters", "msg",
"receiver"}, header Authorization: Bearer <monwechat.token>). A message is accepted (200) when the
body is such JSON with a receiver and, if --token is given, the bearer token matches; each accepted
message is printed as one JSON line on stdout (and appended to --out when given).

    python3 stubs/wechat_gateway.py [--port 7600] [--token TOKEN] [--out FILE]

Point the server at it with wechatheader=http://127.0.0.1:<port> in conf/JDSMSServer.conf."""
import argparse, json, sys
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler

opts = None


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, obj):
        body = json.dumps(obj).encode()
        self.send_response(code)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        if self.path.split('?')[0] != '/wcf/send_txt':
            return self.answer(404, {'status': -1, 'error': 'not found'})
        auth = self.headers.get('Authorization', '')
        if opts.token is not None and auth != 'Bearer ' + opts.token:
            return self.answer(401, {'status': -1, 'error': 'bad token'})
        n = int(self.headers.get('Content-Length') or 0)
        try:
            msg = json.loads(self.rfile.read(n).decode('utf-8'))
            if not msg.get('receiver') or 'msg' not in msg:
                raise ValueError('receiver and msg needed')
        except Exception as e:
            return self.answer(400, {'status': -1, 'error': str(e)})
        line = json.dumps({'receiver': msg['receiver'], 'msg': msg['msg'], 'aters': msg.get('aters', [])},
                          ensure_ascii=False)
        print(line, flush=True)
        if opts.out:
            with open(opts.out, 'a', encoding='utf-8') as f:
                f.write(line + '\n')
        self.answer(200, {'status': 0})

    def log_message(self, fmt, *args):
        sys.stderr.write('wechat %s\n' % (fmt % args))


def main():
    global opts
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument('--host', default='127.0.0.1')
    p.add_argument('--port', type=int, default=7600)
    p.add_argument('--token')
    p.add_argument('--out')
    opts = p.parse_args()
    srv = ThreadingHTTPServer((opts.host, opts.port), Handler)
    print('WeChat gateway stand-in on %s:%d' % (opts.host, opts.port), flush=True)
    srv.serve_forever()


if __name__ == '__main__':
    main()
