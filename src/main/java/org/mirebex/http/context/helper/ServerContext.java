/*
 * Holds the server's settings, unmarshalled by JAXB from an XML root element: paths, host and
 * port, log, audit and monitor levels, SSL and keystore settings, retention ages, a size limit and
 * administrator accounts. The @XmlElement setters are where JAXB writes values, so their
 * normalization runs on load: null levels become ALL, paths go through adjustPathSeparator, and
 * the size limit is also stored in bytes. sslProtocol is bound on the field instead and normalized
 * in afterUnmarshal. isAdmin and checkAdmin look up the administrator list.
 */
package org.mirebex.http.context.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;

import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.mirebex.http.context.AContext;
import org.mirebex.http.context.AuditLevel;
import org.mirebex.http.context.MonitorLevel;
import org.mirebex.http.context.helper.annotation.ContextPassword;
import org.mirebex.http.context.helper.annotation.ContextPasswordContainer;

/**
 * Main server context.
 */
@XmlRootElement
public class ServerContext extends AContext {
	/**
	 * Declared before _maxSizeByte so that field's initializer already sees 128, giving a default
	 * of 134217728 bytes.
	 */
	@XmlTransient
	private long _DEF_MAXSIZE_MB = 128;
	/**
	 * Only setMaxSizeMb keeps this in step with maxSizeMb, so any other write to maxSizeMb must
	 * recompute it.
	 */
	@XmlTransient
	public long _maxSizeByte = _DEF_MAXSIZE_MB * 1024 * 1024;
	/**
	 * Properties to send emails
	 */
	@XmlTransient
	public Properties emailProp;
	@XmlTransient
	public String httpPrefix;

	Level logLevel;
	AuditLevel auditLevel;
	MonitorLevel monitorLevel;

	String archivePath;
	String configPath;

	String host;
	int port;

	String htmlPath;
	// bound on the field: isSslProtocol and getSslProtocol name the same property, and JAXB would
	// pair the setter with either getter, depending on the order of the methods; afterUnmarshal
	// passes a loaded value through the setter
	@XmlElement
	String sslProtocol;
	String keystorePath;
	String keystorePwd;
	/**
	 * These defaults stay when the XML omits an element, because JAXB only calls setters for
	 * elements it finds.
	 */
	int monitorAgeDays = 1;
	int trackingAgeDays = 30;
	int maxLifeH = 48;
	long maxSizeMb = _DEF_MAXSIZE_MB;
	String welcome;
	String hipMode = "BASIC";

	public static class ServerAdmin {
		String accountUid;
		@ContextPassword
		String accountPwd;

		public ServerAdmin() {
			this.accountPwd = null;
			this.accountUid = null;
		}

		public ServerAdmin(String uid, String pwd) {
			this.accountPwd = pwd;
			this.accountUid = uid;
		}

		public String getAccountUid() {
			return accountUid;
		}

		@XmlElement
		public void setAccountUid(String accountUid) {
			this.accountUid = accountUid;
		}

		public String getAccountPwd() {
			return accountPwd;
		}

		@XmlElement
		public void setAccountPwd(String accountPwd) {
			this.accountPwd = accountPwd;
		}
	}

	@ContextPasswordContainer
	List<ServerAdmin> admins = new ArrayList<ServerAdmin>();

	public ServerContext() {
		super();
	}

	public List<ServerAdmin> getAdmins() {
		return this.admins;
	}

	/**
	 * Each serverAdministrator element in the XML becomes one entry of this list.
	 */
	@XmlElement(name = "serverAdministrator")
	public void setAdmins(List<ServerAdmin> admins) {
		this.admins = admins;
	}

	/**
	 * ServerAdmin does not override equals, so indexOf matches by identity; adding the same
	 * instance twice returns its first position.
	 */
	public int addAdmin(ServerAdmin admin) {
		this.admins.add(admin);
		return this.admins.indexOf(admin);
	}

	/**
	 * The suffix is appended with no separator, so configPath must end in one: "/srv/conf/" gives
	 * "/srv/conf/temp".
	 */
	@XmlTransient
	public String getTmpPath() {
		return this.getConfigPath() + "temp";
	}

	@XmlTransient
	public String getLogPath() {
		return this.getConfigPath() + "logs";
	}

	@XmlTransient
	public String getHelpPath() {
		return this.getConfigPath() + "help";
	}

	public String getHtmlPath() {
		return htmlPath;
	}

	@XmlElement
	public void setHtmlPath(String htmlPath) {
		this.htmlPath = adjustPathSeparator(htmlPath);
	}

	public String getConfigPath() {
		return configPath;
	}

	@XmlElement
	public void setConfigPath(String configPath) {
		this.configPath = adjustPathSeparator(configPath);
	}

	public String getArchivePath() {
		return archivePath;
	}

	@XmlElement
	public void setArchivePath(String archivePath) {
		this.archivePath = adjustPathSeparator(archivePath);
	}

	public Level getLogLevel() {
		return this.logLevel;
	}

	/**
	 * A missing or null level, after conversion by the adapter, falls back to Level.ALL, as do the
	 * audit and monitor setters.
	 */
	@XmlElement
	@XmlJavaTypeAdapter(LogLevelJAXBAdapter.class)
	public void setLogLevel(Level logLevel) {
		if (logLevel == null) {
			this.logLevel = Level.ALL;
		} else {
			this.logLevel = logLevel;
		}
	}

	public int getPort() {
		return port;
	}

	@XmlElement
	public void setPort(int port) {
		this.port = port;
	}

	public boolean isAdmin(String adminTry) {
		if (this.admins == null) {
			return false;
		}
		for (ServerAdmin admin : this.admins) {
			if (admin.accountUid.equals(adminTry)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Both the uid and the stored password must equal the arguments exactly; the first matching
	 * entry wins.
	 */
	public boolean checkAdmin(String adminTry, String password) {
		if (this.admins == null) {
			return false;
		}
		for (ServerAdmin admin : this.admins) {
			if (admin.accountUid.equals(adminTry) && admin.accountPwd.equals(password)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Unset or "NONE" both mean SSL is off.
	 */
	@XmlTransient
	public boolean isSslProtocol() {
		if ((sslProtocol != null) && (!sslProtocol.equals("NONE"))) {
			return true;
		}
		return false;
	}

	@XmlTransient
	public String getSslProtocol() {
		if (sslProtocol == null) {
			return "NONE";
		}
		return sslProtocol;
	}

	/**
	 * Trims the value, so " TLSv1.2 " is stored as "TLSv1.2"; null is stored as "NONE".
	 */
	public void setSslProtocol(String sslProtocol) {
		if (sslProtocol == null) {
			this.sslProtocol = "NONE";
		} else {
			this.sslProtocol = sslProtocol.trim();
		}
	}

	/**
	 * JAXB calls this by name after loading the object; the field was filled directly, bypassing
	 * the setter, so trimming happens here. A null value is left null, which getSslProtocol still
	 * reports as "NONE".
	 */
	void afterUnmarshal(Unmarshaller unmarshaller, Object parent) {
		if (sslProtocol != null) {
			setSslProtocol(sslProtocol);
		}
	}

	public String getKeystorePath() {
		return keystorePath;
	}

	@XmlElement
	public void setKeystorePath(String keystorePath) {
		this.keystorePath = keystorePath;
	}

	public String getKeystorePwd() {
		return keystorePwd;
	}

	@XmlTransient
	public void setKeystorePwd(String keystorePwd) {
		this.keystorePwd = keystorePwd;
	}

	public AuditLevel getAuditLevel() {
		return auditLevel;
	}

	@XmlElement
	public void setAuditLevel(AuditLevel auditLevel) {
		if (auditLevel == null) {
			this.auditLevel = AuditLevel.ALL;
		} else {
			this.auditLevel = auditLevel;
		}
	}

	public MonitorLevel getMonitorLevel() {
		return monitorLevel;
	}

	@XmlElement
	public void setMonitorLevel(MonitorLevel monitorLevel) {
		if (monitorLevel == null) {
			this.monitorLevel = MonitorLevel.ALL;
		} else {
			this.monitorLevel = monitorLevel;
		}
	}

	public int getMonitorAgeDays() {
		return monitorAgeDays;
	}

	@XmlElement
	public void setMonitorAgeDays(int monitorAgeDays) {
		this.monitorAgeDays = monitorAgeDays;
	}

	public int getTrackingAgeDays() {
		return trackingAgeDays;
	}

	@XmlElement
	public void setTrackingAgeDays(int trackingAgeDays) {
		this.trackingAgeDays = trackingAgeDays;
	}

	public int getMaxLifeH() {
		return maxLifeH;
	}

	@XmlElement
	public void setMaxLifeH(int maxLifeH) {
		this.maxLifeH = maxLifeH;
	}

	public long getMaxSizeMb() {
		return maxSizeMb;
	}

	/**
	 * Zero or negative falls back to 128; for example 10 stores 10 MB and _maxSizeByte 10485760.
	 */
	@XmlElement
	public void setMaxSizeMb(long maxSizeMb) {
		if (maxSizeMb <= 0) {
			maxSizeMb = _DEF_MAXSIZE_MB;
		}
		_maxSizeByte = maxSizeMb * 1024 * 1024;
		this.maxSizeMb = maxSizeMb;
	}

	public String getWelcome() {
		return welcome;
	}

	@XmlElement
	public void setWelcome(String welcome) {
		this.welcome = welcome;
	}

	public String getHipMode() {
		return hipMode;
	}

	@XmlElement
	public void setHipMode(String hipMode) {
		this.hipMode = hipMode;
	}

	@Override
	public String toString() {
		return sslProtocol + port + this.getContextPwd();
	}

	public String getHost() {
		return host;
	}

	@XmlElement
	public void setHost(String host) {
		this.host = host;
	}
}
