/*
 * Answers a request for one archived mail as raw text, as JSON headers only, or as full JSON.
 * doProccess first turns the format and header parameters into flags. It then finds the container
 * by walking the configured archives, applies the SCID checks, and loads either the stored
 * document or, when header=true, the full document. The flags pick one BennoMailResponse builder
 * to write the reply. A missing container or mail gives a 404 JSON error, a mail parse failure a
 * JSON error message, and any other exception a bare 500.
 */
package de.brametor.mailarchive.rest.servlets;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.archive.ConfiguredArchiveGenerator;
import de.brametor.mailarchive.archive.IArchive;
import de.brametor.mailarchive.archive.IArchiveGenerator;
import de.brametor.mailarchive.archive.box.IBox;
import de.brametor.mailarchive.archive.box.MailDocumentId;
import de.brametor.mailarchive.archive.container.ContainerNotFoundException;
import de.brametor.mailarchive.archive.container.IContainer;
import de.brametor.mailarchive.archive.container.IContainerGenerator;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.maildocument.MailDocument;
import de.brametor.mailarchive.rest.BennoRest;
import de.brametor.mailarchive.rest.api.MailResult;
import de.brametor.mailarchive.rest.utils.BennoMailResponse;
import de.brametor.mailarchive.rest.utils.JsonUtils;
import de.brametor.mailarchive.rest.utils.ScidUtils;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.FileNotFoundException;

import javax.mail.internet.ParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Servlet that serves a single archived mail as json, raw text or headers only.
 */
public class BennoMailServlet extends HttpServlet {
	private static final Logger LOGGER = LogManager.getLogger(BennoMailServlet.class);
	private final BennoRest bennoRest;
	private final Benno benno;
	/**
	 * Read once when the servlet instance is created, so a later change of log level does not
	 * affect the guard that uses it.
	 */
	boolean debugEnabled = LOGGER.isDebugEnabled();

	public BennoMailServlet(BennoRest bennoRest, Benno benno) {
		this.bennoRest = bennoRest;
		this.benno = benno;
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		doProccess(request, response);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) {
		doProccess(request, response);
	}

	private void doProccess(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType("application/json; charset=UTF-8");
		// Status 200 is set up front; the 404 and 500 paths overwrite it, while a parse failure
		// keeps it.
		response.setStatus(HttpServletResponse.SC_OK);

		// Load Configuration
		BennoConfig config = bennoRest.getBennoConfig();

		// Parse parameters
		String searchArchive = request.getParameter("archive");
		String searchId = request.getParameter("id");
		String searchSCID = "";
		if (request.getParameter("scid") != null)
			searchSCID = request.getParameter("scid");

		// Falls back to the full JSON mail when format is absent or has an unrecognised value.
		String responseFormat = "maildata";
		boolean raw = false;
		boolean header = false;
		boolean skipUtf8Recode = false;
		boolean onlyMailHeaders = false;
		IArchiveGenerator generator = new ConfiguredArchiveGenerator(benno, config.getArchiveGenerator(), true);

		if (request.getParameter("format") != null) {
			responseFormat = request.getParameter("format");

			if (responseFormat.equals("raw")) {
				raw = true;

				// skipUTF8Recode only takes effect together with format=raw.
				if ((request.getParameter("skipUTF8Recode") != null) && request.getParameter("skipUTF8Recode").equals("true"))
					skipUtf8Recode = true;
			} else if (responseFormat.equals("headers"))
				onlyMailHeaders = true;
		}

		if (request.getParameter("header") != null) {
			// responseFormat is reused for the header value, so the success log shows that value
			// whenever header is given.
			responseFormat = request.getParameter("header");

			if (responseFormat.equals("true"))
				header = true;
		}

		try {
			// Find Container
			IContainer myContainer = null;

			for (IArchive aktArchive : generator.getArchives()) {
				IContainerGenerator containerGen = aktArchive.getContainerGenerator();

				try {
					// An exception means the container is not in this archive; the first archive
					// that returns without throwing ends the loop.
					myContainer = containerGen.getContainer(searchArchive);

				} catch (Exception e) {
					continue;
				}

				break;
			}

			if (myContainer == null)
				throw new ContainerNotFoundException(searchArchive);

			// Checks the SCID
			if (myContainer.isScidActive() && (!ScidUtils.isScidQueryValid(searchSCID) || searchSCID.equals("")))
				throw new FileNotFoundException("SCID is active. Please add a correct SCID parameter to your query");

			// Search the desired email
			if (debugEnabled)
				LOGGER.debug("Load email from repository " + searchId);

			MailDocumentId documentId = new MailDocumentId(searchId, searchSCID);
			IBox box = myContainer.getBox(documentId.getInternalBoxIndentifier());
			MailDocument myDoc = null;

			// header=true loads the document through getFullDocument; otherwise the plain document
			// is fetched.
			if (!header)
				myDoc = box.getDocument(documentId);
			else
				myDoc = box.getFullDocument(documentId);

			if (myDoc == null)
				throw new FileNotFoundException("Mail with id '" + searchId + "' not found!");

			// A mail stored with a SCID is only served from a container where SCID is active.
			if (!myContainer.isScidActive() && !myDoc.getMetaData().getScid().equals(""))
				throw new FileNotFoundException("SCID is not active but the mail has a SCID parameter. Please"
					+ " active SCID in benno.xml");

			// Build response
			if (raw) {
				// Raw output is text rather than JSON, so the content type is switched before the
				// builder writes.
				response.setContentType("text/plain;charset=UTF-8");
				BennoMailResponse.buildRawResponse(response, skipUtf8Recode, myDoc);

			} else if (onlyMailHeaders)
				BennoMailResponse.buildHeadersOnlyJsonResponse(response, myDoc);
			else {
				// Only the full JSON form is serialised here; the raw and headers-only builders
				// receive the response and nothing further is written for them.
				MailResult result = BennoMailResponse.buildFullJsonResponse(response, myDoc);
				JsonUtils.write(result, response.getWriter());
			}

			LOGGER.debug("Client: '" + request.getRemoteAddr() + "' requested Mail '" + searchId + "' Archive: '" + searchArchive
				+ "' Response: " + responseFormat + " and it was successfull!");

		} catch (FileNotFoundException fnfe) {
			// A missing mail and both SCID checks end up here as 404 with the same error text.
			LOGGER.debug("File for ID '" + searchId + "' not found! Continer:" + searchArchive, fnfe);
			response.resetBuffer();
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);

			try {
				JSONObject errResult = new JSONObject();

				errResult.put("error", "file not found");
				errResult.write(response.getWriter());

			} catch (Exception ex) {
				LOGGER.fatal("Uncaught Excpetion", ex);
			}
		} catch (ContainerNotFoundException ex) {
			LOGGER.warn(ex.getMessage());
			response.resetBuffer();
			response.setStatus(HttpServletResponse.SC_NOT_FOUND);

			try {
				JSONObject errResult = new JSONObject();

				errResult.put("error", "container not found");
				errResult.write(response.getWriter());

			} catch (Exception iex) {
				LOGGER.fatal("Uncaught Exception", iex);
			}

			LOGGER.warn(ex.getMessage());

		} catch (ParseException ex) {
			// This error JSON is written without resetting the buffer or changing the status, so
			// the status stays 200.
			try {
				JSONObject errResult = new JSONObject();

				errResult.put("error", "Could not parse mailfile");
				errResult.write(response.getWriter());

			} catch (Exception iex) {
				LOGGER.fatal("Uncaught Excpetion", iex);
			}

			LOGGER.warn("Could not parse mail with ID: " + searchId);
			LOGGER.warn(ex.getMessage());

		} catch (Exception ex) {
			// Any other failure gets status 500 with no JSON body.
			LOGGER.fatal("Uncaught Excpetion", ex);
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
