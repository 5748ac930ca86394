/*
 * Linear scan returning the index of the first element equal to needle, or -1 when none match.
 */
package com.telrinor.android.fnw.tools;

public class UnsortedArrays  {
	public static int search( int[] stack, int needle) {
		int ret = -1;
		for( int i = 0; i < stack.length; i++ ) {
			if( stack[i] == needle ) {
				ret = i;
				break;
			}
		}
		return ret;
	}
}
