package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/**
 * The outcome of locking one study, made by the host's phonebook.
 */
public class RmiLockResult implements Serializable {
	private static final long serialVersionUID = 1L;
}
