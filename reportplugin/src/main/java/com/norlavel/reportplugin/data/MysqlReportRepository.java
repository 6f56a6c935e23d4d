package com.norlavel.reportplugin.data;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** Reports in a MySQL (or MariaDB) database, which several servers and the proxy can share. */
public class MysqlReportRepository extends JdbcReportRepository {

    private final String url;
    private final String username;
    private final String password;

    public MysqlReportRepository(String host, int port, String database, String username, String password) {
        this.url = "jdbc:mysql://" + host + ":" + port + "/" + database;
        this.username = username;
        this.password = password;
    }

    @Override
    protected Connection connect() throws SQLException, ClassNotFoundException {
        // Loading the driver registers it: a plugin's class loader is not searched for drivers.
        Class.forName("com.mysql.cj.jdbc.Driver");
        return DriverManager.getConnection(url, username, password);
    }

    @Override
    protected String idColumn() {
        return "id INT AUTO_INCREMENT PRIMARY KEY";
    }
}
