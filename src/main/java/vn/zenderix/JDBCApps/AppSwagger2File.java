/*
 * Serves a Swagger file, choosing JSON or YAML by the file name's suffix. JSON is streamed event
 * by event from a javax.json parser into a generator that copies the root object. In the root,
 * "host" and "basePath" are replaced with the given values, and the first string of "schemes"
 * becomes http or https; values not met are appended before the root closes. YAML files are not
 * read, and a fixed line is written instead.
 */
package vn.zenderix.JDBCApps;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;

import javax.json.Json;
import javax.json.stream.JsonGenerator;
import javax.json.stream.JsonParser;

public class AppSwagger2File {
	public enum SWAGGER_TYPE {
		JSON,
		YAML
	};
	
	private final File swagger;
	private final SWAGGER_TYPE type;
	/**
	 * Any name not ending in ".json", case-sensitively, is treated as YAML.
	 */
	AppSwagger2File(File file) {
		this.swagger = file;
		if (file.getName().endsWith(".json"))
			type = SWAGGER_TYPE.JSON;
		else
			type = SWAGGER_TYPE.YAML;
	}
	
	public boolean isValid() {
		return true;		
	}
	
	public String getContentType() {
		if (type.equals(SWAGGER_TYPE.JSON))
			return "text/json";
		return "text/x-yaml";
	}
	
	public void writeOut(PrintWriter writer, String host, String basepath, boolean is_https) throws FileNotFoundException, IOException {
		if (type.equals(SWAGGER_TYPE.JSON))
			writeOutJSON(writer, host, basepath, is_https);
		else
			writeOutYAML(writer, host, basepath, is_https);
	}
	
	private void writeOutJSON(PrintWriter writer, String host, String basepath, boolean is_https) throws FileNotFoundException, IOException {
		// Try-with-resources closes the reader, parser and generator; closing the generator also
		// closes the given writer.
		try (Reader r = new FileReader(swagger); JsonParser parser = Json.createParser(r); JsonGenerator generator = Json.createGenerator(writer)) {
			boolean inDoc = false;
			boolean setHost = false;
			boolean setPath = false;
			boolean setScheme = false;
			boolean inScheme = false;
			// Nesting depth below the root object; 0 means a direct member of the root, since the
			// root's own START_OBJECT does not increment it.
			int level = 0;
			// Pending member name for the next value; null means the value sits in an array and is
			// written unnamed.
			String key = null;
		
			while(parser.hasNext()) {
				JsonParser.Event next = parser.next();
				if (inDoc) {
					switch (next) {
					case END_ARRAY:
						generator.writeEnd();
						inScheme = false;
						level--;
						break;
					case END_OBJECT:
						// The root's END_OBJECT is not written here, so the missing fields can
						// still be appended before the final writeEnd.
						if (level == 0) {
							inDoc = false;							
							break;
						}
						generator.writeEnd();
						inScheme = false;
						level--;
						break;
					case KEY_NAME:
						key = parser.getString();
						break;
					case START_ARRAY:
						if (key != null)
							generator.writeStartArray(key);
						else
							generator.writeStartArray();
						// Only a "schemes" array directly in the root triggers scheme replacement.
						if (level == 0 && key != null && key.equals("schemes"))
							inScheme = true;
						level++;
						break;
					case START_OBJECT:
						if (key != null)
							generator.writeStartObject(key);
						else
							generator.writeStartObject();
						level++;
						break;
					case VALUE_FALSE:
						if ( key != null )
							generator.write(key, false);
						else
							generator.write(false);
						break;
					case VALUE_NULL:
						if ( key != null )
							generator.writeNull(key);
						else
							generator.writeNull();
						break;
					case VALUE_NUMBER:
						if ( key != null )
							generator.write(key, parser.getBigDecimal());
						else
							generator.write(parser.getBigDecimal());
						break;
					case VALUE_STRING:
						// Only the first string in schemes is replaced; later entries are copied
						// unchanged, and setScheme stops a second schemes member being appended.
						if (inScheme) {
							generator.write(is_https ? "https" : "http");
							inScheme = false;
							setScheme = true;
							break;
						}
						if (key != null)
							switch (level == 0 ? key : "") { // host and basePath of the root only
							case "host":
								generator.write(key, host);
								setHost = true;
								break;
							case "basePath":
								generator.write(key, basepath);
								setPath = true;
								break;
							default: 
								generator.write(key, parser.getString());
								break;
							}
						else
							generator.write(parser.getString());
						break;
					case VALUE_TRUE:
						if ( key != null )
							generator.write(key, true);
						else
							generator.write(true);
						break;
					default:
						break;						
					}
					// keep the key
					if (!next.equals(JsonParser.Event.KEY_NAME))
						key = null;
					if (level < 0)
						break;
				} else {
					// outside root object
					if (next == JsonParser.Event.START_OBJECT) {
						inDoc = true;
						generator.writeStartObject();
						continue;
					} else 
						// there is a problem. leave
						break;
				}
				
			}
			
			// Each value the file lacked is appended as a root member, after the copied ones.
			if (!setHost) 
				generator.write("host", host);
			if (!setPath)
				generator.write("basePath", basepath);
			if (!setScheme)
				generator.writeStartArray("schemes").write(is_https ? "https" : "http").writeEnd();
			generator.writeEnd();
		}
	}
	
	private void writeOutYAML(PrintWriter writer, String host, String basepath, boolean is_https) throws FileNotFoundException, IOException {
		
		// YAML content is not transformed; the output is this fixed text.
		writer.print("YamlSupport: false");
	}
}
