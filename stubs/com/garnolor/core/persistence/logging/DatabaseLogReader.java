package com.garnolor.core.persistence.logging;

import com.garnolor.dqc.commons.logging.appenders.Level;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the host's database log reader: reads the rows of one table (stubs/dblog.sql) over
 * JDBC, newest first.
 */
public class DatabaseLogReader {

    private final String dataSourceUrl;
    private final String tableName;

    public DatabaseLogReader(String dataSourceUrl, String tableName) {
        this.dataSourceUrl = dataSourceUrl;
        this.tableName = tableName;
    }

    public String getDataSourceUrl() {
        return dataSourceUrl;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * @param originFilter  SQL LIKE pattern of the origin, null for any
     * @param messageFilter SQL LIKE pattern of the message, null for any
     * @param level         the rows' level, null for any
     */
    public List<DbLogBean> getLogs(int offset, int limit, String originFilter, String messageFilter, Level level) {
        StringBuilder sql = new StringBuilder("SELECT time, level, origin, message FROM " + tableName + " WHERE 1 = 1");
        List<Object> values = new ArrayList<>();
        if (originFilter != null) {
            sql.append(" AND origin LIKE ?");
            values.add(originFilter);
        }
        if (messageFilter != null) {
            sql.append(" AND message LIKE ?");
            values.add(messageFilter);
        }
        if (level != null) {
            sql.append(" AND level = ?");
            values.add(level.name());
        }
        sql.append(" ORDER BY time DESC LIMIT ? OFFSET ?");
        values.add(limit);
        values.add(offset);
        try (Connection connection = DriverManager.getConnection(dataSourceUrl);
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            List<DbLogBean> rows = new ArrayList<>();
            try (ResultSet result = statement.executeQuery()) {
                while (result.next()) {
                    rows.add(new DbLogBean(result.getTimestamp(1), result.getString(2), result.getString(3), result.getString(4)));
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException("reading the database log failed: " + e.getMessage(), e);
        }
    }
}
