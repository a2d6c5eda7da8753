#!/usr/bin/env python3
"""Build step run by Maven: puts the AARs' classes into target/classes, links the app's and the
AARs' resources with Debian's aapt (v1) into R classes and the resource APK that Robolectric reads.

aapt v1 links against API 29's framework-res, so a copy of each AAR's res is rewritten first:
API 30+ and locale folders dropped, <id>/<macro>/percent dimens rewritten, inline <aapt:attr>
blocks moved to files of their own, every @+id declared up front, styleables cleaned, and
android:lStar (API 31) put back into the generated R classes by hand.
"""
import glob
import io
import os
import re
import shutil
import subprocess
import sys
import zipfile
from xml.dom import minidom

FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "org.videostareditor.video.maker.star"
LSTAR = 0x01010647

target = os.path.abspath(sys.argv[1])
project = os.path.dirname(target)
classes = os.path.join(target, "classes")
res_root = os.path.join(target, "aar-res")
gen = os.path.join(target, "generated-sources", "r")
for d in (res_root, gen):
    shutil.rmtree(d, ignore_errors=True)
os.makedirs(classes, exist_ok=True)


def dropped_folder(folder):
    if re.search(r"-v(\d+)$", folder) and int(re.search(r"-v(\d+)$", folder).group(1)) >= 30:
        return True
    return re.match(r"^[a-z]+-([a-z]{2,3}(-r[A-Z]{2})?|b\+[^-]+)(-|$)", folder) is not None


packages, res_dirs, macros = [], [], {}
for aar in sorted(glob.glob(os.path.join(target, "aars", "*.aar"))):
    name = os.path.basename(aar)[:-4]
    with zipfile.ZipFile(aar) as z:
        for entry in z.namelist():
            if entry == "classes.jar" or (entry.startswith("libs/") and entry.endswith(".jar")):
                with zipfile.ZipFile(io.BytesIO(z.read(entry))) as jar:
                    members = [m for m in jar.namelist() if not m.startswith("META-INF") and m != "module-info.class"]
                    jar.extractall(classes, members)
            elif entry.startswith("res/") and not entry.endswith("/"):
                if not dropped_folder(entry.split("/")[1]):
                    z.extract(entry, os.path.join(res_root, name))
        manifest = z.read("AndroidManifest.xml").decode("utf-8")
    res = os.path.join(res_root, name, "res")
    if os.path.isdir(res):
        res_dirs.append(res)
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

xml_files = [f for d in res_dirs for f in glob.glob(os.path.join(d, "*", "*.xml"))]
for f in xml_files:
    text = open(f, encoding="utf-8").read()
    for m in re.finditer(r'<macro name="([^"]+)">([^<]*)</macro>', text):
        macros[m.group(1)] = m.group(2)


def clean_styleable(match):
    seen, out = set(), []
    for attr in re.findall(r"<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>", match.group(2), re.S):
        attr_name = re.search(r'name="([^"]+)"', attr).group(1)
        if attr_name in seen or attr_name == "android:lStar":
            continue
        seen.add(attr_name)
        if attr_name.startswith("android:"):
            attr = re.sub(r'\s+format="[^"]*"', "", attr)
        out.append(attr)
    return match.group(1) + "\n".join(out) + match.group(3)


def move_aapt_attrs(path):
    doc = minidom.parse(path)
    blocks = doc.getElementsByTagName("aapt:attr")
    for i, block in enumerate(reversed(list(blocks))):
        child = [n for n in block.childNodes if n.nodeType == n.ELEMENT_NODE][0]
        kind = "animator" if "nimator" in child.tagName or child.tagName == "set" else "drawable"
        new_name = "%s_aapt_%d" % (os.path.basename(path)[:-4], i)
        child.setAttribute("xmlns:android", "http://schemas.android.com/apk/res/android")
        folder = os.path.join(os.path.dirname(os.path.dirname(path)), kind)
        os.makedirs(folder, exist_ok=True)
        with open(os.path.join(folder, new_name + ".xml"), "w", encoding="utf-8") as out:
            out.write('<?xml version="1.0" encoding="utf-8"?>\n' + child.toxml())
        block.parentNode.setAttribute(block.getAttribute("name"), "@%s/%s" % (kind, new_name))
        block.parentNode.removeChild(block)
    with open(path, "w", encoding="utf-8") as out:
        out.write(doc.toxml())


ids = set()
for f in xml_files + glob.glob(os.path.join(project, "src", "main", "res", "*", "*.xml")):
    text = open(f, encoding="utf-8").read()
    ids.update(re.findall(r"@\+id/(\w+)", text))
    if f.startswith(project + os.sep + "src"):
        continue
    new = re.sub(r'<macro name="[^"]+">[^<]*</macro>', "", text)
    new = re.sub(r"@macro/(\w+)", lambda m: macros[m.group(1)], new)
    new = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', new)
    new = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', new)
    new = re.sub(r"(<declare-styleable[^>]*(?<!/)>)(.*?)(</declare-styleable>)", clean_styleable, new, flags=re.S)
    if new != text:
        open(f, "w", encoding="utf-8").write(new)
    if "aapt:attr" in new:
        move_aapt_attrs(f)

ids_res = os.path.join(target, "ids-res", "values")
os.makedirs(ids_res, exist_ok=True)
with open(os.path.join(ids_res, "ids.xml"), "w", encoding="utf-8") as out:
    out.write("<resources>\n%s</resources>\n" % "".join('<item type="id" name="%s"/>\n' % i for i in sorted(ids)))

command = ["aapt", "package", "-f", "-m", "--auto-add-overlay",
           "-M", os.path.join(project, "src", "main", "AndroidManifest.xml"),
           "-S", os.path.join(project, "src", "main", "res"), "-S", os.path.dirname(ids_res)]
for d in res_dirs:
    command += ["-S", d]
command += ["-I", FRAMEWORK, "--extra-packages", ":".join(packages), "-J", gen,
            "-F", os.path.join(target, "resources.ap_")]
os.makedirs(gen, exist_ok=True)
subprocess.run(command, check=True)


def add_lstar(text):
    m = re.search(r"public static final int\[\] ColorStateListItem = \{([^}]*)\};", text)
    if not m:
        return text
    old = [int(v, 16) for v in re.findall(r"0x[0-9a-fA-F]+", m.group(1))]
    new = sorted(old + [LSTAR])
    text = text[:m.start(1)] + ", ".join("0x%08x" % v for v in new) + text[m.end(1):]
    text = re.sub(r"(public static final int ColorStateListItem_\w+ = )(\d+);",
                  lambda f: "%s%d;" % (f.group(1), new.index(old[int(f.group(2))])), text)
    return text.replace("public static final int ColorStateListItem_android_color",
                        "public static final int ColorStateListItem_android_lStar = %d;\n"
                        "        public static final int ColorStateListItem_android_color" % new.index(LSTAR))


for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
    text = open(r, encoding="utf-8").read()
    open(r, "w", encoding="utf-8").write(add_lstar(text))

config = os.path.join(target, "test-classes", "com", "android", "tools")
os.makedirs(config, exist_ok=True)
with open(os.path.join(config, "test_config.properties"), "w", encoding="utf-8") as out:
    out.write("android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n" % (
        os.path.join(project, "src", "main", "AndroidManifest.xml"),
        os.path.join(target, "resources.ap_"), APP_PACKAGE))
