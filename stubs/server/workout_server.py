#!/usr/bin/env python3
"""Stand-in for the workout coach server, for local runs of the app only.

The real server plans each day with an AI coach. This stand-in is a plain planner: it
builds the day's plan from a small exercise catalogue, applies the notes and standing
conditions sent to it by fixed rules, and keeps everything in memory until it exits.
It listens on 127.0.0.1 only and answers under any path prefix, so a base URL such as
http://127.0.0.1:8787/workout works: the part from the first /v1/, /healthz, /sideload/
or /media/ segment on is what it routes on.

    python3 stubs/server/workout_server.py [PORT] [--code XXXXXXXX] [--gen-seconds 3]
        [--step-seconds 2] [--seed-days 0] [--latest-name 0.1.13-b17] [--latest-code 17]

At start it prints a pair code (XXXX-XXXX) for Settings, and a ready pair link.
"""
import argparse, datetime as dt, json, re, secrets, struct, sys, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from zoneinfo import ZoneInfo

TZ = ZoneInfo("America/Chicago")
ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

# id: (name, area, location, common, stressed parts, sets, reps, seconds, load_lb, cues, why)
CATALOGUE = {
    "cat_cow": ("Cat-cow", "spine", "home", True, {"back"}, 1, 10, None, None,
                ["Move one vertebra at a time", "Exhale as you round the back", "Keep the hips over the knees"],
                "Wakes up the spine after sleep."),
    "worlds_greatest_stretch": ("World's greatest stretch", "hips", "home", True, {"hip", "knee"}, 1, 5, None, None,
                ["Long lunge, back knee straight", "Elbow to the instep, then rotate up", "Breathe out into the twist"],
                "Opens hips and thoracic spine in one move."),
    "glute_bridge": ("Glute bridge", "hips", "home", True, {"back"}, 2, 12, None, None,
                     ["Drive through the heels", "Squeeze the glutes at the top", "Ribs down, no arching"],
                     "Switches the glutes on before sitting all day."),
    "dead_bug": ("Dead bug", "core", "home", True, set(), 2, 8, None, None,
                 ["Press the low back into the floor", "Move the opposite arm and leg slowly", "Exhale fully each rep"],
                 "Trains the trunk to stay still while limbs move."),
    "band_pull_apart": ("Band pull-apart", "upper back", "home", False, {"shoulder"}, 2, 15, None, None,
                        ["Arms straight, shoulders down", "Pull the band to the chest", "Control the return"],
                        "Balances all the pressing and desk posture."),
    "goblet_squat": ("Goblet squat", "legs", "gym", True, {"knee"}, 3, 10, None, 35.0,
                     ["Hold the bell at the chest", "Knees track over the toes", "Sit between the heels, chest tall"],
                     "Main lower-body strength lift of the day."),
    "romanian_deadlift": ("Romanian deadlift", "hamstrings", "gym", True, {"back"}, 3, 8, None, 50.0,
                          ["Soft knees, push the hips back", "Bar stays close to the legs", "Stop when the hips stop"],
                          "Strengthens the back of the legs and the hinge pattern."),
    "db_bench_press": ("Dumbbell bench press", "chest", "gym", True, {"shoulder", "wrist"}, 3, 10, None, 30.0,
                       ["Shoulder blades pinned back", "Lower to mid-chest", "Press up and slightly in"],
                       "Upper-body push strength."),
    "one_arm_row": ("One-arm dumbbell row", "back", "gym", True, set(), 3, 10, None, 35.0,
                    ["Flat back, brace the trunk", "Pull the elbow to the hip", "Pause at the top"],
                    "Upper-body pull to match the push."),
    "split_squat": ("Split squat", "legs", "gym", True, {"knee"}, 3, 8, None, 20.0,
                    ["Front shin near vertical", "Drop the back knee straight down", "Push through the front heel"],
                    "Single-leg strength and balance."),
    "overhead_press": ("Overhead press", "shoulders", "gym", True, {"shoulder", "back"}, 3, 8, None, 25.0,
                       ["Squeeze glutes, ribs down", "Press in a straight line", "Head through at the top"],
                       "Overhead strength and trunk stiffness."),
    "farmer_carry": ("Farmer carry", "grip", "gym", True, {"wrist"}, 3, None, 40, 40.0,
                     ["Stand tall, shoulders packed", "Short quick steps", "Do not let the bells swing"],
                     "Grip and whole-body bracing."),
    "pallof_press": ("Pallof press", "core", "gym", False, set(), 3, 10, None, None,
                     ["Stand side-on to the cable", "Press straight out and hold", "Resist the rotation"],
                     "Anti-rotation core work that spares the back."),
    "hip_flexor_stretch": ("Half-kneeling hip flexor stretch", "hips", "home", True, {"knee"}, 1, None, 45, None,
                           ["Tuck the pelvis under", "Squeeze the back glute", "Lean forward only a little"],
                           "Undoes the hip tightness of sitting."),
    "childs_pose": ("Child's pose", "spine", "home", True, set(), 1, None, 60, None,
                    ["Knees wide, big toes together", "Reach the arms long", "Breathe into the back ribs"],
                    "Down-shifts before sleep."),
    "wall_slide": ("Wall slide", "shoulders", "home", True, {"shoulder"}, 2, 10, None, None,
                   ["Back and arms flat on the wall", "Slide up without losing contact", "Slow on the way down"],
                   "Keeps the shoulders moving well."),
    "kettlebell_swing": ("Kettlebell swing", "posterior chain", "gym", True, {"back"}, 4, 15, None, 35.0,
                         ["Hike the bell back hard", "Snap the hips, arms just guide", "Plank at the top"],
                         "Saturday conditioning with hip power."),
    "step_up": ("Box step-up", "legs", "gym", False, {"knee"}, 3, 10, None, 20.0,
                ["Whole foot on the box", "Drive through the top leg", "Step down under control"],
                "Extra single-leg volume for the bonus session."),
}
SESSIONS = [  # kind, title, time hint, minutes, pool, how many
    ("morning_micro", "Morning micro", "before 9:00", 8,
     ["cat_cow", "worlds_greatest_stretch", "glute_bridge", "dead_bug", "band_pull_apart"], 2),
    ("gym", "Gym", "lunch or after work", 45,
     ["goblet_squat", "romanian_deadlift", "db_bench_press", "one_arm_row", "split_squat",
      "overhead_press", "farmer_carry", "pallof_press"], 4),
    ("evening_micro", "Evening micro", "after 20:00", 6, ["hip_flexor_stretch", "childs_pose", "wall_slide", "dead_bug"], 2),
    ("saturday_bonus", "Saturday bonus", "any time Saturday", 20, ["kettlebell_swing", "step_up", "farmer_carry"], 2),
]
PARTS = {"knee": "knee", "knees": "knee", "back": "back", "spine": "back", "shoulder": "shoulder",
         "shoulders": "shoulder", "wrist": "wrist", "wrists": "wrist", "hip": "hip", "hips": "hip", "ankle": "knee"}
FOODS = {  # word: (kcal, protein g, unit)
    "egg": (78, 6, "1 egg"), "toast": (80, 3, "1 slice"), "bread": (80, 3, "1 slice"), "oatmeal": (150, 5, "1 cup"),
    "banana": (105, 1, "1 medium"), "apple": (95, 0, "1 medium"), "rice": (205, 4, "1 cup"), "pasta": (220, 8, "1 cup"),
    "chicken": (230, 43, "150 g"), "beef": (250, 26, "100 g"), "steak": (270, 27, "100 g"), "salmon": (280, 30, "150 g"),
    "tuna": (130, 28, "1 can"), "salad": (120, 3, "1 bowl"), "yogurt": (150, 15, "1 cup"), "milk": (120, 8, "1 cup"),
    "coffee": (5, 0, "1 cup"), "latte": (190, 12, "1 cup"), "cheese": (110, 7, "1 slice"), "pizza": (285, 12, "1 slice"),
    "burger": (540, 30, "1 burger"), "sandwich": (350, 18, "1 sandwich"), "fries": (365, 4, "1 medium"),
    "soup": (150, 8, "1 bowl"), "shake": (160, 25, "1 scoop"), "potato": (160, 4, "1 medium"),
    "avocado": (240, 3, "1 whole"), "nuts": (170, 6, "1 handful"), "beans": (230, 15, "1 cup"), "tofu": (180, 20, "150 g"),
    "cookie": (150, 2, "1 cookie"), "beer": (150, 2, "1 can"), "wine": (125, 0, "1 glass"), "soda": (140, 0, "1 can"),
}
FILLER = {"with", "and", "some", "plus", "large", "small", "slice", "piece", "bowl", "glass", "cup", "plate",
          "serving", "little", "side", "for", "breakfast", "lunch", "dinner", "snack"}
NUMBERS = {"a": 1, "an": 1, "one": 1, "two": 2, "three": 3, "four": 4, "half": 0.5}
STEPS = ["queued", "searching", "choosing", "downloading", "ready"]
STEP_TEXT = {"queued": "Waiting for a free worker", "searching": "Searching for demo clips",
             "choosing": "Choosing the clearest demo", "downloading": "Downloading the clip"}


def now():
    return dt.datetime.now(TZ)


def iso(t=None):
    return (t or now()).isoformat(timespec="seconds")


def png(rgb, size=48):
    """A solid-colour square PNG: the plain placeholder photo."""
    raw = b"".join(b"\x00" + bytes(rgb) * size for _ in range(size))
    chunk = lambda tag, data: struct.pack(">I", len(data)) + tag + data + struct.pack(">I", zlib.crc32(tag + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(raw)) + chunk(b"IEND", b""))


def clip(seconds):
    """A tiny MP4 container (ftyp + moov/mvhd, no tracks). No video encoder is available here,
    so the clip only has the right type and shape; a player opens it but shows no frames."""
    box = lambda tag, data: struct.pack(">I", 8 + len(data)) + tag + data
    mvhd = struct.pack(">IIIII", 0, 0, 0, 1000, seconds * 1000) + struct.pack(">IH", 0x10000, 0x100) + bytes(10) \
        + struct.pack(">9I", 0x10000, 0, 0, 0, 0x10000, 0, 0, 0, 0x40000000) + bytes(24) + struct.pack(">I", 2)
    return box(b"ftyp", b"isom\x00\x00\x02\x00isomiso2mp41") + box(b"moov", box(b"mvhd", mvhd))


class ApiError(Exception):
    def __init__(self, status, code, message):
        super().__init__(message)
        self.status, self.code, self.message = status, code, message


class State:
    def __init__(self, opts):
        self.opts, self.lock = opts, threading.RLock()
        self.code = re.sub(r"[^A-Z0-9]", "", (opts.code or "").upper())[:8] or \
            "".join(secrets.choice(ALPHABET) for _ in range(8))
        self.tokens, self.wrong, self.locked_until = set(), 0, 0.0
        self.days = {}          # date -> {"versions": [plan...], "gen_since", "gen_until", "triggers"}
        self.items = {}         # item id -> (date, version)
        self.next_id = {"item": 100, "session": 10, "note": 0, "condition": 0, "calorie": 0}
        self.notes, self.conditions, self.calories, self.target = [], [], [], None
        self.videos, self.idem = {}, {}

    def new_id(self, kind):
        self.next_id[kind] += 1
        return self.next_id[kind]

    # ---- pairing ----------------------------------------------------------
    def claim(self, body):
        if time.time() < self.locked_until:
            raise ApiError(429, "too_many_attempts", "Too many wrong codes; wait a minute and try again.")
        if re.sub(r"[^A-Z0-9]", "", str(body.get("code", "")).upper()) != self.code:
            self.wrong += 1
            if self.wrong >= 5:
                self.wrong, self.locked_until = 0, time.time() + 60
            raise ApiError(400, "invalid_code", "That pair code is not valid.")
        self.wrong = 0
        token = secrets.token_urlsafe(24)
        self.tokens.add(token)
        return {"token": token}

    # ---- planning ---------------------------------------------------------
    def day(self, date, create=False):
        d = self.days.get(date)
        if d is None and create:
            d = self.days[date] = {"versions": [], "gen_since": None, "gen_until": 0, "triggers": []}
            self.build(date, "initial")
        if d and d["gen_until"] and time.time() >= d["gen_until"]:
            trig = d["triggers"][-1] if d["triggers"] else "manual"
            d["gen_since"], d["gen_until"], d["triggers"] = None, 0, []
            self.build(date, trig)
        return d

    def replan(self, date, trigger, reason=None):
        d = self.day(date, create=True)
        d["reason"] = reason or d.get("reason")
        queued = d["gen_until"] > 0
        d["triggers"].append(trigger)
        if not queued:
            d["gen_since"], d["gen_until"] = iso(), time.time() + self.opts.gen_seconds
        return {"state": "generating", "generating_since": d["gen_since"], "queued_behind_run": queued}

    def last_logged(self, ex_id, before):
        for date in sorted((x for x in self.days if x < before), reverse=True):
            for s in self.days[date]["versions"][-1]["sessions"]:
                for it in s["items"]:
                    if it["exercise_id"] == ex_id and it["logged_sets"]:
                        return {"date": date, "logged_sets": it["logged_sets"]}
        return None

    def build(self, date, trigger):
        d, day = self.days[date], dt.date.fromisoformat(date)
        prev = d["versions"][-1] if d["versions"] else None
        carried = {(s["kind"], it["exercise_id"]): it for s in (prev or {"sessions": []})["sessions"]
                   for it in s["items"] if it["state"] != "pending"}   # work already done or skipped stays
        active = [c for c in self.conditions if c["active"]]
        hurt = {PARTS[w] for c in active for w in re.findall(r"[a-z]+", c["text"].lower()) if w in PARTS}
        notes = [n for n in self.notes if n["date"] == date]
        note_words = set(re.findall(r"[a-z]+", " ".join(n["text"] for n in notes).lower()))
        tired = bool(note_words & {"tired", "sore", "exhausted", "sick", "sleep"})
        short = bool(note_words & {"busy", "time", "short", "rushed", "travel"})
        version, sessions, dropped = len(d["versions"]) + 1, [], []
        for kind, title, hint, minutes, pool, count in SESSIONS:
            if kind == "saturday_bonus" and day.weekday() != 5:
                continue
            if kind == "gym" and short:
                count, minutes = count - 1, minutes - 15
            ok = [e for e in pool if not (CATALOGUE[e][4] & hurt)]
            dropped += [e for e in pool if CATALOGUE[e][4] & hurt]
            start = (day.toordinal() + version - 1) % max(len(ok), 1)
            kept = [e for (k, e) in carried if k == kind]
            picks = (kept + [e for e in ok[start:] + ok[:start] if e not in kept])[:max(count, len(kept))]
            items = []
            for pos, ex in enumerate(picks):
                name, _, _, _, _, sets, reps, secs, load, _, why = CATALOGUE[ex]
                last = self.last_logged(ex, date)
                weights = [s["weight"] for s in (last or {}).get("logged_sets", []) if s.get("weight")]
                load = max(weights) if weights and load else load
                sets = max(1, sets - 1) if tired else sets
                rx = f"{sets} × " + (f"{reps}" if reps else f"{secs} s") + (f" @ {load:g} lb" if load else "")
                tgt = {k: v for k, v in (("reps", reps), ("seconds", secs), ("load_lb", load)) if v is not None}
                tgt["effort"] = "easy" if tired else "moderate"
                old = carried.get((kind, ex), {})
                items.append({"id": self.new_id("item"), "position": pos, "exercise_id": ex, "title": name,
                              "prescription": rx, "why": why + (" Load from your last log." if weights else ""),
                              "sets": sets, "targets": [tgt] * sets, "notes": None,
                              "state": old.get("state", "pending"), "completed_at": old.get("completed_at"),
                              "skip": old.get("skip"), "logged_sets": old.get("logged_sets", [])})
            sessions.append({"id": self.new_id("session"), "kind": kind, "title": title, "time_hint": hint,
                             "minutes": minutes, "items": items})
        n = sum(len(s["items"]) for s in sessions)
        summary = f"{day.strftime('%A')}: {n} exercises over {len(sessions)} sessions."
        if notes:
            summary += f" You told me: \u201c{notes[-1]['text']}\u201d."
        if hurt:
            summary += f" Working around your {', '.join(sorted(hurt))}."
        why = [f"Plan version {version} ({trigger})." + (f" Asked for: {d.pop('reason')}." if d.get("reason") else "")]
        if hurt:
            why.append("Left out for your conditions (" + "; ".join(c["text"] for c in active) + "): "
                       + ", ".join(sorted({CATALOGUE[e][0] for e in dropped})) + ".")
        if tired:
            why.append("One set fewer everywhere and easy effort, since you noted fatigue.")
        if short:
            why.append("Gym session cut to fit a short day.")
        if not (hurt or tired or short):
            why.append("Rotating through the catalogue so each day hits different patterns.")
        plan = {"version": version, "source": "planner", "trigger": trigger, "generated_at": iso(),
                "coach_summary": summary, "rationale": " ".join(why), "warning": None,
                "sessions": sessions, "pre_start": False}
        d["versions"].append(plan)
        for s in sessions:
            for it in s["items"]:
                self.items[it["id"]] = (date, version)
                ex = CATALOGUE[it["exercise_id"]]
                if not ex[3] and it["exercise_id"] not in self.videos:
                    self.start_video(it["exercise_id"])   # uncommon: photos come with the demo job

    def progress(self, plan):
        its = [it for s in plan["sessions"] for it in s["items"]]
        return {"done": sum(i["state"] == "done" for i in its),
                "skipped": sum(i["state"] == "skipped" for i in its), "total": len(its)}

    def summary(self, it, base):
        it = dict(it)
        ex, v = CATALOGUE[it["exercise_id"]], self.video(it["exercise_id"], base, poll=False)
        it["exercise"] = {"name": ex[0], "common": ex[3], "photo_urls": self.photo_urls(it["exercise_id"], base),
                          "has_video": v["status"] == "ready", "video_status": v["status"]}
        return it

    def with_summaries(self, plan, base):
        return dict(plan, sessions=[dict(s, items=[self.summary(it, base) for it in s["items"]])
                                    for s in plan["sessions"]])

    def today(self, base):
        date = now().date()
        d = self.day(date.isoformat(), create=True)
        plan = d["versions"][-1]
        head = plan["sessions"][0]["items"][0]["title"] if plan["sessions"][0]["items"] else "rest"
        p = self.progress(plan)
        return {"date": date.isoformat(), "weekday": date.strftime("%A"), "timezone": "America/Chicago",
                "server_time": iso(), "state": "generating" if d["gen_until"] else "ready",
                "generating_since": d["gen_since"], "plan": self.with_summaries(plan, base), "progress": p,
                "notification": {"title": f"Today: {p['total']} exercises, {len(plan['sessions'])} sessions",
                                 "body": f"Start with {head}. {plan['coach_summary']}"}}

    def days_range(self, q, base):
        try:
            lo, hi = (dt.date.fromisoformat(q[k][0]).isoformat() for k in ("from", "to"))
        except (KeyError, ValueError):
            raise ApiError(400, "bad_request", "from and to must be YYYY-MM-DD dates")
        self.day(now().date().isoformat(), create=True)
        out = []
        for date in sorted(x for x in self.days if lo <= x <= hi):
            plan = self.day(date)["versions"][-1]
            out.append({"date": date, "weekday": dt.date.fromisoformat(date).strftime("%A"),
                        "plan": self.with_summaries(plan, base), "progress": self.progress(plan)})
        return {"from": lo, "to": hi, "days": out}

    # ---- item and day mutations ------------------------------------------
    def item(self, item_id):
        date, version = self.items.get(item_id, (None, None))
        d = self.day(date) if date else None
        if not d or d["versions"][-1]["version"] != version:
            raise ApiError(409, "item_superseded", f"Item {item_id} is not in the current plan.")
        plan = d["versions"][-1]
        return next(it for s in plan["sessions"] for it in s["items"] if it["id"] == item_id), plan

    def mutate(self, item_id, action, body, base):
        it, plan = self.item(item_id)
        at = body.get("at") or iso()
        if action == "complete":
            it.update(state="done", completed_at=at, skip=None)
        elif action == "uncomplete":
            it.update(state="pending", completed_at=None, skip=None)
        elif action == "sets":
            sets = [{k: s.get(k) for k in ("reps", "weight", "seconds") if s.get(k) is not None}
                    for s in body.get("sets") or [] if isinstance(s, dict)]
            it["logged_sets"] = [s for s in sets if s]
            if it["logged_sets"]:
                it.update(state="done", completed_at=it["completed_at"] or at, skip=None)
        elif action == "skip":
            if not body.get("reason"):
                raise ApiError(400, "bad_request", "reason is required")
            it.update(state="skipped", completed_at=None,
                      skip={"reason": body["reason"], "note": body.get("note"), "skipped_at": at})
        return {"item": self.summary(it, base), "progress": self.progress(plan), "plan_version": plan["version"]}

    def day_change(self, date, action, body):
        d = self.day(date, create=date == now().date().isoformat())
        if not d:
            raise ApiError(404, "not_found", f"No plan stored for {date}.")
        sid, ids, changed = body.get("session_id"), body.get("item_ids"), []
        for s in d["versions"][-1]["sessions"]:
            if sid is not None and s["id"] != sid:
                continue
            for it in s["items"]:
                if action == "skip" and it["state"] == "pending":
                    it.update(state="skipped", skip={"reason": body.get("reason") or "other",
                                                     "note": body.get("note"), "skipped_at": body.get("at") or iso()})
                elif action == "unskip" and it["state"] == "skipped" and (ids is None or it["id"] in ids):
                    it.update(state="pending", skip=None)
                else:
                    continue
                changed.append(it["id"])
        return {"changed_item_ids": changed}

    # ---- exercises, video, ask --------------------------------------------
    def photo_urls(self, ex_id, base):
        if not CATALOGUE[ex_id][3] and self.video(ex_id, base, poll=False)["status"] != "ready":
            return []
        return [f"{base}/media/photo/{ex_id}/{n}.png" for n in (1, 2)]

    def exercise(self, ex_id, base):
        if ex_id not in CATALOGUE:
            raise ApiError(404, "not_found", f"Unknown exercise {ex_id}.")
        name, area, loc, common, _, sets, reps, secs, load, cues, _ = CATALOGUE[ex_id]
        if not common and ex_id not in self.videos:
            self.start_video(ex_id)   # an uncommon exercise's stills come with its demo search
        urls, v = self.photo_urls(ex_id, base), self.video(ex_id, base, poll=False)
        return {"exercise": {
            "id": ex_id, "name": name, "area": area, "location": loc, "common": common, "cues": cues,
            "default_prescription": f"{sets} × " + (f"{reps}" if reps else f"{secs} s") + (f" @ {load:g} lb" if load else ""),
            "photos": [{"url": u, "source": "stand-in placeholder"} for u in urls],
            "video": {"status": v["status"], "url": v.get("url")},
            "last_logged": self.last_logged(ex_id, now().date().isoformat()), "photos_pending": not urls}}

    def start_video(self, ex_id):
        self.videos[ex_id] = {"started": time.time(), "polls": 0}

    def video(self, ex_id, base, poll=True, force=None):
        if ex_id not in CATALOGUE:
            raise ApiError(404, "not_found", f"Unknown exercise {ex_id}.")
        if force is not None and (force or ex_id not in self.videos):
            self.start_video(ex_id)
        job = self.videos.get(ex_id)
        if not job:
            return {"exercise_id": ex_id, "status": "none"}
        job["polls"] += poll
        stage = STEPS[min(4, job["polls"] + int((time.time() - job["started"]) / self.opts.step_seconds))]
        v = {"exercise_id": ex_id, "status": stage, "step": STEP_TEXT.get(stage)}
        if stage == "ready":
            name = CATALOGUE[ex_id][0]
            v.update(url=f"{base}/media/clip/{ex_id}.mp4", poster_url=f"{base}/media/photo/{ex_id}/1.png",
                     duration_s=6, demonstrator="stand-in", judgement=f"Side view that shows every cue of the {name.lower()}.",
                     source={"platform": "stand-in", "id": ex_id, "title": f"{name} demo", "channel": "local stand-in",
                             "url": f"{base}/media/clip/{ex_id}.mp4"})
        return v

    def ask(self, ex_id, body):
        if ex_id not in CATALOGUE:
            raise ApiError(404, "not_found", f"Unknown exercise {ex_id}.")
        q = str(body.get("question") or "").strip()
        if not q:
            raise ApiError(400, "bad_request", "question is required")
        name, cues = CATALOGUE[ex_id][0], CATALOGUE[ex_id][9]
        words = set(re.findall(r"[a-z]{3,}", q.lower()))
        hits = [c for c in cues if words & set(re.findall(r"[a-z]{3,}", c.lower()))] or cues
        parts = [f"On the {name.lower()}, for \u201c{q}\u201d: " + "; ".join(hits) + "."]
        if words & {"pain", "hurt", "hurts", "sharp", "injury", "injured"}:
            parts.append("If it hurts, stop the set, skip it today and add a condition so the plan works around it.")
        if words & {"weight", "heavy", "heavier", "load", "light"}:
            parts.append("Pick a load you can move for every rep with two reps left in the tank.")
        if body.get("item_id") is not None:
            try:
                it, _ = self.item(int(body["item_id"]))
                parts.append(f"Today's prescription is {it['prescription']}" +
                             (f", and you logged {len(it['logged_sets'])} set(s)." if it["logged_sets"] else "."))
            except (ApiError, ValueError):
                pass
        if body.get("history"):
            parts.append(f"(Following on from your {len(body['history']) // 2 or 1} earlier question(s).)")
        return {"answer": " ".join(parts)}

    # ---- notes and conditions ---------------------------------------------
    def add_note(self, body):
        text = str(body.get("text") or "").strip()
        if not text:
            raise ApiError(400, "bad_request", "text is required")
        date, replan = now().date().isoformat(), body.get("replan", True) is not False
        note = {"id": self.new_id("note"), "text": text, "replan": replan, "date": date}
        self.notes.append(note)
        return {"note": {k: note[k] for k in ("id", "text", "replan")},
                "plan": self.replan(date, "note") if replan else None}

    def add_condition(self, body):
        text = str(body.get("text") or "").strip()
        if not text:
            raise ApiError(400, "bad_request", "text is required")
        c = {"id": self.new_id("condition"), "text": text, "active": True, "created_at": iso(), "resolved_at": None}
        self.conditions.append(c)
        plan = self.replan(now().date().isoformat(), "condition") if body.get("replan", True) is not False else None
        return {"condition": c, "plan": plan}

    def resolve_condition(self, cid):
        c = next((c for c in self.conditions if c["id"] == cid), None)
        if not c:
            raise ApiError(404, "not_found", f"No condition {cid}.")
        if c["active"]:
            c.update(active=False, resolved_at=iso())
        return {"condition": c}

    # ---- calories ---------------------------------------------------------
    def cal_day(self, date):
        es = [e for e in self.calories if e["date"] == date]
        total = sum(e["kcal"] for e in es)
        return {"date": date, "entries": es, "total_kcal": total,
                "total_protein_g": sum(e["protein_g"] or 0 for e in es), "target_kcal": self.target,
                "remaining_kcal": None if self.target is None else self.target - total}

    def cal_entry(self, cid):
        e = next((e for e in self.calories if e["id"] == cid), None)
        if not e:
            raise ApiError(404, "not_found", f"No calorie entry {cid}.")
        return e

    @staticmethod
    def cal_fields(body):
        text, kcal, prot = str(body.get("text") or "").strip(), body.get("kcal"), body.get("protein_g")
        if not text or not isinstance(kcal, int) or kcal < 0 or not (prot is None or isinstance(prot, int)):
            raise ApiError(400, "bad_request", "text and a whole kcal are required")
        return {"text": text, "kcal": kcal, "protein_g": prot, "source": str(body.get("source") or "manual")}

    def add_calorie(self, body):
        date = str(body.get("date") or now().date().isoformat())
        e = {"id": self.new_id("calorie"), "date": date, "at": body.get("at") or iso(), **self.cal_fields(body)}
        self.calories.append(e)
        return {"entry": e, "date": date, "total_kcal": self.cal_day(date)["total_kcal"]}

    def update_calorie(self, cid, body):
        e = self.cal_entry(cid)
        e.update(self.cal_fields(body))
        return {"entry": e, "date": e["date"], "total_kcal": self.cal_day(e["date"])["total_kcal"]}

    def delete_calorie(self, cid):
        e = self.cal_entry(cid)
        self.calories.remove(e)
        return {"deleted": True, "entry": e}

    def set_target(self, body):
        k = body.get("kcal")
        if k is not None and (not isinstance(k, int) or k <= 0):
            raise ApiError(400, "bad_request", "kcal must be a positive whole number or null")
        self.target = k
        return {"target_kcal": k}

    @staticmethod
    def estimate(body):
        text, photos = str(body.get("text") or ""), len(body.get("images") or [])
        if not text.strip() and not photos:
            raise ApiError(400, "bad_request", "describe the meal or add a photo")
        items, unknown, qty = [], [], None
        for w in re.findall(r"[a-z]+|\d+(?:\.\d+)?", text.lower()):
            if w[0].isdigit() or w in NUMBERS:
                qty = float(w) if w[0].isdigit() else NUMBERS[w] if qty is None or w not in ("a", "an") else qty
                continue
            name = next((k for k in (w, w[:-1], w[:-2]) if k in FOODS), None)
            if name:
                k, p, unit = FOODS[name]
                q, qty = qty or 1, None
                items.append({"name": name, "quantity": f"{q:g} × {unit}", "kcal": round(k * q), "protein_g": round(p * q)})
            elif len(w) > 3 and w.rstrip("s") not in FILLER:
                unknown.append(w)
        notes = ["; ".join(f"{i['name']} ({i['quantity']}) ≈ {i['kcal']} kcal" for i in items) or ("No food I know in the text" if text.strip() else "Photos only")]
        if unknown:
            notes.append(f"Not in my table: {', '.join(unknown[:5])}")
        if photos and items:
            notes.append(f"{photos} photo(s) taken as matching the description")
        elif photos:   # nothing readable: each photo counts as one typical plate
            items = [{"name": f"plate in photo {n + 1}", "quantity": "1 plate", "kcal": 450, "protein_g": 25}
                     for n in range(photos)]
            notes.append(f"{photos} photo(s) counted as a typical 450 kcal plate each")
        kcal, prot = sum(i["kcal"] for i in items), sum(i["protein_g"] for i in items)
        confidence = "low" if not text.strip() or not items or len(unknown) > len(items) else \
            "high" if photos and not unknown else "medium"
        note = ". ".join(notes) + "."
        title = ", ".join(dict.fromkeys(i["name"] for i in items if not i["name"].startswith("plate in"))) or "Meal"
        return {"estimate": {"title": title[:1].upper() + title[1:], "kcal": kcal, "protein_g": prot,
                             "confidence": confidence, "note": note, "items": items}}

    def seed(self, days):
        """--seed-days: plans for the previous days, every other item done with its targets logged."""
        for back in range(days, 0, -1):
            date = (now().date() - dt.timedelta(days=back)).isoformat()
            for s in self.day(date, create=True)["versions"][-1]["sessions"]:
                for it in s["items"][::2]:
                    t = it["targets"][0]
                    it.update(state="done", completed_at=f"{date}T12:00:00-05:00", logged_sets=[
                        {k: v for k, v in (("reps", t.get("reps")), ("weight", t.get("load_lb")),
                                           ("seconds", t.get("seconds"))) if v is not None}] * it["sets"])


class Handler(BaseHTTPRequestHandler):
    server_version = "WorkoutStandIn/1"
    protocol_version = "HTTP/1.1"

    def reply(self, status, body, ctype="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(data)

    def do_GET(self): self.handle_any()
    def do_POST(self): self.handle_any()
    def do_PUT(self): self.handle_any()
    def do_DELETE(self): self.handle_any()
    def do_HEAD(self): self.handle_any()

    def handle_any(self):
        st, url = self.server.state, urlsplit(self.path)
        n = int(self.headers.get("Content-Length") or 0)
        raw = self.rfile.read(n) if n else b""
        m = re.search(r"/(v1|healthz|sideload|media)(/|$)", url.path)
        if not m:
            return self.reply(404, {"error": {"code": "not_found", "message": "unknown path"}})
        path, prefix = url.path[m.start():].rstrip("/") or "/", url.path[:m.start()]
        base = f"http://{self.headers.get('Host') or '127.0.0.1'}{prefix}"
        try:
            body = json.loads(raw) if raw.strip() else {}
            if not isinstance(body, dict):
                raise ValueError
        except ValueError:
            return self.reply(400, {"error": {"code": "bad_request", "message": "body must be a JSON object"}})
        with st.lock:
            try:
                out = self.route(st, self.command, path, parse_qs(url.query), body, base)
            except ApiError as e:
                out = (e.status, {"error": {"code": e.code, "message": e.message}})
            except Exception as e:  # a stand-in bug: say so instead of dropping the connection
                out = (500, {"error": {"code": "internal", "message": repr(e)}})
        if isinstance(out, tuple) and isinstance(out[1], bytes):
            return self.reply(*out)
        status, payload = out if isinstance(out, tuple) else (200, out)
        self.reply(status, payload)

    def route(self, st, method, path, q, body, base):
        o = st.opts
        if path == "/healthz":
            return {"ok": True, "service": "workout stand-in", "version": o.latest_name}
        if path == "/sideload/workout/latest.json":
            return {"versionName": o.latest_name, "versionCode": o.latest_code,
                    "version_name": o.latest_name, "version_code": o.latest_code}
        if m := re.fullmatch(r"/media/photo/(\w+)/(\d)\.png", path):
            h = zlib.crc32(m[1].encode())
            return 200, png((60 + h % 150, 60 + (h >> 8) % 150, 60 + (h >> 16) % 150 + int(m[2]) * 20)), "image/png"
        if m := re.fullmatch(r"/media/clip/(\w+)\.mp4", path):
            return 200, clip(6), "video/mp4"
        if path == "/v1/pair/claim" and method == "POST":
            return st.claim(body)
        if not path.startswith("/v1/"):
            raise ApiError(404, "not_found", "unknown path")
        auth = self.headers.get("Authorization") or ""
        if not auth.startswith("Bearer ") or auth[7:].strip() not in st.tokens:
            raise ApiError(401, "unauthorized", "Missing or unknown token; pair again.")
        key = self.headers.get("Idempotency-Key")
        if key and key in st.idem:
            return st.idem[key]
        out = self.dispatch(st, method, path, q, body, base)
        if key and method != "GET":   # a frozen copy: replays answer exactly what was first sent
            st.idem[key] = json.loads(json.dumps(out))
        return out

    def dispatch(self, st, method, path, q, body, base):
        today = now().date().isoformat()
        routes = [
            ("GET", r"/v1/ping", lambda: {"ok": True, "timezone": "America/Chicago"}),
            ("GET", r"/v1/today", lambda: st.today(base)),
            ("POST", r"/v1/plan/regenerate",
             lambda: {"plan": st.replan(today, body.get("trigger") or "manual", body.get("reason"))}),
            ("GET", r"/v1/days", lambda: st.days_range(q, base)),
            ("POST", r"/v1/items/(\d+)/(complete|uncomplete|skip)", lambda i, a: st.mutate(int(i), a, body, base)),
            ("PUT", r"/v1/items/(\d+)/(sets)", lambda i, a: st.mutate(int(i), a, body, base)),
            ("POST", r"/v1/days/(\d{4}-\d\d-\d\d)/(skip|unskip)", lambda d, a: st.day_change(d, a, body)),
            ("GET", r"/v1/conditions", lambda: {"conditions": st.conditions}),
            ("POST", r"/v1/conditions", lambda: st.add_condition(body)),
            ("DELETE", r"/v1/conditions/(\d+)", lambda c: st.resolve_condition(int(c))),
            ("POST", r"/v1/notes", lambda: st.add_note(body)),
            ("GET", r"/v1/exercises/(\w+)", lambda e: st.exercise(e, base)),
            ("POST", r"/v1/exercises/(\w+)/video",
             lambda e: {"video": st.video(e, base, poll=False, force=bool(body.get("force")))}),
            ("GET", r"/v1/exercises/(\w+)/video", lambda e: {"video": st.video(e, base)}),
            ("POST", r"/v1/exercises/(\w+)/ask", lambda e: st.ask(e, body)),
            ("GET", r"/v1/calories", lambda: st.cal_day((q.get("date") or [today])[0])),
            ("POST", r"/v1/calories", lambda: st.add_calorie(body)),
            ("POST", r"/v1/calories/estimate", lambda: st.estimate(body)),
            ("PUT", r"/v1/calories/target", lambda: st.set_target(body)),
            ("PUT", r"/v1/calories/(\d+)", lambda c: st.update_calorie(int(c), body)),
            ("DELETE", r"/v1/calories/(\d+)", lambda c: st.delete_calorie(int(c))),
        ]
        known = False
        for meth, pattern, fn in routes:
            if m := re.fullmatch(pattern, path):
                known = True
                if meth == method:
                    return fn(*m.groups())
        raise ApiError(405 if known else 404, "method_not_allowed" if known else "not_found",
                       f"{method} {path} is not served")

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.log_date_time_string(), fmt % args))


def main():
    ap = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    ap.add_argument("port", nargs="?", type=int, default=8787)
    ap.add_argument("--code", help="pair code to accept (8 letters/digits); a fresh one by default")
    ap.add_argument("--gen-seconds", type=float, default=3.0, help="how long a replan stays 'generating'")
    ap.add_argument("--step-seconds", type=float, default=2.0, help="seconds per demo-video job step")
    ap.add_argument("--seed-days", type=int, default=0, help="build and half-log plans for N earlier days")
    ap.add_argument("--latest-name", default="0.1.13-b17", help="versionName served in latest.json")
    ap.add_argument("--latest-code", type=int, default=17, help="versionCode served in latest.json")
    opts = ap.parse_args()
    st = State(opts)
    if len(st.code) != 8:
        ap.error("--code needs 8 letters or digits")
    with st.lock:
        st.seed(opts.seed_days)
        link_token = secrets.token_urlsafe(24)
        st.tokens.add(link_token)
    srv = ThreadingHTTPServer(("127.0.0.1", opts.port), Handler)
    srv.state = st
    print(f"workout stand-in on http://127.0.0.1:{opts.port}/workout (any path prefix works)")
    print(f"pair code: {st.code[:4]}-{st.code[4:]}")
    print(f"pair link: workout://pair?token={link_token}&base=http://127.0.0.1:{opts.port}/workout", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
