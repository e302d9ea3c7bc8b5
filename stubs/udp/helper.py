#!/usr/bin/env python3
# Stand-in for the native UDP helper program that core/UDPSupport runs (written from UDPSupport
# only): takes "-s <obfs> --config <json>", listens on the config's socks5.listen address
# (accepting and closing connections), prints the running line UDPSupport waits for, and runs
# until it is killed.
import json
import socket
import sys


def main(argv):
    args = dict(zip(argv[0::2], argv[1::2]))
    # The obfs value is XOR-ed text and may hold control characters, hence strict=False.
    config = json.loads(args["--config"], strict=False)
    host, port = config["socks5"]["listen"].rsplit(":", 1)
    print("server %s, up %s Mbps, down %s Mbps" % (config["server"], config["UpMbps"], config["DownMbps"]),
          flush=True)
    listener = socket.socket(socket.AF_INET, socket.SOCK_STREAM)
    listener.setsockopt(socket.SOL_SOCKET, socket.SO_REUSEADDR, 1)
    try:
        listener.bind((host, int(port)))
    except OSError as e:
        print("socks5 listen %s:%s failed: %s" % (host, port, e), flush=True)
        return 1
    listener.listen(16)
    # UDPSupport marks the helper running on a line containing "zivpn udp running" (any case).
    print("socks5 listening on %s:%s, zivpn udp running" % (host, port), flush=True)
    while True:
        conn, _ = listener.accept()
        conn.close()


if __name__ == "__main__":
    sys.exit(main(sys.argv[1:]))
