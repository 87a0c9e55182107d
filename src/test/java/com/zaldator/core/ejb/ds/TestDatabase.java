package com.zaldator.core.ejb.ds;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * The tests' own database on the MariaDB at 127.0.0.1:3306: made from the shipped schema
 * (db/schema.sql) and handed to CawDs through its settings.
 */
public class TestDatabase {

    public static final String NAME = "erp_test_server";
    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/";

    public static void create() throws Exception {
        create(NAME);
    }

    /** Makes the database of this name from the schema and points CawDs at it. */
    public static void create(String name) throws Exception {
        String schema;
        try (InputStream in = TestDatabase.class.getClassLoader().getResourceAsStream("db/schema.sql")) {
            schema = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        try (Connection conn = DriverManager.getConnection(SERVER + "?allowMultiQueries=true", "root", "");
             Statement stmt = conn.createStatement()) {
            stmt.execute("drop database if exists " + name);
            stmt.execute("create database " + name + " character set utf8mb4");
            stmt.execute("use " + name);
            stmt.execute(schema);
        }
        System.setProperty("caw.ds.url", SERVER + name + "?allowMultiQueries=true");
        System.setProperty("caw.ds.user", "root");
        CawDs.reset();
    }

    public static void drop() throws Exception {
        drop(NAME);
    }

    public static void drop(String name) throws Exception {
        try (Connection conn = DriverManager.getConnection(SERVER, "root", "");
             Statement stmt = conn.createStatement()) {
            stmt.execute("drop database if exists " + name);
        }
    }
}
