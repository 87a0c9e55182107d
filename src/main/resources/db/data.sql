-- The data the program ships with, loaded after schema.sql into a new database.
-- The user who signs in first: code admin, password admin (held as the SHA-256 hex of the password,
-- which the sign-in still takes; a password saved on the user screen is kept salted, PasswordLib); an
-- admin user has every right.
INSERT INTO `user` (`id`, `code`, `password`, `admin`) VALUES
    (1, 'admin', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918', 1);
