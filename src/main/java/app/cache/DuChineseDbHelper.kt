/*
 * Creates and migrates the app's local SQLite schema through a numbered chain of steps. A fresh
 * install builds the favorites table in onCreate and then replays each upgrade step numbered 2 up
 * to the requested version, so new and existing installs go through the same migration code.
 * onUpgrade walks the versions between the old and new number in ascending order and hands each
 * one to a private step method. Several steps receive the original oldVersion, which tells them
 * whether a table came from an older database or was created earlier in the same run. Most steps
 * rebuild a table by renaming, recreating, copying and dropping it, and the companion object holds
 * the shared index SQL and temporary table names.
 */
package app.cache

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.resources.ReleaseFlags
import org.pridara.duchinese.models.CoreWord

/**
 * Passes the target version to SQLiteOpenHelper with a fixed database file name and no cursor
 * factory; on open the platform compares it with the stored version and calls onCreate or
 * onUpgrade.
 */
class DuChineseDbHelper(
    context: Context,
    private val version: Int // target schema version, all upgrades up to it are replayed on create
) : SQLiteOpenHelper(context, "DuChinese.db", null, version) {

    /**
     * SQLiteOpenHelper runs this inside its own transaction and stores the new version only after
     * it returns, so a failing step rolls back the schema and leaves the database unversioned.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, identifier TEXT NOT NULL, title TEXT NOT NULL, color INTEGER, large_image_url TEXT, level TEXT, note TEXT, is_locked BOOLEAN, synopsis TEXT, crd_url TEXT, crd_fingerprint TEXT, audio_url TEXT, audio_fingerprint TEXT, blog_url TEXT, favorited_at TIMESTAMP NOT NULL, is_download BOOLEAN NOT NULL DEFAULT 0, course_identifier TEXT DEFAULT NULL, vocabulary_url TEXT, vocabulary_fingerprint TEXT)")

        // Passing 1 as the old version makes onUpgrade run steps 2 through version; for example,
        // version 16 runs fifteen steps in order, and steps that test oldVersion take their
        // fresh-install branch.
        onUpgrade(db, 1, version)
    }

    /**
     * The beginTransaction calls inside the step methods nest in the transaction SQLiteOpenHelper
     * already holds, so one failing step rolls back the whole upgrade, not just that step.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // The range is empty when oldVersion is not below newVersion, and numbers with no branch
        // below pass without effect; upgrading from 9 to 12 runs steps 10, 11 and 12 in that
        // order.
        for (upgradeVersion in oldVersion + 1..newVersion) {
            when (upgradeVersion) {
                2 -> db.execSQL("ALTER TABLE favorites ADD COLUMN author TEXT;")
                3 -> {
                    db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, saved_at TIMESTAMP NOT NULL, simplified_hanzi TEXT NOT NULL, traditional_hanzi TEXT NOT NULL, pinyin TEXT, pinyin_no_tonemarks TEXT, pinyin_sort TEXT, meaning TEXT, hsk_level TINYINT, document_identifier TEXT, document_title TEXT, sentence_sc TEXT, sentence_tc TEXT, sentence_pinyin TEXT, sentence_translation TEXT, due_at TIMESTAMP, success_count SMALLINT NOT NULL DEFAULT 0, failure_count SMALLINT NOT NULL DEFAULT 0, easiness FLOAT NOT NULL DEFAULT 2.5, score INTEGER NOT NULL DEFAULT 100)")
                }
                4 -> addSyncColumnsToWords(db)
                5 -> db.execSQL("ALTER TABLE favorites ADD COLUMN thumb_image_url TEXT;")
                // oldVersion here is the version the database started at, not upgradeVersion; the
                // same holds for steps 7 and 9.
                6 -> createCoursesAndSaves(db, oldVersion)
                // When the run began below 6, step 6 has just created saves in its current shape,
                // so this step does nothing: upgrading from 5 to 16 skips the rebuild, while
                // upgrading from 6 to 16 performs it.
                7 -> rebuildSavesTable(db, oldVersion)
                8 -> addWordStudiedAtColumn(db)
                9 -> {
                    upgradeSavesAndCourses(db, oldVersion)
                }
                10 -> {
                    createRatingsTable(db)
                }
                11 -> {
                    convertTimestampsToMillis(db)
                }
                12 -> {
                    // What this step does to words depends on ReleaseFlags, so the words columns
                    // after version 12 differ between builds.
                    rebuildWordsTable(db)
                }
                13 -> {
                    rebuildFavoritesTable(db)
                }
                14 -> {
                    createStudySessionsTable(db)
                }
                15 -> {
                    createReadingTables(db)
                }
                16 -> {
                    addFavoritesVocabularyColumns(db)
                }
            }
        }
    }

    /**
     * Groups the two ALTER statements so that neither column stays added when the other one fails.
     */
    private fun addFavoritesVocabularyColumns(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            db.execSQL("ALTER TABLE favorites ADD COLUMN vocabulary_url TEXT;")
            db.execSQL("ALTER TABLE favorites ADD COLUMN vocabulary_fingerprint TEXT;")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Creates the reading session, preference and weekly goal tables with their indexes in one
     * transaction; the first two carry is_deleted, needs_sync and changed_at, while
     * weekly_reading_achievements carries only is_deleted and changed_at.
     */
    private fun createReadingTables(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            // Reading Sessions table
            db.execSQL("CREATE TABLE reading_sessions (_id INTEGER PRIMARY KEY, uuid TEXT UNIQUE NOT NULL, read_at TEXT NOT NULL, is_deleted BOOLEAN NOT NULL DEFAULT 0, needs_sync BOOLEAN NOT NULL DEFAULT 1, changed_at TIMESTAMP NOT NULL DEFAULT 0)")

            // A second row with an existing uuid is rejected both by this index and by the
            // column's UNIQUE constraint.
            db.execSQL("CREATE UNIQUE INDEX ix_reading_sessions_uuid ON reading_sessions (uuid)")

            // New rows get needs_sync 1 by default, and this index lets queries that filter on
            // that flag avoid a full table scan.
            db.execSQL("CREATE INDEX ix_reading_sessions_needs_sync ON reading_sessions (needs_sync)")

            db.execSQL("CREATE INDEX ix_reading_sessions_read_at ON reading_sessions (read_at)")

            // User Preferences table
            db.execSQL("CREATE TABLE user_preferences (_id INTEGER PRIMARY KEY, key TEXT UNIQUE NOT NULL, value TEXT NOT NULL, is_deleted BOOLEAN NOT NULL DEFAULT 0, needs_sync BOOLEAN NOT NULL DEFAULT 1, changed_at TIMESTAMP NOT NULL DEFAULT 0)")

            db.execSQL("CREATE UNIQUE INDEX ix_user_preferences_key ON user_preferences (key)")

            db.execSQL("CREATE INDEX ix_user_preferences_needs_sync ON user_preferences (needs_sync)")

            // Unlike in the two tables above, changed_at has no default here, so every insert must
            // supply it.
            db.execSQL("CREATE TABLE weekly_reading_achievements (_id INTEGER PRIMARY KEY, is_deleted BOOLEAN NOT NULL DEFAULT 0, changed_at TIMESTAMP NOT NULL, week_start_date TEXT NOT NULL, weekly_goal INTEGER NOT NULL)")

            // This index allows one row per week_start_date, and inserting the same week a second
            // time fails with a constraint error.
            db.execSQL("CREATE UNIQUE INDEX ix_weekly_reading_achievements_week_start_date ON weekly_reading_achievements (week_start_date)")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * changed_at and studied_at are INTEGER NOT NULL with no default, so inserts must supply both;
     * start_time is stored as REAL and defaults to 0.
     */
    private fun createStudySessionsTable(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            db.execSQL("""
            CREATE TABLE study_sessions (
                _id INTEGER PRIMARY KEY,
                session_id TEXT UNIQUE NOT NULL,
                document_type TEXT NOT NULL,
                document_id TEXT NOT NULL,
                collection_document_index INTEGER NOT NULL DEFAULT 0,
                start_time REAL NOT NULL DEFAULT 0,
                changed_at INTEGER NOT NULL,
                studied_at INTEGER NOT NULL,
                is_deleted BOOLEAN NOT NULL DEFAULT 0,
                needs_sync BOOLEAN NOT NULL DEFAULT 1,
                list_document_json TEXT,
                collection_json TEXT
            )
        """)

            db.execSQL("""
            CREATE UNIQUE INDEX ix_study_sessions_session_id
            ON study_sessions (session_id)
        """)

            db.execSQL("""
            CREATE INDEX ix_study_sessions_needs_sync
            ON study_sessions (needs_sync)
        """)

            db.execSQL("""
            CREATE INDEX ix_study_sessions_is_deleted
            ON study_sessions (is_deleted)
        """)

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Rebuilds favorites through a copy because the new shape drops color, blog_url and
     * favorited_at and moves course_identifier into collection_identifier, which ADD COLUMN alone
     * cannot do. _id is copied, so row ids survive; free_until_date is not in the copied column
     * list and starts NULL on every row.
     */
    private fun rebuildFavoritesTable(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            // Create the new table
            db.execSQL(
                """
                CREATE TABLE favorites_new (
                    _id INTEGER PRIMARY KEY,
                    identifier TEXT NOT NULL,
                    title TEXT NOT NULL,
                    large_image_url TEXT,
                    thumb_image_url TEXT,
                    level TEXT,
                    note TEXT,
                    is_locked BOOLEAN,
                    synopsis TEXT,
                    author TEXT,
                    crd_url TEXT,
                    crd_fingerprint TEXT,
                    audio_url TEXT,
                    audio_fingerprint TEXT,
                    tag_list TEXT,
                    published_at TIMESTAMP,
                    is_download BOOLEAN NOT NULL DEFAULT 0,
                    collection_identifier TEXT DEFAULT NULL,
                    free_until_date TIMESTAMP DEFAULT NULL
                )
            """
            )

            // Copy data from old table, mapping column names
            db.execSQL(
                """
                INSERT INTO favorites_new (
                    _id,
                    identifier,
                    title,
                    large_image_url,
                    thumb_image_url,
                    level,
                    note,
                    is_locked,
                    synopsis,
                    author,
                    crd_url,
                    crd_fingerprint,
                    audio_url,
                    audio_fingerprint,
                    tag_list,
                    published_at,
                    is_download,
                    collection_identifier
                )
                SELECT 
                    _id,
                    identifier,
                    title,
                    large_image_url,
                    thumb_image_url,
                    level,
                    note,
                    is_locked,
                    synopsis,
                    author,
                    crd_url,
                    crd_fingerprint,
                    audio_url,
                    audio_fingerprint,
                    tag_list,
                    published_at,
                    is_download,
                    course_identifier
                FROM favorites
            """
            )

            // Dropping the old table also drops its ix_favorites_identifier_and_is_download index,
            // which frees that name for the statement below.
            db.execSQL("DROP TABLE favorites")
            db.execSQL("ALTER TABLE favorites_new RENAME TO favorites")
            // The index is recreated after the rename so that it now covers the new favorites
            // table.
            db.execSQL(addIndexFavoritesIdentifier)

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Each statement uses IF NOT EXISTS, so calling this where some of these indexes already exist
     * leaves them in place and adds only the missing ones.
     */
    private fun createWordsIndexes(db: SQLiteDatabase) {
        db.execSQL(addIndexWordsSavedAt)
        db.execSQL(addIndexWordsDueAt)
        // uuid is nullable in the rebuilt table, and SQLite treats NULLs as distinct in a unique
        // index, so rows without a uuid do not clash here.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS ix_words_uuid ON words (uuid)")
        db.execSQL(addIndexWordsText)
        db.execSQL("CREATE INDEX IF NOT EXISTS asidx_is_deleted ON words (IS_DELETED);")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_due_words ON words (IS_DELETED, DUE_AT);")
    }

    /**
     * Replaces the words table at step 12. On the stable path, every saved word is copied into a
     * table with renamed columns. On the beta path, the table and its rows are dropped and an
     * empty table with a different column set is created. If neither check returns true, the table
     * is left as it is and only the shared text index statement runs.
     */
    private fun rebuildWordsTable(db: SQLiteDatabase) {
        // The transaction opens before the local function is declared; declaring createTable runs
        // no SQL, so the statements covered are those inside the try block.
        db.beginTransaction()

        fun createTable(db: SQLiteDatabase) {
            db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, text TEXT NOT NULL, uuid TEXT, saved_at TIMESTAMP NOT NULL, transliteration TEXT, translit_romanized TEXT, translit_sort TEXT, meaning TEXT, level TINYINT, document_identifier TEXT, document_title TEXT, sentence TEXT, sentence_translit TEXT, sentence_meaning TEXT, due_at TIMESTAMP, success_count SMALLINT NOT NULL DEFAULT 0, failure_count SMALLINT NOT NULL DEFAULT 0, easiness FLOAT NOT NULL DEFAULT 2.5, score INTEGER NOT NULL DEFAULT 100, is_deleted BOOLEAN NOT NULL DEFAULT 0, needs_sync BOOLEAN NOT NULL DEFAULT 1, changed_at TIMESTAMP NOT NULL DEFAULT 0, studied_at TIMESTAMP, sentence_sc TEXT, simplified_hanzi TEXT )")
        }

        try {
            // Only the first check that returns true applies; when isStable() is true, isBeta() is
            // never called.
            if(ReleaseFlags.isStable()) {
                // Renaming keeps the old rows readable under words_temp while the new table takes
                // the name words, which lets the INSERT below read from the old columns.
                db.execSQL(alterTempWordsTable)

                createTable(db)

                // transfer of data due to column names changing
                db.execSQL("INSERT INTO words (_id,text,uuid,saved_at,transliteration,translit_romanized,translit_sort,meaning,level,document_identifier,document_title,sentence,sentence_translit,sentence_meaning,due_at,success_count,failure_count,easiness,score,is_deleted,needs_sync,changed_at,studied_at,sentence_sc,simplified_hanzi) SELECT _id,traditional_hanzi,uuid,saved_at,pinyin,pinyin_no_tonemarks,pinyin_sort,meaning,hsk_level,document_identifier,document_title,sentence_tc,sentence_pinyin,sentence_translation,due_at,success_count,failure_count,easiness,score,is_deleted,needs_sync,changed_at,studied_at,sentence_sc,simplified_hanzi FROM $tempWordsTable")
                db.execSQL("DROP TABLE $tempWordsTable")
                // Only now: the renamed table still held the index names until it was dropped.
                createWordsIndexes(db)

                // The new table does not declare these two columns, so they are added after the
                // copy and hold NULL on every copied row.
                db.execSQL(alterSentenceIDXColumn)
                db.execSQL(alterSentencePinyinedStringColumn)
            } else if (ReleaseFlags.isBeta()) {
                // On this path nothing is copied, so all saved words and their sync state are
                // discarded.
                db.execSQL("DROP TABLE words")

                db.execSQL("CREATE TABLE words (_id INTEGER PRIMARY KEY, text TEXT NOT NULL, uuid TEXT, saved_at TIMESTAMP NOT NULL, transliteration TEXT, translit_romanized TEXT, translit_sort TEXT, meaning TEXT, level TINYINT, document_identifier TEXT, document_title TEXT, sentence TEXT, sentence_translit TEXT, sentence_meaning TEXT, due_at TIMESTAMP, success_count SMALLINT NOT NULL DEFAULT 0, failure_count SMALLINT NOT NULL DEFAULT 0, easiness FLOAT NOT NULL DEFAULT 2.5, score INTEGER NOT NULL DEFAULT 100, is_deleted BOOLEAN NOT NULL DEFAULT 0, needs_sync BOOLEAN NOT NULL DEFAULT 1, changed_at TIMESTAMP NOT NULL DEFAULT 0, studied_at TIMESTAMP, sentence_idx TEXT, accent TEXT, sentence_furigana TEXT, dictionary_id TEXT, furigana TEXT, sentence_romaji TEXT)")

                // No IF NOT EXISTS is needed here, because dropping the table also removed its
                // previous ix_words_uuid index.
                db.execSQL("CREATE UNIQUE INDEX ix_words_uuid ON words (uuid);")

                db.execSQL(addIndexWordsSavedAt)
                db.execSQL(addIndexWordsDueAt)
            }

            // After the stable branch, createWordsIndexes has already made ix_words_text, so IF
            // NOT EXISTS turns this into a no-op there; after the beta branch, this statement
            // creates the index for the first time.
            db.execSQL(addIndexWordsText)

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * This step opens no transaction of its own and relies on the one SQLiteOpenHelper holds for
     * the whole upgrade.
     */
    private fun createRatingsTable(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE ratings (_id INTEGER PRIMARY KEY, type TEXT NOT NULL, identifier TEXT NOT NULL, rating INTEGER NOT NULL, rated_at TIMESTAMP NOT NULL, is_deleted BOOLEAN NOT NULL DEFAULT 0, needs_sync BOOLEAN NOT NULL DEFAULT 1, changed_at TIMESTAMP NOT NULL DEFAULT 0)")

        // One ratings row is allowed per pair of type and identifier; the same identifier can
        // appear twice only with two different type values.
        db.execSQL("CREATE UNIQUE INDEX ix_ratings_type_and_identifier ON ratings (type,identifier)")

        db.execSQL("CREATE INDEX IF NOT EXISTS ix_ratings_needs_sync ON ratings (needs_sync)")
    }

    /**
     * Multiplies the stored second values in read_documents, saves, words and ratings by 1000 so
     * they read as milliseconds; a saved_at of 120 becomes 120000. Running this twice would scale
     * the values again, and it runs once per database only because the stored version advances
     * after success.
     */
    private fun convertTimestampsToMillis(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            // These two indexes follow words through the rename at step 12, disappear when
            // words_temp is dropped, and are recreated there by createWordsIndexes.
            db.execSQL("CREATE INDEX IF NOT EXISTS asidx_is_deleted ON words (IS_DELETED);")
            db.execSQL("CREATE INDEX IF NOT EXISTS idx_due_words ON words (IS_DELETED, DUE_AT);")

            // Update tables to convert timestamps column values from seconds to milliseconds
            db.execSQL("UPDATE read_documents SET read_at = read_at * 1000")
            // A changed_at left at its default of 0 stays 0, and NULL values in nullable columns
            // such as studied_at and due_at stay NULL, since NULL times 1000 is NULL in SQL.
            db.execSQL("UPDATE read_documents SET changed_at = changed_at * 1000")
            db.execSQL("UPDATE saves SET favorited_at = favorited_at * 1000" )
            db.execSQL("UPDATE saves SET changed_at = changed_at * 1000")
            db.execSQL("UPDATE words SET saved_at = saved_at * 1000")
            db.execSQL("UPDATE words SET changed_at = changed_at * 1000")
            db.execSQL("UPDATE words SET studied_at = studied_at * 1000")
            db.execSQL("UPDATE words SET due_at = due_at * 1000")
            db.execSQL("UPDATE ratings SET rated_at = rated_at * 1000")
            db.execSQL("UPDATE ratings SET changed_at = changed_at * 1000")

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * This is a plain ADD COLUMN with no default, so existing words get NULL for studied_at.
     */
    private fun addWordStudiedAtColumn(db: SQLiteDatabase) {
        db.execSQL("ALTER TABLE words ADD COLUMN studied_at TIMESTAMP")
    }

    /**
     * Recreates saves with the same column list step 6 uses and copies the rows across. _id is
     * left out of the copy, so SQLite assigns new row ids.
     */
    private fun rebuildSavesTable(db: SQLiteDatabase, oldVersion: Int) {
        // The saves table only exists from version 6 on
        if(oldVersion >= 6) {
            db.beginTransaction()
            try {
                // The rename carries the existing saves indexes along to the temporary table, and
                // dropping that table removes them, which frees the index names that are recreated
                // below.
                db.execSQL("ALTER TABLE saves RENAME TO $savesTempTableName")
                db.execSQL("CREATE TABLE saves (_id INTEGER PRIMARY KEY, type TEXT NOT NULL, identifier TEXT NOT NULL, favorited_at TIMESTAMP NOT NULL, is_deleted BOOLEAN NOT NULL DEFAULT 0, needs_sync BOOLEAN NOT NULL DEFAULT 1, changed_at TIMESTAMP NOT NULL DEFAULT 0)")
                // The double-quoted "type" resolves to the column of that name in the temporary
                // table.
                db.execSQL("INSERT INTO saves(identifier,type,favorited_at,is_deleted,needs_sync,changed_at) SELECT identifier,\"type\",favorited_at,is_deleted,needs_sync,changed_at FROM $savesTempTableName")
                db.execSQL("DROP TABLE $savesTempTableName")

                db.execSQL(addIndexSavesFavoritedAt)
                db.execSQL(addIndexSavesTypeAndIdentifier)

                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
    }

    /**
     * Step 6 adds indexes on words, creates courses and saves, and seeds saves with one row per
     * favorites row.
     */
    private fun createCoursesAndSaves(db: SQLiteDatabase, oldVersion: Int) {
        db.beginTransaction()
        try {
            // These index saved_at, traditional_hanzi and due_at, all of which words has had since
            // step 3.
            db.execSQL(addIndexWordsSavedAt)
            db.execSQL(addIndexWordsTraditionalHanzi)
            db.execSQL(addIndexWordsDueAt)

            // courses starts with is_download here, so step 9 rebuilds it only for databases that
            // began at 6 or later, when this table came from an earlier run.
            db.execSQL("CREATE TABLE courses (_id INTEGER PRIMARY KEY, identifier TEXT NOT NULL, title TEXT NOT NULL, description TEXT, large_image_url TEXT, medium_image_url TEXT, levels TEXT, lessons_path TEXT, lesson_count INTEGER, placeholder_count INTEGER, is_download BOOLEAN NOT NULL DEFAULT 0)")
            db.execSQL("CREATE TABLE saves (_id INTEGER PRIMARY KEY, type TEXT NOT NULL, identifier TEXT NOT NULL, favorited_at TIMESTAMP NOT NULL, is_deleted BOOLEAN NOT NULL DEFAULT 0, needs_sync BOOLEAN NOT NULL DEFAULT 1, changed_at TIMESTAMP NOT NULL DEFAULT 0)")

            db.execSQL(addIndexSavesFavoritedAt)
            db.execSQL(addIndexSavesTypeAndIdentifier)

            // favorites never has the sync columns, so both branches let is_deleted, needs_sync
            // and changed_at take their defaults of 0, 1 and 0.
            if (oldVersion >= 4) {
                // Keep appropriate columns if upgrading
                db.execSQL("INSERT INTO saves(identifier,type,favorited_at) SELECT identifier,\"lesson\",favorited_at FROM favorites")
            } else {
                // favorites has no column named lesson, so SQLite reads the double-quoted "lesson"
                // as a string literal and every copied row gets the type lesson.
                db.execSQL("INSERT INTO saves(identifier,type,favorited_at) SELECT identifier,\"lesson\",favorited_at FROM favorites")
            }

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Step 4 adds sync columns and a uuid to words, backfills the uuids, creates read_documents,
     * and adds published_at and tag_list to favorites.
     */
    private fun addSyncColumnsToWords(db: SQLiteDatabase) {
        db.beginTransaction()
        try {
            // SQLite accepts NOT NULL on ADD COLUMN only with a non-NULL default; existing rows
            // take 0, 1 and 0 for the three columns, so every old word starts with needs_sync set.
            db.execSQL("ALTER TABLE words ADD COLUMN is_deleted BOOLEAN NOT NULL DEFAULT 0;")
            db.execSQL("ALTER TABLE words ADD COLUMN needs_sync BOOLEAN NOT NULL DEFAULT 1;")
            db.execSQL("ALTER TABLE words ADD COLUMN changed_at TIMESTAMP NOT NULL DEFAULT 0;")
            // uuid is added as nullable so the rows can be filled one by one below before the
            // unique index exists.
            db.execSQL("ALTER TABLE words ADD COLUMN uuid TEXT;")

            // generate UUIDs
            val idQuery = db.query("words", arrayOf("_id"), null, null, null, null, null)
            // Each row gets its own update keyed by _id, with the id passed as a string bind
            // argument.
            while(idQuery.moveToNext()) {
                val wordId = idQuery.getInt(0).toString()
                val whereClause = "_id = ?"
                val whereArgs = arrayOf(wordId)

                val values = ContentValues()
                // A separate value is requested from CoreWord.generateUuid() for each row.
                values.put("uuid", CoreWord.generateUuid())

                db.update("words", values, whereClause, whereArgs)
            }
            idQuery.close()

            // The index is created after the backfill so its uniqueness check covers the generated
            // values; a repeated value makes this statement throw and rolls back the upgrade.
            db.execSQL("CREATE UNIQUE INDEX ix_words_uuid ON words (uuid);")

            db.execSQL("CREATE TABLE read_documents (_id INTEGER PRIMARY KEY, identifier TEXT UNIQUE NOT NULL, read_at TIMESTAMP NOT NULL, is_deleted BOOLEAN NOT NULL DEFAULT 0, needs_sync BOOLEAN NOT NULL DEFAULT 1, changed_at TIMESTAMP NOT NULL DEFAULT 0);")

            db.execSQL("ALTER TABLE favorites ADD COLUMN published_at TIMESTAMP DEFAULT NULL;")
            db.execSQL("ALTER TABLE favorites ADD COLUMN tag_list TEXT NOT NULL DEFAULT '';")

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Step 9 adds is_download to the unique keys of saves and courses and rebuilds favorites for
     * databases that began above version 1.
     */
    private fun upgradeSavesAndCourses(db: SQLiteDatabase, oldVersion: Int) {
        db.beginTransaction()
        try {
            // Existing saves rows take is_download 0.
            db.execSQL("ALTER TABLE saves ADD COLUMN is_download BOOLEAN NOT NULL DEFAULT 0;")
            // The old two-column unique index has to go first, or it would still reject rows with
            // the same type and identifier but different is_download values.
            db.execSQL("DROP INDEX $indexSavesTypeAndIdentifier")
            db.execSQL("CREATE UNIQUE INDEX ix_saves_type_and_identifier_and_is_download ON saves (type,identifier,is_download)")

            // For databases that began at 6 or later, courses is rebuilt without copying _id or
            // is_download, so the copied rows get new ids and is_download 0.
            if (oldVersion >= 6) {
                db.execSQL("ALTER TABLE courses RENAME TO $coursesTempTableName")

                db.execSQL("CREATE TABLE courses (_id INTEGER PRIMARY KEY, identifier TEXT NOT NULL, title TEXT NOT NULL, description TEXT, large_image_url TEXT, medium_image_url TEXT, levels TEXT, lessons_path TEXT, lesson_count INTEGER, placeholder_count INTEGER, is_download BOOLEAN NOT NULL DEFAULT 0)")
                db.execSQL("INSERT INTO courses(identifier,title,description,large_image_url,medium_image_url,levels,lessons_path,lesson_count,placeholder_count) SELECT identifier,title,description,large_image_url,medium_image_url,levels,lessons_path,lesson_count,placeholder_count FROM $coursesTempTableName")

                db.execSQL("DROP TABLE $coursesTempTableName")
            }
            // This sits outside the branch so both paths get the index; an identifier may then
            // appear once for each is_download value.
            db.execSQL("CREATE UNIQUE INDEX ix_courses_identifier_and_is_download ON courses (identifier,is_download)")

            // This is false only when onCreate started the run, in which case favorites was just
            // built there and is left as it is.
            if (oldVersion > 1) {
                db.execSQL("ALTER TABLE favorites RENAME TO $lessonsTempTableName")

                db.execSQL("CREATE TABLE favorites (_id INTEGER PRIMARY KEY, identifier TEXT NOT NULL, title TEXT NOT NULL, color INTEGER, large_image_url TEXT, level TEXT, note TEXT, is_locked BOOLEAN, synopsis TEXT, crd_url TEXT, crd_fingerprint TEXT, audio_url TEXT, audio_fingerprint TEXT, blog_url TEXT, favorited_at TIMESTAMP NOT NULL, is_download BOOLEAN NOT NULL DEFAULT 0, course_identifier TEXT DEFAULT NULL, vocabulary_url TEXT, vocabulary_fingerprint TEXT)")
                // These statements add the columns that the INSERT below writes on the new table.
                db.execSQL("ALTER TABLE favorites ADD COLUMN author TEXT;")
                db.execSQL("ALTER TABLE favorites ADD COLUMN thumb_image_url TEXT;")
                db.execSQL("ALTER TABLE favorites ADD COLUMN published_at TIMESTAMP DEFAULT NULL;")
                db.execSQL("ALTER TABLE favorites ADD COLUMN tag_list TEXT NOT NULL DEFAULT '';")
                // _id, is_download, course_identifier and the vocabulary columns are not copied,
                // so the copied rows get new ids, is_download 0 and NULL in the rest.
                db.execSQL("INSERT INTO favorites(identifier,title,color,large_image_url,thumb_image_url,level,note,is_locked,synopsis,author,crd_url,crd_fingerprint,audio_url,audio_fingerprint,blog_url,tag_list,published_at,favorited_at)SELECT identifier,title,color,large_image_url,thumb_image_url,level,note,is_locked,synopsis,author,crd_url,crd_fingerprint,audio_url,audio_fingerprint,blog_url,tag_list,published_at,favorited_at FROM $lessonsTempTableName")

                db.execSQL("DROP TABLE $lessonsTempTableName")
            }
            // This runs on both paths; on a fresh run it indexes the favorites table built by
            // onCreate.
            db.execSQL(addIndexFavoritesIdentifier)

            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Holds the SQL and temporary table names shared by several steps. The index statements
     * without IF NOT EXISTS throw if their index is present, so each use relies on the previous
     * table having just been dropped.
     */
    companion object {
        // Words
        private const val addIndexWordsSavedAt = "CREATE INDEX IF NOT EXISTS ix_words_saved_at ON words (saved_at)"
        /**
         * traditional_hanzi exists only until step 12 replaces words, and only step 6 uses this
         * statement.
         */
        private const val addIndexWordsTraditionalHanzi = "CREATE INDEX IF NOT EXISTS ix_words_traditional_hanzi ON words (traditional_hanzi)"
        private const val addIndexWordsDueAt = "CREATE INDEX IF NOT EXISTS ix_words_due_at ON words (due_at)"
        private const val addIndexWordsText = "CREATE INDEX IF NOT EXISTS ix_words_text ON words (text)"
        private const val alterSentenceIDXColumn = "ALTER TABLE words ADD COLUMN sentence_idx TEXT;"
        private const val alterSentencePinyinedStringColumn = "ALTER TABLE words ADD COLUMN sentence_pinyined_string TEXT;"
        private const val tempWordsTable = "words_temp"
        /**
         * Refers to tempWordsTable, declared above it (a const val must be declared before use).
         */
        private const val alterTempWordsTable = "ALTER TABLE words RENAME TO $tempWordsTable"

        // Courses
        private const val coursesTempTableName = "upgradeV9course"

        // Favorites
        private const val lessonsTempTableName = "upgradeV9lessons"
        /**
         * Used at steps 9 and 13; at step 13, the drop of the old favorites table removes the
         * previous copy of this index first.
         */
        private const val addIndexFavoritesIdentifier = "CREATE UNIQUE INDEX ix_favorites_identifier_and_is_download ON favorites (identifier,is_download)"

        // Saves
        private const val savesTempTableName = "upgradeV7fav"
        /**
         * Created at steps 6 and 7 and replaced at step 9 by a three-column index that includes
         * is_download.
         */
        private const val addIndexSavesTypeAndIdentifier = "CREATE UNIQUE INDEX ix_saves_type_and_identifier ON saves (type,identifier)"
        /**
         * This has to match the index name inside addIndexSavesTypeAndIdentifier, because step 9
         * drops the index by this name.
         */
        private const val indexSavesTypeAndIdentifier = "ix_saves_type_and_identifier"
        private const val addIndexSavesFavoritedAt = "CREATE INDEX ix_saves_favorited_at ON saves (favorited_at)"
    }
}
