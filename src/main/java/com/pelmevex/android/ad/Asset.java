/*
 * Holds one download's source URL, local target path, fixed size and a checksum that starts unset.
 */
package com.pelmevex.android.ad;

/**
 * Describes an asset to be downloaded.
 *
 */
public class Asset {
	
	public String url;
	
	public String path;
	
	public final long size;

	public String checksum;
		
	public Asset(String filename, String path, long length) {
		this.url = filename;
		this.path = path;
		this.size = length;
		this.checksum = null;
	}
}
