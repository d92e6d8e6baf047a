/*
 * Renders PLUpload and PLMultipleUpload through the host's template engine into a page with an
 * empty head, then checks the markup, the resources added to the head, the JSON configuration
 * PLUpload gives its script, and the fallback from bindings to application keys to defaults. Every
 * resource URL the components emit must also exist under WebServerResources on the classpath.
 */
package it.belmedor.plupload.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSArray;

import er.extensions.appserver.ERXWOContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ComponentsTest {
	private static final String VERSION = PLMultipleUpload.plupload_version;

	private WOContext context;

	private WOComponent page;

	@BeforeEach
	void openPage() {
		new WOApplication();
		context = new ERXWOContext(new WORequest("/", null));
		context.session();
		// The first component built on the context becomes its page, which reloadAction is
		// expected to return.
		page = new WOComponent(context);
	}

	/** Renders the components into a page that has a head, as the host does. */
	private String render(WOComponent... components) {
		WOResponse response = new WOResponse();
		// The empty head gives the components somewhere to put their scripts and styles; tests cut
		// the html at </head> to inspect them.
		response.appendContentString("<html><head></head><body>");
		for (WOComponent component : components) {
			component.appendToResponse(response, context);
		}
		return response.contentString();
	}

	@Test
	void uploadRendersItsWidgetWithTheConfiguration() {
		PLUpload upload = new PLUpload(context);
		// maxFileSize is bound as a bare number of megabytes and fileExtensions as an array, which
		// the configuration turns into 20mb and jpg,pdf.
		upload.setBindings(Map.of("id", "doc", "jQueryUI", true, "maxFileSize", "20", "fileExtensions", new NSArray<>(List.of("jpg", "pdf"))));
		String html = render(upload);
		String head = html.substring(0, html.indexOf("</head>"));
		assertTrue(head.contains("/jquery-ui.min.js\"") && head.contains("/upload." + VERSION + "-min.js\"") && head.contains("/plupload.css\""), head);

		String session = context.session().sessionID();
		JSONObject configuration = upload.getConfiguration();
		// Both URLs must be server-relative paths without a scheme, carrying the session id twice,
		// as uuid and as wosid.
		assertTrue(configuration.getString("url").matches("/[^:]*/wa/PLAction/upload\\?uuid=" + session + "&wosid=" + session), configuration.toString());
		assertTrue(configuration.getString("loadPreviewURL").matches("/[^:]*/wa/PLAction/preview\\?uuid=" + session + "&wosid=" + session));
		assertEquals("20mb", configuration.get("maxFileSize"));
		assertEquals("jpg,pdf", configuration.get("fileFilters"));
		assertEquals("doc", configuration.get("identifier"));
		assertTrue(html.contains("<div id=\"doc\""), html);
		for (String field : new String[] { "pl-filepath-doc", "pl-filename-doc", "pl-fileext-doc" }) {
			assertTrue(html.contains("<input type=\"hidden\" name=\"" + field + "\">"), field);
		}
		// The widget starts with a plUploadSingle call taking the configuration JSON and then a
		// quoted path.
		assertTrue(html.contains("plUploadSingle(" + configuration + ", \"/"), html);
		assertSame(page, upload.reloadAction());
	}

	@Test
	void uploadFallsBackToTheApplicationAndDefaultsAndResetForgetsEverything() {
		// The anonymous subclass exposes maxFileSizePLUpload, used when no maxFileSize binding is
		// given.
		new WOApplication() {
			@SuppressWarnings("unused")
			public String maxFileSizePLUpload = "25";
		};
		PLUpload upload = new PLUpload(context);
		assertFalse(render(upload).contains("jquery-ui"));
		JSONObject configuration = upload.getConfiguration();
		assertEquals("25mb", configuration.get("maxFileSize"));
		assertEquals("jpg,png,gif", configuration.get("fileFilters"));
		assertEquals(upload.uid(), upload.id());

		new WOApplication();
		upload.setBindings(Map.of("name", "n", "fileFilters", "pdf", "jQueryUI", true));
		// Before reset the id is still the uid; after reset the name binding becomes the
		// identifier and names the hidden fields, and maxFileSize falls back to 10mb because the
		// new application lacks the key.
		assertEquals(upload.uid(), upload.id());
		upload.reset();
		assertEquals("pl-filename-n", upload.fileNameFieldName());
		assertTrue(render(upload).contains("jquery-ui"));
		assertEquals("10mb", upload.getConfiguration().get("maxFileSize"));
		assertEquals("pdf", upload.getConfiguration().get("fileFilters"));
		assertEquals("n", upload.getConfiguration().get("identifier"));
	}

	@Test
	void multipleUploadRendersTheQueueAndSplitsThePostedValues() {
		String session = context.session().sessionID();
		PLMultipleUpload multiple = new PLMultipleUpload(context);
		// qd is the query of the queue's upload URL: the session id as both uuid and wosid.
		assertEquals(Map.of("uuid", session, "wosid", session), multiple.qd());
		assertEquals("plupload-" + VERSION + "/js/Moxie.swf", multiple.pluploadSWFFilename());
		assertEquals("plupload-" + VERSION + "/js/Moxie.xap", multiple.pluploadXAPFilename());

		// Posted paths and names are split on either line-break style, \r\n or \n.
		multiple.filepaths = "/tmp/a\r\n/tmp/b";
		multiple.filenames = "a.jpg\nb.jpg";
		assertEquals(List.of("/tmp/a", "/tmp/b"), multiple.theFilePaths());
		assertEquals(List.of("a.jpg", "b.jpg"), multiple.theFileNames());
		String html = render(multiple);
		assertTrue(html.contains("src=\"/WebServerResources/jquery.js\""), html);
		assertTrue(html.contains("/multiple-upload." + VERSION + "-min.js\"") && html.contains("/plupload-" + VERSION + "/js/i18n/it.js\"")
				&& html.contains("/css/jquery.plupload.queue.css\""), html);
		// Rendering writes the paths back into the hidden field joined with \n, and both lists are
		// empty afterwards.
		assertTrue(html.contains("<div id=\"uploader\"></div>") && html.contains("value=\"/tmp/a\n/tmp/b\""), html);
		assertTrue(html.matches("(?s).*plUploadQueue\\(\"uploader\", \"[^\"]*/wa/PLAction/multipleUpload\\?uuid=" + session + "&wosid=" + session + "\".*"), html);
		assertTrue(multiple.theFilePaths().isEmpty() && multiple.theFileNames().isEmpty());

		multiple.jQueryImport = false;
		assertFalse(render(multiple).contains("jquery.js"));
	}

	@Test
	void everyResourceTheComponentsNameShipsInTheFramework() {
		PLUpload upload = new PLUpload(context);
		upload.setBindings(Map.of("jQueryUI", true));
		// Collects every src or href value plus any quoted absolute path ending in .x and letters;
		// nine are expected across both components.
		Matcher url = Pattern.compile("(src|href)=\"([^\"]*)\"|\"(/[^\"]*\\.x[a-z]+)\"").matcher(render(upload, new PLMultipleUpload(context)));
		List<String> resources = new ArrayList<>();
		while (url.find()) {
			resources.add(url.group(2) != null ? url.group(2) : url.group(3));
		}
		assertEquals(9, resources.size(), resources.toString());
		for (String resource : resources) {
			// The host's own jquery.js is the only resource not served by the framework; every
			// other one must resolve on the classpath under /WebServerResources/.
			if (!resource.equals("/WebServerResources/jquery.js")) {
				assertTrue(resource.startsWith("/Frameworks/PLUpload.framework/WebServerResources/"), resource);
				assertNotNull(getClass().getResource(resource.substring(resource.indexOf("/WebServerResources/"))), resource);
			}
		}
	}
}
