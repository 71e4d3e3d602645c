/*
 * Holds the full name of a custom C2D_MESSAGE permission as a string constant.
 */
package com.briberio.google.zoozooarena;

public final class Manifest 
{
	public static final class permission 
    {
        public static final String C2D_MESSAGE = "com.briberio.google.zoozooarena.permission.C2D_MESSAGE";
    }
}
