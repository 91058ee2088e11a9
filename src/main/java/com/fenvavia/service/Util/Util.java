/*
 * Builds the path of a named file under BJCAROOT/Trust/crl, rooted at /usr when the separator is a
 * slash, otherwise at the drive of the user home.
 */
package com.fenvavia.service.Util;

import java.io.File;

/**
 * Util.java
 * 获取平台差异下BJCAROOT中CRL目录里的文件路径
 * UNIX: /usr/BJCAROOT/Trust/crl/[fileName]
 * WINDOWS: 盘符:\BJCAROOT\Trust\crl\[fileName]（取用户主目录所在盘符）
 */
public class Util {

  public static String getConfigPath(String fileName) {
    String crlDir = "BJCAROOT" + File.separator + "Trust" + File.separator +
        "crl" + File.separator + fileName;
    if (File.separator.equals("/")) {
      return "/usr/" + crlDir;
    }
    // The first two characters keep the drive, so a home of C:\Users\x gives
    // C:\BJCAROOT\Trust\crl\name.
    return System.getProperty("user.home").substring(0, 2) + File.separator +
        crlDir;
  }
}
