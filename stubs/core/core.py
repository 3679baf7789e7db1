#!/usr/bin/env python3
"""Stand-in for the Xray and Mihomo proxy cores (installed as libxray.so and libmihomo.so).

It does the real proxy work on loopback: SOCKS5 and HTTP proxy listeners that dial every
destination directly (a Mihomo listener whose proxy is REJECT refuses every one), and in
Mihomo mode a small external controller and a held TUN descriptor.
    xray:   libxray.so run -c CONFIG        (JSON config)
    mihomo: libmihomo.so -d DIR -f CONFIG   (YAML or JSON config)
Log lines go to stdout in the style of the core being played. SIGTERM/SIGINT exit with status 0.
"""
import base64, datetime, errno, json, os, select, signal, socket, sys, threading, time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

LEVELS = {"debug": 0, "info": 1, "warning": 2, "error": 3, "none": 4, "silent": 4}
CONFIG_ERRORS = (OSError, ValueError, KeyError, TypeError, AttributeError)

# ---- Config reading ----

def strip_comment(line):
    """Drops a '#' comment that is outside quotes and starts the line or follows a space."""
    quote = None
    for i, ch in enumerate(line):
        if quote:
            quote = None if ch == quote else quote
        elif ch in "\"'":
            quote = ch
        elif ch == "#" and (i == 0 or line[i - 1] in " \t"):
            return line[:i]
    return line

def scalar(text):
    text = text.strip()
    if text[:1] == '"':
        return json.loads(text)  # YAML double-quoted escapes are close enough to JSON's
    if text[:1] == "'":
        return text[1:-1].replace("''", "'")
    if text[:1] == "[" and text[-1:] == "]":
        return [scalar(part) for part in text[1:-1].split(",") if part.strip()]
    if text.lower() in ("true", "false"):
        return text.lower() == "true"
    if text.lower() in ("", "~", "null"):
        return None
    try:
        return int(text)
    except ValueError:
        return text

def parse_yaml(text):
    """Reads the YAML subset the configs use: block mappings by indentation, block sequences
    (of scalars, or of simple mappings such as proxies), flow sequences, comments."""
    root = {}
    stack = [(0, root)]  # (indentation of the entries, container)
    pending = None  # (indentation, mapping, key) of a "key:" line whose block may follow
    for number, raw in enumerate(text.splitlines(), 1):
        line = strip_comment(raw).rstrip()
        item = line.strip()
        if not item or item in ("---", "..."):
            continue
        indent = len(line) - len(line.lstrip())
        is_entry = item == "-" or item.startswith("- ")
        if pending:
            p_indent, mapping, key = pending
            pending = None
            if indent > p_indent or (indent == p_indent and is_entry):
                mapping[key] = [] if is_entry else {}
                stack.append((indent, mapping[key]))
        # Leave finished blocks; a sequence also ends at a line that is not an entry.
        while indent < stack[-1][0] or (isinstance(stack[-1][1], list) and not is_entry):
            stack.pop()
        if indent != stack[-1][0]:
            raise ValueError("line %d: unexpected indentation" % number)
        container = stack[-1][1]
        if isinstance(container, list):
            item = item[1:].lstrip()
            if item[:1] in ("'", '"', "[", "{") or not (": " in item or item.endswith(":")):
                container.append(scalar(item))
                continue
            # "- key: value" starts a mapping whose keys sit at the column after "- ".
            indent = len(line) - len(item)
            container = {}
            stack[-1][1].append(container)
            stack.append((indent, container))
        if item.endswith(":"):
            key, value = item[:-1], ""
        else:
            key, sep, value = item.partition(": ")
            if not sep:
                raise ValueError("line %d: expected 'key: value'" % number)
        key = str(scalar(key))
        if value.strip():
            container[key] = scalar(value)
        else:
            container[key] = None
            pending = (indent, container, key)
    return root

def level_of(name, default):
    return LEVELS.get(str(name).lower(), LEVELS[default]) if name else LEVELS[default]

def parse_xray(text):
    d = json.loads(text)
    if not isinstance(d, dict):
        raise ValueError("config is not a JSON object")
    listeners, notes = [], []
    for inbound in d.get("inbounds") or []:
        proto, settings = inbound.get("protocol"), inbound.get("settings") or {}
        if proto not in ("socks", "http", "mixed"):
            notes.append("inbound %r (protocol %s) is not served by the stand-in, skipped"
                         % (inbound.get("tag"), proto))
            continue
        accounts = {str(a["user"]): str(a["pass"]) for a in settings.get("accounts") or []}
        if proto != "http" and settings.get("auth") != "password":
            accounts = {}  # socks and mixed ask for passwords only with auth "password"
        listeners.append((proto, inbound.get("listen") or "127.0.0.1", int(inbound["port"]),
                          accounts, None))
    notes.append("%d outbound(s) configured, all traffic is served as direct"
                 % len(d.get("outbounds") or []))
    return {"level": level_of((d.get("log") or {}).get("loglevel"), "warning"),
            "listeners": listeners, "notes": notes}

def parse_mihomo(text):
    d = json.loads(text) if text.lstrip().startswith("{") else parse_yaml(text)
    if not isinstance(d, dict):
        raise ValueError("config is not a mapping")
    accounts = dict(str(a).split(":", 1) for a in d.get("authentication") or [] if ":" in str(a))
    listeners = [(kind, "127.0.0.1", int(d[key]), accounts, None)
                 for key, kind in (("port", "http"), ("socks-port", "socks"), ("mixed-port", "mixed"))
                 if d.get(key)]
    # Named listeners carry their own users (without any they take no authentication) and proxy.
    listeners += [(str(l["type"]), str(l.get("listen") or "127.0.0.1"), int(l["port"]),
                   {str(u.get("username")): str(u.get("password")) for u in l.get("users") or [] if isinstance(u, dict)},
                   l.get("proxy"))
                  for l in d.get("listeners") or [] if isinstance(l, dict) and l.get("type") in ("socks", "http", "mixed")]
    controller = str(d.get("external-controller") or "")
    tun = d.get("tun") if isinstance(d.get("tun"), dict) else {}
    fd = tun.get("file-descriptor") if tun.get("enable") is not False else None
    return {"level": level_of(d.get("log-level"), "info"), "listeners": listeners, "notes": [],
            "controller": int(controller.rpartition(":")[2]) if controller else None,
            "secret": str(d.get("secret") or ""), "tun_fd": int(fd) if fd is not None else None}

# ---- Proxy protocols ----

def shutdown(sock):
    try:
        sock.shutdown(socket.SHUT_RDWR)
    except OSError:
        pass

def read_text(path):
    with open(path, encoding="utf-8") as f:
        return f.read()

def recv_exact(conn, n):
    data = b""
    while len(data) < n:
        chunk = conn.recv(n - len(data))
        if not chunk:
            raise ConnectionError("client closed the connection")
        data += chunk
    return data

def socks_reply(code, sock=None):
    addr, port = sock.getsockname()[:2] if sock else ("0.0.0.0", 0)
    if ":" in addr:
        return bytes([5, code, 0, 4]) + socket.inet_pton(socket.AF_INET6, addr) + port.to_bytes(2, "big")
    return bytes([5, code, 0, 1]) + socket.inet_aton(addr) + port.to_bytes(2, "big")

def socks5(core, conn, accounts, proxy):
    """SOCKS5 handshake (RFC 1928/1929); returns the dialled socket or None."""
    version, count = recv_exact(conn, 2)
    method = 2 if accounts else 0
    if version != 5 or method not in recv_exact(conn, count):
        conn.sendall(b"\x05\xff")
        return None
    conn.sendall(bytes([5, method]))
    if method == 2:
        user = recv_exact(conn, recv_exact(conn, 2)[1]).decode(errors="replace")
        password = recv_exact(conn, recv_exact(conn, 1)[0]).decode(errors="replace")
        if accounts.get(user) != password:
            core.log("warning", "socks: invalid user or password for %r, refused" % user)
            conn.sendall(b"\x01\x01")
            return None
        conn.sendall(b"\x01\x00")
    _, command, _, atyp = recv_exact(conn, 4)
    if atyp == 3:  # domain name
        host = recv_exact(conn, recv_exact(conn, 1)[0]).decode()
    elif atyp in (1, 4):  # IPv4, IPv6
        family, size = (socket.AF_INET, 4) if atyp == 1 else (socket.AF_INET6, 16)
        host = socket.inet_ntop(family, recv_exact(conn, size))
    else:
        conn.sendall(socks_reply(8))
        return None
    port = int.from_bytes(recv_exact(conn, 2), "big")
    if command != 1:  # only CONNECT
        core.log("warning", "socks: unsupported command %d" % command)
        conn.sendall(socks_reply(7))
        return None
    remote, code = core.dial(host, port, proxy)
    conn.sendall(socks_reply(code, remote))
    return remote

def basic_auth_ok(headers, accounts):
    for name, value in headers:
        scheme, _, cred = value.strip().partition(" ")
        if name.strip().lower() == "proxy-authorization" and scheme.lower() == "basic":
            try:
                user, _, password = base64.b64decode(cred.strip()).decode().partition(":")
            except ValueError:
                return False
            return accounts.get(user) == password
    return False

def http_reply(conn, status, extra=""):
    conn.sendall(("HTTP/1.1 %s\r\n%sContent-Length: 0\r\nConnection: close\r\n\r\n"
                  % (status, extra)).encode())

def http_proxy(core, conn, accounts, proxy):
    """HTTP proxy request: CONNECT tunnel or absolute-URI request; returns the dialled socket."""
    data = b""
    while b"\r\n\r\n" not in data:
        chunk = conn.recv(65536)
        if not chunk or len(data) > 65536:
            return None
        data += chunk
    head, rest = data.split(b"\r\n\r\n", 1)
    lines = head.decode("latin-1").split("\r\n")
    method, target, version = lines[0].split(" ", 2)
    headers = [line.split(":", 1) for line in lines[1:] if ":" in line]
    if accounts and not basic_auth_ok(headers, accounts):
        core.log("warning", "http: proxy authentication failed")
        http_reply(conn, "407 Proxy Authentication Required", 'Proxy-Authenticate: Basic realm="proxy"\r\n')
        return None
    connect = method.upper() == "CONNECT"
    if connect:
        host, _, port = target.rpartition(":")
        host, port = host.strip("[]"), int(port)
    else:
        url = urlsplit(target)
        if url.scheme != "http" or not url.hostname:
            http_reply(conn, "400 Bad Request")
            return None
        host, port = url.hostname, url.port or 80
        path = (url.path or "/") + ("?" + url.query if url.query else "")
        # Forward in origin form; one request per connection keeps the relay simple.
        drop = ("proxy-authorization", "proxy-connection", "connection", "keep-alive")
        kept = "".join("%s:%s\r\n" % (n, v) for n, v in headers if n.strip().lower() not in drop)
        rest = ("%s %s %s\r\n%sConnection: close\r\n\r\n" % (method, path, version, kept)).encode("latin-1") + rest
    remote, _ = core.dial(host, port, proxy)
    if remote is None:
        http_reply(conn, "502 Bad Gateway")
        return None
    if connect:
        conn.sendall(b"HTTP/1.1 200 Connection established\r\n\r\n")
    if rest:
        remote.sendall(rest)
    return remote

class Listener:
    """One proxy port: kind is "socks", "http" or "mixed" (SOCKS5 sniffed by its 0x05 byte)."""

    def __init__(self, core, kind, host, port, accounts, proxy):
        self.core, self.kind, self.accounts, self.proxy = core, kind, accounts, proxy
        family = socket.AF_INET6 if ":" in host else socket.AF_INET
        self.sock = socket.create_server((host, port), family=family)
        threading.Thread(target=self.serve, daemon=True).start()

    def serve(self):
        while True:
            try:
                conn, addr = self.sock.accept()
            except OSError:
                return  # closed
            threading.Thread(target=self.handle, args=(conn, addr), daemon=True).start()

    def handle(self, conn, addr):
        try:
            conn.settimeout(30)  # for the handshake only
            kind = self.kind
            if kind == "mixed":
                kind = "socks" if conn.recv(1, socket.MSG_PEEK) == b"\x05" else "http"
            self.core.log("debug", "%s: connection from %s:%d" % (kind, addr[0], addr[1]))
            remote = (socks5 if kind == "socks" else http_proxy)(self.core, conn, self.accounts,
                                                                 self.proxy)
            if remote:
                conn.settimeout(None)
                self.core.relay(conn, remote)
        except (OSError, ValueError, UnicodeError) as e:
            self.core.log("debug", "%s: connection from %s:%d ended: %s" % (self.kind, addr[0], addr[1], e))
        finally:
            conn.close()

    def close(self):
        shutdown(self.sock)  # wakes the blocked accept()
        self.sock.close()

# ---- Mihomo external controller ----

class Controller(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass  # requests are logged through the core log instead

    def answer(self, code, body=None):
        data = json.dumps(body).encode() if body is not None else b""
        self.send_response(code)
        if code != 204:
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def route(self):
        core = self.server.core
        core.log("debug", "controller: %s %s" % (self.command, self.path))
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if core.secret and self.headers.get("Authorization", "") != "Bearer " + core.secret:
            return self.answer(401, {"message": "Unauthorized"})
        request = (self.command, urlsplit(self.path).path.rstrip("/"))
        if request == ("PUT", "/configs"):
            try:
                req = json.loads(body or b"{}")
                text = req.get("payload") or ""
                if not text:
                    raise ValueError("no payload given")
                core.apply(parse_mihomo(text))
            except CONFIG_ERRORS as e:
                core.log("error", "configuration reload failed: %s" % e)
                return self.answer(400, {"message": str(e)})
            core.log("info", "configuration reloaded")
            return self.answer(204)
        if request == ("DELETE", "/connections"):
            core.log("info", "closed %d connection(s)" % core.close_connections())
            return self.answer(204)
        if request == ("POST", "/cache/dns/flush"):
            core.dns.clear()
            return self.answer(204)
        return self.answer(404, {"message": "Not Found"})

    do_GET = do_PUT = do_POST = do_DELETE = route

# ---- Core state ----

class Core:
    def __init__(self, mode):
        self.mode = mode
        self.level = LEVELS["warning" if mode == "xray" else "info"]
        self.secret = ""
        self.listeners = {}  # (kind, host, port) -> Listener
        self.conns = set()  # open proxied (client, remote) socket pairs
        self.dns = {}  # host name -> address, filled by dial()
        self.tun_fd = None
        self.controller = None
        self.conns_lock, self.apply_lock, self.out_lock = threading.Lock(), threading.Lock(), threading.Lock()

    def log(self, level, msg):
        if LEVELS[level] < self.level:
            return
        if self.mode == "xray":
            line = "%s [%s] %s" % (time.strftime("%Y/%m/%d %H:%M:%S"), level.capitalize(), msg)
        else:
            now = datetime.datetime.now().astimezone().isoformat()
            line = 'time="%s" level=%s msg=%s' % (now, level, json.dumps(msg, ensure_ascii=False))
        with self.out_lock:
            try:
                print(line, flush=True)
            except OSError:
                pass  # nobody reads the output any more

    def apply(self, cfg):
        """Makes the running state match a parsed config, at startup and on reloads."""
        with self.apply_lock:
            self.level, self.secret = cfg["level"], cfg.get("secret", "")
            wanted = {(kind, host, port): (accounts, proxy)
                      for kind, host, port, accounts, proxy in cfg["listeners"]}
            for key in [k for k in self.listeners if k not in wanted]:
                self.listeners.pop(key).close()
                self.log("info", "%s proxy on %s:%d closed" % key)
            for key, (accounts, proxy) in wanted.items():
                if key in self.listeners:
                    self.listeners[key].accounts, self.listeners[key].proxy = accounts, proxy
                else:
                    self.listeners[key] = Listener(self, *key, accounts, proxy)
                    self.log("info", "%s proxy listening TCP on %s:%d" % key)
            fd = cfg.get("tun_fd")
            if fd is not None and fd != self.tun_fd:
                try:
                    os.fstat(fd)  # the descriptor is only held open, never read
                    self.tun_fd = fd
                    self.log("info", "[TUN] tun.file-descriptor=%d stack=system, TUN ready" % fd)
                except OSError as e:
                    self.log("error", "[TUN] tun.file-descriptor=%d unusable: %s" % (fd, e.strerror))

    def start_controller(self, port):
        self.controller = ThreadingHTTPServer(("127.0.0.1", port), Controller)
        self.controller.daemon_threads = True
        self.controller.core = self
        threading.Thread(target=self.controller.serve_forever, daemon=True).start()
        self.log("info", "RESTful API listening at: 127.0.0.1:%d" % port)

    def dial(self, host, port, proxy=None):
        """Connects directly; returns (socket, 0) or (None, SOCKS5 reply code)."""
        if proxy == "REJECT":  # Mihomo's built-in proxy that refuses every connection
            self.log("info", "[TCP] %s:%d rejected by REJECT" % (host, port))
            return None, 2
        try:
            if host not in self.dns:
                self.dns[host] = socket.getaddrinfo(host, port, type=socket.SOCK_STREAM)[0][4][0]
            sock = socket.create_connection((self.dns[host], port), timeout=10)
            sock.settimeout(None)
        except OSError as e:
            unreachable = isinstance(e, (socket.gaierror, TimeoutError)) or \
                e.errno in (errno.EHOSTUNREACH, errno.ENETUNREACH)
            code = 5 if isinstance(e, ConnectionRefusedError) else 4 if unreachable else 1
            fmt = "proxy/freedom: failed to dial tcp:%s:%d > %s" if self.mode == "xray" \
                else "[TCP] dial DIRECT %s:%d failed: %s"
            self.log("warning", fmt % (host, port, e))
            return None, code
        self.log("info", "proxying to tcp:%s:%d via direct" % (host, port))
        return sock, 0

    def relay(self, a, b):
        """Copies bytes both ways until either side closes, with read(2) and write(2) as the Go
        cores do (so the kernel counts them in /proc/<pid>/io, as it does for those cores)."""
        pair = (a, b)
        with self.conns_lock:
            self.conns.add(pair)
        try:
            while True:
                readable, _, _ = select.select(pair, [], [])
                for s in readable:
                    data = memoryview(os.read(s.fileno(), 65536))
                    if not data:
                        return
                    while data:
                        data = data[os.write((b if s is a else a).fileno(), data):]
        except OSError:
            pass
        finally:
            with self.conns_lock:
                self.conns.discard(pair)
            b.close()  # a is closed by its handler

    def close_connections(self):
        with self.conns_lock:
            pairs = list(self.conns)
        for a, b in pairs:  # each relay sees EOF and cleans up
            shutdown(a)
            shutdown(b)
        return len(pairs)

    def close_all(self):
        for listener in self.listeners.values():
            listener.close()
        if self.controller:
            self.controller.server_close()
        self.close_connections()

def main(argv):
    def arg_after(flag):
        return argv[argv.index(flag) + 1] if flag in argv[:-1] else None

    if "-f" in argv:
        mode, path = "mihomo", arg_after("-f")
    else:
        mode, path = "xray", arg_after("-c") or arg_after("-config")
    core = Core(mode)
    if not path:
        core.log("error", "usage: run -c CONFIG (xray) or -d DIR -f CONFIG (mihomo)")
        return 1
    try:
        cfg = (parse_xray if mode == "xray" else parse_mihomo)(read_text(path))
    except CONFIG_ERRORS as e:
        core.log("error", "failed to load config %s: %s" % (path, e))
        return 1
    # Block the stop signals before any thread starts, then wait for them in the main thread.
    stop = {signal.SIGTERM, signal.SIGINT}
    signal.pthread_sigmask(signal.SIG_BLOCK, stop)
    try:
        core.apply(cfg)
        if cfg.get("controller"):
            core.start_controller(cfg["controller"])
    except OSError as e:
        core.log("error", "failed to start: %s" % e)
        return 1
    for note in cfg["notes"]:
        core.log("info", note)
    core.log(*(("warning", "core: Xray stand-in started") if mode == "xray" else ("info", "Mihomo stand-in started")))
    received = signal.sigwait(stop)
    core.log("info", "received %s, shutting down" % signal.Signals(received).name)
    core.close_all()
    return 0

if __name__ == "__main__":
    status = main(sys.argv[1:])
    sys.stdout.flush()
    os._exit(status)  # do not wait for daemon threads still blocked in sockets
