#!/usr/bin/env python3
"""Stand-in for Quectel BC26 NB-IoT modules (not the module itself): each module is a
pseudo-terminal (symlink DIR/NAME) answering the AT commands its driver sends, and reaching the MQTT
broker itself over TCP as the module would over its cellular link (a small MQTT 3.1.1 client).
 AT, ATE0, AT+QRST=1, AT+QMTCFG=...   -> OK
 AT+CGMM -> Quectel_BC26    AT+CGSN -> the IMEI    AT+CSQ -> +CSQ: 23,99    AT+CEREG? -> +CEREG: 0,1
 AT+QMTOPEN=id,"host",port            -> OK, +QMTOPEN: id,0 (TCP to the broker; id,3 if refused)
 AT+QMTCONN=id,"client"[,user,pass]   -> OK, +QMTCONN: id,0,0 once the broker accepts
 AT+QMTSUB=id,msgid,"topic",qos       -> OK, +QMTSUB: id,msgid,0,qos
 AT+QMTPUB=id,msgid,qos,0,"topic","m" -> OK, +QMTPUB: id,msgid,0
 AT+QMTDISC=id / AT+QMTCLOSE=id       -> OK, +QMTDISC: id,0 / +QMTCLOSE: id,0
 A message published by the broker on a subscribed topic -> +QMTRECV: id,msgid,"topic","payload";
 a lost broker connection -> +QMTSTAT: id,1.
 "put NAME TEXT" on stdin writes TEXT (plus CR LF) to the port as an unsolicited line.
Usage: nbiot_bc26.py DIR NAME:IMEI [NAME:IMEI ...]   Other commands: see ptydev.py."""
import os, re, socket, struct, sys, time
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from ptydev import PtyDevice, run, log


def mqtt_str(s):
    b = s.encode('utf-8')
    return struct.pack('!H', len(b)) + b


def mqtt_packet(kind, body):
    n, rl = len(body), b''
    while True:
        d, n = n % 128, n // 128
        rl += bytes([d | (0x80 if n else 0)])
        if not n:
            return bytes([kind]) + rl + body


class BC26(PtyDevice):
    def __init__(self, directory, spec):
        name, self.imei = spec.split(':')
        self.buf, self.sock, self.sbuf, self.cid = b'', None, b'', 0
        self.clean, self.keepalive, self.last_ping, self.pending, self.connected = 1, 60, 0, {}, False
        super().__init__(name, os.path.join(directory, name))

    def down(self):
        self.close_mqtt(False)
        super().down()

    def out(self, *lines):
        self.write(b''.join(b'\r\n' + l.encode('utf-8') + b'\r\n' for l in lines))

    def on_data(self, data):
        self.buf += data
        while b'\r' in self.buf:
            line, self.buf = self.buf.split(b'\r', 1)
            line = line.decode('utf-8', 'replace').strip()
            if line:
                self.command(line)

    def command(self, cmd):
        up = cmd.upper()
        args = cmd.split('=', 1)[1] if '=' in cmd else ''
        if up in ('AT', 'ATE0', 'ATE1') or up.startswith('AT+QRST') or up.startswith('AT+QMTCFG'):
            m = re.match(r'"(\w+)",(\d+),(\d+)', args)
            if m and m.group(1).upper() == 'SESSION':
                self.clean = int(m.group(3))
            elif m and m.group(1).upper() == 'KEEPALIVE':
                self.keepalive = int(m.group(3))
            self.out('OK')
        elif up == 'AT+CGMM':
            self.out('Quectel_BC26', 'OK')
        elif up.startswith('AT+CGSN'):
            self.out(self.imei, 'OK')
        elif up == 'AT+CSQ':
            self.out('+CSQ: 23,99', 'OK')
        elif up == 'AT+CEREG?':
            self.out('+CEREG: 0,1', 'OK')
        elif up.startswith('AT+QMTOPEN='):
            cid, host, port = args.split(',')
            self.cid = int(cid)
            self.out('OK')
            try:
                self.close_mqtt(False)
                self.sock = socket.create_connection((host.strip('"'), int(port)), 5)
                self.sbuf = b''
                self.out('+QMTOPEN: %d,0' % self.cid)
            except OSError:
                self.sock = None
                self.out('+QMTOPEN: %d,3' % self.cid)
        elif up.startswith('AT+QMTCONN=') and self.sock:
            f = [x.strip('"') for x in args.split(',')]
            flags, payload = (0x02 if self.clean else 0), mqtt_str(f[1])
            if len(f) > 3:
                flags |= 0xC0
                payload += mqtt_str(f[2]) + mqtt_str(f[3])
            self.out('OK')
            self.send(0x10, mqtt_str('MQTT') + bytes([4, flags]) + struct.pack('!H', self.keepalive) + payload)
        elif up.startswith('AT+QMTSUB=') and self.sock:
            m = re.match(r'(\d+),(\d+),"([^"]*)",(\d+)', args)
            pid, topic, qos = int(m.group(2)), m.group(3), int(m.group(4))
            self.pending[pid] = 'SUB'
            self.out('OK')
            self.send(0x82, struct.pack('!H', pid) + mqtt_str(topic) + bytes([qos]))
        elif up.startswith('AT+QMTPUB=') and self.sock:
            m = re.match(r'(\d+),(\d+),(\d+),(\d+),"([^"]*)","(.*)"$', args, re.S)
            pid, qos, topic, msg = int(m.group(2)), int(m.group(3)), m.group(5), m.group(6)
            self.out('OK')
            self.send(0x30 | (qos << 1), mqtt_str(topic) + (struct.pack('!H', pid) if qos else b'') + msg.encode('utf-8'))
            if qos:
                self.pending[pid] = 'PUB'
            else:
                self.out('+QMTPUB: %d,0,0' % self.cid)
        elif up.startswith('AT+QMTDISC') or up.startswith('AT+QMTCLOSE'):
            self.out('OK')
            self.close_mqtt(True)
            self.out('+QMT%s: %d,0' % ('DISC' if 'DISC' in up else 'CLOSE', self.cid))
        else:
            self.out('ERROR')

    def send(self, kind, body):
        try:
            self.sock.sendall(mqtt_packet(kind, body))
            self.last_ping = time.time()
        except OSError:
            self.lost()

    def close_mqtt(self, polite):
        if self.sock:
            try:
                if polite:
                    self.sock.sendall(b'\xe0\x00')
                self.sock.close()
            except OSError:
                pass
        self.sock, self.connected = None, False

    def lost(self):
        self.close_mqtt(False)
        self.out('+QMTSTAT: %d,1' % self.cid)

    def sockets(self):
        return [self.sock] if self.sock else []

    def on_idle(self):
        if self.connected and time.time() - self.last_ping > self.keepalive / 2:
            self.send(0xC0, b'')

    def on_socket(self, sock):
        try:
            data = sock.recv(65536)
        except OSError:
            data = b''
        if not data:
            return self.lost()
        self.sbuf += data
        while len(self.sbuf) >= 2:
            n, mult, i = 0, 1, 1
            while i < len(self.sbuf):
                n += (self.sbuf[i] & 0x7F) * mult
                mult *= 128
                i += 1
                if not self.sbuf[i - 1] & 0x80:
                    break
            else:
                return
            if len(self.sbuf) < i + n:
                return
            kind, body, self.sbuf = self.sbuf[0], self.sbuf[i:i + n], self.sbuf[i + n:]
            self.packet(kind, body)

    def packet(self, kind, body):
        t = kind >> 4
        if t == 2:                                   # CONNACK
            self.connected = body[1] == 0
            self.out('+QMTCONN: %d,0,%d' % (self.cid, body[1]))
        elif t == 9:                                 # SUBACK
            pid = struct.unpack('!H', body[:2])[0]
            self.pending.pop(pid, None)
            self.out('+QMTSUB: %d,%d,%d,%d' % (self.cid, pid, 0 if body[2] < 0x80 else 2, body[2]))
        elif t == 4:                                 # PUBACK
            pid = struct.unpack('!H', body[:2])[0]
            if self.pending.pop(pid, None):
                self.out('+QMTPUB: %d,%d,0' % (self.cid, pid))
        elif t == 3:                                 # PUBLISH
            qos = (kind >> 1) & 3
            tl = struct.unpack('!H', body[:2])[0]
            topic, rest = body[2:2 + tl].decode('utf-8'), body[2 + tl:]
            pid = 0
            if qos:
                pid, rest = struct.unpack('!H', rest[:2])[0], rest[2:]
                self.send(0x40 if qos == 1 else 0x50, struct.pack('!H', pid))
            log('%s received on %s: %s' % (self.name, topic, rest[:60]))
            self.out('+QMTRECV: %d,%d,"%s","%s"' % (self.cid, pid, topic, rest.decode('utf-8', 'replace')))
        elif t == 6:                                 # PUBREL (QoS 2)
            self.send(0x70, body[:2])

    def put(self, text):
        self.out(text)


if __name__ == '__main__':
    run([BC26(sys.argv[1], s) for s in sys.argv[2:]])
