#!/usr/bin/python3
# Stand-in for systemd-journald's native socket and for systemd's notify socket: datagram sockets
# at the paths given (journal first, then NOTIFY_SOCKET) that print each entry or notification.
import array, os, select, socket, sys


def receive(sock):
    fds = array.array("i")
    data, ancdata, _, _ = sock.recvmsg(1 << 20, socket.CMSG_SPACE(fds.itemsize))
    for level, kind, payload in ancdata:
        if level == socket.SOL_SOCKET and kind == socket.SCM_RIGHTS:
            # A large journal entry comes as a memfd instead of inline.
            fd = array.array("i", payload[:fds.itemsize])[0]
            with os.fdopen(fd, "rb") as f:
                data = f.read()
    return data


def journal_fields(data):
    """Decodes the journal's native protocol: KEY=value lines, or KEY, a 64-bit length and raw bytes."""
    fields, i = {}, 0
    while i < len(data):
        end = data.index(b"\n", i)
        line = data[i:end]
        if b"=" in line:
            key, value = line.split(b"=", 1)
            i = end + 1
        else:
            key, size = line, int.from_bytes(data[end + 1:end + 9], "little")
            value = data[end + 9:end + 9 + size]
            i = end + 10 + size
        fields[key.decode()] = value.decode(errors="replace")
    return fields


def bind(path):
    if os.path.exists(path):
        os.unlink(path)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    sock = socket.socket(socket.AF_UNIX, socket.SOCK_DGRAM)
    sock.bind(path)
    return sock


if __name__ == "__main__":
    journal, notify = bind(sys.argv[1]), bind(sys.argv[2])
    print("sockets: ready", flush=True)
    while True:
        for sock in select.select([journal, notify], [], [])[0]:
            data = receive(sock)
            if sock is journal:
                f = journal_fields(data)
                print(f"journal: <{f.get('PRIORITY', '?')}> {f.get('SYSLOG_IDENTIFIER', '?')}: {f.get('MESSAGE', '')}", flush=True)
            else:
                print(f"notify: {data.decode(errors='replace').strip()}", flush=True)
