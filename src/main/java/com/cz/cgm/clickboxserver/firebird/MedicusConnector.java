/*
 * Reads and writes message rows in a Firebird database. It pulls pending outgoing rows and their
 * attachment bytes, marks them as sent, failed or delivered, and stores incoming messages together
 * with their attachment files. Each public method opens its own connection through
 * getFBConnection, runs prepared statements and closes the connection in a finally block. SQL
 * errors are logged and turned into default results such as false, empty or null;
 * getMedinetOutAttachment is the exception and rethrows them. Incoming data goes from setMedinetIn
 * to addAttachmentsToMedinetInAttachment and then to updateMedinetIn. Attachment bytes that are
 * not stored in the table are loaded through database-side file functions, after setARoot has
 * pointed those functions at a root folder.
 */
package com.cz.cgm.clickboxserver.firebird;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FilenameUtils;
import org.firebirdsql.ds.FBSimpleDataSource;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.cz.cgm.clickboxserver.core.ServerUtils.isNullOrEmpty;
import static java.util.Objects.isNull;
import static java.util.Objects.nonNull;

/**
 * The only state kept between calls is the connection string. Every operation builds a fresh
 * connection, so callers need no setup order beyond construction.
 */
public class MedicusConnector {

    private static final Logger logger = LoggerFactory.getLogger(MedicusConnector.class);

    /**
     * The seven placeholders are bound in column order by setMedinetIn. DATA_CB is bound as raw
     * bytes, not as a string.
     */
    private static final String INSERT_MEDINETIN = "INSERT INTO MEDINETIN (PRIJEMCE, ODESILATEL, TYP, DATA_CB, DATUM, CGMNUMBER_PRIJEMCE, CGMNUMBER_ODESILATEL) VALUES (?, ?, ?, ?, ?, ?, ?)";
    private static final String INSERT_MEDINETIN_ATTACHMENT = "INSERT INTO MEDINETIN_ATTACHMENT (ID_MEDINETIN, FILE_NAME, FILE_EXT, FILE_TYPE, DATA) VALUES (?, ?, ?, ?, ?)";
    private static final String UPDATE_MEDINETIN = "UPDATE MEDINETIN SET TYP = ?, JMENOPAC = ?, RODCIS = ? WHERE ID = ?";
    /**
     * Matches outgoing rows that have content and whose STAV is null or 0. updateMedinetOut writes
     * 11, 13 or -1 into STAV, which drops a row out of this query on the next poll.
     */
    private static final String SELECT_MEDINETOUT = "SELECT ID, STAV, DATA_CB FROM MEDINETOUT WHERE ((STAV IS NULL OR (STAV = 0)) AND DATA_CB IS NOT NULL)";
    private static final String SELECT_MEDINETOUT_ATTACHMENT = "SELECT DATA FROM MEDINETOUT_ATTACHMENT WHERE FILE_ID = ? AND DATA IS NOT NULL";
    private static final String SELECT_MEDINETOUT_ATTACHMENT_EPARAFA = "SELECT ATTACH_INT_ID FROM MEDINETOUT_ATTACHMENT WHERE FILE_NAME = ? AND ATTACH_INT_TYP = 'E'";
    private static final String SELECT_EDOKUMENT = "SELECT PATH, FILENAME FROM EDOKUMENT WHERE ID = ?" ;
    /**
     * CONTAINING is Firebird's case-insensitive substring test. Callers pass a quoted "reference"
     * key/value fragment, so the reference is found inside the text stored in DATA_CB.
     */
    private static final String SELECT_MEDINETIN_REFERENCE = "SELECT ID FROM MEDINETIN WHERE DATA_CB CONTAINING ?";
    private static final String UPDATE_MEDINETOUT = "UPDATE MEDINETOUT SET STAV = ?, CASOUT = ?, ERR_CB = ? WHERE ID = ?";
    /**
     * Uses the same substring match as SELECT_MEDINETIN_REFERENCE. Every outgoing row whose
     * DATA_CB contains the fragment is updated, so one reference may change several rows.
     */
    private static final String UPDATE_MEDINETOUT_DELIVERY = "UPDATE MEDINETOUT SET STAV = ? WHERE DATA_CB CONTAINING ?";
    /**
     * Empties the stored bytes of a file's attachments but leaves alone rows whose ATTACH_INT_TYP
     * is H, L, D or E. Rows of those types keep their DATA.
     */
    private static final String UPDATE_MEDINETOUT_ATTACHMENT = "UPDATE MEDINETOUT_ATTACHMENT SET DATA = null WHERE (FILE_ID = ? AND ATTACH_INT_TYP <> 'H' AND ATTACH_INT_TYP <> 'L' AND ATTACH_INT_TYP <> 'D' AND ATTACH_INT_TYP <> 'E')";
    /**
     * These three queries call database-side functions through RDB$DATABASE, the Firebird system
     * table that always holds exactly one row. Each select therefore yields a single result value.
     */
    private static final String A_FILEEXISTS = "SELECT A_FILEEXISTS(?,?) FROM RDB$DATABASE";
    private static final String A_FILELOAD = "SELECT A_FILELOAD(?,?) FROM RDB$DATABASE";
    private static final String A_SETROOT = "SELECT A_SETROOT(?) FROM RDB$DATABASE";

    private final String connectionString;

    public MedicusConnector(final String connectionString) {
        this.connectionString = connectionString.replaceAll("firebird://", "");
    }

    /**
     * Returns true as soon as one incoming row matches. It returns false when nothing matches,
     * when no connection could be opened or when the query fails, because the SQL error is only
     * logged.
     */
    public boolean hasMedinetInReference(final String reference) {
        boolean hasReference = false;
        final Connection connection = getFBConnection();
        try {
            if (nonNull(connection)) {
                try {
                    final PreparedStatement selectStatement = connection.prepareStatement(SELECT_MEDINETIN_REFERENCE);
                    selectStatement.clearParameters();
                    // For reference "ABC" the bound fragment is "reference":"ABC" including the
                    // quotes. The closing quote stops a stored "ABCD" from matching "ABC".
                    selectStatement.setString(1, String.format("\"reference\":\"%s\"", reference));
                    final ResultSet result = selectStatement.executeQuery();
                    try {
                        if (result.next()) {
                            hasReference = true;
                        }
                    } finally {
                        result.close();
                        selectStatement.close();
                    }
                } catch (SQLException e) {
                    logger.error("hasMedinetInReference - chyba SQL: " + e.getMessage());
                }
            }
        } finally {
            try {
                if (nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("hasMedinetInReference - " + e.getMessage());
            }
        }
        return hasReference;
    }

    /**
     * Returns one DTO per pending outgoing row. If no connection can be opened the collection is
     * empty. An SQL error during the loop is logged, and the rows read before it are still
     * returned.
     */
    public Collection<MedinetOutDto> getMedinetOut() {
        final Connection connection = getFBConnection();
        final Collection<MedinetOutDto> medinetOutDtoCollection = new ArrayList<>();
        try {
            if (nonNull(connection)) {
                final PreparedStatement selectStatement = connection.prepareStatement(SELECT_MEDINETOUT);
                final ResultSet result = selectStatement.executeQuery();
                try {
                    while (result.next()) {
                        final MedinetOutDto medinetOutDto = new MedinetOutDto();
                        medinetOutDto.setId(result.getLong("ID"));
                        // getInt returns 0 for SQL NULL, so a null STAV and a STAV of 0 both reach
                        // the DTO as 0.
                        medinetOutDto.setStav(result.getInt("STAV"));
                        medinetOutDto.setDatacb(result.getString("DATA_CB"));
                        medinetOutDtoCollection.add(medinetOutDto);
                    }
                } finally {
                    result.close();
                    selectStatement.close();
                }
            }
        } catch (SQLException e) {
            logger.error("getMedinetOut - " + e.getMessage());
        } finally {
            try {
                if (nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("getMedinetOut - chyba connection.close: " + e.getMessage());
            }
        }
        return medinetOutDtoCollection;
    }

    /**
     * Looks first for stored bytes under fileId. Only when that finds nothing and fileName is set
     * does it fall back to the eParafa file repository, using aisUrl to locate the root folder.
     * Unlike the other methods, SQL errors raised here are rethrown as ClickboxException after
     * logging. The repository helpers catch their own errors and simply yield null.
     */
    public byte[] getMedinetOutAttachment(final String fileId, final String fileName, final String aisUrl) {
        byte[] attachment = null;
        final Connection connection = getFBConnection();
        try {
            if (nonNull(connection)) {

                if (!isNullOrEmpty(fileId)) {
                    final PreparedStatement selectStatement = connection.prepareStatement(SELECT_MEDINETOUT_ATTACHMENT);
                    selectStatement.clearParameters();
                    selectStatement.setString(1, fileId);
                    final ResultSet result = selectStatement.executeQuery();
                    try {
                        if (result.next()) {
                            // The query skips rows whose DATA is NULL, so a match here means real
                            // bytes exist. Only the first matching row is read.
                            attachment = result.getBytes("DATA");
                        }
                    } finally {
                        result.close();
                        selectStatement.close();
                    }
                }

                // EPARAFA
                if (!isNullOrEmpty(fileName) && isNull(attachment) && setARoot(connection, aisUrl)) {
                    // Reached only when fileName is non-empty, no stored bytes were found and
                    // setARoot reported success. Because of the && order, setARoot is not called
                    // at all when an earlier condition fails.
                    attachment = loadFromRepository(connection, fileName);
                }
            }
        } catch (SQLException e) {
            logger.error("getMedinetOutAttachment - " + e.getMessage());
            throw new ClickboxException(e.getMessage());
        } finally {
            try {
                if (nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("getMedinetOutAttachment - chyba connection.close: " + e.getMessage());
            }
        }
        return attachment;
    }

    /**
     * Each map must hold an "id" and may hold an "error". Without an error the row gets STAV 13 if
     * hasReceiverDelivery is set, otherwise 11, plus the current time and a cleared error text.
     * With an error it gets STAV -1 and the error's string form. Every row uses its own statement,
     * so an SQL failure on one row is logged and the rest are still updated.
     */
    public void updateMedinetOut(final List<Map<String, Object>> medinetOutDtoCollection,
                                 final boolean hasReceiverDelivery) {

        final Connection connection = getFBConnection();
        try {
            if (nonNull(connection)) {
                medinetOutDtoCollection.forEach(medinetOut -> {
                    try {
                        final PreparedStatement updateStatement = connection.prepareStatement(UPDATE_MEDINETOUT);
                        updateStatement.clearParameters();
                        if (isNull(medinetOut.get("error"))) {
                            // updateMedinetOutDelivery later writes 11 by reference, so a row
                            // first set to 13 ends at 11 once its delivery is recorded.
                            updateStatement.setInt(1, hasReceiverDelivery ? 13 : 11);
                            updateStatement.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
                            updateStatement.setString(3, null);
                        } else {
                            updateStatement.setInt(1, -1);
                            updateStatement.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
                            updateStatement.setString(3, String.valueOf(medinetOut.get("error")));
                        }
                        // The id goes through its string form, so Integer, Long or String values
                        // all work; for example 42 becomes "42" and then 42L. A missing id becomes
                        // "null", and the NumberFormatException it causes is not an SQLException,
                        // so it escapes the loop and the method.
                        updateStatement.setLong(4, Long.parseLong(String.valueOf(medinetOut.get("id"))));
                        try {
                            updateStatement.executeUpdate();
                        } finally {
                            updateStatement.close();
                        }
                    } catch (SQLException e) {
                        logger.error("updateMedinetOut - " + e.getMessage());
                    }
                });
            }
        } finally {
            try {
                if (nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("updateMedinetOut - chyba connection.close: " + e.getMessage());
            }
        }
    }

    /**
     * Sets STAV 11 on every outgoing row whose DATA_CB contains the reference fragment, built the
     * same way as in hasMedinetInReference. A reference that matches no row changes nothing and
     * raises no error.
     */
    public void updateMedinetOutDelivery(final String reference, final LocalDateTime deliveryDateTime){
        final Connection connection = getFBConnection();
        try {
            if (nonNull(connection)) {
                try {
                    final PreparedStatement updateStatement = connection.prepareStatement(UPDATE_MEDINETOUT_DELIVERY);
                    updateStatement.clearParameters();
                    updateStatement.setInt(1, 11);
                    updateStatement.setString(2, String.format("\"reference\":\"%s\"", reference));

                    try {
                        updateStatement.executeUpdate();
                    } finally {
                        updateStatement.close();
                    }
                } catch (SQLException e) {
                    logger.error("updateMedinetOut - " + e.getMessage());
                }
            }
        } finally {
            try {
                if (nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("updateMedinetOut - chyba connection.close: " + e.getMessage());
            }
        }

    }

    /**
     * Returns true whenever a connection was obtained, even if the update itself failed and was
     * only logged. It returns false only when no connection could be opened.
     */
    public boolean updateMedinetOutAttachment(final String fileId) {
        final Connection connection = getFBConnection();
        try {
            if (nonNull(connection)) {
                try {
                    final PreparedStatement updateStatement = connection.prepareStatement(UPDATE_MEDINETOUT_ATTACHMENT);
                    updateStatement.clearParameters();
                    updateStatement.setString(1, fileId);
                    try {
                        updateStatement.executeUpdate();
                    } finally {
                        updateStatement.close();
                    }
                } catch (SQLException e) {
                    logger.error("updateMedinetOutAttachment - " + e.getMessage());
                }
                return true;
            }
        } finally {
            try {
                if (nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("updateMedinetOutAttachment - chyba connection.close: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Overwrites the type and patient fields of one incoming row. The return value has the same
     * meaning as in updateMedinetOutAttachment: true means only that a connection existed. A null
     * fileType or id fails when setInt unboxes it, and that NullPointerException is not caught
     * here.
     */
    public boolean updateMedinetIn(final Integer fileType, final String patientName, final String patientSsn, final Integer id) {
        final Connection connection = getFBConnection();
        try {
            if (nonNull(connection)) {
                try {
                    final PreparedStatement updateStatement = connection.prepareStatement(UPDATE_MEDINETIN);
                    updateStatement.clearParameters();
                    updateStatement.setInt(1, fileType);
                    updateStatement.setString(2, patientName);
                    updateStatement.setString(3, patientSsn);
                    updateStatement.setInt(4, id);
                    try {
                        updateStatement.executeUpdate();
                    } finally {
                        updateStatement.close();
                    }
                } catch (SQLException e) {
                    logger.error("updateMedinetIn - chyba SQL: " + e.getMessage());
                }
                return true;
            }
        } finally {
            try {
                if (nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("updateMedinetIn - chyba connection.close: " + e.getMessage());
            }
        }
        return false;
    }

    /**
     * Inserts each DTO as an incoming row and then links the files of attachmentList to its
     * generated ID. A failure on one DTO is logged and the loop moves on to the next DTO. Rows
     * already inserted are not removed when a later step fails.
     */
    public void setMedinetIn(final Collection<MedinetInDto> medinetInDtoCollection,
                             final List<Map<String, String>> attachmentList) {
        final Connection connection = getFBConnection();
        try {
            if (nonNull(connection)) {
                // One statement is reused for all DTOs, with its parameters cleared at the start
                // of each iteration. RETURN_GENERATED_KEYS is requested so the new row's ID can be
                // read back.
                final PreparedStatement insertStatement = connection.prepareStatement(
                        INSERT_MEDINETIN, Statement.RETURN_GENERATED_KEYS);
                try {
                    medinetInDtoCollection.forEach(medinetInDto -> {
                        try {
                            insertStatement.clearParameters();
                            insertStatement.setString(1, medinetInDto.getReceiver());
                            insertStatement.setString(2, medinetInDto.getSender());
                            // TYP is always inserted as 2. addAttachmentsToMedinetInAttachment
                            // then replaces it, through updateMedinetIn, with the type derived
                            // from the attachments.
                            insertStatement.setInt(3, 2);
                            // Encoded as the WIN1250 connection encoding, whatever the platform's charset.
                            insertStatement.setBytes(4, medinetInDto.getDatacb().getBytes(Charset.forName("windows-1250")));
                            insertStatement.setTimestamp(5, Timestamp.valueOf(medinetInDto.getDate()));
                            insertStatement.setString(6, medinetInDto.getCgmnumberReceiver());
                            insertStatement.setString(7, medinetInDto.getCgmnumberSender());
                            final int affectedRows = insertStatement.executeUpdate();
                            // When zero rows were affected there is no generated key to read, so
                            // the attachment step is skipped for this DTO.
                            if (affectedRows == 0) {
                                logger.error("setMedinetIn - 0 affected rows");
                            } else {
                                final ResultSet generatedKeys = insertStatement.getGeneratedKeys();
                                try {
                                    if (generatedKeys.next()) {
                                        // This generated ID becomes ID_MEDINETIN in every
                                        // attachment row inserted next.
                                        final int newId = generatedKeys.getInt(1);
                                        // A false result means at least one attachment failed. The
                                        // incoming row stays in place either way.
                                        if (!addAttachmentsToMedinetInAttachment(connection, newId, attachmentList)) {
                                            logger.error("setMedinetIn - insert error");
                                        }
                                    } else {
                                        logger.error("setMedinetIn - no Id generated");
                                    }
                                } finally {
                                    generatedKeys.close();
                                }
                            }
                        } catch (SQLException e) {
                            logger.error("setMedinetIn - " + e.getMessage());
                        }
                    });
                } finally {
                    insertStatement.close();
                }
            }
        } catch (SQLException e) {
            logger.error("setMedinetIn - " + e.getMessage());
        } finally {
            try {
                if (nonNull(connection)) {
                    connection.close();
                }
            } catch (SQLException e) {
                logger.error("setMedinetIn - chyba connection.close: " + e.getMessage());
            }
        }
    }

    /**
     * Reads each attachment's file from its "filepath" entry, stores the bytes and deletes the
     * file once the insert succeeded. Patient name and number keep the last non-null values seen
     * across the list, and the file type is taken from the last attachment processed. For example,
     * files with types "Report" and then "Result" leave type 3. After the loop updateMedinetIn
     * always runs, even for an empty list, which writes type 0 and empty strings. The method
     * returns true only if every attachment was stored.
     */
    private boolean addAttachmentsToMedinetInAttachment(final Connection connection,
                                                        final Integer id,
                                                        final List<Map<String, String>> attachmentList) {
        // Atomic holders are used because the lambda can only capture effectively final variables.
        // They let values written in the loop be read after it ends.
        final AtomicBoolean result = new AtomicBoolean(true);
        final AtomicReference<Integer> newFileType = new AtomicReference<>(0);
        final AtomicReference<String> patientName = new AtomicReference<>("");
        final AtomicReference<String> patientSsn = new AtomicReference<>("");
        attachmentList.forEach(attachment -> {
            try {
                if (nonNull(attachment.get("patient_name"))) {
                    patientName.set(attachment.get("patient_name"));
                }
                if (nonNull(attachment.get("patient_ssn"))) {
                    patientSsn.set(attachment.get("patient_ssn"));
                }
                // A map without "filepath" makes Paths.get throw NullPointerException. That
                // exception is not caught by the IOException or SQLException handler.
                final Path filePath = Paths.get(attachment.get("filepath"));
                final PreparedStatement insertStatement = connection.prepareStatement(
                        INSERT_MEDINETIN_ATTACHMENT, Statement.RETURN_GENERATED_KEYS);
                insertStatement.clearParameters();
                insertStatement.setInt(1, id);
                // Only the last path element is stored. For example "/tmp/in/a.pdf" gives
                // FILE_NAME "a.pdf" and FILE_EXT "pdf"; a name without a dot gives an empty
                // extension.
                insertStatement.setString(2, String.valueOf(filePath.getFileName()));
                insertStatement.setString(3, FilenameUtils.getExtension(String.valueOf(filePath.getFileName())));
                final Integer fileType = convertFileTypeStrToInt(attachment.get("filetype"));
                insertStatement.setInt(4, fileType);
                newFileType.set(fileType);
                // The whole file is read into memory and bound as one value.
                insertStatement.setBytes(5, Files.readAllBytes(filePath));
                try {
                    final int affectedRows = insertStatement.executeUpdate();
                    if (affectedRows == 0) {
                        logger.error("addAttachmentsToMedinetInAttachment - 0 affected rows");
                        result.set(false);
                    } else {
                        // The file is deleted only after a successful insert. When the insert or
                        // the read fails, the file stays on disk.
                        Files.deleteIfExists(filePath);
                    }
                } finally {
                    insertStatement.close();
                }
            } catch (IOException | SQLException e) {
                logger.error("addAttachmentsToMedinetInAttachment - " + e.getMessage());
                result.set(false);
            }
        });
        // updateMedinetIn opens its own second connection instead of using the one passed in. It
        // runs once after all attachments, whether or not they succeeded.
        if (!updateMedinetIn(newFileType.get(), patientName.get(), patientSsn.get(), id)) {
            logger.error("addAttachmentsToMedinetInAttachment - nelze provést update údajů přílohy " + id);
        }
        return result.get();
    }

    /**
     * Checks the upper-cased text for REPORT, then REQUEST, then RESULT, and the first match wins.
     * For example "lab-result" gives 3 and "report_request" gives 1. Null or unmatched text gives
     * 0.
     */
    private Integer convertFileTypeStrToInt(final String fileType) {
        if (isNull(fileType)) {
            return 0;
        }
        if (fileType.toUpperCase().contains("REPORT")) {
            return 1;
        } else if (fileType.toUpperCase().contains("REQUEST")) {
            return 2;
        } else if (fileType.toUpperCase().contains("RESULT")) {
            return 3;
        }
        return 0;
    }

    /**
     * Builds a new data source for each call, without pooling. It returns null when the connection
     * fails. Every public caller checks for null before use and closes the connection it receives.
     */
    public Connection getFBConnection() {
        try {
            final Properties properties = getConnectionProperties();
            final FBSimpleDataSource fbSimpleDataSource = new FBSimpleDataSource();
            fbSimpleDataSource.setDatabase(connectionString);
            // The WIN1250 connection encoding must agree with the windows-1250 bytes that
            // setMedinetIn writes into DATA_CB.
            fbSimpleDataSource.setEncoding(properties.getProperty("encoding"));
            return fbSimpleDataSource.getConnection(properties.getProperty("user"), properties.getProperty("password"));
        } catch (SQLException e) {
            logger.error("getFBConnection - " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the fixed login and encoding values that getFBConnection uses for every connection.
     */
    private Properties getConnectionProperties() {
        final Properties properties = new Properties();
        properties.setProperty("user", "MEDISR");
        properties.setProperty("password", "<DB_PASSWORD>");
        properties.setProperty("role", "ADMIN");
        properties.setProperty("encoding", "WIN1250");
        return properties;
    }

    /**
     * Returns the folder rootPath/eParafa/ followed by today's yyyyMMdd date, creating either
     * level if it is missing. The root starts as the parent folder of the database file named
     * after "/3050:". It is replaced by A_GETROOT() when that function returns a row. The method
     * returns null if a folder cannot be created.
     */
    public Path getRepositoryPath(final Connection connection,
                                  final String databasePath) {
        final String folderDate = DateTime.now().toString("yyyyMMdd");
        // The +6 skips the six characters of "/3050:", so "host/3050:/srv/med/data.fdb" gives
        // "/srv/med/data.fdb". If the marker is absent, indexOf returns -1 and the substring
        // starts at index 5, cutting off the first five characters.
        final String localPath = databasePath.substring(databasePath.indexOf("/3050:") + 6);
        logger.info("localpath> " + localPath);
        // A bare file name has no parent, so getParent returns null and this line throws
        // NullPointerException.
        String rootPath = String.valueOf(Paths.get(localPath).getParent().toAbsolutePath());
        try {
            final PreparedStatement selectStatement = connection.prepareStatement("SELECT A_GETROOT() from RDB$DATABASE");
            try {
                final ResultSet result = selectStatement.executeQuery();
                if (result.next()) {
                    rootPath = result.getString("A_GETROOT");
                }
            } finally {
                // Closing the statement also closes its result set.
                selectStatement.close();
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }

        final Path eParafaPath = Paths.get(rootPath, "eParafa");
        final Path repositoryPath = Paths.get(rootPath, "eParafa", folderDate);

        try {
            if (Files.notExists(eParafaPath)) {
                // createDirectory makes only one level, so the eParafa folder must exist before
                // the dated folder is created inside it.
                Files.createDirectory(eParafaPath);
            }
            if (Files.notExists(repositoryPath)) {
                Files.createDirectory(repositoryPath);
            }
            return repositoryPath;
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        return null;
    }

    // Sets the root folder used by the database file functions
    private boolean setARoot(final Connection connection, final String path) {
        // Uses the same "/3050:" parsing as getRepositoryPath. For example
        // "server/3050:/srv/med/data.fdb" gives the root "/srv/med", which is then passed to
        // A_SETROOT.
        final String localPath = path.substring(path.indexOf("/3050:") + 6);
        final String rootPath = String.valueOf(Paths.get(localPath).getParent().toAbsolutePath());
        try {
            final PreparedStatement selectStatement = connection.prepareStatement(A_SETROOT);
            try {
                selectStatement.setString(1, rootPath);
                final ResultSet result = selectStatement.executeQuery();
                if (!result.next()) {
                    return false;
                }
                // Success is reported only when the function returns the text "1". A NULL result
                // would make equalsIgnoreCase throw NullPointerException, which the SQLException
                // handler does not catch.
                return result.getString("A_SETROOT").equalsIgnoreCase("1");
            } finally {
                // Closing the statement also closes its result set.
                selectStatement.close();
            }
        } catch (SQLException e) {
            logger.error(e.getMessage());
        }
        return false;
    }

    /**
     * Resolves the file in four steps. It looks up ATTACH_INT_ID of the type 'E' attachment by
     * file name, reads PATH and FILENAME from EDOKUMENT, checks the file with A_FILEEXISTS and
     * loads it with A_FILELOAD. If there is no EDOKUMENT row, the map is empty and both arguments
     * reach aFileExists as null.
     */
    private byte[] loadFromRepository(final Connection connection, final String fileName) {
        final String attachId = getAttachIntId(connection, fileName);
        if (isNull(attachId)) {
            return null;
        } else {
            final Map<String, String> eDokumentParams = getEdokumentParams(connection, attachId);
            if (aFileExists(connection, eDokumentParams.get("PATH"), eDokumentParams.get("FILENAME"))) {
                return aFileLoad(connection, eDokumentParams.get("PATH"), eDokumentParams.get("FILENAME"));
            } else {
                logger.error(String.format("eParafa soubor %s nebyl načten", fileName));
                return null;
            }
        }
    }

    /**
     * Returns ATTACH_INT_ID from the first matching row. It returns null when no row matches or
     * the query fails, and loadFromRepository stops early on that null.
     */
    private String getAttachIntId(final Connection connection, final String fileName) {
        String attachIntId = null;
        try {
            final PreparedStatement selectStatement = connection.prepareStatement(SELECT_MEDINETOUT_ATTACHMENT_EPARAFA);
            selectStatement.clearParameters();
            selectStatement.setString(1, fileName);
            final ResultSet result = selectStatement.executeQuery();
            try {
                if (result.next()) {
                    attachIntId = result.getString("ATTACH_INT_ID");
                }
            } finally {
                selectStatement.close();
                result.close();
            }
        } catch (SQLException e) {
            logger.error("getAttachIntId - nelze načíst Id přílohy " + fileName);
        }
        return attachIntId;
    }

    /**
     * Returns an empty map when no EDOKUMENT row has this ID or the query fails. Callers then read
     * null for both keys.
     */
    private Map<String, String> getEdokumentParams(final Connection connection, final String attachIntId) {
        Map<String, String> eDokumentParams = new HashMap<>();
        try {
            final PreparedStatement selectStatement = connection.prepareStatement(SELECT_EDOKUMENT);
            selectStatement.clearParameters();
            selectStatement.setString(1, attachIntId);
            final ResultSet result = selectStatement.executeQuery();
            try {
                if (result.next()) {
                    eDokumentParams.put("PATH", result.getString("PATH"));
                    eDokumentParams.put("FILENAME", result.getString("FILENAME"));
                }
            } finally {
                selectStatement.close();
                result.close();
            }
        } catch (SQLException e) {
            logger.error("getAttachIntId - nelze načíst parametr eDokument přílohy " + attachIntId);
        }
        return eDokumentParams;
    }

    /**
     * Any nonzero value returned by A_FILEEXISTS counts as existing. A missing row or a failed
     * query yields false.
     */
    private boolean aFileExists(final Connection connection, final String ePath, final String eFile) {
        int fileExists = 0;
        try {
            final PreparedStatement selectStatement = connection.prepareStatement(A_FILEEXISTS);
            selectStatement.clearParameters();
            selectStatement.setString(1, ePath);
            selectStatement.setString(2, eFile);
            final ResultSet result = selectStatement.executeQuery();
            try {
                if (result.next()) {
                    fileExists = result.getInt("A_FILEEXISTS");
                }
            } finally {
                selectStatement.close();
                result.close();
            }
        } catch (SQLException e) {
            logger.error(String.format("aFileExists - nelze ověřit existenci přílohy %s\\%s", ePath, eFile));
        }
        return fileExists != 0;
    }

    /**
     * Returns null when there is no row, when the function returns NULL or when the query fails.
     * Success is logged only when bytes actually came back.
     */
    private byte[] aFileLoad(final Connection connection, final String ePath, final String eFile) {
        byte[] fileContent = null;
        try {
            final PreparedStatement selectStatement = connection.prepareStatement(A_FILELOAD);
            selectStatement.clearParameters();
            selectStatement.setString(1, ePath);
            selectStatement.setString(2, eFile);
            final ResultSet result = selectStatement.executeQuery();
            try {
                if (result.next()) {
                    fileContent = result.getBytes("A_FILELOAD");
                    if (nonNull(fileContent)) {
                        logger.info(String.format("eParafa soubor %s úspěšně načten", eFile));
                    }
                }
            } finally {
                selectStatement.close();
                result.close();
            }
        } catch (SQLException e) {
            logger.error(String.format("aFileExists - nelze ověřit existenci přílohy %s\\%s", ePath, eFile));
        }
        return fileContent;
    }
}
