-- Used by PGDBConn.main: the given date plus one day.
CREATE OR REPLACE FUNCTION add_tdate(d date) RETURNS date AS $$
	SELECT d + 1;
$$ LANGUAGE sql;
