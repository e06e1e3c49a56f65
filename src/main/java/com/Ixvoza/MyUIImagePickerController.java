/*
 * Plain holder for a picture request: source Uri, name, width, height and quality.
 */
package com.Ixvoza;

import android.net.Uri;

class MyUIImagePickerController {
	Uri uri;
	String pictName;
	int pictWidth;
	int pictHeight;
	int pictQlty;
}
