#!/usr/bin/env python3
"""Stand-in for the shop server that data/QaShopApi talks to (plain http on 127.0.0.1).

Not the real server: a small in-memory server with only the routes QaShopApi calls. It keeps what
is posted (requests and their files, offers with a rendered PDF and the customer's decision, office
drafts, add-on catalog versions, managed users and invitations, the order state that order steps
change) and answers from it. Staff and customer logins are given at the start. Mails (invitations,
password resets) are written as text files into --outbox and printed.

    python3 stubs/shop_server.py --port 8765 --shop SHOP-1 \
        --staff chef:geheim123:OWNER --staff buero:geheim123:EMPLOYEE \
        --customer kunde:geheim123:Muster-GmbH:kunde@example.com [--outbox DIR]

The first line on stdout is "listening on http://127.0.0.1:PORT" (--port 0 picks a free port).
"""
import argparse, hashlib, json, os, re, secrets, sys, threading, time, uuid
from datetime import date, datetime, timedelta, timezone
from decimal import Decimal, ROUND_HALF_UP
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import unquote

LOCK = threading.Lock()
STAGE_LABELS = {
    "REQUEST": "Anfrage", "OFFER_IN_PROGRESS": "Angebot in Bearbeitung", "OFFER_SENT": "Angebot versendet",
    "OFFER_REJECTED": "Angebot abgelehnt", "REVISION_REQUESTED": "Überarbeitung angefordert",
    "COMMISSIONED": "Beauftragt – technische Prüfung offen",
    "PRICE_APPROVAL": "Beauftragt – Preisänderung braucht Kundenfreigabe", "RELEASED": "Technisch freigegeben",
    "PRODUCTION": "In Fertigung", "FINISHED": "Fertiggestellt", "DELIVERED": "Geliefert / abgeholt",
    "CANCELLED": "Storniert",
}
PRODUCTION = ["NONE", "PRODUCTION", "FINISHED", "DELIVERED"]
CAD = {"step", "stp", "dxf"}


class Refused(Exception):
    def __init__(self, status, code):
        super().__init__(code)
        self.status, self.code = status, code


def now_ms():
    return int(time.time() * 1000)


def sha256(data):
    return hashlib.sha256(data).hexdigest()


class Shop:
    def __init__(self, args):
        self.shop = args.shop
        self.max_file, self.max_drawing = args.max_file_bytes, args.max_drawing_bytes
        self.outbox = args.outbox
        self.users, self.tokens, self.invitations, self.resets = {}, {}, {}, {}
        self.requests, self.drafts = {}, {}
        self.catalog = {"version": 0, "fingerprint": "", "services": [], "history": []}
        self.mails = 0
        for spec in args.staff:
            name, password, role = (spec.split(":") + ["OWNER"])[:3]
            self.add_user(name, password, role)
        for spec in args.customer:
            name, password, company, email = (spec.split(":") + ["", ""])[:4]
            self.add_user(name, password, "CUSTOMER", company=company, email=email)

    def add_user(self, username, password, role, company="", email=""):
        user = {"userId": "U-" + uuid.uuid4().hex[:12], "shopId": self.shop, "username": username,
                "password": password, "role": role, "email": email or f"{username}@example.com",
                "displayName": username, "active": True, "customerCompany": company,
                "customerId": "KD-" + uuid.uuid4().hex[:10] if role == "CUSTOMER" else ""}
        self.users[user["userId"]] = user
        return user

    def mail(self, to, subject, body):
        self.mails += 1
        text = f"To: {to}\nSubject: {subject}\n\n{body}\n"
        print(f"MAIL to={to} subject={subject}", flush=True)
        if self.outbox:
            os.makedirs(self.outbox, exist_ok=True)
            with open(os.path.join(self.outbox, f"{self.mails:04d}-{subject.split()[0].lower()}.txt"), "w") as f:
                f.write(text)

    # ---- accounts -------------------------------------------------------------------------
    def account(self, u):
        return {k: u[k] for k in ("userId", "shopId", "customerId", "username", "email", "displayName", "role", "active")}

    def login(self, body):
        user = next((u for u in self.users.values() if u["username"] == body.get("username")), None)
        if user is None or user["password"] != body.get("password"):
            raise Refused(401, "invalid_credentials")
        if body.get("portalCode") not in (None, self.shop):
            raise Refused(401, "invalid_portal_code")
        if not user["active"]:
            raise Refused(403, "account_inactive")
        token = secrets.token_urlsafe(24)
        self.tokens[token] = user["userId"]
        return {"accessToken": token, "userId": user["userId"], "role": user["role"], "shopId": self.shop,
                "customerId": user["customerId"], "customerCompany": user["customerCompany"],
                "customerEmail": user["email"] if user["role"] == "CUSTOMER" else ""}

    def owner(self, user):
        if user["role"] != "OWNER":
            raise Refused(403, "forbidden")

    def staff(self, user):
        if user["role"] == "CUSTOMER":
            raise Refused(403, "forbidden")

    def user_of(self, user, uid):
        self.owner(user)
        if uid not in self.users:
            raise Refused(404, "not_found")
        return self.users[uid]

    def invite(self, user, body):
        self.owner(user)
        email, role = (body.get("email") or "").strip(), body.get("role")
        if "@" not in email:
            raise Refused(400, "invalid_email")
        if role not in ("EMPLOYEE", "CUSTOMER"):
            raise Refused(400, "role_not_allowed")
        token = secrets.token_urlsafe(24)
        inv = {"invitationId": "I-" + uuid.uuid4().hex[:12], "email": email, "role": role,
               "expiresAt": (datetime.now(timezone.utc) + timedelta(days=7)).isoformat(timespec="seconds")}
        self.invitations[token] = inv
        self.mail(email, "Einladung zu SelnoTra", f"Einladungslink: selnotra://einladung?token={token}")
        return inv

    def accept(self, body):
        inv = self.invitations.pop(body.get("token") or "", None)
        if inv is None:
            raise Refused(404, "invalid_token")
        if any(u["username"] == body.get("username") for u in self.users.values()):
            self.invitations[body["token"]] = inv
            raise Refused(409, "username_taken")
        if len(body.get("password") or "") < 8:
            self.invitations[body["token"]] = inv
            raise Refused(400, "password_too_short")
        user = self.add_user(body["username"], body["password"], inv["role"], email=inv["email"])
        return {"userId": user["userId"]}

    def update_user(self, user, uid, body):
        target = self.user_of(user, uid)
        if any(u["username"] == body.get("username") and u is not target for u in self.users.values()):
            raise Refused(409, "username_taken")
        if body.get("role") not in ("OWNER", "EMPLOYEE", "CUSTOMER") or not body.get("username"):
            raise Refused(400, "invalid_account")
        for key in ("username", "email", "displayName", "role"):
            target[key] = body[key]
        return self.account(target)

    def set_status(self, user, uid, body):
        target = self.user_of(user, uid)
        if target is user:
            raise Refused(409, "own_account")
        target["active"] = bool(body.get("active"))
        if not target["active"]:
            self.drop_tokens(uid)
        return self.account(target)

    def delete_user(self, user, uid):
        target = self.user_of(user, uid)
        if target is user:
            raise Refused(409, "own_account")
        del self.users[uid]
        self.drop_tokens(uid)
        return {}

    def drop_tokens(self, uid):
        for token in [t for t, u in self.tokens.items() if u == uid]:
            del self.tokens[token]

    def password_reset(self, body):
        user = next((u for u in self.users.values() if u["email"] == (body.get("email") or "").strip()), None)
        if user is not None and user["active"]:
            token = secrets.token_urlsafe(24)
            self.resets[token] = user["userId"]
            self.mail(user["email"], "Passwort zurücksetzen", f"Link: selnotra://passwort?token={token}")
        return {}

    # ---- add-on catalog -------------------------------------------------------------------
    def catalog_json(self):
        return {"shopId": self.shop, "version": self.catalog["version"],
                "fingerprint": self.catalog["fingerprint"], "services": self.catalog["services"]}

    def publish_catalog(self, user, body):
        self.staff(user)
        if body.get("expectedVersion") != self.catalog["version"]:
            raise Refused(409, "version_conflict")
        services = body.get("services") or []
        self.catalog.update(version=self.catalog["version"] + 1, services=services,
                            fingerprint=sha256(json.dumps(services, sort_keys=True).encode()))
        self.catalog["history"].append({"version": self.catalog["version"], "summary": body.get("summary", ""),
                                        "by": user["userId"], "at": now_ms()})
        return {"shopId": self.shop, "version": self.catalog["version"], "fingerprint": self.catalog["fingerprint"]}

    def price_addons(self, addons):
        """The shop's own quote of a request's add-ons from its published catalog (AddOnCodec quote shape).
        Priced here: the service's base price, or the replacement price of one chosen variant, times the amount
        (pieces, or the given metres, m², kg), plus setup and the minimum's top-up, with processing plus waiting
        days. Any other price rule (surcharges, quantity tiers, material prices and limits, hours, rush tiers,
        order of work) the stand-in leaves to the technical review."""
        def num(v):
            v = str(v or "").strip()
            return Decimal(v.replace(",", ".")) if re.fullmatch(r"\d{1,12}([.,]\d{1,6})?", v) else None

        def cents(d):
            return int(d.quantize(Decimal(1), rounding=ROUND_HALF_UP))

        services = {s["id"]: s for s in self.catalog["services"]}
        part = addons.get("part") or {}
        pieces = int(part["pieces"]) if re.fullmatch(r"\d{1,6}", str(part.get("pieces", "")).strip()) else None
        lines = []
        for sel in addons.get("selections") or []:
            s = services.get(sel.get("serviceId"))
            picks = {g: [p.strip() for p in str(v).split(",") if p.strip()] for g, v in (sel.get("options") or {}).items()}
            opts = [o for g in (s or {}).get("optionGroups", []) for o in g.get("options", [])
                    if o["id"] in picks.get(g["id"], []) and o.get("enabled") and not o.get("archived")]
            line = {"serviceId": sel.get("serviceId"), "kind": (s or {}).get("kind", "CUSTOM"),
                    "name": (s or {}).get("name", sel.get("serviceId")), "unit": (s or {}).get("unit", "PIECE"),
                    "optionLabels": [(o["label"] + " " + o.get("colorName", "").strip()).strip() for o in opts],
                    "amount": "", "pieces": pieces or None, "workCents": 0, "discountCents": 0, "surchargeCents": 0,
                    "setupCents": 0, "minimumTopUpCents": 0, "netCents": 0, "extraWorkingDays": None,
                    "state": "REVIEW_REQUIRED", "messages": ["Der Preis wird bei der technischen Prüfung festgelegt."]}
            lines.append(line)
            if s is None or not s.get("enabled"):
                line.update(state="NOT_AVAILABLE", messages=["Diese Leistung wird vom Betrieb nicht angeboten."])
                continue
            days = [str(s.get(k, "")).strip() for k in ("processingDays", "waitingDays")]
            if any(d and not re.fullmatch(r"\d{1,3}", d) for d in days) or not any(days):
                continue
            line["extraWorkingDays"] = sum(int(d) for d in days if d)
            amount = {"PIECE": pieces and Decimal(pieces), "FLAT": Decimal(1)}.get(line["unit"], num(sel.get("amount")))
            replacements = [num(o.get("unitPriceCents")) for o in opts if num(o.get("unitPriceCents")) is not None]
            base = replacements[0] if len(replacements) == 1 else num(s.get("unitPriceCents"))
            other = line["unit"] == "HOUR" or len(replacements) > 1 or addons.get("tier", "STANDARD") != "STANDARD" or \
                s.get("dependsOn") is not None or any(s.get(k) for k in (
                    "tiers", "surcharges", "materialPrices", "materialGroups", "minThicknessMm", "maxThicknessMm",
                    "minPieces", "maxPieces", "maxLengthMm", "maxWidthMm", "maxHeightMm")) or \
                any(o.get(k) for o in opts for k in ("surchargePercent", "flatSurchargeCents", "addPerUnitCents",
                                                    "perPieceCents", "minimumCents"))
            if other or base is None or not amount or not pieces:
                continue
            work, setup = cents(base * amount), cents(num(s.get("setupCents")) or Decimal(0))
            top = max(0, cents(num(s.get("minimumCents")) or Decimal(0)) - work - setup)
            text = format(amount.normalize(), "f").replace(".", ",")
            line.update(amount=text, workCents=work, setupCents=setup, minimumTopUpCents=top, netCents=work + setup + top,
                        state="PRICED", messages=[])
        days = [l["extraWorkingDays"] for l in lines]
        return {"catalogVersion": self.catalog["version"], "catalogFingerprint": self.catalog["fingerprint"],
                "lines": lines, "netCents": sum(l["netCents"] for l in lines if l["state"] == "PRICED"),
                "extraWorkingDays": None if None in days else sum(days),
                "complete": all(l["state"] == "PRICED" for l in lines), "partDays": addons.get("partDays", 0)}

    # ---- requests -------------------------------------------------------------------------
    def request_of(self, user, rid):
        req = self.requests.get(rid)
        if req is None or (user["role"] == "CUSTOMER" and req["customerId"] != user["customerId"]) or \
                (user["role"] != "CUSTOMER" and req["status"] == "DRAFT"):
            raise Refused(404, "not_found")
        return req

    def create_request(self, user, body):
        if user["role"] != "CUSTOMER":
            raise Refused(403, "forbidden")
        try:
            rid = str(uuid.UUID(body.get("requestId", "")))
        except ValueError:
            raise Refused(400, "invalid_request_id")
        old = self.requests.get(rid)
        if old is not None and (old["customerId"] != user["customerId"] or old["status"] != "DRAFT"):
            raise Refused(409, "request_exists")
        if not isinstance(body.get("quantity"), int) or body["quantity"] < 1:
            raise Refused(400, "invalid_quantity")
        if body.get("intent") == "DIRECT" and (body.get("confirmed") is not True or not body.get("confirmationTextSha256")):
            raise Refused(400, "confirmation_missing")
        files = body.get("files") or []
        for f in files:
            name, ext = f.get("fileName", ""), f.get("fileName", "").rsplit(".", 1)[-1].lower()
            if not name or len(name) > 255 or "/" in name or "\\" in name or name in (".", "..") \
                    or ext not in CAD | {"pdf"} or not re.fullmatch("[0-9a-f]{64}", f.get("sha256", "")):
                raise Refused(400, "invalid_file")
            if not 1 <= f.get("sizeBytes", 0) <= (self.max_drawing if ext == "pdf" else self.max_file):
                raise Refused(413, "file_too_large")
        request = {k: v for k, v in body.items() if k not in ("requestId", "files")}
        if body.get("addOns"):
            request["addOnQuote"] = self.price_addons(body["addOns"])
        self.requests[rid] = {"requestId": rid, "shopId": self.shop, "customerId": user["customerId"],
                              "customerCompany": user["customerCompany"], "customerEmail": user["email"],
                              "status": "DRAFT", "createdAt": datetime.now(timezone.utc).isoformat(),
                              "request": request,
                              "declared": files, "files": {}, "offers": [], "order": None}
        return {"requestId": rid, "status": "DRAFT"}

    def upload(self, user, rid, headers, data):
        req = self.request_of(user, rid)
        if req["status"] != "DRAFT":
            raise Refused(409, "request_submitted")
        name = unquote(headers.get("X-File-Name", ""))
        declared = next((f for f in req["declared"] if f["fileName"] == name), None)
        if declared is None:
            raise Refused(400, "file_not_declared")
        if str(len(data)) != headers.get("X-File-Size") or sha256(data) != headers.get("X-Content-SHA256", "").lower() \
                or sha256(data) != declared["sha256"] or len(data) != declared["sizeBytes"]:
            raise Refused(400, "integrity_mismatch")
        req["files"][name] = {"fileId": "F-" + uuid.uuid4().hex[:12], "fileName": name, "sizeBytes": len(data),
                              "sha256": sha256(data), "bytes": data}
        return {"fileId": req["files"][name]["fileId"], "sizeBytes": len(data), "sha256": sha256(data)}

    def submit(self, user, rid):
        req = self.request_of(user, rid)
        if any(f["fileName"] not in req["files"] for f in req["declared"]):
            raise Refused(409, "files_missing")
        if req["status"] == "DRAFT":
            req["status"] = "SUBMITTED"
            req["order"] = {"version": 0, "intent": "QUOTE", "commissionedAt": 0, "channel": "", "commissionedBy": "",
                            "evidence": "", "commissionedGrossCents": 0, "commissionedPriceBinding": False,
                            "technicalRelease": False, "releasedGrossCents": 0, "approvedPriceCents": 0,
                            "priceApprovalEvidence": "", "offerDecision": "", "offerDecisionRef": "",
                            "production": "NONE", "cancelledAt": 0, "cancelReason": "", "log": []}
            if req["request"].get("intent") == "DIRECT":
                r, at = req["request"], now_ms()
                self.changed(req, user, "Direktauftrag des Kunden", lambda o: o.update(
                    intent="DIRECT", commissionedAt=at, channel="CUSTOMER_APP", commissionedBy=user["displayName"],
                    evidence=r.get("evidence", ""), commissionedGrossCents=r.get("grossCents", 0),
                    commissionedPriceBinding=bool(r.get("priceBinding"))))
            else:
                self.changed(req, user, "Angebot angefordert", lambda o: None)
        return {"requestId": rid, "status": "SUBMITTED"}

    def request_json(self, req):
        out = {k: req[k] for k in ("requestId", "shopId", "customerId", "customerCompany", "customerEmail",
                                   "status", "createdAt", "request")}
        if req["order"] is not None:
            out["order"] = dict(req["order"], stage=self.stage(req))
        return out

    def list_requests(self, user):
        return {"requests": [self.request_json(r) for r in self.requests.values()
                             if (r["customerId"] == user["customerId"] if user["role"] == "CUSTOMER"
                                 else r["status"] != "DRAFT")]}

    def list_files(self, user, rid):
        req = self.request_of(user, rid)
        if user["role"] != "CUSTOMER" and req["status"] == "SUBMITTED":
            req["status"] = "RECEIVED"
        return {"files": [{k: f[k] for k in ("fileId", "fileName", "sizeBytes", "sha256")} for f in req["files"].values()]}

    def file(self, user, rid, fid):
        f = next((f for f in self.request_of(user, rid)["files"].values() if f["fileId"] == fid), None)
        if f is None:
            raise Refused(404, "not_found")
        return f["bytes"]

    # ---- offers ---------------------------------------------------------------------------
    def offer_json(self, req, offer):
        out = {k: v for k, v in offer.items() if k not in ("pdf", "grossCents", "decisions")}
        if offer["decisionStatus"] == "OPEN" and offer["validUntil"] and offer["validUntil"] < date.today().isoformat():
            out["decisionStatus"] = "EXPIRED"
        return out

    def offers(self, user, rid):
        req = self.request_of(user, rid)
        return {"offers": [self.offer_json(req, o) for o in req["offers"]
                           if user["role"] != "CUSTOMER" or o["status"] == "PUBLISHED"]}

    def publish_offer(self, user, rid, body):
        self.staff(user)
        req = self.request_of(user, rid)
        number, version = body.get("offerNumber", ""), body.get("version")
        if not re.fullmatch("AN-[A-Z0-9-]{1,60}-[0-9]{2,4}", number) or not isinstance(version, int) or version < 1:
            raise Refused(400, "invalid_offer")
        old = next((o for o in req["offers"] if o["offerNumber"] == number and o["version"] == version), None)
        if old is not None and old["decisionStatus"] != "OPEN":
            raise Refused(409, "offer_decided")
        pdf = render_pdf(body, req)
        offer = {"offerId": old["offerId"] if old else "O-" + uuid.uuid4().hex[:12], "shopId": self.shop,
                 "requestId": rid, "customerId": req["customerId"], "requestNumber": body.get("requestNumber", ""),
                 "offerNumber": number, "version": version, "approvalStatus": "APPROVED", "status": "PUBLISHED",
                 "pdfSizeBytes": len(pdf), "pdfSha256": sha256(pdf), "validUntil": body.get("validUntil", ""),
                 "decisionStatus": "OPEN", "customerDecision": None, "pdf": pdf,
                 "grossCents": body.get("grossCents", 0), "decisions": {}}
        req["offers"] = [o for o in req["offers"] if o is not old] + [offer]
        self.changed(req, user, "Angebot an den Kunden übertragen", lambda o: None, note=f"{number} V{version}")
        return self.offer_json(req, offer)

    def offer_of(self, user, rid, number, version):
        req = self.request_of(user, rid)
        offer = next((o for o in req["offers"] if o["offerNumber"] == number and str(o["version"]) == version), None)
        if offer is None or (user["role"] == "CUSTOMER" and offer["status"] != "PUBLISHED"):
            raise Refused(404, "not_found")
        return req, offer

    def decide(self, user, rid, number, version, body):
        if user["role"] != "CUSTOMER":
            raise Refused(403, "forbidden")
        req, offer = self.offer_of(user, rid, number, version)
        key, decision = body.get("idempotencyKey", ""), body.get("decision")
        if key in offer["decisions"]:
            return dict(offer["decisions"][key], replayed=True)
        if decision not in ("ACCEPTED", "REJECTED", "REVISION_REQUESTED"):
            raise Refused(400, "invalid_decision")
        if body.get("pdfSha256") != offer["pdfSha256"]:
            raise Refused(409, "pdf_mismatch")
        if self.offer_json(req, offer)["decisionStatus"] != "OPEN":
            raise Refused(409, "offer_closed")
        reason = body.get("reason", "")
        if decision == "REVISION_REQUESTED" and not reason.strip():
            raise Refused(400, "revision_text_missing")
        at = now_ms()
        offer["decisionStatus"] = decision
        offer["customerDecision"] = {"decision": decision, "decidedAtEpochMs": at, "reason": reason}
        ref = f"{number} V{version}"

        def apply(o):
            o["offerDecision"], o["offerDecisionRef"] = {"REVISION_REQUESTED": "REVISION"}.get(decision, decision), ref
            if decision == "ACCEPTED" and not o["commissionedAt"]:
                o.update(commissionedAt=at, channel="OFFER_ACCEPTED", commissionedBy=user["displayName"],
                         commissionedGrossCents=offer["grossCents"], commissionedPriceBinding=True,
                         evidence=f"Angebot {ref} vom Kunden angenommen")
        event = {"ACCEPTED": "Angebot angenommen", "REJECTED": "Angebot abgelehnt",
                 "REVISION_REQUESTED": "Überarbeitung angefordert"}[decision]
        self.changed(req, user, event, apply, note=reason)
        answer = {"decisionId": "D-" + uuid.uuid4().hex[:12], "offerNumber": number, "version": offer["version"],
                  "decision": decision, "decidedAtEpochMs": at, "reason": reason, "replayed": False}
        offer["decisions"][key] = answer
        return answer

    # ---- office drafts --------------------------------------------------------------------
    def save_draft(self, user, rid, body):
        self.staff(user)
        self.request_of(user, rid)
        drafts = self.drafts.setdefault(rid, [])
        draft = {"requestId": rid, "revision": len(drafts) + 1, "offerNumber": body.get("offerNumber", ""),
                 "version": body.get("version", 0), "grossCents": body.get("grossCents", 0),
                 "note": body.get("note", ""), "savedBy": user["userId"], "savedAtEpochMs": now_ms()}
        drafts.append(draft)
        return draft

    def list_drafts(self, user, rid):
        self.staff(user)
        self.request_of(user, rid)
        return {"drafts": self.drafts.get(rid, [])}

    # ---- order state ----------------------------------------------------------------------
    def stage(self, req):
        o = req["order"]
        if o["cancelledAt"]:
            return "CANCELLED"
        if o["production"] != "NONE":
            return o["production"]
        if o["commissionedAt"]:
            if o["releasedGrossCents"] > max(o["commissionedGrossCents"], o["approvedPriceCents"]):
                return "PRICE_APPROVAL"
            return "RELEASED" if o["technicalRelease"] else "COMMISSIONED"
        if o["offerDecision"] == "REVISION":
            return "REVISION_REQUESTED"
        if o["offerDecision"] == "REJECTED":
            return "OFFER_REJECTED"
        return "OFFER_SENT" if any(x["status"] == "PUBLISHED" for x in req["offers"]) else \
            "OFFER_IN_PROGRESS" if req["offers"] else "REQUEST"

    def changed(self, req, user, event, apply, note=""):
        before = self.stage(req)
        apply(req["order"])
        o = req["order"]
        o["version"] += 1
        o["log"].append({"at": now_ms(), "actor": user["displayName"], "event": event,
                         "from": STAGE_LABELS[before], "to": STAGE_LABELS[self.stage(req)], "note": note[:500]})

    def step(self, user, rid, action, body):
        req = self.request_of(user, rid)
        o = req["order"]
        if o is None:
            raise Refused(409, "not_submitted")
        if body.get("expectedVersion") != o["version"]:
            raise Refused(409, "version_conflict")
        if user["role"] == "CUSTOMER" and action != "price-approval":
            raise Refused(403, "forbidden")
        if o["cancelledAt"]:
            raise Refused(409, "order_cancelled")
        at, who = now_ms(), user["displayName"]
        if action == "record":
            if o["commissionedAt"]:
                raise Refused(409, "already_an_order")
            if not (body.get("evidence") or "").strip():
                raise Refused(400, "evidence_missing")
            self.changed(req, user, "Kundenauftrag vom Betrieb erfasst", lambda o: o.update(
                intent=o["intent"] or "MANUAL", commissionedAt=at, channel=body.get("channel", ""),
                commissionedBy=who, evidence=body["evidence"], commissionedGrossCents=body.get("grossCents", 0),
                commissionedPriceBinding=bool(body.get("priceBinding"))), note=body["evidence"])
        elif action == "release":
            if not o["commissionedAt"]:
                raise Refused(409, "not_an_order")
            self.changed(req, user, "Technisch freigegeben", lambda o: o.update(
                technicalRelease=True, releasedGrossCents=body.get("releasedGrossCents", 0)))
        elif action == "withdraw-release":
            if not o["technicalRelease"] or o["production"] != "NONE":
                raise Refused(409, "invalid_transition")
            self.changed(req, user, "Technische Freigabe zurückgenommen", lambda o: o.update(technicalRelease=False))
        elif action == "price-approval":
            if user["role"] == "CUSTOMER":
                if body.get("confirmed") is not True or not body.get("confirmationTextSha256"):
                    raise Refused(400, "confirmation_missing")
                amount, evidence = body.get("approvedGrossCents", 0), "Preisänderung in der App vom Kunden bestätigt"
            else:
                if not (body.get("evidence") or "").strip():
                    raise Refused(400, "evidence_missing")
                amount = o["releasedGrossCents"]
                evidence = f"Vom Betrieb erfasst ({body.get('channel', '')}): {body['evidence']}"
            self.changed(req, user, "Preisänderung vom Kunden freigegeben", lambda o: o.update(
                approvedPriceCents=max(o["approvedPriceCents"], amount), priceApprovalEvidence=evidence))
        elif action == "advance":
            target = body.get("to")
            if target not in PRODUCTION[1:] or PRODUCTION.index(target) != PRODUCTION.index(o["production"]) + 1:
                raise Refused(409, "invalid_transition")
            if not o["technicalRelease"] or not o["commissionedAt"]:
                raise Refused(409, "not_released")
            if self.stage(req) == "PRICE_APPROVAL":
                raise Refused(409, "price_approval_missing")
            self.changed(req, user, "Status geändert", lambda o: o.update(production=target))
        elif action == "cancel":
            if not (body.get("reason") or "").strip():
                raise Refused(400, "reason_missing")
            if o["production"] == "DELIVERED":
                raise Refused(409, "already_delivered")
            self.changed(req, user, "Storniert", lambda o: o.update(cancelledAt=at, cancelReason=body["reason"]),
                         note=body["reason"])
        else:
            raise Refused(404, "unknown_step")
        return dict(o, stage=self.stage(req))


def pdf_text(value):
    text = str(value).replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    return text.encode("cp1252", "replace")


def render_pdf(body, req):
    """A one-page final offer PDF, marked SERVER_FINAL_OFFER with request and offer number."""
    euro = lambda cents: f"{cents // 100},{cents % 100:02d} EUR"
    lines = [
        f"ANGEBOT {body['offerNumber']} - Version {body['version']}",
        f"Vorgang {body.get('requestNumber', '')} - Referenz {body.get('reference', '')}",
        f"Kunde: {req['customerCompany']} ({req['customerEmail']})",
        f"{body.get('quantity', '')} Stk. {body.get('material', '')} {body.get('thicknessMm', '')} mm",
        f"Netto {euro(body.get('netCents', 0))}, USt {euro(body.get('vatCents', 0))}, "
        f"Brutto {euro(body.get('grossCents', 0))}",
        f"Gueltig bis {body.get('validUntil', '')}",
        body.get("revisionNote", ""),
        "DURCH EINE BERECHTIGTE MITARBEITERIN ODER EINEN BERECHTIGTEN MITARBEITER FREIGEGEBEN",
        f"Freigegeben von {body.get('approvedBy', '')}",
    ]
    content = b"BT /F1 9 Tf 50 780 Td 14 TL " + b" ".join(b"(" + pdf_text(l) + b") '" for l in lines) + b" ET"
    info = (b"<< /Producer (shop_server stand-in) /SelnoTraDocument (SERVER_FINAL_OFFER) /SelnoTraRequest ("
            + pdf_text(body.get("requestNumber", "")) + b") /SelnoTraOffer (" + pdf_text(body["offerNumber"]) + b") >>")
    objects = [
        b"<< /Type /Catalog /Pages 2 0 R >>",
        b"<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        b"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        b"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        b"<< /Length %d >>\nstream\n" % len(content) + content + b"\nendstream",
        info,
    ]
    out, offsets = bytearray(b"%PDF-1.4\n"), []
    for i, obj in enumerate(objects, 1):
        offsets.append(len(out))
        out += b"%d 0 obj\n" % i + obj + b"\nendobj\n"
    xref = len(out)
    out += b"xref\n0 %d\n0000000000 65535 f \n" % (len(objects) + 1)
    out += b"".join(b"%010d 00000 n \n" % o for o in offsets)
    out += b"trailer\n<< /Size %d /Root 1 0 R /Info 6 0 R >>\nstartxref\n%d\n%%%%EOF\n" % (len(objects) + 1, xref)
    return bytes(out)


def handler_for(shop):
    class Handler(BaseHTTPRequestHandler):
        protocol_version = "HTTP/1.1"

        def log_message(self, fmt, *args):
            pass

        def answer(self, status, payload, headers=None):
            data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
            self.send_response(status)
            kind = "application/json" if not isinstance(payload, bytes) else \
                "application/pdf" if payload.startswith(b"%PDF-") else "application/octet-stream"
            self.send_header("Content-Type", kind)
            self.send_header("Content-Length", str(len(data)))
            for k, v in (headers or {}).items():
                self.send_header(k, v)
            self.end_headers()
            self.wfile.write(data)

        def handle_any(self, method):
            length = int(self.headers.get("Content-Length") or 0)
            raw = self.rfile.read(length) if length else b""
            path = self.path.split("?")[0].rstrip("/")
            parts = [unquote(p) for p in path.split("/")[2:]] if path.startswith("/v1/") else []
            try:
                with LOCK:
                    status, payload, headers = 200, self.route(method, parts, raw), None
                    if isinstance(payload, bytes):
                        headers = {"X-File-Size": str(len(payload)), "X-Content-SHA256": sha256(payload)}
            except Refused as r:
                status, payload, headers = r.status, {"error": r.code}, None
            except (ValueError, KeyError, TypeError):
                status, payload, headers = 400, {"error": "bad_request"}, None
            self.answer(status, payload, headers)

        def body(self, raw):
            value = json.loads(raw or b"{}")
            if not isinstance(value, dict):
                raise ValueError("object expected")
            return value

        def route(self, method, p, raw):
            if method == "GET" and p == ["capabilities"]:
                return {"maxFileBytes": shop.max_file, "maxDrawingBytes": shop.max_drawing}
            if method == "POST" and p[:2] == ["auth", "login"]:
                return shop.login(self.body(raw))
            if method == "POST" and p[:2] == ["auth", "password-reset"]:
                return shop.password_reset(self.body(raw))
            if method == "POST" and p == ["invitations", "accept"]:
                return shop.accept(self.body(raw))
            auth = self.headers.get("Authorization", "")
            uid = shop.tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
            if uid is None or uid not in shop.users:
                raise Refused(401, "unauthorized")
            user = shop.users[uid]
            if method == "POST" and p == ["auth", "logout"]:
                shop.tokens.pop(auth[7:], None)
                return {}
            if len(p) < 3 or p[0] != "shops":
                raise Refused(404, "not_found")
            if p[1] != shop.shop:
                raise Refused(403, "forbidden")
            rest, n = p[2:], len(p) - 2
            if rest == ["addon-catalog"]:
                return shop.catalog_json() if method == "GET" else shop.publish_catalog(user, self.body(raw))
            if rest == ["users"] and method == "GET":
                shop.owner(user)
                return {"users": [shop.account(u) for u in shop.users.values()]}
            if rest == ["invitations"] and method == "POST":
                return shop.invite(user, self.body(raw))
            if rest[0] == "users" and n == 2:
                return shop.update_user(user, rest[1], self.body(raw)) if method == "PUT" else shop.delete_user(user, rest[1])
            if rest[0] == "users" and n == 3 and rest[2] == "status":
                return shop.set_status(user, rest[1], self.body(raw))
            if rest == ["requests"]:
                return shop.list_requests(user) if method == "GET" else shop.create_request(user, self.body(raw))
            if rest[0] != "requests" or n < 3:
                raise Refused(404, "not_found")
            rid, sub = rest[1], rest[2:]
            if sub == ["files"]:
                return shop.list_files(user, rid) if method == "GET" else shop.upload(user, rid, self.headers, raw)
            if sub[0] == "files" and len(sub) == 2:
                return shop.file(user, rid, sub[1])
            if sub == ["submit"]:
                return shop.submit(user, rid)
            if sub == ["offers"]:
                return shop.offers(user, rid) if method == "GET" else shop.publish_offer(user, rid, self.body(raw))
            if sub[0] == "offers" and len(sub) == 5 and sub[2] == "versions" and sub[4] == "pdf":
                return shop.offer_of(user, rid, sub[1], sub[3])[1]["pdf"]
            if sub[0] == "offers" and len(sub) == 5 and sub[2] == "versions" and sub[4] == "decision":
                return shop.decide(user, rid, sub[1], sub[3], self.body(raw))
            if sub == ["offer-drafts"]:
                return shop.list_drafts(user, rid) if method == "GET" else shop.save_draft(user, rid, self.body(raw))
            if sub[0] == "order" and len(sub) == 2 and method == "POST":
                return shop.step(user, rid, sub[1], self.body(raw))
            raise Refused(404, "not_found")

        def do_GET(self):
            self.handle_any("GET")

        def do_POST(self):
            self.handle_any("POST")

        def do_PUT(self):
            self.handle_any("PUT")

        def do_DELETE(self):
            self.handle_any("DELETE")

    return Handler


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--shop", default="SHOP-1")
    parser.add_argument("--staff", action="append", default=[], help="name:password[:OWNER|EMPLOYEE]")
    parser.add_argument("--customer", action="append", default=[], help="name:password:company:email")
    parser.add_argument("--outbox", default="", help="folder for outgoing mails")
    parser.add_argument("--max-file-bytes", type=int, default=100 * 1024 * 1024)
    parser.add_argument("--max-drawing-bytes", type=int, default=25 * 1024 * 1024)
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), handler_for(Shop(args)))
    print(f"listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    sys.exit(main())
