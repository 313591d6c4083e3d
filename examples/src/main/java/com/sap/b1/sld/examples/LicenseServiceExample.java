/*
 * Calls every LicensePublicService operation once and prints one line per operation. main reads
 * the base URL and media type from the optional arguments. connect wraps the caller's Client in a
 * typed RESTEasy proxy whose request filter forces that single media type. callAll runs the
 * operations in a fixed order through call, which flattens each result's public fields, or a
 * WebApplicationException, into one string. connect never closes the Client; main closes it in
 * finally.
 */
package com.sap.b1.sld.examples;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

import com.sap.businessone.LicenseService.LicensePublicService;
import com.sap.businessone.LicenseService.data.GetLicenseInfoParam;
import com.sap.businessone.LicenseService.data.GetLicenseNumParam;
import com.sap.businessone.LicenseService.data.GetSystemNumberParam;
import com.sap.businessone.LicenseService.data.IsUserLicensedParam;
import com.sap.businessone.LicenseService.data.LoadLicenseFileParam;

/**
 * Calls each operation of {@link LicensePublicService} through a RESTEasy client proxy and prints
 * what comes back. Arguments: the server's base URL (default http://localhost:8090/) and the media
 * type of bodies and answers, {@code xml} (default) or {@code json}. Run it against the licence
 * server stand-in, which refuses everything: an error status is printed as the refusal it is.
 */
public class LicenseServiceExample {

	public static void main(String[] args) throws Exception {
		String base = args.length > 0 ? args[0] : "http://localhost:8090/";
		// Only the exact, lower-case second argument "json" selects JSON; anything else, or no
		// argument, gives XML.
		MediaType type = args.length > 1 && "json".equals(args[1]) ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE;
		Client client = ClientBuilder.newClient();
		try {
			// callAll returns a LinkedHashMap, so the lines print in call order.
			for (Map.Entry<String, String> answer : callAll(connect(client, base, type)).entrySet())
				System.out.println(answer.getKey() + ": " + answer.getValue());
		} finally {
			// Closing here also runs when callAll throws an exception other than
			// WebApplicationException, which call does not catch.
			client.close();
		}
	}

	/**
	 * A proxy that sends bodies and asks for answers in the one given type. IsUserLicensed and
	 * GetLicenseInfo name no @Consumes, so the proxy needs a default; for the others, which name
	 * JSON and XML, the proxy would always take JSON, so a filter sets the type.
	 */
	public static LicensePublicService connect(Client client, String base, MediaType type) {
		// The filter runs on every request the proxy sends. The cast tells the compiler which
		// interface the lambda implements, since register accepts any Object.
		ResteasyWebTarget target = (ResteasyWebTarget) client.target(base).register((ClientRequestFilter) request -> {
			// GET operations send no body, so for them only the Accept header is set.
			if (request.hasEntity())
				request.setEntity(request.getEntity(), request.getEntityAnnotations(), type);
			// putSingle replaces any Accept value the proxy derived from @Produces, leaving
			// exactly one.
			request.getHeaders().putSingle(HttpHeaders.ACCEPT, type.toString());
		});
		// defaultConsumes applies only to methods without @Consumes; the filter covers the rest.
		return target.proxyBuilder(LicensePublicService.class).defaultConsumes(type).build();
	}

	/** Calls each operation once; answers, in call order, as "field=value …" or the error status. */
	public static Map<String, String> callAll(LicensePublicService service) throws Exception {
		// LinkedHashMap keeps insertion order, which is the order of the calls below.
		Map<String, String> answers = new LinkedHashMap<>();
		IsUserLicensedParam user = new IsUserLicensedParam();
		// The module and installation number set here are copied into the later parameter objects,
		// so these values are shared across every POST.
		user.wstrUser = "manager";
		user.wstrModule = "ExampleModule";
		user.wstrInstallNo = "0000000000";
		call(answers, "IsUserLicensed", () -> service.IsUserLicensed(user));
		call(answers, "GetHardwareKey", service::GetHardwareKey);
		call(answers, "GetInstallationNumberList", service::GetInstallationNumberList);
		GetSystemNumberParam system = new GetSystemNumberParam();
		system.sInstallNo = user.wstrInstallNo;
		call(answers, "GetSystemNumber", () -> service.GetSystemNumber(system));
		GetLicenseInfoParam info = new GetLicenseInfoParam();
		info.wstrModule = user.wstrModule;
		info.wstrInstallNo = user.wstrInstallNo;
		call(answers, "GetLicenseInfo", () -> service.GetLicenseInfo(info));
		call(answers, "GetLoggedInUsers", service::GetLoggedInUsers);
		call(answers, "StartLogging", service::StartLogging);
		call(answers, "StopLogging", service::StopLogging);
		GetLicenseNumParam num = new GetLicenseNumParam();
		// GetLicenseNum takes the module name in its wstrKey field.
		num.wstrKey = user.wstrModule;
		num.wstrInstallNo = user.wstrInstallNo;
		call(answers, "GetLicenseNum", () -> service.GetLicenseNum(num));
		call(answers, "GetLogFileName", service::GetLogFileName);
		call(answers, "GetIsLogging", service::GetIsLogging);
		LoadLicenseFileParam file = new LoadLicenseFileParam();
		// The body is plain text that is not a licence file; the test expects it echoed as
		// NewLicenseFile=not a licence file.
		file.NewLicenseFile = "not a licence file";
		call(answers, "LoadLicenseFile", () -> service.LoadLicenseFile(file));
		call(answers, "ResetAllLicenses", service::ResetAllLicenses);
		call(answers, "GetVersion", service::GetVersion);
		return answers;
	}

	/**
	 * Each answer is keyed by the operation name, and every name is used once, so put never
	 * overwrites.
	 */
	private static void call(Map<String, String> answers, String operation, Callable<Object> call) throws Exception {
		StringBuilder answer = new StringBuilder();
		try {
			// Only WebApplicationException and its subclasses turn into an answer; any other
			// exception propagates out of callAll.
			Object result = call.call();
			// Only public fields are read. For example, a refused IsUserLicensed result gives
			// "IsUserLicensed=false ReturnCode=-1", with a space before every field but the first.
			for (Field f : result.getClass().getFields())
				answer.append(answer.length() > 0 ? " " : "").append(f.getName()).append('=').append(f.get(result));
		} catch (WebApplicationException e) {
			// A 401 answer, for example, reads "refused: NotAuthorizedException HTTP 401
			// Unauthorized".
			answer.append("refused: ").append(e.getClass().getSimpleName()).append(' ').append(e.getMessage());
		}
		answers.put(operation, answer.toString());
	}
}
