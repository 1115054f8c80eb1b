/*
 * Entry point that only prints a fixed message to standard output.
 */
package com.melrerex.test;

public class MelrerexTestCache {

	public static void main(String[] args) {
		System.out.println("入口打jar");
	}

}
