/*
 * Keeps a revocation list in an XML file whose BJCACRL root holds one crlentry element per record,
 * each with issue, serial, revokedate, notbefore and notafter children. The constructor loads or
 * creates that file into the shared doc field. Every add, modify and delete edits this in-memory
 * tree and then rewrites the whole file through saveFile. Records are keyed by the trimmed issue
 * and serial text and are found by a linear scan of the root's children. The add and modify
 * methods first reject any record with a null or blank field.
 */
package com.fenvavia.service.beans;

import com.fenvavia.service.Util.Util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * CrlEntryOperator.java
 * 本类完成对CrlEntry的存取操纵
 * 1 对一个表项的检查（增删改查前的检查)
 * 2 对资源文件的加载
 * 3 获取一个表项
 * 4 增加一个表项
 * 5 修改一个表项
 * 6 移除一个表项
 * 7 整体保存资源文件
 */


public class CrlEntryOperator {
  /**
   * In-memory tree shared by every method; the constructor throws rather than return with it null.
   */
  private Document doc;
  private static String BJCAROOT_PATH_UNIX =
          "\\usr\\BJCAROOT\\Trust\\crl\\crlbjcacrl.xml";
  private static String BJCAROOT_PATH_WIN =
          "BJCAROOT\\Trust\\crl\\crlbjcacrl.xml";
  /**
   * Resolved once in the constructor and reused by saveFile, so saves go back to the file that was
   * loaded.
   */
  private String path;

  /**
   * 构造器
   * 完成对资源文件的加载
   */
  public CrlEntryOperator() {
    SAXBuilder builder = new SAXBuilder();
    try {
      path = Util.getConfigPath("crlbjcacrl.xml");
      File file = new File(path);
      // If parsing fails, the JDOMException is caught and doc stays null, so the check below
      // throws.
      if (file.exists()) {
        doc = builder.build(new File(path));

      } else {
        // For a missing file, this creates an empty file and then a document with only the root,
        // and writes it out so later loads parse valid XML.
        file.createNewFile();
        doc = new Document();
        Element root = new Element("BJCACRL");
        doc.setRootElement(root);
        saveFile();
      }
    } catch (FileNotFoundException e) {
      System.err.println("xml file not found!!!");
      e.printStackTrace();
    } catch (JDOMException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    // Any caught failure leaves doc null; throwing here ensures a constructed operator always
    // holds a document.
    if (doc == null) {
      throw new IllegalStateException("can't load " + path);
    }
  }

  /**
   * 添加
   */
  public boolean addCrlEntry(CrlEntry crlEntry) {
    /**
     * 调用检查函数完成对数据的检查
     */
    if (this.checkCrlEntry(crlEntry)) {
      // Children are built in the order issue, serial, revokedate, notbefore, notafter; reads use
      // getChild by name, so they do not rely on that order.
      Element eleCrlEntry = new Element("crlentry");
      Element eleIssue = new Element("issue");
      eleIssue.setText(crlEntry.getIssue());
      Element eleSerial = new Element("serial");
      eleSerial.setText(crlEntry.getSerial());
      Element eleRevokeDate = new Element("revokedate");
      eleRevokeDate.setText(crlEntry.getRevokedate());
      Element eleNotbefore = new Element("notbefore");
      eleNotbefore.setText(crlEntry.getNotbefore());
      Element eleNotafter = new Element("notafter");
      eleNotafter.setText(crlEntry.getNotafter());
      eleCrlEntry.addContent(eleIssue);
      eleCrlEntry.addContent(eleSerial);
      eleCrlEntry.addContent(eleRevokeDate);
      eleCrlEntry.addContent(eleNotbefore);
      eleCrlEntry.addContent(eleNotafter);
      // There is no check for an existing record with the same issue and serial, so duplicates can
      // be stored; lookups then return only the first in document order.
      doc.getRootElement().addContent(eleCrlEntry);
      // The element is already in the tree, so when saving fails this returns false but the
      // in-memory document still holds the new entry.
      if (!this.saveFile()) {
        return false;
      }
    } else {
      return false;
    }
    return true;
  }

  /**
   * Text is stored exactly as given, untrimmed; lookups trim both sides, so a stored " A " still
   * matches "A".
   */
  public boolean addCrlEntry(String
                             issue,
                             String
                             serial,
                             String
                             revokedate,
                             String
                             notbefore,
                             String
                             notafter) {
    /**
     * 调用检查函数完成对数据的检查
     */
    if (this.checkCrlEntry(issue, serial, revokedate, notbefore, notafter)) {
      Element crlEntry = new Element("crlentry");
      Element crlIssue = new Element("issue");
      crlIssue.setText(issue);
      crlEntry.addContent(crlIssue);
      Element crlSerial = new Element("serial");
      crlSerial.setText(serial);
      crlEntry.addContent(crlSerial);
      Element crlRevokedate = new Element("revokedate");
      crlRevokedate.setText(revokedate);
      crlEntry.addContent(crlRevokedate);
      Element crlNotbefore = new Element("notbefore");
      crlNotbefore.setText(notbefore);
      crlEntry.addContent(crlNotbefore);
      Element crlNotafter = new Element("notafter");
      crlNotafter.setText(notafter);
      crlEntry.addContent(crlNotafter);
      doc.getRootElement().addContent(crlEntry);
      if (!this.saveFile()) {
        return false;
      }

    } else {
      return false;
    }
    return true;
  }

  /**
   * Each field must be non-null and non-blank after trimming; for example, a serial of "  " trims
   * to length 0 and fails. Dates are not parsed or compared.
   */
  private boolean checkCrlEntry(String
                                issue,
                                String
                                serial,
                                String
                                revokedate,
                                String
                                notbefore,
                                String
                                notafter) {
    boolean is_success = true;
    if (issue == null || issue.trim().length() == 0) {
      return false;
    }
    if (serial == null || serial.trim().length() == 0) {
      return false;
    }
    if (revokedate == null || revokedate.trim().length() == 0) {
      return false;
    }
    if (notbefore == null || notbefore.trim().length() == 0) {
      return false;
    }
    if (notafter == null || notafter.trim().length() == 0) {
      return false;
    }
    return is_success;
  }

  /**
   * Applies the same null-or-blank rule to each field, read through the getters.
   */
  private boolean checkCrlEntry(CrlEntry crlEntry) {
    boolean is_success = true;
    if (crlEntry.getIssue() == null ||
        crlEntry.getIssue().trim().length() == 0) {
      return false;
    }
    if (crlEntry.getSerial() == null ||
        crlEntry.getSerial().trim().length() == 0) {
      return false;
    }
    if (crlEntry.getRevokedate() == null ||
        crlEntry.getRevokedate().trim().length() == 0) {
      return false;
    }
    if (crlEntry.getNotbefore() == null ||
        crlEntry.getNotbefore().trim().length() == 0) {
      return false;
    }
    if (crlEntry.getNotafter() == null ||
        crlEntry.getNotafter().trim().length() == 0) {
      return false;
    }
    return is_success;
  }

  /**
   * 根据该解析实例获取满足条件的表项(若不存在,返回null)
   */
  public CrlEntry getCrlEntry(String issue, String serial) {
    Element eleCrl = this.getCrlElement(issue, serial);
    if (eleCrl == null) {
      return null;
    }
    CrlEntry crlEntry = new CrlEntry();
    // Values are trimmed, so the returned entry can differ from the stored text by surrounding
    // whitespace.
    crlEntry.setIssue(eleCrl.getChild("issue").getText().trim());
    crlEntry.setNotafter(eleCrl.getChild("notafter").getText().trim());
    crlEntry.setNotbefore(eleCrl.getChild("notbefore").getText().trim());
    crlEntry.setRevokedate(eleCrl.getChild("revokedate").getText().trim());
    crlEntry.setSerial(eleCrl.getChild("serial").getText().trim());
    return crlEntry;
  }

  /**
   * 修改符合给定条件的表项(若不存在,返回false)
   */
  public boolean modifyCrlEntry(CrlEntry crlEntry) {
    boolean is_success = false;
    if (this.checkCrlEntry(crlEntry)) {
      // Issue and serial act as the key and are never rewritten; only the three date fields
      // change, so changing the key takes a delete followed by an add.
      Element eleCrl = this.getCrlElement(crlEntry.getIssue(),
                                          crlEntry.getSerial());
      if (eleCrl != null) {
        eleCrl.getChild("revokedate").setText(crlEntry.getRevokedate());
        eleCrl.getChild("notbefore").setText(crlEntry.getNotbefore());
        eleCrl.getChild("notafter").setText(crlEntry.getNotafter());
        is_success = this.saveFile();
      }
    }
    return is_success;
  }

  /**
   * 删除符合给定条件的表项(若不存在,返回false)
   */

  public boolean delCrlEntry(CrlEntry crlEntry) {
    boolean is_success = false;
    // No blank-field check runs here; only issue and serial are used to find the element, and the
    // entry's other fields are ignored.
    Element eleCrl = this.getCrlElement(crlEntry.getIssue(),
                                        crlEntry.getSerial());
    if (eleCrl != null) {
      // Only the first match is removed, so if duplicates exist, later ones stay in the list.
      doc.getRootElement().removeContent(eleCrl);
      is_success = this.saveFile();
    }
    return is_success;
  }

  /**
   * 查找颁发者与序列号相同的表项元素(若不存在,返回null)
   */
  private Element getCrlElement(String issue, String serial) {
    // getChildren yields element children of the root, which is why each item can be cast to
    // Element.
    List crlList = doc.getRootElement().getChildren();
    for (int i = 0; i < crlList.size(); i++) {
      Element eleCrl = (Element) crlList.get(i);
      // Both sides are trimmed before comparing; a null argument becomes equals(null), which is
      // false, so a null issue or serial never matches. Example: a stored serial " 01A " matches
      // an argument "01A".
      if (eleCrl.getChild("issue").getText().trim().equals(issue == null ? null : issue.trim()) &&
          eleCrl.getChild("serial").getText().trim().equals(serial == null ? null : serial.trim())) {
        return eleCrl;
      }
    }
    return null;
  }

  /**
   * 修改，删除或新增表项后调用,整体保存不同操作以后的XML资源文件
   */
  private boolean saveFile() {
    OutputStream out = null;
    try {
      File file = new File(path);
      // Each save rewrites the full document, with empty indent and newlines on; FileOutputStream
      // truncates the existing file first.
      XMLOutputter XMLOut = new XMLOutputter("", true);
      out = new BufferedOutputStream(new FileOutputStream(file));
      XMLOut.output(doc, out);
      out.close();
      return true;
    } catch (Exception ex) {
      ex.printStackTrace();
      // Any exception during writing turns into false, which the add, modify and delete methods
      // pass back to their callers.
      return false;
    } finally {
      try {
        out.close();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

}
