#!/usr/bin/env python3
"""Writes a plain layout for every R.layout.<name> that the given sources name and RES/layout lacks:
a vertical LinearLayout holding one view for each id that the code looks up after inflating it,
of the class the code casts it to (a developer's tool; the build does not run it).
An id goes to the layout that was inflated into the view it is looked up in (x = inflate(R.layout.a);
x.findViewById), to the screen's own layout (setContentView, onCreateView, layoutResId) for its root
view, else to the layout named last before it; a view looked up in a view that was itself looked up
sits inside it. Also: ids that a base class without a layout looks up in its subclasses' views, and that
a subclass without a layout looks up in its superclass's; fragment containers (ft.replace/add,
containerId, showFragment); @android:id/list and empty for list screens; loose radio buttons share a
RadioGroup; buttons, tapped plain views and text-like ids bear the words of their id; the rows of lists
(inflated into an adapter's parent, or handed to an adapter) are as high as their content.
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

GROUPS = {'ViewGroup', 'LinearLayout', 'RelativeLayout', 'FrameLayout', 'ConstraintLayout', 'ScrollView', 'NestedScrollView',
          'HorizontalScrollView', 'TableLayout', 'TableRow', 'CardView', 'MaterialCardView', 'CoordinatorLayout', 'RadioGroup'}
NO_KIDS = {'AdapterView', 'RecyclerView', 'ViewPager', 'ViewPager2', 'Spinner', 'SwipeRefreshLayout', 'TabLayout'}
SCROLLS = {'ScrollView', 'NestedScrollView', 'HorizontalScrollView'}
# old support-library views that a file still imports
SUPPORT = {'android.support.v4.widget.DrawerLayout': 'androidx.drawerlayout.widget.DrawerLayout',
           'android.support.v7.widget.RecyclerView': 'androidx.recyclerview.widget.RecyclerView',
           'android.support.v4.view.ViewPager': 'androidx.viewpager.widget.ViewPager',
           'android.support.v7.widget.Toolbar': 'androidx.appcompat.widget.Toolbar',
           'android.support.v7.widget.CardView': 'androidx.cardview.widget.CardView',
           'android.support.constraint.ConstraintLayout': 'androidx.constraintlayout.widget.ConstraintLayout',
           'android.support.v4.widget.SwipeRefreshLayout': 'androidx.swiperefreshlayout.widget.SwipeRefreshLayout',
           'android.support.design.widget.TabLayout': 'com.google.android.material.tabs.TabLayout',
           'android.support.design.widget.FloatingActionButton': 'com.google.android.material.floatingactionbutton.FloatingActionButton'}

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
    if t in imports: return SUPPORT.get(imports[t], imports[t])
    if t in fqn_of: return fqn_of[t]
    return None


def lines_of(text, pos):
    return text.count('\n', 0, pos)


HEAD = ('<?xml version="1.0" encoding="utf-8"?>\n'
        '<LinearLayout xmlns:android="http://schemas.android.com/apk/res/android"\n'
        '    android:layout_width="match_parent" android:layout_height="match_parent" android:orientation="vertical">\n')


PLACEHOLDER = '<FrameLayout xmlns:android="http://schemas.android.com/apk/res/android" android:layout_width="match_parent" android:layout_height="match_parent"/>\n'


HEAD_ROW = HEAD.replace('android:layout_height="match_parent"', 'android:layout_height="wrap_content"')  # a list's row


def generated(p):
    # a layout that this tool wrote (its header, one view a line) is written again
    t = open(p, encoding='utf-8').read()
    if t == PLACEHOLDER: return True
    head = HEAD if t.startswith(HEAD) else HEAD_ROW if t.startswith(HEAD_ROW) else None
    return head is not None and all(re.match(r'(    )+(<[\w.]+ [^<>]*/?>|</[\w.]+>)$', l) for l in t[len(head):].splitlines()[:-1])


existing = {os.path.splitext(os.path.basename(p))[0] for p in glob.glob(os.path.join(res, 'layout*', '*.xml')) if not generated(p)}
layouts = {}  # name -> {id: [types]}, plus flags
parents = {}  # name -> {id: id of the view it sits in}
screens = set()  # layouts that are a screen's own (not rows)
flags = {}
# ids that a base class without a layout of its own looks up in its subclasses' views:
# class -> (superclass, [(id, type, imports, pkg)])
base_ids, sub_ids, main_of = {}, {}, {}
for f in files:
    s = re.sub(r'//[^\n]*', '', open(f, encoding='utf-8', errors='replace').read())
    c = re.search(r'\bclass (\w+)(?:<[^{]*?>)?\s*(?:extends\s+([\w.]+)|:\s*([\w.]+))?', s)
    if not c: continue
    own = [] if re.search(r'(?<!android\.)\bR\.layout\.\w+', s) else \
        re.findall(r'\b(?:view|getView\(\)|requireView\(\))\s*\.\s*findViewById\s*\(\s*R\.id\.(\w+)', s)
    if own:
        fields = {n: t for t, n in re.findall(r'\b([A-Z]\w*)(?:<[^>;=]*>)?[ \t]+(\w+)[ \t]*[;=]', s)}
        imports = {m.split('.')[-1]: m for m in re.findall(r'^import ([\w.]+);?$', s, re.M)}
        own = [(i, fields.get((re.search(r'(\w+)\s*=\s*[\w.()]*findViewById\s*\(\s*R\.id\.' + i + r'\b', s) or [0, ''])[1], 'View'),
                imports, '') for i in own]
    base_ids[c.group(1)] = ((c.group(2) or c.group(3) or '').split('.')[-1].split('(')[0], own)
    if not re.search(r'(?<!android\.)\bR\.layout\.\w+', s):
        # a class without a layout looks its own views up in the one its superclass sets
        imports = {m.split('.')[-1]: m for m in re.findall(r'^import ([\w.]+);?$', s, re.M)}
        pkg = (re.search(r'^package ([\w.]+)', s, re.M) or [None, ''])[1]
        sub_ids[c.group(1)] = [((m.group(1) or 'View').split('.')[-1], m.group(2), imports, pkg) for m in re.finditer(
            r'(?:\(\s*([A-Z][\w.]*)\s*\)\s*\(?\s*)?(?<![\w.])(?:this\.)?findViewById\s*\(\s*R\.id\.(\w+)', s)]


def inherited(cls):
    got, seen = [], set()
    while cls in base_ids and cls not in seen:
        seen.add(cls); cls = base_ids[cls][0]
        if cls in base_ids: got += base_ids[cls][1]
    return got


for f in files:
    s = open(f, encoding='utf-8', errors='replace').read()
    s = re.sub(r'//[^\n]*', '', s)
    imports = {m.split('.')[-1]: m for m in re.findall(r'^import ([\w.]+);?$', s, re.M)}
    pkg = (re.search(r'^package ([\w.]+)', s, re.M) or [None, ''])[1]
    lay = [(m.start(), m.group(1)) for m in re.finditer(r'(?<!android\.)\bR\.layout\.(\w+)', s)]
    if not lay: continue
    fields = {}
    for m in re.finditer(r'\b(?:var|val) (\w+)\s*:\s*(\w+)', s):
        fields.setdefault(m.group(1), m.group(2))
    for t, n in re.findall(r'\b([A-Z]\w*)(?:<[^>;=]*>)?[ \t]+(\w+)[ \t]*[;=]', s):
        fields.setdefault(n, t)
    inflated = [(m.start(), m.group(1), m.group(2)) for m in
                re.finditer(r'\b(\w+)\s*=\s*(?:\(\s*[\w.]+\s*\)\s*)?[\w.()\s]*?\binflate\s*\(\s*R\.layout\.(\w+)', s)]
    holders = [(m.start(), m.group(1), m.group(2)) for m in re.finditer(
        r'\b(\w+)\s*=\s*(?:\(\s*[\w.]+\s*\)\s*)?\(?[\w.()]*?findViewById\s*(?:<[^>]*>)?\(\s*R\.id\.(\w+)\s*\)', s)]
    placed = {}  # id -> the layout it went to, in this file
    # the screen's own layout: its content view, what onCreateView inflates, or what it names as its layout
    main, screen = None, False
    for kind, pat in enumerate((r'setContentView\(\s*R\.layout\.(\w+)', r'onCreateView\([^)]*\)\s*\{[^}]*?inflate\(\s*R\.layout\.(\w+)',
                r'(?:\blayoutResId\s*=|setLayoutResId\(|getLayoutId\(\)[^{]*\{\s*return)\s*R\.layout\.(\w+)',
                r'return\s+[\w.()]*?inflate\(\s*R\.layout\.(\w+)')):
        main = re.search(pat, s)
        if main: main, screen = main.group(1), kind < 3; break
    if screen: screens.add(main)
    for m in re.finditer(r'(android\.)?R\.id\.(\w+)', s):
        is_android, idn = bool(m.group(1)), m.group(2)
        before = s[max(0, m.start() - 160):m.start()]
        after = s[m.end():m.end() + 3]
        if not re.search(r'findViewById\s*(<\s*[\w.]+\s*>)?\s*\(\s*$', before) and not re.search(r'findViewById<[\w.]+>\($', before):
            continue
        t = None
        c = re.search(r'\(\s*([A-Z][\w.]*)\s*\)\s*\(?\s*[\w.()\[\] ]*?findViewById\s*\(\s*$', before)
        k = re.search(r'findViewById\s*<\s*([\w.]+)\s*>\s*\(\s*$', before)
        d = re.search(r'\b([A-Z]\w*)[ \t]+(\w+)\s*=\s*[\w.()\[\] ]*?findViewById\s*\(\s*$', before)
        a = re.search(r'\b(\w+)\s*=\s*[\w.()\[\] ]*?findViewById\s*\(\s*$', before)
        if c: t = c.group(1).split('.')[-1] if '.' not in c.group(1) or c.group(1).startswith('android') else c.group(1)
        elif k: t = k.group(1)
        elif d and d.group(1) not in ('View', 'final', 'return'): t = d.group(1)
        elif a and a.group(1) in fields: t = fields[a.group(1)]
        t = (t or 'View').split('.')[-1]
        if t == 'View':
            # a plain view that is tapped becomes a labelled TextView (a bare View has no size)
            stmt = s[m.end():m.end() + 300].split(';')[0]
            var = d.group(2) if d else (a.group(1) if a else None)
            if re.search(r'\.(setOnClickListener|performClick)\(', stmt) or \
                    (var and re.search(r'\b' + var + r'\s*\.\s*(setOnClickListener|performClick)\(', s)) or \
                    re.search(r'(^|_)(header|description|title|subtitle|text|message|msg|label|hint)(_|$)', idn.lower()):
                t = 'TextView'
                flags.setdefault('tap', set()).add(idn)
        also = None
        prev = [n for p, n in lay if p < m.start()]
        target = prev[-1] if prev else lay[0][1]
        r = re.search(r'\b(\w+)\s*(?:\(\s*\))?\s*\.\s*findViewById\s*(<\s*[\w.]+\s*>)?\s*\(\s*$', before)
        holder = None
        if r:
            # x.findViewById: the layout last inflated into x, else the screen's own layout for its root view;
            # a view looked up in a view that was itself looked up goes inside that one
            got = [(p, n) for p, v, n in inflated if v == r.group(1) and p < m.start()]
            box = [(p, n) for p, v, n in holders if v == r.group(1) and p < m.start() and n in placed]
            if box and (not got or box[-1][0] > got[-1][0]) and box[-1][1] != idn:
                holder = box[-1][1]; got = [(0, placed[holder])]
            if got: target = got[-1][1]
            elif main and r.group(1) in ('view', 'v', 'rootView', 'root', 'getView', 'requireView', 'contentView', 'itemView'):
                if r.group(1) not in ('getView', 'requireView') and target != main:
                    also = target  # a row view may bear the same name: both get the view
                target = main
        content = re.search(r'setContentView\(\s*R\.layout\.(\w+)', s)
        if content and re.search(r'(^|[^\w.]|\bthis\.)findViewById\s*(<\s*[\w.]+\s*>)?\s*\(\s*$', before):
            target = content.group(1)  # an activity's own findViewById looks in its content view
        key = ('@android:id/' if is_android else '@+id/') + idn
        placed.setdefault(idn, target)
        for tg in {target, also} - {None}:
            layouts.setdefault(tg, {}).setdefault(key, {}).setdefault(t, (imports, pkg))
        if holder and not is_android:
            parents.setdefault(target, {}).setdefault(key, '@+id/' + holder)
    # containers that fragments are put into: ft.replace/add(R.id.x, ...), or CCAFragmentActivity.showFragment
    content = re.search(r'setContentView\(\s*R\.layout\.(\w+)', s)
    content = content.group(1) if content else main or lay[0][1]
    boxes = set(re.findall(r'\.(?:replace|add)\(\s*R\.id\.(\w+)\s*,', s)) | set(re.findall(r'\bcontainerId\s*=\s*R\.id\.(\w+)', s))
    if re.search(r'extends (Base)?CCAFragmentActivity\b', s) and re.search(r'\bshowFragment\(', s):
        boxes.add('fragment_container')
    for b in boxes:
        layouts.setdefault(content, {}).setdefault('@+id/' + b, {}).setdefault('FrameLayout', ({}, ''))
        flags.setdefault(content, set()).add('box:' + b)
    c = re.search(r'\bclass (\w+)', s)
    if c and main: main_of[c.group(1)] = main
    if c and main:
        for i, t, imp, pk in inherited(c.group(1)):
            layouts.setdefault(main, {}).setdefault('@+id/' + i, {}).setdefault(t, (imp, pk))
    for n in set(n for _, n in lay):
        # rows of lists: inflated into an adapter's parent, or handed to an adapter
        if n == main and screen: continue
        if re.search(r'inflate\(\s*R\.layout\.' + n + r'\s*,\s*(parent|viewGroup|viewgroup|group|p0|p1)\s*,\s*false', s) or \
                re.search(r'(super\(\s*\w+\s*,|new \w*Adapter\w*(<[^>]*>)?\(\s*[\w.()]+\s*,|\b(layoutId|rowLayout)\s*=)\s*R\.layout\.' + n + r'\b', s) or \
                re.search(r'(onCreateViewHolder|getView|newView|getDropDownView|getChildView|getGroupView)\s*\(\s*(final\s+)?(@\w+\s+)?(int|Context|ViewGroup|boolean)\b[^{]*\{[^}]*?R\.layout\.' + n + r'\b', s):
            flags.setdefault(n, set()).add('row')
    for _, n in lay:
        layouts.setdefault(n, {})
        if re.search(r'\b(getListView|setListAdapter|getListAdapter|setListShown|setEmptyText)\s*\(', s) and n == main:
            flags.setdefault(n, set()).add('list')

for cls, found in sub_ids.items():
    sup, seen = base_ids.get(cls, ('', []))[0], set()
    while sup and sup not in main_of and sup in base_ids and sup not in seen:
        seen.add(sup); sup = base_ids[sup][0]
    if sup in main_of:
        for t, i, imp, pk in found:
            layouts.setdefault(main_of[sup], {}).setdefault('@+id/' + i, {}).setdefault(t, (imp, pk))

os.makedirs(os.path.join(res, 'layout'), exist_ok=True)
for name, ids in sorted(layouts.items()):
    if name in existing or name == 'tap': continue
    body = []
    if 'list' in flags.get(name, ()) and '@android:id/list' not in ids:
        ids['@android:id/list'] = {'ListView': ({}, '')}
    if '@android:id/list' in ids and '@android:id/empty' not in ids:
        ids['@android:id/empty'] = {'TextView': ({}, '')}
    elems = {}
    for idref, types in sorted(ids.items()):
        t = pick(list(types))
        xml = tag(t, *types[t])
        if xml is None:
            xml = 'View'
        simple = xml.split('.')[-1]
        anc = ancestors(simple if simple in PARENT else t)
        words = re.sub(r'([a-z])([A-Z])', r'\1 \2', idref.split('/')[-1]).replace('_', ' ').lower().split()
        while len(words) > 1 and words[0] in ('btn', 'rb', 'rdb', 'cb', 'chk', 'sw', 'tv', 'txt', 'lbl', 'lay'): words = words[1:]
        while len(words) > 1 and words[-1] in ('btn', 'button', 'tv', 'txt', 'lbl'): words = words[:-1]
        words = ' '.join(words)
        big = any(x in anc for x in ('AdapterView', 'RecyclerView', 'ViewPager', 'ViewPager2')) or simple in ('RecyclerView', 'ViewPager', 'ViewPager2', 'WebView', 'VideoView') \
            or 'box:' + idref.split('/')[-1] in flags.get(name, ())
        extra = ''
        if simple == 'RecyclerView' or 'RecyclerView' in anc:
            extra += ' xmlns:app="http://schemas.android.com/apk/res-auto" app:layoutManager="androidx.recyclerview.widget.LinearLayoutManager"'
        if simple == 'ImageButton':
            extra += f' android:contentDescription="{words.capitalize()}"'
        tap = simple == 'TextView' and idref.split('/')[-1] in flags.get('tap', ())
        if ('Button' in anc and simple != 'ImageButton') or tap:
            extra += f' android:text="{words.capitalize()}"'
        elems[idref] = {'xml': xml, 'simple': simple, 'anc': anc + [simple], 'big': big, 'extra': extra, 'plain': simple == 'View' or tap}
    # views looked up inside other views sit in them, if those can hold views
    par = {}
    for c, p in sorted(parents.get(name, {}).items()):
        if c not in elems or p not in elems: continue
        e = elems[p]
        if not (e['plain'] or any(x in GROUPS for x in e['anc'])) or any(x in NO_KIDS for x in e['anc']): continue
        q, seen = p, {c}
        while q in par and q not in seen: seen.add(q); q = par[q]
        if q in seen: continue
        par[c] = p
    lines = []

    def emit(idref, depth):
        e, kids = elems[idref], sorted(c for c, p in par.items() if p == idref)
        xml, extra = e['xml'], e['extra']
        if kids and e['plain']:
            xml, extra = 'LinearLayout', ''
        if kids and xml.split('.')[-1] in ('LinearLayout', 'RadioGroup', 'TableLayout'):
            extra += ' android:orientation="vertical"'
        height = 'android:layout_height="0dp" android:layout_weight="1"' if e['big'] and depth == 1 else 'android:layout_height="wrap_content"'
        attrs = f'android:id="{idref}" android:layout_width="match_parent" {height}{extra}'
        ind = '    ' * depth
        if not kids:
            lines.append(f'{ind}<{xml} {attrs} />')
            return
        lines.append(f'{ind}<{xml} {attrs}>')
        wrap = any(x in SCROLLS for x in e['anc']) and len(kids) > 1
        if wrap:
            lines.append(f'{ind}    <LinearLayout android:layout_width="match_parent" android:layout_height="wrap_content" android:orientation="vertical">')
        for k in kids:
            emit(k, depth + 1 + wrap)
        if wrap:
            lines.append(f'{ind}    </LinearLayout>')
        lines.append(f'{ind}</{xml}>')
    radios = [i for i in elems if i not in par and 'RadioButton' in elems[i]['anc']]
    for idref in elems:
        if idref not in par and idref not in radios[1:]:
            if len(radios) > 1 and idref == radios[0]:
                # loose radio buttons go in one group, so that checking one unchecks the others
                lines.append('    <RadioGroup android:layout_width="match_parent" android:layout_height="wrap_content" android:orientation="vertical">')
                for r in radios: emit(r, 2)
                lines.append('    </RadioGroup>')
            else:
                emit(idref, 1)
    body = lines
    open(os.path.join(res, 'layout', name + '.xml'), 'w').write((HEAD_ROW if 'row' in flags.get(name, ()) and name not in screens else HEAD) + '\n'.join(body) + ('\n' if body else '') + '</LinearLayout>\n')
