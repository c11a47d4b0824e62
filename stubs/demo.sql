DROP TABLE IF EXISTS sales;
CREATE TABLE sales (id INT PRIMARY KEY, region VARCHAR(20) NOT NULL, amount INT);
INSERT INTO sales VALUES (1, 'north', 100), (2, 'south', 250);
