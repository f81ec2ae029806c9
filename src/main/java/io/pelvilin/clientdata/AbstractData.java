/*
 * Gives each data class a small SQL toolkit over the connection held by the shared storage bean.
 * Every statement is prepared with positional parameters, run and closed again, and any
 * SQLException surfaces as an IllegalStateException. query maps every result row through a Row
 * callback, queryOne keeps the first of those results, insert reports the generated id and update
 * reports the count of changed rows.
 */
package io.pelvilin.clientdata;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/** Base of the data objects: parameterized statements on the bean's one connection, SQLException made unchecked. */
public abstract class AbstractData {

    /**
     * Maps the row the ResultSet is positioned on; it must not advance the cursor itself, since
     * query calls next and would otherwise skip rows.
     */
    protected interface Row<T> {
        T map(ResultSet rs) throws SQLException;
    }

    /**
     * The connection is asked for on every call in prepare, so data objects may be built before
     * the bean has opened its connection.
     */
    protected final SqliteStorageBean storage;

    protected AbstractData(SqliteStorageBean storage) {
        this.storage = storage;
    }

    protected <T> List<T> query(String sql, Row<T> row, Object... params) {
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            List<T> answer = new ArrayList<>();
            while (rs.next()) {
                answer.add(row.map(rs));
            }
            return answer;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    protected <T> T queryOne(String sql, Row<T> row, Object... params) {
        List<T> answer = query(sql, row, params);
        // An empty result gives null rather than an exception, so callers must check for it; with
        // several matches the first row read wins.
        return answer.isEmpty() ? null : answer.get(0);
    }

    /** Runs an INSERT and returns the new row's id. */
    protected long insert(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.getLong(1);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    protected int update(String sql, Object... params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = storage.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        // JDBC parameters are 1-based, so params[0] binds the first ? in the SQL.
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
        return ps;
    }
}
