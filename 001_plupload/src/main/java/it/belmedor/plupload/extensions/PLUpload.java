/*
 * Renders a single-file plupload widget as a stateless component, so every value read from
 * bindings or derived is cached in a field and cleared again in reset before the instance is
 * reused. The element id drives the form field names for file path, name and extension, and the
 * uid, passed to the client in qd, keys the upload on the server. Scripts and stylesheet come from
 * the PLUpload framework, versioned by PLMultipleUpload's properties.
 */
package it.belmedor.plupload.extensions;

import com.webobjects.appserver.WOActionResults;
import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;
import com.webobjects.foundation.NSMutableDictionary;

import er.extensions.appserver.ERXResponseRewriter;
import er.extensions.components.ERXStatelessComponent;

import java.util.UUID;

public class PLUpload extends ERXStatelessComponent {

	public PLUpload(WOContext context) {
		super(context);
	}

	public String _uid;

	/**
	 * Resolved once per use; the session ID keeps one uid across the requests of a session,
	 * otherwise a fresh UUID is made.
	 */
	public String uid() {
		if (_uid == null) {
			if (hasSession()) {
				this._uid = this.session().sessionID();
			} else {
				this._uid = UUID.randomUUID().toString();
			}
		}
		return this._uid;
	}

	private NSMutableDictionary < String, Object > qd = null;

	public NSMutableDictionary < String, Object > qd() {
		if (qd == null) {
			qd = new NSMutableDictionary < String, Object > ();
			qd.setObjectForKey(uid(), "uuid");
		}
		return qd;
	}

	public String pluploadSWFFilename() {
		return PLMultipleUpload.pluploadPath + "/js/" + PLMultipleUpload.plupload_swfFileName;
	}

	public String pluploadXAPFilename() {
		return PLMultipleUpload.pluploadPath + "/js/" + PLMultipleUpload.plupload_XAPFileName;
	}

	public static String filePathPrefix = "pl-filepath-";
	public static String fileNamePrefix = "pl-filename-";
	public static String fileExtPrefix = "pl-fileext-";

	/**
	 * With id "photo" this gives "pl-filepath-photo", matching the other two names built from the
	 * same id.
	 */
	public String filePathFieldName() {
		return filePathPrefix + id();
	}

	public String fileNameFieldName() {
		return fileNamePrefix + id();
	}

	public String fileExtFieldName() {
		return fileExtPrefix + id();
	}

	private Boolean import_jquery_ui = null;

	@Override
	public void appendToResponse(WOResponse aResponse, WOContext aContext) {
		super.appendToResponse(aResponse, aContext);
		if (this.import_jquery_ui()) {
			ERXResponseRewriter.addScriptResourceInHead(aResponse, aContext, "PLUpload", "jquery-ui.min.js");
		}
		ERXResponseRewriter.addScriptResourceInHead(aResponse, aContext, "PLUpload", "upload." + PLMultipleUpload.plupload_version + "-min.js");
		ERXResponseRewriter.addStylesheetResourceInHead(aResponse, aContext, "PLUpload", "plupload.css");
	}

	public WOActionResults reloadAction() {
		return context().page();
	}

	@Override
	public void reset() {
		// Every lazily cached field is nulled so the next page that borrows this shared instance
		// reads its own bindings.
		super.reset();
		id = null;
		fileFilters = null;
		defaultMaxFileSize = null;
		_uid = null;
		qd = null;
		import_jquery_ui = null;
	}

	/**
	 * A missing jQueryUI binding counts as false.
	 */
	public Boolean import_jquery_ui() {
		if (import_jquery_ui == null) {
			import_jquery_ui = booleanValueForBinding("jQueryUI");
		}
		if (import_jquery_ui == null) {
			import_jquery_ui = false;
		}
		return import_jquery_ui;
	}

	private String id;

	/**
	 * Falls back from the id binding to the name binding and then to uid().
	 */
	public String id() {
		if (id == null) {
			id = stringValueForBinding("id");
			if (id == null) id = stringValueForBinding("name");
			if (id == null) id = uid();
			if (id == null) return "c";
		}
		return id;
	}

	private String fileFilters;

	public String fileFilters() {
		if (fileFilters == null) {
			fileFilters = valueForStringBinding("fileFilters", null);
			if (fileFilters == null) {
				// fileFilters takes precedence; otherwise fileExtensions ["jpg", "png"] becomes
				// "jpg,png", and an empty or missing array leaves the value null.
				NSArray < String > exts = valueForNSArrayBindings("fileExtensions", null);
				if (exts != null && exts.count() > 0) {
					int i = 0;
					fileFilters = "";
					for (String string: exts) {
						fileFilters += (i > 0 ? "," : "") + string;
						i++;
					}
				}
			}
		}
		return fileFilters;
	}

	private String defaultMaxFileSize;

	public String defaultMaxFileSize() {
		if (defaultMaxFileSize == null) {
			try {
				// Read through key-value coding on the application; a missing key or a non-String
				// value falls through to the default of "10".
				defaultMaxFileSize = (String) WOApplication.application().valueForKey("maxFileSizePLUpload");
			} catch (Exception e) {}
			if (defaultMaxFileSize == null) {
				defaultMaxFileSize = "10";
			}
		}
		return defaultMaxFileSize;
	}
}
