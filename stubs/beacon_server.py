"""Stand-in for a beacon server (PositionAPI.reportBeacon, UDP).
Usage: beacon_server.py PORT LOG. Receives each DeviceStatus datagram on PORT and writes it to LOG
as one line. LOG is created once the port is bound."""
import socket
import sys

sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind(("0.0.0.0", int(sys.argv[1])))
with open(sys.argv[2], "a", encoding="utf-8") as log:
    while True:
        datagram, sender = sock.recvfrom(65535)
        log.write(datagram.decode("utf-8").replace("\n", " ") + "\n")
        log.flush()
