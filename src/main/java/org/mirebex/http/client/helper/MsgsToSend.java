/*
 * Holds a list of outgoing file transfers and persists it as XML with JAXB, binding each Msg by
 * its fields and its RemoteFile as attributes plus element text. Every Msg keeps a back-reference
 * to its owning list, which is excluded from the XML and restored by the constructors, addMsg,
 * setMsgList and loadFromFile. A caller builds or loads the list, calls checkConsistency to
 * normalise and validate the entries, then uses saveToFile or update to persist status changes to
 * the recorded path.
 */
package org.mirebex.http.client.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Vector;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.mirebex.util.file.FileNaming;
import org.mirebex.utils.compress.MSCompressLevel;

@XmlRootElement
public class MsgsToSend {
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Msg{
		/**
		 * list of aliases separated by semicolon
		 */
		public String toAliases;
		/**
		 * the local filepath
		 */
		public String localFilepath;
		/**
		 * the name of the file on the remote machine
		 */
		@XmlAccessorType(XmlAccessType.FIELD)
		public static class RemoteFile{
			@XmlAttribute(name="uID")
			public String id=null;
			@XmlAttribute(name="Shift")
			public String shift=null;
			@XmlAttribute(name="IVB64")
			public String IVB64;
			@XmlAttribute(name="SecretB64")
			public String secretB64;
			
			@Override
			public String toString(){
				return new StringBuilder().append("[").append(id).append("]").append(value).toString();
			}
			
			/**
			 * Element text of the remoteFile element, holding the remote name; checkConsistency
			 * fills it from the local file name when it is null.
			 */
			@XmlValue
			public String value;

			public String getId() {
				return id;
			}

			public String getIVB64() {
				return IVB64;
			} 

			public String getShift() {
				return shift;
			}

			public String getValue() {
				return value;
			}
		}
		/**
		 * Created eagerly so that callers can set remoteFile.value directly, as the five-argument
		 * constructor does.
		 */
		public RemoteFile remoteFile=new RemoteFile();
		/**
		 * the point in the file to start the transfer
		 */
		public int checkPointInKb;
		/**
		 * the field for the current status of the file transfer
		 */
		public MsgStatus status=MsgStatus.S;
		/**
		 * the compress level of the file
		 */
		MSCompressLevel compressLevel;
		/**
		 * the details of a file transfer
		 */
		public String statusDetails;
		/**
		 * how many hours the transferred file must survive
		 */
		public int lifeh=48;
		String IVB64;
		String secretKeyB64;
		/**
		 * Kept out of the XML because it points back to the containing list, which would form a
		 * cycle when marshalling.
		 */
		@XmlTransient
		MsgsToSend father=null;
		@Override 
		public String toString(){
			// encMode 1 is labelled OTP and any other value AES. An entry with a remote id is also
			// marked as restarted, as in "a.bin->a.bin(#42), to: x;y(Restarted)(OTP)".
			String emode=(this.encMode==1)?"(OTP)":"(AES)";
			if(this.remoteFile.id!=null){
				return new StringBuilder()
				.append(FileNaming.getFileName(this.localFilepath))
				.append("->").append(this.remoteFile.value).append("(#").append(this.remoteFile.id).append(")")
				.append(", to: ").append(this.toAliases)
				.append("(Restarted)")
				.append(emode) 
				.toString();
			}
			else 
				return new StringBuilder()
				.append(FileNaming.getFileName(this.localFilepath))
				.append("->").append(this.remoteFile.value)
				.append(", to: ").append(this.toAliases)
				.append(emode) 
				.toString();
		}
		public String getToAliases() {
			return toAliases;
		}
		public String getLocalFilepath() {
			return localFilepath;
		}
		public RemoteFile getRemoteFile() {
			return remoteFile;
		}
		public int getCheckPointInKb() {
			return checkPointInKb;
		}
		public MsgStatus getStatus() {
			return status;
		}
		public String getStatusDetails() {
			return statusDetails;
		}
		/**
		 * Defaults to 1, unlike the receiving entry's -1, so toString labels a new entry OTP.
		 */
		public int encMode=1;
		public int getEncMode() {
			return encMode;
		}
		public void setEncMode(int encMode) {
			this.encMode = encMode;
		}
		public String rPwd;
		public boolean checkConsistency() {
			try{
				// Normalises fields in place before validating, so the entry changes even when the
				// result is false. A non-positive lifetime resets to 48 hours, and "a; b;  c"
				// becomes "a;b;c".
				if(this.lifeh<=0) this.lifeh=48;
				localFilepath=localFilepath.trim();
				toAliases=toAliases.replaceAll(";[ ]+", ";");
				if(remoteFile.value==null){
					remoteFile.value=FileNaming.getFileName(localFilepath);
				}else{
					this.remoteFile.value=this.remoteFile.value.trim();
				}
				// split drops trailing empty strings, so an alias list made only of semicolons,
				// such as ";;", splits to length 0 and is rejected. A null localFilepath or
				// toAliases throws and is caught as false.
				if(localFilepath.length()!=0 && this.remoteFile.value.length()!=0 && toAliases.length()!=0 && toAliases.split(";").length>0)
					{
						return true;
					}
				else return false;
				}
			catch(Exception ex){
				return false;
			}
		}
	}
	List<Msg> msgList;
	public List<Msg> getMsgList() {
		return msgList;
	}
	@XmlElement(name = "msg")
	public void setMsgList(List<Msg> msgList) {
		this.msgList = msgList;
		// Reattaches the back-reference on every entry of the supplied list.
		for(Msg msg:msgList){
			msg.father=this;
		}
	}
	public MsgsToSend(){
		this.msgList=new Vector<Msg>();
	}
	public MsgsToSend(Msg msg){
		msg.father=this;
		this.msgList=new Vector<Msg>();
		this.msgList.add(msg);
	}
	/**
	 * to and file are trimmed, so they must be non-null. remoteFile is stored as given and may be
	 * null, in which case checkConsistency later derives it from file, and compression defaults to
	 * AUTO.
	 */
	public MsgsToSend(String to, String file, String remoteFile, String recipPwd, int chkpoint) {
		this.msgList=new Vector<Msg>();
		Msg amsg=new Msg();
		amsg.toAliases=to.trim();
		amsg.localFilepath=file.trim();
		amsg.remoteFile.value=remoteFile;
		amsg.checkPointInKb=chkpoint;
		amsg.rPwd=recipPwd;
		amsg.compressLevel=MSCompressLevel.AUTO;
		amsg.father=this;
		this.msgList.add(amsg);
	}
	public int addMsg(Msg aMsg){
		msgList.add(aMsg);
		aMsg.father=this;
		// indexOf relies on Msg's inherited identity equals, so adding the same object twice
		// returns the position of its first occurrence.
		return msgList.indexOf(aMsg);
	}
	public void saveToFile(OutputStream out)throws Exception{
		JAXBContext jaxbContext = JAXBContext.newInstance(MsgsToSend.class);
		Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
		jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		jaxbMarshaller.marshal(this, out);
	}
	@XmlTransient
	public String filename=null;
	public void saveToFile(String filename)throws Exception{
		this.filename=filename;
		File file = new File(filename);
		File dir=file.getParentFile();
		if(dir!=null && !dir.exists())
				dir.mkdirs();
		// Opens the File built above, truncating any earlier content.
		try(FileOutputStream out=new FileOutputStream(file)){
			saveToFile(out);
		}
	}
	public String update() throws Exception{
		if(filename!=null)
			try(FileOutputStream out=new FileOutputStream(new File(filename))){
				saveToFile(out);
			}
		return filename;
	}
	public static MsgsToSend loadFromFile(String filename)throws Exception{
		  JAXBContext jaxbContext = JAXBContext.newInstance(MsgsToSend.class);
		  Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		  MsgsToSend m=(MsgsToSend)jaxbUnmarshaller.unmarshal( new File(filename) );
		  m.filename=filename;
		  // father is not stored in the XML, so every loaded entry gets it set here.
		  for(Msg msg:m.msgList){
				msg.father=m;
			}
		  return m;
	 }
	 public String toString(){
		StringBuilder sb=new StringBuilder(msgList.size());
		for(Msg m:msgList){
			// Entries are appended with no separator, unlike the receiving list's one-per-line
			// form.
			sb.append(m);
		}
		return new StringBuilder().append("[").append(sb.toString()).append("]").toString();
	}
	/**
	 * True only for a non-empty list in which every Msg passes its own check. Checking stops at
	 * the first failing entry, so the entries after it are left un-normalised.
	 */
	public boolean checkConsistency() {
		try{
			if(msgList!=null && msgList.size()!=0){
				for(Msg msg:msgList){
					if(!msg.checkConsistency()) return false;
				}
				return true;
			}else
				return false;
		}catch(Exception ex){
			return false;
		}
	}
	/**
	 * Counts entries whose status is exactly the given constant, and returns 0 for an empty list.
	 */
	public int getMsgCount(MsgStatus status){
		int c=0;
		for(Msg msg:msgList){
			if(msg.status==status){
				c++;
			}
		}
		return c;
	}
}
