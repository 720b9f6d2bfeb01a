// Stand-in for the afinal library's FinalDb (net.tsz.afinal), which is not served here: a small
// working replacement on Android's SQLite with only the members this app calls.
package net.tsz.afinal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps objects in a table per class, named after the class, with a column per declared field of
 * type int, long, boolean, double, float or String.
 */
public class FinalDb {
    private static final Map<String, FinalDb> DBS = new HashMap<>();
    private final SQLiteDatabase db;
    private final Set<String> tables = new HashSet<>();

    private FinalDb(Context context, String dbName) {
        db = new SQLiteOpenHelper(context.getApplicationContext(), dbName, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase d) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    /** One database per file; debug is accepted and not used. */
    public static synchronized FinalDb create(Context context, String dbName, boolean debug) {
        // The debug flag has no effect in this stub, unlike afinal, which logs each SQL statement
        // it runs when debug is true.
        String path = context.getDatabasePath(dbName).getAbsolutePath();
        FinalDb finalDb = DBS.get(path);
        if (finalDb == null || !finalDb.db.isOpen()) {
            finalDb = new FinalDb(context, dbName);
            DBS.put(path, finalDb);
        }
        return finalDb;
    }

    /** Inserts the object's field values as a new row. */
    public void save(Object entity) {
        db.insert(table(entity.getClass()), null, values(entity));
    }

    /** Writes the object's field values into the rows where the given clause holds. */
    public void update(Object entity, String where) {
        db.update(table(entity.getClass()), values(entity), where, null);
    }

    /** Reads every row of the class's table back into new objects. */
    public <T> List<T> findAll(Class<T> clazz) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db.query(table(clazz), null, null, null, null, null, null)) {
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                T item = constructor.newInstance();
                for (Field f : fields(clazz)) {
                    int i = cursor.getColumnIndex(f.getName());
                    if (i < 0 || cursor.isNull(i)) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (t == int.class) {
                        f.setInt(item, cursor.getInt(i));
                    } else if (t == long.class) {
                        f.setLong(item, cursor.getLong(i));
                    } else if (t == boolean.class) {
                        f.setBoolean(item, cursor.getInt(i) != 0);
                    } else if (t == double.class) {
                        f.setDouble(item, cursor.getDouble(i));
                    } else if (t == float.class) {
                        f.setFloat(item, cursor.getFloat(i));
                    } else {
                        f.set(item, cursor.getString(i));
                    }
                }
                list.add(item);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return list;
    }

    /** The class's table, created on first use. */
    private String table(Class<?> clazz) {
        String name = clazz.getSimpleName();
        if (!tables.contains(name)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
            List<Field> fields = fields(clazz);
            for (int i = 0; i < fields.size(); i++) {
                Class<?> t = fields.get(i).getType();
                String type = t == String.class ? "TEXT" : (t == double.class || t == float.class) ? "REAL" : "INTEGER";
                sql.append(i > 0 ? ", " : "").append(fields.get(i).getName()).append(' ').append(type);
            }
            db.execSQL(sql.append(')').toString());
            tables.add(name);
        }
        return name;
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        for (Field f : clazz.getDeclaredFields()) {
            Class<?> t = f.getType();
            boolean stored = t == int.class || t == long.class || t == boolean.class || t == double.class
                    || t == float.class || t == String.class;
            if (stored && !Modifier.isStatic(f.getModifiers()) && !f.isSynthetic()) {
                f.setAccessible(true);
                list.add(f);
            }
        }
        return list;
    }

    private static ContentValues values(Object entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field f : fields(entity.getClass())) {
                Object v = f.get(entity);
                if (v == null) {
                    values.putNull(f.getName());
                } else if (v instanceof Boolean) {
                    values.put(f.getName(), (Boolean) v ? 1 : 0);
                } else if (v instanceof String) {
                    values.put(f.getName(), (String) v);
                } else if (v instanceof Double || v instanceof Float) {
                    values.put(f.getName(), ((Number) v).doubleValue());
                } else {
                    values.put(f.getName(), ((Number) v).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }
}
