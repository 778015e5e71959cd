#!/usr/bin/env python3
"""Stand-in for a GSM modem (a device, not rebuilt): a plain stand-in that lets the SMS code run.

It answers, on a pseudo-terminal (--pty PATH: a symlink to the slave side, open it like a serial
port) and/or on TCP (--tcp PORT, an IP modem), the AT commands that the server's plain ATHandler sends (it
reports itself as a Quectel EC20F, which has no handler of its own, so ATHandler_Quectel_EC20F
falls back to ATHandler; the console's port scan reads the same identity, IMEI and ICCID): identity (ATI, AT+CGMI, AT+CGMM, AT+CGMR), IMEI (AT+CGSN), SIM (AT+CPIN?, AT+CCID,
AT^ICCID?, AT+CIMI), signal (AT+CSQ), network (AT+CREG?), settings (ATZ, ATE0/1, AT+CLIP,
AT+CNMI, AT^CURC, AT+CSCA, AT+CPMS, AT+CMGF text/PDU, AT&W, AT+CFUN), messages (AT+CMGS with a
reference, AT+CMGL, AT+CMGR, AT+CMGD and AT+CMGD=?). Anything else gets ERROR.

It keeps the SMS put into it. As the network does for a real modem, a submitted PDU that asks for
a status report leaves a status-report PDU (delivered, same reference) in its storage, unannounced.
A control port (--control PORT, one command a line) lets tests and
people place inbound SMS and see the sent ones:
  DELIVER <from> <text>    store an incoming SMS (PDUs built here, GSM 7-bit or UCS2, a long text in
                           concatenated parts); prints the index of each part
  PUT <hex>                store an incoming SMS given as a deliver PDU
  STORED                   one line per stored SMS: <index> <hex>
  SENT                     one line per sent SMS: <ref> <recipient> <text>  (PDU mode: decoded here)
  RING <number>            an incoming call: RING and +CLIP on the modem link
  QUIT                     ends the stand-in
Each answer ends with a line "END". Port 0 picks a free port; the first line on stdout says
"READY pty=... tcp=... control=...". --imei sets the IMEI, --model/--manufacturer the identity.
"""
import argparse, os, signal, socket, sys, threading, time, tty

lock = threading.Lock()
stored = {}          # index -> [stat, hex]
sent = []            # (ref, recipient, text)
links = []           # writers of the modem links, for unsolicited lines
state = {'ref': 0}

GSM7 = ("@£$¥èéùìòÇ\nØø\rÅåΔ_ΦΓΛΩΠΨΣΘΞ\x1bÆæßÉ !\"#¤%&'()*+,-./0123456789:;<=>?"
        "¡ABCDEFGHIJKLMNOPQRSTUVWXYZÄÖÑÜ§¿abcdefghijklmnopqrstuvwxyzäöñüà")


def semi_octets(number):
    digits = number.lstrip('+')
    if len(digits) % 2:
        digits += 'F'
    return ''.join(digits[i + 1] + digits[i] for i in range(0, len(digits), 2))


def address(number):
    """Address field: digit count, type (91 international, 81 national), digits in semi-octets."""
    digits = number.lstrip('+')
    return '%02X' % len(digits) + ('91' if number.startswith('+') else '81') + semi_octets(digits)


def read_address(b, i):
    """The number of the address field at b[i], and the index after it."""
    ndigits, toa = b[i], b[i + 1]
    end = i + 2 + (ndigits + 1) // 2
    return ('+' if toa == 0x91 else '') + read_semi_octets(b[i + 2:end].hex().upper(), ndigits), end


def read_semi_octets(hexstr, ndigits):
    s = ''.join(hexstr[i + 1] + hexstr[i] for i in range(0, len(hexstr), 2))
    return s[:ndigits]


def user_text(first, dcs, udl, ud):
    """The text of user data: GSM 7-bit, 8-bit or UCS2, after its header if there is one."""
    udhl = ud[0] + 1 if first & 0x40 else 0
    if dcs & 0x0C == 0x08:
        return ud[udhl:udl].decode('utf-16-be', 'replace')
    if dcs & 0x0C == 0x04:
        return ud[udhl:udl].decode('latin-1')
    bits = ''.join(format(x, '08b')[::-1] for x in ud)
    septets = [int(bits[k * 7:k * 7 + 7][::-1], 2) for k in range(udl)]
    return ''.join(GSM7[x] for x in septets[(udhl * 8 + 6) // 7:])


def deliver_pdus(sender, text):
    """SMS-DELIVERs (SMSC left out: 00) of the text from the sender at the current time: one, or
    the parts of a concatenated message (8-bit reference header) when it is too long for one."""
    ts = now_stamp()
    head = address(sender) + '00'
    gsm = all(c in GSM7 for c in text)
    size, part = (160, 153) if gsm else (70, 67)
    chunks = [text] if len(text) <= size else [text[i:i + part] for i in range(0, len(text), part)]
    state['mpref'] = (state.get('mpref', 0) + 1) % 256
    pdus = []
    for n, chunk in enumerate(chunks):
        udh = bytes([5, 0, 3, state['mpref'], len(chunks), n + 1]) if len(chunks) > 1 else b''
        if gsm:
            bits = ''.join(format(x, '08b')[::-1] for x in udh)
            bits += '0' * (-len(bits) % 7) + ''.join(format(GSM7.index(c), '07b')[::-1] for c in chunk)
            udl = len(bits) // 7
            bits += '0' * (-len(bits) % 8)
            ud = bytes(int(bits[k:k + 8][::-1], 2) for k in range(0, len(bits), 8))
        else:
            ud = udh + chunk.encode('utf-16-be')
            udl = len(ud)
        pdus.append('00' + ('44' if udh else '04') + head + ('00' if gsm else '08') + ts + '%02X' % udl + ud.hex().upper())
    return pdus


def now_stamp():
    t = time.localtime()
    return ''.join(semi_octets('%02d' % v) for v in (t.tm_year % 100, t.tm_mon, t.tm_mday, t.tm_hour, t.tm_min, t.tm_sec)) + '00'


def report_pdu(ref, recipient):
    """SMS-STATUS-REPORT (SMSC left out: 00): the message with that reference reached the recipient now."""
    ts = now_stamp()
    return '0006%02X%s%s%s00' % (ref, address(recipient), ts, ts)


def decode_submit(hexstr):
    """Recipient, text and status-report request of an SMS-SUBMIT (with its SMSC part)."""
    b = bytes.fromhex(hexstr)
    i = 1 + b[0]
    first = b[i]
    number, i = read_address(b, i + 2)
    dcs = b[i + 1]
    i += 2 + {0: 0, 2: 1}.get((first >> 3) & 3, 7)
    return number, user_text(first, dcs, b[i], b[i + 1:]), bool(first & 0x20)


def decode_deliver(hexstr):
    """Sender, text and time stamp (yy/MM/dd,hh:mm:ss+zz) of an SMS-DELIVER (with its SMSC part)."""
    b = bytes.fromhex(hexstr)
    i = 1 + b[0]
    first = b[i]
    number, i = read_address(b, i + 1)
    i += 1
    dcs = b[i]
    t = read_semi_octets(b[i + 1:i + 8].hex().upper(), 14)
    ts = '%s/%s/%s,%s:%s:%s+%s' % (t[0:2], t[2:4], t[4:6], t[6:8], t[8:10], t[10:12], t[12:14])
    i += 8
    return number, user_text(first, dcs, b[i], b[i + 1:]), ts


def store(hexpdu, notify=True):
    with lock:
        index = 1
        while index in stored:
            index += 1
        stored[index] = [0, hexpdu.upper()]
    for w in list(links) if notify else []:
        w(('\r\n+CMTI: "SM",%d\r\n' % index).encode())
    return index


class Modem:
    """One modem link: reads command lines, writes answers through write(bytes)."""

    def __init__(self, write, ident):
        self.write, self.ident = write, ident
        self.echo, self.pdu_mode, self.buf, self.pending = True, True, b'', None
        links.append(self.write)

    def feed(self, data):
        self.buf += data
        while True:
            if self.pending is not None:
                ends = [p for p in (self.buf.find(b'\x1a'), self.buf.find(b'\x1b')) if p >= 0]
                if not ends:
                    return
                end = min(ends)
                body, cancel = self.buf[:end], self.buf[end] == 0x1b
                self.buf = self.buf[end + 1:]
                self.finish_send(body.decode('utf-8', 'replace').strip(), cancel)
                continue
            pos = self.buf.find(b'\r')
            if pos < 0:
                return
            line, self.buf = self.buf[:pos].decode('latin-1').strip(), self.buf[pos + 1:].lstrip(b'\n')
            if line:
                self.command(line)

    def reply(self, *lines, ok=True):
        out = ('\r\n' + '\r\n'.join(lines) + '\r\n' if lines else '') + ('\r\nOK\r\n' if ok else '\r\nERROR\r\n')
        self.write(out.encode('latin-1'))

    def finish_send(self, body, cancel):
        recipient, size = self.pending
        self.pending = None
        if cancel:
            return self.reply(ok=True)
        report = False
        try:
            if self.pdu_mode:
                bytes.fromhex(body)
                recipient, text, report = decode_submit(body)
            else:
                text = body
        except Exception:
            return self.write(b'\r\n+CMS ERROR: 304\r\n')
        with lock:
            state['ref'] = (state['ref'] + 1) % 256
            ref = state['ref']
            sent.append((ref, recipient, text))
        self.reply('+CMGS: %d' % ref)
        if report:
            store(report_pdu(ref, recipient), False)

    def command(self, line):
        if self.echo:
            self.write((line + '\r').encode('latin-1'))
        u = line.upper()
        ident = self.ident
        if not u.startswith('AT'):
            return self.reply(ok=False)
        c = u[2:]
        if c in ('', '&W', '+CFUN=1', '+CFUN=0', '+CFUN=1,0', '+CFUN=0,0') or c.startswith(('+CLIP', '+CNMI', '^CURC', '+CSMS', '+CREG=', '+CMEE')):
            return self.reply()
        if c == 'Z':
            self.echo = True
            return self.reply()
        if c in ('E0', 'E1'):
            self.echo = c == 'E1'
            return self.reply()
        if c == 'I':
            return self.reply(ident.manufacturer, ident.model, 'Revision: EC20FAR02A08M4G')
        if c in ('+CGMI', '+GMI'):
            return self.reply(ident.manufacturer)
        if c in ('+CGMM', '+GMM'):
            return self.reply(ident.model)
        if c in ('+CGMR', '+GMR', 'I3'):
            return self.reply('Revision: EC20FAR02A08M4G')
        if c in ('+CGSN', '+GSN'):
            return self.reply(ident.imei)
        if c == '+CIMI':
            return self.reply('460001234567890')
        if c in ('+CCID', '+ICCID', '^ICCID?', '+CICCID'):
            return self.reply('%s: 89860012345678901234' % ('^ICCID' if c.startswith('^') else '+ICCID'))
        if c == '+CSQ':
            return self.reply('+CSQ: 20,99')
        if c == '+CREG?':
            return self.reply('+CREG: 0,1')
        if c == '+CPIN?':
            return self.reply('+CPIN: READY')
        if c.startswith('+CSCA'):
            return self.reply('+CSCA: "+8613800100500",145') if c.endswith('?') else self.reply()
        if c.startswith('+CPMS'):
            with lock:
                n = len(stored)
            return self.reply('+CPMS: %d,50,%d,50,%d,50' % (n, n, n))
        if c == '+CMGF?':
            return self.reply('+CMGF: %d' % (0 if self.pdu_mode else 1))
        if c in ('+CMGF=0', '+CMGF=1'):
            self.pdu_mode = c.endswith('0')
            return self.reply()
        if c.startswith('+CMGS='):
            arg = line[8:].strip()
            if self.pdu_mode and not arg.isdigit():
                return self.reply(ok=False)
            self.pending = (arg.strip('"'), arg)
            return self.write(b'\r\n> ')
        if c.startswith('+CMGL'):
            return self.list_messages(c[6:].strip('"'))
        if c.startswith('+CMGR='):
            return self.read_message(c[6:])
        if c == '+CMGD=?':
            with lock:
                idx = ','.join(str(i) for i in sorted(stored))
            return self.reply('+CMGD: (%s),(0-4)' % idx)
        if c.startswith('+CMGD='):
            args = c[6:].split(',')
            with lock:
                if len(args) > 1 and args[1].strip() in ('4',):
                    stored.clear()
                elif args[0].strip().isdigit() and int(args[0]) in stored:
                    del stored[int(args[0])]
                elif not args[0].strip().isdigit():
                    return self.reply(ok=False)
            return self.reply()
        self.reply(ok=False)

    def list_messages(self, stat):
        wanted = {'4': None, 'ALL': None, '0': 0, 'REC UNREAD': 0, '1': 1, 'REC READ': 1}
        if stat not in wanted:
            return self.reply(ok=False)
        lines = []
        with lock:
            for i in sorted(stored):
                st, pdu = stored[i]
                if wanted[stat] is not None and st != wanted[stat]:
                    continue
                lines.append(self.entry('+CMGL: %d,' % i, st, pdu))
                stored[i][0] = 1
        self.reply(*lines)

    def read_message(self, arg):
        with lock:
            if not arg.strip().isdigit() or int(arg) not in stored:
                return self.write(b'\r\n+CMS ERROR: 321\r\n')
            st, pdu = stored[int(arg)]
            stored[int(arg)][0] = 1
        self.reply(self.entry('+CMGR: ', st, pdu))

    def entry(self, head, st, pdu):
        if self.pdu_mode:
            return '%s%d,,%d\r\n%s' % (head, st, len(pdu) // 2 - 1 - int(pdu[:2], 16), pdu)
        number, text, ts = decode_deliver(pdu)
        return '%s"%s","%s",,"%s"\r\n%s' % (head, 'REC UNREAD' if st == 0 else 'REC READ', number, ts, text)


def serve_pty(path, ident):
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(path):
        os.unlink(path)
    os.symlink(os.ttyname(slave), path)

    def write(data):
        os.write(master, data)
    modem = Modem(write, ident)

    def loop():
        while True:
            try:
                data = os.read(master, 4096)
            except OSError:
                time.sleep(0.05)
                continue
            modem.feed(data)
    threading.Thread(target=loop, daemon=True).start()
    return slave


def serve_tcp(port, ident):
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(('127.0.0.1', port))
    srv.listen(4)

    def client(conn):
        modem = Modem(conn.sendall, ident)
        try:
            while True:
                data = conn.recv(4096)
                if not data:
                    break
                modem.feed(data)
        except OSError:
            pass
        finally:
            links.remove(modem.write)
            conn.close()

    def accept():
        while True:
            conn, _ = srv.accept()
            threading.Thread(target=client, args=(conn,), daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()
    return srv.getsockname()[1]


def serve_control(port, done):
    srv = socket.socket()
    srv.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    srv.bind(('127.0.0.1', port))
    srv.listen(4)

    def client(conn):
        f = conn.makefile('rw', encoding='utf-8', newline='\n')
        for line in f:
            cmd, _, rest = line.rstrip('\r\n').partition(' ')
            cmd = cmd.upper()
            out = []
            try:
                if cmd == 'DELIVER':
                    sender, _, text = rest.partition(' ')
                    out += [str(store(pdu)) for pdu in deliver_pdus(sender, text)]
                elif cmd == 'PUT':
                    out.append(str(store(rest.strip())))
                elif cmd == 'STORED':
                    with lock:
                        out += ['%d %s' % (i, stored[i][1]) for i in sorted(stored)]
                elif cmd == 'SENT':
                    with lock:
                        out += ['%d %s %s' % s for s in sent]
                elif cmd == 'RING':
                    for w in list(links):
                        w(('\r\nRING\r\n\r\n+CLIP: "%s",129,,,,0\r\n' % rest.strip()).encode())
                elif cmd == 'QUIT':
                    done.set()
                else:
                    out.append('ERROR unknown command')
            except Exception as e:
                out.append('ERROR %s' % e)
            f.write(''.join(l + '\n' for l in out) + 'END\n')
            f.flush()
        conn.close()

    def accept():
        while True:
            conn, _ = srv.accept()
            threading.Thread(target=client, args=(conn,), daemon=True).start()
    threading.Thread(target=accept, daemon=True).start()
    return srv.getsockname()[1]


def main():
    ap = argparse.ArgumentParser(description='GSM modem stand-in')
    ap.add_argument('--pty', help='path of the symlink to the pseudo-terminal (the serial port)')
    ap.add_argument('--tcp', type=int, help='TCP port of the IP modem (0: any free port)')
    ap.add_argument('--control', type=int, default=0, help='TCP port of the control commands (0: any free port)')
    ap.add_argument('--manufacturer', default='Quectel')
    ap.add_argument('--model', default='EC20F')
    ap.add_argument('--imei', default='866123456789012')
    ident = ap.parse_args()
    if not ident.pty and ident.tcp is None:
        ap.error('give --pty and/or --tcp')
    done = threading.Event()
    signal.signal(signal.SIGTERM, lambda *_: done.set())
    report = []
    if ident.pty:
        serve_pty(ident.pty, ident)
        report.append('pty=' + ident.pty)
    if ident.tcp is not None:
        report.append('tcp=%d' % serve_tcp(ident.tcp, ident))
    report.append('control=%d' % serve_control(ident.control, done))
    print('READY ' + ' '.join(report), flush=True)
    try:
        done.wait()
    except KeyboardInterrupt:
        pass
    if ident.pty and os.path.islink(ident.pty):
        os.unlink(ident.pty)


if __name__ == '__main__':
    main()
