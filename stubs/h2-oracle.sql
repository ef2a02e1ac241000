-- Stand-in: adds to H2 in MODE=Oracle (the stand-in for an Oracle server) the EMPTY_CLOB()
-- function that the Oracle factory's SQL calls and H2 lacks. It gives a new empty CLOB.
CREATE ALIAS EMPTY_CLOB AS $$
java.sql.Clob emptyClob(java.sql.Connection conn) throws java.sql.SQLException {
    return conn.createClob();
}
$$;
