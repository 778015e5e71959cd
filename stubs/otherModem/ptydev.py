"""Stand-in plumbing, not a device: pseudo-terminals that look like serial devices to jssc, and a
control loop. Each device gets a pty whose slave is reached through a symlink (the path given in the
server's configuration). Lines read from stdin control the stand-in:
    down NAME          the device goes away (pty closed, symlink removed)
    up NAME            the device comes back (new pty, symlink renewed)
    put NAME TEXT      deliver TEXT to the device as if it came over the air (per device)
    mode NAME TEXT     set the device's mode, as its mode pins would (per device)
    quit
Python 3 standard library only."""
import os, select, sys, tty


class PtyDevice:
    def __init__(self, name, link):
        self.name, self.link, self.master, self.slave = name, link, None, None
        self.up()

    def up(self):
        if self.master is not None:
            return
        self.master, self.slave = os.openpty()
        tty.setraw(self.slave)
        if os.path.lexists(self.link):
            os.unlink(self.link)
        os.symlink(os.ttyname(self.slave), self.link)

    def down(self):
        if self.master is None:
            return
        if os.path.lexists(self.link):
            os.unlink(self.link)
        os.close(self.master)
        os.close(self.slave)
        self.master = self.slave = None

    def write(self, data):
        if self.master is not None:
            os.write(self.master, data)

    def on_data(self, data):       # bytes written by the program to the port
        pass

    def on_idle(self):             # called when the port has been quiet for a moment
        pass

    def put(self, text):           # "put NAME TEXT" from the control input
        pass

    def mode(self, text):          # "mode NAME TEXT" from the control input
        pass

    def sockets(self):             # other file objects this device waits on
        return []

    def on_socket(self, sock):
        pass


def log(*args):
    print(*args, file=sys.stderr, flush=True)


def run(devices, idle=0.05):
    """Serve the devices until stdin says quit (or forever once stdin is closed)."""
    by_name = {d.name: d for d in devices}
    stdin_open = True
    for d in devices:
        log('%s ready at %s' % (d.name, d.link))
    print('READY', flush=True)
    while True:
        fds = [d.master for d in devices if d.master is not None]
        socks = [s for d in devices for s in d.sockets()]
        r, _, _ = select.select(fds + socks + ([sys.stdin] if stdin_open else []), [], [], idle)
        if not r:
            for d in devices:
                d.on_idle()
            continue
        for f in r:
            if f is sys.stdin:
                line = sys.stdin.readline()
                if not line:
                    stdin_open = False
                    continue
                parts = line.rstrip('\r\n').split(' ', 2)
                if parts[0] == 'quit':
                    for d in devices:
                        d.down()
                    return
                d = by_name.get(parts[1]) if len(parts) > 1 else None
                if d is None:
                    log('unknown command or device: ' + line.strip())
                elif parts[0] == 'down':
                    d.down()
                elif parts[0] == 'up':
                    d.up()
                elif parts[0] == 'put' and len(parts) > 2:
                    d.put(parts[2])
                elif parts[0] == 'mode' and len(parts) > 2:
                    d.mode(parts[2])
                print('OK ' + parts[0], flush=True)
            elif isinstance(f, int):
                d = next((x for x in devices if x.master == f), None)
                if d is None:
                    continue
                try:
                    data = os.read(f, 4096)
                except OSError:
                    data = b''
                if data:
                    d.on_data(data)
            else:
                for d in devices:
                    if f in d.sockets():
                        d.on_socket(f)
