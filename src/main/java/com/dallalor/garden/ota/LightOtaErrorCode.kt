/*
 * Lists every failure the update flow reports, each paired with the fixed string that JavaScript
 * receives as the promise rejection code and that LightOtaFailure uses as its message.
 */
package com.dallalor.garden.ota

/** Wire codes passed to JavaScript as promise rejection codes. */
enum class LightOtaErrorCode(val wireValue: String) {
  ALREADY_RUNNING("ota_already_running"),
  FILE_INVALID("ota_file_invalid"),
  FILE_EMPTY("ota_file_empty"),
  FILE_TOO_LARGE("ota_file_too_large"),
  BLUETOOTH_UNAVAILABLE("ota_bluetooth_unavailable"),
  TARGET_NOT_FOUND("ota_target_not_found"),
  CONNECT_TIMEOUT("ota_connect_timeout"),
  SERVICE_NOT_FOUND("ota_service_not_found"),
  CHARACTERISTIC_NOT_FOUND("ota_characteristic_not_found"),
  WRITE_FAILED("ota_write_failed"),
  WRITE_TIMEOUT("ota_write_timeout"),
  START_REJECTED("ota_start_rejected"),
  START_ACK_INVALID("ota_start_ack_invalid"),
  /**
   * The wire value spells out retries_exhausted, unlike the shorter enum name.
   */
  SECTOR_CRC_EXHAUSTED("ota_sector_crc_retries_exhausted"),
  SECTOR_INDEX("ota_sector_index_error"),
  SECTOR_LENGTH("ota_sector_length_error"),
  SECTOR_ACK_TIMEOUT("ota_sector_ack_timeout"),
  END_REJECTED("ota_end_rejected"),
  END_ACK_INVALID("ota_end_ack_invalid"),
  DISCONNECTED("ota_disconnected"),
  /**
   * Used for unexpected errors in the bridge methods.
   */
  INTERNAL_ERROR("ota_internal_error"),
}
