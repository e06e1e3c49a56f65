/*
 * Describes one cached file (path, size, hash, last write time, dynamic flag) and copies it to and
 * from a DOM element's attributes. The Element constructor returns early for elements not named
 * File (the name check ignores case), so every field keeps its default. saveToXml writes HASH only
 * when it is set.
 */
package com.Ixvoza;

import java.util.Date;

import org.w3c.dom.Element;

public class ShellFile {
	public String Path;
	int Size;
	public String HASH;
	public Date LastWriteTime; 
	boolean Dynamic;

	ShellFile(){}
	
	ShellFile(Element xel){
		if (xel.getNodeName().compareToIgnoreCase("File") != 0)
			return;
		this.Path = xel.getAttribute("Path");
		// getAttribute gives an empty string when Size is missing, and Integer.valueOf then throws
		// NumberFormatException.
		this.Size = Integer.valueOf(xel.getAttribute("Size")); 
		if (xel.hasAttribute("HASH"))
			this.HASH = xel.getAttribute("HASH");
		this.LastWriteTime = Glb.StringToDate(xel.getAttribute("LastWriteTime"));
		this.Dynamic = Boolean.parseBoolean(xel.getAttribute("Dynamic"));
	}
	
	void saveToXml(Element xel){
		xel.setAttribute("Path", this.Path);
		xel.setAttribute("Size", Integer.valueOf(this.Size).toString());
		if (this.HASH != null)
			xel.setAttribute("HASH",this.HASH);
		xel.setAttribute("LastWriteTime", Glb.DateToString(this.LastWriteTime));
		xel.setAttribute("Dynamic", Boolean.toString(this.Dynamic));
	}
}
