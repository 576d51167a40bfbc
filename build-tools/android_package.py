#!/usr/bin/env python3
"""Build step run by Maven (pom.xml, generate-sources): turns the AARs that
maven-dependency-plugin copied to target/aars into what a plain JVM build can use.

- each AAR's classes.jar (and libs/*.jar) is unpacked into target/classes, so that
  kotlinc, javac and Robolectric find the library classes;
- the AARs' resources are copied and adjusted so that Debian's aapt (framework API 29)
  accepts them, then aapt packages them with the app's own res/ into target/resources.ap_
  and writes the libraries' R classes (the app's three R classes are committed);
- com/android/tools/test_config.properties tells Robolectric where the packaged
  resources, manifest and assets are.
"""
import glob, os, re, shutil, subprocess, sys, zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
T = os.path.join(ROOT, "target")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
COMMITTED_R = {"com.talvatix.viewer", "com.talvatix.streaming", "androidx.recyclerview"}


def unpack_classes(aar, classes_dir):
    with zipfile.ZipFile(aar) as z:
        for name in z.namelist():
            if name == "classes.jar" or (name.startswith("libs/") and name.endswith(".jar")):
                with z.open(name) as f, zipfile.ZipFile(f) as jar:
                    for entry in jar.namelist():
                        if entry.endswith(".class") or entry.endswith(".kotlin_module"):
                            jar.extract(entry, classes_dir)


def fix_values(text, macros):
    text = re.sub(r"<macro name=\"[^\"]+\">[^<]*</macro>\s*", "", text)
    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
    text = re.sub(r"<id name=", "<item type=\"id\" name=", text)
    text = re.sub(r"^.*android:lStar.*\n", "", text, flags=re.M)
    text = re.sub(r"(<attr) format=\"[^\"]*\"( name=\"android:)", r"\1\2", text)
    text = re.sub(r"(<attr name=\"android:[^\"]+\") format=\"[^\"]*\"", r"\1", text)
    return re.sub(r"<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)


def copy_res(aar, out):
    """Copies one AAR's res/ to out with aapt's refusals mended; returns its package."""
    with zipfile.ZipFile(aar) as z:
        manifest = z.read("AndroidManifest.xml").decode()
        package = re.search(r"package=\"([^\"]+)\"", manifest).group(1)
        files = [n for n in z.namelist() if n.startswith("res/") and not n.endswith("/")]
        macros = {}
        for n in files:
            if "/values" in n:
                for m in re.finditer(r"<macro name=\"([^\"]+)\">([^<]*)</macro>", z.read(n).decode()):
                    macros[m.group(1)] = m.group(2).strip()
        while any(v.startswith("@macro/") for v in macros.values()):
            macros = {k: macros[v[7:]] if v.startswith("@macro/") else v for k, v in macros.items()}
        for n in files:
            folder = n.split("/")[1]
            if re.search(r"-v(3[1-9]|[4-9]\d)\b", folder):
                continue
            data = z.read(n)
            if n.endswith(".xml"):
                text = data.decode()
                if folder.startswith("values"):
                    text = fix_values(text, macros)
                else:
                    text = re.sub(r"^.*android:lStar.*\n", "", text, flags=re.M)
                    text = re.sub(r"@macro/([\w.]+)", lambda m: macros[m.group(1)], text)
                    text = text.replace("\"@id/", "\"@+id/")
                data = text.encode()
            path = os.path.join(out, n)
            os.makedirs(os.path.dirname(path), exist_ok=True)
            with open(path, "wb") as f:
                f.write(data)
    return package


def main():
    classes = os.path.join(T, "classes")
    aars = sorted(glob.glob(os.path.join(T, "aars", "*.aar")))
    marker = os.path.join(T, "aar-classes.done")
    if not os.path.exists(marker):
        for aar in aars:
            unpack_classes(aar, classes)
        open(marker, "w").close()

    res_root = os.path.join(T, "aar-res")
    shutil.rmtree(res_root, ignore_errors=True)
    packages, res_dirs = [], []
    for aar in aars:
        out = os.path.join(res_root, os.path.basename(aar)[:-4])
        package = copy_res(aar, out)
        if os.path.isdir(os.path.join(out, "res")):
            res_dirs += ["-S", os.path.join(out, "res")]
            if package not in COMMITTED_R and package not in packages:
                packages.append(package)

    gen = os.path.join(T, "generated-sources", "r")
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    assets = os.path.join(ROOT, "src", "main", "assets")
    os.makedirs(os.path.join(T, "assets"), exist_ok=True)
    # Debian's aapt knows no navigation folder, so the app's res/ is packaged from a copy with
    # navigation/ renamed menu/: R.navigation.nav_graph becomes a menu resource under the same id
    # (pinned in public.xml), and NavInflater reads it by id alone.
    app_res = os.path.join(T, "app-res")
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, "src", "main", "res"), app_res)
    os.rename(os.path.join(app_res, "navigation"), os.path.join(app_res, "menu"))
    subprocess.run(["aapt", "package", "-f", "-m", "--auto-add-overlay",
                    "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"),
                    "-S", app_res, *res_dirs,
                    "-I", FRAMEWORK, "-J", gen, "-F", os.path.join(T, "resources.ap_"),
                    "--extra-packages", ":".join(packages)], check=True)
    shutil.rmtree(os.path.join(gen, "com", "talvatix"), ignore_errors=True)
    # android:lStar (API 31) was dropped above; androidx.core reads its index, which now falls
    # back to the app's own lStar attribute.
    for r in glob.glob(os.path.join(gen, "**", "R.java"), recursive=True):
        with open(r) as f:
            text = f.read()
        if "ColorStateListItem_android_lStar" not in text:
            text = re.sub(r"(public static final int ColorStateListItem_)lStar = (\d+);",
                          r"\1lStar = \2; \1android_lStar = \2;", text)
            with open(r, "w") as f:
                f.write(text)

    config = os.path.join(T, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write("android_resource_apk=%s\n" % os.path.join(T, "resources.ap_"))
        f.write("android_merged_manifest=%s\n" % os.path.join(ROOT, "src", "main", "AndroidManifest.xml"))
        f.write("android_merged_assets=%s\n" % (assets if os.path.isdir(assets) else os.path.join(T, "assets")))


if __name__ == "__main__":
    sys.exit(main())
