/*
 * Loads or creates an RSA identity stored as a PKCS#8 private key and a self-signed X.509
 * certificate in a key directory. It also frames and parses pairing packets and pulls a six-digit
 * code and an optional port out of free text. createKeyPair first tries loadKeyPair; otherwise it
 * builds the certificate in DER with encodeSequence, encodeTlv and encodeOid, then saves both
 * files through writeFileAtomically. Pairing packets share a six-byte big-endian header: version
 * 1, a type byte and the payload length.
 */
@file:JvmName("AdbCrypto")

package adb.pairing

import protocol.MalformedPacketException
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigInteger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAKeyGenParameterSpec

// DER encoding of an ASN.1 NULL, used as the algorithm parameters.
val NULL_PARAMS: ByteArray = byteArrayOf(5, 0)

/**
 * Every exception, such as a missing file, a bad key encoding or a failed certificate cast, is
 * turned into null rather than thrown.
 */
fun loadKeyPair(keyDir: File): AdbKeyPair? {
    return runCatching {
        val keyFactory = KeyFactory.getInstance("RSA")
        val privateBytes = File(keyDir, "adb_key.pk8").readBytes()
        val privateKey = keyFactory.generatePrivate(PKCS8EncodedKeySpec(privateBytes))
        val certificateFactory = CertificateFactory.getInstance("X.509")
        val certificate = File(keyDir, "adb_key.crt").inputStream().use { input ->
            certificateFactory.generateCertificate(input) as X509Certificate
        }
        AdbKeyPair(privateKey, certificate)
    }.getOrNull()
}

fun createKeyPair(keyDir: File): AdbKeyPair {
    // A saved identity is reused across runs, and a new key is generated only when loading fails.
    loadKeyPair(keyDir)?.let { return it }

    val keyPair = KeyPairGenerator.getInstance("RSA").apply {
        // This gives a 2048-bit modulus with public exponent 65537.
        initialize(RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
    }.generateKeyPair()
    val privateKey = keyPair.private
    val publicKey = keyPair.public as RSAPublicKey

    // Self-signed X.509 certificate built by hand in DER.
    val signatureAlgorithm = encodeSequence(
        encodeOid("1.2.840.113549.1.1.11"),
        NULL_PARAMS,
    )
    val name = encodeSequence(
        encodeTlv(
            0x31,
            encodeSequence(
                encodeOid("2.5.4.3"),
                encodeTlv(0x0c, "Sampleworks".toByteArray()),
            ),
        ),
    )
    // Tag 0x17 is UTCTime, which carries two-digit years.
    val validity = encodeSequence(
        encodeTlv(0x17, "200101000000Z".toByteArray()),
        encodeTlv(0x17, "491231235959Z".toByteArray()),
    )
    // There is no explicit version field, so the certificate is version 1. The serial number is
    // the INTEGER 1, and publicKey.encoded is already a DER SubjectPublicKeyInfo, so it is
    // embedded unchanged.
    val tbsCertificate = encodeSequence(
        encodeTlv(0x02, BigInteger.valueOf(1).toByteArray()),
        signatureAlgorithm,
        name,
        validity,
        name,
        publicKey.encoded,
    )
    val signature = Signature.getInstance("SHA256withRSA").run {
        initSign(privateKey)
        update(tbsCertificate)
        sign()
    }
    // The signature becomes a BIT STRING (0x03); its leading zero byte is the count of unused
    // bits.
    val certificateBytes = encodeSequence(
        tbsCertificate,
        signatureAlgorithm,
        encodeTlv(0x03, byteArrayOf(0) + signature),
    )
    // Parsing the hand-built bytes checks that the DER is well formed before anything is written.
    val certificate = CertificateFactory.getInstance("X.509")
        .generateCertificate(certificateBytes.inputStream()) as X509Certificate
    val identity = AdbKeyPair(privateKey, certificate)

    keyDir.mkdirs()
    // loadKeyPair needs both files, so if only the first write succeeds, the next call generates
    // and saves a fresh pair.
    writeFileAtomically(File(keyDir, "adb_key.pk8"), privateKey.encoded)
    writeFileAtomically(File(keyDir, "adb_key.crt"), certificate.encoded)
    return identity
}

fun readPairingPacket(input: InputStream): Pair<Byte, ByteArray> {
    val stream = DataInputStream(input)
    val version = stream.readByte()
    val type = stream.readByte()
    // The length is read as a big-endian int, matching encodePairingPacket. All six header bytes
    // are consumed before any check runs.
    val payloadSize = stream.readInt()
    if (version != 1.toByte()) {
        throw MalformedPacketException("pairing header version $version")
    }
    if (type != 0.toByte() && type != 1.toByte()) {
        throw MalformedPacketException("pairing packet type $type")
    }
    if (payloadSize <= 0 || payloadSize > 16384) {
        throw MalformedPacketException("pairing payload size $payloadSize")
    }
    // readFully blocks until the whole payload arrives, or throws EOFException if the stream ends
    // first.
    return Pair(type, ByteArray(payloadSize).also(stream::readFully))
}

fun encodePairingPacket(type: Byte, payload: ByteArray): ByteArray {
    // The 6 is one version byte, one type byte and a four-byte length. For example, type 0 with a
    // 3-byte payload gives 01 00 00 00 00 03 followed by the payload.
    return ByteBuffer.allocate(6 + payload.size)
        .order(ByteOrder.BIG_ENDIAN)
        .put(1)
        .put(type)
        .putInt(payload.size)
        .put(payload)
        .array()
}

fun parseAddress(address: String): PairingEndpoint? {
    // Arabic-Indic and extended Arabic-Indic digits are mapped to ASCII digits.
    val digits = StringBuilder()
    for (char in address) {
        // Both ranges map to 48 ('0') and upward; for example, 1637 - 1584 = 53 gives '5'.
        val value = char.code
        digits.append(
            when (value) {
                in 1632..1641 -> (value - 1584).toChar()
                in 1776..1785 -> (value - 1728).toChar()
                else -> char
            },
        )
    }

    val matches = "[0-9]+".toRegex().findAll(digits).map { it.value }.toList()
    val code = matches.firstOrNull { it.length == 6 }
        ?: return matches.joinToString("").takeIf { it.length == 6 }
            ?.let { PairingEndpoint(it, null) }
    // Only the last digit run after the code is considered, and it must have 4–5 digits and lie
    // within 1024..65535.
    val port = matches.drop(matches.indexOf(code) + 1).lastOrNull()
        ?.takeIf { it.length in 4..5 }?.toIntOrNull()?.takeIf { it in 1024..65535 }
    return PairingEndpoint(code, port)
}

fun toPublicKeyBuffer(publicKeyLine: String): ByteArray {
    val line = publicKeyLine.toByteArray()
    require(line.size <= 8190) { "public key too long" }
    // Byte 0 stays zero, the UTF-8 line starts at offset 1, and the 8190-byte limit leaves at
    // least the final byte zero.
    return ByteArray(8192).also { result ->
        System.arraycopy(line, 0, result, 1, line.size)
    }
}

fun writeIntLittleEndian(buffer: ByteArray, offset: Int, value: Int) {
    for (index in 0 until 4) {
        // The least significant byte comes first, so 0x01020304 is written as 04 03 02 01.
        buffer[offset + index] = (value ushr index * 8).toByte()
    }
}

fun encodeSequence(vararg values: ByteArray): ByteArray {
    // Children are concatenated in argument order.
    return encodeTlv(0x30, values.fold(ByteArray(0)) { result, value -> result + value })
}

fun encodeTlv(tag: Int, value: ByteArray): ByteArray {
    val output = ByteArrayOutputStream()
    output.write(tag)
    // Lengths under 128 use the short form; longer ones use 0x81, 0x82 or 0x83 followed by that
    // many length bytes. For example, 300 becomes 0x82 0x01 0x2C.
    when {
        value.size < 128 -> output.write(value.size)
        value.size < 0x100 -> {
            output.write(0x81)
            output.write(value.size)
        }
        value.size < 0x10000 -> {
            output.write(0x82)
            output.write(value.size ushr 8)
            output.write(value.size and 0xff)
        }
        else -> {
            output.write(0x83)
            output.write(value.size ushr 16)
            output.write((value.size ushr 8) and 0xff)
            output.write(value.size and 0xff)
        }
    }
    output.write(value)
    return output.toByteArray()
}

fun encodeOid(oid: String): ByteArray {
    val parts = oid.split('.').map(String::toLong)
    val value = ByteArrayOutputStream()
    // The first two arcs share one byte, 40 × first + second; for "1.2" that is 42 (0x2A).
    value.write((parts[0] * 40 + parts[1]).toInt())
    parts.drop(2).forEach { part ->
        // Base-128 groups, most significant first, with the high bit set on all but the last.
        var number = part
        val bytes = mutableListOf<Int>()
        // The do-while loop makes an arc of 0 still emit a single 0x00 byte. For example, 840 is 6
        // × 128 + 72 and encodes as 0x86 0x48.
        do {
            bytes += (number and 0x7f).toInt()
            number = number ushr 7
        } while (number > 0)
        for (index in bytes.indices.reversed()) {
            value.write(bytes[index] or if (index > 0) 0x80 else 0)
        }
    }
    return encodeTlv(0x06, value.toByteArray())
}

fun writeFileAtomically(file: File, bytes: ByteArray) {
    // The temp file sits in the target's directory, so the rename stays on the same filesystem.
    val temp = File(file.parentFile, file.name + ".tmp")
    FileOutputStream(temp).use { it.write(bytes) }
    // File.renameTo can fail when the target already exists, so the target is deleted and the
    // rename retried. check throws IllegalStateException if the retry also fails.
    if (!temp.renameTo(file)) {
        file.delete()
        check(temp.renameTo(file)) { "cannot save ${file.name}" }
    }
}
