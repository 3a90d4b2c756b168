#!/usr/bin/env python3
"""strings.py: writes the game's string tables (StringTable's format) from tools/strings/.

lang.txt lists the languages, "code name" a line; <code>.txt holds one language's texts, one
"key: value" a line, in the order that Strings reads them (the same keys in every language).
A key ending in [] is a list: its items, split on " | ", are written as their count and then
the items. A line starting with a space goes on the previous value; '#' starts a comment line.
Writes src/main/resources/lang.bin (code, name, code, name...) and lang_<code>.bin.
Run from the project's root: python3 tools/strings.py
"""
import os, struct, sys

SRC, OUT = "tools/strings", "src/main/resources"


def table(path, strings):
    data = struct.pack(">H", len(strings))
    for s in strings:
        assert s and "\0" not in s, "empty text in " + path
        data += s.encode("utf-16-be") + b"\0\0"
    open(path, "wb").write(data)


def entries(path):
    out = []
    for line in open(path, encoding="utf-8").read().split("\n"):
        if line.startswith("#") or not line.strip():
            continue
        if line[0] == " ":
            out[-1][1] += " " + line.strip()
        else:
            key, value = line.split(":", 1)
            out.append([key.strip(), value.strip()])
    return out


langs = [l.split(" ", 1) for l in open(os.path.join(SRC, "lang.txt"), encoding="utf-8").read().split("\n") if l.strip()]
table(os.path.join(OUT, "lang.bin"), [s for pair in langs for s in pair])
keys = None
for code, name in langs:
    texts = entries(os.path.join(SRC, code + ".txt"))
    if keys is None:
        keys = [k for k, v in texts]
    elif [k for k, v in texts] != keys:
        sys.exit("%s.txt: keys differ from %s.txt" % (code, langs[0][0]))
    strings = []
    for key, value in texts:
        if key.endswith("[]"):
            items = [v.strip() for v in value.split(" | ")]
            strings += [str(len(items))] + items
        else:
            strings.append(value)
    table(os.path.join(OUT, "lang_%s.bin" % code), strings)
    print(code, len(strings), "strings")
