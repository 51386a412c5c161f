package com.calretro.rmisubstitute.param;

import java.io.Serializable;

/**
 * The script context that a study sync runs in, made by the host.
 */
public class RmiScriptContext implements Serializable {
	private static final long serialVersionUID = 1L;
}
