/*
 * Replaces numbered placeholders in a string with supplied values, using $ as the flag unless
 * another is given. The flag followed by index i is replaced by params[i], so "Hello $0" with
 * {"World"} gives "Hello World".
 */
package com.zalneno.tools.prop;

/**
 * Description:  Class for properties handling <p>
 */
public class ParSub
{
  public static final String DEFAULT_PARMFLAG = "$";

  public ParSub() {
  }

  public static String substitute(String str, String param) {
    String[] params = new String[1];
    params[0] = param;
    return substitute(DEFAULT_PARMFLAG,str,params);
  }


  public static String substitute(String str, String[] params) {
    return substitute(DEFAULT_PARMFLAG,str,params);
  }

  public static String substitute(String parmFlag, String str, String[] params) {

    String dst= new String(str);
    int foundPos;
    // parameter substitution with <parmFlag> : $0 = params[0] ...
    for (int i = 0; i < params.length; i++) {
      // Every occurrence is replaced and the search restarts from the start after each rewrite;
      // e.g. with params[1] = "X", "a$1b$1" becomes "aXbX".
      foundPos = dst.indexOf(parmFlag+i);
      while (foundPos != -1) {
        StringBuffer tmp = new StringBuffer(dst.substring(0, foundPos));
        tmp.append(params[i]);
        tmp.append(dst.substring(foundPos + new String(parmFlag+i).length()));
        dst = tmp.toString();
        foundPos = dst.indexOf(parmFlag+i);
      }
    }
    return dst;
  }
}
