/*
 * Plain holder pairing a picture's file path with its taken date.
 */
package com.Ixvoza;

import java.util.Date;

class MyPict {
	Date dateTaken;
	String path;
}
