/*
 * Holds a list of incoming file transfers and persists it as XML through JAXB. Each Msg records
 * the sender alias, the local path, the remote name, id and size, a restart point, an encryption
 * mode and a status, and the XmlElement annotations on its setters bind those values.
 * saveToFile(String) or loadFromFile records a path so that update() can later rewrite the same
 * file after statuses change. retrieveAMsg looks up an entry by id, sender and remote name.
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
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.mirebex.util.file.FileNaming;

@XmlRootElement
public class MsgsToRecv {
	public static class Msg{
		DwnlOption option=null;
		String fromAlias;
 		String localFilepath;
 		String remoteFilename;
 		String remoteFileId=null;
 		int checkPointInKb;
 		/**
 		 * Stays -1 until set, whereas the sending side starts its encMode at 1.
 		 */
 		int encMode=-1;
 		public String rPwd;
 		Long remoteFileSz = null;
		public DwnlOption getOption() {
			return option;
		}
		@XmlElement
		public void setOption(DwnlOption option) {
			this.option = option;
		}
		public String getFromAlias() {
			return fromAlias;
		}
		@XmlElement
		public void setFromAlias(String alias) {
			this.fromAlias = alias;
		}
		public String getLocalFilepath() {
			return localFilepath;
		}
		@XmlElement
		public void setLocalFilepath(String localFilepath) {
			this.localFilepath = localFilepath;
		}
		public String getRemoteFilename() {
			return remoteFilename;
		}
		@XmlElement
		public void setRemoteFilename(String remoteFilename) {
			this.remoteFilename = remoteFilename;
		}
		public String getRemoteFileId() {
			return remoteFileId;
		}
		@XmlElement
		public void setRemoteFileId(String remoteFileId) {
			this.remoteFileId = remoteFileId;
		}
		public Long getRemoteFileSz() {
			return remoteFileSz;
		}
		@XmlElement
		public void setRemoteFileSz(Long remoteFileSz) {
			this.remoteFileSz = remoteFileSz;
		}

		public int getCheckPointInKb() {
			return checkPointInKb;
		}
		@XmlElement
		public void setCheckPointInKb(int checkPointInKb) {
			this.checkPointInKb = checkPointInKb;
		}
		
		
		public int getEncMode() {
			return encMode;
		}
		@XmlElement
		public void setEncMode(int encMode) {
			this.encMode = encMode;
		}
		
		public String getRPwd() {
			return rPwd;
		}
		@XmlElement
		public void setRPwd(String rPwd) {
			this.rPwd = rPwd;
		}
		
		
		
		
		/**
		 * Starts at S, so a freshly built entry is counted by getMsgCount(MsgStatus.S) before any
		 * transfer begins.
		 */
		MsgStatus status=MsgStatus.S;

		public MsgStatus getStatus() {
			return status;
		}
		@XmlElement
		public void setStatus(MsgStatus status) {
			this.status = status;
		}

		
		@Override 
		public String toString(){
			// Produces text such as "a.txt<-a.txt(Rename), from: peer", where the option prints
			// through DwnlOption.toString and any unset field prints as null.
			return new StringBuilder()
			.append(FileNaming.getFileName(this.localFilepath))
			.append("<-").append(this.remoteFilename).append("(").append(this.option).append(")")
			.append(", from: ").append(this.fromAlias)
			.toString();
		}
		
		
	}
	List<Msg> msgList;
	public List<Msg> getMsgList() {
		return msgList;
	}
	@XmlElement(name = "msg")
	public void setMsgList(List<Msg> msgList) {
		this.msgList = msgList;
	}
	public MsgsToRecv(){
		this.msgList=new Vector<Msg>();
	}
	
	
	public MsgsToRecv(Msg msg){
		this.msgList=new Vector<Msg>();
		this.msgList.add(msg);
	}
	public void addMsg(Msg aMsg){
		msgList.add(aMsg);
	}
	/**
	 * Compares with == because enum constants are singletons, and returns 0 for an empty list.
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
	/**
	 * Builds a one-entry list that knows only the remote id and password. The alias and name stay
	 * null, which retrieveAMsg treats as wildcards, so this entry matches any sender and file name
	 * carrying that id.
	 */
	public MsgsToRecv(String remoteFileId, String rPwd){
		this.msgList=new Vector<Msg>();
		Msg msg=new Msg();
		msg.remoteFileId=remoteFileId;
		msg.rPwd=rPwd;
		this.msgList.add(msg);
	}
	/**
	 * returns the first message matching the given values; null fields of a message match anything
	 */
	public Msg retrieveAMsg(String remoteFid,String from,String remoteFilename){
		// A null argument yields null instead of acting as a wildcard, so wildcards only come from
		// null fields stored in a message.
		if(remoteFid==null||from==null||remoteFilename==null){
			return null;
		}
		// Scans in list order and returns the first full match. For example, an entry with id "7",
		// no alias and name "a.txt" matches ("7","x","a.txt") but not ("8","x","a.txt").
		for(Msg msg:msgList){
			boolean fid=false;
			boolean frm=false;
			boolean rfn=false;
			if(msg.remoteFileId==null||remoteFid.equals(msg.remoteFileId)){
				fid=true;
			}
			if(msg.fromAlias==null||from.equals(msg.fromAlias)){
				frm=true;
			}
			if(msg.remoteFilename==null||remoteFilename.equals(msg.remoteFilename)){
				rfn=true;
			}
			if(fid&&frm&&rfn){
				return msg;
			}
		}
		return null;
	}
	public void saveToFile(OutputStream out)throws Exception{
			JAXBContext jaxbContext = JAXBContext.newInstance(MsgsToRecv.class);
			Marshaller jaxbMarshaller = jaxbContext.createMarshaller();
			jaxbMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
			jaxbMarshaller.marshal(this, out);
	}
	public transient String filename=null;
	/**
	 * Remembers the path for update(), creates any missing parent directories, then truncates the
	 * file and writes the whole list.
	 */
	public void saveToFile(String filename)throws Exception{
		this.filename=filename;
		File file = new File(filename);
		File dir=file.getParentFile();
		if(dir!=null && !dir.exists())
		dir.mkdirs();
		try(FileOutputStream out=new FileOutputStream(new File(filename))){
			saveToFile(out);
		}
	}
	/**
	 * Rewrites the file last used by saveToFile(String) or loadFromFile. If neither was called, it
	 * writes nothing and returns null, and unlike saveToFile(String) it never creates parent
	 * directories.
	 */
	public String update() throws Exception{
		if(filename!=null)
			try(FileOutputStream out=new FileOutputStream(new File(this.filename))){
				saveToFile(out);
			}
		return filename;
	}
	public static MsgsToRecv loadFromFile(String filename)throws Exception{
		  JAXBContext jaxbContext = JAXBContext.newInstance(MsgsToRecv.class);
		  Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
		  MsgsToRecv m=(MsgsToRecv)jaxbUnmarshaller.unmarshal( new File(filename) );
		  // Stored so that a later update() rewrites the file this list came from.
		  m.filename=filename;
		  return m;
	 }
	 public String toString(){
		StringBuilder sb=new StringBuilder(msgList.size());
		for(Msg m:msgList){
			sb.append("{").append(m).append("}").append("\n");
		}
		return new StringBuilder().append("{\n").append(sb.toString()).append("}").toString();
	}
	/**
	 * True only for a non-empty list in which every entry has a size and a non-blank remote id and
	 * name. A null id or name throws inside the loop and is caught, giving false, and a null or
	 * empty list also gives false.
	 */
	public boolean checkConsistency() {
		try{
			if(msgList!=null && msgList.size()!=0){
				for(Msg msg:msgList){
					if(msg.remoteFileSz==null || msg.remoteFileId.trim().length()==0 || msg.remoteFilename.trim().length()==0){
						return false;
					}
				}
				return true;
			}else
				return false;
		}catch(Exception ex){
			return false;
		}
	}
}
