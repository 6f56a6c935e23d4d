package com.norlavel.reportplugin.data;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Reports in an SQLite database file in the plugin's data folder. */
public class SqliteReportRepository extends JdbcReportRepository {

    private final File dataFolder;

    public SqliteReportRepository(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    @Override
    protected Connection connect() throws SQLException, ClassNotFoundException {
        // Loading the driver registers it: a plugin's class loader is not searched for drivers.
        Class.forName("org.sqlite.JDBC");
        dataFolder.mkdirs();
        return DriverManager.getConnection("jdbc:sqlite:" + new File(dataFolder, "reports.db").getAbsolutePath());
    }

    @Override
    protected String idColumn() {
        return "id INTEGER PRIMARY KEY AUTOINCREMENT";
    }
}
