/*
 * Collects timestamped log lines in the in-memory buffer of one lazily created instance while the
 * static enabled flag is set, and writes them out encrypted on flush. Flush makes a fresh 256-bit
 * AES key and RSA-encrypts it under the embedded certificate's public key into encrypted.key. It
 * then writes the AES-encrypted buffer to encrypted.log, both in the public Downloads folder, and
 * only after that clears the buffer. Reading a log therefore needs the private key matching the
 * certificate to recover the AES key first. Every logging and flushing error is swallowed, so
 * callers never see a failure.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.SecretKeySpec;
import javax.security.cert.CertificateException;
import javax.security.cert.X509Certificate;

class DebugLog {
    /**
     * Timestamps use GMT and a fixed US locale, so entries read the same whatever the device's
     * time zone or language.
     */
    private static final SimpleDateFormat dateFormat;

    private final static String tag = DebugLog.class.getSimpleName();
    /**
     * Checked by both append and flush; while it is false, nothing is buffered and nothing is
     * written.
     */
    static boolean enabled = false;

    static {
        dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
    }

    // singleton pattern
    private static DebugLog instance;

    // Public key used to encrypt the AES key of the log
    private final PublicKey publicKey = X509Certificate.getInstance(
            (
                    "-----BEGIN CERTIFICATE-----\n" +
                            "MIIDRzCCAi+gAwIBAgIJAKdtgB9sOKzsMA0GCSqGSIb3DQEBCwUAMDoxCzAJBgNV\n" +
                            "BAYTAlVTMQswCQYDVQQIDAJDQTELMAkGA1UEBwwCTEExETAPBgNVBAoMCFRlbGVT\n" +
                            "aWduMB4XDTE1MDYwODE4NDY1NFoXDTI1MDYwNTE4NDY1NFowOjELMAkGA1UEBhMC\n" +
                            "VVMxCzAJBgNVBAgMAkNBMQswCQYDVQQHDAJMQTERMA8GA1UECgwIVGVsZVNpZ24w\n" +
                            "ggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQC2JpiygSt+AIBYuGc1YYtt\n" +
                            "sWGq/a1kBZVHWwzOK5URpt7QUJ76zH7ad82Eri9OownBz1o/LOhpIErcSuq1nf1o\n" +
                            "iMpvuIzxsHdoRMrpIA0cFII+RNOchVb3IH61HzSs3Wc/a+pNy35Z0PQ3Wu/J01On\n" +
                            "Q4THg/zUjEWXyTr/ERoe99LAkJOX1hJtqGt9wTHUi4Vwq//DpjzVBzisTBWG8OtH\n" +
                            "eSoXOuQetU+e5TSLPFnkTYxZ36fKtO4BrUG+fsCpax/suJB/dLLx/zjiJ+cj+kcA\n" +
                            "TEG+eMs/F9TLWBfcLGYtwwj9T5hErqpeH2lrDyX7bZFVkW3ce0rHRVRgw7FIc1CX\n" +
                            "AgMBAAGjUDBOMB0GA1UdDgQWBBSuSZaXKPxEGzQfOAg/zI3rU26xnDAfBgNVHSME\n" +
                            "GDAWgBSuSZaXKPxEGzQfOAg/zI3rU26xnDAMBgNVHRMEBTADAQH/MA0GCSqGSIb3\n" +
                            "DQEBCwUAA4IBAQCaSqedSUAGkU/GHdFUZnh1BXpGYLbUZ2XWz/3CVi9nJQ4n3zSk\n" +
                            "J91O6Gl0mLnPYj02SXeRMx6iqCS6YL441s1Zpcq4PwUrACGf3nTSbwAQ8Er5yLJ3\n" +
                            "iJ/evalwRiZc919Jc0519RatpIoA3P3+zTs+j5mfI+XSNxJq5S6lAPszUKF9hCu3\n" +
                            "I/Mh6pgS7qmkzqs7r7GDfUSVo2xBeq2zO+W03+ECDPhlpgEFKiWbeJdrVUocQN/L\n" +
                            "b/GbtXg1tE3LtiurXiuWlOua8/v1vuaVNwP2ybJ9nm2tjZTkkkPoaHG2DbTeaNm2\n" +
                            "GyEgWoU4on+ZMf6KoeVvfXaKZGGqYjRkgwgy\n" +
                            "-----END CERTIFICATE-----\n"
            ).getBytes("UTF-8")
    ).getPublicKey();

    // internal buffer for log output
    private StringBuffer logBuffer = new StringBuffer();

    // singleton accessor
    private static DebugLog getInstance () throws IOException, CertificateException {
        // The instance, and with it the certificate parse, is created on the first logging or
        // flush call. If parsing throws, instance stays null and the next call tries again.
        if (instance == null) {
            instance = new DebugLog();
        }

        return instance;
    }

    protected static void debug(String tagName, String message) {
        try {
            // A null message is logged as empty text.
            getInstance().append(tagName, (message == null ? "" : message), "DEBUG");
        } catch (CertificateException | IOException ex) {
            // Log-related exceptions are ignored.
        }
    }

    protected static void debug(String tagName, String message, Throwable throwable) {
        try {
            getInstance().append(tagName, (message == null ? "" : message), "DEBUG", throwable);
        } catch (IOException | CertificateException ex) {
            // Log-related exceptions are ignored.
        }
    }

    protected static void error(String tagName, String message) {
        try {
            // Unlike the other three methods, this one passes a null message on, and String.format
            // then writes it as the word null.
            getInstance().append(tagName, message, "ERROR");
        } catch (CertificateException | IOException ex) {
            // Log-related exceptions are ignored.
        }
    }

    protected static void error(String tagName, String message, Throwable throwable) {
        try {
            getInstance().append(tagName, (message == null ? "" : message), "ERROR", throwable);
        } catch (IOException | CertificateException ex) {
            // Log-related exceptions are ignored.
        }
    }

    /**
     * Buffered entries reach storage only through this call. The context is used only for the
     * permission check.
     */
    protected static void flush(Context context) {
        FileOutputStream fileOutputStream;
        CipherOutputStream cipherOutputStream;
        File logFile;
        File keyFile;

        // Any IO, certificate or crypto exception from here on skips the rest of flush and leaves
        // the buffer as it was, so its entries are tried again on the next flush.
        try {
            DebugLog instance = getInstance();

            // encrypt and dump to file
            if (enabled && PermissionsUtil.hasDebugLoggingPermissions(context)) {

                // apply AES to log data
                Cipher cipher = Cipher.getInstance("AES");
                // A new random key is made on every flush, so each key file belongs only to the
                // log file written beside it, and both overwrite the previous pair.
                KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
                keyGenerator.init(256);
                byte[] rawKey = keyGenerator.generateKey().getEncoded();
                Key key = new SecretKeySpec(rawKey, "AES");
                // Cipher.getInstance("AES") takes the provider's default mode and padding, which
                // the decrypting side must match.
                cipher.init(Cipher.ENCRYPT_MODE, key);

                // encrypt and dump 256-bit AES key with server RSA key
                cipherOutputStream = null;
                // Set to null so that the finally block below closes only the streams that were
                // actually opened.
                fileOutputStream = null;

                try {
                    keyFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "encrypted.key");
                    if (!keyFile.exists()) {
                        if (!keyFile.createNewFile()) {
                            "Failed to create file ".concat(keyFile.getName());
                            // Gives up before either file is written and without clearing the
                            // buffer.
                            return;
                        }
                    } else {
                        // overwrite existing file
                        RandomAccessFile raf = new RandomAccessFile(keyFile, "rw");
                        raf.setLength(0);
                        raf.close();
                    }

                    // deCipher is put in ENCRYPT_MODE, so the raw AES key is stored RSA-encrypted
                    // under the certificate's public key.
                    Cipher deCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    deCipher.init(Cipher.ENCRYPT_MODE, instance.publicKey);

                    fileOutputStream = new FileOutputStream(keyFile);
                    cipherOutputStream = new CipherOutputStream(
                            fileOutputStream, deCipher);

                    // The key bytes are passed to the RSA cipher in one write; the encrypted block
                    // is produced only when the stream is closed.
                    cipherOutputStream.write(rawKey);
                } finally {
                    // Closing the cipher stream runs the cipher's final step, which emits the RSA
                    // block here and the last padded AES block for the log below; without it the
                    // files are incomplete.
                    if (cipherOutputStream != null) {
                        cipherOutputStream.close();
                    }
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                }

                // encrypt and dump log data with AES
                try {
                    logFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                            "encrypted.log");
                    if (!logFile.exists()) {
                        if (!logFile.createNewFile()) {
                            "Failed to create file ".concat(logFile.getName());
                            // At this point the key file has already been rewritten, but the log
                            // file has not and the buffer is kept.
                            return;
                        }
                    } else {
                        // overwrite existing file
                        RandomAccessFile raf = new RandomAccessFile(logFile, "rw");
                        raf.setLength(0);
                        raf.close();
                    }

                    // Uses the same AES cipher that was initialised with the key just written to
                    // encrypted.key.
                    fileOutputStream = new FileOutputStream(logFile);
                    cipherOutputStream = new CipherOutputStream(fileOutputStream, cipher);

                    // The whole buffer is encoded as UTF-8 and encrypted in a single write.
                    cipherOutputStream.write(instance.logBuffer.toString().getBytes("UTF-8"));
                } finally {
                    cipherOutputStream.close();
                    fileOutputStream.close();
                }

                // clearing buffer from memory
                instance.logBuffer = new StringBuffer();
            }
        } catch (IOException | CertificateException | GeneralSecurityException e) {
            // Intentionally squelched.
        }
    }

    /**
     * Each entry takes two lines: the timestamp and tag, then the level and message, for example
     * "DEBUG: token fetched".
     */
    private void append(String tagName, String message, String level) {
        if (DebugLog.enabled) {
            this.logBuffer.append(
                    String.format("%s %s", dateFormat.format(new Date()), tagName));
            this.logBuffer.append("\n");
            this.logBuffer.append(String.format("%s: %s", level, message));
            this.logBuffer.append("\n");
        }
    }

    /**
     * Adds one more line holding the throwable's toString, which is its class name and message,
     * without the stack trace.
     */
    private void append(String tagName, String message, String level, Throwable throwable) {
        if (DebugLog.enabled) {
            this.append(tagName, message, level);

            this.logBuffer.append(throwable.toString());
            this.logBuffer.append("\n");
        }
    }

    /**
     * Declares the exceptions of the publicKey initializer: parsing the certificate can throw
     * CertificateException, and getBytes with a named charset declares an IOException subtype.
     */
    private DebugLog() throws IOException, CertificateException { }
}
