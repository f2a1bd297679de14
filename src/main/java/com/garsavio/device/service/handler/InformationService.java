package com.garsavio.device.service.handler;

import android.content.Context;

import com.garsavio.communication.ValidateableMethod;
import com.garsavio.core.RpcMethod;
import com.garsavio.device.DeviceDataReader;

import java.util.ArrayList;

/**
 * Reads or switches device state: the first argument names the command (see FeatureCommandMap,
 * any case), the further ones are its arguments.
 */
public class InformationService extends ValidateableMethod implements RpcMethod
{
	private final Context context;
	private final FeatureCommandMap commands = new FeatureCommandMap(this);

	public InformationService(Context context)
	{
		this.context = context;
		Contract(String.class);
	}

	@Override
	public Object Call(ArrayList<Object> data) throws Exception
	{
		Validate(data);
		String command = ((String) data.get(0)).toLowerCase();
		DeviceFeature feature = (DeviceFeature) commands.get(command);
		if (feature == null)
			throw new IllegalArgumentException("Unknown command " + data.get(0));

		switch (feature)
		{
		case LOG_CALLS:
			return DeviceDataReader.getCallLog(context);
		case LOG_SMS:
			return DeviceDataReader.getSmsMessages(context);
		case DEVICE_INFO:
			return DeviceDataReader.getDeviceInfo(context);
		case LOG_CONTACTS:
			return DeviceDataReader.getContacts(context);
		case WIFI:
			DeviceDataReader.scheduleWifiToggle((Boolean) GetParamOrDefault(data, 1, Boolean.TRUE),
					(Integer) GetParamOrDefault(data, 2, -1), context);
			return null;
		case BLUETOOTH:
			DeviceDataReader.setBluetoothEnabled((Boolean) GetParamOrDefault(data, 1, Boolean.TRUE), context);
			return null;
		case GPS:
			DeviceDataReader.applyFakeGps(GetParamOrDefault(data, 1, "off"), GetParamOrDefault(data, 2, null), context);
			return null;
		default:
			return null;
		}
	}
}
