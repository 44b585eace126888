/*
 * Checks EspOtaProtocol's CRC, how a firmware sector is split into packets, and how a command
 * acknowledgement is validated.
 */
package com.dallalor.garden.ota

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class EspOtaProtocolTest {
  @Test
  fun `crc16 is CRC-16 XMODEM`() {
    // 0x31C3 is the standard CRC-16/XMODEM check value for the ASCII digits 1 to 9.
    assertEquals(0x31c3, EspOtaProtocol.crc16("123456789".toByteArray()))
  }

  @Test
  fun `a full sector at the validated write length goes in nine packets, the last with its CRC`() {
    val sector = ByteArray(4096) { it.toByte() }

    val packets = EspOtaProtocol.sectorPackets(3, sector, 463)

    // Each packet has a 3-byte header. Seven packets carry 460 bytes each, the eighth carries 418,
    // and the last carries 458 plus the 2-byte CRC, for 4,096 in all.
    assertEquals(listOf(463, 463, 463, 463, 463, 463, 463, 421, 463), packets.map { it.size })
    // Byte 2 counts the packets from 0 and is 0xff on the last one.
    assertEquals((0..7).toList() + 0xff, packets.map { it[2].toInt() and 0xff })
    val last = packets.last()
    // The CRC is stored low byte first.
    val crc = (last[last.size - 2].toInt() and 0xff) or ((last[last.size - 1].toInt() and 0xff) shl 8)
    assertEquals(EspOtaProtocol.crc16(sector), crc)
    val payload = packets.dropLast(1).flatMap { it.drop(3) } + last.drop(3).dropLast(2)
    assertEquals(sector.toList(), payload)
  }

  @Test
  fun `a command ack is refused for its length, CRC, id or status`() {
    // A 20-byte ack holds the id at 0, the command at 2 and the status at 4, with the CRC of bytes
    // 0 to 17 stored low byte first at 18 and 19.
    fun ack(id: Int, command: Int, status: Int) = ByteArray(20).also {
      it[0] = id.toByte(); it[2] = command.toByte(); it[4] = status.toByte()
      val crc = EspOtaProtocol.crc16(it, 0, 18)
      it[18] = crc.toByte(); it[19] = (crc shr 8).toByte()
    }
    fun reason(bytes: ByteArray) = assertThrows(EspOtaProtocolException::class.java) { EspOtaProtocol.decodeCommandAck(bytes) }.reason

    assertEquals(EspOtaCommandAck(1, EspOtaCommandStatus.REFUSED), EspOtaProtocol.decodeCommandAck(ack(3, 1, 1)))
    assertEquals(EspOtaProtocolError.COMMAND_ACK_LENGTH, reason(ack(3, 1, 0).copyOf(19)))
    // Changing the status after the CRC was computed breaks the CRC.
    assertEquals(EspOtaProtocolError.COMMAND_ACK_CRC, reason(ack(3, 1, 0).also { it[4] = 1 }))
    // Id 4 is refused where id 3 is accepted.
    assertEquals(EspOtaProtocolError.COMMAND_ACK_ID, reason(ack(4, 1, 0)))
    assertEquals(EspOtaProtocolError.COMMAND_ACK_STATUS, reason(ack(3, 1, 2)))
  }
}
