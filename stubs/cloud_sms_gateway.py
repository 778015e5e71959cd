#!/usr/bin/env python3
"""Stand-in for the cloud SMS gateway (not the real service): a small HTTP server answering the
calls cn.alvarex.GatewayClientSms makes on port 8070 (apply, register, balance, charge, send).
Every reply is one line <result><error>X</error></result>: X is the value asked for (0 or a count)
or a negative error code of GatewayClientSms' table.
Accounts live in memory (or in the --state JSON file); prepaid cards are given with --card.

    python3 stubs/cloud_sms_gateway.py [--port 8070] [--card NUM:PWD:COUNT ...] [--state FILE]

Point the server at it with service.ip=127.0.0.1 in conf/JDSMSServer.conf."""
import argparse, hashlib, json, os, sys, threading
from http.server import ThreadingHTTPServer, BaseHTTPRequestHandler
from urllib.parse import urlparse, parse_qs

lock = threading.Lock()
accounts = {}   # userId -> {"pwd": raw password, "balance": int, "telephone", "companyName", "userDesc"}
cards = {}      # cardNum -> {"pwd": str, "count": int, "used": bool}
state_file = None


def save():
    if state_file:
        with open(state_file, 'w') as f:
            json.dump({'accounts': accounts, 'cards': cards}, f)


def auth(q):
    """The client sends password = md5(userId + pwd) in hex."""
    uid, pw = q.get('userId', ''), q.get('password', '')
    if not uid or not pw:
        return None, '-9001'
    acc = accounts.get(uid)
    if acc is None:
        return None, '-9004'
    if hashlib.md5((uid + acc['pwd']).encode('utf-8')).hexdigest() != pw.lower():
        return None, '-9003'
    return acc, None


def segments(text):
    return 1 if len(text) <= 70 else (len(text) + 66) // 67


def handle(path, q):
    if path == '/apply':
        sn, pwd = q.get('serialnum', ''), q.get('pwd', '')
        if not sn or not pwd:
            return '-9001'
        if sn in accounts:
            return '-4'
        accounts[sn] = {'pwd': pwd, 'balance': 0, 'telephone': q.get('telephone', ''),
                        'companyName': q.get('companyName', ''), 'userDesc': q.get('userDesc', '')}
        return '0'
    if path == '/register':
        acc, err = auth(q)
        return err or '0'
    if path == '/balance':
        acc, err = auth(q)
        return err or str(acc['balance'])
    if path == '/charge':
        sn = q.get('serialnum', '')
        if not sn or not q.get('cardNum'):
            return '-9001'
        acc = accounts.get(sn)
        if acc is None:
            return '-9004'
        card = cards.get(q['cardNum'])
        if card is None or card['used'] or card['pwd'] != q.get('cardPassword', ''):
            return '-7'
        card['used'] = True
        acc['balance'] += card['count']
        return '0'
    if path == '/send':
        acc, err = auth(q)
        if err:
            return err
        recipients = [r for r in q.get('recipient', '').split(',') if r]
        texts = q.get('text', '').split('~')
        if not recipients:
            return '-9001'
        need = sum(segments(texts[i] if i < len(texts) else '') for i in range(len(recipients)))
        if need > acc['balance']:
            return '-3'
        acc['balance'] -= need
        for i, r in enumerate(recipients):
            print('SENT to=%s text=%s' % (r, texts[i] if i < len(texts) else ''), flush=True)
        return str(len(recipients))
    return None


class Handler(BaseHTTPRequestHandler):
    def reply(self, q):
        path = urlparse(self.path).path
        with lock:
            result = handle(path, q)
            if result is not None:
                save()
        if result is None:
            self.send_error(404)
            return
        body = ('<?xml version="1.0" encoding="UTF-8"?><result><error>%s</error></result>\n' % result).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'text/xml; charset=UTF-8')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        q = {k: v[0] for k, v in parse_qs(urlparse(self.path).query, keep_blank_values=True).items()}
        self.reply(q)

    def do_POST(self):
        n = int(self.headers.get('Content-Length') or 0)
        data = self.rfile.read(n).decode('utf-8', 'replace')
        q = {k: v[0] for k, v in parse_qs(data, keep_blank_values=True).items()}
        q.update({k: v[0] for k, v in parse_qs(urlparse(self.path).query).items()})
        self.reply(q)

    def log_message(self, fmt, *args):
        sys.stderr.write('cloud-sms %s\n' % (fmt % args))


def main():
    global state_file
    p = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    p.add_argument('--host', default='127.0.0.1')
    p.add_argument('--port', type=int, default=8070)
    p.add_argument('--card', action='append', default=[], help='prepaid card NUM:PWD:COUNT')
    p.add_argument('--state', help='JSON file keeping accounts and cards between runs')
    a = p.parse_args()
    state_file = a.state
    if state_file and os.path.exists(state_file):
        with open(state_file) as f:
            st = json.load(f)
        accounts.update(st.get('accounts', {}))
        cards.update(st.get('cards', {}))
    for c in a.card:
        num, pwd, count = c.split(':')
        cards.setdefault(num, {'pwd': pwd, 'count': int(count), 'used': False})
    srv = ThreadingHTTPServer((a.host, a.port), Handler)
    print('cloud SMS gateway stand-in on %s:%d' % (a.host, a.port), flush=True)
    srv.serve_forever()


if __name__ == '__main__':
    main()
