#!/usr/bin/env python3
"""Stand-in for the public services the wallet calls, for machines without internet.

One HTTPS server on 127.0.0.1:443 answers the EVM JSON-RPC endpoints, Blockscout's v2 API,
Blockstream's API, TronGrid, the Solana RPC endpoints, CoinGecko's API and the report host, by Host
and path, in each API's request and answer shape. Every answer is computed from ledger.json (the copy
in the state folder, re-read on each request); broadcasts and reports are appended to requests.log.
Usage: stub_server.py STATE_DIR  (STATE_DIR holds ledger.json, cert.pem and key.pem)
"""
import base64
import datetime
import hashlib
import json
import ssl
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

STATE_DIR = sys.argv[1] if len(sys.argv) > 1 else "."
B58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz"


def load_ledger():
    with open(f"{STATE_DIR}/ledger.json", encoding="utf-8") as handle:
        return json.load(handle)


def log_request(kind, host, path, body):
    with open(f"{STATE_DIR}/requests.log", "a", encoding="utf-8") as handle:
        handle.write(json.dumps({"kind": kind, "host": host, "path": path, "body": body}) + "\n")


# --- encodings the chains use ---------------------------------------------------------------

def b58encode(data):
    number = int.from_bytes(data, "big")
    text = ""
    while number:
        number, rest = divmod(number, 58)
        text = B58[rest] + text
    return "1" * (len(data) - len(data.lstrip(b"\0"))) + text


def b58decode(text):
    number = 0
    for char in text:
        number = number * 58 + B58.index(char)
    body = number.to_bytes((number.bit_length() + 7) // 8, "big")
    return b"\0" * (len(text) - len(text.lstrip("1"))) + body


def tron_hex(address):
    """A base58check TRON address as its 41-prefixed hex."""
    return b58decode(address)[:-4].hex()


def sha256d(data):
    return hashlib.sha256(hashlib.sha256(data).digest()).digest()


def keccak256(data):
    """Keccak-256 as Ethereum uses it (the original padding, not SHA3-256's)."""
    rotation = [[0, 36, 3, 41, 18], [1, 44, 10, 45, 2], [62, 6, 43, 15, 61], [28, 55, 25, 21, 56], [27, 20, 39, 8, 14]]
    round_constants = []
    register = 1
    for _ in range(24):
        constant = 0
        for bit in range(7):
            if register & 1:
                constant |= 1 << ((1 << bit) - 1)
            register = ((register << 1) ^ (0x71 if register & 0x80 else 0)) & 0xFF
        round_constants.append(constant)
    mask = (1 << 64) - 1

    def rol(value, shift):
        return ((value << shift) | (value >> (64 - shift))) & mask if shift else value

    rate = 136
    padded = bytearray(data) + b"\x01"
    while len(padded) % rate:
        padded.append(0)
    padded[-1] |= 0x80
    state = [[0] * 5 for _ in range(5)]
    for offset in range(0, len(padded), rate):
        block = padded[offset:offset + rate]
        for index in range(rate // 8):
            state[index % 5][index // 5] ^= int.from_bytes(block[index * 8:index * 8 + 8], "little")
        for constant in round_constants:
            column = [state[x][0] ^ state[x][1] ^ state[x][2] ^ state[x][3] ^ state[x][4] for x in range(5)]
            for x in range(5):
                delta = column[(x - 1) % 5] ^ rol(column[(x + 1) % 5], 1)
                for y in range(5):
                    state[x][y] ^= delta
            moved = [[0] * 5 for _ in range(5)]
            for x in range(5):
                for y in range(5):
                    moved[y][(2 * x + 3 * y) % 5] = rol(state[x][y], rotation[x][y])
            for x in range(5):
                for y in range(5):
                    state[x][y] = moved[x][y] ^ ((~moved[(x + 1) % 5][y]) & moved[(x + 2) % 5][y])
            state[0][0] ^= constant
    return b"".join(state[index % 5][index // 5].to_bytes(8, "little") for index in range(4))


def varint(value):
    out = bytearray()
    while True:
        byte = value & 0x7F
        value >>= 7
        out.append(byte | (0x80 if value else 0))
        if not value:
            return bytes(out)


def pb_field(number, value):
    """One protobuf field: ints as varints, bytes and strings length-delimited."""
    if isinstance(value, int):
        return varint(number << 3) + varint(value)
    if isinstance(value, str):
        value = value.encode()
    return varint((number << 3) | 2) + varint(len(value)) + value


# --- CoinGecko ------------------------------------------------------------------------------

def coin_price_at(coin, days_ago):
    anchors = sorted(coin["history"], key=lambda anchor: -anchor[0])
    if days_ago >= anchors[0][0]:
        return anchors[0][1]
    for (older_days, older_price), (newer_days, newer_price) in zip(anchors, anchors[1:]):
        if newer_days <= days_ago <= older_days:
            share = (older_days - days_ago) / (older_days - newer_days) if older_days != newer_days else 1
            return older_price + (newer_price - older_price) * share
    return coin["price"]


def coingecko(ledger, path, query):
    coins = ledger["coins"]
    if path == "/api/v3/simple/price":
        ids = query.get("ids", [""])[0].split(",")
        return {coin["id"]: {"usd": coin["price"]} for coin in coins if coin["id"] in ids}
    if path.startswith("/api/v3/simple/token_price/"):
        prices = {key.lower(): value for key, value in ledger["token_prices"].get(path.rsplit("/", 1)[1], {}).items()}
        asked = [item.lower() for item in query.get("contract_addresses", [""])[0].split(",") if item]
        return {contract: {"usd": prices[contract]} for contract in asked if contract in prices}
    if path == "/api/v3/coins/markets":
        ordered = sorted(coins, key=lambda coin: -coin["market_cap"])
        per_page = int(query.get("per_page", ["100"])[0])
        page = int(query.get("page", ["1"])[0])
        start = (page - 1) * per_page
        return [
            {"id": coin["id"], "symbol": coin["symbol"], "name": coin["name"], "current_price": coin["price"],
             "market_cap": coin["market_cap"], "market_cap_rank": rank, "price_change_percentage_24h": coin["change_24h"]}
            for rank, coin in enumerate(ordered, start=1)
        ][start:start + per_page]
    if path.startswith("/api/v3/coins/") and path.endswith("/market_chart"):
        coin = next((item for item in coins if item["id"] == path.split("/")[4]), None)
        if coin is None:
            return 404, {"error": "coin not found"}
        days = float(query.get("days", ["1"])[0])
        # CoinGecko's automatic granularity: 5-minutely for a day, hourly up to 90 days, daily beyond.
        step = 300 if days <= 1 else 3600 if days <= 90 else 86400
        now = int(time.time())
        start = now - int(days * 86400)
        prices = [[moment * 1000, coin_price_at(coin, (now - moment) / 86400)] for moment in range(start - start % step + step, now, step)]
        prices.append([now * 1000, coin["price"]])
        return {"prices": prices, "market_caps": [[point[0], coin["market_cap"]] for point in prices],
                "total_volumes": [[point[0], 0] for point in prices]}
    return 404, {"error": "Not found"}


# --- Ethereum: JSON-RPC and Blockscout ------------------------------------------------------

def eth_account(ledger, address):
    return ledger["ethereum"]["accounts"].get(address.lower(), {"balance": "0", "nonce": 0, "tokens": {}})


def evm_rpc(ledger, request, host, path):
    method, params = request.get("method"), request.get("params", [])
    chain = ledger["ethereum"]
    if method == "eth_getBalance":
        result = hex(int(eth_account(ledger, params[0])["balance"]))
    elif method == "eth_getTransactionCount":
        result = hex(eth_account(ledger, params[0])["nonce"])
    elif method == "eth_gasPrice":
        result = hex(chain["gas_price"])
    elif method == "eth_chainId":
        result = hex(chain["chain_id"])
    elif method == "eth_sendRawTransaction":
        raw = bytes.fromhex(params[0][2:])
        log_request("broadcast", host, path, params[0])
        result = "0x" + keccak256(raw).hex()
    else:
        return {"jsonrpc": "2.0", "id": request.get("id"), "error": {"code": -32601, "message": "the method does not exist"}}
    return {"jsonrpc": "2.0", "id": request.get("id"), "result": result}


def blockscout(ledger, path, query):
    chain = ledger["ethereum"]
    parts = path.split("/")
    if len(parts) < 6 or parts[3] != "addresses":
        return 404, {"message": "Not found"}
    address = parts[4].lower()

    def token_info(contract):
        token = chain["tokens"][contract]
        return {"address_hash": contract, "name": token["name"], "symbol": token["symbol"],
                "decimals": str(token["decimals"]), "type": "ERC-20"}

    def involved(item):
        return address in (item["from"].lower(), item["to"].lower())

    if parts[5] == "token-balances":
        return [{"token": token_info(contract), "token_id": None, "value": value}
                for contract, value in eth_account(ledger, address)["tokens"].items()]
    if parts[5] == "transactions":
        items = sorted(filter(involved, chain["transactions"]), key=lambda tx: tx["timestamp"], reverse=True)[:50]
        return {"items": [{"hash": tx["hash"], "from": {"hash": tx["from"]}, "to": {"hash": tx["to"]}, "value": tx["value"],
                           "timestamp": tx["timestamp"], "status": "ok", "result": "success"} for tx in items],
                "next_page_params": None}
    if parts[5] == "token-transfers":
        kind = query.get("type", ["ERC-20"])[0]
        items = sorted(filter(involved, chain["token_transfers"]), key=lambda tx: tx["timestamp"], reverse=True)[:50]
        return {"items": [{"transaction_hash": tx["hash"], "from": {"hash": tx["from"]}, "to": {"hash": tx["to"]},
                           "token": token_info(tx["token"]),
                           "total": {"value": tx["value"], "decimals": str(chain["tokens"][tx["token"]]["decimals"])},
                           "timestamp": tx["timestamp"], "type": "token_transfer"}
                          for tx in items if kind == "ERC-20"],
                "next_page_params": None}
    return 404, {"message": "Not found"}


# --- Bitcoin: Blockstream -------------------------------------------------------------------

def btc_utxos(ledger, address):
    transactions = ledger["bitcoin"]["transactions"]
    spent = {(vin["txid"], vin["vout"]) for tx in transactions for vin in tx["vin"]}
    return [(tx, index, output["value"]) for tx in transactions for index, output in enumerate(tx["vout"])
            if output["address"] == address and (tx["txid"], index) not in spent]


def btc_status(tx):
    confirmed = tx.get("block_time") is not None
    return {"confirmed": confirmed, "block_time": tx.get("block_time")} if confirmed else {"confirmed": False}


def blockstream(ledger, method, path, body, host):
    if method == "POST" and path == "/api/tx":
        raw = bytes.fromhex(body.strip())
        log_request("broadcast", host, path, body.strip())
        return "text", sha256d(raw)[::-1].hex()
    if path == "/api/fee-estimates":
        return ledger["bitcoin"]["fee_estimates"]
    parts = path.split("/")
    if len(parts) < 4 or parts[2] != "address":
        return 404, "Not found"
    address = parts[3]
    transactions = [tx for tx in ledger["bitcoin"]["transactions"]
                    if any(vin["address"] == address for vin in tx["vin"]) or any(out["address"] == address for out in tx["vout"])]
    if len(parts) == 4:
        stats = {}
        for key, confirmed in (("chain_stats", True), ("mempool_stats", False)):
            chosen = [tx for tx in transactions if (tx.get("block_time") is not None) == confirmed]
            stats[key] = {
                "funded_txo_count": sum(1 for tx in chosen for out in tx["vout"] if out["address"] == address),
                "funded_txo_sum": sum(out["value"] for tx in chosen for out in tx["vout"] if out["address"] == address),
                "spent_txo_count": sum(1 for tx in chosen for vin in tx["vin"] if vin["address"] == address),
                "spent_txo_sum": sum(vin["value"] for tx in chosen for vin in tx["vin"] if vin["address"] == address),
                "tx_count": len(chosen),
            }
        return {"address": address, **stats}
    if parts[4] == "utxo":
        return [{"txid": tx["txid"], "vout": index, "status": btc_status(tx), "value": value}
                for tx, index, value in btc_utxos(ledger, address)]
    if parts[4] == "txs":
        # Unconfirmed first, then newest block first, 25 at the most, as the explorer pages them.
        ordered = sorted(transactions, key=lambda tx: -(tx.get("block_time") or 2 ** 62))[:25]
        return [{"txid": tx["txid"], "status": btc_status(tx),
                 "vin": [{"txid": vin["txid"], "vout": vin["vout"],
                          "prevout": {"scriptpubkey_address": vin["address"], "value": vin["value"]}} for vin in tx["vin"]],
                 "vout": [{"scriptpubkey_address": out["address"], "value": out["value"]} for out in tx["vout"]]}
                for tx in ordered]
    return 404, "Not found"


# --- TRON: TronGrid -------------------------------------------------------------------------

def tron_transaction(contract_type, type_url, contract_body, extra=None):
    now = int(time.time() * 1000)
    block = hashlib.sha256(str(now // 3000).encode()).digest()
    contract = pb_field(1, contract_type) + pb_field(2, pb_field(1, type_url) + pb_field(2, contract_body))
    raw = (pb_field(1, block[6:8]) + pb_field(4, block[8:16]) + pb_field(8, now + 60_000)
           + pb_field(11, contract) + pb_field(14, now) + (pb_field(18, extra) if extra else b""))
    return raw


def trongrid(ledger, method, path, query, request, host):
    chain = ledger["tron"]
    accounts = chain["accounts"]
    if path.startswith("/v1/accounts/"):
        parts = path.split("/")
        address = parts[3]
        if len(parts) == 4:
            account = accounts.get(address)
            data = [] if account is None else [{
                "address": tron_hex(address), "balance": account["balance"],
                "trc20": [{contract: value} for contract, value in account["trc20"].items()]}]
            return {"data": data, "success": True, "meta": {"at": int(time.time() * 1000), "page_size": len(data)}}
        limit = int(query.get("limit", ["20"])[0])
        if parts[-1] == "trc20":
            items = [tx for tx in chain["trc20_transfers"] if address in (tx["from"], tx["to"])]
            items = sorted(items, key=lambda tx: -tx["block_timestamp"])[:limit]
            data = [{"transaction_id": tx["transaction_id"], "block_timestamp": tx["block_timestamp"], "from": tx["from"],
                     "to": tx["to"], "type": "Transfer", "value": tx["value"],
                     "token_info": {"address": tx["token"], "symbol": chain["tokens"][tx["token"]]["symbol"],
                                    "decimals": chain["tokens"][tx["token"]]["decimals"], "name": chain["tokens"][tx["token"]]["name"]}}
                    for tx in items]
        else:
            items = [tx for tx in chain["transactions"] if address in (tx["from"], tx["to"])]
            items = sorted(items, key=lambda tx: -tx["block_timestamp"])[:limit]
            data = [{"txID": tx["txID"], "block_timestamp": tx["block_timestamp"], "ret": [{"contractRet": "SUCCESS"}],
                     "raw_data": {"contract": [{"type": "TransferContract", "parameter": {"value": {
                         "owner_address": tron_hex(tx["from"]), "to_address": tron_hex(tx["to"]), "amount": tx["amount"]}}}]}}
                    for tx in items]
        return {"data": data, "success": True, "meta": {"at": int(time.time() * 1000), "page_size": len(data)}}
    if path == "/v1/trc20/info":
        asked = query.get("contract_list", [""])[0].split(",")
        return {"data": [{"contract_address": contract, "name": token["name"], "symbol": token["symbol"], "decimals": token["decimals"]}
                         for contract, token in chain["tokens"].items() if contract in asked], "success": True}
    if path == "/wallet/getaccountresource":
        account = accounts.get(request.get("address"))
        return {} if account is None else dict(account["resources"])
    if path == "/wallet/getchainparameters":
        return {"chainParameter": chain["chain_parameters"]}
    if path == "/wallet/getaccount":
        account = accounts.get(request.get("address"))
        return {} if account is None else {"address": request["address"], "balance": account["balance"]}
    if path == "/wallet/createtransaction":
        owner, receiver, amount = request["owner_address"], request["to_address"], int(request["amount"])
        if owner not in accounts:
            return {"Error": "class org.tron.core.exceptions.ContractValidateException : Validate TransferContract error, no OwnerAccount."}
        if accounts[owner]["balance"] < amount:
            return {"Error": "class org.tron.core.exceptions.ContractValidateException : Validate TransferContract error, balance is not sufficient."}
        body = pb_field(1, bytes.fromhex(tron_hex(owner))) + pb_field(2, bytes.fromhex(tron_hex(receiver))) + pb_field(3, amount)
        raw = tron_transaction(1, "type.googleapis.com/protocol.TransferContract", body)
        return {"visible": True, "txID": hashlib.sha256(raw).hexdigest(), "raw_data_hex": raw.hex(),
                "raw_data": {"contract": [{"type": "TransferContract", "parameter": {"value": {
                    "owner_address": owner, "to_address": receiver, "amount": amount},
                    "type_url": "type.googleapis.com/protocol.TransferContract"}}]}}
    if path in ("/wallet/triggersmartcontract", "/wallet/triggerconstantcontract"):
        owner, contract = request["owner_address"], request["contract_address"]
        token = chain["tokens"].get(contract)
        if token is None:
            return {"result": {"code": "CONTRACT_VALIDATE_ERROR", "message": "contract validate error : No contract or not a smart contract"}}
        data = keccak256(request["function_selector"].encode())[:4]
        data += bytes.fromhex(request.get("parameter", ""))
        body = (pb_field(1, bytes.fromhex(tron_hex(owner))) + pb_field(2, bytes.fromhex(tron_hex(contract)))
                + pb_field(4, data))
        raw = tron_transaction(31, "type.googleapis.com/protocol.TriggerSmartContract", body, int(request.get("fee_limit", 0)) or None)
        transaction = {"visible": True, "txID": hashlib.sha256(raw).hexdigest(), "raw_data_hex": raw.hex(),
                       "raw_data": {"contract": [{"type": "TriggerSmartContract", "parameter": {"value": {
                           "owner_address": owner, "contract_address": contract, "data": data.hex()},
                           "type_url": "type.googleapis.com/protocol.TriggerSmartContract"}}]}}
        answer = {"result": {"result": True}, "transaction": transaction}
        if path.endswith("triggerconstantcontract"):
            answer["energy_used"] = token["energy_used"]
            answer["constant_result"] = ["0" * 63 + "1"]
        return answer
    if path == "/wallet/broadcasttransaction":
        log_request("broadcast", host, path, request)
        if not request.get("signature"):
            return {"code": "SIGERROR", "message": "56616c6964617465207369676e6174757265206572726f72"}
        return {"result": True, "txid": hashlib.sha256(bytes.fromhex(request["raw_data_hex"])).hexdigest()}
    return 404, {"Error": "Not found"}


# --- Solana RPC -----------------------------------------------------------------------------

def solana_rpc(ledger, request, host, path):
    method, params = request.get("method"), request.get("params", [])
    chain = ledger["solana"]
    slot = max(item["slot"] for item in chain["signatures"]) + 10
    if method == "getBalance":
        result = {"context": {"slot": slot}, "value": chain["accounts"].get(params[0], 0)}
    elif method == "getLatestBlockhash":
        result = {"context": {"slot": slot}, "value": {"blockhash": chain["blockhash"], "lastValidBlockHeight": slot + 150}}
    elif method == "getSignaturesForAddress":
        limit = (params[1] if len(params) > 1 else {}).get("limit", 1000)
        items = sorted((item for item in chain["signatures"] if params[0] in item["accounts"]), key=lambda item: -item["slot"])[:limit]
        result = [{"signature": item["signature"], "slot": item["slot"], "err": item["err"], "memo": None,
                   "blockTime": item["block_time"], "confirmationStatus": "finalized"} for item in items]
    elif method == "sendTransaction":
        encoding = (params[1] if len(params) > 1 else {}).get("encoding", "base58")
        raw = base64.b64decode(params[0]) if encoding == "base64" else b58decode(params[0])
        log_request("broadcast", host, path, params[0])
        # The transaction's id is its first signature, after the one-byte signature count.
        result = b58encode(raw[1:65])
    else:
        return {"jsonrpc": "2.0", "id": request.get("id"), "error": {"code": -32601, "message": "Method not found"}}
    return {"jsonrpc": "2.0", "id": request.get("id"), "result": result}


# --- the server -----------------------------------------------------------------------------

class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, *args):
        pass

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def route(self, method):
        host = self.headers.get("Host", "").split(":")[0]
        url = urlparse(self.path)
        query = parse_qs(url.query)
        length = int(self.headers.get("Content-Length") or 0)
        body = self.rfile.read(length).decode("utf-8") if length else ""
        ledger = load_ledger()
        try:
            if host in ("cloudflare-eth.com", "ethereum-rpc.publicnode.com"):
                answer = evm_rpc(ledger, json.loads(body), host, url.path)
            elif host in ("api.mainnet-beta.solana.com", "solana-rpc.publicnode.com"):
                answer = solana_rpc(ledger, json.loads(body), host, url.path)
            elif host == "eth.blockscout.com":
                answer = blockscout(ledger, url.path, query)
            elif host == "blockstream.info":
                answer = blockstream(ledger, method, url.path, body, host)
            elif host == "api.trongrid.io":
                answer = trongrid(ledger, method, url.path, query, json.loads(body) if body else {}, host)
            elif host == "api.coingecko.com":
                answer = coingecko(ledger, url.path, query)
            elif host in ("reports.example", "reporting.example") and url.path == "/devinfo/api/version":
                answer = ledger["latest_version"]
            elif host in ("reports.example", "reporting.example") and method == "POST":
                log_request("report", host, url.path, {key: values[0] for key, values in parse_qs(body).items()})
                answer = {"code": 0, "msg": "ok"}
            else:
                answer = 404, {"error": "no such service here"}
        except (KeyError, ValueError, IndexError) as error:
            answer = 400, {"error": f"bad request: {error}"}
        status = 200
        if isinstance(answer, tuple) and isinstance(answer[0], int):
            status, answer = answer
        if isinstance(answer, tuple) and answer[0] == "text":
            payload, kind = answer[1].encode(), "text/plain"
        elif isinstance(answer, str):
            payload, kind = answer.encode(), "text/plain"
        else:
            payload, kind = json.dumps(answer).encode(), "application/json"
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)


def main():
    server = ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(f"{STATE_DIR}/cert.pem", f"{STATE_DIR}/key.pem")
    server.socket = context.wrap_socket(server.socket, server_side=True)
    print(f"stub serving on 127.0.0.1:443 at {datetime.datetime.now().isoformat()}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
