/*
 * Declares short constants naming overflow actions, valued 1, 2 and 4, each a distinct bit.
 */
package com.syvimex.xls;

/**
 * Constants describing overflow actions.
 * 
 */
public class OverflowAction {
	
	public static final short IGNORE = 1;
	
	public static final short REPEAT = 2;
	
	public static final short WITH_STYLE = 4;
}
