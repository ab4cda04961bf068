#!/usr/bin/env python3
"""Builds the sample book 1001 the stub server serves (run from anywhere; needs python3 and openssl):
data/files/books/1001_try.zip and 1001_full.zip (1001/DB/book_1001.db with user_version 1, 1001/MP3, 1001/Image),
data/files/db/version/2/book_1001.db (user_version 2, unit 1 renamed) and data/files/covers/1001.png.
Lessons U1-U6 (units, kindID 1) and T1 (a test, kindID 2); level-1 groups 1 "Let's talk" and 2 "Let's listen";
exerciseID = 10 * lesson number + kind. Fields of odd lessons are AES-encrypted with the app's key."""
import io, os, sqlite3, struct, subprocess, tempfile, zipfile, zlib

KEY = "REPLACE_WITH_KEY"  # common/ExerciseContrustor.keyStr
DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data", "files")
LESSONS = [  # lessonID, kindID, name, beginPage, words, kinds
    ("U1", 1, "Unit 1 My school bag", 2, ["pen", "book", "ruler"], range(1, 9)),
    ("U2", 1, "Unit 2 Animals", 10, ["cat", "dog", "bird"], range(1, 9)),
    ("U3", 1, "Unit 3 My toys", 18, ["ball", "kite", "doll"], range(1, 9)),
    ("U4", 1, "Unit 4 Food", 26, ["apple", "egg", "cake"], range(1, 9)),
    ("U5", 1, "Unit 5 Clothes", 34, ["hat", "coat", "shirt"], [1, 5]),
    ("U6", 1, "Unit 6 Fruit", 42, ["pear", "orange", "banana"], [1, 5]),
    ("T1", 2, "Test 1", 50, ["pen", "cat", "ball"], [6, 8]),
]
NAMES = {1: "1.Listen and repeat", 2: "2.Quick response", 3: "3.Let's act", 4: "4.Look and say",
         5: "1.Listen and choose", 6: "2.Listen and judge", 7: "3.Listen and write", 8: "4.Listen and number"}


def a(w):
    return ("an " if w[0] in "aeiou" else "a ") + w


def questions(kind, u, w):
    """(topic, solution, choise, topicImg, sentence count) of each question of one kind."""
    img = lambda x: u + "_" + x
    if kind == 1:
        return [("This is %s.|I like my %s！" % (a(x), x), None, None, None, 2) for x in w[:2]]
    if kind == 2:
        return [("What's this?|Do you like it?", "It's %s.|Yes, I do." % a(x), None, None, 4) for x in w[:2]]
    if kind == 3:
        return [("W: Hello! Can I have %s? M: Sure. Here you are. W: Thank you. M: You're welcome." % a(x),
                 None, None, None, 4) for x in w[:2]]
    if kind == 4:
        return [("What can you see?", "I can see %s." % a(x), None, img(x), 1) for x in w[:2]]
    if kind == 5:
        return [("", "B", "|".join(w), "", 1),
                ("What is it?", w[2], "|".join(w), img(w[2]), 1),
                ("Which two do you hear?", "A|C", "|".join(w), "", 1)]
    if kind == 6:
        return [("This is %s." % a(w[0]), "T", None, img(w[0]), 1),
                ("I have two %ss." % w[1], "F", None, "", 1),
                ("It is %s." % a(w[1]), "It is %s." % a(w[0]), None, img(w[0]), 1)]
    if kind == 7:
        return [("I like my _ and my _ .", "%s|%s" % (w[0], w[1]), None, None, 1), ("", "%s|%s" % (w[1], w[2]), None, None, 1)]
    return [("", "2|3|1", "Touch the %s.|Show me the %s.|Point to the %s." % tuple(w), "", 1),
            ("", "3|1|2", "I see %s.|I have %s.|I want %s." % tuple(a(x) for x in w), "", 1)]


def stamp(cs):
    return "%d:%02d.%02d" % (cs // 6000, cs // 100 % 60, cs % 100)


def encrypt(text):
    return subprocess.run(["openssl", "enc", "-aes-128-ecb", "-K", KEY.encode().hex(), "-base64", "-A"],
                          input=text.encode(), capture_output=True, check=True).stdout.decode()


def png(rgb):
    row = b"\0" + bytes(rgb) * 8
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 8, 8, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * 8)) + chunk(b"IEND", b""))


def silence(seconds):
    """MPEG-2 layer III, 16 kHz mono, 8 kbit/s: 36-byte frames of 36 ms, all silent."""
    return (b"\xff\xf3\x18\xc0" + bytes(32)) * (int(seconds / 0.036) + 1)


def build_db(path, version):
    db = sqlite3.connect(path)
    db.executescript("""PRAGMA page_size = 1024;
        CREATE TABLE android_metadata (locale TEXT); INSERT INTO android_metadata VALUES ('en_US');
        CREATE TABLE t_lesson (lessonID TEXT PRIMARY KEY, kindID INTEGER, unitName TEXT, beginPage INTEGER);
        CREATE TABLE t_exerciseGroup (exerciseGroupID INTEGER PRIMARY KEY, exerciseGroupName TEXT);
        CREATE TABLE t_exercise (exerciseID INTEGER PRIMARY KEY, exerciseName TEXT, kindID INTEGER, lessonID TEXT,
            exerciseGroupID INTEGER, haveRecordScore INTEGER);
        CREATE TABLE t_question (_id INTEGER PRIMARY KEY AUTOINCREMENT, questionID INTEGER, exerciseID INTEGER,
            beginTime TEXT, topic TEXT, solution TEXT, choise TEXT, topicImg TEXT);
        INSERT INTO t_exerciseGroup VALUES (1, 'Let''s talk'), (2, 'Let''s listen');""")
    media = {}
    for n, (lid, kind, name, page, words, kinds) in enumerate(LESSONS, 1):
        if version > 1 and lid == "U1":
            name = "Unit 1 My new school bag"
        db.execute("INSERT INTO t_lesson VALUES (?,?,?,?)", (lid, kind, name, page))
        clock = {1: 50, 2: 50}  # centiseconds into each level-1 group's audio file
        for k in kinds:
            group = 1 if k <= 4 else 2
            db.execute("INSERT INTO t_exercise VALUES (?,?,?,?,?,?)", (10 * n + k, NAMES[k], k, lid, group, int(k <= 4)))
            for q, (topic, solution, choise, img, count) in enumerate(questions(k, lid, words), 1):
                marks = [clock[group] + 300 * i for i in range(count + 1)]
                clock[group] = marks[-1] + 50
                times = "|".join(stamp(m) for m in marks)
                if (lid, k, q) == ("U1", 1, 1):
                    times = "0:00.5|0:02.25|0:04.125"  # one, two and three fraction digits
                fields = [times, topic, solution, choise]
                if n % 2:
                    fields = [None if f is None else encrypt(f) for f in fields]
                db.execute("INSERT INTO t_question (questionID, exerciseID, beginTime, topic, solution, choise, topicImg)"
                           " VALUES (?,?,?,?,?,?,?)", [q, 10 * n + k] + fields + [img])
                if img:
                    media["Image/%s.png" % img] = png(zlib.crc32(img.encode()).to_bytes(4, "big")[:3])
        for group, end in clock.items():
            media["MP3/%s%d.mp3" % (lid, group)] = silence(end / 100.0)
    db.execute("PRAGMA user_version = %d" % version)
    db.commit()
    db.close()
    return media


def write(path, data):
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


with tempfile.TemporaryDirectory() as tmp:
    for version in (1, 2):
        db_path = os.path.join(tmp, "v%d.db" % version)
        media = build_db(db_path, version)
    with open(os.path.join(tmp, "v2.db"), "rb") as f:
        write(os.path.join(DATA, "db", "version", "2", "book_1001.db"), f.read())
    for kind, lessons in (("try", ("U1", "U2", "U3", "U4")), ("full", None)):
        buf = io.BytesIO()
        with zipfile.ZipFile(buf, "w", zipfile.ZIP_DEFLATED) as z:
            with open(os.path.join(tmp, "v1.db"), "rb") as f:
                entries = dict(media, **{"DB/book_1001.db": f.read()})
            for name in sorted(entries):
                if lessons is None or name.split("/")[1][:2] in lessons or name.startswith("DB/"):
                    z.writestr(zipfile.ZipInfo("1001/" + name, (2020, 1, 1, 0, 0, 0)), entries[name], zipfile.ZIP_DEFLATED)
        write(os.path.join(DATA, "books", "1001_%s.zip" % kind), buf.getvalue())
    write(os.path.join(DATA, "covers", "1001.png"), png((70, 130, 180)))
