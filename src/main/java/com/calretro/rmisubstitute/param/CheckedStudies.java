package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/**
 * The studies found forwardable, made by the host's phonebook.
 */
public class CheckedStudies implements Serializable {
	private static final long serialVersionUID = 1L;
}
