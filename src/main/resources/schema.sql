CREATE DATABASE IF NOT EXISTS project_database;
USE project_database;

CREATE TABLE IF NOT EXISTS user_master (
    id INT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(255) NOT NULL,
    password VARCHAR(255) NOT NULL
);

INSERT IGNORE INTO user_master (id, username, password) VALUES (1, 'admin', 'admin');
