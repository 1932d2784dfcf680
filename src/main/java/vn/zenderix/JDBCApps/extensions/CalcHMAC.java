package vn.zenderix.JDBCApps.extensions;

public class CalcHMAC extends CalcHashOrHmac {

  public CalcHMAC() {
    super();
  }
    
  {
    isHex = true;
    isBase64 = false;
    isHMAC = true;
    algo = "HmacSHA1";
    defaultKey = "SOMEDATA".getBytes();
    isHexKey = false;
  }
}
