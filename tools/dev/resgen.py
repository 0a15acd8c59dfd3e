#!/usr/bin/env python3
"""Writes placeholder resources for every R.<type>.<name> that the given sources name and res/ lacks.
usage: resgen.py OUT_RES_DIR RES_DIR SOURCE_FILE...   (a developer's tool; the build does not run it)"""
import os, re, sys, glob
out, res, files = sys.argv[1], sys.argv[2], sys.argv[3:]
ref = re.compile(r'\bR\.(string|id|layout|drawable|color|attr|menu|style|array|anim|plurals|raw|dimen|font|styleable|integer|bool|xml|mipmap|animator)\.([A-Za-z0-9_]+)')
want = {}
for f in files:
    for t, n in ref.findall(open(f, encoding='utf-8', errors='replace').read()):
        want.setdefault(t, set()).add(n)
have = {}
for p in glob.glob(os.path.join(res, '**', '*'), recursive=True):
    if os.path.isdir(p): continue
    d = os.path.basename(os.path.dirname(p)).split('-')[0]
    if d == 'values':
        s = open(p, encoding='utf-8').read()
        for tag, name in re.findall(r'<(string|color|dimen|style|attr|plurals|string-array|array|integer-array|integer|bool|declare-styleable|item type="id")\s+name="([^"]+)"', s):
            t = {'string-array': 'array', 'integer-array': 'array', 'declare-styleable': 'styleable', 'item type="id"': 'id'}.get(tag, tag)
            have.setdefault(t, set()).add(name.replace('.', '_'))
        for name in re.findall(r'android:id="@\+id/([^"]+)"', s): have.setdefault('id', set()).add(name)
    else:
        have.setdefault(d, set()).add(os.path.splitext(os.path.basename(p))[0].split('.')[0])
        if d in ('layout', 'menu'):
            for name in re.findall(r'@\+id/([A-Za-z0-9_]+)', open(p, encoding='utf-8').read()): have.setdefault('id', set()).add(name)
vals = []
def miss(t): return sorted(want.get(t, set()) - have.get(t, set()))
def w(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True); open(path, 'w').write(text)
for n in miss('string'): vals.append(f'<string name="{n}">{n.replace("_", " ").capitalize()}</string>')
for n in miss('id'): vals.append(f'<item type="id" name="{n}"/>')
for n in miss('color'): vals.append(f'<color name="{n}">#FF808080</color>')
for n in miss('dimen'): vals.append(f'<dimen name="{n}">8dp</dimen>')
for n in miss('integer'): vals.append(f'<integer name="{n}">0</integer>')
for n in miss('bool'): vals.append(f'<bool name="{n}">false</bool>')
for n in miss('array'): vals.append(f'<string-array name="{n}"><item>{n}</item></string-array>')
for n in miss('plurals'): vals.append(f'<plurals name="{n}"><item quantity="one">%d</item><item quantity="other">%d</item></plurals>')
for n in miss('attr'): vals.append(f'<attr name="{n}" format="reference|color|dimension|boolean|integer|string"/>')
for n in miss('style'): vals.append(f'<style name="{n.replace("_", ".")}"/>')
sty = {}
for n in miss('styleable'):
    base = next((b for b in sorted(want['styleable'], key=len) if n.startswith(b + '_')), None)
    if base: sty.setdefault(base, set()).add(n[len(base) + 1:])
    else: sty.setdefault(n, set())
for b, attrs in sty.items():
    vals.append(f'<declare-styleable name="{b}">' + ''.join(f'<attr name="{a}" format="reference|color|dimension|boolean|integer|string|float"/>' for a in sorted(attrs)) + '</declare-styleable>')
w(os.path.join(out, 'values', 'generated.xml'), '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n' + '\n'.join(vals) + '\n</resources>\n')
for n in miss('layout'): w(os.path.join(out, 'layout', n + '.xml'), '<FrameLayout xmlns:android="http://schemas.android.com/apk/res/android" android:layout_width="match_parent" android:layout_height="match_parent"/>\n')
for n in miss('menu'): w(os.path.join(out, 'menu', n + '.xml'), '<menu xmlns:android="http://schemas.android.com/apk/res/android"/>\n')
for t in ('drawable', 'mipmap'):
    for n in miss(t): w(os.path.join(out, t, n + '.xml'), '<shape xmlns:android="http://schemas.android.com/apk/res/android"><solid android:color="#FF808080"/></shape>\n')
for n in miss('anim'): w(os.path.join(out, 'anim', n + '.xml'), '<alpha xmlns:android="http://schemas.android.com/apk/res/android" android:fromAlpha="1" android:toAlpha="1"/>\n')
for n in miss('animator'): w(os.path.join(out, 'animator', n + '.xml'), '<objectAnimator xmlns:android="http://schemas.android.com/apk/res/android" android:propertyName="alpha"/>\n')
for n in miss('xml'): w(os.path.join(out, 'xml', n + '.xml'), '<PreferenceScreen/>\n')
for n in miss('raw'): w(os.path.join(out, 'raw', n), '\n')
for n in miss('font'): w(os.path.join(out, 'raw', n), '\n')  # placeholder only
