#!/usr/bin/env python3
"""Stand-in for E32-433T30S LoRa modules (not the module itself): each module is a pseudo-terminal
(symlink DIR/NAME) in fixed-transmission mode, all of them sharing one simulated air.
 - C1 C1 C1 (read parameters) answers C0 ADDH ADDL SPED CHAN OPTION while the module sleeps (mode pins
   set for configuration; every module starts so, as the port scan needs); in work mode it is a
   write like any other, as the console's start needs.
 - Any other write is a frame: 2 bytes target address, 1 byte channel, then the payload, which is
   delivered (without the 3 leading bytes) to every module with that address and channel
   (address FFFF reaches every module on the channel).
 - "put NAME HEX" on stdin delivers the bytes HEX to module NAME as if received over the air.
 - "mode NAME work" or "mode NAME sleep" on stdin sets the mode pins of module NAME.
Usage: lora_e32.py DIR NAME:ADDR:CHAN [NAME:ADDR:CHAN ...]   e.g. lora_e32.py /tmp/x lora1:0001:17
(ADDR 4 hex digits, CHAN 2 hex digits). Other commands: see ptydev.py."""
import os, sys
sys.path.insert(0, os.path.dirname(os.path.abspath(__file__)))
from ptydev import PtyDevice, run, log

modules = []


class LoRaModule(PtyDevice):
    def __init__(self, directory, spec):
        name, addr, chan = spec.split(':')
        self.addr, self.chan, self.buf, self.sleep = bytes.fromhex(addr), bytes.fromhex(chan), b'', True
        super().__init__(name, os.path.join(directory, name))

    def on_data(self, data):
        self.buf += data

    def on_idle(self):
        if not self.buf:
            return
        frame, self.buf = self.buf, b''
        if self.sleep and frame.startswith(b'\xc1\xc1\xc1'):
            self.write(b'\xc0' + self.addr + b'\x1a' + self.chan + b'\x44')
            return
        if len(frame) <= 3:
            return
        target, chan, payload = frame[:2], frame[2:3], frame[3:]
        for m in modules:
            if m is not self and m.chan == chan and (target == b'\xff\xff' or m.addr == target):
                log('%s -> %s: %d bytes' % (self.name, m.name, len(payload)))
                m.write(payload)

    def put(self, text):
        self.write(bytes.fromhex(text.replace(' ', '')))

    def mode(self, text):
        self.sleep = text == 'sleep'


if __name__ == '__main__':
    modules.extend(LoRaModule(sys.argv[1], s) for s in sys.argv[2:])
    run(modules)
