/*
 * Stand-in for the phone's adbd with Wireless debugging on (a device; there is none here). On 127.0.0.1 it
 * serves the pairing protocol's server side with a six-digit code it prints (TLS 1.3 through Conscrypt,
 * the exported keying material, SPAKE2 as bob, HKDF and AES-128-GCM, the peer-info exchange that hands
 * it the app's adb key), and the ADB connection (CNXN, STLS, TLS that admits only a paired key, OPEN
 * "shell:") whose shell answers the app's grant and helper commands as a phone would: see run.
 */
package host;

import adb.pairing.AdbCrypto;
import adb.pairing.AdbKeyPair;
import adb.pairing.Curve25519Point;
import adb.pairing.EcCurve;
import adb.pairing.PairingCipher;
import adb.pairing.Spake2;

import org.conscrypt.Conscrypt;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class AdbdStandIn implements Closeable {
    private static final int CNXN = 0x4e584e43, STLS = 0x534c5453, OPEN = 0x4e45504f, OKAY = 0x59414b4f,
            WRTE = 0x45545257, CLSE = 0x45534c43;

    public final String code = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1000000));
    /** The moduli of the adb keys paired with this adbd. */
    public final Set<BigInteger> pairedKeys = ConcurrentHashMap.newKeySet();
    /** Each shell command run, in order. */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    public final int pairingPort;
    public final int connectPort;
    private final Function<String, String> shell;
    private final AdbKeyPair identity;
    private final ServerSocket pairing = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    private final ServerSocket adbd = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
    public volatile boolean closed;

    /** Serves on two free ports; shell answers each command run through "shell:". */
    public AdbdStandIn(Function<String, String> shell) throws Exception {
        this.shell = shell;
        identity = AdbCrypto.createKeyPair(Files.createTempDirectory("adbd").toFile());
        pairingPort = pairing.getLocalPort();
        connectPort = adbd.getLocalPort();
        serve(pairing, true);
        serve(adbd, false);
        System.err.println("adbd stand-in: pairing code " + code + ", pairing port " + pairingPort + ", connect port " + connectPort);
    }

    /**
     * A phone's shell for the app's commands: each "cmd" step of the grant command is handed to grant
     * (true: it took effect, exit 0; false: exit 1 with cmd's refusal), each echo prints with $? filled
     * in. The helper's start command runs app_process in the background, its output thrown away, and
     * prints only helper=started once the helper runs or helper=missing: app_process's start class and
     * its arguments are handed to helper, which tells whether the helper runs.
     */
    public static String run(String command, Predicate<String> grant, Predicate<List<String>> helper) {
        int at = command.indexOf("app_process ");
        if (at >= 0) {
            return (helper.test(appProcessMain(command.substring(at))) ? "helper=started" : "helper=missing") + "\n";
        }
        StringBuilder out = new StringBuilder();
        int status = 0;
        for (String step : command.split(";")) {
            step = step.replace("2>&1", "").trim();
            if (step.startsWith("echo ")) {
                out.append(step.substring(5).replace("\"", "").replace("$?", String.valueOf(status))).append('\n');
            } else {
                status = step.startsWith("cmd ") && grant.test(step) ? 0 : 1;
                if (status != 0) {
                    out.append("Exception occurred while executing '").append(step).append("'\n");
                }
            }
        }
        return out.toString();
    }

    /**
     * "app_process [vm options] parent-dir [--runtime options] start-class [arguments]" up to the shell's
     * redirections or the next command: the start class and its arguments (empty when there is no class).
     */
    private static List<String> appProcessMain(String invocation) {
        List<String> words = new ArrayList<>(Arrays.asList(invocation.trim().split("\\s+")));
        words.remove(0);
        while (!words.isEmpty() && words.get(0).startsWith("-")) words.remove(0);
        if (!words.isEmpty()) words.remove(0);
        while (!words.isEmpty() && words.get(0).startsWith("--")) words.remove(0);
        for (int i = 0; i < words.size(); i++) {
            if (words.get(i).matches("[0-9]*[<>&;|].*")) return words.subList(0, i);
        }
        return words;
    }

    private void serve(ServerSocket server, boolean pairs) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    if (pairs) {
                        pair(socket);
                    } else {
                        connect(socket);
                    }
                } catch (java.io.EOFException gone) {
                    // the client hung up
                } catch (Exception e) {
                    if (!server.isClosed()) {
                        System.err.println("adbd stand-in: " + e);
                    }
                }
            }
        }, pairs ? "adbd-pairing" : "adbd");
        thread.setDaemon(true);
        thread.start();
    }

    /** The pairing server (SPAKE2 bob): a peer info that does not decrypt closes the channel, as adbd does. */
    private void pair(Socket plain) throws Exception {
        SSLSocket socket = tls(plain, chain -> { });
        byte[] exported = Conscrypt.exportKeyingMaterial(socket, "adb-label\u0000", null, 64);
        byte[] password = (code + new String(exported, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] random = new byte[64];
        new SecureRandom().nextBytes(random);
        BigInteger y = new BigInteger(1, random).mod(EcCurve.order).shiftLeft(3);
        Spake2 spake = new Spake2(Spake2.SERVER_IDENTITY, Spake2.CLIENT_IDENTITY, password, y);
        byte[] mine = EcCurve.g.scalarMult(y).add(Spake2.N.scalarMult(spake.passwordScalar)).encode();
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        byte[] theirs = AdbCrypto.readPairingPacket(in).getSecond();
        out.write(AdbCrypto.encodePairingPacket((byte) 0, mine));
        // K = y * (their message - w * M), hashed in alice's order.
        Curve25519Point wm = Spake2.M.scalarMult(spake.passwordScalar);
        BigInteger p = EcCurve.p;
        Curve25519Point minus = new Curve25519Point(p.subtract(wm.xCoord).mod(p), wm.yCoord, wm.zCoord, p.subtract(wm.tCoord).mod(p));
        byte[] shared = EcCurve.decodePoint(theirs).add(minus).scalarMult(y).encode();
        MessageDigest sha = MessageDigest.getInstance("SHA-512");
        for (byte[] part : new byte[][] {Spake2.CLIENT_IDENTITY, Spake2.SERVER_IDENTITY, theirs, mine, shared, spake.passwordHash}) {
            Spake2.updateWithLength(sha, part);
        }
        PairingCipher cipher = new PairingCipher(sha.digest());
        byte[] peer;
        try {
            peer = cipher.open(AdbCrypto.readPairingPacket(in).getSecond());
        } catch (AEADBadTagException wrongCode) {
            System.err.println("adbd stand-in: wrong pairing code");
            return;
        }
        String line = new String(peer, 1, peer.length - 1, StandardCharsets.UTF_8).trim();
        byte[] struct = Base64.getDecoder().decode(line.substring(0, line.indexOf(' ')));
        pairedKeys.add(modulus(struct));
        byte[] info = new byte[8192];
        info[0] = 1;
        byte[] guid = "adb-standin-0001".getBytes(StandardCharsets.UTF_8);
        System.arraycopy(guid, 0, info, 1, guid.length);
        out.write(AdbCrypto.encodePairingPacket((byte) 1, cipher.crypt(Cipher.ENCRYPT_MODE, cipher.sendCounter++, info)));
        System.err.println("adbd stand-in: paired " + line.substring(line.indexOf(' ') + 1));
    }

    /** The adbd connection: STLS, TLS admitting only paired keys, then shells until the client goes. */
    private void connect(Socket plain) throws Exception {
        if ((int) read(plain.getInputStream())[0] != CNXN) {
            return;
        }
        write(plain.getOutputStream(), STLS, 0x01000000, 0, new byte[0]);
        if ((int) read(plain.getInputStream())[0] != STLS) {
            return;
        }
        SSLSocket socket = tls(plain, chain -> {
            RSAPublicKey key = (RSAPublicKey) chain[0].getPublicKey();
            if (!pairedKeys.contains(key.getModulus())) {
                throw new CertificateException("key not paired");
            }
        });
        InputStream in = socket.getInputStream();
        OutputStream out = socket.getOutputStream();
        write(out, CNXN, 0x01000001, 1 << 20, "device::ro.product.name=standin;ro.product.model=Stand-in;features=cmd\u0000".getBytes(StandardCharsets.UTF_8));
        for (int local = 100; ; local++) {
            Object[] open = read(in);
            if ((int) open[0] != OPEN) {
                continue;
            }
            String service = new String((byte[]) open[3], StandardCharsets.UTF_8).replace("\u0000", "");
            int remote = (int) open[1];
            if (!service.startsWith("shell:")) {
                write(out, CLSE, 0, remote, new byte[0]);
                continue;
            }
            commands.add(service.substring(6));
            write(out, OKAY, local, remote, new byte[0]);
            byte[] output = shell.apply(service.substring(6)).getBytes(StandardCharsets.UTF_8);
            if (output.length > 0) {
                write(out, WRTE, local, remote, output);
                read(in);
            }
            write(out, CLSE, local, remote, new byte[0]);
        }
    }

    /** A TLS 1.3 server socket over plain that asks for the client's certificate and hands it to check. */
    private SSLSocket tls(Socket plain, CertificateCheck check) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("adbd", identity.privateKey, new char[0], new Certificate[] {identity.certificate});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext context = SSLContext.getInstance("TLSv1.3", Conscrypt.newProvider());
        context.init(keys.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                check.accept(chain);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
        socket.setUseClientMode(false);
        socket.setNeedClientAuth(true);
        socket.startHandshake();
        return socket;
    }

    private interface CertificateCheck {
        void accept(X509Certificate[] chain) throws CertificateException;
    }

    /** n from adb's RSA key struct: little-endian after the word count and n0inv. */
    private static BigInteger modulus(byte[] struct) {
        byte[] bigEndian = new byte[256];
        for (int i = 0; i < 256; i++) {
            bigEndian[i] = struct[8 + 255 - i];
        }
        return new BigInteger(1, bigEndian);
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0)
                .putInt(arg1).putInt(data.length).putInt(0).putInt(~command).put(data).array());
        out.flush();
    }

    private static Object[] read(InputStream in) throws IOException {
        DataInputStream stream = new DataInputStream(in);
        byte[] header = new byte[24];
        stream.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = fields.getInt();
        int arg0 = fields.getInt();
        int arg1 = fields.getInt();
        byte[] data = new byte[fields.getInt()];
        stream.readFully(data);
        return new Object[] {command, arg0, arg1, data};
    }

    @Override
    public void close() throws IOException {
        closed = true;
        pairing.close();
        adbd.close();
    }
}
