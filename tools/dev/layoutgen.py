#!/usr/bin/env python3
"""Writes a plain layout for every R.layout.<name> that the given sources name and RES/layout lacks:
a vertical LinearLayout holding one view for each id that the code looks up after inflating it,
of the class the code casts it to (a developer's tool; the build does not run it).
usage: layoutgen.py RES_DIR SOURCE_FILE..."""
import os, re, sys, glob

res, files = sys.argv[1], sys.argv[2:]
WIDGETS = set("""View TextView EditText Button ImageView ImageButton CheckBox RadioButton RadioGroup Switch ToggleButton
CompoundButton LinearLayout RelativeLayout FrameLayout GridView ListView ScrollView HorizontalScrollView Spinner SeekBar
ProgressBar AutoCompleteTextView MultiAutoCompleteTextView TabHost TabWidget VideoView WebView TableLayout TableRow
ViewFlipper ViewSwitcher NumberPicker TimePicker DatePicker RatingBar CheckedTextView Space Chronometer ViewStub
ExpandableListView ViewGroup AbsListView AdapterView Checkable""".split())
CONCRETE = {'ViewGroup': 'FrameLayout', 'CompoundButton': 'Switch', 'AbsListView': 'ListView', 'AdapterView': 'ListView',
            'Checkable': 'CheckBox', 'ViewStub': 'FrameLayout', 'ViewFlipper': 'FrameLayout', 'ViewSwitcher': 'FrameLayout'}
PARENT = {'Button': 'TextView', 'EditText': 'TextView', 'CheckedTextView': 'TextView', 'Chronometer': 'TextView',
          'AutoCompleteTextView': 'EditText', 'MultiAutoCompleteTextView': 'AutoCompleteTextView',
          'CompoundButton': 'Button', 'CheckBox': 'CompoundButton', 'RadioButton': 'CompoundButton',
          'Switch': 'CompoundButton', 'ToggleButton': 'CompoundButton', 'ImageButton': 'ImageView',
          'LinearLayout': 'ViewGroup', 'RelativeLayout': 'ViewGroup', 'FrameLayout': 'ViewGroup', 'RadioGroup': 'LinearLayout',
          'TableLayout': 'LinearLayout', 'TableRow': 'LinearLayout', 'ScrollView': 'FrameLayout',
          'HorizontalScrollView': 'FrameLayout', 'TabHost': 'FrameLayout', 'ListView': 'AbsListView', 'GridView': 'AbsListView',
          'AbsListView': 'AdapterView', 'AdapterView': 'ViewGroup', 'Spinner': 'AdapterView', 'SeekBar': 'ProgressBar',
          'ProgressBar': 'View', 'TextView': 'View', 'ImageView': 'View', 'ViewGroup': 'View', 'WebView': 'FrameLayout',
          'VideoView': 'View'}

# class -> superclass simple names, from the sources (the app's own and stubs')
src_root = os.path.dirname(os.path.dirname(os.path.abspath(res)))
extends, fqn_of = {}, {}
for p in glob.glob(os.path.join(src_root, 'java', '**', '*.java'), recursive=True) + \
         glob.glob(os.path.join(src_root, '..', '..', 'stubs', '**', '*.java'), recursive=True):
    s = open(p, encoding='utf-8', errors='replace').read()
    pk = re.search(r'^package ([\w.]+);', s, re.M)
    for name, sup in re.findall(r'public (?:abstract )?class (\w+)(?:<[^>]*>)? extends ([\w.]+)', s):
        extends.setdefault(name, sup.split('.')[-1])
        if pk: fqn_of.setdefault(name, pk.group(1) + '.' + name)
for k, v in extends.items():
    PARENT.setdefault(k, v)


def ancestors(t):
    seen = []
    while t in PARENT and t not in seen:
        seen.append(t); t = PARENT[t]
    return seen + [t]


def pick(types):
    best = None
    for t in types:
        if best is None or best in ancestors(t)[1:]:
            best = t
    return best


def tag(t, imports, pkg):
    if t in CONCRETE: t = CONCRETE[t]
    if t in WIDGETS: return t
    if t in imports: return imports[t]
    if t in fqn_of: return fqn_of[t]
    return None


def lines_of(text, pos):
    return text.count('\n', 0, pos)


HEAD = ('<?xml version="1.0" encoding="utf-8"?>\n'
        '<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"\n'
        '    android:layout_width="match_parent" android:layout_height="match_parent" android:orientation="vertical">\n')


PLACEHOLDER = '<FrameLayout xmlns:android="http://schemas.android.com/apk/res/android" android:layout_width="match_parent" android:layout_height="match_parent"/>\n'


def generated(p):
    # a layout that this tool wrote (its header, one self-closing view a line) is written again
    t = open(p, encoding='utf-8').read()
    if t == PLACEHOLDER: return True
    return t.startswith(HEAD) and all(re.match(r'    <[\w.]+ [^<>]*/>$', l) for l in t[len(HEAD):].splitlines()[:-1])


existing = {os.path.splitext(os.path.basename(p))[0] for p in glob.glob(os.path.join(res, 'layout*', '*.xml')) if not generated(p)}
layouts = {}  # name -> {id: [types]}, plus flags
flags = {}
for f in files:
    s = open(f, encoding='utf-8', errors='replace').read()
    s = re.sub(r'//[^\n]*', '', s)
    imports = {m.split('.')[-1]: m for m in re.findall(r'^import ([\w.]+);?$', s, re.M)}
    pkg = (re.search(r'^package ([\w.]+)', s, re.M) or [None, ''])[1]
    lay = [(m.start(), m.group(1)) for m in re.finditer(r'\bR\.layout\.(\w+)', s)]
    if not lay: continue
    fields = {}
    for t, n in re.findall(r'\b([A-Z]\w*)(?:<[^>;=]*>)?\s+(\w+)\s*[;=]', s):
        fields.setdefault(n, t)
    for m in re.finditer(r'\blateinit var (\w+)\s*:\s*(\w+)', s):
        fields.setdefault(m.group(1), m.group(2))
    for m in re.finditer(r'(android\.)?R\.id\.(\w+)', s):
        is_android, idn = bool(m.group(1)), m.group(2)
        before = s[max(0, m.start() - 160):m.start()]
        after = s[m.end():m.end() + 3]
        if not re.search(r'findViewById\s*(<\s*[\w.]+\s*>)?\s*\(\s*$', before) and not re.search(r'findViewById<[\w.]+>\($', before):
            continue
        t = None
        c = re.search(r'\(\s*([A-Z][\w.]*)\s*\)\s*\(?\s*[\w.()\[\] ]*?findViewById\s*\(\s*$', before)
        k = re.search(r'findViewById\s*<\s*([\w.]+)\s*>\s*\(\s*$', before)
        d = re.search(r'\b([A-Z]\w*)\s+(\w+)\s*=\s*[\w.()\[\] ]*?findViewById\s*\(\s*$', before)
        a = re.search(r'\b(\w+)\s*=\s*[\w.()\[\] ]*?findViewById\s*\(\s*$', before)
        if c: t = c.group(1).split('.')[-1] if '.' not in c.group(1) or c.group(1).startswith('android') else c.group(1)
        elif k: t = k.group(1)
        elif d and d.group(1) not in ('View', 'final', 'return'): t = d.group(1)
        elif a and a.group(1) in fields: t = fields[a.group(1)]
        t = (t or 'View').split('.')[-1]
        prev = [n for p, n in lay if p < m.start()]
        target = prev[-1] if prev else lay[0][1]
        key = ('@android:id/' if is_android else '@+id/') + idn
        layouts.setdefault(target, {}).setdefault(key, {})
        layouts[target][key].setdefault(t, (imports, pkg))
    for _, n in lay:
        layouts.setdefault(n, {})
        if re.search(r'\b(getListView|setListAdapter|getListAdapter|setListShown|setEmptyText)\s*\(', s) and n == lay[0][1]:
            flags.setdefault(n, set()).add('list')

os.makedirs(os.path.join(res, 'layout'), exist_ok=True)
for name, ids in sorted(layouts.items()):
    if name in existing: continue
    body = []
    if 'list' in flags.get(name, ()) and '@android:id/list' not in ids:
        ids['@android:id/list'] = {'ListView': ({}, '')}
    for idref, types in sorted(ids.items()):
        t = pick(list(types))
        xml = tag(t, *types[t])
        if xml is None:
            xml = 'View'
        simple = xml.split('.')[-1]
        anc = ancestors(simple if simple in PARENT else t)
        words = re.sub(r'([a-z])([A-Z])', r'\1 \2', idref.split('/')[-1]).replace('_', ' ').strip()
        attrs = f'android:id="{idref}" android:layout_width="match_parent" '
        big = any(x in anc for x in ('AdapterView', 'RecyclerView', 'ViewPager', 'ViewPager2')) or simple in ('RecyclerView', 'ViewPager', 'ViewPager2', 'WebView', 'VideoView')
        attrs += 'android:layout_height="0dp" android:layout_weight="1"' if big else 'android:layout_height="wrap_content"'
        if 'Button' in anc and 'CompoundButton' not in anc and simple != 'ImageButton':
            attrs += f' android:text="{words.capitalize()}"'
        body.append(f'    <{xml} {attrs} />')
    open(os.path.join(res, 'layout', name + '.xml'), 'w').write(HEAD + '\n'.join(body) + ('\n' if body else '') + '</LinearLayout>\n')
