/*
 * Pulls values out of XML text with plain string search and split, not a parser.
 */
package org.mirebex.util.xml;

import java.util.Vector;

public class XMLUtils {

	public static String[] toString(String XMLstr, String tag) {
		String startTag = "<" + tag + ">";
		String endTag = "</" + tag + ">";
		// The tag goes into a regex, so characters like . or * match as patterns, and a start tag
		// with attributes is not removed.
		XMLstr = XMLstr.replaceAll(startTag, "");
		return XMLstr.split(endTag);
	}

	public static String extractAttr(String XMLstr, String tag, String attr) {

		try {
			// The asserts act only with -ea; an exception from them or from substring becomes a
			// null return.
			int tagPos = XMLstr.indexOf(tag);
			assert tagPos >= 0 : "";
			tagPos += tag.length();

			int attrPos = XMLstr.indexOf(attr, tagPos);
			assert attrPos >= 0 : "";
			attrPos += attr.length();

			int aposPosB = XMLstr.indexOf("\'", attrPos);
			assert aposPosB >= 0 : "";
			int aposPosE = XMLstr.indexOf("\'", aposPosB + 1);
			assert aposPosE >= 0 : "";

			// Example: "<a x='5'>" with tag "a" and attr "x" gives the text between the first two
			// single quotes after the name, "5".
			return XMLstr.substring(aposPosB + 1, aposPosE);
		} catch (Exception ex) {			
			return null;
		}
	}

	public static String[] getAllTagValues(String rec) {
		String[] rawValues = rec.split("</");
		Vector<String> values = new Vector<String>();		
		for (String tk : rawValues) {
			// Example: "<a>1</a><b>2</b>" splits into "<a>1", "a><b>2", "b>", which gives "1" and
			// "2"; "b>" is dropped because nothing follows its ">".
			int lastGT = tk.lastIndexOf(">") + 1;
			if (lastGT > 1 && lastGT < tk.length()) {
				values.add(tk.substring(lastGT));
			}
		}		
		return values.toArray(new String[0]);
	}

}
