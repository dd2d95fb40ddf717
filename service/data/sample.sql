CREATE TABLE emp(name VARCHAR(40), dept VARCHAR(20), pay INT);
INSERT INTO emp VALUES ('Kim', 'sales', 3200), ('Lee', 'sales', 2900), ('Park', 'dev', 4100), ('Choi', 'sales', 3500);
