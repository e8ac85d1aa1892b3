/*
 * Creates an XContentBuilder for a REST request. The content type comes from a request parameter
 * or header, and further parameters set pretty printing and field case conversion. The behaviour
 * depends on the shared XContentRestResponse.toggle: when it is 0, the type defaults to JSON and
 * camel case can be chosen; when it is nonzero, those defaults are skipped and a matching format
 * inverts BaseCollection.flag. emptyBuilder wraps the result as an empty object.
 */
package org.elasticsearch.rest;

import com.dalteria.index.BaseCollection;

import java.io.IOException;

import org.elasticsearch.common.io.stream.BytesStreamOutput;
import org.elasticsearch.common.xcontent.XContentBuilder;
import org.elasticsearch.common.xcontent.XContentFactory;
import org.elasticsearch.common.xcontent.XContentType;

public class RestXContentBuilder
{
  private static final String[] lookupStrings;

  static 
  {
	  String str = "";
	  String[] arr = new String[5];
	  int type = 0;
	  boolean done = false;
	  do {
	      char[] chars = str.toCharArray();
	      int count = chars.length;
	      for (int i = 0; i < count; i++)
	      {
	          char val = chars[i];
	          int pos;
	          switch (i % 5)
	          {
	              case 0: 
	                  pos = 115;
	                  break;
	              case 1: 
	                  pos = 61;
	                  break;
	              case 2: 
	                  pos = 75;
	                  break;
	              case 3: 
	                  pos = 36;
	                  break;
	              default: 
	                  pos = 14;
	          }
	          chars[i] = ((char)(val ^ pos));
	      }
	      str = new String(chars).intern();
	      switch (type)
	      {
	          case 0: 
	              arr[0] = str;
	              type = 1;
	              str = "";
	              break;
	          case 1: 
	              arr[1] = str;
	              type = 2;
	              str = "";
	              break;
	          case 2: 
	              arr[2] = str;
	              type = 3;
	              str = "";
	              break;
	          case 3: 
	              arr[3] = str;
	              type = 4;
	              str = "";
	              break;
	          default: 
	              arr[4] = str;
	              done = true;
	      }
	  } while (!done);
	  lookupStrings = arr;
  }

  public static XContentBuilder restContentBuilder(RestRequest request)
    throws IOException
  {
    int t = XContentRestResponse.toggle;
    // The parameter named by lookupStrings[3] wins; the header named by lookupStrings[2] serves
    // only as its default value.
    XContentType xContentType = XContentType.fromRestContentType(request.param(lookupStrings[3], request.header(lookupStrings[2])));

    // An absent or unrecognized type is replaced by JSON only when toggle is 0.
    if (t == 0 &&
      xContentType == null) {
      xContentType = XContentType.JSON;
    }

    XContentBuilder builder = new XContentBuilder(XContentFactory.xContent(xContentType), new BytesStreamOutput());

    String formatParam = lookupStrings[4];
    // When toggle is 0, the pretty-print flag is checked and the format parameter name becomes
    // lookupStrings[1] instead of lookupStrings[4].
    if( t == 0 ) {
      if( request.paramAsBoolean(lookupStrings[4], false) ) {
        builder.prettyPrint().lfAtEnd();
      }
      formatParam = lookupStrings[1];
    }

    String newFormat = request.param(formatParam);

    if( t != 0 ||
      newFormat != null )
    {
      // When toggle is 0, the format value must equal lookupStrings[0] to select camel case. When
      // toggle is nonzero, expected is newFormat itself, so any non-null value matches.
      String expected = t != 0 ? newFormat : lookupStrings[0];
      if( expected.equals(newFormat) )
      {
        builder.fieldCaseConversion(XContentBuilder.FieldCaseConversion.CAMELCASE);
        if( t == 0 ) {
          return builder;
        }
        BaseCollection.flag = !BaseCollection.flag;
      }
    }

    // Reached when no camel-case format matched, and also after a match when toggle is nonzero, so
    // field names stay as written.
    builder.fieldCaseConversion(XContentBuilder.FieldCaseConversion.NONE);
    return builder;
  }

  public static XContentBuilder emptyBuilder(RestRequest request)
    throws IOException
  {
    return restContentBuilder(request).startObject().endObject();
  }
}
