/*
 * Renders a multiple-file upload widget by adding the plupload scripts, a language file and a
 * stylesheet to the page head, and exposes settings and a query dictionary for the template. The
 * client returns uploaded paths and names as newline-separated strings in filepaths and filenames,
 * which theFilePaths and theFileNames split into arrays. Both strings are cleared after each
 * render.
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
  public String filepaths;
  public String filenames;
  public String fileFilters;
  public Boolean submit = false;
  public String uid; // The uid given to all upload in the same page

  public PLMultipleUpload(WOContext context) {
    super(context);
    // usa l'attuale sessionID se presente, altrimenti genera un UID casuale
    if (this.hasSession()) {
      uid = this.session().sessionID();
    } else {
      uid = UUID.randomUUID().toString();
    }
  }

  // Questo dictionary viene passato ad ogni chiamata alla direct action del
  // componente
  // affinche' quest'ultima riconosca l'upload
  // This dictionary is used for calling every direct action
  // so to recognize the correct id for upload
  private NSMutableDictionary<String, Object> qd = null;

  /**
   * Built once per instance. Its uuid entry is the queue identifier that PLAction's multiple
   * upload reads when no uid is sent, and wosid ties each request to the session.
   */
  public NSMutableDictionary<String, Object> qd() {
    if (qd == null) {
      qd = new NSMutableDictionary<String, Object>();
      qd.setObjectForKey(uid, "uuid");
      qd.setObjectForKey(session().sessionID(), "wosid");
    }
    return qd;
  }

  // Web path to swf flash plupload file
  public String pluploadSWFFilename() {
    // With default properties this yields plupload-2.1.3/js/plupload.flash.swf.
    return pluploadPath + "/js/" + plupload_swfFileName;
  }

  // Web path to XAP silverlight plupload file
  public String pluploadXAPFilename() {
    return pluploadPath + "/js/" + plupload_XAPFileName;
  }

  public String language = "it";

  public static final String plupload_version =
      ERXProperties.stringForKeyWithDefault("it.belmedor.PLUpload.version", "2.1.3");

  /**
   * Read once at class load, so property changes after startup are not seen; the default is
   * plupload-2.1.3.
   */
  public static final String pluploadPath =
      ERXProperties.stringForKeyWithDefault("it.belmedor.PLUpload.basepath", "plupload-")
          + plupload_version;

  public static final String plupload_swfFileName =
      ERXProperties.stringForKeyWithDefault("it.belmedor.PLUpload.swfFileName", "plupload.flash.swf");
  public static final String plupload_XAPFileName =
      ERXProperties.stringForKeyWithDefault(
          "it.belmedor.PLUpload.XAPFileName", "plupload.silverlight.xap");

  @Override
  public void appendToResponse(WOResponse aResponse, WOContext aContext) {
    super.appendToResponse(aResponse, aContext);
    if (jQueryImport) {
      ERXResponseRewriter.addScriptResourceInHead(aResponse, aContext, null, "jquery.js");
    }
    ERXResponseRewriter.addScriptResourceInHead(
        aResponse,
        aContext,
        frameworkName(),
        "multiple-upload." + plupload_version + "-min.js");
    // language picks the i18n script, e.g. the default it loads plupload-2.1.3/js/i18n/it.js.
    ERXResponseRewriter.addScriptResourceInHead(
        aResponse,
        aContext,
        frameworkName(),
        pluploadPath + "/js/i18n/" + this.language + ".js");
    ERXResponseRewriter.addStylesheetResourceInHead(
        aResponse, aContext, frameworkName(), "css/jquery.plupload.queue.css");

    // Cleared after rendering so values from one submission are not shown or processed again on
    // the next render.
    filepaths = null;
    filenames = null;
  }

  public boolean jQueryImport = true;
  // to be assigned using setId() call after component creation
  // Deve essere assegnato fuori dal tag multipleupload tramite setId()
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

  // Splits the newline-separated values submitted by the client
  public NSArray<String> theFilePaths() {
    if (this.filepaths != null) {
      // Carriage returns are stripped first, so a\r\nb gives [a, b]. String.split drops trailing
      // empty entries, but an empty string still yields one empty element.
      this.filepaths = this.filepaths.replace("\r", "");
      return new NSArray<String>(this.filepaths.split("\n"));
    } else {
      return new NSArray<>();
    }
  }

  public NSArray<String> theFileNames() {
    if (this.filenames != null) {
      this.filenames = this.filenames.replace("\r", "");
      return new NSArray<String>(this.filenames.split("\n"));
    } else {
      return new NSArray<>();
    }
  }

  /**
   * Ignores the pushed value; the arrays are always derived from filepaths and filenames.
   */
  public void setTheFilePaths(NSArray<String> a) {}

  public void setTheFileNames(NSArray<String> a) {}
}
