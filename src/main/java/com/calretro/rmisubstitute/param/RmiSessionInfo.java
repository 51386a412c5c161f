package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/**
 * The session info of a device, made by the host's phonebook.
 */
public class RmiSessionInfo implements Serializable {
	private static final long serialVersionUID = 1L;
}
