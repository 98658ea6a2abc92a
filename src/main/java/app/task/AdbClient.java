package app.task;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

import adb.pairing.AdbKeyPair;
import adb.pairing.NotPairedException;
import bridge.AdbPairingClient;

/**
 * An ADB connection to this phone's own adbd (Wireless debugging's connect port): CNXN, adbd's STLS,
 * TLS 1.3 with the paired key, adbd's CNXN, then one OPEN "shell:" whose output is returned.
 */
public final class AdbClient {
    private static final int CNXN = 0x4e584e43;
    private static final int STLS = 0x534c5453;
    private static final int OPEN = 0x4e45504f;
    private static final int OKAY = 0x59414b4f;
    private static final int WRTE = 0x45545257;
    private static final int CLSE = 0x45534c43;

    public final AdbKeyPair keyPair;

    public AdbClient(AdbKeyPair keyPair) {
        this.keyPair = keyPair;
    }

    /** The output of command run by adbd's shell; a key adbd does not trust ends in NotPairedException. */
    public final String execute(int port, int timeoutMs, String command) throws Exception {
        try (Socket plain = new Socket()) {
            plain.connect(new InetSocketAddress("127.0.0.1", port), timeoutMs);
            plain.setSoTimeout(timeoutMs);
            write(plain.getOutputStream(), CNXN, 0x01000001, 1 << 20, "host::\u0000".getBytes(StandardCharsets.UTF_8));
            Object[] stls = read(plain.getInputStream());
            if ((int) stls[0] != STLS) {
                throw new IOException("adbd did not offer TLS: " + Integer.toHexString((int) stls[0]));
            }
            write(plain.getOutputStream(), STLS, 0x01000000, 0, new byte[0]);
            SSLSocket tls = (SSLSocket) AdbPairingClient.sslContext(keyPair).getSocketFactory()
                    .createSocket(plain, "127.0.0.1", port, true);
            tls.setSoTimeout(timeoutMs);
            InputStream in = tls.getInputStream();
            OutputStream out = tls.getOutputStream();
            try {
                // With TLS 1.3 adbd judges our certificate after our side of the handshake, so its
                // refusal shows on the first read.
                tls.startHandshake();
                if ((int) read(in)[0] != CNXN) {
                    throw new IOException("adbd did not connect");
                }
            } catch (SSLException | EOFException refused) {
                throw new NotPairedException(refused);
            }
            write(out, OPEN, 1, 0, ("shell:" + command + "\u0000").getBytes(StandardCharsets.UTF_8));
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            for (boolean opened = false; ; ) {
                Object[] packet = read(in);
                int type = (int) packet[0];
                if (type == OKAY) {
                    opened = true;
                } else if (type == WRTE) {
                    output.write((byte[]) packet[3]);
                    write(out, OKAY, 1, (int) packet[1], new byte[0]);
                } else if (type == CLSE) {
                    if (!opened) {
                        throw new IOException("adbd refused the shell");
                    }
                    write(out, CLSE, 1, (int) packet[1], new byte[0]);
                    return output.toString(StandardCharsets.UTF_8.name());
                }
            }
        }
    }

    private static void write(OutputStream out, int command, int arg0, int arg1, byte[] data) throws IOException {
        int sum = 0;
        for (byte b : data) {
            sum += b & 0xff;
        }
        out.write(ByteBuffer.allocate(24 + data.length).order(ByteOrder.LITTLE_ENDIAN).putInt(command).putInt(arg0)
                .putInt(arg1).putInt(data.length).putInt(sum).putInt(~command).put(data).array());
        out.flush();
    }

    /** One message: command, arg0, arg1 and its data. */
    private static Object[] read(InputStream in) throws IOException {
        DataInputStream stream = new DataInputStream(in);
        byte[] header = new byte[24];
        stream.readFully(header);
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        int command = fields.getInt();
        int arg0 = fields.getInt();
        int arg1 = fields.getInt();
        int length = fields.getInt();
        if (length < 0 || length > 1 << 20) {
            throw new IOException("adb message of " + length + " bytes");
        }
        byte[] data = new byte[length];
        stream.readFully(data);
        return new Object[] {command, arg0, arg1, data};
    }
}
