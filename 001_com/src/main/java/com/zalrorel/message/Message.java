/*
 * Picks up spooled documents, signs them with the own key, encrypts them for a gateway certificate
 * and uploads them as zip packages, running either with a window or as a service. main reads the
 * arguments and the properties file, takes a single-instance file lock and builds the singleton,
 * whose constructor opens or creates the JKS key store and shows the main frame; it then loads and
 * validates settings and starts the scheduler thread and, when any sender archives, a remote
 * listener. Every pass goes through runWork, which holds processLock while processSenders runs the
 * HTML, PDF, PCL and text converters for each sender, uploads ASC files and then uploads PS and
 * PDF files together with a TIFF rendered by Ghostscript. The key store, its password, the frame
 * and the resource bundle are static state shared by all of these paths. Each sender's document
 * counter is advanced and saved before an upload and is rolled back when that upload does not
 * complete.
 */
package com.zalrorel.message;

import com.zalrorel.message.converters.ConversionResult;
import com.zalrorel.message.converters.PdfConverter;
import com.zalrorel.message.converters.HtmlToPsConverter;
import com.zalrorel.message.converters.PclTextConverter;
import com.zalrorel.message.converters.PclToPdfConverter;
import com.zalrorel.message.converters.TextFileConverter;
import com.zalrorel.message.naming.NameEntry;
import com.zalrorel.message.naming.NameFileFilter;
import com.zalrorel.message.util.FileBatch;
import com.zalrorel.message.util.FileUtil;
import com.zalrorel.message.util.HexCodec;
import com.zalrorel.message.util.MessageResources;
import com.zalrorel.message.util.PostScriptUtil;
import com.zalrorel.message.util.ProcessRunner;
import com.zalrorel.message.util.TiffComposer;
import com.zalrorel.message.util.TempFileRegistry;
import com.zalrorel.viperclients.common.ErrorMailer;
import com.zalrorel.viperclients.common.FileUtils;
import com.zalrorel.viperclients.common.LogPrintStream;
import com.zalrorel.viperclients.common.UiTheme;
import com.zalrorel.viperclients.common.TiffPrinter;
import com.zalrorel.viperclients.common.PasswordPrompt;
import com.zalrorel.viperclients.common.utils.Closer;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.print.PrinterException;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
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
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.bouncycastle.asn1.x509.X509Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;

/******************************************************************************
 * Main FTP gateway controller.
 */
public class Message {
    /**
     * Reached only through getInstance, so each process has one instance. It builds the main frame
     * with its buttons disabled, loads the key store or creates an empty one after the user
     * confirms, and then centers and shows the frame.
     */
    private Message() {
        // Set before any imaging work so that the JAI library runs its pure Java code paths
        // instead of the native mediaLib acceleration.
        System.setProperty("com.sun.media.jai.disableMediaLib", "true");

        // Fair ordering: threads blocked in runWork(true) acquire the lock in the order they
        // arrived, so a scheduled pass queued behind a running pass is not overtaken indefinitely.
        processLock = new ReentrantLock(true);

        // frame is a static field, so it is built here only while it is still null and is then
        // shared by all static and instance code.
        if ( frame == null )
            frame = new MainFrame(this);
        // The buttons stay disabled until main has loaded and validated the settings and enables
        // them just before it starts the scheduler.
        frame.setMainButtonsEnabled(false);

        // The key store is kept in the data folder, which getDataFolder takes from the
        // message.input.folder system property or, if that is unset, from the class location.
        keyStoreFile = new File(getDataFolder(), "KeyStore.jks");
        FileInputStream fis = null;
        // Registering Bouncy Castle makes the "BC" provider available to the RSA ciphers and to
        // the certificate generator used further down in this class.
        Security.addProvider(new BouncyCastleProvider());
        // A missing key store file leaves fis null, which means a new store. The user must confirm
        // creating it, and cancelling ends the process with status 0.
        try { fis = new FileInputStream(keyStoreFile); } catch ( FileNotFoundException ex ) {
            int resp = JOptionPane.showConfirmDialog(frame, messages.getString("Creating_a_new"), "KeyStore", JOptionPane.OK_CANCEL_OPTION);
            if ( resp != JOptionPane.OK_OPTION )
                System.exit(0);
        }
        try { 
            keyStore = KeyStore.getInstance("jks");
            // The prompt is told whether the store is new and is given any password that main has
            // already read from --storepass or from the properties file. Its result becomes the
            // static storePassword, which every later key lookup uses.
            storePassword = PasswordPrompt.askPassword(messages, frame, fis == null, storePassword);

            // Calling load with a null stream sets up an empty store, so a first installation
            // passes here without an error. A wrong password for an existing JKS file is reported
            // as an IOException, which ends the process with status 1.
            try { keyStore.load(fis, storePassword); } catch ( CertificateException ex ) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(frame,
                    MessageFormat.format(messages.getString("Fatal_error_loading"), ex.getMessage()), messages.getString("FTP_Gateway"),
                    JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            } catch ( IOException ex ) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(frame, 
                    MessageFormat.format(messages.getString("Fatal_error_loading"), ex.getMessage()), messages.getString("FTP_Gateway"),
                    JOptionPane.ERROR_MESSAGE);
                System.exit(1);
            } finally { Closer.close(fis); }
            // ensureCertificate on the frame runs only for a store created in this call, before
            // any signing can take place.
            if ( fis == null )
                frame.ensureCertificate();
        } catch ( KeyStoreException ex ) {
            ex.printStackTrace();
        } catch ( NoSuchAlgorithmException ex ) {
            ex.printStackTrace();
        }

        if ( fis != null )
            try { fis.close(); } catch ( Exception ex ) { }

        frame.validate();
        // Clamps the frame to the screen and centers it. For example, an 800x600 frame on a
        // 1920x1080 screen is placed at ((1920-800)/2, (1080-600)/2) = (560, 240).
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension frameSize = frame.getSize();
        if ( frameSize.height > screenSize.height ) frameSize.height = screenSize.height;
        if ( frameSize.width > screenSize.width ) frameSize.width = screenSize.width;
        frame.setLocation((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2);

        frame.setVisible(true);
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Starts a background thread that wakes every 10 seconds until stop() sets the flag. On each
     * tick it checks the daily auto-export time, renews the own certificate when needed, and
     * starts a forced pass once the periodic interval has elapsed or the daily upload time is
     * reached.
     */
    public void startScheduler() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // prevTime holds the start of the last completed pass and begins at thread start,
                // so the first periodic upload falls due one uploadInterval after launch.
                long prevTime = System.currentTimeMillis();
                long now;
                long nextTime;
                long autoExportTime;
                while ( !Message.this.stopped ) {
                    try {
                        // Because the thread sleeps first, no pass starts during the first 10
                        // seconds. An interrupt ends the thread for good.
                        Thread.sleep(10000);
                    } catch ( InterruptedException e ) {
                        return;
                    }

                    now = System.currentTimeMillis();
                    // uploadInterval is added to a millisecond clock, so it is in milliseconds.
                    // For example, 600000 makes the next periodic upload due ten minutes after
                    // prevTime.
                    nextTime = prevTime + Message.this.settings.uploadInterval;
                    Calendar scheduleCalendar = new GregorianCalendar();
                    scheduleCalendar.setTime(new Date());
                    // timeOfDay counts minutes after midnight. For example, 510 gives hour 510/60
                    // = 8 and minute 510%60 = 30, which is 08:30:00 today.
                    scheduleCalendar.set(Calendar.HOUR_OF_DAY, Message.this.settings.autoExport.timeOfDay / 60);
                    scheduleCalendar.set(Calendar.MINUTE, Message.this.settings.autoExport.timeOfDay % 60);
                    scheduleCalendar.set(Calendar.SECOND, 0);
                    autoExportTime = scheduleCalendar.getTimeInMillis();
                    GregorianCalendar now2 = new GregorianCalendar();
                    now2.setTime(new Date());
                    // A time that has already passed today is moved to the same time tomorrow by
                    // adding 86400000 ms. Because of this, the 15 second check below is true only
                    // in the 15 seconds just before the scheduled time.
                    if ( scheduleCalendar.before(now2) )
                        autoExportTime += 24*60*60*1000;
                    // The 15000 ms margin counts a time as reached when it falls before the next
                    // 10 second tick would see it.
                    if ( Message.this.settings.autoExport.enabled && now+15000 >= autoExportTime )
                        Message.this.autoExportArchives(Message.this.settings.autoExport);

                    // The same calendar object is reused for the daily upload time, which is also
                    // given in minutes after midnight and is likewise moved to tomorrow once it
                    // has passed.
                    scheduleCalendar.set(Calendar.HOUR_OF_DAY, Message.this.settings.dailyUploadTime / 60);
                    scheduleCalendar.set(Calendar.MINUTE, Message.this.settings.dailyUploadTime % 60);
                    scheduleCalendar.set(Calendar.SECOND, 0);
                    long nextTime2 = scheduleCalendar.getTimeInMillis();
                    if ( scheduleCalendar.before(now2) )
                        nextTime2 += 24*60*60*1000;

                    // Renewal is checked on every tick while an own key exists. If it fails, the
                    // error goes to the frame and the mailer, and continue skips the rest of the
                    // tick, including any upload.
                    try {
                        if ( Message.this.getKeyStore().containsAlias("ownKey") )
                            Message.this.renewCertificate();
                    } catch ( Exception ex ) {
                        ex.printStackTrace();
                        frame.logError(ex.getMessage());
                        Message.this.logError(ex);
                        continue;
                    }
                    // Either trigger starts a pass: the periodic one once uploadInterval has
                    // elapsed since prevTime, or the daily one during the 15 seconds before
                    // dailyUploadTime.
                    if ( (Message.this.settings.periodicUpload && now+15000 >= nextTime) || (Message.this.settings.dailyUpload && now+15000 >= nextTime2) ) {
                        try {
                            // Uploads run only when an own key entry exists and every test mode is
                            // off. Otherwise the thread waits 30 seconds and continues without
                            // touching prevTime, so the periodic trigger remains due.
                            if ( Message.keyStore.isKeyEntry("ownKey") && !Message.this.settings.textSettings.testMode && !Message.this.settings.htmlSettings.isTestMode() && !Message.this.settings.pclSettings.testMode ) {
                                // Passing true makes this call block behind a pass that is already
                                // running instead of dropping the scheduled run.
                                Message.this.runWork(true);
                            } else {
                                try {
                                    Thread.sleep(30000);
                                    continue;
                                } catch ( Throwable ex2 ) { }
                            }
                            prevTime = now;
                        } catch ( Throwable t ) {
                            t.printStackTrace();
                            Message.this.errorReporter.report(Message.this.settings.errorMailSettings, t);
                            try { Thread.sleep(30000); } catch ( Throwable ex3 ) { }
                        }
                        frame.setOperationAndStatus(messages.getString(" frame_Status"), "");
                        try { Thread.sleep(3000); } catch ( InterruptedException e ) { }
                        frame.setOperationAndStatus(messages.getString(" frame_Status"), "");
                    }
                }
            }
        }).start();
    }

    /**
     * Uploads every ASC file found in the sender's folder for gateways that are active for ASC and
     * not removed. Each file takes a new document number and is signed with the own key, together
     * with any TIFF attachments. It is encrypted for the gateway certificate into a temporary zip
     * that also holds a manifest and the signature, uploaded with an .ascdone marker, then deleted
     * and optionally archived. The method is synchronized with the other synchronized upload
     * methods of this instance.
     */
    synchronized void uploadAsc(GatewayConfig s, SenderConfig sender) throws Throwable {
        System.err.println("Upload ASC");
        File folder = new File(sender.folder);
        ArrayList<FileBatch> fileBatches = new ArrayList<FileBatch>();
        ArrayList<NameEntry> gateways = new ArrayList<NameEntry>();
        // A single filter object is reused. It is set to each gateway's ASC identifier and suffix
        // before that gateway's folder scan.
        NameFileFilter filter = new NameFileFilter();
        for ( NameEntry nameEntry : settings.gatewayNames.values() ) {
            if ( nameEntry.isGatewayRemoved() || !nameEntry.isActive("ASC") )
                continue;
            filter.setPrefix(nameEntry.getIdentifier("ASC"));
            filter.setSuffix(nameEntry.getSuffix("ASC"));
            // When spoolDirHasSubdirs is set, the scan also covers subfolders. The batches and
            // their gateways go into two parallel lists, so index i of one list belongs to index i
            // of the other.
            FileBatch fileBatch = FileUtil.scanFolder(folder, s.spoolDirHasSubdirs, filter);
            if ( fileBatch.files == null || fileBatch.files.length == 0 ) {
                continue;
            }
            fileBatches.add(fileBatch);
            gateways.add(nameEntry);
        }
        // When nothing matched, the method returns before it logs a processed count or changes the
        // status line.
        if ( fileBatches.size() == 0 ) {
            return;
        }
        int processed = 0;
        for ( int i = 0; i < fileBatches.size(); i++ ) {
            FileBatch fileBatch = fileBatches.get(i);
            File files[] = fileBatch.files;
            String gw = gateways.get(i).getName();
            // One uploader is used per gateway batch. It is created on the first file that passes
            // canUpload and reset after the batch.
            MessageUploader uploader = null;
            for ( int j = 0; j < files.length; j++ ) {
                // The counter from before this file is kept so the handlers below can tell whether
                // this iteration advanced it.
                int oldFileCounter = sender.documentCounter;
                boolean uploaded = false;
                File zipFile = null;
                File archiveZipFile = null;
                ZipOutputStream zOutStream = null;
                ZipOutputStream archiveZipStream = null;
                Signature sign = null;
                try {
                    frame.setOperationAndStatus(MessageFormat.format(messages.getString(" frame_Status2"), files[j].getName()), "");
                    // A locked file, an unknown gateway or a gateway whose certificate is not in
                    // the key store is skipped before any document number is used.
                    if ( !canUpload(files[j], gw, s) ) {
                        continue;
                    }

                    // A number that already exists in the archive database would give two
                    // documents the same id, so the file fails here, before the counter moves.
                    if ( archiveDatabase != null && archiveDatabase.hasEntry(sender.id, sender.documentCounter) )
                        throw new Exception("Error obtaining a new document number : document with id " + (sender.documentCounter) +
                            " already exists in archive for sender " + sender.id + "!");

                    if ( uploader == null ) {
                        uploader = new MessageUploader(s, sender.id, gw);
                    }
                    // The name joins sender id, receiver id, today's date, the current document
                    // number and the version id. For example, sender S1, receiver R9 and counter
                    // 17 give S1_R9_<dd.MM.yyyy>_17_<version id>.asc.
                    String baseName = sender.id + "_" + s.receiverId + "_" +
                        new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "_" +
                        sender.documentCounter + '_' + versionId() + ".asc";
                    // The counter is advanced and persisted before the upload starts, and the
                    // handlers below decrement it again when the upload did not finish.
                    sender.documentCounter++;
                    saveSettingsDefault();

                    frame.setStatus(messages.getString("initialize_Signature_Message"));
                    // Only NoSuchAlgorithmException is handled here, and it ends the whole ASC run
                    // after logging. Errors from reading the key go to the outer handlers.
                    try {
                        sign = Signature.getInstance("MD5WithRSA");
                        System.err.println("Signature init");
                        sign.initSign((PrivateKey)keyStore.getKey("ownKey", storePassword));
                    } catch ( NoSuchAlgorithmException ex ) {
                        String errMsg = messages.getString("Fatal_error_initializing_signature_ASC");
                        frame.logError(errMsg);
                        ex.printStackTrace();
                        logError(errMsg, ex);
                        return;
                    }

                    // The whole file is held in memory because the same bytes are signed,
                    // encrypted and archived. The buffer size comes from the file length cast to
                    // int.
                    FileInputStream fis = new FileInputStream(files[j]);
                    byte rawData[] = new byte[(int)files[j].length()];
                    fis.read(rawData);
                    fis.close();

                    List<File> txtAttachments;
                    byte buf[] = null;
                    // ps=false makes dialog mode use the ASC converter. The attachment files that
                    // are found are packed into one buffer by TiffComposer.encodeAll.
                    if ( (txtAttachments = findAttachments(s, sender, files[j], files[j].getName(), rawData, false)) != null
                            && !txtAttachments.isEmpty() )
                    {
                        buf = TiffComposer.encodeAll(txtAttachments);
                    }

                    frame.setStatus(messages.getString("frame_Status3"));
                    // The signature covers the ASC bytes followed by the attachment buffer when
                    // there is one, in that order.
                    sign.update(rawData);
                    // The temporary zip is deleted in the finally block whether or not the upload
                    // succeeds.
                    zipFile = File.createTempFile("MSG_for_upload_", ".zip");
                    zOutStream = new ZipOutputStream(new FileOutputStream(zipFile));
                    
                    frame.setStatus(messages.getString("frame_Status4"));
                    // Document data is stored encrypted for the gateway certificate, while the
                    // manifest and signature entries are stored as plain bytes.
                    addEncryptedZipEntry(zOutStream, gw, rawData, baseName);

                    if ( buf != null ) {
                        String tiffName = baseName + ".tif";

                        frame.setStatus(messages.getString("frame_Status_Signing_tiff_attachment"));
                        sign.update(buf);

                        frame.setStatus(messages.getString("frame_Status_Adding_tiff_attachment"));
                        addEncryptedZipEntry(zOutStream, gw, buf, tiffName);
                    }

                    // The manifest is Properties text that records the source type and the client
                    // version.
                    Properties attributes = new Properties();
                    attributes.setProperty("Source", "ASC");
                    attributes.setProperty("ClientVer", "Message " + messages.getString("version"));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    attributes.store(baos, "Message Upload Manifest");
                    baos.close();

                    addZipEntry(zOutStream, baos.toByteArray(), "Manifest");

                    frame.setStatus(messages.getString("frame_Status5"));
                    // sign() is called only after all updates. The signature entry takes the
                    // document name with .sign appended.
                    addZipEntry(zOutStream, sign.sign(), baseName + ".sign");
                    zOutStream.finish();
                    zOutStream.flush();
                    zOutStream.close();

                    // The zip is uploaded first and a one-byte .ascdone marker after it, so the
                    // marker goes up only after the zip upload call has returned.
                    uploader.uploadFile(zipFile, baseName + ".zip");
                    uploader.uploadBytes(new byte[1], baseName + ".ascdone");
                    // From here on the document counts as sent. Later failures, such as in
                    // deleting or archiving, no longer roll back the counter.
                    uploaded = true;
                    processed++;
                    // A sent file that cannot be deleted is only reported on stderr.
                    if ( !files[j].delete() )
                        System.err.println("Could not delete sent file: " + files[j].getName());

                    deleteAttachments(txtAttachments, s);
                    // In subfolder mode the batch counts the files still to handle in each folder.
                    // When a folder's count reaches 0, the folder is removed. For example, a
                    // folder with 2 matched files goes 2 -> 1 -> 0 and is deleted after its second
                    // upload.
                    if ( s.spoolDirHasSubdirs && !files[j].getParentFile().equals(new File(sender.folder)) ) {
                        int cnt = fileBatch.countsByFolder.get(files[j].getParent()) - 1;
                        fileBatch.countsByFolder.put(files[j].getParent(), cnt);
                        if ( cnt == 0 ) {
                            boolean deleted = false;
                            try { deleted = Closer.deleteDirectory(files[j].getParentFile()); } catch ( Throwable t ) { }
                            if ( !deleted )
                                System.err.println("Failed to delete " + files[j].getParent() + " directory after uploading file(s)");
                        }
                    }

                    // Archiving writes the unencrypted data into a second temporary zip, which
                    // saveArchive moves into the archive folder together with a manifest. Errors
                    // here are logged but do not undo the upload.
                    if ( sender.archiveEnabled ) {
                        try {
                            archiveZipFile = File.createTempFile("MSG_for_archive_", ".zip");
                            archiveZipStream = new ZipOutputStream(new FileOutputStream(archiveZipFile));
                            addZipEntry(archiveZipStream, rawData, baseName);

                            Properties manifest = new Properties();
                            if ( buf != null ) {
                                String tiffName = baseName + ".tif";
                                addZipEntry(archiveZipStream, buf, tiffName);
                                manifest.put("attachment", tiffName);
                            }

                            archiveZipStream.finish();
                            archiveZipStream.flush();
                            archiveZipStream.close();
                            manifest.put("txt", baseName);
                            manifest.put("filename", baseName);
                            manifest.put("ReceiverId", s.receiverId);
                            manifest.put("isSplitTxt", "false");
                            manifest.put("gwId", gw);
                            manifest.put("senderID", sender.id);
                            manifest.put("UploadTime", uploadTimeFormat.format(new Date()));
                            // The counter has already been advanced, so the number used in
                            // baseName is documentCounter - 1.
                            manifest.put("invoiceNo", "" + (sender.documentCounter-1));
                            saveArchive(archiveZipFile, baseName, manifest, s.archiveFolder);
                        } catch ( Throwable ex ) { // local to archive
                            String errMsg = MessageResources.format("Error_saving_archive_", String.valueOf(oldFileCounter));
                            frame.logError(errMsg);
                            System.err.println(errMsg);
                            ex.printStackTrace();
                            logError(errMsg, ex);
                        }
                    }
                } catch ( RetryableException ex ) {
                    sender.documentCounter--;
                    saveSettingsDefault();
                    if ( ex.isRetryable() )
                        files[j].delete();
                } catch ( Exception ex ) {
                    frame.setStatus(ex.toString());
                    frame.logError(MessageResources.format("Error_uploading_files", ex.getMessage()));
                    logError("Error uploading file: " + files[j].getName(), ex);
                    ex.printStackTrace();
                    if ( sender.documentCounter != oldFileCounter && !uploaded ) {
                        sender.documentCounter--;
                        saveSettingsDefault();
                    }
                } catch ( Throwable t ) {
                    frame.logError(MessageResources.format("Error_uploading_files", t.getMessage()));
                    if ( sender.documentCounter != oldFileCounter && !uploaded ) {
                        sender.documentCounter--;
                        saveSettingsDefault();
                    }
                    throw t;
                } finally {
                    if ( zOutStream != null )
                        try { zOutStream.close(); } catch ( Exception ex ) { }
                    if ( zipFile != null && !zipFile.delete() ) {
                        System.err.println("Could not delete temp zip file for upload");
                    }
                    if ( archiveZipFile != null && archiveZipFile.exists() ) {
                        if ( archiveZipStream != null )
                            try { archiveZipStream.close(); } catch ( Exception ex ) { }
                        if ( !archiveZipFile.delete() )
                            System.err.println("Could not delete temp archive file");
                    }
                }
            }

            // The uploader is reset after each gateway batch that created one, whether or not a
            // file in it was uploaded.
            if ( uploader != null ) {
                try { uploader.reset(); }
                catch ( Exception ex ) {
                    System.out.println(MessageFormat.format(messages.getString("Unexpected_error"), ex.getMessage()));
                }
            }
        }

        // The count includes only the files that were actually uploaded.
        frame.logInfo(MessageFormat.format(messages.getString("Processed_asc"), processed));

        frame.setStatus(messages.getString(" frame_Status3"));
        frame.setStatus(messages.getString(" frame_Status4"));
        System.err.println("Upload ASC done");
    }

    /**
     * Write access is tested by creating and deleting a temporary file. Any failure, including a
     * missing folder, gives false.
     */
    private boolean canCreateIn(File folder) {
        try {
            return File.createTempFile("TST", "tst", folder).delete();
        } catch ( Throwable t ) { return false; }
    }

    /**
     * Run the main operation for all senders.
     * @param force true to wait for an already running pass instead of skipping this one
     */
    void runWork(boolean force) throws Throwable {
        // A non-forced call returns at once, without logging, while another thread holds the lock.
        // A forced call blocks until that pass ends.
        if ( !force ) {
            if ( !processLock.tryLock() ) {
                return;
            }
        } else {
            processLock.lock();
        }
        try {
            // The run controls stay disabled while processSenders runs, and the finally block
            // enables them again even when it throws.
            frame.setRunEnabled(false);
            processSenders();
        } finally {
            processLock.unlock();
            frame.setRunEnabled(true);
        }
    }

    /**
     * Handles each sender in the configured order: it checks the folder, prints pending TIFFs,
     * runs the converters into a ConvertedMaps, then uploads ASC files and PS and PDF files. A
     * converter failure skips the rest of that sender only, while a Throwable rethrown by
     * uploadAsc or uploadPs ends the whole loop.
     */
    private void processSenders() throws Throwable {
        System.err.println("Work Init");
        GatewayConfig s = settings;
        Iterator<SenderConfig> senderIter = s.senders.iterator();
        SenderConfig sender;
        while ( senderIter.hasNext() ) {
            sender = senderIter.next();
            frame.logInfo(MessageResources.format("Msg_Working_for_sender_", sender.id));

            File folder = new File(sender.folder);
            String errorId = null;
            // A missing folder and a folder without write permission are each logged and mailed
            // under their own message key, and the sender is skipped.
            if ( !folder.exists() )
                errorId = "Missing_folder";
            else if ( !canCreateIn(folder) )
                errorId = "Not_enough_permissions";
            if ( errorId != null ) {
                String message = MessageFormat.format(messages.getString("Error_uploading_files"),
                        MessageFormat.format(messages.getString(errorId), sender.folder));
                frame.logError(message);
                errorReporter.report(s.errorMailSettings, message);
                continue;
            }

            // TIFFs that failed to print on an earlier pass are tried again before new work
            // starts.
            if ( s.printSettings.isEnabled() )
                printPendingTiffs(sender);

            ConvertedMaps convertedFiles = new ConvertedMaps();

            // HTML
            ConversionResult htmlFiles = null;
            try {
                // Each pass hands the converter a fresh set, and deleteHtmlFiles works on this
                // field when HTML test mode is switched off.
                this.htmlFiles = new HashSet<File>();
                // HTML is converted when it is enabled and either HTML test mode is on or text
                // test mode is off, so text test mode on its own suppresses it. A skipped
                // converter still yields an empty ConversionResult, so each of the five keys gets
                // a result object.
                if ( s.htmlSettings.isEnabled() && (s.htmlSettings.isTestMode() || !s.textSettings.testMode) )
                    htmlFiles = new HtmlToPsConverter(this.htmlFiles, frame).convert(s, sender);
                else
                    htmlFiles = new ConversionResult();
            } catch ( Exception ex ) {
                errorReporter.report(s.errorMailSettings, ex);
                frame.logError(ex.getMessage());
                ex.printStackTrace();
                continue;
            }
            convertedFiles.put(ConvertedMaps.HTML, htmlFiles);

            // PDF
            ConversionResult pdfTextFiles = null;
            try {
                // PDF is converted only when it is enabled, not uploaded directly, and no test
                // mode is on. With direct upload, uploadPs picks up the PDF files instead.
                if ( !s.pdfEnabled || s.pdfDirectUpload || s.textSettings.testMode || s.htmlSettings.isTestMode() || s.pclSettings.testMode )
                    pdfTextFiles = new ConversionResult();
                else
                    pdfTextFiles = new PdfConverter(frame).convert(s, sender);
            } catch ( Exception ex ) {
                errorReporter.report(s.errorMailSettings, ex);
                frame.logError(ex.getMessage());
                ex.printStackTrace();
                continue;
            }
            convertedFiles.put(ConvertedMaps.PDF, pdfTextFiles);

            // PCL
            ConversionResult pclTextFiles = new ConversionResult();
            ConversionResult pclFiles = new ConversionResult();
            boolean hasPcl = false;
            try {
                // PCL runs when it is enabled and either PCL test mode is on or neither text nor
                // HTML test mode is on. conversionMode 0 goes through text, and any other value
                // goes through PDF.
                if ( s.pclEnabled && (s.pclSettings.testMode || (!s.textSettings.testMode && !s.htmlSettings.isTestMode())) ) {
                    this.pclFiles = new HashSet<File>();
                    if ( s.pclSettings.conversionMode == 0 ) {
                        // hasPcl makes the text step below run even when text is disabled, and the
                        // text converter receives pclTextFiles.
                        hasPcl = true;
                        pclTextFiles = new PclTextConverter(this.pclFiles, frame).convert(s, sender);
                    } else
                        pclFiles = new PclToPdfConverter(this.pclFiles, frame).convert(s, sender);
                }
            } catch ( Exception ex ) {
                errorReporter.report(s.errorMailSettings, ex);
                frame.logError(ex.getMessage());
                ex.printStackTrace();
                continue;
            }
            convertedFiles.put(ConvertedMaps.PCL_FROM_TEXT, pclTextFiles);
            convertedFiles.put(ConvertedMaps.PCL, pclFiles);

            // Text
            ConversionResult txtFiles = null;
            try {
                // A fresh set is used each pass, and deleteTextFiles works on it when text test
                // mode is switched off.
                textFiles = new HashSet<File>();
                if ( (s.textSettings.enabled && (s.textSettings.testMode || (!s.htmlSettings.isTestMode() && !s.pclSettings.testMode))) || hasPcl )
                    txtFiles = new TextFileConverter(pclTextFiles, textFiles, frame).convert(s, sender);
                else
                    txtFiles = new ConversionResult();
            } catch ( Exception ex ) {
                errorReporter.report(s.errorMailSettings, ex);
                frame.logError(ex.getMessage());
                ex.printStackTrace();
                continue;
            }
            convertedFiles.put(ConvertedMaps.TEXT, txtFiles);

            // ASC
            if ( !s.textSettings.testMode && !s.htmlSettings.isTestMode() && !s.pclSettings.testMode )
                uploadAsc(s, sender);

            // PS
            TempFileRegistry psFiles = null;
            // With psSplitPages above 0, the PS files are split into chunks first. The returned
            // registry keeps the renames that uploadPs uses to map split files back to the names
            // the converters know.
            if ( s.psSplitPages > 0 ) {
                psFiles = PostScriptUtil.splitPsFiles(s.gatewayNames, sender.folder, s.psSplitPages, s.psSplitPattern, s.psSplitOptions, false);
                psFiles.deleteTracked();
            }
            else
                psFiles = new TempFileRegistry();

            uploadPs(s, sender, convertedFiles, psFiles);
        }
    }

    /**
     * Each file in the print folder is read whole and printed. A file is deleted only when
     * printing succeeds and otherwise stays for the next pass.
     */
    private void printPendingTiffs(SenderConfig sender) {
        // print any tiffs that were generated earlier and not sent to the printer
        File printDir = new File(sender.folder, PRINT_DIR_NAME);
        if ( !printDir.exists() || !printDir.isDirectory() )
            return;
        File tiffFiles[] = printDir.listFiles();
        if ( tiffFiles == null || tiffFiles.length <= 0 )
            return;
        frame.logInfo(messages.getString("Print_unprinted_tiffs"));
        for ( int i = 0; i < tiffFiles.length; i++ ) {
            boolean keepFile = false;
            InputStream tiffStream = null;
            try {
                byte tiffData[] = new byte[(int)tiffFiles[i].length()];
                tiffStream = new FileInputStream(tiffFiles[i]);
                tiffStream.read(tiffData);
                printTiff(tiffData);
            } catch ( Throwable t ) {
                keepFile = true;
                System.err.println("Could not print tiff file: " + tiffFiles[i].getAbsolutePath());
                t.printStackTrace();
                String errMsg = MessageResources.format("Error_printing_tiff_", tiffFiles[i].getAbsolutePath());
                frame.logError(errMsg);
                logError(errMsg, t);
            } finally {
                if ( tiffStream != null ) try { tiffStream.close(); } catch ( Exception ex ) { }
                if ( !keepFile ) {
                    if ( !tiffFiles[i].delete() ) {
                        System.err.println("Could not delete tiff file after printing it: " + tiffFiles[i].getAbsolutePath());
                        String errMsg = MessageResources.format("Error_deleting_tiff_", tiffFiles[i].getAbsolutePath());
                        frame.logError(errMsg);
                        logError(errMsg);
                    }
                }
            }
        }
    }

    /**
     * Holds the conversion result for each source type of one sender pass, keyed by the byte
     * constants below. uploadPs, addConvertedEntry and resolveArchiveName look files up in it by
     * the name of the file being uploaded. get returns null for a type that was never put.
     */
    static class ConvertedMaps {
        static final byte PDF = 0;
        static final byte TEXT = 1;
        /**
         * Results of PCL converted through text. They are used to report text that came from PCL
         * as PCL and to archive the PCL data itself.
         */
        static final byte PCL_FROM_TEXT = 2;
        static final byte PCL = 3;
        static final byte HTML = 4;

        private final HashMap<Byte, ConversionResult> entries = new HashMap<Byte, ConversionResult>();

        void put(byte fileType, ConversionResult files) {
            entries.put(fileType, files);
        }

        ConversionResult get(byte fileType) {
            return entries.get(fileType);
        }
    }

    /**
     * Uploads native PS files, the internal PS written by the converters and, with direct PDF
     * upload, PDF files. Each is rendered to a TIFF with Ghostscript. Outside test mode, the TIFF
     * with any attachments and the original file are encrypted, signed and uploaded in one zip,
     * then the file is deleted, archived and optionally printed. In test mode the TIFF is only
     * shown in a preview window and the file is deleted.
     */
    void uploadPs(GatewayConfig s, SenderConfig sender, ConvertedMaps convertedFiles, TempFileRegistry psFiles) throws Throwable {
        System.err.println("Upload PS");
        File folder = new File(sender.folder);
        ArrayList<FileBatch> fileBatches = new ArrayList<FileBatch>();
        ArrayList<NameEntry> gateways = new ArrayList<NameEntry>();
        NameFileFilter filter = new NameFileFilter();
        for ( NameEntry nameEntry : settings.gatewayNames.values() ) {
            if ( nameEntry.isGatewayRemoved() )
                continue;
            // Gateways not active for PS are still scanned for converter output named
            // internal_<gateway>_*.ps_internal, so converted documents are sent to them as well.
            if ( nameEntry.isActive("PS") ) {
                filter.setPrefix(nameEntry.getIdentifier("PS"));
                filter.setSuffix(nameEntry.getSuffix("PS"));
            } else {
                filter.setPrefix("internal_" + nameEntry.getName() + "_");
                filter.setSuffix(".ps_internal");
            }
            FileBatch fileBatch = FileUtil.scanFolder(folder, s.spoolDirHasSubdirs, filter);
            if ( fileBatch.files != null && fileBatch.files.length != 0 ) {
                fileBatches.add(fileBatch);
                gateways.add(nameEntry);
            }
            // A gateway can appear twice in the lists, once for its PS batch and once for its PDF
            // batch.
            if ( s.pdfEnabled && s.pdfDirectUpload && nameEntry.isActive("PDF") ) {
                filter.setPrefix(nameEntry.getIdentifier("PDF"));
                filter.setSuffix(nameEntry.getSuffix("PDF"));
                fileBatch = FileUtil.scanFolder(folder, s.spoolDirHasSubdirs, filter);
                if ( fileBatch.files != null && fileBatch.files.length != 0 ) {
                    fileBatches.add(fileBatch);
                    gateways.add(nameEntry);
                }
            }
        }
        if ( fileBatches.size() == 0 ) {
            return;
        }
        // Created on the first test mode file and reused by every later batch in this call.
        InvoicePreviewFrame invoicePreview = null;
        int processed = 0;
        for ( int i = 0; i < fileBatches.size(); i++ ) {
            FileBatch fileBatch = fileBatches.get(i);
            File files[] = fileBatch.files;
            NameEntry nameEntry = gateways.get(i);
            String gw = nameEntry.getName();
            MessageUploader uploader = null;
            for ( int j = 0; j < files.length; j++ ) {
                int oldFileCounter = sender.documentCounter;
                boolean uploaded = false;
                File zipFile = null;
                File archiveZipFile = null;
                ZipOutputStream zOutStream = null;
                ZipOutputStream archiveZipStream = null;
                try {
                    // In test mode only files produced by this pass's text, HTML or PCL conversion
                    // are previewed. Split file names are mapped back first, and any other file is
                    // left in place.
                    if ( settings.textSettings.testMode || settings.htmlSettings.isTestMode() || settings.pclSettings.testMode ) {
                        String fName = files[j].getName();
                        if ( psFiles.hasRename(fName) )
                            fName = psFiles.getRename(fName);
                        if ( !convertedFiles.get(ConvertedMaps.TEXT).hasFile(fName) && !convertedFiles.get(ConvertedMaps.HTML).hasFile(fName) && !convertedFiles.get(ConvertedMaps.PCL).hasFile(fName) )
                            continue;
                    }
                    frame.setOperationAndStatus(MessageFormat.format(messages.getString(" frame_Status2"), files[j].getName()), "");
                    if ( !canUpload(files[j], gw, s) ) {
                        continue;
                    }
                    if ( uploader == null ) {
                        uploader = new MessageUploader(s, sender.id, gw);
                    }
                    // Unlike the ASC name, this one has no extension. The main document entry is
                    // named baseName and the TIFF entry baseName_1.tiff.
                    String baseName = sender.id + "_" + s.receiverId + "_" +
                        new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "_" +
                        sender.documentCounter + '_' + versionId();
                    Signature signTiff = null;
                    Signature signPs = null;

                    // Outside test mode a document number is taken and two signatures are
                    // prepared. In test mode both stay null and no number is used.
                    if ( !s.textSettings.testMode && !s.htmlSettings.isTestMode() && !s.pclSettings.testMode ) {
                        if ( archiveDatabase != null && archiveDatabase.hasEntry(sender.id, sender.documentCounter) )
                            throw new Exception("Error obtaining a new document number : document with id " + sender.documentCounter +
                                " already exists in archive for sender " + sender.id + "!");
                        sender.documentCounter++;
                        saveSettingsDefault();

                        frame.setStatus(messages.getString("initialize_Signature_Message"));
                        try {
                            System.err.println("Signature:init");
                            // signPs goes with the _1.tiff entry and covers only the TIFF bytes.
                            // signTiff covers the TIFF bytes followed by the original file and
                            // becomes the main .sign entry.
                            signTiff = Signature.getInstance("MD5WithRSA");
                            signTiff.initSign((PrivateKey)keyStore.getKey("ownKey", storePassword));

                            signPs = Signature.getInstance("MD5WithRSA");
                            signPs.initSign((PrivateKey)keyStore.getKey("ownKey", storePassword));
                        } catch ( NoSuchAlgorithmException ex ) {
                            String errMsg = messages.getString("Fatal_error_initializing_signature_PS");
                            frame.logError(errMsg);
                            ex.printStackTrace();
                            logError(errMsg, ex);
                            return;
                        }
                    }

                    // A file counts as PDF when direct PDF upload is on, the gateway is active for
                    // PDF, and the name matches its PDF identifier and suffix, ignoring case. For
                    // example, identifier INV and suffix .pdf match inv_0042.PDF.
                    boolean isPdf = s.pdfEnabled && s.pdfDirectUpload && nameEntry.isActive("PDF") &&
                        files[j].getName().toLowerCase().startsWith(nameEntry.getIdentifier("PDF").toLowerCase()) &&
                        files[j].getName().toLowerCase().endsWith(nameEntry.getSuffix("PDF").toLowerCase());
                    // With pdfToPsForTiff, the configured command first converts the PDF to a
                    // temporary PS file in the same folder, and Ghostscript renders that file. The
                    // temporary file is deleted even on failure, and a non-zero exit code aborts
                    // this file.
                    if ( isPdf && s.pdfToPsForTiff ) {
                        File psTempFile = null;
                        try {
                            System.err.println("Converting pdf file to ps for tiff generation");
                            psTempFile = File.createTempFile("MSG_pdf2ps_attach", ".ps", files[j].getParentFile());
                            int retValue = ProcessRunner.run(new String[] { settings.pdfToPsCommand, files[j].getAbsolutePath(),
                                psTempFile.getAbsolutePath() }, null);
                            if ( retValue != 0 )
                                throw new IOException("Error generating ps from pdf. Return code " + retValue);
                            runGhostscript(psTempFile, s.ignoreGhostscriptErrors);
                        } finally {
                            if ( psTempFile != null )
                                psTempFile.delete();
                        }
                    } else
                        runGhostscript(files[j], s.ignoreGhostscriptErrors);

                    // Ghostscript writes invoice.tif into the folder of its input. That is the
                    // original's folder in both branches, because the temporary PS is created
                    // there too.
                    File tiffFile = new File(files[j].getParentFile(), "invoice.tif");
                    // Orientation is read from the original file even when the TIFF was rendered
                    // from a converted PS.
                    int psOrientation = PostScriptUtil.detectOrientation(files[j]);
                    // The composed bytes, with the sender's header, footer and logo, are the TIFF
                    // that is signed, uploaded, archived, printed or previewed.
                    byte[] tiffContents = TiffComposer.compose(sender.tiffHeader, sender.tiffFooter, sender.tiffLogo, tiffFile, psOrientation, frame);

                    if ( !s.textSettings.testMode && !s.htmlSettings.isTestMode() && !s.pclSettings.testMode ) {
                        // Split files are mapped back to their names before splitting so that
                        // converter lookups by name succeed.
                        String fileName = files[j].getName();
                        if ( psFiles.hasRename(fileName) )
                            fileName = psFiles.getRename(fileName);

                        // Attachments are looked up by the name the converters report for the
                        // source file, or by the file name with its internal_<gateway>_ prefixes
                        // removed.
                        String fileNameToUse = resolveArchiveName(convertedFiles, fileName, gw);
                        List<File> txtAttachments;
                        // The attachments are merged into tiffContents before signing, so the
                        // signed and uploaded TIFF includes them.
                        if ( (txtAttachments = findAttachments(s, sender, files[j], fileNameToUse, tiffContents, true)) != null && !txtAttachments.isEmpty() )
                            tiffContents = TiffComposer.encodeWithFirst(tiffContents, txtAttachments);
                        frame.setStatus(messages.getString("frame_Status10"));
                        // The explicit NullPointerException is caught by the RuntimeException
                        // handler, which aborts the whole method.
                        if ( signTiff == null || signPs == null )
                            throw new NullPointerException();
                        signTiff.update(tiffContents);
                        signPs.update(tiffContents);
                        zipFile = File.createTempFile("MSG_for_upload_", ".zip");
                        zOutStream = new ZipOutputStream(new FileOutputStream(zipFile));
                        frame.setStatus(messages.getString(" frame_Status6"));
                        addEncryptedZipEntry(zOutStream, gw, tiffContents, baseName + "_1.tiff");
                        addZipEntry(zOutStream, signPs.sign(), baseName + "_1.tiff.sign");
                        frame.setStatus(messages.getString("frame_Status11"));

                        // The original PS or PDF bytes are read whole. They are signed after the
                        // TIFF and uploaded and archived unchanged.
                        FileInputStream fis = new FileInputStream(files[j]);
                        byte[] byteContents = new byte[(int)files[j].length()];
                        fis.read(byteContents);
                        fis.close();
                        signTiff.update(byteContents);
                        Properties attributes = new Properties();
                        // The Source value is chosen in the order HTML, PDF, PCL, text, then PS,
                        // by looking the file name up in each conversion result.
                        if ( convertedFiles.get(ConvertedMaps.HTML).hasFile(files[j].getName()) )
                            attributes.setProperty("Source", "HTML");
                        else if ( isPdf || convertedFiles.get(ConvertedMaps.PDF).hasFile(files[j].getName()) )
                            attributes.setProperty("Source", "PDF");
                        else if ( convertedFiles.get(ConvertedMaps.PCL).hasFile(files[j].getName()) )
                            attributes.setProperty("Source", "PCL");
                        else if ( convertedFiles.get(ConvertedMaps.TEXT).hasFile(files[j].getName()) ) {
                            // text split out of a PCL file is reported as PCL
                            if ( convertedFiles.get(ConvertedMaps.PCL_FROM_TEXT).hasFile(
                                    convertedFiles.get(ConvertedMaps.TEXT).getFileName(files[j].getName())) )
                            {
                                attributes.setProperty("Source", "PCL");
                            } else
                                attributes.setProperty("Source", "TXT");
                        } else
                            attributes.setProperty("Source", "PS");

                        // Type PDF is set only for directly uploaded PDF files, not for PDF
                        // converted to PS.
                        if ( isPdf )
                            attributes.setProperty("Type", "PDF");
                        attributes.setProperty("ClientVer", "Message " + messages.getString("version"));
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        attributes.store(baos, "Message Upload Manifest");
                        baos.close();
                        addZipEntry(zOutStream, baos.toByteArray(), "Manifest");
                        frame.setStatus(messages.getString(" frame_Status7"));
                        // The original is stored encrypted under baseName with no extension, and
                        // its signature under baseName.sign.
                        addEncryptedZipEntry(zOutStream, gw, byteContents, baseName);
                        frame.setStatus(messages.getString("frame_Status5"));
                        addZipEntry(zOutStream, signTiff.sign(), baseName + ".sign");
                        zOutStream.finish();
                        zOutStream.flush();
                        zOutStream.close();

                        frame.setStatus(messages.getString(" frame_Status8"));
                        uploader.uploadFile(zipFile, baseName + ".zip");
                        // PS and PDF uploads end with a .done marker, whereas ASC uploads use
                        // .ascdone.
                        uploader.uploadBytes(new byte[1], baseName + ".done");
                        uploaded = true;
                        processed++;
                        if ( !files[j].delete() )
                            System.err.println("Could not delete sent file: " + files[j].getName());
                        deleteAttachments(txtAttachments, s);
                        if ( s.spoolDirHasSubdirs && !files[j].getParentFile().equals(new File(sender.folder)) ) {
                            int cnt = fileBatch.countsByFolder.get(files[j].getParent()) - 1;
                            fileBatch.countsByFolder.put(files[j].getParent(), cnt);
                            if ( cnt == 0 ) {
                                boolean deleted = false;
                                try { deleted = Closer.deleteDirectory(files[j].getParentFile()); } catch ( Throwable t ) { }
                                if ( !deleted )
                                    System.err.println("Failed to delete " + files[j].getParent() + " directory after uploading file(s)");
                            }
                        }
                        // The archive holds the TIFF as .tif, the original as .pdf or .ps, and the
                        // converted source chosen by addConvertedEntry, which also records that
                        // source's name in the manifest.
                        if ( sender.archiveEnabled ) {
                            try {
                                archiveZipFile = File.createTempFile("MSG_for_archive_", ".zip");
                                archiveZipStream = new ZipOutputStream(new FileOutputStream(archiveZipFile));
                                addZipEntry(archiveZipStream, tiffContents, baseName + ".tif");
                                String fileExt;
                                if ( isPdf )
                                    fileExt = "pdf";
                                else fileExt = "ps";
                                addZipEntry(archiveZipStream, byteContents, baseName + "." + fileExt);
                                Properties manifest = new Properties();
                                addConvertedEntry(convertedFiles, files[j].getName(), archiveZipStream, manifest);

                                archiveZipStream.finish();
                                archiveZipStream.flush();
                                archiveZipStream.close();
                                manifest.setProperty("orientation", String.valueOf(psOrientation));
                                manifest.put(fileExt, baseName + '.' + fileExt);
                                manifest.put("filename", baseName + '.' + fileExt);
                                manifest.put("ReceiverId", s.receiverId);
                                manifest.put("gwId", gw);
                                manifest.put("senderID", sender.id);
                                manifest.put("UploadTime", uploadTimeFormat.format(new Date()));
                                manifest.put("invoiceNo", "" + (sender.documentCounter - 1));
                                // True when the file came from the text converter.
                                manifest.put("isSplitTxt", "" + convertedFiles.get(ConvertedMaps.TEXT).hasFile(files[j].getName()));
                                saveArchive(archiveZipFile, baseName, manifest, s.archiveFolder);
                            } catch ( Throwable ex ) { // local to archive
                                String errMsg = MessageResources.format("Error_saving_archive_", String.valueOf(oldFileCounter));
                                frame.logError(errMsg);
                                System.err.println(errMsg);
                                ex.printStackTrace();
                                logError(errMsg, ex);
                            }
                        }
                        // A TIFF that fails to print is written to the sender's print folder so
                        // printPendingTiffs can retry it on the next pass, and the error is
                        // rethrown. By then uploaded is already true, so the handlers below keep
                        // the document number.
                        if ( settings.printSettings.isEnabled() ) {
                            frame.logInfo(MessageFormat.format(messages.getString("Printing_tiff_for_file"), files[j].getName()));
                            try {
                                printTiff(tiffContents);
                            } catch ( Throwable ex ) {
                                frame.logError( MessageResources.format("Tiff_printing_error_", ex.getLocalizedMessage()) );
                                File printDir = new File(sender.folder, PRINT_DIR_NAME);
                                printDir.mkdir();
                                if ( printDir.exists() && printDir.isDirectory() ) {
                                    try {
                                        FileOutputStream fos = new FileOutputStream(new File(printDir, baseName + ".tiff"));
                                        fos.write(tiffContents);
                                        fos.close();
                                    } catch ( Exception ex2 ) {
                                        ex2.printStackTrace();
                                        frame.logError(messages.getString("Error_writing_tiff_to_disk"));
                                        logError(messages.getString("Error_writing_tiff_to_disk"), ex2);
                                    }
                                } else {
                                    System.err.println("Could not create directory for unprinted tiffs");
                                    frame.logError(messages.getString("Error_creating_dir_for_unprinted_tiffs"));
                                    logError(messages.getString("Error_creating_dir_for_unprinted_tiffs"));
                                }
                                throw ex;
                            }
                        }
                    } else {
                        // A single preview window collects every TIFF rendered in test mode during
                        // this call, and the source file is deleted after it has been previewed.
                        if ( invoicePreview == null ) {
                            invoicePreview = new InvoicePreviewFrame();
                            invoicePreview.addInvoice(tiffContents);
                            invoicePreview.setSize(500, 500);
                            invoicePreview.setVisible(true);
                        } else {
                            invoicePreview.addInvoice(tiffContents);
                            invoicePreview.setVisible(true);
                        }
                        files[j].delete();
                    }
                } catch ( RetryableException ex ) {
                    sender.documentCounter--;
                    saveSettingsDefault();
                    if ( ex.isRetryable() )
                        files[j].delete();
                } catch ( RuntimeException ex ) {
                    ex.printStackTrace();
                    frame.logError(ex.getMessage());
                    logError("Error uploading PS file " + files[j].getName() + ". Aborting!", ex);
                    if ( uploader != null ) {
                        try { uploader.reset(); }
                        catch ( Exception exx ) {
                            System.out.println(MessageFormat.format(messages.getString("Unexpected_error"), exx.getMessage()));
                        }
                    }
                    if ( sender.documentCounter != oldFileCounter && !uploaded ) {
                        sender.documentCounter--;
                        saveSettingsDefault();
                    }
                    return;
                } catch ( Exception ex ) {
                    frame.setStatus(ex.toString());
                    frame.logError(MessageResources.format("Error_uploading_files", ex.getMessage()));
                    logError("Error uploading file: " + files[j].getName(), ex);
                    ex.printStackTrace();
                    if ( uploader != null ) {
                        try { uploader.reset(); }
                        catch ( Exception exx ) {
                            System.out.println(MessageFormat.format(messages.getString("Unexpected_error"), exx.getMessage()));
                        }
                    }
                    if ( sender.documentCounter != oldFileCounter && !uploaded ) {
                        sender.documentCounter--;
                        saveSettingsDefault();
                    }
                } catch ( Throwable t ) {
                    frame.logError(MessageResources.format("Error_uploading_files", t.getMessage()));
                    if ( sender.documentCounter != oldFileCounter && !uploaded) {
                        sender.documentCounter--;
                        saveSettingsDefault();
                    }
                    throw t;
                } finally {
                    if ( zOutStream != null )
                        try { zOutStream.close(); } catch ( Exception ex ) { }
                    if ( zipFile != null && !zipFile.delete() ) {
                        System.err.println("Could not delete temp zip file for upload");
                    }
                    if ( archiveZipFile != null && archiveZipFile.exists() ) {
                        if ( archiveZipStream != null )
                            try { archiveZipStream.close(); } catch ( Exception ex ) { }
                        if ( !archiveZipFile.delete() )
                            System.err.println("Could not delete temp archive file");
                    }
                }
            }

            if ( uploader != null ) {
                try { uploader.reset(); }
                catch ( Exception ex ) {
                    System.out.println(MessageFormat.format(messages.getString("Unexpected_error"), ex.getMessage()));
                }
            }
        }

        frame.logInfo(MessageFormat.format(messages.getString("Processed"), processed));

        frame.setStatus(messages.getString(" frame_Status3"));
        frame.setStatus(messages.getString(" frame_Status4"));
    }

    /**
     * Returns false, with a log entry, for a locked file, for a gateway the settings do not know
     * and for a gateway without an entry in the key store. An error while checking the key store
     * also gives false.
     */
    private boolean canUpload(File file, String gw, GatewayConfig s) {
        if ( FileUtil.skipIfLocked(file, frame) )
            return false;

        if ( s.get(gw) == null ) {
            String errMsg = MessageFormat.format(messages.getString("Unknown_gateway_skipping"), gw, file.getName());
            frame.logError(errMsg);
            logError(errMsg);
            return false;
        }

        try {
            if ( keyStore.containsAlias(gw) )
                return true;
            else {
                String errMsg = MessageFormat.format(messages.getString("The_key_of_gateway"), gw, file.getName());
                frame.logError(errMsg);
                logError(errMsg);
                return false;
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
            String errMsg = MessageFormat.format(messages.getString("Error_checking_for_key_of_gateway"), gw, file.getName());
            frame.logError(errMsg);
            logError(errMsg);
            return false;
        }
    }

    /**
     * Adds to the archive zip the converted source that produced fileName, checking HTML, PDF, PCL
     * and text in that order, and records the source's name under a matching manifest key. Text
     * that came from PCL is archived as its PCL data under sourcePCL. A name found in no result
     * adds nothing.
     */
    private void addConvertedEntry(ConvertedMaps convertedFiles, String fileName, ZipOutputStream zOutStream, Properties attributes) throws IOException {
        if ( convertedFiles.get(ConvertedMaps.HTML).hasFile(fileName) ) {
            byte buf[] = convertedFiles.get(ConvertedMaps.HTML).getFileData(fileName);
            String name = convertedFiles.get(ConvertedMaps.HTML).getFileName(fileName);
            addZipEntry(zOutStream, buf, name);
            attributes.put("sourceHTML", name);
        } else if ( convertedFiles.get(ConvertedMaps.PDF).hasFile(fileName) ) {
            byte buf[] = convertedFiles.get(ConvertedMaps.PDF).getFileData(fileName);
            String name = convertedFiles.get(ConvertedMaps.PDF).getFileName(fileName);
            addZipEntry(zOutStream, buf, name);
            attributes.put("sourcePDF", name);
        } else if ( convertedFiles.get(ConvertedMaps.PCL).hasFile(fileName) ) {
            byte buf[] = convertedFiles.get(ConvertedMaps.PCL).getFileData(fileName);
            String name = convertedFiles.get(ConvertedMaps.PCL).getFileName(fileName);
            addZipEntry(zOutStream, buf, name);
            attributes.put("sourcePCL", name);
        } else if ( convertedFiles.get(ConvertedMaps.TEXT).hasFile(fileName) ) {
            String name = convertedFiles.get(ConvertedMaps.TEXT).getFileName(fileName);
            if ( convertedFiles.get(ConvertedMaps.PCL_FROM_TEXT).hasFile(name) ) {
                byte buf[] = convertedFiles.get(ConvertedMaps.PCL_FROM_TEXT).getFileData(name);
                String pclName = convertedFiles.get(ConvertedMaps.PCL_FROM_TEXT).getFileName(name);
                addZipEntry(zOutStream, buf, pclName);
                attributes.put("sourcePCL", pclName);
            } else {
                // The text data is fetched by the uploaded file's name, while the entry is named
                // after the text source.
                addZipEntry(zOutStream, convertedFiles.get(ConvertedMaps.TEXT).getFileData(fileName), name);
                attributes.put("sourceTxt", name);
            }
        }
    }

    /**
     * Uses the same lookup order as addConvertedEntry but returns only the source name.
     */
    private String resolveArchiveName(ConvertedMaps convertedFiles, String fileName, String gateway) {
        if ( convertedFiles.get(ConvertedMaps.HTML).hasFile(fileName) )
            return convertedFiles.get(ConvertedMaps.HTML).getFileName(fileName);
        else if ( convertedFiles.get(ConvertedMaps.PDF).hasFile(fileName) )
            return convertedFiles.get(ConvertedMaps.PDF).getFileName(fileName);
        else if ( convertedFiles.get(ConvertedMaps.PCL).hasFile(fileName) )
            return convertedFiles.get(ConvertedMaps.PCL).getFileName(fileName);
        else if ( convertedFiles.get(ConvertedMaps.TEXT).hasFile(fileName) ) {
            String name = convertedFiles.get(ConvertedMaps.TEXT).getFileName(fileName);
            if ( convertedFiles.get(ConvertedMaps.PCL_FROM_TEXT).hasFile(name) ) {
                return convertedFiles.get(ConvertedMaps.PCL_FROM_TEXT).getFileName(name);
            } else
                return name;
        } else { // not a converted file: strip the internal gateway prefixes
            String name = fileName;
            String prefix = "internal_" + gateway + "_";
            // Repeated prefixes are all removed. For gateway GW, internal_GW_internal_GW_a.ps
            // becomes internal_GW_a.ps and then a.ps.
            while ( name.startsWith(prefix) )
                name = name.substring(prefix.length());
            return name;
        }
    }

    /**
     * Renders the file into a CCITT Group 4 TIFF at 300x300 dpi on A4 paper, written as
     * invoice.tif beside the input. -dSAFER restricts the file operations the PostScript may
     * perform, and -c quit ends the interpreter. A non-zero exit code is an error unless
     * continueOnError is set.
     */
    private void runGhostscript(File file, boolean continueOnError) throws Exception {
        frame.setStatus(messages.getString("frame_Status7"));
        String cmd[] = { ghostscriptPath,
            "-q",
            "-dBATCH",
            "-dMaxBitmap=300000000",
            "-dNOPAUSE",
            "-dSAFER",
            "-sDEVICE=tiffg4",
            "-r" + 300 + 'x' + 300,
            "-sPAPERSIZE=a4",
            "-sOutputFile=" + file.getParent() + File.separator + "invoice.tif",
            file.getAbsolutePath(),
            "-c", "quit" };
        System.err.println("Invoking ghostscript");
        int retValue = ProcessRunner.run(cmd, frame);
        if ( !continueOnError && retValue != 0 ) {
            System.err.println("Error generating tiff. Ghostscript return code " + retValue);
            throw new Exception(MessageResources.format("Error_generating_tiff_", file.getName()));
        }
    }

    /**
     * Moves the temporary archive into the archive folder as baseName.zip, copying it when
     * renameTo fails, for example across file systems. It then writes baseName.manifest next to
     * the zip and appends the manifest to the archive database. The database exists here because
     * main and applySettings open it whenever any sender archives, and callers reach this only for
     * senders that archive.
     */
    private void saveArchive(File tempArchive, String baseName, Properties manifest, String eFolder) throws IOException {
        File folder = new File(eFolder);
        // mkdir creates only the last folder level, so the parent of the archive folder must
        // already exist.
        if ( !folder.exists() )
            folder.mkdir();

        File tempFile = new File(folder, baseName + ".zip");
        if ( !tempArchive.renameTo(tempFile) ) {
            System.err.println("Rename didn't work to save the archive. Trying copy");
            try {
                FileUtil.copyFile(tempArchive, tempFile);
            } catch ( Exception ex ) {
                ex.printStackTrace();
                throw new IOException("Could not save archive");
            }
        }
        
        // The manifest file is written only after the zip is in place, and the database entry is
        // added last.
        Closer.storeProperties(manifest, "Acme Message Upload Package", new File(folder, baseName + ".manifest"));
        getArchiveDatabase().appendEntry(baseName + ".manifest", manifest);
    }

    /**
     * Reverses the RSA step of encryptForCertificate. The first 128 bytes, the RSA output length
     * for a 1024-bit key, are taken as the encrypted session key and decrypted with the own
     * private key.
     */
    @SuppressWarnings("unused")
    static byte[] decryptWithOwnKey(byte buf[]) throws Exception {
        Key decryptionKey = keyStore.getKey("ownkey", storePassword);

        byte abEncryptedSessionKey[] = new byte[128];
        System.arraycopy(buf, 0, abEncryptedSessionKey , 0, abEncryptedSessionKey.length);

        Cipher cipher;

        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        cipher.init(Cipher.DECRYPT_MODE, decryptionKey);
        byte abSessionKey[] = cipher.doFinal(abEncryptedSessionKey);
        return abSessionKey;
    }

    /**
     * Hybrid encryption: the data is encrypted with a fresh random triple-DES key in CBC mode with
     * PKCS5 padding, and that key is encrypted with the RSA public key from the gateway's
     * certificate in the key store. The result is the RSA block followed by the ciphertext. For
     * example, a 1024-bit gateway key and 100 data bytes give 128 + 104 = 232 bytes.
     */
    private static byte[] encryptForCertificate(String gw, byte buf[]) throws Exception {
        Cipher cipher;

        SecretKey sessionKey = null;
        sessionKey = KeyGenerator.getInstance("DESede").generateKey();
        cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, sessionKey,
            new IvParameterSpec(new byte[8]));

        byte encData[] = cipher.doFinal(buf);

        byte abSessionKey[] = sessionKey.getEncoded();

        cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, keyStore.getCertificate(gw));

        byte encSessionKey[] = cipher.doFinal(abSessionKey);

        byte toReturn[] = new byte[encData.length + encSessionKey.length];
        System.arraycopy(encSessionKey, 0, toReturn, 0, encSessionKey.length);
        System.arraycopy(encData, 0, toReturn, encSessionKey.length, encData.length);

        return toReturn;
    }

    /**
     * The startup sequence resolves Ghostscript, removes the trailing --service and --storepass
     * options, takes the locale from the arguments and then from the properties file, and
     * redirects stdout and stderr into log streams. It then takes the single-instance lock, builds
     * the singleton, loads and validates the settings, opens the archive database, and starts the
     * scheduler and the listener.
     */
    public static void main(String args[]) {
        UiTheme.install();
        // When gs.path is set, the executable is looked up inside that folder; otherwise only the
        // bare name is used. The separator check picks gs on systems using / and gswin32c.exe
        // elsewhere.
        ghostscriptPath = System.getProperty("gs.path");
        if ( ghostscriptPath == null ) {
            ghostscriptPath = File.separator.equals("/") ? "gs" : "gswin32c.exe";
        } else {
            ghostscriptPath = new File(ghostscriptPath, File.separator.equals("/") ? "gs" :
                "gswin32c.exe").getAbsolutePath();
        }
        // These options are recognized only at the end of the arguments, in this order. For
        // example, de DE --storepass <password> --service first drops --service, then takes
        // <password>, which leaves de DE.
        if ( args.length >= 1 && args[args.length-1].equalsIgnoreCase("--service") ) {
            serviceMode = true;
            String newArgs[] = new String[args.length-1];
            for ( int i = 0; i < args.length-1; i++ )
                newArgs[i] = args[i];
            args = newArgs;
        }
        if ( args.length > 1 && args[args.length-2].equalsIgnoreCase("--storepass") ) {
            storePassword = args[args.length-1].toCharArray();
            String newArgs[] = new String[args.length-2];
            for ( int i = 0; i < args.length-2; i++ )
                newArgs[i] = args[i];
            args = newArgs;
        }
        // Two remaining arguments are language and country. With three, the first is a flag such
        // as --config and the other two give the locale.
        if ( args.length == 2 ) {
            locale = new Locale(args[0], args[1]);
            Locale.setDefault(locale);
            messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", locale);
        }
        if ( args.length == 3 ) {
            locale = new Locale(args[1], args[2]);
            Locale.setDefault(locale);
            messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", locale);
        }
        String logPath = null;
        try {
            Properties properties = new Properties();
            File propertiesFile = new File(getDataFolder(), "ftp.properties");
            // A language code from 0 to 6 in the properties file overrides the locale from the
            // arguments. An unknown code keeps the current locale but still reloads the bundle.
            if ( propertiesFile.exists() ) {
                InputStream is = new FileInputStream(propertiesFile);
                properties.load(is);
                is.close();
                String lang = properties.getProperty("language");
                if ( lang != null ) {
                    if ( lang.equals("0") ) locale = new Locale("en", "US");
                    else if ( lang.equals("1") ) locale = new Locale("de", "DE");
                    else if ( lang.equals("2") ) locale = new Locale("fr", "FR");
                    else if ( lang.equals("3") ) locale = new Locale("hu", "HU");
                    else if ( lang.equals("4") ) locale = new Locale("sk", "SK");
                    else if ( lang.equals("5") ) locale = new Locale("es", "ES");
                    else if ( lang.equals("6") ) locale = new Locale("pl", "PL");

                    Locale.setDefault(locale);
                    messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", locale);
                }
                // The stored password is used only when none came from --storepass and
                // dontAskPasswd is true. When encryptedStorePassword is true, a non-empty value is
                // hex-decoded and then decrypted.
                if ( storePassword == null && Boolean.parseBoolean(properties.getProperty("dontAskPasswd")) ) {
                    String asciiPasswd = properties.getProperty("storePassword");

                    if ( Boolean.parseBoolean(properties.getProperty("encryptedStorePassword")) && !asciiPasswd.equals("") )
                        storePassword = GatewayConfig.passwordCipher.decrypt(HexCodec.fromHex(asciiPasswd));
                    else
                        storePassword = asciiPasswd.toCharArray();
                }
                logPath = properties.getProperty("logPath");
            }
        } catch ( Exception ignore ) {
        }

        // Redirection happens after the arguments and properties have been read, so earlier output
        // goes to the original streams.
        System.setErr(new LogPrintStream(System.err));
        System.setOut(new LogPrintStream(System.out));
        System.err.println(messages.getString("FTP_Gateway_version") + " " + version);
        if ( logPath != null ) {
            File d = new File(logPath);
            if ( d.exists() && d.isDirectory() )
                LogPrintStream.setLogFolder(logPath, messages.getString("FTP_Gateway_version") + " " + version);
        }

        try {
            // tryLock returns null while another process holds message.lock in the same data
            // folder, so one instance runs per data folder. The lock is kept in a static field for
            // the life of the process.
            instanceLock = new FileOutputStream(new File(getDataFolder(), "message.lock")).getChannel().tryLock();
            if ( instanceLock == null ) {
                System.err.println("Another instance is already running! Quiting.");
                showFatalAndExit("Another_instance_already_running");
            }
        } catch ( Throwable t ) {
            System.err.println("Error checking for another running instance! Quiting.");
            t.printStackTrace();
            showFatalAndExit("Error_checking_another_running_instance");
        }

        // Service mode requires the password to come from --storepass or the properties file, and
        // exits with status 1 when it did not.
        if ( serviceMode && storePassword == null ) {
            System.err.println("Password not found; can't continue");
            System.exit(1);
        }

        Message gtw = Message.getInstance();
        archiveManager = new ArchiveStatusManager(gtw);
        frame.logInfo(messages.getString("FTP_Gateway_version") + " " + version);
        // The empty settings object is applied before loading, so the load below fills the object
        // that the instance and the configuration dialog already hold.
        GatewayConfig s = new GatewayConfig();
        gtw.applySettings(s);
        try {
            frame.setStatus(messages.getString(" frame_Status9"));
            File propertiesFile = new File(getDataFolder(), "ftp.properties");
            if ( !propertiesFile.exists() || propertiesFile.isDirectory() )
                throw new FileNotFoundException();
            s.load(propertiesFile);
            // Without a stored language, the code is taken from the current locale, using the same
            // 0 to 6 numbering as above.
            if ( s.language == null ) {
                if ( locale.getLanguage().equals("en") ) s.language = "0";
                if ( locale.getLanguage().equals("de") ) s.language = "1";
                if ( locale.getLanguage().equals("fr") ) s.language = "2";
                if ( locale.getLanguage().equals("hu") ) s.language = "3";
                if ( locale.getLanguage().equals("sk") ) s.language = "4";
                if ( locale.getLanguage().equals("es") ) s.language = "5";
                if ( locale.getLanguage().equals("pl") ) s.language = "6";
            }
            frame.setStatus(messages.getString("Checking_settings_"));
            ConfigValidator.validate(s);
            // --config as the first argument forces the configuration path through
            // FileNotFoundException, and the process exits with status 0 after configure returns.
            if ( args.length >= 1 && args[0].equalsIgnoreCase("--config") )
                throw new FileNotFoundException();
        } catch ( MessageException ex ) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(frame,
                MessageResources.format("Fatal_error_exit", ex.getMessage()), 
                messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            System.exit(20);
        } catch ( FileNotFoundException ex ) {
            frame.configure(gtw.getSettings(), true);
            if ( args.length >= 1 && args[0].equalsIgnoreCase("--config") )
                System.exit(0);
            args = new String[0];
        } catch ( Exception ex ) {
            ex.printStackTrace();
            if ( serviceMode ) {
                gtw.logError(ex);
                System.exit(-1);
            } else if ( JOptionPane.showConfirmDialog(frame, messages.getString("Configuration_error_") + ex.getMessage() + messages.getString("Reconfigure_"), 
                        messages.getString("Error"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE) == JOptionPane.YES_OPTION ) {
                frame.configure(gtw.getSettings(), true);
            } else {
                System.exit(-1);
            }
        }

        frame.setOperationAndStatus(messages.getString("jlOperation_Text"), "");
        // The log folder is set again from the loaded settings, replacing the one taken from the
        // properties file earlier.
        LogPrintStream.setLogFolder(gtw.getSettings().logPath, messages.getString("FTP_Gateway_version") + " " + version);

        boolean autoExportEnabled = false;
        try {
            // The archive database is opened only when at least one sender archives. A failure
            // here is fatal, with exit status 5.
            for ( SenderConfig sender : gtw.getSettings().senders )
                autoExportEnabled = autoExportEnabled || sender.archiveEnabled;
            if ( autoExportEnabled )
                gtw.archiveDatabase = new ManifestDatabase(gtw.getSettings().archiveFolder);
        } catch ( Throwable t ) {
            System.err.println("Fatal error starting archive database");
            t.printStackTrace();
            if ( serviceMode )
                gtw.logError(t);
            else
                JOptionPane.showMessageDialog(frame, messages.getString("Error_starting_archive_db"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            System.exit(5);
        }

        // The buttons are enabled only now, after settings and the archive database are ready.
        frame.setMainButtonsEnabled(true);
        gtw.startScheduler();
        if ( autoExportEnabled )
            gtw.startRemoteListener(true);
    }

    /**
     * Null unless at least one sender has archiving enabled.
     */
    public ManifestDatabase getArchiveDatabase() {
        return archiveDatabase;
    }

    /**
     * All three overloads hand the message to the error mailer with the current mail settings, so
     * they rely on settings already being applied.
     */
    public void logError(String description) {
        errorReporter.report(settings.errorMailSettings, description);
    }

    public void logError(Throwable t) {
        errorReporter.report(settings.errorMailSettings, t);
    }

    public void logError(String description, Throwable t) {
        errorReporter.report(settings.errorMailSettings, description, t);
    }

    /**
     * Interactively, a minimized frame with the logo icon serves as the owner of the modal error
     * dialog, and the exit follows once the user closes it. Service mode skips the dialog. Both
     * exit with status 1.
     */
    private static void showFatalAndExit(String message) {
        if ( !serviceMode ) {
            JFrame parent = new JFrame("Message");
            parent.setIconImage(Icons.logoImage);
            parent.pack();
            parent.setExtendedState(JFrame.ICONIFIED);
            parent.setVisible(true);
            JDialog errFrame = new JOptionPane(messages.getString(message), JOptionPane.ERROR_MESSAGE).createDialog(parent, messages.getString("Error"));
            errFrame.pack();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            Dimension frameSize = errFrame.getSize();
            if ( frameSize.height > screenSize.height ) frameSize.height = screenSize.height;
            if ( frameSize.width > screenSize.width ) frameSize.width = screenSize.width;
            errFrame.setLocation(new Point((screenSize.width - frameSize.width) / 2, (screenSize.height - frameSize.height) / 2));
            errFrame.setVisible(true);
        }
        System.exit(1);
    }

    /**
     * Opens a server socket on remotePort unless one is already bound and open, and serves clients
     * one connection at a time on a thread named Remote client. With remoteAuthentication each
     * connection is handled as an AuthenticatedClient. Otherwise the peer address must match a
     * configured client entry, whose names go to the HandshakeConnection, and peers that match
     * none are closed. noSuppress selects logging over a dialog when the socket cannot be opened.
     */
    private void startRemoteListener(boolean noSuppress) {
        if ( remoteSocket == null || !remoteSocket.isBound() || remoteSocket.isClosed() ) {
            try {
                remoteSocket = new ServerSocket(settings.remotePort);
            } catch ( Exception ex ) {
                ex.printStackTrace();
                if ( !noSuppress )
                    JOptionPane.showMessageDialog(frame, messages.getString("Error_starting_remote_listener"), messages.getString("FTP_Gateway"),
                        JOptionPane.ERROR_MESSAGE);
                else {
                    String errMsg = messages.getString("Error_starting_remote_listener");
                    frame.logError(errMsg);
                    logError(errMsg, ex);
                }
            }

            // If opening failed, listenSocket is null or an old closed socket, and the thread ends
            // at once or on its first exception.
            final ServerSocket listenSocket = remoteSocket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Socket socket = null;
                        while ( !listenSocket.isClosed() ) {
                            try {
                                socket = listenSocket.accept();
                                // settings is read for each connection, so changes made by
                                // applySettings apply to later connections.
                                if ( settings.remoteAuthentication ) {
                                    new AuthenticatedClient(socket, settings.remoteCredentials).handle();
                                } else {
                                    InetAddress address = socket.getInetAddress();
                                    int i = 0;
                                    for ( ; i < settings.remoteClients.size(); i++ )
                                        if ( settings.remoteClients.get(i).matches(address) ) {
                                            new HandshakeConnection(socket, settings.remoteClients.get(i).getNames()).handle();
                                            break;
                                        }
                                    if ( i >= settings.remoteClients.size() ) {
                                        System.err.println("Rejecting connection from " + address.getHostAddress());
                                        socket.close();
                                    }
                                }
                            } catch ( Throwable t2 ) { // not really fatal, continue
                                if ( !listenSocket.isClosed() )
                                    t2.printStackTrace();
                            }
                        }
                    } catch ( Exception ex ) {
                    }
                }
            }, "Remote client").start();
        }
    }

    /**
     * Sends the own certificate to the gateway through an uploader for the first sender and stores
     * the certificate returned as the gateway's trusted entry. It then repeats the exchange for
     * every other sender and discards their replies. It returns false when there is no own
     * certificate, and an empty sender list makes get(0) throw.
     */
    public boolean exchangeCertificate(String gatewayId) throws Exception {
        System.err.println("KeyExchange: " + gatewayId);
        X509Certificate ownCert = null;
        try { ownCert = (X509Certificate)getKeyStore().getCertificate("ownKey"); }
        catch ( Exception ex ) {
            throw new RuntimeException(messages.getString("Error_looking_up_own"));
        }
        if ( ownCert == null )
            return false;
        InputStream certStream = null;
        try {
            SenderConfig firstSender = getSettings().senders.get(0);
            MessageUploader uploader = new MessageUploader(getSettings(), firstSender.id, gatewayId);
            certStream = uploader.exchangeKeys(ownCert.getEncoded());
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            X509Certificate cert = null;
            try { cert = (X509Certificate)certFactory.generateCertificate(certStream); }
            catch ( ClassCastException ex ) { throw new Exception(messages.getString("Gateway_certificate")); }
            catch ( CertificateException ex ) {
                ex.printStackTrace();
                throw new Exception(messages.getString("Gateway_certificate"));
            }
            // A self-signed reply must verify with its own public key, otherwise verify throws and
            // nothing is stored. A certificate from another issuer is stored as it is.
            if ( isSelfSigned(cert) ) cert.verify(cert.getPublicKey());
            // The key store is written to disk at once, and saveKeyStore exits the process if that
            // fails.
            keyStore.setCertificateEntry(gatewayId, cert);
            saveKeyStore();

            List<SenderConfig> senders = getSettings().senders;
            for ( int i = 1; i < senders.size(); i++ ) {
                uploader = new MessageUploader(getSettings(), senders.get(i).id, gatewayId);
                uploader.exchangeKeys(ownCert.getEncoded()).close();
            }
            return true;
        } finally {
            if ( certStream != null )
                try { certStream.close(); } catch ( Exception ex ) { }
        }
    }

    /**
     * Writes the whole key store to its file with the store password. On failure it shows a dialog
     * and then either exits with status 1 or throws a RuntimeException that wraps the cause.
     */
    private static void storeKeyStore(boolean exitOnError) {
        try {
            FileOutputStream fos = new FileOutputStream(keyStoreFile);
            try {
                keyStore.store(fos, storePassword);
                fos.flush();
            } finally {
                Closer.close(fos);
            }
            System.err.println("KeyStore saved");
        } catch ( Exception ex ) {
            JOptionPane.showMessageDialog(frame, messages.getString("Error_saving_KeyStore"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            if ( !exitOnError )
                throw new RuntimeException(ex);
            System.exit(1);
        }
    }

    /**
     * saveKeyStore exits on a write error, while saveKeyStoreOrThrow leaves the error to its
     * caller.
     */
    static void saveKeyStore() { storeKeyStore(true); }
    static void saveKeyStoreOrThrow() { storeKeyStore(false); }

    /**
     * Keeps one backup: the old properties file is renamed, or copied when renaming fails, to
     * ftp.properties.bak before the new file is written. An IOException is fatal. It shows a
     * dialog when forceDialog is set or the app is interactive, otherwise mails the error, and
     * then exits with status 1.
     */
    public synchronized void saveSettings(boolean forceDialog) {
        try {
            File folder = getDataFolder();
            File propertiesFile = new File(folder, "ftp.properties");
            File backup = new File(folder, "ftp.properties.bak");
            backup.delete();
            if ( propertiesFile.exists() && !propertiesFile.renameTo(backup) ) {
                FileUtil.copyFile(propertiesFile, backup);
            }
            settings.save(new File(folder, "ftp.properties"));
        } catch ( IOException ex ) {
            ex.printStackTrace();
            if ( forceDialog || !serviceMode )
                JOptionPane.showMessageDialog(frame, messages.getString("Error_saving"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
            else
                logError("Fatal error saving properties file. The application will exit!", ex);
            System.exit(1);
        }
    }
    /**
     * Called after every change to a document counter, so the number survives a restart.
     */
    public void saveSettingsDefault() {
        saveSettings(false);
    }

    /**
     * Swaps in a new settings object. Leaving a test mode offers to delete that mode's files. When
     * any sender archives, a new archive database is opened even if the folder is unchanged. The
     * remote listener is then closed or started to match the new settings.
     */
    public void applySettings(GatewayConfig settings2) {
        boolean autoExportEnabled = false;
        if ( settings2 != null )
            for ( SenderConfig sender : settings2.senders )
                autoExportEnabled = autoExportEnabled || sender.archiveEnabled;
        // On the first call from main this.settings is still null, so this block is skipped and
        // main opens the database itself.
        if ( this.settings != null && settings2 != null ) {
            if ( !settings2.textSettings.testMode && this.settings.textSettings.testMode ) {
                deleteTextFiles();
            }
            if ( !settings2.htmlSettings.isTestMode() && this.settings.htmlSettings.isTestMode() ) {
                deleteHtmlFiles();
            }
            if ( !settings2.pclSettings.testMode && this.settings.pclSettings.testMode ) {
                deletePclFiles();
            }
            if ( archiveDatabase != null && (
                    !settings2.archiveFolder.equals(this.settings.archiveFolder) ||
                    !autoExportEnabled) )
                archiveDatabase = null;

            try {
                if ( autoExportEnabled )
                    archiveDatabase = new ManifestDatabase(settings2.archiveFolder);
            } catch ( Throwable t ) {
                System.err.println("Fatal error starting archive database");
                t.printStackTrace();
                JOptionPane.showMessageDialog(frame, messages.getString("Error_starting_archive_db"), messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
                System.exit(5);
            }
        }
        // settings is replaced before the listener check, so the port comparison and any restarted
        // listener use the new values.
        settings = settings2;
        // An open listener is closed when no sender archives any more or the port has changed. Its
        // accept thread then ends, and the check below starts a new listener on the current port.
        if ( remoteSocket != null && remoteSocket.isBound() && !remoteSocket.isClosed() &&
                (!autoExportEnabled || settings.remotePort != remoteSocket.getLocalPort()) )
        {
            try { remoteSocket.close(); }
            catch ( Exception ex ) { ex.printStackTrace(); }
        }
        if ( autoExportEnabled &&
                (remoteSocket == null || !remoteSocket.isBound() || remoteSocket.isClosed()) )
            startRemoteListener(false);
    }

    /**
     * Checks the old test mode, which is why applySettings calls it before replacing settings. The
     * user must confirm, and each file that cannot be deleted gets its own error dialog.
     */
    void deleteHtmlFiles() {
        if ( !settings.htmlSettings.isTestMode() || htmlFiles == null || htmlFiles.isEmpty() )
            return;
        if ( JOptionPane.showConfirmDialog(frame, messages.getString("Delete_html"), messages.getString("HTML_tab"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
            return;
        Iterator<File> iter = htmlFiles.iterator();
        File f;
        while ( iter.hasNext() ) {
            f = iter.next();
            if ( !f.delete() )
                JOptionPane.showMessageDialog(frame, MessageResources.format("Could_not_delete", f.getName()),
                    messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same as deleteHtmlFiles, for the files collected by the PCL converters in test mode.
     */
    void deletePclFiles() {
        if ( !settings.pclSettings.testMode || pclFiles == null || pclFiles.isEmpty() )
            return;
        if ( JOptionPane.showConfirmDialog(frame, messages.getString("Delete_pcl"), messages.getString("PCL_tab"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
            return;
        Iterator<File> iter = pclFiles.iterator();
        File f;
        while ( iter.hasNext() ) {
            f = iter.next();
            if ( !f.delete() )
                JOptionPane.showMessageDialog(frame, MessageResources.format("Could_not_delete", f.getName()),
                    messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Same as deleteHtmlFiles, for the files collected by the text converter in test mode.
     */
    void deleteTextFiles() {
        if ( !settings.textSettings.testMode || textFiles == null || textFiles.isEmpty() )
            return;
        if ( JOptionPane.showConfirmDialog(frame, messages.getString("Delete_text"), messages.getString("Text_Invoice"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION )
            return;
        Iterator<File> iter = textFiles.iterator();
        File f;
        while ( iter.hasNext() ) {
            f = iter.next();
            if ( !f.delete() )
                JOptionPane.showMessageDialog(frame, MessageResources.format("Could_not_delete", f.getName()),
                    messages.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    public GatewayConfig getSettings() {
        return settings;
    }

    /**
     * Compares only the subject and issuer names; no signature is checked here.
     */
    private static boolean isSelfSigned(X509Certificate cert) {
        return cert.getSubjectDN().equals(cert.getIssuerDN());
    }

    /**
     * Writes one entry containing the buffer as given; the caller finishes and closes the stream.
     */
    void addZipEntry(ZipOutputStream zOutStream, byte[] buf, String entryName) throws IOException {
        zOutStream.putNextEntry(new ZipEntry(entryName));
        zOutStream.write(buf);
        zOutStream.closeEntry();
    }

    /**
     * The whole buffer is encrypted for the gateway's certificate, and the result, RSA block
     * first, becomes the entry's data.
     */
    void addEncryptedZipEntry(ZipOutputStream zOutStream, String gw, byte[] rawData, String entryName) throws IOException, Exception {
        zOutStream.putNextEntry(new ZipEntry(entryName));
        byte[] encData = encryptForCertificate(gw, rawData);
        zOutStream.write(encData);
        zOutStream.closeEntry();
    }

    /**
     * Splits on commas, semicolons and spaces. An entry without a slash is paired with "32", and
     * one with a slash is split at it. For example, "A, B/24" yields matchers for (A, "32") and
     * (B, "24").
     */
    static ArrayList<IpMatcher> parseServiceAddresses(String addresses) {
        ArrayList<IpMatcher> ipNumbers = new ArrayList<IpMatcher>();
        StringTokenizer st = new StringTokenizer(addresses, ",; ");
        String token;
        int index;

        while ( st.hasMoreElements() ) {
            token = st.nextToken();
            if ( (index = token.indexOf('/')) < 0 )
                ipNumbers.add(new IpMatcher(token, "32"));
            else
                ipNumbers.add(new IpMatcher(
                    token.substring(0, index),
                    token.substring(index+1)));
        }

        return ipNumbers;
    }

    /**
     * Upload this file to the server
     * @param gw the gateway to which it should be uploaded
     * @param as the name of the sender
     * @param runFileName unique file's name
     * @param ps the data uploaded as the "_1.tiff" entry
     * @param tiff the data uploaded as the main document entry
     * @param type source type of the begin file - PS, PDF,...
     * @param isPdf true to mark the upload as PDF type in the manifest
     */
    public synchronized void uploadDocument(String gw, String as, String runFileName, byte[] ps, byte[] tiff, String type, boolean isPdf) {
        // Builds the same zip layout as uploadPs from data supplied by the caller. ps goes into
        // the encrypted _1.tiff entry and is signed on its own, and tiff goes into the main entry,
        // signed after ps. No document number, archive or file deletion is involved. An unknown
        // gateway, a missing certificate or a missing algorithm ends the call early without a
        // dialog, while other errors show one. The temporary zip is deleted and the uploader reset
        // in every case.
        File zipFile = null;
        ZipOutputStream zOutStream = null;
        MessageUploader uploader = null;
        try {
            GatewayConfig s = settings;
            frame.setOperationAndStatus(MessageFormat.format(messages.getString(" frame_Status2"), runFileName), "");
            String errMes = null;
            if ( s.get(gw) == null ) {
                errMes = messages.getString("Unknown_gateway_skipping");
                errMes = MessageFormat.format(errMes, gw, runFileName);
                frame.logError(errMes);
                return;
            }

            try {
                if ( !keyStore.containsAlias(gw) ) {
                    errMes = messages.getString("The_key_of_gateway");
                    errMes = MessageFormat.format(errMes, gw, runFileName);
                    frame.logError(errMes);
                    return;
                }
            } catch ( Exception ex ) {
                return;
            }

            frame.setStatus(messages.getString("initialize_Signature_Message"));

            Signature sign = null;
            Signature psSign = null;
            try {
                sign = Signature.getInstance("MD5WithRSA");
                sign.initSign((PrivateKey)keyStore.getKey("ownKey", storePassword));

                psSign = Signature.getInstance("MD5WithRSA");
                psSign.initSign((PrivateKey)keyStore.getKey("ownKey", storePassword));
            } catch ( NoSuchAlgorithmException ex ) {
                ex.printStackTrace();
                return;
            }

            uploader = new MessageUploader(s, as, gw);

            zipFile = File.createTempFile("MSG_for_upload_", ".zip");
            zOutStream = new ZipOutputStream(new FileOutputStream(zipFile));

            frame.setStatus(messages.getString("frame_Status7"));

            // The first signature object also covers ps, so the main .sign entry verifies ps
            // followed by tiff.
            byte byteContents[] = ps;
            sign.update(byteContents);
            psSign.update(byteContents);

            frame.setStatus(messages.getString(" frame_Status6"));
            addEncryptedZipEntry(zOutStream, gw, byteContents, runFileName + "_1.tiff");
            addZipEntry(zOutStream, psSign.sign(), runFileName+"_1.tiff.sign");

            byte tiffContents[] = tiff;
            frame.setStatus(messages.getString("frame_Status11"));
            sign.update(tiffContents);
            Properties attributes = new Properties();
            attributes.setProperty("Source", type);
            if ( isPdf )
                attributes.setProperty("Type", "PDF");
            attributes.setProperty("ClientVer", "Message " + messages.getString("version"));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            attributes.store(baos, "Message Upload Manifest");
            baos.close();
            addZipEntry(zOutStream, baos.toByteArray(), "Manifest");
            frame.setStatus(messages.getString(" frame_Status7"));
            addEncryptedZipEntry(zOutStream, gw, tiffContents, runFileName);
            frame.setStatus(messages.getString("frame_Status5"));
            addZipEntry(zOutStream, sign.sign(), runFileName+".sign");
            zOutStream.finish();
            zOutStream.flush();
            zOutStream.close();

            frame.setStatus(messages.getString(" frame_Status8"));
            // As in uploadPs, the zip goes up before the one-byte .done marker.
            uploader.uploadFile(zipFile, runFileName + ".zip");
            uploader.uploadBytes(new byte[1], runFileName + ".done");
        } catch ( Exception ex ) {
            ex.printStackTrace();
            frame.logError(ex.getMessage());
            frame.setStatus(ex.toString());
            JOptionPane.showMessageDialog(frame,
                MessageFormat.format(messages.getString("Error_uploading_files"), ex.getMessage()), runFileName, JOptionPane.ERROR_MESSAGE);
            if ( zOutStream != null )
                try { zOutStream.close(); } catch ( Exception ex2 ) { }
        } finally {
            if ( zipFile != null && !zipFile.delete() )
                System.err.println("Could not delete temporary zip file used for upload");
            if ( uploader != null ) {
                try { uploader.reset(); }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Upload this file to the server
     * @param gw the gateway to which it should be uploaded
     * @param as the name of the sender
     * @param runFileName unique file's name
     * @param asc the byte data of the ASC
     * @param tiff the byte data of the tiff
     */
    public synchronized void uploadAscDocument(String gw, String as, String runFileName, byte[] asc, byte[] tiff) {
        // Does what uploadAsc does for a single document supplied by the caller. The ASC bytes and
        // the optional TIFF are signed in that order, encrypted into the zip with a manifest, and
        // uploaded with an .ascdone marker. No document number, archive or source file is
        // involved, and errors end in a dialog.
        File zipFile = null;
        ZipOutputStream zOutStream = null;
        MessageUploader uploader = null;
        try {
            GatewayConfig s = settings;
            frame.setOperationAndStatus(MessageFormat.format(messages.getString(" frame_Status2"), runFileName), "");
            String errMes = null;
            if ( s.get(gw) == null ) {
                errMes = messages.getString("Unknown_gateway_skipping");
                errMes = MessageFormat.format(errMes, gw, runFileName);
                frame.logError(errMes);
                return;
            }

            try {
                if ( !keyStore.containsAlias(gw) ) {
                    errMes = messages.getString("The_key_of_gateway");
                    errMes = MessageFormat.format(errMes, gw, runFileName);
                    frame.logError(errMes);
                    return;
                }
            } catch ( Exception ex ) {
                return;
            }

            frame.setStatus(messages.getString("initialize_Signature_Message"));

            Signature sign = null;
            try {
                sign = Signature.getInstance("MD5WithRSA");
                System.err.println("Signature init");
                sign.initSign((PrivateKey)keyStore.getKey("ownKey", storePassword));
            } catch ( NoSuchAlgorithmException ex ) {
                ex.printStackTrace();
                return;
            }

            uploader = new MessageUploader(s, as, gw);   

            zipFile = File.createTempFile("MSG_for_upload_", ".zip");
            zOutStream = new ZipOutputStream(new FileOutputStream(zipFile));

            frame.setStatus(messages.getString("frame_Status3"));

            byte ascData[] = asc;
            sign.update(ascData);

            frame.setStatus(messages.getString("frame_Status4"));
            addEncryptedZipEntry(zOutStream, gw, ascData, runFileName);

            // A null tiff sends the ASC entry alone, and the signature then covers only the ASC
            // bytes.
            if ( tiff != null ) {
                frame.setStatus(messages.getString("frame_Status_Signing_tiff_attachment"));
                sign.update(tiff);

                frame.setStatus(messages.getString("frame_Status_Adding_tiff_attachment"));
                addEncryptedZipEntry(zOutStream, gw, tiff, runFileName + ".tif");
            }

            Properties attributes = new Properties();
            attributes.setProperty("Source", "ASC");
            attributes.setProperty("ClientVer", "Message " + messages.getString("version"));
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            attributes.store(baos, "Message Upload Manifest");
            baos.close();

            addZipEntry(zOutStream, baos.toByteArray(), "Manifest");

            frame.setStatus(messages.getString("frame_Status5"));
            addZipEntry(zOutStream, sign.sign(), runFileName + ".sign");
            zOutStream.finish();
            zOutStream.flush();
            zOutStream.close();

            uploader.uploadFile(zipFile, runFileName + ".zip");
            uploader.uploadBytes(new byte[1], runFileName + ".ascdone");

            frame.setStatus(messages.getString(" frame_Status4"));

            System.err.println("Upload ASC done");

        } catch ( Exception ex ) {
            ex.printStackTrace();
            frame.setStatus(ex.toString());
            JOptionPane.showMessageDialog(frame,
                MessageFormat.format(messages.getString("Error_uploading_files"), ex.getMessage()), messages.getString("Error") + " " + ex.getClass().getName(), JOptionPane.ERROR_MESSAGE);
            if ( zOutStream != null )
                try { zOutStream.close(); } catch ( Exception ex2 ) { }
        } finally {
            if ( zipFile != null && !zipFile.delete() )
                System.err.println("Could not delete temporary zip file used for upload");
            if ( uploader != null ) {
                try { uploader.reset(); }
                catch ( Exception ex ) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Logs which stage failed before rethrowing: an IOException as a TIFF decoding error and a
     * PrinterException as a printing error.
     */
    private void printTiff(byte buf[]) throws IOException, PrinterException {
        try {
            TiffPrinter.printTiff(buf, settings.printSettings);
        } catch ( IOException ex ) {
            frame.logError(messages.getString("Tiff_decoder_error_"));
            throw ex;
        } catch ( PrinterException ex ) {
            frame.logError(messages.getString("Print_tiff_error_"));
            throw ex;
        }
    }

    /**
     * Returns the attachment files for a document, or null when attachments are disabled or none
     * are found. In dialog mode a reused dialog, the TIFF preview panel for PS or the ASC
     * converter otherwise, is loaded with the document bytes and returns its files. Otherwise, in
     * subfolder mode every other TIFF or PDF in the document's own subfolder counts, and
     * listAttachments matches by name prefix in the attachment folder.
     */
    private List<File> findAttachments(GatewayConfig s, SenderConfig sender, final File file, final String fileName, byte[] rawFileData, boolean ps) throws RetryableException {
        List<File> list = null;
        if ( s.attachmentsEnabled ) {
            if ( s.attachmentsFromDialog ) {
                AttachmentsDialog converter = null;
                if ( ps ) {
                    if ( psConverter == null )
                        psConverter = new TiffPreviewPanel(frame);
                    converter = psConverter;
                } else {
                    if ( ascConverter == null )
                        ascConverter = new AscAttachmentConverter(frame);
                    converter = ascConverter;
                }
                converter.loadData(rawFileData);
                list = converter.getFiles();
            } else {
                File attachments[] = null;
                File folder = file.getParentFile();
                // Subfolder mode applies only to documents inside a subfolder; a document in the
                // sender folder itself falls back to the prefix search.
                if ( s.spoolDirHasSubdirs && !folder.equals(new File(sender.folder)) ) {
                    attachments = folder.listFiles(new FileFilter() {
                            @Override
                            public boolean accept(File f) {
                                if ( f.isDirectory() )
                                    return false;
                                String name = f.getName(), lowerName = name.toLowerCase();
                                if ( !name.equals(fileName) &&
                                        (lowerName.endsWith(".tif") || lowerName.endsWith(".tiff") || lowerName.endsWith(".pdf")) )
                                {
                                    return true;
                                }
                                return false;
                            }
                        });
                } else
                    attachments = listAttachments(s, fileName);
                // An empty or null listing leaves the result null, not an empty list.
                if ( attachments != null && attachments.length > 0 )
                    list = new ArrayList<File>(Arrays.asList(attachments));
            }
        }
        return list;
    }

    /**
     * The prefix is either the first attachmentPrefixLength characters or everything before the
     * first dot, matched case-insensitively against TIFF and PDF names. For example, INV123.txt
     * with length 3 gives inv and matches inv_scan.tif, while dot mode gives inv123. A name
     * shorter than the length, or with no dot or a leading dot, gives null.
     */
    private static File[] listAttachments(GatewayConfig s, String fileName) {
        String prefix;
        if ( s.attachmentPrefixByLength )
            prefix = fileName.length() >= s.attachmentPrefixLength ? fileName.substring(0, s.attachmentPrefixLength) : null;
        else {
            int dot = fileName.indexOf('.');
            prefix = dot > 0 ? fileName.substring(0, dot) : null;
        }
        if ( prefix == null )
            return null;
        final String lowerPrefix = prefix.toLowerCase();
        // listFiles returns null when the attachment folder does not exist, and that null is
        // passed on to the caller.
        File attachmentFiles[] = new File(s.attachmentFolder).listFiles(new FileFilter() {
            @Override
            public boolean accept(File f) {
                if ( f.isDirectory() )
                    return false;
                String lowerName = f.getName().toLowerCase();
                if ( (lowerName.endsWith(".tif") || lowerName.endsWith(".tiff") || lowerName.endsWith(".pdf")) &&
                        lowerName.startsWith(lowerPrefix) )
                {
                    return true;
                }
                return false;
            }
        });
        return attachmentFiles;
    }

    /**
     * Only folder-based attachments are deleted after a successful upload; files from dialog mode
     * are kept. A failed delete is only reported.
     */
    private void deleteAttachments(List<File> attachments, GatewayConfig s) {
        if ( !s.attachmentsEnabled || s.attachmentsFromDialog || attachments == null || attachments.isEmpty() )
            return;
        boolean del;
        for ( File attachment : attachments ) {
            try { del = attachment.delete(); } catch ( Exception ex ) {
                ex.printStackTrace();
                del = false;
            }
            if ( !del )
                System.err.println("Couldn't delete attachment file: " + attachment.getName());
        }
    }

    /**
     * Exports each archive whose download date plus monthsNo months has passed into a zip in the
     * export folder, named after the current time in milliseconds, and then marks those entries as
     * viewed. For example, with monthsNo 3 an entry downloaded on the 10th of a month becomes due
     * on the 10th three months later. Entries without a download date are never exported. Any
     * error is logged, and the status line is restored afterwards.
     */
    private void autoExportArchives(AutoExportSettings s) {
        frame.setOperationAndStatus(messages.getString("status_Working"), "");
        frame.logInfo(messages.getString("log_Auto_exporting_archives"));
        GregorianCalendar now = new GregorianCalendar();
        try {
            List<ArchiveEntry> statuses = archiveManager.listArchives();
            Iterator<ArchiveEntry> iterator = statuses.iterator();
            while ( iterator.hasNext() ) {
                Date viewDate = iterator.next().getDownloadDate();
                if ( viewDate == null ) {
                    iterator.remove(); // no date, don't export
                } else {
                    GregorianCalendar deletionDate = new GregorianCalendar();
                    deletionDate.setTime(viewDate);
                    deletionDate.add(GregorianCalendar.MONTH, s.monthsNo);
                    if ( deletionDate.after(now) ) // don't export yet
                        iterator.remove();
                }
            }
            // The zip is named from the same instant that the due check used.
            File zipFile = new File(s.folder, now.getTimeInMillis() + ".zip");
            int archivesNo = ManifestExporter.getInstance().exportArchives(zipFile, statuses);
            frame.logInfo(MessageResources.format("log_Archives_exported_", "" + archivesNo));
            for ( ArchiveEntry status : statuses )
                status.markViewed();
        } catch ( Throwable t ) {
            t.printStackTrace();
            frame.logError(MessageResources.format("log_Auto_export_error_", t.getMessage()));
        }
        frame.setOperationAndStatus(messages.getString("jlOperation_Text"), "");
    }

    /**
     * Acts only when the own certificate has expired. A certificate not issued by itself cannot be
     * renewed and raises an error. A self-signed one is reissued with the same serial number, name
     * and public key, valid from now for 365 * 5 days and signed with the own private key. It is
     * then stored and sent to every configured gateway.
     */
    private void renewCertificate() throws CertificateRenewalException {
        String alias = "ownKey";
        X509Certificate cert = null;
        try { cert = (X509Certificate)getKeyStore().getCertificate(alias); } 
        catch ( Exception ex ) {
            throw new CertificateRenewalException(messages.getString("Error_looking_up_own"));
        }

        if ( cert.getNotAfter().before(new Date()) ) {
            if ( !cert.getIssuerX500Principal().equals(cert.getSubjectX500Principal()) ) {
                throw new CertificateRenewalException(messages.getString("Error_not_selfsigned"));
            } else {
                try {
                    X509V3CertificateGenerator gen = new X509V3CertificateGenerator();
                    gen.setSerialNumber( cert.getSerialNumber() );
                    X509Name issuer = new X509Name( cert.getIssuerDN().getName() );
                    gen.setIssuerDN( issuer );
                    gen.setNotBefore( new Date() );
                    // 1000 * 60 * 60 * 24 * 365 * 5 = 157680000000 ms, which is five 365-day years
                    // with no leap days.
                    gen.setNotAfter( new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365 * 5) );
                    gen.setSubjectDN( issuer );
                    gen.setPublicKey( cert.getPublicKey() );
                    gen.setSignatureAlgorithm( "MD5WithRSAEncryption" );
                    
                    PrivateKey pk = (PrivateKey) getKeyStore().getKey(alias, storePassword);
                    X509Certificate res;
                    res = gen.generate(pk, "BC");
                    // The private key stays the same; only its certificate chain is replaced, so
                    // gateways holding the old certificate still see the same public key.
                    getKeyStore().setKeyEntry(alias, pk, storePassword, new Certificate[] { res });
                    saveKeyStore();
                    // Each settings key is passed as a gateway id, and the first failure aborts
                    // the loop and is wrapped in the renewal exception.
                    for ( String gw : getSettings().keySet() ) {
                        exchangeCertificate(gw);
                    }
                } catch ( Throwable t ) {
                    throw new CertificateRenewalException(messages.getString("Error_renew_certificate"), t);
                }
            }
        }
    }

    /**
     * message.input.folder overrides the default, the location FileUtils reports for the Icons
     * class. The key store, properties file and lock file are all resolved against this folder.
     */
    public static File getDataFolder() {
        String s = System.getProperty("message.input.folder");
        return s == null ? FileUtils.getClassLocation(Icons.class) : new File(s);
    }

    /**
     * The scheduler loop checks the flag only at the top of each tick, so it exits after finishing
     * the current tick.
     */
    public void stop() {
        stopped = true;
    }

    /**
     * Held for the life of the process so that a second start finds message.lock taken.
     */
    private static FileLock instanceLock;
    public static Locale locale = Locale.getDefault();
    /**
     * Loaded with the default locale when the class is initialized. main replaces it when a locale
     * is chosen, but version and versionDate below keep the values from this first bundle.
     */
    public static ResourceBundle messages = ResourceBundle.getBundle("com.zalrorel.message.MessageRes", locale);

    public static final String version = messages.getString("version");
    public static final String versionDate = messages.getString("version_date");
    /**
     * Read from the current bundle on each call, unlike the constant version.
     */
    private static String versionId() {
        return messages.getString("version_id");
    }
    public static MainFrame frame = null;
    /**
     * Created the first time findAttachments needs it in dialog mode and reused for later
     * documents.
     */
    AttachmentsDialog psConverter;
    AttachmentsDialog ascConverter;
    static Thread thread = null;
    private static File keyStoreFile = null;
    GatewayConfig settings;
    /**
     * Shared by all signing, encryption and certificate code. storePassword protects both the
     * store and the own key entry.
     */
    public static KeyStore keyStore;
    public static char storePassword[];
    /**
     * Set anew on each pass and read when a test mode is switched off.
     */
    private Set<File> textFiles;
    private Set<File> htmlFiles;
    private Set<File> pclFiles;
    static ArchiveStatusManager archiveManager;
    /**
     * Set by main before any pass and used as the first element of the Ghostscript command.
     */
    public static String ghostscriptPath = "";
    ServerSocket remoteSocket = null;
    static boolean serviceMode; // non-interactive mode - will be started as service
    /**
     * Receives all mailed error reports, using the mail settings current at each call.
     */
    private final ErrorMailer errorReporter = new ErrorMailer("AcmeMessage error");
    private static Message instance;
    /**
     * Format of the UploadTime value in archive manifests, with a two-digit year.
     */
    static final SimpleDateFormat uploadTimeFormat = new SimpleDateFormat("dd.MM.yy HH:mm");
    private final Lock processLock;
    /**
     * A subfolder of each sender folder that holds TIFFs which failed to print until a later pass
     * prints them.
     */
    private static final String PRINT_DIR_NAME = "tiffsForPrint";
    /**
     * Used to reject a document number that the archive already holds, and appended to by
     * saveArchive.
     */
    private ManifestDatabase archiveDatabase;

    private boolean stopped;
    
    /**
     * synchronized, so concurrent first calls build only one instance. The constructor's dialogs
     * run while this class lock is held.
     */
    public static synchronized Message getInstance() {
        if ( instance == null )
            instance = new Message();
        return instance;
    }
}
