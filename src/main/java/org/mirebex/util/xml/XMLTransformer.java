/*
 * Applies the XSLT stylesheet in a file to an XML string and returns the output as a string,
 * building a new transformer on each call so calls share nothing.
 */
package org.mirebex.util.xml;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class XMLTransformer {

	public static String byXSLT(String xml, File xslt) throws TransformerException {
		StringWriter out = new StringWriter();
		TransformerFactory.newInstance().newTransformer(new StreamSource(xslt))
				.transform(new StreamSource(new StringReader(xml)), new StreamResult(out));
		return out.toString();
	}
}
