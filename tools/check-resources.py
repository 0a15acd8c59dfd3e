#!/usr/bin/env python3
"""CI check: every R.<type>.<name> that a file to be built names, and every numeric id that
unnamed.AppResources holds, is in the generated R with the same value.
Files to be built: src/main/java less the files that stay out for good (tools/stays-out.txt).
Run after the build (it reads target/generated-sources/r)."""
import re, sys, pathlib

root = pathlib.Path(__file__).resolve().parent.parent
r_java = (root / 'target/generated-sources/r/com/zentatix/android/everycallcontrol/R.java').read_text()
defined, values = set(), {}
for cls, body in re.findall(r'public static final class (\w+) \{(.*?)\n    \}', r_java, re.S):
    for name, value in re.findall(r'public static final int(?:\[\])? (\w+)\s*=\s*(0x[0-9a-fA-F]+)?', body):
        defined.add((cls, name))
        if value:
            values[(cls, name)] = int(value, 16)
out = {l.strip() for l in (root / 'tools/stays-out.txt').read_text().splitlines() if l.strip() and not l.startswith('#')}
missing = set()
for f in sorted((root / 'src/main/java').rglob('*')):
    if f.suffix not in ('.java', '.kt') or str(f.relative_to(root / 'src/main/java')) in out:
        continue
    text = re.sub(r'\bR\s*\.\s*(?=[a-z])', 'R.', f.read_text(errors='replace'))
    for m in re.finditer(r'(?<![\w.])R\.(\w+)\.(\w+)', text):
        if (m.group(1), m.group(2)) not in defined:
            missing.add(f'{f.name}: R.{m.group(1)}.{m.group(2)}')
app = (root / 'src/main/java/unnamed/AppResources.java').read_text()
for kind, body in re.findall(r'class (\w+)Res \{(.*?)\n    \}', app, re.S):
    for name, value in re.findall(r'int (\w+) = (0x[0-9a-fA-F]+);', body):
        key = (kind.lower(), name)
        if values.get(key) != int(value, 16):
            missing.add(f'AppResources.{kind}Res.{name} = {value} (R: {hex(values[key]) if key in values else "none"})')
for line in sorted(missing):
    print('missing resource:', line)
print(f'resources checked: {len(missing)} missing')
sys.exit(1 if missing else 0)
