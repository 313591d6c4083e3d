package stubs.license;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;

import com.sun.net.httpserver.HttpServer;
import org.jboss.resteasy.plugins.server.sun.http.SunHttpJaxrsServer;

import com.sap.businessone.LicenseService.LicensePublicService;
import com.sap.businessone.LicenseService.NotAuthenticated;
import com.sap.businessone.LicenseService.data.GetHardwareKeyResult;
import com.sap.businessone.LicenseService.data.GetInstallationNumberListResult;
import com.sap.businessone.LicenseService.data.GetIsLoggingResult;
import com.sap.businessone.LicenseService.data.GetLicenseInfoParam;
import com.sap.businessone.LicenseService.data.GetLicenseInfoResult;
import com.sap.businessone.LicenseService.data.GetLicenseNumParam;
import com.sap.businessone.LicenseService.data.GetLicenseNumResult;
import com.sap.businessone.LicenseService.data.GetLogFileNameResult;
import com.sap.businessone.LicenseService.data.GetLoggedInUsersResult;
import com.sap.businessone.LicenseService.data.GetSystemNumberParam;
import com.sap.businessone.LicenseService.data.GetSystemNumberResult;
import com.sap.businessone.LicenseService.data.GetVersionResult;
import com.sap.businessone.LicenseService.data.IsUserLicensedParam;
import com.sap.businessone.LicenseService.data.IsUserLicensedResult;
import com.sap.businessone.LicenseService.data.LicenseResult;
import com.sap.businessone.LicenseService.data.LoadLicenseFileParam;
import com.sap.businessone.LicenseService.data.LoadLicenseFileResult;
import com.sap.businessone.LicenseService.data.ResetAllLicensesResult;
import com.sap.businessone.LicenseService.data.StartLoggingResult;
import com.sap.businessone.LicenseService.data.StopLoggingResult;

/**
 * Stand-in for the remote licence server whose public REST API is {@link LicensePublicService}
 * (006_LicenseService); the real server can't be had. It implements that contract and serves it with
 * RESTEasy on the JDK's HTTP server, on localhost only, so every operation answers at its path and
 * method and binds XML or JSON as the contract names. It records each call it receives and always
 * refuses: ReturnCode -1 on every result, IsUserLicensed false, zero counts, and NotAuthenticated
 * (HTTP 401) where the contract declares it (GetHardwareKey, LoadLicenseFile). It never hands out a
 * hardware key, a number or a licence.
 * <p>
 * Start: {@code main} with {@code --port <port>} (default 8090).
 */
public class LicenseServerStandIn implements LicensePublicService {

	/** The ReturnCode of every answer: the request is refused. */
	private static final long REFUSED = -1;

	/** Each received call as "METHOD /Path type=… accept=… field=value …", in order. */
	public final List<String> received = new CopyOnWriteArrayList<>();

	@Context
	private Request request;
	@Context
	private UriInfo uriInfo;
	@Context
	private HttpHeaders headers;

	private HttpServer http;

	public static void main(String[] args) throws IOException {
		int port = args.length == 2 && "--port".equals(args[0]) ? Integer.parseInt(args[1]) : 8090;
		port = new LicenseServerStandIn().start(port);
		System.out.println("Licence server stand-in (always refuses) at http://localhost:" + port + "/");
	}

	/** Serves this stand-in on localhost; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		SunHttpJaxrsServer server = new SunHttpJaxrsServer();
		server.setHttpServer(http);
		server.getDeployment().getResources().add(this);
		server.getDeployment().getProviders().add(new Unauthorized());
		server.start();
		return http.getAddress().getPort();
	}

	/** Stops at once; RESTEasy's own stop would wait 10 seconds. */
	public void stop() {
		http.stop(0);
	}

	/** Answers NotAuthenticated with 401, as the contract declares it. */
	static class Unauthorized implements ExceptionMapper<NotAuthenticated> {
		@Override
		public Response toResponse(NotAuthenticated e) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
	}

	private void record(Object param) {
		StringBuilder call = new StringBuilder(request.getMethod()).append(' ').append(uriInfo.getPath());
		if (headers.getMediaType() != null)
			call.append(" type=").append(headers.getMediaType());
		call.append(" accept=").append(headers.getHeaderString(HttpHeaders.ACCEPT));
		if (param != null)
			for (Field f : param.getClass().getFields())
				try {
					call.append(' ').append(f.getName()).append('=').append(f.get(param));
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
		received.add(call.toString());
		System.out.println("received " + call);
	}

	private <T extends LicenseResult> T refuse(T result, Object param) {
		record(param);
		result.ReturnCode = REFUSED;
		return result;
	}

	@Override
	public IsUserLicensedResult IsUserLicensed(IsUserLicensedParam param) {
		return refuse(new IsUserLicensedResult(), param);
	}

	@Override
	public GetHardwareKeyResult GetHardwareKey() {
		record(null);
		throw new NotAuthenticated();
	}

	@Override
	public GetInstallationNumberListResult GetInstallationNumberList() {
		return refuse(new GetInstallationNumberListResult(), null);
	}

	@Override
	public GetSystemNumberResult GetSystemNumber(GetSystemNumberParam param) {
		return refuse(new GetSystemNumberResult(), param);
	}

	@Override
	public GetLicenseInfoResult GetLicenseInfo(GetLicenseInfoParam param) {
		return refuse(new GetLicenseInfoResult(), param);
	}

	@Override
	public GetLoggedInUsersResult GetLoggedInUsers() {
		return refuse(new GetLoggedInUsersResult(), null);
	}

	@Override
	public StartLoggingResult StartLogging() {
		return refuse(new StartLoggingResult(), null);
	}

	@Override
	public StopLoggingResult StopLogging() {
		return refuse(new StopLoggingResult(), null);
	}

	@Override
	public GetLicenseNumResult GetLicenseNum(GetLicenseNumParam param) {
		return refuse(new GetLicenseNumResult(), param);
	}

	@Override
	public GetLogFileNameResult GetLogFileName() {
		return refuse(new GetLogFileNameResult(), null);
	}

	@Override
	public GetIsLoggingResult GetIsLogging() {
		return refuse(new GetIsLoggingResult(), null);
	}

	@Override
	public LoadLicenseFileResult LoadLicenseFile(LoadLicenseFileParam param) {
		record(param);
		throw new NotAuthenticated();
	}

	@Override
	public ResetAllLicensesResult ResetAllLicenses() {
		return refuse(new ResetAllLicensesResult(), null);
	}

	@Override
	public GetVersionResult GetVersion() {
		return refuse(new GetVersionResult(), null);
	}
}
