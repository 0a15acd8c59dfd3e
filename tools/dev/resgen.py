#!/usr/bin/env python3
"""Writes plain resources for every R.<type>.<name> that the given sources (and the res XML files) name
and RES_DIR lacks, and the names that RES_DIR/values/public.xml pins (unnamed.AppResources, whose
StringRes/ArrayRes uses count as R.string/R.array ones). Strings bear the words of their name and
%1$s.. for the format arguments the code passes (getString(R.string.x, a, b), String.format(getString(..), a)).
A developer's tool; the build does not run it.
usage: resgen.py [--into RES_DIR | OUT_DIR RES_DIR] SOURCE_FILE...
  --into RES_DIR: adds the missing values to RES_DIR's own files (strings.xml, ids.xml, colors.xml ...),
                  and writes missing drawables as small PNG files of one solid colour (a shape XML
                  for those that only layouts show);
  OUT_DIR RES_DIR: writes them as placeholders in OUT_DIR (for a quick compile check)."""
import os, re, sys, glob, zlib, struct, hashlib

if sys.argv[1] == '--into':
    into, res, files = True, sys.argv[2], sys.argv[3:]
    out = res
else:
    into, out, res, files = False, sys.argv[1], sys.argv[2], sys.argv[3:]
ref = re.compile(r'\bR\.(string|id|layout|drawable|color|attr|menu|style|array|anim|plurals|raw|dimen|font|styleable|integer|bool|xml|mipmap|animator)\.([A-Za-z0-9_]+)')
want, nargs = {}, {}


def count_args(s, i):
    """counts the arguments that follow position i up to the close of the call that i lies in"""
    depth, args, j = 0, 0, i
    while j < len(s) and j < i + 600:
        ch = s[j]
        if ch == '"':
            j = s.find('"', j + 1)
            while j > 0 and s[j - 1] == '\\': j = s.find('"', j + 1)
            if j < 0: break
        elif ch in '([{': depth += 1
        elif ch in ')]}':
            if depth == 0: break
            depth -= 1
        elif ch == ',' and depth == 0: args += 1
        elif ch == ';': break
        j += 1
    return args, j


for f in files:
    s = open(f, encoding='utf-8', errors='replace').read()
    s = re.sub(r'\bR\s*\.\s*(?=[a-z])', 'R.', s)
    s = re.sub(r'(?<!android)\.R\.', ' R.', s)
    s = re.sub(r'\bAppResources\.StringRes\.', 'R.string.', re.sub(r'\bAppResources\.ArrayRes\.', 'R.array.', s))
    for m in ref.finditer(s):
        if s[max(0, m.start() - 8):m.start()].endswith('android.'):
            continue
        t, n = m.group(1), m.group(2)
        want.setdefault(t, set()).add(n)
        if t in ('string', 'plurals'):
            # count the format arguments: getString(R.string.x, a, b) / getQuantityString(R.plurals.x, n, a) /
            # String.format(getString(R.string.x), a, b)
            args, end = count_args(s, m.end())
            before = s[max(0, m.start() - 120):m.start()]
            if re.search(r'(getString|getQuantityString|String\.format)\s*\(\s*$', before):
                if t == 'plurals': args -= 1
                if args == 0 and re.search(r'\bformat\s*\(\s*(Locale\.\w+\s*,\s*)?[\w.()]*?getString\s*\(\s*$', before):
                    args = count_args(s, end + 1)[0]
                nargs[n] = max(nargs.get(n, 0), args)
code_drawables = set(want.get('drawable', set()))
xml_only = set()
xref = re.compile(r'"@(string|layout|drawable|color|dimen|style|menu|array|anim|xml|raw|font|mipmap)/([A-Za-z0-9_.]+)"')
for p in glob.glob(os.path.join(res, '**', '*.xml'), recursive=True) + [os.path.join(os.path.dirname(res), 'AndroidManifest.xml')]:
    if os.path.exists(p):
        for t, n in xref.findall(open(p, encoding='utf-8').read()):
            want.setdefault(t, set()).add(n.replace('.', '_'))
            if t == 'drawable': xml_only.add(n.replace('.', '_'))
pub = os.path.join(res, 'values', 'public.xml')
if os.path.exists(pub):
    # the ids that public.xml pins (unnamed.AppResources) must exist
    for t, n in re.findall(r'<public type="(\w+)" name="(\w+)"', open(pub, encoding='utf-8').read()):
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
        for b, attrs in re.findall(r'<declare-styleable name="(\w+)">(.*?)</declare-styleable>', s, re.S):
            for a in re.findall(r'<attr name="([\w:]+)"', attrs): have.setdefault('styleable', set()).add(b + '_' + a.replace(':', '_'))
    else:
        have.setdefault(d, set()).add(os.path.splitext(os.path.basename(p))[0].split('.')[0])
        if d in ('layout', 'menu'):
            for name in re.findall(r'@\+id/([A-Za-z0-9_]+)', open(p, encoding='utf-8').read()): have.setdefault('id', set()).add(name)


def miss(t): return sorted(want.get(t, set()) - have.get(t, set()))


def w(path, text):
    os.makedirs(os.path.dirname(path), exist_ok=True); open(path, 'w').write(text)


def words(n):
    # the name's words, less the kind-of-resource markers around them: btn_next, ok_btn -> Next, Ok
    t = re.sub(r'([a-z])([A-Z])', r'\1 \2', n).replace('_', ' ').lower().split()
    while len(t) > 1 and t[0] in ('a', 'btn', 'msg', 'dlg', 'tv', 'txt', 'lbl', 'str'): t = t[1:]
    while len(t) > 1 and t[-1] in ('btn', 'msg', 'txt', 'lbl', 'label', 'title', 'text'): t = t[:-1]
    return ' '.join(t).capitalize()


def colour(n):
    k = n.lower()
    for key, c in (('selected', '#FFBBDEFB'), ('not_active', '#FFD32F2F'), ('inactive', '#FF9E9E9E'), ('expired', '#FFD32F2F'),
                   ('trial', '#FFF57C00'), ('excel', '#FF388E3C'), ('premium', '#FFFFA000'), ('skull', '#FFD32F2F'),
                   ('block', '#FFD32F2F'), ('blcoked', '#FFD32F2F'), ('like', '#FF388E3C'), ('transparent', '#66000000'), ('white', '#FFFFFFFF'), ('black', '#FF000000'), ('red', '#FFD32F2F'),
                   ('green', '#FF388E3C'), ('blue', '#FF1976D2'), ('orange', '#FFF57C00'), ('yellow', '#FFFBC02D'),
                   ('gray', '#FF9E9E9E'), ('grey', '#FF9E9E9E'), ('accent', '#FFFF6F00'), ('primary', '#FF1565C0'),
                   ('bg', '#FFF5F5F5'), ('background', '#FFF5F5F5'), ('title', '#FF212121'), ('text', '#FF424242')):
        if key in k: return c
    h = hashlib.md5(n.encode()).digest()
    return '#FF%02X%02X%02X' % (64 + h[0] % 128, 64 + h[1] % 128, 64 + h[2] % 128)


def png(path, rgb):
    raw = b''.join(b'\0' + bytes(rgb) * 24 for _ in range(24))
    def chunk(k, d): return struct.pack('>I', len(d)) + k + d + struct.pack('>I', zlib.crc32(k + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', 24, 24, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    os.makedirs(os.path.dirname(path), exist_ok=True); open(path, 'wb').write(data)


def fmt(n):
    k = nargs.get(n, 0)
    return ' '.join([words(n)] + ['%%%d$s' % (i + 1) for i in range(k)])


vals = {'strings': [], 'ids': [], 'colors': [], 'dimens': [], 'integers': [], 'bools': [], 'arrays': [], 'plurals': [], 'attrs': [], 'styles': []}
for n in miss('string'): vals['strings'].append(f'<string name="{n}" formatted="false">{fmt(n)}</string>' if nargs.get(n) else f'<string name="{n}">{words(n)}</string>')
for n in miss('id'): vals['ids'].append(f'<item type="id" name="{n}"/>')
for n in miss('color'): vals['colors'].append(f'<color name="{n}">{colour(n)}</color>')
for n in miss('dimen'):
    v = re.search(r'(\d+)_?(dp|sp|px)', n)  # height_130dp -> 130dp
    vals['dimens'].append(f'<dimen name="{n}">{v.group(1) + v.group(2) if v else "14sp" if re.search("text|font|size", n) else "8dp"}</dimen>')
for n in miss('integer'): vals['integers'].append(f'<integer name="{n}">0</integer>')
for n in miss('bool'): vals['bools'].append(f'<bool name="{n}">false</bool>')
for n in miss('array'): vals['arrays'].append(f'<string-array name="{n}"><item>{words(n)}</item></string-array>')
for n in miss('plurals'):
    vals['plurals'].append(f'<plurals name="{n}"><item quantity="one">{fmt(n)}</item><item quantity="other">{fmt(n)}</item></plurals>')
for n in miss('attr'): vals['attrs'].append(f'<attr name="{n}" format="reference|color|dimension|boolean|integer|string"/>')
for n in miss('style'): vals['styles'].append(f'<style name="{n}"/>')
sty = {}
for n in miss('styleable'):
    base = next((b for b in sorted(want['styleable'], key=len) if n.startswith(b + '_')), None)
    if base: sty.setdefault(base, set()).add(n[len(base) + 1:])
    else: sty.setdefault(n, set())
for b, attrs in sty.items():
    vals['attrs'].append(f'<declare-styleable name="{b}">' + ''.join(f'<attr name="{a}" format="reference|color|dimension|boolean|integer|string|float"/>' for a in sorted(attrs)) + '</declare-styleable>')
for kind, items in vals.items():
    if not items: continue
    path = os.path.join(out, 'values', (kind if into else 'generated') + '.xml')
    old = open(path).read() if os.path.exists(path) else '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n</resources>\n'
    i = old.rindex('</resources>')
    w(path, old[:i] + ''.join('    ' + x + '\n' for x in items) + old[i:])
for n in miss('layout'): w(os.path.join(out, 'layout', n + '.xml'), '<FrameLayout xmlns:android="http://schemas.android.com/apk/res/android" android:layout_width="match_parent" android:layout_height="match_parent"/>\n')
for n in miss('menu'): w(os.path.join(out, 'menu', n + '.xml'), '<menu xmlns:android="http://schemas.android.com/apk/res/android"/>\n')
for t in ('drawable', 'mipmap'):
    for n in miss(t):
        c = colour(n)
        if t == 'drawable' and n in xml_only and n not in code_drawables:
            # shown only by layouts: a shape of one colour
            w(os.path.join(out, t, n + '.xml'), '<shape xmlns:android="http://schemas.android.com/apk/res/android">'
              f'<solid android:color="{c}"/><size android:width="24dp" android:height="24dp"/></shape>\n')
        else:
            png(os.path.join(out, t, n + '.png'), tuple(int(c[i:i + 2], 16) for i in (3, 5, 7)))
for n in miss('anim'): w(os.path.join(out, 'anim', n + '.xml'), '<alpha xmlns:android="http://schemas.android.com/apk/res/android" android:duration="200" android:fromAlpha="1" android:toAlpha="1"/>\n')
for n in miss('animator'): w(os.path.join(out, 'animator', n + '.xml'), '<objectAnimator xmlns:android="http://schemas.android.com/apk/res/android" android:propertyName="alpha"/>\n')
for n in miss('xml'): w(os.path.join(out, 'xml', n + '.xml'), '<PreferenceScreen/>\n')
if not into:
    for n in miss('raw'): w(os.path.join(out, 'raw', n), '\n')
    for n in miss('font'): w(os.path.join(out, 'raw', n), '\n')
