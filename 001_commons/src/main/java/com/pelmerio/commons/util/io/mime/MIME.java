package com.pelmerio.commons.util.io.mime;

import com.pelmerio.commons.util.PathUtil;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME types of the common file extensions.
 */
public class MIME {

	private static final String[] TYPES = {
		"html",	"text/html",
		"htm",	"text/html",
		"xhtml","application/xhtml+xml",
		"css",	"text/css",
		"js",	"application/javascript",
		"mjs",	"application/javascript",
		"json",	"application/json",
		"xml",	"application/xml",
		"txt",	"text/plain",
		"csv",	"text/csv",
		"md",	"text/markdown",
		"gif",	"image/gif",
		"jpg",	"image/jpeg",
		"jpeg",	"image/jpeg",
		"png",	"image/png",
		"svg",	"image/svg+xml",
		"ico",	"image/x-icon",
		"bmp",	"image/bmp",
		"webp",	"image/webp",
		"tif",	"image/tiff",
		"tiff",	"image/tiff",
		"woff",	"font/woff",
		"woff2","font/woff2",
		"ttf",	"font/ttf",
		"otf",	"font/otf",
		"eot",	"application/vnd.ms-fontobject",
		"pdf",	"application/pdf",
		"zip",	"application/zip",
		"gz",	"application/gzip",
		"jar",	"application/java-archive",
		"mp3",	"audio/mpeg",
		"wav",	"audio/wav",
		"ogg",	"audio/ogg",
		"mp4",	"video/mp4",
		"webm",	"video/webm",
		"doc",	"application/msword",
		"docx",	"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
		"xls",	"application/vnd.ms-excel",
		"xlsx",	"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
		"ppt",	"application/vnd.ms-powerpoint",
		"pptx",	"application/vnd.openxmlformats-officedocument.presentationml.presentation",
	};

	private static final Map<String,String> types = new HashMap<String,String>();
	static {
		for(int i=0; i<TYPES.length; i+=2) {
			types.put(TYPES[i], TYPES[i+1]);
		}
	}

	/**
	 * Returns the MIME type of an extension given without its dot, ignoring case, or null if the
	 * extension is null or unknown.
	 */
	public static String getMIMETypeFromExtension(String ext) {
		return ext!=null ? types.get(ext.toLowerCase(Locale.ROOT)) : null;
	}

	/**
	 * Returns the MIME type of a file from the extension of its path, or null if it is unknown.
	 */
	public static String getMIMETypeFromFilePath(String path) {
		return getMIMETypeFromExtension(PathUtil.getExtension(path));
	}
}
