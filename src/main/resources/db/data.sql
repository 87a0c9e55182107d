-- The data the program ships with, loaded after schema.sql into a new database.
-- The user who signs in first: code admin, password admin (the password column holds the SHA-256 hex
-- of the password); an admin user has every right.
INSERT INTO `user` (`id`, `code`, `password`, `admin`) VALUES
    (1, 'admin', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 1);
