/*
 * A servlet whose init does nothing. It holds the attribute name constant and a public static
 * counter.
 */
package org.welnorix.dcs.http;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

public final class InitializationServlet extends HttpServlet
{
  public static final String ATTR_APPCONFIG = "dcs.app-config";
  public static int initCount;

  public InitializationServlet()
  {
  }

  public void init()
    throws ServletException
  {
  }

}
