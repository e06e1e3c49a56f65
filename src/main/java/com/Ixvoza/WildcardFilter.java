/*
 * A FilenameFilter that matches names against a wildcard mask. The mask is compiled once into a
 * lowercase regex in which * matches any run, ? matches one character and regex metacharacters are
 * escaped, so matching ignores case. The attributes bits decide whether directories (0x10) and
 * hidden files (0x02) may pass.
 */
package com.Ixvoza;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

class WildcardFilter implements FilenameFilter {
	private int attributes = 0;
	private String filter;
	private String Mask;
	
	public WildcardFilter(String Mask, int attributes){
		this.Mask = Mask;
		this.attributes = attributes;
		StringBuffer sMask = new StringBuffer(Mask.length());
		int i;
		sMask.append('^');
		for(i = 0; i < Mask.length(); i++) {
			char c = Mask.charAt(i);
			switch (c){
				case '*':
					sMask.append(".*");
					break;
				case '?':
					sMask.append(".");
					break;
				case '.':
				case '$':
				case '+':
				case '(':
				case ')':
				case '[':
				case ']':
				case '{':
				case '}':
				case '\\':
				case '|':
				case '^':
					sMask.append("\\");
					sMask.append(c);
					break;
				default:
					sMask.append(c);
			}
		}
		sMask.append('$');
		filter = sMask.toString().toLowerCase();
	}
	
	@Override
	public boolean accept(File dir, String name) {
		File f = new File(dir + "/" + name);
		// 0x10: include directories
		if ((attributes & 0x10) == 0 && f.isDirectory())
			return false;
		// 0x02: include hidden files
		if ((attributes & 2) == 0 && f.isHidden())
			return false;
		
		String normalizedName = name;
		int MaskDotPos = this.Mask.lastIndexOf(".");
		// A name without a dot gets a trailing dot when the mask's last dot lies in its final path
		// segment. Example: mask *.* becomes ^.*\..*$, and README is tested as "readme." so it
		// matches.
		if (normalizedName.indexOf(".") == -1 && MaskDotPos != -1 && MaskDotPos > this.Mask.lastIndexOf("\\") && MaskDotPos > this.Mask.lastIndexOf("/"))
			normalizedName += ".";
		return Pattern.matches(this.filter, normalizedName.toLowerCase());
	}
}
