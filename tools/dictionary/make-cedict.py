#!/usr/bin/env python3
"""Builds src/main/assets/CEdict.sqlite.zip (the offline dictionary that app.cache.DictionaryDatabase
unpacks) from cedict.txt beside this script: table ZCRDICTIONARYWORD with the columns the lookups
read. Run from the project root: python3 tools/dictionary/make-cedict.py"""
import os, sqlite3, tempfile, zipfile

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = 'src/main/assets/CEdict.sqlite.zip'

with tempfile.TemporaryDirectory() as tmp:
    path = os.path.join(tmp, 'CEdict.sqlite')
    db = sqlite3.connect(path)
    db.execute('CREATE TABLE ZCRDICTIONARYWORD (Z_PK INTEGER PRIMARY KEY, ZSCHANZI TEXT, ZTCHANZI TEXT, ZPINYIN TEXT, ZMEANING TEXT)')
    db.execute('CREATE INDEX ZCRDICTIONARYWORD_ZTCHANZI ON ZCRDICTIONARYWORD (ZTCHANZI)')
    for line in open(os.path.join(HERE, 'cedict.txt'), encoding='utf-8'):
        if line.startswith('#') or not line.strip():
            continue
        traditional, simplified, pinyin, meanings = line.rstrip('\n').split('\t')
        db.execute('INSERT INTO ZCRDICTIONARYWORD (ZSCHANZI, ZTCHANZI, ZPINYIN, ZMEANING) VALUES (?, ?, ?, ?)',
                   (simplified, traditional, pinyin, '\n'.join(meanings.split('/'))))
    db.commit()
    db.execute('VACUUM')
    db.close()
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    # The entry is named as the database file: DictionaryDatabase unpacks the entry of that name.
    with zipfile.ZipFile(OUT, 'w', zipfile.ZIP_DEFLATED) as z:
        info = zipfile.ZipInfo('CEdict.sqlite', date_time=(2020, 1, 1, 0, 0, 0))
        info.compress_type = zipfile.ZIP_DEFLATED
        z.writestr(info, open(path, 'rb').read())
print('wrote', OUT)
