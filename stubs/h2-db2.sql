-- Stand-in: adds to H2 in MODE=DB2 (the stand-in for a DB2 server) the TO_DATE(text, format)
-- function that the DB2 store's SQL calls and H2 lacks in that mode. Formats use the
-- yyyy, mm, dd, hh24, mi, ss parts.
CREATE ALIAS TO_DATE AS $$
java.sql.Timestamp toDate(String text, String format) throws Exception {
    String pattern = format.toLowerCase().replace("hh24", "HH").replace("mm", "MM").replace("mi", "mm");
    return new java.sql.Timestamp(new java.text.SimpleDateFormat(pattern).parse(text).getTime());
}
$$;
