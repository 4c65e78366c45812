#!/usr/bin/python3
"""Stand-in SMTP server for trying and testing the e-mail jobs (no real mail is sent).

Built on Debian's python3-aiosmtpd: AUTH LOGIN for one user, no TLS, and every message it
receives is stored as a file in the folder it is given. AUTH is also accepted after a plain
HELO, as the project's EMailer greets with HELO.

usage: /usr/bin/python3 stubs/smtp_stub.py <port> <user> <password> <folder>
"""
import asyncio
import os
import sys
import time

from aiosmtpd.controller import Controller
from aiosmtpd.smtp import SMTP, AuthResult, LoginPassword


class HeloSMTP(SMTP):
    async def smtp_HELO(self, hostname):
        await super().smtp_HELO(hostname)
        self.session.extended_smtp = True


class Store:
    def __init__(self, folder):
        self.folder = folder

    async def handle_DATA(self, server, session, envelope):
        name = os.path.join(self.folder, "%d-%d.eml" % (time.time() * 1000, id(envelope)))
        with open(name, "wb") as f:
            f.write(("X-Rcpt-To: %s\n" % ";".join(envelope.rcpt_tos)).encode())
            f.write(envelope.original_content)
        return "250 OK"


class OneUser:
    def __init__(self, user, password):
        self.user, self.password = user.encode(), password.encode()

    def __call__(self, server, session, envelope, mechanism, auth_data):
        ok = isinstance(auth_data, LoginPassword) and \
            (auth_data.login, auth_data.password) == (self.user, self.password)
        return AuthResult(success=ok)


class StubController(Controller):
    def factory(self):
        return HeloSMTP(self.handler, **self.SMTP_kwargs)


if __name__ == "__main__":
    port, user, password, folder = sys.argv[1], sys.argv[2], sys.argv[3], sys.argv[4]
    os.makedirs(folder, exist_ok=True)
    controller = StubController(Store(folder), hostname="127.0.0.1", port=int(port),
                                authenticator=OneUser(user, password), auth_require_tls=False)
    controller.start()
    print("SMTP stand-in on 127.0.0.1:%s, messages in %s" % (port, folder), flush=True)
    try:
        asyncio.get_event_loop().run_forever()
    except KeyboardInterrupt:
        controller.stop()
