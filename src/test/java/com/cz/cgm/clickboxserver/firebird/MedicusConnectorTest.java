/*
 * Integration tests that drive MedicusConnector against a live Firebird database and check its
 * effects with plain JDBC queries, run over connections the connector itself opens. Each test
 * inserts its own rows with keys and references drawn from SEQUENCE, so tests do not depend on
 * each other or on rows left by earlier runs. Rows are never deleted afterwards; only the folders
 * the tests create on disk are removed. The helpers execute, select and selectColumn open a fresh
 * connection on each call. Tests that touch files need the database folder to be reachable from
 * this JVM's file system.
 */
package com.cz.cgm.clickboxserver.firebird;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Runs MedicusConnector against the database that stubs/firebird.sh starts (setting medicus.connection).
 */
public class MedicusConnectorTest {

    /**
     * The medicus.connection system property overrides the local default; DATABASE_FOLDER below
     * relies on the text containing "/3050:" followed by the database file path.
     */
    private static final String CONNECTION = System.getProperty("medicus.connection",
            "firebird://localhost/3050:/var/lib/firebird/3.0/data/medinet.fdb");
    /**
     * Takes everything after "/3050:" (6 characters) as the database file path and keeps its
     * parent; with the default that is /var/lib/firebird/3.0/data, where the eParafa test creates
     * its folder.
     */
    private static final Path DATABASE_FOLDER = Paths.get(CONNECTION.substring(CONNECTION.indexOf("/3050:") + 6)).getParent();
    /**
     * The start value is the epoch second modulo 1,000,000, times 1000, so runs begun one second
     * apart start 1000 apart; the largest start, 999,999,000, still fits in an int. Every id, file
     * id and reference generated within a run is distinct.
     */
    private static final AtomicInteger SEQUENCE = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1_000_000) * 1000);

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own connector
     * over the same database.
     */
    private final MedicusConnector connector = new MedicusConnector(CONNECTION);

    @Test
    public void connectsAndFallsBackToDefaultsWithoutDatabase() throws SQLException {
        try (Connection connection = connector.getFBConnection()) {
            assertNotNull(connection);
        }
        // A database file that does not exist makes getFBConnection return null instead of
        // throwing, and updateMedinetOutAttachment then reports false.
        final MedicusConnector missing = new MedicusConnector("firebird://localhost/3050:/nonexistent/missing.fdb");
        assertNull(missing.getFBConnection());
        assertFalse(missing.updateMedinetOutAttachment("any"));
    }

    @Test
    public void getMedinetOutReturnsOnlyUnsentRowsWithData() throws SQLException {
        // Covers both STAV values the connector must treat as unsent, null and 0, next to a row
        // with STAV 11 and a row without DATA_CB; neither of those two may be returned.
        final int nullStav = insertMedinetOut(null, "{\"a\":1}");
        final int zeroStav = insertMedinetOut(0, "{\"b\":2}");
        final int sent = insertMedinetOut(11, "{\"c\":3}");
        final int noData = insertMedinetOut(0, null);
        // toMap would throw on a duplicate ID; the SEQUENCE ids keep them distinct, and the
        // lookups below ignore any other rows already in the table.
        final Map<Long, MedinetOutDto> found = connector.getMedinetOut().stream()
                .collect(Collectors.toMap(MedinetOutDto::getId, dto -> dto));
        // A null STAV must come back as 0.
        assertEquals(0, found.get((long) nullStav).getStav());
        assertEquals("{\"a\":1}", found.get((long) nullStav).getDatacb());
        assertEquals("{\"b\":2}", found.get((long) zeroStav).getDatacb());
        assertFalse(found.containsKey((long) sent));
        assertFalse(found.containsKey((long) noData));
    }

    @Test
    public void getMedinetOutAttachmentReadsStoredData() throws SQLException {
        final String fileId = "file-" + SEQUENCE.incrementAndGet();
        // A 'P' row carrying DATA is served from the DATA column; no file name is needed, so null
        // is passed.
        execute("INSERT INTO MEDINETOUT_ATTACHMENT (FILE_ID, ATTACH_INT_TYP, DATA) VALUES (?, 'P', ?)", fileId, new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, connector.getMedinetOutAttachment(fileId, null, CONNECTION));
    }

    @Test
    public void getMedinetOutAttachmentLoadsEparafaFileOnlyWhenItExists() throws Exception {
        final int id = SEQUENCE.incrementAndGet();
        final int gone = SEQUENCE.incrementAndGet();
        // The folder lies beside the database file, and EDOKUMENT.PATH below stores only its name,
        // so the connector must resolve that name against the database folder to find doc.pdf.
        final Path folder = Files.createDirectory(DATABASE_FOLDER.resolve("test-" + id));
        try {
            Files.write(folder.resolve("doc.pdf"), new byte[]{4, 5, 6});
            execute("INSERT INTO EDOKUMENT (ID, PATH, FILENAME) VALUES (?, ?, 'doc.pdf')", id, folder.getFileName().toString());
            execute("INSERT INTO EDOKUMENT (ID, PATH, FILENAME) VALUES (?, ?, 'gone.pdf')", gone, folder.getFileName().toString());
            // The 'E' rows point through ATTACH_INT_ID at EDOKUMENT ids; the second row points at
            // a document whose gone.pdf is never written.
            execute("INSERT INTO MEDINETOUT_ATTACHMENT (FILE_ID, FILE_NAME, ATTACH_INT_TYP, ATTACH_INT_ID) VALUES (?, ?, 'E', ?)",
                    "e-" + id, "name-" + id, id);
            execute("INSERT INTO MEDINETOUT_ATTACHMENT (FILE_NAME, ATTACH_INT_TYP, ATTACH_INT_ID) VALUES (?, 'E', ?)", "gone-" + id, gone);
            assertArrayEquals(new byte[]{4, 5, 6}, connector.getMedinetOutAttachment("e-" + id, "name-" + id, CONNECTION));
            // With a null file id the row is found by FILE_NAME alone, and a missing file must
            // yield null rather than an exception.
            assertNull(connector.getMedinetOutAttachment(null, "gone-" + id, CONNECTION));
        } finally {
            // Runs even when an assertion fails, so the test folder does not stay in the database
            // folder.
            FileUtils.deleteDirectory(folder.toFile());
        }
    }

    @Test(expected = ClickboxException.class)
    public void getMedinetOutAttachmentThrowsWhenQueryFails() {
        // A 101-character file id is expected to make the query fail, and the connector must
        // surface that failure as ClickboxException.
        connector.getMedinetOutAttachment("x".repeat(101), null, CONNECTION);
    }

    @Test
    public void updateMedinetOutMarksSentDeliveredAndFailed() throws SQLException {
        final int sent = insertMedinetOut(0, "{}");
        final int delivered = insertMedinetOut(0, "{}");
        final int failed = insertMedinetOut(0, "{}");
        // Gives the sent row an old error text, so the test can check that an update without an
        // error clears ERR_CB.
        execute("UPDATE MEDINETOUT SET ERR_CB = 'old' WHERE ID = ?", sent);
        // Ids come as Integer here and as a String in the next call; an entry with an "error" key
        // is expected to be recorded with STAV -1 and that text in ERR_CB.
        connector.updateMedinetOut(List.of(Map.of("id", sent), Map.of("id", failed, "error", "refused")), false);
        connector.updateMedinetOut(List.of(Map.of("id", String.valueOf(delivered))), true);
        final String state = "SELECT STAV, ERR_CB, CASOUT IS NOT NULL FROM MEDINETOUT WHERE ID = ?";
        // Expected: flag false gives STAV 11, flag true gives 13 and an error gives -1; every row
        // gets CASOUT set, and ERR_CB is null unless an error was passed.
        assertEquals(Arrays.asList(11, null, true), select(state, sent));
        assertEquals(Arrays.asList(13, null, true), select(state, delivered));
        assertEquals(Arrays.asList(-1, "refused", true), select(state, failed));
    }

    @Test
    public void updateMedinetOutDeliveryMarksOnlyThatReference() throws SQLException {
        final String reference = "ref-" + SEQUENCE.incrementAndGet();
        // The second row's reference is the first one plus a trailing 0, so the update must not
        // match by prefix.
        final int id = insertMedinetOut(0, "{\"reference\":\"" + reference + "\"}");
        final int other = insertMedinetOut(0, "{\"reference\":\"" + reference + "0\"}");
        connector.updateMedinetOutDelivery(reference, LocalDateTime.now());
        // Only the row with the exact reference moves to STAV 11; the other row keeps 0.
        assertEquals(List.of(11), select("SELECT STAV FROM MEDINETOUT WHERE ID = ?", id));
        assertEquals(List.of(0), select("SELECT STAV FROM MEDINETOUT WHERE ID = ?", other));
    }

    @Test
    public void updateMedinetOutAttachmentKeepsDataOfTypesHLDE() throws SQLException {
        final String fileId = "file-" + SEQUENCE.incrementAndGet();
        // Five rows share one FILE_ID, one per type, and each carries data.
        for (final String type : List.of("P", "H", "L", "D", "E")) {
            execute("INSERT INTO MEDINETOUT_ATTACHMENT (FILE_ID, ATTACH_INT_TYP, DATA) VALUES (?, ?, ?)", fileId, type, new byte[]{1});
        }
        assertTrue(connector.updateMedinetOutAttachment(fileId));
        // Expected afterwards: only the 'P' row has lost its DATA, while D, E, H and L keep
        // theirs; ORDER BY 1 sorts them alphabetically.
        assertEquals(List.of("D", "E", "H", "L"), selectColumn(
                "SELECT ATTACH_INT_TYP FROM MEDINETOUT_ATTACHMENT WHERE FILE_ID = ? AND DATA IS NOT NULL ORDER BY 1", fileId));
    }

    @Test
    public void setMedinetInStoresMessageAndMovesAttachmentsIn() throws Exception {
        // The non-ASCII reference checks that DATA_CB text survives the round trip, because the
        // row is found again with CONTAINING.
        final String reference = "příjem-" + SEQUENCE.incrementAndGet();
        final Path folder = Files.createTempDirectory("medinetin");
        final List<Map<String, String>> attachments = new ArrayList<>();
        // Types are given in mixed case; the assertions below expect REQUEST to map to FILE_TYPE 2
        // and result to 3.
        for (final String type : List.of("Report", "REQUEST", "result")) {
            final Path file = Files.write(folder.resolve(type + ".pdf"), type.getBytes());
            attachments.add(Map.of("filepath", file.toString(), "filetype", type, "patient_name", "Jan " + type, "patient_ssn", "123"));
        }
        final MedinetInDto message = new MedinetInDto();
        message.setReceiver("receiver");
        message.setSender("sender");
        message.setDatacb("{\"reference\":\"" + reference + "\"}");
        message.setDate(LocalDateTime.of(2026, 1, 2, 3, 4, 5));
        message.setCgmnumberReceiver("cgm-r");
        message.setCgmnumberSender("cgm-s");
        // Expected: one MEDINETIN row whose TYP and patient come from the result attachment, plus
        // one MEDINETIN_ATTACHMENT row per file holding that file's bytes.
        connector.setMedinetIn(List.of(message), attachments);

        final List<Object> row = select("SELECT ID, PRIJEMCE, ODESILATEL, DATUM, CGMNUMBER_PRIJEMCE, CGMNUMBER_ODESILATEL, TYP, JMENOPAC, RODCIS "
                + "FROM MEDINETIN WHERE DATA_CB CONTAINING ?", reference);
        // subList(1, ...) skips the generated ID, which the queries below use to find the
        // attachments.
        assertEquals(Arrays.asList("receiver", "sender", Timestamp.valueOf(message.getDate()), "cgm-r", "cgm-s", 3, "Jan result", "123"),
                row.subList(1, row.size()));
        // FILE_EXT holds the extension without its dot.
        assertEquals(List.of("REQUEST.pdf", "pdf", 2), select(
                "SELECT FILE_NAME, FILE_EXT, FILE_TYPE FROM MEDINETIN_ATTACHMENT WHERE ID_MEDINETIN = ? AND FILE_TYPE = 2", row.get(0)));
        assertEquals(List.of("Report.pdf", "result.pdf"), selectColumn(
                "SELECT FILE_NAME FROM MEDINETIN_ATTACHMENT WHERE ID_MEDINETIN = ? AND FILE_TYPE <> 2 ORDER BY FILE_TYPE", row.get(0)));
        assertArrayEquals("result".getBytes(), (byte[]) select(
                "SELECT DATA FROM MEDINETIN_ATTACHMENT WHERE ID_MEDINETIN = ? AND FILE_TYPE = 3", row.get(0)).get(0));
        // The source files must be gone afterwards, because the attachments are moved into the
        // database rather than copied.
        try (var left = Files.list(folder)) {
            assertEquals(0, left.count());
        }
        Files.delete(folder);
    }

    @Test
    public void updateMedinetInSetsTypeAndPatient() throws SQLException {
        // RETURNING ID makes the insert yield one row, so select can read the generated key.
        final int id = (Integer) select("INSERT INTO MEDINETIN (TYP) VALUES (2) RETURNING ID").get(0);
        // Arguments are TYP, JMENOPAC, RODCIS and the row id, in that order, and the call must
        // return true.
        assertTrue(connector.updateMedinetIn(1, "Jana", "456", id));
        assertEquals(List.of(1, "Jana", "456"), select("SELECT TYP, JMENOPAC, RODCIS FROM MEDINETIN WHERE ID = ?", id));
    }

    @Test
    public void hasMedinetInReferenceMatchesOnlyStoredReference() throws SQLException {
        final String reference = "has-" + SEQUENCE.incrementAndGet();
        // The reference follows another key inside the JSON, so the lookup must find it anywhere
        // in DATA_CB.
        execute("INSERT INTO MEDINETIN (DATA_CB) VALUES (?)", "{\"id\":1,\"reference\":\"" + reference + "\"}");
        assertTrue(connector.hasMedinetInReference(reference));
        // A reference with one extra character must not match the stored one.
        assertFalse(connector.hasMedinetInReference(reference + "0"));
    }

    @Test
    public void getRepositoryPathCreatesTodaysFolderUnderRoot() throws Exception {
        final Path root = Files.createTempDirectory("root");
        try (Connection connection = connector.getFBConnection()) {
            // Sets the repository root on the same connection that getRepositoryPath receives
            // next.
            select(connection, "SELECT A_SETROOT(?) FROM RDB$DATABASE", root.toString());
            // Expected path: root/eParafa/ followed by today's date in yyyyMMdd form.
            final Path expected = root.resolve("eParafa").resolve(LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
            assertEquals(expected, connector.getRepositoryPath(connection, CONNECTION));
            // getRepositoryPath must also create the folder, not just compute its path.
            assertTrue(Files.isDirectory(expected));
        } finally {
            FileUtils.deleteDirectory(root.toFile());
        }
    }

    /**
     * Takes an Integer rather than an int so that a null STAV can be inserted; the id comes from
     * SEQUENCE and is returned for later lookups.
     */
    private int insertMedinetOut(final Integer stav, final String dataCb) throws SQLException {
        final int id = SEQUENCE.incrementAndGet();
        execute("INSERT INTO MEDINETOUT (ID, STAV, DATA_CB) VALUES (?, ?, ?)", id, stav, dataCb);
        return id;
    }

    /**
     * Each call opens and closes its own connection and binds the parameters in order.
     */
    private void execute(final String sql, final Object... parameters) throws SQLException {
        try (Connection connection = connector.getFBConnection();
             PreparedStatement statement = prepare(connection, sql, parameters)) {
            statement.executeUpdate();
        }
    }

    /**
     * This overload owns its connection; the overload below leaves closing the connection to its
     * caller.
     */
    private List<Object> select(final String sql, final Object... parameters) throws SQLException {
        try (Connection connection = connector.getFBConnection()) {
            return select(connection, sql, parameters);
        }
    }

    private List<Object> select(final Connection connection, final String sql, final Object... parameters) throws SQLException {
        try (PreparedStatement statement = prepare(connection, sql, parameters);
             ResultSet result = statement.executeQuery()) {
            // Fails the test when the query returns no row; only the first row is read, as a list
            // of all its columns.
            assertTrue(result.next());
            final List<Object> row = new ArrayList<>();
            for (int column = 1; column <= result.getMetaData().getColumnCount(); column++) {
                row.add(result.getObject(column));
            }
            return row;
        }
    }

    /**
     * Reads the first column of every row; a query with no rows gives an empty list.
     */
    private List<Object> selectColumn(final String sql, final Object parameter) throws SQLException {
        try (Connection connection = connector.getFBConnection();
             PreparedStatement statement = prepare(connection, sql, parameter);
             ResultSet result = statement.executeQuery()) {
            final List<Object> column = new ArrayList<>();
            while (result.next()) {
                column.add(result.getObject(1));
            }
            return column;
        }
    }

    private static PreparedStatement prepare(final Connection connection, final String sql, final Object... parameters) throws SQLException {
        final PreparedStatement statement = connection.prepareStatement(sql);
        for (int index = 0; index < parameters.length; index++) {
            // JDBC parameters are 1-based, hence index + 1; setObject lets the driver pick the SQL
            // type from each Java value.
            statement.setObject(index + 1, parameters[index]);
        }
        return statement;
    }
}
