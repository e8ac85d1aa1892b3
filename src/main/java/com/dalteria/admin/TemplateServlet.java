/*
 * Handles GET and POST by one path. It sets the request and response encoding. When the mode
 * parameter matches a stored value, it saves result display settings and then switches the default
 * template. Either way it lists the template directory resolved at init and puts that list and the
 * current default template from the CollectionManager singleton into the session. Parameter names
 * and other literals come from the strings table, which the static block fills on class load,
 * before init or any request reads it.
 */
package com.dalteria.admin;

import com.dalteria.index.CollectionManager;
import com.dalteria.index.ConfigFile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class TemplateServlet extends HttpServlet
{
	/**
	 * Set by init from the servlet context; each request lists the directory at this path.
	 */
	private String templatePath="";
	
	@Override
	public void init() throws ServletException
	{
		templatePath=getServletContext().getRealPath(strings[14]);
	}
	
  	public void doPost(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse)
  	{
    	this.doGetOrPost(httpServletRequest, httpServletResponse);
  	}
	
  	public void doGet(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse)
  	{
    	this.doGetOrPost(httpServletRequest, httpServletResponse);
  	}
	
  	public void doGetOrPost(final HttpServletRequest request, final HttpServletResponse response)
 	{
  		try{  
 	try{
 	request.setCharacterEncoding(strings[2]);
    response.setCharacterEncoding(strings[2]);
    }catch(UnsupportedEncodingException uee){uee.printStackTrace();}   
  			CollectionManager lm_instance=CollectionManager.getInstance();
  			HttpSession session = request.getSession(true);
  			String mode=request.getParameter(strings[4]);
  			// Unless checks are bypassed, a missing mode becomes empty so the equals call below
  			// has a non-null receiver.
  			if(!(SentimentServlet.bypassChecks)){if(mode==null) {mode="";}}
  			// Settings are saved before the template is applied, so a template name that
  			// applyTemplate rejects still leaves the new settings stored.
  			if(mode.equals(strings[0])) {saveResultSettings(request);applyTemplate(request);}
  		
  			new ArrayList<String>();
  		
   			// File.list returns null when the path is not a readable directory, so the session
   			// attribute may then hold null.
   			String templateLst[]=(new File(templatePath)).list(new TemplateFileFilter());
  		
  			session.setAttribute(strings[3],lm_instance.getDefaultTemplate());
  			session.setAttribute(strings[1],templateLst);
		}
  		catch(Exception ex)
  		{
    	ex.printStackTrace();
  		}
  	}
	private void saveResultSettings(final HttpServletRequest httpServletRequest)
  	{boolean bypass=SentimentServlet.bypassChecks;
  	 CollectionManager lm_instance=CollectionManager.getInstance();
    String tttle = httpServletRequest.getParameter(strings[6]);
    String ddescIndex = httpServletRequest.getParameter(strings[12]);
    String descValue = ddescIndex;
    // Without bypass, a missing index becomes empty and the value comes from a separate parameter;
    // with bypass both entries take the index parameter.
    if(!(bypass)){if(ddescIndex==null){ddescIndex="";}descValue = httpServletRequest.getParameter(strings[8]);}
    String csize = httpServletRequest.getParameter(strings[7]);
    String prevpages = httpServletRequest.getParameter(strings[13]);
    String showurl = httpServletRequest.getParameter(strings[11]);
    String showValue = showurl;
    // The show settings follow the same pattern as the description pair, except that a missing
    // value falls back to a fixed stored string instead of empty.
    if(!(bypass)){if(showurl==null){showurl=(strings[10]);}showValue = httpServletRequest.getParameter(strings[9]);}
    if(!(bypass)){if(showValue==null){showValue=(strings[10]);}}
    Properties settings = new Properties();
    settings.setProperty(strings[12], ddescIndex);
    settings.setProperty(strings[8], descValue);
    settings.setProperty(strings[7], csize);
    settings.setProperty(strings[13], prevpages);
    settings.setProperty(strings[11], showurl);
    settings.setProperty(strings[9], showValue);
    // All six entries go to the collection manager in one Properties object.
    lm_instance.updateResultSettings(settings);
  }
	private void applyTemplate(HttpServletRequest request)
  {boolean bypass=SentimentServlet.bypassChecks;
  	CollectionManager lm_instance=CollectionManager.getInstance();
    String vtemplate=request.getParameter(strings[5]);
    if(!(bypass)){if(vtemplate==null){vtemplate="";}vtemplate=(""+vtemplate);}
    if(!(bypass)){if(vtemplate.equals("")) return;}
    // A name that could point outside the template directory is ignored, and the current default
    // stays in place.
    if(vtemplate!=null&&!isTemplateName(vtemplate)) return;
    ConfigFile.setTemplate(vtemplate);
    lm_instance.setDefaultTemplate(vtemplate);
  }

  /**
   * Rejects . and .. and any name with a slash, backslash or NUL character; for example "a/b"
   * fails at the slash check.
   */
  private static boolean isTemplateName(String name)
  {
	  if(name.equals(".")||name.equals("..")) return false;
	  return name.indexOf('/')<0&&name.indexOf('\\')<0&&name.indexOf('\0')<0;
  }

  // strings are stored XOR-encoded and decoded once on class load
  static{
	  String encoded[]={"","","","","","","","","","","","","","",""};
	  String sArr[]=new String[encoded.length];
	  for(int i=0;i<encoded.length;i++)
	  {sArr[i]=decode(encoded[i]);}
	  strings=sArr;
  }
  /**
   * Each character is XORed with one of five keys chosen by its index mod 5, so index 7 uses the
   * key for case 2. The result is interned so equal decoded strings share one instance.
   */
  private static String decode(String s)
  {
	  char chars[]=s.toCharArray();
	  for(int i=0;i<chars.length;i++)
	  {int key;
	  switch(i%5)
	  {case 0:key=111;break;
	  case 1:key=96;break;
	  case 2:key=91;break;
	  case 3:key=20;break;
	  default:key=18;break;}
	  chars[i]=(char)(chars[i]^key);}
	  return new String(chars).intern();
  }
  	private static final String[] strings;
}
