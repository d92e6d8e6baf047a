/*
 * A short example application that does the host's part for the PLUpload framework on the
 * WebObjects/Wonder stand-in: it renders both components in a page, sends the given files through
 * PLAction as plupload sends them, asks for a preview, posts the paths back and claims the files.
 */
package it.belmedor.plupload.example;

import com.webobjects.appserver.WOApplication;
import com.webobjects.appserver.WOComponent;
import com.webobjects.appserver.WOContext;
import com.webobjects.appserver.WORequest;
import com.webobjects.appserver.WOResponse;
import com.webobjects.foundation.NSData;

import er.extensions.appserver.ERXWOContext;

import it.belmedor.plupload.PL;
import it.belmedor.plupload.appserver.PLAction;
import it.belmedor.plupload.extensions.PLMultipleUpload;
import it.belmedor.plupload.extensions.PLUpload;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ExampleApplication {
	/**
	 * Each request carries at most this many bytes; a 2500-byte file goes as chunks of 1024, 1024
	 * and 452.
	 */
	private static final int CHUNK_SIZE = 1024;

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("usage: ExampleApplication file [file ...]");
			return;
		}
		// Creating the application loads the frameworks named on the classpath before
		// PL.sharedInstance is asked for.
		new WOApplication();
		System.out.println("principal: " + PL.sharedInstance().getClass().getName());

		WOContext context = new ERXWOContext(new WORequest("/wa/default", null));
		// The session is made now so the rendered URLs carry its id, and later requests sending it
		// as wosid reach the same session.
		context.session();
		WOComponent page = new WOComponent(context);
		PLUpload upload = new PLUpload(context);
		upload.setBindings(Map.of("id", "doc", "preview", true));
		PLMultipleUpload multiple = new PLMultipleUpload(context);
		WOResponse response = new WOResponse();
		response.appendContentString("<html><head>\n</head><body>\n");
		upload.appendToResponse(response, context);
		multiple.appendToResponse(response, context);
		String html = response.contentString();
		System.out.println(html.substring(0, html.indexOf("</head>") + "</head>".length()));
		JSONObject configuration = upload.getConfiguration();
		System.out.println("configuration: " + configuration);

		// The single upload's URL from its configuration already has a query, so send appends its
		// parameters with an ampersand.
		JSONObject first = new JSONObject(send(configuration.getString("url"), "upload", Path.of(args[0])));
		List<String> paths = new ArrayList<>(List.of(first.getString("filepath")));
		List<String> names = new ArrayList<>(List.of(first.getString("filename")));
		// Built from the query PLMultipleUpload renders, so every queued file shares the session's
		// uuid and is told apart by name.
		String queueURL = context.directActionURLForActionNamed("PLAction/multipleUpload", multiple.qd());
		for (String file : Arrays.copyOfRange(args, 1, args.length)) {
			JSONObject answer = new JSONObject(send(queueURL, "multipleUpload", Path.of(file)));
			paths.add(answer.getString("filepath"));
			names.add(answer.getString("filename"));
		}

		String name = first.getString("filename");
		// file-ext is the text after the last dot; a name without a dot gives the whole name,
		// because lastIndexOf's -1 plus 1 is 0.
		WOResponse preview = (WOResponse) new PLAction(new WORequest(configuration.getString("loadPreviewURL") + "&file-path="
				+ encode(first.getString("filepath")) + "&file-ext=" + encode(name.substring(name.lastIndexOf('.') + 1)), null))
				.performActionNamed("preview");
		System.out.println("preview: " + preview.status() + " " + preview.headerForKey("Content-Type") + " "
				+ (preview.contentInputStream() == null ? 0 : preview.contentInputStream().readAllBytes().length) + " bytes");

		// Only the queued files are posted back, newline-joined as the queue's hidden fields hold
		// them; the first entry belongs to the single upload.
		multiple.filepaths = String.join("\n", paths.subList(1, paths.size()));
		multiple.filenames = String.join("\n", names.subList(1, names.size()));
		System.out.println("theFilePaths: " + multiple.theFilePaths());
		System.out.println("theFileNames: " + multiple.theFileNames());

		// Every path, the single upload's too, is claimed in one call, so one missing file makes
		// the whole claim fail.
		System.out.println("claimed: " + PLAction.claimCompletedUploads(context.session(), paths));
	}

	/** Sends a file in chunks as plupload does with multipart off; returns the last answer. */
	private static String send(String url, String action, Path file) throws Exception {
		byte[] bytes = Files.readAllBytes(file);
		// Ceiling division gives the chunk count, and Math.max keeps an empty file at one empty
		// chunk.
		int chunks = Math.max(1, (bytes.length + CHUNK_SIZE - 1) / CHUNK_SIZE);
		String answer = null;
		for (int chunk = 0; chunk < chunks; chunk++) {
			WORequest request = new WORequest(url + "&name=" + encode(file.getFileName().toString()) + "&chunk=" + chunk + "&chunks=" + chunks,
					new NSData(Arrays.copyOfRange(bytes, chunk * CHUNK_SIZE, Math.min(bytes.length, (chunk + 1) * CHUNK_SIZE))));
			WOResponse response = (WOResponse) new PLAction(request).performActionNamed(action);
			answer = response.contentString();
			System.out.println(action + " " + file + " chunk " + chunk + "/" + chunks + ": " + response.status() + " " + answer);
		}
		return answer;
	}

	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
