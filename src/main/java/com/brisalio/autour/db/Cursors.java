/*
 * Builds a filtered view of a cursor. filter walks the source once and records the positions the
 * predicate accepts, then FilteredCursor maps its own positions onto those recorded ones and
 * leaves the row data to the wrapped cursor.
 */
package com.brisalio.autour.db;

import android.database.Cursor;
import android.database.CursorWrapper;

import com.google.common.base.Predicate;

import java.util.ArrayList;
import java.util.List;

public class Cursors {
    /**
     * @return A cursor over only the rows that predicate accepts. Its count, position and every
     * move go by those rows.
     */
    public static Cursor filter(Cursor cursor, Predicate<Cursor> predicate) {
        List<Integer> rows = new ArrayList<>();
        // The scan starts from the cursor's current position, so a fresh cursor at -1 is read
        // whole, while one already moved skips its earlier rows.
        while (cursor.moveToNext()) {
            if (predicate.apply(cursor)) {
                // The source position is recorded after the predicate runs, so the predicate must
                // not move the cursor.
                rows.add(cursor.getPosition());
            }
        }
        return new FilteredCursor(cursor, rows);
    }

    private static class FilteredCursor extends CursorWrapper {
        private final List<Integer> rows;
        private int position = -1;

        FilteredCursor(Cursor cursor, List<Integer> rows) {
            super(cursor);
            this.rows = rows;
            // The scan left the source after its last row, so it is rewound to match the wrapper's
            // starting position of -1.
            cursor.moveToPosition(-1);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public int getPosition() {
            return position;
        }

        @Override
        public boolean moveToPosition(int target) {
            if (target < 0 || target >= rows.size()) {
                // Targets out of range are clamped to -1 or the count, and the source is parked
                // the same way. For example, with 3 kept rows, moveToPosition(5) leaves the
                // position at 3 and isAfterLast true.
                position = target < 0 ? -1 : rows.size();
                getWrappedCursor().moveToPosition(target < 0 ? -1 : getWrappedCursor().getCount());
                return false;
            }
            position = target;
            return getWrappedCursor().moveToPosition(rows.get(target));
        }

        @Override
        public boolean move(int offset) {
            // The offset counts kept rows, not source rows.
            return moveToPosition(position + offset);
        }

        @Override
        public boolean moveToFirst() {
            return moveToPosition(0);
        }

        @Override
        public boolean moveToLast() {
            return moveToPosition(rows.size() - 1);
        }

        @Override
        public boolean moveToNext() {
            return moveToPosition(position + 1);
        }

        @Override
        public boolean moveToPrevious() {
            return moveToPosition(position - 1);
        }

        @Override
        public boolean isFirst() {
            return !rows.isEmpty() && position == 0;
        }

        @Override
        public boolean isLast() {
            return !rows.isEmpty() && position == rows.size() - 1;
        }

        @Override
        public boolean isBeforeFirst() {
            // An empty result counts as both before the first row and after the last, as a normal
            // empty cursor does.
            return rows.isEmpty() || position == -1;
        }

        @Override
        public boolean isAfterLast() {
            return rows.isEmpty() || position == rows.size();
        }
    }
}
