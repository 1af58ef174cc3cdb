/*
 * Derives a file's extension from its name and maps an extension to a MIME type string. The File
 * overload only reads the name and hands it to the String overload. That result can be passed to
 * getMimeType, which matches case-insensitively and falls back to text/plain.
 */
package com.velrilix.utils;

import java.io.File;

public class FileUtil {
	
	/**
	 * The file must be non-null, since getName is called on it before any check.
	 */
	public static String getFileExtension(File file){
		String filename = file.getName();
		return getFileExtension(filename);
	}
	
	/**
	 * Returns the text after the last dot, so "a.tar.gz" gives "gz". With no dot, lastIndexOf
	 * yields -1, the substring starts at 0 and "README" comes back whole. A null name returns
	 * null.
	 */
	public static String getFileExtension(String filename){
		String ext = null;
		if(filename != null) 
			ext = filename.substring(filename.lastIndexOf(".")+1, filename.length());
		return ext;
	}
	
	public static String getMimeType(String ext){
		String type = "text/plain";
    	
		// The literal is the receiver of equalsIgnoreCase, so a null ext matches no branch and
		// yields text/plain instead of throwing. "JPG" and "jpeg" both give image/jpeg, and the
		// first matching branch decides the result.
		if("jpg".equalsIgnoreCase(ext) || "jpeg".equalsIgnoreCase(ext))
			type = "image/jpeg";
    	else if("png".equalsIgnoreCase(ext))
    		type = "image/png";
    	else if("gif".equalsIgnoreCase(ext))
    		type = "image/gif";
    	else if("tiff".equalsIgnoreCase(ext))
    		type = "image/tiff";
    	else if("bmp".equalsIgnoreCase(ext))
    		type = "image/bmp";
    	else if("doc".equalsIgnoreCase(ext))
    		type = "application/msword";
    	else if("docx".equalsIgnoreCase(ext))
    		type = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
    	else if("xls".equalsIgnoreCase(ext))
    		type = "application/vnd.ms-excel";
    	else if("xlsx".equalsIgnoreCase(ext))
    		type = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    	else if("ppt".equalsIgnoreCase(ext))
    		type = "application/vnd.ms-powerpoint";
    	else if("pptx".equalsIgnoreCase(ext))
    		type = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
    	else if("3gp".equalsIgnoreCase(ext))
    		type = "video/3gpp";
    	else if("3g2".equalsIgnoreCase(ext))
    		type = "video/3gpp2";
    	else if("avi".equalsIgnoreCase(ext))
    		type = "video/x-msvideo";
    	else if("m4v".equalsIgnoreCase(ext))
    		type = "video/x-m4v";
    	else if("wmv".equalsIgnoreCase(ext))
    		type = "video/x-ms-wmv";
    	else if("mp4".equalsIgnoreCase(ext))
    		type = "video/mp4";
    	else if("qt".equalsIgnoreCase(ext))
    		type = "video/quicktime";
    	else if("mov".equalsIgnoreCase(ext))
    		type = "video/quicktime";
    	else if("wav".equalsIgnoreCase(ext))
    		type = "audio/x-wav";
    	else if("aac".equalsIgnoreCase(ext))
    		type = "audio/x-aac";
    	else if("m3u".equalsIgnoreCase(ext))
    		type = "audio/x-mpegurl";
    	else if("wma".equalsIgnoreCase(ext))
    		type = "audio/x-ms-wma";
    	else if("mid".equalsIgnoreCase(ext))
    		type = "audio/midi";
    	else if("mp3".equalsIgnoreCase(ext))
    		type = "audio/mpeg";
    	else if("pdf".equalsIgnoreCase(ext))
    		type = "application/pdf";
    	
    	return type;
	}
}
