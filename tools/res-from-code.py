#!/usr/bin/env python3
"""Developer tool: writes the plainest working form of each app resource that the built sources
(target/java, made by build/sources.sh) name as R.<type>.<name> and src/main/res lacks.
Values go into src/main/res/values/<type>s.xml (appended), art into small solid PNGs, layouts into
an empty FrameLayout to be filled by hand with the views the code looks up. Run from the project root
after a build; review and hand-edit what it writes (texts, colours, layouts)."""
import os, re, struct, zlib, hashlib, colorsys, sys

SRC = 'target/java'
RES = 'src/main/res'
REF = re.compile(r'(?<![A-Za-z0-9_.])(?:(?:org\.pridara\.duchinese|app\.dictionary\.views|app\.content2|app)\.)?R\.([a-z]+)\.([A-Za-z0-9_]+)')

def existing():
    have = set()
    for root, _, files in os.walk(RES):
        kind = os.path.basename(root).split('-')[0]
        for f in files:
            p = os.path.join(root, f)
            if kind == 'values':
                for t, n in re.findall(r'<(\w[\w-]*)[^>]*?\bname="([^"]+)"', open(p).read()):
                    t = {'string-array': 'array', 'integer-array': 'array', 'item': None, 'declare-styleable': 'styleable', 'public': None}.get(t, t)
                    if t == 'item':
                        continue
                    if t:
                        have.add((t, n.replace('.', '_')))
                for n in re.findall(r'<item[^>]*type="id"[^>]*name="([^"]+)"', open(p).read()):
                    have.add(('id', n))
                for n in re.findall(r'<item[^>]*name="([^"]+)"[^>]*type="id"', open(p).read()):
                    have.add(('id', n))
            else:
                have.add((kind, f.split('.')[0]))
            if kind == 'layout' or kind == 'menu':
                for n in re.findall(r'@\+id/(\w+)', open(p).read()):
                    have.add(('id', n))
    for root, _, files in os.walk('target/aar/exploded'):   # what the libraries define
        if 'R.txt' in files:
            for line in open(os.path.join(root, 'R.txt')):
                w = line.split()
                if len(w) >= 3:
                    have.add((w[1], w[2]))
    return have

def words(n):
    return re.sub(r'_+', ' ', n).strip().capitalize()

def colour(n, light=0.55):
    h = int(hashlib.md5(n.encode()).hexdigest()[:4], 16) / 65536
    r, g, b = colorsys.hls_to_rgb(h, light, 0.6)
    return '#%02X%02X%02X' % (int(r * 255), int(g * 255), int(b * 255))

def png(path, name, size=24):
    c = colour(name)
    rgb = bytes(int(c[i:i + 2], 16) for i in (1, 3, 5))
    raw = b''.join(b'\0' + b''.join(rgb + (b'\xff' if (x - size / 2 + .5) ** 2 + (y - size / 2 + .5) ** 2 <= (size / 2) ** 2 else b'\0')
                                     for x in range(size)) for y in range(size))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    data = b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', size, size, 8, 6, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b'')
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, 'wb').write(data)

def value(t, n):
    if t == 'string':
        text = n if n.startswith(('settings_key', 'pref_key', 'key_')) else words(n)
        return f'    <string name="{n}">{text}</string>'
    if t == 'color':
        return f'    <color name="{n}">{colour(n)}</color>'
    if t == 'dimen':
        return f'    <dimen name="{n}">{"16sp" if re.search("text|font", n) else "16dp"}</dimen>'
    if t == 'integer':
        return f'    <integer name="{n}">1</integer>'
    if t == 'bool':
        return f'    <bool name="{n}">false</bool>'
    if t == 'id':
        return f'    <item type="id" name="{n}"/>'
    if t == 'style':
        return f'    <style name="{n}" parent=""/>'
    if t == 'array':
        return f'    <string-array name="{n}">\n        <item>{words(n)} 1</item>\n        <item>{words(n)} 2</item>\n    </string-array>'
    if t == 'plurals':
        return f'    <plurals name="{n}">\n        <item quantity="one">%d {words(n)}</item>\n        <item quantity="other">%d {words(n)}</item>\n    </plurals>'
    if t == 'attr':
        return f'    <attr name="{n}" format="reference|color"/>'
    return None

def main():
    have = existing()
    want = {}
    for root, _, files in os.walk(SRC):
        for f in files:
            if f.endswith(('.kt', '.java')):
                for t, n in REF.findall(open(os.path.join(root, f), encoding='utf-8', errors='replace').read()):
                    want.setdefault((t, n), f)
    styleables = {}
    vals = {}
    for (t, n), f in sorted(want.items()):
        if t == 'styleable':
            if '_' in n and (t, n.split('_')[0]) in want:
                styleables.setdefault(n.split('_')[0], []).append(n.split('_', 1)[1])
            else:
                styleables.setdefault(n, [])
            continue
        if (t, n) in have:
            continue
        if t in ('drawable', 'mipmap'):
            png(f'{RES}/{t}/{n}.png', n)
        elif t == 'layout':
            os.makedirs(f'{RES}/layout', exist_ok=True)
            open(f'{RES}/layout/{n}.xml', 'w').write('<?xml version="1.0" encoding="utf-8"?>\n<FrameLayout xmlns:android="http://schemas.android.com/apk/res/android"\n    android:layout_width="match_parent"\n    android:layout_height="match_parent" />\n')
        elif value(t, n):
            vals.setdefault(t, []).append(value(t, n))
        else:
            print('by hand:', t, n, 'used in', f)
    for s, attrs in styleables.items():
        if ('styleable', s) in have:
            continue
        body = ''.join(f'        <attr name="{a}" format="reference|color|dimension|string|boolean|integer|float"/>\n' for a in attrs)
        vals.setdefault('attr', []).append(f'    <declare-styleable name="{s}">\n{body}    </declare-styleable>')
    for t, lines in vals.items():
        p = f'{RES}/values/{t}s.xml'
        old = open(p).read().replace('</resources>\n', '') if os.path.exists(p) else '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n'
        open(p, 'w').write(old + '\n'.join(lines) + '\n</resources>\n')
        print(f'{p}: +{len(lines)}')

main()
