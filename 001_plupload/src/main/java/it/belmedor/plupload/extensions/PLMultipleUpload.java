/*
 * Renders a multi-file plupload queue and pulls its scripts and stylesheet into the page head. The
 * uploader's uid, handed to the client as "uuid" through qd, comes from the session ID when there
 * is a session and otherwise from a random UUID; multipleUploadAction reads that same uuid form
 * value. filepaths and filenames hold newline-separated lists that theFilePaths and theFileNames
 * split into arrays, and both are cleared after each render.
 */
package it.belmedor.plupload.extensions;

import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import er.extensions.appserver.ERXResponseRewriter;
import er.extensions.components.ERXComponent;
import er.extensions.foundation.ERXProperties;

import java.util.UUID;

public class PLMultipleUpload extends ERXComponent {

	public PLMultipleUpload(WOContext context) {
		super(context);
		if (hasSession()) {
			this.uid = this.session().sessionID();
		} else {
			this.uid = UUID.randomUUID().toString();
		}
	}
	public Boolean submit = false;
	public String uid;

	private NSMutableDictionary < String, Object > qd = null;

	/**
	 * Built once per component instance, with the uid fixed at construction.
	 */
	public NSMutableDictionary < String, Object > qd() {
		if (qd == null) {
			qd = new NSMutableDictionary < String, Object > ();
			qd.setObjectForKey(uid, "uuid");
		}
		return qd;
	}

	public String pluploadSWFFilename() {
		return pluploadPath + "/js/" + plupload_swfFileName;
	}

	public String pluploadXAPFilename() {
		return pluploadPath + "/js/" + plupload_XAPFileName;
	}

	public String language = "it";
	public static final String plupload_version = ERXProperties.stringForKeyWithDefault("it.belmedor.PLUpload.version", "2.1.3");
	/**
	 * With no properties set this is "plupload-2.1.3", and the Flash file resolves to
	 * "plupload-2.1.3/js/plupload.flash.swf".
	 */
	public static final String pluploadPath = ERXProperties.stringForKeyWithDefault("it.belmedor.PLUpload.basepath", "plupload-") + plupload_version;
	public static final String plupload_swfFileName = ERXProperties.stringForKeyWithDefault("it.belmedor.PLUpload.swfFileName", "plupload.flash.swf");
	public static final String plupload_XAPFileName = ERXProperties.stringForKeyWithDefault("it.belmedor.PLUpload.XAPFileName", "plupload.silverlight.xap");

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
		// A null framework name loads jquery.js from the application's own resources; setting
		// jQueryImport to false skips it.
		if (jQueryImport) {
			ERXResponseRewriter.addScriptResourceInHead(aResponse, aContext, null, "jquery.js");
		}
		ERXResponseRewriter.addScriptResourceInHead(aResponse, aContext, "PLUpload", "multiple-upload." + plupload_version + "-min.js");
		// language selects the translation file; "it" gives plupload-2.1.3/js/i18n/it.js with
		// default properties.
		ERXResponseRewriter.addScriptResourceInHead(aResponse, aContext, "PLUpload", pluploadPath + "/js/i18n/" + language + ".js");
		ERXResponseRewriter.addStylesheetResourceInHead(aResponse, aContext, "PLUpload", "css/jquery.plupload.queue.css");
		// Cleared after rendering so values from one response do not reappear in the next.
		this.filepaths = null;
		this.filenames = null;
	}

	public String filepaths;
	public String filenames;
	public String fileFilters;

	public boolean jQueryImport = true;

	private String id;

	public String id() {
		if (id == null) {
			id = "uploader";
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Carriage returns are removed before splitting, so "a\r\nb" yields ["a", "b"]; an empty
	 * string yields one empty element.
	 */
	public NSArray < String > theFilePaths() {
		if (filepaths != null) {
			filepaths = filepaths.replace("\r", "");
			return new NSArray < String > (filepaths.split("\n"));
		}
		return new NSArray < String > ();
	}

	public void setTheFileNames(NSArray < String > fileNames) {

	}

	public NSArray < String > theFileNames() {
		if (filenames != null) {
			filenames = filenames.replace("\r", "");
			return new NSArray < String > (filenames.split("\n"));
		}
		return new NSArray < String > ();
	}

	public void setTheFilePaths(NSArray < String > filePaths) {
	}
}
