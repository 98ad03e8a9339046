/*
 * Runs the service end to end through one HTTP client, parsing the answers with org.json. One
 * server, started from stubs/benno.xml on a free port, is shared by most tests and stopped after
 * all of them. The S/MIME and licence tests start their own server with another config and stop it
 * in finally. Those two also set static paths in SmimeResponse and BennoLicense. The shared server
 * was built before they run, so it keeps the licence path it read at start.
 */
package de.brametor.mailarchive.rest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.syrivo.mailarchive.rest.tools.BennoLicense;
import de.syrivo.mailarchive.rest.tools.SmimeResponse;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs through BennoRest's own wiring, on the sample archive in stubs/.
 */
class BennoRestTest {
	/**
	 * Ids of the sample mails, passed as the id parameter. MULTIPART has two bodies and three
	 * attachments, and SINGLE_PDF is a mail whose single part is a PDF. LATIN1 is stored in
	 * Latin-1, and IN_SCID is found in SCIDBOX only with scid tenant1.
	 */
	private static final String MULTIPART = "c0dced6409f776f1de4f7456e83de1144821aa98f0259261b83890b6f3372d28";
	private static final String SINGLE_PDF = "e2ccd0a140c8ca607f830d959a1eae57a6b15ccaf464a4b56300f907fccb2d17";
	private static final String LATIN1 = "d982f7853ba9e71b2dfbc40084817414ce92ccdc7e092a94c448c2d7775c3d9a";
	private static final String IN_SCID = "5ac1465d38724e195de6c6ba3c79f2722cdf88283eb793c566f24942514a6545";
	private static final HttpClient CLIENT = HttpClient.newHttpClient();
	private static Server server;

	@BeforeAll
	static void start() throws Exception {
		// Port 0 picks a free port; get resolves queries against getURI, so the number is never
		// needed.
		server = BennoRest.start("stubs/benno.xml", 0);
	}

	@AfterAll
	static void stop() throws Exception {
		server.stop();
	}

	/**
	 * Takes the server as an argument so that the extra servers can use it too. It keeps the body
	 * as bytes so the raw test can compare it exactly.
	 */
	private static HttpResponse<byte[]> get(Server on, String query) throws IOException, InterruptedException {
		return CLIENT.send(HttpRequest.newBuilder(on.getURI().resolve(query)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}

	/**
	 * Every answer is read as UTF-8.
	 */
	private static String text(HttpResponse<byte[]> response) {
		return new String(response.body(), StandardCharsets.UTF_8);
	}

	@Test
	void mailAsJson() throws Exception {
		JSONObject mail = new JSONObject(text(get(server, "/mail?archive=BENNO&id=" + MULTIPART)));
		JSONObject header = mail.getJSONObject("header");

		// From comes back as one string with display name and non-ASCII letters, while To, Cc and
		// Bcc become arrays of bare addresses.
		assertEquals("Jürgen Müller <juergen@example.com>", header.getString("From"));
		assertEquals("Quartalsbericht für Q3", header.getString("Subject"));
		assertEquals("[\"bob@example.org\"]", header.getJSONArray("To").toString());
		assertEquals("[\"carol@example.org\"]", header.getJSONArray("Cc").toString());
		assertEquals("[\"dave@example.org\"]", header.getJSONArray("Bcc").toString());
		// The date is a JSON number and the hash check a boolean, so the header map holds typed
		// values, not only strings.
		assertEquals(1793610900L, header.getLong("X-Benno-DateTS"));
		assertTrue(header.getBoolean("X-Benno-HashCheckPassed"));

		// The text part comes first in the body array and the HTML part second.
		assertEquals("text/plain", mail.getJSONArray("body").getJSONObject(0).getString("contentType"));
		String html = mail.getJSONArray("body").getJSONObject(1).getString("data");
		// Each cid: reference in the HTML must be replaced by a data URL with the image in base64,
		// and none may remain.
		assertTrue(html.contains("src=\"data:image/png;base64,iVBORw0KGgo"), html);
		// The HTML keeps its line breaks as plain newlines.
		assertTrue(html.contains("Hallo Bob,\nanbei"), html);
		assertFalse(html.contains("cid:"));

		// The second attachment is report.pdf, numbered 1; the first is the logo, fetched below as
		// id 0.
		JSONObject report = mail.getJSONArray("attachments").getJSONObject(1);
		assertEquals("report.pdf", report.getString("name"));
		assertEquals("application/pdf", report.getString("contentType"));
		assertEquals(1, report.getInt("attachmentId"));
		// The service reports 77 bytes for report.pdf.
		assertEquals(77, report.getInt("size"));
		assertEquals("invite.ics", mail.getJSONArray("attachments").getJSONObject(2).getString("name"));

		// 200 concurrent requests for the same mail must all number report.pdf as 1, so numbering
		// must not depend on other requests running at the same time.
		List<CompletableFuture<HttpResponse<String>>> parallel = new ArrayList<>();
		for (int i = 0; i < 200; i++)
			parallel.add(CLIENT.sendAsync(HttpRequest.newBuilder(server.getURI().resolve("/mail?archive=BENNO&id=" + MULTIPART)).build(),
				HttpResponse.BodyHandlers.ofString()));
		for (CompletableFuture<HttpResponse<String>> response : parallel)
			assertEquals(1, new JSONObject(response.get().body()).getJSONArray("attachments").getJSONObject(1).getInt("attachmentId"));
	}

	@Test
	void mailAsRawTextAndHeaders() throws Exception {
		// format=raw returns the mail text recoded to UTF-8, and by default without envelope lines
		// such as X-Envelope-To.
		String recoded = text(get(server, "/mail?archive=BENNO&id=" + LATIN1 + "&format=raw"));
		assertTrue(recoded.contains("Liebe Grüße aus Köln"), recoded);
		assertFalse(recoded.contains("X-Envelope-To"));

		byte[] stored = Files.readAllBytes(Path.of("stubs/archive/BENNO/" + LATIN1 + ".eml"));
		// With skipUTF8Recode=true and header=true, the raw answer must equal the stored .eml byte
		// for byte.
		byte[] untouched = get(server, "/mail?archive=BENNO&id=" + LATIN1 + "&format=raw&skipUTF8Recode=true&header=true").body();
		assertArrayEquals(stored, untouched);

		// format=headers gives the decoded headers as JSON, with no body key.
		JSONObject headers = new JSONObject(text(get(server, "/mail?archive=BENNO&id=" + LATIN1 + "&format=headers")));
		assertEquals("Grüße aus Köln", headers.getString("Subject"));
		assertFalse(headers.has("body"));
	}

	@Test
	void attachmentByIdAndWholeSinglePart() throws Exception {
		// attachmentId selects the part, and the attachment parameter supplies the file name for
		// Content-Disposition. The name appears both plain and in the UTF-8 filename* form.
		HttpResponse<byte[]> report = get(server, "/attachment?archive=BENNO&id=" + MULTIPART + "&attachmentId=1&attachment=report.pdf");
		assertEquals(200, report.statusCode());
		assertTrue(text(report).startsWith("%PDF-1.4"));
		assertTrue(report.headers().firstValue("Content-Type").get().startsWith("application/pdf"));
		assertEquals("attachment; filename=\"report.pdf\"; filename*=UTF-8''report.pdf",
			report.headers().firstValue("Content-Disposition").get());

		// Without attachmentId, the part is found by the attachment name.
		assertTrue(text(get(server, "/attachment?archive=BENNO&id=" + MULTIPART + "&attachment=report.pdf")).startsWith("%PDF-1.4"));

		HttpResponse<byte[]> logo = get(server, "/attachment?archive=BENNO&id=" + MULTIPART + "&attachmentId=0&attachment=logo.png");
		// The inline logo can also be fetched as attachment 0, and it comes back with 70 bytes.
		assertEquals(70, logo.body().length);

		// A mail that is a single PDF part serves that whole part as attachment 0, with the PDF
		// type.
		HttpResponse<byte[]> scan = get(server, "/attachment?archive=BENNO&id=" + SINGLE_PDF + "&attachmentId=0&attachment=scan.pdf");
		assertTrue(scan.headers().firstValue("Content-Type").get().startsWith("application/pdf"));
		assertTrue(text(scan).startsWith("%PDF-1.4"));
	}

	@Test
	void errors() throws Exception {
		// An unknown archive gives 404 container not found on both endpoints.
		HttpResponse<byte[]> noContainer = get(server, "/mail?archive=NONE&id=" + MULTIPART);
		assertEquals(404, noContainer.statusCode());
		assertEquals("container not found", new JSONObject(text(noContainer)).getString("error"));
		assertEquals("container not found",
			new JSONObject(text(get(server, "/attachment?archive=NONE&id=" + MULTIPART + "&attachmentId=0"))).getString("error"));

		// Each query gives 404 file not found. The cases are an id that does not exist, a SCID
		// mail asked without scid, with another tenant, or with a scid containing path characters,
		// and a scid given for BENNO.
		for (String query : new String[] { "/mail?archive=BENNO&id=0000", "/attachment?archive=BENNO&id=0000&attachmentId=0",
			"/mail?archive=SCIDBOX&id=" + IN_SCID, "/mail?archive=SCIDBOX&id=" + IN_SCID + "&scid=tenant2",
			"/mail?archive=SCIDBOX&id=" + IN_SCID + "&scid=../SCIDBOX/tenant1", "/mail?archive=BENNO&id=" + IN_SCID + "&scid=tenant1" }) {
			HttpResponse<byte[]> response = get(server, query);
			assertEquals(404, response.statusCode(), query);
			assertEquals("file not found", new JSONObject(text(response)).getString("error"), query);
		}
		// Only the right tenant finds the mail.
		assertEquals(200, get(server, "/mail?archive=SCIDBOX&id=" + IN_SCID + "&scid=tenant1").statusCode());

		// An attachmentId past the mail's attachments gives 404 attachment not found.
		HttpResponse<byte[]> noAttachment = get(server, "/attachment?archive=BENNO&id=" + MULTIPART + "&attachmentId=7&attachment=x.pdf");
		assertEquals(404, noAttachment.statusCode());
		assertEquals("attachment not found", new JSONObject(text(noAttachment)).getString("error"));
	}

	@Test
	void smimeSignedAndEncryptedMailsDecoded() throws Exception {
		// The key path is static, so it is set before this server handles requests. Nothing resets
		// it afterwards.
		SmimeResponse.smimeKeyFile = "src/test/resources/smime/smime.key";
		Server smime = BennoRest.start("src/test/resources/smime/benno.xml", 0);

		try {
			for (String id : new String[] { "f86ab52c381c29162a948dbb9155caa112f0664a558cbd2ce41b564c8f8bce10",
				"11c660d0f8759f3260f9d34b87c0f39afe82ccfad68478c98df66a5971610bb6" }) {
				JSONObject mail = new JSONObject(text(get(smime, "/mail?archive=SMIME&id=" + id)));
				assertEquals("alice@example.com", mail.getJSONObject("header").getString("From"));
				// Both mails, whichever way they were protected, must decode to the same sender
				// and to a plain body ending in CRLF.
				assertEquals("Geheime Nachricht: Treffen um 10 Uhr.\r\n", mail.getJSONArray("body").getJSONObject(0).getString("data"));
			}
		} finally {
			smime.stop();
		}
	}

	/**
	 * A licence file can't pass the stand-in's verifier, so once the trial of 60 days from the
	 * first archived mail has run out, no mail is served.
	 */
	@Test
	void expiredTrialRefusedEvenWithLicenceFile(@TempDir Path dir) throws Exception {
		// The config and archive are copied to a temp dir so that file times can be changed
		// without touching the shared sample.
		Files.copy(Path.of("stubs/benno.xml"), dir.resolve("benno.xml"));
		try (Stream<Path> files = Files.walk(Path.of("stubs/archive"))) {
			// Files.walk lists each directory before its contents, and Files.copy on a directory
			// makes an empty one, so the tree is rebuilt in order.
			for (Path file : (Iterable<Path>) files::iterator) {
				Path copy = dir.resolve(Path.of("stubs").relativize(file));
				Files.copy(file, copy);
				// Every copy, folders included, is dated 61 days back, one day past the trial. The
				// trial start is taken from the oldest mail time.
				copy.toFile().setLastModified(System.currentTimeMillis() - 61L * 24 * 3600 * 1000);
			}
		}
		Files.writeString(dir.resolve("benno.lic"), "licence");
		// Set before start, because BennoRest takes the licence path at construction; finally
		// restores the default for later tests.
		BennoLicense.defaultBennoLicenseFile = dir.resolve("benno.lic").toString();
		Server expired = BennoRest.start(dir.resolve("benno.xml").toString(), 0);

		try {
			HttpResponse<byte[]> response = get(expired, "/mail?archive=BENNO&id=" + MULTIPART);
			// The answer must be 403 with the licence message and no trace of the mail, such as
			// its attachment name.
			assertEquals(403, response.statusCode());
			assertTrue(text(response).contains("LICENSE NOT VALID"));
			assertFalse(text(response).contains("report.pdf"));
		} finally {
			expired.stop();
			BennoLicense.defaultBennoLicenseFile = "/etc/benno/benno.lic";
		}
	}
}
