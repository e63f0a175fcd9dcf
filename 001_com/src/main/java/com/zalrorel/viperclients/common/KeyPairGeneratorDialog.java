/*
 * Collects mouse coordinates as extra seed bytes, then on request generates a 2048-bit RSA key
 * pair and a self-signed X.509 certificate and stores both in a keystore. Call configure with the
 * keystore and password before the generate button is pressed; afterwards isGenerated reports
 * whether the entry was stored. Moves over the content pane fill the entropy buffer and drive the
 * progress bar, and the generate button stays disabled until that buffer is full. Success hides
 * the dialog, while failures are only printed and leave it open.
 */
package com.zalrorel.viperclients.common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.x509.X509V3CertificateGenerator;

// Dialog generates KeyPair using entropy collected by mouse movement
// displays ProgressBar to show that more entropy is needed
public class KeyPairGeneratorDialog
        extends JDialog {

    private final ResourceBundle bundle;

    JPanel contentPane;

    BorderLayout layout = new BorderLayout();

    JProgressBar progressBar = new JProgressBar();

    /**
     * Filled two bytes per mouse move; entropyCount is both the fill level and the progress bar
     * value.
     */
    byte[] entropy = new byte[1024];

    int entropyCount = 0;

    /**
     * Set only after the key entry has been written to the keystore.
     */
    boolean generated = false;

    JButton generateButton = new JButton();

    JPanel buttonPanel = new JPanel();

    JLabel messageLabel = new JLabel();

    private KeyStore keyStore = null;

    char[] password = null;

    X509Principal subject;

    public KeyPairGeneratorDialog(final ResourceBundle bundle, final Frame parent, final X509Principal subject) {
        super(parent, bundle.getString("Key_Pair_Generation"));
        this.bundle = bundle;
        this.subject = subject;
        // Exceptions while building the UI are printed and not rethrown, so the dialog may appear
        // incomplete.
        try {
            buildUi();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void configure(final KeyStore ks, final char[] password) {
        this.keyStore = ks;
        this.password = password;
    }

    // Construct the dialog content
    private void buildUi() {
        contentPane = (JPanel) getContentPane();
        contentPane.addMouseMotionListener(new MouseMotionAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {
                collectEntropy(e);
            }
        });
        contentPane.setLayout(layout);
        setSize(new Dimension(407, 302));
        setTitle(bundle.getString("Key_Pair_Generation"));
        progressBar.setOrientation(SwingConstants.VERTICAL);
        // The maximum equals the buffer size, so the bar is full exactly when the buffer is.
        progressBar.setMaximum(1024);
        generateButton.setEnabled(false);
        generateButton.setText(bundle.getString("jbGenerate_Text"));
        generateButton.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent event) {
                generateKeyPair(event);
            }
        });
        messageLabel.setHorizontalAlignment(SwingConstants.CENTER);
        messageLabel.setText(bundle.getString("jLabel1_Text1"));
        contentPane.add(progressBar, BorderLayout.EAST);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);
        buttonPanel.add(generateButton, null);
        contentPane.add(messageLabel, BorderLayout.CENTER);
    }


    private void collectEntropy(MouseEvent e) {
        // Stores the low 8 bits of x and y. The count rises by 2 from 0, so it stays even and
        // stops exactly at 1024. The button is enabled on the first move after the buffer fills:
        // 512 moves fill it and the 513th enables it.
        if (entropyCount < 1024) {
            entropy[entropyCount++] = (byte) e.getX();
            entropy[entropyCount++] = (byte) e.getY();
            progressBar.setValue(entropyCount);
        } else {
            generateButton.setEnabled(true);
        }
    }

    void generateKeyPair(ActionEvent e) {
        try {

            // Alias of the private-key entry, written again on every successful generation.
            final String alias = "ownKey";
            final SecureRandom sr = new SecureRandom();
            // Seeds itself first, so the mouse bytes only add to the seed.
            sr.nextBytes(new byte[1]);
            sr.setSeed(entropy);

            KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
            // 2048-bit RSA, system-seeded generator supplemented with the collected mouse bytes.
            rsa.initialize(2048, sr);

            KeyPair kp = rsa.generateKeyPair();

            X509V3CertificateGenerator gen = new X509V3CertificateGenerator();

            // Issuer and subject are the same principal, which makes the certificate self-signed;
            // its serial is always 1.
            gen.setSerialNumber(BigInteger.valueOf(1));
            gen.setIssuerDN(subject);
            gen.setNotBefore(new Date());
            // Certificate expires in 5 Years
            gen.setNotAfter(new Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365 * 5));
            gen.setSubjectDN(subject);
            gen.setPublicKey(kp.getPublic());
            gen.setSignatureAlgorithm("SHA256WithRSAEncryption");

            // Signs with the new private key through the "BC" provider, so that provider must be
            // registered or generation fails.
            X509Certificate certificate = gen.generate(kp.getPrivate(), "BC", sr);
            Certificate[] certs = { certificate };

            // save new generated private key to keystore
            keyStore.setKeyEntry(alias, kp.getPrivate(), password, certs);

            // set flag to notify owner we have generated a key
            generated = true;
            // The dialog is hidden rather than disposed, so the owner can still call isGenerated.
            setVisible(false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //
    // converts bytes into hex string
    // hex string is more conventient representation for binary
    //
    public static String toHex(final byte[] res) {
        // Example: {0x0A, (byte) 0xFF} becomes "0A:FF"; an empty array gives "".
        final StringBuffer ret = new StringBuffer();
        final int l = res.length;

        for (int i = 0; i < l; i++) {
            appendHexByte(res[i], ret);
            if (i < l - 1) {
                ret.append(':');
            }
        }

        return ret.toString();
    }

    private static void appendHexByte(final byte b, StringBuffer sb) {
        char[] digits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', };

        // The mask is applied before the shift, so the sign extension of a negative byte is
        // dropped: (byte) 0xFF gives high 15 and low 15.
        final int high = (b & 0xf0) >> 4;
        final int low = b & 0xf;

        sb.append(digits[high]);
        sb.append(digits[low]);
    }

    // returns true if we had had generated a key pair
    public boolean isGenerated() {
        return (generated);
    }
}
