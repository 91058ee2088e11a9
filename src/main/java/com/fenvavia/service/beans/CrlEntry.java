/*
 * Plain data holder for one revocation-list record: issuer, serial number, revocation time, and
 * validity start and end, all kept as strings with no format checks. The five-argument constructor
 * fills fields through the setters.
 */
package com.fenvavia.service.beans;

/**
 * CrlEntry.java
 * Isssue: 签发人
 * Serial: 证书序列号
 * RevokeDate: 失效时间
 * NotBefore: 颁发时间，证书有效期开始时间
 * NotAfter:证书有效期截止时间
 *
 */


public class CrlEntry {
  //签发人
  private String issue;
  //序列号
  private String serial;
  //吊销时间
  private String revokedate;
  //有效期开始时间
  private String notbefore;
  //有效期结束时间
  private String notafter;

  /**
   * Leaves every field null, and the operator's checks reject null fields, so the setters must be
   * called before this object can be added or modified.
   */
  public CrlEntry() {
  }

  public CrlEntry(String issue,
                  String serial,
                  String revokedate,
                  String notbefore,
                  String notafter) {
    this.setIssue(issue);
    this.setSerial(serial);
    this.setRevokedate(revokedate);
    this.setNotbefore(notbefore);
    this.setNotafter(notafter);
  }

  public String getIssue() {
    return issue;
  }

  public void setIssue(String issue) {
    this.issue = issue;
  }

  public String getNotafter() {
    return notafter;
  }

  public void setNotafter(String notafter) {
    this.notafter = notafter;
  }

  public String getNotbefore() {
    return notbefore;
  }

  public void setNotbefore(String notbefore) {
    this.notbefore = notbefore;
  }

  public String getRevokedate() {
    return revokedate;
  }

  public void setRevokedate(String revokedate) {
    this.revokedate = revokedate;
  }

  public String getSerial() {
    return serial;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }


}
