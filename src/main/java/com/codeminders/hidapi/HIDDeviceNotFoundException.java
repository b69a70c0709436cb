package com.codeminders.hidapi;

import java.io.IOException;

/**
 * 
 * Thrown in case if the device cannot be found.
 *
 */
public class HIDDeviceNotFoundException extends IOException
{
	private static final long serialVersionUID = 1L;

	/**
	 * Being an IOException, it is caught by any IOException handler.
	 */
	public HIDDeviceNotFoundException()
	{
		super();
	}

	public HIDDeviceNotFoundException(String message)
	{
		super(message);
	}
}
