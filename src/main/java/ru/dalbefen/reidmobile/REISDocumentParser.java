/*
 * Declares parsers that fill an XTDR from raw bytes, its own data, or JSON.
 */
package ru.dalbefen.reidmobile;

import java.io.IOException;

public interface REISDocumentParser {
	
	boolean parse(byte[] doc, XTDR parsedXTDR);
	
	boolean parseXTDR(XTDR parsedXTDR);
	
	boolean parseXTDRjson(XTDR parsedXTDR, JSONObject j) throws IOException;
	
	void enableParseDevice();
}
