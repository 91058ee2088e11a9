/*
 * Keeps an XML configuration in memory as a JDOM document whose root holds four sections: library,
 * devices, trust chains and certificate containers. Either open(path) loads a file and remembers
 * its path, or open() builds an empty skeleton; every other method except getPath throws
 * ConfigMgrException until one of them has run. Lookups, appends and removals change only the
 * in-memory tree, and nothing reaches disk until save is called. Device and trust entries use
 * their id as the element name, while certificate containers use "con" plus the id. Reading
 * methods catch errors and return null, while writing methods wrap errors in ConfigMgrException.
 */
package com.fenvavia.certconfig.manager;

import com.fenvavia.certconfig.valuebean.CertContainerObject;
import com.fenvavia.certconfig.valuebean.DeviceObject;
import com.fenvavia.certconfig.valuebean.TrustObject;
import com.fenvavia.security.exception.ConfigMgrException;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * BB控件配置文件处理类
 * 本类的所有读写操作都是在内存中进行的，必须使用save()函数才能把操作结果保存到配置文件。
 * 本类是非线程安全的。
 */
public class CertConfig{

	/**
	 * Null until an open call succeeds; every data method checks it first and throws if it is
	 * still null.
	 */
	private Document xmldoc = null;
	/**
	 * Target for save(); null after open() or after a failed open(path), until save(path) sets it.
	 */
	private String xmlpath = null;

	public static final String ROOT_ELEMENT_NAME = "BJCAROOT";
	public static final String DEVICE_ELEMENT_NAME = "Device";
	public static final String CERT_ELEMENT_NAME = "Cert";
	public static final String LIB_ELEMENT_NAME = "BJCALib";
	public static final String TRUST_ELEMENT_NAME = "Trust";
	/**
	 * Stored as a child of the Trust section next to the trust entries, which is why getAllTrust
	 * has to skip it.
	 */
	public static final String VERIFYTYPE_ELEMENT_NAME = "VerifyType";
	/**
	 * Prepended to a container id to form its element name, e.g. id "7" is stored as element
	 * "con7".
	 */
	public static final String CERTCONTAINER_ID_PREFIX = "con";

	/**
	 * 打开配置文件，并指定之后保存的时的路径
	 * @param path 保存路径
	 * @throws ConfigMgrException 
	 */
	public void open(String path) throws ConfigMgrException{
		xmlpath = path;
		try {
			SAXBuilder builder = new SAXBuilder();
			// 不解析外部实体
			builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Any parse or IO failure goes to the catch; xmldoc then keeps whatever it held
			// before, because this assignment never ran.
			xmldoc = builder.build(new File(path));
		}catch (Exception e) {
			e.printStackTrace();
			// Clears the remembered path so that a later save() cannot write to the path of a file
			// that failed to load.
			xmlpath = null;
			throw new ConfigMgrException("打开配置文件出错！");
		}
	}
	
	
	/**
	 * 新建配置文件文件，路径要使用save函数指定
	 * @throws ConfigMgrException 
	 */
	public void open() throws ConfigMgrException{
		// The new document has no file yet, so a plain save() has nowhere to write until
		// save(path) supplies a path.
		xmlpath = null;
		xmldoc = new Document();
		Element root = new Element(ROOT_ELEMENT_NAME);
		xmldoc.setRootElement(root);
		// These four empty sections are what every lookup fetches with getChild; without them
		// those methods would hit a null section and fail.
		root.addContent(new Element(LIB_ELEMENT_NAME));
		root.addContent(new Element(DEVICE_ELEMENT_NAME));
		root.addContent(new Element(TRUST_ELEMENT_NAME));
		root.addContent(new Element(CERT_ELEMENT_NAME));
	}
	
	/**
	 * 保存配置文件，使用open函数指定的路径
	 * @throws ConfigMgrException 
	 */
	public void save() throws ConfigMgrException{
		// Passing null means "keep the current path", because save(path) only replaces xmlpath for
		// a non-empty argument.
		save(null);
	}
	
	/**
	 * 使用指定路径保存配置文件
	 * @param path 保存路径
	 * @throws ConfigMgrException 
	 */
	public void save(String path) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		// A non-empty path replaces the remembered one, so later save() calls also write there;
		// e.g. open(), then save("a.xml"), then save() writes a.xml both times.
		if(path!=null&&!path.equals("")) xmlpath = path;
		
		// try-with-resources closes the stream even if output fails; if xmlpath is still null, the
		// FileOutputStream constructor throws and this surfaces as the ConfigMgrException below.
		try(FileOutputStream out = new FileOutputStream(xmlpath)){
			// Indents with tabs, writes new lines and declares GBK encoding; setTextTrim trims
			// surrounding whitespace from text content when writing.
			XMLOutputter outer = new XMLOutputter("\t",true,"GBK");
			outer.setTextTrim(true);
			outer.output(xmldoc, out);
		}catch(Exception e){
			e.printStackTrace();
			throw new ConfigMgrException("保存配置文件出错！");
		}
	}
	
	/**
	 * 获得打开的配置文件中包含的所有设备对象
	 * @return 所有设备对象的List表
	 * @throws ConfigMgrException 
	 */
	public List getAllDevice() throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		List devlist = new ArrayList();
		try{
			// Each child of the Device section is one device: its element name is the id, and
			// DevName, provider and privateDll give the other fields, with null for a missing
			// child.
			Element devemt = xmldoc.getRootElement().getChild(DEVICE_ELEMENT_NAME);
			Iterator i = devemt.getChildren().iterator();
			while(i.hasNext()){
				Element emt = (Element)i.next();
				devlist.add(new DeviceObject(
						emt.getName(),
						emt.getChildText("DevName"),
						emt.getChildText("provider"),
						emt.getChildText("privateDll")				
				));
			}
			// On success the list is returned here; any exception, such as a missing Device
			// section, falls through and returns null instead of an empty list.
			return devlist;
		}catch(Exception e){
			e.printStackTrace();
			devlist = null;
		}
		return devlist;
	}
	
	/**
	 * 通过设备id查询设备对象
	 * 本函数根据id查询设备，如果有多个相同的id，本函数只返回找到的第一个设备
	 * @param id 要查询的设备的id
	 * @return 如果找到，返回此设备对象，没找到返回null
	 * @throws ConfigMgrException 
	 */
	public DeviceObject getDeviceById(String id) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		DeviceObject dev = null;
		try{
			Element devemt = xmldoc.getRootElement().getChild(DEVICE_ELEMENT_NAME);
			Iterator i = devemt.getChildren().iterator();
			while(i.hasNext()){
				Element emt = (Element)i.next();
				// A null id throws here, and the catch turns that into a null result; the break
				// keeps the first element with a matching name.
				if(id.equals(emt.getName())){
					dev = new DeviceObject(
							emt.getName(),
							emt.getChildText("DevName"),
							emt.getChildText("provider"),
							emt.getChildText("privateDll")				
					);
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			dev = null;
		}
		return dev;
	}
	
	/**
	 * 添加一个设备对象，如果已存在相同id的设备，则更新该设备
	 * @param deviceObj 要添加的设备对象
	 * @throws ConfigMgrException 
	 */
	public void appendDevice(DeviceObject deviceObj) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		try{
			Element devemt = xmldoc.getRootElement().getChild(DEVICE_ELEMENT_NAME);
			// The id becomes an element name, so it must be a legal XML name; JDOM rejects illegal
			// names when the element is created, and that is reported as ConfigMgrException.
			Element emt = devemt.getChild(deviceObj.getId());
			if(emt==null){
				emt = new Element(deviceObj.getId());
				emt.addContent(new Element("DevName").setText(deviceObj.getDeviceName()));
				emt.addContent(new Element("provider").setText(deviceObj.getProviderName()));
				emt.addContent(new Element("privateDll").setText(deviceObj.getDllName()));
				devemt.addContent(emt);
			}else{
				// The update branch assumes all three children exist; if one is missing, getChild
				// returns null and the call fails into the catch.
				emt.getChild("DevName").setText(deviceObj.getDeviceName());
				emt.getChild("provider").setText(deviceObj.getProviderName());
				emt.getChild("privateDll").setText(deviceObj.getDllName());
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new ConfigMgrException("添加设备时出错！");
		}
	}
	
	/**
	 * 通过设备id删除设备对象
	 * 本函数根据id查找设备，如果有多个相同的id，本函数只删除找到的第一个设备
	 * @param id 要删除的设备的id
	 * @return 返回是否删除了设备
	 * @throws ConfigMgrException 
	 */
	public boolean removeDeviceById(String id) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		boolean execflag = false;
		try{
			Element devemt = xmldoc.getRootElement().getChild(DEVICE_ELEMENT_NAME);
			// removeChild removes only the first child with this name and returns false when there
			// is none, so a missing id is not an error.
			execflag = devemt.removeChild(id);
		}catch(Exception e){
			e.printStackTrace();
			execflag = false;
			throw new ConfigMgrException("删除设备时出错！");
		}
		return execflag;
	}
	
	/**
	 * 获得当前打开的配置文件的路径信息
	 * @return 当前打开的文件的路径，如果为null，说明文件还没有关联系统的文件
	 */
	public String getPath(){
		// Returns null after open(), or after a failed open(path), until a save with a path has
		// set one.
		return xmlpath;
	}
	
	/**
	 * 添加一个证书容易
	 * @param certContainerObj 证书容易对象
	 * @throws ConfigMgrException 
	 */
	public void appendCertContainer(CertContainerObject certContainerObj) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		try{
			Element devemt = xmldoc.getRootElement().getChild(CERT_ELEMENT_NAME);
			// The same "con"+id name is used for lookup and creation, so appending id 7 twice
			// updates "con7" instead of adding a second entry.
			Element emt = devemt.getChild(new StringBuffer(CERTCONTAINER_ID_PREFIX).append(certContainerObj.getId()).toString());
			if(emt==null){
				emt = new Element(new StringBuffer(CERTCONTAINER_ID_PREFIX).append(certContainerObj.getId()).toString());
				emt.addContent(new Element("uniqID").setText(certContainerObj.getUniqId()));
				emt.addContent(new Element("uniqIdOid").setText(certContainerObj.getUniqIdOid()));
				emt.addContent(new Element("subjectname").setText(certContainerObj.getSubjectName()));
				emt.addContent(new Element("dept").setText(certContainerObj.getDeptName()));
				emt.addContent(new Element("issueName").setText(certContainerObj.getIssueName()));
				// Availability is stored as "1" or "0"; readers treat only the exact text "1" as
				// available.
				emt.addContent(new Element("avail").setText(certContainerObj.isAvailable()?"1":"0"));
				emt.addContent(new Element("tradeType").setText(certContainerObj.getTradeType()));
				emt.addContent(new Element("devType").setText(certContainerObj.getDevType()));
				emt.addContent(new Element("caType").setText(certContainerObj.getCaType()));
				emt.addContent(new Element("password").setText(certContainerObj.getPassword()));
				emt.addContent(new Element("keyType").setText(certContainerObj.getKeyType()));
				// keyNode is always written, even when empty, because the readers call
				// getChild("keyNode") without a null check.
				Element knemt = new Element("keyNode");
				emt.addContent(knemt);
				// A signature or exchange element is added only for a non-null, non-empty serial,
				// so its absence means the container has no key of that kind.
				if(certContainerObj.getSignKeySn()!=null&&!certContainerObj.getSignKeySn().equals(""))
					knemt.addContent(new Element("signature").addContent(new Element("serialNum").setText(certContainerObj.getSignKeySn())));
				if(certContainerObj.getExchKeySn()!=null&&!certContainerObj.getExchKeySn().equals(""))
					knemt.addContent(new Element("exchange").addContent(new Element("serialNum").setText(certContainerObj.getExchKeySn())));
				devemt.addContent(emt);
			}else{
				emt.getChild("uniqID").setText(certContainerObj.getUniqId());
				emt.getChild("uniqIdOid").setText(certContainerObj.getUniqIdOid());
				emt.getChild("subjectname").setText(certContainerObj.getSubjectName());
				emt.getChild("dept").setText(certContainerObj.getDeptName());
				emt.getChild("issueName").setText(certContainerObj.getIssueName());
				emt.getChild("avail").setText(certContainerObj.isAvailable()?"1":"0");
				emt.getChild("tradeType").setText(certContainerObj.getTradeType());
				emt.getChild("devType").setText(certContainerObj.getDevType());
				emt.getChild("caType").setText(certContainerObj.getCaType());
				emt.getChild("password").setText(certContainerObj.getPassword());
				emt.getChild("keyType").setText(certContainerObj.getKeyType());
				// The old keyNode is dropped and rebuilt, so a serial that was cleared in the
				// object also disappears from the file; the new node is appended last, which is
				// where creation puts it too.
				emt.removeChild("keyNode");
				Element knemt = new Element("keyNode");
				emt.addContent(knemt);
				if(certContainerObj.getSignKeySn()!=null&&!certContainerObj.getSignKeySn().equals(""))
					knemt.addContent(new Element("signature").addContent(new Element("serialNum").setText(certContainerObj.getSignKeySn())));
				if(certContainerObj.getExchKeySn()!=null&&!certContainerObj.getExchKeySn().equals(""))
					knemt.addContent(new Element("exchange").addContent(new Element("serialNum").setText(certContainerObj.getExchKeySn())));
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new ConfigMgrException("添加证书容易时出错！");
		}
		
	}
	
	/**
	 * 获得打开的配置文件中包含的所有证书容器对象
	 * @return 证书容器对象的List表
	 * @throws ConfigMgrException 
	 */
	public List getAllCertContainer() throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		List certlist = new ArrayList();
		try{
			Element certemt = xmldoc.getRootElement().getChild(CERT_ELEMENT_NAME);
			Iterator i = certemt.getChildren().iterator();
			while(i.hasNext()){
				Element emt = (Element)i.next();
				CertContainerObject certObj = new CertContainerObject();
				// Strips the three-character prefix, e.g. "con7" becomes "7"; a name shorter than
				// the prefix throws, and the whole result becomes null.
				certObj.setId(emt.getName().substring(CERTCONTAINER_ID_PREFIX.length()));
				certObj.setUniqId(emt.getChildText("uniqID"));
				certObj.setUniqIdOid(emt.getChildText("uniqIdOid"));
				certObj.setSubjectName(emt.getChildText("subjectname"));
				certObj.setDeptName(emt.getChildText("dept"));
				certObj.setIssueName(emt.getChildText("issueName"));
				// A container without an avail child throws here, so one malformed entry makes the
				// whole method return null.
				certObj.setAvailable(emt.getChildText("avail").equals("1"));
				certObj.setTradeType(emt.getChildText("tradeType"));
				certObj.setDevType(emt.getChildText("devType"));
				certObj.setCaType(emt.getChildText("caType"));
				certObj.setPassword(emt.getChildText("password"));
				certObj.setKeyType(emt.getChildText("keyType"));
				// signature and exchange are optional, and the serial stays unset when either is
				// absent; a missing keyNode throws instead.
				Element signemt = emt.getChild("keyNode").getChild("signature");
				if(signemt!=null) certObj.setSignKeySn(signemt.getChildText("serialNum"));
				Element exchemt = emt.getChild("keyNode").getChild("exchange");
				if(exchemt!=null) certObj.setExchKeySn(exchemt.getChildText("serialNum"));
				
				certlist.add(certObj);
			}
			return certlist;
		}catch(Exception e){
			e.printStackTrace();
			certlist = null;
		}
		return certlist;
		
	}
	
	/**
	 * 通过证书容器id查询证书容器对象
	 * 本函数数根据id查找证书容器，如果有多个相同的id，本函数返回找到的最后一个证书容器对象
	 * @param id 要查询的证书容器的id
	 * @return 如果找到，返回此证书容器对象对象，没找到返回null
	 * @throws ConfigMgrException 
	 */
	public CertContainerObject getCertContainerById(String id) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		CertContainerObject cert = null;
		// Builds the stored element name from the caller's id, e.g. "7" becomes "con7".
		String certid = new StringBuffer(CERTCONTAINER_ID_PREFIX).append(id).toString();
		try{
			Element certemt = xmldoc.getRootElement().getChild(CERT_ELEMENT_NAME);
			Iterator i = certemt.getChildren().iterator();
			while(i.hasNext()){
				Element emt = (Element)i.next();
				// There is no break, so with duplicate names each later match overwrites cert, and
				// the last one is returned, unlike getDeviceById.
				if(emt.getName().equals(certid)){
					cert = new CertContainerObject();
					// Removing the prefix from certid gives back exactly the id that was passed
					// in.
					cert.setId(certid.substring(CERTCONTAINER_ID_PREFIX.length()));
					cert.setUniqId(emt.getChildText("uniqID"));
					cert.setUniqIdOid(emt.getChildText("uniqIdOid"));
					cert.setSubjectName(emt.getChildText("subjectname"));
					cert.setDeptName(emt.getChildText("dept"));
					cert.setIssueName(emt.getChildText("issueName"));
					cert.setAvailable(emt.getChildText("avail").equals("1"));
					cert.setTradeType(emt.getChildText("tradeType"));
					cert.setDevType(emt.getChildText("devType"));
					cert.setCaType(emt.getChildText("caType"));
					cert.setPassword(emt.getChildText("password"));
					cert.setKeyType(emt.getChildText("keyType"));
					Element signemt = emt.getChild("keyNode").getChild("signature");
					if(signemt!=null) cert.setSignKeySn(signemt.getChildText("serialNum"));
					Element exchemt = emt.getChild("keyNode").getChild("exchange");
					if(exchemt!=null) cert.setExchKeySn(exchemt.getChildText("serialNum"));
				}
			}			
		}catch(Exception e){
			e.printStackTrace();
			cert = null;
		}
		return cert;
		
	}
	
	/**
	 * 获得所有可用的证书容器对象，这里的可用是指容器中的证书可用
	 * @return 可用证书容器对象表，如果为null，说明出现异常
	 * @throws ConfigMgrException 
	 */
	public List getAllAvailableCertContainer() throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		List certlist = new ArrayList();
		try{
			Element certemt = xmldoc.getRootElement().getChild(CERT_ELEMENT_NAME);
			Iterator i = certemt.getChildren().iterator();
			while(i.hasNext()){
				Element emt = (Element)i.next();
				// Only entries whose avail text is exactly "1" pass, which is why
				// setAvailable(true) below needs no second check.
				if(emt.getChildText("avail").equals("1")){
					CertContainerObject certObj = new CertContainerObject();
					certObj.setId(emt.getName().substring(CERTCONTAINER_ID_PREFIX.length()));
					certObj.setUniqId(emt.getChildText("uniqID"));
					certObj.setUniqIdOid(emt.getChildText("uniqIdOid"));
					certObj.setSubjectName(emt.getChildText("subjectname"));
					certObj.setDeptName(emt.getChildText("dept"));
					certObj.setIssueName(emt.getChildText("issueName"));
					certObj.setAvailable(true);
					certObj.setTradeType(emt.getChildText("tradeType"));
					certObj.setDevType(emt.getChildText("devType"));
					certObj.setCaType(emt.getChildText("caType"));
					certObj.setPassword(emt.getChildText("password"));
					certObj.setKeyType(emt.getChildText("keyType"));
					Element signemt = emt.getChild("keyNode").getChild("signature");
					if(signemt!=null) certObj.setSignKeySn(signemt.getChildText("serialNum"));
					Element exchemt = emt.getChild("keyNode").getChild("exchange");
					if(exchemt!=null) certObj.setExchKeySn(exchemt.getChildText("serialNum"));					
					certlist.add(certObj);
				}
			}			
			return certlist;
		}catch(Exception e){
			e.printStackTrace();
			certlist = null;
		}
		return certlist;
		
	}
	
	/**
	 * 通过证书容器id删除证书容器对象
	 * 本函数数根据id查找证书容器，如果有多个相同的id，本函数只删除找到的第一个证书容器对象
	 * @param id 要删除的证书容器的id
	 * @return 返回是否删除了证书容器对象
	 * @throws ConfigMgrException 
	 */
	public boolean removeCertContainerById(String id) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		String certid = new StringBuffer(CERTCONTAINER_ID_PREFIX).append(id).toString();
		boolean execflag = false;
		try{
			Element certemt = xmldoc.getRootElement().getChild(CERT_ELEMENT_NAME);
			// Removes only the first child named "con"+id, returning false when no such container
			// exists.
			execflag = certemt.removeChild(certid);
		}catch(Exception e){
			e.printStackTrace();
			execflag = false;
			throw new ConfigMgrException("删除证书容器时出错！");
		}
		return execflag;
		
	}
	
	/**
	 * 获得配置文件中包含的所有信任链对象
	 * @return 信任链对象表
	 * @throws ConfigMgrException 
	 */
	public List getAllTrust() throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		List trulist = new ArrayList();
		try{
			Element truemt = xmldoc.getRootElement().getChild(TRUST_ELEMENT_NAME);
			Iterator i = truemt.getChildren().iterator();
			while(i.hasNext()){
				Element emt = (Element)i.next();
				// Skips the VerifyType setting so that it is not reported as a trust chain.
				if(emt.getName().equals(VERIFYTYPE_ELEMENT_NAME))
					continue;
				// Each trust entry's element name is its id, and CAName and uniqIdOid give the
				// name and OID, with null for a missing child.
				trulist.add(new TrustObject(
						emt.getName(),
						emt.getChildText("CAName"),
						emt.getChildText("uniqIdOid")
				));
			}
			return trulist;
		}catch(Exception e){
			e.printStackTrace();
			trulist = null;
		}
		return trulist;
		
	}
	
	/**
	 * 通过信任链id获取信任链对象
	 * 如果有多个相同的id，本函数只返回找到的第一个
	 * @param id 要查找的信任链的id
	 * @return 如果找到，返回此信任链对象，如果没找到，返回null
	 * @throws ConfigMgrException 
	 */
	public TrustObject getTrustById(String id) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		TrustObject tru = null;
		try{
			Element truemt = xmldoc.getRootElement().getChild(TRUST_ELEMENT_NAME);
			Iterator i = truemt.getChildren().iterator();
			while(i.hasNext()){
				Element emt = (Element)i.next();
				// A null id throws here and the method returns null; the break returns the first
				// match.
				if(id.equals(emt.getName())){
					tru = new TrustObject(
							emt.getName(),
							emt.getChildText("CAName"),
							emt.getChildText("uniqIdOid")				
					);
					break;
				}
			}
		}catch(Exception e){
			e.printStackTrace();
			tru = null;			
		}
		return tru;
		
	}
	
	/**
	 * 添加一个信任链对象，如果已存在相同id的信任链，则更新该信任链
	 * @param trustObj 要添加的信任链对象
	 * @throws ConfigMgrException 
	 */
	public void appendTrust(TrustObject trustObj) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		try{
			Element truemt = xmldoc.getRootElement().getChild(TRUST_ELEMENT_NAME);
			// As with devices, the id is the element name, so an existing entry is updated in
			// place instead of being added twice.
			Element emt = truemt.getChild(trustObj.getId());
			if(emt==null){
				emt = new Element(trustObj.getId());
				emt.addContent(new Element("CAName").setText(trustObj.getName()));
				emt.addContent(new Element("uniqIdOid").setText(trustObj.getUniqIdOid()));
				truemt.addContent(emt);
			}else{
				// Assumes CAName and uniqIdOid exist on an existing entry; if either is missing,
				// the call fails and surfaces as ConfigMgrException.
				emt.getChild("CAName").setText(trustObj.getName());
				emt.getChild("uniqIdOid").setText(trustObj.getUniqIdOid());
			}
		}catch(Exception e){
			e.printStackTrace();
			throw new ConfigMgrException("添加信任链时出错！");
		}
	}
	
	/**
	 * 通过信任链id删除信任链对象
	 * 本函数根据id查找信任链，如果有多个相同的id，本函数只删除找到的第一个
	 * @param id 要删除的信任链的id
	 * @return 是否执行了删除操作
	 * @throws ConfigMgrException 
	 */
	public boolean removeTrustById(String id) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		boolean execflag = false;
		try{
			Element truemt = xmldoc.getRootElement().getChild(TRUST_ELEMENT_NAME);
			// Removes the first child of the Trust section whose name equals id, returning false
			// when there is none.
			execflag = truemt.removeChild(id);
		}catch(Exception e){
			e.printStackTrace();
			execflag = false;			
			throw new ConfigMgrException("删除信任链时出错！");
		}
		return execflag;		
	}

	/**
	 * 获得验证信任链对象的模式
	 * 这个函数实际上是从配置文件中获得一项数据
	 * @return 验证类型字符串
	 * @throws ConfigMgrException 
	 */
	public String getVerifyType() throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		String target = null;
		try{
			Element truemt = xmldoc.getRootElement().getChild(TRUST_ELEMENT_NAME);		
			// getChildText returns null when VerifyType is absent, so a null result can mean
			// either "never set" or an error caught below.
			target = truemt.getChildText(VERIFYTYPE_ELEMENT_NAME);
		}catch(Exception e){
			e.printStackTrace();
			target = null;			
		}
		return target;
	}
	
	/**
	 * 设置验证信任链对象的模式
	 * 这个函数实际上是向配置文件中加入一项数据
	 * @param val 要设置的模式字符串
	 * @throws ConfigMgrException 
	 */
	public void setVerifyType(String val) throws ConfigMgrException{
		if(xmldoc==null) throw new ConfigMgrException("配置文件没有打开！");
		try{
			Element truemt = xmldoc.getRootElement().getChild(TRUST_ELEMENT_NAME);
			Element emt = truemt.getChild(VERIFYTYPE_ELEMENT_NAME);
			// The element is created on the first set only, and later sets overwrite its text, so
			// the Trust section keeps a single VerifyType.
			if(emt==null){
				emt = new Element(VERIFYTYPE_ELEMENT_NAME);
				emt.setText(val);
				truemt.addContent(emt);
			}else{
				emt.setText(val);
			}			
		}catch(Exception e){
			e.printStackTrace();		
			throw new ConfigMgrException("添加验证类型时出错！");
		}
	}

}
