#!/usr/bin/env python3
"""Writes the raw project resources:
  src/main/res/raw/project_default.zip  one entry project.json (the Gson form of net.raltenix.midi_project.MidiProject)
  src/main/res/raw/catalog.zip          folders of project files (<name>.<project_file_extension>, each a zip like above)
usage: python3 tools/make-raw-projects.py   (from the repository root)"""
import io, json, re, zipfile

RAW = "src/main/res/raw"
EXT = re.search(r'<string name="project_file_extension"[^>]*>([^<]+)<',
                open("src/main/res/values/strings_app.xml", encoding="utf-8").read()).group(1)
DATE = (2024, 1, 1, 0, 0, 0)  # fixed entry dates: the same input gives the same bytes


def xy_pads(width, height):
    # the model keeps a 2x2 grid of XY pads; each needs its type and PAD_TYPES (see notes/model.md §A)
    return {"padsWidth": width, "padsHeight": height,
            "pads": [[{"type": 1, "PAD_TYPES": [1]} for _ in range(2)] for _ in range(2)]}


def project(label, pads_width, pads_height, xy_width, xy_height, sliders, bpm=120.0):
    # fields left out keep the defaults of the model's constructors
    return {"version": 0, "bpm": bpm,
            "controllersMaps": [{
                "id": 1, "label": label,
                "mapPads": {"padsWidth": pads_width, "padsHeight": pads_height, "batchOctave": 3, "batchRootNote": 0},
                "xyPads": xy_pads(xy_width, xy_height),
                "mapSliders": {"numberOfSlider": len(sliders), "sliders": sliders}}],
            "lastControllersMapId": 1, "editMapIndex": 0}


def entry(zf, name, data=b""):
    zf.writestr(zipfile.ZipInfo(name, DATE), data, compress_type=zipfile.ZIP_DEFLATED)


def project_zip(p):
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, "w") as zf:
        entry(zf, "project.json", json.dumps(p, indent=1).encode("utf-8"))
    return buf.getvalue()


# default project: one map with 4x2 drum pads, one XY pad (X = CC10, Y = CC7) and two sliders (CC7, pitch bend)
with open(f"{RAW}/project_default.zip", "wb") as f:
    f.write(project_zip(project("Default", 4, 2, 1, 1, [{}, {"type": 3}])))

# catalog: folder entries first (the app's unzip creates folders only from them), then the project files
catalog = {
    "Drums": {"Drum pads": project("Drums", 4, 3, 0, 0, [{}])},
    "Controllers": {"Sliders and XY pad": project("Controllers", 0, 0, 1, 1, [{}, {}, {"type": 3}], bpm=100.0)},
}
with zipfile.ZipFile(f"{RAW}/catalog.zip", "w") as zf:
    for folder, files in catalog.items():
        entry(zf, folder + "/")
        for name, p in files.items():
            entry(zf, f"{folder}/{name}.{EXT}", project_zip(p))
