"""Stands in for the notebook server's Python kernel, which is not part of this repository.

It reads one JSON request a line on stdin and writes one JSON answer a line on stdout, through
private duplicates of those descriptors: descriptor 0 reads nothing, and descriptor 1 (with
sys.stdout) writes to the output of the cell that runs, so neither a cell nor a process it starts
can reach the requests or answers. Cells run in one namespace, so the names a cell defines stay
for the next ones. SIGINT interrupts the cell that runs.
"""
import json
import keyword
import os
import sys
import tempfile
import traceback

names = {"__name__": "__main__"}
requests = os.fdopen(os.dup(0), encoding="utf-8")
answers = os.fdopen(os.dup(1), "w", encoding="utf-8")
os.dup2(os.open(os.devnull, os.O_RDONLY), 0)
captured = tempfile.TemporaryFile()
os.dup2(captured.fileno(), 1)
sys.stdout.reconfigure(line_buffering=True)


def error(e):
    tb = e.__traceback__.tb_next  # the frames under run()
    info = {"class_name": type(e).__name__, "m": str(e) or None,
            "fr": [{"f": f.filename, "l": f.lineno - 1, "n": f.name}
                   for f in traceback.extract_tb(tb) if f.filename == "<cell>"],
            "e": "".join(traceback.format_exception(type(e), e, tb))}
    if isinstance(e, SyntaxError):
        info.update(m=e.msg, l=e.lineno or 0, f=e.filename or "<cell>")
    return info


def run(code):
    captured.seek(0)
    captured.truncate()
    try:
        exec(compile(code, "<cell>", "exec"), names)
        result = {"error": None}
    except BaseException as e:
        result = {"error": error(e)}
    sys.stdout.flush()
    captured.seek(0)
    result["out"] = captured.read().decode("utf-8", "replace")
    return result


def describe(name, value):
    text = repr(value)
    return {"name": name, "type": type(value).__name__, "value": text if len(text) <= 200 else text[:197] + "..."}


def variables():
    return [describe(name, value) for name, value in names.items()
            if not name.startswith("_") and not callable(value) and type(value).__name__ != "module"]


def inspect(expr):
    value = eval(expr, names)
    attrs = [describe(a, getattr(value, a)) for a in dir(value)
             if not a.startswith("_") and not callable(getattr(value, a, None))]
    return {"info": describe(expr, value), "attrs": attrs}


def table(expr, row_start, row_end, col_start, col_end):
    value = eval(expr, names)
    if isinstance(value, dict):
        columns = [str(k) for k in value]
        rows = [list(r) for r in zip(*value.values())]
    elif all(isinstance(r, dict) for r in value):
        keys = list(dict.fromkeys(k for r in value for k in r))
        columns = [str(k) for k in keys]
        rows = [[r.get(k, "") for k in keys] for r in value]
    else:
        rows = [list(r) for r in value]
        columns = [str(i) for i in range(max((len(r) for r in rows), default=0))]
    return {"columns": [[c] for c in columns[col_start:col_end]],
            "rows": [[str(i)] for i in range(len(rows))][row_start:row_end],
            "data": [[str(v) for v in r[col_start:col_end]] for r in rows[row_start:row_end]]}


def complete(code, pos):
    start = pos
    while start > 0 and (code[start - 1].isalnum() or code[start - 1] in "_."):
        start -= 1
    word = code[start:pos]
    owner, _, prefix = word.rpartition(".")
    if owner:
        value = eval(owner, names)
        candidates = {a: type(getattr(value, a, None)).__name__ for a in dir(value)}
    else:
        candidates = {k: "keyword" for k in keyword.kwlist}
        candidates.update({n: type(v).__name__ for n, v in vars(__builtins__).items()})
        candidates.update({n: type(v).__name__ for n, v in names.items()})
    matches = sorted([n, t] for n, t in candidates.items() if n.startswith(prefix) and not n.startswith("__"))
    return {"matches": matches, "start": pos - len(prefix), "end": pos}


def answer(request):
    op = request["op"]
    if op == "run":
        return run(request["code"])
    if op == "variables":
        return variables()
    if op == "inspect":
        return inspect(request["expr"])
    if op == "table":
        return table(request["expr"], *request["bounds"])
    return complete(request["code"], request["pos"])


while True:
    try:
        line = requests.readline()
        if not line:
            break
        try:
            result = {"ok": answer(json.loads(line))}
        except Exception as e:
            result = {"failed": "%s: %s" % (type(e).__name__, e)}
        answers.write(json.dumps(result) + "\n")
        answers.flush()
    except KeyboardInterrupt:
        pass
