#!/usr/bin/env python3
"""Edits the list of source files kept out of the compile (pom.xml, between COMPILE-EXCLUDES markers).
  tools/excludes.py list            print the list
  tools/excludes.py add PATH...     keep these out (paths relative to src/main/java)
  tools/excludes.py rm PATH...      bring these back in
"""
import re, sys, os
POM = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'pom.xml')
text = open(POM).read()
m = re.search(r'(<!-- COMPILE-EXCLUDES:[^\n]*\n)(.*?)(\s*<!-- END-COMPILE-EXCLUDES -->)', text, re.S)
items = re.findall(r'<exclude name="([^"]+)"/>', m.group(2))
cmd, args = sys.argv[1], sys.argv[2:]
if cmd == 'list':
    print('\n'.join(items)); sys.exit()
if cmd == 'add':
    items += [a for a in args if a not in items]
elif cmd == 'rm':
    items = [i for i in items if i not in args]
body = ''.join(f'                    <exclude name="{i}"/>\n' for i in sorted(items))
text = text[:m.start(2)] + body.rstrip('\n') + text[m.end(2):] if items else text[:m.start(2)] + text[m.end(2):].lstrip('\n').lstrip()
open(POM, 'w').write(text)
print(len(items), 'excluded')
