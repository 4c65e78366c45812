/*
 * Client profile mapped to XML by JAXB. The root element carries the provider name and version as
 * attributes. It nests an AES-encrypted private key, proxy settings, contacts with their
 * certificate text, groups, default in/out paths, checkpoint size, SSL flags, sender alias, host
 * and port, and retry settings. Some setters normalize values on the way in: paths gain a trailing
 * separator, and the SSL protocol is trimmed by afterUnmarshal once loading finishes.
 * ContextHelper fills the key through encryptPrivKey when it creates an example profile, and
 * toString joins the main values into one string with line breaks removed.
 */
package org.mirebex.http.context.helper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.mirebex.http.context.AContext;

@XmlRootElement
public class ClientContext extends AContext {

	/**
	 * Encrypted private key: salt and IV are XML attributes and the ciphertext is the element
	 * text; ContextHelper.encryptPrivKey fills all three with Base64 text.
	 */
	public static class EncPrivKey {
		String salt = null, iv = null, value = null;

		public EncPrivKey() {
			super();
		}

		public EncPrivKey(final String salt, final String iv, final String value) {
			this.salt = salt;
			this.iv = iv;
			this.value = value;
		}

		public String getSalt() {
			return salt;
		}

		@XmlAttribute
		public void setSalt(final String salt) {
			this.salt = salt;
		}

		@XmlAttribute
		public void setIV(final String iv) {
			this.iv = iv;
		}

		public String getIV() {
			return iv;
		}

		public String getKey() {
			return value;
		}

		@XmlValue
		public void setKey(final String value) {
			this.value = value;
		}

	}

	/**
	 * Null until set; once set it is written as a key element, and toString skips it while null.
	 */
	EncPrivKey key = null;

	@XmlElement
	public EncPrivKey getKey() {
		return this.key;
	}

	public void setKey(final EncPrivKey key) {
		this.key = key;
	}

	/**
	 * Proxy endpoint with credentials, all four written as attributes of the proxy element.
	 */
	public static class Proxy {
		String host, uid, pwd;
		int port;

		public Proxy() {
			super();
		};

		public Proxy(final String host, final int port, final String uid, final String pwd) {
			super();
			this.host = host;
			this.port = port;
			this.uid = uid;
			this.pwd = pwd;
		}

		@Override
		public String toString() {
			// Gives host:port (uid/pwd), e.g. h:8080 (u/p); unset strings show as null and an
			// unset port as 0.
			return this.host + ":" + this.port + " (" + this.uid + "/" + this.pwd + ")";
		}

		public String getHost() {
			return host;
		}

		@XmlAttribute
		public void setHost(final String host) {
			this.host = host;
		}

		public int getPort() {
			return port;
		}

		@XmlAttribute
		public void setPort(final int port) {
			this.port = port;
		}

		public String getUid() {
			return uid;
		}

		@XmlAttribute
		public void setUid(final String uid) {
			this.uid = uid;
		}

		public String getPwd() {
			return pwd;
		}

		@XmlAttribute
		public void setPwd(final String pwd) {
			this.pwd = pwd;
		}
	}

	/**
	 * Group entry whose aliases are kept as a single string attribute, not parsed here.
	 */
	public static class Group {
		String aliases = null;
		String id = null;

		public Group() {
			super();
		}

		public Group(final String aliases, final String id) {
			super();
			this.aliases = aliases;
			this.id = id;
		}

		public String getAliases() {
			return aliases;
		}

		@XmlAttribute
		public void setAliases(final String aliases) {
			this.aliases = aliases;
		}

		@XmlAttribute
		public void setId(final String id) {
			this.id = id;
		}

		public String getId() {
			return id;
		}
	}

	/**
	 * Contact whose alias and attrs are attributes and whose certificate text is the element body;
	 * toString strips line breaks from that text.
	 */
	public static class Contact {
		String alias = null, attrs = null, value = null;

		public Contact() {
			super();
		}

		public Contact(final String alias, final String attrs, final String value) {
			super();
			this.alias = alias;
			this.attrs = attrs;
			this.value = value;
		}

		public String getAlias() {
			return alias;
		}

		@XmlAttribute
		public void setAlias(final String alias) {
			this.alias = alias;
		}

		@XmlAttribute
		public void setAttrs(final String attrs) {
			this.attrs = attrs;
		}

		public String getAttrs() {
			return attrs;
		}

		public String getCert() {
			return value;
		}

		@XmlValue
		public void setCert(final String value) {
			this.value = value;
		}

	}

	Proxy proxy = null;

	@XmlElement
	public Proxy getProxy() {
		return this.proxy;
	}

	public void setProxy(final Proxy proxy) {
		this.proxy = proxy;
	}

	/**
	 * There is no setter, so on load JAXB adds entries to the list the getter returns; this field
	 * must stay non-null.
	 */
	List<Contact> contacts = new ArrayList<Contact>();

	@XmlElementWrapper(name = "contacts")
	@XmlElement(name = "contact")
	public List<Contact> getContacts() {
		return this.contacts;
	}

	/**
	 * Filled the same way as contacts, through the getter's list.
	 */
	List<Group> groups = new ArrayList<Group>();
	String senderAlias, host_and_port;

	@XmlElementWrapper(name = "groups")
	@XmlElement(name = "group")
	public List<Group> getGroups() {
		return this.groups;
	}

	/**
	 * Both start without a trailing separator; only the setters append one, so a profile that
	 * omits these elements keeps a plain ".".
	 */
	String defaultInPath = ".";
	String defaultOutPath = ".";
	int defaultChkPointKb = 1024; // 1MB
	// bound on the field: isSslProtocol and getSslProtocol name the same property, and JAXB would
	// pair the setter with either getter, depending on the order of the methods; afterUnmarshal
	// passes a loaded value through the setter
	@XmlElement
	String sslProtocol;
	boolean acceptAnyServerCerts = false;
	boolean checkServerNameCerts = true;
	String providerName, providerVersion;

	/**
	 * Zero retries by default.
	 */
	int retries = 0;
	long retryIntervalMsecs = 1000; // 1 second

	public int getDefaultChkPointKb() {
		return this.defaultChkPointKb;
	}

	@XmlElement
	public void setDefaultChkPointKb(final int defaultChkPointKb) {
		this.defaultChkPointKb = defaultChkPointKb;
	}

	public String getDefaultInPath() {
		return this.defaultInPath;
	}

	/* null falls back to "."; the stored path always ends with the file separator */
	@XmlElement
	public void setDefaultInPath(String defaultInPath) {
		// Example with "/" as the separator: null becomes "./", "out" becomes "out/", and "out/"
		// is kept unchanged.
		if (defaultInPath == null)
			defaultInPath = ".";
		if (!defaultInPath.endsWith(File.separator))
			defaultInPath += File.separator;
		this.defaultInPath = defaultInPath;
	}

	public String getDefaultOutPath() {
		return this.defaultOutPath;
	}

	@XmlElement
	public void setDefaultOutPath(String defaultOutPath) {
		// Same rule as setDefaultInPath.
		if (defaultOutPath == null)
			defaultOutPath = ".";
		if (!defaultOutPath.endsWith(File.separator))
			defaultOutPath += File.separator;
		this.defaultOutPath = defaultOutPath;
	}

	public String getSenderAlias() {
		return senderAlias;
	}

	@XmlElement
	public void setSenderAlias(final String senderAlias) {
		this.senderAlias = senderAlias;
	}

	public String getHostAndPort() {
		return host_and_port;
	}

	@XmlElement
	public void setHostAndPort(final String host_and_port) {
		this.host_and_port = host_and_port;
	}

	@XmlTransient
	public boolean isSslProtocol() {
		// The comparison is case-sensitive, so only null or exactly "NONE" counts as disabled;
		// "none" counts as enabled.
		if (this.sslProtocol == null || this.sslProtocol.equals("NONE"))
			return false;
		return true;
	}

	@XmlTransient
	public String getSslProtocol() {
		// A value that was never set reads as "NONE", so this getter never returns null.
		if (this.sslProtocol == null)
			return "NONE";
		return this.sslProtocol;
	}

	public void setSslProtocol(final String sslProtocol) {
		// Null is stored as "NONE"; other values are trimmed, e.g. " X " becomes "X".
		if (sslProtocol == null)
			this.sslProtocol = "NONE";
		else
			this.sslProtocol = sslProtocol.trim();
	}

	/**
	 * JAXB calls this after unmarshalling a ClientContext. Values loaded straight into the field
	 * skip setSslProtocol, so this pass trims them. A missing element leaves null, which
	 * getSslProtocol then reports as "NONE".
	 */
	void afterUnmarshal(final Unmarshaller unmarshaller, final Object parent) {
		if (this.sslProtocol != null)
			setSslProtocol(this.sslProtocol);
	}

	public boolean isAcceptAnyServerCerts() {
		return this.acceptAnyServerCerts;
	}

	@XmlElement
	public void setAcceptAnyServerCerts(final boolean acceptAnyServerCerts) {
		this.acceptAnyServerCerts = acceptAnyServerCerts;
	}

	public boolean isCheckServerNameCerts() {
		return this.checkServerNameCerts;
	}

	@XmlElement
	public void setCheckServerNameCerts(final boolean checkServerNameCerts) {
		this.checkServerNameCerts = checkServerNameCerts;
	}

	public String getProviderName() {
		return providerName;
	}

	@XmlAttribute
	public void setProviderName(final String providerName) {
		this.providerName = providerName;
	}

	public String getProviderVersion() {
		return providerVersion;
	}

	@XmlAttribute
	public void setProviderVersion(final String providerVersion) {
		this.providerVersion = providerVersion;
	}

	String token64 = null;

	public String getToken64() {
		return token64;
	}

	/**
	 * Transient, so the token is never read from or written to the XML and only exists at run
	 * time.
	 */
	@XmlTransient
	public void setToken64(final String token64) {
		this.token64 = token64;
	}

	public int getRetries() {
		return retries;
	}

	@XmlElement
	public void setRetries(final int retries) {
		this.retries = retries;
	}

	public long getRetryIntervalMsecs() {
		return retryIntervalMsecs;
	}

	@XmlElement
	public void setRetryIntervalMsecs(final long retryIntervalMsecs) {
		this.retryIntervalMsecs = retryIntervalMsecs;
	}

	@Override
	public String toString() {
		// Concatenates with no separators: each contact's certificate, then the key text, sender
		// alias, SSL protocol, host and port, and context password. Each part is trimmed, and
		// certificate and key text also lose their line breaks.
		final StringBuilder sb = new StringBuilder();
		for (final ClientContext.Contact c : this.contacts)
			sb.append(c.getCert().replaceAll("[\n\r]", "").trim());
		if (this.getKey() != null)
			sb.append(this.getKey().getKey().replaceAll("[\n\r]", "").trim());
		if (this.getSenderAlias() != null)
			sb.append(this.getSenderAlias().trim());
		// getSslProtocol never returns null, so this part is always appended, as "NONE" at least.
		if (this.getSslProtocol() != null)
			sb.append(this.getSslProtocol().trim());
		if (this.getHostAndPort() != null)
			sb.append(this.getHostAndPort().trim());
		if (this.getContextPwd() != null)
			sb.append(this.getContextPwd().trim());
		return sb.toString();
	}

}
