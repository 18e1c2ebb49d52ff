/*
 * Tests how MessageDao turns a query map into an SQL where clause and its list of arguments,
 * without touching a database. Type and created conditions are joined by and. List values for
 * message, detail and "args like" are joined by or into one parenthesised group that comes last.
 * Each list becomes its own parenthesised or of placeholders.
 */
package com.sydalor.sps.data;

import static org.assertj.core.api.Assertions.assertThat;

import com.sydalor.sps.data.DataDelegator.MessageDao;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class MessageDaoTest {

    /**
     * Only clause and argument building are used here, so the dao needs nothing passed in.
     */
    private final MessageDao dao = new MessageDao(null);

    @Test
    void typeAndTimeAreAndedAndTheTextFieldsOredInOneGroup() {
        // the query the log search builds: keyword tokens fill message, detail and args lists
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("message", Arrays.asList("m1", "m2"));
        query.put("type", Arrays.asList("4", "99"));
        query.put("detail", Arrays.asList("d1"));
        query.put("args like", Arrays.asList("%word.sleep%"));
        query.put("created >=", "2024-01-01 00:00:00");
        query.put("created <=", "2024-01-31 23:59:59");

        assertThat(dao.getWhereClause(query)).isEqualTo(" where (type=? or type=?) and created >= ? and created <= ?"
                + " and ((message=? or message=?) or (detail=?) or (args like ?))");
        // The arguments follow the clause rather than the map's order: type and time values come
        // first, then the grouped text values, even though message was put first.
        assertThat(dao.getWhereArgs(query)).containsExactly("4", "99", "2024-01-01 00:00:00", "2024-01-31 23:59:59",
                "m1", "m2", "d1", "%word.sleep%");
    }

    @Test
    void aLoneGroupStandsWithoutAnd() {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("args like", Arrays.asList("%:EW0001%"));
        // With a single text list and no other condition, the group follows where with no leading
        // and.
        assertThat(dao.getWhereClause(query)).isEqualTo(" where (args like ?)");

        query.clear();
        query.put("type", 5);
        query.put("message", "message.disconnect.title");
        // Single values give plain column=? terms. Here a single message is joined by and, not
        // placed in an or group.
        assertThat(dao.getWhereClause(query)).isEqualTo(" where type=? and message=?");
        // Values pass through with their own types, so the type stays the Integer 5.
        assertThat(dao.getWhereArgs(query)).containsExactly(5, "message.disconnect.title");
    }
}
