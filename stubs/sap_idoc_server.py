#!/usr/bin/env python3
"""Stand-in for the SAP IDoc endpoint (https POST of an RFC IDOC_INBOUND_ASYNCHRONOUS XML).

It serves https on 127.0.0.1 with a self-signed certificate for 127.0.0.1/localhost and keeps each
IDoc it receives as idoc-N.xml in its folder; a body that is not such an IDoc is refused with 400.
On first start it makes the certificate (openssl) and a trust store for the JVM (keytool).
Start:  python3 stubs/sap_idoc_server.py [PORT] [FOLDER]   (PORT 0 or none picks a free one)
It prints the URL for PricingRules.sapIdocUrl and the JVM setting for its certificate:
  -Djavax.net.ssl.trustStore=FOLDER/sap-truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
"""
import os
import ssl
import subprocess
import sys
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

RFC = "{urn:sap-com:document:sap:rfc:functions}IDOC_INBOUND_ASYNCHRONOUS"


def certificate(folder):
    cert, key = os.path.join(folder, "sap-stub.pem"), os.path.join(folder, "sap-stub.key")
    store = os.path.join(folder, "sap-truststore.p12")
    if not os.path.exists(cert):
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", key, "-out", cert,
                        "-days", "365", "-subj", "/CN=localhost",
                        "-addext", "subjectAltName=DNS:localhost,IP:127.0.0.1"],
                       check=True, capture_output=True)
        if os.path.exists(store):
            os.remove(store)
    if not os.path.exists(store):
        subprocess.run(["keytool", "-importcert", "-noprompt", "-alias", "sap-stub", "-file", cert,
                        "-keystore", store, "-storetype", "PKCS12", "-storepass", "changeit"],
                       check=True, capture_output=True)
    return cert, key, store


def handler(folder):
    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            try:
                root = ET.fromstring(body)
                ok = root.tag == RFC and root.findtext("IDOC_CONTROL_REC_40/IDOCTYP") \
                    and root.findtext("IDOC_DATA_REC_40/SDATA") is not None
            except ET.ParseError:
                ok = False
            if not ok:
                self.reply(400, b"<error>no IDoc</error>")
                return
            number = len([f for f in os.listdir(folder) if f.startswith("idoc-")]) + 1
            with open(os.path.join(folder, f"idoc-{number}.xml"), "wb") as out:
                out.write(body)
            self.reply(201, f"<ack><DOCNUM>{number}</DOCNUM></ack>".encode())

        def reply(self, status, data):
            self.send_response(status)
            self.send_header("Content-Type", "application/xml")
            self.send_header("Content-Length", str(len(data)))
            self.end_headers()
            self.wfile.write(data)

    return Handler


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 0
    folder = os.path.abspath(sys.argv[2] if len(sys.argv) > 2 else "sap-stub")
    os.makedirs(folder, exist_ok=True)
    cert, key, store = certificate(folder)
    server = ThreadingHTTPServer(("127.0.0.1", port), handler(folder))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(cert, key)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"https://127.0.0.1:{server.server_address[1]}/sap/idoc", flush=True)
    print(f"-Djavax.net.ssl.trustStore={store} -Djavax.net.ssl.trustStorePassword=changeit", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
