-- The table that the stand-in DatabaseLogReader reads (the example names it ha_log).
CREATE TABLE IF NOT EXISTS ha_log (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    time TIMESTAMP DEFAULT CURRENT_TIMESTAMP NOT NULL,
    level VARCHAR(10) NOT NULL,
    origin VARCHAR(255) NOT NULL,
    message VARCHAR(4000) NOT NULL
);
