/*
 * Receives the outcome of AddDeviceService.addDevice: exactly one method per request, called from
 * a worker thread.
 */
package com.zenmeren.cointeractiveviewer.webservice.adddevice;

/**
 * Outcome of linking this device; called off the main thread.
 */
public interface IAddDeviceResultListener {

	void errorAddingDevice();

	void deviceAdded();
}
