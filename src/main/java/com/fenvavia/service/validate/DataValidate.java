/*
 * Reports whether a certificate, given its issuer and serial, has a matching record in the
 * revocation list that CrlEntryOperator keeps; true means a record was found.
 */
package com.fenvavia.service.validate;

import com.fenvavia.service.beans.CrlEntry;
import com.fenvavia.service.beans.CrlEntryOperator;

/**
 * DataValidate.java
 */


/**
 * 证书是否在黑名单校验
 */
public class DataValidate {


  public DataValidate() {

  }

  /**
   *
   * @param issue String 颁发者
   * @param serial String 证书序列号
   * @return boolean 是否在颁发者颁发的黑名单中
   */
  public boolean isAvailable(String issue, String serial) {
    boolean is_valid = false;
    // A new operator per call reloads the list file, so it sees saved changes and creates the file
    // if it is missing.
    CrlEntryOperator operator = new CrlEntryOperator();
    CrlEntry crlEntry = operator.getCrlEntry(issue, serial);
    if (this.checkValidate(crlEntry)) {
      is_valid = true;
    }
    return is_valid;
  }

  private boolean checkValidate(CrlEntry crlEntry) {
    boolean is_validate = false;
    if (crlEntry != null) {
      is_validate = true;
    }
    return is_validate;
  }

}
