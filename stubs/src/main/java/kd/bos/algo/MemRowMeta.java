// Stand-in for the platform: RowMeta held in memory, field lookup ignores case.
package kd.bos.algo;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

class MemRowMeta implements RowMeta {

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    MemRowMeta(Field[] fields) {
        this.fields = fields;
        for (int i = 0; i < fields.length; i++) {
            index.putIfAbsent(fields[i].getName().toLowerCase(Locale.ROOT), i);
        }
    }

    @Override
    public Field getField(int idx) {
        return fields[idx];
    }

    @Override
    public int getFieldIndex(String field) {
        return getFieldIndex(field, true);
    }

    @Override
    public int getFieldIndex(String field, boolean failIfMissing) {
        Integer i = field == null ? null : index.get(field.trim().toLowerCase(Locale.ROOT));
        if (i == null) {
            if (failIfMissing) {
                throw new IllegalArgumentException("Field " + field + " not found in " + String.join(",", getFieldNames()));
            }
            return -1;
        }
        return i;
    }

    @Override
    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getName();
        }
        return names;
    }
}
