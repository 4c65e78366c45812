package org.mirebex.http.context.helper;

import java.util.logging.Level;

import javax.xml.bind.annotation.adapters.XmlAdapter;

/**
 * Maps java.util.logging.Level to and from XML text such as "INFO". Level.parse also accepts
 * numbers like "800".
 */
public class LogLevelJAXBAdapter extends XmlAdapter<String, Level> {

	/* Adapt a Level into an xml text value */
	@Override
	public String marshal(final Level level) throws Exception {
		return level.toString();
	}

	/* Read a xml text value into a Level, falling back to ALL when it cannot be parsed */
	@Override
	public Level unmarshal(final String text) throws Exception {
		try {
			return Level.parse(text);
		} catch (final Exception ex) {
			return Level.ALL;
		}

	}

}
