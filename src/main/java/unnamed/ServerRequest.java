package unnamed;

import org.json.JSONObject;

/**
 * A request package that Protocol sends to the server: the command it names, the JSON body it
 * builds and the parsing of the server's answer back into the package.
 */
public interface ServerRequest {
	String getCommand();

	JSONObject buildRequest();

	void parseResponse(String response);
}
