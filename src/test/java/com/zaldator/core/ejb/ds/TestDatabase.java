package com.zaldator.core.ejb.ds;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The tests' own database on the MariaDB at 127.0.0.1:3306: made from the shipped schema
 * (db/schema.sql) and print procedures (db/procedures.sql) and handed to CawDs through its settings.
 */
public class TestDatabase {

    public static final String NAME = "erp_test_server";
    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

    public static void create() throws Exception {
        create(NAME);
    }

    /** Creates the database name from the schema and the print procedures (db/procedures.sql) and points CawDs at it. */
    public static void create(String name) throws Exception {
        name = suffixed(name);
        try (Connection conn = DriverManager.getConnection(SERVER + "?allowMultiQueries=true", "root", "");
             Statement stmt = conn.createStatement()) {
            stmt.execute("drop database if exists " + name);
            stmt.execute("create database " + name + " character set utf8mb4");
            stmt.execute("use " + name);
            stmt.execute(resource("db/schema.sql"));
            // the shipped administrator (db/data.sql), whom the tests' signed-in user 1 stands for
            stmt.execute("insert into user (id, code, admin) values (1, 'admin', 1)");
            // the procedures as the mariadb client reads them: statements end with the DELIMITER set
            for (String procedure : resource("db/procedures.sql").replaceAll("(?m)^DELIMITER .*$", "").split("\\$\\$")) {
                if (!procedure.replaceAll("(?m)^\\s*--.*$", "").isBlank()) {
                    stmt.execute(procedure);
                }
            }
        }
        System.setProperty("caw.ds.url", SERVER + name + "?allowMultiQueries=true");
        System.setProperty("caw.ds.user", "root");
        CawDs.reset();
    }

    /** The name with the suffix of the property erp.test.db.suffix, so that two checkouts test side by side. */
    private static String suffixed(String name) {
        return name + System.getProperty("erp.test.db.suffix", "");
    }

    private static String resource(String path) throws Exception {
        try (InputStream in = TestDatabase.class.getClassLoader().getResourceAsStream(path)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static void drop() throws Exception {
        drop(NAME);
    }

    public static void drop(String name) throws Exception {
        name = suffixed(name);
        try (Connection conn = DriverManager.getConnection(SERVER, "root", "");
             Statement stmt = conn.createStatement()) {
            stmt.execute("drop database if exists " + name);
        }
    }
}
