/*
 * Streams one attachment of an archived mail back to the HTTP client, or a JSON error object. GET
 * and POST both go through doProccess. It walks the configured archives until one yields the named
 * container, checks the SCID rules of container and mail, loads the mail and splits a multipart
 * mail into attachment and body lists. The requested part is chosen by numeric attachmentId or by
 * filename, then copied byte for byte to the response under a Content-Disposition header built by
 * contentDisposition. A mail whose content is a plain String is sent whole instead. Lookup
 * failures become 404 JSON errors, and any other exception a bare 500.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.MultipartItem;
import de.brametor.mailarchive.rest.api.SearchError;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.rest.utils.MimeUtils;
import de.brametor.mailarchive.rest.utils.ScidUtils;
import de.brametor.mailarchive.utils.UniversalAttachmentExtractor;
import de.syrivo.mailarchive.rest.tools.ContentType;
import de.syrivo.mailarchive.rest.tools.JsonBuilder;
import de.syrivo.mailarchive.rest.tools.MimePartResolver;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONException;

/**
 * Servlet that serves a single attachment of an archived mail.
 */
public class BennoAttachmentServlet extends HttpServlet {
	private static final Logger LOGGER = LogManager.getLogger(BennoAttachmentServlet.class);
	/**
	 * Configuration is read from here on every request, not cached in the servlet.
	 */
	private final BennoRest bennoRest;
	private final Benno benno;

	public BennoAttachmentServlet(BennoRest bennoRest, Benno benno) {
		this.bennoRest = bennoRest;
		this.benno = benno;
	}

	/**
	 * GET and POST are handled identically, so parameters may come from the query string or a form
	 * body.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		doProccess(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		doProccess(request, response);
	}

	/**
	 * The JSON content type is set first so that error bodies are labelled correctly; a successful
	 * download resets the buffer and replaces it with the part's own type.
	 */
	private void doProccess(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("application/json; charset=UTF-8");

		// Load Configuration
		BennoConfig config = bennoRest.getBennoConfig();

		// Parse Parameters
		String searchArchive = request.getParameter("archive");
		String searchId = request.getParameter("id");
		String attachment = request.getParameter("attachment");
		// An absent scid becomes the empty string, which the SCID checks below treat as no SCID
		// given.
		String searchSCID = "";
		if (request.getParameter("scid") != null)
			searchSCID = request.getParameter("scid");
		// Stays null when the parameter is absent; attachments are then matched by name instead of
		// by position.
		Integer attachmentId = null;
		if (request.getParameterMap().containsKey("attachmentId"))
			attachmentId = Integer.parseInt(request.getParameter("attachmentId"));

		try {
			// Find the requested container
			IContainer myContainer = null;
			for (IArchive aktArchive : new ConfiguredArchiveGenerator(benno,
				config.getArchiveGenerator(), true).getArchives()) {
				IContainerGenerator containerGen = aktArchive.getContainerGenerator();

				// An exception means the container is not in this archive, so the search moves on
				// to the next archive.
				try {
					myContainer = containerGen.getContainer(searchArchive);

				} catch (Exception e) {
					continue;
				}

				// Stops at the first archive that returns without throwing, so a later archive
				// cannot overwrite the container found.
				break;
			}

			// If the desired container does not exist abort the request
			if (myContainer == null)
				throw new ContainerNotFoundException(searchArchive);

			// Checks the SCID
			if (myContainer.isScidActive() && (!ScidUtils.isScidQueryValid(searchSCID) || searchSCID.equals("")))
				throw new FileNotFoundException("SCID is active. Please add a correct SCID parameter to your query");

			// Loading the desired mail
			MailDocumentId documentId = new MailDocumentId(searchId, searchSCID);
			// MailDocumentId derives the box identifier from id and SCID, and the same id then
			// locates the document inside that box.
			MailDocument myDoc = myContainer.getBox(documentId.getInternalBoxIndentifier()).getDocument(documentId);

			if (myDoc == null)
				throw new FileNotFoundException("Mail with id '" + searchId + "' not found!");

			// A mail stored with a SCID is only served from a container where SCID is active;
			// otherwise it is reported as not found.
			if (!myContainer.isScidActive() && !myDoc.getMetaData().getScid().equals(""))
				throw new FileNotFoundException("SCID is not active but the mail has a SCID parameter. Please"
					+ " active SCID in benno.xml");

			// Stays null when the message content is a plain String; that case skips the part
			// search and streams the whole message further down.
			MimeMultipart multipart = null;
			List<MultipartItem> attachmentList = new ArrayList<>();
			ArrayList<MultipartItem> bodyList = new ArrayList<>();

			// Creates the attachment list
			if (!MimeUtils.getMimeMesage(myDoc).getContent().getClass().equals(String.class))
				multipart = JsonBuilder.buildMimeMultipart(myDoc, multipart, attachmentList);

			if (multipart != null)
				MimePartResolver.resolveMimeParts(multipart, attachmentList, bodyList, 0);

			boolean found = false;

			// Search for the desired attachment
			for (MultipartItem item : attachmentList)
				try {
					// A match on the numeric id marks the attachment as found; the continue only
					// skips the name test for this item.
					if (item.getAttachmentId().equals(attachmentId)) {
						found = true;

						continue;
					}

					if (item.getName().equals(attachment))
						found = true;

				} catch (JSONException ex) {
					// Items lacking a name or id throw here and are skipped, so one broken part
					// does not end the search.
					LOGGER.debug("MIME part without filename");

				} catch (NullPointerException ex) {
					LOGGER.debug("MIME part is broken");
				}

			// If attachment cannot be found return error
			if (found == false) {
				// Resetting drops any buffered output so that the error JSON is the only body
				// content.
				response.resetBuffer();
				response.setStatus(HttpServletResponse.SC_NOT_FOUND);

				try {
					SearchError errResult = new SearchError();

					errResult.setError("attachment not found");
					JsonUtils.write(errResult, response.getWriter());
					response.flushBuffer();

				} catch (Exception ex) {
					LOGGER.fatal("Uncaught Excpetion", ex);
				}
			}

			LOGGER.debug(multipart);

			if (multipart != null) {
				ArrayList<BodyPart> bodyParts = new ArrayList<>();

				MimePartResolver.getBodyPartList(multipart, bodyParts);

				String fileName = "";
				int attachmentCounter = 0;

				for (BodyPart bodyPart : bodyParts) {
					try {
						fileName = UniversalAttachmentExtractor.extractFilename(bodyPart);

						// A part counts as named when the extractor finds a filename, or when it
						// has a raw filename and a numeric id was given. Named parts are picked by
						// their zero-based position among named parts, so the counter moves on
						// once per named part, matched or not. Without an id they are picked by
						// name.
						if (((fileName != null) && !fileName.equals(""))
							|| ((bodyPart.getFileName() != null) && !bodyPart.getFileName().equals("") && (attachmentId != null))) {
							// Named parts are selected by their position
							if (attachmentId == null ? !fileName.equals(attachment) : !attachmentId.equals(attachmentCounter)) {
								// Example: with attachmentId 1 and named parts a.pdf then b.png,
								// a.pdf sits at counter 0 and is skipped, which raises the counter
								// to 1, so b.png is streamed.
								attachmentCounter += 1;
								continue;
							}
						} else if ((bodyPart.getFileName() == null) || bodyPart.getFileName().equals("")
							|| ((bodyPart.getFileName() != null) && !bodyPart.getFileName().equalsIgnoreCase(attachment))
							|| (bodyPart.getDisposition() == null))
							continue;
					} catch (Exception ex) {
						// A part whose filename or disposition cannot be read is skipped rather
						// than failing the whole request.
						continue;
					}

					LOGGER.debug("{} Requested attachment '{}' for mail id '{}' - multipart: yes", request.getSession()
						.getId(), attachment, searchId);

					// Clears the buffered JSON so that only the part's bytes follow, labelled with
					// the part's own content type.
					response.resetBuffer();
					response.setContentType(bodyPart.getContentType());
					// The header uses the requested attachment name, not the name stored in the
					// part.
					response.addHeader("Content-Disposition", contentDisposition(attachment));

					InputStream is = bodyPart.getInputStream();
					byte[] buf = new byte[4096];
					int bytesRead;

					// Copies in 4096-byte chunks until read returns -1 at end of stream.
					while ((bytesRead = is.read(buf)) != -1)
						response.getOutputStream().write(buf, 0, bytesRead);

					attachmentCounter += 1;
				}

				// Returning here keeps a multipart mail from falling through to the whole-message
				// stream below.
				return;
			}

			LOGGER.debug("{} Requested attachment '{}' for mail id '{}' - multipart: no", request.getSession().getId(), attachment,
				searchId);

			response.resetBuffer();

			// The message's own content type, as reduced by ContentType.bareType, labels the
			// response.
			String ct = ContentType.bareType(MimeUtils.getMimeMesage(myDoc).getContentType());

			response.setContentType(ct);
			response.addHeader("Content-Disposition", contentDisposition(attachment));

			InputStream is = MimeUtils.getMimeMesage(myDoc).getInputStream();
			byte[] buf = new byte[4096];
			int bytesRead;

			while ((bytesRead = is.read(buf)) != -1)
				response.getOutputStream().write(buf, 0, bytesRead);

		} catch (ContainerNotFoundException ex) {
			// Unknown container: the buffer is reset and the client gets a 404 with a JSON error.
			response.resetBuffer();
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);

			try {
				SearchError errResult = new SearchError();

				errResult.setError("container not found");
				JsonUtils.write(errResult, response.getWriter());

			} catch (Exception iex) {
				LOGGER.fatal("Uncaught Excpetion", iex);
			}

			LOGGER.warn(ex.getMessage());

		} catch (FileNotFoundException fnfe) {
			// A missing mail and both SCID checks end up here, and all answer 404 with the same
			// error text.
			LOGGER.debug("File for ID '" + searchId + "' not found! Continer:" + searchArchive, fnfe);
			response.resetBuffer();
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);

			try {
				SearchError errResult = new SearchError();

				errResult.setError("file not found");
				JsonUtils.write(errResult, response.getWriter());

			} catch (Exception ex) {
				LOGGER.fatal("Uncaught Excpetion", ex);
			}
		} catch (Exception ex) {
			// Any other failure gets status 500 with no JSON body.
			LOGGER.fatal("Uncaught Excpetion", ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * Example: a"b c.pdf gives filename="a_b c.pdf" and filename*=UTF-8''a%22b%20c.pdf.
	 */
	private static String contentDisposition(String fileName) {
		// String.valueOf turns a null name into the text null instead of throwing.
		String name = String.valueOf(fileName);
		// Control characters, double quotes and backslashes become underscores so that the quoted
		// filename cannot break out of its quotes.
		String quoted = name.replaceAll("[\\p{Cntrl}\"\\\\]", "_");
		// URLEncoder encodes a space as +, which would read as a literal plus in filename*, so it
		// is rewritten to %20.
		String encoded = URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
		return "attachment; filename=\"" + quoted + "\"; filename*=UTF-8''" + encoded;
	}
}
