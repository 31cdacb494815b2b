package com.fenvedex.o;

/**
 * Internal Helper
 */
public class OdbHelper {
}
