package com.zalrorel.message;

import com.v2.util.PasswordCipher;
import com.zalrorel.message.config.ArchiveConfig;
import com.zalrorel.message.config.ArchiveSettings;
import com.zalrorel.message.converters.ConvertedFiles;
import com.zalrorel.message.converters.HtmlConverter;
import com.zalrorel.message.converters.PclToPsConverter;
import com.zalrorel.message.converters.PclToTxtConverter;
import com.zalrorel.message.converters.PdfToPsConverter;
import com.zalrorel.message.converters.TxtToPsConverter;
import com.zalrorel.message.filter.ConversionOptions;
import com.zalrorel.message.filter.DocumentFilter;
import com.zalrorel.message.files.FileUtils;
import com.zalrorel.message.files.HexUtils;
import com.zalrorel.message.files.MessageFormatter;
import com.zalrorel.message.files.ProcessRunner;
import com.zalrorel.message.files.PsUtils;
import com.zalrorel.message.files.ScanResult;
import com.zalrorel.message.files.SplitResult;
import com.zalrorel.message.files.TiffPaperComposer;
import com.zalrorel.viperclients.common.ErrorMailer;
import com.zalrorel.viperclients.common.LogConfigurator;
import com.zalrorel.viperclients.common.PasswordPrompt;
import com.zalrorel.viperclients.common.TiffPrinter;
import com.zalrorel.viperclients.common.UiTheme;
import com.zalrorel.viperclients.common.util.IoUtils;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.print.PrinterException;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileLock;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import lombok.SneakyThrows;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Singleton that owns the frame, the key stores, the settings and the scheduler thread; callers
 * must go through getInstance, since the private constructor runs the interactive start-up
 * (password prompt, key store loading, showing the frame).
 */
public class Message {
    /**
     * Replaced in main by the language found in ftp.properties; bundle is reloaded together with
     * it so that messages follow the configured language.
     */
    public static Locale locale = Locale.getDefault();
    /**
     * Loaded at class initialization with the default locale and replaced in main, so versionDate
     * below keeps the value from this first bundle while later messages use the reloaded one.
     */
    public static ResourceBundle bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", locale);
    public static final String versionDate = bundle.getString("version_date");
    public final MessageMainFrame frame;
    /**
     * Attachment dialogs are created on first use in collectAttachments and reused for later
     * documents; psConverter serves PS and PDF uploads, fallbackConverter serves ASC uploads.
     */
    AttachmentsDialog psConverter;
    AttachmentsDialog fallbackConverter;
    /**
     * Runs the Scheduler loop; start launches it once, and shutdown sets stopping and then waits
     * for it to end.
     */
    private final Thread workerThread = new Thread(new Scheduler());
    AppConfig settings;
    /**
     * Wraps the own key entry "ownKey", which is used for signing, for rsaDecrypt and for the
     * certificate sent to gateways during key exchange.
     */
    private final SelfSignedKeyStore keyManager;
    /**
     * Holds one certificate per gateway id; encryptForGateway wraps each session key with the
     * public key of the matching entry.
     */
    private final KeyStoreWrapper certificateManager;
    private KeyStoreFile keyStore;
    /**
     * Static so that main can fill it from --storepass or ftp.properties before the singleton
     * exists; the constructor then replaces it with the prompt result, and changeKeyStorePassword
     * updates it.
     */
    private static char[] keyStorePassword;
    /**
     * Files produced by the converters for the latest sender processed; deleteTextFiles,
     * deleteHtmlFiles and deletePclFiles offer to remove them when a preview mode is switched off.
     */
    private Set<File> textFiles;
    private Set<File> htmlFiles;
    private Set<File> pclFiles;
    /**
     * Archive listener; read and replaced under synchronized(this) in setSettings, main and
     * shutdown, and restarted when the archive port changes.
     */
    private ArchiveListener remoteListener;
    ArchiveService archive;
    public static String ghostscriptPath = "";
    /**
     * Set by a trailing --service argument; in this mode some errors are mailed instead of shown,
     * and a missing key store password ends start-up.
     */
    static boolean serviceMode;
    private final ErrorMailer errorReporter = new ErrorMailer("Message error");
    /**
     * Fair lock, so waiting runs get it in arrival order; processAll either blocks on it or gives
     * up when it is taken.
     */
    private final Lock uploadLock;
    /**
     * Null unless some sender uses the archive; both upload loops consult it before taking a
     * number, so an id already recorded for the sender stops that file instead of being reused.
     */
    private EntryDatabase archiveDatabase;
    private static final boolean lightweight;
    private static final String TIFFS_FOR_PRINT_FOLDER = "tiffsForPrint";
    private static final String UPLOAD_TIME_PATTERN = "dd.MM.yy HH:mm";
    private static Logger log = LoggerFactory.getLogger(Message.class);
    /**
     * Kept in a static field for the whole process so the lock on message.lock stays held and
     * later instances find it taken.
     */
    private static FileLock instanceLock;
    private static Message instance;

    static {
        // The lightweight edition ships a marker resource
        lightweight = Message.class.getResource("lightweight-marker.txt") != null;
    }

    /**
     * The first call runs the whole interactive constructor; synchronized so two concurrent
     * callers cannot build two frames and two key store sessions.
     */
    public static synchronized Message getInstance() {
        if (instance == null)
            instance = new Message();
        return instance;
    }
    /**
     * The order of steps matters: the Bouncy Castle provider must be registered before any "BC"
     * cipher lookup, and the key store must be loaded before the key managers wrap it. The frame
     * stays disabled until main has loaded and checked the settings.
     */
    private Message() {
        // disable MediaLib for jai
        System.setProperty("com.sun.media.jai.disableMediaLib", "true");
        // Needed for Cipher.getInstance(..., "BC") in rsaDecrypt and encryptForGateway, which fail
        // with NoSuchProviderException without it.
        Security.addProvider(new BouncyCastleProvider());
        uploadLock = new ReentrantLock(true);
        frame = new MessageMainFrame(this, lightweight);
        frame.setControlsEnabled(false);
        // The key store lives in the input folder; whether the file already exists tells the
        // prompt to ask for a new password or for the existing one.
        File file = new File(getInputFolder(), "KeyStore.jks");
        // The lightweight edition never prompts; otherwise any password read earlier in main is
        // handed to the prompt, and the prompt's result becomes the shared password.
        keyStorePassword = lightweight
                ? new char[0]
                : PasswordPrompt.promptPassword(bundle, frame, !file.exists(), keyStorePassword);
        try {
            keyStore = new KeyStoreFile(file, keyStorePassword);
            // A new key store is written at once, so the password just confirmed opens it next time
            if (!file.exists())
                keyStore.save();
        } catch (Exception e) {
            // Any failure to open or create the key store is fatal: the error is shown and the
            // process ends with status 1, so the fields below never see a missing store.
            log.error("Loading keystore", e);
            JOptionPane.showMessageDialog(frame, MessageFormat.format(bundle.getString("Fatal_error_loading"), e.getMessage()), bundle.getString("FTP_Gateway"), JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
        // Both managers share the same loaded KeyStore object, so changes made through either are
        // written by keyStore.save.
        keyManager = new SelfSignedKeyStore(keyStore.getKeyStore(), "ownKey", keyStorePassword);
        certificateManager = new KeyStoreWrapper(keyStore.getKeyStore());
        frame.validate();
        // Center the window
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = frame.getSize();
        // The size is clamped to the screen so the centered location below never goes negative.
        if ((size.height > screenSize.height)) {
            size.height = screenSize.height;
        }
        if ((size.width > screenSize.width)) {
            size.width = screenSize.width;
        }
        // Centers the clamped frame; for example, an 800x600 frame on a 1920x1080 screen is placed
        // at (560, 240).
        frame.setLocation((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2);
        frame.setVisible(true);
    }

    public static char[] getKeyStorePassword() {
        return keyStorePassword;
    }

    private static String getVersionId() {
        return bundle.getString("version_id");
    }

    public boolean hasGatewayKey(String gatewayId) throws KeyStoreException {
        return certificateManager.hasCertificate(gatewayId);
    }

    /**
     * Changes the key entry password first, then the store password, then writes the store; when
     * the password is kept in ftp.properties (dontAskPasswd), the properties file is rewritten
     * silently so the stored password matches the new one.
     */
    public void changeKeyStorePassword(char[] password) {
        keyManager.changePassword(password);
        char[] oldPassword = keyStorePassword;
        keyStorePassword = password;
        keyStore.setPassword(password);
        try {
            saveKeyStoreOrThrow();
            if (getSettings().isDontAskPasswd()) {
                savePropertiesFile(true);
            }
        } catch (RuntimeException e) {
            keyStorePassword = oldPassword;
            keyStore.setPassword(oldPassword);
            try {
                keyManager.changePassword(oldPassword);
                saveKeyStoreOrThrow();
            } catch (Exception e1) {
                // A failed rollback is only logged; the caller still receives the first exception.
                log.error("Changing keystore password", e1);
            }
            throw e;
        }
    }

    /**
     * main calls this once, after settings and the archive database are ready; a second call would
     * throw IllegalThreadStateException because a Thread can only be started once.
     */
    public void start() {
        workerThread.start();
    }

    /**
     * Uploads the ASC files of one sender. It first collects matching files for every gateway with
     * ASC active, then handles each file: reserve a number, sign and encrypt the document and any
     * TIFF attachments, upload the zip and an .ascdone marker, delete the source and optionally
     * archive a copy. Synchronized on the instance, like uploadSignedDocument and
     * uploadAscDocument.
     */
    synchronized void uploadAsc(AppConfig config, ArchiveRequest request) {
        log.info("Upload ASC for sender {}", request.senderId);
        File folder = new File(request.folder);
        List<ScanResult> docSets = new ArrayList<>();
        List<ConversionOptions> optionsList = new ArrayList<>();
        DocumentFilter filter = new DocumentFilter();
        // Gateways flagged as removed, or without the ASC format active, are skipped; the one
        // shared filter is reconfigured with each gateway's prefix and suffix before scanning.
        for (ConversionOptions options : settings.getNamingMap().values()) {
            if (options.isGatewayRemoved() || !options.isActive("ASC"))
                continue;
            filter.setPrefix(options.getPrefix("ASC"));
            filter.setSuffix(options.getSuffix("ASC"));
            // With subfolders enabled the scan also covers them; docSet.counts, keyed by parent
            // path, is used later to remove a subfolder once all of its documents are sent.
            ScanResult docSet = FileUtils.collectDocuments(folder, config.isSpoolDirHasSubdirs(), filter);
            if ((docSet.files == null) || (docSet.files.length == 0))
                continue;
            docSets.add(docSet);
            optionsList.add(options);
        }
        // When no gateway matched any file, the method returns without logging a processed count.
        if (docSets.size() == 0)
            return;
        int docCount = 0;
        for (int s = 0; s < docSets.size(); s++) {
            ScanResult docSet = docSets.get(s);
            File[] files = docSet.files;
            String gatewayId = optionsList.get(s).getName();
            // One uploader per gateway, created on the first ready file and reset after all files
            // of that gateway are handled.
            PageUploader uploader = null;
            for (int i = 0; i < files.length; i++) {
                // Remembered so the error handlers can tell whether this iteration already took a
                // number: with 42 here and 43 after the increment, a failure before sending sets
                // the counter back to 42.
                int nextInvoiceNumber = request.nextDocumentId;
                boolean sent = false;
                File zip = null;
                File archiveTempFile = null;
                ZipOutputStream zos = null;
                ZipOutputStream archiveZos = null;
                try {
                    // Each file is checked for a locked state, a known gateway and an exchanged
                    // key before any number is taken.
                    frame.setOperationStatus(MessageFormat.format(bundle.getString(" frame_Status2"), files[i].getName()), "");
                    //check if we have a key for the selected gateway and if we have not exported it yet
                    if (!isGatewayReady(files[i], request, gatewayId, config))
                        continue;
                    //We check if the number for the next invoice is still free (at least in the available database)
                    if ((archiveDatabase != null) && (archiveDatabase.hasEntry(request.senderId, request.nextDocumentId)))
                        throw new Exception("Error obtaining a new document number : document with id " + request.nextDocumentId + " already exists in archive for sender " + request.senderId + "!");
                    // Created here rather than before the loop, so a gateway whose files are all
                    // skipped never opens a connection.
                    if (uploader == null) {
                        uploader = new PageUploader(config, request.senderId, gatewayId, lightweight);
                    }
                    // Pattern sender_receiver_date_number_versionId.asc, for example
                    // S1_R9_<dd.MM.yyyy>_42_<version id>.asc; the same base name is reused for the
                    // .tif, .sign, .zip and .ascdone names.
                    String outputName = request.senderId + "_" + config.getReceiverID() + "_" + new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "_" + request.nextDocumentId + "_" + getVersionId() + ".asc";
                    // The number is taken and written to ftp.properties before anything is sent,
                    // so a crash during the upload cannot hand out the same number again; the
                    // catch blocks give it back when the upload fails.
                    request.nextDocumentId++;
                    persistSettings();
                    Signature md5sig;
                    frame.setStatus(bundle.getString("initialize_Signature_Message"));
                    PrivateKey pk = null;
                    try {
                        // A NoSuchAlgorithmException here ends the whole ASC pass for this sender,
                        // not only this file, after logging and mailing the error.
                        md5sig = Signature.getInstance("MD5WithRSA");
                        pk = keyManager.getPrivateKey();
                        md5sig.initSign(pk);
                    } catch (NoSuchAlgorithmException e) {
                        log.error("Initializing signature", e);
                        String msg = bundle.getString("Fatal_error_initializing_signature_ASC");
                        frame.logActivityError(msg);
                        reportErrorMessage(msg, e);
                        return;
                    }
                    // The whole document is read into memory; the length is cast to int, so files
                    // must stay below Integer.MAX_VALUE bytes.
                    FileInputStream fis = new FileInputStream(files[i]);
                    byte[] fileData = new byte[(int) files[i].length()];
                    fis.readNBytes(fileData, 0, fileData.length);
                    fis.close();
                    // Attachments are matched against the file's own name here, and the ASC dialog
                    // variant is used (isPdf false).
                    List<File> extraAttachments = collectAttachments(config, request, files[i], files[i].getName(), fileData, false);
                    byte[] tiffData = null;
                    if ((extraAttachments != null) && !extraAttachments.isEmpty()) {
                        // All attachment files are encoded into one TIFF byte array that travels
                        // as a single extra entry.
                        tiffData = TiffPaperComposer.encodeTiffFiles(extraAttachments);
                    }
                    frame.setStatus(bundle.getString("frame_Status3"));
                    // One signature covers the document bytes first and the TIFF bytes second, in
                    // the order they are passed to update.
                    md5sig.update(fileData);
                    //create the zip file and Add txt input
                    zip = File.createTempFile("MSG_for_upload_", ".zip");
                    zos = new ZipOutputStream(new FileOutputStream(zip));
                    frame.setStatus(bundle.getString("frame_Status4"));
                    // Every payload entry is encrypted with its own fresh DESede key; the Manifest
                    // and .sign entries are written unencrypted.
                    addEncryptedZipEntry(zos, gatewayId, fileData, outputName);
                    if (tiffData != null) {
                        String extraName = outputName + ".tif";
                        frame.setStatus(bundle.getString("frame_Status_Signing_tiff_attachment"));
                        md5sig.update(tiffData);
                        frame.setStatus(bundle.getString("frame_Status_Adding_tiff_attachment"));
                        addEncryptedZipEntry(zos, gatewayId, tiffData, extraName);
                    }
                    //Message version for Gateway
                    final Properties properties = new Properties();
                    properties.setProperty("Source", "ASC");
                    properties.setProperty("ClientVer", "Message " + getVersion());
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    properties.store(bos, "Message Upload Manifest");
                    bos.close();
                    addZipEntry(zos, bos.toByteArray(), "Manifest");
                    //Sign
                    frame.setStatus(bundle.getString("frame_Status5"));
                    // sign() comes after every update call, so the .sign entry covers the document
                    // and the optional TIFF together.
                    addZipEntry(zos, md5sig.sign(), outputName + ".sign");
                    zos.finish();
                    zos.flush();
                    zos.close();
                    //Upload
                    uploader.upload(zip, outputName + ".zip");
                    uploader.upload(new byte[1], outputName + ".ascdone");
                    sent = true;
                    docCount++;
                    // The source is deleted only after a successful upload; a failed delete is
                    // logged but does not undo the upload.
                    if (!files[i].delete())
                        log.error("Could not delete sent file: {}", files[i]);
                    // Attachments are removed only in automatic mode; files picked in the dialog
                    // are left alone by deleteAttachments.
                    deleteAttachments(extraAttachments, config.getAttachments());
                    if (config.isSpoolDirHasSubdirs()) {
                        // Files directly in the sender folder are not counted. For a subfolder the
                        // count drops by one per sent file, and the folder is deleted with all
                        // remaining content when it reaches zero: a folder with 2 documents goes
                        // 2, 1, 0 and is then removed.
                        if (!files[i].getParentFile().equals(new File(request.folder))) {
                            // Delete the directory if all the documents have been handled
                            int count = docSet.counts.get(files[i].getParent());
                            count--;
                            docSet.counts.put(files[i].getParent(), count);
                            if (count == 0) {
                                try {
                                    if (!IoUtils.deleteAllRecursively(files[i].getParentFile())) {
                                        log.warn("Failed to delete folder '{}' after uploading file(s)", files[i].getParentFile());
                                    }
                                } catch (Throwable ignore) {
                                }
                            }
                        }
                    }
                    //Write archive files
                    if (request.useArchive) {
                        // Archive failures are reported but do not undo the upload, since the
                        // document has already been sent and counted.
                        try {
                            archiveTempFile = File.createTempFile("MSG_for_archive_", ".zip");
                            archiveZos = new ZipOutputStream(new FileOutputStream(archiveTempFile));
                            // The archive copy keeps the document unencrypted, with the attachment
                            // TIFF under the same base name plus .tif.
                            addZipEntry(archiveZos, fileData, outputName);
                            Properties archiveProps = new Properties();
                            if (tiffData != null) {
                                String extraName = outputName + ".tif";
                                addZipEntry(archiveZos, tiffData, extraName);
                                archiveProps.put("attachment", extraName);
                            }
                            archiveZos.finish();
                            archiveZos.flush();
                            archiveZos.close();
                            archiveProps.put("txt", outputName);
                            archiveProps.put("filename", outputName);
                            archiveProps.put("ReceiverId", config.getReceiverID());
                            archiveProps.put("isSplitTxt", "false");
                            archiveProps.put("gwId", gatewayId);
                            archiveProps.put("senderID", request.senderId);
                            archiveProps.put("UploadTime", new SimpleDateFormat(UPLOAD_TIME_PATTERN).format(new Date()));
                            // nextDocumentId was already incremented, so one less is this
                            // document's number.
                            archiveProps.put("invoiceNo", "" + (request.nextDocumentId - 1));
                            // Moves the temp zip into the archive folder, writes the manifest
                            // beside it and records it in the archive database.
                            saveArchive(archiveTempFile, outputName, archiveProps, config.getArchive().getArchivePath());
                        } catch (Throwable e) {
                            String msg = MessageFormatter.formatMessage("Error_saving_archive_", String.valueOf(nextInvoiceNumber));
                            frame.logActivityError(msg);
                            log.error("Saving archive '{}'", String.valueOf(nextInvoiceNumber), e);
                            reportErrorMessage(msg, e);
                        }
                    }
                } catch (FlaggedException e) {
                    // A FlaggedException gives the number back without checking sent, and the
                    // source file is deleted when isRetryable is true.
                    request.nextDocumentId--;
                    persistSettings();
                    if (e.isRetryable())
                        files[i].delete();
                } catch (Exception e) {
                    // Any other exception is logged, shown and mailed, and the loop goes on with
                    // the next file; the number is given back only if it was taken and the upload
                    // never completed.
                    log.error("Uploading files", e);
                    frame.setStatus(e.toString());
                    frame.logActivityError(MessageFormatter.formatMessage("Error_uploading_files", e.getMessage()));
                    reportErrorMessage("Error uploading file: " + files[i].getName(), e);
                    if ((request.nextDocumentId != nextInvoiceNumber) && !sent) {
                        request.nextDocumentId--;
                        persistSettings();
                    }
                } catch (Throwable e) {
                    // Errors that are not Exceptions roll the number back the same way and are
                    // then rethrown, ending the pass and reaching the Scheduler's handler.
                    frame.logActivityError(MessageFormatter.formatMessage("Error_uploading_files", e.getMessage()));
                    if ((request.nextDocumentId != nextInvoiceNumber) && !sent) {
                        request.nextDocumentId--;
                        persistSettings();
                    }
                    throw e;
                } finally {
                    // Runs on every path, including continue and return: closes the upload zip if
                    // still open and deletes both temporary zips; the archive temp file only still
                    // exists when renameTo failed or archiving broke off.
                    if (zos != null) {
                        try {
                            zos.close();
                        } catch (Exception ignore) {
                        }
                    }
                    if ((zip != null) && !zip.delete())
                        log.error("Could not delete temp zip file '{}' for upload", zip);
                    //Deleting the archive zip if it exists
                    if ((archiveTempFile != null) && archiveTempFile.exists()) {
                        if (archiveZos != null) {
                            try {
                                archiveZos.close();
                            } catch (Exception ignore) {
                            }
                        }
                        if (!archiveTempFile.delete())
                            log.error("Could not delete temp archive file '{}'", archiveTempFile);
                    }
                }
            }
            // Reset once per gateway after its last file; reset failures are only logged.
            if (uploader != null) {
                try {
                    uploader.reset();
                } catch (Exception e) {
                    log.error("Exception", e);
                }
            }
        }
        // docCount counts only files whose zip and marker were both uploaded.
        frame.logActivity(MessageFormat.format(bundle.getString("Processed_asc"), docCount));
        frame.setStatus(bundle.getString(" frame_Status3"));
        frame.setStatus(bundle.getString(" frame_Status4"));
        log.info("Upload ASC done");
    }

    /**
     * Creates a self-signed certificate for the given sender only when no own key entry exists
     * yet, and writes the key store only if one was created.
     */
    private void ensureKeyStored(String senderId) throws KeyStoreException {
        if (!keyManager.hasEntry()) {
            if (keyManager.createSelfSignedCertificate(senderId)) {
                keyStore.save();
            }
        }
    }

    /**
     * Probes by creating and deleting a temp file; any exception, and also a failed delete, count
     * as not writable.
     */
    private boolean canCreateFilesIn(File folder) {
        boolean result;
        try {
            File test = File.createTempFile("TST", "tst", folder);
            result = test.delete();
        } catch (Throwable e) {
            result = false;
        }
        return result;
    }

    /**
     * status true, used by the scheduler, waits for the lock; false returns at once when a run is
     * in progress. The run control stays disabled during the run and is enabled again even when
     * processSenders throws.
     */
    void processAll(boolean status) {
        if (status) {
            uploadLock.lock();
        } else {
            if (!uploadLock.tryLock()) {
                return;
            }
        }
        try {
            frame.setRunEnabled(false);
            processSenders();
        } finally {
            uploadLock.unlock();
            frame.setRunEnabled(true);
        }
    }

    /**
     * For each sender: check its folder, print TIFFs left by failed prints, run the HTML, PDF, PCL
     * and text converters in that order, upload ASC files, optionally split PostScript, then
     * upload PS files. A converter failure is mailed and skips only the rest of that sender.
     */
    private void processSenders() {
        log.info("Work Init");
        // Read once for the converter decisions; uploadAsc and uploadPs still read the settings
        // field directly for the naming map.
        AppConfig config = settings;
        //for each sender
        for (ArchiveRequest request : config.getSenders()) {
            //Checking if the sender folder exists and we have the rights to create a file
            File archiveFolder = new File(request.folder);
            // A missing folder wins over permissions; a folder that exists but refuses a temp file
            // yields Not_enough_permissions, and either way the sender is skipped.
            String errorCode = archiveFolder.exists() ? (canCreateFilesIn(archiveFolder) ? null : "Not_enough_permissions") : "Missing_folder";
            if (errorCode != null) {
                String errorText = MessageFormat.format(bundle.getString("Error_uploading_files"), MessageFormat.format(bundle.getString(errorCode), request.folder));
                frame.logActivityError(errorText);
                errorReporter.sendMessage(config.getMailSettings(), errorText);
                continue;
            }
            //In case printing is enabled, print files from the tiffsForPrint directory and delete them after printing (whether or not there were any errors)
            if (config.getGeneral().isPrintEnabled()) {
                // Leftover TIFFs are printed before new documents, so a printer that came back
                // prints older documents first.
                printSavedTiffs(request);
            }
            // Every type gets an entry, possibly an empty ConvertedFiles, because the lookups in
            // uploadPs, addSourceEntry and resolveEntryName call contains on each type without
            // null checks.
            ConverterSet converterSet = new ConverterSet();
            ConvertedFiles htmlConverter;
            try {
                // Reset per sender, so only the latest sender's HTML files remain available to
                // deleteHtmlFiles.
                htmlFiles = new HashSet<>();
                // HTML runs when it is enabled and either HTML preview is on or text preview is
                // off; with text preview on and HTML preview off it is skipped.
                if (config.getHtmlSettings().getUseHtml()
                        && (config.getHtmlSettings().getOnlyPreview()
                        || !config.getPrintSettings().onlyPreview)) {
                    htmlConverter = new HtmlConverter(htmlFiles, frame).convert(config, request);
                } else {
                    htmlConverter = new ConvertedFiles();
                }
            } catch (Exception e) {
                log.error("Converting", e);
                errorReporter.sendError(config.getMailSettings(), e);
                frame.logActivityError(e.getMessage());
                continue;
            }
            converterSet.setConverter(ConverterSet.TYPE_HTML, htmlConverter);
            ConvertedFiles pdf2psConverter;
            try {
                // PDFs are converted only in a normal run with no preview flag set, and only when
                // they are not sent directly; direct PDFs are collected in uploadPs instead.
                if (config.getPdfSettings().isUsePdf()
                        && !config.getPdfSettings().isSendPdfDirectly()
                        && !config.getPrintSettings().onlyPreview
                        && !config.getHtmlSettings().getOnlyPreview()
                        && !config.getPclSettings().onlyPreview) {
                    pdf2psConverter = new PdfToPsConverter(frame).convert(config, request);
                } else {
                    pdf2psConverter = new ConvertedFiles();
                }
            } catch (Exception e) {
                log.error("Converting", e);
                errorReporter.sendError(config.getMailSettings(), e);
                frame.logActivityError(e.getMessage());
                continue;
            }
            converterSet.setConverter(ConverterSet.TYPE_PDF, pdf2psConverter);
            ConvertedFiles pcl2textConverter = new ConvertedFiles();
            ConvertedFiles pcl2psConverter = new ConvertedFiles();
            boolean runTextConverter = false;
            try {
                // PCL runs in PCL preview, or when neither text nor HTML preview is on;
                // conversionMethod 0 goes through text, any other value straight to PostScript.
                if (config.getPclSettings().onlyPreview
                        || (!config.getPrintSettings().onlyPreview
                        && !config.getHtmlSettings().getOnlyPreview())) {
                    // pclFiles is only replaced when PCL conversion runs; otherwise it keeps the
                    // set from an earlier pass.
                    pclFiles = new HashSet<>();
                    if (config.getPclSettings().conversionMethod == 0) {
                        // Forces the text converter below to run, so the PCL-derived text reaches
                        // PostScript even when text input itself is off.
                        runTextConverter = true;
                        pcl2textConverter = new PclToTxtConverter(pclFiles, frame).convert(config, request);
                    } else {
                        pcl2psConverter = new PclToPsConverter(pclFiles, frame).convert(config, request);
                    }
                }
            } catch (Exception e) {
                log.error("Converting", e);
                errorReporter.sendError(config.getMailSettings(), e);
                frame.logActivityError(e.getMessage());
                continue;
            }
            converterSet.setConverter(ConverterSet.TYPE_PCL_TEXT, pcl2textConverter);
            converterSet.setConverter(ConverterSet.TYPE_PCL, pcl2psConverter);
            ConvertedFiles txtConverter;
            try {
                textFiles = new HashSet<>();
                // Text conversion runs when text is enabled and either text preview is on or
                // neither HTML nor PCL preview is on, and always after the PCL-to-text route; it
                // receives pcl2textConverter as input.
                if ((config.getPrintSettings().useText
                        && (config.getPrintSettings().onlyPreview
                        || !(config.getHtmlSettings().getOnlyPreview()
                        || config.getPclSettings().onlyPreview)))
                        || runTextConverter) {
                    txtConverter = new TxtToPsConverter(pcl2textConverter, textFiles, frame).convert(config, request);
                } else {
                    txtConverter = new ConvertedFiles();
                }
            } catch (Exception e) {
                log.error("Converting", e);
                errorReporter.sendError(config.getMailSettings(), e);
                frame.logActivityError(e.getMessage());
                continue;
            }
            converterSet.setConverter(ConverterSet.TYPE_TXT, txtConverter);
            //Upload asc
            if (!config.getPrintSettings().onlyPreview
                    && !config.getHtmlSettings().getOnlyPreview()
                    && !config.getPclSettings().onlyPreview) {
                // ASC files are uploaded only when no preview flag is set.
                uploadAsc(config, request);
            }
            // Split the ps file
            SplitResult splitResult;
            PsSplitSettings psSplitSettings = config.getPageRange();
            if (psSplitSettings.isPageSplit()) {
                // Splits the sender's PostScript at the configured position and page range;
                // uploadPs uses splitResult to map split part names back to their source names,
                // and without splitting an empty result makes every lookup miss.
                splitResult = PsUtils.splitPostScript(config.getNamingMap(),
                        request.folder,
                        psSplitSettings.getSplitPosition(),
                        psSplitSettings.getPsPageStart(),
                        psSplitSettings.getPsPageEnd(),
                        false);
                splitResult.deleteFiles();
            } else {
                splitResult = new SplitResult();
            }
            //Upload ps stuff
            uploadPs(config, request, converterSet, splitResult);
        }
    }

    /**
     * Prints each file left in the tiffsForPrint folder from a failed print and deletes it after a
     * successful print; a file whose print fails stays for the next pass.
     */
    private void printSavedTiffs(ArchiveRequest request) {
        File tiffSaveFolder = new File(request.folder, TIFFS_FOR_PRINT_FOLDER);
        if (!tiffSaveFolder.exists() || !tiffSaveFolder.isDirectory())
            return;
        File[] files = tiffSaveFolder.listFiles();
        if ((files == null) || (files.length <= 0))
            return;
        frame.logActivity(bundle.getString("Print_unprinted_tiffs"));
        for (int i = 0; i < files.length; i++) {
            boolean keepFile = false;
            FileInputStream fis = null;
            try {
                // The whole TIFF is read into memory before printing.
                byte[] tiff = new byte[(int) files[i].length()];
                fis = new FileInputStream(files[i]);
                fis.readNBytes(tiff, 0, tiff.length);
                printTiff(tiff);
            } catch (Throwable t) {
                // Any failure, including one while reading, keeps the file and is shown and
                // mailed.
                keepFile = true;
                log.error("Could not print tiff file: {}", files[i], t);
                String msg = MessageFormatter.formatMessage("Error_printing_tiff_", files[i].getAbsolutePath());
                frame.logActivityError(msg);
                reportErrorMessage(msg, t);
            } finally {
                if (fis != null) {
                    try { fis.close(); } catch (Exception ignore) {}
                }
                // A printed file that cannot be deleted is reported, and the next pass will print
                // it again.
                if (!keepFile && !files[i].delete()) {
                    log.error("Could not delete tiff file '{}' after printing", files[i]);
                    String msg = MessageFormatter.formatMessage("Error_deleting_tiff_", files[i].getAbsolutePath());
                    frame.logActivityError(msg);
                    reportError(msg);
                }
            }
        }
    }

    /**
     * Returns true when the file may be uploaded through the gateway: not locked, gateway known,
     * and a gateway certificate present. A missing exchange for this sender triggers exchangeKey
     * first.
     */
    private boolean isGatewayReady(File file, ArchiveRequest request, String gatewayId, AppConfig config) {
        // When FileUtils.skipLockedFile returns true the file is skipped without an error report.
        if (FileUtils.skipLockedFile(file, frame))
            return false;
        if (!settings.getGateways().containsKey(gatewayId)) {
            String errorMsg = MessageFormat.format(bundle.getString("Unknown_gateway_skipping"), gatewayId, file.getName());
            frame.logActivityError(errorMsg);
            reportError(errorMsg);
            return false;
        } else {
            try {
                // Ready at once only when the certificate exists and this sender has already
                // exchanged keys with the gateway; otherwise an exchange is attempted.
                if (certificateManager.hasCertificate(gatewayId) && request.exchangedGateways.contains(gatewayId))
                    return true;
                else {
                    log.info("Automatical key exchange with gateway {}", gatewayId);
                    try {
                        // exchangeKey registers every sender with the gateway, not only this one;
                        // its failures are only logged here.
                        exchangeKey(gatewayId);
                    } catch (Exception e) {
                        log.error("Key exchange", e);
                    }
                    // Readiness is judged by the certificate alone, so when an exchange fails but
                    // a certificate was stored earlier, the file still counts as ready.
                    if (certificateManager.hasCertificate(gatewayId)) {
                        return true;
                    } else {
                        String errorMsg = MessageFormat.format(bundle.getString("The_key_of_gateway"), gatewayId, file.getName());
                        frame.logActivityError(errorMsg);
                        reportError(errorMsg);
                        return false;
                    }
                }
            } catch (Exception e) {
                // Errors while checking the key store skip the file and are shown and mailed.
                log.error("Checking certificate for gateway {}", gatewayId, e);
                String msg = MessageFormat.format(bundle.getString("Error_checking_for_key_of_gateway"), gatewayId, file.getName());
                frame.logActivityError(msg);
                reportError(msg);
                return false;
            }
        }
    }

    //Adds the original source document to the archive zip and records it in the manifest
    private void addSourceEntry(ConverterSet converterSet, String fileName, ZipOutputStream zos, Properties manifest) throws IOException {
        // Tries the converters in the fixed order HTML, PDF, PCL, TXT and archives the first
        // match's original document; a name unknown to all of them, such as a plain PS file, adds
        // nothing.
        if (converterSet.getConverter(ConverterSet.TYPE_HTML).contains(fileName)) {
            byte[] html = converterSet.getConverter(ConverterSet.TYPE_HTML).getContent(fileName);
            String htmlName = converterSet.getConverter(ConverterSet.TYPE_HTML).getName(fileName);
            addZipEntry(zos, html, htmlName);
            manifest.put("sourceHTML", htmlName);
        } else if (converterSet.getConverter(ConverterSet.TYPE_PDF).contains(fileName)) {
            byte[] pdf = converterSet.getConverter(ConverterSet.TYPE_PDF).getContent(fileName);
            String pdfName = converterSet.getConverter(ConverterSet.TYPE_PDF).getName(fileName);
            addZipEntry(zos, pdf, pdfName);
            manifest.put("sourcePDF", pdfName);
        } else if (converterSet.getConverter(ConverterSet.TYPE_PCL).contains(fileName)) {
            byte[] pcl = converterSet.getConverter(ConverterSet.TYPE_PCL).getContent(fileName);
            String pclName = converterSet.getConverter(ConverterSet.TYPE_PCL).getName(fileName);
            addZipEntry(zos, pcl, pclName);
            manifest.put("sourcePCL", pclName);
        } else if (converterSet.getConverter(ConverterSet.TYPE_TXT).contains(fileName)) {
            // Text output may itself stem from PCL: the text converter's name for the file is
            // looked up in the PCL-text converter, and when found the PCL original is archived
            // instead of the text.
            String name = converterSet.getConverter(ConverterSet.TYPE_TXT).getName(fileName);
            if (converterSet.getConverter(ConverterSet.TYPE_PCL_TEXT).contains(name)) {
                byte[] pcl = converterSet.getConverter(ConverterSet.TYPE_PCL_TEXT).getContent(name);
                String pclName = converterSet.getConverter(ConverterSet.TYPE_PCL_TEXT).getName(name);
                addZipEntry(zos, pcl, pclName);
                manifest.put("sourcePCL", pclName);
            } else {
                byte[] txt = converterSet.getConverter(ConverterSet.TYPE_TXT).getContent(fileName);
                addZipEntry(zos, txt, name);
                manifest.put("sourceTxt", name);
            }
        }
    }

    /**
     * Maps an uploaded file name back to the original document name, in the same order as
     * addSourceEntry; collectAttachments matches attachments against the result.
     */
    private String resolveEntryName(ConverterSet converterSet, String fileName, String gatewayId) {
        if (converterSet.getConverter(ConverterSet.TYPE_HTML).contains(fileName)) {
            return converterSet.getConverter(ConverterSet.TYPE_HTML).getName(fileName);
        } else if (converterSet.getConverter(ConverterSet.TYPE_PDF).contains(fileName)) {
            return converterSet.getConverter(ConverterSet.TYPE_PDF).getName(fileName);
        } else if (converterSet.getConverter(ConverterSet.TYPE_PCL).contains(fileName)) {
            return converterSet.getConverter(ConverterSet.TYPE_PCL).getName(fileName);
        } else if (converterSet.getConverter(ConverterSet.TYPE_TXT).contains(fileName)) {
            String pageFileName = converterSet.getConverter(ConverterSet.TYPE_TXT).getName(fileName);
            if (converterSet.getConverter(ConverterSet.TYPE_PCL_TEXT).contains(pageFileName))
                return converterSet.getConverter(ConverterSet.TYPE_PCL_TEXT).getName(pageFileName);
            return pageFileName;
        } else {
            // An unconverted name loses every leading internal_<gateway>_ prefix:
            // internal_GW1_internal_GW1_inv.ps_internal becomes inv.ps_internal.
            String prefix = "internal_" + gatewayId + "_";
            while (fileName.startsWith(prefix))
                fileName = fileName.substring(prefix.length());
            return fileName;
        }
    }

    /**
     * Uploads the PostScript, and direct PDF, files of one sender, including converter output and
     * split parts. Outside preview each file gets a number, a TIFF rendering with company papers
     * and attachments, two signatures, an encrypted zip, a .done marker, optional archiving and
     * optional printing; in preview the TIFF is only shown.
     */
    void uploadPs(AppConfig config, ArchiveRequest request, ConverterSet converterSet, SplitResult splitResult) {
        log.info("Upload PS for sender {}", request.senderId);
        File folder = new File(request.folder);
        List<ScanResult> docSets = new ArrayList<>();
        List<ConversionOptions> optionsList = new ArrayList<>();
        DocumentFilter filter = new DocumentFilter();
        // Gateways flagged as removed are skipped; when PS is not active for a gateway, files
        // named internal_<gateway>_ ending in .ps_internal are collected instead.
        for (ConversionOptions options : settings.getNamingMap().values()) {
            if (options.isGatewayRemoved())
                continue;
            ScanResult docSet;
            if (options.isActive("PS")) {
                filter.setPrefix(options.getPrefix("PS"));
                filter.setSuffix(options.getSuffix("PS"));
            } else {
                filter.setPrefix("internal_" + options.getName() + "_");
                filter.setSuffix(".ps_internal");
            }
            docSet = FileUtils.collectDocuments(folder, config.isSpoolDirHasSubdirs(), filter);
            if ((docSet.files != null) && (docSet.files.length != 0)) {
                docSets.add(docSet);
                optionsList.add(options);
                // In subfolder mode with automatic attachments the PDF scan is skipped for this
                // gateway, because collectAttachments treats PDFs in those subfolders as
                // attachments.
                if (config.isSpoolDirHasSubdirs() && config.getAttachments().isAllowAttachments() && !config.getAttachments().isAskForAttachments())
                    continue;
            }
            PdfSettings pdfSettings = config.getPdfSettings();
            // Direct PDFs are collected as separate document sets, so one gateway can appear twice
            // in optionsList.
            if (pdfSettings.isUsePdf() && pdfSettings.isSendPdfDirectly() && options.isActive("PDF")) {
                filter.setPrefix(options.getPrefix("PDF"));
                filter.setSuffix(options.getSuffix("PDF"));
                docSet = FileUtils.collectDocuments(folder, config.isSpoolDirHasSubdirs(), filter);
                if ((docSet.files != null) && (docSet.files.length != 0)) {
                    docSets.add(docSet);
                    optionsList.add(options);
                }
            }
        }
        if (docSets.size() == 0)
            return;
        // One preview window is shared by all documents of this pass and is created on the first
        // preview.
        InvoicePreviewFrame previewFrame = null;
        int docCount = 0;
        for (int s = 0; s < docSets.size(); s++) {
            ScanResult docSet = docSets.get(s);
            File[] files = docSet.files;
            ConversionOptions options = optionsList.get(s);
            String gatewayId = options.getName();
            PageUploader uploader = null;
            for (int i = 0; i < files.length; i++) {
                // Same rollback marker as in uploadAsc: a counter that differs from this value at
                // failure time means this iteration took a number.
                int nextInvoiceNumber = request.nextDocumentId;
                boolean sent = false;
                File zip = null;
                File archiveTempFile = null;
                ZipOutputStream zos = null;
                ZipOutputStream archiveZos = null;
                try {
                    String psName = files[i].getName();
                    // In any preview mode only files from this pass's text, HTML or PCL converters
                    // are shown; other files, such as plain PS or direct PDFs, are left in place.
                    if (settings.getPrintSettings().onlyPreview
                            || settings.getHtmlSettings().getOnlyPreview()
                            || settings.getPclSettings().onlyPreview) {
                        // Split parts are looked up under the name of the document they came from.
                        String sourceName = psName;
                        if (splitResult.hasSourceName(sourceName))
                            sourceName = splitResult.getSourceName(sourceName);
                        if (!converterSet.getConverter(ConverterSet.TYPE_TXT).contains(sourceName)
                                && !converterSet.getConverter(ConverterSet.TYPE_HTML).contains(sourceName)
                                && !converterSet.getConverter(ConverterSet.TYPE_PCL).contains(sourceName))
                            continue;
                    }
                    frame.setOperationStatus(MessageFormat.format(bundle.getString(" frame_Status2"), psName), "");
                    //check if we have a key for the selected gateway and if we have not exported it yet
                    if (!isGatewayReady(files[i], request, gatewayId, config))
                        continue;
                    if (uploader == null) {
                        uploader = new PageUploader(config, request.senderId, gatewayId, lightweight);
                    }
                    // Base name without extension, for example S1_R9_<dd.MM.yyyy>_42_<version id>;
                    // suffixes such as _1.tiff, .sign, .zip and .done are appended to it.
                    String outputName = request.senderId + "_" + config.getReceiverID() + "_" + new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "_" + request.nextDocumentId + "_" + getVersionId();
                    Signature md5sig = null;
                    Signature md5sigTiff = null;
                    // A number is taken and signatures are created only outside preview; in
                    // preview both signatures stay null and are not used.
                    if (!config.getPrintSettings().onlyPreview
                            && !config.getHtmlSettings().getOnlyPreview()
                            && !config.getPclSettings().onlyPreview) {
                        //We check if the number for the next invoice is still free (at least in the available database)
                        if ((archiveDatabase != null) && (archiveDatabase.hasEntry(request.senderId, request.nextDocumentId)))
                            throw new Exception("Error obtaining a new document number : document with id " + request.nextDocumentId + " already exists in archive for sender " + request.senderId + "!");
                        request.nextDocumentId++;
                        persistSettings();
                        frame.setStatus(bundle.getString("initialize_Signature_Message"));
                        try {
                            md5sig = Signature.getInstance("MD5WithRSA");
                            PrivateKey pk = keyManager.getPrivateKey();
                            md5sig.initSign(pk);
                            md5sigTiff = Signature.getInstance("MD5WithRSA");
                            md5sigTiff.initSign(pk);
                        } catch (NoSuchAlgorithmException e) {
                            log.error("Initializing signature", e);
                            String msg = bundle.getString("Fatal_error_initializing_signature_PS");
                            frame.logActivityError(msg);
                            reportErrorMessage(msg, e);
                            return;
                        }
                    }
                    // A direct PDF is recognized by the PDF prefix and suffix, ignoring case: with
                    // prefix INV and suffix .pdf, inv_7.PDF matches.
                    boolean usePdf = false;
                    PdfSettings pdfSettings = config.getPdfSettings();
                    if (pdfSettings.isUsePdf() && pdfSettings.isSendPdfDirectly()) {
                        if (options.isActive("PDF") && psName.toLowerCase().startsWith(options.getPrefix("PDF").toLowerCase()) && psName.toLowerCase().endsWith(options.getSuffix("PDF").toLowerCase())) {
                            usePdf = true;
                        }
                    }
                    File tiffFile = null;
                    File tmpFile = null;
                    // With PDF attachment conversion on, the PDF is first turned into a temporary
                    // PostScript file beside it by the configured pdf2ps command; a nonzero exit
                    // code aborts the document, and the temporary file is deleted on every path.
                    if (usePdf && pdfSettings.isConvertPdfAttachments()) {
                        try {
                            log.debug("Converting pdf file to ps for tiff generation");
                            tmpFile = File.createTempFile("MSG_pdf2ps_attach", ".ps", files[i].getParentFile());
                            int retCode = ProcessRunner.runProcess(new String[]{
                                            pdfSettings.getPdf2psCommand(),
                                            files[i].getAbsolutePath(),
                                            tmpFile.getAbsolutePath()
                                    },
                                    null);
                            if (retCode != 0) {
                                throw new IOException("Error generating ps from pdf. Return code " + retCode);
                            }
                            tiffFile = convertToTiff(tmpFile, config.isIgnoreGSErr());
                        } finally {
                            if (tmpFile != null)
                                tmpFile.delete();
                        }
                    } else {
                        // Without that conversion the file itself, PostScript or PDF, goes
                        // straight to Ghostscript.
                        tiffFile = convertToTiff(files[i], config.isIgnoreGSErr());
                    }
                    int orientation;
                    byte[] nonExportedTiffData;
                    try {
                        // The orientation read from the file drives how the rendered pages are
                        // combined with the company papers and watermark; the raw Ghostscript TIFF
                        // is deleted whatever happens.
                        orientation = PsUtils.detectOrientation(files[i]);
                        nonExportedTiffData = TiffPaperComposer.composePaper(request.companyPaper, request.companyPaper2, request.watermarkPaper, tiffFile, orientation, frame);
                    } finally {
                        if (tiffFile != null)
                            tiffFile.delete();
                    }
                    byte[] tiffData;
                    if (!config.getPrintSettings().onlyPreview
                            && !config.getHtmlSettings().getOnlyPreview()
                            && !config.getPclSettings().onlyPreview) {
                        String sourceName = psName;
                        if (splitResult.hasSourceName(sourceName))
                            sourceName = splitResult.getSourceName(sourceName);
                        String entryName = resolveEntryName(converterSet, sourceName, gatewayId);
                        // Attachments are matched against the resolved original name here, using
                        // the PDF dialog variant (isPdf true).
                        List<File> extraAttachments = collectAttachments(config, request, files[i], entryName, nonExportedTiffData, true);
                        if ((extraAttachments != null) && !extraAttachments.isEmpty()) {
                            // Attachment pages are appended to the document's own TIFF pages.
                            tiffData = TiffPaperComposer.combineTiffPages(nonExportedTiffData, extraAttachments);
                        } else {
                            tiffData = nonExportedTiffData;
                        }
                        frame.setStatus(bundle.getString("frame_Status10"));
                        // Both signatures exist whenever this branch runs, since they are created
                        // under the same condition above.
                        if ((md5sig == null) || (md5sigTiff == null)) throw new NullPointerException();
                        //Add the tiff data to the signature
                        md5sig.update(tiffData);
                        md5sigTiff.update(tiffData);
                        //create the zip file
                        zip = File.createTempFile("MSG_for_upload_", ".zip");
                        zos = new ZipOutputStream(new FileOutputStream(zip));
                        //Add tiff and add it to the signature data
                        frame.setStatus(bundle.getString(" frame_Status6"));
                        // The _1.tiff entry holds the full page image including the company paper
                        // and attachments.
                        addEncryptedZipEntry(zos, gatewayId, tiffData, outputName + "_1.tiff");
                        //Signing the tiff file
                        addZipEntry(zos, md5sigTiff.sign(), outputName + "_1.tiff.sign");
                        //Adding source data
                        frame.setStatus(bundle.getString("frame_Status11"));
                        // The original source bytes, PostScript or direct PDF, are read whole into
                        // memory.
                        FileInputStream fis = new FileInputStream(files[i]);
                        byte[] fileData = new byte[(int) files[i].length()];
                        fis.readNBytes(fileData, 0, fileData.length);
                        fis.close();
                        //Add ps data
                        md5sig.update(fileData);
                        //Message version for Gateway, indicating what format was used
                        final Properties properties = new Properties();
                        // Source is decided by looking up psName itself, not the split source
                        // name, in the order HTML, PDF, PCL, TXT; text derived from PCL reports
                        // PCL, and anything unmatched reports PS.
                        if (converterSet.getConverter(ConverterSet.TYPE_HTML).contains(psName)) {
                            properties.setProperty("Source", "HTML");
                        } else if (usePdf || converterSet.getConverter(ConverterSet.TYPE_PDF).contains(psName)) {
                            properties.setProperty("Source", "PDF");
                        } else if (converterSet.getConverter(ConverterSet.TYPE_PCL).contains(psName)) {
                            properties.setProperty("Source", "PCL");
                        } else if (converterSet.getConverter(ConverterSet.TYPE_TXT).contains(psName)) {
                            String alternativeName = converterSet.getConverter(ConverterSet.TYPE_TXT).getName(psName);
                            if (converterSet.getConverter(ConverterSet.TYPE_PCL_TEXT).contains(alternativeName))
                                properties.setProperty("Source", "PCL");
                            else
                                properties.setProperty("Source", "TXT");
                        } else {
                            properties.setProperty("Source", "PS");
                        }
                        // Type PDF marks a document whose source entry holds the PDF itself rather
                        // than PostScript.
                        if (usePdf)
                            properties.setProperty("Type", "PDF");
                        properties.setProperty("ClientVer", "Message " + getVersion());
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        properties.store(bos, "Message Upload Manifest");
                        bos.close();
                        addZipEntry(zos, bos.toByteArray(), "Manifest");
                        //Add ps data to zip
                        frame.setStatus(bundle.getString(" frame_Status7"));
                        // The source entry uses the bare base name without extension, while the
                        // ASC path keeps .asc.
                        addEncryptedZipEntry(zos, gatewayId, fileData, outputName);
                        //Add signature data for ps
                        frame.setStatus(bundle.getString("frame_Status5"));
                        addZipEntry(zos, md5sig.sign(), outputName + ".sign");
                        zos.finish();
                        zos.flush();
                        zos.close();
                        //Upload
                        frame.setStatus(bundle.getString(" frame_Status8"));
                        uploader.upload(zip, outputName + ".zip");
                        // PostScript uploads end with a .done marker; ASC uploads use .ascdone.
                        uploader.upload(new byte[1], outputName + ".done");
                        sent = true;
                        docCount++;
                        if (!files[i].delete()) {
                            log.error("Could not delete sent file {}", files[i]);
                        }
                        deleteAttachments(extraAttachments, config.getAttachments());
                        if (config.isSpoolDirHasSubdirs()) {
                            if (!files[i].getParentFile().equals(new File(request.folder))) {
                                // Delete the directory if all the documents have been handled
                                int count = docSet.counts.get(files[i].getParent());
                                count--;
                                docSet.counts.put(files[i].getParent(), count);
                                if (count == 0) {
                                    try {
                                        if (!IoUtils.deleteAllRecursively(files[i].getParentFile())) {
                                            log.warn("Failed to delete folder '{}' after uploading file(s)", files[i].getParentFile());
                                        }
                                    } catch (Throwable ignore) {
                                    }
                                }
                            }
                        }
                        //Write archive files
                        if (request.useArchive) {
                            // The archive keeps the TIFF, the source as .pdf or .ps, and, via
                            // addSourceEntry, the original the converter started from.
                            try {
                                archiveTempFile = File.createTempFile("MSG_for_archive_", ".zip");
                                archiveZos = new ZipOutputStream(new FileOutputStream(archiveTempFile));
                                addZipEntry(archiveZos, tiffData, outputName + ".tif");
                                String extension;
                                if (usePdf) {
                                    extension = "pdf";
                                } else {
                                    extension = "ps";
                                }
                                addZipEntry(archiveZos, fileData, outputName + "." + extension);
                                Properties archiveProps = new Properties();
                                addSourceEntry(converterSet, psName, archiveZos, archiveProps);
                                archiveZos.finish();
                                archiveZos.flush();
                                archiveZos.close();
                                // The orientation is stored so the archived TIFF can be
                                // interpreted like the uploaded one.
                                archiveProps.setProperty("orientation", String.valueOf(orientation));
                                archiveProps.put(extension, outputName + "." + extension);
                                archiveProps.put("filename", outputName + "." + extension);
                                archiveProps.put("ReceiverId", config.getReceiverID());
                                archiveProps.put("gwId", gatewayId);
                                archiveProps.put("senderID", request.senderId);
                                archiveProps.put("UploadTime", new SimpleDateFormat(UPLOAD_TIME_PATTERN).format(new Date()));
                                archiveProps.put("invoiceNo", "" + (request.nextDocumentId - 1));
                                // isSplitTxt is true when the text converter produced this file.
                                archiveProps.put("isSplitTxt", "" + converterSet.getConverter(ConverterSet.TYPE_TXT).contains(psName));
                                saveArchive(archiveTempFile, outputName, archiveProps, config.getArchive().getArchivePath());
                            } catch (Throwable e) {
                                String msg = MessageFormatter.formatMessage("Error_saving_archive_", String.valueOf(nextInvoiceNumber));
                                frame.logActivityError(msg);
                                log.error("Error saving archive entry {}", nextInvoiceNumber, e);
                                reportErrorMessage(msg, e);
                            }
                        }
                        // Printing runs only after a successful upload and archive step.
                        if (settings.getGeneral().isPrintEnabled()) {
                            frame.logActivity(MessageFormat.format(bundle.getString("Printing_tiff_for_file"), psName));
                            try {
                                printTiff(tiffData);
                            } catch (Throwable t) {
                                frame.logActivityError(MessageFormatter.formatMessage("Tiff_printing_error_", t.getLocalizedMessage()));
                                //If there is an error during the printing, save the document, then re-throw it to be catched in the outer block
                                File unPrintedDir = new File(request.folder, TIFFS_FOR_PRINT_FOLDER);
                                // Success is checked by looking at the folder afterwards, since
                                // mkdir also returns false when the folder already exists.
                                unPrintedDir.mkdir();
                                if (!unPrintedDir.exists() || !unPrintedDir.isDirectory()) {
                                    log.error("Could not create directory for unprinted tiffs");
                                    frame.logActivityError(bundle.getString("Error_creating_dir_for_unprinted_tiffs"));
                                    reportError(bundle.getString("Error_creating_dir_for_unprinted_tiffs"));
                                } else {
                                    // Saved under the output name so printSavedTiffs prints it on
                                    // a later pass.
                                    File tiffSaveFile = new File(unPrintedDir, outputName + ".tiff");
                                    try {
                                        FileOutputStream fos = new FileOutputStream(tiffSaveFile);
                                        fos.write(tiffData);
                                        fos.close();
                                    } catch (Exception e) {
                                        log.error("Saving unprinted tiff file '{}'", tiffSaveFile, e);
                                        frame.logActivityError(bundle.getString("Error_writing_tiff_to_disk"));
                                        reportErrorMessage(bundle.getString("Error_writing_tiff_to_disk"), e);
                                    }
                                }
                                // Rethrown after saving; since sent is already true, the handlers
                                // below keep the number and only report the failure.
                                throw t;
                            }
                        }
                    } else {
                        // Preview path: no number, no signature, no upload; the TIFF is added to
                        // the shared preview window.
                        tiffData = nonExportedTiffData;
                        if (previewFrame == null) {
                            previewFrame = new InvoicePreviewFrame();
                            previewFrame.addDocument(tiffData);
                            previewFrame.setSize(500, 500);
                            previewFrame.setVisible(true);
                        } else {
                            previewFrame.addDocument(tiffData);
                            previewFrame.setVisible(true);
                        }
                        // The source is deleted once shown in preview, without being uploaded.
                        files[i].delete();
                    }
                } catch (FlaggedException e) {
                    // Same handling as in uploadAsc: the number is given back without checking
                    // sent, and the source is deleted when isRetryable is true.
                    request.nextDocumentId--;
                    persistSettings();
                    if (e.isRetryable())
                        files[i].delete();
                } catch (RuntimeException e) {
                    // A RuntimeException, including the NullPointerException raised for missing
                    // signatures, aborts all remaining files and gateways of this sender after
                    // resetting the uploader and giving back an unused number.
                    log.error("Uploading PS file '{}'", files[i], e);
                    frame.logActivityError(e.getMessage());
                    reportErrorMessage("Error uploading PS file " + files[i].getName() + ". Aborting!", e);
                    //Abort the processing of the remaining files
                    if (uploader != null) {
                        try {
                            uploader.reset();
                        } catch (Exception e1) {
                            log.error("Exception", e1);
                        }
                    }
                    if ((request.nextDocumentId != nextInvoiceNumber) && !sent) {
                        request.nextDocumentId--;
                        persistSettings();
                    }
                    return;
                } catch (Exception e) {
                    // A checked exception, such as a print failure rethrown above, is reported and
                    // the loop continues with the next file; the uploader is reset but kept and
                    // reused.
                    log.error("Uploading PS file '{}'", files[i], e);
                    frame.setStatus(e.toString());
                    frame.logActivityError(MessageFormatter.formatMessage("Error_uploading_files", e.getMessage()));
                    reportErrorMessage("Error uploading file: " + files[i].getName(), e);
                    if (uploader != null) {
                        try {
                            uploader.reset();
                        } catch (Exception e1) {
                            log.error("Exception", e1);
                        }
                    }
                    if ((request.nextDocumentId != nextInvoiceNumber) && !sent) {
                        request.nextDocumentId--;
                        persistSettings();
                    }
                } catch (Throwable e) {
                    // Errors that are not Exceptions roll back an unused number and propagate to
                    // processAll and the Scheduler.
                    log.error("Uploading PS file '{}'", files[i], e);
                    frame.logActivityError(MessageFormatter.formatMessage("Error_uploading_files", e.getMessage()));
                    if ((request.nextDocumentId != nextInvoiceNumber) && !sent) {
                        request.nextDocumentId--;
                        persistSettings();
                    }
                    throw e;
                } finally {
                    // Runs on every path, including continue: closes the upload zip if open and
                    // deletes both temporary zips.
                    if (zos != null) {
                        try {
                            zos.close();
                        } catch (Exception ignore) {
                        }
                    }
                    if ((zip != null) && !zip.delete())
                        log.error("Could not delete temp zip file '{}' for upload", zip);
                    //Deleting the archive zip if it exists
                    if ((archiveTempFile != null) && archiveTempFile.exists()) {
                        if (archiveZos != null) {
                            try {
                                archiveZos.close();
                            } catch (Exception ignore) {
                            }
                        }
                        if (!archiveTempFile.delete())
                            log.error("Could not delete temp archive file '{}'", archiveTempFile);
                    }
                }
            }
            // Reset once per gateway after its last file; failures are only logged.
            if (uploader != null) {
                try {
                    uploader.reset();
                } catch (Exception e) {
                    log.error("Exception", e);
                }
            }
        }
        // docCount counts only completed uploads; previewed documents are not included.
        frame.logActivity(MessageFormat.format(bundle.getString("Processed"), docCount));
        frame.setStatus(bundle.getString(" frame_Status3"));
        frame.setStatus(bundle.getString(" frame_Status4"));
    }

    @SneakyThrows
    private File convertToTiff(File psFile, boolean ignoreError) {
        frame.setStatus(bundle.getString("frame_Status7"));
        // Only used to reserve a unique name in the temp folder.
        File tempFile = File.createTempFile("converted-", ".tif");
        //The file must not exist for gs to create it
        tempFile.delete();
        //Call Ghostscript to create a tiff file from the ps file
        String[] paramsGS;
        paramsGS = new String[]{
                ghostscriptPath,
                "-q",
                "-dBATCH",
                "-dMaxBitmap=300000000",
                "-dNOPAUSE",
                "-dSAFER",
                "-sDEVICE=tiffg4",
                "-r300x300",
                "-sPAPERSIZE=a4",
                "-sOutputFile=" + tempFile.getCanonicalPath(),
                psFile.getAbsolutePath(),
                "-c",
                "quit"
        };
        log.debug("Invoking ghostscript");
        // ghostscriptPath is set in main from the gs.path property or to the bare executable name,
        // which is then looked up on the PATH.
        int retCode = ProcessRunner.runProcess(paramsGS, frame);
        // With ignoreError set, a nonzero exit code is accepted and the file is returned as
        // Ghostscript left it.
        if (!ignoreError && (retCode != 0)) {
            log.error("Error generating tiff. Ghostscript return code {}", retCode);
            throw new Exception(MessageFormatter.formatMessage("Error_generating_tiff_", psFile.getName()));
        }
        return tempFile;
    }

    /**
     * Moves the temporary archive zip to <archivePath>/<fileName>.zip, writes <fileName>.manifest
     * from the properties beside it and appends the manifest to the archive database; failures
     * propagate to the caller's archive handler.
     */
    @SneakyThrows
    private void saveArchive(File tempFile, String fileName, Properties properties, String archivePath) {
        File dir = new File(archivePath);
        // mkdir creates only the last path element, so the parent of the archive path must already
        // exist.
        if (!dir.exists())
            dir.mkdir();
        //Move the file (delete from actual folder at the same time)
        File archiveFile = new File(dir, fileName + ".zip");
        // renameTo moves the zip in one step; when it fails, for example across file systems, the
        // content is copied, and the temp file is left for the caller's finally block to delete.
        if (!tempFile.renameTo(archiveFile)) {
            log.error("Rename didn't work to save the archive. Trying copy");
            try {
                FileUtils.copyFile(tempFile, archiveFile);
            } catch (Exception e) {
                log.error("Copying file '{}' to '{}'", tempFile, archiveFile, e);
                throw new IOException("Could not save archive");
            }
        }
        // The database append uses archiveDatabase, which main and setSettings open whenever some
        // sender uses the archive.
        IoUtils.storeProperties(properties, "Acme Message Upload Package", new File(dir, fileName + ".manifest"));
        getArchiveDatabase().appendEntry(fileName + ".manifest", properties);
    }

    /**
     * Decrypts the first 128 bytes of data with the own private key using RSA with PKCS#1 padding;
     * later bytes are ignored, and shorter input makes System.arraycopy throw
     * IndexOutOfBoundsException.
     */
    byte[] rsaDecrypt(byte[] data) throws InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        PrivateKey pk = keyManager.getPrivateKey();
        byte[] buffer = new byte[128];
        System.arraycopy(data, 0, buffer, 0, buffer.length);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, pk);
        buffer = cipher.doFinal(buffer);
        return buffer;
    }

    /**
     * Returns the gateway-wrapped DESede key followed by the DESede/CBC ciphertext of data, with a
     * fresh key on every call. PKCS5 padding grows the ciphertext to the next multiple of 8,
     * always by at least one byte: 1000 bytes become 1008 and 1008 become 1016. The wrapped key is
     * as long as the gateway certificate's RSA modulus in bytes.
     */
    private byte[] encryptForGateway(String gatewayId, byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher ci = null;
        ci = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        SecretKey desKey;
        desKey = KeyGenerator.getInstance("DESede").generateKey();  // Generating a new DESede TDES/3DES key
        AlgorithmParameterSpec algPS = new IvParameterSpec(new byte[8]);
        ci.init(Cipher.ENCRYPT_MODE, desKey, algPS);
        byte[] encryptedText = ci.doFinal(data);  // doing the actual encryption
        // The encoded DESede key, 24 bytes long, is what gets wrapped with the gateway's public
        // key.
        byte[] keyBytes = desKey.getEncoded();
        Cipher keyEncrypter = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        keyEncrypter.init(Cipher.ENCRYPT_MODE, certificateManager.getCertificate(gatewayId));
        byte[] encryptedKeyBytes = keyEncrypter.doFinal(keyBytes);
        byte[] encryptedData = new byte[encryptedText.length + encryptedKeyBytes.length];
        // Layout: wrapped key first, then ciphertext, with no length field, so a reader must know
        // the modulus size to split them.
        System.arraycopy(encryptedKeyBytes, 0, encryptedData, 0, encryptedKeyBytes.length);
        System.arraycopy(encryptedText, 0, encryptedData, encryptedKeyBytes.length, encryptedText.length);
        return encryptedData;
    }

    /**
     * Start-up sequence: strip the trailing flags, pick language, password and log folder from
     * ftp.properties, take the instance lock, build the singleton, load or edit the settings, open
     * the archive database, then enable the frame and start the scheduler and archive listener.
     * Several failures end the process with distinct status codes: 1, 5, 20 or -1.
     */
    public static void main(String[] args) {
        UiTheme.init();
        // gs.path names a folder; the executable is gs where the file separator is "/" and
        // gswin32c.exe otherwise.
        ghostscriptPath = System.getProperty("gs.path");
        if (ghostscriptPath == null) {
            ghostscriptPath = File.separator.equals("/") ? "gs" : "gswin32c.exe";
        } else {
            ghostscriptPath = new File(ghostscriptPath, File.separator.equals("/") ? "gs" : "gswin32c.exe").getAbsolutePath();
        }
        //Checking if the --service flag for silent mode exists (the --service arg must be the last argument)
        if (args.length >= 1) {
            // --service is recognized only as the last argument, ignoring case, and is removed
            // before the other checks.
            if (args[args.length - 1].equalsIgnoreCase("--service")) {
                serviceMode = true;
                //Removing the --service arg
                String[] oldArgs = args;
                args = new String[oldArgs.length - 1];
                for (int i = 0; i < (oldArgs.length - 1); i++)
                    args[i] = oldArgs[i];
            }
        }
        //Checking if the --storepass flag followed by the password exists (the --storepass argument must be the last two arguments);
        if (args.length > 1) {
            // --storepass is checked after --service was removed, so it must come just before it:
            // --config --storepass x --service leaves only --config, with x as the password.
            if (args[args.length - 2].equalsIgnoreCase("--storepass")) {
                keyStorePassword = args[args.length - 1].toCharArray();
                //Removing the --storepass args
                String[] oldArgs = args;
                args = new String[oldArgs.length - 2];
                for (int i = 0; i < (oldArgs.length - 2); i++)
                    args[i] = oldArgs[i];
            }
        }
        locale = Locale.getDefault();
        // Reloaded because the default locale may differ from the one seen at class
        // initialization.
        bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", locale);
        //Loading default language from ftp.properties
        File propertiesFile = new File(getInputFolder(), "ftp.properties");
        // defaults.xml is only read when there is no ftp.properties
        AppConfig defaults = propertiesFile.exists() ? null : loadDefaults();
        String logFolderPath = null;
        // Any error reading ftp.properties here is ignored; the full load below reports
        // configuration problems.
        try {
            final Properties properties = new Properties();
            if (propertiesFile.exists()) {
                InputStream is = new FileInputStream(propertiesFile);
                properties.load(is);
                is.close();
                // The language is stored as a numeric id; an unknown id keeps the default locale,
                // and Locale.setDefault makes the choice apply to the rest of the process.
                String languageId = properties.getProperty("language");
                if (languageId != null && !languageId.isEmpty()) {
                    Language language = Language.fromId(Integer.parseInt(languageId));
                    if (language != null) {
                        locale = language.getLocale();
                        Locale.setDefault(locale);
                        bundle = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", locale);
                    }
                }
                // A password from --storepass takes priority; otherwise, with dontAskPasswd, the
                // stored password is hex-decoded and decrypted by PasswordCipher when
                // encryptedStorePassword is true, or used as it is.
                if (keyStorePassword == null && Boolean.parseBoolean(properties.getProperty("dontAskPasswd"))) {
                    String pass = properties.getProperty("storePassword");
                    boolean encrypted = Boolean.parseBoolean(properties.getProperty("encryptedStorePassword"));
                    if (encrypted && !pass.equals("")) {
                        byte[] decodedPass = HexUtils.hexToBytes(pass);
                        keyStorePassword = new PasswordCipher().decrypt(decodedPass);
                    } else {
                        keyStorePassword = pass.toCharArray();
                    }
                }
                logFolderPath = properties.getProperty("logPath");
            } else if (defaults != null) {
                logFolderPath = defaults.getLogPath();
            }
        } catch (Exception ignore) {
        }
        // Early logging is configured only when the folder already exists; it is configured again
        // below from the loaded settings.
        if (logFolderPath != null) {
            File logFolder = new File(logFolderPath);
            if (logFolder.exists() && logFolder.isDirectory())
                LogConfigurator.configureLogging("com.zalrorel", logFolderPath, Level.FINE);
        }
        log.info(bundle.getString("FTP_Gateway_version") + " " + getVersion());
        // Taken before the singleton is built, so a second instance exits before prompting for a
        // password or showing a frame.
        acquireInstanceLock();
        // In service mode a full edition needs the password from the command line or
        // ftp.properties, or start-up ends with status 1.
        if (serviceMode && !lightweight) {
            if (keyStorePassword == null) {
                log.error("Password not found; can't continue");
                System.exit(1);
            }
        }
        Message message = getInstance();
        // The archive service needs the finished instance, so it is set right after getInstance
        // returns.
        message.archive = new ArchiveService(message);
        message.frame.logActivity(bundle.getString("FTP_Gateway_version") + " " + getVersion());
        //Load the settings from file
        try {
            message.frame.setStatus(bundle.getString(" frame_Status9"));
            File file = new File(getInputFolder(), "ftp.properties");
            // The new AppConfig is handed to setSettings before load fills it; with no previous
            // settings, setSettings only records it and derives the listener state from its
            // current senders.
            if (file.exists() && file.isFile()) {
                AppConfig newSettings = new AppConfig();
                message.setSettings(newSettings);
                newSettings.load(file);
            } else {
                // Without ftp.properties and without a usable defaults.xml, the
                // FileNotFoundException opens the configuration editor.
                if (defaults == null)
                    throw new FileNotFoundException();
                message.setSettings(defaults);
            }
            // Fills in the language from the default locale when none is configured.
            applyDefaultLanguage(message.getSettings());
            message.frame.setStatus(bundle.getString("Checking_settings_"));
            // Validation failures that arrive as ConverterException end the process with status
            // 20.
            ConfigChecker.validate(message.getSettings());
            // --config forces the editor even when valid settings were loaded.
            if ((args.length >= 1) && args[0].equalsIgnoreCase("--config"))
                throw new FileNotFoundException();
        } catch (ConverterException e) {
            log.error("Checking settings", e);
            JOptionPane.showMessageDialog(message.frame, MessageFormatter.formatMessage("Fatal_error_exit", e.getMessage()), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            System.exit(20);
        } catch (FileNotFoundException e) {
            // --config edits the configuration just loaded; without one a new configuration
            AppConfig newProperties = message.getSettings() != null ? message.getSettings() : new AppConfig();
            // --config edits the loaded configuration; without one a new AppConfig is edited.
            message.setSettings(newProperties);
            // With --config the process exits with status 0 once editConfiguration returns;
            // otherwise start-up continues with the edited settings.
            message.frame.editConfiguration(newProperties, true);
            if ((args.length >= 1) && args[0].equalsIgnoreCase("--config"))
                System.exit(0);
            args = new String[0];
        } catch (Exception e) {
            // Other errors are mailed and end the process in service mode; interactively the user
            // may reconfigure or quit with status -1.
            log.error("Showing configuration", e);
            if (serviceMode) {
                message.reportException(e);
                System.exit(-1);
            } else if (JOptionPane.showConfirmDialog(message.frame, bundle.getString("Configuration_error_") + e.getMessage() + bundle.getString("Reconfigure_"), bundle.getString("Error"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION) {
                message.frame.editConfiguration(message.getSettings(), true);
            } else {
                System.exit(-1);
            }
        }
        message.frame.setOperationStatus(bundle.getString("jlOperation_Text"), "");
        //Set the log properties file with log options
        LogConfigurator.configureLogging("com.zalrorel", message.getSettings().getLogPath(), Level.FINE);
        boolean archiveEnabled = false;
        try {
            //checking if we should turn on the database
            for (ArchiveRequest senderRequest : message.getSettings().getSenders()) {
                // The archive database is needed as soon as any sender uses the archive.
                archiveEnabled |= senderRequest.useArchive;
            }
            if (archiveEnabled) {
                message.archiveDatabase = new EntryDatabase(message.getSettings().getArchive().getArchivePath());
            }
        } catch (Throwable t) {
            log.error("Fatal error starting archive database", t);
            if (serviceMode)
                message.reportException(t);
            else
                JOptionPane.showMessageDialog(message.frame, bundle.getString("Error_starting_archive_db"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            // Failing to open the archive database ends the process with status 5, after mailing
            // in service mode or showing a dialog otherwise.
            System.exit(5);
        }
        // Controls are enabled only now, once the settings and the database are in place.
        message.frame.setControlsEnabled(true);
        message.start();
        // the configuration dialog of a first start has already started the listener
        if (archiveEnabled && (message.remoteListener == null)) {
            // Synchronized like setSettings and shutdown, which also read and replace
            // remoteListener.
            synchronized (message) {
                try {
                    message.remoteListener = new ArchiveListener(settingsSupplier());
                    message.remoteListener.start();
                } catch (IOException e) {
                    String msg = bundle.getString("Error_starting_remote_listener");
                    message.frame.logActivityError(msg);
                    message.reportErrorMessage(msg, e);
                }
            }
        }
    }

    /**
     * Resolves the singleton's current settings on every call, so the listener sees settings
     * replaced later through setSettings.
     */
    private static Supplier<MessageConfig> settingsSupplier() {
        return new Supplier<MessageConfig>() {
            @Override
            public MessageConfig get() {
                return getInstance().settings.getArchive();
            }
        };
    }

    /**
     * Delegates to shutdown on the singleton, creating the instance first if none exists.
     */
    public static void initiateExit(int status) {
        getInstance().shutdown();
    }

    public static String getVersion() {
        // The lightweight edition reports its version from a separate resource key.
        return lightweight ? bundle.getString("version.lightweight") : bundle.getString("version");
    }

    /**
     * Leaves a configured language alone; otherwise maps the default locale's language code to a
     * Language and stores its numeric id.
     */
    private static void applyDefaultLanguage(AppConfig config) {
        if (config.getLanguage() == null) {
            // No language configured, so set it from the default locale
            Language language = Language.fromCode(locale.getLanguage());
            if (language != null)
                config.setLanguage(String.valueOf(language.getId()));
        }
    }

    /**
     * Reads defaults.xml from the input folder into an AppConfig; a missing file or an IOException
     * while parsing gives null, which main treats like a missing configuration.
     */
    private static AppConfig loadDefaults() {
        final File file = new File(getInputFolder(), "defaults.xml");
        if (file.exists()) {
            try (InputStream is = new BufferedInputStream(new FileInputStream(file))) {
                ArchiveConfig archiveConfig = ArchiveConfig.parse(is);
                return ArchiveSettings.createSettings(archiveConfig);
            } catch (IOException e) {
                log.error("Invalid defaults.xml file", e);
            }
        }
        return null;
    }

    /**
     * Locks message.lock in the input folder; tryLock returns null when another process holds the
     * lock, and any exception during the check also ends the process with status 1 through
     * exitWithMessage.
     */
    private static void acquireInstanceLock() {
        try {
            final File lockFile = new File(getInputFolder(), "message.lock");
            // The stream is not closed, so its channel and the lock stay valid until the process
            // ends.
            final FileOutputStream out = new FileOutputStream(lockFile);
            instanceLock = out.getChannel().tryLock();
            if (instanceLock == null) {
                log.error("Another instance is already running! Quiting.");
                exitWithMessage("Another_instance_already_running");
            }
        } catch (Throwable t) {
            log.error("Error checking for another running instance! Quiting.", t);
            exitWithMessage("Error_checking_another_running_instance");
        }
    }

    public EntryDatabase getArchiveDatabase() {
        return archiveDatabase;
    }

    /**
     * All three report methods mail through errorReporter using the current settings' mail
     * settings, so settings must already be set.
     */
    public void reportError(String msg) {
        errorReporter.sendMessage(settings.getMailSettings(), msg);
    }

    public void reportException(Throwable e) {
        errorReporter.sendError(settings.getMailSettings(), e);
    }

    public void reportErrorMessage(String msg, Throwable e) {
        errorReporter.sendError(settings.getMailSettings(), msg, e);
    }

    /**
     * Shows the message in a centered dialog unless in service mode, then always exits with status
     * 1.
     */
    private static void exitWithMessage(String key) {
        if (!serviceMode) {
            // An iconified frame serves as the dialog's owner, since no main frame exists yet at
            // this point.
            JFrame frame = new JFrame("Message");
            frame.setIconImage(Icons.icon);
            frame.pack();
            frame.setExtendedState(JFrame.ICONIFIED);
            frame.setVisible(true);
            JDialog dialog = new JOptionPane(bundle.getString(key), JOptionPane.ERROR_MESSAGE).createDialog(frame, bundle.getString("Error"));
            dialog.pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension size = dialog.getSize();
            if (size.height > screenSize.height) {
                size.height = screenSize.height;
            }
            if (size.width > screenSize.width) {
                size.width = screenSize.width;
            }
            dialog.setLocation(new Point((screenSize.width - size.width) / 2, (screenSize.height - size.height) / 2));
            dialog.setVisible(true);
        }
        System.exit(1);
    }

    @SneakyThrows
    public boolean exchangeKey(String gatewayId) {
        // Needs at least one sender; an empty sender list makes get(0) throw
        // IndexOutOfBoundsException.
        ArchiveRequest firstSender = getSettings().getSenders().get(0);
        // The own key pair is created for the first sender's id if the store has none yet.
        ensureKeyStored(firstSender.senderId);
        log.debug("KeyExchange: {}", gatewayId);
        X509Certificate ownCertificate;
        try {
            ownCertificate = keyManager.getCertificate();
        } catch (Exception e) {
            throw new RuntimeException(bundle.getString("Error_looking_up_own"));
        }
        // Without an own certificate the gateway is not contacted and false is returned.
        if (ownCertificate == null) {
            return false;
        }
        InputStream responseStream = null;
        try {
            responseStream = new PageUploader(getSettings(), firstSender.senderId, gatewayId, lightweight)
                    .exchangeCertificates(ownCertificate.getEncoded());
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            X509Certificate gatewayCertificate;
            try {
                // A response that is not an X.509 certificate or cannot be parsed becomes an
                // Exception with the Gateway_certificate message.
                gatewayCertificate = (X509Certificate) cf.generateCertificate(responseStream);
            } catch (ClassCastException e) {
                throw new Exception(bundle.getString("Gateway_certificate"));
            } catch (CertificateException e) {
                log.error("Parsing gateway certificate", e);
                throw new Exception(bundle.getString("Gateway_certificate"));
            }
            // A self-signed gateway certificate must verify against its own public key; verify
            // throws otherwise, and nothing is stored.
            if (isSelfSigned(gatewayCertificate)) {
                gatewayCertificate.verify(gatewayCertificate.getPublicKey());
            }
            // Certificate, key store and exchange flag are updated before the other senders, so a
            // failure among them keeps the gateway usable for the first sender.
            certificateManager.setCertificate(gatewayId, gatewayCertificate);
            firstSender.exchangedGateways.add(gatewayId);
            // Failing to write the key store here ends the process.
            saveKeyStoreOrExit();
            List<ArchiveRequest> senders = getSettings().getSenders();
            for (int s = 1; s < senders.size(); s++) {
                ArchiveRequest senderRequest = senders.get(s);
                new PageUploader(getSettings(), senderRequest.senderId, gatewayId, lightweight)
                        .exchangeCertificates(ownCertificate.getEncoded()).close();
                senderRequest.exchangedGateways.add(gatewayId);
            }
            // Persists the exchangedGateways lists of all senders.
            persistSettings();
            return true;
        } finally {
            if (responseStream != null) {
                try { responseStream.close(); } catch (Exception ignore) {}
            }
        }
    }

    /**
     * Shows an error dialog on failure in both modes, then either exits with status 1 or rethrows
     * as RuntimeException for callers that roll back.
     */
    private void saveKeyStore(boolean exitOnError) {
        try {
            keyStore.save();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(frame, bundle.getString("Error_saving_KeyStore"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            if (!exitOnError)
                throw new RuntimeException(e);
            System.exit(1);
        }
    }

    void saveKeyStoreOrExit() {
        saveKeyStore(true);
    }

    void saveKeyStoreOrThrow() {
        saveKeyStore(false);
    }

    /**
     * Moves the current ftp.properties to ftp.properties.bak, copying when rename fails, then
     * writes the settings. Any IOException is fatal: only when not silent and in service mode is
     * it mailed; every other case shows a dialog; the process then exits with status 1.
     */
    public synchronized void savePropertiesFile(boolean silent) {
        try {
            File inputFolder = getInputFolder();
            File propertiesFile = new File(inputFolder, "ftp.properties");
            File propertiesBackupFile = new File(inputFolder, "ftp.properties.bak");
            // The old backup is removed first, since renameTo onto an existing file can fail on
            // some platforms.
            propertiesBackupFile.delete();
            //In case we cannot rename, copy the file
            if (propertiesFile.exists() && !propertiesFile.renameTo(propertiesBackupFile))
                FileUtils.copyFile(propertiesFile, propertiesBackupFile);
            settings.save(new File(inputFolder, "ftp.properties"));
        } catch (IOException e) {
            log.error("Saving properties", e);
            if (!silent && serviceMode) {
                reportErrorMessage("Fatal error saving properties file. The application will exit!", e);
            } else {
                JOptionPane.showMessageDialog(frame, bundle.getString("Error_saving"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
            }
            System.exit(1);
        }
    }

    /**
     * Called after every change to document numbers or exchanged gateways, so a crash cannot reuse
     * a number.
     */
    public void persistSettings() {
        savePropertiesFile(false);
    }

    /**
     * Replaces the settings and keeps dependent state in step: deletes preview files when a
     * preview mode is turned off, reopens or drops the archive database, and stops, restarts or
     * starts the archive listener according to archive use and port.
     */
    public void setSettings(AppConfig settings) {
        boolean archiveEnabled = false;
        if (settings != null) {
            for (ArchiveRequest senderRequest : settings.getSenders()) {
                archiveEnabled |= senderRequest.useArchive;
            }
        }
        // With no previous settings, as on the first call from main, only the listener logic below
        // applies.
        if ((this.settings != null) && (settings != null)) {
            // The delete methods run before this.settings is replaced, so their own guard reads
            // the old settings, where the preview flag is still on.
            if (!settings.getPrintSettings().onlyPreview && this.settings.getPrintSettings().onlyPreview) {
                //Deleting text files
                deleteTextFiles();
            }
            if (!settings.getHtmlSettings().getOnlyPreview() && this.settings.getHtmlSettings().getOnlyPreview()) {
                deleteHtmlFiles();
            }
            if (!settings.getPclSettings().onlyPreview && this.settings.getPclSettings().onlyPreview) {
                deletePclFiles();
            }
            // The database is dropped when the archive path changes or no sender uses the archive
            // any more.
            if ((archiveDatabase != null) && (!settings.getArchive().getArchivePath().equals(this.settings.getArchive().getArchivePath()) || !archiveEnabled)) {
                //Drop the archive database if it was turned off or if the archive path changed
                archiveDatabase = null;
            }
            try {
                if (archiveEnabled) {
                    // A new EntryDatabase is opened on every call while the archive is in use,
                    // even when the path is unchanged; failing to open it ends the process with
                    // status 5.
                    archiveDatabase = new EntryDatabase(settings.getArchive().getArchivePath());
                }
            } catch (Throwable t) {
                log.error("Fatal error starting archive database", t);
                JOptionPane.showMessageDialog(frame, bundle.getString("Error_starting_archive_db"), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                System.exit(5);
            }
        }
        this.settings = settings;
        ArchiveListener oldListener = null;
        // Only the swap of the listener reference is synchronized; stopping happens outside the
        // lock.
        synchronized (this) {
            if (remoteListener != null) {
                // The listener is replaced when no sender uses the archive or the configured port
                // differs from the one it listens on.
                if (!archiveEnabled || (this.settings.getArchive().getPort() != remoteListener.getPort())) {
                    oldListener = remoteListener;
                    remoteListener = null;
                }
            }
        }
        if (oldListener != null) {
            oldListener.stop();
        }
        // A listener is created when the archive is used and none runs; a start failure is shown
        // but does not stop the program.
        if (archiveEnabled && (remoteListener == null)) {
            synchronized (this) {
                try {
                    remoteListener = new ArchiveListener(settingsSupplier());
                    remoteListener.start();
                } catch (IOException e) {
                    log.error("Starting archive server", e);
                    JOptionPane.showMessageDialog(frame, bundle.getString("Error_starting_remote_listener"), bundle.getString("FTP_Gateway"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Offers to delete the HTML files from the latest pass, but only while HTML preview is on in
     * the current settings and only after the user confirms; each failed delete is shown.
     */
    void deleteHtmlFiles() {
        if (!settings.getHtmlSettings().getOnlyPreview()) return;
        if ((htmlFiles != null) && !htmlFiles.isEmpty()) {
            if (JOptionPane.showConfirmDialog(frame, bundle.getString("Delete_html"), bundle.getString("HTML_tab"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                for (File file : htmlFiles) {
                    if (!file.delete())
                        JOptionPane.showMessageDialog(frame, MessageFormatter.formatMessage("Could_not_delete", file.getName()), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Same as deleteHtmlFiles for the PCL files, guarded by the PCL preview flag.
     */
    void deletePclFiles() {
        if (!settings.getPclSettings().onlyPreview) return;
        if ((pclFiles != null) && !pclFiles.isEmpty()) {
            if (JOptionPane.showConfirmDialog(frame, bundle.getString("Delete_pcl"), bundle.getString("PCL_tab"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                for (File pclFile : pclFiles) {
                    if (!pclFile.delete())
                        JOptionPane.showMessageDialog(frame, MessageFormatter.formatMessage("Could_not_delete", pclFile.getName()), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Same as deleteHtmlFiles for the text files, guarded by the text preview flag.
     */
    void deleteTextFiles() {
        if (!settings.getPrintSettings().onlyPreview) return;
        if ((textFiles != null) && !textFiles.isEmpty()) {
            if (JOptionPane.showConfirmDialog(frame, bundle.getString("Delete_text"), bundle.getString("Text_Invoice"), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                for (File textFile : textFiles) {
                    if (!textFile.delete())
                        JOptionPane.showMessageDialog(frame, MessageFormatter.formatMessage("Could_not_delete", textFile.getName()), bundle.getString("Error"), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    public AppConfig getSettings() {
        return settings;
    }

    /**
     * Treats a certificate as self-signed when its subject and issuer names are equal; the
     * signature itself is checked separately in exchangeKey.
     */
    private static boolean isSelfSigned(X509Certificate cert) {
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    /**
     * Writes one unencrypted entry with the given bytes.
     */
    void addZipEntry(ZipOutputStream zos,  byte[] data, String entryName) throws IOException {
        zos.putNextEntry(new ZipEntry(entryName));
        zos.write(data);
        zos.closeEntry();
    }

    /**
     * Writes one entry whose bytes are the output of encryptForGateway, so the gateway certificate
     * must exist.
     */
    void addEncryptedZipEntry(ZipOutputStream zos,  String gatewayId, byte[] data, String entryName) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        zos.putNextEntry(new ZipEntry(entryName));
        zos.write(encryptForGateway(gatewayId, data));
        zos.closeEntry();
    }

    /**
     * Splits on commas, semicolons and spaces; a token without a slash gets netmask 32. For
     * example, "A/16, B" gives (A, 16) and (B, 32).
     */
    static ArrayList<IpNetmask> parseGatewayTypes(String ipList) {
        ArrayList<IpNetmask> types = new ArrayList<>();
        StringTokenizer st = new StringTokenizer(ipList, ",; ");
        while (st.hasMoreElements()) {
            String type = st.nextToken();
            int index = type.indexOf('/');
            if (index < 0) {
                types.add(new IpNetmask(type, "32"));
            } else {
                types.add(new IpNetmask(type.substring(0, index), type.substring(index + 1)));
            }
        }
        return types;
    }

    /**
     * Uploads a document whose TIFF (data) and source (extraData) are already prepared, using the
     * same zip layout as uploadPs but with no document number, archiving or file deletion. Missing
     * gateways or certificates end it quietly with only an activity log entry; other errors are
     * shown in a dialog.
     */
    public synchronized void uploadSignedDocument(String gwId, String senderId, String fileName, byte[] data, byte[] extraData, String source, boolean isPdf) {
        ZipOutputStream zos = null;
        File zip = null;
        PageUploader uploader = null;
        try {
            AppConfig config = settings;
            frame.setOperationStatus(MessageFormat.format(bundle.getString(" frame_Status2"), fileName), "");
            //Checks if we have a key for the selected gateway and if we have not exchanged it yet
            if (!config.getGateways().containsKey(gwId)) {
                frame.logActivityError(MessageFormat.format(bundle.getString("Unknown_gateway_skipping"), gwId, fileName));
                return;
            }
            // The own key is created when missing, but no key exchange is attempted; the gateway
            // certificate must already be present.
            ensureKeyStored(senderId);
            try {
                if (!certificateManager.hasCertificate(gwId)) {
                    frame.logActivityError(MessageFormat.format(bundle.getString("The_key_of_gateway"), gwId, fileName));
                    return;
                }
            } catch (Exception e) {
                // A key store error ends the upload without any message.
                return;
            }
            Signature md5sig = null;
            Signature extraDataSig = null;
            frame.setStatus(bundle.getString("initialize_Signature_Message"));
            try {
                md5sig = Signature.getInstance("MD5WithRSA");
                PrivateKey pk = keyManager.getPrivateKey();
                md5sig.initSign(pk);
                extraDataSig = Signature.getInstance("MD5WithRSA");
                extraDataSig.initSign(pk);
            } catch (NoSuchAlgorithmException e) {
                log.error("Initializing signature", e);
                // An unavailable signature algorithm ends the upload with only a log entry.
                return;
            }
            uploader = new PageUploader(config, senderId, gwId, lightweight);
            zip = File.createTempFile("MSG_for_upload_", ".zip");
            zos = new ZipOutputStream(new FileOutputStream(zip));
            frame.setStatus(bundle.getString("frame_Status7"));
            // data is treated as the TIFF: it is signed alone for _1.tiff.sign and together with
            // extraData for .sign.
            byte[] tiffData = data;
            md5sig.update(tiffData);
            extraDataSig.update(tiffData);
            //Add tiff and add it to the signature data
            frame.setStatus(bundle.getString(" frame_Status6"));
            addEncryptedZipEntry(zos, gwId, tiffData, fileName + "_1.tiff");
            //Signing the tiff file
            addZipEntry(zos, extraDataSig.sign(), fileName + "_1.tiff.sign");
            //Adding source data
            frame.setStatus(bundle.getString("frame_Status11"));
            // extraData is the source document and is encrypted under fileName itself.
            byte[] fileData = extraData;
            //Now adding .ps data
            md5sig.update(fileData);
            //Message version for Gateway, indicating the source
            final Properties properties = new Properties();
            properties.setProperty("Source", source);
            if (isPdf) {
                properties.setProperty("Type", "PDF");
            }
            properties.setProperty("ClientVer", "Message " + getVersion());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            properties.store(bos, "Message Upload Manifest");
            bos.close();
            addZipEntry(zos, bos.toByteArray(), "Manifest");
            //Add ps data to zip
            frame.setStatus(bundle.getString(" frame_Status7"));
            addEncryptedZipEntry(zos, gwId, fileData, fileName);
            //Sign
            frame.setStatus(bundle.getString("frame_Status5"));
            addZipEntry(zos, md5sig.sign(), fileName + ".sign");
            zos.finish();
            zos.flush();
            zos.close();
            //Upload
            frame.setStatus(bundle.getString(" frame_Status8"));
            uploader.upload(zip, fileName + ".zip");
            // Ends with a .done marker, like uploadPs.
            uploader.upload(new byte[1], fileName + ".done");
        } catch (Exception e) {
            log.error("Uploading files", e);
            frame.logActivityError(e.getMessage());
            frame.setStatus(e.toString());
            JOptionPane.showMessageDialog(frame, MessageFormat.format(bundle.getString("Error_uploading_files"), e.getMessage()), fileName, JOptionPane.ERROR_MESSAGE);
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception ignore) {
                }
            }
        } finally {
            // The zip is deleted and the uploader reset on every path, including the early
            // returns.
            if ((zip != null) && !zip.delete())
                log.error("Could not delete temporary zip file '{}' used for upload", zip);
            if (uploader != null) {
                try {
                    uploader.reset();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Uploads an ASC document given as bytes, with an optional TIFF attachment, in the same zip
     * layout as uploadAsc, without numbering, archiving or file deletion; errors appear in a
     * dialog titled with the exception class.
     */
    public synchronized void uploadAscDocument(String gatewayId, String senderId, String fileName, byte[] data, byte[] attachmentData) {
        ZipOutputStream zos = null;
        File zip = null;
        PageUploader uploader = null;
        try {
            AppConfig config = settings;
            frame.setOperationStatus(MessageFormat.format(bundle.getString(" frame_Status2"), fileName), "");
            //checks if we have a key for the selected gateway and if we have not exchanged it yet
            if (!config.getGateways().containsKey(gatewayId)) {
                frame.logActivityError(MessageFormat.format(bundle.getString("Unknown_gateway_skipping"), gatewayId, fileName));
                return;
            }
            ensureKeyStored(senderId);
            try {
                if (!certificateManager.hasCertificate(gatewayId)) {
                    frame.logActivityError(MessageFormat.format(bundle.getString("The_key_of_gateway"), gatewayId, fileName));
                    return;
                }
            } catch (Exception e) {
                return;
            }
            Signature md5sig = null;
            frame.setStatus(bundle.getString("initialize_Signature_Message"));
            try {
                md5sig = Signature.getInstance("MD5WithRSA");
                PrivateKey pk = keyManager.getPrivateKey();
                md5sig.initSign(pk);
            } catch (NoSuchAlgorithmException e) {
                log.error("Initializing signature", e);
                return;
            }
            uploader = new PageUploader(config, senderId, gatewayId, lightweight);
            zip = File.createTempFile("MSG_for_upload_", ".zip");
            zos = new ZipOutputStream(new FileOutputStream(zip));
            frame.setStatus(bundle.getString("frame_Status3"));
            byte[] asc = data;
            //Add the ASC data to the signature
            md5sig.update(asc);
            //Add the ASC data to the zip
            frame.setStatus(bundle.getString("frame_Status4"));
            addEncryptedZipEntry(zos, gatewayId, asc, fileName);
            // Without attachmentData the zip has no .tif entry and the signature covers only the
            // ASC bytes.
            if (attachmentData != null) {
                frame.setStatus(bundle.getString("frame_Status_Signing_tiff_attachment"));
                md5sig.update(attachmentData);
                frame.setStatus(bundle.getString("frame_Status_Adding_tiff_attachment"));
                addEncryptedZipEntry(zos, gatewayId, attachmentData, fileName + ".tif");
            }
            //Message version for Gateway
            final Properties properties = new Properties();
            properties.setProperty("Source", "ASC");
            properties.setProperty("ClientVer", "Message " + getVersion());
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            properties.store(bos, "Message Upload Manifest");
            bos.close();
            addZipEntry(zos, bos.toByteArray(), "Manifest");
            //Sign
            frame.setStatus(bundle.getString("frame_Status5"));
            addZipEntry(zos, md5sig.sign(), fileName + ".sign");
            zos.finish();
            zos.flush();
            zos.close();
            //Upload
            uploader.upload(zip, fileName + ".zip");
            // Ends with an .ascdone marker, like uploadAsc.
            uploader.upload(new byte[1], fileName + ".ascdone");
            frame.setStatus(bundle.getString(" frame_Status4"));
        } catch (Exception e) {
            log.error("Uploading files", e);
            frame.setStatus(e.toString());
            JOptionPane.showMessageDialog(frame, MessageFormat.format(bundle.getString("Error_uploading_files"), e.getMessage()), bundle.getString("Error") + " " + e.getClass().getName(), JOptionPane.ERROR_MESSAGE);
            if (zos != null) {
                try {
                    zos.close();
                } catch (Exception ignore) {
                }
            }
        } finally {
            if ((zip != null) && !zip.delete())
                log.error("Could not delete temporary zip file '{}' used for upload", zip);
            if (uploader != null) {
                try {
                    uploader.reset();
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * Logs the kind of failure, decoding or printing, to the activity log and rethrows it so the
     * caller can keep or save the TIFF.
     */
    private void printTiff(byte[] tiff) throws IOException, PrinterException {
        try {
            TiffPrinter.printTiff(tiff, settings.getGeneral());
        } catch (IOException e) {
            frame.logActivityError(bundle.getString("Tiff_decoder_error_"));
            throw e;
        } catch (PrinterException e) {
            frame.logActivityError(bundle.getString("Print_tiff_error_"));
            throw e;
        }
    }

    /**
     * Returns the attachment files for a document, or null when attachments are off or none were
     * found. With asking enabled the user chooses in a dialog; otherwise files are matched by name
     * in the attachments folder or, in subfolder mode, taken from the document's own subfolder.
     */
    private List<File> collectAttachments(AppConfig config, ArchiveRequest request, File psFile, final String outputName, byte[] content, boolean isPdf) throws FlaggedException {
        List<File> attachments = null;
        // This local name hides the settings field for the rest of the method.
        AttachmentSettings settings = config.getAttachments();
        if (settings.isAllowAttachments()) {
            //We check the settings in order to see if we use the dialog or not
            if (settings.isAskForAttachments()) {
                AttachmentsDialog dlg;
                // isPdf selects the dialog variant, which uploadPs always requests and uploadAsc
                // never does.
                if (isPdf) {
                    if (psConverter == null) {
                        psConverter = new PdfAttachmentsDialog(frame);
                    }
                    dlg = psConverter;
                } else {
                    if (fallbackConverter == null) {
                        fallbackConverter = new TextAttachmentsDialog(frame);
                    }
                    dlg = fallbackConverter;
                }
                dlg.showAttachments(content);
                attachments = dlg.getAttachments();
            } else {
                File attachmentsFile[] = null;
                /*We check the folder mode first (sub-folders option), then take the files from the sub-folder or
                from the configured attachments folder*/
                File parentFolder = psFile.getParentFile();
                // The attachments folder is used unless subfolder mode is on and the document sits
                // in a subfolder rather than the sender folder itself.
                if (!config.isSpoolDirHasSubdirs() || parentFolder.equals(new File(request.folder))) {
                    //Mode using the attachments folder
                    attachmentsFile = findMatchingFiles(settings, outputName);
                } else {
                    //Mode using the sub-folders; obtain the tiff and pdf files (except the source)
                    attachmentsFile = parentFolder.listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            boolean result = !pathname.isDirectory();
                            if (result) {
                                final String name = pathname.getName();
                                final String lowerName = name.toLowerCase();
                                // The document itself is excluded by comparing its exact name with
                                // outputName.
                                if (name.equals(outputName)) {
                                    result = false;
                                } else {
                                    result = (lowerName.endsWith(".tif") || lowerName.endsWith(".tiff") || lowerName.endsWith(".pdf"));
                                }
                            }
                            return result;
                        }
                    });
                }
                // An empty result is turned into null, so callers see either null or a non-empty
                // list.
                if ((attachmentsFile != null) && (attachmentsFile.length > 0)) {
                    attachments = new ArrayList<>(Arrays.asList(attachmentsFile));
                }
            }
        }
        return attachments;
    }

    /**
     * Matches TIF, TIFF and PDF files in the attachments folder whose names start, ignoring case,
     * with a prefix of outputName; returns null when no prefix can be formed or the folder cannot
     * be listed.
     */
    private static File[] findMatchingFiles(AttachmentSettings settings, String outputName) {
        String prefix;
        if (settings.isMatchFirstNChars()) {
            // With first-N matching and N 6, inv123.ps gives prefix inv123; a name shorter than N
            // gives null.
            prefix = outputName.length() >= settings.getNoCharsForAttMatching() ? outputName.substring(0, settings.getNoCharsForAttMatching()) : null;
        } else {
            // Otherwise the prefix is the name before its last dot: inv123.ps gives inv123, which
            // also matches INV123_a.TIF and inv1234.pdf; a name without a dot, or starting with
            // its only dot, gives null.
            int index = outputName.lastIndexOf('.');
            prefix = (index > 0) ? outputName.substring(0, index) : null;
        }
        if (prefix == null)
            return null;
        final String lowerPrefix = prefix.toLowerCase();
        return new File(settings.getAttachmentsFolderPath()).listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                boolean result = !pathname.isDirectory();
                if (result) {
                    final String lowerName = pathname.getName().toLowerCase();
                    result = (lowerName.endsWith(".tif") || lowerName.endsWith(".tiff") || lowerName.endsWith(".pdf"))
                            && lowerName.startsWith(lowerPrefix);
                }
                return result;
            }
        });
    }

    /**
     * Deletes attachments only in automatic mode; files chosen in the dialog are left in place.
     * Failures are logged per file and never stop the upload.
     */
    private void deleteAttachments(List<File> attachments, AttachmentSettings settings) {
        //We check the settings in order to see if we delete or not the attachments
        if (settings.isAllowAttachments() && !settings.isAskForAttachments()) {
            if ((attachments != null) && !attachments.isEmpty()) {
                for (File attachment : attachments) {
                    boolean deleted;
                    try {
                        deleted = attachment.delete();
                    } catch (Exception e) {
                        deleted = false;
                    }
                    if (!deleted) {
                        log.error("Couldn't delete attachment file: '{}'", attachment);
                    }
                }
            }
        }
    }

    /**
     * Exports archive entries whose download date is at least exportMonths months old into
     * <exportFolder>/<current millis>.zip and then deletes them; any failure is logged and shown
     * without stopping the scheduler.
     */
    private void autoExportArchives(AutoExportSettings mailSettings) {
        frame.setOperationStatus(bundle.getString("status_Working"), "");
        frame.logActivity(bundle.getString("log_Auto_exporting_archives"));
        GregorianCalendar maximumDate = new GregorianCalendar();
        try {
            List<ArchiveEntry> entries = archive.loadEntries();
            //Filtering entries so they fit the minimum date
            Iterator<ArchiveEntry> iterator = entries.iterator();
            while (iterator.hasNext()) {
                ArchiveEntry entry = iterator.next();
                Date date = entry.getDownloadDate();
                // Entries without a download date are neither exported nor deleted.
                if (date == null) {
                    iterator.remove();
                    continue;
                }
                GregorianCalendar gc = new GregorianCalendar();
                gc.setTime(date);
                // With exportMonths 6, an entry downloaded 7 months ago falls before now after
                // adding 6 months and is kept for export; one downloaded 5 months ago is removed
                // from the list.
                gc.add(Calendar.MONTH, mailSettings.exportMonths);
                if (gc.after(maximumDate)) {
                    iterator.remove();
                }
            }
            File archiveFile = new File(mailSettings.exportFolder, maximumDate.getTimeInMillis() + ".zip");
            int sentArchives = ArchiveExporter.getInstance().exportToFile(archiveFile, entries);
            frame.logActivity(MessageFormatter.formatMessage("log_Archives_exported_", String.valueOf(sentArchives)));
            // Only entries left in the filtered list are deleted, after the export file was
            // written.
            for (ArchiveEntry exportedEntry : entries) {
                exportedEntry.delete();
            }
        } catch (Throwable t) {
            log.error("Autoexporting from archive", t);
            frame.logActivityError(MessageFormatter.formatMessage("log_Auto_export_error_", t.getMessage()));
        }
        frame.setOperationStatus(bundle.getString("jlOperation_Text"), "");
    }

    /**
     * When the own certificate was renewed, saves the key store and exchanges keys with every
     * configured gateway again; any failure becomes a MessageException, which makes the scheduler
     * skip processing for that tick.
     */
    private void renewCertificate() throws MessageException {
        try {
            if (keyManager.renewExpiredCertificate()) {
                saveKeyStoreOrExit();
                for (String gatewayId : getSettings().getGateways().keySet()) {
                    exchangeKey(gatewayId);
                }
            }
        } catch (Exception e) {
            throw new MessageException(bundle.getString("Error_renew_certificate"), e);
        }
    }

    /**
     * Whether a scheduler tick at currentTimestamp processes the senders: once the poll interval has
     * passed since lastCheck, or at the daily time, both up to 15 s early; never while a preview mode
     * is on (no automatic processing in that mode).
     */
    static boolean isRunDue(AppConfig settings, long lastCheck, long currentTimestamp) {
        PollSettings pollSettings = settings.getPoll();
        // With lastCheck 0 and an interval of 600000, a tick at 585000 is due because 585000 +
        // 15000 reaches 600000.
        long nextRun = lastCheck + pollSettings.getPollInterval();
        //use the system default timezone
        Calendar c1 = new GregorianCalendar();
        c1.setTimeInMillis(currentTimestamp);
        // runAtMinutes counts minutes after midnight: 90 gives 01:30.
        c1.set(Calendar.HOUR_OF_DAY, pollSettings.getRunAtMinutes() / 60);
        c1.set(Calendar.MINUTE, pollSettings.getRunAtMinutes() % 60);
        c1.set(Calendar.SECOND, 0);
        long nextRunAt = c1.getTimeInMillis();
        //if the time of day has passed, the next run is tomorrow
        if (nextRunAt < currentTimestamp) {
            // If today's run time is already past, tomorrow's is used: at 14:00 with run time
            // 01:30, the target moves to 01:30 the next day.
            nextRunAt += 24 * 60 * 60 * 1000;
        }
        boolean blockingCall = settings.getPrintSettings().onlyPreview
                || settings.getHtmlSettings().getOnlyPreview()
                || settings.getPclSettings().onlyPreview;
        // The 15 s margin allows for the Scheduler's 10 s sleep between ticks.
        return !blockingCall
                && ((pollSettings.getRunEvery() && ((currentTimestamp + 15000) >= nextRun))
                || (pollSettings.getRunAt() && ((currentTimestamp + 15000) >= nextRunAt)));
    }

    /**
     * Loop of the worker thread: every 10 s it checks the archive export time, renews the own
     * certificate when needed, and runs processAll when isRunDue says so, until stopping is set or
     * the thread is interrupted.
     */
    private final class Scheduler implements Runnable {
        @Override
        public void run() {
            long lastCheck = System.currentTimeMillis();
            long lastMailRun = 0;
            // stopping is volatile, so the flag set by shutdown is seen at the next tick.
            while (!stopping) {
                try {
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    break;
                }
                long currentTimestamp = System.currentTimeMillis();
                // Settings are read afresh on each tick, so replacements through setSettings take
                // effect without a restart.
                MessageConfig archive = settings.getArchive();
                AutoExportSettings mailSettings = archive.getMailSettings();
                Calendar c1;
                //use the system default timezone
                c1 = new GregorianCalendar();
                c1.setTime(new Date());
                //set the hour
                c1.set(Calendar.HOUR_OF_DAY, mailSettings.runAtMinutes / 60);
                //set the minute
                c1.set(Calendar.MINUTE, mailSettings.runAtMinutes % 60);
                //set seconds
                c1.set(Calendar.SECOND, 0);
                // The same method as in isRunDue: today's export time, moved to tomorrow once it
                // has passed.
                long nextMailRun = c1.getTimeInMillis();
                //We need to check first if we passed the hour, if we did add a day
                GregorianCalendar limitGregorian = new GregorianCalendar();
                limitGregorian.setTime(new Date());
                if (c1.before(limitGregorian)) {
                    nextMailRun += 24 * 60 * 60 * 1000;
                }
                // the 15 s window can hold two ticks: one export per run time
                if (mailSettings.exportArchives && (currentTimestamp + 15000) >= nextMailRun && nextMailRun - lastMailRun > 15000) {
                    // The run time is recorded, not the current time: a tick 12 s before run time
                    // R exports and stores R; the next tick, 2 s before R, computes R again, and
                    // the difference 0 is not over 15000, so no second export.
                    lastMailRun = nextMailRun;
                    autoExportArchives(mailSettings);
                }
                // Certificate renewal runs only once an own key exists.
                try {
                    if (keyManager.hasEntry()) {
                        renewCertificate();
                    }
                } catch (Exception e) {
                    log.error("Renewing certificate", e);
                    frame.logActivityError(e.getMessage());
                    reportException(e);
                    // A renewal failure skips processing for this tick; the next tick tries again.
                    continue;
                }
                if (isRunDue(settings, lastCheck, currentTimestamp)) {
                    try {
                        processAll(true);
                        // lastCheck moves only after a completed pass, so a failed pass is retried
                        // at the next due tick.
                        lastCheck = currentTimestamp;
                    } catch (Throwable e) {
                        log.error("Working", e);
                        errorReporter.sendError(settings.getMailSettings(), e);
                        try {
                            // After a failure the loop pauses for 30 s before checking again.
                            Thread.sleep(30000);
                        } catch (Throwable ignore) {
                        }
                    }
                    frame.setOperationStatus(bundle.getString(" frame_Status"), "");
                    try {
                        Thread.sleep(3000);
                    } catch (InterruptedException ignore) {
                    }
                    frame.setOperationStatus(bundle.getString(" frame_Status"), "");
                }
            }
        }
    }

    /**
     * Maps each source type to what its converter produced in the current pass; getConverter
     * returns null for a type never set, so every type is set before lookups.
     */
    static class ConverterSet {
        static final byte TYPE_PDF = 0;
        static final byte TYPE_TXT = 1;
        static final byte TYPE_PCL_TEXT = 2;
        static final byte TYPE_PCL = 3;
        static final byte TYPE_HTML = 4;
        private final HashMap<Byte, ConvertedFiles> converters = new HashMap<>();
        void setConverter(byte key, ConvertedFiles convertedFiles) {
            converters.put(key, convertedFiles);
        }
        ConvertedFiles getConverter(byte key) {
            return converters.get(key);
        }
    }

    /**
     * The message.input.folder system property overrides the default, which is the folder the
     * Icons class was loaded from; ftp.properties, the key store, defaults.xml and message.lock
     * all live there.
     */
    public static File getInputFolder() {
        final String value = System.getProperty("message.input.folder");
        return value == null ? com.zalrorel.viperclients.common.FileUtils.getClassLocation(Icons.class) : new File(value);
    }

    private volatile boolean stopping;

    /**
     * Sets stopping, then waits in a background SwingWorker for the scheduler thread to end, stops
     * the archive listener and finally disposes the frame on the event dispatch thread; the wait
     * can last up to one 10 s sleep plus any running pass.
     */
    public void shutdown() {
        stopping = true;
        new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() {
                // Joins in 300 ms steps until the thread is gone, logging interruptions instead of
                // giving up.
                while (workerThread.isAlive()) {
                    try {
                        workerThread.join(300);
                    } catch (InterruptedException e) {
                        log.debug("Interrupted while waiting to stop", e);
                    }
                }
                log.debug("Message Worker thread stopped");

                final ArchiveListener copy;
                // The listener is taken and cleared under the same monitor as setSettings and
                // main, and stopped outside it.
                synchronized (Message.this) {
                    copy = remoteListener;
                    remoteListener = null;
                }
                if (copy != null)
                    copy.stop();
                return null;
            }

            @Override
            protected void done() {
                frame.dispose();
            }
        }.execute();
    }

}
