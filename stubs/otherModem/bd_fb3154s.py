#!/usr/bin/env python3
"""Stand-in for FB3154S BeiDou short-message terminals (not the terminal itself): each terminal is a
pseudo-terminal (symlink DIR/NAME) with a card number; all of them share one simulated satellite.
 - $CCICA (card query)        -> $BDICI,<card>,0,0,0,0,0,N,00*XX
 - $CCRMO,BSI,... (beams)     -> $BDBSI,01,02,4,4,3,0,0,0,0,0,0,0*XX
 - $CCTXA,<to>,1,<enc>,<text> -> $BDFKI,TXA,Y,Y,0,0000*XX to the sender, and
                                 $BDTXR,1,<from>,<enc>,,<text>*XX to the terminal with card <to>
 - "put NAME FROM,ENC,TEXT" on stdin delivers $BDTXR,1,FROM,ENC,,TEXT*XX to terminal NAME.
Usage: bd_fb3154s.py DIR NAME:CARD [NAME:CARD ...]   e.g. bd_fb3154s.py /tmp/x bd1:0123456
Other commands: see ptydev.py."""
import os, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from ptydev import PtyDevice, run, log

terminals = []


def sentence(body):
    xor = 0
    for b in body.encode('gbk'):
        xor ^= b
    return ('$%s*%02X\r\n' % (body, xor)).encode('gbk')


class BDTerminal(PtyDevice):
    def __init__(self, directory, spec):
        name, self.card = spec.split(':')
        self.buf = b''
        super().__init__(name, os.path.join(directory, name))

    def on_data(self, data):
        self.buf += data
        while b'\n' in self.buf:
            line, self.buf = self.buf.split(b'\n', 1)
            self.command(line.decode('gbk', 'replace').strip())

    def command(self, line):
        body = line[1:].split('*')[0] if line.startswith('$') else ''
        f = body.split(',')
        if f[0] == 'CCICA':
            self.write(sentence('BDICI,%s,0,0,0,0,0,N,00' % self.card))
        elif f[0] == 'CCRMO' and len(f) > 1 and f[1] == 'BSI':
            self.write(sentence('BDBSI,01,02,4,4,3,0,0,0,0,0,0,0'))
        elif f[0] == 'CCTXA' and len(f) >= 5:
            to, enc, text = f[1], f[3], ','.join(f[4:])
            self.write(sentence('BDFKI,TXA,Y,Y,0,0000'))
            for t in terminals:
                if t.card == to:
                    log('%s -> %s: %s' % (self.name, t.name, text))
                    t.write(sentence('BDTXR,1,%s,%s,,%s' % (self.card, enc, text)))
        elif line:
            self.write(b'ERROR\r\n')

    def put(self, text):
        sender, enc, msg = text.split(',', 2)
        self.write(sentence('BDTXR,1,%s,%s,,%s' % (sender, enc, msg)))


if __name__ == '__main__':
    terminals.extend(BDTerminal(sys.argv[1], s) for s in sys.argv[2:])
    run(terminals)
