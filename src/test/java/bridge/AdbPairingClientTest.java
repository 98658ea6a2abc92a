package bridge;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.conscrypt.Conscrypt;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import adb.pairing.AdbCrypto;
import adb.pairing.AdbKeyPair;
import adb.pairing.NotPairedException;
import adb.pairing.PairingRejectedException;
import app.task.AdbClient;
import host.AdbdStandIn;
import kotlin.jvm.functions.Function3;

/** The app's pairing and ADB clients against the adbd stand-in, over TLS on 127.0.0.1. */
public class AdbPairingClientTest {
    private static AdbdStandIn adbd;
    private static boolean installed;
    // WirelessSetup's exporter off the platform: Conscrypt's.
    private static final Function3 EXPORTER = (socket, label, length) -> {
        try {
            return Conscrypt.exportKeyingMaterial((javax.net.ssl.SSLSocket) socket, (String) label, null, (Integer) length);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    };

    @BeforeClass
    public static void start() throws Exception {
        // Conscrypt is the TLS a phone (and Robolectric) gives the app.
        installed = Security.insertProviderAt(Conscrypt.newProvider(), 1) != -1;
        // Command steps containing "DUMP" succeed and others fail, which the shell test reads back
        // as dump=0 and pm=1.
        adbd = new AdbdStandIn(command -> AdbdStandIn.run(command, step -> step.contains("DUMP"), main -> false));
    }

    @AfterClass
    public static void stop() throws Exception {
        adbd.close();
        if (installed) {
            Security.removeProvider("Conscrypt");
        }
    }

    private static AdbKeyPair key() throws Exception {
        // A new temporary folder per call gives each test a fresh key that was never paired.
        File dir = Files.createTempDirectory("adbkey").toFile();
        return AdbCrypto.createKeyPair(dir);
    }

    @Test
    public void pairsWithTheCodeThenRunsTheShell() throws Exception {
        AdbKeyPair key = key();
        AdbPairingClient.pair(new AdbPairingClient(21, key, EXPORTER), adbd.pairingPort, adbd.code);
        String out = new AdbClient(key).execute(adbd.connectPort, 10000,
                "cmd package grant p android.permission.DUMP 2>&1; echo \"dump=$?\"; cmd appops set p PROJECT_MEDIA allow 2>&1; echo \"pm=$?\"");
        // The output is the failure message, so a mismatch shows what the shell printed.
        assertTrue(out, out.startsWith("dump=0\n") && out.endsWith("pm=1\n"));
    }

    @Test
    public void wrongCodeIsRejectedAndAnUnpairedKeyRefused() throws Exception {
        AdbKeyPair key = key();
        // Picks a code certain to differ from the server's.
        String wrong = adbd.code.equals("000000") ? "000001" : "000000";
        try {
            AdbPairingClient.pair(new AdbPairingClient(21, key, EXPORTER), adbd.pairingPort, wrong);
            fail("paired with a wrong code");
        } catch (PairingRejectedException expected) {
        }
        try {
            // Pairing failed above, so this key is unknown to the server.
            new AdbClient(key).execute(adbd.connectPort, 10000, "echo hi");
            fail("connected with an unpaired key");
        } catch (NotPairedException expected) {
        }
    }
}
