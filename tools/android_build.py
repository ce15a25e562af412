#!/usr/bin/env python3
"""Android part of the Maven build, run by exec-maven-plugin in the initialize phase.

1. Extracts the classes of the AARs that maven-dependency-plugin copied to target/aars/{main,test}
   into target/classes and target/test-classes.
2. Compiles src/main/res and the AARs' res with Debian's aapt v1 against API 29's framework-res into
   target/app.ap_, which Robolectric loads. The committed R.java keeps its ids: a public.xml written
   from it pins every resource it names, and the build fails when aapt gives any of them another id.
3. Writes one R class per library (only that library's symbols, with the ids aapt gave them).
4. Writes com/android/tools/test_config.properties for Robolectric.
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

BASE = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(BASE, "target")
WORK = os.path.join(TARGET, "android")
GEN = os.path.join(TARGET, "generated-sources", "aapt")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.example.streamingapp"
APP_R = os.path.join(BASE, "src/main/java/com/example/streamingapp/R.java")
# An attr of API 31+ that API 29's framework-res lacks; styleables get this stand-in attr instead.
LSTAR = "lStarPlaceholder"


def extract_classes(aar_dir, classes_dir):
    for aar in sorted(glob.glob(os.path.join(aar_dir, "*.aar"))):
        name = os.path.basename(aar)[:-4]
        out = os.path.join(WORK, "aar", name)
        with zipfile.ZipFile(aar) as z:
            z.extractall(out)
        jars = [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar"))
        for jar in jars:
            if not os.path.exists(jar):
                continue
            with zipfile.ZipFile(jar) as z:
                for entry in z.namelist():
                    if entry.endswith("/"):
                        continue
                    dest = entry
                    if entry.startswith("META-INF/") and entry.endswith(".kotlin_module"):
                        dest = "META-INF/%s-%s" % (name, os.path.basename(entry))
                    elif entry.startswith("META-INF/"):
                        continue
                    path = os.path.join(classes_dir, dest)
                    os.makedirs(os.path.dirname(path), exist_ok=True)
                    with open(path, "wb") as f:
                        f.write(z.read(entry))


def fix_library_res(src, dst):
    """Copies a library's res folder, rewriting what aapt v1 at API 29 rejects."""
    for root, _, files in os.walk(src):
        folder = os.path.basename(root)
        level = re.search(r"-v(\d+)(?:$|-)", folder)
        if level and int(level.group(1)) >= 30:
            continue
        for file in files:
            path = os.path.join(root, file)
            out = os.path.join(dst, os.path.relpath(path, src))
            os.makedirs(os.path.dirname(out), exist_ok=True)
            if not file.endswith(".xml"):
                shutil.copy(path, out)
                continue
            text = open(path, encoding="utf-8").read()
            text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            text = re.sub(r'<attr name="android:lStar"[^/]*/>', '<attr name="%s" format="float"/>' % LSTAR, text)
            text = re.sub(r'<item name="android:lStar">[^<]*</item>', "", text)
            text = re.sub(r'\s*android:lStar="[^"]*"', "", text)
            text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
            text = re.sub(r'(<attr name="android:[^"]+")\s+format="[^"]*"', r"\1", text)
            open(out, "w", encoding="utf-8").write(text)


def referenced_ids(res_dirs):
    """Ids that layouts reference before declaring them (@id/x), declared up front for aapt v1."""
    ids = set()
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "layout*", "*.xml")):
            ids.update(re.findall(r'"@id/([A-Za-z0-9_]+)"', open(path, encoding="utf-8").read()))
    return ids


def read_committed_r():
    entries = []
    kind = None
    for line in open(APP_R, encoding="utf-8"):
        m = re.search(r"class (\w+) \{", line)
        if m and m.group(1) != "R":
            kind = m.group(1)
        m = re.search(r"int (\w+) = (0x[0-9a-fA-F]+);", line)
        if m and kind != "styleable":
            entries.append((kind, m.group(1), int(m.group(2), 16)))
    return entries


def read_r_txt(path):
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def dotted_names(res_dirs):
    names = {}
    for res in res_dirs:
        for path in glob.glob(os.path.join(res, "values*", "*.xml")):
            for name in re.findall(r'name="([A-Za-z0-9_.]+\.[A-Za-z0-9_.]+)"', open(path, encoding="utf-8").read()):
                names[name.replace(".", "_")] = name
    return names


def aapt(app_res, lib_res, out_apk, symbols_dir):
    os.makedirs(symbols_dir, exist_ok=True)
    java_dir = os.path.join(symbols_dir, "java")
    os.makedirs(java_dir, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(BASE, "src/main/AndroidManifest.xml"), "-I", FRAMEWORK, "-S", app_res]
    for res in lib_res:
        cmd += ["-S", res]
    assets = os.path.join(BASE, "src/main/assets")
    if os.path.isdir(assets):
        cmd += ["-A", assets]
    cmd += ["-F", out_apk, "-J", java_dir, "--output-text-symbols", symbols_dir]
    result = subprocess.run(cmd, capture_output=True, text=True)
    errors = [l for l in result.stderr.splitlines() if "nothing matches overlay" not in l and l.strip()]
    if result.returncode != 0:
        sys.exit("aapt failed:\n" + "\n".join(errors))
    return read_r_txt(os.path.join(symbols_dir, "R.txt"))


def write_library_r(package, lib_symbols, final, lstar_map):
    lines = ["package %s;" % package, "", "public final class R {"]
    by_type = {}
    for (kind, name), (java_type, _) in sorted(lib_symbols.items()):
        key = (kind, name)
        if kind == "styleable" and name in lstar_map:
            key = (kind, lstar_map[name])
        if key not in final:
            continue
        by_type.setdefault(kind, []).append((java_type, name, final[key][1]))
    for kind, fields in sorted(by_type.items()):
        lines.append("    public static final class %s {" % kind)
        for java_type, name, value in fields:
            if java_type == "int[]":
                value = "{" + value.strip("{} ") + "}"
                lines.append("        public static int[] %s = %s;" % (name, value))
            else:
                lines.append("        public static int %s = %s;" % (name, value))
        lines.append("    }")
    lines.append("}")
    path = os.path.join(GEN, package.replace(".", "/"), "R.java")
    os.makedirs(os.path.dirname(path), exist_ok=True)
    open(path, "w", encoding="utf-8").write("\n".join(lines) + "\n")


def main():
    shutil.rmtree(WORK, ignore_errors=True)
    shutil.rmtree(GEN, ignore_errors=True)
    os.makedirs(WORK)
    extract_classes(os.path.join(TARGET, "aars", "main"), os.path.join(TARGET, "classes"))
    extract_classes(os.path.join(TARGET, "aars", "test"), os.path.join(TARGET, "test-classes"))

    libraries = []
    for aar in sorted(glob.glob(os.path.join(WORK, "aar", "*"))):
        manifest = os.path.join(aar, "AndroidManifest.xml")
        if not os.path.exists(manifest):
            continue
        package = re.search(r'package="([^"]+)"', open(manifest, encoding="utf-8").read()).group(1)
        res = None
        if os.path.isdir(os.path.join(aar, "res")) and os.listdir(os.path.join(aar, "res")):
            res = os.path.join(aar, "res-fixed")
            fix_library_res(os.path.join(aar, "res"), res)
        libraries.append((package, aar, res))
    lib_res = [res for _, _, res in libraries if res]

    app_res = os.path.join(WORK, "app-res")
    shutil.copytree(os.path.join(BASE, "src/main/res"), app_res)
    values = os.path.join(app_res, "values")
    os.makedirs(values, exist_ok=True)
    committed = read_committed_r()
    # aapt v1 pins an id with <public> only when a values file declares it, not an @+id alone
    forward = referenced_ids([app_res] + lib_res) | {n for k, n, _ in committed if k == "id"}
    with open(os.path.join(values, "build_ids.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for name in sorted(forward):
            f.write('    <item type="id" name="%s"/>\n' % name)
        f.write("</resources>\n")

    first = aapt(app_res, lib_res, os.path.join(WORK, "first.ap_"), os.path.join(WORK, "first"))
    dotted = dotted_names([app_res] + lib_res)
    missing = [(k, n) for k, n, _ in committed if (k, n) not in first]
    with open(os.path.join(values, "public.xml"), "w", encoding="utf-8") as f:
        f.write("<resources>\n")
        for kind, name, value in committed:
            if (kind, name) in first:
                f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, dotted.get(name, name), value))
        f.write("</resources>\n")

    apk = os.path.join(TARGET, "app.ap_")
    final = aapt(app_res, lib_res, apk, os.path.join(WORK, "final"))
    wrong = ["%s/%s: R.java 0x%08x, aapt %s" % (k, n, v, final[(k, n)][1])
             for k, n, v in committed if (k, n) in final and int(final[(k, n)][1], 16) != v]
    if wrong:
        sys.exit("aapt gave resources other ids than R.java:\n" + "\n".join(wrong))
    if missing:
        print("android_build: R.java names resources that no res folder defines: "
              + ", ".join("%s/%s" % m for m in missing))

    lstar_map = {}
    for (kind, name) in final:
        if kind == "styleable" and name.endswith("_" + LSTAR):
            lstar_map[name[: -len(LSTAR)] + "android_lStar"] = name
    done = {APP_PACKAGE}
    for package, aar, _ in libraries:
        r_txt = os.path.join(aar, "R.txt")
        if package in done or not os.path.exists(r_txt) or os.path.getsize(r_txt) == 0:
            continue
        done.add(package)
        write_library_r(package, read_r_txt(r_txt), final, lstar_map)

    config_dir = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, "test_config.properties"), "w", encoding="utf-8") as f:
        f.write("android_resource_apk=%s\n" % apk)
        f.write("android_merged_manifest=%s\n" % os.path.join(BASE, "src/main/AndroidManifest.xml"))
        f.write("android_custom_package=%s\n" % APP_PACKAGE)


if __name__ == "__main__":
    main()
