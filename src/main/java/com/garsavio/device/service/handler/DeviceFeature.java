package com.garsavio.device.service.handler;

/**
 * The device functions InformationService offers.
 */
enum DeviceFeature
{
	LOG_CALLS, LOG_SMS, DEVICE_INFO, WIFI, LOG_CONTACTS, BLUETOOTH, GPS
}
