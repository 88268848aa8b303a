# Makes an AAR's res/values readable by Debian's aapt: <id> tags become <item type="id">,
# an attribute named twice in one declare-styleable is kept once, android: attributes keep their
# own format, and ids that layouts name before they declare them are declared in values.
import re, sys, pathlib
res = pathlib.Path(sys.argv[1])
declared = set()
for path in res.glob('values*/*.xml'):
    text = path.read_text(encoding='utf-8')
    # android:lStar is not in the API 29 framework; a local attribute keeps the styleable's index
    # field (ColorStateListItem_android_lStar) that the library's code reads
    text = re.sub(r'<attr name="android:lStar"\s*/>', '<attr format="float" name="android_lStar"/>', text)
    text = re.sub(r'(<attr) format="[^"]*" (name="android:)', r'\1 \2', text)
    text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
    def dedupe(m):
        seen = set()
        def keep(a):
            name = a.group(1)
            if name in seen:
                return ''
            seen.add(name)
            return a.group(0)
        return re.sub(r'<attr name="([^"]+)"(?:\s*/>|[^/]*?>.*?</attr>)', keep, m.group(0), flags=re.S)
    text = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)
    declared |= set(re.findall(r'<item type="id" name="([^"]*)"', text))
    declared |= set(re.findall(r'<item name="([^"]*)" type="id"', text))
    path.write_text(text, encoding='utf-8')
layout_ids = set()
for path in res.glob('*/*.xml'):
    if not path.parent.name.startswith('values'):
        layout_ids |= set(re.findall(r'@\+id/(\w+)', path.read_text(encoding='utf-8')))
if layout_ids - declared:
    (res / 'values').mkdir(exist_ok=True)
    (res / 'values' / 'layout_ids.xml').write_text('<resources>\n' + ''.join(
        '<item type="id" name="%s"/>\n' % i for i in sorted(layout_ids - declared)) + '</resources>\n')
