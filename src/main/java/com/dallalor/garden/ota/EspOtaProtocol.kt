/*
 * Builds and parses the frames of a sectored firmware transfer. Commands and acknowledgements are
 * 20-byte frames, with a little-endian 16-bit field first and a CRC-16 over bytes 0 to 17 in the
 * last two bytes. Firmware goes out in sectors of up to 4096 bytes, each split into packets sized
 * to the write length. The final packet is marked by sequence 0xff and carries the whole-sector
 * CRC. Malformed acknowledgements and unusable sectors throw EspOtaProtocolException with an
 * EspOtaProtocolError, while out-of-range arguments fail require.
 */
package com.dallalor.garden.ota

object EspOtaProtocol {
    const val START_COMMAND_ID = 1
    const val END_COMMAND_ID = 2
    const val SECTOR_SIZE = 4096
    const val VALIDATED_MAXIMUM_WRITE_LENGTH = 463
    private const val ACK_COMMAND_ID = 3

    /**
     * CRC-16/XMODEM style: polynomial 0x1021, initial value 0, most significant bit first, no
     * final xor. Only offset until offset+length is covered, and an empty range gives 0.
     */
    fun crc16(
        bytes: ByteArray,
        offset: Int = 0,
        length: Int = bytes.size,
    ): Int {
        require(offset >= 0 && length >= 0 && offset + length <= bytes.size)
        var checksum = 0
        for (index in offset until offset + length) {
            // Each byte is xored into the top of the 16-bit register before eight shift steps.
            checksum = checksum xor ((bytes[index].toInt() and 0xff) shl 8)
            repeat(8) {
                // Masking with 0xffff drops the bit shifted out of the register.
                checksum = (
                    if ((checksum and 0x8000) != 0) {
                        (checksum shl 1) xor 0x1021
                    } else {
                        checksum shl 1
                    }
                    ) and 0xffff
            }
        }
        return checksum
    }

    /**
     * The size must be nonzero and fit in 32 unsigned bits, and is written little-endian. For
     * example, 70000 (0x00011170) becomes payload bytes 70 11 01 00.
     */
    fun startCommand(fileSize: Long): ByteArray {
        require(fileSize in 1..0xffff_ffffL)
        return command(
            id = START_COMMAND_ID,
            payload = byteArrayOf(
                (fileSize and 0xff).toByte(),
                ((fileSize ushr 8) and 0xff).toByte(),
                ((fileSize ushr 16) and 0xff).toByte(),
                ((fileSize ushr 24) and 0xff).toByte(),
            ),
        )
    }

    /**
     * Frame with id 2, zero padding and the CRC.
     */
    fun endCommand(): ByteArray = command(END_COMMAND_ID, ByteArray(0))

    /**
     * Layout: bytes 0-1 id (must be 3), 2-3 acknowledged command id, 4-5 status, 18-19 CRC. The
     * CRC is checked before any field is trusted. Longer inputs pass, and only their first 20
     * bytes are read.
     */
    fun decodeCommandAck(data: ByteArray): EspOtaCommandAck {
        if (data.size < 20) fail(EspOtaProtocolError.COMMAND_ACK_LENGTH)
        if (data.readU16(18) != crc16(data, 0, 18)) fail(EspOtaProtocolError.COMMAND_ACK_CRC)
        if (data.readU16(0) != ACK_COMMAND_ID) fail(EspOtaProtocolError.COMMAND_ACK_ID)
        val status = EspOtaCommandStatus.entries.firstOrNull {
            it.rawValue == data.readU16(4)
        } ?: fail(EspOtaProtocolError.COMMAND_ACK_STATUS)
        return EspOtaCommandAck(data.readU16(2), status)
    }

    /**
     * Layout: bytes 0-1 sector index, 2-3 status, 4-5 next expected index, 18-19 CRC. Unlike
     * command acks, there is no id field to check.
     */
    fun decodeSectorAck(data: ByteArray): EspOtaSectorAck {
        if (data.size < 20) fail(EspOtaProtocolError.SECTOR_ACK_LENGTH)
        if (data.readU16(18) != crc16(data, 0, 18)) fail(EspOtaProtocolError.SECTOR_ACK_CRC)
        val status = EspOtaSectorStatus.entries.firstOrNull {
            it.rawValue == data.readU16(2)
        } ?: fail(EspOtaProtocolError.SECTOR_ACK_STATUS)
        return EspOtaSectorAck(
            sectorIndex = data.readU16(0),
            status = status,
            nextExpectedSectorIndex = data.readU16(4),
        )
    }

    /**
     * Each packet holds a little-endian sector index, a sequence byte, then data. The final packet
     * adds a 2-byte CRC, so it carries two fewer data bytes.
     */
    fun sectorPackets(
        sectorIndex: Int,
        sector: ByteArray,
        maximumWriteLength: Int,
    ): List<ByteArray> {
        if (sector.isEmpty()) fail(EspOtaProtocolError.EMPTY_SECTOR)
        if (sector.size > SECTOR_SIZE) fail(EspOtaProtocolError.SECTOR_TOO_LARGE)
        require(sectorIndex in 0..0xffff)
        val normalPayload = maximumWriteLength - 3
        val finalPayload = maximumWriteLength - 5
        if (normalPayload <= 0 || finalPayload <= 0) {
            fail(EspOtaProtocolError.WRITE_LENGTH_TOO_SMALL)
        }

        val packets = mutableListOf<ByteArray>()
        var sequence = 0
        var offset = 0
        // Each ordinary packet leaves at least finalPayload bytes for the last one. With write
        // length 463 (payloads 460 and 458), a 4096-byte sector becomes seven 460-byte packets,
        // one of 418, and a final one of 458, for nine in all. A sector of at most finalPayload
        // bytes becomes a single 0xff packet.
        while (sector.size - offset > finalPayload) {
            // Ordinary sequences run from 0 to 0xfe, since 0xff is reserved for the final packet.
            if (sequence >= 0xff) fail(EspOtaProtocolError.SEQUENCE_SPACE_EXHAUSTED)
            val length = minOf(normalPayload, sector.size - offset - finalPayload)
            packets += packet(sectorIndex, sequence, sector, offset, length, null)
            offset += length
            sequence += 1
        }
        // The last packet uses sequence 0xff and carries the CRC of the whole sector.
        packets += packet(
            sectorIndex = sectorIndex,
            sequence = 0xff,
            sector = sector,
            offset = offset,
            length = sector.size - offset,
            crc = crc16(sector),
        )
        return packets
    }

    /**
     * The cap of 463 gives 460 data bytes per ordinary packet and 458 in the final one.
     */
    fun preferredWriteLength(attPayloadLength: Int): Int =
        minOf(attPayloadLength, VALIDATED_MAXIMUM_WRITE_LENGTH)

    /**
     * The payload, up to 16 bytes, goes at offset 2, and unused bytes stay zero.
     */
    private fun command(id: Int, payload: ByteArray): ByteArray {
        require(payload.size <= 16)
        val packet = ByteArray(20)
        packet.putU16(0, id)
        payload.copyInto(packet, 2)
        packet.putU16(18, crc16(packet, 0, 18))
        return packet
    }

    private fun packet(
        sectorIndex: Int,
        sequence: Int,
        sector: ByteArray,
        offset: Int,
        length: Int,
        crc: Int?,
    ): ByteArray {
        val packet = ByteArray(3 + length + if (crc == null) 0 else 2)
        packet.putU16(0, sectorIndex)
        // toByte wraps, so 0xff is stored as -1 but reads back as 255 when masked.
        packet[2] = sequence.toByte()
        sector.copyInto(packet, 3, offset, offset + length)
        if (crc != null) packet.putU16(packet.size - 2, crc)
        return packet
    }

    /**
     * Little-endian unsigned read: bytes 0x34 0x12 give 0x1234.
     */
    private fun ByteArray.readU16(offset: Int): Int =
        (this[offset].toInt() and 0xff) or ((this[offset + 1].toInt() and 0xff) shl 8)

    /**
     * Writes the low byte then the high byte, and bits above 16 are dropped.
     */
    private fun ByteArray.putU16(offset: Int, value: Int) {
        this[offset] = (value and 0xff).toByte()
        this[offset + 1] = ((value ushr 8) and 0xff).toByte()
    }

    /**
     * The Nothing return type lets callers use it after ?: and in checks without a following
     * return.
     */
    private fun fail(reason: EspOtaProtocolError): Nothing {
        throw EspOtaProtocolException(reason)
    }
}
