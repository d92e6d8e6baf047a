/*
 * Renders a single-file upload component whose client-side behavior comes from a JSON
 * configuration built from bindings and application settings. The configuration carries
 * host-relative direct-action URLs for PLAction's upload and preview actions, each with a query
 * dictionary that holds the upload identifier and the session ID. Being stateless, the component
 * caches derived values in fields that reset clears before reuse, so every lazy getter recomputes
 * for the next use.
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
import er.extensions.foundation.ERXMutableURL;

import java.util.UUID;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class PLUpload extends ERXStatelessComponent {
  private String id;

  private String fileFilters;

  // defaultMaxFileSize = 10, puoi decidere un altro valore con maxFileSizePLUpload
  // dell'application.
  private String defaultMaxFileSize;

  public String _uid; // uid passato all'action che notifica l'upload

  public PLUpload(WOContext context) {
    super(context);
  }

  /**
   * Drops protocol, host and port so the browser calls back on the origin that served the page; a
   * URL that cannot be parsed is returned unchanged.
   */
  private String pathFromURL(String url) {
    try {
      ERXMutableURL murl = new ERXMutableURL(url);
      murl.setProtocol(null);
      murl.setHost(null);
      murl.setPort(null);
      return murl.toExternalForm();
    } catch (Exception e) {
      return url;
    }
  }

  private JSONObject configuration;

  /**
   * Built once until reset. maxFileSize gets mb appended, so a binding of 20 or the application
   * default 10 becomes 20mb or 10mb. The action binding is only logged and never placed in the
   * configuration.
   */
  public JSONObject getConfiguration() {
    if (this.configuration == null) {
      this.configuration = new JSONObject();

      // required
      this.configuration.put("required", booleanValueForBinding("required", false));

      // runtimes
      this.configuration.put(
          "runtimes", stringValueForBinding("runtimes", "html5,flash,silverlight,html4"));

      // url
      String url = context().directActionURLForActionNamed("PLAction/upload", qd());
      this.configuration.put("url", pathFromURL(url));

      // maxFileSize
      this.configuration.put(
          "maxFileSize", stringValueForBinding("maxFileSize", defaultMaxFileSize()) + "mb");

      // preview
      this.configuration.put("loadPreview", booleanValueForBinding("preview", false));

      // loadPreviewURL
      String loadPreviewURL = context().directActionURLForActionNamed("PLAction/preview", qd());
      this.configuration.put("loadPreviewURL", pathFromURL(loadPreviewURL));

      // autoSubmit
      this.configuration.put("autosubmit", booleanValueForBinding("autoSubmit", true));

      // fileFilters
      this.configuration.put("fileFilters", fileFilters() != null ? fileFilters() : "jpg,png,gif");

      // chunkSize
      this.configuration.put("chunkSize", stringValueForBinding("chunkSize", "512kb"));

      // flags
      this.configuration.put("uploadDone", false);
      this.configuration.put("count", 0);

      // identifier
      this.configuration.put("identifier", id());

      // action
      if (valueForBinding("action") != null) {
        log.error("skip parentAction: " + valueForBinding("action"));
      }

      // autoUpload
      this.configuration.put("autoUpload", booleanValueForBinding("autoUpload", false));

      // multiple selection
      this.configuration.put(
          "multi_selection", booleanValueForBinding("multiSelection", false));

      // eliminaLabel
      this.configuration.put("eliminaLabel", stringValueForBinding("eliminaLabel", "Elimina"));

      // requiredLabel
      this.configuration.put(
          "requiredLabel",
          stringValueForBinding("requiredLabel", "Il caricamento del documento è richiesto"));

      // label "Upload completato"
      this.configuration.put(
          "completedLabel", stringValueForBinding("completedLabel", "Upload completato"));

      this.configuration.put(
          "oneFileLabel",
          stringValueForBinding("oneFileLabel", "Puoi selezionare un documento solo"));
    }
    return this.configuration;
  }

  private static final Logger log = Logger.getLogger(PLUpload.class);

  // uid:
  // uid passato allo script javascript della action
  // che viene utilizzato per recuperare i dati dell'upload
  public String uid() {
    // When a session exists, its ID becomes the identifier, so every upload component in that
    // session shares it; without a session a random UUID is used.
    if (_uid == null) {
      if (this.hasSession()) {
        _uid = this.session().sessionID();
      } else {
        _uid = UUID.randomUUID().toString();
      }
    }
    return _uid;
  }

  // Il dictionary viene passato ad ogni chiamata alla direct action del componente
  // affinche' quest'ultima riconosca l'upload
  private NSMutableDictionary<String, Object> qd = null;

  /**
   * PLAction's single upload reads the uuid key as its client identifier, so together with the
   * session it names the transfer.
   */
  public NSMutableDictionary<String, Object> qd() {
    if (this.qd == null) {
      this.qd = new NSMutableDictionary<String, Object>();
      this.qd.setObjectForKey(uid(), "uuid");
      this.qd.setObjectForKey(this.session().sessionID(), "wosid");
    }
    return this.qd;
  }

  // Web path to swf flash plupload file
  public String pluploadSWFFilename() {
    return PLMultipleUpload.pluploadPath + "/js/" + PLMultipleUpload.plupload_swfFileName;
  }

  // Web path to XAP silverlight plupload file
  public String pluploadXAPFilename() {
    return PLMultipleUpload.pluploadPath + "/js/" + PLMultipleUpload.plupload_XAPFileName;
  }

  public static String filePathPrefix = "pl-filepath-";
  public static String fileNamePrefix = "pl-filename-";
  public static String fileExtPrefix = "pl-fileext-";

  /**
   * Field names are prefix plus id, e.g. id doc gives pl-filepath-doc, pl-filename-doc and
   * pl-fileext-doc.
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
  public void appendToResponse(final WOResponse aResponse, final WOContext aContext) {
    super.appendToResponse(aResponse, aContext);

    // js files
    if (import_jquery_ui()) {
      ERXResponseRewriter.addScriptResourceInHead(
          aResponse, aContext, frameworkName(), "jquery-ui.min.js");
    }

    // The script name follows the version property, e.g. upload.2.1.3-min.js by default.
    ERXResponseRewriter.addScriptResourceInHead(
        aResponse,
        aContext,
        frameworkName(),
        "upload." + PLMultipleUpload.plupload_version + "-min.js");

    // css files
    ERXResponseRewriter.addStylesheetResourceInHead(
        aResponse, aContext, frameworkName(), "plupload.css");
  }

  // Reload: returns the current page
  public WOActionResults reloadAction() {
    return context().page();
  }

  @Override
  public void reset() {
    // Stateless instances are reused, so every cached value must be cleared here or the next use
    // would see the previous bindings.
    super.reset();
    this.id = null;
    this.fileFilters = null;
    this.defaultMaxFileSize = null;

    this._uid = null;
    this.qd = null;

    this.import_jquery_ui = null;

    this.configuration = null;
  }

  public Boolean import_jquery_ui() {
    if (this.import_jquery_ui == null) {
      this.import_jquery_ui = booleanValueForBinding("jQueryUI");
    }

    // A missing jQueryUI binding leaves null, which becomes false.
    if (this.import_jquery_ui == null) {
      this.import_jquery_ui = false;
    }

    return this.import_jquery_ui;
  }

  public String id() {
    if (this.id == null) {
      // Falls back from the id binding to name, then to uid().
      this.id = stringValueForBinding("id");

      if (this.id == null) {
        this.id = stringValueForBinding("name");
      }

      if (this.id == null) {
        this.id = uid();
      }

      if (this.id == null) {
        return "c"; // id di default
      }
    }
    return this.id;
  }

  public String fileFilters() {
    if (this.fileFilters == null) {
      this.fileFilters = valueForStringBinding("fileFilters", null);

      // in mancanza di fileFilters usa le fileExtensions separate da virgola
      if (this.fileFilters == null) {
        // Extensions are joined with commas, e.g. [jpg, pdf] gives jpg,pdf. An empty or missing
        // list leaves the filters null, and getConfiguration then uses jpg,png,gif.
        NSArray<String> exts = valueForNSArrayBindings("fileExtensions", null);
        if (exts != null && exts.count() > 0) {
          int i = 0;
          this.fileFilters = "";
          for (String string : exts) {
            this.fileFilters += (i > 0 ? "," : "") + string;
            i++;
          }
        }
      }
    }
    return this.fileFilters;
  }

  public String defaultMaxFileSize() {
    if (this.defaultMaxFileSize == null) {
      try {
        // Any failure, including a non-String value failing the cast, is swallowed and the default
        // 10 is used.
        this.defaultMaxFileSize = (String) WOApplication.application().valueForKey("maxFileSizePLUpload");
      } catch (Exception e) {
      }

      if (this.defaultMaxFileSize == null) {
        this.defaultMaxFileSize = "10";
      }
    }
    return this.defaultMaxFileSize;
  }
}
