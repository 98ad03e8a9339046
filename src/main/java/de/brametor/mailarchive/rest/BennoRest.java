/*
 * Runs an embedded Jetty server that serves mails and attachments of the configured archives over
 * HTTP. start builds one BennoRest from the config file, which creates the Benno core and the
 * licence checker over it. It then registers checkLicense as a filter on every path ahead of the
 * /mail and /attachment servlets. Both servlets get the same BennoRest and Benno, so every direct
 * request passes the licence check first and reaches a servlet only if the check lets it through.
 */
package de.brametor.mailarchive.rest;

import de.brametor.mailarchive.Benno;
import de.brametor.mailarchive.config.BennoConfig;
import de.brametor.mailarchive.rest.servlets.BennoAttachmentServlet;
import de.brametor.mailarchive.rest.servlets.BennoMailServlet;
import de.brametor.mailarchive.search.IEmailIndex;
import de.syrivo.mailarchive.rest.tools.BennoLicense;
import de.syrivo.mailarchive.rest.tools.IBennoLicense;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletResponse;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.EnumSet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * The REST service: serves /mail and /attachment of the configured archives behind the licence
 * check. Usage: BennoRest &lt;config file&gt; &lt;port&gt;
 */
public class BennoRest {
	private final BennoConfig bennoConfig;
	private final Benno benno;
	private final IBennoLicense license;

	/**
	 * The licence object is built after benno because it takes the Benno instance. The licence
	 * file path is read when the constructor runs, so a path changed later only affects services
	 * started afterwards.
	 */
	private BennoRest(BennoConfig bennoConfig) {
		this.bennoConfig = bennoConfig;
		this.benno = new Benno(bennoConfig);
		this.license = new BennoLicense(BennoLicense.getBennoLicenseFile(), benno);
	}

	public static void main(String[] args) throws Exception {
		// Exactly two arguments are required; any other count prints the usage and exits with
		// status 2. A port that is not a number makes parseInt throw.
		if (args.length != 2) {
			System.err.println("Usage: BennoRest <config file> <port>");
			System.exit(2);
		}

		// join blocks the main thread until the server stops; start itself returns as soon as the
		// server listens.
		start(args[0], Integer.parseInt(args[1])).join();
	}

	/**
	 * Starts the service and returns its running server.
	 */
	public static Server start(String configFile, int port) throws Exception {
		BennoRest bennoRest = new BennoRest(new BennoConfig(new File(configFile)));
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);

		// A method reference serves as the Filter. Only REQUEST dispatches are filtered, so
		// forwards or includes inside the server do not run the check again.
		context.addFilter(new FilterHolder(bennoRest::checkLicense), "/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(new ServletHolder(new BennoMailServlet(bennoRest, bennoRest.benno)), "/mail");
		context.addServlet(new ServletHolder(new BennoAttachmentServlet(bennoRest, bennoRest.benno)), "/attachment");

		// Port 0 lets Jetty pick a free port; callers such as the tests then read the actual
		// address back through getURI.
		Server server = new Server(port);

		server.setHandler(context);
		server.start();
		return server;
	}

	public BennoConfig getBennoConfig() {
		return bennoConfig;
	}

	/**
	 * Without a valid licence or trial the request gets no mail.
	 */
	private void checkLicense(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		IEmailIndex index = benno.getEmailIndex();

		try {
			// The result of this call is not used here; only the string from
			// bennoPluginTestPeriodCheck decides whether the request goes on.
			license.bennoTestPeriodCheck(index);

			// Only the exact string INVALID blocks the request; any other value, null included,
			// lets it through.
			if ("INVALID".equals(license.bennoPluginTestPeriodCheck(index, httpResponse))) {
				// The check is given the response and may already have sent it. The 403 is written
				// only while nothing has been sent yet, and in both cases the chain is not called,
				// so no servlet runs.
				if (!httpResponse.isCommitted())
					BennoLicense.badRequest(httpResponse, "LICENSE NOT VALID",
						"No valid license found and the test period has expired", HttpServletResponse.SC_FORBIDDEN);

				return;
			}
		} catch (ParseException ex) {
			// ParseException is wrapped because the filter signature only allows IOException and
			// ServletException.
			throw new ServletException(ex);
		}

		chain.doFilter(request, response);
	}
}
