#!/usr/bin/env python3
"""The Android resource step of the Maven build (phase generate-sources).

There is no Android SDK here: maven-dependency-plugin copies the AARs to target/aars, and this
script puts their classes into target/classes (those of the test AARs in target/test-classes), rewrites their res and the app's src/main/res into
copies that Debian's aapt (v1, API 29) accepts, packages them into target/resources.ap_ for
Robolectric, and compiles an R class for each library package with the ids of that package.
ch/lantemex/focal/R.java and androidx/recyclerview/R.java stay as committed: res/values/public.xml
pins their ids.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

TARGET = os.path.abspath("target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
MANIFEST = os.path.abspath("src/main/AndroidManifest.xml")
COMMITTED_R = {"ch.lantemex.focal", "androidx.recyclerview"}


def too_new(folder):
    """Qualifier folders for API 30 and up use attributes and colours that API 29 lacks."""
    return any(re.fullmatch(r"v(\d+)", q) and int(q[1:]) >= 30 for q in folder.split("-")[1:])


def rewrite_res(src, dst):
    """Copies one res folder, rewriting what aapt v1 rejects."""
    macros, navigation = {}, []
    for path in glob.glob(os.path.join(src, "values*", "*.xml")):
        for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(path, encoding="utf-8").read()):
            macros[name] = value
    for folder in sorted(os.listdir(src)):
        if too_new(folder):
            continue
        kind, _, qualifiers = folder.partition("-")
        out = os.path.join(dst, "xml" + ("-" + qualifiers if qualifiers else "") if kind == "navigation" else folder)
        os.makedirs(out, exist_ok=True)
        for name in os.listdir(os.path.join(src, folder)):
            source, target = os.path.join(src, folder, name), os.path.join(out, name)
            if not name.endswith(".xml"):
                shutil.copyfile(source, target)
                continue
            text = open(source, encoding="utf-8").read()
            text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
            text = "\n".join(line for line in text.split("\n") if "android:lStar" not in line)
            if kind == "values":
                text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>", "", text)
                text = re.sub(r"<id (name=\"[^\"]+\")\s*/>", r'<item type="id" \1/>', text)
                text = re.sub(r"<id (name=\"[^\"]+\")\s*>\s*</id>", r'<item type="id" \1/>', text)
                text = re.sub(r"<attr format=\"[^\"]*\" (name=\"android:[^\"]+\")", r"<attr \1", text)
                text = re.sub(r"<dimen (name=\"[^\"]+\")>([^<]*%)</dimen>",
                              r'<item type="dimen" format="fraction" \1>\2</item>', text)
            else:
                text = text.replace('"@id/', '"@+id/')
            if kind == "navigation":
                navigation.append(name[:-4])
            open(target, "w", encoding="utf-8").write(text)
    if navigation:
        os.makedirs(os.path.join(dst, "values"), exist_ok=True)
        items = "".join('<item type="navigation" name="%s">@xml/%s</item>' % (n, n) for n in navigation)
        open(os.path.join(dst, "values", "navigation_items.xml"), "w").write("<resources>%s</resources>\n" % items)


def read_symbols(path):
    """R.txt lines as {(type, name): (java type, value)}."""
    symbols = {}
    for line in open(path, encoding="utf-8"):
        parts = line.split(None, 3)
        if len(parts) == 4:
            symbols[(parts[1], parts[2])] = (parts[0], parts[3].strip())
    return symbols


def main():
    classes, res = os.path.join(TARGET, "classes"), os.path.join(TARGET, "aar-res")
    shutil.rmtree(res, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    rewrite_res("src/main/res", os.path.join(res, "app"))
    libraries = {}
    for aar in sorted(glob.glob(os.path.join(TARGET, "aars", "*.aar"))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as zf:
            for jar in [n for n in zf.namelist() if n == "classes.jar" or (n.startswith("libs/") and n.endswith(".jar"))]:
                with zipfile.ZipFile(zf.open(jar)) as classes_jar:
                    classes_jar.extractall(classes)
            package = re.search(r'package="([^"]+)"', zf.read("AndroidManifest.xml").decode()).group(1)
            if "R.txt" in zf.namelist():
                libraries.setdefault(package, set()).update(
                    tuple(line.split()[:3]) for line in zf.read("R.txt").decode().splitlines() if line.strip())
            if any(n.startswith("res/") and not n.endswith("/") for n in zf.namelist()):
                unpacked = os.path.join(TARGET, "aar-unpacked", name)
                shutil.rmtree(unpacked, ignore_errors=True)
                zf.extractall(unpacked, [n for n in zf.namelist() if n.startswith("res/")])
                rewrite_res(os.path.join(unpacked, "res"), os.path.join(res, name))
    for aar in glob.glob(os.path.join(TARGET, "test-aars", "*.aar")):
        with zipfile.ZipFile(aar) as zf, zipfile.ZipFile(zf.open("classes.jar")) as classes_jar:
            classes_jar.extractall(os.path.join(TARGET, "test-classes"))
    r_txt, r_java = os.path.join(TARGET, "r-txt"), os.path.join(TARGET, "r-java")
    for folder in (r_txt, r_java):
        shutil.rmtree(folder, ignore_errors=True)
        os.makedirs(folder)
    command = ["aapt", "package", "-f", "--no-crunch", "--auto-add-overlay", "-M", MANIFEST, "-I", FRAMEWORK,
               "-F", os.path.join(TARGET, "resources.ap_"), "-J", r_java, "--output-text-symbols", r_txt,
               "-S", os.path.join(res, "app")]
    for folder in sorted(os.listdir(res)):
        if folder != "app":
            command += ["-S", os.path.join(res, folder)]
    subprocess.run(command, check=True)
    symbols = read_symbols(os.path.join(r_txt, "R.txt"))
    sources = []
    for package, names in sorted(libraries.items()):
        if package in COMMITTED_R:
            continue
        classes_by_type = {}
        for java_type, kind, name in sorted(names):
            value = symbols.get((kind, name), (None, None))[1]
            if java_type == "int[]":
                line = "public static final int[] %s = %s;" % (name, value or "{}")
            else:
                line = "public static final int %s = %s;" % (name, value or "0")
            classes_by_type.setdefault(kind, []).append(line)
        body = "".join("public static final class %s {\n%s\n}\n" % (kind, "\n".join(lines))
                       for kind, lines in sorted(classes_by_type.items()))
        path = os.path.join(TARGET, "library-r", package.replace(".", "/"), "R.java")
        os.makedirs(os.path.dirname(path), exist_ok=True)
        open(path, "w").write("package %s;\npublic final class R {\n%s}\n" % (package, body))
        sources.append(path)
    subprocess.run(["javac", "-nowarn", "--release", "17", "-d", classes] + sources, check=True)
    config = os.path.join(classes, "com", "android", "tools", "test_config.properties")
    os.makedirs(os.path.dirname(config), exist_ok=True)
    open(config, "w").write("android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=ch.lantemex.focal\n"
                            % (os.path.join(TARGET, "resources.ap_"), MANIFEST))


if __name__ == "__main__":
    sys.exit(main())
