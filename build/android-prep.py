#!/usr/bin/env python3
# Build step (Maven generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/aar-files, puts their classes into target/classes, and runs Debian's aapt over the app's res
# and every AAR's res to make R (for the app and each library package) and target/resources.ap_,
# which Robolectric loads.
import glob, os, re, shutil, subprocess, sys, zipfile

target = "target"
unpacked = os.path.join(target, "aar")
classes = os.path.join(target, "classes")
rdir = os.path.join(target, "generated-sources", "r")
shutil.rmtree(unpacked, ignore_errors=True)
shutil.rmtree(rdir, ignore_errors=True)
os.makedirs(classes, exist_ok=True)
os.makedirs(rdir, exist_ok=True)

res_dirs, packages = [], []
for aar in sorted(glob.glob(os.path.join(target, "aar-files", "*.aar"))):
    out = os.path.join(unpacked, os.path.basename(aar)[:-4])
    with zipfile.ZipFile(aar) as z:
        z.extractall(out)
    for jar in [os.path.join(out, "classes.jar")] + glob.glob(os.path.join(out, "libs", "*.jar")):
        if os.path.exists(jar):
            with zipfile.ZipFile(jar) as z:
                for name in z.namelist():
                    if not name.startswith("META-INF/") or name.startswith("META-INF/services/"):
                        z.extract(name, classes)
    res = os.path.join(out, "res")
    rtxt = os.path.join(out, "R.txt")
    if os.path.isdir(res) and os.listdir(res):
        # aapt 1 does not read these forms that newer tools write
        for f in glob.glob(os.path.join(res, "*", "*.xml")):
            text = open(f, encoding="utf-8").read()
            new = re.sub(r"<id\s+name=", '<item type="id" name=', text)
            new = re.sub(r'<attr\s+format="[^"]*"\s+(name="android:)', r"<attr \1", new)
            new = re.sub(r'(<attr\s+name="android:[^"]*")\s+format="[^"]*"', r"\1", new)
            if os.path.basename(os.path.dirname(f)).startswith("layout"):
                new = new.replace('"@id/', '"@+id/')
            if new != text:
                open(f, "w", encoding="utf-8").write(new)
        res_dirs.append(res)
    if os.path.exists(rtxt) and os.path.getsize(rtxt) > 0:
        manifest = open(os.path.join(out, "AndroidManifest.xml"), encoding="utf-8").read()
        packages.append(re.search(r'package="([^"]+)"', manifest).group(1))

cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
       "-M", "src/main/AndroidManifest.xml", "-S", "src/main/res"]
for res in res_dirs:
    cmd += ["-S", res]
cmd += ["-I", "/usr/share/android-framework-res/framework-res.apk",
        "--extra-packages", ":".join(sorted(set(packages))),
        "-J", rdir, "-F", os.path.join(target, "resources.ap_")]
sys.exit(subprocess.call(cmd))
