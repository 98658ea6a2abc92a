"""Keeps yt-dlp current: newer versions come as wheels from an update server that speaks PyPI's JSON
API, whose base URL is in the environment variable WAAIYA_UPDATE_URL (no update without it). They
are unpacked into <files_dir>/yt-dlp/<version>; the file "active" there names the one in use."""
import io
import json
import os
import re
import shutil
import sys
import time
import urllib.parse
import urllib.request
import zipfile

_active = None  # the installed version on sys.path, or None for the bundled one


def _root(files_dir):
    return os.path.join(files_dir, "yt-dlp")


def _newer(a, b):
    return [int(n) for n in re.findall(r"\d+", a)] > [int(n) for n in re.findall(r"\d+", b)]


def _use(root, path):
    """Puts path first on sys.path in place of any other version under root; yt_dlp is imported
    afresh at its next import."""
    sys.path[:] = [path] + [p for p in sys.path if not p.startswith(root + os.sep)]
    for name in [m for m in sys.modules if m == "yt_dlp" or m.startswith("yt_dlp.")]:
        del sys.modules[name]


def activate(files_dir, bundled):
    """Puts the installed version on sys.path when it is newer than the bundled one; returns the
    active version."""
    global _active
    root = _root(files_dir)
    try:
        with open(os.path.join(root, "active")) as f:
            version = f.read().strip()
    except OSError:
        version = ""
    if version and _newer(version, bundled) and os.path.isdir(os.path.join(root, version)):
        _use(root, os.path.join(root, version))
        _active = version
    return active_version(bundled)


def active_version(bundled):
    return _active or bundled


def download(files_dir, bundled, force, max_age):
    """Fetches the server's latest version when it is newer than the active one and returns it;
    None when there is nothing newer. Unless forced, asks at most once every max_age seconds."""
    base = os.environ.get("WAAIYA_UPDATE_URL")
    if not base:
        return None
    root = _root(files_dir)
    os.makedirs(root, exist_ok=True)
    stamp = os.path.join(root, "checked")
    if not force and os.path.exists(stamp) and time.time() - os.path.getmtime(stamp) < max_age:
        return None
    open(stamp, "w").close()
    index = base.rstrip("/") + "/pypi/yt-dlp/json"
    with urllib.request.urlopen(index, timeout=30) as r:
        meta = json.load(r)
    version = meta["info"]["version"]
    if not _newer(version, active_version(bundled)):
        return None
    target = os.path.join(root, version)
    if not os.path.isdir(target):
        wheel = next(u["url"] for u in meta["urls"] if u["packagetype"] == "bdist_wheel")
        with urllib.request.urlopen(urllib.parse.urljoin(index, wheel), timeout=120) as r:
            data = r.read()
        shutil.rmtree(target + ".tmp", ignore_errors=True)
        zipfile.ZipFile(io.BytesIO(data)).extractall(target + ".tmp")
        os.replace(target + ".tmp", target)
    return version


def install(files_dir, version, bundled):
    """Makes a downloaded version the active one, now and at the next activate; returns the
    active version."""
    global _active
    root = _root(files_dir)
    path = os.path.join(root, version)
    if not os.path.isdir(path):
        raise FileNotFoundError(path)
    _use(root, path)
    with open(os.path.join(root, "active"), "w") as f:
        f.write(version)
    _active = version
    return active_version(bundled)
