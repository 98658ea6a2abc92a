"""Resolves a media link with yt-dlp into the JSON that MediaLinks.resolveLink parses."""
import io
import json
import os
import re
import urllib.request


class LinkError(Exception):
    """args[0] is the reason MediaLinks maps: invalid_url, login, limited, no_format,
    unsupported_site, playlist or failed."""


def resolve(url, qjs_path, cache_dir, hevc_ok):
    if not re.match(r"https?://[^\s/]+", url or ""):
        raise LinkError("invalid_url")
    import yt_dlp  # imported here, so a yt-dlp that im_update installed is the one used
    opts = {"quiet": True, "no_warnings": True, "noplaylist": True, "extract_flat": "in_playlist",
            "cachedir": cache_dir, "skip_download": True}
    if os.path.exists(qjs_path):
        opts["js_runtimes"] = {"quickjs": {"path": qjs_path}}
    try:
        with yt_dlp.YoutubeDL(opts) as ydl:
            info = ydl.extract_info(url, download=False)
    except yt_dlp.utils.DownloadError as e:
        cause = e.exc_info[1] if e.exc_info else e
        if isinstance(cause, yt_dlp.utils.UnsupportedError):
            raise LinkError("unsupported_site") from e
        text = str(e).lower()
        for reason, pattern in (("login", r"sign in|log ?in|login|cookies|private video|members"),
                                ("limited", r"\b429\b|too many requests|rate.?limit"),
                                ("no_format", r"format is not available|no video formats")):
            if re.search(pattern, text):
                raise LinkError(reason, str(e)) from e
        raise LinkError("failed", str(e)) from e
    if info.get("_type") in ("playlist", "multi_video"):
        raise LinkError("playlist")

    formats = [f for f in info.get("formats") or [info]
               if f.get("url") and f.get("protocol", "https") in ("http", "https")]
    hevc = re.compile(r"^(hvc1|hev1|h265|hevc)")

    def pick(test):
        found = [f for f in formats if test(f)]
        return max(found, key=lambda f: (f.get("ext") in ("mp4", "m4a"), f.get("height") or 0,
                                         f.get("tbr") or 0)) if found else None

    def usable(f):
        return hevc_ok or not hevc.match(f.get("vcodec") or "")

    video = pick(lambda f: f.get("acodec") == "none" and f.get("vcodec") != "none" and usable(f))
    audio = pick(lambda f: f.get("vcodec") == "none" and f.get("acodec") != "none")
    progressive = pick(lambda f: f.get("vcodec") != "none" and f.get("acodec") != "none" and usable(f))
    if not (video or audio or progressive):
        raise LinkError("no_format")
    has_video = any(f.get("vcodec") != "none" for f in formats)

    duration = info.get("duration")
    if duration is None and info.get("direct"):
        duration = _probe_duration(audio or progressive or video, info.get("http_headers") or {})
    out = {"site": info.get("webpage_url_domain") or info.get("extractor_key") or "",
           "title": info.get("title") or "", "duration": duration,
           "is_live": bool(info.get("is_live")), "thumbnail": info.get("thumbnail") or "",
           "video_unavailable": has_video and not (video or progressive)}
    for key, f in (("video", video), ("audio", audio), ("progressive", progressive)):
        if f:
            out[key] = {"url": f["url"], "headers": f.get("http_headers") or info.get("http_headers") or {},
                        "height": f.get("height"), "ext": f.get("ext"),
                        "size": f.get("filesize") or f.get("filesize_approx"),
                        "vcodec": f.get("vcodec"), "acodec": f.get("acodec"), "width": f.get("width")}
    return json.dumps(out)


def _probe_duration(f, headers):
    """A direct file's length from its first 256 KiB (mutagen), or None."""
    try:
        import mutagen
        req = urllib.request.Request(f["url"], headers=dict(headers, Range="bytes=0-262143"))
        with urllib.request.urlopen(req, timeout=15) as r:
            head = r.read(262144)
        media = mutagen.File(io.BytesIO(head))
        return media.info.length if media is not None else None
    except Exception:
        return None
