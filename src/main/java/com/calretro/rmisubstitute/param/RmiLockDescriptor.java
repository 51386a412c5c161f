package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/**
 * Who holds the lock of a study, made by the host's phonebook.
 */
public class RmiLockDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
}
